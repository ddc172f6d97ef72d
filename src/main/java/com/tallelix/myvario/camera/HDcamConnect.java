/*
 * Manages one session with a network camera through the native SDK: linkToCam creates an SDK
 * handle for a LAN or P2P link and logs in, then the getFromHDcam_ and setHDcam_ methods read or
 * rewrite camera settings through that handle, and releaseLink tears it down. The handle and the
 * login state live in two int fields that every SDK method shares, so linkToCam must run before
 * the other SDK calls and releaseLink after them. A second path builds CGI URLs on the linked
 * camera's base URL and sends them with a new HTTP client. Many wrappers turn an SDK result of 0
 * into 1 and any other result into 0.
 */
package com.tallelix.myvario.camera;

import android.util.Log;

import com.tallelix.myvario.DataBaseHelper;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.fos.sdk.DevInfo;
import com.fos.sdk.DevSystemTime;
import com.fos.sdk.FTPConfig;
import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.FrameData;
import com.fos.sdk.IPInfo;
import com.fos.sdk.MotionDetectConfig;
import com.fos.sdk.MotionDetectConfig1;
import com.fos.sdk.P2PInfo;
import com.fos.sdk.PushConfig;
import com.fos.sdk.SessionList;
import com.fos.sdk.SnapConfig;
import com.fos.sdk.UserList;
import com.fos.sdk.WifiConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Holds one SDK handle at a time; calling linkToCam or checkIfHDcam again overwrites camHandler,
 * so a handle not freed through releaseLink first can no longer be reached from this object.
 */
public class HDcamConnect {
	protected final static String LOG_TAG 		= "HDCamConnect";
	//PRIVATE
	private Camera camera;
	//HD
	private int camHandler = -3;
	/**
	 * -3 marks "no login" here and "no handle" for camHandler; releaseLink logs out only when this
	 * state is 0, and the code treats only a positive camHandler as a valid handle.
	 */
	private int camLoginState = -3;
	/**
	 * Supplies the current connection type (LAN or remote) and the database helper that gives the
	 * FTP address.
	 */
	private NexhoApplication application;
	
	//HDCAM
	public static final int LEVEL_ALL = 4;
	
	/*
	 * ----------------------------------------------- 
	 * ----------- FUNCTIONS ----------------------- 
	 * -----------------------------------------------
	 */
	public HDcamConnect(NexhoApplication app) {	
		super();
		//HDCAM
		camHandler = -3;
		camLoginState = -3;
		application = app;
	}
	
