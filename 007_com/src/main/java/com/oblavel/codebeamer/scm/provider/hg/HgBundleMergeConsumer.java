/*
 * Reads the output of a Mercurial command line by line and keeps the unresolved-file count from
 * summary lines such as "... 2 files unresolved". Each line is handed to the parent logger
 * consumer first. getConflictCount stays 0 when no line matches.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class HgBundleMergeConsumer extends ScmLoggerConsumer {

	/**
	 * Matches summary lines that contain "N files unresolved", e.g. "0 files
	 * updated, 0 files merged, 0 files removed, 2 files unresolved" gives 2.
	 */
	private final Pattern UNRESOLVED_PATTERN = Pattern.compile(".*?(\\d+)\\s+files unresolved.*");

	private int conflictCount = 0;

	@Override
	public void consumeLine(String line) {
		super.consumeLine(line);
		// Blank lines are logged by the parent consumer but skipped for matching.
		if (StringUtils.isBlank(line)) {
			return;
		}
		Matcher matcher = UNRESOLVED_PATTERN.matcher(line);
		if (matcher.matches()) {
			Integer result = NumberUtils.createInteger(matcher.group(1));
			if (result != null) {
				// Every match overwrites the count, so the last summary line seen wins rather than
				// the counts being added up.
				conflictCount = result.intValue();
			}
		}
	}

	public int getConflictCount() {
		return conflictCount;
	}
}
