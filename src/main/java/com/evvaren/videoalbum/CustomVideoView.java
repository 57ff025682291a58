/*
 * Plays a list of clips as one continuous timeline inside a TextureView that this FrameLayout
 * holds. Setting a ConcatenatedVideoEntry builds one VideoPlayer per clip and a parallel list of
 * start offsets. One player is current at a time, and when it completes the next one, wrapping to
 * the first, is made current and prepared. Positions given to listeners and returned by
 * getCurrentPosition are global: the clip-local position plus that clip's offset. A Surface is
 * built from the TextureView's texture and handed to the current player.
 */
package com.evvaren.videoalbum;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CustomVideoView extends FrameLayout {

    /**
     * Slow-motion divisors applied to the base speed; setPlaySpeed branches on the constant itself
     * rather than reading denom.
     */
    public enum PlayBackSpeed {
        NORMAL(1),
        HALF(2),
        QUARTER(4),
        EIGHTH(8);
        public double denom;
        PlayBackSpeed(double _denom) {
            denom = _denom;
        }
    };

    /**
     * Sum of all clip durations, or -1 until a playlist has been set.
     */
    private int mDuration;
    private int mVideoIndex;
    private VideoPlayer mCurrentPlayer = null;
    private ArrayList<VideoPlayer> mPlayers;
    private PlayBackSpeed mSpeed = PlayBackSpeed.NORMAL;
    private double mBaseSpeed = 1.0;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private TextureView mInnerView;
    private boolean mAutoStart = false;
    private boolean mLooping = false;
    /**
     * True between onResume and onPause; while false, a newly available texture is stored but no
     * Surface is built from it.
     */
    private boolean mRunning;
    private OnProgressListener mProgressListener = null;
    private OnPlayingListener mPlayingListener = null;
    private ConcatenatedVideoEntry mConcatenatedVideoEntry;
    private OnCompletionListener mCompletionListener = null;
    private OnVideoPreparedListener mVideoPreparedListener = null;
    /**
     * Start of each clip on the global timeline, index-aligned with mPlayers; durations 3000 and
     * 5000 give offsets 0 and 3000 and an mDuration of 8000.
     */
    private ArrayList<Integer> mOffsets;
    /**
     * Last state passed to playingStatusChanged; a freshly prepared player starts playing when
     * this is true, so playback carries across clip switches and cross-clip seeks.
     */
    private boolean mPlaying;


    public CustomVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        mInnerView = new TextureView(getContext());
        mInnerView.setSurfaceTextureListener(
                new TextureView.SurfaceTextureListener() {

                    private void releaseSurface() {
                        if (mSurface != null) {
                            mSurface.release();
                            mSurface = null;
                        }
                    }
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // Drops any Surface tied to an earlier texture before the new texture
                        // replaces it.
                        releaseSurface();
                        mSurfaceTexture = surface;
                        // When paused, only the texture is kept and onResume builds the Surface
                        // later.
                        if (mRunning) {
                            mSurface = new Surface(surface);
                            if (mCurrentPlayer != null) {
                                mCurrentPlayer.setSurface(mSurface);
                            }
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        releaseSurface();
                        mSurfaceTexture = null;
                        // Detaches the player so it stops rendering into a texture that is going
                        // away.
                        if (mCurrentPlayer != null) {
                            mCurrentPlayer.setSurface(null);
                        }
                        // Returning true lets TextureView release the SurfaceTexture after this
                        // callback, as nothing here keeps it.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });
        addView(mInnerView);
        mPlayers = new ArrayList<VideoPlayer>();
        mOffsets = new ArrayList<Integer>();
        mDuration = -1;
    }

    /**
     * Global position, e.g. 1200 ms into a clip whose offset is 3000 gives 4200; 0 without a
     * player.
     */
    public int getCurrentPosition() {
        int pos = 0;
            if (mCurrentPlayer != null) {
                pos = mCurrentPlayer.getCurrentPosition();
                pos += mOffsets.get(mVideoIndex);
            }
            return pos;
    }

    /**
     * Position within the current clip only, without its offset; 0 without a player.
     */
    public int getCurrentPlayerPosition() {
        int pos = 0;
        if (mCurrentPlayer != null) {
            pos = mCurrentPlayer.getCurrentPosition();
        }
        return pos;

    }

    public int getVideoIndex() {
        return mVideoIndex;
    }

    public int getContentsDuration() {
        return mDuration;
    }

    public PlayBackSpeed getSpeed() {
        return mSpeed;
    }

    public void setSpeed(PlayBackSpeed speed) {
        mSpeed = speed;
        setPlaySpeed();
    }

    public double getBaseSpeed() {
        return mBaseSpeed;
    }

    /**
     * A zero or negative base speed falls back to 1.0.
     */
    public void setBaseSpeed(double s) {
        mBaseSpeed = s;
        if (mBaseSpeed <= 0) {
            mBaseSpeed = 1.0;
        }
        setPlaySpeed();
    }

    /**
     * Effective speed is the base speed divided by the slow-motion denominator, e.g. base 1.5 with
     * QUARTER gives 0.375. Without a current player only the speeds are kept.
     */
    private void setPlaySpeed() {
        float speed = (float)mBaseSpeed;
        if (mSpeed == PlayBackSpeed.HALF) {
            speed = speed / 2;
        } else if (mSpeed == PlayBackSpeed.QUARTER) {
            speed = speed / 4;
        } else if (mSpeed == PlayBackSpeed.EIGHTH){
            speed = speed / 8;
        }
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPlaySpeed(speed);
        }
    }

    /**
     * Releases the previous player, then installs and prepares this one; offset is captured for
     * progress reports, and position is a clip-local seek target applied only once preparation
     * finishes.
     */
    private void setCurrentPlayer(final VideoPlayer player, final int offset, final long position) {
        releaseMediaPlayer();
        mCurrentPlayer = player;
        mCurrentPlayer.setLooping(mLooping);
        mCurrentPlayer.setListener(new VideoPlayer.Listener() {
            @Override
            public void onPrepared() {
                // Video width, height and rotation are only known after preparation, so the view
                // is resized here.
                adjustViewSize(getWidth(), getHeight());
                if (position > 0 && mCurrentPlayer != null) {
                    mCurrentPlayer.seekTo(position, 0.0f, true);
                }
                if (mVideoPreparedListener != null ) {
                    mVideoPreparedListener.onVideoPrepared(mVideoIndex);
                }
                // Resumes playback if it was playing before the switch, or starts it when
                // auto-start is on.
                if (mPlaying || mAutoStart) {
                    play();
                }

            }

            @Override
            public void onProgress(int cur, int total) {
                if (mProgressListener != null) {
                    // Converts the clip-local progress to the global timeline; total is passed on
                    // as the player reports it.
                    mProgressListener.onProgress(offset  + cur, total);
                }
            }

            @Override
            public void onCompletion() {
                if (mCompletionListener != null) {
                    mCompletionListener.onCompletion();
                }
                // advance to the next clip, wrapping around to the first
                if (mVideoIndex < mPlayers.size() - 1) {
                    ++mVideoIndex;
                } else {
                    mVideoIndex = 0;
                }
                // Switching releases the finished player and prepares the next one from its start.
                setCurrentPlayer(mPlayers.get(mVideoIndex), mOffsets.get(mVideoIndex), 0);

            }
        });

           prepare();
    }

    /**
     * Needs a current player; the Surface is attached only when a texture exists, and it may still
     * be null if the view is paused.
     */
    public void prepare() {
        mCurrentPlayer.prepare();
        if (mSurfaceTexture != null) {
            mCurrentPlayer.setSurface(mSurface);
        }
    }

    /**
     * ms is global; seeking within the current clip is immediate, while a different clip is
     * swapped in and seeked after preparation, e.g. if the entry maps 4200 to clip 1 with offset
     * 3000, the new player seeks to 1200.
     */
    public void setPosition(long ms, long velocity) {
        if (mCurrentPlayer != null) {
            int index = mConcatenatedVideoEntry.getVideoIndex(ms);
            if (mVideoIndex == index) {
                mCurrentPlayer.seekTo(ms - mOffsets.get(mVideoIndex), 0, false);
            } else {
                mVideoIndex = index;
                setCurrentPlayer(mPlayers.get(mVideoIndex), mOffsets.get(mVideoIndex), ms - mOffsets.get(mVideoIndex));
            }
        }
    }

    public void setConcatenatedVideoEntry(final ConcatenatedVideoEntry entry) {

        mConcatenatedVideoEntry = entry;
        updateConcatenatedVideoEntry();
    }

    /**
     * Rebuilds every player from the playlist and restarts at the first clip; an empty playlist
     * leaves no current player and a duration of 0.
     */
    public void updateConcatenatedVideoEntry() {
        mPlayers.clear();
        mOffsets.clear();
        int offset = 0;
        for (VideoEntry videoEntry : mConcatenatedVideoEntry.getPlaylist()) {
            VideoPlayer player = new VideoPlayerUsingMediaExtractor();
            player.setFilePath(videoEntry.getFilePath());
            mPlayers.add(player);
            mOffsets.add(offset);
            offset += videoEntry.getDuration();
        }
        mDuration = offset;
        mVideoIndex = 0;
        if (mConcatenatedVideoEntry.getPlaylist().size() > 0) {
            setCurrentPlayer(mPlayers.get(mVideoIndex), mOffsets.get(mVideoIndex), 0);
        } else {
            releaseMediaPlayer();
        }
    }

    /**
     * index must be a valid clip index; position is clip-local.
     */
    public void setVideoPosition(int index, int position) {
        mVideoIndex = index;
        setCurrentPlayer(mPlayers.get(mVideoIndex), mOffsets.get(mVideoIndex), position);
    }

    public void setPosition(long ms) {
        this.setPosition(ms, 0);
    }

    public void updateViewTransformation(float x, float y, float scale, boolean mirror, boolean anim) {
        // Pivot at the centre so scaling and mirroring act around the middle of the video.
        mInnerView.setPivotX(mInnerView.getWidth()/2);
        mInnerView.setPivotY(mInnerView.getHeight()/2);
        if (!anim) {
            mInnerView.setTranslationX(x);
            mInnerView.setTranslationY(y);
            mInnerView.setScaleX(scale);
            mInnerView.setScaleY(scale);
            // Mirrors horizontally by flipping around the vertical axis.
            mInnerView.setRotationY(mirror ? 180.0f : 0.0f);
        } else {
            // The animated branch moves translation and scale together over 500 ms.
            ObjectAnimator a = ObjectAnimator.ofFloat(mInnerView, "translationX", x);
            ObjectAnimator b = ObjectAnimator.ofFloat(mInnerView, "translationY", y);
            ObjectAnimator c = ObjectAnimator.ofFloat(mInnerView, "scaleX", scale);
            ObjectAnimator d = ObjectAnimator.ofFloat(mInnerView, "scaleY", scale);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(a,b,c,d);
            set.setDuration(500L);
            set.start();
        }
    }

    public void setAutoStart(boolean b) {
        mAutoStart = b;
    }

    public void setLooping(boolean b) {
        mLooping = b;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setLooping(mLooping);
        }
    }

    public void setOnProgressListener(OnProgressListener l) {
        mProgressListener = l;
    }

    public void setOnPlayingListener(OnPlayingListener l) {
        mPlayingListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mCompletionListener= l;
    }

    public void setOnVideoPreparedListener(OnVideoPreparedListener l) {
        mVideoPreparedListener = l;
    }

    /**
     * The listener hears the new state before mPlaying is updated.
     */
    protected void playingStatusChanged(boolean b) {
        if (mPlayingListener != null) {
            mPlayingListener.onPlayingChanged(b);
        }
        mPlaying = b;
    }

    public void onResume() {
        mRunning = true;
        if (mSurfaceTexture != null && mCurrentPlayer != null) {
            if (mSurface == null) {
                mSurface = new Surface(mSurfaceTexture);
            }
            mCurrentPlayer.setSurface(mSurface);
        }
    }

    public void onPause() {
        // Pauses first so the playing state is reported while the player still exists; the texture
        // stays stored so onResume can build a fresh Surface.
        pause();
        mRunning = false;
        if (mSurfaceTexture != null && mCurrentPlayer != null) {
            mCurrentPlayer.setSurface(null);
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }
    }

    /**
     * After this the inner view is gone, so snapshots and resizing no longer have a view to work
     * on.
     */
    public void onDestroy() {
        releaseMediaPlayer();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mInnerView != null) {
            removeView(mInnerView);
            mInnerView = null;
        }
    }

    public void releaseMediaPlayer() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.release();
            mCurrentPlayer = null;
        }
    }

    protected void playerPlay() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.play();
        }
    }

    protected void playerPause() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.pause();
        }
    }

    public void play() {
        // Reports a change only on a real transition from not playing to playing.
        if (mCurrentPlayer != null && !mCurrentPlayer.isPlaying()) {
            playingStatusChanged(true);
        }
        playerPlay();
    }

    public void pause() {
        if (mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
            playingStatusChanged(false);
        }
        playerPause();
    }

    public boolean isPlaying() {
        if (mCurrentPlayer != null) {
            return mCurrentPlayer.isPlaying();
        }
        return false;
    }

    static final float DECAY_RATIO = 0.92f;

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l ,t, r, b);
    }

    /**
     * Fits the video inside w by h, keeping its aspect ratio and centring it; tip is video height
     * over width and sip is view height over width.
     */
    public void adjustViewSize(int w, int h) {
        if (mCurrentPlayer == null || mInnerView == null) {
            return;
        }
        float degree = mCurrentPlayer.getVideoRotation();
        float inW = mCurrentPlayer.getVideoWidth();
        float inH = mCurrentPlayer.getVideoHeight();
        float tip = inH/inW;
        float sip = (float)h / w;

        FrameLayout.LayoutParams params = new LayoutParams(0,0);
        // Before API 21 the rotation is applied to the view itself.
        if (Build.VERSION.SDK_INT < 21) {
            if (degree == 90 || degree == 270) {
                // the view itself is rotated, so its width and height are fitted against swapped bounds
                mInnerView.setRotation(degree);
                // The view is rotated, so its width and height are fitted against swapped bounds.
                sip = (float) w / h;
                if (tip >= sip) {
                    params.height = w;
                    params.width = (int) (w / tip) ;
                } else {
                    params.width = h;
                    params.height = (int) (h * tip);
                }
            } else {
                mInnerView.setRotation(degree);
                if (tip >= sip) {
                    params.height = h;
                    params.width = (int) (h / tip) ;
                } else {
                    params.width = w;
                    params.height = (int) (w * tip);
                }
            }
        } else {
            // From API 21 the view is not rotated; for 90 or 270 the shown aspect is inverted,
            // hence 1/tip, e.g. 1920 by 1080 rotated 90 in a 1080 by 1920 view gives height 1920
            // and width 1080.
            if (degree == 90 || degree == 270) {
                if (1/tip >= sip) {
                    params.height = h;
                    params.width = (int) (h * tip) ;
                } else {
                    params.width = w;
                    params.height = (int) (w / tip);
                }
            } else {
                // E.g. 1920 by 1080 video (tip 0.5625) in a 1080 by 1920 view (sip 1.78) fills the
                // width: 1080 wide, 607 high.
                if (tip >= sip) {
                    params.height = h;
                    params.width = (int) (h / tip) ;
                } else {
                    params.width = w;
                    params.height = (int) (w * tip);
                }
            }

        }
        params.gravity = Gravity.CENTER;
        mInnerView.setLayoutParams(params);

        // Runs after the new layout params apply so the pivot matches the new size; a zero width
        // means layout has not happened yet.
        this.post(new Runnable() {
            @Override
            public void run() {
                if (mInnerView != null) {
                    mInnerView.requestLayout();
                    if (mInnerView.getWidth()!=0) {
                        mInnerView.setPivotX(mInnerView.getWidth()/2);
                        mInnerView.setPivotY(mInnerView.getHeight()/2);
                    }
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustViewSize(w, h);

    }

    public static interface OnProgressListener {
        public void onProgress(long ms, long length);
    }

    public static interface OnPlayingListener {
        public void onPlayingChanged(boolean playing);
    }

    public static interface OnCompletionListener {
        public void onCompletion();
    }

    public static interface OnVideoPreparedListener {
        public void onVideoPrepared(int index);
    }

    /**
     * Rotates the captured frame by the view's own rotation so snapshots match what the user sees
     * before API 21.
     */
    public Bitmap takeSnapshot() {
        Bitmap bitmap = mInnerView.getBitmap();
        Matrix matrix = new Matrix();
        matrix.postRotate(mInnerView.getRotation());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
