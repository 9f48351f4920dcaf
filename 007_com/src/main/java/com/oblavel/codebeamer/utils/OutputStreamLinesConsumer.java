/*
 * Stores every consumed line, after passing it to the superclass, in one list. That list is both
 * the ScmLoggerConsumer result and the getEntries value. toString joins the list with newlines.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OutputStreamLinesConsumer extends ScmLoggerConsumer<List<String>> implements OutputStreamListConsumer {
	private boolean trim;
	
	public OutputStreamLinesConsumer() {
		this(false);
	}	
	
	public OutputStreamLinesConsumer(boolean trim) {		
		setResult(new ArrayList<String>());
		this.trim = trim;
	}

	@Override
	public void consumeLine( String line ) {
		if (trim) {
			// With trim enabled, surrounding whitespace is removed, and blank or null lines are
			// dropped before reaching the superclass or the list. Without trim, lines are kept
			// exactly as received.
			line = StringUtils.trimToNull(line);
			if (line == null) {
				return;
			}
		}
		super.consumeLine( line );
		getResult().add( line );
	}

	@Override
	public List<String> getEntries() {
		return getResult();
	}
	
	/**
	 * concatenates all log entries into a single string
	 */
	@Override
	public String toString() {
		return StringUtils.join(getEntries().iterator(), "\n");
	}
}
