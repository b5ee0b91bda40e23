package fr.welmevio.connectedpool.com.http.nw;

import android.util.Log;

/**
 * Receives the outcomes of MultiPartRequest. Only onPreRestCall and onTaskComplete must be
 * implemented; the others default to doing nothing or logging under LOG_TAG.
 */
public abstract class RestTaskCallback {

    public static final String LOG_TAG = "GSLinkADK";

    /**
     * This is called before executing an asynchronous Rest call.  This is executed
     * on the UI thread to ensure widgets can be updated while processing the request.
     */
    public abstract void onPreRestCall();

    /**
     * Called when the request completed with response code 200
     *
     * @param response The response in question
     */
    public abstract void onTaskComplete(RestResult response);
    
    /**
     * Called for an intermediate progress with response code 200
     *
     * @param response The response in question
     */
    public void onTaskProgress(RestProgress response) {}

    /**
     * Called when a response code other than 200 or -1 was returned
     *
     * @param statusCode The status code that was returned
     */
    public void onTaskFailure(int statusCode) {
    	// The default only logs. Override it to tell the user the call failed.
    	Log.e(LOG_TAG, "Response received, but unsuccessful; Response code: " + statusCode);
    }

    /**
     * Something blew up during the request
     *
     * @param t The throwable that blew up during the request call
     */
    public void onTaskFailure(Throwable t) {
    	Log.e(LOG_TAG, "Exception while processing the request", t);
    }
}
