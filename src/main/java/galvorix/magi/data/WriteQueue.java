/*
 * Runs ImageCache disk writes in order on one daemon worker thread. enqueue takes a reference on
 * the Image and starts a worker if needed. The worker calls writeDownImg and then releases that
 * reference. The worker exits after 5 idle seconds, and clear drops pending tasks and interrupts
 * it.
 */
package galvorix.magi.data;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class WriteQueue implements Runnable {
	
	private ImageCache cache;
	private Thread thread;
	private LinkedList<WriteTask> queue;
	private ReentrantLock lock;
	private Condition notEmpty;
	
	public WriteQueue(ImageCache cache){
		this.cache = cache;
		this.thread = null;
		this.queue = new LinkedList<WriteTask>();
		this.lock = new ReentrantLock();
		this.notEmpty = this.lock.newCondition();
	}
	
	/**
	 * Returns null on interrupt or a 5 s idle timeout. It clears thread under the lock when thread
	 * is still this worker, so the next enqueue starts a fresh worker.
	 */
	private WriteTask takeTask(){
		WriteTask answer = null;
		this.lock.lock();
		try{
			while(!Thread.currentThread().isInterrupted()){
				if(!this.queue.isEmpty()){
					answer = this.queue.removeFirst();
					break;
				}
				else{
					boolean ok = false;
					try{
						ok = this.notEmpty.await(5, TimeUnit.SECONDS);
					}catch(InterruptedException e){/**/}
					if(!ok){
						break;
					}
				}
			}
			// Clearing only when this thread is still the registered worker keeps a stale worker
			// from unsetting a newer one started by enqueue.
			if(answer == null && this.thread == Thread.currentThread())
				this.thread = null;
		}finally{
			this.lock.unlock();
		}
		return answer;
	}
	
	/**清空队列**/
	public final void clear(){
		LinkedList<WriteTask> dropped;
		this.lock.lock();
		try{
			dropped = new LinkedList<WriteTask>(this.queue);
			this.queue.clear();
			if(this.thread != null){
				this.thread.interrupt();
				this.thread = null;
			}
		}finally{
			this.lock.unlock();
		}
		for(WriteTask task : dropped){
			// Each dropped task held one reference from enqueue, so it is released here as the
			// worker would have done.
			if(task.image.release() <= 0){
				synchronized(this.cache.memory){
					this.cache.memory.remove(task.key);
				}
			}
		}
	}
	
	/**加一个写文件任务**/
	public final void enqueue(String key, final Image image, byte compressMode){
		// A failed acquire means the image was already fully released, so it is not queued.
		if(image.tryAcquire()){
			this.lock.lock();
			try{
				this.queue.add(new WriteTask(key, image, compressMode));
				this.notEmpty.signal();
				// A new worker starts when none is registered, or when the registered one has died
				// with tasks still waiting.
				if(this.thread == null ||
						(this.queue.size() > 1 && !this.thread.isAlive())){
					this.thread = new Thread(this);
					this.thread.setDaemon(true);
					this.thread.start();
				}
			}finally{
				this.lock.unlock();
			}
		}
	}
	
	@Override
	public final void run() {
		boolean goNext = true;
		while(goNext){
			WriteTask task = this.takeTask();
			if(task == null)
				goNext = false;
			else{
				Image image = task.image;
				
				try{
					this.cache.writeDownImg(task.key, image.getBitmap(), task.format);
				}catch(Throwable e){/**/}
				if(image.release() <= 0){ // 引用已全部释放，从内存缓存中移除
					synchronized(this.cache.memory){
						this.cache.memory.remove(task.key);
					}
				}
			}
		}
	}
	
}
