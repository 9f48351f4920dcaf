/*
 * Tests the nested transaction handling of the SQL map client wrapper. The tests read its
 * transaction level counter, which should rise by one on each startTransaction and fall by one on
 * each endTransaction. Setup creates a user, a project owned by that user, and an artifact in that
 * project; teardown deletes them in reverse order. Recursive helpers open transactions up to ten
 * deep and append each level's number to the artifact name, so the stored name shows which levels
 * committed. A transaction callback injects exceptions at start, commit, rollback or end, and the
 * last test checks that a rollback inside a nested transaction also discards the enclosing
 * transaction's work.
 */
package com.oblavel.codebeamer.persistence.test;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.transaction.TransactionStatus;

public class SqlMapClientWrapperTests extends AbstractPersistenceTests {

    /**
     * Taken from the DataAccessSupport singleton in onSetUp; every test reads its transaction
     * level and drives start, commit, rollback and end on it directly.
     */
    private SqlMapClientWrapper sqlMapClient;

    private UserDto user;

    private ProjectDto project;

    private ArtifactDto artifact;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSetUp() throws Exception {

        super.onSetUp();

        // The cast assumes the configured SQL map instance is the wrapper; if it is not, every
        // test fails here with a ClassCastException.
        this.sqlMapClient = (SqlMapClientWrapper) DataAccessSupport.getInstance().getSqlMapInstance();

        this.user = TestObjectFactory.createUser();
        // The user is stored first because the project is created by it and the artifact is owned
        // by it.
        this.userDao.create(user);

        this.project = TestObjectFactory.createProject();
        this.project.setCreatedBy(user);
        this.projectDao.create(project);

        // The artifact refers to both the project and the user, so it is created only after both
        // are stored.
        this.artifact = prepareTestArtifact();
        this.artifactDao.create(this.artifact);
    }

