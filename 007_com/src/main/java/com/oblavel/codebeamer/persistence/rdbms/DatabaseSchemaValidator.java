/*
 * Checks a relational database against the running build and either creates its schema or upgrades
 * it, starting from validate(). validate() first checks that the database stores UTF-8 text
 * correctly and tunes Oracle sessions. It then reads the version table: a missing row leads to a
 * full setup script, and an older version leads to a chain of upgrade scripts. Before upgrading,
 * the document folder and the upgrade permission are checked, a marker table is created, and after
 * each script the version row moves forward. A password re-encryption step is tracked through
 * upgrade statement records and marker files in the home directory. main() writes the same upgrade
 * chain out as one SQL file instead of running it.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.VersionMetas;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactFileDaoImpl;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.dto.UpgradeStatementDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.persistence.util.ibatis.CodeBeamerSqlSessionFactory;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * DatabaseSchemaValidator, it validates corresponding version of database, upgrades or initializes database if necessary.
 *
 *
 */
public class DatabaseSchemaValidator implements LicenseAware {

    /**
     * Id of the upgrade statement record that tracks password re-encryption, looked up both when
     * no upgrade is needed and inside recryptAllUserPasswordsWithNewSalt.
     */
    private static final String PSW_UPGRADE_STMT_ID = "8.0.0-recrypt-password";

    /**
     * Marker file in the home directory; if it exists, password re-encryption is treated as
     * already done and only marked finished.
     */
    private static final String PSW_UPGRADE_FILE_NAME = ".pswupgr";
    /**
     * Marker file in the home directory; if it exists, the association reference migration
     * statement is marked finished before the upgrade scripts run.
     */
    private static final String REF_ASSOC_UPGRADE_FILE_NAME = ".refupgr";

    private static final Logger log = Logger.getLogger(DatabaseSchemaValidator.class);

    private CBPaths cbPaths;
    private LicenseCode licenseCode;

    @Autowired
    private VersionMetas versionMetas;

    /**
     * When true (the default), validate() round-trips a non-ASCII string through a temporary table
     * before touching the schema.
     */
    private boolean verifyUTF8Encoding = true;

    public void setCbPaths(CBPaths cbPaths) {
        this.cbPaths = cbPaths;
    }

    @Override
    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    @Override
    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    public boolean isVerifyUTF8Encoding() {
        return verifyUTF8Encoding;
    }

    public void setVerifyUTF8Encoding(final boolean verifyUTF8Encoding) {
        this.verifyUTF8Encoding = verifyUTF8Encoding;
    }

    /**
     * When true (the default), isUpgradeAllowed consults the version metadata; when false, any
     * upgrade is allowed outside development mode too.
     */
    private boolean controlledUpgrade = true;

    public void setControlledUpgrade(final boolean controlledUpgrade) {
        this.controlledUpgrade = controlledUpgrade;
    }

    public boolean isControlledUpgrade() {
        return this.controlledUpgrade;
    }

    /**
     * Runs in a fixed order: the encoding check and session tuning come first, then setup or
     * upgrade, and database.postInit runs last, so it always sees a schema at the runtime version.
     * SQL errors from setup or upgrade propagate to the caller.
     */
    public void validate(final DatabaseProvider database, final Connection connection) throws SQLException {
        // The target version comes from the build, not from the database; it is compared with the
        // stored row to choose the path.
        final DatabaseVersionDto runtimeVersion = new DatabaseVersionDto(BuildInformation.getMainVersion(), BuildInformation.getMinorVersion());

        // Verify UTF8 encoding capablity of the database if enabled
        if (verifyUTF8Encoding) {
            verifyUTF8Encoding(connection);
        }

        testAdaptiveFeature(connection);

        // Null covers a missing version table, an empty one, and any query error, so each of these
        // leads to a fresh schema setup.
        final DatabaseVersionDto schemaVersion = getVersion(connection);

        if (schemaVersion == null) {
            setupDatabaseSchema(database, connection, runtimeVersion);
        } else {
            upgradeDatabaseSchema(database, connection, schemaVersion, runtimeVersion);
        }

        initReportQuartzTables(database, connection);

        database.postInit(connection);
    }

