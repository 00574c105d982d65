package galvorix.magi.network.http;

import android.webkit.MimeTypeMap;

import galvorix.magi.task.TaskIndicator;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Http POST performer, which use {@code "multipart/form-data"} encoding method.
 * <br><br>
 * 1, add the files with {@link #addFile(String, String)};<br>
 * 2, add form with {@link #addFormField(String, String)};<br>
 * 3, set charset for encode the field name and value with {@link #setContentCharset(String)}, default is UTF-8;<br>
 * 4, post.
 */
public class HttpMultiReq extends HttpRequest {

	/**
	 * Cleared after being written, so a second writeRequest sends no form fields.
	 */
	private HashMap<String, String> formFields;

	/**
	 * Keyed by field name, so adding the same field twice replaces the earlier file.
	 */
	private HashMap<String, FileItem> files;

	/**
	 * Can use '-', '_', 'A'-'Z','a'-'z','0'-'9'<br>
	 * [\u0021-\u007E]
	 */
	private String charset = "UTF-8";

	public HttpMultiReq(String url) {
		super(url);
	}

	/**
	 * add file to upload, and set the file headers in a {@link FileItem} object.
	 * 
	 * @param fileField
	 *            the name in the form
	 * @param fileName
	 *            the full path of the file.
	 * @return {@link FileItem} object.
	 */
	public FileItem addFile(String fileField, String fileName) {
		if (this.files == null) {
			this.files = new HashMap<String, FileItem>();
		}
		FileItem fi = new FileItem(fileName);
		this.files.put(fileField, fi);
		return fi;
	}

	/**
	 * Add custom {@link FileItem} object.
	 * 
	 * @param fileField
	 *            the name in the form
	 * @param fileItem
	 *            the {@link FileItem} object.
	 */
	public void addFile(String fileField, FileItem fileItem) {
		if (this.files == null) {
			this.files = new HashMap<String, FileItem>();
		}
		this.files.put(fileField, fileItem);
	}

	/**
	 * Add field in the form data
	 * 
	 * @param field
	 *            name in the form
	 * @param value
	 *            value in the form
	 */
	public void addFormField(String field, String value) {
		if (this.formFields == null) {
			this.formFields = new HashMap<String, String>();
		}
		this.formFields.put(field, value);
	}

	/**
	 * The coding system of the chars, use to encode the field name and value.<br>
	 * Default is UTF-8.
	 * 
	 * @param charset
	 *            extended charsets are supported, but encoding the field name may be lost.
	 */
	public void setContentCharset(String charset) {
		// Upper-cased. It is used both as the charset header and to encode every byte written
		// below.
		this.charset = charset.toUpperCase();
	}

	/**
	 * get content charset used to encode the form data.
	 * 
	 * @return {@link #setContentCharset(String)}.
	 */
	public String getContentCharset() {
		return this.charset;
	}

	@Override
	public void writeRequest(HttpURLConnection conn, TaskIndicator indicator) throws Exception {
		super.writeRequest(conn, indicator);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("connection", "Keep-Alive");
		conn.setRequestProperty("charset", charset);
		// A fresh UUID per request. Its string is used as the part delimiter.
		String boundary = UUID.randomUUID().toString();
		conn.setRequestProperty("content-type", "multipart/form-data; boundary=" + boundary);
		// empty flag, point out the content disposition need be written
		byte[] cd = null;
		OutputStream os = conn.getOutputStream();
		try {
		// Each part opens with "--" plus the boundary; the closing delimiter adds a trailing "--".
		byte[] boundarys = ("--" + boundary).getBytes(charset);
		byte[] breakLine = "\r\n".getBytes(charset);
		// write form field
		if (this.formFields != null) {
			if (indicator != null && indicator.shouldCancel()) {
				throw HttpTransException.cancelExce();
			}
			/*
			 * 普通字段格式： 
			 * --上面定义的boundary\r\n 
			 * Content-Disposition: form-data; name="字段名";\r\n 
			 * \r\n 
			 * 内容\r\n
			 */
			cd = "Content-Disposition: form-data; name=\"".getBytes(charset);
			for (Map.Entry<String, String> entry : formFields.entrySet()) {
				os.write(boundarys);
				os.write(breakLine);
				os.write(cd);
				// Closes the quoted name and ends the header line. The blank line written next
				// separates the headers from the value.
				os.write((entry.getKey() + "\"\r\n").getBytes(charset));
				os.write(breakLine);
				os.write(entry.getValue().getBytes(charset));
				os.write(breakLine);
			}
			formFields = null;
		}
		// write file data
		if (this.files != null) {
			// 如果上面没写，就为null，需要初始化！
			if (cd == null) {
				cd = "Content-Disposition: form-data; name=\"".getBytes(charset);
			}
			byte[] ct = "Content-Type: ".getBytes(charset);
			MimeTypeMap mtm = MimeTypeMap.getSingleton();
			/*
			 * 上传MORE文件格式： 
			 * --上面定义的boundary\r\n 
			 * Content-Disposition: form-data; name="表单file字段名";filename="文件名"\r\n 
			 * Content-Type: "对应文件根据Mimetype获取的对应类型"\r\n 
			 * \r\n 
			 * 文件内容 
			 * \r\n
			 */
			for (Map.Entry<String, FileItem> ff : this.files.entrySet()) {
				FileItem fi = ff.getValue();
				String name = fi.getName();
				os.write(boundarys);
				os.write(breakLine);
				os.write(cd);
				os.write((ff.getKey() + "\"; filename=\"" + name + "\"\r\n").getBytes(charset));
				os.write(ct);
				// The MIME type comes from the text after the last dot, so "a.png" looks up "png".
				// With no dot, or an unknown extension, application/octet-stream is used.
				int extPos = name.lastIndexOf(".");
				if (extPos >= 0) {
					String mt = mtm.getMimeTypeFromExtension(name.substring(extPos + 1));
					if (mt != null) {
						os.write(mt.getBytes(charset));
					} else {
						os.write("application/octet-stream".getBytes(charset));
					}
				} else {
					os.write("application/octet-stream".getBytes(charset));
				}
				os.write(breakLine);
				if (fi.getHeaders() != null) {
					for (Map.Entry<String, String> ffi : fi.getHeaders().entrySet()) {
						// Extra headers are written as "key:value" with no space, after
						// Content-Type and before the blank line.
						os.write((ffi.getKey() + ":" + ffi.getValue()).getBytes(charset));
						os.write(breakLine);
					}
				}
				os.write(breakLine);
				// The body is streamed from disk. The trailing CRLF after it precedes the next
				// boundary.
				fi.writeBody(os, indicator);
				os.write(breakLine);
			}
			// Cleared like formFields, so files are sent only once.
			files = null;
		}
		/*
		 * --上面定义的boundary--\r\n
		 */
		os.write(boundarys);
		os.write("--\r\n".getBytes(charset));
		} finally {
			os.close();
		}
	}
}
