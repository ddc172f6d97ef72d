package com.tallelix.myvario.utils.dbentities;

import java.net.URLEncoder;

public class Camera extends Sensor {

	/**
	 * These defaults are public and not final, so an assignment anywhere changes them for every
	 * camera; the security query builders read DEFAULT_USER at each call.
	 */
	public static int BASE_PORT = 5000;
	public static String DEFAULT_USER = "admin";
	public static String DEFAULT_PWD = "";
	public static String DEFAULT_PWD_HD = "myvario1";
	public static final int FTP_DEFAULT_PORT = 1033;
	public static int DEFAULT_PRIV = 2;
	public static final int MIN_NUMBER_CAM_ALERT = 1;
	public static final int MAX_NUMBER_CAM_ALERT = 100;
	public static final int SCAN_TIME = 20 * 1000;
	public static final int MODE_INDOOR_DEFAULT = 1;
	public static final int MODE_OUTDOOR = 2;
	public static final int MODE_50_HZ = 0;
	public static final int MODE_60_HZ = 1;
	public static final int RESOLUTION_HIGH = 32;
	public static final int RESOLUTION_LOW = 8;
	public static final int MOTION_ALARM_ENABLED = 1;
	public static final int MOTION_ALARM_DISABLED = 0;
	public static final int CONTROL_RESOLUTION = 0;
	public static final int CONTROL_MODE = 3;
	public static final int MIN_LAPSE = 1;
	public static final int MAX_LAPSE = 100;
	
	private static final long serialVersionUID = -5397608022759883004L;
	private long id;
	private String deviceId;
	private String ipAddress;
	private int port;
	/**
	 * Indica si la cámara ha sido validada.
	 */
	private int isValidated;
	private String pwd;
	/**
	 * Firmware del sistema de la cámara
	 */
	private String systemFirmware;
	/**
	 * Versión de la web
	 */
	private String webVersion;


	public Camera(long id, String deviceId, String ipAddress, int isValidated,
			String name, String pwd, int port, int address, 
			String systemFirmware, String webVersion, Zone associatedZone){
		
		super(232, name, address, associatedZone);
		
		setId(id);
		this.deviceId = deviceId;
		this.ipAddress = ipAddress;
		this.isValidated = isValidated;
		this.pwd = pwd;
		setPort(port);
		this.systemFirmware = systemFirmware;
		this.webVersion = webVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public String getSystemFirmware() {
		return systemFirmware;
	}

	public void setSystemFirmware(String systemFirmware) {
		this.systemFirmware = systemFirmware;
	}

	public String getWebVersion() {
		return webVersion;
	}

	public void setWebVersion(String webVersion) {
		this.webVersion = webVersion;
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	
	public String getPwd() {
		return pwd;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}
	
	public void setIsValidated(int isValidated) {
		this.isValidated = isValidated;
	}
	
	public int getIsValidated() {
		return isValidated;
	}
	
	/**
	 * 
	 * @return url con formato http://IpAddress:Port
	 */
	public String getCameraURL(){
		return "http://" + ipAddress + ":" + port;
	}
	
	/**
	 * 
	 * @return url con formato http://fonIP:Port
	 */
	public String getExternalURLForCamera(String fonIp){
		return "http://" + fonIp + ":" + port;
	}
	
	/**
	 * Splits on a literal dot (the regex needs escaping) and parses the fourth field, so a last
	 * field of 17 gives 17; it returns -1 when there are not exactly four fields or the fourth is
	 * not a number.
	 */
	public int getLastIPField(){
		String [] ipFields = ipAddress.split("\\.");
		if(ipFields.length != 4)
			return -1;
		
		
		try{
			return Integer.parseInt(ipFields[3]);
		} catch(NumberFormatException nfe){
			nfe.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * 
	 * @return The 3 first fields of the IP address separated by "."
	 */
	public static String get3FirstIPFields(String ipAddress){
		String [] ipFields = ipAddress.split("\\.");
		if(ipFields.length != 4)
			return "";
		return ipFields[0] + "." + ipFields[1] + 
				"." + ipFields[2];
	}
	
	/**
	 * Starts a query string with "?"; HDcam_getSecurityParamsRequest uses "&usr=" to append to an
	 * existing query, and getSecurityParamsRequest_cam uses cam_-prefixed names. All three
	 * URL-encode the password with the platform default charset.
	 */
	public String getSecurityParamsRequest(){
		
		return "?user=" + DEFAULT_USER + "&pwd=" + URLEncoder.encode(pwd);
	}
	
	public String HDcam_getSecurityParamsRequest(){
		
		return "&usr=" + DEFAULT_USER + "&pwd=" + URLEncoder.encode(pwd);
	}
	
	public String HDcam_getOldPwd(){
		
		return URLEncoder.encode(pwd);
	}
	
	public String getSecurityParamsRequest_cam(){
		
		return "?cam_user=" + DEFAULT_USER + "&cam_pwd=" + URLEncoder.encode(pwd);
	}
	
	@Override
	public String toString(){
		return ipAddress + ":" + port;
	}
	
	/**
	 * Returns true if two Cameras have the same camera URL(IP:port)
	 */
	@Override
	public boolean equals(Object o){
		if(o instanceof Camera && ((Camera)o).getCameraURL().equals(this.getCameraURL()))
			return true;
		else
			return super.equals(o);
	}
}
