/*
 * Installs demo content: an archive on the classpath is unpacked into the home directory, then the
 * demo_data.xml found there is SAX-parsed with this object as handler and written to the database.
 * install runs isLoadSupported, extractZip and loadData in that order, and loadData needs the XML
 * that extraction put in place. The parser callbacks share mutable fields (current table, current
 * row, field text and flags) and buffer every row in tablesData, so an instance serves one parse
 * at a time and holds all data in memory until insertDataToDb writes it in one transaction. The
 * stamp file's modification time is later read back as the installation date.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Demo data installer.
 */
public class DemoDataInstaller extends DefaultHandler {
	private static final Logger logger = Logger.getLogger(DemoDataInstaller.class);

	/**
	 * Classpath location of the demo archive
	 */
	private String archivePath = "/demo_data.zip";

	/**
	 * The name of the data file inside the demo archive
	 */
	private static final String DEMO_DATA_XML = "demo_data.xml";
	
	public DemoDataInstaller() {
	}
	
	protected DemoDataInstaller(String archivePath) {
		this.archivePath = archivePath;
	}
	
	//---------------------------------------------------------------------------
	
	private String tableName;
	/**
	 * Rows of tables already finished. A table's count is added only when the next table_data
	 * element starts.
	 */
	private int totalRows = 0;

	/**
	 * Row count of the current table. It is also logged on a parse failure to locate the failing
	 * record.
	 */
	private int numRows = 0;

	/**
	 * Fields of the row being parsed
	 */
	private Map<String, Object> rowData = new LinkedHashMap<String, Object>();

	/**
	 * Text of the current field, gathered across characters calls and cleared at each field start.
	 */
	private StringBuilder fieldValue = new StringBuilder();
	private String fieldName;
	/**
	 * Largest decoded binary value in the current table, in bytes. It is used only in the log.
	 */
	private int maxFieldSize = 0;
	/**
	 * Set when the field carries xsi:nil="true"; the field's text is then discarded.
	 */
	private boolean nil;
	/**
	 * Set when the field carries xsi:type="xs:hexBinary"; the text is then decoded to bytes.
	 */
	private boolean hexBinary;

	/**
	 * Every distinct xsi:-prefixed attribute name seen, sorted, and logged at debug level after
	 * the load.
	 */
	private Set<String> xsiAttributes = new TreeSet<String>();

	/**
	 * Buffer data per table
	 */
	private Map<String, List<Map<String, Object>>> tablesData = new HashMap<String, List<Map<String, Object>>>();

	/**
	 * Stamp file whose modification time records when the demo was installed.
	 */
	private static final String DEMO_INSTALL_STAMP_FILE = "META-INF/MANIFEST.MF";

	/**
	 * Installs the demo data: extracts the demo archive into cbhome and loads demo_data.xml into the database.
	 *
	 * @throws IOException
	 */
	public void install(File cbhome, DataSource dataSource, DatabaseProvider databaseProvider) throws IOException {
		// Returns before touching the file system when the provider cannot disable constraints or
		// the archive is absent.
		if (!isLoadSupported(databaseProvider)) {
			return;
		}
		extractZip(cbhome);
		loadData(cbhome, dataSource, databaseProvider);
	}

	/**
	 * Opens the demo archive from the classpath, or returns null if it is missing.
	 */
	private InputStream getArchiveContents() {
		return getClass().getResourceAsStream(archivePath);
	}

