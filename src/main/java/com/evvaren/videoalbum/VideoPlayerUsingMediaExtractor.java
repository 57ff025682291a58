/*
 * Plays a local video file by reading samples with MediaExtractor, decoding them with MediaCodec,
 * rendering video frames to a Surface and writing decoded audio as 16-bit PCM to an AudioTrack.
 * setFilePath and prepare open the file and pick the first video and audio tracks; a PlayerThread,
 * started by setSurface or play once both a surface and an extractor exist, owns the decoders and
 * runs the read, decode and render loop. PlayerCursor is a playback clock built from elapsed
 * realtime and the play speed, shared by the caller's thread and the decode thread. Seeks are
 * passed to the thread through mSeekOffset and mNextSeekOffset under the player's monitor, and
 * listener callbacks are posted to a Handler.
 */
package com.evvaren.videoalbum;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Offsets kept inside the player are microseconds; the public position getters and seekTo use
 * milliseconds.
 */
public class VideoPlayerUsingMediaExtractor implements VideoPlayer {
    /**
     * Null until both a surface and a prepared extractor exist; replaced whenever the surface
     * changes or play finds it ended.
     */
    protected PlayerThread mThread;
    /**
     * Index of the selected track, or -1 when the file has none of that kind.
     */
    protected int mVideoTrackIndex = -1;
    protected int mAudioTrackIndex = -1;
    protected int mVideoWidth = 0;
    protected int mVideoHeight = 0;
    /**
     * Seek target in microseconds, or -1 when none is active; set by seekTo and consumed by the
     * decode thread.
     */
    protected long mSeekOffset = -1;
    /**
     * Target of a seek requested while another is active; seekComplete promotes it, so only the
     * latest queued request survives.
     */
    protected long mNextSeekOffset = -1;
    /**
     * True once the decode thread has acted on mSeekOffset and is decoding toward it, which stops
     * it from seeking the extractor again on every pass.
     */
    protected boolean mIsSkippingToSeek = false;
    private String mFilePath;
    private Surface mSurface;
    private VideoPlayer.Listener mListener;
    private boolean mExactSeek = true;
    private boolean mLooping = true;
    private float mPlaySpeed = 1.0f;
    /**
     * Created in the constructor, so listener callbacks run on the looper of the thread that built
     * the player, and that thread must have a Looper.
     */
    private Handler mHandler = null;

    protected MediaExtractor mExtractor = null;
    /**
     * Replaced by prepare with the file's duration; until then its duration is 0, so every
     * position reads 0.
     */
    protected PlayerCursor mPlayerCursor = new PlayerCursor(0);

    public VideoPlayerUsingMediaExtractor() {
        mHandler = new Handler();
    }

    @Override
    public void setListener(VideoPlayer.Listener listener) {
        mListener = listener;
    }

    @Override
    public void setSurface(Surface surface) {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }

        mSurface = surface;
        if (mSurface != null && mExtractor != null) {
            mThread = new PlayerThread();
            mThread.start();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        setSurface(holder.getSurface());
    }

