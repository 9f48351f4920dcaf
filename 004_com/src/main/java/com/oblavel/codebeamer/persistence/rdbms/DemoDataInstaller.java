/*
 * Installs demo data in two phases: the zip archive is copied out of the classpath into the home
 * directory, and then demo_data.xml is loaded from that directory into the database.
 * isLoadSupported gates install, extractZip backs up any existing repository directory, expands
 * the archive and touches a stamp file, and loadData runs a SAX parse with this object as the
 * handler. The parse callbacks share instance fields holding the current table, row and field, and
 * they collect every row in memory in tablesData. insertDataToDb then writes all buffered tables
 * over one connection with constraints disabled, so the whole parse must finish before any insert.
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
 * Simple class that extract a zip file and loads XML files in to the database.
 *
 */
public class DemoDataInstaller extends DefaultHandler {
    private static final Logger logger = Logger.getLogger(DemoDataInstaller.class);

    /**
     * Resolved with Class.getResourceAsStream, so the leading slash makes it relative to the
     * classpath root rather than this package.
     */
    private String archivePath = "/demo_data.zip";

    private static final String DEMO_DATA_XML = "demo_data.xml";

    private String tableName;
    public DemoDataInstaller() {
    }
    /**
	 * Create a data installer that uses a custom archive path (instead of the default).
	 * 
	 * @param archivePath - Path of the archive to be used for installation
	 */
	protected DemoDataInstaller(String archivePath) {
    	this.archivePath = archivePath;
    }

	/**
	 * Gets the previous table's numRows added each time a new table_data element starts; it is
	 * reported in the timing log.
	 */
	private int totalRows = 0;
    private int numRows = 0;
    /**
     * Reused for every row and cleared at each row start; endElement stores a copy, so the
     * buffered rows never share this map.
     */
    private Map<String, Object> rowData = new LinkedHashMap<String, Object>();
    private StringBuilder fieldValue = new StringBuilder();
    private String fieldName;

    /**
     * Largest decoded byte[] length seen in the current table, used only in the per-table log
     * line.
     */
    private int maxFieldSize = 0;


    private boolean nil;

    /**
     * Set when the current field has xsi:type="xs:hexBinary", so its text is decoded to bytes in
     * endElement.
     */
    private boolean hexBinary;

    /**
     * Distinct xsi:* attribute names seen on fields, kept sorted and logged at debug level.
     */
    private Set<String> xsiAttributes = new TreeSet<String> ();

    /**
     * Maps table name to its parsed rows; as a HashMap it is iterated in hash order rather than
     * document order, which is why inserts run with constraints disabled.
     */
    private Map<String, List<Map<String, Object>>> tablesData  = new HashMap<String, List<Map<String,Object>>>();

    /**
     * Its last-modified time serves as the demo installation date.
     */
    private static final String DEMO_INSTALL_STAMP_FILE = "META-INF/MANIFEST.MF";


    /**
     * Installs the demo data archive to the repository and loads the demo data to database.
     * Only works if {@link DatabaseProvider#isSupportsDisableConstraints()} returns true,
     * otherwise does nothing.
     * @param cbhome
     *         CB home
     * @param dataSource
     *         must point to a database without any data for codeBeamer.
     * @param databaseProvider
     *         it must support disabling constraints.
     * @throws IOException
     *         if it can not install.
     */
    public void install (File cbhome, DataSource dataSource, DatabaseProvider databaseProvider) throws IOException {
    	if (!isLoadSupported(databaseProvider)) {
    		return;
    	}

    	// Extraction runs first because loadData reads demo_data.xml from cbhome.
    	extractZip(cbhome);

    	loadData (cbhome, dataSource, databaseProvider);
    }


	private InputStream getArchiveContents() {
		// Returns null when the resource is absent; isLoadSupported relies on that.
		InputStream resourceStream = getClass().getResourceAsStream(archivePath);
		return resourceStream;
	}

