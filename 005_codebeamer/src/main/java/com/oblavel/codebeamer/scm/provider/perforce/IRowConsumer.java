package com.oblavel.codebeamer.scm.provider.perforce;

import java.util.Map;

/**
 * Consumes the parsed rows of p4 ztag output, and is notified when the output is finished.
 */
public interface IRowConsumer {

	/**
	 * This is called once per parsed output record, in output order.
	 */
	void consumeRow(Map<String, String> row);

	/**
	 * This is called once after the last row.
	 */
	void finished();

}
