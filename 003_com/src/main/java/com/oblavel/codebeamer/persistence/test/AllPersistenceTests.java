/*
 * Builds the JUnit 3 suite that runs the persistence tests in one pass. The order of the add calls
 * is the run order. addTest inserts an already built suite (utilities, group/role/permission,
 * tracker, DTO), and addTestSuite builds a suite from a test class's public test methods.
 * DatabaseCleaner comes right after the utility suite, ahead of the DAO tests, and
 * DataUpgradeTests is added last.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.dbcopy.SequenceCopiersTests;
import com.oblavel.codebeamer.persistence.SQLMapCompatiblityFunctionsTests;
import com.oblavel.codebeamer.persistence.SqlFunctionsTests;
import com.oblavel.codebeamer.persistence.dto.test.AllDtoTests;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupportTests;
import com.oblavel.codebeamer.persistence.rdbms.DataUpgradeTests;
import com.oblavel.codebeamer.persistence.rdbms.test.DatabaseProviderTests;
import com.oblavel.codebeamer.persistence.rdbms.test.DbServerInfoTests;
import com.oblavel.codebeamer.persistence.util.StreamSerializerTests;
import com.oblavel.codebeamer.persistence.utils.AllPersistenceUtilsTests;
import com.oblavel.codebeamer.utils.test.AutoClosingInputStreamTests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Collects all tests related to the persistence package.
 *
 */
public class AllPersistenceTests {
    /**
     * JUnit 3 runners look for a public static suite() method; any exception thrown while the
     * nested suites are built fails the whole run before a test starts.
     */
    public static Test suite() throws Exception {
        // The class name labels the top-level node in runner reports.
        TestSuite suite = new TestSuite(AllPersistenceTests.class.getName());

        // addTest, not addTestSuite, because AllPersistenceUtilsTests supplies its own composed
        // suite.
        suite.addTest(AllPersistenceUtilsTests.suite());

        // Added ahead of the DAO test classes, so whatever it runs happens before them.
        suite.addTestSuite(DatabaseCleaner.class);
        suite.addTestSuite(DbServerInfoTests.class);
        suite.addTestSuite(DatabaseProviderTests.class);
        suite.addTestSuite(DataAccessSupportTests.class);
        suite.addTestSuite(AutoClosingInputStreamTests.class);
        suite.addTestSuite(SqlMapClientWrapperTests.class);
        suite.addTestSuite(SqlMapClientWrapperMappingTests.class);
        suite.addTestSuite(PersistenceUtilsTests.class);
        // A composed suite, inserted among the single-class suites at this point in the order.
        suite.addTest(GroupAndRoleAndPermissionTestSuite.suite());
        suite.addTestSuite(UserSessionDaoTests.class);
        suite.addTestSuite(UserKeyDaoTests.class);
        suite.addTestSuite(ProjectDaoTests.class);
        suite.addTestSuite(ProjectPreferencesDaoTests.class);
        suite.addTestSuite(ImportAndParseTests.class);
        suite.addTestSuite(WorkingSetDaoTests.class);
        suite.addTestSuite(WorkingSetItemDaoTests.class);
        suite.addTest(TrackerTestSuite.suite());
        suite.addTestSuite(WorkflowTransitionDaoTests.class);
        suite.addTestSuite(ArtifactDaoTests.class);
        suite.addTestSuite(EntityReferenceDaoTests.class);
        suite.addTestSuite(ArtifactCommentDaoTests.class);
        suite.addTestSuite(WikiPageCommentDaoTests.class);
        suite.addTestSuite(InboxDaoTests.class);
        suite.addTestSuite(ChatMessageDaoTests.class);
        suite.addTestSuite(AclArtifactPermissionTests.class);
        suite.addTestSuite(ArtifactApprovalDaoTests.class);
        suite.addTestSuite(BuildLogDaoTests.class);
        suite.addTestSuite(BuildDaoTests.class);
        suite.addTestSuite(ForumPostDaoTests.class);
        suite.addTestSuite(ForumDaoTests.class);
        suite.addTestSuite(AssociationDaoTests.class);
        suite.addTestSuite(DatabaseEncodingTests.class);
        suite.addTestSuite(SourceFileDaoTests.class);
        suite.addTestSuite(ScmChangeSetDaoTests.class);
        suite.addTestSuite(NavigationHistoryDaoTests.class);
        suite.addTestSuite(ChartDaoTests.class);
        suite.addTestSuite(EntityLabelDaoTests.class);
        suite.addTestSuite(EntityMetadataDaoTests.class);
        suite.addTestSuite(SqlFunctionsTests.class);
        suite.addTestSuite(SQLMapCompatiblityFunctionsTests.class);
        suite.addTestSuite(CompatibilityFunctionsTests.class);
        suite.addTestSuite(MiscellaneousDaoTests.class);
        suite.addTestSuite(NotificationsTests.class);
        suite.addTestSuite(StreamSerializerTests.class);
        suite.addTestSuite(BinaryContentDaoTests.class);
        suite.addTestSuite(SequenceCopiersTests.class);
        suite.addTestSuite(ObjectRatingDaoTests.class);
        suite.addTestSuite(CalendarDaoTests.class);
        // The DTO tests join as a prebuilt suite near the end, after every DAO class.
        suite.addTest(AllDtoTests.suite());
        suite.addTestSuite(DataUpgradeTests.class);
        return suite;
    }
}
