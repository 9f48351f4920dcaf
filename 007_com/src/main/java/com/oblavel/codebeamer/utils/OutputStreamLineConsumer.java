package com.oblavel.codebeamer.utils;

/**
 * Receives the output of a process (or stream) line by line.
 */
public interface OutputStreamLineConsumer {

	/**
	 * Called for each line read, in order.
	 */
	void consumeLine(String line);

	/**
	 * Called once after the last line.
	 */
	void finished();
}
