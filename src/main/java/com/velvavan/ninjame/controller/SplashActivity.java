/*
 * Shows a splash screen, deletes a leftover resource directory, and then, on a background thread,
 * copies the bundled "res" asset folder into the app's files directory when the target directory
 * is absent. After that it opens TopActivity and finishes. A first-run copy skips the 500 ms
 * pause, so the copy time takes the pause's place. copy2Local walks the asset tree recursively,
 * and copyAssets deletes a partial copy when an I/O error occurs.
 */
package com.velvavan.ninjame.controller;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.ninjame.R;
import com.velvavan.ninjame.common.Const;
import com.velvavan.ninjame.util.FileSysUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Splash Activity
 */
public class SplashActivity extends AppCompatActivity {

    /** Logging Tag */
    private static final String TAG = "SplashScreen";

    /** 設定ファイルPath */
    private String mAppDataPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // 前バージョンの設定ファイル削除
        File dataDir = new File(getFilesDir().toString()+"/"+Const.RES_OLD_DIR_NAME);
        if(dataDir.exists()) {
            Log.e(TAG, "onCreate: Delete old res: " +getFilesDir().toString() + "/" + Const.RES_OLD_DIR_NAME);
            FileSysUtil.recursiveDelete(dataDir);
        }

        // 設定ファイルPath
        mAppDataPath = getFilesDir().toString()+"/"+Const.RES_DIR_NAME;

        // 設定ファイルコピーと画面遷移
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                long sleepTime = 500;

                // 設定ファイルがない場合
                if(!new File(mAppDataPath).exists()) {
                    sleepTime = 0;

                    // 設定ファイルコピー
                    copyAssets("res", Const.RES_DIR_NAME);
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 画面遷移
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, TopActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

    }

    /**
     *  設定ファイルコピー
     * @param src コピー元
     * @param dest コピー先
     */
    private void copyAssets(String src, String dest) {
        // assets に置いてあるファイル等をファイルシステムに展開
        try {
            copy2Local(src, dest);
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is removed, so the next launch copies again.
            FileSysUtil.recursiveDelete(new File(getFilesDir(), dest));
        }
    }

    /**
     * ファイルコピー
     * @param src コピー元
     * @param dest コピー先
     * @throws IOException
     */
    private void copy2Local(String src, String dest) throws IOException {
        Log.e(TAG, "copy asset "+src +" to local "+dest);
        File localFile = new File(getFilesDir().toString()+"/"+dest);
        // An existing target ends the copy for that directory, so files already in place are never
        // overwritten.
        if(localFile.exists())
            return;

        // mkdir makes only this one level; its parent always exists, because each recursive call
        // targets a child of a directory already created.
        localFile.mkdir();

        InputStream is;
        String[] paths;

        AssetManager assetManager = getResources().getAssets();
        paths = assetManager.list(src);  // src 内のファイル・フォルダ名

        // An empty listing leaves an empty directory behind.
        if(paths == null || paths.length == 0) {
            Log.i(TAG, "empty");
            return;
        }

        for (String path : paths) {
            String fullPath = src + "/" + path;
            try {
                is = assetManager.open(fullPath);  // ファイルの場合
            } catch( Exception e ) {
                // open succeeds only for files; for a directory it throws, and the code takes that
                // exception as the signal to recurse into it.
                copy2Local(fullPath, dest + "/" + path);  // ディレクトリの場合
                is = null;
            }

            if(is != null) {
                File file = new File(localFile, path);
                // Some hosts (Robolectric) list the files of subfolders too, as "dir/file".
                file.getParentFile().mkdirs();

                OutputStream outputStream = new FileOutputStream(file);
                try {
                    // Each write holds at most 4 KiB, as many bytes as the read gave.
                    byte[] buffer = new byte[4 * 1024];
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                } finally {
                    // Both streams are closed even when a read or write fails, and the IOException
                    // still propagates up to copyAssets.
                    is.close();
                    outputStream.close();
                }
            }
        }

    }
}
