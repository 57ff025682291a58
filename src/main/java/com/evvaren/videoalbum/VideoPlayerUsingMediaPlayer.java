/*
 * Plays a local video file through Android's MediaPlayer behind the VideoPlayer interface, drawing
 * to a stored Surface or SurfaceHolder. prepare() builds a fresh player from the stored file path,
 * output and looping flag, so setFilePath and the output setters should come first. play() starts
 * a PlayerThread that either lets MediaPlayer run at normal speed or, at other speeds, keeps it
 * paused and moves the position with one seek per tick. The flags mIsPlaying, mIsSeeking and
 * mSeekTo are shared between the caller's thread and the play thread. Progress reaches the
 * listener through onProgress, which posts to the Handler.
 */
package com.evvaren.videoalbum;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;

public class VideoPlayerUsingMediaPlayer implements VideoPlayer {
	private MediaPlayer mPlayer = null;
	private Surface mSurface = null;
	private SurfaceHolder mSurfaceHolder = null;
	private Listener mListener = null;
	private String mFilePath;
	private PlayerThread mPlayerThread = null;
	/**
	 * Set by play() and cleared by pause(), release(), prepare() or the play thread at the clip's
	 * end; the thread reads it after each sleep to decide whether to stop.
	 */
	private boolean mIsPlaying = false;
	/**
	 * True from seekTo() until MediaPlayer reports the seek finished; meanwhile further seekTo()
	 * calls are ignored and the play thread skips its progress reports.
	 */
	private boolean mIsSeeking = false;
	/**
	 * -1 means no pending target; the seek-stepping branch takes it as its next position and
	 * resets it.
	 */
	private int mSeekTo = -1;
	private boolean mLooping = true;
	private float mPlaySpeed = 1.0f;
	/**
	 * Created in the field initializer, so it posts to the looper of the thread that constructs
	 * this player.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Drives playback on its own thread. At speed 1.0 it lets MediaPlayer play and reports
	 * progress about every 30 ms. At other speeds it keeps the player paused and steps the
	 * position with one seek per tick. It stops on interrupt, when mIsPlaying turns false, or
	 * at the end of the clip when not looping.
	 */
	private class PlayerThread extends Thread {
		private long getTickCountMsec() {
			return SystemClock.elapsedRealtime();
		}

		@Override
		public void run() {
			// Drops any target left from before this thread started, so stepping begins at the
			// player's current position.
			mSeekTo = -1;
			int msec = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			boolean started = false;
			while(!interrupted()) {
				// Compared exactly: any other value, such as 0.99f, takes the seek-stepping
				// branch.
				if(mPlaySpeed == 1.0f) {
					if(!mPlayer.isPlaying()) {
						// A player started here stops by itself only at the end of the clip.
						if(started && !mLooping) {
							mIsPlaying = false;
							break;
						}
						mPlayer.start();
						started = true;
					}
					
					if(!mIsSeeking) {
						onProgress(msec, duration);
					}
					
					try {
						Thread.sleep(30);
						// After each sleep the thread leaves once playback is turned off, pausing
						// a player that is still running.
						if(null == mPlayer || false == mIsPlaying) {
							if(null != mPlayer) {
								if(mPlayer.isPlaying()) {
									mPlayer.pause();
								}
							}
							break;
						}
					} catch (InterruptedException e) {
						mPlayer.pause();
						break;
					}
					
					mSeekTo = -1;
					msec = mPlayer.getCurrentPosition();
					duration = mPlayer.getDuration();
				} else {
					// Other speeds are emulated by stepping through the video with seeks
					if(mPlayer.isPlaying()) {
						mPlayer.pause();
					}
					started = false;
					
					long start = getTickCountMsec();
					if(!mIsSeeking) {
						onProgress(msec, duration);
					}
					
					// The seek's own cost is taken from the tick; if seekTo takes 40 ms, sleep is
					// 33 - 40 = -7, which is raised to 1.
					mPlayer.seekTo(msec);
					long elapsed = getTickCountMsec() - start;
					try {
						int sleep = 33 - (int)Math.max(elapsed, 0);
						sleep = Math.max(sleep, 1);
						Thread.sleep(sleep);
						if(null == mPlayer) {
							break;
						}
						if(false == mIsPlaying) {
							break;
						}
					} catch (InterruptedException e) {
						break;
					}

					// A position requested by seekTo() replaces the stepped one, capped at the
					// duration.
					if(mSeekTo >= 0) {
						msec = Math.min(mSeekTo, duration);
						mSeekTo = -1;
					} else {
						if(msec < duration) {
							// At speed 0.5 the step is about 16.7 ms, so msec 100 becomes 116; at
							// 2.0 it is about 66.7 ms per tick.
							float voffset = 1000.0f * mPlaySpeed / 30.0f;
							msec = Math.min((int)(msec + voffset), duration);
						} else {
							// The step is capped at the duration, so the tick after reaching the
							// end either wraps to 0 or stops.
							if(mLooping) {
								msec = 0;
							} else {
								mIsPlaying = false;
								break;
							}
						}
					}
				}
			}
		}
	}
	