    /**
     * Errors are only logged, so a database that rejects the ALTER still validates; the shared
     * flag is set only when the statement succeeded.
     */
    private void testAdaptiveFeature(final Connection connection) {
        // Turn off the Oracle optimizer's adaptive features for this session
        if (DatabaseProviderFactory.isOracleProvider()) {
            try {
                execSQL(connection, "ALTER SESSION SET OPTIMIZER_ADAPTIVE_FEATURES=false");
                CodeBeamerSqlSessionFactory.supportAdaptiveFeature = true;
            } catch (Throwable e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    private void initReportQuartzTables(final DatabaseProvider database, final Connection connection) {
    }

    /**
     * Returns the version tag of the database.
     * @param connection the database SQL connection to query the version
     * @return null on any failure, otherwise the version
     */
    private static DatabaseVersionDto getVersion(final Connection connection) {
        // Only the first row is read; any further rows are ignored.
        DatabaseVersionDto version = null;

        try {
            final PreparedStatement stmt = connection.prepareStatement("SELECT major, minor FROM version");

            try {
                final ResultSet result = stmt.executeQuery();

                try {
                    if (result.next()) {
                        version = new DatabaseVersionDto(result.getString(1), result.getString(2));
                    }
                } finally {
                    result.close();
                }
            }
            finally {
                stmt.close();
            }
        } catch (final SQLException ex) {
            log.warn("getVersion() failed: " + ex.getMessage());
        }

        return version;
    }

    /**
     * The UPDATE has no WHERE clause, so it rewrites every row of the version table. It commits
     * itself when auto-commit is off, so each version step is durable on its own.
     */
    private static void setVersion(final Connection connection, final DatabaseVersionDto version) throws SQLException {
        final PreparedStatement stmt = connection.prepareStatement("UPDATE version SET major = ?, minor = ?");

        try {
            stmt.setString(1, version.getMajor());
            stmt.setString(2, version.getMinor());
            stmt.executeUpdate();

            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Every message logged anywhere during setup is also copied to a per-version file, because the
     * appender is attached to the root logger. If the file cannot be opened, setup still runs
     * without it.
     */
    protected void setupDatabaseSchema(final DatabaseProvider database, final Connection connection, final DatabaseVersionDto version)
            throws SQLException {
        // For example, with version 8.0 the file would be repository/derby/setup_8.0.log, assuming
        // the version's toString gives "8.0".
        final File logFile = new File(new File(cbPaths.getRepositoryDir(), "derby"), "setup_" + version + ".log");
        FileAppender logFileAppender = null;

        try {
            Logger.getRootLogger().addAppender(logFileAppender = new FileAppender(new PatternLayout("%d %-5p %c{3} %3x - %m [%t]%n"), logFile.getAbsolutePath()));
        } catch (final Throwable ex) {
            log.warn("Could not create database setup log: " + logFile, ex);
        }

        try {
            // The script name is built from the provider name plus "-database.sql"; the null
            // context means no template variables are supplied.
            database.getAndExecuteScript(connection, database.getName() + "-database.sql", null);
            // The version is written only after the script succeeds, so a failed setup leaves no
            // version row set by this step.
            setVersion(connection, version);
        } finally {
            // The appender is removed even when the script fails; otherwise later log output would
            // keep going to this setup file.
            if (logFileAppender != null) {
                try {
                    Logger.getRootLogger().removeAppender(logFileAppender);
                    logFileAppender.close();
                } catch (final Throwable ex) {
                    log.warn("Could not close database setup log: " + logFile, ex);
                }
            }
        }
    }

    /**
     * Thrown by upgradeDatabaseSchema when documents are kept on disk, the database has
     * file-backed artifacts, and the document folder has no files.
     */
    public static class InvalidDocumentFolderException extends CodebeamerRuntimeException {

        public InvalidDocumentFolderException(final String absolutePathOfDocumentFolder) {
            super("Please check your document folder: '" + absolutePathOfDocumentFolder + "' because it doesn't exist or codeBeamer doesn't have access to it or it is empty.");
        }
    }

    /**
     * Thrown when the version metadata forbids upgrading to the runtime version.
     */
    public static class UpgradeNotSupportedException extends CodebeamerRuntimeException {

        public UpgradeNotSupportedException(final DatabaseVersionDto databaseVersion, final DatabaseVersionDto runtimeVersion) {
            super("Upgrade from " + databaseVersion + " to " + runtimeVersion + " is not supported!");
        }
    }

    /**
     * Decides in order: development mode allows any upgrade, then a disabled controlled upgrade
     * allows it, then the metadata for the lowercased runtime version decides. A version with no
     * metadata entry is allowed, so only an entry whose canUpgradeTo is false returns false. The
     * database version is not consulted here.
     */
    private boolean isUpgradeAllowed(final DatabaseVersionDto runtimeVersion, final DatabaseVersionDto databaseVersion) {
        if (Config.isDevelopmentMode()) {
            log.info("Upgrade is always allowed in development mode");
            return true;
        }

        //Allow to skip controlled upgrade
        if (!isControlledUpgrade()) {
            log.info("Upgrade is allowed...");
            return true;
        }

        String version = runtimeVersion.toString().toLowerCase();

        VersionMetas.VersionMeta meta = versionMetas.getIntance(version);
        if (meta != null) {
            if (!meta.isCanUpgradeTo() ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Throws when the upgrade is not allowed or the folder flag is false; by the time
     * upgradeDatabaseSchema calls it, an invalid folder has already thrown its own exception.
     */
    private void preventUnwantedUpgrade(final DatabaseVersionDto runtimeVersion, final DatabaseVersionDto databaseVersion, final boolean isValidDocumentFolder) {
        if (!isUpgradeAllowed(runtimeVersion, databaseVersion) || !isValidDocumentFolder) {
            throw new UpgradeNotSupportedException(databaseVersion, runtimeVersion);
        }
    }

    /**
     * The order matters: documents are counted and validated and permission is checked before any
     * schema change. Next the log file is attached and the marker table is created, then the
     * scripts run one version at a time. Finally passwords are re-encrypted, the provider's
     * post-upgrade hook runs, and the version row is set to the runtime version.
     */
    protected void upgradeDatabaseSchema(final DatabaseProvider database, final Connection connection, final DatabaseVersionDto databaseVersion,
            final DatabaseVersionDto runtimeVersion) throws SQLException {
        // When the versions already match, only an unfinished password re-encryption record
        // triggers work. If no record exists, nothing runs, so a database that never started that
        // step is left alone.
        if (!isUpgradeNecessary(runtimeVersion, databaseVersion)) {
            final DatabaseUpgradeHelper databaseUpgradeHelper = new DatabaseUpgradeHelper(connection);
            final UpgradeStatementDto pswUpdateStmt = databaseUpgradeHelper.findUpgradeStatementById(PSW_UPGRADE_STMT_ID);
            if (pswUpdateStmt != null && pswUpdateStmt.getStatus() != UpgradeStatementDto.StatementStatus.FINISHED) {
                recryptAllUserPasswordsWithNewSalt(connection, databaseUpgradeHelper);
            }

            log.info("No database upgrade is necessary.");
            return;
        }

        // Counting the documents is for logging and for the emptiness check; failures while sizing
        // or walking are logged and leave the count at what was reached, or 0.
        final File docFolder = ArtifactFileDaoImpl.getSystemDocRepositoryDir();
        final AtomicLong fileCount = new AtomicLong(0);
        if (docFolder.exists()) {
            try {
                log.info("Calculating document folder information ...");
                long size = FileUtils.sizeOfDirectory(docFolder);
                String formattedSize = Common.byteCountToDisplaySize(size, null);
                final Path start = docFolder.toPath();
                try {
                    final SimpleFileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                            // The count is only used after the walk returns on the same thread;
                            // AtomicLong simply lets the anonymous visitor change a captured
                            // local.
                            fileCount.set(fileCount.get() + 1);
                            return FileVisitResult.CONTINUE;
                        }
                    };
                    Files.walkFileTree(start, fileVisitor);
                } catch (final Exception e) {
                    log.warn(e.getMessage(), e);
                }

                log.info("Document folder: " + docFolder.getAbsolutePath());
                log.info("Count of files: " + fileCount.get() + " Size of folder: " + formattedSize);
            } catch (final Exception e) {
                log.warn(e.getMessage(), e);
            }
        } else {
            log.warn("Document folder doesn't exist: " + docFolder.getAbsolutePath());
        }

        // When documents are stored in the database, the folder check and its query are skipped
        // entirely. Otherwise a missing folder counts as 0 files, so it fails exactly when
        // file-backed artifacts exist.
        final boolean isValidDocumentFolder = Config.isDocumentStoredIntoDB() || validateDocumentFolder(fileCount.get(), connection, docFolder.getAbsolutePath());
        if (!isValidDocumentFolder) {
            throw new InvalidDocumentFolderException(docFolder.getAbsolutePath());
        }
        //upgrade data is necessary, check upgrade permission
        preventUnwantedUpgrade(runtimeVersion, databaseVersion, isValidDocumentFolder);

        // Same per-version root-logger file as in setup, named upgrade_<runtime version>.log, so
        // the whole upgrade run is captured there.
        final File logFile = new File(new File(cbPaths.getRepositoryDir(), "derby"), "upgrade_" + runtimeVersion + ".log");
        FileAppender logFileAppender = null;

        try {
            Logger.getRootLogger().addAppender(logFileAppender = new FileAppender(new PatternLayout("%d %-5p %c{3} %3x - %m [%t]%n"), logFile.getAbsolutePath()));
        } catch (final Throwable ex) {
            log.warn("Could not create database upgrade log: " + logFile, ex);
        }

        try {
            final DatabaseUpgradeHelper databaseUpgradeHelper = new DatabaseUpgradeHelper(connection);
            // The Velocity context built from the dialect gets the upgrade helper under the name
            // "databaseUpgradeHelper", so upgrade templates can check and record statement status.
            VelocityContext context = new VelocityContext(database.getDialect());
            context.put("databaseUpgradeHelper", databaseUpgradeHelper);

            DataUpgrade dataUpgrade = new DataUpgrade(databaseVersion);
            log.info("Upgrading database from <" + databaseVersion + ">");
            // The cb_upgrade_running table marks an upgrade in progress. If a crashed run left it
            // behind, the CREATE fails and the SQLException stops the upgrade before any script
            // runs.
            setDatabaseBeingUpgraded(connection, true);

            // Skip the association reference migration if it was already done
            if (!isNecessaryToMigrateReferences()) {
                // Marking the reference migration finished ahead of time lets the scripts skip it
                // when the home directory marker file says it already ran.
                databaseUpgradeHelper.finishStatement("8.0.0-association-reference");
            }

            try {
                Map<DatabaseVersionDto, String> upgradeScripts = dataUpgrade.getUpgradeScripts();

                // Scripts run in the map's iteration order, and the version row is advanced after
                // each one. A failure therefore leaves the database at the last completed step,
                // and a later run resumes from there.
                for (Map.Entry<DatabaseVersionDto, String> script : upgradeScripts.entrySet()) {
                    try {
                        log.info("Executing database upgrade to <" + script.getKey() + ">");
                        database.getAndExecuteScript(connection, script.getValue(), context);
                        setVersion(connection, script.getKey());
                    } catch (final Throwable ex) {
                        log.fatal("Upgrade to <" + script.getKey() + "> failed", ex);
                        // SQLException failures are rethrown as they are; any other throwable is
                        // wrapped in a runtime exception that names the failed target version.
                        TransactionSupport.throwIfCheckedException(ex, SQLException.class);
                        throw new CodebeamerRuntimeException("Upgrade to <" + script.getKey() + "> failed", ex);
                    }
                }

                // Only the DataUpgrade built from the starting version decides whether password
                // re-encryption belongs to this upgrade.
                if (dataUpgrade.isRecryptAllUserPasswords()) {
                    recryptAllUserPasswordsWithNewSalt(connection, databaseUpgradeHelper);
                }

                database.postUpgrade(connection);

                // This final write covers runtime versions with no script of their own, so the
                // stored version always ends equal to the build version.
                setVersion(connection, runtimeVersion);
            } finally {
                // The marker table is dropped even when a script fails, so the next start is not
                // blocked by it.
                setDatabaseBeingUpgraded(connection, false);
            }
        } finally {
            if (logFileAppender != null) {
                try {
                    Logger.getRootLogger().removeAppender(logFileAppender);
                    logFileAppender.close();
                } catch (final Throwable ex) {
                    log.warn("Could not close database upgrade log: " + logFile, ex);
                }
            }
        }
    }

    /**
     * Counts the current revisions of non-deleted objects of the listed types that have a file
     * size but no content in the database, meaning the content lives on disk. The folder is
     * invalid only when that count is positive and the file count is exactly 0. For example, 5
     * such artifacts and 0 files gives false, while 0 artifacts gives true even for an empty
     * folder.
     */
    private boolean validateDocumentFolder(long fileCountInDocumentFolder, Connection connection, String documentFolderPath) {

        // artifact types which store their content in the document folder
        List<Integer> checkArtifactTypes = Arrays.asList(1, 13, 15, 6, 8, 31, 32);

        int possibleArtifactCount = 0;
        Statement stmt = null;
        ResultSet res = null;
        try {
            stmt = connection.createStatement();
            res = stmt.executeQuery("SELECT COUNT(1) FROM object o " +
                                        "INNER JOIN object_revision r ON r.object_id = o.id AND r.revision = o.revision " +
                                        "WHERE o.deleted = 0 AND o.type_id IN (" + StringUtils.join(checkArtifactTypes, ",") + ") " +
                                        "AND r.file_size IS NOT NULL AND r.file_content IS NULL");
            boolean hasResult = res.next();
            if (hasResult) {
                possibleArtifactCount = res.getInt(1);
            }
        } catch (Exception e) {
            // A query failure leaves the count at 0, which makes the folder valid.
            log.error("Error occured while find statement information!", e);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    // Nothing to do
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    // Nothing to do
                }
            }
        }

        boolean validDocumentFolder = true;

        if (possibleArtifactCount > 0 && fileCountInDocumentFolder == 0l) {
            validDocumentFolder = false;
            log.error("Please check your document folder because it is empty: " + documentFolderPath
                    + "\n Count of artifacts which store their content in document folder: " + possibleArtifactCount);
        }
        return validDocumentFolder;
    }

    /**
     * Returns false once the reference marker file exists in the home directory; otherwise the
     * migration is left for the scripts.
     */
    private boolean isNecessaryToMigrateReferences() {
        boolean ret = true;
        File updatedFile = new File(CBPaths.getInstance().getCBHomeDir(), REF_ASSOC_UPGRADE_FILE_NAME);
        if (updatedFile.exists()) {
            log.info("Passwords are already updated!");
            ret = false;
        }
        return ret;
    }

    /**
     * Skips the work and only marks the statement finished when the marker file exists or the
     * record is already FINISHED. Otherwise it starts the record, and the finally block marks it
     * finished whether or not any rows were updated.
     */
    private void recryptAllUserPasswordsWithNewSalt(final Connection connection, final DatabaseUpgradeHelper databaseUpgradeHelper) throws SQLException {
        final File pswUpdatedFile = new File(CBPaths.getInstance().getCBHomeDir(), PSW_UPGRADE_FILE_NAME);
        UpgradeStatementDto pswUpdateStmt = null;
        // The short-circuit means the record is looked up only when the marker file is absent.
        if (pswUpdatedFile.exists()
                || ((pswUpdateStmt = databaseUpgradeHelper.findUpgradeStatementById(PSW_UPGRADE_STMT_ID)) != null && pswUpdateStmt.getStatus() == UpgradeStatementDto.StatementStatus.FINISHED)) {
            databaseUpgradeHelper.finishStatement(PSW_UPGRADE_STMT_ID);
            log.warn("Passwords are already updated!");
        } else {
            databaseUpgradeHelper.startStatement(PSW_UPGRADE_STMT_ID);
            try {
                PreparedStatement updateUserStatement = null;
                Statement stmt = null;
                List<UserDto> users = new ArrayList<>();
                try {
                    stmt = connection.createStatement();
                    ResultSet res = stmt.executeQuery("SELECT id, unused1, registrydate FROM users");
                    String unused1;
                    while (res.next()) {
                        unused1 = res.getString("unused1");
                        // Only users with a non-blank unused1 value are re-encrypted; other rows
                        // are not selected for the update.
                        if (StringUtils.isNotBlank(unused1)) {
                            UserDto dto = new UserDto(res.getInt("id"));
                            dto.setUnused1(unused1);
                            dto.setRegistryDate(res.getTimestamp("registrydate"));
                            users.add(dto);
                        }
                    }
                } catch (Exception e) {
                    log.error("Error occured while collect user information for password update!", e);
                    // If reading users fails, the list is emptied, so no update runs, yet the
                    // record is still marked finished below.
                    users = Collections.emptyList();
                } finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                            // Nothing to do
                        }
                    }
                }
                if (!users.isEmpty()) {
                    try {
                        log.info("Start to update " + users.size() + " user password!");
                        // Auto-commit is turned off so the whole batch commits or rolls back as
                        // one unit.
                        connection.setAutoCommit(false);
                        updateUserStatement = connection.prepareStatement("UPDATE users SET passwd=?, unused1=? WHERE id=?");
                        String oldSalt = Config.getCryptographyKey();
                        for (UserDto userDto : users) {
                            // Each stored value is decrypted with the configured key, the user is
                            // encrypted again through Crypter, and a SHA-2 hash is built from the
                            // plain password. The hash goes to passwd and the re-encrypted unused1
                            // is written back.
                            String passwordDecoded = Crypter.getInstance().decrypt(userDto.getUnused1(), oldSalt);
                            userDto.setPassword(passwordDecoded);
                            Crypter.encryptUserPassword(userDto);
                            String newPassword = Crypter.generateSha2Hash(passwordDecoded, userDto);
                            updateUserStatement.setString(1, newPassword);
                            updateUserStatement.setString(2, userDto.getUnused1());
                            updateUserStatement.setInt(3, userDto.getId());
                            updateUserStatement.addBatch();
                        }
                        updateUserStatement.executeBatch();
                        connection.commit();
                        log.info("User passwords successfully updated!");
                    } catch (Exception e) {
                        log.error("Error during update user passwords, all modification is rolled back!", e);
                        // Any failure in the batch rolls back every row, so passwords are never
                        // left partly converted.
                        connection.rollback();
                    } finally {
                        if (updateUserStatement != null) {
                            try {
                                updateUserStatement.close();
                            } catch (Exception e) {
                                // Nothing to do
                            }
                        }
                    }
                }
            } finally {
                databaseUpgradeHelper.finishStatement(PSW_UPGRADE_STMT_ID);
            }
        }
    }

    /**
     * A blank runtime major version never triggers an upgrade. Otherwise any difference counts,
     * including a database newer than the build. For example, runtime 8.0 against database 7.9
     * returns true, while 8.0 against 8.0 returns false.
     */
    private boolean isUpgradeNecessary(final DatabaseVersionDto runtimeVersion, final DatabaseVersionDto databaseVersion) {
        log.info("Version-main: <" + runtimeVersion.getMajor() + "> db-major: <" + databaseVersion.getMajor() + "> version-minor: <" + runtimeVersion.getMinor() + "> db-minor: <" + databaseVersion.getMinor() + ">");
        if (StringUtils.isBlank(runtimeVersion.getMajor())) {
            return false;
        }
        return !runtimeVersion.equals(databaseVersion);
    }

    /**
     * true creates the marker table and false drops it; the statement is closed even when it
     * fails.
     */
    private static void setDatabaseBeingUpgraded(final Connection connection, final boolean start) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(start ? "CREATE TABLE cb_upgrade_running (unused CHAR(1))" : "DROP TABLE cb_upgrade_running");

        try {
            stmt.executeUpdate();
        }
        finally {
            stmt.close();
        }
    }


