package task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doWork on a worker thread of its own and hands the result to onPostExecute on the main
 * thread. finish ends the worker thread once the task is no longer needed.
 */
public abstract class BackgroundTask {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	protected abstract Object doWork(Object[] params);

	/** Called on the main thread with the result of doWork. */
	protected void onPostExecute(Object result) {}

	public final BackgroundTask execute(final Object... params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Object result = doWork(params);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	/** Stops the worker thread; work already started runs to its end. */
	protected void finish() {
		executor.shutdown();
	}
}
