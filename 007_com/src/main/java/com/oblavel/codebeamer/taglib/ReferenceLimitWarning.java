package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.ui.view.table.renderer.ReferenceLimitWarningRenderer;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Generates a warning if the reference count overreaches a certain limit.
 *
 */
public class ReferenceLimitWarning extends TagSupport {
	private Integer actualReferenceCount = null;
	/**
	 * Defaults to FALSE, so the tag outputs an empty string unless told the limit is exceeded.
	 */
	private Boolean isNumberOfItemsExceedLimit = Boolean.FALSE;
	private String var = null;

	/**
	 * Get the actual number of items in the list.
	 */
	public Integer getActualReferenceCount() {
		return this.actualReferenceCount;
	}

	/**
	 * Set the actual number of items in the list.
	 *
	 * @param actualReferenceCount
	 */
	public void setActualReferenceCount(final Integer actualReferenceCount) {
		Validate.notNull(actualReferenceCount, "actualReferenceCount should not be null or empty");
		this.actualReferenceCount = actualReferenceCount;
	}

	/**
	 * Whether the given number of items is over the limit or not.
	 */
	public Boolean getIsNumberOfItemsExceedLimit() {
		return this.isNumberOfItemsExceedLimit;
	}

	/**
	 * Sets whether the given number of items is over the limit or not.
	 * @param isNumberOfItemsExceedLimit
	 */
	public void setIsNumberOfItemsExceedLimit(final Boolean isNumberOfItemsExceedLimit) {
		Validate.notNull(isNumberOfItemsExceedLimit, "isNumberOfItemsExceedLimit should not be null");
		this.isNumberOfItemsExceedLimit = isNumberOfItemsExceedLimit;
	}

	/**
	 * Get the name of the variable to export.
	 */
	public String getVar() {
		return this.var;
	}

	/**
	 * Set the name of the variable to export.
	 *
	 * @param var
	 */
	public void setVar(final String var) {
		Validate.notEmpty(var, "var should not be null or empty");
		this.var = var;
	}

	@Override
	public int doStartTag() throws JspException {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.pageContext.getServletContext());
		ReferenceLimitWarningRenderer referenceLimitWarningRenderer = ctx.getBean(ReferenceLimitWarningRenderer.class);
		LocalizedTextRetriever localizedTextRetriever = ctx.getBean(LocalizedTextRetriever.class);

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		// Render the resource content.
		String result = "";
		// Unboxing; the setter rejects null, so this is never null here.
		if (isNumberOfItemsExceedLimit) {
			// The localized text fills {0} with the configured per-item maximum and {1} with
			// actualReferenceCount.
			result = referenceLimitWarningRenderer.renderWarningFragment(request.getLocale(), request.getContextPath(),
					localizedTextRetriever.getText(request.getLocale(), "cmdb.version.issues.document.view.reference.warning",
						"There are more than {0} References. The list contains at most {1} of these items.",
						TraceabilityUISupport.getMaxFirstLevelElementsPerItem(), actualReferenceCount));
		}

		// Print the result to the Writer.
		try {
			if (!StringUtils.isEmpty(var)) {
				// If var given then export it as variable.
				pageContext.setAttribute(var, result);
			} else {
				// If not given then write it to the page.
				JspWriter writer = this.pageContext.getOut();
				writer.print(result);
			}
		} catch (Exception ex) {
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			// Reset state so that tag handlers can be reused.
			this.var = null;
			this.actualReferenceCount = null;
			// The flag is reset to FALSE rather than null, so a reused handler stays silent until
			// the flag is set again.
			this.isNumberOfItemsExceedLimit = Boolean.FALSE;
		}

		return SKIP_BODY;
	}
}
