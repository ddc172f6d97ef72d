// Stand-in for the HD camera vendor's JNI SDK (com.fos.sdk): a plain Java data class of the
// simulated camera kept in memory by FosSdkJNI. Only the fields the app uses.
package com.fos.sdk;

/**
 * One video frame from FosSdkJNI.GetVideoData: with decode type 2, data holds len bytes of a
 * decoded picture of picWidth x picHeight pixels, 4 bytes a pixel in R, G, B, A order, rows top
 * to bottom.
 */
public class FrameData {
	public byte[] data;
	public int len;
	public int picWidth;
	public int picHeight;
}
