package com.garsario.channel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each send opens and closes its own connection, so one request can be sent more than once.
 */
final class HttpRequest {
	private final String url;
	private final String body;

	/** MIDP 2.0 gives no way to choose the bearer, so the two Wi-Fi flags change nothing. */
	HttpRequest(String url, boolean wifiRequired, boolean blockNonWifi, String body) {
		this.url = url;
		this.body = body;
	}

	/** POSTs the body as a form and returns the reply's bytes; a SecurityException passes through. */
	byte[] send() throws IOException {
		HttpConnection c = null;
		InputStream in = null;
		try {
			c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.openOutputStream();
			// The body goes out as UTF-8 bytes. The output stream is closed before the reply is
			// opened.
			out.write(body.getBytes("UTF-8"));
			out.close();
			in = c.openInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			// This reads to the end of the stream whatever the HTTP status is, so an empty reply
			// gives an empty array.
			for (int n; (n = in.read(buf)) != -1;)
				reply.write(buf, 0, n);
			return reply.toByteArray();
		} finally {
			// The stream is closed first, then the connection; both close even when the write or
			// the read throws.
			if (in != null)
				in.close();
			if (c != null)
				c.close();
		}
	}
}
