/*
 * Runs TaskPlugin against tracker items: each test fills the params map with an id list and label,
 * title, link and info templates, executes the plugin in a wiki context, and counts fragments of
 * the returned HTML. The first test reuses a populated tracker item. The second stores a clone
 * whose name mixes German characters, HTML special characters and a random string, then removes it
 * in a finally block.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.TaskPlugin;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tests for the <code>TaskPlugin</code>.
 */
public class TaskPluginTests extends AbstractWikiPluginTests {

	/** Test the {@link TaskPlugin} with some non-existing and existing issues. */
	public void testValid() throws Exception {
		final CodeBeamerWikiContext context = createWikiContext();

		TrackerItemDto trackerItem = findPopulatedTrackerItem();
		// The id list repeats one existing id, with spaces around the commas, and adds a numeric
		// and a non-numeric id that match no item.
		params.put("id", trackerItem.getId() + " ," + trackerItem.getId() + " , 123456789, nosuchid");
		params.put("label", "#${id}");
		params.put("title", "Status: ${status}");
		params.put("link", "${summary}");
		params.put("info", "${priority} by ${submitted}");

		TaskPlugin plugin = new TaskPlugin();
		String html = plugin.execute(context, params);

		// Exactly one match means the repeated id is rendered once.
		assertEquals(1, StringUtils.countMatches(html, "#" + trackerItem.getId()));
		assertEquals(1, StringUtils.countMatches(html, "title=\"Status: " + trackerItem.getStatus().getName() + "\""));
		assertEquals(1, StringUtils.countMatches(html, ">" + trackerItem.getName() + "<"));
		assertEquals(1, StringUtils.countMatches(html, " by " + trackerItem.getSubmitter().getName()));
		// The unmatched ids must not produce any wiki-error element, and the output must hold no
		// <br> line breaks.
		assertEquals(0, StringUtils.countMatches(html, "class=\"wiki-error\""));
		assertEquals(0, StringUtils.countMatches(html, "<br>"));
	}

      /** Test if the taskplugin works with issues with German and/or special characters.
      * German characters are copied as-is, HTML characters are expected to be escaped in the HTML output. */
      public void testIssueWithGermanAndSpecialCharacters() throws Exception {
            final CodeBeamerWikiContext context = createWikiContext();
            TrackerItemDto trackerItem = findPopulatedTrackerItem();
            String randomString  = TestObjectFactory.getRandomString();
            String htmlChars = " < html chars > ";
            String germanString = TestObjectFactory.createGermanCharacters() + htmlChars + randomString;
            // Expected rendering of the name: German characters unchanged, the HTML characters
            // escaped by escapeHtml, for example < as &lt;.
            String germanHtmlString = TestObjectFactory.createGermanCharacters() + StringEscapeUtils.escapeHtml(htmlChars) + randomString;

            final TrackerItemDto germanIssue = trackerItem.clone();
            germanIssue.setName(germanString);
            trackerItemDao.create(germanIssue);

            // The finally block deletes the stored issue even when an assertion fails.
            try {
                  params.put("id", germanIssue.getId() + " ," + germanIssue.getId() + " , 123456789, nosuchid");
                  params.put("label", "#${id}");
                  params.put("title", "Status: ${status}");
                  params.put("link", "${summary}");
                  params.put("info", "${priority} by ${submitted}");

                  TaskPlugin plugin = new TaskPlugin();
                  String html = plugin.execute(context, params);

                  // Passing the HTML as the message shows the whole output when a count differs.
                  assertEquals(html, 1, StringUtils.countMatches(html, "#" + germanIssue.getId()));
                  assertEquals(html, 1, StringUtils.countMatches(html, "title=\"Status: " + germanIssue.getStatus().getName() + "\""));
                  assertEquals(html, 1, StringUtils.countMatches(html, ">" + germanHtmlString + "<"));
                  assertEquals(html, 1, StringUtils.countMatches(html, " by " + germanIssue.getSubmitter().getName()));
                  assertEquals(html, 0, StringUtils.countMatches(html, "class=\"wiki-error\""));
                  assertEquals(html, 0, StringUtils.countMatches(html, "<br>"));
            } finally {
                  trackerItemDao.delete(germanIssue.getId());
            }
      }

}
