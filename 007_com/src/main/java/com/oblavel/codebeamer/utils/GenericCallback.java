package com.oblavel.codebeamer.utils;

import java.util.Map;

/**
 * A callback that a long running operation calls back, e.g. to report its progress.
 */
public interface GenericCallback {

	/**
	 * @param callbackData data passed by the invoker, may be null
	 * @return any result for the invoker
	 */
	Object doInInvoker(Map callbackData) throws Exception;
}