    /**
     * Each call returns a new, unsaved artifact with an empty additional-info object, bound to the
     * fixture project and owner, so callers can create several independent rows.
     */
    private ArtifactDto prepareTestArtifact() {
        ArtifactDto artifact = TestObjectFactory.createArtifact();
        artifact.setAdditionalInfo(new ArtifactAdditionalInfoDto());
        artifact.setProject(this.project);
        artifact.setName("JUnit test artifact");
        artifact.setOwner(this.user);
        return artifact;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onTearDown() throws Exception {

        // The callback is cleared before the deletes so that exceptions injected by a test's
        // callback do not fire during cleanup.
        this.sqlMapClient.setTransactionCallback(null);

        this.artifactDao.delete(this.artifact.getId());

        this.projectDao.delete(this.project.getId());

        this.userDao.delete(this.user);

        super.onTearDown();
    }

    /**
     * 
     * <p>testTopLevelOnlyWithSuccess.</p>
     *
     * @throws Exception
     */
    public void testTopLevelOnlyWithSuccess() throws Exception {
        // Baseline count of the project's artifacts; the null type list is passed straight to the
        // query.
        int artifactCount = this.artifactDao.findByProjectAndType(null, this.project.getId(), (List) null).size();

        assertTransactionLevelEquals(0);
        ArtifactDto artifact_ = new ArtifactDto();
        // Commons BeanUtils takes the destination first, so the fixture's properties are copied
        // into the new object.
        BeanUtils.copyProperties(artifact_, this.artifact);

        // Clearing the id makes create insert a new row instead of reusing the fixture's id.
        artifact_.setId(null);

        artifact_.setName(this.artifact.getName() + "_");

        artifact_.setProject(this.project);

        this.artifactDao.create(artifact_);

        // A DAO call made outside any explicit transaction must leave the level at 0.
        assertTransactionLevelEquals(0);

        //check inserted row
        assertEquals(artifactCount + 1, this.artifactDao.findByProjectAndType(null, this.project.getId(), (List) null).size());
    }

    /**
     * 
     * <p>testTopLevelOnlyWithFailure.</p>
     */
    public void testTopLevelOnlyWithFailure() {

        int artifactCount = this.artifactDao.findByProjectAndType(null, this.project.getId(), (List) null).size();

        assertTransactionLevelEquals(0);
        try {
            // An empty artifact lacks the required fields, so create is expected to throw
            // PersistenceException; the level check that follows shows the failed call left no
            // transaction open.
            this.artifactDao.create(new ArtifactDto());
            fail();
        } catch (PersistenceException ex) {
            // expected
        }
        assertTransactionLevelEquals(0);
        //check that no row was inserted
        assertEquals(artifactCount, this.artifactDao.findByProjectAndType(null, this.project.getId(), (List) null).size());
    }

    /**
     * 
     * <p>testNestedWithSuccess.</p>
     */
    public void testNestedWithSuccess() {

        try {

            assertTransactionLevelEquals(0);

            // Starting at level 0 with no failure level, the recursion opens levels 0 to 9, so
            // "0123456789" is appended to the fixture's name and every level commits.
            doTransactionalDataOperation(this.artifact, 0);

            assertTransactionLevelEquals(0);

            // The helper changed the fixture object in place, so its name already holds the suffix
            // and must match the stored row.
            ArtifactDto artifact2 = this.artifactDao.findById(this.artifact.getId());
            assertEquals(this.artifact.getName(), artifact2.getName());

        } catch (Throwable ex) {
            fail("SQLException thrown.");
        }
    }

    /**
     * 
     * <p>testNestedWithFailureAtTopLevel.</p>
     */
    public void testNestedWithFailureAtTopLevel() {

        String originalName = this.artifactDao.findById(this.artifact.getId()).getName();

        assertTransactionLevelEquals(0);

        try {
            try {
                assertTransactionLevelEquals(0);

                // Opens the outer transaction, so the nested levels start at 1. The outer level is
                // never committed.
                this.sqlMapClient.startTransaction();

                try {
                    // Levels 1 to 9 append "123456789" and commit, but only inside the still-open
                    // outer transaction.
                    doTransactionalDataOperation(this.artifact, 1);
                } catch(Throwable e) {
                    fail();
                }

                // The empty artifact makes create fail; the resulting PersistenceException skips
                // the SQLException handler, runs the finally block and is caught by the outer
                // handler.
                this.artifactDao.create(new ArtifactDto());

                fail();

            } catch(SQLException ex) {

                assertTransactionLevelEquals(1);

                // Any SQLException is rethrown as the PersistenceException that the outer handler
                // expects.
                throw new PersistenceException(ex);

            } finally {

                try {
                    // Ending the outer transaction without a commit must discard the nested
                    // updates and bring the level back to 0.
                    this.sqlMapClient.endTransaction();
                    assertTransactionLevelEquals(0);
                } catch (SQLException ex) {
                    fail("endTransaction: SQLException thrown.");
                }
            }

        } catch(PersistenceException ex) {
            // expected
        }

        assertTransactionLevelEquals(0);

        String newName = this.artifactDao.findById(this.artifact.getId()).getName();
        // The unchanged name shows that the inner commits did not persist once the outer
        // transaction ended without a commit.
        assertEquals(originalName, newName);
    }

    /**
     * 
     * <p>testNestedWithFailureAtDepth.</p>
     */
    public void testNestedWithFailureAtDepth() {

        String originalName = this.artifactDao.findById(this.artifact.getId()).getName();

        assertTransactionLevelEquals(0);

        try {

            this.sqlMapClient.startTransaction();

            // Levels 1 to 4 open transactions and append "1234". Level 5 throws an SQLException
            // before opening one, and each enclosing level wraps it as a PersistenceException,
            // ends its transaction and rethrows it to the catch below.
            doTransactionalDataOperation(this.artifact, 1, 5);

            this.sqlMapClient.commitTransaction();

        } catch (Throwable ex) {

            this.sqlMapClient.rollbackTransaction();

        } finally {

            // Every nested level has ended, so only this method's own transaction remains open.
            assertTransactionLevelEquals(1);

            try {
                this.sqlMapClient.endTransaction();
            } catch (SQLException ex) {
                fail("endTransaction: SQLException thrown.");
            }
        }

        assertTransactionLevelEquals(0);

        String newName = this.artifactDao.findById(this.artifact.getId()).getName();
        // After the rollback, the committed inner levels must leave no trace in the stored name.
        assertEquals(originalName, newName);
    }

    /**
     * 
     * <p>testTransactionRollbackNullPointerExceptionThrown.</p>
     */
    public void testTransactionRollbackNullPointerExceptionThrown() {

        String originalName = this.artifactDao.findById(this.artifact.getId()).getName();

        try {

            this.sqlMapClient.startTransaction();

            // The NullPointerException is created by reflection. It is not an SQLException, so the
            // nested levels pass it on unwrapped, still ending their transactions in their finally
            // blocks.
            doTransactionalDataOperation(this.artifact, 1, 5, NullPointerException.class);

            this.sqlMapClient.commitTransaction();

        } catch (Throwable ex) {

            this.sqlMapClient.rollbackTransaction();

        } finally {

            assertTransactionLevelEquals(1);

            try {
                this.sqlMapClient.endTransaction();
            } catch (SQLException ex) {
                fail("endTransaction: SQLException thrown.");
            }
        }

        assertTransactionLevelEquals(0);

        String newName = this.artifactDao.findById(this.artifact.getId()).getName();
        assertEquals(originalName, newName);
    }

    /**
     * 
     * <p>testTransactionCommit.</p>
     */
    public void testTransactionCommit() {

        // Reloads the row so that the expected name is the stored one.
        this.artifact = this.artifactDao.findById(this.artifact.getId());

        String originalName = this.artifact.getName();

        try {

            this.sqlMapClient.startTransaction();

            // Levels 1 to 9 append "123456789" and commit. Because the outer level also commits
            // below, the suffix must reach the database.
            doTransactionalDataOperation(this.artifact, 1);

            this.sqlMapClient.commitTransaction();

        } catch (Throwable ex) {

            this.sqlMapClient.rollbackTransaction();

        } finally {

            assertTransactionLevelEquals(1);

            try {
                this.sqlMapClient.endTransaction();
            } catch (SQLException ex) {
                fail("endTransaction: SQLException thrown.");
            }
        }

        ArtifactDto newArtifact = this.artifactDao.findById(this.artifact.getId());

        assertTransactionLevelEquals(0);

        assertEquals(originalName + "123456789", newArtifact.getName());

        // Restores the stored name so the row ends as it began, which matters when this test is
        // run again from testUnexpectedExceptionsInTransactionHandling.
        newArtifact.setName(originalName);
        this.artifactDao.update(newArtifact);
    }

    /**
     * 
     * <p>setupUnexpectedExceptionsDuringTransaction.</p>
     *
     * @param throwFromStart a boolean.
     * @param throwFromCommit a boolean.
     * @param throwFromRollback a boolean.
     * @param throwFromEnd a boolean.
     * @return a {@link java.lang.Throwable} object.
     */
    private Throwable setupUnexpectedExceptionsDuringTransaction(final boolean throwFromStart, final boolean throwFromCommit, final boolean throwFromRollback, final boolean throwFromEnd) {

        // Installs a callback whose hooks throw the one shared RuntimeException when their flag is
        // set. The instance is returned so the caller can look for it in the chain of the
        // exception raised.
        SqlMapClientWrapper sqlMapClientWrapper = this.sqlMapClient;
        final RuntimeException throwableToThrow = new RuntimeException("Unexpected exception!");
        sqlMapClientWrapper.setTransactionCallback(new SqlMapClientWrapper.ITransactionCallback() {

            @Override
            public void onTransactionStarted() {
                if (throwFromStart) {
                    // The exception was built before the hook ran; refreshing its stack trace
                    // makes it point at the hook that throws it.
                    throwableToThrow.fillInStackTrace();
                    throw throwableToThrow;
                }
            }

            @Override
            public void onTransactionCommitted() {
                if (throwFromCommit) {
                    throwableToThrow.fillInStackTrace();
                    throw throwableToThrow;
                }
            }

            @Override
            public void onTransactionRolledBack() {
                if (throwFromRollback) {
                    throwableToThrow.fillInStackTrace();
                    throw throwableToThrow;
                }
            }

            @Override
            public void onTransactionEnded() {
                if (throwFromEnd) {
                    throwableToThrow.fillInStackTrace();
                    throw throwableToThrow;
                }
            }
        });

        // Registers a cleanup entry that clears the callback. It returns null because it deletes
        // nothing.
        this.garbage.add(new IGarbageContainer() {
            @Override
            public Collection deleteGarbage() {
                SqlMapClientWrapperTests.this.sqlMapClient.setTransactionCallback(null);
                return null;
            }
        });

        return throwableToThrow;
    }

    /**
     * 
     * <p>testUnexpectedExceptionsInTransactionHandling.</p>
     *
     * @param commit a boolean.
     * @param unexpectedException a {@link java.lang.Throwable} object.
     * @param wrapped a boolean.
     * @throws java.lang.Throwable if any.
     */
    private void testUnexpectedExceptionsInTransactionHandling(boolean commit, Throwable unexpectedException, boolean wrapped) throws Throwable {
        try {
            try {
                // With commit true the helper runs all nine levels and the commit path is reached.
                // With commit false it throws a NullPointerException at level 2, so the rollback
                // path runs.
                this.sqlMapClient.startTransaction();

                if (commit) {
                    doTransactionalDataOperation(this.artifact, 1);
                } else {
                    doTransactionalDataOperation(this.artifact, 1, 2, NullPointerException.class);
                }

                this.sqlMapClient.commitTransaction();
            } catch (Throwable ex) {

                // If the rollback hook throws, its exception escapes from here in place of the
                // wrapped one below.
                this.sqlMapClient.rollbackTransaction();

                throw new PersistenceException(ex);
            } finally {

                // The level is checked before endTransaction, so a start-hook failure must still
                // leave exactly one open level.
                assertTransactionLevelEquals(1);

                this.sqlMapClient.endTransaction();
            }
            fail("An exception must be thrown");
        } catch (AssertionFailedError failure) {
            // AssertionFailedError is a Throwable, so it is rethrown here to keep the generic
            // handler below from swallowing a real test failure.
            throw failure;
        } catch (Throwable expected) {
            // The raised exception is the callback's exception or carries it as a cause.
            assertTrue(ExceptionUtils.getThrowableList(expected).contains(unexpectedException));
        }

        // The callback is cleared so that the following commit test runs with no injected
        // exceptions.
        this.sqlMapClient.setTransactionCallback(null);

        // Reuses the commit test to prove the wrapper still works after the failure. Its level
        // assertions also show that the counter returned to 0.
        testTransactionCommit();
    }

    /**
     * 
     * <p>testUnexpectedExceptionInStartTransaction.</p>
     *
     * @throws java.lang.Throwable if any.
     */
    public void testUnexpectedExceptionInStartTransaction() throws Throwable {
        // Fails in the start hook, so nothing after startTransaction in the try block runs.
        Throwable unexpectedException = setupUnexpectedExceptionsDuringTransaction(true, false, false, false);
        testUnexpectedExceptionsInTransactionHandling(true, unexpectedException, false);
    }

    /**
     * 
     * <p>testUnexpectedExceptionInCommit.</p>
     *
     * @throws java.lang.Throwable if any.
     */
    public void testUnexpectedExceptionInCommit() throws Throwable {
        Throwable unexpectedException = setupUnexpectedExceptionsDuringTransaction(false, true, false, false);
        testUnexpectedExceptionsInTransactionHandling(true, unexpectedException, true);
    }

    /**
     * 
     * <p>testUnexpectedExceptionInRollback.</p>
     *
     * @throws java.lang.Throwable if any.
     */
    public void testUnexpectedExceptionInRollback() throws Throwable {
        Throwable unexpectedException = setupUnexpectedExceptionsDuringTransaction(false, false, true, false);
        // Uses the failing path, because the rollback hook fires only when rollbackTransaction is
        // actually called.
        testUnexpectedExceptionsInTransactionHandling(false, unexpectedException, true);
    }

    /**
     * 
     * <p>testUnexpectedExceptionInEndTransaction.</p>
     *
     * @throws java.lang.Throwable if any.
     */
    public void testUnexpectedExceptionInEndTransaction() throws Throwable {
        Throwable unexpectedException = setupUnexpectedExceptionsDuringTransaction(false, false, false, true);
        testUnexpectedExceptionsInTransactionHandling(true, unexpectedException, true);
    }

    /**
     * 
     * <p>doTransactionalDataOperation.</p>
     *
     * @param doc a {@link com.oblavel.codebeamer.persistence.dto.ArtifactDto} object.
     * @param expectedTxLevel a int.
     * @throws java.lang.Throwable if any.
     */
    private void doTransactionalDataOperation(ArtifactDto doc, int expectedTxLevel) throws Throwable {
        // A failure level of -1 means no level ever throws.
        doTransactionalDataOperation(doc, expectedTxLevel, -1, null);
    }

    /**
     * 
     * <p>doTransactionalDataOperation.</p>
     *
     * @param doc a {@link com.oblavel.codebeamer.persistence.dto.ArtifactDto} object.
     * @param expectedTxLevel a int.
     * @param throwExceptionLevel a int.
     * @throws java.lang.Throwable if any.
     */
    private void doTransactionalDataOperation(ArtifactDto doc, int expectedTxLevel, int throwExceptionLevel) throws Throwable {
        doTransactionalDataOperation(doc, expectedTxLevel, throwExceptionLevel, null);
    }

    /**
     * 
     * <p>doTransactionalDataOperation.</p>
     *
     * @param doc a {@link com.oblavel.codebeamer.persistence.dto.ArtifactDto} object.
     * @param expectedTxLevel a int.
     * @param throwExceptionLevel a int.
     * @param exceptionClass a {@link java.lang.Class} object.
     * @throws java.lang.Throwable if any.
     */
    private void doTransactionalDataOperation(ArtifactDto doc, int expectedTxLevel, int throwExceptionLevel, Class exceptionClass) throws Throwable {

        // stop nesting at depth 10
        if (expectedTxLevel == 10) {
            // Depth 10 ends the recursion, so a call starting at level 0 opens ten transactions,
            // levels 0 to 9, and one starting at 1 opens nine.
            return;
        }

        // The throw happens before this level opens a transaction, so with a failure level of 5
        // the last level that updates the row is 4.
        if (throwExceptionLevel != -1 && throwExceptionLevel == expectedTxLevel) {
            Throwable ex;
            if (exceptionClass != null) {
                try {
                    // newInstance needs an accessible no-argument constructor; if it fails for any
                    // reason, an SQLException is thrown instead.
                    ex = (Throwable) exceptionClass.newInstance();
                } catch (Throwable ex2) {
                    ex = new SQLException("JUnit exception");
                }
            } else {
                ex = new SQLException("JUnit exception");
            }
            throw ex;
        }

        try {

            assertTransactionLevelEquals(expectedTxLevel);

            this.sqlMapClient.startTransaction();

            assertTransactionLevelEquals(expectedTxLevel + 1);

            // Each level appends its own number. A name "A" entered at level 1 becomes "A1", then
            // "A12", and so on.
            if (doc != null) {
                String name = doc.getName();
                String newName = name + expectedTxLevel;
                doc.setName(newName);

                this.artifactDao.update(doc);
            }

            // The recursive call runs before this level commits, so every inner commit happens
            // inside the enclosing transaction.
            doTransactionalDataOperation(doc, expectedTxLevel + 1, throwExceptionLevel, exceptionClass);

            this.sqlMapClient.commitTransaction();

            assertTransactionLevelEquals(expectedTxLevel + 1);

        } catch (SQLException ex) {

            // Only SQLExceptions are wrapped; runtime exceptions and errors propagate unchanged.
            throw new PersistenceException(ex);

        } finally {

            try {
                // endTransaction runs on success and failure alike, so the level drops by one each
                // time. An SQLException from it is ignored so that the original failure is the one
                // that propagates.
                this.sqlMapClient.endTransaction();
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * 
     * <p>getTransactionLevel.</p>
     *
     * @return a int.
     */
    private int getTransactionLevel() {
        // The wrapper's current nesting depth, which is 0 outside any transaction.
        return this.sqlMapClient.getTransactionLevel();
    }

    /**
     * 
     * <p>assertTransactionLevelEquals.</p>
     *
     * @param expectedTxLevel a int.
     */
    private void assertTransactionLevelEquals(int expectedTxLevel) {
        int txLevel = getTransactionLevel();
        assertEquals("Wrong transaction level.", expectedTxLevel, txLevel);
    }

    /**
     * Creates the artifact in its own transaction callback. It asks for a rollback either by
     * throwing an IllegalArgumentException or by marking the status rollback-only, depending on
     * the flags.
     */
    private void createArtifactInTransaction(final ArtifactDto art, final boolean rollback, final boolean rollbackWithException) {
        transactionSupport.doInTransaction(new TransactionCallback() {
            public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                artifactDao.create(art);
                // create must have assigned an id before any rollback is requested.
                Assert.assertNotNull(art.getId());
                if (rollback) {
                    if (rollbackWithException) {
                        throw new IllegalArgumentException("must rollback!");
                    }
                    transactionStatus.setRollbackOnly();
                }
                return null;
            }
        });
    }

    /**
     * Runs two inner transactions inside one outer transaction, and only the first asks for a
     * rollback. The test then expects neither artifact to be stored, so the inner rollback must
     * undo the whole outer transaction.
     */
    private void testWhenNestedTransactionRollsback(final boolean rollbackWithException) {
        // given:
        final ArtifactDto firstArtifact = prepareTestArtifact();
        final ArtifactDto secondArtifact = prepareTestArtifact();

        // Both artifacts are registered for cleanup whether or not they end up stored.
        garbage.add(firstArtifact);
        garbage.add(secondArtifact);

        // when:
        try {
            // An exception from the outer transaction is allowed here; only the resulting database
            // state is checked.
            transactionSupport.doInTransaction(new TransactionCallback() {
                public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                    createArtifactInTransaction(firstArtifact, true, rollbackWithException);
                    createArtifactInTransaction(secondArtifact, false, rollbackWithException);
                    return null;
                }
            });
        } catch (Exception expected) {
            // ignored
        }

        // then:
        boolean firstExists = artifactDao.findById(firstArtifact.getId()) != null;
        // When the first inner call throws, the second artifact is never created and has no id, so
        // the null check avoids looking up a missing id.
        boolean secondExists = secondArtifact.getId() != null && artifactDao.findById(secondArtifact.getId()) != null;
        assertTrue("Both first and second artifact must NOT be in database: firstExists=" + firstExists + ", secondExists=" + secondExists,
            !firstExists && !secondExists);
    }

    public void testWhenNestedTransactionRollsback() {
        // Both variants run in one test with fresh artifacts, sharing the same fixture user and
        // project.
        testWhenNestedTransactionRollsback(false); // without exception
        testWhenNestedTransactionRollsback(true); // with exception
    }
}
