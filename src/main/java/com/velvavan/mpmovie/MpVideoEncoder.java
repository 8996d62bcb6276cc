/*
 * Converts RGBA int-array frames into YUV420 semi-planar bytes and feeds them to an H.264
 * MediaCodec encoder. The encoder's raw output goes to a temporary file, and at end of stream that
 * file is muxed with an AAC file into an MP4 at the requested path. PrepareEnc must run first: it
 * creates the codec, the temp file stream, a pool of reusable frame arrays and a worker thread,
 * which start then launches. Callers take an array with DequeueInputBuffer, fill it and hand it
 * back with EnqueueInputBuffer. The thread converts and queues each frame, returns the array to
 * the pool, and reports through EncoderListener. It keeps running until stop sets mIsFinished,
 * even after muxing.
 */
package com.velvavan.mpmovie;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
  Encodes pixel frames to an H.264 stream and muxes it with an AAC track into an MP4 movie.
 */
public class MpVideoEncoder {
    private static final String LOG_TAG = "MpVideoEncoder";
    /**
     * Name of the raw H.264 file created inside targetTmpDir and later read back by H264TrackImpl.
     */
    private static final String TmpFile = "video.h264";
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    /**
     * Passed as KEY_I_FRAME_INTERVAL, which MediaFormat takes in seconds.
     */
    private static final int IFRAME_INTERVAL = 5;   // period of keyframes

    /**
     * Created in PrepareEnc; stopped and released by the worker thread when its loop ends.
     */
    private MediaCodec mEnc;
    private Thread mEncOutputTh;
    private OutputStream mOutput;
    /**
     * Count of frames queued to the codec, used to derive each presentation timestamp; reset to 0
     * in PrepareEnc.
     */
    private int mFrameNo;

    private ByteBuffer[] mEncInputBuffers;
    /**
     * Replaced when the codec reports INFO_OUTPUT_BUFFERS_CHANGED, so indexes from
     * dequeueOutputBuffer match the current array.
     */
    private ByteBuffer[] mEncOutputBuffers;
    /**
     * One conversion buffer reused for every frame, holding the Y plane, the padding and the UV
     * plane.
     */
    private byte[] mEncBuffer;
    private String mVideoPath;
    private EncoderListener mListener;


    /**
     * True from start until the worker thread ends; stop waits for it to turn false.
     */
    private volatile boolean mIsEncoding;
    /**
     * Loop exit signal, set by stop and again by the thread itself on its way out.
     */
    private volatile boolean mIsFinished;
    /**
     * Set when any write to the temp file fails; checked at end of stream so muxing is skipped and
     * -6 reported.
     */
    private boolean mWriteFailed;
    /**
     * Monitor that stop waits on and that the worker thread notifies after cleanup.
     */
    private Object mLockObj = new Object();

    /**
     * Filled frames waiting for the worker thread, consumed from the head so frames encode in
     * order.
     */
    private List<EncFrame>mUsingBufferList;
    /**
     * Pool of unused pixel arrays; with sListSize arrays, at most that many frames can be pending.
     */
    private List<int []>mFreeBufferList;
    /**
     * Bytes left between the Y plane and the UV plane, chosen per device in PrepareEnc.
     */
    private int mPadding;
    private static final int sListSize=12;


    /**
     * Set Encode Status Listener.
     * @param listener The listener.
     */
    public void SetMpVideoEncoderListener(EncoderListener listener) {
        // The listener is called on the worker thread, not on the thread that set it.
        mListener = listener;
    }

    /**
     * Close resource of Encoder. This is especially important for HW encoders.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // Releases the codec when the object is collected, covering the case where the worker
            // thread never reached its own release.
            if (mEnc != null) {
                mEnc.release();
            }
        }
    }

    /**
     * Only valid after PrepareEnc has built the pool. Returns null when every array is in use, so
     * the caller must retry once the thread returns one. Each array holds w*h ints, one per pixel.
     */
    public int[] DequeueInputBuffer() {
        if(mFreeBufferList.isEmpty()) {
            return null;
        }

        int [] buff=mFreeBufferList.get(0);
        //remove request
        mFreeBufferList.remove(0);
        return buff;
    }

