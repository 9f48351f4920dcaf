/*
 * Imports CSV rows as items into a remote tracker. It first parses the command-line options and
 * downloads the item schema for the given project and tracker, then collects the names of the
 * schema fields whose type is string. Each row after the header either creates a new item from a
 * deep copy of the schema's item template or, when the id cell is filled, fetches that item and
 * updates it. Non-empty string cells are copied into the item, and a file named in the attachment
 * column is uploaded afterwards. A failed row is logged and skipped, while failures in argument
 * parsing, the schema download or file reading end the run.
 */
package com.oblavel.codebeamer.main;

import com.oblavel.codebeamer.client.RestClientConfig;
import com.oblavel.codebeamer.parser.ArgumentParser;
import com.oblavel.codebeamer.parser.ArgumentParserException;
import com.oblavel.codebeamer.parser.ArgumentParserImpl;
import com.oblavel.codebeamer.parser.Option;
import com.oblavel.codebeamer.service.CodeBeamerServiceImpl;
import com.oblavel.codebeamer.service.ServiceException;
import com.rits.cloning.Cloner;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Main {

	private static final Logger logger = Logger.getLogger(Main.class);

	/**
	 * These header names have special meaning: attachment holds a local file path to upload and id
	 * marks a row that updates an existing item.
	 */
	private static final String ATTACHMENT_FIELD = "attachment";
	private static final String ID_FIELD = "id";

	/**
	 * Lists the schema property types that may be filled from CSV; only string exists, so fields
	 * of any other type are never copied.
	 */
	private enum Type {
		STRING("string");

		private String type;

		private Type(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		/**
		 * Returns null for an empty or unknown type name, so "string" gives STRING and any other
		 * value gives null.
		 */
		public static Type getInstance(String type) {
			Type instance = null;
			if (StringUtils.isEmpty(type)) {
				return instance;
			}

			for (Type current : Type.values()) {
				if (current.getType().equals(type)) {
					instance = current;
					break;
				}
			}
			return instance;
		}

	}

	public static void main(String[] args) {
		new Main().run(args);
	}

	public void run(String[] args) {
		logger.info("Parse arguments.");

		Map<Option, Object> options = null;
		ArgumentParser argumentParser = new ArgumentParserImpl();
		try {
			options = argumentParser.parse(args);
		} catch (ArgumentParserException ex) {
			logger.error(ex.getMessage());
			argumentParser.printHelpMessage();
			return;
		}

		logger.info("Download schema.");
		// Every option is required by the parser, so these lookups are never missing.
		RestClientConfig config = new RestClientConfig(String.valueOf(options.get(Option.ENDPOINT)),
				String.valueOf(options.get(Option.USERNAME)), String.valueOf(options.get(Option.PASSWORD)));
		CodeBeamerServiceImpl service = new CodeBeamerServiceImpl();
		Map<String, Object> schema = null;

		try {
			schema = service.obtainItemSchema(String.valueOf(options.get(Option.PROJECT_ID)),
					String.valueOf(options.get(Option.TRACKER_ID)), config);
		} catch (ServiceException ex) {
			logger.error(ex);
			return;
		}

		Set<String> fields = obtainTrackerFieldsFromSchema(schema);
		Map<String, Object> itemSchema = (Map<String, Object>) schema.get("item");

		logger.info("Parse input file.");
		Reader in = null;
		try {
			in = new FileReader(String.valueOf(options.get(Option.FILE_NAME)));
			// The first record is taken as the header so cells are looked up by column name. The
			// counter is the 1-based data row number used in the log messages.
			Iterable<CSVRecord> records = CSVFormat.RFC4180.withFirstRecordAsHeader().parse(in);
			Cloner cloner = new Cloner();
			int counter = 0;
			for (CSVRecord record : records) {
				++counter;
				boolean newItem = true;

				// A row with an id column but an empty id cell still creates a new item.
				if (record.isMapped(ID_FIELD) && StringUtils.isNotEmpty(record.get(ID_FIELD))) {
					newItem = false;
				}

				// A deep copy is needed because the rows would otherwise write into the shared
				// template and leak values into later rows.
				Map<String, Object> itemSchemaClone = cloner.deepClone(itemSchema);
				if (newItem) {
					itemSchemaClone = cloner.deepClone(itemSchema);
				} else {
					try {
						// For an update the item as it is stored now is used, so fields without a
						// CSV value keep their current content.
						itemSchemaClone = (Map<String, Object>) service.getItem(record.get(ID_FIELD), config).get("item");
					} catch (ServiceException ex) {
						logger.error(String.format("Error occurred at %s. item. <%s>", counter, ex));
						continue;
					}
				}

				for (String field : fields) {
					if (record.isMapped(field)) {
						String value = record.get(field);
						// Empty cells are skipped, so a blank cell never clears an existing value.
						if (StringUtils.isNotEmpty(value)) {
							itemSchemaClone.put(field, value);
						}
					}
				}
				Map<String, Object> response = null;

				try {
					if (newItem) {
						logger.info(String.format("Create %s. item.", counter));
						response = service.createItem(itemSchemaClone, config);
					} else {
						logger.info(String.format("Update %s. item.", counter));
						response = service.updateItem(itemSchemaClone, config);
					}

					if (record.isMapped(ATTACHMENT_FIELD)) {
						String value = record.get(ATTACHMENT_FIELD);
						if (StringUtils.isNotEmpty(value)) {
							logger.info(String.format("Upload attachment to %s. item.", counter));
							File file = new File(value);

							String id = null;
							if (newItem) {
								// A new item's id is the last path segment of the uri in the
								// create response, so ".../item/1234" gives "1234".
								id = StringUtils.substringAfterLast(String.valueOf(response.get("uri")), "/");
							} else {
								id = record.get(ID_FIELD);
							}
							service.uploadAttachmentToItem(id, file, config);
						}
					}
				} catch (ServiceException ex) {
					logger.error(String.format("Error occurred at %s. item. <%s>", counter, ex));
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return;
		} finally {
			IOUtils.closeQuietly(in);
		}
		logger.info("Items are created.");
	}

	/**
	 * Reads the properties map under the schema's "type" entry and keeps each field whose type is
	 * listed in Type; null property entries are skipped.
	 */
	private Set<String> obtainTrackerFieldsFromSchema(Map<String, Object> schema) {
		Set<String> fields = new HashSet<String>();
		Map<String, Object> properties = (Map<String, Object>) ((Map<String, Object>) schema.get("type")).get("properties");

		for (String field : properties.keySet()) {
			if (properties.get(field) != null) {
				if (Type.getInstance(String.valueOf(((Map<String, String>) properties.get(field)).get("type"))) != null) {
					fields.add(field);
				}
			}
		}

		return fields;
	}
}
