/*
 * Builds the copy settings from three line-based key=value inputs. The main configuration holds
 * src.* and dest.* connection keys and per-database command lists. The table list's keys give the
 * tables in file order, and the sequence list is looked up by table name. The String[] constructor
 * opens the three files named by the first three arguments, then reads the remaining flags.
 * Connection parameters are read at construction, so a missing driver, URL, username or password
 * fails with an IOException. The properties map keeps insertion order, so command lists come back
 * in file order.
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
    static final String BEFORE_COPY_COMMAND = ".beforeCopyCommand";
    static final String AFTER_COPY_COMMAND = ".afterCopyCommand";
    protected List tables;
    protected ConnectionParameters srcConnectionParameters;
    protected ConnectionParameters destConnectionParameters;
    private boolean force = false;
    private boolean ignoreSchemaDifference = false;
    LinkedHashMap properties;
    protected boolean verify = true;
    /**
     * When true, DatabaseCopier rethrows the first exception from a table copy instead of going on
     * to the next table.
     */
    protected boolean FAIL_FAST = false;
    /**
     * Keys are written exactly as in the sequences file, and hasSequence looks them up in lower
     * case.
     */
    private LinkedHashMap sequences;

    protected Configuration() {
    }

    public Configuration(LinkedHashMap props, List tables) throws IOException {
        this.constructorHelper(props, tables);
    }

    private void constructorHelper(LinkedHashMap props, List tableList) throws IOException {
        this.properties = props;
        this.setTables(tableList);
        this.setSrcConnectionParameters(readConnectionParameters(props, "src"));
        this.setDestConnectionParameters(readConnectionParameters(props, "dest"));
    }

    protected Configuration(InputStream configInput, InputStream tablesFileInput, InputStream sequencesFileInput)
    throws IOException {
        LinkedHashMap props = readAsProperties(configInput);
        LinkedHashMap tableProps = readAsProperties(tablesFileInput);
        // Table names are the keys of the tables file, and any text after '=' on a table line is
        // ignored.
        List tableNames = getStringKeys(tableProps);
        this.constructorHelper(props, tableNames);
        this.sequences = readAsProperties(sequencesFileInput);
    }

    /**
     * Create new configuration.
     * 
     * @param args commandline arguments
     * 
     * @throws FileNotFoundException if file not found
     * @throws IOException           if IO error
     */
    public Configuration(String[] args) throws FileNotFoundException, IOException {
        // args[0], args[1] and args[2] are the config, tables and sequences file paths. With fewer
        // than three arguments this throws ArrayIndexOutOfBoundsException.
        this(new FileInputStream(args[0]), new FileInputStream(args[1]), new FileInputStream(args[2]));

        // Flags may appear in any order, and a later --verify or --noverify overrides an earlier
        // one. Any other word throws IllegalArgumentException, which main turns into the usage
        // text.
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("--force")) {
                this.setForce(true);
            } else
                if (args[i].equals("--ignoreSchemaDifference")) {
                    this.setIgnoreSchemaDifference(true);
                } else
                    if (args[i].equals("--noverify")) {
                        this.verify = false;
                    } else
                        if (args[i].equals("--verify")) {
                            this.verify = true;
                        } else {
                            throw new IllegalArgumentException("Invalid parameter:" + args[i]);
                        }
        }
    }

    private static List getStringKeys(LinkedHashMap map) {
        List result = new LinkedList();

        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            result.add(key);
        }

        return result;
    }

    /**
     * Splits each line at its first '=', so "a=b=c" gives key "a" and value "b=c". A line without
     * '=' becomes a key with a null value, and lines whose trimmed text starts with '#' are
     * skipped. Keys and values are not trimmed. A repeated key keeps its first position but takes
     * the last value.
     */
    protected static LinkedHashMap readAsProperties(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String crtLine;
        int idx;
        String property, value;
        LinkedHashMap map = new LinkedHashMap();

        while (true) {
            crtLine = reader.readLine();
            if (crtLine == null) {
                break;
            }
            if (crtLine.trim().startsWith("#")) {
                continue;
            }

            idx = crtLine.indexOf("=");
            if (idx == -1) {
                property = crtLine;
                value = null;
            } else {
                property = crtLine.substring(0, idx);
                value = crtLine.substring(idx + 1);
            }

            map.put(property, value);
        }

        return map;
    }

    /**
     * Only null counts as missing, so a key with an empty value after '=' passes. The detail goes
     * to the fatal log, and the thrown IOException carries no message.
     */
    protected static void checkPropertyPresence(String propertyName, String propertyValue) throws IOException {
        if (propertyValue == null) {
            logger.fatal("Invalid configuration file. Cannot read property '" + propertyName + "'");
            throw new IOException();
        }
    }

    /**
     * Matches by prefix, so "X.beforeCopyCommand.1" and "X.beforeCopyCommand.2" are both
     * collected, in file order. A matching key written without '=' adds null to the list.
     */
    private List getCommands(String commandKeyPrefix) {
        List commands = new ArrayList();
        String crtKey;

        Iterator it = properties.keySet().iterator();
        while (it.hasNext()) {
            crtKey = (String) it.next();
            if (crtKey.startsWith(commandKeyPrefix)) {
                commands.add(properties.get(crtKey));
            }
        }

        return commands;
    }


    /**
     * Each of the four main keys is required. Afterwards every prefix.Driver.* entry is copied
     * with the prefix stripped, so "src.Driver.foo=bar" becomes driver property "foo" with value
     * "bar".
     */
    protected static ConnectionParameters readConnectionParameters(LinkedHashMap props, String prefix) throws IOException {
        ConnectionParameters connectionParams = new ConnectionParameters();
        String key, crtKey;

        //reading db driver class
        key = prefix + ".JDBC.Driver";
        connectionParams.setDriver((String) props.get(key));
        checkPropertyPresence(key, connectionParams.getDriver());
        //reading JDBC connection URL
        key = prefix + ".JDBC.ConnectionURL";
        connectionParams.setUrl((String) props.get(key));
        checkPropertyPresence(key, connectionParams.getUrl());
        // reading username
        key = prefix + ".username";
        connectionParams.setUsername((String) props.get(key));
        checkPropertyPresence(key, connectionParams.getUsername());
        //reading password
        key = prefix + ".password";
        connectionParams.setPassword((String) props.get(key));
        checkPropertyPresence(key, connectionParams.getPassword());
        //reading all additional properties
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            crtKey = (String) it.next();
            String driverParamsPrefix = prefix + ".Driver.";
            if (crtKey.startsWith(driverParamsPrefix)) {
                connectionParams.getDriverProperties().
                put(crtKey.substring(driverParamsPrefix.length()), props.get(crtKey));
            }
        }

        return connectionParams;
    }

    public List getAfterCopyCommands(String dbName) {
        return this.getCommands(dbName + AFTER_COPY_COMMAND);
    }

    public List getBeforeCopyCommands(String dbName) {
        return this.getCommands(dbName + BEFORE_COPY_COMMAND);
    }

    public ConnectionParameters getDestConnectionParameters() {
        return this.destConnectionParameters;
    }

    public void setDestConnectionParameters(ConnectionParameters destConnectionParameters) {
        this.destConnectionParameters = destConnectionParameters;
    }

    public ConnectionParameters getSrcConnectionParameters() {
        return this.srcConnectionParameters;
    }

    public void setSrcConnectionParameters(ConnectionParameters srcConnectionParameters) {
        this.srcConnectionParameters = srcConnectionParameters;
    }

    public List getTables() {
        return this.tables;
    }

    public void setTables(List tables) {
        this.tables = tables;
    }

    public boolean isForce() {
        return this.force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isIgnoreSchemaDifference() {
        return this.ignoreSchemaDifference;
    }

    public void setIgnoreSchemaDifference(boolean ignore) {
        this.ignoreSchemaDifference = ignore;
    }

    public boolean isVerify() {
        return this.verify;
    }

    /**
     * Lower-cases the name before the lookup, so sequences file keys must be lower case to match.
     */
    public boolean hasSequence(String tableName) {
        return this.sequences.containsKey(tableName.toLowerCase());
    }

}
