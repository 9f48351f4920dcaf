/*
 * Holds the settings for one copy run: source and destination connection parameters, the ordered
 * table list, sequence table names, before and after commands, and command-line flags. The stream
 * constructor parses three line-based files with readAsProperties. It takes the tables file's keys
 * as table names in file order and builds both ConnectionParameters from 'src.' and 'dest.'
 * prefixed keys. The String[] constructor opens the files named by args[0], args[1] and args[2],
 * then parses the remaining flags. Before and after commands are looked up later by key prefix in
 * the stored properties map.
 */
package com.oblavel.codebeamer.dbcopy;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Configuration {

    protected static Logger logger = Logger.getLogger(Configuration.class);

    /**
     * Key suffixes put after the destination database name; getCommands matches by prefix, so keys
     * such as '<name>.beforeCopyCommand.1' and '<name>.beforeCopyCommand.2' both count.
     */
    static final String BEFORE_COPY_COMMAND = ".beforeCopyCommand";

    static final String AFTER_COPY_COMMAND = ".afterCopyCommand";

    /**
     * Table names in copy order, taken from the keys of the tables file, whose map keeps insertion
     * order.
     */
    protected List<String> tables;

    protected ConnectionParameters srcConnectionParameters;

    protected ConnectionParameters destConnectionParameters;

    /**
     * Set by --force; lets the copier continue when the empty-database safety check fails.
     */
    private boolean force = false;

    /**
     * Set by --ignoreSchemaDifference; turns a schema version mismatch into a warning instead of
     * an exception.
     */
    private boolean ignoreSchemaDifference = false;

    /**
     * Set by --WbCopy; the copier then prints a command script instead of copying data.
     */
    private boolean WbCopy = false;

    /**
     * Raw key/value map of the configuration file, kept so getCommands can scan it by key prefix.
     */
    @SuppressWarnings("unused")
	LinkedHashMap<String, String> properties;

    /**
     * Cleared by --noverify and set by --verify, so whichever flag comes last wins; passed on to
     * each table copy.
     */
    protected boolean verify = true;

    /** If enabled, the program stops at the first table that cannot be copied. */
    protected boolean FAIL_FAST = false;

    /**
     * Keys are the table names from the sequences file; hasSequence looks them up lower-cased, so
     * only lower-case keys can match.
     */
    private LinkedHashMap<String, String> sequences;

    /**
     * Leaves every field unset; anything built this way must set the tables and connection
     * parameters itself.
     */
    protected Configuration() {
        // empty
    }

    @SuppressWarnings("unchecked")
	public Configuration(LinkedHashMap<String, String> props, List tables) throws IOException {
        constructorHelper(props, tables);
    }

    /**
     * Shared by the public constructors: stores props, sets the tables and reads both connection
     * parameter sets, throwing IOException when a required key is absent.
     */
    private void constructorHelper(LinkedHashMap<String, String> props,
            List tables) throws IOException {
        this.properties = props;
        setTables(tables);

        setSrcConnectionParameters(readConnectionParameters(props, "src"));
        setDestConnectionParameters(readConnectionParameters(props, "dest"));
    }

    /**
     * Reads all three streams to the end; sequences are read after the connection parameters, so a
     * missing connection key fails before the sequences stream is touched.
     */
    protected Configuration(InputStream configInput, InputStream tablesFileInput, InputStream sequencesFileInput) throws IOException {
        LinkedHashMap<String, String> props = readAsProperties(configInput);

        LinkedHashMap<String, String> tableProps = readAsProperties(tablesFileInput);
        List<String> tableNames = getStringKeys(tableProps);

        constructorHelper(props, tableNames);
        this.sequences = readAsProperties(sequencesFileInput);
    }

    /**
     * Expects at least three arguments. The files are opened and parsed before any flag is
     * checked, so an unknown flag raises IllegalArgumentException only after the files have been
     * read.
     */
    public Configuration(String[] args) throws FileNotFoundException, IOException {
        this(new FileInputStream(args[0]), new FileInputStream(args[1]), new FileInputStream(args[2]));
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("--force")) {
                setForce(true);
            } else if (args[i].equals("--ignoreSchemaDifference")) {
                setIgnoreSchemaDifference(true);
            } else if (args[i].equals("--noverify")) {
                verify = false;
            } else if (args[i].equals("--verify")) {
                verify = true;
            } else if (args[i].equals("--WbCopy")) {
                WbCopy = true;
            } else if (args[i].equals("--permanentConnection")) {
                // handled by DatabaseCopier.main
            } else {
                throw new IllegalArgumentException("Invalid parameter:" + args[i]);
            }
        }
    }

    @SuppressWarnings("unchecked")
	private static List<String> getStringKeys(LinkedHashMap map) {
        List<String> result = new LinkedList<String>();

        for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
            String key = iter.next();
            result.add(key);
        }

        return result;
    }

    /**
     * Parses one entry per line, splitting at the first '=', and skips lines whose trimmed text
     * starts with '#'. Example: 'a=b=c' gives key 'a' with value 'b=c', and 'users' gives key
     * 'users' with a null value. A blank line gives key '' with a null value. Keys and values are
     * not trimmed, and a repeated key keeps its first position but takes its last value.
     */
    protected static LinkedHashMap<String, String> readAsProperties(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

        while (true) {
            String crtLine = reader.readLine();
            if (crtLine == null) {
                break;
            }

            // comments are skipped
            if (crtLine.trim().startsWith("#")) {
                continue;
            }

            int idx = crtLine.indexOf("=");
            String property, value;
            if (idx == -1) {
                // it's a key, with no value
                property = crtLine;
                value = null;
            } else {
                // key-value pair
                property = crtLine.substring(0, idx);
                value = crtLine.substring(idx + 1);
            }
            map.put(property, value);

        }
        return map;
    }

    /**
     * Fails only on a null value, which also covers lines written without '='; an empty value
     * after '=' passes.
     */
    protected static void checkPropertyPresence(String propertyName,
            String propertyValue) throws IOException {

        if (propertyValue == null) {
            logger.fatal("Invalid configuration file. Cannot read property '"
                    + propertyName + "'");
            throw new IOException();
        }
    }

    /**
     * Collects the values of all keys that start with the prefix, in file order. With prefix
     * 'X.afterCopyCommand', keys 'X.afterCopyCommand1' and 'X.afterCopyCommand2' both contribute.
     * The result is an empty list when nothing matches.
     */
    private List<String> getCommands(String commandKeyPrefix) {
        List<String> commands = new ArrayList<String>();

        Iterator<String> it = properties.keySet().iterator();
        while (it.hasNext()) {
            String crtKey = it.next();

            if (crtKey.startsWith(commandKeyPrefix)) {
                commands.add(properties.get(crtKey));
            }
        }
        return commands;
    }

    /**
     * Requires '<prefix>.JDBC.Driver', '.JDBC.ConnectionURL', '.username' and '.password'. It then
     * copies each '<prefix>.Driver.<name>' entry into the driver properties under <name>. Example:
     * 'src.Driver.ssl=true' becomes driver property 'ssl' with value 'true'. 'src.JDBC.Driver'
     * does not start with 'src.Driver.', so it is not copied.
     */
    protected static ConnectionParameters readConnectionParameters(LinkedHashMap props,
            String prefix) throws IOException {
        ConnectionParameters connectionParams = new ConnectionParameters();
        connectionParams.setDriver((String)props.get(prefix + ".JDBC.Driver"));
        // Arguments are passed name first and value second, so the fatal message names the
        // property.
        checkPropertyPresence(prefix + ".JDBC.Driver", connectionParams.getDriver());

        connectionParams
                .setUrl((String)props.get(prefix + ".JDBC.ConnectionURL"));
        checkPropertyPresence(prefix + ".JDBC.ConnectionURL", connectionParams.getUrl());

        connectionParams.setUsername((String)props.get(prefix + ".username"));
        checkPropertyPresence(prefix + ".username", connectionParams.getUsername());

        connectionParams.setPassword((String)props.get(prefix + ".password"));
        checkPropertyPresence(prefix + ".password", connectionParams.getPassword());

        for (Iterator it = props.keySet().iterator(); it.hasNext();) {
            String crtKey = (String)it.next();

            String driverParamsPrefix = prefix + ".Driver.";
            if (crtKey.startsWith(driverParamsPrefix)) {
                connectionParams.getDriverProperties().put(
                        crtKey.substring(driverParamsPrefix.length()), props.get(crtKey));
            }
        }

        return connectionParams;
    }

    public List<String> getAfterCopyCommands(String dbName) {
        return getCommands(dbName + AFTER_COPY_COMMAND);
    }

    public List<String> getBeforeCopyCommands(String dbName) {
        return getCommands(dbName + BEFORE_COPY_COMMAND);
    }

    /**
     * @return Returns the destConnectionParameters.
     */
    public ConnectionParameters getDestConnectionParameters() {
        return destConnectionParameters;
    }

    /**
     * @param destConnectionParameters The destConnectionParameters to set.
     */
    public void setDestConnectionParameters(ConnectionParameters destConnectionParameters) {
        this.destConnectionParameters = destConnectionParameters;
    }

    /**
     * @return Returns the srcConnectionParameters.
     */
    public ConnectionParameters getSrcConnectionParameters() {
        return srcConnectionParameters;
    }

    /**
     * @param srcConnectionParameters The srcConnectionParameters to set.
     */
    public void setSrcConnectionParameters(ConnectionParameters srcConnectionParameters) {
        this.srcConnectionParameters = srcConnectionParameters;
    }

    /**
     * @return Returns the tables.
     */
    public List<String> getTables() {
        return tables;
    }

    /**
     * @param tables The tables to set.
     */
    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    /**
     * @return Returns the sequences.
     */
    public List<String> getSequences() {
        // Builds a new list of the sequence file's keys, in file order, on every call.
        return getStringKeys(sequences);
    }

    /**
     * @return Returns the force.
     */
    public boolean isForce() {
        return force;
    }

    /**
     * @param force The force to set.
     */
    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * @return Returns the ignoreSchemaDifference.
     */
    public boolean isIgnoreSchemaDifference() {
        return ignoreSchemaDifference;
    }

    /**
     * @param b The ignoreSchemaDifference to set.
     */
    public void setIgnoreSchemaDifference(boolean b) {
        ignoreSchemaDifference = b;
    }

    public boolean isVerify() {
        return verify;
    }

    public boolean isWbCopy() {
        return WbCopy;
    }

    /**
     * Lower-cases the table name before the lookup, so 'Users' matches the key 'users' but never
     * an upper-case key.
     */
    public boolean hasSequence(String tableName) {
        return sequences.containsKey(tableName.toLowerCase());
    }
}
