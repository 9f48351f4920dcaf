package com.oblavel.codebeamer.taglib.actionmenu;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;

import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Extracts a named URL from an action menu
 */
public class ActionUrlTag extends RequestContextAwareTag {
	/** Bean name of the builder object */
	private String builder;
	/** The subject object to be passed to the builder */
	private Object subject;
	/** The action menu which is built by the action builder */
	private Map<String, ActionItem> actions;
	/** The key to the actions map */
	private String key;
	/** The variable to place the link to */
	private String var;

	public void setBuilder(String builder) {
		this.builder = builder;
	}

	public void setSubject(Object subject) {
		this.subject = subject;
	}

	public void setActions(Map<String, ActionItem> actions) {
		this.actions = actions;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setVar(String var) {
		this.var = var;
	}

	@Override
	protected int doStartTagInternal() throws Exception {
		// The request must be a SecurityRequestWrapper or this cast fails; the principal is passed
		// to the builder as the current user.
		SecurityRequestWrapper request = (SecurityRequestWrapper) pageContext.getRequest();
		UserDto user = (UserDto)request.getUserPrincipal();

		// Exactly one source of actions is allowed: a prebuilt map or the bean name of a builder,
		// never both and never neither.
		if ((actions == null && StringUtils.isBlank(builder)) ||
				(actions != null && !StringUtils.isBlank(builder))) {
			throw new IllegalArgumentException("Either 'actions' or 'builder' must be passed to ActionUrlTag");
		}

		if (actions == null) {

			// The builder is looked up by bean name in the web application context on every tag
			// invocation.
			ActionMenuBuilder builderBean = (ActionMenuBuilder) getRequestContext().getWebApplicationContext().getBean(builder);
			actions = builderBean.build(request, user, subject);
		}

		// A missing or null key yields no action, and then the variable is left untouched rather
		// than cleared.
		ActionItem action = actions.get(key);

		if (StringUtils.isNotBlank(var) && action != null) {
			pageContext.setAttribute(var, action.getUrl());
		}

		return Tag.SKIP_BODY;
	}

	/**
	 * Resets the members, except the variable name, to their default values.
	 *
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag
	 */
	@Override
	public int doEndTag() throws JspException {
		// The tag instance may be pooled, so these are cleared to stop a later use from seeing
		// this map and failing the either/or check; var is kept.
		builder = null;
		subject = null;
		actions = null;
		key = null;

		return super.doEndTag();
	}

}
