/*
 * Reads a whole resource into a string and, for JavaScript or a null resource, looks for
 * `debugger;` statements. It logs one warning if any are found and, unless
 * isRemoveDebuggerStatement() returns false, replaces each statement with a lone semicolon. The
 * result is always written out, and both streams are closed afterwards.
 */
package com.oblavel.codebeamer.servlet.perffilters.wro4j;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.ResourceType;
import ro.isdc.wro.model.resource.processor.ResourcePreProcessor;

public class RemoveDebuggerStatementPreProcessor implements ResourcePreProcessor {

	private static final Logger logger = Logger.getLogger(RemoveDebuggerStatementPreProcessor.class);
	/**
	 * The leading \b stops a match inside names such as `mydebugger;`, and \s*? allows spacing
	 * before the semicolon, so `debugger ;` matches and becomes `;`.
	 */
	public static final Pattern PATTERN = Pattern.compile("\\bdebugger(\\s*?)\\;");

	protected boolean isRemoveDebuggerStatement() {
		return true;
	}

	@Override
	public void process(final Resource resource, final Reader reader, final Writer writer) throws IOException {
		try {
			String content = IOUtils.toString(reader);
			String result = content;
			// A null resource is treated as JavaScript, so content of unknown type is still
			// scanned.
			boolean process = resource == null || resource.getType() == ResourceType.JS;
			if (process) {
				Matcher matcher = PATTERN.matcher(content);
				boolean foundDebugger = matcher.find();
				if (foundDebugger) {
					logger.warn("Found debugger; js statement in one of the js code!");
				}
				if (isRemoveDebuggerStatement()) {
					// replaceAll resets the matcher first, so the earlier find() does not cause
					// the first statement to be skipped. Keeping ";" leaves an empty statement, so
					// `if (x) debugger;` stays valid.
					result = matcher.replaceAll(";");
				}
				if (logger.isDebugEnabled() && foundDebugger) {
					logger.debug("Removed debugger statements from:<" + content + ">, result:<" + result + ">");
				}
			}
			writer.write(result);
		} finally {
			// Both streams are closed even when reading or writing fails, so the caller must not
			// reuse the writer afterwards.
			reader.close();
			writer.close();
		}
	}

}
