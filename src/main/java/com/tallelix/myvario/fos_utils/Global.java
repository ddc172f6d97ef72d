package com.tallelix.myvario.fos_utils;

/**
 * State shared by the HD camera viewer and the video drawing thread of VideoSurfaceView.
 */
public class Global {
	/** Result of the last OpenVideo call (0 = video open). */
	public static int OPEN_VIDEO_STATE = -1;
	/** While true the drawing thread pulls frames from the camera; VideoSurfaceView.stopDraw clears it. */
	public static volatile boolean isReceiveData = false;
}
