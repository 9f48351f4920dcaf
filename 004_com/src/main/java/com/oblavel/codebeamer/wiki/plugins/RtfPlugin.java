/*
 * Renders an RTF document as HTML inside a wiki page. execute reads the id and src parameters into
 * fields and opens the document stream through the inherited getInputStream. It converts that RTF
 * to wiki markup, then turns the markup into HTML placed after a live-edit control. getArtifactId
 * and getSrc expose the values parsed in execute, so execute sets them before it calls
 * getInputStream.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverter;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverterImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractArtifactAwareWikiPlugin;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class RtfPlugin extends AbstractArtifactAwareWikiPlugin {
	private static final Logger logger = Logger.getLogger(RtfPlugin.class);

	private UserDto user;

	private Integer doc_id;

	private String src;
    
    private WikiMarkupProcessor wikiMarkupProcessor=WikiMarkupProcessor.getInstance();

    private WikiToRtfConverter wikiToRtfConverter=new WikiToRtfConverterImpl();

    public String execute(WikiContext wcontext, Map parms) throws PluginException {
        CodeBeamerWikiContext context = (CodeBeamerWikiContext) wcontext;
        user = context.getUser();

        String markup="";
		
		try {
			// A missing or non-numeric id is swallowed here, so src alone can still name the
			// document.
			doc_id = Integer.valueOf(getParameter( parms, "id"));
		} catch(Exception ex) {} // ignore
		src = getParameter( parms, "src");

	    try {

            InputStream input=getInputStream(context);

            try {
                markup = wikiToRtfConverter.rtfToWikiMarkup(input,null,null);
            } finally {
                // The stream is closed even when conversion fails; a null stream skips the close.
                if (input != null) {
                    input.close();
                }
            }

			String contextPath = "";
			HttpServletRequest request = null;
			// Without an HTTP request the context path stays empty and transformToHtml receives a
			// null request.
			if( wcontext.getHttpRequest() != null ) {
				request = wcontext.getHttpRequest();
				contextPath = request.getContextPath();
			}

			StringWriter out = new StringWriter();
			writeLiveEditControl(user, out, contextPath);

            String html = wikiMarkupProcessor.transformToHtml(request,markup, "W",true,(ProjectDto)null,user);

            out.write(html);

            markup = out.toString();

        } catch (Exception ex) {
            // Failures from reading, conversion or rendering are logged with their stack trace and
            // rethrown as a PluginException carrying the original cause.
            logger.error(ex.toString(), ex);
            throw new PluginException(ex.toString(), ex);
        }

        return markup;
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