	protected void extractZip(File cbhome) throws IOException {
		logger.debug("Checking if repository dir exists in <"+ cbhome +">");
		File repoDir = new File(cbhome, "repository");
		// An existing repository directory is renamed to repository_backup_<currentTimeMillis>
		// rather than overwritten. If the rename fails, nothing is extracted.
		if (repoDir.exists()) {
			String newName = "repository_backup_" + System.currentTimeMillis();
			logger.warn("Renaming old repository directory: <"+ repoDir +"> to avoid data loss, the new name is:<"+ newName +">");

			if (!repoDir.renameTo(new File(cbhome, newName))) {
				throw new IOException("Could not rename repository directory <"+ repoDir +"> to <"+ newName +">");
			}
		}

		logger.info("Extracting zip <"+ archivePath +"> to <"+ cbhome +">");
		InputStream resourceStream = getArchiveContents();
		Common.expandStream(cbhome, resourceStream, "UTF-8", /* updateFilesOnly= */ false);
		
		// Stamped after extraction, so the stamp time marks the install.
		touchStampFile(cbhome);
	}

	/**
	 * The heap limit minus the currently free heap. loadData logs only the change across the load,
	 * in KB, at debug level.
	 */
	private long getMem() {
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().freeMemory();
	}

	/**
	 * Use the demo_data.xml file to parse its content into database.
	 *
	 * @throws IOException
	 */
	protected int loadData(File cbhome, DataSource dataSource, DatabaseProvider databaseProvider) throws IOException {
		long startmem = getMem();

		File data = new File(cbhome, DEMO_DATA_XML);
		if (!data.exists()) {
			throw new IOException("Missing file <"+ DEMO_DATA_XML +">");
		}

		SafeStopWatch sw = new SafeStopWatch();

		sw.start();

		try {
			// External general and parameter entities are switched off, so the parser does not
			// fetch outside content named by the document.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			try {
				// Parsing only fills tablesData through startElement, characters and endElement.
				// The database is not touched until parsing has finished.
				parser.parse(new BufferedInputStream(new FileInputStream(data)), this);
			} catch (SAXException ex) {
				// numRows, fieldName and rowData still hold the parser's state at the failure,
				// which points to the bad record.
				logger.info("Exception in record #"+ numRows +", field="+ fieldName +", partial data:" + rowData);
				throw new IOException(ex);
			}
		} catch (ParserConfigurationException ex) {
			throw new IOException(ex);
		} catch (SAXException ex) {
			// Covers a SAXException from setFeature or newSAXParser, such as a parser that does
			// not recognize one of the features.
			throw new IOException(ex);
		}

		int numRowsInserted = insertDataToDb(dataSource, databaseProvider);

		sw.stop();
		logger.info("Loading data (" + totalRows + " rows) took:" + sw.getLastTaskTimeMillis() + "ms");

		if (logger.isDebugEnabled()) {
			logger.debug("xsi attributes found:" + xsiAttributes);
			logger.debug("used memory:" + ((getMem() - startmem)/1024) + "k");
		}
		
