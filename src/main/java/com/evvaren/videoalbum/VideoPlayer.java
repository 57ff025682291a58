/*
 * Declares a video player contract. It has MediaPlayer-style queries and controls, plus setters
 * for the source file, play speed, output surface and a Listener receiving prepared, progress and
 * completion callbacks.
 */
package com.evvaren.videoalbum;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface VideoPlayer {

    // ---- MediaPlayer methods !!!
    void setDisplay(SurfaceHolder holder);

    void setLooping(boolean loop);

    void release();

    void pause();

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();

    void seekTo(long offsetMsec, float seekTolerance, boolean isNewVideo);

    int getVideoHeight();

    int getVideoWidth();

    // ---- VideoPlayer methods !!
    void setFilePath(String path);

    void setPlaySpeed(float speed);

    void setSurface(Surface surface);

    void setListener(Listener listener);

    float getVideoRotation();

    void prepare();

    void play();

    /**
     * Listener Interface
     */
    public interface Listener {
        public void onCompletion();

        /**
         * Position comes with duration, so a listener can compute progress without querying the
         * player.
         */
        public void onProgress(int position, int duration);

        public void onPrepared();
    }
}
