package com.tallelix.myvario.camera;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One access point found by a camera's Wi-Fi scan, with the settings that setWifiCGI sends to
 * join it. The int fields are the codes of the camera's set_wifi.cgi parameters:
 * encrypt 0 none, 1 WEP, 2-5 WPA/WPA2-PSK (HD cameras: 0 open, 1 WEP, 2 WPA, 3 WPA2, 4 WPA/WPA2);
 * mode 0 infrastructure, 1 ad hoc; enable 1 to use Wi-Fi.
 */
public class WifiItem {

	public static final int ENCRYPT_NONE = 0;

	private String ssid;
	/**
	 * Stays as set by setWpa_psk; WifiSelectionList sets it only for networks where isEncrypted()
	 * is true.
	 */
	private String wpa_psk = "";
	private int encrypt;
	private int channel;
	private int mode;
	private int enable = 1;
	private int authType = 0;
	private int keyFormat = 0;
	private int defKey = 1;

	public WifiItem(String ssid, int encrypt) {
		this.ssid = ssid;
		this.encrypt = encrypt;
	}

	public String getSsid() {
		return ssid;
	}

	public String getWpa_psk() {
		return wpa_psk;
	}

	public void setWpa_psk(String wpa_psk) {
		this.wpa_psk = wpa_psk;
	}

	public int getEncrypt() {
		return encrypt;
	}

	public int getChannel() {
		return channel;
	}

	public int getMode() {
		return mode;
	}

	public int getEnable() {
		return enable;
	}

	public int getAuthType() {
		return authType;
	}

	public int getKeyFormat() {
		return keyFormat;
	}

	public int getDefKey() {
		return defKey;
	}

	public boolean isEncrypted() {
		return encrypt != ENCRYPT_NONE;
	}

	/**
	 * Reads the access points of a get_wifi_scan_result.cgi body (MJPEG cameras:
	 * "var ap_number=N;" and per index "ap_ssid[i]='...';", "ap_mode[i]=m;",
	 * "ap_security[i]=s;", optionally "ap_channel[i]=c;").
	 */
	public static List<WifiItem> parseScanResult(String body) {
		List<WifiItem> items = new ArrayList<WifiItem>();
		// A missing or unreadable ap_number counts as 0, so the result is an empty list.
		int number = parseInt(value(body, "ap_number="), 0);
		for (int i = 0; i < number; i++) {
			// The closing "]" in each key keeps "ap_ssid[1]=" from matching the start of
			// "ap_ssid[10]=".
			String ssid = value(body, "ap_ssid[" + i + "]=");
			// Entries without an SSID are dropped, so the list can be shorter than ap_number.
			if (ssid == null || ssid.length() == 0) {
				continue;
			}
			WifiItem item = new WifiItem(ssid, parseInt(value(body, "ap_security[" + i + "]="), ENCRYPT_NONE));
			item.mode = parseInt(value(body, "ap_mode[" + i + "]="), 0);
			item.channel = parseInt(value(body, "ap_channel[" + i + "]="), 0);
			items.add(item);
		}
		return items;
	}

	/**
	 * Reads the access points of a CGIProxy getWifiList answer (HD cameras: "<apN>" elements
	 * holding ssid+mac+quality+isEncrypt+encryptType) into items.
	 *
	 * @return the number of "<apN>" elements found, empty ones included.
	 */
	public static int parseHDWifiList(String body, List<WifiItem> items) {
		int found = 0;
		// Indexes are read in order from 0, and the first index with no complete element ends the
		// list.
		for (int i = 0; ; i++) {
			String open = "<ap" + i + ">";
			int start = body.indexOf(open);
			// end < start also stops on a closing tag that comes before its opening tag.
			int end = body.indexOf("</ap" + i + ">");
			if (start < 0 || end < start) {
				return found;
			}
			// Counted before the field check, so the caller's paging sees every element on the
			// page, dropped ones included.
			found++;
			String[] fields = body.substring(start + open.length(), end).split("\\+");
			if (fields.length < 5 || fields[0].length() == 0) {
				continue;
			}
			// The encryption code is the last field. The split on '+' comes before URL-decoding,
			// so an encoded '+' in the SSID survives.
			WifiItem item = new WifiItem(decode(fields[0]), parseInt(fields[fields.length - 1], ENCRYPT_NONE));
			items.add(item);
		}
	}

	/** Value after key up to ';', without quotes, or null. */
	private static String value(String body, String key) {
		int index = body.indexOf(key);
		if (index < 0) {
			return null;
		}
		int start = index + key.length();
		// With no ';', the value runs to the end of the body.
		int end = body.indexOf(';', start);
		if (end < 0) {
			end = body.length();
		}
		String v = body.substring(start, end).trim();
		// Quotes are removed only when the value has one at each end; a lone "'" is kept.
		if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
			v = v.substring(1, v.length() - 1);
		}
		return v;
	}

	private static int parseInt(String s, int def) {
		try {
			return (s == null) ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Text that cannot be decoded, such as a bad % escape, is kept as received.
	 */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
