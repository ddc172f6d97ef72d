package com.tallelix.myvario.camera;

import android.util.Log;

import com.tallelix.myvario.R;
import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.CameraEmail;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;

/**
 * La clase <code>CameraConnection</code> gestiona la conexión y comunicación
 * con las cámaras IP.
 */
public class CameraConnection extends DefaultCameraConnection implements MessagesCGI {

    /**
     * TAG
     */
    private static final String LOG_TAG = "CameraConnection";

    /**
     * La cámara asociada a la conexión.
     */
    private Camera camera;

    /**
     * Ip externa, si se trata de una conexión externa con ip fija.
     */
    private String externalIP;

    /**
     * La conexión actula se establece con ip externa o fija.
     */
    private boolean isExternalConnectivity;

    /**
     * Construye un nuevo objeto que comunicatará con una cámara. Este objeto
     * utilizará los valores por defecto del cliente HTTP utilizado en la
     * conexión. Interesante para conexiones locales. <b>La ip de la cámara se
     * obtiene de la red automáticamente.</b>
     *
     * @param camera La cámara que se quiere controlar.
     */
    public CameraConnection(Camera camera) {
        super(Camera.DEFAULT_USER, camera.getPwd());
        this.camera = camera;
    }

    /**
     * Construye un nuevo objeto que comunicatará con una cámara. Este objeto
     * establecerá el timeout indicado en la conexión HTTP. Interesante para
     * conexiones locales. <b>La ip de la cámara se obtiene de la red
     * automáticamente.</b>
     *
     * @param camera La cámara que se quiere controlar.
     * @param timeout El timeout usado para conexiones HTTP.
     */
    public CameraConnection(Camera camera, int timeout) {
        super(Camera.DEFAULT_USER, camera.getPwd(), timeout);
        this.camera = camera;
    }

    /**
     * Construye un nuevo objeto que comunicatará con una cámara. Este objeto
     * utilizará los valores por defecto del cliente HTTP utilizado en la
     * conexión. Interesante para conexiones remotas. <b>La ip de la cámara se
     * establece manualmente.</b>
     *
     * @param camera La cámara que se quiere controlar.
     * @param externalIP La ip de la cámara.
     */
    public CameraConnection(Camera camera, String externalIP) {
        super(Camera.DEFAULT_USER, camera.getPwd());
        this.camera = camera;
        // This check runs after the super call, which has already read camera.getPwd(). A null
        // camera therefore fails there first.
        if (externalIP == null) {
            throw new NullPointerException("La ip externa indicada es null");
        }
        this.externalIP = externalIP;
        // Only these constructors set the flag. Local connections keep the default false and build
        // URLs from camera.getCameraURL().
        this.isExternalConnectivity = true;
    }

    /**
     * Construye un nuevo objeto que comunicatará con una cámara. Este objeto
     * establecerá el timeout indicado en la conexión HTTP. Interesante para
     * conexiones remotas. <b>La ip de la cámara se establece manualmente.</b>
     *
     * @param camera La cámara que se quiere controlar.
     * @param externalIP La ip de la cámara.
     * @param timeout El timeout usado para conexiones HTTP.
     */
    public CameraConnection(Camera camera, String externalIP, int timeout) {
        super(Camera.DEFAULT_USER, camera.getPwd(), timeout);
        this.camera = camera;
        if (externalIP == null) {
            throw new NullPointerException("La ip externa indicada es null");
        }
        this.externalIP = externalIP;
        this.isExternalConnectivity = true;
    }

