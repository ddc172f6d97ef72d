package com.tallelix.myvario.camera;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP CGI requests to HD cameras (/cgi-bin/CGIProxy.fcgi). Each request answers with a
 * CGIreturnVal, never null: the HTTP status and body, 401 when the camera's own result says the
 * user or password is wrong, and -1 when the camera could not be reached.
 */
public class HDCameraConnection_CGI
{
	private static final String LOG_TAG = "HDCameraConnection_CGI";

	private static final int CONN_TIMEOUT = 20000; // ms

	/** Result code that CGIProxy.fcgi gives in its body for a wrong user or password. */
	private static final int CGI_RESULT_USR_PWD_ERROR = -2;

	/** Code returned when the request failed before any HTTP answer. */
	public static final int NO_CONNECTION = -1;

	private final String user;
	private final String encodedPwd;
	private final HttpClient hc;

	public HDCameraConnection_CGI(String user, String pwd)
	{
		this.user = user;
		// The password is encoded once here; a null one is sent as empty. The user is encoded on
		// each request.
		this.encodedPwd = URLEncoder.encode(pwd == null ? "" : pwd);

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, CONN_TIMEOUT);
		hc = new DefaultHttpClient(params);
	}

	/**
	 * Asks the camera to go back to its factory settings.
	 */
	public CGIreturnVal hdCameraCGI_restoreToFactoryDefaults(String ip, int port)
	{
		return sendCommand(ip, port, "restoreToFactorySetting");
	}

	private CGIreturnVal sendCommand(String ip, int port, String cmd)
	{
		HttpGet hr = new HttpGet("http://" + ip + ":" + port + "/cgi-bin/CGIProxy.fcgi?cmd=" + cmd
				+ "&usr=" + URLEncoder.encode(user) + "&pwd=" + encodedPwd);
		Log.d(LOG_TAG, "Enviado: cmd=" + cmd + " a " + ip + ":" + port);
		try
		{
			HttpResponse resp = hc.execute(hr);
			int code = resp.getStatusLine().getStatusCode();
			String body = (resp.getEntity() != null) ? EntityUtils.toString(resp.getEntity()) : "";
			Log.d(LOG_TAG, "Recibido: " + resp.getStatusLine());

			// The camera answers HTTP 200 even when the command fails: the outcome is in <result>.
			int start = body.indexOf("<result>");
			int end = body.indexOf("</result>");
			// The result code overrides the HTTP status. For example, 200 with
			// "<result>-2</result>" becomes 401, "<result>0</result>" keeps 200, and any other
			// nonzero value becomes 500. A body without <result> keeps the HTTP code.
			if (code == 200 && start >= 0 && end > start)
			{
				// A non-numeric result throws NumberFormatException, which is caught below and
				// reported as NO_CONNECTION.
				int result = Integer.parseInt(body.substring(start + "<result>".length(), end).trim());
				if (result == CGI_RESULT_USR_PWD_ERROR)
					code = 401;
				else if (result != 0)
					code = 500;
			}
			return new CGIreturnVal(code, body);
		}
		catch (IOException | RuntimeException e)
		{
			Log.e(LOG_TAG, "cmd=" + cmd, e);
			// String.valueOf turns a null message into "null", so the body is never null.
			return new CGIreturnVal(NO_CONNECTION, String.valueOf(e.getMessage()));
		}
	}
}
