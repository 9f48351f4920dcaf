package com.oblavel.codebeamer.event;

import java.util.concurrent.Callable;

/**
 * Silent block which avoiding triggering new events, but the call to block can be nested.
 */
public class SilentBlock {

	/**
	 * The count a thread reads when it holds no value.
	 */
	private static final Integer NULL = 0;

	private ThreadLocal<Integer> currentThreadEnabledCounter = new ThreadLocal<Integer>() {
		@Override
		public void set(Integer value) {
			// Zero or negative counts remove the thread-local entry instead of storing it, so
			// threads outside any silent block hold no value.
			if(value != null && value > 0) {
				super.set(value);
			} else {
				remove();
			}
		}

		@Override
		public Integer get() {
			Integer value = super.get();
			if (value == null) {
				value = NULL;
			}
			return value;
		}
	};

	/**
	 * Resets the sending enabled/disabled counter to zero for the current thread.
	 */
	public void reset() {
		currentThreadEnabledCounter.remove();
	}

	/**
	 * Returns true if no silent block is active for the current thread.
	 */
	public boolean isEnabled() {
		Integer value = currentThreadEnabledCounter.get();
		// Any positive count means at least one silent block is open on this thread.
		return value == 0;
	}

	/**
	 * Increase or decrease the counter of sending enabled/disabled counter (current value + delta).
	 *
	 * @param delta delta increase/decrease value.
	 */
	protected void addToCounter(int delta) {
		Integer oldvalue = currentThreadEnabledCounter.get();
		currentThreadEnabledCounter.set(oldvalue + delta);
	}

	/**
	 * Executes the codeblock and sets SilentBlock around it.
	 *
	 * @param <T> type to return
	 * @param codeblock the call to execute
	 * @return the returned value of the codeblock
	 * @throws Exception for any kind thrown in the codeblock
	 */
	public <T> T silent(Callable<T> codeblock) throws Exception {
		try {
			// Counting rather than a flag lets silent blocks nest: two nested blocks reach 2, and
			// sending resumes only when both have exited.
			addToCounter(1);
			return codeblock.call();
		} finally {
			// Runs in finally so an exception in the codeblock still closes the block; a count
			// that would drop below zero clears the entry instead.
			addToCounter(-1);
		}
	}

	/**
	 * Executes the codeblock and sets SilentBlock around it if the silent is true. If silent false, just execute the codeblock.
	 *
	 * @param <T> type to return
	 * @param codeblock the call to execute
	 * @return the returned value of the codeblock
	 * @throws Exception for any kind thrown in the codeblock
	 */
	public <T> T execute(Callable<T> codeblock, boolean silent) throws Exception {
		if (silent) {
			return silent(codeblock);
		} else {
			return codeblock.call();
		}
	}

}
