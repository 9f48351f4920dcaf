package com.oblavel.codebeamer.scm.provider.perforce;

import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Turns each line of -F formatted output into a row keyed by the P4Fields names, in field order.
 */
public class P4FormattedResponseConsumer implements OutputStreamLineConsumer,
		IRowConsumer {
	private static final Logger logger = Logger.getLogger(P4FormattedResponseConsumer.class);

	private P4Fields fields;
	private IRowConsumer rowConsumer;

	public P4FormattedResponseConsumer(P4Fields fields) {
		this(fields, null);
	}

	public P4FormattedResponseConsumer(P4Fields fields, IRowConsumer rowConsumer) {
		this.fields = fields;
		this.rowConsumer = rowConsumer;
	}

	@Override
	public void consumeLine(String line) {
		Map<String, String> row = new LinkedHashMap<>();

		// String.split treats the separator as a regular expression; the marker has no regex
		// metacharacters, so it matches literally. The negative limit keeps trailing empty values, so
		// a line ending in empty fields still passes the count check.
		String[] values = line.split(P4Fields.SEPARATOR, -1);

		if (fields != null) {
			// A line whose value count differs from the field count is passed on as an empty row
			// rather than dropped.
			if (fields.getFields().size() != values.length) {
				logger.warn("Ignoring line, because not the expected number of fields has arrived:" + line);
			} else {
				int i = 0;
				for (String field : fields.getFields()) {
					row.put(field, values[i++]);
				}
			}
		}

		// An empty row is also forwarded when fields is null.
		consumeRow(row);
	}

	@Override
	public void consumeRow(Map<String, String> row) {
		if (rowConsumer != null) {
			rowConsumer.consumeRow(row);
		}
	}

	@Override
	public void finished() {
		if (rowConsumer != null) {
			rowConsumer.finished();
		}
	}
}
