/*
 * Writes each selected, enabled action as an HTML link, each followed by that action's extra HTML
 * fragments, and renders no body. The actions come either from the actions map or from the builder
 * bean named in the web application context; exactly one of the two must be given. The keys
 * attribute chooses and orders the actions through ActionSelector. doEndTag resets every
 * attribute, so a reused tag instance starts empty.
 */
package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

public class ActionLinkTag extends RequestContextAwareTag {

	private String builder;

	private Object subject;

	private Map<String, ActionItem> actions;

	/**
	 * Comma separated list of keys. if null all actions passed are rendered!
	 */
	private String keys;

	public void setBuilder(final String builder) {
		this.builder = builder;
	}

	public void setSubject(final Object subject) {
		this.subject = subject;
	}

	public void setActions(final Map<String, ActionItem> actions) {
		this.actions = actions;
	}

	public void setKeys(final String keys) {
		this.keys = keys;
	}

	@Override
	protected int doStartTagInternal() throws Exception {
		final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		final UserDto user = (UserDto) request.getUserPrincipal();

		// An exception is thrown when both sources are absent or both are present. For example,
		// actions set together with builder "x" fails, and neither set also fails.
		if ((actions == null && StringUtils.isBlank(builder)) || (actions != null && !StringUtils.isBlank(builder))) {
			throw new IllegalArgumentException("Either 'actions' or 'builder' must be passed to ActionLinkTag");
		}

		// The built map is stored in the field and is reset in doEndTag.
		if (actions == null) {
			final ActionMenuBuilder builderBean = (ActionMenuBuilder) getRequestContext().getWebApplicationContext().getBean(builder);
			actions = builderBean.build(request, user, subject);
		}

		final StringBuilder buffer = new StringBuilder();
		final ActionSelector selector = new ActionSelector(actions, keys) {

			@Override
			public void onAction(final String key, final ActionItem action) {
				// Null and disabled actions produce no output at all, not even their fragments.
				if ((action != null) && !action.isDisabled()) {
					buffer.append(getLinkHtml(request, action));
					buffer.append(action.printHTMLFragments(request));
				}
			}
		};
		selector.process();

		final JspWriter writer = pageContext.getOut();
		try {
			writer.write(buffer.toString());
		} catch (final IOException ex) {
			throw new JspException(ex);
		}

		return SKIP_BODY;
	}

	/** {@inheritDoc} */
	@Override
	public int doEndTag() throws JspException {
		// These are reset after every use, so a pooled instance never carries attributes from an
		// earlier use.
		builder = null;
		subject = null;
		actions = null;
		keys = null;
		return super.doEndTag();
	}

	protected static String getLinkHtml(final HttpServletRequest request, final ActionItem action) {
		return action.renderAsHTMLLink(request, false, true, null, "actionLink");
	}

}
