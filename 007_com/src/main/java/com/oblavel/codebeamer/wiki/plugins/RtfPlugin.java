/*
 * Converts an RTF document read from the plugin's artifact context into wiki markup, then into
 * HTML. It returns that HTML preceded by an office edit control. execute runs the base class
 * execute first, then stores the current user in an instance field and uses it for the HTML
 * transform.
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

/**
 * Plugin that renders an RTF file as HTML together with an office edit control.
 */
public class RtfPlugin extends AbstractArtifactAwareWikiPlugin {
	
	private final static Logger logger = Logger.getLogger(RtfPlugin.class);
		
	/* user currently logged in*/
	private UserDto user;
	
	
	private WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

	private WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();
		 

    @Override
    public String execute(WikiContext wcontext, Map params) throws PluginException {

        super.execute(wcontext, params);

        // The cast is outside the try block, so a context of another type fails with
        // ClassCastException rather than PluginException.
        CodeBeamerWikiContext context = (CodeBeamerWikiContext) wcontext;
        
        // The user is kept in a field, so its value is shared by every call made on this plugin
        // instance.
        user = context.getUser();


        String text= "";
		try
		{
			InputStream input = getInputStream(context);
			String markup = wikiToRtfConverter.rtfToWikiMarkup(input,  null, null);
			HttpServletRequest request = wcontext.getHttpRequest();
			StringWriter out = new StringWriter();
			// The edit control is written before the converted HTML, so it appears above the
			// document.
			out.write(writeOfficeEditControl(context));
		
			String html = wikiMarkupProcessor.transformToHtml(request, markup, "W", true, (ProjectDto)null, user);
			out.write(html);  
			text = out.toString();
				
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			throw new PluginException(ex.toString(), ex);
		}

       	return text;
       	
    }


	@Override
	protected String getIconName() {
		return "mime-word.gif";
	}
	
}
