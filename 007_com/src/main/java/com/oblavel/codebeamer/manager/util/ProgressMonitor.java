package com.oblavel.codebeamer.manager.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * A named progress counter object to record progress on data processing
 */
public class ProgressMonitor {

	/**
	 * Transitions through setState record timestamps: RUNNING sets the start time, FINISHED the
	 * end time, WAITING neither.
	 */
	public enum State {
		WAITING, RUNNING, FINISHED
	};

	private final String name;
	private State state;
	private Date startTime;
	private Date endTime;
	private long progressCounter;
	/**
	 * The expected final value of the counter, or null if it is not known.
	 */
	private Long total;

	public ProgressMonitor(String name) {
		this.name = name;
		state = State.WAITING;
		progressCounter = 0;
	}

	public String getName() {
		return name;
	}

	public void incrementCounter() {
		progressCounter++;
	}

	public long getCounter() {
		return progressCounter;
	}

	public ProgressMonitor setCounter(long counter) {
		this.progressCounter = counter;
		return this;
	}

	public Long getTotal() {
		return total;
	}

	public ProgressMonitor setTotal(Long total) {
		this.total = total;
		return this;
	}

	/**
	 * Wraps the stream so that the counter follows the number of bytes read from it.
	 * @param in the stream to read
	 * @param length the number of bytes expected, becomes the total
	 * @return the wrapping stream
	 */
	public InputStream wrapStreamAndCountProgress(InputStream in, long length) {
		// Resets the counter, so it counts only this stream's bytes.
		setCounter(0).setTotal(Long.valueOf(length));
		return new ProxyInputStream(in) {
			@Override
			protected void afterRead(int n) throws IOException {
				// At the end of the stream n is -1 and must not lower the counter.
				if (n > 0) {
					// Counts the bytes actually read, which may differ from the expected length.
					progressCounter += n;
				}
			}
		};
	}

	public State getState() {
		return state;
	}

	/**
	 * Setting RUNNING again resets the start time, and FINISHED again moves the end time.
	 */
	public void setState(State status) {
		this.state = status;
		// WAITING has no case and leaves both timestamps as they were.
		switch (status) {
			case RUNNING : startTime = new Date(); break;
			case FINISHED : endTime = new Date(); break;
		}
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	/**
	 * Returns elapsed time in seconds or 0 if this is not started yet
	 */
	public int getRuntime() {
		if (startTime==null) {
			return 0;
		}

		// While still running, the time is measured up to now.
		Date end = endTime!=null?endTime:new Date();
		long time = end.getTime()-startTime.getTime();

		// Truncates to whole seconds, e.g. 1999 ms gives 1.
		return (int)(time/1000);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
