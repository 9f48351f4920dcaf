/*
 * Tracks which database upgrade steps have run, using an upgrade_statements table of statement id
 * and status that is created when missing for the MySQL, Oracle and Derby providers. Callers check
 * notRunYet, then mark a step STARTED and FINISHED; each mark inserts the row or updates it. The
 * get* methods instead return the SQL text for the caller to run. All work uses the one connection
 * given at construction, and SQL errors are logged rather than passed to callers.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.persistence.dto.UpgradeStatementDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DatabaseUpgradeHelper {

    private static final Logger log = Logger.getLogger(DatabaseUpgradeHelper.class);

    private Connection connection;

    public DatabaseUpgradeHelper(Connection connection) {
        this.connection = connection;
    }

    private void createUpgradeStatementTableIfNotExist() {

        String findSql = null;
        String createSql = null;
        // Each provider needs its own existence query and DDL. For any other provider both stay
        // null, so no check or creation happens.
        if (DatabaseProviderFactory.isMySqlProvider()) {
            findSql = "SHOW TABLES LIKE 'upgrade_statements'";
            createSql = "CREATE TABLE upgrade_statements ( statement_id VARCHAR(255) NOT NULL PRIMARY KEY,  status VARCHAR(255)) ENGINE=InnoDB;";

        } else if (DatabaseProviderFactory.isOracleProvider()) {
            findSql = "SELECT 1 FROM user_objects WHERE object_type IN ('TABLE','SYNONYM') AND object_name = 'UPGRADE_STATEMENTS'";
            createSql = "CREATE TABLE upgrade_statements ( statement_id VARCHAR(255) NOT NULL CONSTRAINT upgrade_statements_pk PRIMARY KEY,  status VARCHAR(255))";

        } else if (DatabaseProviderFactory.isDerbyProvider()) {
            findSql = "select 1 from sys.systables WHERE tablename = upper('upgrade_statements')";
            createSql = "CREATE TABLE upgrade_statements ( statement_id VARCHAR(255) NOT NULL CONSTRAINT upgrade_statements_pk PRIMARY KEY,  status VARCHAR(255))";
        }
        if (findSql != null) {
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                ResultSet res = stmt.executeQuery(findSql);
                // Any returned row means the table exists.
                boolean hasRow = res.next();
                if (!hasRow) {
                    execSQL(createSql);
                }
            } catch (Exception e) {
                // Failures are only logged, and callers carry on as if the table existed.
                log.error("Error occured while find statement information!", e);
            } finally {
                if (stmt != null) {
                    try {
                        // Closing the statement also closes the result set it produced.
                        stmt.close();
                    } catch (SQLException e) {

                    }
                }
            }

        }
    }

    public boolean notRunYet(String statementId) {
        createUpgradeStatementTableIfNotExist();
        UpgradeStatementDto result = findUpgradeStatementById(statementId);
        // Any row counts as run, whatever its status, so a step left STARTED is not reported as
        // pending.
        return (result == null);
    }

    public void startStatement(String statementId) {
        createUpgradeStatementTableIfNotExist();
        updateUpgradeStatementById(statementId, UpgradeStatementDto.StatementStatus.STARTED.name());
    }

    public String getStartStatement(String statementId) {
        // Returns SQL without running it or creating the table: an INSERT when no row exists yet,
        // otherwise an UPDATE.
        return getUpdateUpgradeStatementById(statementId,UpgradeStatementDto.StatementStatus.STARTED.name());
    }

    public void finishStatement(String statementId) {
        createUpgradeStatementTableIfNotExist();
        updateUpgradeStatementById(statementId, UpgradeStatementDto.StatementStatus.FINISHED.name());
    }

    public String getFinishStatement(String statementId) {
        // Always an UPDATE, with no lookup; it changes nothing when the id has no row yet.
        return getUpdateStatement(statementId, UpgradeStatementDto.StatementStatus.FINISHED.name());
    }

    public UpgradeStatementDto findUpgradeStatementById(String statementId) {
        UpgradeStatementDto result = null;
        PreparedStatement stmt = null;
        try {
            // Returns null when no row matches or the query fails.
            stmt = connection.prepareStatement("SELECT statement_id, status FROM upgrade_statements WHERE statement_id = ?");
            stmt.setString(1, statementId);
            ResultSet res = stmt.executeQuery();
            // statement_id is the primary key, so there is at most one row; the loop keeps the
            // last one.
            while (res.next()) {
                statementId = res.getString("statement_id");
                String status = res.getString("status");
                result = new UpgradeStatementDto(statementId, status);
            }
        } catch (Exception e) {
            log.error("Error occured while find statement information!", e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {

                }
            }
        }

        return result;
    }

    /** Escapes single quotes for use inside an SQL string literal. */
    private static String quote(String value) {
        // Doubles each single quote, so o'k becomes o''k; null passes through and ends up
        // concatenated as the text null.
        return value != null ? value.replace("'", "''") : null;
    }

    private String getUpdateStatement(String statementId, String status) {
        // Ends with a semicolon, which execSQL removes before execution.
        return "UPDATE upgrade_statements SET status = '" + quote(status) + "' WHERE statement_id = '" + quote(statementId) + "';";
    }

    public String getUpdateUpgradeStatementById(String statementId, String status) {

        // Chooses between UPDATE and INSERT by looking the id up, so a failed lookup also yields
        // an INSERT.
        UpgradeStatementDto result = findUpgradeStatementById(statementId);
        String sql;
        if (result != null) {
            sql = getUpdateStatement(statementId, status);
        } else {
            sql = "INSERT INTO upgrade_statements (status, statement_id) VALUES('" + quote(status) + "', '" + quote(statementId) + "');";
        }
        return sql;
    }

    public void updateUpgradeStatementById(String statementId, String status) {
        // Execution errors are logged and not passed on.
        String sql = getUpdateUpgradeStatementById(statementId, status);
        try {
            execSQL(sql);
        } catch (Exception e) {
            log.error("Error occured while update statement information!", e);
        }
    }

    private void execSQL(String sql) throws SQLException {
        Statement stmt = connection.createStatement();
        try {
            // Only one trailing semicolon is removed.
            if (sql.endsWith(";")) {
                sql = sql.substring(0, sql.length() - 1);
            }
            log.info("Sql to execute: " + sql);
            // If execute throws, the finally block closes the statement and the commit below is
            // skipped.
            stmt.execute(sql);
        } finally {
            stmt.close();
        }

        // Commit each statement when auto-commit is off
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

}
