package com.tallelix.myvario.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tallelix.myvario.R;

import java.io.IOException;

/**
 * Shows an MJPEG stream. A playback thread reads the frames of the MjpegInputStream given to
 * setSource and draws each one on the surface. The last frame is also kept and drawn by onDraw, so
 * it shows where the surface gives no canvas. When the stream stalls or ends, the
 * ConnectionChecker tells whether the camera still answers: if so the stream is opened again,
 * otherwise playback stops with a message on the view.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOG_TAG = "MjpegView";

	/** Display modes: frame at its own size, scaled to fit keeping its aspect, or stretched. */
	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;

	/** Times the stream is opened again after a stall before playback gives up. */
	private static final int MAX_RECONNECTIONS = 3;

	/**
	 * Tells whether the camera still answers, to know a stalled stream from an unreachable
	 * camera. Called on the playback thread.
	 */
	public interface ConnectionChecker {
		boolean isReachable();
	}

	private final ConnectionChecker mChecker;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private volatile MjpegInputStream mIn;
	private volatile Thread mThread;
	private volatile boolean mRun = false;
	private volatile boolean mStopped = false;
	private volatile boolean mSurfaceReady = false;
	private volatile int mDisplayMode = SIZE_STANDARD;

	/** Last decoded frame. */
	private volatile Bitmap mLastFrame;
	private volatile String mMessage;

	public MjpegView(Context context, ConnectionChecker checker) {
		super(context);
		mChecker = checker;
		getHolder().addCallback(this);
		setFocusable(true);
		// onDraw draws the last frame when the surface gives no canvas.
		setWillNotDraw(false);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(24);
	}

	public void setDisplayMode(int mode) {
		mDisplayMode = mode;
	}

	/**
	 * Starts playing in. May be called from any thread. After stopPlayback, in is closed at once.
	 */
	public synchronized void setSource(MjpegInputStream in) {
		if (in == null) {
			return;
		}
		// mStopped is read under the same lock stopPlayback sets it with, so a stream arriving
		// after a stop is closed, never played.
		if (mStopped) {
			closeQuietly(in);
			return;
		}
		// The old thread is stopped before mIn changes, so two threads never read streams for this
		// view.
		stopThread();
		mIn = in;
		mMessage = null;
		mRun = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				playback();
			}
		}, "MjpegView");
		mThread.setDaemon(true);
		mThread.start();
	}

	/** Stops playing and closes the stream. Later setSource calls are ignored. */
	public void stopPlayback() {
		synchronized (this) {
			mStopped = true;
		}
		stopThread();
	}

	private void stopThread() {
		mRun = false;
		MjpegInputStream in = mIn;
		if (in != null) {
			// Closing unblocks a read in progress.
			closeQuietly(in);
		}
		Thread t = mThread;
		// A thread joining itself would only block for the full second. After the timeout, mThread
		// is cleared even if the old thread still runs; it exits at its next mRun check.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		mThread = null;
	}

	private void playback() {
		int reconnections = 0;
		while (mRun) {
			MjpegInputStream in = mIn;
			try {
				Bitmap frame = in.readMjpegFrame();
				if (frame == null) {
					// An undecodable frame is skipped without counting as a failure.
					continue;
				}
				mLastFrame = frame;
				// Reset on every good frame, so MAX_RECONNECTIONS limits reopens since the last
				// frame shown.
				reconnections = 0;
				drawFrame();
			} catch (IOException e) {
				// Once mRun is cleared, the exception comes from stopThread closing the stream, so
				// the loop ends quietly without a message.
				if (!mRun) {
					break;
				}
				Log.w(LOG_TAG, "Stream interrumpido: " + e.getMessage());
				closeQuietly(in);
				// isReachable runs on this thread and may block it. The stream stays closed
				// meanwhile.
				if (reconnections < MAX_RECONNECTIONS && mChecker != null && mChecker.isReachable()) {
					reconnections++;
					try {
						MjpegInputStream reopened = MjpegInputStream.read(in.getUrl());
						// Same lock as setSource. If a new source or stopThread took over while
						// reopening, mThread is no longer this thread, and the reopened stream is
						// closed rather than installed.
						synchronized (MjpegView.this) {
							if (mThread == Thread.currentThread()) {
								mIn = reopened;
								if (mRun) {
									continue;
								}
							}
						}
						closeQuietly(reopened);
						break;
					} catch (IOException e2) {
						Log.w(LOG_TAG, "No se pudo reabrir el stream: " + e2.getMessage());
					}
				}
				// The message is drawn over the last frame, which is kept.
				mMessage = getContext().getString(R.string.cam_stream_lost);
				mRun = false;
				drawFrame();
			}
		}
	}

	/** Draws the current state on the surface when it has a canvas, and asks onDraw to draw it. */
	private void drawFrame() {
		// Without a surface only postInvalidate runs, and onDraw draws the kept frame.
		if (mSurfaceReady) {
			SurfaceHolder holder = getHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					c.drawColor(Color.BLACK);
					drawContent(c, getWidth(), getHeight());
				}
			} catch (RuntimeException e) {
				Log.w(LOG_TAG, "lockCanvas", e);
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With a live surface the frames are drawn on it by the playback thread.
		if (!mSurfaceReady) {
			drawContent(canvas, getWidth(), getHeight());
		}
	}

	private void drawContent(Canvas c, int width, int height) {
		Bitmap frame = mLastFrame;
		if (frame != null) {
			c.drawBitmap(frame, null, destRect(frame.getWidth(), frame.getHeight(), width, height), mPaint);
		}
		String message = mMessage;
		if (message != null) {
			// ascent is negative, so the baseline sits one text height below y = 10. With size 24
			// that is about y = 32.
			c.drawText(message, 10, 10 - mTextPaint.ascent(), mTextPaint);
		}
	}

	private Rect destRect(int bmw, int bmh, int width, int height) {
		// A zero-sized frame is stretched rather than dividing by zero.
		if (mDisplayMode == SIZE_FULLSCREEN || bmw <= 0 || bmh <= 0) {
			return new Rect(0, 0, width, height);
		}
		if (mDisplayMode == SIZE_BEST_FIT) {
			// Example: a 640x480 frame in an 800x400 view gives a ratio of 1.33 and a height of
			// 600, which exceeds 400. The frame becomes 533x400 with left 133 and top 0.
			float ratio = (float) bmw / bmh;
			bmw = width;
			bmh = (int) (width / ratio);
			if (bmh > height) {
				bmh = height;
				bmw = (int) (height * ratio);
			}
		}
		// In SIZE_STANDARD a frame larger than the view gets a negative left or top, so it is
		// centred and cropped.
		int left = (width - bmw) / 2;
		int top = (height - bmh) / 2;
		return new Rect(left, top, left + bmw, top + bmh);
	}

	private static void closeQuietly(MjpegInputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// Nothing to do
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		drawFrame();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		drawFrame();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// After detaching, the view never plays again, since later setSource calls are ignored.
		stopPlayback();
		super.onDetachedFromWindow();
	}
}
