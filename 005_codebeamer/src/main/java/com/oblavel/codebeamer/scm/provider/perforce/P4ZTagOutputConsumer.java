package com.oblavel.codebeamer.scm.provider.perforce;

import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * An OutputStreamLineConsumer which collects lines from a p4 output and
 * builds rows out of the -z tag output.
 * 
 * 
 */
public class P4ZTagOutputConsumer extends ScmLoggerConsumer implements OutputStreamLineConsumer, IRowConsumer {
	private static final Logger logger = Logger.getLogger(P4ZTagOutputConsumer.class);

	private Map<String, StringBuffer> currentRow = new LinkedHashMap<>();
	private String currentProp = null;

	public P4ZTagOutputConsumer() {
		super();
	}

	public P4ZTagOutputConsumer(Logger logger) {
		super(logger);
	}

	@Override
	public void consumeLine(String line) {
		super.consumeLine(line);

		// Tagged lines look like "... name value"; the name ends at the first space and the rest,
		// possibly empty, is the value.
		if (line.startsWith("... ")) {
			String lineWithoutPrefix = StringUtils.removeStart(line, "... ");

			int idx = lineWithoutPrefix.indexOf(" ");
			if (idx != -1) {
				String prop = lineWithoutPrefix.substring(0, idx);
				String val = lineWithoutPrefix.substring(idx + 1);
				addProp(prop, val);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Line starts with dots, but has no property, so adding as simple line:" + line);
				}

				// add the line to the last property
				addProp(null, line);
			}
		} else {
			// add the whole line to the last property
			addProp(null, line);
		}
	}

	private void addProp(String prop, String value) {
		// With no property yet seen, continuation text is stored under a null key.
		if (prop == null) {
			prop = currentProp;
		} else {
			// a property already in the row starts a new row
			if (currentRow.containsKey(prop)) {
				flushRow();
			}
		}

		StringBuffer currentValue = currentRow.get(prop);
		if (currentValue == null) {
			currentValue = new StringBuffer();
		}

		// TODO: non global trim for lines
		// add new line unless the buffer is empty and add the next chunk
		if (currentValue.length() != 0) {
			currentValue.append("\n");
		}
		currentValue.append(value);

		currentRow.put(prop, currentValue);

		currentProp = prop;
	}

	@Override
	public void consumeRow(Map<String, String> row) {
		List<Map<String, String>> subRows = convertIndexedRowToMultiRows(row, indexedProps);
		consumeRowWithIndexedProperties(row, subRows);
	}

	/**
	 * Gets called when the indexed properties of a row were converted to sub-rows.
	 * 
	 * @param row the row without the indexed properties
	 * @param subRows the sub-rows from the indexed properties
	 */
	protected void consumeRowWithIndexedProperties(Map<String, String> row, List<Map<String, String>> subRows) {
		// do nothing
	}

	private void flushRow() {
		// Only the last property's trailing newline is trimmed; earlier values keep theirs.
		if (!currentRow.isEmpty()) {
			// trim the last enter
			if (currentProp != null) {
				StringBuffer lastValue = currentRow.get(currentProp);
				if (lastValue != null && lastValue.length() > 0 && lastValue.charAt(lastValue.length() - 1) == '\n') {
					lastValue.setLength(lastValue.length() - 1);
				}
			}

			Map<String, String> result = new LinkedHashMap<>();

			for (Map.Entry<String, StringBuffer> e : currentRow.entrySet()) {
				result.put(e.getKey(), e.getValue().toString());
			}

			consumeRow(result);

			// Cleared after consumeRow, so a subclass must copy anything it keeps from the row.
			currentProp = null;
			currentRow.clear();
		}
	}

	@Override
	public void finished() {
		// add the last row
		flushRow();
	}

	/**
	 * In some p4 commands the fields in the tagged output are indexed like e.g. desc0, desc1, ..., break
	 * them down in multiple rows.
	 */
	private List<String> indexedProps = new ArrayList<>();

	public List<String> getIndexedProps() {
		return indexedProps;
	}

	/**
	 * Must be set before output is consumed, because rows are split as they are flushed.
	 */
	public P4ZTagOutputConsumer setIndexedProps(String... indexedProps) {
		setIndexedProps(Arrays.asList(indexedProps));
		return this;
	}

	public P4ZTagOutputConsumer setIndexedProps(List<String> indexedProps) {
		this.indexedProps = indexedProps;
		return this;
	}

	/**
	 * Take a row with indexed properties and convert it to a list of rows.
	 * 
	 * @param row the original row - the indexed properties are removed from it
	 * @param keys the indexed properties which need to be put in separate rows
	 * @return the converted sub-rows
	 */
	public static List<Map<String, String>> convertIndexedRowToMultiRows(Map<String, String> row, List<String> keys) {
		List<Map<String, String>> result = new ArrayList<>();

		if (CollectionUtils.isEmpty(keys)) {
			return result;
		}

		// Indexes must be contiguous from 0: with desc0, desc1 and desc3 present, two sub-rows are
		// built and desc3 stays in the row.
		while (true) {
			int index = result.size();

			Map<String, String> extracted = new LinkedHashMap<>();

			for (String key : keys) {
				// The index comes right after the key name, e.g. key "desc" at index 2 reads
				// "desc2".
				String indexed = key + index;

				String value = row.remove(indexed);
				if (value != null) {
					extracted.put(key, value);
				}
			}

			if (extracted.isEmpty()) {
				break;
			}

			result.add(extracted);
		}

		return result;
	}
}