    /**
     * The leftover table is dropped first, and any error from that drop is ignored. The string is
     * then inserted as a literal, read back, and compared. A mismatch throws
     * UTF8CapabilityMissingException, while SQL errors along the way are only logged as warnings.
     */
    protected void verifyUTF8Encoding(final Connection con) {
        // Drop the prior table if exists
        dropTempTable(con, false);

        try {
            // Creates the tmp table
            execSQL(con, "CREATE TABLE tmpUtf (name VARCHAR(50))");

            try {
                // The check value contains accented non-ASCII letters, which a database or
                // connection without UTF-8 support would alter on the round trip.
                final String utfStr ="árvíztűrő tükörfúrógép";

                // Try to insert an UTF-8 string into tmpUtf
                execSQL(con, "INSERT INTO tmpUtf VALUES ('" + utfStr + "')");

                // Verify what was stored into main table
                final Statement stmt = con.createStatement();
                try {
                    ResultSet res = stmt.executeQuery("SELECT * FROM tmpUtf");

                    try {
                        // The row inserted just above is expected to be the only one, because the
                        // table was created fresh.
                        res.next();
                        String dbStr = res.getString(1);

                        if (!utfStr.equals(dbStr)) {
                            log.error(String.format("Error in UTF8 database-support verification: the expected UTF8 string is:'%s', but got '%s' from database!", utfStr, dbStr));
                            final String HINT_TEXT = "Hint: In case of MySQL database, verify that the connection-url in general.xml contains 'characterEncoding=UTF-8' parameter(for example:'jdbc:mysql://localhost:3306/codebeamer?autoReconnect=true&amp;zeroDateTimeBehavior=convertToNull&amp;emulateLocators=true&amp;characterEncoding=UTF-8')";
                            throw new UTF8CapabilityMissingException("Aborting; the database does not seem to handle UTF8 characters properly!\n" + HINT_TEXT);
                        }
                    } finally {
                        res.close();
                    }
                }
                finally {
                    stmt.close();
                }
            }
            finally {
                // Drops the tmp-table
                dropTempTable(con, true);
            }
        } catch (SQLException ex) {
            log.warn("verifyUTF8Encoding() failed: " + ex.toString());
        }
    }

