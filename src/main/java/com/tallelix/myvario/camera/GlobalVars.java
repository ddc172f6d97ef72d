package com.tallelix.myvario.camera;

/**
 * Flags shared between the camera screens and their connection threads.
 */
public class GlobalVars {

	/**
	 * True while no PTZ movement request is in flight. decoderControlCGI clears it and the
	 * request thread sets it again when the camera answers or the request fails.
	 */
	public static volatile boolean movementReleased = true;
}
