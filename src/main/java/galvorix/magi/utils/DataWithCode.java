package galvorix.magi.utils;

/**
 * Wrapper for some value. 
 */
public class DataWithCode {

    /** The status code */
    public int code;
    
    /** Data with its type that user can assure. */
    public Object data;

    /**
     * Factory method to create an instance.
     * @param code The status code related to the content that is data.
     * @return Prepared Wrapped with code.
     */
    public static DataWithCode create(int code, Object data) {
        return new DataWithCode(code, data);
    }

    /**
     * Constructor of the wrapper instance.
     */
    public DataWithCode(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    /**
     * Try to get the data as the given type. Return null if the type does not
     * match.
     * 
     * @return The data in given Type if type matches, otherwise, null.
     */
    public <T> T tryToGet(Class<T> type) {
        // isInstance is false for null, so a null payload yields null for any type. Subclasses of
        // the requested type also match.
        return type.isInstance(data) ? (T) data : null;
    }
}
