/*
 * Tests the plugin that lists approvals waiting for the current user and the user's own artifacts
 * still in approval. One test checks that a bad numeric parameter makes execute throw a
 * PluginException naming the value. The others inject a jMock ArtifactApprovalManager, run
 * execute, verify the expected finder calls, and inspect the arguments passed or the HTML
 * rendered. Fixture entries come from createHist, which writes random revisions and a random last
 * modifier into each artifact. The table assertions read those same values back to build the
 * expected links, so fixtures must exist before the mock is built and the output checked.
 */
package com.oblavel.codebeamer.wiki.test;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.test.AbstractJMockTestCase;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;
import com.oblavel.codebeamer.wiki.plugins.MyPendingApprovalsPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.Matcher;
import org.hamcrest.core.IsEqual;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.jmock.Expectations;

public class MyPendingApprovalsPluginTests extends AbstractWikiPluginTests {
	protected MyPendingApprovalsPlugin plugin;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		plugin = new MyPendingApprovalsPlugin();
	}

	public void testInvalidParameters() {
		// A negative number is used for both parameters; the assertion only needs the raw string
		// to appear in the exception message.
		String invalidParam = "-1123432";
		params.put("max", invalidParam);
		try {
			plugin.execute(wikiContext, params);
			fail("Should throw exception, because of the invalid param value: max=" + invalidParam);
		} catch (PluginException expected) {
			assertInvalidParameterException(invalidParam, expected);
		}

		invalidParam = "-1123432";
		// max keeps its negative value from the first case, since params is not cleared between
		// the two calls.
		params.put("projectId", invalidParam);
		try {
			plugin.execute(wikiContext, params);
			fail("Should throw exception, because of the invalid param value: projectId=" + invalidParam);
		} catch (PluginException expected) {
			assertInvalidParameterException(invalidParam, expected);
		}
	}

	/**
	 * Matches by plain substring search, so a message such as "invalid value -1123432" passes; a
	 * null message makes indexOf throw NullPointerException instead of failing the assertion.
	 */
	private void assertInvalidParameterException(String invalidParam, PluginException expected) {
		assertTrue("Invalid parameter value must be in exception message, parameter:" + invalidParam + ", exception:"
				+ expected.getMessage(), expected.getMessage().indexOf(invalidParam) != -1);
	}

	public void testPluginResults() throws Exception {
		final UserDto user = wikiContext.getUser();
		// Math.max keeps max at 10 or more and projectId at 1 or more, whatever random value the
		// factory returns.
		final int max = Math.max(10, TestObjectFactory.nextRandomInt());
		final Integer projectId = new Integer(Math.max(1, TestObjectFactory.nextRandomInt()));
		// max is stored as a string and projectId as an Integer object, so execute must accept
		// both forms; the mock later requires max to arrive as Integer max and projectId equal to
		// this Integer.
		params.put("max", Integer.toString(max));
		params.put("projectId", projectId);

		final List<ArtifactApprovalHistoryEntryDto> findPendingApprovalsResult = buildDummyHistoryEntries();
		final Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> findMyArtifactsInApprovalResult = buildDummyfindMyArtifactsInApprovalResult();

		// Expectations must be registered before execute; they demand exactly this user,
		// projectId, max and OLDEST_FIRST ordering, and return the prepared fixtures.
		final ApprovalManagerMockBuilder mockery = new ApprovalManagerMockBuilder();
		mockery.build(user, projectId, max, findPendingApprovalsResult, findMyArtifactsInApprovalResult);

		// Autowiring is turned off and the mock is injected before execute, so the manager calls
		// reach the mock.
		plugin.setAutowire(false);
		plugin.setArtifactApprovalManager(mockery.approvalManagerMock);
		String resultHTML = plugin.execute(wikiContext, params);

		// Fails unless each of the two finder methods was called at least once with matching
		// arguments.
		mockery.verify();

		// parseXml needs the rendered HTML to be well-formed XML; table order matters, with
		// pending approvals first and the user's artifacts in approval second.
		Document dom = parseXml(resultHTML, false);
		XPath xpath = createXHTMLXPath("//html:table");
		@SuppressWarnings("unchecked")
		List<Element> tables = xpath.selectNodes(dom.getRootElement());
		assertEquals("Two tables, first is the pending approvals, second is the myArtifactsInApproval table", 2, tables.size());

		assertContentsOfApprovalTable(findPendingApprovalsResult, (Element) tables.get(0));
		assertContentsOfMyArtifactsInApprovalTable(user, findMyArtifactsInApprovalResult, (Element) tables.get(1));
	}

	/**
	 * A LinkedHashMap keeps the project page before the personal page, so keySet iteration in the
	 * second table check follows insertion order; each value is the entry createHist builds for
	 * that artifact.
	 */
	private Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> buildDummyfindMyArtifactsInApprovalResult() {
		final WikiPageDto wikiPage1 = findPopulatedProjectWikiPage();
		final WikiPageDto wikiPage2 = findPopulatedPersonalWikiPage();
		final List<ArtifactDto> artifacts = Arrays.asList(new ArtifactDto[] { wikiPage1, wikiPage2 });

		final Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> states = new LinkedHashMap<ArtifactDto, ArtifactApprovalHistoryEntryDto>();
		for (ArtifactDto artifact : artifacts) {
			states.put(artifact, createHist(artifact));
		}

		return states;
	}

	/**
	 * Expects three links per history entry, in the order pending revision, approval step, last
	 * modifier. Entry i uses links 3i, 3i+1 and 3i+2, so the second entry is checked against links
	 * 3, 4 and 5. Fewer links make get throw IndexOutOfBoundsException, while extra trailing links
	 * go unchecked.
	 */
	private void assertContentsOfApprovalTable(List<ArtifactApprovalHistoryEntryDto> history, Element pendingApprovalsTable)
			throws JDOMException {
		XPath xpath = createXHTMLXPath(".//html:a");
		@SuppressWarnings("unchecked")
		List<Element> links = xpath.selectNodes(pendingApprovalsTable);

		int linkIdx = 0;
		for (ArtifactApprovalHistoryEntryDto hist : history) {
			Element link = (Element) links.get(linkIdx++);
			assertLinkToPendingRevision(hist, link);
			link = (Element) links.get(linkIdx++);
			assertLinkToStep(hist, link);
			link = (Element) links.get(linkIdx++);
			// The modifier is the random user createHist stored on the artifact.
			UserDto userModifier = hist.getArtifact().getAdditionalInfo().getContentLastModifiedBy();
			assertLinkToUser(link, userModifier);
		}
	}

	/**
	 * The same step link is checked twice with the step name as its text, once against the
	 * startApproving fragment and once against the artifact's revision URL, so one link must
	 * satisfy both.
	 */
	private void assertLinkToStep(ArtifactApprovalHistoryEntryDto hist, Element link) {
		String linkUrl = "&startApproving=true";
		String linkText = hist.getStep().getName();
		assertLinkContent(link, linkUrl, linkText);

		linkUrl = hist.getArtifact().getUrlLink() + "?revision=" + hist.getRevision();
		assertLinkContent(link, linkUrl, linkText);
	}

	private void assertLinkToPendingRevision(ArtifactApprovalHistoryEntryDto hist, Element link) {
		ArtifactDto artifact = hist.getArtifact();
		String revision = hist.getRevision();
		assertLinkToPendingRevision(link, artifact, revision);
	}

	/**
	 * The expected URL is the artifact link plus "?revision=" and the revision, e.g. link
	 * "/wiki/5" and revision "revision0.25" give "/wiki/5?revision=revision0.25"; the expected
	 * text is the artifact name.
	 */
	private void assertLinkToPendingRevision(Element link, ArtifactDto artifact, String revision) {
		String linkUrl = artifact.getUrlLink() + "?revision=" + revision;
		String linkText = artifact.getName();
		assertLinkContent(link, linkUrl, linkText);
	}

	/**
	 * Only links inside tbody count, one per artifact in map order. Each must point at the
	 * artifact's own current revision from its additional info. Its cell must also show the last
	 * modification date and the step name of the mapped history entry.
	 */
	private void assertContentsOfMyArtifactsInApprovalTable(UserDto user,
			Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> states, Element myArtifactsInApprovalTable) throws JDOMException {
		XPath xpath = createXHTMLXPath(".//html:tbody//html:a");
		@SuppressWarnings("unchecked")
		List<Element> links = xpath.selectNodes(myArtifactsInApprovalTable);

		int i = 0;
		for (ArtifactDto artifact : states.keySet()) {
			Element link = links.get(i++);
			assertLinkToPendingRevision(link, artifact, artifact.getAdditionalInfo().getRevision());

			// The whole parent cell is serialized, so the date and step name may appear anywhere
			// in the cell markup, not only in the link text.
			Element parentCell = (Element) link.getParent();
			XMLOutputter outputter = new XMLOutputter();
			String cellText = outputter.outputString(parentCell);

			// Uses the same TextFormatter with the context user, so the expected text follows that
			// user's date formatting.
			String expectedDate = new TextFormatter().formatDate(user, artifact.getAdditionalInfo().getContentLastModifiedAt(),
					new Boolean(false));
			String expectedStepName = states.get(artifact).getStep().getName();
			assertContains(cellText, expectedDate);
			assertContains(cellText, expectedStepName);
		}
	}

	/**
	 * Builds two entries, project page first and then personal page, in the order the first table
	 * is expected to list them.
	 */
	private List<ArtifactApprovalHistoryEntryDto> buildDummyHistoryEntries() {
		final List<ArtifactApprovalHistoryEntryDto> approvalHistoryEntries = new ArrayList<ArtifactApprovalHistoryEntryDto>();

		final WikiPageDto wikiPage1 = findPopulatedProjectWikiPage();
		final ArtifactApprovalHistoryEntryDto hist1 = createHist(wikiPage1);
		approvalHistoryEntries.add(hist1);

		final WikiPageDto wikiPage2 = findPopulatedPersonalWikiPage();
		final ArtifactApprovalHistoryEntryDto hist2 = createHist(wikiPage2);
		approvalHistoryEntries.add(hist2);

		return approvalHistoryEntries;
	}

	/**
	 * Each call overwrites the artifact's revision and published revision with strings built from
	 * Math.random. It also sets a new user with a random id as content modifier, so the values
	 * differ on every call. The step's approval workflow gets a random id too.
	 */
	private ArtifactApprovalHistoryEntryDto createHist(ArtifactDto artifact) {
		final ArtifactApprovalHistoryEntryDto hist = TestObjectFactory.createArtifactApprovalHistoryEntry();
		hist.setArtifact(artifact);
		artifact.getAdditionalInfo().setRevision("revision" + Math.random());
		artifact.getAdditionalInfo().setPublishedRevision("publishedVersion" + Math.random());
		final UserDto dummyUser = TestObjectFactory.createUser();
		dummyUser.setId(TestObjectFactory.nextRandomInteger());
		artifact.getAdditionalInfo().setContentLastModifiedBy(dummyUser);
		hist.getStep().getApprovalWorkflow().setId(TestObjectFactory.nextRandomInteger());
		return hist;
	}

	/**
	 * Extends AbstractJMockTestCase only to reuse its _mockery; approvalManagerMock stays null
	 * until build runs setUp, which reaches onSetUp and creates the mock.
	 */
	class ApprovalManagerMockBuilder extends AbstractJMockTestCase {
		ArtifactApprovalManager approvalManagerMock;

		@Override
		protected void onSetUp() throws Exception {
			super.onSetUp();
			approvalManagerMock = (ArtifactApprovalManager) _mockery.mock(ArtifactApprovalManager.class);
		}

		/**
		 * Wraps the exact projectId in an IsEqual matcher and delegates to the matcher overload.
		 */
		public void build(final UserDto user, final Integer projectId, final int max,
				final List findPendingApprovalsResult,
				final Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> findMyArtifactsInApprovalResult) throws Exception {
			build(user, new IsEqual(projectId), max, findPendingApprovalsResult, findMyArtifactsInApprovalResult);
		}

		/**
		 * The projectId matcher is applied to both finder methods, while user, max and
		 * OLDEST_FIRST are matched by equality.
		 */
		public void build(final UserDto user, final Matcher<Integer> projectIdConstraint, final int max,
				final List findPendingApprovalsResult,
				final Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> findMyArtifactsInApprovalResult) throws Exception {
			setUp();
			_mockery.checking(new Expectations() {
				{
					// atLeast(1) lets execute call each finder any number of times, which
					// testProjectParameters relies on when it runs the plugin three times against
					// one mock; findPendingApprovals gets the user in both of its first two
					// arguments.
					atLeast(1).of(approvalManagerMock).findPendingApprovals(with(equal(user)), with(equal(user)),
							new Integer(with(projectIdConstraint)), with(equal(new Integer(max))),
							with(equal(ArtifactApprovalManager.ModificationOrder.OLDEST_FIRST)));
					will(returnValue(findPendingApprovalsResult));

					atLeast(1).of(approvalManagerMock).findMyArtifactsInApproval(
							with(equal(user)),
							with(projectIdConstraint),
							with(equal(Integer.valueOf(max))),
							with(equal(ArtifactApprovalManager.ModificationOrder.OLDEST_FIRST)));
					will(returnValue(findMyArtifactsInApprovalResult));
				}
			});
		}
	}

	/**
	 * A catching constraint serves as the projectId matcher, and getParam is read after each
	 * execute to see the projectId handed to the manager. max is expected to be 20 because no max
	 * parameter is set, and both finders return empty results.
	 */
	public void testProjectParameters() throws Exception {
		ApprovalManagerMockBuilder mockery = new ApprovalManagerMockBuilder();
		AbstractJMockTestCase.ObjectCatcherConstraint projectParamCatcher = new AbstractJMockTestCase.ObjectCatcherConstraint();
		mockery.build(wikiContext.getUser(), projectParamCatcher, 20, new ArrayList(), new HashMap());

		plugin.setAutowire(false);
		plugin.setArtifactApprovalManager(mockery.approvalManagerMock);

		// projectId can be passed explicitly
		params.put("projectId", "123");
		plugin.execute(wikiContext, params);
		assertEquals("When a concrete projectId passed that must be used", new Integer(123), projectParamCatcher.getParam());

		// if nothing is passed as parameter the current project is used
		params.put("projectId", null);
		plugin.execute(wikiContext, params);
		assertEquals("Without projectId parameter the current project must be used", wikiContext.getProject().getId(),
				projectParamCatcher.getParam());

		// if allProjects=true is passed the current project is not used
		params.put("allProjects", "true");
		plugin.execute(wikiContext, params);
		assertNull("When allProject='true' then null projectId must be used", projectParamCatcher.getParam());

		mockery.verify();
	}

}
