/*
 * Uploads a map of files as one multipart request on a background thread and reports the outcome
 * through a RestTaskCallback. onPreExecute calls onPreRestCall on the UI thread before the work
 * starts. doInBackground adds each file as a part, finishes the request and returns its
 * RestResult, which onPostExecute routes to the callback.
 */
package fr.welmevio.connectedpool.com.http.nw;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MultiPartRequest extends AsyncTask<String, RestProgress, RestResult> {

	protected String urlToUse;
	protected RestTaskCallback mCallback;
	protected Map<String, File> filesToSend;
	protected String mUserName, mPassword;

	public MultiPartRequest(String urlToUse, Map<String, File> filesToSend, RestTaskCallback callback, String userName, String password) {
		this.urlToUse = urlToUse;
		this.mCallback = callback;
		this.filesToSend = filesToSend;
		this.mUserName = userName;
		this.mPassword = password;
	}

	@Override
	protected RestResult doInBackground(String... uri) {

		RestResult result;
		int statusCode = 0;

		try {

			MultipartUtility multipart = new MultipartUtility(urlToUse, "UTF-8", mUserName, mPassword);

			for (String keyFileName : filesToSend.keySet()) {
				// Each map key becomes the part name and its value is the file sent under it.
				multipart.addFilePart(keyFileName, filesToSend.get(keyFileName));
			}

			result = multipart.finish();

		} catch (IOException e) {
			// A code of -1 lets onPostExecute route the carried exception to
			// onTaskFailure(Throwable).
			statusCode = -1;
			result = new RestResult(statusCode, null, null, e);
			return result;
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		mCallback.onPreRestCall();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(RestProgress... values) {
		RestProgress result = values[0];
		int statusCode = result.getResponseCode();
		Throwable throwable = result.getThrowable();

		if ((200 != statusCode) && (-1 != statusCode)) {
			mCallback.onTaskFailure(statusCode);
		} else if (null != throwable) {
			mCallback.onTaskFailure(throwable);
		} else if (200 == statusCode) {
			mCallback.onTaskProgress(result);
		}

		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(RestResult result) {
		int statusCode = result.getResponseCode();
		Throwable t = result.getThrowable();

		// Routing order matters: a 404 gives onTaskFailure(404), a 200 or -1 carrying a throwable
		// gives onTaskFailure(t), a 200 without one gives onTaskComplete, and a -1 without a
		// throwable calls nothing.
		if ((200 != statusCode) && (-1 != statusCode)) {
			mCallback.onTaskFailure(statusCode);
		} else if (null != t) {
			mCallback.onTaskFailure(t);
		} else if (200 == statusCode) {
			mCallback.onTaskComplete(result);
		}
	}
}
