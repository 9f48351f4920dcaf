package com.oblavel.codebeamer.taglib.tagfilewrapper;

import com.oblavel.codebeamer.controller.ControllerUtils;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Base for tag-file wrappers. The public fields of a subclass are read by its wrapper JSP through
 * the "tagFileWrapper" request attribute.
 */
public abstract class TagFileWrapperBean implements TagFileWrapper, Serializable
{
   private String jspbody = null;
   
	public String getJspBody() { return jspbody; }
	public void setJspbody(String jspbody) { this.jspbody = jspbody; }


	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	
	/**
	 * Result JSP tag wrapper as String. An empty string is a valid response from the JSP Tag Wrapper.
	 *
	 * @return Result of the Tag Wrapper
	 */
	public String render(HttpServletRequest request)
	{
		return renderJSPTagFile(request, this);
	}
	
	/**
     * Renders the JSP Tag Wrapper and returns its output.
     * 
     * @return the JSP Tag Wrapper's output.
     */
	public static String renderJSPTagFile(HttpServletRequest request, TagFileWrapper tagFileWrapper) {
		String wrapperJSP = tagFileWrapper.getJSPWrapper();

		request.setAttribute("tagFileWrapper", tagFileWrapper);
		String result = ControllerUtils.renderJSP(request, wrapperJSP);

		if (result != null)
			result = result.trim();

		return result;
	}
}
