package com.tallelix.myvario.fos_playview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fos.sdk.FrameData;
import com.tallelix.myvario.camera.HDcamConnect;
import com.tallelix.myvario.fos_utils.Global;

/**
 * Live picture of an HD camera: a thread pulls the frames that HDcamConnect.getFromHDcam_videoData
 * gives (R, G, B, A bytes a pixel) while Global.isReceiveData holds, and draws each one scaled to
 * the view, on the surface when there is one, else in onDraw.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String LOG_TAG = "VideoSurfaceView";
	/**
	 * A 40 ms pause after each pull, so at most 25 frames a second.
	 */
	private static final int FRAME_PERIOD_MS = 40;

	private HDcamConnect hdcam;
	private Thread drawThread;
	private volatile boolean running = false;
	private volatile boolean surfaceReady = false;
	/** Whether the last frame went to the surface; if not, onDraw draws it. */
	private volatile boolean drawnOnSurface = false;
	/** The last decoded frame (null until one arrives). */
	private volatile Bitmap lastFrame;
	private int[] pixels;

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		setWillNotDraw(false);
	}

	public void setHDCamConection(HDcamConnect hdcam) {
		this.hdcam = hdcam;
	}

	/**
	 * Synchronized with stopDraw, so two calls cannot start two threads. Does nothing until
	 * setHDCamConection has been called.
	 */
	public synchronized void startDraw() {
		if (running || hdcam == null) {
			return;
		}
		running = true;
		drawThread = new Thread(new Runnable() {
			@Override
			public void run() {
				drawLoop();
			}
		}, LOG_TAG);
		// A daemon thread, so it does not keep the process alive.
		drawThread.setDaemon(true);
		drawThread.start();
	}

	/** Stops pulling frames and waits for the thread, so the camera link can be released after. */
	public void stopDraw() {
		Thread t;
		synchronized (this) {
			running = false;
			// The loop ends when either flag is false.
			Global.isReceiveData = false;
			t = drawThread;
			drawThread = null;
		}
		// Called from the draw thread itself, join is skipped because the thread would wait on
		// itself.
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				// Waits at most 2 s, then returns even if the thread is still inside
				// getFromHDcam_videoData.
				t.join(2000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}

	private void drawLoop() {
		FrameData frame = new FrameData();
		while (running && Global.isReceiveData) {
			int ret = hdcam.getFromHDcam_videoData(frame);
			// Failed or empty frames are skipped, so the last frame stays on screen.
			if (ret == 0 && frame.len > 0 && frame.picWidth > 0 && frame.picHeight > 0) {
				Bitmap bmp = decode(frame);
				lastFrame = bmp;
				drawFrame(bmp);
			}
			try {
				Thread.sleep(FRAME_PERIOD_MS);
			} catch (InterruptedException e) {
				break;
			}
		}
		Log.d(LOG_TAG, "Video drawing stopped");
	}

	/** R, G, B, A bytes into a new ARGB bitmap. */
	private Bitmap decode(FrameData frame) {
		// For example, 640 x 360 gives 230400 pixels, read from 921600 bytes.
		int n = frame.picWidth * frame.picHeight;
		// The buffer is reused while the frame size stays the same; createBitmap copies it into
		// the new bitmap.
		if (pixels == null || pixels.length != n) {
			pixels = new int[n];
		}
		byte[] d = frame.data;
		// Stops at whichever runs out first, pixels or data. Pixels past a short frame keep their
		// earlier values.
		for (int i = 0, j = 0; i < n && j + 3 < frame.len; i++, j += 4) {
			// Byte 3 (A) goes to the top 8 bits, followed by R, G and B.
			pixels[i] = ((d[j + 3] & 0xFF) << 24) | ((d[j] & 0xFF) << 16) | ((d[j + 1] & 0xFF) << 8) | (d[j + 2] & 0xFF);
		}
		return Bitmap.createBitmap(pixels, frame.picWidth, frame.picHeight, Bitmap.Config.ARGB_8888);
	}

	private void drawFrame(Bitmap bmp) {
		// Reset first, so onDraw draws the frame if the surface path fails.
		drawnOnSurface = false;
		if (!surfaceReady) {
			postInvalidate();
			return;
		}
		SurfaceHolder holder = getHolder();
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			if (canvas != null) {
				// Stretched to fill the whole surface; the aspect ratio is not kept.
				canvas.drawBitmap(bmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
				drawnOnSurface = true;
			} else {
				postInvalidate();
			}
		} catch (RuntimeException e) {
			Log.w(LOG_TAG, "drawFrame: " + e.getMessage());
		} finally {
			if (canvas != null) {
				// Unlocked only when lockCanvas gave a canvas.
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bmp = lastFrame;
		// Frames that went to the surface are not drawn again with the view.
		if (bmp != null && !drawnOnSurface) {
			canvas.drawBitmap(bmp, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
