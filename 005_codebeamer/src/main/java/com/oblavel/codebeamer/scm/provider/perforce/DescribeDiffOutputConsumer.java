package com.oblavel.codebeamer.scm.provider.perforce;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is used to parse output from the
 * <code>p4 describe -s -du <i>changeSetId</i></code> command.
 */
public class DescribeDiffOutputConsumer extends ScmLoggerConsumer implements OutputStreamLineConsumer {

	private static final Logger logger = Logger.getLogger(DescribeDiffOutputConsumer.class);

	// Result
	private Map<String, StringBuilder> diffs = new LinkedHashMap<>();

	/**
	 * Returns diffs for all files (trims them, as they will start and end with an
	 * empty line).
	 */
	public Map<String, String> getDiffs() {
		// This is a live view: the builders are trimmed on each read and not copied.
		return Maps.transformValues(diffs, new Function<StringBuilder, String>() {

			@Override
			public String apply(StringBuilder buf) {
				return buf.toString().trim();
			}

		});
	}

	/**
	 * The structure of the output is this:
	 * <code>
	 *
of stuff
Change 6192 by somebody@somelocation on 2019/09/20 07:23:21

	Change title - description.

Affected files ...

... //sometimething/a.cpp#2 edit
... //sometimething/a.h#3 edit

... //sometimething/c.cpp#2 edit
... //sometimething/c.h#3 edit

Differences ...

==== //sometimething/a.cpp#2 (text) ====

... all changes since 3

==== //sometimething/a.h#3 (text) ====

... all changes since 4

==== //sometimething/c.cpp#2 (text) ====

... all changes since 5

==== //sometimething/c.h#3 (text) ====

... all changes since 6
	 * </code>
	 * 
	 * As you can see, there are 3 sections, one followed by the blank line, and then
	 * the text of the file (trimmed, as it will start and end with an empty line)
	 * follows. There is no demarcation that a given diff ends and a next one begins
	 * (only text " ==== filename ====")
	 * 
	 * This class processes the file sections respectively.
	 */
	private enum State {

		/** Starting state */
		Start(null) {

		},

		/**
		 * State when new affected files starts, followed by affected files, an empty,
		 * line, and the next section begins.
		 */
		inAffectedFiles("Affected files ...") {
			@Override
			protected void handleLine(DescribeDiffOutputConsumer consumer, String line) {
				// Only "... path#rev action" lines register files. "//x/a.cpp#2 edit" gives the
				// key "//x/a.cpp", and blank lines are ignored.
				if (line.startsWith("... ")) {
					String affectedLine = StringUtils.removeStart(line, "... ");
					String affectedFile = StringUtils.substringBeforeLast(affectedLine, "#");
					if (logger.isDebugEnabled()) {
						logger.debug("Found affected file:" + affectedFile);
					}
					consumer.diffs.put(affectedFile.trim(), new StringBuilder());
				}
			}
		},
		/**
		 * State when the beginning of the "Differences ..." section, followed by the
		 * start of the first diff cooked into
		 * <code> ==== filename ====\n<br>
		 * line</code> section(s).
		 */
		inDifferences("Differences ...") {

			@Override
			protected void handleLine(DescribeDiffOutputConsumer consumer, String line) {
				consumer.handleDifferencesLine(line);
			}

		};

		/**
		 * Allowed transitions between states. Used in getNextState - this is used to
		 * look for a line that is indicating a next state.
		 */
		static Map<State, State> possibleTransitions = new LinkedHashMap<State, State>() {
			{
				put(Start, inAffectedFiles);
				put(inAffectedFiles, inDifferences);
			}
		};

		private String changeWhenLineStarts;

		private State(String start) {
			this.changeWhenLineStarts = start;
		}

		State getNextState() {
			return possibleTransitions.get(this);
		}

		/**
		 * @param line - line on which to define a possible new state
		 * @return new state (if there's a new state) otherwise null.
		 */
		public State checkStateChange(String line) {
			State nextState = getNextState();
			// The header line that switches state is consumed by the switch and not handled as
			// content.
			if (nextState != null && line.startsWith(nextState.changeWhenLineStarts)) {
				return nextState;
			}
			return null;
		}

		protected void handleLine(DescribeDiffOutputConsumer consumer, String line) {
		}

	};

	private State state = State.Start;

	/**
	 * Depending on the current {@link #state}, the {@link #consumeLine(String)}
	 * calls a corresponding state consume dedicated method.
	 * 
	 * @param line - one beautiful line of the output of the command.
	 */
	@Override
	public void consumeLine(String line) {
		// The line is passed to the superclass first so it is logged even when it only changes
		// state.
		super.consumeLine(line);
		State newState = state.checkStateChange(line);
		if (newState != null) {
			state = newState;
		} else {
			state.handleLine(this, line);
		}
	}

	private Map.Entry<String, StringBuilder> currentDiff;

	protected void handleDifferencesLine(String line) {
		// A header is recognised only when its name matches an affected file followed by "#".
		// Otherwise the line is appended to the current diff as ordinary content.
		if (line.startsWith("==== ") && line.endsWith("====")) {
			if (logger.isDebugEnabled()) {
				logger.debug("Line appears like start of a diff file:" + line);
			}
			String fileNamePart = StringUtils.substringBetween(line, "==== ", "====");
			for (Map.Entry<String, StringBuilder> affectedFile : diffs.entrySet()) {
				if (fileNamePart.startsWith(affectedFile.getKey() + "#")) {
					this.currentDiff = affectedFile;
					return;
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Handling as normal line because does not match with affected files:" + diffs.keySet());
			}
		}
		// Lines before the first matched header are dropped, because there is no current diff yet.
		if (currentDiff != null) {
			currentDiff.getValue().append(line).append("\n");
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Skipping line because no current diff found:" + line);
			}
		}
	}

}
