package galvorix.magi.task;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A group of tasks that runs at most a given number of them at once, the rest waiting in order.
 * {@link #destroy()} cancels all of them.
 */
public final class TaskCategory {

	private final TaskManager manager;
	private final int concurrency;
	private final LinkedList<TaskHandle> waiting;
	private final ArrayList<TaskHandle> running;

	TaskCategory(TaskManager manager, int concurrency) {
		this.manager = manager;
		this.concurrency = concurrency;
		this.waiting = new LinkedList<TaskHandle>();
		this.running = new ArrayList<TaskHandle>();
	}

	/**
	 * @param first
	 *            true to run the task before those already waiting, false to queue it behind them
	 */
	public TaskHandle arrange(Task<?> task, boolean first) {
		return new TaskHandle(this.manager, task, this, first);
	}

	public synchronized void destroy() {
		for (TaskHandle handle : this.waiting)
			handle.cancel();
		for (TaskHandle handle : this.running)
			handle.cancel();
		this.waiting.clear();
	}

	synchronized void enqueue(TaskHandle handle, boolean first) {
		if (first)
			this.waiting.addFirst(handle);
		else
			this.waiting.addLast(handle);
		this.startNext();
	}

	private synchronized void finish(TaskHandle handle) {
		this.running.remove(handle);
		this.startNext();
	}

	private void startNext() {
		while (this.running.size() < this.concurrency && !this.waiting.isEmpty()) {
			final TaskHandle handle = this.waiting.removeFirst();
			this.running.add(handle);
			this.manager.execute(new Runnable() {
				@Override
				public void run() {
					try {
						handle.runner.run();
					} finally {
						finish(handle);
					}
				}
			});
		}
	}
}
