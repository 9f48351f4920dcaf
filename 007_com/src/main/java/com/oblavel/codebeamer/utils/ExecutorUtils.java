package com.oblavel.codebeamer.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * Helpers to run tasks with executors.
 */
public class ExecutorUtils {

	/**
	 * Runs all tasks with the executor and waits until all are done. A task that the executor
	 * rejects (because it is saturated) is run in the calling thread instead. A failing task does
	 * not stop the others; its failure is in its future.
	 *
	 * @return the futures of the tasks, in the order of the tasks
	 * @throws InterruptedException if the calling thread was interrupted while waiting
	 */
	public static <T> List<Future<T>> invokeAllAndAvoidSaturation(ExecutorService executor, Collection<? extends Callable<T>> tasks) throws InterruptedException {
		List<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
		for (Callable<T> task : tasks) {
			try {
				futures.add(executor.submit(task));
			} catch (RejectedExecutionException ex) {
				// A rejected task runs right here in the calling thread. Its failure is kept in
				// the FutureTask, so the loop goes on with the next task.
				FutureTask<T> future = new FutureTask<T>(task);
				future.run();
				futures.add(future);
			}
		}
		for (Future<T> future : futures) {
			try {
				// Waits for each future in turn. An interrupt ends the wait with
				// InterruptedException and leaves the tasks still queued or running.
				future.get();
			} catch (ExecutionException ex) {
				// the failure stays in the future
			}
		}
		return futures;
	}
}
