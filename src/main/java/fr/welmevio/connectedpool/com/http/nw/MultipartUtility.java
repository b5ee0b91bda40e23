package fr.welmevio.connectedpool.com.http.nw;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * multipart/form-data POST over HttpURLConnection. The constructor opens the connection (with
 * Basic authentication when a user is given), addFilePart streams one file per part, and finish
 * closes the body and reads the answer.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";

	private final String boundary;
	private final String charset;
	private final HttpURLConnection httpConn;
	private final OutputStream outputStream;

	public MultipartUtility(String requestURL, String charset, String user, String password) throws IOException {
		this.charset = charset;
		// Unique per request, so it cannot appear in the files sent
		this.boundary = "----MultipartBoundary" + System.currentTimeMillis();

		URL url = new URL(requestURL);
		httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		// Streams the body instead of buffering every file in memory first
		httpConn.setChunkedStreamingMode(0);
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (user != null && !user.isEmpty()) {
			String credentials = user + ":" + (password == null ? "" : password);
			httpConn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(charset), Base64.NO_WRAP));
		}
		outputStream = httpConn.getOutputStream();
	}

	/**
	 * Adds one file as a part named fieldName. The file name is sent too, with a content type
	 * guessed from it (application/octet-stream otherwise).
	 */
	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null) {
			contentType = "application/octet-stream";
		}

		StringBuilder header = new StringBuilder();
		header.append("--").append(boundary).append(LINE_FEED);
		header.append("Content-Disposition: form-data; name=\"").append(fieldName)
				.append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
		header.append("Content-Type: ").append(contentType).append(LINE_FEED);
		header.append(LINE_FEED);
		outputStream.write(header.toString().getBytes(charset));

		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} finally {
			inputStream.close();
		}
		outputStream.write(LINE_FEED.getBytes(charset));
		outputStream.flush();
	}

	/**
	 * Ends the body and returns the HTTP status, the answer (the error stream for an error status)
	 * and its content type. The connection is released in every case.
	 */
	public RestResult finish() throws IOException {
		try {
			outputStream.write(("--" + boundary + "--" + LINE_FEED).getBytes(charset));
			outputStream.flush();
			outputStream.close();

			int status = httpConn.getResponseCode();
			InputStream responseStream = (status >= 400) ? httpConn.getErrorStream() : httpConn.getInputStream();
			String body = null;
			if (responseStream != null) {
				try {
					ByteArrayOutputStream response = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int bytesRead;
					while ((bytesRead = responseStream.read(buffer)) != -1) {
						response.write(buffer, 0, bytesRead);
					}
					body = response.toString(charset);
				} finally {
					responseStream.close();
				}
			}
			return new RestResult(status, body, httpConn.getContentType());
		} finally {
			httpConn.disconnect();
		}
	}
}
