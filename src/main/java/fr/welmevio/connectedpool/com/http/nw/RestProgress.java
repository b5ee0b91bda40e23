package fr.welmevio.connectedpool.com.http.nw;

/**
 * Intermediate response snapshot with the same fields as RestResult. Callers read -1 as "no HTTP
 * code", which defers to the throwable.
 */
public class RestProgress {

	private int responseCode;
	private Throwable throwable;
	private String contentType;
	private String responseBody;

	public RestProgress(int responseCode, String responseBody, String contentType, Throwable t) {
		this.responseBody = responseBody;
		this.contentType = contentType;
		this.responseCode = responseCode;
		this.throwable = t;
	}

	/**
	 * Throwable stays null, so a 200 code is treated as success by the callers.
	 */
	public RestProgress(int responseCode, String responseBody, String contentType) {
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