    /**
     * With shouldExist false, a failed drop is silent, because the table may simply not be there.
     * With true, the failure is logged at debug level only.
     */
    private void dropTempTable(final Connection con, final boolean shouldExist) {
        try {
            execSQL(con, "DROP TABLE tmpUtf");
        } catch (Throwable ex) {
            if (shouldExist) {
                //it should be exist
                log.debug("Unexpected exception", ex);
            }
        }
    }

    /**
     * Commits after each statement when auto-commit is off, so the temporary table and session
     * settings take effect at once.
     */
    private void execSQL(final Connection con, final String sql) throws SQLException {
        final Statement stmt = con.createStatement();

        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }

        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    /**
     * Arguments are the provider enum name, the database major and minor versions, and an optional
     * version at which to stop. It writes the upgrade chain into <provider>_upgrade.sql, and
     * nothing is written when no scripts apply.
     */
    public static void main(final String[] args) throws Exception {
        final Map<DatabaseVersionDto, String> scripts = new DataUpgrade(new DatabaseVersionDto(args[1], args[2])).getUpgradeScripts();

        if (scripts.size() > 0) {
            // The provider is built by reflection from the enum entry's class, using its
            // three-String constructor; only its dialect and script lookup are used, with no
            // connection.
            final DatabaseProvider database = (DatabaseProvider) DatabaseProviderFactory.PROVIDER.valueOf(args[0]).getProviderClass().getConstructor(String.class, String.class, String.class)
                    .newInstance(args[0], "cbroot", "<db-password>");
            final VelocityContext context = new VelocityContext(database.getDialect());
            final PrintWriter writer = new PrintWriter(args[0] + "_upgrade.sql");

            // The helper stubs make every guarded step look unrun: lookups return null and
            // notRunYet returns true. The start marker becomes a SQL comment and the finish marker
            // becomes the status UPDATE text, so the file records the progress it makes.
            context.put("databaseUpgradeHelper", new DatabaseUpgradeHelper(null) {

                @Override
                public UpgradeStatementDto findUpgradeStatementById(String code) {
                    return null;
                }

                @Override
                public boolean notRunYet(String code) {
                    return true;
                }

                @Override
                public String getStartStatement(String statementId) {
                    return "-- Begin: " + statementId;
                }

                @Override
                public String getFinishStatement(String statementId) {
                    return getUpdateUpgradeStatementById(statementId, UpgradeStatementDto.StatementStatus.FINISHED.name());
                }
            });

            try {
                for (Map.Entry<DatabaseVersionDto, String> script : scripts.entrySet()) {
                    // The script whose version string equals the fourth argument is not written,
                    // and neither is any script after it. For example, stopping at 8.1 leaves the
                    // file ending at the script before 8.1.
                    if (args.length >= 4 && args[3].equals(script.getKey().toString())) {
                        break;
                    }

                    // remove HTML comments, SQL comments, batch commands (!, @), tabs, and convert oracle terminators;
                    // a script that is not found writes no SQL, as the running upgrade runs none for it
                    final String sql = StringUtils.defaultString(database.getDBScript(script.getValue(), context)).replaceAll("<!--[^-]*-->", "").replaceAll("(?m)^--[^\\n]*\\n", "").replaceAll("(?m)^[!@]", "")
                            .replace("\t", "   ").replace(";--;", ";").replace(";;", ";\n/\n");

                    writer.println(sql);
                    writer.println();
                    // Like setVersion in a live upgrade, each script is followed by its own
                    // version update and COMMIT, so running the file partway still leaves a
                    // consistent version row.
                    writer.println("UPDATE version SET major = '" + script.getKey().getMajor() + "', minor = '" + script.getKey().getMinor() + "';");
                    writer.println("COMMIT;\n");
                }
            } finally {
                writer.flush();
                writer.close();
            }
        }
    }

}
