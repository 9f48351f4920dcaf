package com.calsanix.jspwiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import com.calsanix.jspwiki.plugin.PluginManager;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.wiki.WikiBootstrap;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.config.EmoticonConfig;

class WikiMarkupRenderingTest {

	private static WikiEngine engine;

	@BeforeAll
	static void startEngine() throws Exception {
		// the settings the application gives the engine (WikiBootstrap)
		Properties props = new Properties();
		props.setProperty("jspwiki.baseURL", "http://localhost:8080/cb/");
		props.setProperty("jspwiki.translatorReader.camelCaseLinks", "false");
		props.setProperty("jspwiki.translatorReader.plainUris", "true");
		props.setProperty("jspwiki.translatorReader.inlinePattern.1", "*.png");
		props.setProperty("jspwiki.interWikiRef.ISSUE", "/cb/issue/%s");
		engine = WikiEngine.getInstance(null, props);
	}

	private static String render(String markup) {
		WikiContext context = new WikiContext(engine, new WikiPage(engine, "Project-1"));
		context.setVariable("codebeamer.wikiMarkupFragment", markup);
		return engine.textToHTML(context, markup);
	}

	@Test
	void rendersMarkupToXhtml() {
		String html = render("[{TableOfContents}]\n"
				+ "!!!Release plan\n"
				+ "Read __this__ first, see [the site|http://localhost/doc?a=1&b=2] and [ISSUE:12].\n"
				+ "\n"
				+ "* one\n"
				+ "** one.a\n"
				+ "# two\n"
				+ "\n"
				+ "|| Item || State\n"
				+ "| Login | done |\n");
		assertEquals("<div class=\"toc\">\n<ul>\n"
				+ "<li class=\"toclevel-1\"><a class=\"wikipage\" href=\"#section-Release+plan\">Release plan</a></li>\n"
				+ "</ul>\n</div>"
				+ "<h2 id=\"section-Release+plan\">Release plan</h2>"
				+ "<p>Read <b>this</b> first, see <a class=\"external\" href=\"http://localhost/doc?a=1&amp;b=2\">the site</a>"
				+ " and <a class=\"interwiki\" href=\"/cb/issue/12\">ISSUE:12</a>.</p>"
				+ "<ul><li>one\n<ul><li>one.a\n</li></ul></li></ul><ol><li>two</li></ol>"
				+ "<table class=\"wikitable\" border=\"1\"><tr><th> Item </th><th> State</th></tr>"
				+ "<tr><td> Login </td><td> done </td></tr></table>", html);
	}

	/**
	 * Through the application's entry point, WikiMarkupProcessor.transformToHtml as WikiPageMultiActionController
	 * calls it, with the engine WikiBootstrap starts for the web application (its web root, the product's plugin
	 * package as Spring gives it, an install dir). Config.reload, which sets the emoticon settings from the
	 * application configuration, needs a whole installation; here they are the defaults of an empty configuration.
	 */
	@Test
	void applicationEntryPointRendersMarkupAndProductPlugin(@TempDir Path cbHome) throws Exception {
		Field emoticons = Config.class.getDeclaredField("emoticonConfig");
		emoticons.setAccessible(true);
		emoticons.set(null, new EmoticonConfig(new BaseHierarchicalConfiguration()));
		CBPaths.getInstance().setCbInstallDir(cbHome.toString());
		WikiBootstrap.getInstance().setPluginSearchPackages("com.oblavel.codebeamer.wiki.plugins");
		WikiBootstrap.getInstance().setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));

		String html = WikiMarkupProcessor.getInstance().transformToHtml(new MockHttpServletRequest(),
				"!!!Plan\n"
				+ "Read __this__ and [the site|http://localhost/doc].\n"
				+ "\n"
				+ "* one\n"
				+ "* two\n"
				+ "\n"
				+ "|| Item || State\n"
				+ "| Login | done\n"
				+ "\n"
				+ "[{TablePlugin\n"
				+ "\n"
				+ "||A||B\n"
				+ "|1|__x__ [y|http://localhost/y]\n"
				+ "}]\n", "W", false, (ProjectDto) null, new UserDto());
		assertEquals("<span class='wikiContent'><h2 id=\"section-Plan\">Plan</h2>"
				+ "<p>Read <b>this</b> and <a class=\"external\" href=\"http://localhost/doc\">the site</a>.</p>"
				+ "<ul><li>one\n</li><li>two</li></ul>"
				+ "<table class=\"wikitable\" border=\"1\"><tr><th> Item </th><th> State</th></tr><tr><td> Login </td><td> done</td></tr></table>"
				// the product's TablePlugin renders all its cells in one go and puts each back in its place
				+ "<table class=\"wikitable\" border=\"1\">\n<tr><th>A</th><th>B</th></tr>\n"
				+ "<tr><td>1</td><td><b>x</b> <a class=\"external\" href=\"http://localhost/y\">y</a></td></tr>\n</table>\n</span>", html);
	}

	@Test
	void styleBlockStaysOpenOverParagraphBreaks() {
		String html = render("%%(color:red)\nfirst\n\nsecond\n%%\nafter");
		assertTrue(html.matches("<div style=\"color:red\">\\s*first\\s*<p>second\\s*</p></div><p>\\s*after</p>"), html);
	}

	@Test
	void failingOrUnknownPluginShowsErrorInItsPlace() {
		String html = render("a [{java.lang.String id='7'}] b [{NoSuchPlugin}] c");
		assertTrue(html.contains("<span class=\"error\">Plugin java.lang.String failed: java.lang.String is not a wiki plugin</span>"), html);
		assertTrue(html.contains("<span class=\"error\">Plugin NoSuchPlugin failed: Could not find plugin NoSuchPlugin</span>"), html);
		assertTrue(html.endsWith(" c</p>"), html);
	}

	@Test
	void markupTextCannotInjectHtml() {
		String html = render("x <script>alert(1)</script> &amp; & [<b>|http://localhost/\"><i>]");
		assertFalse(html.contains("<script>") || html.contains("<b>") || html.contains("\"><i>"), html);
		assertTrue(html.contains("&lt;/script&gt; &amp; &amp; "), html);
	}

	@Test
	void copiedAttachmentLinkKeepsItsOtherId() {
		// the copy of attachment 12 is artifact 99; the link's doc_id 1234 holds the digits 12
		Map<ReferenceDto<ArtifactDto>, ArtifactDto> copies = Map.of(new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, 12), new ArtifactDto(99, "a.png"));
		assertEquals("[a.png|CB:/displayDocument/a.png?artifact_id=99&doc_id=1234]", WikiMarkupProcessor.replaceReferences(
				"[a.png|CB:/displayDocument/a.png?artifact_id=12&doc_id=1234]", WikiMarkupProcessor.WIKI_ATTACHMENT_PATTERN, EntityCache.ARTIFACT_TYPE, copies));
	}

	@Test
	void pluginArgumentsSplitIntoParametersAndBody() throws Exception {
		Map<?, ?> args = PluginManager.parseArgs(" title='A b' rows=3\n\n|| x ||\n| [y] |");
		assertEquals("A b", args.get("title"));
		assertEquals("3", args.get("rows"));
		assertEquals("|| x ||\n| [y] |", args.get("_body"));
		assertFalse(PluginManager.parseArgs("a=1\nb=2").containsKey("_body"));
	}
}
