// Stand-in for the HD camera vendor's JNI SDK (com.fos.sdk.FosSdkJNI). No native library and no
// network: every call talks to one simulated HD camera kept in memory (its address, P2P UID, user,
// password, settings and picture). Only the calls the app makes. Return codes as the app reads
// them: 0 ok, 2 wrong user or password, 4 not supported, 267386880 no answer from a camera.
package com.fos.sdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FosSdkJNI {

	public static final int OK = 0;
	public static final int FAILED = 1;
	public static final int USR_OR_PWD_ERR = 2;
	public static final int UNSUPPORTED = 4;
	public static final int NO_ANSWER = 267386880;
	public static final int HANDLE_ERR = 267386883;

	/** Decode type the app asks GetVideoData for: R, G, B, A bytes a pixel. */
	public static final int DEC_TYPE_RGBA32 = 2;

	/** The one simulated HD camera; its public fields are what a test reads and sets. */
	public static class SimulatedCamera {
		public String ip = "127.0.0.61";
		public int port = 88;
		public String uid = "SIMHDCAM0000000000000001";
		public String user = "admin";
		public String pwd = "";
		public String devName = "HD camera";
		/** When false, the *MotionDetectConfig1 calls answer UNSUPPORTED as older models do. */
		public boolean hasMotionConfig1 = true;
		public int motionEnable, movAlarmEnable, pirAlarmEnable, linkage, snapInterval = 2;
		public String ftpAddr = "";
		public int ftpPort = 21, ftpMode = 0;
		public int snapSaveLocation = 0, snapPicQuality = 1;
		public int pushEnable = 1;
		public String wifiSsid = "";
		public int wifiUse = 0, wifiEnable = 0, wifiConnected = 0;
		public String gate, dns1 = "127.0.0.1", dns2 = "127.0.0.1";
		public int isDHCP = 1;
		public int p2pPort = 0, p2pEnable = 0;
		public final DevSystemTime time = new DevSystemTime();
		public int width = 320, height = 180;
		/** Frames handed out by GetVideoData so far. */
		public int framesSent;

		SimulatedCamera() {
			Calendar c = Calendar.getInstance();
			time.timeSource = 1;
			time.ntpServer = "time.nist.gov";
			time.year = c.get(Calendar.YEAR);
			time.mon = c.get(Calendar.MONTH) + 1;
			time.day = c.get(Calendar.DAY_OF_MONTH);
			time.hour = c.get(Calendar.HOUR_OF_DAY);
			time.minute = c.get(Calendar.MINUTE);
			time.sec = c.get(Calendar.SECOND);
		}
	}

	private static class Session {
		final SimulatedCamera cam;	// null when nothing answers at the address/UID given
		final String user, pwd;
		boolean loggedIn;
		boolean videoOpen;

		Session(SimulatedCamera cam, String user, String pwd) {
			this.cam = cam;
			this.user = user;
			this.pwd = pwd == null ? "" : pwd;
		}
	}

	private static SimulatedCamera camera = new SimulatedCamera();
	private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private static int nextHandle = 1;

	/** Replaces the simulated camera with a new one (default settings) at this address and UID. */
	public static synchronized SimulatedCamera setSimulatedCamera(String ip, String uid, String user, String pwd) {
		camera = new SimulatedCamera();
		camera.ip = ip;
		camera.uid = uid;
		camera.user = user;
		camera.pwd = pwd;
		sessions.clear();
		return camera;
	}

	public static int Init() {
		return OK;
	}

	public static synchronized int DeInit() {
		sessions.clear();
		return OK;
	}

	public static int SetLogLevel(int level) {
		return OK;
	}

	/**
	 * Gives a handle. With a UID the camera is looked up by UID (and, on the LAN with an address,
	 * at that address too); without a UID it is looked up by address and port.
	 */
	public static synchronized int Create(String ip, String uid, String user, String pwd, int port, int mediaPort, int unused, int lan) {
		SimulatedCamera cam = camera;
		boolean found;
		if (uid != null && uid.length() > 0) {
			found = uid.equalsIgnoreCase(cam.uid)
					&& (lan != 1 || ip == null || ip.length() == 0 || ip.equals(cam.ip));
		} else {
			found = cam.ip.equals(ip) && port == cam.port;
		}
		int h = nextHandle++;
		sessions.put(h, new Session(found ? cam : null, user, pwd));
		return h;
	}

	public static synchronized int Login(int h, Integer outRight, int timeoutMs) {
		Session s = sessions.get(h);
		if (s == null) return HANDLE_ERR;
		if (s.cam == null || s.cam != camera) return NO_ANSWER;
		if (!s.cam.user.equals(s.user) || !s.cam.pwd.equals(s.pwd)) {
			return USR_OR_PWD_ERR;
		}
		s.loggedIn = true;
		return OK;
	}

	public static synchronized int Logout(int h, int timeoutMs) {
		Session s = sessions.get(h);
		if (s == null) return HANDLE_ERR;
		s.loggedIn = false;
		s.videoOpen = false;
		return OK;
	}

	public static synchronized int CancelAllNetCmd(int h) {
		return sessions.containsKey(h) ? OK : HANDLE_ERR;
	}

	public static synchronized int Release(int h) {
		return sessions.remove(h) != null ? OK : HANDLE_ERR;
	}

	/** The camera of a logged-in handle, or null. */
	private static SimulatedCamera cam(int h) {
		Session s = sessions.get(h);
		if (s == null || !s.loggedIn || s.cam != camera) return null;
		return s.cam;
	}

	private static int failure(int h) {
		Session s = sessions.get(h);
		return s == null ? HANDLE_ERR : (s.cam == null || s.cam != camera) ? NO_ANSWER : FAILED;
	}

	public static synchronized int GetWifiConfig(int h, int timeout, WifiConfig out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		out.ssid = c.wifiSsid;
		out.isUseWifi = c.wifiUse;
		out.isEnable = c.wifiEnable;
		out.isConnected = c.wifiConnected;
		return OK;
	}

	public static synchronized int GetP2PInfo(int h, int timeout, P2PInfo out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		out.uid = c.uid;
		return OK;
	}

	public static synchronized int GetDevInfo(int h, int timeout, DevInfo out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		out.devName = c.devName;
		return OK;
	}

	/** The camera gets the name URL-encoded, as the SDK sends it, and keeps it decoded. */
	public static synchronized int SetDevName(int h, int timeout, String encodedName) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		try {
			c.devName = URLDecoder.decode(encodedName, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return FAILED;
		}
		return OK;
	}

	/** The same settings as GetMotionDetectConfig, on a camera that supports this call. */
	public static synchronized int GetMotionDetectConfig1(int h, int timeout, MotionDetectConfig1 out) {
		SimulatedCamera c = cam(h);
		if (c != null && !c.hasMotionConfig1) return UNSUPPORTED;
		return GetMotionDetectConfig(h, timeout, out);
	}

	public static synchronized int SetMotionDetectConfig1(int h, int timeout, MotionDetectConfig1 in) {
		SimulatedCamera c = cam(h);
		if (c != null && !c.hasMotionConfig1) return UNSUPPORTED;
		return SetMotionDetectConfig(h, timeout, in);
	}

	public static synchronized int GetMotionDetectConfig(int h, int timeout, MotionDetectConfig out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		out.isEnable = c.motionEnable;
		out.isMovAlarmEnable = c.movAlarmEnable;
		out.isPirAlarmEnable = c.pirAlarmEnable;
		out.linkage = c.linkage;
		out.snapInterval = c.snapInterval;
		return OK;
	}

	public static synchronized int SetMotionDetectConfig(int h, int timeout, MotionDetectConfig in) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		c.motionEnable = in.isEnable;
		c.movAlarmEnable = in.isMovAlarmEnable;
		c.pirAlarmEnable = in.isPirAlarmEnable;
		c.linkage = in.linkage;
		c.snapInterval = in.snapInterval;
		return OK;
	}

	/** The FTP address is kept exactly as set (the app compares it in its URL-encoded form). */
	public static synchronized int GetFtpConfig(int h, int timeout, FTPConfig out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		out.ftpAddr = c.ftpAddr;
		out.ftpPort = c.ftpPort;
		out.mode = c.ftpMode;
		return OK;
	}

	public static synchronized int SetFtpConfig(int h, int timeout, FTPConfig in) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		if (in.ftpAddr == null) return FAILED;
		c.ftpAddr = in.ftpAddr;
		c.ftpPort = in.ftpPort;
		c.ftpMode = in.mode;
		return OK;
	}

	public static synchronized int GetSnapConfig(int h, int timeout, SnapConfig out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		out.saveLocation = c.snapSaveLocation;
		out.snapPicQuality = c.snapPicQuality;
		return OK;
	}

	public static synchronized int SetSnapConfig(int h, SnapConfig in, int timeout) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		c.snapSaveLocation = in.saveLocation;
		c.snapPicQuality = in.snapPicQuality;
		return OK;
	}

	public static synchronized int GetPushConfig(int h, int timeout, PushConfig out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		out.isEnable = c.pushEnable;
		return OK;
	}

	public static synchronized int SetPushConfig(int h, int timeout, PushConfig in) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		c.pushEnable = in.isEnable;
		return OK;
	}

	public static synchronized int GetSystemTime(int h, int timeout, DevSystemTime out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		copyTime(c.time, out);
		return OK;
	}

	public static synchronized int SetSystemTime(int h, int timeout, DevSystemTime in) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		copyTime(in, c.time);
		return OK;
	}

	private static void copyTime(DevSystemTime from, DevSystemTime to) {
		to.timeSource = from.timeSource;
		to.ntpServer = from.ntpServer;
		to.dateFormat = from.dateFormat;
		to.timeFormat = from.timeFormat;
		to.timeZone = from.timeZone;
		to.isDst = from.isDst;
		to.dst = from.dst;
		to.year = from.year;
		to.mon = from.mon;
		to.day = from.day;
		to.hour = from.hour;
		to.minute = from.minute;
		to.sec = from.sec;
	}

	public static synchronized int ChangePassword(int h, int timeout, String usr, String oldPwd, String newPwd) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		if (!c.user.equals(usr) || !c.pwd.equals(oldPwd)) return USR_OR_PWD_ERR;
		if (newPwd == null) return FAILED;
		c.pwd = newPwd;
		return OK;
	}

	public static synchronized int GetUserList(int h, int timeout, UserList out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		out.usrCnt = 1;	// the camera has one account, c.user
		return OK;
	}

	public static synchronized int GetSessionList(int h, int timeout, SessionList out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		int n = 0;
		for (Session s : sessions.values()) {
			if (s.loggedIn && s.cam == c) n++;
		}
		out.usrCnt = n;
		return OK;
	}

	public static synchronized int GetIpInfo(int h, int timeout, IPInfo out) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		out.ip = c.ip;
		out.gate = c.gate != null ? c.gate : c.ip.substring(0, c.ip.lastIndexOf('.')) + ".1";
		out.dns1 = c.dns1;
		out.dns2 = c.dns2;
		out.isDHCP = c.isDHCP;
		return OK;
	}

	/** The camera keeps its address; gateway, DNS and DHCP flag are stored. */
	public static synchronized int SetIpInfo(int h, int timeout, IPInfo in) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		if (in.gate == null) return FAILED;
		c.gate = in.gate;
		c.dns1 = in.dns1;
		c.dns2 = in.dns2;
		c.isDHCP = in.isDHCP;
		return OK;
	}

	/** A java.lang.Integer cannot be written, so the port is not handed back through the argument. */
	public static synchronized int GetP2PPort(int h, int timeout, Integer port) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		return OK;
	}

	public static synchronized int SetP2PPort(int h, int timeout, int port) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		if (port <= 0 || port > 65535) return FAILED;
		c.p2pPort = port;
		return OK;
	}

	public static synchronized int SetP2PEnable(int h, int timeout, int enable) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		c.p2pEnable = enable;
		return OK;
	}

	/** A JPEG of the camera's current picture into buf (quality from its snapshot setting). */
	public static int NetSnap(int h, int timeout, byte[] buf, Integer size) {
		SimulatedCamera c;
		int[] pixels;
		synchronized (FosSdkJNI.class) {
			c = cam(h);
			if (c == null) return failure(h);
			pixels = picture(c, c.framesSent);
		}
		Bitmap bmp = Bitmap.createBitmap(pixels, c.width, c.height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		if (!bmp.compress(Bitmap.CompressFormat.JPEG, c.snapPicQuality == 0 ? 95 : 60, jpeg)) return FAILED;
		byte[] bytes = jpeg.toByteArray();
		if (buf == null || bytes.length > buf.length) return FAILED;
		System.arraycopy(bytes, 0, buf, 0, bytes.length);
		return OK;
	}

	public static synchronized int OpenVideo(int h, int flag, int timeout) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		sessions.get(h).videoOpen = true;
		return OK;
	}

	/** The next frame of the camera's picture, decoded as R, G, B, A bytes (decode type 2 only). */
	public static synchronized int GetVideoData(int h, FrameData frame, int decType) {
		SimulatedCamera c = cam(h);
		if (c == null) return failure(h);
		if (!sessions.get(h).videoOpen) return FAILED;
		if (decType != DEC_TYPE_RGBA32) return UNSUPPORTED;
		int[] pixels = picture(c, c.framesSent++);
		int len = pixels.length * 4;
		if (frame.data == null || frame.data.length < len) frame.data = new byte[len];
		for (int i = 0, j = 0; i < pixels.length; i++) {
			int p = pixels[i];
			frame.data[j++] = (byte) (p >> 16);
			frame.data[j++] = (byte) (p >> 8);
			frame.data[j++] = (byte) p;
			frame.data[j++] = (byte) (p >>> 24);
		}
		frame.len = len;
		frame.picWidth = c.width;
		frame.picHeight = c.height;
		return OK;
	}

	/**
	 * The simulated scene as ARGB pixels: a gradient whose tint follows the camera's UID, a light
	 * bar that moves one column a frame, and a red square while motion detection is on.
	 */
	private static int[] picture(SimulatedCamera c, int frameNo) {
		int w = c.width, hgt = c.height;
		int[] px = new int[w * hgt];
		int tint = c.uid.hashCode() & 0xFF;
		int bar = frameNo % w;
		for (int y = 0; y < hgt; y++) {
			for (int x = 0; x < w; x++) {
				int r = x * 255 / w, g = y * 255 / hgt, b = tint;
				if (Math.abs(x - bar) < 4) {
					r = g = b = 240;
				}
				if (c.motionEnable != 0 && x < 16 && y < 16) {
					r = 255;
					g = b = 0;
				}
				px[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return px;
	}
}
