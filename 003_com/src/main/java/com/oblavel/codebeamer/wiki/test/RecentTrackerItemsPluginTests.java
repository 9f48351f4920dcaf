/*
 * Renders the recent tracker items plugin through an anonymous subclass that stores the events
 * returned by findRecentTrackerItemHistory in recentEvents. The test then walks the rendered links
 * in that same order. For each event it expects an item link and, when the item has a submitter, a
 * submitter link.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.RecentTrackerItemsPlugin;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

public class RecentTrackerItemsPluginTests extends AbstractWikiPluginTests {
	private static final Logger logger = Logger.getLogger(RecentTrackerItemsPluginTests.class);
	private RecentTrackerItemsPlugin plugin;
	private List<TrackerItemHistoryEventDto> recentEvents;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		// The override delegates to the real lookup and keeps its result, so the test checks
		// exactly the events the plugin rendered.
		this.plugin = new RecentTrackerItemsPlugin() {
			@Override
			protected List<TrackerItemHistoryEventDto> findRecentTrackerItemHistory(UserDto aUser, ProjectDto project, int max,
					Date since, int trackerId, boolean includeAssignedTo, boolean includeSubmittedBy,
					boolean includeSupervisedBy, boolean onlyDirectUserItems) {
				recentEvents = super.findRecentTrackerItemHistory(aUser, project, max, since, trackerId, includeAssignedTo,
						includeSubmittedBy, includeSupervisedBy, onlyDirectUserItems);
				return recentEvents;
			}
		};
	}

	public void testRendering() throws Exception {
		String renderedHTML = plugin.execute(createWikiContext(), params);
		assertNotNull(renderedHTML);
		logger.info("---Rendered html:-----\n" + renderedHTML + "----");

		Document dom = parseXml(renderedHTML, false);

		XPath xpath = super.createXHTMLXPath("//html:a");
		List<Element> links = xpath.selectNodes(dom.getRootElement());
		int elementIdx = 0;
		// Links are consumed in step with the events: one per item, plus one more only for items
		// with a submitter, so any extra link in between shifts every later check.
		for (TrackerItemHistoryEventDto history : recentEvents) {
			TrackerItemDto issue = history.getTrackerItem();
			Element element = links.get(elementIdx++);
			String href = element.getAttributeValue("href");
			String text = StringUtils.trimToNull(element.getText());
			assertContains(href, issue.getUrlLink());
			if (StringUtils.isNotBlank(issue.getName())) {
				// The link text must start with the HTML-escaped first 10 characters of the name,
				// e.g. "A & B items" gives "A &amp; B item"; a blank name skips this check.
				assertTrue(text != null
						&& text.startsWith(StringEscapeUtils.escapeHtml(StringUtils.substring(issue.getName(), 0, 10))));
			}

			if (issue.getSubmitter() != null) {
				element = links.get(elementIdx++);
				href = element.getAttributeValue("href");
				text = element.getText();
				assertContains(href, issue.getSubmitter().getUrlLink());
				assertContains(text, issue.getSubmitter().getName());
			}
		}
	}
}
