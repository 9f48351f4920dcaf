/*
 * Turns an RTF document into HTML for a wiki page. The RTF bytes are read from the stream returned
 * by the inherited getInputStream, converted to wiki markup, and that markup is rendered to HTML
 * after a live-edit control. execute stores the user, id and src on the instance first, and the
 * overridden getters hand those values back to the base class. Those getters only hold meaning
 * after execute has run.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverter;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverterImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractArtifactAwareWikiPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A Plugin which displays the RTF file of a document as HTML.
 *
 */
public class RtfPlugin extends AbstractArtifactAwareWikiPlugin {

	private static final Logger logger = Logger.getLogger(RtfPlugin.class);

	/**
	 * Per-call state written by execute and read back through getArtifactId and getSrc, so one
	 * instance holds the values of its latest call.
	 */
	private UserDto user;
	private Integer doc_id;
	private String src;

	private WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

	/** Converter for converting between WikiMarkup and RTF formats. */
	private WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();

	public String execute(WikiContext wcontext, @SuppressWarnings("rawtypes") Map parms) throws PluginException {
	    CodeBeamerWikiContext context = (CodeBeamerWikiContext)wcontext;
        user = context.getUser();

        String text = "";

	      // parameters
		try {
			// A missing or non-numeric id such as "abc" is ignored, and doc_id keeps its earlier
			// value; "12" gives 12.
			doc_id = Integer.valueOf(getParameter(parms, "id"));
		} catch (Exception nfe) {
			// ignore
		}

		src = getParameter(parms, "src");

		try {
	      // Start RTF2Wiki Conversion

	      // 1. Get the RTF file from the src argument
	      InputStream input = getInputStream(context);

	      // 2. Read the RTF into memory
	      ByteArrayOutputStream rtf = new ByteArrayOutputStream();
	      Common.copyStream(input, rtf, true);

	      // 3. RTF to Wiki (Markup in Text)
	      String markup = wikiToRtfConverter.rtfToWikiMarkup(rtf.toByteArray(), null, null/*xsltFile*/);

	      // 4. Cleaning up
	      rtf = null;

	      String contextPath = "";
	      HttpServletRequest request = null;
	      // Without an HTTP request the context path stays empty and a null request is passed on
	      // to the markup processor.
	      if (wcontext.getHttpRequest() != null) {
	          request = wcontext.getHttpRequest();
	          contextPath = request.getContextPath();
	      }

	      StringWriter out = new StringWriter();
	      // The live-edit control is written first, so it comes before the rendered document in
	      // the returned text.
	      writeLiveEditControl(user, out, contextPath);

	      // 5. Wiki to HTML
	      String html = wikiMarkupProcessor.transformToHtml(request, markup, "W", true, (ProjectDto)null, user);

	      // 6. Send Result  to Client
	      out.write(html);
	      text = out.toString();
		} catch (Exception ex) {
      // Any failure, from reading the stream to rendering, is logged and rethrown as a
      // PluginException, so the page gets no partial output from this plugin.
      logger.error(ex.toString(), ex);

			throw new PluginException(ex.toString(), ex);
		}

		return text;
	}

	@Override
	protected Integer getArtifactId() {
		return doc_id;
	}

	@Override
	protected String getSrc() {
		return src;
	}

	@Override
	protected String getIconName() {
		return "mime-word.gif";
	}

}