	protected void extractZip(File cbhome) throws IOException {
		logger.debug("Checking if repository dir exists in <"+cbhome+">");
		File repoDir = new File(cbhome, "repository");
		if (repoDir.exists()) {
			// The millisecond timestamp suffix gives each backup a distinct name, so an earlier
			// backup is not overwritten.
			String newName = "repository_backup_"+ System.currentTimeMillis();
			logger.warn("Renaming old repository directory: <"+repoDir+"> to avoid data loss, the new name is:<"+newName+">");
			repoDir.renameTo(new File(cbhome, newName));
		}
		// extract repository
		logger.info("Extracting zip <"+archivePath+"> to <"+cbhome+">");
		InputStream resourceStream = getArchiveContents();
		Common.expandStream(cbhome, resourceStream, "UTF-8", false);
		touchStampFile(cbhome);
	}
	/**
	 * Heap in use, measured as max memory minus free memory; the change across loadData is logged
	 * in KB at debug level.
	 */
	private long getMem() {
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().freeMemory();
	}
    protected int loadData (File cbhome, final DataSource dataSource, final DatabaseProvider databaseProvider) throws IOException {
    	long startmem = getMem();

    	File data = new File (cbhome, "demo_data.xml");
    	if (!data.exists()) {
    		throw new IOException("Missing file <"+DEMO_DATA_XML+">");
    	}
    	SafeStopWatch sw = new SafeStopWatch();
    	sw.start();
    	try {
			// External general and parameter entities and external DTD loading are turned off, so
			// the parse reads only the local file.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser;
			parser = factory.newSAXParser();
			try {
				parser.parse(new BufferedInputStream(new FileInputStream(data)), this);
			} catch (SAXException ex) {
				// The shared parse state pinpoints the failure: the row number within the current
				// table, the last field name, and the fields read so far.
				logger.info("Exception in record #"+numRows+", field="+fieldName+", partial data:"+rowData);
				throw new IOException(ex);
			}
		} catch (ParserConfigurationException ex) {
			throw new IOException(ex);
		} catch (SAXException ex) {
			throw new IOException(ex);
		}

		// Runs only after the full document has been parsed into tablesData.
		int numRowsInserted = insertDataToDb(dataSource,databaseProvider);

		sw.stop();
		logger.info("Loading data ("+totalRows+" rows) took:"+sw.getLastTaskTimeMillis()+"ms");
		if (logger.isDebugEnabled()) {
			logger.debug("xsi attributes found:"+xsiAttributes);
			logger.debug("used memory:"+((getMem() - startmem)/1024)+"k");
		}
		return numRowsInserted;

    }

	private int insertDataToDb(final DataSource dataSource, final DatabaseProvider databaseProvider) {
		// execute data loading
    	Integer _rowsInserted = new JdbcTemplate(dataSource).execute(new ConnectionCallback<Integer>() {
    		// Constraints are disabled before auto-commit is turned off; the inserts are committed
    		// before constraints are re-enabled, and that re-enable step is committed separately.
    		public Integer doInConnection(Connection conn) throws SQLException, DataAccessException {
    			databaseProvider.enableConstraints(conn, false);
    			conn.setAutoCommit(false);

    			int rowsInserted = 0;

    			// A copy of the key set is iterated because insertTableData may remove entries
    			// from tablesData.
    			List<String> tablesInsertOrder = new ArrayList<String>(tablesData.keySet());

				for (String _tableName : tablesInsertOrder) {
					rowsInserted += insertTableData(conn, _tableName);
				}
				conn.commit();
				databaseProvider.enableConstraints(conn, true);
    			conn.commit();
    			logger.info("Finished loading data.");
    			return rowsInserted;
    		}

    		private  final boolean COMMIT_AFTER_EACH_INSERT = false;

    		private int insertTableData(Connection conn, String _tableName) throws SQLException {
    			int rowsInserted = 0;
    			List<Map<String,Object>> data = tablesData.get(_tableName);
    			logger.info("Inserting "+data.size()+" records to "+_tableName+" table.");
    			// Takes the union of keys across all rows, so a row lacking a field passes null
    			// for that column.
    			Set<String> fieldNames = collectFieldNames(data);

    			//build insert
    			String insert = buildInsert(_tableName, fieldNames);

    			// One statement per table; parameters are bound in the same fieldNames order that
    			// buildInsert used for the columns.
    			PreparedStatement ps = conn.prepareStatement(insert);
				try {
    				for (Iterator<Map<String, Object>> it = data.iterator(); it.hasNext();) {
    					Map<String, Object> row = it.next();
    					ps.clearParameters();
    					int idx = 1;
						for (String _fieldName : fieldNames) {
    						Object value = row.get(_fieldName);
    						// Only hexBinary fields produce byte[]; every other value is a String
    						// or null.
    						if (value instanceof byte[]) {
    							ps.setBytes(idx, (byte[])value);
    						} else {
        						ps.setString(idx, (String)value);
    						}

    						idx++;
    					}
    					ps.execute();
    					rowsInserted++;
    				}
				}finally {
    				ps.close();
				}
				if (data.isEmpty()) {
    				// drop the table entry when it has no rows left
    				logger.info("Successfully inserted all records of "+_tableName);
    				tablesData.remove(_tableName);
    			}
    			return rowsInserted;
    		}
			// For table T with fields a and b, this builds "INSERT INTO T (a,b) VALUES (?,?)";
			// names are inserted as they appear in the XML, without quoting.
			private String buildInsert(String _tableName, Set<String> fieldNames) {
				StringBuilder insert = new StringBuilder();
				StringBuilder values = new StringBuilder();
				insert.append("INSERT INTO "+_tableName+" (");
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
				insert.append(") VALUES ("+values.toString()+")");
				return insert.toString();
			}
			private Set<String> collectFieldNames(List<Map<String, Object>> data) {
				// A LinkedHashSet keeps the first-seen order, which keeps the column list and the
				// parameter order in step.
				Set<String> fieldNames = new LinkedHashSet<String>();
				for (Map<String,?> row: data) {
					fieldNames.addAll(row.keySet());
				}
				return fieldNames;
			}

    	});
    	return _rowsInserted;
	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {

		if (qName.equals("table_data")) {
			// Every row until the next table_data element is filed under this name.
			tableName = attributes.getValue("name");
			logger.info("Loading table <"+tableName+">");
			totalRows += numRows;
			numRows  = 0;
			maxFieldSize = 0;
		}
		if (qName.equals("row")) {
			numRows++;
			rowData.clear();
		}
		if (qName.equals("field")) {
			fieldName = attributes.getValue("name");
			// Text is collected into this buffer until the field ends, so it must be emptied at
			// each field start.
			fieldValue.setLength(0);
			nil = false;
			hexBinary = false;
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getQName(i);
				if (name != null && name.startsWith("xsi:")) {
					xsiAttributes.add(name);
				}
			}
			// Only the exact value "true" marks the field as null.
			if ("true".equals(attributes.getValue("xsi:nil"))) {
				nil = true;
			}
			if ("xs:hexBinary".equals(attributes.getValue("xsi:type"))) {
				hexBinary = true;
			}
		}
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several chunks, so the text is appended rather
		// than assigned.
		fieldValue.append(new String(ch, start, length));
	}

