package com.oblavel.codebeamer.taglib.velocity;

import com.oblavel.codebeamer.utils.PatternCache;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.velocity.tools.view.ViewToolContext;
import org.springframework.mock.web.MockBodyContent;

/**
 * Overrides the standard behaviour to allow scripts to be placed directly in the
 * markup, also to allow variables re-exported after evaluating script.
 *
 */
@SuppressWarnings("serial")
public class VelocityViewTag extends org.apache.velocity.tools.view.jsp.VelocityViewTag {
	/**
	 * Allow the script to be placed directly on the page, without being read from a file.
	 */
	private String script;

	/**
	 * Regex of variables names to be exported. Matching variables are set as page attributes,
	 * so the JSP containing the Velocity tag can refer to them like:
	 * <pre>
	 *   ${variableName}
	 * </pre>
	 */
	private String exportVariablesRegexp = null;

	public void setScript(String script) {
		this.script = script;
	}

	public String getScript() {
		return script;
	}

	public String getExportVariablesRegexp() {
		return exportVariablesRegexp;
	}

	public void setExportVariablesRegexp(String exportVariablesRegexp) {
		this.exportVariablesRegexp = exportVariablesRegexp;
	}

	/** Cache for compiled patterns. */
	private static PatternCache patternCache = new PatternCache();

	@Override
	public int doEndTag() throws JspException {
		// The parent renders the body first, so exporting afterwards sees variables set or changed
		// by the script.
		int result = super.doEndTag();
		exportVelocityVariables();
		return result;
	}

	protected void exportVelocityVariables() {
		if (exportVariablesRegexp != null) {
			// Each key must match the whole pattern, not just contain it; compiled patterns are
			// shared across tag instances via the static cache.
			Pattern pattern = patternCache.compileRegexp(exportVariablesRegexp);
			ViewToolContext ctx = getViewToolContext();
			for (String variable : ctx.keySet()) {
				// Matching variables overwrite any page attribute of the same name in page scope.
				if (variable != null && pattern.matcher(variable).matches()) {
					Object value = ctx.get(variable);
					// FIXME: implement scope settings
					pageContext.setAttribute(variable, value);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public BodyContent getBodyContent() {
		// When a script attribute is given it replaces the tag body as the Velocity source, so any
		// JSP body is ignored.
		if (script != null) {
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			return new MockBodyContent(script, response);
		} else {
			return super.getBodyContent();
		}
	}

	@Override
	protected void reset() {
		// Tag handlers may be pooled and reused, so both attributes are cleared to keep one use
		// from leaking into the next.
		super.reset();
		script = null;
		exportVariablesRegexp = null;
	}
}
