package com.taltero.mobile.core.net;

/**
 * Executes an expensive task on another thread. Single-use.
 */
public abstract class BackgroundTask {
	// Guarded by this.
	private int state = EXEC_NONE;
	
	private Thread worker;

	// Guarded by this.
	private int exitCode = 0;
		
	/**
	 * Task-specific hook; not called by this class.
	 * 
	 * @return a status code.
	 */
	public abstract int prepare();
	
	/**
	 * Performs the actual work of the background task.
	 * 
	 * @return 0 = success, 1 = aborted, any other value = error.
	 */
	public abstract int doWork();
	
	/**
	 * Starts this task.
	 * 
	 * @return true if the task was started, false if the task has 
	 * already been started.
	 */
	public final boolean start() {
		// Checking and setting state under one lock means start succeeds at most once, even when
		// two threads call it together.
		synchronized (this) {
			if (state != EXEC_NONE) {
				return false;
			}
			state = EXEC_READY;
		
		// Start a new thread to run the task in the background.
		// Any modifications to 'state' or 'exitCode' must be protected!
		final BackgroundTask task = this;
		// The worker reports only through finish(), which locks the task, so the synchronized
		// getters see its writes to state and exitCode.
		worker  = new Thread() {
			@Override
			public void run() {
				int code = task.doWork();
				finish(task, code);
			}
		};
		worker.start();
		}
		return true;
	}
		
	/**
	 * Waits up to five seconds for this task to finish.
	 * 
	 * @return true if the task ended aborted or the wait was interrupted.
	 */
	public boolean join() { 
		return joinTimeout(5000);
	}
	
	/**
	 * Waits for this task to finish.
	 * 
	 * @param timeoutMillis the maximum time to wait.
	 * @return true if the task ended aborted or the wait was interrupted.
	 */
	public boolean joinTimeout(int timeoutMillis) {
		return awaitThread(timeoutMillis);
	}

	/**
	 * Gets the current state of this background task.
	 * 
	 * @return the current state.
	 */
	public final synchronized int getState() {
		return state;
	}
	
	/**
	 * Gets the task's internal status code.
	 * <p>
	 * Do not call this method until the task has finished.</p>
	 * 
	 * @return an error code. 0 = success.
	 */
	public final synchronized int getExitCode() {
		return this.exitCode;
	}

	/**
	 * Waits for the worker thread to finish. If the thread does not 
	 * respond within the provided time, this method returns without 
	 * waiting any longer.
	 * 
	 * @param timeoutMillis the maximum time to wait.
	 * @return true if the task ended aborted or the wait was interrupted, 
	 *  false otherwise or if the task is not running.
	 */
	protected final boolean awaitThread(int timeoutMillis) {
		final Thread thread;
		// Only a running task can be awaited.
		synchronized (this) {
			// Null before start() and after a completed join, so there is nothing to wait for.
			if (worker == null || state != EXEC_READY) {
				return false;
			}
			thread = worker;
			// Marking the abort request first makes a second awaitThread call see a non-READY
			// state and return false at once.
			state = EXEC_ABORT_CALL;
		}
		
		// Wait for the thread.
		try {
			// join returns when the timeout passes even if the thread still runs. The state then
			// stays EXEC_ABORT_CALL and the result is false.
			thread.join(timeoutMillis);
			synchronized (this) {
				worker = null;
			}
		}
		catch (InterruptedException e) {
			synchronized (this) {
				state = EXEC_ABORTED;
			}
			return true;
		}

		// Check the result.
		synchronized (this) {
			// True only if doWork returned 1. A task that finished with 0 or an error code reports
			// false.
			return (state == EXEC_ABORTED);
		}
	}

	/**
	 * Set the exit code.
	 */
	private static void finish(BackgroundTask task, int code) {
		synchronized (task) {
			task.exitCode = code;
			// Maps doWork's code: 0 gives DONE, 1 gives ABORTED, and any other value, e.g. -1 or
			// 7, gives ERROR. This overwrites the EXEC_ABORT_CALL set by awaitThread.
			if (code == 0) {
				task.state = EXEC_DONE;
			}
			else if (code == 1) {
				task.state = EXEC_ABORTED;
			}
			else {
				task.state = EXEC_ERROR;
			}
		}
	}

	/**
	 * The task has not started.
	 */
	protected static final int EXEC_NONE = 0;

	/**
	 * Execution has started.
	 */
	protected static final int EXEC_READY = 1;

	/**
	 * Execution succeeded.
	 */
	protected static final int EXEC_DONE = 2;

	/**
	 * A user abort was requested.
	 */
	protected static final int EXEC_ABORT_CALL = 3;

	/**
	 * The task was aborted by the user.
	 */
	protected static final int EXEC_ABORTED = 4;

	/**
	 * Execution failed with an error.
	 */
	protected static final int EXEC_ERROR = 5;

}