	/**
	 * Stores cam for later HTTP requests, creates a handle and logs in. Returns the SDK login
	 * state, -3 when a remote link is refused, or 1 when no handle could be created. The camera's
	 * web version field is used as its P2P UID.
	 */
	public int linkToCam(Camera cam) {
		camera = cam;
		
		// The last Create argument selects the link: 1 on LAN, 0 for remote P2P; the IP, port and
		// default user are passed the same way in both cases.
		if (application.getConnection().getConnectionType() == UDPConnection.ConnType.LAN) {
			//LOCAL LINK
			if (camera.getWebVersion() == null) {
				//no UID (old camera) -> LOCAL
				camHandler = FosSdkJNI.Create(camera.getIpAddress(), "", Camera.DEFAULT_USER, camera.getPwd(), camera.getPort(), camera.getPort(), 0, 1);
			} else {
				//UID = P2P UID -> LOCAL
				camHandler = FosSdkJNI.Create(camera.getIpAddress(), camera.getWebVersion(), Camera.DEFAULT_USER, camera.getPwd(), camera.getPort(), camera.getPort(), 0, 1);
			}
			Log.d(LOG_TAG, "-------> [linkToCam " + camera.getName() + "(" + camera.getIpAddress() +")] en LOCAL, Handler state: "+camHandler);
			Log.d(LOG_TAG, "-------> UID: "+camera.getWebVersion());
		}
		else {
			//REMOTE (P2P) LINK
			if ((camera.getName() == null) || (camera.getWebVersion() == null) || (camera.getWebVersion().length() < 20)) {
				//no name or no valid P2P UID -> no remote link
				Log.d(LOG_TAG, "-------> Volvemos xq no hay nombre o QR");
				// Returns before Create, so camHandler keeps whatever value it had; a UID shorter
				// than 20 characters is refused here.
				return -3;
			}
			else{
				//UID = P2P UID & name set -> REMOTE (p2p)
				camHandler = FosSdkJNI.Create(camera.getIpAddress(), camera.getWebVersion(), Camera.DEFAULT_USER, camera.getPwd(), camera.getPort(), camera.getPort(), 0, 0);
				Log.d(LOG_TAG, "-------> [linkToCam " + camera.getName() + "(" + camera.getIpAddress() +")] en REMOTO (p2p), Handler state: "+camHandler);
				Log.d(LOG_TAG, "-------> UID: "+camera.getWebVersion());
			}
		}
		// Create gives a positive handle on success; zero or a negative value skips login
		// entirely.
		if (camHandler > 0) {
			//doLink
			Integer outinteger = new Integer(-1);
			// Logs in with a 2000 ms timeout; a result of 0 is the state that releaseLink later
			// treats as logged in.
			camLoginState = FosSdkJNI.Login(camHandler, outinteger, 2000);
			
			Log.d(LOG_TAG, "-------> [CAM ("+camera.getIpAddress()+")] Handler state: "+camHandler + "  Login state: "+camLoginState);
			
			//HD WIFI CONFIG
			WifiConfig mywifiConfig = new WifiConfig();
			// The Wi-Fi query only feeds the log; its result never changes the returned login
			// state.
			int rett = FosSdkJNI.GetWifiConfig(camHandler, 1000, mywifiConfig);
			if (rett == 0) {
				Log.d(LOG_TAG,"GetWifiConfig ha funcionado");
				Log.d(LOG_TAG,"SSID: '"+mywifiConfig.ssid+"'");
				Log.d(LOG_TAG,"UseWifi["+mywifiConfig.isUseWifi+"] Enabled["+mywifiConfig.isEnable+"] Conected["+mywifiConfig.isConnected+"]");
			} else {
				Log.d(LOG_TAG,"GetWifiConfig no ha funcionado");
			}
			return camLoginState;
		} else {
			//NO HANDLER
			Log.d(LOG_TAG, "-------> [CAM ("+camera.getIpAddress()+")] (!)(!) Login ERROR (NO HANDLER)");
			// Reports 1 as the login state when no handle exists, so the caller sees a non-zero
			// failure.
			camLoginState = 1;
			return camLoginState;
		}
	}
	
	/**
	 * A named camera is judged by port alone: 88 gives 1, any other port 267386880. An unnamed one
	 * on LAN is probed with a real login: 1 on success, 0 on a failed login, -1 with no handle,
	 * and -3 when not on LAN.
	 */
	public int checkIfHDcam(Camera cam) {
		if (cam.getName() != null) {
			//QR -> CAM: check if is new HD or old VGA/QVGA
			if (cam.getPort() == 88) {
				//HD camera have port 88
				return 1;
			} else {
				return 267386880;
			}
		} else {
			//SCAN -> CAM: check if is new HD (login & pass) or old VGA/QVGA
			if (application.getConnection().getConnectionType() == UDPConnection.ConnType.LAN) {
				//LOCAL LINK
				Log.d(LOG_TAG, "-------> [checkIfHDcam " + cam.getName() + "(" + cam.getIpAddress() +")] Handler state: "+camHandler);
				Log.d(LOG_TAG, "-------> UID: "+cam.getWebVersion());
				// Overwrites the shared camHandler and, below, camLoginState, so the probe's
				// handle is the one releaseLink later frees; the UID is empty and the link is
				// local.
				camHandler = FosSdkJNI.Create(cam.getIpAddress(), "", Camera.DEFAULT_USER, cam.getPwd(), cam.getPort(), cam.getPort(), 0, 1);
				if (camHandler>0) {
					//doLink
					Integer outinteger = new Integer(-1);
					try {
						// Uses a 1000 ms timeout, shorter than linkToCam's; any exception from the
						// native call becomes the failure marker in the catch.
						camLoginState = FosSdkJNI.Login(camHandler, outinteger, 1000);
					}
					catch (Exception e) {
						camLoginState = 267386880;
					}finally {
						Log.e(LOG_TAG, "-------> [CAM ("+cam.getIpAddress()+")] Handler state: "+camHandler + "  Login state: "+camLoginState);
					}
					// a failed login is marked with 267386880
					if (camLoginState < 267386880) {
						//CAMERA HD OK
						return 1;
					}
					// Reached when the state is 267386880 or more, for example after an exception
					// in Login.
					return 0;
				} else {
					//NO HANDLER
					return -1;
				}
			} else {
				//REMOTE (P2P) LINK
				return -3;
			}
		}
	}

