package com.selrorex.triccyx.relay.DB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request to the cloud REST API: every value travels in the query string, so nothing is
 * written to the body; the answer's body is returned exactly as the server sent it.
 */
public class HttpRequest {
	public enum Method { POST }

	private final String url_;
	private Method method_ = Method.POST;

	public HttpRequest(String url) {
		this.url_ = url;
	}

	public HttpRequest prepare(Method method) {
		this.method_ = method;
		return this;
	}

	public String sendAndReadString() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url_).openConnection();
		try {
			connection.setRequestMethod(method_.name());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
