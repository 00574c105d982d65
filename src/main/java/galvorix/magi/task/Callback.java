package galvorix.magi.task;

/**
 * Receives a task's result or a reported value, on the UI thread.
 */
public interface Callback<T> {
	void onCallback(T data);
}
