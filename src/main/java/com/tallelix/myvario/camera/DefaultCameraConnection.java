/*
 * Sends camera CGI commands as plain HTTP GET requests through one HttpClient whose connect and
 * read timeouts are fixed when the object is built. Every request carries the user and the
 * URL-encoded password in its query string. Each command method builds a URL from ip and port and
 * passes it to executeAndPrintLog, which logs the request with the password masked. Timeouts,
 * refused connections and caught IOExceptions all come back to the caller as a null response. The
 * static helpers pick the host or video-stream URL from the connection type and are used without
 * an instance.
 */
package com.tallelix.myvario.camera;

import android.util.Log;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.dbentities.Camera;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class providing basic CGI API to IP Cameras
 * 
 * Implementacion secuencial orientada al control de las camaras.
 */
public class DefaultCameraConnection
{

	private static final String LOG_TAG = "DefaultCameraConnection";
	/**
	 * Shared by every request from this instance; its timeouts cannot be changed after
	 * construction.
	 */
	private HttpClient hc;

	private String user = "";
	/**
	 * Holds the already URL-encoded form, so getPwd returns encoded text, and passing that back to
	 * setPwd encodes it twice ("a b" becomes "a+b", then "a%2Bb").
	 */
	private String endcodedPwd = "";

	/**
	 * Applied both as the connect timeout and as the socket read timeout.
	 */
	private static final int CONN_TIMEOUT = 20000; // ms
	
	/**
	 * A sentinel value for the three-argument constructor that selects CONN_TIMEOUT.
	 */
	public static final int DEFAULT_TIMEOUT = -1;

	public DefaultCameraConnection(String usr, String pwd)
	{
		this.user = usr;
		// Encoded once here so characters such as & or spaces cannot break the query string: "p&w
		// d" becomes "p%26w+d". The user name is not encoded.
		this.endcodedPwd = URLEncoder.encode(pwd);

		// Configure the HTTP/HTTPS client.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, CONN_TIMEOUT);
		hc = new DefaultHttpClient(params);
	}
	
