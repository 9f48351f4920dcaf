package com.oblavel.codebeamer.taglib.tagfilewrapper;

/**
 * Arguments of a JSP tag file, rendered through the tag file's generated wrapper JSP.
 */
public interface TagFileWrapper {

	/**
	 * @return the web path of the wrapper JSP that renders the tag file with these arguments
	 */
	String getJSPWrapper();
}
