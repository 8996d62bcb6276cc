/*
 * Holds a frame number, a presentation time in microseconds and an end-of-stream flag; GetPts
 * returns whole milliseconds.
 */
package com.velvavan.mpmovie;

public class VideoFrame {
    public int mFrameNo;

    private long mPtsUs;

    private boolean mEOS;

    public VideoFrame(int frmNo, long ptsUS, boolean isEOS) {
        mPtsUs = ptsUS;
        mFrameNo = frmNo;
        mEOS = isEOS;
    }

    public long GetPts() {
        return (mPtsUs / 1000);
    }

    boolean IsEOS(){
        return mEOS;
    }


}
