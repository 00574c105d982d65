package galvorix.magi.task;

/**
 * Work run off the UI thread by {@link TaskManager}. The result goes to the handle's callbacks.
 */
public interface Task<T> {
	T perform(TaskIndicator indicator);
}
