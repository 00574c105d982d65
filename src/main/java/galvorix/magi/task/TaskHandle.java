package galvorix.magi.task;

import java.util.ArrayList;

/**
 * One arranged task. {@link #pullTrigger()} runs it on a worker; its result reaches every callback
 * on the UI thread. After {@link #cancel()} no callback or report runs.
 */
public final class TaskHandle {

	private final TaskManager manager;
	private final Task<?> task;
	/** null when arranged on the manager itself */
	private final TaskCategory category;
	private final boolean first;
	/** only touched on the UI thread */
	private final ArrayList<Callback> callbacks;
	private volatile boolean cancelled;

	TaskHandle(TaskManager manager, Task<?> task, TaskCategory category, boolean first) {
		this.manager = manager;
		this.task = task;
		this.category = category;
		this.first = first;
		this.callbacks = new ArrayList<Callback>();
		this.cancelled = false;
	}

	/**
	 * The callback's type is not checked against the task's result.
	 */
	public void addCallback(Callback<?> callback) {
		this.callbacks.add(callback);
	}

	public void pullTrigger() {
		if (this.category == null)
			this.manager.execute(this.runner);
		else
			this.category.enqueue(this, this.first);
	}

	/**
	 * Call it on the UI thread: deliveries check it there, so none runs after it.
	 */
	public void cancel() {
		this.cancelled = true;
	}

	private final TaskIndicator indicator = new TaskIndicator() {

		@Override
		public boolean shouldCancel() {
			return cancelled;
		}

		@Override
		public void setProgress(float progress) {
			// Nothing in the app shows progress.
		}

		@Override
		public <X> void report(final X data, final Callback<X> callback) {
			manager.post(new Runnable() {
				@Override
				public void run() {
					if (!cancelled)
						callback.onCallback(data);
				}
			});
		}
	};

	final Runnable runner = new Runnable() {

		@Override
		public void run() {
			if (cancelled)
				return;
			final Object result = task.perform(indicator);
			manager.post(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					if (!cancelled)
						for (Callback callback : callbacks)
							callback.onCallback(result);
				}
			});
		}
	};
}
