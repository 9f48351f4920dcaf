/*
 * Post-processes wiki plugin output for a Word export. Rendered output and error messages are
 * tidied to XHTML and can be wrapped as a Word comment holding the plugin source. A
 * TableOfContents plugin is either removed or has its first h4 heading styled. configure picks one
 * of two modes: sources as comments, collected in pluginSources, or sources inline, where this
 * object subscribes to the exporter's event bus and injects a cached style block for the
 * pluginSource class into the MHTML before it is completed.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.PluginContent;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.Subscribe;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.text.docx.Comment;
import com.oblavel.codebeamer.text.docx.DocxBuilder;
import com.oblavel.codebeamer.text.docx.DocxUtils;
import com.oblavel.codebeamer.text.docx.PluginSourceComment;
import com.oblavel.codebeamer.text.html.JTidyCleaner;
import com.oblavel.codebeamer.wiki.PluginRenderingInterceptorForEditing;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.docx4j.wml.Style;
import org.springframework.web.util.HtmlUtils;

public class DocxWikiPluginRenderingInterceptor extends PluginRenderingInterceptorForEditing {
	private static final Logger logger = Logger.getLogger(DocxWikiPluginRenderingInterceptor.class);

	protected boolean tidyHtml = true;
	/** Remove TableOfContents plugin from output **/
	protected boolean removeTableOfContentPlugin = false;
	/** Export every plugin as source in the readonly and editable case */
	protected boolean exportPluginsAsSource = true;

	public static final boolean EXPORT_PLUGIN_SOURCE_AS_COMMENTS_FEATURE_ENABLED = false;
	/** Export source of plugins as comments **/
	protected boolean exportPluginSourceAsComments = false;

	/**
	 * Plugin sources are wrapped in span tags, and newlines are not replaced with BR tags.
	 */
	public DocxWikiPluginRenderingInterceptor() {
		this.setPluginSourceWrapperTag("span");
		this.setReplaceNewlinesWithBR(false);
	}

	@Override
	public boolean shouldExecute(WikiContext context, PluginContent pluginContent) {
		// Only use this feature when exportPluginsAsSource is enabled.
		if (this.exportPluginsAsSource) {
			return super.shouldExecute(context, pluginContent);
		}
		// When sources are not exported, every plugin is run.
		return true;
	}

	/**
	 * Replaces a failed plugin's output with the default error message, passed through the same
	 * tidy and source-comment steps as rendered output; the exception itself is not used.
	 */
	@Override
	public String handleException(WikiContext context, PluginContent pluginContent, Exception exception, String defaultErrorMessage) {
		String errorMessage = defaultErrorMessage;


		String rendered = errorMessage;
		if (tidyHtml) {
			rendered = tidyRenderedHtml(rendered);
		}
		if (exportPluginSourceAsComments) {
			rendered = exportPluginSourceAsComment(pluginContent, rendered);
		}

		return rendered;
	}

	@Override
	public String interceptRenderedPluginResult(WikiContext context, PluginContent pluginContent, String rendered) {
		// The superclass runs first; if its result or the plugin content is null, that result is
		// returned untouched.
		rendered = super.interceptRenderedPluginResult(context, pluginContent, rendered);

		if ((rendered != null) && (pluginContent != null)) {
			boolean alwaysRendered = isAlwaysRenderedPlugin(context, pluginContent);

			// Tidying runs before the comment and table-of-contents steps, so both work on the
			// cleaned XHTML.
			if (tidyHtml) {
				rendered = tidyRenderedHtml(rendered);
			}

			// Only plugins that are not always rendered get a source comment, and only when
			// sources are not exported inline but comments are enabled.
			if (!alwaysRendered && !exportPluginsAsSource && exportPluginSourceAsComments) {
				rendered = exportPluginSourceAsComment(pluginContent, rendered);
			}
			rendered = decorateTOCPlugin(context, pluginContent, rendered);
		}
		return rendered;
	}

	@Override
	public String interceptNotRenderedPluginMarkup(WikiContext context, PluginContent pluginContent, String pluginMarkup) {
		return super.interceptNotRenderedPluginMarkup(context, pluginContent, pluginMarkup);
	}

	/**
	 * Wraps the output in a locked, visible content-control block titled with the trimmed plugin
	 * name; a null name leaves an empty name in the title.
	 */
	protected String exportPluginAsReadOnly(PluginContent pluginContent, String rendered) {
		String pluginName = StringUtils.trimToEmpty(pluginContent.getPluginName());
		rendered = wrapHtmlInSdtBlock(rendered, true, "Read-only output of "+pluginName+" plugin", /*tag*/null ,/*hidden*/false);
		return rendered;
	}

	/**
	 * Builds a w:Sdt element around html with a fresh ID from DocxBuilder. Null html yields an
	 * empty string, a null title or tag becomes an empty attribute, locked sets both lock
	 * attributes to t or f, and hidden adds a CSS-hidden span. Example: html "<b>x</b>", locked,
	 * title "T", no tag and next ID 7 give <w:Sdt SdtLocked="t" ContentLocked="t" Title="T"
	 * SdtTag="" ID="7"> around <w:SdtContent><b>x</b></w:SdtContent>.
	 */
	private static String wrapHtmlInSdtBlock(String html, boolean locked, String title, String tag, boolean hidden) {
		if (html==null) return "";
		if (title==null) title="";
		if (tag==null) tag="";

		int sdtId = DocxBuilder.getNextId();

		String result = String.format("<w:SdtContent>%s</w:SdtContent>", html);
		result = String.format("<w:Sdt SdtLocked=\"%s\" ContentLocked=\"%s\" Title=\"%s\" SdtTag=\"%s\" ID=\"%d\">\n%s\n</w:Sdt>"
				, locked?"t":"f", locked?"t":"f", title, tag, sdtId, result);

		if (hidden) {
			result = String.format("<span style='display:none;mso-hide:all'>%s</span>", result);
		}

		return result;
	}

	/**
	 * Converts plugin HTML to XHTML with JTidyCleaner; the debug log shows both versions.
	 */
	private String tidyRenderedHtml(String rendered) {
		String cleaned = JTidyCleaner.tidyHtmlToXhtml(rendered, true);
		if (logger.isDebugEnabled()) {
			logger.debug("JTidy cleaned a plugins' output, original:<"+rendered+">\n cleaned: <"+cleaned+">");
		}
		rendered = cleaned;
		return rendered;
	}

	/**
	 * Shared by all plugins handled by this instance; configure passes it to the exporter when
	 * comments mode is on.
	 */
	private HtmlCommentedBlocks pluginSources = new HtmlCommentedBlocks();

	/**
	 * The comment body shows the HTML-escaped markup in a pre block, followed by a hidden, locked
	 * block holding the encoded original markup; the rendered fragment is then turned into a block
	 * tied to that comment.
	 */
	protected String exportPluginSourceAsComment(PluginContent pluginContent, String rendered) {
		String pluginSource = pluginContent.getPluginMarkup();
		pluginSource = HtmlUtils.htmlEscape(pluginSource);
        pluginSource = "<pre>"+pluginSource+"</pre>";
		pluginSource += wrapHtmlInSdtBlock(PluginSourceComment.encodeOriginalPluginSource(pluginContent.getPluginMarkup()), true,"originalPluginSource", "originalPluginSource", true);

		Comment comment = new Comment(null, "pluginSource", /* dateTime */null, pluginSource);
		return pluginSources.convertHtmlFragmentToCommentedHtmlBlock(rendered, "plugin", comment);
	}

	public HtmlCommentedBlocks getPluginSources() {
		return pluginSources;
	}

	/**
	 * The pluginSource class on this pre element is what the injected style block targets.
	 */
	@Override
	protected String decoratePluginSource(String html, PluginContent pluginContent) {
		return "<pre class=pluginSource>"+html+"</pre>";
	}

	/**
	 * Leaves every plugin other than TableOfContents unchanged. With removal enabled the output
	 * becomes empty; otherwise a style attribute is added to the first <h4 tag only, and output
	 * without such a tag is returned as is.
	 */
	private String decorateTOCPlugin(WikiContext context, PluginContent pluginContent, String rendered) {
		if (!this.isPluginWithName(pluginContent, "TableOfContents")) {
			return rendered;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Decorating TableOfContent plugins' output:<"+rendered+">");
		}

		if (this.isRemoveTableOfContentPlugin()) {
			logger.info("Removing TableOfContents plugin from output");
			return "";
		}

		String modified = rendered.replaceFirst("<h4", "<h4 style='mso-outline-level:-1;' ");
		return modified;
	}

	/**
	 * Comments mode wins when both flags are set; only inline-source mode subscribes to the event
	 * bus, and with neither flag set nothing is configured.
	 */
	public void configure(DocxRoundtripExporter docxRoundtripExporter) {
		if (isExportPluginSourceAsComments()) {
			pluginSources.configure(docxRoundtripExporter);
		} else if (isExportPluginsAsSource()) {
			docxRoundtripExporter.getEventBus().register(this);
		}
	}

	/** Adds Style for div.pluginSource to MHTMLExporter. */
	@Subscribe
	public void beforeMhtmlRenderCompletedEvent(BeforeMhtmlRenderCompletedEvent event) {
		// Called by the exporter's event bus once configure has registered this instance.
		addPluginSouceStyleToExportMhtml(event);
	}

	/** Adds Style for div.pluginSource to MHTMLExporter. */
	private void addPluginSouceStyleToExportMhtml(BeforeMhtmlRenderCompletedEvent event) {
		MhtmlExporter mhtmlExporter = event.getMhtmlExporter();
		String html = mhtmlExporter.html;

		// Blank html, and html with no pluginSource marker, are left untouched, so the style is
		// only computed when it is needed.
		if (StringUtils.isBlank(html)) return;

		if (!html.contains("pluginSource")) {
			return;
		}

		String style = computePluginSourceStyleCached(event);

		// The contains check keeps the block from being inserted a second time when html already
		// holds it.
		if (!html.contains(style)) {
			// add style before the end of the head, or at the end if there is no head
			int head = html.indexOf("</head");
			if (head!=-1) {
				html = html.substring(0, head)+style+"\n"+html.substring(head);
			} else {
				html = html+style;
			}
		}

		mhtmlExporter.html = html;
	}

	/**
	 * Keyed by the CSS attachments map, which compares by content, so exports with equal
	 * stylesheets share an entry. Entries expire ten minutes after being written, and statistics
	 * are recorded for the info log line below.
	 */
	private Cache<Map<String, String>, String> pluginSourceStyleCache = CacheBuilder.newBuilder().recordStats().expireAfterWrite(10, TimeUnit.MINUTES).build();

	/** Returns the <style>div.pluginSource {...}</style> block for the exported MhtmlExporter. */
	private String computePluginSourceStyleCached(BeforeMhtmlRenderCompletedEvent event) {
		logger.info("pluginSourceStyleCache:" + pluginSourceStyleCache.stats());

		MhtmlExporter mhtmlExporter = event.getMhtmlExporter();
		try {
			// The loader runs only on a cache miss; a checked exception thrown by it arrives as an
			// ExecutionException and is rethrown unchecked.
			String style = pluginSourceStyleCache.get(mhtmlExporter.getCSSAttachments(), new Callable<String>() {
				@Override
				public String call() throws Exception {
					return computePluginSourceStyle(event);
				}
			});
			return style;
		} catch (ExecutionException ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}

	/** Returns the <style>div.pluginSource {...}</style> block for the exported MhtmlExporter. */
	private String computePluginSourceStyle(BeforeMhtmlRenderCompletedEvent event) {
		MhtmlExporter mhtmlExporter = event.getMhtmlExporter();
		DocxBuilder docxBuilder = event.getDocxBuilder();

		String cssClass = "pluginSource";
		String preformattedStyleId = "";
		Style preformattedStyle = DocxUtils.findStyleByName(docxBuilder.getMainDocumentPart(), "HTML Preformatted");
		if (preformattedStyle!=null) {
			preformattedStyleId = preformattedStyle.getStyleId();
		}

		String cssAttrs = extractPluginSourceCSS(mhtmlExporter.getCSSAttachments());
		if (logger.isDebugEnabled()) {
			logger.debug("Using CSS style for plugin-sources: <"+cssAttrs+">");
		}

		String style = String.format("<style>\n"
				+ "p.%s, li.%s, div.%s, pre.%s {\n"
				+ " mso-style-name:%s;\n"
				+ " mso-style-parent:%s; %s\n"
				+ "}\n"
				+"</style>\n"
				,cssClass, cssClass, cssClass, cssClass, cssClass, preformattedStyleId,  cssAttrs);
		return style;
	}

	/**
	 * The leading dot is a regex wildcard, so any character may precede pluginSource; the lazy
	 * group stops at the first closing brace, and DOTALL lets it span lines.
	 */
	final Pattern extractPluginSourceCSS = Pattern.compile(".pluginSource\\s*\\{(.*?)\\}", Pattern.MULTILINE | Pattern.DOTALL);

	/** Searches for CSS sizes for class pluginSource
	 * @return CSS Properties like font-size, width, etc for div.pluginSource class. */
	private String extractPluginSourceCSS(Map<String, String> cssAttachments) {
		for (String css : cssAttachments.values()) {
			Matcher m = extractPluginSourceCSS.matcher(css);
			if (m.find()) {
				return m.group(1);
			}
		}
		return "";
	}

	public boolean isTidyHtml() {
		return tidyHtml;
	}

	public void setTidyHtml(boolean tidyHtml) {
		this.tidyHtml = tidyHtml;
	}

	public boolean isRemoveTableOfContentPlugin() {
		return removeTableOfContentPlugin;
	}

	public void setRemoveTableOfContentPlugin(boolean removeTableOfContentPlugin) {
		this.removeTableOfContentPlugin = removeTableOfContentPlugin;
	}

	public boolean isExportPluginsAsSource() {
		return exportPluginsAsSource;
	}

	public void setExportPluginsAsSource(boolean exportPluginsAsSource) {
		this.exportPluginsAsSource = exportPluginsAsSource;
	}

	public boolean isExportPluginSourceAsComments() {
		return exportPluginSourceAsComments;
	}

	public void setExportPluginSourceAsComments(boolean exportPluginSourceAsComments) {
		this.exportPluginSourceAsComments = exportPluginSourceAsComments;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
