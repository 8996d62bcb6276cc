package com.velvavan.ninjame.model;

import android.content.Context;

import com.velvavan.mpmovie.MpMovieIf;
import com.velvavan.mpmovie.MpMovieManager;
import com.velvavan.ninjame.common.Const;

/**
 * Holds the one face engine of the app: its manager and the movie made through it.
 */
public class MpMovieWrapper {

    private static MpMovieWrapper sInstance;
    public MpMovieIf mMovieIf;
    public MpMovieManager mMovieManager;
    private String mResPath;

    public static MpMovieWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new MpMovieWrapper();
        }
        return sInstance;
    }

    /**
     * Makes the engine on the first call; later calls keep it.
     */
    public void init(Context context) {
        mResPath = context.getFilesDir().toString() + "/" + Const.RES_DIR_NAME;
        if (mMovieIf == null) {
            mMovieManager = new MpMovieManager();
            mMovieManager.Init(context.getApplicationContext());
            mMovieIf = mMovieManager.CreateMpMovie(mResPath);
        }
    }

    /**
     * The folder that SplashActivity fills from the assets.
     */
    public String getResPath() {
        return mResPath;
    }

    /**
     * @param movie content folder relative to getResPath(), ending with a separator
     */
    public int setMovie(String movie) {
        return mMovieIf.SetMovieData(mResPath + "/" + movie);
    }
}
