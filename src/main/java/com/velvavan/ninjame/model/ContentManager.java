/*
 * Keeps the list of four Content entries, the index of the selected one and the resource
 * directory, as a lazily created singleton. Paths for the selected content are the resource
 * directory joined to that content's relative path. Output videos are named by content index under
 * the app's external Movies directory. Two flags record whether the current video was saved for
 * sharing or for mail.
 */
package com.velvavan.ninjame.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description コンテンツの定義や管理を行う
 */
public class ContentManager {
    public static final int contentNum = 4;//コンテンツの数
    private static ContentManager instance;
    public int selectIndex = 0;//コンテンツ選択中のindex
    /**
     * Built in the constructor in index order, so contents.get(i).getIndex() equals i.
     */
    public List<Content> contents = new ArrayList<Content>();
    private String filesDir = null;
    private boolean savedForShare = false;
    private boolean savedForMail = false;


    public ContentManager(){
        for(int i = 0 ; i < contentNum ; i++){
            Content content = new Content(i);
            contents.add(content);
        }
    }

    public static ContentManager getInstance(){
        if(instance == null){
            instance = new ContentManager();
        }
        return instance;
    }

    public Content selectedContent(){
        // Requires selectIndex to be between 0 and contentNum-1; otherwise get throws
        // IndexOutOfBoundsException.
        return contents.get(selectIndex);
    }

    public String selectedContentAbsolutePath(){
        // filesDir stays null until setResourceDir is called. For example, a directory /r with
        // index 0 gives /r//movie/castle/.
        return filesDir+"/"+contents.get(selectIndex).getPath();
    }

    public void setSavedFlagForShare(boolean flag){
        this.savedForShare = flag;
    }

    public boolean isSavedForShare() {
        return savedForShare;
    }

    public void setSavedFlagForMail(boolean flag){
        this.savedForMail = flag;
    }

    public boolean isSavedForMail() {
        return savedForMail;
    }

    public void setResourceDir(String dir){
        this.filesDir = dir;
    }
    public String getResourceDir(){
        return this.filesDir;
    }

    /******** Methods for video  ********/
    public String getCurrentOutputVideoPath(Context context) {
        // For example, selectIndex 2 gives a path ending in /ninjame_2.mp4. getExternalFilesDir
        // can return null when external storage is unavailable.
        return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath()
                             + "/ninjame_" + selectIndex + ".mp4";
    }

    //既存の最終出力動画の存在チェック
    public boolean isAvailableCurrentOutputVideo(Context context) {
        String outPath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath()
                                + "/ninjame_" + selectIndex + ".mp4";
        File videoFile = new File(outPath);
        return videoFile.exists();
    }

    public void deleteAllOutputVideo(Context context) {
        // Removes the video for every content index, not just the selected one; missing files are
        // skipped.
        for (int i = 0 ; ContentManager.contentNum > i ; i++) {
            String outPath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath()
                                    + "/ninjame_" + i + ".mp4";
            File file = new File(outPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
