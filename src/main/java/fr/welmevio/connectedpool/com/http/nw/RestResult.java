package fr.welmevio.connectedpool.com.http.nw;

/**
 * Final outcome of a call. It is a success only when the code is 200 and the throwable is null; -1
 * lets the throwable decide.
 */
public class RestResult {

	private int responseCode;
	private Throwable throwable;
	private String contentType;
	private String responseBody;

	public RestResult(int responseCode, String responseBody, String contentType, Throwable t) {
		this.responseBody = responseBody;
		this.contentType = contentType;
		this.responseCode = responseCode;
		this.throwable = t;
	}

	/**
	 * No throwable, so the response code alone decides the outcome.
	 */
	public RestResult(int responseCode, String responseBody, String contentType) {
		this(responseCode, responseBody, contentType, null);
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 *
	 * Récupère le type MIME de la réponse ...
	 *
	 * @return Format String du type MIME (null => aucun type de contenu)
	 */
	public String getContentType() {
		return contentType;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
