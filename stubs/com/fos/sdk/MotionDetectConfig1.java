// Stand-in for the HD camera vendor's JNI SDK (com.fos.sdk): a plain Java data class of the
// simulated camera kept in memory by FosSdkJNI. Only the fields the app uses.
package com.fos.sdk;

public class MotionDetectConfig1 extends MotionDetectConfig {
}
