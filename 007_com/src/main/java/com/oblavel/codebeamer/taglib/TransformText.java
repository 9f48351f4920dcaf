package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Transform input text to html from different kinds
 * of input formats using wiki engine.
 * The input text is either specified in body or in value attribute. 
 */
public class TransformText extends BodyTagSupport {
	/**
	 * Transfer type.
	 */
	private String transferType = "H";

	/**
	 * input text.
	 */
	private String text = null;
	
	/**
	 * Name of the variable to store results in (if specified).
	 */
	private String var = null;
	
	/**
	 * Default value.
	 */
	private String defaultValue = null;
	
	/**
	 * Tag owner.
	 */
	private IdentifiableDto owner = null;
	
	/**
	 * Upload conversation id.
	 */
	private String uploadConversationId = null;
	
	/**
	 * Run HTML cleanup on transformation.
	 */
	private boolean cleanup = true;

	/**
	 * Lazily looked up wiki markup processor bean.
	 */
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * True while the body is awaited as input text.
	 */
	private boolean bodyPending = false;

	/**
	 * Constructor 
	 */
	public TransformText() {
		super();
	}

	/**
	 * Set variable name to store result in.
	 */	
	public void setVar(String v) {
		var = v;
	}
	
	/**
	 * Set default value.
	 */	
	public void setDefault(String v) {
		defaultValue = v;
	}	
	
	/**
	 * Set owner.
	 */
	public void setOwner(IdentifiableDto owner) {
		this.owner = owner;
	}
	
	/**
	 * Set upload conversation id.
	 */
	public void setUploadConversationId(String uploadConversationId) {
		this.uploadConversationId = uploadConversationId;
	}
	
	/**
	 * Set cleanup
	 */
	public void setCleanup(boolean cleanup) {
		this.cleanup = cleanup;
	}

	/**
	 * Set .value, alternative for the body markup.
	 */	
	public void setValue(String exp) {
		this.text = exp == null ? null : exp.trim();
	}	
	
	/**
	 * Set input format.
	 * @param t	One of the supported TYPE_*
	 */
	public void setFormat(String t) {
		if (t != null) {
			this.transferType = t;
		}
	}	

	public int doStartTag() throws JspException {
		// The value attribute is transformed here. Without it, the body is buffered and
		// transformed in doAfterBody.
		if (text == null) {
			bodyPending = true;
			return EVAL_BODY_BUFFERED;
		}
		exec(pageContext.getOut(), text);
		
		return SKIP_BODY;	
	}

	public int doAfterBody() throws JspException {
		bodyPending = false;
		BodyContent body = getBodyContent();		
		// Body text is trimmed the same way setValue trims the attribute.
		String string = body.getString().trim();
		
		/* Clear body for next iteration. */
		body.clearBody();
		
		// Output goes to the enclosing writer, not to the buffered body content.
		exec(getPreviousOut(), string);

		return SKIP_BODY;
	}	

	private WikiMarkupProcessor getWikiMarkupProcessor() {
		if (wikiMarkupProcessor == null) {
			WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(pageContext.getServletContext());
			wikiMarkupProcessor = applicationContext.getBean("wikiMarkupProcessor",
					WikiMarkupProcessor.class);
		}
		return wikiMarkupProcessor;
	}
	
	/**
	 * Transform text into html.
	 * Print it or set as variable.
	 */
	private void exec(JspWriter out, String html) throws JspException {
		try {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			ProjectAwareDto context = (ProjectAwareDto) request.getAttribute("PROJECT_AWARE_DTO");
			UserDto user = ControllerUtils.getCurrentUser(request);
			
			// When no owner is given, the request's project-aware DTO is used if it is
			// identifiable. This assigns the field, so it persists until doEndTag.
			if (owner == null && context instanceof IdentifiableDto) {
				owner = (IdentifiableDto) context;
			}
			
			/* Setup upload conversation id. */
			if (this.uploadConversationId != null) {
				request.setAttribute("conversationId", this.uploadConversationId);
			}
			
			html = getWikiMarkupProcessor().transformToHtml(
					request, html, transferType, false, false, project, owner, user, null, cleanup);
			
			/* Set default value. */
			if (html == null || html.length() == 0) {
				html = this.defaultValue;
			}
			
			if (var == null) {
				if (html != null) {
					out.print(html);					
				}
			}
			else {
				// With var set, the result goes into page scope and is never printed, even if
				// null.
				pageContext.setAttribute(var, html);
			}
		}
		catch (IOException ex) {
			throw new JspException("IO error: " + ex.getMessage());
		}
	}	
	
	public int doEndTag() throws JspException {
		/* Empty body: transform no input, so the default value still applies. */
		if (bodyPending) {
			bodyPending = false;
			exec(pageContext.getOut(), null);
		}
		/* Clean up states. */
		text = null;
		var = null;
		owner = null;
		// transferType is set back to "H", so a reused instance that gets no format
		// attribute uses the default.
		transferType = "H";
		defaultValue = null;
		uploadConversationId = null;
		
		return super.doEndTag();
	}	
}
