package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Function;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Marking locations of document content (possibly not preserved during some web editing) with special strings
 * works like this:
 * <p/>
 * <ul>
 * <li>when document is exported to DOCX, register a callback and replace with a marker at certain location
 * <li>when document is uploaded, find the markers and execute the registered callbacks one by one
 * </ul>
 *
 *
 */
public class LocationMarkers {

	private static final Logger logger = Logger.getLogger(LocationMarkers.class);

	private static volatile int markerIdGenerator = 0;

	public interface MarkerCallback {

		/**
		 * Called for each matching location marker, when a document is processed (uploaded and parsed)
		 *
		 * @param position a relative position (i.e. "charCount") to the given text buffer
		 * @param buf the text collected since the location marker and this point of time
		 * @param note a note provided for every marker
		 */
		void markerFound(Integer position, StringBuffer buf, String note);
	}

	private Map<Integer, MarkerCallback> callbacks = new HashMap<Integer, MarkerCallback>();

	private static final char MARKER_CHARACTER = '\u7f55';

	/**
	 * Called when the markup is created
	 *
	 * @param callback the callback to be executed
	 * @param note a note to the marker
	 * @return a String marker for the callback function
	 */
	public String createMarker(MarkerCallback callback, String note) {
		// The counter is static and shared by all instances; the volatile field does not make the
		// increment atomic, so concurrent callers could get the same id.
		int id = markerIdGenerator++;

		// store the callback, so later it can be executed
		if (callback != null) {
			callbacks.put(id, callback);
		}

		// returns a marker, which is a key to the previously stored callback
		return MARKER_CHARACTER + String.valueOf(id) + "-" + StringUtils.trimToNull(note) + MARKER_CHARACTER;
	}

	/**
	 * Both groups are reluctant, so a marker ends at the first closing marker character after the
	 * dash. Marker format: char, id, dash, note, char.
	 */
	private static Pattern findMarker = Pattern.compile(MARKER_CHARACTER + "(\\d*?)-(.*?)" + MARKER_CHARACTER);

	/**
	 * A function that provides a new {@link Command} for the given {@link MarkerMatch}.
	 *
	 * See {@link #REMOVE_MARKER_AND_EXECUTE_CALLBACK} for a useful implementation. You can add your own
	 * ones who executes callbacks conditionally, skipping some of them.
	 */
	public static enum Command implements Function<MarkerMatch, Command> {

		/**
		 * Leave the marker and the callback in place (do nothing)
		 */
		SKIP {

			@Override
			public void execute(StringBuffer buf, MarkerMatch match, Matcher m) {
				// The raw marker is appended back, putting it unchanged in the output; its dollar
				// signs or backslashes would be read as group references.
				m.appendReplacement(buf, match.match);
			}
		},

		/**
		 * Remove only the marker
		 */

		REMOVE_MARKER_ONLY {

			@Override
			public void execute(StringBuffer buf, MarkerMatch match, Matcher m) {
				m.appendReplacement(buf, "");
			}
		},

		/**
		 * Remove the marker, then execute the callback.
		 */
		REMOVE_MARKER_AND_EXECUTE_CALLBACK {

			@Override
			public void execute(StringBuffer buf, MarkerMatch match, Matcher m) {
				REMOVE_MARKER_ONLY.execute(buf, match, m);

				if (logger.isDebugEnabled()) {
					logger.debug("Executing marker " + match);
				}
				if (match.callback != null) {
					// The position handed to the callback is the buffer length right after the
					// marker is removed, which is the marker's offset in the output text.
					match.callback.markerFound(buf.length(), buf, match.note);
				}
			}
		};

		/**
		 * @param buf the result, the text without the markers (removed if appropriate)
		 * @param match the current marker, found in the source text
		 * @param m the regexp matcher of the marker
		 */
		public abstract void execute(StringBuffer buf, MarkerMatch match, Matcher m);

		@Override
		public Command apply(MarkerMatch input) {
			return this;
		}
	}

	/**
	 * Contains a found marker with all its properties.
	 *
	 * @see LocationMarkers.Command#REMOVE_MARKER_AND_EXECUTE_CALLBACK
	 */
	class MarkerMatch {

		public MarkerMatch(Matcher m) {
			match = m.group();

			id = m.group(1);
			note = StringUtils.trimToNull(m.group(2));

			// The id group may match no digits, in which case this throws NumberFormatException.
			markerId = Integer.valueOf(id);

			callback = callbacks.get(markerId);
		}

		/** The matched marker rawstring */
		public String match;
		public String id;
		public String note;

		public Integer markerId;

		/** The callback related to this markerId */
		public MarkerCallback callback;

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	}

	/**
	 * Look for hidden markers within the given text and apply the command on each of them.
	 *
	 * @param text the original input, including possible markers
	 * @param command executes the commands upon the markers
	 * @return the result, with the markers processed by the command
	 */
	public String processMarkers(String text, Command command) {
		return processMarkers(text, (Function<MarkerMatch, Command>) command);
	}

	/**
	 * Look for hidden markers within the given text and apply the provided command on each of them.
	 *
	 * @param text the original input, including possible markers
	 * @param commander provides the commands executed upon the markers
	 * @return the result, with the markers processed by the commands
	 */
	public String processMarkers(String text, Function<MarkerMatch, Command> commander) {
		StringBuffer buf = new StringBuffer();

		if (logger.isDebugEnabled()) {
			logger.debug("Finding markers and " + commander + " callbacks on <" + text + ">");
		}

		Matcher m = findMarker.matcher(text);

		while (m.find()) {
			MarkerMatch match = new MarkerMatch(m);

			Command command = commander.apply(match);
			if (logger.isDebugEnabled()) {
				logger.debug("Executing " + command + " on " + match);
			}

			// A null command appends nothing here; appendReplacement on the next match or
			// appendTail still copies the marker text into the output.
			if (command != null) {
				command.execute(buf, match, m);
			}
		}

		m.appendTail(buf);

		return buf.toString();
	}
}
