package galvorix.magi.network.http;

/**
 * {@link HttpTransfer} return the value of a http request.
 * 
 */
public class HttpResponse {

	/**
	 * The code is in {@link java.net.HttpURLConnection}, not 200 is commonly used to see whether the download is success or not.
	 */
	private final int rspCode;
	/**
	 * Null for non-200 results from the file and image readers. The string reader stores the
	 * status message instead.
	 */
	private Object content;

	public HttpResponse(int rspCode, Object content) {
		this.rspCode = rspCode;
		this.content = content;
	}

	/**
	 * return http code, e.g. {@link java.net.HttpURLConnection#HTTP_OK}, or other code.
	 * 
	 * @return the {@link #rspCode}
	 */
	public int getRspCode() {
		return this.rspCode;
	}
	/**
	 * Get the content of {@link HttpResponse}
	 * @param returnClass the cast class, will cast to this class
	 * @return the prepared content
	 */
	@SuppressWarnings("unchecked")
	public <T> T getRspContent(Class<T> returnClass) {
		// An unchecked cast. returnClass is not used, so a wrong type only fails at the caller's
		// assignment.
		return (T) this.content;
	}

	/**
	 * set the content for the response
	 * 
	 * @param content
	 */
	public void setRespContent(Object content) {
		this.content = content;
	}
}
