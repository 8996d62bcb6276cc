/*
 * Builds paths for per-slot face source pictures under a tmp subdirectory of the app's files, laid
 * out as tmp/faces/<index>/source.jpg, and deletes them again.
 */
package com.velvavan.ninjame.model;

import android.content.Context;

import com.velvavan.ninjame.util.FileSysUtil;

import java.io.File;
import java.io.IOException;

public class FileHelper {

    public static final String sourceImgName = "source.jpg";

    public static final File getTmpDir(Context context){
        return FileSysUtil.getFilesSubDir(context, "tmp");
    }

    public static final File getTmpFaceSource(Context context, int index, boolean create){
        File faceDir = new File(getTmpDir(context).getPath()+"/faces/"+index+"/");
        File faceSource = new File(faceDir, sourceImgName);
        // With create false, only the path is built and the disk is not touched. With create true,
        // the directory and an empty file are made, and null is returned if creating the file
        // throws IOException.
        if(!create){
            return faceSource;
        }
        else{
            try{
                if(!faceDir.exists()){
                    faceDir.mkdirs();
                }
                if(!faceSource.exists()) {
                    faceSource.createNewFile();
                }
            }catch(IOException e){
                faceSource = null;
            }
            return faceSource;
        }
    }

    public static final void clearTmpFaceSource(Context context){
        // Clears slots 0 to 3 only and leaves the directories in place.
        for(int i = 0 ; i < 4 ; i++){
            File faceDir = new File(getTmpDir(context).getPath()+"/faces/"+i+"/");
            File faceSource = new File(faceDir, sourceImgName);
            if(faceSource.exists()){
                faceSource.delete();
            }
        }
    }
}
