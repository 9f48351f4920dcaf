/*
 * Serves a sysadmin page that runs one SQL statement typed into a form kept in the session, or
 * times a fixed database benchmark. GET and POST both lead to processCommand. Statements that
 * DataAccessSupport.isSelectCommand accepts are read through queryForRowSet and turned by
 * processRowSet into one map per row for the JSP. Other statements run through an
 * AutoCommitCallback, report the updated-row count and then clear every DAO cache. The benchmark
 * path goes through execPerformanceTest, which drives execute and exec over one connection and
 * records timings into PerformanceDto entries, while failures on either path become errors on the
 * form's "command" field.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.IsqlForm;
import com.oblavel.codebeamer.custom.PerformanceDto;
import com.oblavel.codebeamer.persistence.dao.impl.DaoCacheSupport;
import com.oblavel.codebeamer.persistence.rdbms.AutoCommitCallback;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;

import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.jdbc.support.rowset.SqlRowSetMetaData;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.ModelAndView;

@Controller
@SessionAttributes("iSqlForm")
public class IsqlController {
    /**
     * The logger instance for this class.
     */
    private static final Logger logger = Logger.getLogger(IsqlController.class);

    /**
     * Model key for the PerformanceDto list; it is put into the model only when the benchmark ran
     * without an SQLException.
     */
    public static final String PERFORMANCE_RESULTS = "performanceResults";

    /**
     * Request parameter name; any non-blank value on a POST selects the benchmark instead of
     * running the typed command.
     */
    public static final String PERFORMANCE_TEST = "performanceTest";

    /**
     * Model key for the rows built by processRowSet; processCommand always puts it, as an empty
     * list unless a select produced rows.
     */
    public static final String RESULTSET_NAME = "resultSet";

    /**
     * Model key for the update count, set only on the non-select path.
     */
    public static final String UPDATED_ROWS = "updatedRows";

    @Autowired
    private DataAccessSupport dataAccessSupport;

    @Autowired
    private DaoCacheSupport daoCacheSupport;

    public IsqlController() {
        super();
    }

    private static final String URL = "/sysadmin/isql.spr";

    public static final String view = "/sysadmin/isql.jsp";

    public static final String commandName = "iSqlForm";

    @ModelAttribute(commandName)
    public IsqlForm createCommand() {
        return new IsqlForm();
    }

    @RequestMapping(method = RequestMethod.GET, value = URL)
    public ModelAndView showForm(@ModelAttribute(commandName) IsqlForm iSqlForm, BindingResult errors) throws Exception {
        // the form kept in the session may hold an update or delete: it runs only when submitted
        if (StringUtils.isNotBlank(iSqlForm.getCommand()) && !DataAccessSupport.isSelectCommand(iSqlForm.getCommand())) {
            return new ModelAndView(view, RESULTSET_NAME, Collections.EMPTY_LIST);
        }
        // Passing false means a GET never starts the benchmark; it only re-runs a stored select or
        // shows an empty form.
        return processCommand(iSqlForm, errors, false);
    }

    @RequestMapping(method = RequestMethod.POST, value = URL)
    public ModelAndView onSubmit(@ModelAttribute(commandName) IsqlForm iSqlForm, BindingResult errors, HttpServletRequest request)
            throws Exception {
        // trimToNull turns a blank value such as " " into null, so only a parameter with visible
        // text triggers the benchmark.
        return processCommand(iSqlForm, errors, StringUtils.trimToNull(request.getParameter(PERFORMANCE_TEST)) != null);
    }

    /**
     * Returns -1 when the statement yields an update count or no result set; otherwise it walks
     * every row, so the benchmark timings include fetching all rows. Escape processing is off, so
     * any JDBC brace escape syntax is passed to the driver unchanged.
     */
    private int execute(Connection con, String cmd) throws SQLException {
        Statement st = con.createStatement();
        st.setEscapeProcessing(false);
        try {
            boolean hasResultSet = st.execute(cmd);

            logger.info("Executing command:<" + cmd + ">");
            if (!hasResultSet) {
                return -1;
            }
            ResultSet result = st.getResultSet();
            if (result == null) {
                return -1;
            }
            try {
                int rows = 0;
                while (result.next()) {
                    rows++;
                }
                logger.info("Executed command, returned #" + rows + " rows");
                return rows;
            } finally {
                result.close();
            }
        } finally {
            st.close();
        }
    }

    /**
     * The eight PerformanceDto entries are read below by fixed index 0 to 7, so their order here
     * must match those indices. Each run appends one timing in milliseconds to every entry.
     */
    private List<PerformanceDto> execPerformanceTest(Integer numberOfRuns) throws SQLException {
        String table = "db_performance";
        List<PerformanceDto> extendedResult = new ArrayList<PerformanceDto>();
        extendedResult.add(new PerformanceDto("Borrowing 100 connections"));
        extendedResult.add(new PerformanceDto(String.format("INSERT INTO %s VALUES('1')", table)));
        extendedResult.add(new PerformanceDto(String.format("SELECT COUNT(1) FROM %s", table)));
        extendedResult.add(new PerformanceDto("Inserting 500 rows"));
        extendedResult.add(new PerformanceDto(String.format("SELECT COUNT(1) FROM %s", table)));
        extendedResult.add(new PerformanceDto(String.format("SELECT * FROM %s", table)));
        extendedResult.add(new PerformanceDto(String.format("DELETE FROM %s", table)));
        extendedResult.add(new PerformanceDto("Total:"));

        DataSource dataSource = dataAccessSupport.getDataSource();
        Connection con = dataSource.getConnection();
        // The original auto-commit flag is restored in the finally block before the connection is
        // closed; auto-commit is on during the test so each statement commits by itself.
        boolean autoCommit = con.getAutoCommit();
        List<PerformanceDto> list = null;
        try {
            con.setAutoCommit(true);

            try {
                // Errors from the initial drop and create are ignored, so a missing table on the
                // first drop or an existing table on create does not stop the test.
                execute(con, "DROP TABLE " + table);
            } catch (Exception e) {
            }

            try {
                execute(con, "CREATE TABLE " + table + " (data VARCHAR(255))");
            } catch (Exception e) {
            }

            for (int j = 0; j < numberOfRuns; ++j) {
                logger.info("Executing performance test #" + j);
                // Emptying the table at the start of each run means the COUNT queries measure only
                // that run's rows.
                execute(con, "DELETE FROM " + table);

                long begin = System.currentTimeMillis();
                // The connection is closed and fetched again 100 times; con ends as a fresh
                // connection, which the remaining steps of the run use.
                for (int i = 100; i > 0; --i) {
                    con.close();
                    con = dataSource.getConnection();
                }
                long endConnectionTest = System.currentTimeMillis();
                extendedResult.get(0).getRuns().add(new Long(endConnectionTest - begin));

                PerformanceDto dto = extendedResult.get(1);
                exec(con, dto);

                dto = extendedResult.get(2);
                exec(con, dto);

                long beginInsert = System.currentTimeMillis();

                int maxInsertingRows = 500;
                Statement st = con.createStatement();
                st.setEscapeProcessing(false);
                try {
                    StringBuilder dummyData = new StringBuilder();
                    // 20 copies of the 11-character string give 220 characters; with a prefix up
                    // to "499-" a value is at most 224 characters, within the VARCHAR(255) column.
                    for (int i = 0; i < 20; ++i) {
                        dummyData.append("01234567890"); // maximum length is 255 column
                    }

                    for (int i = 0; i < maxInsertingRows; ++i) {
                        String value = Integer.toString(i) + '-' + dummyData.toString();
                        st.addBatch("INSERT INTO " + table + " VALUES('" + value + "')");
                    }

                    // All 500 inserts are sent as one batch; the measured interval covers building
                    // the statement and running the batch.
                    st.executeBatch();
                } finally {
                    st.close();
                }

                long endInsert = System.currentTimeMillis();
                dto = extendedResult.get(3);
                dto.getRuns().add(new Long(endInsert - beginInsert));

                dto = extendedResult.get(4);
                exec(con, dto);

                dto = extendedResult.get(5);
                exec(con, dto);

                dto = extendedResult.get(6);
                exec(con, dto);

                long end = System.currentTimeMillis();
                dto = extendedResult.get(7);
                // Measured from begin, so the total includes the connection loop and every step of
                // the run.
                dto.getRuns().add(new Long(end - begin));
            }
            for (PerformanceDto performanceDto : extendedResult) {
                // Aggregates are computed once, after all runs have appended their timings.
                performanceDto.updateAggregates();
            }
        } finally {
            try {
                list = extendedResult;
                // The table is dropped even when a step threw; an error from this drop is ignored
                // so that auto-commit is still restored and the connection closed.
                execute(con, "DROP TABLE " + table);
            } catch (Exception e) {
            }

            con.setAutoCommit(autoCommit);
            con.close();
        }
        return list;
    }

    /**
     * The dto's label is itself the SQL text, so only entries built from a statement may be passed
     * here.
     */
    public void exec(Connection con, PerformanceDto dto) throws SQLException {
        dto.getRuns().add(execSqlCommandAndReturnPerformance(con, dto.getQuery()));
    }

    /**
     * Wall-clock milliseconds around execute, which also iterates any result rows.
     */
    private Long execSqlCommandAndReturnPerformance(Connection con, String cmd) throws SQLException {
        long begin = System.currentTimeMillis();
        execute(con, cmd);
        long end = System.currentTimeMillis();
        return end - begin;
    }

    protected ModelAndView processCommand(IsqlForm iSqlForm, BindingResult errors, boolean performanceTest) {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put(RESULTSET_NAME, Collections.EMPTY_LIST);

        if (performanceTest) {
            try {
                // A run count below 1 is replaced by the default and written back into the session
                // form, so the page then shows the value that was actually used.
                if (iSqlForm.getNumberOfRuns() < 1) {
                    iSqlForm.setNumberOfRuns(IsqlForm.DEFAULT_NUMBER_OF_RUNS);
                }
                List<PerformanceDto> messages = execPerformanceTest(iSqlForm.getNumberOfRuns());
                model.put(PERFORMANCE_RESULTS, messages);
            } catch (SQLException ex) {
                // Only SQLException is caught here; the message is shown against the command
                // field.
                errors.rejectValue("command", null, ex.getMessage());
            }
        } else {
            try {
                String cmd = iSqlForm.getCommand();
                if (StringUtils.isNotBlank(cmd)) {
                    if (!DataAccessSupport.isSelectCommand(cmd)) {
                        // Non-select statements run through the callback, and the update count it
                        // reports goes into the model.
                        AutoCommitCallback callBack = new AutoCommitCallback(cmd);
                        dataAccessSupport.execute(callBack);
                        model.put(UPDATED_ROWS, callBack.getUpdateResult());

                        /* clear the caches to ensure consistency of data */
                        daoCacheSupport.clearAllCaches();
                    } else {
                        // Any exception from the query or from processRowSet is caught below and
                        // shown on the command field, leaving the empty result list in the model.
                        SqlRowSet rowSet = dataAccessSupport.queryForRowSet(cmd);
                        model.put(RESULTSET_NAME, processRowSet(rowSet));
                    }
                }
            } catch (Exception ex) {
                errors.rejectValue("command", null, ex.getMessage());
            }
        }

        return new ModelAndView(view, model);
    }

    /**
     * Each row becomes a map with keys columnName, columnCss and value; the first two lists are
     * the same instances in every row, and only value differs. For example, a row (1, null) with
     * columns id and name yields value ["1", "[NULL]"] and columnCss ["numberData", "textData"].
     */
    protected List<Map> processRowSet(SqlRowSet rowSet) {
        SqlRowSetMetaData metaData = rowSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        List<String> columnCss = new ArrayList<String>();
        for (int i = 1; i <= columnCount; i++) {
            int columnType = metaData.getColumnType(i);
            // Numeric types and also DATE and TIMESTAMP get the numberData class; every other JDBC
            // type, including DECIMAL and CHAR, gets textData.
            switch (columnType) {
            case Types.NUMERIC:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.DATE:
            case Types.TIMESTAMP:
                columnCss.add("numberData");
                break;
            default:
                // non number data
                columnCss.add("textData");
            }
        }

        List<String> columnNames = Arrays.asList(rowSet.getMetaData().getColumnNames());
        List<Map> data = new ArrayList<Map>();
        while (rowSet.next()) {
            List<String> value = new ArrayList<String>(columnCount);

            for (int i = 1; i <= columnCount; i++) {
                String field = null;
                Object object = rowSet.getObject(i);

                // SQL null is shown as the literal text "[NULL]" so it differs from an empty
                // string.
                if (object == null) {
                    field = "[NULL]";
                } else if (object instanceof byte[]) {
                    try {
                        // UTF-8 is a charset every Java runtime must support, so the ignored
                        // exception does not occur in practice.
                        field = new String((byte[]) object, "UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                    }
                } else if (object instanceof Clob) {
                    Clob clobObject = (Clob) object;
                    try {
                        // Clob positions are 1-based; the whole clob is read at once, with its
                        // length cast to int.
                        field = clobObject.getSubString(1, (int) clobObject.length());
                    } catch (SQLException e) {
                        // A failed clob read becomes placeholder text for that cell instead of
                        // failing the whole query.
                        field = "Failed to load clob object.";
                        logger.warn(e.getMessage(), e);
                    }
                } else {
                    field = object.toString();
                }
                value.add(field);
            }

            Map<String, List> row = new HashMap<String, List>();
            row.put("columnName", columnNames);
            row.put("columnCss", columnCss);
            row.put("value", value);
            data.add(row);
        }

        return data;
    }

}
