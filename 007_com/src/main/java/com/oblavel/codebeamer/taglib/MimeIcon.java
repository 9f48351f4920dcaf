package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * TagLib exports icon name for a given mime-type.
 *
 */
public class MimeIcon extends TagSupport {

	private String varName = null;
	private String value = null;
	private boolean newskin;

	/**
	 * Constructor
	 */
	public MimeIcon() {
		init();
	}

	/**
	 * @param value will be translated to a mime-type, and to corresponding icon name
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @param varName will be used as attribute name to store icon name
	 */
	public void setVar(String varName) {
		this.varName = varName;
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		try {
			String mimeType = null;
			// A value containing a dot is treated as a file name and resolved through the servlet
			// container's mime mapping, lowercased so "A.PDF" maps like "a.pdf"; otherwise it is
			// taken as a mime type already. A null value throws here.
			if(this.value.indexOf('.')!=-1) {
				mimeType = pageContext.getServletContext().getMimeType(this.value .toLowerCase());
			}
			else {
				mimeType = this.value;
			}
			String iconName = getIconName(mimeType, isNewskin());

			if (this.varName != null) {
				pageContext.setAttribute(this.varName, iconName);
			}
			else {
				pageContext.getOut().print(iconName);
			}
		} catch (IOException ex) {
			throw new JspException("IO error: " + ex.getMessage());
		}
		finally {
			// Runs even when printing fails, so a reused handler never keeps the previous var or
			// value.
			init();
		}

		return SKIP_BODY;
	}

	/**
	 * @param mimeType the mime type for which we want the proper icon
	 * @return String with the icon name
	 */
	public static String getIconName(String mimeType) {
		return getIconName(mimeType, false);
	}

	/**
	 * @param mimeType the mime type for which we want the proper icon
	 * @return String with the icon name
	 */
	private static String getIconName(String mimeType, boolean newskin) {
		// The newskin flag is accepted but does not affect the returned icon name.
		return ColoredEntityIconProvider.getVisualsForMimeType(mimeType).getLeft();
	}

	private void init() {
		this.varName = null;
		this.value = null;
	}

	public boolean isNewskin() {
		return newskin;
	}

	public void setNewskin(boolean newskin) {
		this.newskin = newskin;
	}
}
