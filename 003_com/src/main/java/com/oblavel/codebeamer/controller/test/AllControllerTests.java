/*
 * Collects the controller-layer tests into one JUnit 3 suite. Two nested suites come from their
 * own suite() methods, followed by each test class added through addTestSuite. The tests run in
 * the order they are added.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.CommentMultiActionControllerTests;
import com.oblavel.codebeamer.controller.CreateUpdateCommentControllerTests;
import com.oblavel.codebeamer.controller.CreateUpdateWikiPageControllerTests;
import com.oblavel.codebeamer.controller.SearchControllerTests;
import com.oblavel.codebeamer.controller.admin.test.ConfigMailConnectionControllerTests;
import com.oblavel.codebeamer.controller.admin.test.LoggingTests;
import com.oblavel.codebeamer.controller.support.AllControllerSupportTests;
import com.oblavel.codebeamer.controller.support.test.ReorderingModelTests;
import com.oblavel.codebeamer.controller.wiki.copywiki.test.CopyWikiControllerTests;
import com.oblavel.codebeamer.mindmap.test.MindmapWriterTests;
import com.oblavel.codebeamer.servlet.bugs.copymove.test.CopyMoveControllerTests;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.test.CreateNewObjectFilterControllerTests;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.test.LabelMapEncoderTests;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.test.ReferenceHandlerSupportTests;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.test.ReferenceTypeEditorControllerTests;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.test.SelectReferenceControllerTests;
import com.oblavel.codebeamer.servlet.bugs.selectusers.tests.UserSelectorControllerTests;
import com.oblavel.codebeamer.servlet.view.test.TrackerViewActionTests;
import com.oblavel.codebeamer.validator.test.AllFormValidatorTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllControllerTests {

	/**
	 * JUnit 3 runners find this public static suite() method by reflection, so its name and
	 * signature must stay as they are.
	 */
	public static Test suite() {
		// The suite is named after this class, which is how it shows up in runner output.
		TestSuite suite = new TestSuite(AllControllerTests.class.getName());
		// addTest takes a suite that is already built, so these two bring in whatever their own
		// suite() methods collect.
		suite.addTest(AllFormValidatorTests.suite());
		suite.addTest(AllControllerSupportTests.suite());
		// addTestSuite builds a suite from the public test methods of the class; a class with none
		// of them yields a warning test instead of running nothing.
		suite.addTestSuite(ControllerUtilsTests.class);
		// ActivateAccountControllerTests changes static Config settings and resets them in its own
		// onSetUp.
		suite.addTestSuite(ActivateAccountControllerTests.class);
		suite.addTestSuite(ArtifactApprovalMultiActionControllerTests.class);
		suite.addTestSuite(CopyMoveControllerTests.class);
		suite.addTestSuite(CreateNewObjectFilterControllerTests.class);
		suite.addTestSuite(CreateUpdateArtifactApprovalControllerTests.class);
		suite.addTestSuite(CreateUpdateArtifactApprovalStepControllerTests.class);
		// ReorderingModelTests runs here as well, with its three steps rebuilt by its own onSetUp.
		suite.addTestSuite(ReorderingModelTests.class);
		suite.addTestSuite(CreateUpdateUserControllerTests.class);
		suite.addTestSuite(CreateUpdateCommentControllerTests.class);
		suite.addTestSuite(CommentMultiActionControllerTests.class);
		suite.addTestSuite(CreateUpdateWikiPageControllerTests.class);
		suite.addTestSuite(ExportWikiPageControllerTests.class);
		suite.addTestSuite(IsqlControllerTests.class);
		suite.addTestSuite(LoggingConfiguratorControllerTests.class);
		suite.addTestSuite(LoggingTests.class);
		suite.addTestSuite(JoinOrRemoveProjectMemberControllerTests.class);
		suite.addTestSuite(LabelMapEncoderTests.class);
		suite.addTestSuite(ListProjectsControllerTests.class);
		suite.addTestSuite(CreateUpdateCommentControllerTests.class);
		suite.addTestSuite(ReferenceHandlerSupportTests.class);
		suite.addTestSuite(ReferenceTypeEditorControllerTests.class);
		suite.addTestSuite(SearchControllerTests.class);
		suite.addTestSuite(UserSelectorControllerTests.class);
		suite.addTestSuite(TrackerViewActionTests.class);
		suite.addTestSuite(UserAgentTests.class);
		suite.addTestSuite(WikiPageMultiActionControllerTests.class);
		suite.addTestSuite(LockUnlockArtifactControllerTests.class);
		suite.addTestSuite(ArtifactPropertiesControllerTests.class);
		suite.addTestSuite(CreateDirectoryControllerTests.class);
		suite.addTestSuite(JasperReportsExportControllerTests.class);
		suite.addTestSuite(MindmapWriterTests.class);
		suite.addTestSuite(SelectReferenceControllerTests.class);
		suite.addTestSuite(CopyWikiControllerTests.class);
		suite.addTestSuite(TrackerItemDetailsControllerTests.class);
		suite.addTestSuite(ConfigMailConnectionControllerTests.class);
		suite.addTestSuite(CreateUpdateWorkingSetControllerTests.class);
		suite.addTestSuite(CreateUpdateRoleControllerTests.class);
		// The runner executes the returned suite; building it runs no tests.
		return suite;
	}
}
