/*
 * Declares the CGI request set of the older camera HTTP interface: path constants such as
 * /snapshot.cgi, and methods that each send one request and return its HttpResponse. Most methods
 * have a path constant of matching name, e.g. setWifiCGI and SET_WIFI, which is also the path
 * HDcamConnect.setWiFi builds for ports of 5000 and above.
 */
package com.tallelix.myvario.camera;

import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.CameraEmail;

import java.util.List;

import org.apache.http.HttpResponse;

public interface MessagesCGI {
	String SNAPSHOT = "/snapshot.cgi";
	int RESOLUTION_LOW = 8;
	int RESOLUTION_MEDIUM = 32;
	
	/**
	 * Returns a request string rather than a response, unlike the other request methods.
	 */
	String getSnapshotRequest();
			   
	String VIDEOSTREAM = "/videostream.cgi";
    HttpResponse getStatusCGI(); 
    HttpResponse restoreFactoryCGI();
    HttpResponse getParamsCGI();
    /**
     * Requests to GET_CAMERA_PARAMS are the ones executeAndPrintLog leaves out of its log.
     */
    HttpResponse getCameraParamsCGI();
    HttpResponse cameraControlCGI(int param, int value);
    String CAMERA_CONTROL = "/camera_control.cgi";

    HttpResponse setWifiCGI(WifiItem item);
    HttpResponse setUserCGI(String user, String password, int value);
    HttpResponse setAliasCGI(String alias);
    HttpResponse setFtpCGI(String ip, int port);
    HttpResponse setMail(String hostAddress, String pass, List<CameraEmail> emails);
    /**
     * Takes 24 positional ints in one call; nothing but their order tells them apart.
     */
    HttpResponse setAlarmCGI(int param1, int param2, int param3, int param4, int param5, int param6, int param7, int param8, int param9, int param10, int param11, int param12, int param13, int param14, int param15, int param16, int param17, int param18, int param19, int param20, int param21, int param22, int param23, int param24);
    HttpResponse setNetworkCGI(Camera camera, String ip, String netmask);
    HttpResponse getWifiScanResultCGI(int param);
    HttpResponse decoderControlCGI(int param);
    HttpResponse reboot(String uid, int numberOfTest);
        String REBOOT = "/reboot.cgi";
    HttpResponse wifiScanCGI();
    /**
     * The two P2P methods have no path constant here.
     */
    HttpResponse setP2Pport_HDCGI(String port);
    HttpResponse setP2Penable_HDCGI();

        String SET_NETWORK = "/set_network.cgi";
        String GET_PARAMS = "/get_params.cgi";
            String GET_CAMERA_PARAMS = "/get_camera_params.cgi";
        String SET_ALIAS = "/set_alias.cgi";
        String RESTORE_FACTORY = "/restore_factory.cgi";
    String GET_STATUS = "/get_status.cgi";
   	String SET_USERS = "/set_users.cgi";
    String SET_MAIL = "/set_mail.cgi";
    String SET_FTP = "/set_ftp.cgi";
    String SET_ALARM = "/set_alarm.cgi";
    String WIFI_SCAN = "/wifi_scan.cgi";
    String DECODER_CONTROL = "/decoder_control.cgi";
        String GET_WIFI_SCAN_RESULT = "/get_wifi_scan_result.cgi";
        String SET_WIFI = "/set_wifi.cgi";
}
