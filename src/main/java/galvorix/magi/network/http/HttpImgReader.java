/*
 * Decodes an HTTP 200 response body into an Android bitmap and stores it as the response content;
 * other status codes keep the null content from the base reader.
 */
package galvorix.magi.network.http;

import android.graphics.BitmapFactory;

import galvorix.magi.task.TaskIndicator;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Class for downloading/receive a image, results in {@link HttpResponse}'s content
 * 
 */
public class HttpImgReader extends HttpReader {

	private BitmapFactory.Options options;

	public HttpImgReader(BitmapFactory.Options options) {
		this.options = options;
	}

	@Override
	public HttpResponse readResponse(HttpURLConnection conn, TaskIndicator indicator) throws Exception {
		HttpResponse rsp = super.readResponse(conn, indicator);
		if (HttpURLConnection.HTTP_OK == rsp.getRspCode()) {
			// Cancellation is checked only once, before decoding starts; a cancel request during
			// decoding is not seen.
			if (indicator != null && indicator.shouldCancel()) {
				throw HttpTransException.cancelExce();
			}
			InputStream is = conn.getInputStream();
			try {
				// decodeStream returns null for undecodable data, so the content can be null even
				// on 200.
				rsp.setRespContent(BitmapFactory.decodeStream(is, null, this.options));
			} finally {
				is.close();
			}
		}
		return rsp;
	}
}