	@Override
	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		if (qName.equals("table_data")) {
			logger.info("# of rows in table <"+tableName+"> is: "+numRows+", max field size:"+maxFieldSize);
		}
		if (qName.equals("row")) {
			if (logger.isDebugEnabled()) {
				logger.debug("row: "+rowData);
			}
			// The list is created the first time a row is seen for a table; tables with no rows
			// never get an entry.
			List<Map<String, Object>> tableData = tablesData.get(tableName);
			if (tableData == null) {
				tableData = new ArrayList<Map<String,Object>>();
				tablesData.put(tableName, tableData);
			}
			tableData.add(new HashMap<String, Object>(rowData));
		}
		if (qName.equals("field")) {
			// A nil field becomes null; a hexBinary field is decoded at two hex digits per byte,
			// so a 10-character value yields 5 bytes.
			Object value = fieldValue.toString();
			if (nil) {
				value = null;
			}
			if (hexBinary) {
				logger.debug("Decoding hex field value:"+qName);
				byte[] decoded = DatatypeConverter.parseHexBinary((String) value);
				value = decoded;
			}

			if (value != null && value instanceof byte[]) {
				maxFieldSize = Math.max(maxFieldSize, ((byte[])value).length);
			}
			rowData.put(fieldName, value);
		}
	}

	/**
	 * Opens the archive stream only to check that the resource exists.
	 */
	public boolean isLoadSupported(DatabaseProvider databaseProvider) {
    	if (!databaseProvider.isSupportsDisableConstraints()) {
    		logger.info("Can not load data to "+databaseProvider.getName()+" database because it does not support disabling foreign key constraints");
    		return false;
    	}
    	InputStream archive = getArchiveContents();
		if (archive == null) {
    		logger.info("Demo archive is not found:"+archivePath+", data will not be loaded");
			return false;
    	}

    	return true;
	}
	/**
	 * Creates the stamp file if it is missing and sets its modification time to now; if creation
	 * fails, for example because the parent directory does not exist, the method returns without
	 * setting a time.
	 */
	private void touchStampFile(File cbhome) {
		File stampFile = new File(cbhome, DEMO_INSTALL_STAMP_FILE);
		if (!stampFile.exists()) {
			try {
				stampFile .createNewFile();
			} catch (IOException ignored) {
				logger.debug("File creation failed:"+DEMO_INSTALL_STAMP_FILE, ignored);
				return;
			}
		}
		stampFile.setLastModified(System.currentTimeMillis());
	}
	/**
	 * Returns null when no stamp file exists, meaning demo data was never installed under that
	 * directory.
	 */
	protected static Date getDemoInstallationDate(File cbhome) {
		File stampFile = new File(cbhome, DEMO_INSTALL_STAMP_FILE);
		if (!stampFile.exists()) {
			return null;
		}
		return new Date(stampFile.lastModified());
	}
	/**
	 * Resolves the home directory through CBPaths and reads the stamp file there.
	 */
	public static Date getDemoInstallationDate () {
		File cbhome = CBPaths.getInstance().getCBHomeDir();
		Date date = getDemoInstallationDate(cbhome);
		logger.debug("Demo installation date:"+date);
		return date;
	}
}
