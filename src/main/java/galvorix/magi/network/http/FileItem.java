package galvorix.magi.network.http;

import galvorix.magi.task.TaskIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Class for server to hold files in {@link HttpMultiReq}
 * 
 * <pre>
 * These classes use to hold the files as client request. It use buffer to write to outputStream,
 * unless copy the all file into memory, it can avoid OutOfMemoryError when the files are in big size.
 * </pre>
 * 
 */
public class FileItem {

	/**
	 * Stays null until the first addHeader call, so readers of getHeaders must handle null.
	 */
	private HashMap<String, String> headers;

	private String fileName;

	/**
	 * init file item with a absolute path
	 * 
	 * @param fileName
	 *            file absolute path
	 */
	public FileItem(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * get the headers, exclude "Content-Disposition" and "Content-Type"
	 * 
	 * @return can be null
	 */
	final HashMap<String, String> getHeaders() {
		return this.headers;
	}

	/**
	 * add other headers, exclude "Content-Disposition" and "Content-Type"
	 * 
	 * @param key
	 * @param value
	 */
	public void addHeader(String key, String value) {
		if (this.headers == null) {
			this.headers = new HashMap<String, String>();
		}
		this.headers.put(key, value);
	}

	/**
	 * get file name, extract it from file path.
	 * 
	 * @return
	 */
	protected String getName() {
		// Splits on the platform separator, so "/sdcard/a.jpg" gives "a.jpg"; a path without a
		// separator is used whole.
		int pos = this.fileName.lastIndexOf(File.separator);
		String name;
		if (pos >= 0) {
			name = this.fileName.substring(pos + 1);
		} else {
			name = this.fileName;
		}
		return name;
	}

	/**
	 * copy the data to output stream
	 * 
	 * @param os
	 * @param indicator
	 * @throws Exception
	 */
	protected void writeBody(OutputStream os, TaskIndicator indicator) throws Exception {
		File file = new File(this.fileName);
		// A missing file writes an empty body without error.
		if (file.exists()) {
			InputStream is = new FileInputStream(file);
			try {
			byte[] buffer = new byte[1024];
			int count = is.read(buffer, 0, buffer.length);
			// Bytes read since the last cancel check, counted only when an indicator is given.
			int cls = 0;
			while (count > 0) {
				if (indicator != null) {
					cls += count;
					// Cancel is polled about once per 2097152 bytes (2 MB); subtracting rather
					// than zeroing keeps the remainder, so checks stay evenly spaced.
					if (cls >= 2097152) {
						if (indicator.shouldCancel()) {
							is.close();
							throw HttpTransException.cancelExce();
						} else {
							cls -= 2097152;
						}
					}
				}
				os.write(buffer, 0, count);
				count = is.read(buffer, 0, buffer.length);
			}
			} finally {
				is.close();
			}
		}
	}
}
