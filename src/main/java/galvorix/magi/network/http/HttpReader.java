package galvorix.magi.network.http;

import galvorix.magi.task.TaskIndicator;

import java.net.HttpURLConnection;

/** 
 * Class for parse the result of request, should check the returned code in {@link HttpResponse#getRspCode()}.<br>
 * Used with {@link HttpTransfer}, get the file according to it's result.
 */
public class HttpReader {
	
	/**
	 * Read the result of http request
	 * @param conn open connection with {@link HttpRequest}.
	 * @param indicator for monitor cancel task, or null if not using.
	 * @return {@link HttpResponse}, the content is null.
	 * @throws Exception 
	 */
	public HttpResponse readResponse(HttpURLConnection conn, TaskIndicator indicator) throws Exception {
		// Returns only the status code. Subclasses call this first and read the body only on 200.
		return new HttpResponse(conn.getResponseCode(), null);
	}
}
