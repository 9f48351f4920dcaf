/*
 * Extends the line consumer contract with access to the lines gathered so far.
 */
package com.oblavel.codebeamer.utils;

import java.util.List;

public interface OutputStreamListConsumer extends OutputStreamLineConsumer {
	List getEntries();
}
