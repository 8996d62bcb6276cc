/*
 * Decodes track 0 of a media file with MediaExtractor and MediaCodec onto a Surface over a
 * caller's SurfaceTexture. After play, one thread feeds samples into codec input buffers. Another
 * renders decoded buffers and publishes each as a VideoFrame, then waits on a one-count latch
 * until releaseVideoFrame, so only one frame is pending at a time. Calls go setDataSource, prepare
 * and play, then getVideoFrame, releaseVideoFrame and seekTo, with stop last; seekTo parks both
 * threads and flushes the codec under mDecoderLock.
 */
package com.velvavan.mpmovie;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class MpVideoDecoder {

	private static final String LOG_TAG = "MpVideoDecoder";

	/**
	 * Life cycle: kIdle until play, kStarted while decoding, kStopped after stop, and kFinished
	 * once the output thread sees end of stream.
	 */
	private static final int kIdle = 0;
	private static final int kStarted = 1;
	private static final int kStopped = 2;
	private static final int kFinished = 3;

	/**
	 * Index given to each published frame, 0 for the first; seekTo does not reset it.
	 */
	private int mFrameCount = 0;
	private long mDuration = 0;
	private volatile int mStatus = kIdle;
	private volatile boolean sawInputEOS = false;

	public static final int kSeekModeF = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
	public static final int kSeekModeR = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;

	private MediaExtractor mExtractor = null;
	private MediaCodec mDec = null;
	private Surface mSurface;
	/**
	 * Frame published by the output thread and not yet released; null when none is pending.
	 */
	public volatile VideoFrame mFrameInfo;

	private int mFrameWidth = 0;
	private int mFrameHeight = 0;

	/**
	 * Presentation time in us of the first published frame, subtracted from each later one.
	 */
	private long mStartTimeStampUs = 0;

	private boolean mSkip1stFrame;
	private volatile boolean mIsDetect1stFrameDecoded;

	private Thread mInputTh;
	/** Body of the input thread, which play() starts and seekTo() starts again after end of stream. */
	private final Runnable mInputLoop = new Runnable() {
		public void run() {
			while(mIsInThRunnable) {
				runInputBuffer();
			}
		}
	};
	private Thread mOutputTh;
	private volatile boolean mIsInThRunnable;
	private volatile boolean mIsOutThRunnable;

	private ByteBuffer[] mDecInputBuffers;

	/**
	 * A new one-count latch per published frame; releaseVideoFrame counts it down to free the
	 * output thread.
	 */
	private volatile CountDownLatch mSignal;
	/**
	 * While set, both loops sleep 5 ms per pass and raise their StateSeek flags so seekTo knows
	 * they are parked.
	 */
	private volatile boolean mIsSeeking;
	private volatile boolean mOutputThStateSeek;
	private volatile boolean mInputThStateSeek;

	// Lock decoder instance
	private Object mDecoderLock = new Object();

	public MpVideoDecoder() {

	}

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Failed to finalizle MpVideoDecoder");
			e.printStackTrace();
		}finally{
			// release extractor and decoder manually
			if (mExtractor != null) {
				mExtractor.release();
			}
			if (mDec != null) {
				mDec.release();
			}
		}
	}


	/**
	 * Reads size, MIME type and duration from track 0 only. Duration is kept in ms, so 5,000,000
	 * us becomes 5000. Returns 0, or kErrorIO when the file can't be opened.
	 */
	public int setDataSource(String path) {

		if (mExtractor != null) {
			mExtractor.release();
			mExtractor = null;
		}

		mExtractor = new MediaExtractor();
		try {
			mExtractor.setDataSource(path);
		} catch (IOException e) {
			Log.e(LOG_TAG, "MediaExtractor::setDataSource() failed.");
			e.printStackTrace();
			return MpMovieType.MpResult.kErrorIO;
		}

		Log.d(LOG_TAG, String.format("TRACKS #: %d", mExtractor.getTrackCount()));

		MediaFormat fmt = mExtractor.getTrackFormat(0);

		mFrameHeight = fmt.getInteger(MediaFormat.KEY_HEIGHT);
		mFrameWidth = fmt.getInteger(MediaFormat.KEY_WIDTH);
		String mime = fmt.getString(MediaFormat.KEY_MIME);
		mDuration = fmt.getLong(MediaFormat.KEY_DURATION) /1000;

		Log.d(LOG_TAG, String.format("MIME TYPE: %s", mime));
		Log.d(LOG_TAG, String.format(" width, height : (%d:%d) %d", mFrameWidth, mFrameHeight, mDuration));

		return MpMovieType.MpResult.kSuccess;
	}


	/**
	 * Must follow setDataSource. Decoded frames go to a Surface that wraps the given
	 * SurfaceTexture. With a null surface, or a codec that can't be made, mDec stays unset and
	 * kErrorOthers is returned.
	 */
	public int prepare(SurfaceTexture surface) {
		Log.v(LOG_TAG, "prepare()");

		if (surface == null) {
			return MpMovieType.MpResult.kErrorOthers;
		}

		try {
			mExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

			MediaFormat format = mExtractor.getTrackFormat(0);
			mDec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			mSurface = new Surface(surface);
			mDec.configure(format, mSurface, null, 0);
		} catch (Exception e) {
			e.printStackTrace();
			mDec = null;
			return MpMovieType.MpResult.kErrorOthers;
		}
		return MpMovieType.MpResult.kSuccess;
	}

	public void play() {
		Log.v(LOG_TAG, "play()");

		mDec.start();
		mDecInputBuffers = mDec.getInputBuffers();

		Log.d(LOG_TAG, "num of InputBuffer" + mDecInputBuffers.length);
		mExtractor.selectTrack(0);

		mSkip1stFrame = false;
		mIsDetect1stFrameDecoded = false;
		mFrameInfo = null;
		mStatus = kStarted;

		sawInputEOS = false;
		mStartTimeStampUs = 0;

		/* Thread for data input */
		mInputTh = new Thread (mInputLoop);

		/* Thread for data output */
		mOutputTh = new Thread (new Runnable() {
			public void run() {
				while(mIsOutThRunnable) {
					runOutputSurface();
				}
			}
		});

		mIsInThRunnable = true;
		mIsOutThRunnable = true;

		mInputTh.start();
		mOutputTh.start();
	}

	public void stop() {
		Log.v(LOG_TAG, "stop()");

		// kStopped is set before the latch is released, so an output thread that publishes one
		// more frame skips its await and can be joined.
		mStatus = kStopped;
    	mIsInThRunnable = false;
    	mIsOutThRunnable = false;

		// 保存しているフレーム画像を解放
		releaseVideoFrame();

		try {
			mInputTh.join();
			mOutputTh.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		mDec.stop();
		mDec.release();
		mDec = null;
		mSurface.release();
	}


	public void seekTo(long m_sec) {  //m_sec: 経過時間
		Log.v(LOG_TAG, "seekTo() " + m_sec);

		// Seeking is ignored unless playing; after end of stream mStatus is kFinished, so seeks
		// are ignored then too.
		if (mStatus != kStarted) return;
		if(!mOutputTh.isAlive()) return;

		//buffering
		while(!mIsDetect1stFrameDecoded){//最初の1フレームがデコードされるまでblock
			Thread.yield();
		}

		mIsSeeking = true;

		// A thread that has already ended at end of stream is not waited for.
		while((!mOutputThStateSeek && mOutputTh.isAlive()) || (!mInputThStateSeek && mInputTh.isAlive())){//decode threadの状態を待つ
			// The output thread may be waiting on the latch while holding mDecoderLock; releasing
			// the frame lets it finish that buffer and reach the seek check.
			if(mFrameInfo != null) {
				releaseVideoFrame();
			}
			Thread.yield();
		}

		synchronized (mDecoderLock) {
			// Converts ms to us, e.g. 2500 to 2,500,000, and lands on the sync sample at or before
			// it, so decoding may restart a little early; frame times stay relative to the
			// original mStartTimeStampUs.
			mExtractor.seekTo(m_sec * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			// flush drops every queued input and output buffer, and the input buffer array is
			// fetched again after it.
			mDec.flush();
			mDecInputBuffers = mDec.getInputBuffers();
			mIsSeeking = false;
			// The input thread ends at end of stream, so it is started again to feed the new position.
			if (!mInputTh.isAlive()) {
				sawInputEOS = false;
				mIsInThRunnable = true;
				mInputTh = new Thread(mInputLoop);
				mInputTh.start();
			}
			Log.v(LOG_TAG, "Seek End");
		}
	}


	public void runInputBuffer() {
	    int inputBufIndex ;

	    if(mIsSeeking){
	    	try {
	    		mInputThStateSeek = true;
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	return;
	    }
	    mInputThStateSeek = false;

   	    inputBufIndex = mDec.dequeueInputBuffer(1000);

 	    if (inputBufIndex >= 0) {
	       	ByteBuffer dstBuf = mDecInputBuffers[inputBufIndex];
	        int sampleSize = mExtractor.readSampleData(dstBuf,0);

	        long sampleTime = 0;
	        // At end of stream an empty buffer flagged END_OF_STREAM is queued and this loop ends.
	        if (sampleSize < 0) {
	        	sawInputEOS = true;
	        	sampleSize = 0;
	        	sampleTime= 0;
	        	mIsInThRunnable = false;
	        } else {
	            sampleTime= mExtractor.getSampleTime();
	        }
	        mDec.queueInputBuffer(inputBufIndex, 0, sampleSize, sampleTime, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

	 		if (!sawInputEOS) {
	 			mExtractor.advance();
	 		}
	    }
	}

	public void runOutputSurface() {
	    if(mIsSeeking){
	    	try {
	    		mOutputThStateSeek = true;
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	return ;
	    }

		// lock decoder instance
		synchronized (mDecoderLock) {
		    // Holding mDecoderLock through the dequeue, publish and release of one buffer keeps
		    // seekTo's flush from running mid-buffer.
		    mOutputThStateSeek = false;
		    MediaCodec.BufferInfo   info = new MediaCodec.BufferInfo();

			final int res1 = mDec.dequeueOutputBuffer(info, 1000);
			if (res1 == MediaCodec.INFO_TRY_AGAIN_LATER) {
				Log.v(LOG_TAG,"no output from dec");
				return ;
			} else if (res1 == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				Log.v(LOG_TAG,"output buffer changed");
				return ;
			} else if (res1 == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				Log.v(LOG_TAG,"output format changed");
				Log.v(LOG_TAG," format + " + mDec.getOutputFormat());
				return ;
			} else if (res1 < 0) {
				Log.v(LOG_TAG,"decode error");
			}else {

				boolean doRender = (info.size >= 0);

		        if (doRender) {
		        	if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
		        		mIsOutThRunnable = false;
		        	}

		        	// The first decoded buffer only goes to the surface. From the second on, each
		        	// is published and timed from the first published pts, so a first at 33,366 us
		        	// and this buffer at 66,733 gives 33,367.
		        	if(mSkip1stFrame){
		        		if(!mIsDetect1stFrameDecoded){
		        			mFrameCount = 0;
		        			mStartTimeStampUs = info.presentationTimeUs;
		        			mIsDetect1stFrameDecoded = true;
		        		}

						try {
							boolean eos = false;
							if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
								eos = true;
								Log.v(LOG_TAG, "Detect EOS");
							}

							// The latch is created before the frame is published, so a consumer
							// that sees the frame and releases it always counts down this latch.
							mSignal = new CountDownLatch(1);
							mFrameInfo = new VideoFrame(mFrameCount, info.presentationTimeUs - mStartTimeStampUs, eos);
							mFrameCount++;
							// After stop() no one releases the frame, so it isn't waited for.
							if (mStatus != kStopped) {
								mSignal.await();
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						Log.v(LOG_TAG, "skipping 1st frame");
						mSkip1stFrame = true;
					}
				}

				// The buffer is sent to the surface only here, after any latch wait, so its image
				// goes out once the consumer has released its frame.
				mDec.releaseOutputBuffer(res1, doRender);

				// End of stream ends the output loop and marks the decoder kFinished, so isPlaying
				// turns false.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.v(LOG_TAG, "Detect EOS");
					mStatus = kFinished;
					mIsOutThRunnable = false;
				}
			}
		}
	}


	//VideoのFrame画像を有効にする
	public VideoFrame getVideoFrame() {
		// Returns the pending frame, the same one on each call until releaseVideoFrame, or null
		// when stopped or when none is pending.
		if (mStatus == kStopped) {
			return null;
		}

		if (mFrameInfo  != null) {
			return mFrameInfo;
		} else {
			return null;
		}
	}


	public long getDuration() {
		return mDuration;
	}

	public int getFrameWidth() {
		return mFrameWidth;
	}

	public int getFrameHeight() {
		return mFrameHeight;
	}



	//VideoのFrame画像を無効にする
	public void releaseVideoFrame() {
		// 保持している Frame 情報を解放
		if (mFrameInfo != null) {
			mFrameInfo = null;
		}
		// Counting down lets the output thread move on; mSignal is null before the first frame,
		// and a spent latch ignores further calls.
		if(mSignal != null){
			mSignal.countDown();
		}
	}

	public boolean isPlaying() {
		if(mStatus == kStarted){
			return true;
		}else{
			return false;
		}
	}

}