    /**
     * Devuelve una <code>CameraConnection</code> creada de forma automática en
     * función de cómo esté realizada la conexión a través de
     * <code>udpConnection</code>.
     *
     * @param camera La cámara que se debe controlar.
     * @param udpConnection El objeto <code>UDPConnection</code> que ha obtenido
     * (ya) la cámara.
     * @return Un <code>CameraConnection</code> con el tipo de conexión
     * establecido.
     * @throws UnknownHostException Si no ha sido posible obtener la dirección a
     * la cámara.
     */
    public static CameraConnection createConnection(Camera camera, UDPConnection udpConnection) throws UnknownHostException {
        String cameraAddress = getConnectionAddress(udpConnection, camera);
        if (cameraAddress == null) {
            throw new UnknownHostException("imposible averiguar la direcci\u00f3nn de acceso adecuada");
        }
        // GATEWAY_NODE_JS and REMOTE connections use the resolved address as a fixed external IP.
        // Every other type falls back to the local constructor and does not use the address. The
        // null check above still runs first, so a local connection also fails when no address can
        // be resolved.
        switch (udpConnection.getConnectionType()) {
            case GATEWAY_NODE_JS:
            case REMOTE:
                return new CameraConnection(camera, cameraAddress);
        }
        return new CameraConnection(camera);
    }

    /**
     * Devuelve una <code>CameraConnection</code> creada de forma automática en
     * función de cómo esté realizada la conexión a través de
     * <code>udpConnection</code>.
     *
     * @param camera La cámara que se debe controlar.
     * @param udpConnection El objeto <code>UDPConnection</code> que ha obtenido
     * (ya) la cámara.
     * @param timeout El timeout que usará el objeto <code>CameraConnection</code>
     * en las peticiones HTTP.
     * @return Un <code>CameraConnection</code> con el tipo de conexión
     * establecido.
     * @throws UnknownHostException Si no ha sido posible obtener la dirección a
     * la cámara.
     */
    public static CameraConnection createConnection(Camera camera, UDPConnection udpConnection, int timeout) throws UnknownHostException {
        String cameraIP = getConnectionAddress(udpConnection, camera);
        if (cameraIP == null) {
            throw new UnknownHostException("imposible averiguar la direcci\u00f3nn de acceso adecuada");
        }
        // This has the same rules as the overload without a timeout: the address must be non-null
        // for any connection type, and it is used only for GATEWAY_NODE_JS and REMOTE.
        switch (udpConnection.getConnectionType()) {
            case GATEWAY_NODE_JS:
            case REMOTE:
                return new CameraConnection(camera, cameraIP, timeout);
        }
        return new CameraConnection(camera, timeout);
    }

    @Override
    public HttpResponse cameraControlCGI(int param, int value) {
        String req = "/camera_control.cgi" + camera.getSecurityParamsRequest()
                + "&param=" + param + "&value=" + value;

        HttpGet httpget = getRequest(req);

        // Every request method returns null when execution throws IOException. Callers must handle
        // null, for example through errorOf.
        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "cameraControlCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse decoderControlCGI(int mov) {
        // The credentials come from this connection's user and password, not from the camera's
        // security parameters.
        String req = "/decoder_control.cgi?user=" + getUser()
                + "&pwd=" + getPwd()
                + "&command=" + mov;
        HttpGet httpget = getRequest(req);
        // The flag is cleared before the request is sent, so it stays false even when execution
        // throws.
        GlobalVars.movementReleased = false;
        HttpResponse response = null;
        try {
            response = executeMovement(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "decoderControlCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse getCameraParamsCGI() {
        String req = "/get_camera_params.cgi"+ camera.getSecurityParamsRequest();

        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "decoderControlCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse getParamsCGI() {
        String req = "/get_params.cgi" + camera.getSecurityParamsRequest();

        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "get_params.cgi", ex);
        }
        return response;
    }

