/*
 * Holds a camera's identifying and firmware fields as a plain object, without the sensor, password
 * or validation data a Camera carries; parseCamera builds one from a Camera.
 */
package com.tallelix.myvario.utils.dbentities;

public class RejectedCamera {
	
	private long id;
	private String deviceId;
	private String ipAddress;
	private int port;
	/**
	 * Firmware del sistema de la cámara
	 */
	private String systemFirmware;
	/**
	 * Versión de la web
	 */
	private String webVersion;
	
	
	public RejectedCamera (long id, String deviceId, String ipAddress, int port, 
			String systemFirmware, String webVersion){
		
		setId(id);
		this.deviceId = deviceId;
		this.ipAddress = ipAddress;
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

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}
	
	public static RejectedCamera parseCamera(Camera cam){
		
		// Copies id, device id, IP address, port, system firmware and web version; name, zone,
		// password and validation state are dropped, so the result carries too little to rebuild
		// the Camera.
		return new RejectedCamera(cam.getId(), cam.getDeviceId(), cam.getIpAddress(), cam.getPort(),
				cam.getSystemFirmware(), cam.getWebVersion());
	}
}
