package galvorix.magi.network.http;

import galvorix.magi.task.TaskIndicator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Class for downloading/receive a string result from a http url
 */
public class HttpStrReader extends HttpReader {

	private String charset;

	public HttpStrReader() {
		charset = "UTF-8";
	}

	public HttpStrReader(String charset) {
		this.charset = charset;
	}

	@Override
	public HttpResponse readResponse(HttpURLConnection conn, TaskIndicator indicator) throws Exception {
		HttpResponse rsp = super.readResponse(conn, indicator);
		if (HttpURLConnection.HTTP_OK == rsp.getRspCode()) {
			// Opening the stream on a 200 response happens before the cancel check.
			BufferedReader buffer = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
			try {
			if (indicator != null && indicator.shouldCancel()) {
				throw HttpTransException.cancelExce();
			}
			StringBuilder sb = new StringBuilder();
			// Read in blocks, so line terminators stay as sent.
			char[] chars = new char[4096];
			int count = buffer.read(chars);
			while (count != -1) {
				sb.append(chars, 0, count);
				count = buffer.read(chars);
			}
			rsp.setRespContent(sb.toString());
			} finally {
				buffer.close();
			}
		} else {
			// Non-200 content is the status message, which may be null.
			rsp.setRespContent(conn.getResponseMessage());
		}
		return rsp;
	}

	/**
	 * The coding system of the chars with the server, use to encode the read string.<br>
	 * Default is UTF-8.
	 * 
	 * @param charset
	 *            extended charsets are supported.<br>
	 *            Can use '-', '_', 'A'-'Z','a'-'z','0'-'9'.<br>
	 *            [\u0020-\u007E]
	 */
	public void setReadCharset(String charset) {
		this.charset = charset;
	}
}