    @Override
    public void prepare() {
        try {
            if (mFilePath != null) {
                release();

                // The stream only supplies the descriptor and is closed once setDataSource
                // returns, even when it fails.
                FileInputStream fis = new FileInputStream(mFilePath);

                mExtractor = new MediaExtractor();
                try {
                    mExtractor.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }

                MediaFormat videoFormat = null;

                mVideoTrackIndex = -1;
                mAudioTrackIndex = -1;
                // Only the first video track and the first audio track are selected; later tracks
                // of either kind are ignored.
                for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                    MediaFormat format = mExtractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        if (mVideoTrackIndex < 0) {
                            mVideoTrackIndex = i;
                            mExtractor.selectTrack(mVideoTrackIndex);
                            videoFormat = format;
                        }
                    }

                    if (mime.startsWith("audio/")) {
                        if (mAudioTrackIndex < 0) {
                            mAudioTrackIndex = i;
                            mExtractor.selectTrack(mAudioTrackIndex);
                        }
                    }
                }

                // Duration, width and height come from the video track. Without a video track this
                // throws, and the catch below releases the extractor, so no decode thread starts and
                // onPrepared is not posted.
                mPlayerCursor = new PlayerCursor(videoFormat.getLong(MediaFormat.KEY_DURATION));
                mVideoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                mVideoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

                // Posted rather than called, so onPrepared runs on the handler's thread after
                // prepare returns.
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mListener != null) {
                            mListener.onPrepared();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    @Override
    public void pause() {
        // Only freezes the clock; the decode thread sees this at the top of its next pass and
        // waits there.
        mPlayerCursor.pause();
    }

    @Override
    public void play() {
        // Starting the cursor also interrupts a waiting decode thread so it resumes at once.
        mPlayerCursor.start();

        // A thread that ended at the clip's end without looping is replaced.
        if (mSurface != null && (mThread == null || !mThread.isAlive()) && mExtractor != null) {
            mThread = new PlayerThread();
            mThread.start();
        }
    }

    @Override
    public void release() {
        // The thread is stopped before the extractor is released, because the thread reads from
        // the extractor.
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }

    /**
     * Millisecond seek used by the decode thread to loop back to the start.
     */
    private void seekTo(long offset) {
        seekTo(offset, 0f, false);
    }

    @Override
    public void seekTo(long offsetMsec, float seekTolerance, boolean isNewVideo) {
        synchronized (this) {
            if (isNewVideo) {
                mSeekOffset = -1;
                mNextSeekOffset = -1;
            }

            if (mSeekOffset >= 0) {
                mNextSeekOffset = offsetMsec * 1000;
            } else {
                mSeekOffset = offsetMsec * 1000;

                // The clock jumps to the target at once, so getCurrentPosition reports it while
                // the decoder catches up.
                mPlayerCursor.setCurrentOffset(mSeekOffset);
                mIsSkippingToSeek = false;

                // A tolerance of 10 or less asks for the exact frame; a larger one accepts the
                // nearest sync frame.
                mExactSeek = seekTolerance <= 10f;

                if (mThread != null) {
                    mThread.notifyStatusChanged();
                }
            }
        }
    }

    @Override
    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    @Override
    public void setPlaySpeed(float speed) {
        // Rebases the clock at the old speed before switching, so played time isn't rescaled: 4 s
        // after starting at 1.0 the position is 4,000,000 µs, and after switching to 2.0 each
        // further second adds 2,000,000 µs.
        if (mPlaySpeed != speed) {
            mPlayerCursor.refresh();
        }
        mPlaySpeed = speed;
    }

    @Override
    public boolean isPlaying() {
        return mPlayerCursor.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return (int) (mPlayerCursor.getCurrentOffset() / 1000);
    }

    @Override
    public int getDuration() {
        return (int) (mPlayerCursor.getDuration() / 1000);
    }

    /**
     * Called by the decode thread after each shown video frame; the position is read when the
     * posted runnable runs, not when it was posted.
     */
    public void onProgress() {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mListener != null) {
                        mListener.onProgress(getCurrentPosition(), getDuration());
                    }
                }
            });
        }
    }

    public void onCompletion() {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mListener != null) {
                        mListener.onCompletion();
                    }
                }
            });
        }
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public float getVideoRotation(){
        // Reads rotation through a separate retriever on the same path; 0 is returned when the
        // file has no rotation tag.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mFilePath);
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        return rotation == null ? 0 : Float.parseFloat(rotation);
    }

    @Override
    public void setFilePath(String path) {
        mFilePath = path;
    }

    /**
     * Playback clock: position is the start offset plus realtime elapsed since the last rebase,
     * times the play speed, capped at the duration. Start, pause, speed changes and seeks rebase
     * it so earlier time keeps the rate it was played at.
     */
    private class PlayerCursor {
        protected long mStartOffset;
        protected long mStartMsec;
        protected long mDuration = 0;
        protected boolean mIsPlaying;

        public PlayerCursor(long duration) {
            mDuration = duration;
            mStartOffset = 0;
            mStartMsec = 0;
            mIsPlaying = false;
        }

        private long getCurrentMsec() {
            return SystemClock.elapsedRealtime();
        }

        /**
         * Rebases before setting the playing flag so time spent paused isn't counted.
         */
        public void start() {
            if (!mIsPlaying) {
                refresh();
                mIsPlaying = true;

                if (mThread != null) {
                    mThread.notifyStatusChanged();
                }
            }
        }

        public void pause() {
            if (mIsPlaying) {
                refresh();
                mIsPlaying = false;
            }
        }

        public void refresh() {
            setCurrentOffset(getCurrentOffset());
        }

        public void setCurrentOffset(long offset) {
            mStartMsec = getCurrentMsec();
            mStartOffset = offset;
        }

        public long getCurrentOffset() {
            long msec = getCurrentMsec();

            // Milliseconds are scaled to microseconds. Example: start offset 2,000,000, 1500 ms
            // elapsed at speed 1.5 gives 2,000,000 + 1500 × 1000 × 1.5 = 4,250,000 µs, unless the
            // duration is smaller.
            return mIsPlaying ? Math.min(mDuration, mStartOffset + (long)((msec - mStartMsec) * 1000 * mPlaySpeed)) : Math.min(mDuration, mStartOffset);
        }

        public long getDuration() {
            return mDuration;
        }

        public boolean isPlaying() {
            return mIsPlaying;
        }
    }

    /**
     * Decode loop for one surface; it builds its decoders on start and releases them when the loop
     * ends.
     */
    public class PlayerThread extends Thread {
        /**
         * Shared by both codec packs: set when the extractor has no more samples, cleared by every
         * extractor seek.
         */
        private boolean mInputDone = false;
        private VideoCodecPack mVideoCodecPack = null;
        private AudioCodecPack mAudioCodecPack = null;
        private volatile boolean mStopped = false;

        protected void stopThread() {
            mStopped = true;

            interrupt();

            // Blocks until the thread has ended, also one that was started but not yet running,
            // so the extractor is never released under it.
            while (isAlive()) {}
        }

        protected void notifyStatusChanged() {
            // The interrupt is a wake-up signal: a sleep in the paused wait or in frame pacing
            // ends early, and if the thread is busy elsewhere the flag stays set and its next
            // sleep returns at once.
            interrupt();
        }

        /**
         * Flushing drops frames queued from before the seek, and clearing mInputDone lets reading
         * resume after the input had ended.
         */
        private void extractorSeekTo(ArrayList<CodecPack> codecPacks, long offset, int mode) {
            mExtractor.seekTo(offset, mode);
            mInputDone = false;

            // flush decoders, so next loop will start sending correct frames
            for (CodecPack decoder : codecPacks) {
                decoder.flushDecoder();
            }
        }

        /**
         * Ends the active seek and promotes a queued one, moving the clock to it; with none queued
         * mSeekOffset becomes -1 and paced playback resumes.
         */
        private void seekComplete() {
            mIsSkippingToSeek = false;
            mSeekOffset = mNextSeekOffset;
            if (mSeekOffset >= 0) {
                mPlayerCursor.setCurrentOffset(mSeekOffset);
            }

            mNextSeekOffset = -1;
        }

        @Override
        public void run() {
            ArrayList<CodecPack> codecPacks = new ArrayList<CodecPack>();

            if (mVideoTrackIndex >= 0) {
                mVideoCodecPack = new VideoCodecPack(mExtractor, mVideoTrackIndex);
                codecPacks.add(mVideoCodecPack);
            }

            if (mAudioTrackIndex >= 0) {
                mAudioCodecPack = new AudioCodecPack(mExtractor, mAudioTrackIndex);
                codecPacks.add(mAudioCodecPack);
            }

            for (CodecPack decoder : codecPacks) {
                decoder.startDecoder(mSurface);
                // A track with no decoder here can't be played: the thread ends without playing.
                if (decoder.mDecoder == null) {
                    mStopped = true;
                }
            }

            mIsSkippingToSeek = false;
            // Playback on a new thread starts with a seek to the cursor's current position; a seek
            // already waiting follows it.
            synchronized (VideoPlayerUsingMediaExtractor.this) {
                mSeekOffset = mPlayerCursor.getCurrentOffset();
            }

            while (!mStopped) {
                try {
                    // Waits in 1-second sleeps while paused with no seek; an interrupt from play
                    // or seekTo restarts the outer loop, which checks mStopped again.
                    while (!mPlayerCursor.isPlaying() && mSeekOffset < 0) {
                        sleep(1000);
                    }
                } catch (InterruptedException e) {
                    continue;
                }

                synchronized (VideoPlayerUsingMediaExtractor.this) {
                    if (mSeekOffset >= 0 && !mIsSkippingToSeek) {
                        long renderedOffset = mVideoCodecPack.mRenderedOffset;
                        // An extractor seek is needed when nothing has been rendered, the target
                        // is at or before the shown frame, or the target is more than 100,000 µs
                        // ahead of it; a target up to 100,000 µs ahead is reached by decoding
                        // forward. Example with target 5,000,000: shown 4,950,000 decodes on,
                        // shown 3,000,000 seeks.
                        if (renderedOffset == -1 || renderedOffset >= mSeekOffset || renderedOffset + 100000 < mSeekOffset) {
                            // A shown frame at most 16,667 µs past a nonzero target counts as
                            // reached: target 5,000,000 and shown 5,010,000 finishes here.
                            if (renderedOffset != -1 && renderedOffset >= mSeekOffset && renderedOffset - 16667 <= mSeekOffset && mSeekOffset != 0) {
                                // just end right here
                                seekComplete();
                                continue;
                            } else {
                                if (mExactSeek) {
                                    // seek before the target and decode up to the exact frame
                                    extractorSeekTo(codecPacks, mSeekOffset + 16666, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                } else {
                                    // Lands on the nearest sync frame, which VideoCodecPack shows
                                    // at once because mExactSeek is false.
                                    extractorSeekTo(codecPacks, mSeekOffset, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                }
                            }
                        }
                        // Set even when no extractor seek was needed, so this block acts once per
                        // seek target.
                        mIsSkippingToSeek = true;
                    }
                }

                // At most one sample is fed per pass, to the decoder of the track it belongs to.
                if (!mInputDone) {
                    int index = mExtractor.getSampleTrackIndex();
                    if (index == -1) {
                        mInputDone = true;
                    } else {
                        for (CodecPack decoder : codecPacks) {
                            if (index == decoder.mTrackIndex) {
                                decoder.processInput(mExtractor);
                            }
                        }
                    }
                }

                // Every decoder is polled on each pass, even without new input, so output from
                // earlier samples keeps draining.
                for (CodecPack decoder : codecPacks) {
                    decoder.processOutput();
                }

                // check playback completion on video playback
                if (mVideoCodecPack.mOutputDone) {
                    // Output ending during a seek means the target lies past the last frame, so
                    // the seek is closed there.
                    if (mSeekOffset >= 0) {
                        seekComplete();
                    } else {
                        // Completion is reported only while playing; paused at the end, the loop
                        // returns to its wait.
                        if (mPlayerCursor.isPlaying()) {
                            onCompletion();

                            if (mLooping) {
                                // The zero target is never taken as already reached, because the
                                // early-finish check excludes 0, so looping always seeks the
                                // extractor.
                                seekTo(0);
                            } else {
                                // Ending the thread stops its decoders; play later sees the dead
                                // thread and starts a new one.
                                break;
                            }
                        }
                    }
                }
            }

            for (CodecPack codecPack : codecPacks) {
                codecPack.stopDecoder();
            }
        }

        /**
         * One track's decoder with its buffer arrays and output state; the base version renders
         * every output buffer.
         */
        private class CodecPack {
            public int mTrackIndex;
            public MediaFormat mFormat;
            public MediaCodec mDecoder;
            public boolean mOutputDone = false;
            /**
             * Presentation time in microseconds of the last dequeued output buffer, -1 before any;
             * flushing doesn't reset it, so seek decisions compare against the last frame seen.
             */
            public long mRenderedOffset = -1;
            public ByteBuffer[] mInputBuffers = null;
            public ByteBuffer[] mOutputBuffers = null;

            protected MediaCodec.BufferInfo mBufferInfo;
            /**
             * Set after any output poll, so a flush is skipped when the decoder has not run since
             * it started or was last flushed.
             */
            protected boolean mDecoderNeedsToBeFlushed;

            public CodecPack(MediaExtractor extractor, int trackIndex) {
                mFormat = extractor.getTrackFormat(trackIndex);
                mTrackIndex = trackIndex;
                mBufferInfo = new MediaCodec.BufferInfo();
            }

            /**
             * On IOException mDecoder stays null, which run treats as a reason to stop the thread.
             */
            protected void startDecoder(Surface surface) {
                String mime = mFormat.getString(MediaFormat.KEY_MIME);
                try {
                    mDecoder = MediaCodec.createDecoderByType(mime);
                    mDecoder.configure(mFormat, surface, null, 0);
                    mDecoder.start();

                    mDecoderNeedsToBeFlushed = false;

                    mInputBuffers = mDecoder.getInputBuffers();
                    mOutputBuffers = mDecoder.getOutputBuffers();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            protected void stopDecoder() {
                if (mDecoder != null) {
                    mDecoder.stop();
                    mDecoder.release();
                    mDecoder = null;
                }
            }

            protected void flushDecoder() {
                if (mDecoder != null && mDecoderNeedsToBeFlushed) {
                    mDecoder.flush();
                    mDecoderNeedsToBeFlushed = false;
                }
                // Cleared even when no flush is needed, so output resumes after any extractor
                // seek.
                mOutputDone = false;
            }

            protected void processInput(MediaExtractor extractor) {
                // Waits 100 µs for a free buffer; without one the sample stays in the extractor
                // and is retried on the next pass, since advance only follows a queued buffer.
                int inputBufIndex = mDecoder.dequeueInputBuffer(100);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = mInputBuffers[inputBufIndex];

                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    if (chunkSize < 0) {
                        // End of stream
                        mInputDone = true;
                    } else {
                        // No end-of-stream flag is ever queued; the end is found in processOutput
                        // once input has ended.
                        mDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            protected void processOutput() {
                if (!mOutputDone) {
                    // Polls the codec for a decoded frame.
                    int outputBufIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 3000);
                    // Marks the decoder as used, so the next extractor seek flushes it.
                    mDecoderNeedsToBeFlushed = true;
                    if (outputBufIndex >= 0) {
                        mRenderedOffset = mBufferInfo.presentationTimeUs;

                        processOutputBuffer(outputBufIndex);
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        mOutputBuffers = mDecoder.getOutputBuffers();
                    }

                    // Output is treated as finished at the first 3000 µs poll that returns nothing
                    // after input has ended.
                    if ((outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) && mInputDone) {
                        mOutputDone = true;
                    }
                }
            }

            protected void processOutputBuffer(int outputBufIndex) {
                mDecoder.releaseOutputBuffer(outputBufIndex, true);
            }
        }

        private class VideoCodecPack extends CodecPack {
            /**
             * Frames hidden in a row while decoding up to an exact seek target; reset to 0 on each
             * shown frame.
             */
            private int skipCount;

            public VideoCodecPack(MediaExtractor extractor, int track) {
                super(extractor, track);
            }

            @Override
            protected void processOutputBuffer(int outputBufIndex) {
                // A frame is shown when no seek is active, when it reaches the target, or for any
                // non-exact seek. Exact seek to 5,000,000 µs from a sync frame at 4,000,000:
                // frames before 5,000,000 are decoded but not shown.
                boolean doRender = (mSeekOffset < 0 || mRenderedOffset >= mSeekOffset) || !mExactSeek;
                if (doRender) {
                    skipCount = 0;
                } else {
                    skipCount++;
                }

                // keep the video in sync with the playback clock
                if (mPlayerCursor.isPlaying() && mSeekOffset < 0 && doRender) {
                    // Ahead of the clock, the thread sleeps the difference; more than 100,000 µs
                    // behind, the clock is pulled back to the frame. Frame 2,050,000 against clock
                    // 2,000,000 sleeps 50 ms; frame 1,800,000 against 2,000,000 sets the clock to
                    // 1,800,000.
                    long diff = mRenderedOffset - mPlayerCursor.getCurrentOffset();
                    if (diff < -100000) {
                        mPlayerCursor.setCurrentOffset(mRenderedOffset);
                    } else if (diff >= 1000) {
                        long sleepMs = Math.max(diff / 1000, 0);
                        try {
                            // An interrupt from play or seekTo cuts the sleep short, and the
                            // exception clears the interrupt flag.
                            Thread.sleep(sleepMs);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Hidden frames are handed back without rendering.
                mDecoder.releaseOutputBuffer(outputBufIndex, doRender);

                if (doRender) {
                    onProgress();
                }

                synchronized (VideoPlayerUsingMediaExtractor.this) {
                    if (mIsSkippingToSeek && doRender) {
                        // The first shown frame during a seek ends it.
                        seekComplete();
                    }
                }
            }
        }

        /**
         * Plays decoded audio through an AudioTrack; the video frames, not the audio, drive the
         * clock.
         */
        private class AudioCodecPack extends CodecPack {

            private AudioTrack mAudioTrack;

            public AudioCodecPack(MediaExtractor extractor, int track) {
                super(extractor, track);
            }

            @Override
            protected void startDecoder(Surface surface) {
                // Audio decoders get no surface.
                super.startDecoder(null);

                int sampleRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                int channel = mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Six or more channels map to 5.1 and four or five to surround on API 19 and
                // later, two or more to stereo, one to mono; below API 19 anything with two or
                // more channels is stereo.
                int channel_config = AudioFormat.CHANNEL_OUT_MONO;

                if (Build.VERSION.SDK_INT >= 19 && channel >= 6) {
                    channel_config = AudioFormat.CHANNEL_OUT_5POINT1;
                } else if (Build.VERSION.SDK_INT >= 19 && channel >= 4) {
                    channel_config = AudioFormat.CHANNEL_OUT_SURROUND;
                } else if (channel >= 2) {
                    channel_config = AudioFormat.CHANNEL_OUT_STEREO;
                }

                if (Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT < 18) {
                    channel_config = AudioFormat.CHANNEL_OUT_STEREO;
                    channel = 2;
                }

                AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
                int audioBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel_config, AudioFormat.ENCODING_PCM_16BIT);
                // An eighth of a second of 16-bit audio: 44,100 Hz stereo gives 5512 × 2 × 2 =
                // 22,048 bytes; the larger of this and the platform minimum is used.
                int internalBufSize = (sampleRate / 8) * 2 * channel;
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel_config, AudioFormat.ENCODING_PCM_16BIT, Math.max(audioBufferSize, internalBufSize), AudioTrack.MODE_STREAM);
            }

            @Override
            protected void processOutputBuffer(int outputBufIndex) {
                if (mAudioTrack != null) {
                    // Audio is written only while playing at speed 1.0; otherwise the track is
                    // paused and the decoded buffer dropped, so other speeds play silently.
                    if (mPlayerCursor.isPlaying() && mPlaySpeed == 1.0) {
                        ByteBuffer outBuf = mOutputBuffers[outputBufIndex];

                        int size = mBufferInfo.size;
                        byte[] chunk = new byte[size];
                        outBuf.get(chunk); // Read the buffer all at once
                        ((Buffer) outBuf).clear(); // reset the buffer before it is handed back to the codec

                        // Called before each write, which also resumes a track paused by the other
                        // branch.
                        mAudioTrack.play();

                        if (size > 0) {
                            // In stream mode write blocks until the data fits in the track's
                            // buffer, which also holds back the decode loop.
                            mAudioTrack.write(chunk, 0, size); // Write the byte array to the track
                        }

                        // Moves the clock 10 µs further for each audio buffer written, on top of
                        // elapsed time.
                        mPlayerCursor.setCurrentOffset(mPlayerCursor.getCurrentOffset() + 10);
                    } else {
                        mAudioTrack.pause();
                    }
                }

                // Every audio buffer is returned to the codec, never rendered.
                mDecoder.releaseOutputBuffer(outputBufIndex, false);
            }

            @Override
            protected void stopDecoder() {
                // The decoder is released before the AudioTrack it fed.
                super.stopDecoder();

                if (mAudioTrack != null) {
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }
        }
    }
}
