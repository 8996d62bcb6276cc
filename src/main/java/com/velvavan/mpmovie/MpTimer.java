/*
 * Playback clock in ms: getCurrentTime is wall time since mBaseTime divided by the rate, and
 * start, setOffset and unPause move that base rather than store a position.
 */
package com.velvavan.mpmovie;

public class MpTimer {
    private long mBaseTime;
    private float mRate;
    private long mPauseTime;

    public MpTimer() {
        mBaseTime = 0;
        mRate = 1.0f;
        mPauseTime = 0;
    }

    public void start(long val)
    {
        mBaseTime = getTime() - val;
    }
    private long getTime() {
        return System.currentTimeMillis();
    }

    public long getCurrentTime() {
        return (long)((getTime() - mBaseTime) / mRate);
    }
    public void setPlayRate(float rate) {
        mRate = rate;
    }
    /**
     * Sets the clock to val: at rate 2 with the clock at 5000, val 3000 gives d 2000 and moves the
     * base 4000 ms later, so it now reads 3000.
     */
    public void setOffset(int val) {
        long d = getCurrentTime() - val;
        // d is in playback time; the base is wall-clock time.
        mBaseTime += (long) (d * mRate);
    }
    public void pause() {
        if (mPauseTime == 0) {
            mPauseTime = getTime();
        }
    }
    public void unPause() {
        long d = getTime() - mPauseTime;
        mBaseTime += d;
        mPauseTime = 0;
    }
}