    /**
     * Appends the frame to the worker's queue; returns false only for a null array. Arrays should
     * come from DequeueInputBuffer, because the thread adds each consumed array back to the free
     * pool. Setting isEOS on the last frame makes the codec signal end of stream, which triggers
     * muxing.
     */
    public boolean EnqueueInputBuffer(int [] buff, boolean isEOS) {
        if(buff == null) {
            return false;
        }
        EncFrame inFrame = new EncFrame(buff, isEOS);
        mUsingBufferList.add(inFrame);

        return true;
    }

    /**
     *
     * @param w
     * @param h
     * @param fps
     * @param videoBitrate
     * @param encVideoPath
     * @param audioPath
     * @param targetTmpDir
     * @return kSuccess, or kErrorIO when the encoder or the temporary file can't be made
     */
    public int PrepareEnc(int w, int h, int fps, int videoBitrate, String encVideoPath, String audioPath, String targetTmpDir) {
        mVideoPath = encVideoPath;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, w, h);

        // Semi-planar matches the layout encodeYUV420SP writes: a full Y plane followed by
        // interleaved U,V pairs.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        format.setInteger(MediaFormat.KEY_WIDTH, w);
        format.setInteger(MediaFormat.KEY_HEIGHT, h);

        String tmpPath = targetTmpDir + "/" + TmpFile;
        try {
            mEnc = MediaCodec.createEncoderByType(MIME_TYPE);
            File output = new File(tmpPath);
            mOutput = new FileOutputStream(output);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns before the pool, queue or worker thread exist, so start must not be called
            // after this result.
            return MpMovieType.MpResult.kErrorIO;
        }
        mWriteFailed = false;
        //init free list

        // The caller and the encoder thread both use the two lists.
        mFreeBufferList = Collections.synchronizedList(new ArrayList<int[]>());
        for(int i = 0; i < sListSize; i++) {
            // One int per pixel, read by encodeYUV420SP with red in the low byte.
            int [] buffer = new int[w*h];
            mFreeBufferList.add(buffer);
        }


        // device specific padding between the Y and UV planes
        String brand = Build.BRAND;
        String hw = Build.HARDWARE;
        String man = Build.MANUFACTURER;
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        final int sdkVersion = Build.VERSION.SDK_INT;


        // Default with no gap; only the device checks below change it, and only below API 18.
        mPadding = 0;
        Log.d(LOG_TAG, "Brand [" + brand + "]  hw [" + hw + "]  man [" + man + "]");
        Log.d(LOG_TAG, "Model [" + model + "]  product [" + product + "]");

        // For example, on such a device 480x270 first gets 1024 from the size test, then 1472
        // overrides it; 640x480 and 1280x720 keep 0.
        if(man.equals("samsung") && (hw.equals("qcom")) && sdkVersion < 18) {
            if((w != 640 || h != 480 ) && ( w != 1280 || h != 720)){
                Log.d(LOG_TAG, "Samsung qcom device");
                mPadding = 1024;
            }

            if(w == 480 && h == 270) {
                mPadding = 1472;
            }
            else if(w == 320 && h == 180) {
                mPadding = 1792;
            }
        }

        // Same size table as above, applied to one Sony model.
        if(man.equals("Sony") && (model.equals("SO-04E")) &&
                (hw.equals("qcom")) && sdkVersion < 18) {

            if((w != 640 || h != 480) && (w != 1280 || h != 720)){
                Log.d(LOG_TAG, "Sony qcom device");
                mPadding = 1024;
            }

            if(w == 480 && h == 270) {
                mPadding = 1472;
            }
            else if(w == 320 && h == 180) {
                mPadding = 1792;
            }
        }

        Log.d(LOG_TAG, "Padding " + mPadding);
        // For example 480x270 with 1472 padding: 129600 Y bytes plus 64800 UV bytes plus 1472
        // gives 195872 bytes.
        mEncBuffer = new byte[w*h*3/2+mPadding];

        mUsingBufferList = Collections.synchronizedList(new ArrayList<EncFrame>());

        // The codec must be configured before start, and the buffer arrays are fetched only after
        // start.
        mEnc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        mFrameNo = 0;
        mEnc.start();
        mEncInputBuffers = mEnc.getInputBuffers();
        mEncOutputBuffers = mEnc.getOutputBuffers();


