/*
 * Looks up the populated "simple.rtf" artifact and checks that execute throws without an id
 * parameter. With the artifact id given, the output must contain italic and bold HTML tags and be
 * well-formed XML.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.RtfPlugin;

public class RtfPluginTests extends AbstractWikiPluginTests {

	public void testSimple() throws Exception {
		CodeBeamerWikiContext context = createWikiContext();
		ArtifactDto doc = artifactDao.findByScopeAndName(findPopulatedUser(), findPopulatedProject(), null, "simple.rtf", Boolean.FALSE);
		assertNotNull(doc.getId());
		RtfPlugin plugin = new RtfPlugin();
		try {
			plugin.execute(context, params);
			fail();
		} catch (Exception ex) {
			// expected: no id parameter given
		}
		// The id is passed as the artifact's id object, not as a string.
		params.put("id", doc.getId());
		String text = plugin.execute(context, params);
		assertTrue(text.indexOf("<i>italic</i>") != -1);
		assertTrue(text.indexOf("<b>Bold</b>") != -1);
		assertWellFormedXml(text);
	}
}