	/**
	 * Pending commands are cancelled before logout, and logout runs before Release because it
	 * still needs the handle. Both fields end at -3 after a logged-in session, and a second call
	 * then does nothing.
	 */
	public void releaseLink () {
		if (camHandler > 0) {
			FosSdkJNI.CancelAllNetCmd(camHandler);
		}
		// Logout is attempted only for state 0; any other state means there is no session to
		// close.
		if (camLoginState == 0) {
			FosSdkJNI.Logout(camHandler, 3000);
			camLoginState = -3;
		}
		if (camHandler > 0) {
			FosSdkJNI.Release(camHandler);
			camHandler = -3;
		}
	}
	
	public int getCamHandler() {
		return camHandler;
	}
	
	public int getCamLoginState() {
		return camLoginState;
	}	
	
	/**
	 * Returns the camera's P2P UID, or null when the SDK returns non-zero within 2000 ms.
	 */
	public String getFromHDcam_UID() {
		P2PInfo mynfo = new P2PInfo();
		int ret = FosSdkJNI.GetP2PInfo(camHandler, 2000, mynfo);
		if (ret == 0) {
			return mynfo.uid;
		}
		return null;
	}
	
	/**
	 * Reads the device name with a 2000 ms timeout; null when the SDK returns non-zero.
	 */
	public String getFromHDcam_Name() {
		DevInfo devInfo = new DevInfo();
		int ret = FosSdkJNI.GetDevInfo(camHandler, 2000, devInfo);
		if (ret == 0) {
			return devInfo.devName;
		}
		return null;
	}
	
