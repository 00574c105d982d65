package galvorix.magi.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on daemon worker threads, a new one whenever all are busy, so a task that blocks
 * (a payment) holds up no other. Results and reports are posted to the UI thread.
 */
public class TaskManager extends galvorix.magi.Module {

	private final ExecutorService workers;
	private final Handler ui;

	public TaskManager() {
		this.workers = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				return thread;
			}
		});
		this.ui = new Handler(Looper.getMainLooper());
	}

	public TaskHandle arrange(Task<?> task) {
		return new TaskHandle(this, task, null, false);
	}

	/**
	 * @param concurrency
	 *            how many of the category's tasks may run at once; 1 runs them one by one
	 */
	public TaskCategory createCategory(int concurrency) {
		return new TaskCategory(this, concurrency);
	}

	void execute(Runnable runnable) {
		this.workers.execute(runnable);
	}

	void post(Runnable runnable) {
		this.ui.post(runnable);
	}
}