	public VideoPlayerUsingMediaPlayer() {
		
	}
	
	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void setSurface(Surface surface) {
		mSurface = surface;
		if(null != mPlayer) {
			mPlayer.setSurface(surface);
		}
	}

	@Override
	public void setDisplay(SurfaceHolder surfaceHolder) {
		mSurfaceHolder = surfaceHolder;
		if(null != mPlayer) {
			mPlayer.setDisplay(surfaceHolder);
		}
	}

	@Override
	public void prepare() {
		// A player from an earlier prepare() is detached from its output and released before a new
		// one is built, once its play thread has ended; its playback and seek end with it.
		if(null != mPlayer) {
			if(null != mSurface) {
				mPlayer.setSurface(null);
			} else if(null != mSurfaceHolder) {
				mPlayer.setDisplay(null);
			}
			mIsPlaying = false;
			mIsSeeking = false;
			if(null != mPlayerThread) {
				mPlayerThread.interrupt();
				try {
					mPlayerThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mPlayerThread = null;
			}
			mPlayer.release();
			mPlayer = null;
		}
		
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setLooping(mLooping);
			if(null != mSurface) {
				mPlayer.setSurface(mSurface);
			} else if(null != mSurfaceHolder) {
				mPlayer.setDisplay(mSurfaceHolder);
			}
			if(null != mFilePath) {
				// The stream is closed in finally even if setDataSource throws.
				FileInputStream fis = new FileInputStream(mFilePath);
				try {
					mPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			}

			// Reports the position the seek landed on and then clears mIsSeeking, which lets
			// seekTo() run again.
			mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					int msec = mPlayer.getCurrentPosition();
					int duration = mPlayer.getDuration();
					onProgress(msec, duration);
					mIsSeeking = false;
				}
			});
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if(null != mListener) {
						mListener.onPrepared();
					}
				}
			});
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(null != mListener) {
						mListener.onCompletion();
					}
				}
			});
			mPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void play() {
		if(null != mPlayer) {
			if(false == mIsPlaying) {
				mIsPlaying = true;
				mIsSeeking = false;
				// Reports the start position at once instead of waiting for the thread's first
				// tick.
				onProgress(mPlayer.getCurrentPosition(), mPlayer.getDuration());
				mPlayerThread = new PlayerThread();
				mPlayerThread.start();
			}
		}
	}

	@Override
	public void pause() {
		if(null != mPlayer) {
			if(mIsPlaying) {
				if(null != mPlayerThread) {
					// The thread is not joined here; it leaves its loop on the interrupt or on
					// finding mIsPlaying false.
					mPlayerThread.interrupt();
					mPlayerThread = null;
				}
				mIsPlaying = false;
				mIsSeeking = false;
			}
		}
	}

	public void onProgress(final int msec, final int duration) {
		if(null != mListener) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(null != mListener) {
						mListener.onProgress(msec, duration);
					}
				}
			});
		}
	}
	
	@Override
	public void release() {
		mIsPlaying = false;
		mIsSeeking = false;
		// The play thread pauses the player on its way out, so it ends before the player is released.
		if(null != mPlayerThread) {
			mPlayerThread.interrupt();
			try {
				mPlayerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mPlayerThread = null;
		}
		if(null != mPlayer) {
			// reset() is called before release() to return the player to its idle state.
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void seekTo(long msec, float seekTolerance, boolean isNewVideo) {
		// Requires prepare() first, because mPlayer is used without a null check.
		if(!mIsSeeking) {
			mIsSeeking = true;
			mSeekTo = (int)msec;
			mPlayer.seekTo((int)msec);
		}
	}

	@Override
	public void setPlaySpeed(float speed) {
		// The play thread reads this on its next tick and switches between normal playback and
		// seek stepping.
		mPlaySpeed = speed;
	}
	
	@Override
	public void setLooping(boolean looping) {
		mLooping = looping;
		if(null != mPlayer) {
			mPlayer.setLooping(mLooping);
		}
	}

	@Override
	public boolean isPlaying() {
		return mIsPlaying;
	}

	@Override
	public int getCurrentPosition() {
		return (null == mPlayer) ? 0 : mPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		// Returns -1 when no player exists, unlike the other getters, which return 0.
		return (null == mPlayer) ? -1 : mPlayer.getDuration();
	}

	@Override
	public int getVideoWidth() {
		return (null == mPlayer) ? 0 : mPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return (null == mPlayer) ? 0 : mPlayer.getVideoHeight();
	}

	@Override
	public float getVideoRotation() {
		return 0;
	}
	
	@Override
	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}
}
