package galvorix.magi.network.http;

import galvorix.magi.task.TaskIndicator;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Class for send http request, must used with {@link HttpRequest} and {@link HttpReader}.<br>
 * All http request methods can perform here, "POST" can use {@link galvorix.magi.network.http.HttpMultiReq HttpMultiReq} or {@link galvorix.magi.network.http.HttpParamReq HttpParamReq},
 * result can read from {@link galvorix.magi.network.http.HttpStrReader HttpStrReader} or {@link galvorix.magi.network.http.HttpFileReader HttpFileReader}<br><br>
 * 
 * Usage of {@link HttpTransfer}:
 * <li>Override the {@link #openConnection(HttpRequest)} to adapt special conditions, default just add "User-Agent".</li>
 * <li>Override the {@link #closeConnection(HttpResponse)} to close connection.</li>
 * <li>Call {@link #doTransfer(HttpRequest, HttpReader, TaskIndicator)} to perform request and read from response.</li>
 * 
 * @see HttpTransException
 * 
 */
public class HttpTransfer extends galvorix.magi.Module {

	private final String userAgent;

	/**
	 * Set the User-Agent for all requests
	 * 
	 * @param userAgent
	 *            can be null
	 */
	public HttpTransfer(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public void init() {
		// Nothing here
	}

	@Override
	public void destroy() {
		// Nothing here
	}

	/**
	 * Does nothing by default, so the connection is not disconnected unless overridden.
	 */
	protected void closeConnection(HttpResponse rsp) {
		// Should override me
	}

	/**
	 * open a http connection, set request properties in {@link HttpRequest#writeRequest(HttpURLConnection, TaskIndicator)}
	 * 
	 * @param request
	 * @return the opened connection
	 * @throws Exception
	 */
	protected HttpURLConnection openConnection(HttpRequest request) throws Exception {
		// For HttpParamReq GET, getURL throws on an unsupported charset; that failure is reported with code 1.
		HttpURLConnection conn = (HttpURLConnection) new URL(request.getURL()).openConnection();
		conn.addRequestProperty("User-Agent", this.userAgent);
		return conn;
	}

	/**
	 * Perform http request
	 * 
	 * @param request
	 *            perform method
	 * @param reader
	 *            response reader, it can also be null, then the response is not read.
	 * @param indicator
	 *            to monitor cancel task. Can be null
	 * @return {@link HttpResponse}, null if the {@code reader} is null.
	 * @throws HttpTransException
	 */
	protected HttpResponse doTransfer(HttpRequest request, HttpReader reader, TaskIndicator indicator) throws HttpTransException {
		// Stays null when no reader is given.
		HttpResponse rsp = null;
		HttpURLConnection conn;
		try {
			conn = openConnection(request);
		} catch (Exception e) {
			// Error codes: 1 open, 2 timeout, 3 write, 4 read.
			throw new HttpTransException(e, 1);
		}
		try {
			request.writeRequest(conn, indicator);
		} catch (SocketTimeoutException e) {
			throw new HttpTransException(e, 2);
		} catch (HttpTransException e) {
			// Rethrown unchanged so cancellations keep their own code.
			throw e;
		} catch (Throwable t) {
			throw new HttpTransException(t, 3);
		}
		if (reader == null) {
			// do close connections
			try {
				// No response exists here, so closeConnection receives null.
				closeConnection(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// read the result
				rsp = reader.readResponse(conn, indicator);
			} catch (SocketTimeoutException e) {
				throw new HttpTransException(e, 2);
			} catch (HttpTransException e) {
				throw e;
			} catch (Throwable e) {
				throw new HttpTransException(e, 4);
			} finally {
				try {
					// Runs even when reading fails. Its own exceptions are only printed, so they
					// never replace the original error.
					closeConnection(rsp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return rsp;
	}
}