    @Override
    public HttpResponse getStatusCGI() {
        String req;
        // A port below 5000 selects the HD camera command set through CGIProxy.fcgi. Any other
        // port uses the older per-script .cgi requests. The same test picks the command set in
        // every method that supports both.
        if (camera.getPort() < 5000)// HDcam
        {
            req = "/cgi-bin/CGIProxy.fcgi?cmd=getDevState" + camera.HDcam_getSecurityParamsRequest();
        } else {
            req = "/get_status.cgi" + camera.getSecurityParamsRequest();
        }

        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "getStatusCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse getWifiScanResultCGI(int original_startNo) {
        String req;
        if (camera.getPort() < 5000)// HDcam
        {
            req = "/cgi-bin/CGIProxy.fcgi?cmd=getWifiList&startNo="+original_startNo+camera.HDcam_getSecurityParamsRequest();
            Log.d(LOG_TAG, "__SCAN__: HDcam");
        } else {
            req = "/get_wifi_scan_result.cgi" + camera.getSecurityParamsRequest();
            Log.d(LOG_TAG, "__SCAN__: MJPEGcam");
        }
        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "getWifiScanResultCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse restoreFactoryCGI() {
        String req = "/restore_factory.cgi" + camera.getSecurityParamsRequest();

        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "restoreFactoryCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse setAlarmCGI(
            int motion_armed, int motion_sensitivity, int schedule_enable, int schedule_sun_0, int schedule_sun_1, int schedule_sun_2, int schedule_mon_0, int schedule_mon_1, int schedule_mon_2, int schedule_tue_0, int schedule_tue_1, int schedule_tue_2, int schedule_wed_0, int schedule_wed_1, int schedule_wed_2, int schedule_thu_0, int schedule_thu_1, int schedule_thu_2, int schedule_fri_0, int schedule_fri_1, int schedule_fri_2, int schedule_sat_0, int schedule_sat_1, int schedule_sat_2) {
        // Apart from the arguments, this always sends input_armed=1, motion_compensation=0, mail=1
        // and fixed I/O settings, which replace the camera's current values.
        String req = "/set_alarm.cgi" + camera.getSecurityParamsRequest()
                + "&motion_armed=" + motion_armed
                + "&input_armed=1"
                + "&motion_sensitivity=" + motion_sensitivity
                + "&motion_compensation=0"
                + "&iolinkage=0&mail=1&upload_interval=1&ioin_level=1&ioout_level=1"
                + "&schedule_enable=" + schedule_enable
                + "&schedule_sun_0=" + schedule_sun_0 + "&schedule_sun_1=" + schedule_sun_1 + "&schedule_sun_2=" + schedule_sun_2
                + "&schedule_mon_0=" + schedule_mon_0 + "&schedule_mon_1=" + schedule_mon_1 + "&schedule_mon_2=" + schedule_mon_2
                + "&schedule_tue_0=" + schedule_tue_0 + "&schedule_tue_1=" + schedule_tue_1 + "&schedule_tue_2=" + schedule_tue_2
                + "&schedule_wed_0=" + schedule_wed_0 + "&schedule_wed_1=" + schedule_wed_1 + "&schedule_wed_2=" + schedule_wed_2
                + "&schedule_thu_0=" + schedule_thu_0 + "&schedule_thu_1=" + schedule_thu_1 + "&schedule_thu_2=" + schedule_thu_2
                + "&schedule_fri_0=" + schedule_fri_0 + "&schedule_fri_1=" + schedule_fri_1 + "&schedule_fri_2=" + schedule_fri_2
                + "&schedule_sat_0=" + schedule_sat_0 + "&schedule_sat_1=" + schedule_sat_1 + "&schedule_sat_2=" + schedule_sat_2;

        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "setAlarmCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse setAliasCGI(String alias) {
        // The alias is URL-encoded, so spaces or '&' cannot split the query.
        String enc_alias = URLEncoder.encode(alias);
        String req;
        if (camera.getPort() < 5000)// HDcam
        {
            req = "/cgi-bin/CGIProxy.fcgi?cmd=setDevName&devName=" + enc_alias + camera.HDcam_getSecurityParamsRequest();
        } else {
            req = "/set_alias.cgi" + camera.getSecurityParamsRequest()
                    + "&alias=" + enc_alias;
        }
        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "setAliasCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse setP2Pport_HDCGI(String fixedPort) {
        String respuesta = "/cgi-bin/CGIProxy.fcgi?cmd=setP2PPort&port=" + URLEncoder.encode(fixedPort) + camera.HDcam_getSecurityParamsRequest();
        HttpGet httpget = getRequest(respuesta);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "setP2Pport_HDCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse setP2Penable_HDCGI() {
        String respuesta = "/cgi-bin/CGIProxy.fcgi?cmd=setP2PEnable&enable=1" + camera.HDcam_getSecurityParamsRequest();

        HttpGet httpget = getRequest(respuesta);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "setP2Penable_HDCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse setFtpCGI(String normalString, int port) {
        // normalString is inserted without encoding. A Basic Authorization header with the
        // connection credentials is sent along with the query parameters.
        String req = "/set_ftp.cgi" + camera.getSecurityParamsRequest_cam() + "&user=adminftp&pwd=&svr=" + normalString + "&port=" + port + "&mode=0&dir=&upload_interval=0";
        HttpGet httpget = getRequest(req);
        Header h = BasicScheme.authenticate(new UsernamePasswordCredentials(getUser(), getPwd()), "UTF-8", false);
        httpget.addHeader(h);
        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "setFtpCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse setMail(String username, String pwd, List<CameraEmail> emails) {
        String email1 = "";
        String email2 = "";
        String email3 = "";
        String email4 = "";

        // Only '@' is escaped in the sender and receivers, while the password is fully
        // URL-encoded. username, pwd and emails must be non-null.
        String sendero = username.replaceAll("@", "%40");
        String passw = URLEncoder.encode(pwd);

        // At most the first four addresses are used, and any extra entries are ignored. Empty
        // slots are sent as empty receivers.
        if (emails.size() > 0) {
            email1 = emails.get(0).getEmail().replaceAll("@", "%40");
            if (emails.size() > 1) {
                email2 = emails.get(1).getEmail().replaceAll("@", "%40");
                if (emails.size() > 2) {
                    email3 = emails.get(2).getEmail().replaceAll("@", "%40");
                    if (emails.size() > 3) {
                        email4 = emails.get(3).getEmail().replaceAll("@", "%40");
                    }
                }
            }
        }
        String req = "/set_mail.cgi" + camera.getSecurityParamsRequest_cam()
                + "&sender=" + sendero
                + "&receiver1=" + email1
                + "&receiver2=" + email2
                + "&receiver3=" + email3
                + "&receiver4=" + email4
                + "&svr=smtp.gmail.com&port=465&mail_inet_ip=0&user=" + sendero + "&pwd=" + passw + "&tls=1";
        HttpResponse response = null;
        try {
            HttpGet httpget = getRequest(req);

            Header h = BasicScheme.authenticate(new UsernamePasswordCredentials(getUser(), getPwd()), "UTF-8", false);
            httpget.addHeader(h);
            Log.d(LOG_TAG, httpget.getRequestLine().getMethod());
            response = executeAndPrintLog(httpget);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "setMail()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse setUserCGI(String user, String pwd, int privilegios) {
        String nuevo = URLEncoder.encode(pwd);
        String req;
        if (camera.getPort() < 5000)// HDcam
        {
            // The HD path only changes the admin password, using the camera's old password. It
            // ignores user and privilegios.
            req = "/cgi-bin/CGIProxy.fcgi?cmd=changePassword&usrName=admin&oldPwd=" + camera.HDcam_getOldPwd() + "&newPwd=" + nuevo + camera.HDcam_getSecurityParamsRequest();
        } else {
            // The older path writes user slot 1 and clears slots 2 to 8, so any other users on the
            // camera are removed. user is sent without encoding.
            req = "/set_users.cgi" + camera.getSecurityParamsRequest()
                    + "&user1=" + user + "&pwd1=" + nuevo + "&pri1=" + privilegios + "&user2=&pwd2=&pri2=0"
                    + "&user3=&pwd3=&pri3=0&user4=&pwd4=&pri4=0&user5=&pwd5=&pri5=0"
                    + "&user6=&pwd6=&pri6=0&user7=&pwd7=&pri7=0&user8=&pwd8=&pri8=0";
        }
        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "setUserCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse setWifiCGI(WifiItem wifi) {
        String psk = URLEncoder.encode(wifi.getWpa_psk());
        String ssid = URLEncoder.encode(wifi.getSsid());
        String req;
        if (camera.getPort() < 5000)// HDcam
        {
            // The HD path always enables Wi-Fi with fixed network and key settings. From wifi it
            // uses only ssid, psk and the encryption type.
            req = "/cgi-bin/CGIProxy.fcgi?cmd=setWifiSetting&isEnable=1"
                    + "&isUseWifi=1"
                    + "&ssid=" + ssid
                    + "&netType=0"
                    + "&encryptType=" + wifi.getEncrypt()
                    + "&psk=" + psk
                    + "&authMode=0&keyFormat=0&defaultKey=1&key1=&key2=&key3=&key4="
                    + "&key1Len=64&key2Len=64&key3Len=64&key4Len=64"
                    + camera.HDcam_getSecurityParamsRequest();
        } else {
            req = "/set_wifi.cgi" + camera.getSecurityParamsRequest()
                    + "&channel=" + wifi.getChannel()
                    + "&mode=" + wifi.getMode()
                    + "&enable=" + wifi.getEnable()
                    + "&ssid=" + ssid
                    + "&encrypt=" + wifi.getEncrypt()
                    + "&authtype=" + wifi.getAuthType()
                    + "&keyformat=" + wifi.getKeyFormat()
                    + "&defkey=" + wifi.getDefKey()
                    + "&key1=&key2=&key3=&key4=&key1_bits=0&key2_bits=0&key3_bits=0&key4_bits=0&wpa_psk=" + psk;
        }

        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "setWifiCGI()", ex);
        }
        return response;
    }

    @Override
    public HttpResponse wifiScanCGI() {

        String req;
        if (camera.getPort() < 5000)// HDcam
        {
            req = "/cgi-bin/CGIProxy.fcgi?cmd=refreshWifiList" + camera.HDcam_getSecurityParamsRequest();
            Log.d(LOG_TAG, "__SCAN__: [init] HDcam");
        } else {
            req = "/wifi_scan.cgi" + camera.getSecurityParamsRequest();
            Log.d(LOG_TAG, "__SCAN__: [init] MJPEGcam");
        }
        HttpGet httpget = getRequest(req);

        HttpResponse response = null;
        try {
            response = executeAndPrintLog(httpget);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "wifiScanCGI()_SCAN_____", ex);
        }
        return response;
    }

    /**
     * Modifica la cámara que debe controlar este objeto.
     *
     * @param camera La nueva cámara que se debe controlar.
     */
    public void setCamera(Camera camera) {
        // The camera is assigned before setPwd, because setPwd writes through to this.camera. The
        // user is always reset to the default user.
        this.camera = camera;
        this.setPwd(camera.getPwd());
        this.setUser(Camera.DEFAULT_USER);
    }

    /**
     * Devuelve la cámara que se esta controlando en este objeto.
     *
     * @return Un objeto <code>Camera</code> con la cámara que se esta
     * controlando en este objeto.
     */
    public Camera getCamera() {
        return camera;
    }

    @Override
    public void setPwd(String pwd) {
        // The password is stored both in the camera and in the connection credentials, so later
        // requests and camera data stay in sync.
        camera.setPwd(pwd);
        super.setPwd(pwd);
    }

    /**
     * Obtiene un <code> HttpGet</code> con la dirección a la que se tiene que
     * hacer la petición. La URL a obtener se indica en <code>fileName</code> que
     * es el nombre del cgi, etc.
     *
     * @param fileName El nombre del cgi o script a consultar.
     * @return Un objeto <code> HttpGet</code> con la dirección a la que se tiene
     * que hacer la petición.
     */
    public HttpGet getRequest(String fileName) {
        // Only the constructors that take an external IP set this flag. fileName is appended as
        // is, so it must start with '/'.
        if (isExternalConnectivity) {
            return new HttpGet(camera.getExternalURLForCamera(externalIP)
                    + fileName);
        } else {
            return new HttpGet(camera.getCameraURL()
                    + fileName);
        }
    }

    @Override
    public String getSnapshotRequest() {
        // This always uses the older snapshot.cgi script and its security parameters, whatever the
        // port. It returns the URL text instead of a request.
        if (isExternalConnectivity) {
            return camera.getExternalURLForCamera(externalIP)
                    + "/snapshot.cgi" + camera.getSecurityParamsRequest();
        } else {
            return camera.getCameraURL()
                    + "/snapshot.cgi" + camera.getSecurityParamsRequest();
        }
    }

    /**
     * Obtiene la lista de valores enteros de los items de programación de la
     * consulta HTTP.
     *
     * @param datos datos HTTP para extraer los items (y contienen los items de
     * programación) "var alarm_schedule_sun_0=4490752; var
     * alarm_schedule_sun_1=4490752; var alarm_schedule_sun_2=0; var
     * alarm_schedule_mon_0=4490752; var alarm_schedule_mon_1=4490752; var
     * alarm_schedule_mon_2=0; var alarm_schedule_tue_0=4490752; var
     * alarm_schedule_tue_1=4490752; var alarm_schedule_tue_2=0; var
     * alarm_schedule_wed_0=4490752; var alarm_schedule_wed_1=4490752; var
     * alarm_schedule_wed_2=0; var alarm_schedule_thu_0=4490752; var
     * alarm_schedule_thu_1=4490752; var alarm_schedule_thu_2=0; var
     * alarm_schedule_fri_0=4490752; var alarm_schedule_fri_1=4490752; var
     * alarm_schedule_fri_2=0; var alarm_schedule_sat_0=4490752; var
     * alarm_schedule_sat_1=4490752; var alarm_schedule_sat_2=0"
     * @return La lista con los 21 valores de programación, de domingo a sábado.
     */
    public static List<Long> getProgramFromHttpResponse(String datos) {
        // Values are added Sunday to Saturday, with slots 0, 1 and 2 for each day. That is 21
        // entries in the same order as the schedule parameters of setAlarmCGI, so the list can be
        // passed back to it index by index.
        List<Long> lista = new ArrayList<Long>();

        // The offset 21 is the length of "alarm_schedule_sun_0=", so the substring starts at the
        // value. Every key below has the same length, and each value must end with ';'. If a key
        // is missing, indexOf gives -1 and parsing starts at offset 20 of the text, so it reads
        // the wrong digits or throws NumberFormatException.
        String subCadena = datos.substring(datos.indexOf("alarm_schedule_sun_0=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_sun_1=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_sun_2=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));

        subCadena = datos.substring(datos.indexOf("alarm_schedule_mon_0=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_mon_1=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_mon_2=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));

        subCadena = datos.substring(datos.indexOf("alarm_schedule_tue_0=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_tue_1=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_tue_2=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));

        subCadena = datos.substring(datos.indexOf("alarm_schedule_wed_0=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_wed_1=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_wed_2=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));

        subCadena = datos.substring(datos.indexOf("alarm_schedule_thu_0=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_thu_1=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_thu_2=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));

        subCadena = datos.substring(datos.indexOf("alarm_schedule_fri_0=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_fri_1=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_fri_2=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));

        subCadena = datos.substring(datos.indexOf("alarm_schedule_sat_0=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_sat_1=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));
        subCadena = datos.substring(datos.indexOf("alarm_schedule_sat_2=") + 21);
        lista.add(Long.parseLong(subCadena.substring(0, subCadena.indexOf(";"))));

        return lista;
    }

    /**
     * Obtiene el estado del módulo de programación de una respuesta HTTP.
     *
     * @param datosRespuesta Datos HTTP para extraer el estado del alarmScheduler.
     *                       Ejemplo: "var alarm_schedule_enable=1;"
     */
    public static int getAlarmScheduleStatusFromHttpResponse(String datosRespuesta) {
        // The offset 22 is the length of "alarm_schedule_enable=". The value runs up to the next
        // ';'.
        String subCadena = datosRespuesta.substring(datosRespuesta.indexOf("alarm_schedule_enable=") + 22);
        return Integer.parseInt(subCadena.substring(0, subCadena.indexOf(";")));
    }

    /**
     * Obtiene el estado de la alarma de una respuesta HTTP.
     *
     * @param data datos HTTP para extraer el estado de la alarma. Ejemplo: "var
     * alarm_motion_armed=0;"
     * @return 1 si la alarma está "armed" o "0" en caso contrario.
     */
    public static int getMotionAlarmStatusFromHttpResponse(String data) {
        // "alarm_motion_armed" has 18 characters, and the +19 also skips the '='.
        String subCadena = data.substring(data.indexOf("alarm_motion_armed") + 19);//var alarm_motion_armed=
        return Integer.parseInt(subCadena.substring(0, subCadena.indexOf(";")));
    }

    public static int getMotionSensitivityFromHttpResponse(String data) {
        // This matches the first "motion_sensitivity=", including one that is part of a longer
        // key. The value runs up to the next ';'.
        String subCadena = data.substring(data.indexOf("motion_sensitivity=") + ("motion_sensitivity=").length());
        return Integer.parseInt(subCadena.substring(0, subCadena.indexOf(";")));
    }

    public static String getDeviceIdFromHttpResponse(String data) {
        // The +4 skips "id='". This matches the first "id" anywhere in data, so the text before
        // the id entry must not contain those letters. The value must end with "';".
        String subCadena = data.substring(data.indexOf("id") + 4); //var id='
        return subCadena.substring(0, subCadena.indexOf("';"));
    }

    public static String getAliasFromHttpResponse(String data) {
        // The +7 skips "alias='". The value must end with "';".
        String subCadena = data.substring(data.indexOf("alias") + 7); //var alias='
        return subCadena.substring(0, subCadena.indexOf("';"));
    }

    public static String getFirmwareFromHttpResponse(String data) {
        // The +9 skips "sys_ver='". The value must end with "';".
        String subCadena = data.substring(data.indexOf("sys_ver") + 9); //var sys_ver='
        return subCadena.substring(0, subCadena.indexOf("';"));
    }

    public static String getWebUIVersFromHttpResponse(String data) {
        // The +9 skips "app_ver='". The value must end with "';".
        String subCadena = data.substring(data.indexOf("app_ver") + 9); //var app_ver='
        return subCadena.substring(0, subCadena.indexOf("';"));
    }

    /**
     * Determina si esta conexión con la cámara es una conexión mediante ip
     * externa o no. Cuando esta conexión se crea con una ip externa devolverá
     * <code>true</code>.
     *
     * @return <code>true</code> si se trata de una conexión externa o <code>false</code>
     * en caso contrario.
     */
    public boolean isExternalConnectivity() {
        return isExternalConnectivity;
    }

    /** The text of a reply's body, "" when it can't be read. */
    static String bodyOf(HttpResponse resp) {
        try {
            // resp must be non-null. An answer with no entity, or one whose body cannot be read,
            // gives "".
            return (resp.getEntity() == null) ? "" : EntityUtils.toString(resp.getEntity());
        } catch (IOException e) {
            return "";
        }
    }

    /** String id of the error for a failed answer: no answer or a status other than 200. */
    static int errorOf(HttpResponse resp) {
        // No answer at all maps to the no-connection message. 401 maps to the password message.
        // Any other status, including 200, maps to the generic camera message, so call this only
        // for a failed answer.
        if (resp == null)
            return R.string.cam_error_no_connection;
        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
            return R.string.cam_error_password;
        return R.string.cam_error_camera;
    }
}
