package galvorix.magi.task;

/**
 * Given to {@link Task#perform(TaskIndicator)} to watch for cancel and pass values to the UI thread.
 */
public interface TaskIndicator {
	boolean shouldCancel();

	/**
	 * @param progress from 0 to 1
	 */
	void setProgress(float progress);

	/**
	 * Hands data to the callback on the UI thread, unless the task is cancelled by then.
	 */
	<X> void report(X data, Callback<X> callback);
}
