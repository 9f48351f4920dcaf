/*
 * Parses git blame output line by line into BlamedLine records. A header line with the ref and
 * line numbers starts a record, "attribute value" lines fill its fields by name, and a
 * tab-prefixed line supplies the content and completes the record. Attributes are cached per ref
 * in changesByRef, so later groups for the same commit, whose headers come without attribute
 * lines, start from a clone that already carries them. Finished records collect in blames in
 * output order.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.utils.OutputStreamLinesConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.ConfigurablePropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;

public class BlameOutputConsumer extends OutputStreamLinesConsumer {
	private static final Logger logger = Logger.getLogger(BlameOutputConsumer.class);

	/**
	 * Set again after each content line, so the next line is read as a header.
	 */
	private boolean nextLineShouldBeHeader = true;
	private BlamedLine blame = null;
	/**
	 * Taken from the optional fourth header field; when that field is absent, the remaining count
	 * from the previous group stays in effect.
	 */
	private int numLinesInGroup;

	final List<BlamedLine> blames = new ArrayList<BlamedLine>();
	private Map<String, BlamedLine> changesByRef = new HashMap<String, BlamedLine>();

	@Override
	public void consumeLine(String line) {
		if (logger.isDebugEnabled()) {
			logger.debug("line:<" + line + ">");
		}
		// With no current record, or right after a content line, the line must be a header;
		// otherwise a tab marks content and anything else is an attribute.
		if (blame == null || nextLineShouldBeHeader) {
			parseHeaderLine(line);

			nextLineShouldBeHeader = false;
		} else {
			if (line.startsWith("\t")) {
				parseContentLine(line);
			} else {
				parseHeaderAttributes(line);
			}
		}
	}

	/**
	 * Parse lines like:
	 *
	 * <pre>
	    &lt;ATTRIBUTE>&lt;SPACE>&lt;VALUE>
	 * </pre>
	 */
	private void parseHeaderAttributes(String line) {
		int idx = line.indexOf(" ");
		if (idx == -1) {
			logger.debug("Skipping attribute, can not parse it");
			return;
		}

		String attribute = line.substring(0, idx);
		String value = line.substring(idx + 1);
		// Dashes become underscores so an attribute such as "author-mail" matches the field
		// author_mail, which Spring sets by direct field access and converts from the string
		// value.
		attribute = attribute.replaceAll("-", "_"); // convert 'committer-mail' to 'committer_mail'
		try {
			ConfigurablePropertyAccessor accessor = PropertyAccessorFactory.forDirectFieldAccess(blame);
			accessor.setPropertyValue(attribute, value);
		} catch (BeansException ex) {
			// silently ignore
			logger.debug("Can not set attribute <" + attribute + "> with value <" + value + ">");
		}
	}

	/**
	 * Parsed lines like:
	 *
	 * <pre>
	 * |&lt;TAB>&lt;CONTENT>
	 * </pre>
	 */
	private void parseContentLine(String line) {
		// Drops the leading tab so only the file content is stored.
		line = line.substring(1);
		blame.line = line;
		blames.add(blame);
		// For a group of 3 the count goes 3, 2, 1, 0; after the third line the record is cleared,
		// and before that a clone is made so each line gets its own object.
		numLinesInGroup--;
		if (numLinesInGroup <= 0) {
			blame = null;
		} else {
			blame = blame.clone();
		}
		nextLineShouldBeHeader = true;
	}

	/**
	 * Parses lines like:
	 *
	 * <pre>
	 * 0000268fbe73d93d6c67f6aac1a1baed94e73848 132 136 122
	 * |&lt;REF>&lt;SPACE>&lt;ORIGINAL-LINE-NO>&lt;SPACE>&lt;CURRENT-LINE-NO>&lt;SPACE>[&lt;NUM-LINES-IN-THIS-CHUNK>]
	 * </pre>
	 */
	private void parseHeaderLine(String line) {
		// The ref in the first field is the cache key for the commit attributes.
		String[] headerparts = line.split("\\s");
		String ref = headerparts[0];
		// A new ref stores the very object that the following attribute lines fill, so the cache
		// gains those attributes; known refs get a clone so the cached copy keeps its values.
		blame = changesByRef.get(ref);
		if (blame != null) {
			blame = blame.clone();
		} else {
			blame = new BlamedLine();
			blame.ref = ref;
			changesByRef.put(ref, blame);
		}
		blame.originalLineNo = Integer.parseInt(headerparts[1]);
		blame.lineNo = Integer.parseInt(headerparts[2]);
		if (headerparts.length > 3) {
			numLinesInGroup = Integer.parseInt(headerparts[3]);
		}
	}

	/**
	 * @return the parsed blames while consuming the lines of the output. Can be empty when the file has no blames in the specified revision, or the
	 *         file does not exist.
	 */
	public List<BlamedLine> getBlames() {
		return blames;
	}
}
