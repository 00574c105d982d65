package galvorix.magi.network.http;

import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.Helper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class for support http request basis parameters.
 * Used with {@link HttpTransfer}.
 * 
 * <p>
 * The class is NOT a POST performer, but it can be used to set the basis property for request.<br>
 * Can write data to the connection in {@link #writeRequest(HttpURLConnection, TaskIndicator)}'s subclass (and it MUST call {@link #writeRequest(HttpURLConnection, TaskIndicator)} as super method).
 * </p>
 * 
 */
public class HttpRequest {

	public static final int DEFAULT_TIMEOUT = 10000;

	private HashMap<String, String> properties;

	/**
	 * In milliseconds. HttpURLConnection treats 0 as no timeout.
	 */
	private int connectTimeout = DEFAULT_TIMEOUT, readTimeout = DEFAULT_TIMEOUT;

	protected final String url;

	public HttpRequest(String url) {
		// Rejected here so every later use of url can assume non-null.
		if (url == null) {
			throw new NullPointerException(Helper.shouldntNull("URL"));
		}
		this.url = url;
	}

	/**
	 * Null or empty maps give "". Each key and value is URL-encoded, e.g. {a: "x y"} gives
	 * "a=x+y". The order follows HashMap iteration, not insertion order, and null keys or values
	 * make URLEncoder throw.
	 */
	protected static String encodeUrlParams(HashMap<String, String> params, String encode) throws UnsupportedEncodingException {
		if (params == null || params.isEmpty()) {
			return "";
		}
		Iterator<Map.Entry<String, String>> its = params.entrySet().iterator();
		// The first pair is written without a leading "&", so separators only appear between
		// pairs.
		Map.Entry<String, String> firEntry = its.next();
		StringBuilder sb = new StringBuilder(URLEncoder.encode(firEntry.getKey(), encode));
		sb.append("=");
		sb.append(URLEncoder.encode(firEntry.getValue(), encode));
		while (its.hasNext()) {
			Map.Entry<String, String> entry = its.next();
			sb.append("&");
			sb.append(URLEncoder.encode(entry.getKey(), encode));
			sb.append("=");
			sb.append(URLEncoder.encode(entry.getValue(), encode));
		}
		return sb.toString();
	}

	/**
	 * Add property for http request, subclass can overriding to fit their needs.
	 * 
	 * @param key
	 * @param value
	 */
	public void addProperty(String key, String value) {
		if (this.properties == null) {
			this.properties = new HashMap<String, String>();
		}
		this.properties.put(key, value);
	}

	public String getURL() {
		return this.url;
	}

	/**
	 * The timeout to connect. <br>
	 * Set timeout if want exclude connection time from {@link #setReadTimeout(int)}.
	 * 
	 * @param timeout
	 *            if &lt; 0, set {@code timeout} = 0.
	 */
	public void setConnectTimeout(int timeout) {
		// Negative values become 0, which means no connect timeout.
		if (timeout < 0) {
			this.connectTimeout = 0;
		} else {
			this.connectTimeout = timeout;
		}
	}

	/**
	 * Read timeout, doesn't contain connection time.<br>
	 * Default is 10s.
	 * 
	 * @param timeout
	 *            if &lt; 0, set {@code timeout} = 0.
	 */
	public void setReadTimeout(int timeout) {
		// Negative values become 0, which means no read timeout.
		if (timeout < 0) {
			this.readTimeout = 0;
		} else {
			this.readTimeout = timeout;
		}
	}

	/**
	 * Print the request's string<br>
	 * Property set will clear after this.
	 * 
	 * @return short description of the request.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("url>");
		sb.append(url);
		if (this.properties != null) {
			for (Map.Entry<String, String> property : this.properties.entrySet()) {
				sb.append(";");
				sb.append(property.getKey());
				sb.append(">");
				sb.append(property.getValue());
			}
			// Clears properties, so calling this before writeRequest means none are sent.
			this.properties = null;
		}
		return sb.toString();
	}

	/**
	 * Can write data to the connection in this method's subclass.<br>
	 * subclass should call this method as super method.
	 * 
	 * @param conn
	 * @param indicator to monitor cancel task, or null if not using.
	 * @throws Exception 
	 */
	public void writeRequest(HttpURLConnection conn, TaskIndicator indicator) throws Exception {
		// init connection time out
		conn.setConnectTimeout(this.connectTimeout);
		// init read time out
		conn.setReadTimeout(this.readTimeout);
		// set the HTTP boolean flag that is used when reading a response from the URL connection, setDoInput(true).
		conn.setDoInput(true);
		// cancel supporting
		if (indicator != null && indicator.shouldCancel()) {
			// Checked before any request property is set.
			throw HttpTransException.cancelExce();
		}
		// set property
		if (this.properties != null) {
			for (Map.Entry<String, String> property : this.properties.entrySet()) {
				// Must run before the connection opens, since request properties cannot be set
				// afterwards. Subclasses therefore call super before touching the output stream.
				conn.setRequestProperty(property.getKey(), property.getValue());
			}
		}
	}
}
