package galvorix.magi.network.http;

import galvorix.magi.task.TaskIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Class for downloading/receive a file, results in {@link HttpResponse}'s content.
 * 
 */
public class HttpFileReader extends HttpReader {

	/** the file to hold downloading file */
	private File file;
	/** the buffer size for saving file temporary http response data */
	private int bufferSize;
	/** if progress increase is greater to this value, set progress */
	private float progressStep;
	/** check indicator should cancel after read this size data */
	private int cancelCheckInterval;

	/**
	 * init file reader::<br>
	 * buffer size set to 2KB; <br>
	 * inteval to check cancel set to 2KB;<br>
	 * Use {@link HttpResponse#getRspContent(Class)} with a class {@link File} to get downloaded files.
	 * 
	 * @param file
	 *            file for hold the result.
	 * @param progressStep
	 *            if progress increase is greater to this value, set progress
	 */
	public HttpFileReader(File file, float progressStep) {
		// Buffer and cancel interval both default to 2048 bytes.
		this(file, 2048, 2048, progressStep);
	}

	/**
	 * Init file reader.
	 * Use {@link HttpResponse#getRspContent(Class)} with a class {@link File} to get downloaded files.
	 * 
	 * @param file
	 *            file for hold the result.
	 * @param bufferSize
	 *            receive cache for file
	 * @param cancelCheckInterval
	 *            check indicator should cancel after read this size data
	 * @param progressStep
	 *            if progress increase is greater to this value, set progress
	 */
	public HttpFileReader(File file, int bufferSize, int cancelCheckInterval, float progressStep) {
		this.file = file;
		this.bufferSize = bufferSize;
		this.cancelCheckInterval = cancelCheckInterval;
		this.progressStep = progressStep;
	}

	@Override
	public HttpResponse readResponse(HttpURLConnection conn, TaskIndicator indicator) throws Exception {
		HttpResponse rsp = super.readResponse(conn, indicator);
		// Non-200 responses never touch the file, and the content stays null.
		if (HttpURLConnection.HTTP_OK == rsp.getRspCode()) {
			// getContentLength is -1 when the server gives no length. Then a fixed 0.2 is shown
			// and no further progress is reported until the final 1.
			float total = conn.getContentLength();
			if (indicator != null) {
				indicator.setProgress(total <= 0 ? 0.2f : 0);
			}
			FileOutputStream fos = new FileOutputStream(this.file);
			byte[] buffer = new byte[bufferSize];
			try {
				InputStream input = conn.getInputStream();
				int c = 0;
				float ps = 0;// 上次进度
				long cs = 0;// 已完成的字节
				int read = input.read(buffer, 0, buffer.length);
				while (read >= 0) {
					fos.write(buffer, 0, read);
					cs += read;
					// Progress is only reported when it has grown by at least progressStep since
					// the last report. With total 1000 and step 0.1, reports come near 100, 200,
					// 300 bytes and so on.
					if (total > 0 && indicator != null && ((cs / total) - ps) >= this.progressStep) {
						ps = cs / total;
						indicator.setProgress(ps);
					}
					if (indicator != null) {
						c += read;
						if (c >= this.cancelCheckInterval) {
							if (indicator.shouldCancel()) {
								throw HttpTransException.cancelExce();
							}
							// Keeps the overshoot, so cancel is polled roughly once per
							// cancelCheckInterval bytes.
							c -= this.cancelCheckInterval;
						}
					}
					read = input.read(buffer, 0, buffer.length);
				}
				// The file is set as content only after the whole body has been read.
				rsp.setRespContent(this.file);
			} finally {
				fos.flush();
				fos.close();
			}
			if (indicator != null) {
				indicator.setProgress(1);
			}
		}
		return rsp;
	}
}