	public DefaultCameraConnection(String usr, String pwd, int timeout)
	{
		this.user = usr;
		this.endcodedPwd = URLEncoder.encode(pwd);

		// Configure the HTTP/HTTPS client.
		HttpParams params = new BasicHttpParams();
		// Any other value, including 0 (which Apache HttpClient treats as no timeout), is used
		// unchanged for both timeouts.
		if (timeout == DEFAULT_TIMEOUT)
		{
			HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, CONN_TIMEOUT);
		}
		else
		{
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
		}
		hc = new DefaultHttpClient(params);
	}
	
	
	
	/**
	 * Devuelve la dirección a usar para conectar con la camara segun el tipo de conexión
	 */
	public static String getConnectionAddress(UDPConnection connection, Camera camera)
	{
		// REMOTE uses the connection's own address, GATEWAY_NODE_JS uses the remote public
		// address, and every other type connects to the camera's LAN IP directly.
		switch (connection.getConnectionType())
		{
			case REMOTE:
				return connection.getAddressAsString();
			case GATEWAY_NODE_JS:
			{
				return connection.getRemotePublicAddress();
			}
			default:
			{
				// Conexiones directas
				return camera.getIpAddress();
			}
		}
	}
	
	/**
	 * Crea la URL de acceso al streaming de video de la camara
	 */
	public static String getVideoStreamUrl(UDPConnection connection, Camera camera)
	{
		String videostreamUrl = "";
		
		// The choice of host follows getConnectionAddress, but the base URL comes from the
		// camera's external-URL or local-URL helpers, with the same path and credentials appended.
		switch (connection.getConnectionType())
		{
			case GATEWAY_NODE_JS:
			{
				videostreamUrl = camera.getExternalURLForCamera(connection.getRemotePublicAddress()) + "/videostream.cgi"
						+ camera.getSecurityParamsRequest();
				break;
			}
			case REMOTE:
			{
				videostreamUrl =
					camera.getExternalURLForCamera(connection.getAddressAsString()) + "/videostream.cgi"
						+ camera.getSecurityParamsRequest();
				break;
			}
			default:
			{
				videostreamUrl = camera.getCameraURL() + "/videostream.cgi" + camera.getSecurityParamsRequest();
			}
		}
	
		return videostreamUrl;
	}

	/**
	 * Envia comando get_camera_params.cgi
	 */
	public HttpResponse getCameraParamsCGI(String ip, int port)
	{
		HttpResponse resp = null;
		String httpProtocol = "http";
		String statusCgiUri = "/get_camera_params.cgi";
		String params = "?user=" + user + "&pwd=" + endcodedPwd;

		HttpGet hr = new HttpGet(httpProtocol + "://" + ip + ":" + port + statusCgiUri + params);
		try
		{
			// A null response here means the request timed out, failed to connect, or threw an
			// IOException that is logged just below.
			resp = executeAndPrintLog(hr);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "decoderControlCGI()", e);
		}
		return resp;
	}
	
	/**
	 * Envia comando get_params.cgi
	 */
	public HttpResponse getParamsCGI(String ip, int port)
	{
		HttpResponse resp = null;
		String httpProtocol = "http";
		String statusCgiUri = "/get_params.cgi";
		String params = "?user=" + user + "&pwd=" + endcodedPwd;

		HttpGet hr = new HttpGet(httpProtocol + "://" + ip + ":" + port + statusCgiUri + params);
		try
		{
			resp = executeAndPrintLog(hr);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "get_params.cgi", e);
		}
		return resp;
	}

	/**
	 * Envia comando get_status.cgi
	 */
	public HttpResponse getStatusCGI(String ip, int port)
	{
		HttpResponse resp = null;
		String httpProtocol = "http";
		String statusCgiUri = "/get_status.cgi";
		String params = "?user=" + user + "&pwd=" + endcodedPwd;

		HttpGet hr = new HttpGet(httpProtocol + "://" + ip + ":" + port + statusCgiUri + params);
		try
		{
			resp = executeAndPrintLog(hr);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "getStatusCGI()", e);
		}
		return resp;
	}

	/**
	 * Envia comando de reinicio (CGIProxy.fcgi o reboot.cgi segun el puerto)
	 */
	public HttpResponse reboot(String ip, int port)
	{
		HttpResponse resp = null;
		String httpProtocol = "http";
		String rebootCgiUri;
		String params;

		// A port strictly between 80 and 5000 selects the CGIProxy.fcgi command, which takes "usr"
		// instead of "user". For example, port 88 goes to CGIProxy, while ports 80 and 5000 go to
		// reboot.cgi.
		if (port < 5000 && port > 80)
		{
			rebootCgiUri = "/cgi-bin/CGIProxy.fcgi";
			params = "?cmd=rebootSystem&usr=" + user + "&pwd=" + endcodedPwd;
		}
		else
		{
			rebootCgiUri = "/reboot.cgi";
			params = "?user=" + user + "&pwd=" + endcodedPwd;
		}

		HttpGet hr = new HttpGet(httpProtocol + "://" + ip + ":" + port + rebootCgiUri + params);
		try
		{
			resp = executeAndPrintLog(hr);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "get_params.cgi", e);
		}
		return resp;
	}

	public HttpResponse setNetworkCGI(Camera camera, String gateway, String dns)
	{
		HttpResponse resp = null;
		String httpProtocol = "http";
		String cgiUri;

		cgiUri = "/set_network.cgi";
		String params =
				"?next_url=rebootme.htm&"
						+ "ip=" + camera.getIpAddress() + "&mask=255.255.255.0&gateway=" + gateway + "&dns=" + dns
						+ "&port=" + (Camera.BASE_PORT + camera.getLastIPField())
						+ "&user=" + user + "&pwd=" + endcodedPwd;

		HttpGet hr = new HttpGet(httpProtocol + "://" + camera.getIpAddress() + ":" + camera.getPort() + cgiUri + params);
		try
		{
			resp = executeAndPrintLog(hr);
		}
		catch (IOException e)
		{
			// The full URI contains the password, so it is masked before it reaches the log.
			Log.e(LOG_TAG, maskPwd(hr.getURI().toASCIIString()), e);
		}
		return resp;
	}
	
	/**
	 * Unlike executeAndPrintLog, this closes the response content stream to free the connection.
	 * It sets GlobalVars.movementReleased after a success or after any of the four caught
	 * exceptions. Other IOExceptions propagate without setting the flag.
	 */
	protected HttpResponse executeMovement(HttpGet hr) throws ClientProtocolException, IOException
	{
		HttpResponse responseHR = null;

		Log.i(LOG_TAG, "Enviado MOVE: " + maskPwd(String.valueOf(hr.getRequestLine())));
		try
		{
			if ((responseHR = hc.execute(hr)) != null)
			{
				Log.i(LOG_TAG, "Recibido MOVE: " + responseHR.getStatusLine().toString());
			}
			// Cerramos la conexión
			responseHR.getEntity().getContent().close();
			
			GlobalVars.movementReleased = true;
			
			return responseHR;
		}
		catch (ConnectTimeoutException e)
		{
			// Cerramos la conexión
			if (responseHR != null)
			{
				responseHR.getEntity().getContent().close();
			}
			Log.w(LOG_TAG, "Connection Timeout");
		}
		catch (SocketTimeoutException e)
		{
			// Cerramos la conexión
			if (responseHR != null)
			{
				responseHR.getEntity().getContent().close();
			}
			Log.w(LOG_TAG, "Socket Timeout");
		}
		catch (HttpHostConnectException e)
		{
			// Cerramos la conexión
			if (responseHR != null)
			{
				responseHR.getEntity().getContent().close();
			}
			Log.e(LOG_TAG, "HttpHostConnectException: " + e.getMessage());
		}
		catch (IllegalStateException e)
		{
			// Cerramos la conexión
			if (responseHR != null)
			{
				responseHR.getEntity().getContent().close();
			}
			Log.e(LOG_TAG, "IllegalStateException: " + e.getMessage());
		}
			
		// Reached only after one of the four caught exceptions, so the caller still gets the flag
		// released along with a null response.
		GlobalVars.movementReleased = true;
		
		return null;
	}

	/**
	 * Ejecuta el comando y muestra el log
	 */
	protected HttpResponse executeAndPrintLog(HttpGet hr) throws ClientProtocolException,
			IOException
	{
		HttpResponse responseHR = null;

		// get_camera_params requests are left out of the send log, but their status line is still
		// logged on receipt.
		if (!hr.getRequestLine().toString().contains("get_camera_params"))
		{
			Log.d(LOG_TAG, "Enviado: " + maskPwd(String.valueOf(hr.getRequestLine())));
		}
		try
		{
			// The four exception types below are logged and turned into a null return. Other
			// IOExceptions, such as ClientProtocolException, propagate to the CGI methods, which
			// catch and log them.
			if ((responseHR = hc.execute(hr)) != null)
			{
				Log.d(LOG_TAG, "Recibido: " + responseHR.getStatusLine().toString());
			}
			return responseHR;
		}
		catch (ConnectTimeoutException e)
		{
			Log.w(LOG_TAG, "Connection Timeout");
		}
		catch (SocketTimeoutException e)
		{
			Log.w(LOG_TAG, "Socket Timeout");
		}
		catch (HttpHostConnectException e)
		{
			Log.e(LOG_TAG, "HttpHostConnectException: " + e.getMessage());
		}
		catch (IllegalStateException e)
		{
			Log.e(LOG_TAG, "IllegalStateException: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Oculta el valor del parametro pwd antes de escribirlo en el log
	 */
	private static String maskPwd(String text)
	{
		// Replaces everything from "pwd=" up to the next & or whitespace. For example,
		// "...&pwd=ab%26c&x=1" becomes "...&pwd=***&x=1".
		return text.replaceAll("pwd=[^&\\s]*", "pwd=***");
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPwd()
	{
		return endcodedPwd;
	}

	public void setPwd(String pwd)
	{
		this.endcodedPwd = URLEncoder.encode(pwd);
	}
}