		return numRowsInserted;
	}

	/**
	 * Writes the buffered rows on one connection: constraints off, auto-commit off, each table
	 * inserted, commit, constraints back on, commit again. On SQLException the inserts are rolled
	 * back, constraints re-enabled and committed, and the exception rethrown. The original
	 * auto-commit setting is restored when the try block is left.
	 */
	private int insertDataToDb(DataSource dataSource, final DatabaseProvider databaseProvider) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		Integer _rowsInserted = jdbcTemplate.execute(new ConnectionCallback<Integer>() {
			@Override
			public Integer doInConnection(Connection conn) throws SQLException, DataAccessException {
				databaseProvider.enableConstraints(conn, false);

				boolean autoCommit = conn.getAutoCommit();
				conn.setAutoCommit(false);

				try {
					int rowsInserted = 0;
					// Keys are copied because insertTableData removes finished tables from
					// tablesData, which would break iteration over the live key set. The order is
					// HashMap iteration order, not the order of the XML.
					List<String> tablesInsertOrder = new ArrayList<String>(tablesData.keySet());
					for (String _tableName : tablesInsertOrder) {
						rowsInserted += insertTableData(conn, _tableName);
					}

					conn.commit();

					databaseProvider.enableConstraints(conn, true);

					conn.commit();
					logger.info("Finished loading data.");
					return rowsInserted;
				} catch (SQLException ex) {
					try {
						conn.rollback();
					} finally {
						databaseProvider.enableConstraints(conn, true);
						conn.commit();
					}
					throw ex;
				} finally {
					conn.setAutoCommit(autoCommit);
				}
			}

			private final boolean COMMIT_AFTER_EACH_INSERT = false;

			// Uses one statement per table, built from the union of the table's field names. Each
			// row is removed from the buffer after it executes, so after a failure only the rows
			// not yet inserted remain.
			private int insertTableData(Connection conn, String _tableName) throws SQLException {
				int rowsInserted = 0;

				List<Map<String, Object>> data = tablesData.get(_tableName);
				logger.info("Inserting "+ data.size() + " records to " + _tableName +" table.");

				Set<String> fieldNames = collectFieldNames(data);

				String insert = buildInsert(_tableName, fieldNames);

				PreparedStatement ps = conn.prepareStatement(insert);

				try {
					for (Iterator<Map<String, Object>> it = data.iterator(); it.hasNext(); ) {
						Map<String, Object> row = it.next();

						ps.clearParameters();

						int idx = 1;
						for (String _fieldName : fieldNames) {
							Object value = row.get(_fieldName);
							// Hex-decoded fields bind as bytes. Every other value binds as a
							// string, including null for a nil field or a field the row lacks.
							if (value instanceof byte[]) {
								ps.setBytes(idx, (byte[]) value);
							}
							else {
								ps.setString(idx, (String) value);
							}
							idx++;
						}

						ps.execute();
						rowsInserted++;
						it.remove();

						if (COMMIT_AFTER_EACH_INSERT) {
							conn.commit();
						}
					}
				}
				finally {
					ps.close();
				}

				// successfully inserted all data, remove it from memory
				if (data.isEmpty()) {
					logger.info("Successfully inserted all records of "+ _tableName);
					tablesData.remove(_tableName);
				}

				return rowsInserted;
			}

			// For table T with fields a, b, c it yields INSERT INTO T (a,b,c) VALUES (?,?,?).
			// Names go in as they appear in the XML, unquoted. The binding loop walks the same
			// set, so placeholders and values line up.
			private String buildInsert(String _tableName, Set<String> fieldNames) {
				StringBuilder insert = new StringBuilder();
				StringBuilder values = new StringBuilder();

				insert.append("INSERT INTO " + _tableName + " (");

				boolean first = true;
				for (String _fieldName : fieldNames) {
					if (!first) {
						insert.append(",");
						values.append(",");
					}
					insert.append(_fieldName);
					values.append("?");

					first = false;
				}

				insert.append(") VALUES (" + values.toString() + ")");
				return insert.toString();
			}

			// Rows {a,b} and {a,c} give columns a, b, c, and the first row then binds c as null.
			private Set<String> collectFieldNames(List<Map<String, Object>> data) {
				Set<String> fieldNames = new LinkedHashSet<String>();

				for (Map<String, ?> row : data) {
					fieldNames.addAll(row.keySet());
				}

				return fieldNames;
			}
		});

		return _rowsInserted;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A new table_data element folds the previous table's count into totalRows and restarts
		// the count and the maximum size.
		if (qName.equals("table_data")) {
			tableName = attributes.getValue("name");
			logger.info("Loading table <"+ tableName +">");
			totalRows+=numRows; numRows = 0; maxFieldSize = 0;
		}

		if (qName.equals("row")) {
			numRows++;
			// rowData is reused for every row, so endElement copies it before the next row clears
			// it.
			rowData.clear();
		}

		if (qName.equals("field")) {
			fieldName = attributes.getValue("name");
			fieldValue.setLength(0);
			nil = false;
			hexBinary = false;
			// Every xsi: attribute name is recorded for the debug summary, whether or not it is
			// handled.
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getQName(i);
				if (name != null && name.startsWith("xsi:")) {
					xsiAttributes.add(name);
				}
			}
			if ("true".equals(attributes.getValue("xsi:nil"))) {
				nil = true;
			}
			if ("xs:hexBinary".equals(attributes.getValue("xsi:type"))) {
				hexBinary = true;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// A parser may deliver one text node in several chunks, so text is appended. The buffer is
		// reset at each field start, so whitespace between elements does not reach a value.
		fieldValue.append(new String(ch, start, length));
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("table_data")) {
			logger.info("# of rows in table <"+ tableName +"> is: "+ numRows +", max field size:" + maxFieldSize);
		}

		if (qName.equals("row")) {
			if (logger.isDebugEnabled()) {
				logger.debug("row: " + rowData);
			}

			// Rows of several table_data elements with the same name are appended to one list.
			List<Map<String, Object>> tableData = tablesData.get(tableName);
			if (tableData == null) {
				tableData = new ArrayList<Map<String, Object>>();
				tablesData.put(tableName, tableData);
			}

			// Copied because rowData is cleared at the next row start.
			tableData.add(new HashMap<String, Object>(rowData));
		}

		if (qName.equals("field")) {
			Object value = fieldValue.toString();
			// xsi:nil overrides any text content; a nil hexBinary field stays null.
			if (nil) {
				value = null;
			}
			// Only non-nil hex fields are decoded, so text of 2n hex digits becomes an n-byte
			// array. Text that is not valid hex makes parseHexBinary throw
			// IllegalArgumentException, which leaves parse unchanged rather than as a
			// SAXException.
			if (hexBinary && value != null) {
				logger.debug("Decoding hex field value:" + qName);
				byte[] decoded = DatatypeConverter.parseHexBinary((String) value);
				value = decoded;
			}
			if (value != null && value instanceof byte[]) {
				maxFieldSize = Math.max(maxFieldSize, ((byte[]) value).length);
			}
			// If a field name repeats within a row, the last value wins.
			rowData.put(fieldName, value);
		}
	}

	/**
	 * Return true if this installer supports data load to the given database
	 */
	public boolean isLoadSupported(DatabaseProvider databaseProvider) {
		// Both checks must pass. The archive is opened here only to test that it exists.
		if (!databaseProvider.isSupportsDisableConstraints()) {
			logger.info("Can not load data to " + databaseProvider.getName() + " database because it does not support disabling foreign key constraints");
			return false;
		}
		InputStream archive = getArchiveContents();
		if (archive == null) {
			logger.info("Demo archive is not found:" + archivePath + ", data will not be loaded");
			return false;
		}
		return true;
	}
	
	private void touchStampFile(File cbhome) {
		File stampFile = new File(cbhome, DEMO_INSTALL_STAMP_FILE);
		// createNewFile throws IOException when META-INF does not exist under cbhome. The error is
		// logged and no timestamp is set.
		if (!stampFile.exists()) {
			try {
				stampFile.createNewFile();
			} catch (IOException ignored) {
				logger.debug("File creation failed:" + DEMO_INSTALL_STAMP_FILE, ignored);
				return;
			}
		}
		stampFile.setLastModified(System.currentTimeMillis());
	}
	
	/**
	 * Returns null when the stamp file is missing, so no install has stamped this home.
	 */
	protected static Date getDemoInstallationDate(File cbhome) {
		File stampFile = new File(cbhome, DEMO_INSTALL_STAMP_FILE);
		if (!stampFile.exists()) {
			return null;
		}
		return new Date(stampFile.lastModified());
	}
	
	/**
	 * Resolves the home directory through CBPaths and reads the stamp there.
	 */
	public static Date getDemoInstallationDate() {
		File cbhome = CBPaths.getInstance().getCBHomeDir();
		Date date = getDemoInstallationDate(cbhome);
		logger.debug("Demo installation date:" + date);
		return date;
	}
}
