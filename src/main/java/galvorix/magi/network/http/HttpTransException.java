package galvorix.magi.network.http;

/**
 * Failure of an http transfer, told apart by its error type: 1 open, 2 timeout, 3 write, 4 read,
 * one type for cancel, and codes from {@link #createCustomErrorCode()} for callers' own errors.
 * Unchecked, so a call outside a task needs no try.
 */
public class HttpTransException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private static final int CANCEL = 5;
	/** the last code handed out, starting above the fixed types */
	private static int customCode = CANCEL;

	private final int errorType;

	public HttpTransException(Throwable cause, int type) {
		super(cause);
		this.errorType = type;
	}

	public HttpTransException(Throwable cause, String msg, int type) {
		super(msg, cause);
		this.errorType = type;
	}

	public HttpTransException(String msg, int type) {
		super(msg);
		this.errorType = type;
	}

	/**
	 * Each call gives a new type, equal to no other.
	 */
	public static synchronized int createCustomErrorCode() {
		return ++customCode;
	}

	public static HttpTransException cancelExce() {
		return new HttpTransException("Cancelled", CANCEL);
	}

	public int getErrorType() {
		return this.errorType;
	}
}
