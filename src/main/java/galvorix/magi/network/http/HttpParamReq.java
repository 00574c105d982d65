package galvorix.magi.network.http;

import galvorix.magi.task.TaskIndicator;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends parameters in the query string for GET, or as a urlencoded body for POST.
 */
public class HttpParamReq extends HttpRequest {

	private HashMap<String, String> params;

	/**
	 * request method &amp; accept charset
	 */
	private String method = "GET", charset = "UTF-8";

	public HttpParamReq(String url) {
		super(url);
	}

	/**
	 * Add param, it will auto add with "key=param" pattern.
	 * 
	 * @param key
	 *            of param
	 * @param value
	 *            of param
	 */
	public void addParameter(String key, String value) {
		if (this.params == null) {
			this.params = new HashMap<String, String>();
		}
		this.params.put(key, value);
	}

	@Override
	public String getURL() {
		String url = this.url;
		// The method is upper-cased on set, so only "GET" appends parameters here; other methods
		// return the bare URL.
		if ("GET".equals(method)) {
			if (this.params != null) {
				url += "?";
				try {
					// An unsupported charset raises an IllegalArgumentException carrying the
					// encoding error.
					url += encodeUrlParams(this.params, this.charset);
				} catch (UnsupportedEncodingException e1) {
					throw new IllegalArgumentException("Unsupported charset: " + this.charset, e1);
				}
			}
		}
		return url;
	}

	/**
	 * setting the charset used to encode the parameters.
	 * 
	 * @param charset
	 */
	public void setContentCharset(String charset) {
		// Lower-cased and sent in the POST Content-Type header.
		this.charset = charset.toLowerCase();
	}

	/**
	 * Both "GET" and "POST" methods are supported.
	 * 
	 * @param method
	 *            request method
	 */
	public void setRequestMethod(String method) {
		this.method = method.toUpperCase();
	}

	@Override
	public final String toString() {
		if (this.params != null) {
			StringBuilder sb = new StringBuilder(super.toString());
			for (Map.Entry<String, String> entry : this.params.entrySet()) {
				sb.append("&");
				sb.append(entry.getKey());
				sb.append("=");
				sb.append(entry.getValue());
			}
			return sb.toString();
		} else {
			return super.toString();
		}
	}

	@Override
	public void writeRequest(HttpURLConnection conn, TaskIndicator indicator) throws Exception {
		super.writeRequest(conn, indicator);
		conn.setRequestMethod(this.method);
		conn.setUseCaches(false);
		if ("POST".equals(this.method)) {
			if (this.params != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + this.charset);
				if (indicator != null && indicator.shouldCancel()) {
					throw HttpTransException.cancelExce();
				}
				OutputStream os = conn.getOutputStream();
				// URLEncoder output is ASCII only, so the default-charset bytes match the declared
				// charset.
				try {
					os.write(encodeUrlParams(this.params, this.charset).getBytes());
					os.flush();
				} finally {
					os.close();
				}
				// Cleared after sending, so later calls to toString no longer list the parameters.
				this.params = null;
			}
		}
	}
}
