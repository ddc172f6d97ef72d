package com.tallelix.myvario.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the JPEG frames of an MJPEG stream (multipart/x-mixed-replace, as sent by
 * /videostream.cgi). Each part is found by its JPEG start marker; its length comes from the part's
 * Content-Length header, or, without one, from the JPEG end marker.
 */
public class MjpegInputStream extends DataInputStream {

	private static final String LOG_TAG = "MjpegInputStream";

	private static final int CONN_TIMEOUT = 10000; // ms
	private static final int READ_TIMEOUT = 10000; // ms
	/** Longest part header kept while looking for the start of a JPEG. */
	private static final int MAX_HEADER_LENGTH = 4096;
	/** Largest frame accepted. */
	private static final int MAX_FRAME_LENGTH = 8 * 1024 * 1024;

	private final String url;

	public MjpegInputStream(InputStream in, String url) {
		// The large buffer keeps the byte-by-byte read() calls of the marker scans off the socket.
		super(new BufferedInputStream(in, 64 * 1024));
		this.url = url;
	}

	/**
	 * Opens the stream at url (the camera's /videostream.cgi with its user and pwd parameters).
	 * Blocks on the network, so it must not run on the UI thread.
	 *
	 * @throws IOException if the camera cannot be reached or does not answer 200.
	 */
	public static MjpegInputStream read(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONN_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		// This sends the request, so both timeouts apply from here on.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("videostream: HTTP " + code);
		}
		Log.d(LOG_TAG, "Stream abierto: " + conn.getContentType());
		return new MjpegInputStream(conn.getInputStream(), url);
	}

	/** The address this stream was opened from, to open it again. */
	public String getUrl() {
		return url;
	}

	/**
	 * Reads the next frame of the stream and decodes it.
	 *
	 * @return the frame, or null if its bytes are not a JPEG that decodes.
	 * @throws EOFException at the end of the stream.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		byte[] jpeg = readJpeg();
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/** Returns the bytes of the next JPEG, from its SOI marker to its EOI marker. */
	private byte[] readJpeg() throws IOException {
		// Part boundary and headers up to the SOI marker (FF D8).
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int prev = -1;
		while (true) {
			int b = read();
			if (b < 0) {
				throw new EOFException("fin del stream MJPEG");
			}
			if (prev == 0xFF && b == 0xD8) {
				break;
			}
			// The previous byte is written, so the FF of the SOI marker never reaches the header.
			// Bytes beyond 4096 are dropped, and a Content-Length past that point is missed.
			if (prev >= 0 && header.size() < MAX_HEADER_LENGTH) {
				header.write(prev);
			}
			prev = b;
		}

		// ISO-8859-1 maps every byte to one char, so no header byte fails to decode.
		int length = parseContentLength(header.toString("ISO-8859-1"));
		// Content-Length counts the whole JPEG, including the two SOI bytes already read. A length
		// of 5000 reads 4998 more bytes. Anything under 4 (SOI plus EOI) or over MAX_FRAME_LENGTH
		// falls back to the marker scan.
		if (length >= 4 && length <= MAX_FRAME_LENGTH) {
			byte[] frame = new byte[length];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xD8;
			// Throws EOFException if the stream ends in the middle of a frame.
			readFully(frame, 2, length - 2);
			return frame;
		}

		// No usable length: read up to the EOI marker (FF D9).
		ByteArrayOutputStream frame = new ByteArrayOutputStream(64 * 1024);
		frame.write(0xFF);
		frame.write(0xD8);
		prev = -1;
		while (true) {
			int b = read();
			if (b < 0) {
				throw new EOFException("fin del stream MJPEG");
			}
			frame.write(b);
			if (prev == 0xFF && b == 0xD9) {
				return frame.toByteArray();
			}
			// Without this limit a stream that never sends FF D9 would grow the buffer without
			// end.
			if (frame.size() > MAX_FRAME_LENGTH) {
				throw new IOException("frame MJPEG demasiado grande");
			}
			prev = b;
		}
	}

	/** Content-Length of the last part header in text, or -1. */
	private static int parseContentLength(String text) {
		// lastIndexOf picks the latest header when skipped parts left several in the buffer.
		// toLowerCase matches any capitalisation.
		int index = text.toLowerCase().lastIndexOf("content-length:");
		if (index < 0) {
			return -1;
		}
		int start = index + "content-length:".length();
		int end = start;
		while (end < text.length() && text.charAt(end) != '\r' && text.charAt(end) != '\n') {
			end++;
		}
		try {
			return Integer.parseInt(text.substring(start, end).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