        // Created here but not started; start launches it, and an instance can run it only once.
        mEncOutputTh = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass feeds at most one queued frame, then polls for at most one encoded
                // buffer.
                while (mIsFinished == false) {

                    if(mUsingBufferList.isEmpty() == false) {
                        // A timeout of 0 makes this non-blocking; when no codec buffer is free,
                        // the frame stays queued for the next pass.
                        int inputBufferIndex = mEnc.dequeueInputBuffer(0);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer inputBuffer = mEncInputBuffers[inputBufferIndex];
                            inputBuffer.clear();

                            int[] inbuff;
                            boolean eos;
                            EncFrame encFrame = mUsingBufferList.remove(0);

                            if(encFrame != null) {
                                inbuff = encFrame.mBuff;
                                eos = encFrame.mEOS;
                            }
                            else {
                                Log.e(LOG_TAG, "XXX EncFrame is null???");
                                // Reports -1 and leaves the thread without reaching the cleanup
                                // after the loop.
                                if(mListener != null) {
                                    mListener.onGenerateMovieFinished(-1);
                                }
                                return;
                            }
                            encodeYUV420SP(mEncBuffer, inbuff, w, h);
                            // The whole buffer is copied and queued, padding included, so every
                            // frame has the same length.
                            inputBuffer.put(mEncBuffer);

                            float duration = 1000.0f / fps;

                            long presentationTimeUs = 0;
                            // The cast applies before the multiply, so timestamps round to whole
                            // milliseconds. At 30 fps, frame 1 gives (long)(33.33 + 0.5) = 33, so
                            // 33000 µs, and frame 2 gives 67000 µs.
                            presentationTimeUs = (long) (mFrameNo * duration + 0.5f)*1000;

                            if (eos) {
                                Log.v(LOG_TAG, "Set EOS");
                                // The end-of-stream flag rides on the last frame's own data rather
                                // than on an empty buffer.
                                mEnc.queueInputBuffer(inputBufferIndex, 0, mEncBuffer.length,
                                        presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                mEnc.queueInputBuffer(inputBufferIndex, 0, mEncBuffer.length,
                                        presentationTimeUs, 0x00);
                            }
                            mFrameNo++;
                            //return buffer to free list
                            mFreeBufferList.add(inbuff);
                        }
                    }
                    else {
                        try {
                            // Waits 100 ms when nothing is queued, but still polls for output
                            // below, so encoded data keeps draining.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // Non-blocking poll; the negative status codes below skip straight to the next
                    // pass.
                    int outputBufferIndex = mEnc.dequeueOutputBuffer(info, 0);
                    if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        continue;
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.v(LOG_TAG, "Encoder Buffer Changed");
                        mEncOutputBuffers = mEnc.getOutputBuffers();
                        continue;
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Log.v(LOG_TAG, "Encoder Format Changed");
                        continue;
                    } else if (outputBufferIndex < 0) {
                        Log.v(LOG_TAG, "Encoder Unexpected Status");
                        continue;
                    }
                    ByteBuffer outputBuffer = mEncOutputBuffers[outputBufferIndex];
                    outputBuffer.position(info.offset);
                    // Restricts the buffer to the valid encoded bytes before copying them out.
                    outputBuffer.limit(info.offset + info.size);

                    byte[] outBuffer = new byte[info.size];
                    outputBuffer.get(outBuffer);
                    outputBuffer.position(info.offset);

                    try {
                        mOutput.write(outBuffer, 0, outBuffer.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The loop keeps draining after a failed write; the failure surfaces only
                        // at end of stream.
                        mWriteFailed = true;
                    }

                    // Released only after the copy, so the codec can reuse the buffer.
                    mEnc.releaseOutputBuffer(outputBufferIndex, false);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.v(LOG_TAG, "Detect EOS");
                        try {
                            // Flushed so the whole stream is on disk before H264TrackImpl reads it
                            // back; the stream itself is closed only after the loop ends.
                            mOutput.flush();
                            if (mWriteFailed) {
                                throw new IOException("writing " + tmpPath + " failed");
                            }

                            Log.e(LOG_TAG, "---->>>>> Video " + tmpPath + " Audio " + audioPath);
                            // Passes fps and 1 as the track's timescale and frame tick, so each
                            // sample lasts 1/fps seconds.
                            H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(tmpPath), "eng", fps, 1);
                            // The audio file is parsed as an AAC elementary stream and added as a
                            // second track.
                            AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(audioPath));

                            Movie tsVideo = new Movie();
                            tsVideo.addTrack(h264Track);
                            tsVideo.addTrack(aacTrack);

                            Container mp4Movie = new DefaultMp4Builder().build(tsVideo);
                            FileOutputStream fos = new FileOutputStream(new File(mVideoPath));
                            try {
                                mp4Movie.writeContainer(fos.getChannel());
                            } finally {
                                // Closed in finally so the output file is released even when
                                // writing the container throws.
                                fos.close();
                            }
                            Log.e(LOG_TAG, "Save End ||||||||||| " + mVideoPath);

                            if(mListener != null) {
                                // 0 is reported only after the MP4 is written to mVideoPath.
                                mListener.onGenerateMovieFinished(0);
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            if(mListener != null) {
                                // Missing files and other I/O failures, including a failed temp
                                // write, all report -6.
                                mListener.onGenerateMovieFinished(-6);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if(mListener != null) {
                                mListener.onGenerateMovieFinished(-6);
                            }
                        }
                    }
                }

                // Codec stop and release come first, then the temp stream is closed. After that,
                // mIsEncoding is cleared and waiters are woken under the lock, so stop returns
                // only after cleanup.
                mEnc.stop();
                mEnc.release();
                try {
                    mOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mIsEncoding = false;
                mIsFinished = true;
                synchronized (mLockObj) {
                    mLockObj.notifyAll();
                }
            }
        });
        return MpMovieType.MpResult.kSuccess;
    }

    /**
     * Launches the thread only when not already encoding. mIsFinished is cleared first so the loop
     * does not exit at once.
     */
    public void start() {
        if (mIsEncoding == false) {
            mIsFinished = false;
            mIsEncoding = true;
            mEncOutputTh.start();
        }
    }

    /**
     * Blocks until the worker thread finishes, or returns at once if it never started. It must not
     * be called from the listener, since that runs on the worker thread, which would then wait for
     * itself.
     */
    public void stop() {
        Log.v(LOG_TAG, "Encoder stop");
        mIsFinished = true;
        synchronized (mLockObj) {
            // Waiting in a loop covers wakeups that arrive while mIsEncoding is still true.
            while (mIsEncoding) {
                try {
                    mLockObj.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills yuv420sp with Y for every pixel from index 0. U,V pairs start at frameSize+mPadding,
     * and source rows are flipped vertically on the way.
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] rgba, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;

        int uvIn = frameSize+mPadding;
        int rOut, gOut, bOut, yOut, uOut, vOut;
        int aRGB;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // rows are read bottom-up
                int src = (height-j-1) * width + i;
                aRGB = rgba[src];
                // red is in the low byte
                rOut = (aRGB & 0xff) >> 0;
                gOut = (aRGB & 0xff00) >> 8;
                bOut = (aRGB & 0xff0000) >> 16;
                // Integer BT.601 coefficients; for white (255,255,255) Y = (56228 >> 8) + 16 =
                // 235, and U and V both come to 128.
                yOut = ((66 * rOut + 129 * gOut + 25 * bOut + 128) >> 8) + 16;
                uOut = ((-38 * rOut - 74 * gOut + 112 * bOut + 128) >> 8) + 128;
                vOut = ((112 * rOut - 94 * gOut - 18 * bOut + 128) >> 8) + 128;

                // Clamps to 0..255 before narrowing to a byte.
                yuv420sp[yIndex++] = (byte) ((yOut < 0) ? 0 : (yOut > 255) ? 255
                        : yOut);
                // Only even rows, and for even widths only even columns, emit a pair, so each 2x2
                // block yields one U then one V. The UV plane thus holds frameSize/2 bytes; a 4x2
                // frame, for example, gets two pairs.
                if (j % 2 == 0 && (src % 2 == 0)) {
                    yuv420sp[uvIn++] = (byte) ((uOut < 0) ? 0 : (uOut > 255) ? 255
                            : uOut);
                    yuv420sp[uvIn++] = (byte) ((vOut < 0) ? 0 : (vOut > 255) ? 255
                            : vOut);
                }
            }
        }
    }


    /**
     * Pairs a caller's pixel array with its end-of-stream flag while it waits in mUsingBufferList.
     */
    private class EncFrame {
        int []mBuff;
        boolean mEOS;
        EncFrame(int []buff, boolean eos) {
            mBuff = buff;
            mEOS = eos;
        }
    }

    /**
     * Hook to Report Encode Status.
     */
    public interface EncoderListener {
        /**
         * Called when generating movie is finished, or some error occurred.
         * @param status When finished, the value is 0. If some error occurs, the value indicates the error code.
         */
        void onGenerateMovieFinished(int status);
    }
}