	//POSIBLE FAIL: ret=4 = not found MOTIONCONFIG1
	public int getFromHDcam_motionDetectState() {
		int ret = -1;
		MotionDetectConfig1 motionConfig = new MotionDetectConfig1();
		ret = FosSdkJNI.GetMotionDetectConfig1(camHandler, 1000, motionConfig);
		if (ret == 0) {
			return motionConfig.isEnable;
		} else if (ret == 4) {
			//intento con MotionDetectConfig
			MotionDetectConfig motionConfigo = new MotionDetectConfig();
			ret = FosSdkJNI.GetMotionDetectConfig(camHandler, 1000, motionConfigo);
			if (ret == 0) {
				return motionConfigo.isEnable;
			}else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Only logs the FTP mode; nothing is returned or stored.
	 */
	public void getFromHDcam_FTPconfig() {
		FTPConfig ftpCfg = new FTPConfig();
		int ret = FosSdkJNI.GetFtpConfig(camHandler, 3000, ftpCfg);
		if (ret==0) {
			Log.i(LOG_TAG,"ftp="+ftpCfg.mode);
		}
	}

	/**
	 * image must be a caller-allocated buffer of image_size bytes; a NetSnap result of 0 becomes 1
	 * and any other result 0, so the return is a flag, not a byte count.
	 */
	public int getFromHDcam_snapshot(byte[] image, int image_size) {
		int bytes = FosSdkJNI.NetSnap(camHandler, 3000, image, Integer.valueOf(image_size));
		if (bytes == 0) {
			//OK
			return 1;
		}
		return 0;
	}
	
	/**
	 * Returns the SDK result unchanged, with none of the 1/0 mapping the setters apply.
	 */
	public int getFromHDcam_videoData(FrameData testFrame) {
		return FosSdkJNI.GetVideoData(camHandler, testFrame, 2);
	}
	
	public void getFromHDcam_debug() {
		//Get Users
		getFromHDcam_usersList();
		getFromHDcam_sessionList();
	}
	
	/**
	 * Only logs the user count; the SDK return code is not checked.
	 */
	public void getFromHDcam_usersList() {
		UserList outcameraUserList = new UserList();
		FosSdkJNI.GetUserList(camHandler, 3000, outcameraUserList);
		Log.i(LOG_TAG,"Users="+outcameraUserList.usrCnt);
	}
	
	/**
	 * Logs the session list's count under the same "Users=" label; the return code is not checked.
	 */
	public void getFromHDcam_sessionList() {
		SessionList sessionList = new SessionList();  
		FosSdkJNI.GetSessionList(camHandler, 3000, sessionList);
		Log.i(LOG_TAG,"Users="+sessionList.usrCnt);
	}
	
	/**
	 * Unlike the setHDcam_ setters, each setting is written only when the value read back differs
	 * from the wanted one: the FTP address, snapshot save location 2, and push turned off.
	 */
	public void checkHDcam_securityConfig() {
		SnapConfig mysnapcfg = new SnapConfig();  
		FTPConfig mynexhoftp = new FTPConfig();  
		PushConfig mynexhopush = new PushConfig();  
		DataBaseHelper myDbHelper = application.getDbHelper();
		String nexhoftp = "ftp://"+myDbHelper.getNexhoNTIpAddress()+"/"; 
		String encodedNexhoftp = URLEncoder.encode(nexhoftp);
		String ftp = null;
		int ret = FosSdkJNI.GetFtpConfig(camHandler, 1000, mynexhoftp);
		if (ret == 0) {
			ftp = mynexhoftp.ftpAddr;
			// When the stored address differs, the address, port 1033 and mode 1 are written
			// together.
			if (!ftp.equals(encodedNexhoftp)) {
				mynexhoftp.ftpAddr = encodedNexhoftp;
				mynexhoftp.ftpPort = 1033;
				mynexhoftp.mode = 1;
				FosSdkJNI.SetFtpConfig(camHandler, 1000, mynexhoftp);
			}
		}
		
		ret = FosSdkJNI.GetSnapConfig(camHandler, 1000, mysnapcfg);
		if (ret == 0) {
			if (mysnapcfg.saveLocation != 2) {
				mysnapcfg.saveLocation = 2;//ftp
				mysnapcfg.snapPicQuality = 0;//high
				FosSdkJNI.SetSnapConfig(camHandler, mysnapcfg, 1000);
			}
		}
		ret = FosSdkJNI.GetPushConfig(camHandler, 1000, mynexhopush);
		if (ret == 0) {
			if (mynexhopush.isEnable != 0) {
				mynexhopush.isEnable = 0;//OFF
				FosSdkJNI.SetPushConfig(camHandler, 1000, mynexhopush);
			}
		}
		
	}
	 
	
	/**
	 * Returns 1 when bit 0 of the motion linkage is set, 0 when it is clear, and 3 if the config
	 * cannot be read; e.g. linkage 7 gives 1 and 6 gives 0. There is no fallback to the older
	 * motion config here.
	 */
	public int getFromHDcam_cameraRING() {
		MotionDetectConfig1 mycfg1 = new MotionDetectConfig1();
		int ret = FosSdkJNI.GetMotionDetectConfig1(camHandler, 2000, mycfg1);
		if (ret == 0) {
			Log.i(LOG_TAG,"[HD] Motion Config Linkage: " + mycfg1.linkage);
			if ((mycfg1.linkage%2)!=0) {
				Log.i(LOG_TAG,"     RING ENABLED [ON]");
				return 1;
			} else {
				Log.i(LOG_TAG,"     RING DISABLED [OFF]");
				return 0;
			}
		}
		return 3;
		
	}
	
	/*
	 * ----------------------------------------------- 
	 * ----------- HTTP REQUESTS -------------------- 
	 * -----------------------------------------------
	 */
	//is new HDcam
	public HttpGet getRequest(String location) {
		// Relies on the camera stored by linkToCam; location is appended to getCameraURL as it is.
		HttpGet get = new HttpGet(camera.getCameraURL() + location);
		return get;
	}
	
	//is new HDcam
	public int setWiFi(String wifiName, String wifiPass, Camera aChannel, int authmode) {
		String setWifiUrl = "";
		// URLEncoder turns spaces into "+", which is rewritten to %20; e.g. "My Net" becomes
		// My%20Net.
		wifiName = URLEncoder.encode(wifiName).replace("+", "%20");
		wifiPass = URLEncoder.encode(wifiPass).replace("+", "%20");
		// Ports below 5000 are treated as HD cameras using the CGIProxy command; anything else
		// uses the old set_wifi.cgi form. SSID and password go into the URL percent-encoded.
		if (camera.getPort() < 5000) {
			//NEW HDCam
			setWifiUrl = "/cgi-bin/CGIProxy.fcgi?" +
					"cmd=setWifiSetting&" +
					"isEnable=1&" +
					"isUseWifi=1&" +
					"ssid=" + wifiName + "&" +
					"netType=0&" +
					"encryptType=" + authmode + "&" +
					"psk=" + wifiPass + "&" +
					"authMode=0&" +
					"keyFormat=0&" + 
					"defaultKey=1&" +
					"key1=&" +
					"key2=&" +
					"key3=&" +
					"key4=&" +
					"key1Len=64&" +
					"key2Len=64&" +
					"key3Len=64&" +
					"key4Len=64";
			// Credentials are appended after the Wi-Fi parameters here, while the old form puts
			// them right after the path.
			setWifiUrl += camera.HDcam_getSecurityParamsRequest();
		} else {
			//old VGA/QVGA cam
			setWifiUrl = "/set_wifi.cgi" + camera.getSecurityParamsRequest() +
					"&channel=5" +
					"&mode=0" +
					"&enable=1" +
					"&ssid=" + wifiName +
					"&encrypt=" + authmode +
					"&authtype=0" +
					"&keyformat=1" +
					"&defkey=0" +
					"&key1=" +
					"&key2=" +
					"&key3=" +
					"&key4=" +
					"&key1_bits=0" +
					"&key2_bits=0" +
					"&key3_bits=0" +
					"&key4_bits=0" +
					"&wpa_psk=" + wifiPass;
		}
		HttpGet get = getRequest(setWifiUrl);
		try {
			executeAndPrintLog(get);
			return 1;
		} catch (IOException e) {
			Log.e(LOG_TAG, "setWifi()", e);
		}
		return 0;
	}
	
	//is new HDcam
	protected HttpResponse executeAndPrintLog(HttpGet get) throws ClientProtocolException, IOException {
		HttpClient client;
		HttpResponse response = null;
		//PRINT (path only, the query carries credentials)
		if (!get.getRequestLine().toString().contains("get_camera_params")) {
			Log.d(LOG_TAG, "Enviado: " + get.getMethod() + " " + get.getURI().getPath());
		}
		//EXECUTE
		try {
			BasicHttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			client = new DefaultHttpClient(httpParameters);
			response = client.execute(get);
			if (response != null) {
				Log.d(LOG_TAG, "Recibido: " + response.getStatusLine());
			}
		} catch (ConnectTimeoutException e) {
			Log.w(LOG_TAG, "Connection Timeout");
		} catch (SocketTimeoutException e) {
			Log.w(LOG_TAG, "Socket Timeout");
		} catch (HttpHostConnectException e) {
			Log.e(LOG_TAG, "HttpHostConnectException: " + e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "IllegalStateException: " + e.getMessage());
		}
		return response;
	}
	
	/*
	 * ----------------------------------------------- 
	 * ----------- HDcam SET VALUES ----------------------- 
	 * -----------------------------------------------
	 */
	
	//POSIBLE FAIL: ret=4 = not found MOTIONCONFIG1
	public int setHDcam_motionDetectState(int state) {
		// Enables or disables the motion and PIR alarms with the same state, turns the movement
		// alarm off, sets snapInterval to 1 and rewrites linkage. It falls back to the older
		// config on result 4, as the getter does, and returns 1 only if the write succeeds.
		int ret = -1;
		MotionDetectConfig1 motionConfig = new MotionDetectConfig1();
		ret = FosSdkJNI.GetMotionDetectConfig1(camHandler, 1000, motionConfig);
		if (ret == 0) {
			motionConfig.isEnable = state; 
			motionConfig.isMovAlarmEnable = 0; 
			motionConfig.isPirAlarmEnable = state; 
			// Example: linkage 5 is odd and becomes 7, linkage 4 becomes 6; bit 0 is kept and bits
			// 1 and 2 are always set.
			motionConfig.linkage = (motionConfig.linkage%2)!=0 ? 1*4+1+1+1 : 1*4+1+1;//keep the ring bit
			motionConfig.snapInterval = 1;
			ret = FosSdkJNI.SetMotionDetectConfig1(camHandler, 1000, motionConfig);
			if (ret == 0) {
				return 1;
			}
		} else if (ret == 4) {
			MotionDetectConfig motionConfigo = new MotionDetectConfig();
			ret = FosSdkJNI.GetMotionDetectConfig(camHandler, 1000, motionConfigo);
			if (ret == 0) {
				motionConfigo.isEnable = state;
				motionConfigo.isMovAlarmEnable = 0;
				motionConfigo.isPirAlarmEnable = state;
				motionConfigo.linkage = (motionConfigo.linkage%2)!=0 ? 1*4+1+1+1 : 1*4+1+1;//keep the ring bit
				motionConfigo.snapInterval = 1;
				ret = FosSdkJNI.SetMotionDetectConfig(camHandler, 1000, motionConfigo);
				if (ret == 0) {
					return 1;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Reads the camera time and logs it, then overwrites the date and clock with the phone's local
	 * time and writes it back; returns 1 only if both SDK calls return 0.
	 */
	public int setHDcam_time() {
		DevSystemTime time = new DevSystemTime();
		int ret = FosSdkJNI.GetSystemTime(camHandler, 1000, time);
		if (ret==0) {
			Log.i(LOG_TAG,"timeSource="+time.timeSource);
			Log.i(LOG_TAG,"ntpServer="+time.ntpServer);
			Log.i(LOG_TAG,"dateFormat="+time.dateFormat);
			Log.i(LOG_TAG,"timeFormat="+time.timeFormat);
			Log.i(LOG_TAG,"timeZone="+time.timeZone);
			Log.i(LOG_TAG,"isDst="+time.isDst);
			Log.i(LOG_TAG,"dst="+time.dst);
			Log.i(LOG_TAG,"year="+time.year);
			Log.i(LOG_TAG,"month="+time.mon);
			Log.i(LOG_TAG,"day="+time.day);
			Log.i(LOG_TAG,"hour="+time.hour);
			Log.i(LOG_TAG,"minute="+time.minute);
			Log.i(LOG_TAG,"sec="+time.sec);
			Calendar mCalendar = Calendar.getInstance();

	        // Java uses milliseconds for timezone, so convert it to seconds
	        int tz = (mCalendar.get(Calendar.ZONE_OFFSET) + mCalendar.get(Calendar.DST_OFFSET)) / 1000;
	        time.hour = mCalendar.get(Calendar.HOUR_OF_DAY);
	        time.minute = mCalendar.get(Calendar.MINUTE);
	        time.sec = mCalendar.get(Calendar.SECOND);
	        // The day field is filled with the day of the month, and the month is made 1-based.
	        time.day = mCalendar.get(Calendar.DAY_OF_MONTH);
	        time.mon = mCalendar.get(Calendar.MONTH) + 1;
	        time.year = mCalendar.get(Calendar.YEAR);
			// The sign is inverted: a phone at UTC+1 without DST has tz 3600, so -3600 is sent.
			time.timeZone = -tz;
			time.ntpServer = "Auto";
			ret = FosSdkJNI.SetSystemTime(camHandler, 1000, time);
			if (ret==0) {
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Passes the strings to the SDK unchanged; returns 1 on a 0 result.
	 */
	public int setHDcam_password(String user, String oldPass, String newPass) {
		int ret = FosSdkJNI.ChangePassword(camHandler, 1000, user, oldPass, newPass);
		if (ret==0) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * An empty name becomes NoName, and the name is URL-encoded before sending, e.g. "Front door"
	 * becomes Front+door; if the UTF-8 lookup fails, the default encoder is used instead.
	 */
	public int setHDcam_name(String name) {
		int ret = -1;
		if (name.length()<1) {
			name = "NoName";
		}
		try {
			name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			name = URLEncoder.encode(name);
		}
		ret = FosSdkJNI.SetDevName(camHandler, 1000, name);
		if (ret==0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Always writes save location 2 and quality 0 over the config read back, keeping its other
	 * fields.
	 */
	public int setHDcam_snapConfig() {
		SnapConfig mysnapcfg = new SnapConfig();  
		int ret = FosSdkJNI.GetSnapConfig(camHandler, 1000, mysnapcfg);
		if (ret == 0) {
			mysnapcfg.saveLocation = 2;//ftp
			mysnapcfg.snapPicQuality = 0;//high
			ret = FosSdkJNI.SetSnapConfig(camHandler, mysnapcfg, 1000);
			if (ret == 0) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Writes the address, port 1033 and mode 1 on every call, using the same encoded address as
	 * checkHDcam_securityConfig; the other FTP fields keep the values read back.
	 */
	public int setHDcam_ftpConfig() {
		FTPConfig mynexhoftp = new FTPConfig();
		DataBaseHelper myDbHelper = application.getDbHelper();
		int ret = FosSdkJNI.GetFtpConfig(camHandler, 1000, mynexhoftp);
		if (ret == 0) {
			String nexhoftp = "ftp://"+myDbHelper.getNexhoNTIpAddress()+"/"; 
			String encodedNexhoftp = URLEncoder.encode(nexhoftp);
			mynexhoftp.ftpAddr = encodedNexhoftp;
			mynexhoftp.ftpPort = 1033;
			mynexhoftp.mode = 1;
			ret = FosSdkJNI.SetFtpConfig(camHandler, 1000, mynexhoftp);
			if (ret == 0)
				return 1;
		}
		return 0;
	}

	/**
	 * Turns push off and keeps the rest of the config read back.
	 */
	public int setHDcam_pushConfig() {
		PushConfig mynexhopush = new PushConfig();
		int ret = FosSdkJNI.GetPushConfig(camHandler, 1000, mynexhopush);
		if (ret == 0) {
			mynexhopush.isEnable = 0;//OFF
			ret = FosSdkJNI.SetPushConfig(camHandler, 1000, mynexhopush);
			if (ret == 0)
				return 1;
		}
		return 0;
	}

	/**
	 * Turns DHCP off: the gateway is replaced when it differs from the given one, two fixed DNS
	 * servers are set, and the other fields read back are written unchanged.
	 */
	public int setHDcam_fixIP(String gateway) {
		IPInfo ipInfo = new IPInfo();
		int ret = FosSdkJNI.GetIpInfo(camHandler, 1000, ipInfo);
		if (ret==0) {
			if (!ipInfo.gate.equals(gateway)) {
				Log.i(LOG_TAG,"**** GATEWAY NO COINCIDE ***");
				Log.i(LOG_TAG,"**** GATEWAY Cam:"+ipInfo.gate);
				Log.i(LOG_TAG,"**** GATEWAY NT: "+gateway);
				Log.i(LOG_TAG,"**** ------------------- ***");
				ipInfo.gate = gateway;
			}
			ipInfo.isDHCP = 0;// IP FIJA
			ipInfo.dns1 = "8.8.8.8";
			ipInfo.dns2 = "8.8.4.4";
			ret = FosSdkJNI.SetIpInfo(camHandler, 1000, ipInfo);
			if (ret == 0)
				return 1;
		}
		return 0;		
	}

	/**
	 * Sets the P2P port to 23636 only when it differs, then enables P2P; any failing step returns
	 * 0.
	 */
	public int setHDcam_P2P() {
		Integer myport = new Integer(0);
		int ret = FosSdkJNI.GetP2PPort(camHandler, 1000, myport);
		if (ret==0) {
			if (myport != 23636) {
				ret = FosSdkJNI.SetP2PPort(camHandler, 1000, 23636);
				if (ret!=0)
					return 0;
			}
			ret = FosSdkJNI.SetP2PEnable(camHandler, 1000, 1);
			if (ret!=0)
				return 0;
			return 1;
		}
		return 0;		
	}

	/**
	 * Applies FTP, snapshot, push, P2P and time in that order; each step runs even if an earlier
	 * one failed, and the results are only logged. Name, password and static IP are not part of
	 * this sequence.
	 */
	public void setHDcam_NexhoValues() {
		Log.i(LOG_TAG,"--- ACTUALIZANDO VALORES HDcam ---");

		int ret = setHDcam_ftpConfig();
		Log.i(LOG_TAG,"Set FTP ret:"+ret);

		ret = setHDcam_snapConfig();
		Log.i(LOG_TAG,"Set SNAP ret:"+ret);

		ret = setHDcam_pushConfig();
		Log.i(LOG_TAG,"Set PUSH ret:"+ret);

		ret = setHDcam_P2P();
		Log.i(LOG_TAG,"Set P2P ret:"+ret);

		ret = setHDcam_time();
		Log.i(LOG_TAG,"Set Time ret:"+ret);
	}

	/**
	 * Returns the OpenVideo result unchanged; myflag is passed straight through with a 3000 ms
	 * timeout.
	 */
	public int setHDcam_openVideo(int myflag) {
		return FosSdkJNI.OpenVideo(camHandler, myflag, 3000);
	}

}
