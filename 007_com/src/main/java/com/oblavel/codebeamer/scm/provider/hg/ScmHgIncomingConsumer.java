/*
 * Turns each output line of the form "hexnode<TAB>branches" into an ScmChangeSet, keeping them in
 * arrival order.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ScmHgIncomingConsumer extends ScmLoggerConsumer {
	protected static final String INCOMING_TEMPLATE = "{node}\\t{branches}\\n";

	/**
	 * Requires a real tab after the hex run; the branch group may be empty.
	 */
	private static final Pattern pattern = Pattern.compile("^\\s*([0-9a-fA-F]+)\t(.*)$");

	private List<ScmChangeSet> changesets = new ArrayList<ScmChangeSet>();

	@Override
	public void consumeLine(String line) {
		// The superclass still receives every line, matched or not.
		super.consumeLine(line);

		Matcher m = pattern.matcher(line);
		if (m.matches()) {
			String revision = StringUtils.trimToNull(m.group(1));
			String br = StringUtils.trimToNull(m.group(2));

			ScmChangeSet cs = new ScmChangeSet();

			cs.setRevision(revision);
			// For "a1b2\t" the branch group trims to null, so the changeset gets "default".
			cs.setBranch(StringUtils.defaultString(br, "default"));

			changesets.add(cs);
		}
	}

	public List<ScmChangeSet> getChangesets() {
		// Returns the live internal list, not a copy.
		return changesets;
	}

}
