// Stand-in for the HD camera vendor's JNI SDK (com.fos.sdk): a plain Java data class of the
// simulated camera kept in memory by FosSdkJNI. Only the fields the app uses.
package com.fos.sdk;

public class DevSystemTime {
	public int timeSource;
	public String ntpServer;
	public int dateFormat;
	public int timeFormat;
	public int timeZone;
	public int isDst;
	public int dst;
	public int year;
	public int mon;
	public int day;
	public int hour;
	public int minute;
	public int sec;
}
