/*
 * JSP tag that resolves an icon URL and background color through a shared
 * ColoredEntityIconProvider, either for a subject entity or for a content type string. In HTML
 * mode it prints an img element for the subject. Otherwise it stores the URL and color in the page
 * attributes named by iconUrlVar and iconBgColorVar, falling back to "#" and "transparent". Giving
 * both subject and contentType throws JspException; giving neither only logs a warning. renderIcon
 * is static, so other code can build the same markup without the tag.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tag for rendering the proper icon according to the subject.
 *
 */
@SuppressWarnings("serial")
public class ColoredEntityIconTag extends TagSupport {

	private static final Logger logger = Logger.getLogger(ColoredEntityIconTag.class);

	private BaseDto subject;

	private String contentType;

	/**
	 * init clears only these two names, both at construction and after every doStartTag.
	 */
	private String iconUrlVar = null;
	private String iconBgColorVar = null;

	private boolean renderAsHTML = false;

	/**
	 * A single provider instance, obtained when the class loads, is shared by every tag instance
	 * and by renderIcon.
	 */
	private static ColoredEntityIconProvider coloredEntityIconProvider = ColoredEntityIconProvider.getInstance();

	public ColoredEntityIconTag() {
		super();
		init();
	}
	
	public void setSubject(BaseDto subject) {
		this.subject = subject;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setIconUrlVar(String iconUrlVar) {
		this.iconUrlVar = iconUrlVar;
	}

	public void setIconBgColorVar(String iconBgColorVar) {
		this.iconBgColorVar = iconBgColorVar;
	}

	/**
	 * @return the renderAsHTML
	 */
	public boolean isRenderAsHTML() {
		return renderAsHTML;
	}

	/**
	 * @param renderAsHTML
	 *            the renderAsHTML to set
	 */
	public void setRenderAsHTML(boolean renderAsHTML) {
		this.renderAsHTML = renderAsHTML;
	}

	@Override
	public int doStartTag() throws JspException {
		// Not an error: processing continues and yields the fallback URL and color, or empty HTML.
		if (subject == null && StringUtils.isEmpty(contentType)) {
			logger.warn("Subject and contentType are both empty");
		}

		if (subject != null && !StringUtils.isEmpty(contentType)) {
			throw new JspException("Subject and contentType are used simultaneously");
		}

		try {
			// HTML mode renders only the subject, so a tag given just contentType prints an empty
			// string.
			if (isRenderAsHTML()) {
				try {
					final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
					final String contextPath = request.getContextPath();

					String html = renderIcon(contextPath, subject);

					pageContext.getOut().print(html);
				} catch (IOException e) {
					// A write failure is printed to the stack trace and swallowed, so the page
					// continues without the icon.
					e.printStackTrace();
				}
			} else {
				String iconUrl = "#";
				String iconBg = "transparent";

				if (subject != null) {
					iconUrl = coloredEntityIconProvider.getIconUrl(subject);
					iconBg = coloredEntityIconProvider.getIconBgColor(subject);
				} else if (contentType != null) {
					iconUrl = coloredEntityIconProvider.getIconUrl(contentType);
					iconBg = coloredEntityIconProvider.getIconBgColor(contentType);
				}

				pageContext.setAttribute(iconUrlVar, iconUrl);
				pageContext.setAttribute(iconBgColorVar, iconBg);
			}
		} finally {
			// Runs even when rendering throws, so each use must name its attributes again.
			init();
		}

		return super.doStartTag();
	}

	/**
	 * Returns an empty string when the entity is null or the provider has no URL for it. The URL
	 * is appended directly to the context path with no separator added.
	 */
	public static String renderIcon(final String contextPath, final BaseDto entity) {
		if (entity == null) {
			return StringUtils.EMPTY;
		}

		String iconUrl = coloredEntityIconProvider.getIconUrl(entity);
		if (iconUrl != null) {

			String iconBgColor = coloredEntityIconProvider.getIconBgColor(entity);
			return String.format("<img style='background-color:%s; vertical-align:text-bottom;' src='%s%s' class='entity-icon'></img>", iconBgColor,
					contextPath, iconUrl);
		}
		return StringUtils.EMPTY;
	}

	private void init() {
		iconUrlVar = null;
		iconBgColorVar = null;
	}

}
