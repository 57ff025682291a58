/*
 * Extends the base video view with touch control. A horizontal drag pauses playback and scrubs the
 * position, and a flick keeps scrubbing on a background thread after the finger lifts, with speed
 * that decays. A double tap toggles a 2x zoom around the tap, and a two-finger pinch scales and
 * pans the picture. onTouchEvent drives a small Mode state machine and passes offset, scale and
 * mirror state to the inherited updateViewTransformation. The momentum thread shares mVelocityX
 * and mPositionOnFlick with the UI thread and sends its seeks back through post; each outside
 * seek, release or new touch interrupts that thread first.
 */
package com.evvaren.videoalbum;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class FlickableVideoView extends CustomVideoView {

	/**
	 * Bounds for pinch zoom; a double tap only ever sets 1 or 2, both inside this range.
	 */
	static final float MIN_SCALE = 0.5f;
	static final float MAX_SCALE = 4.0f;

	/**
	 * TOUCHING lasts until the finger passes the touch slop, then becomes FLICKING. A second
	 * finger switches to SCALING, and lifting it switches to FINISHING, which ignores moves until
	 * the next down.
	 */
	enum Mode {
		TOUCHING,
		FLICKING,
		SCALING,
		FINISHING,
	}
	
	/**
	 * Pending single-tap callback; non-null means a first tap is waiting out its 300 ms window, so
	 * the next up counts as a double tap.
	 */
	private Runnable mSingleTapRunnable;
	public interface OnSingleTapListener {
		public void onSingleTap();
	}
	private OnSingleTapListener mOnSingleTapListener;

	/**
	 * Current picture offset from the view centre in pixels, then the zoom factor; both are passed
	 * to updateViewTransformation.
	 */
	private float mOffsetX;
	private float mOffsetY;
	private float mScale;
	private boolean mMirror;
	/**
	 * When false, onTouchEvent declines every event and no gesture starts.
	 */
	private boolean mFlickAcceptable;

	/**
	 * Written on the UI thread at lift-off, then decayed and read by the momentum thread.
	 */
	private float mVelocityX;
	private VelocityTracker mVelocityTracker;
	/**
	 * Null when no momentum thread runs; the thread sets it back to null itself as it ends.
	 */
	private Thread mVelocityThread;
	/**
	 * Scrub target, clamped to 0..duration and advanced by both the drag handler and the momentum
	 * thread.
	 */
	private long mPositionOnFlick;
	
	private Mode mMode = Mode.FINISHING;
	
	/**
	 * Snapshot taken when the second finger goes down; each pinch move is computed from it rather
	 * than from the previous move.
	 */
	private float mFirstOffsetX, mFirstOffsetY, mFirstCenterX, mFirstCenterY;
	private float mFirstDistance, mFirstScale;
	
	private final float mDensity;
	private float mLastMotionX;
	/**
	 * Platform distance in pixels a finger must travel before a touch counts as a drag.
	 */
	private final float mTouchSlop;
	
	public FlickableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mDensity = metrics.density;
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		mTouchSlop = vc.getScaledTouchSlop();
		mOffsetX = 0;
		mOffsetY = 0;
		mScale = 1;
		mMirror = false;
		mVelocityThread = null;

		mFlickAcceptable = true;

		mOnSingleTapListener = null;
	}

	public void setFlickAcceptable(boolean acceptable) {
		mFlickAcceptable = acceptable;
	}
	
	public void setMirrorMode(boolean mirror) {
		mMirror = mirror;
		// Reapplies the current transform at once so the mirror setting shows without waiting for
		// a gesture.
		updateViewTransformation(mOffsetX, mOffsetY, mScale, mMirror, false);
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mOnSingleTapListener = listener;
	}
	
	@Override
	public void setPosition(long position, long velocity) {

		// Any outside seek stops the momentum thread, so its queued seeks cannot override this
		// one.
		// Read once: the momentum thread clears the field when it ends.
		Thread velocityThread = mVelocityThread;
		if (velocityThread != null && velocityThread.isAlive()) {
			velocityThread.interrupt();
		}
		
		super.setPosition(position, velocity);
		
	}

	@Override
	public void releaseMediaPlayer() {
		
		// Interrupts the momentum thread before the player is released so it stops queuing seeks.
		Thread velocityThread = mVelocityThread;
		if (velocityThread != null && velocityThread.isAlive()) {
			velocityThread.interrupt();
		}

		super.releaseMediaPlayer();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!mFlickAcceptable) return false;
				
		// A new touch halts any momentum scrub so the finger takes over from the current spot.
		Thread velocityThread = mVelocityThread;
		if (velocityThread != null && velocityThread.isAlive()) {
			velocityThread.interrupt();
		}
		
		final int action = event.getAction();

		// A disabled view refuses the gesture at its down, so the rest of that gesture is not
		// delivered here.
		if (action == MotionEvent.ACTION_DOWN && !isEnabled()) {
			return false;
		}

		// Compared unmasked, so secondary-pointer events never create the tracker; it is obtained
		// once and reused, and mVelocityX is zeroed only at that moment.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			if (mVelocityTracker == null) {
				mVelocityX = 0;
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.clear();
				mVelocityTracker.addMovement(event);
			}
		}
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
			if (mMode == Mode.TOUCHING) {
				// First tap: wait 300 ms before reporting a single tap, leaving room for a second
				// one.
				if (mSingleTapRunnable == null) {
					mSingleTapRunnable = new Runnable() {
						@Override
						public void run() {
							mSingleTapRunnable = null;
							if (mOnSingleTapListener != null) {
								mOnSingleTapListener.onSingleTap();
							}
						}
					};
					postDelayed(mSingleTapRunnable, 300);
				}
				else {
					// Second up inside the window: cancel the single tap and toggle the zoom.
					removeCallbacks(mSingleTapRunnable);
					mSingleTapRunnable = null;
					if (mScale != 1f) {
						mScale = 1f;
						mOffsetX = 0f;
						mOffsetY = 0f;
					}
					else {
						// The offset is minus twice the tap's distance from the centre; for
						// example, width 1000 and tap x 700 give touchCX 200 and mOffsetX -400.
						mScale = 2f;
						float eventX = event.getX();
						float eventY = event.getY();
						// Integer halves, so an odd width or height drops half a pixel.
						float touchCenterX = getWidth() / 2;
						float touchCenterY = getHeight() / 2;
						float touchCX = eventX - touchCenterX;
						float touchCY = eventY - touchCenterY;
						mOffsetX = -mScale * touchCX;
						mOffsetY = -mScale * touchCY;
					}
					updateViewTransformation(mOffsetX, mOffsetY, mScale, mMirror, true);
				}
			}
			else if (mMode == Mode.FLICKING) {
				// Last drag step before the lift: dx times 3 over density, so a 40 px move at
				// density 2 adds 60 to the position, clamped to 0..duration.
				long velocityX = (long) ((event.getX() - mLastMotionX) * 3.0 / mDensity);
				final int duration = getContentsDuration();
				mPositionOnFlick = (long) (mPositionOnFlick + (event.getX() - mLastMotionX) * 3.0 / mDensity);
				mPositionOnFlick = Math.max(Math.min(mPositionOnFlick, duration), 0);
				setPosition(mPositionOnFlick, velocityX);

				mVelocityTracker.addMovement(event);
				// Velocity in pixels per 30 ms, matching the thread's 30 ms sleep, capped at
				// 60000.
				mVelocityTracker.computeCurrentVelocity(30, 60000);
				mVelocityX = mVelocityTracker.getXVelocity();
				
				// Keep seeking with a decaying velocity after the finger is lifted
				mVelocityThread = new Thread(new Runnable() {
					@Override
					public void run() {
						mVelocityX *= DECAY_RATIO;
						boolean abortManually = false;
						// Runs while speed exceeds 0.1, playback is stopped and the target lies
						// strictly inside 0..duration. Each pass shifts the target by velocity
						// times 3 over density, posts a seek, multiplies speed by DECAY_RATIO and
						// sleeps 30 ms.
						while (Math.abs(mVelocityX) > 0.1f && !abortManually && !isPlaying() && mPositionOnFlick != 0 && mPositionOnFlick != duration) {
							abortManually = false;
							final long velocityX = (long) (mVelocityX * 3.0 / mDensity);
							mPositionOnFlick = (long) (mPositionOnFlick + mVelocityX * 3.0 / mDensity);
							// Overshooting either end clamps the target and flags the loop to stop
							// after this last seek.
							if (mPositionOnFlick < 0 || mPositionOnFlick > duration) abortManually = true;
							mPositionOnFlick = Math.max(Math.min(mPositionOnFlick, duration), 0);
							post(new Runnable() {
								public void run() {
									Thread velocityThread = mVelocityThread;
									// A posted seek runs only while the thread that queued it is
									// live and uninterrupted. It calls the base setPosition
									// directly because the override here would interrupt that
									// thread.
									if (velocityThread != null && velocityThread.isAlive() && !velocityThread.isInterrupted()) {
										FlickableVideoView.super.setPosition(mPositionOnFlick, Math.abs(velocityX));
									}
								}
							});
							mVelocityX *= DECAY_RATIO;
							try {
								Thread.sleep(30);	
							}
							catch (InterruptedException e) {
								// Interrupted by a touch, seek or release: drop the remaining
								// speed and end.
								mVelocityX = 0;
								break;
							}
						}
						// Cleared on every exit path so later checks see no running thread.
						mVelocityThread = null;
					}
				});
				mVelocityThread.start();
			}
			break;
			
		case MotionEvent.ACTION_DOWN:
			// Remember where we started
			mLastMotionX = event.getX();
			// Every gesture starts as a possible tap; the slop check in MOVE decides whether it
			// becomes a drag.
			mMode = Mode.TOUCHING;
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// Positions are measured from the view centre. The starting distance is at least 1, so
			// the ratio computed in MOVE never divides by zero.
			mMode = Mode.SCALING;
			if (mMode == Mode.SCALING) {
				float eventCenterX0 = event.getX(0) - getWidth() / 2;
				float eventCenterY0 = event.getY(0) - getHeight() / 2;
				float eventCenterX1 = event.getX(1) - getWidth() / 2;
				float eventCenterY1 = event.getY(1) - getHeight() / 2;
				mFirstCenterX = (eventCenterX0 + eventCenterX1) / 2;
				mFirstCenterY = (eventCenterY0 + eventCenterY1) / 2;
				mFirstDistance = (float) Math.max(1, Math.hypot(eventCenterX0 - eventCenterX1, eventCenterY0 - eventCenterY1));
				mFirstOffsetX = mOffsetX;
				mFirstOffsetY = mOffsetY;
				mFirstScale = mScale;
			}
			break;
					
		case MotionEvent.ACTION_MOVE:
			if (mMode == Mode.SCALING) {
				float eventCenterX0 = event.getX(0) - getWidth() / 2;
				float eventCenterY0 = event.getY(0) - getHeight() / 2;
				float eventCenterX1 = event.getX(1) - getWidth() / 2;
				float eventCenterY1 = event.getY(1) - getHeight() / 2;
				float eventCenterX = (eventCenterX0 + eventCenterX1) / 2;
				float eventCenterY = (eventCenterY0 + eventCenterY1) / 2;
				float distance = (float) Math.hypot(eventCenterX0 - eventCenterX1, eventCenterY0 - eventCenterY1);
				float ratio = distance / mFirstDistance;
				// Scale follows the finger spread since the start, clamped to 0.5..4. The ratio is
				// then recomputed from the clamped scale so the offset stops moving at the limit;
				// for example, start scale 1 and spread going from 100 to 500 give 5, clamped to
				// 4.
				mScale = Math.min(Math.max(mFirstScale * ratio, MIN_SCALE), MAX_SCALE);
				ratio = mScale / mFirstScale;
				// Keeps the content that was under the first finger midpoint moving with the
				// midpoint; start offset 0, start centre 50, ratio 2 and centre 50 give -50.
				mOffsetX = (mFirstOffsetX - mFirstCenterX) * ratio + eventCenterX;
				mOffsetY = (mFirstOffsetY - mFirstCenterY) * ratio + eventCenterY;
				updateViewTransformation(mOffsetX, mOffsetY, mScale, mMirror, false);
			}
			else {
				// Crossing the slop turns the touch into a drag: playback pauses and scrubbing
				// starts from the current position.
				if (mMode == Mode.TOUCHING && Math.abs(mLastMotionX - event.getX()) > mTouchSlop) {
					mMode = Mode.FLICKING;
					pause();
					mPositionOnFlick = getCurrentPosition();
				}
				if (mMode == Mode.FLICKING) {
					long velocityX = (long) ((event.getX() - mLastMotionX) * 3.0 / mDensity);
					final int duration = getContentsDuration();
					mPositionOnFlick = (long) (mPositionOnFlick + (event.getX() - mLastMotionX) * 3.0 / mDensity);
					mPositionOnFlick = Math.max(Math.min(mPositionOnFlick, duration), 0);
					setPosition(mPositionOnFlick, velocityX);
					// Each move measures from the previous move, so the position grows by the step
					// and not by the whole drag.
					mLastMotionX = event.getX();

					mVelocityTracker.addMovement(event);
				}
			}
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers ends scaling; FINISHING blocks drag and tap handling
			// until the next down.
			mMode = Mode.FINISHING;
			return false;
			
		case MotionEvent.ACTION_CANCEL:
			
			break;

		default:
			return false;
		}

		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	
}
