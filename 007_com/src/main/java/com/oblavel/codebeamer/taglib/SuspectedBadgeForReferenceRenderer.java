/*
 * Renders the reference-setting badges of a tracker item reference wrapper through a shared
 * ReferenceSettingManager and stores the HTML in the page attribute named by var, or prints it
 * when var is empty. wrapper must be set before every call and is cleared with var afterwards.
 * renderBranch defaults to true and keeps its last value across reuse.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.manager.ReferenceSettingManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

public class SuspectedBadgeForReferenceRenderer extends TagSupport {

	/**
	 * Fetched once when the class loads and shared by every instance.
	 */
	private static final ReferenceSettingManager referenceSettingManager = ReferenceSettingManager.getInstance();
	
	private String var = null;

	private TrackerItemReferenceWrapperDto wrapper;

	private boolean renderBranch = true;

	public String getVar() {
		return var;
	}

	/**
	 * Takes null or empty without checks; either one makes doStartTag print instead of storing.
	 */
	public void setVar(String var) {
		this.var = var;
	}

	public TrackerItemReferenceWrapperDto getWrapper() {
		return wrapper;
	}

	public void setWrapper(TrackerItemReferenceWrapperDto wrapper) {
		Validate.notNull(wrapper, "wrapper should not be null");
		this.wrapper = wrapper;
	}

	@Override
	public int doStartTag() throws JspException {
		// Checked again because wrapper is cleared after every call.
		Validate.notNull(wrapper, "wrapper should not be null");

		HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();

		// The two false arguments are fixed; renderBranch is the only option the page controls.
		String renderedBadges = referenceSettingManager.renderReferenceSettingBadges(wrapper, request, false, false, renderBranch);

		try {
			if (!StringUtils.isEmpty(var)) {
				pageContext.setAttribute(var, renderedBadges);
			} else {
				JspWriter writer = pageContext.getOut();
				writer.print(renderedBadges);
			}
		} catch (Exception ex) {
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			// reset the fields for the next possible call
			this.var = null;
			// Cleared in finally so the reset also happens when writing fails.
			this.wrapper = null;
		}

		return SKIP_BODY;
	}

	public boolean isRenderBranch() {
		return renderBranch;
	}

	public void setRenderBranch(boolean renderBranch) {
		this.renderBranch = renderBranch;
	}
}
