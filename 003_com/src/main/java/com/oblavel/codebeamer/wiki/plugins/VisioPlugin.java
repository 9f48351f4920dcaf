/*
 * Builds the HTML for an embedded Visio viewer object whose SRC points at a document download URL.
 * execute delegates to process and turns any thrown error into escaped text, so a wiki page never
 * receives an exception from this plugin. process reads the drawing location and viewer settings
 * from the parameters, and resolves one of four identifiers into a URL based on getURL. It then
 * writes an object element with a param for each viewer setting, optionally wrapped in a styled
 * div.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactCommentManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Wiki plugin that displays a visio drawing.
 *
 */
public class VisioPlugin extends AbstractCodeBeamerWikiPlugin {
    private static final Logger logger = Logger.getLogger(VisioPlugin.class);

    /**
     * Names of the plugin parameters: the first five choose the drawing, and the rest become size
     * attributes, the wrapper style or viewer params.
     */
    private static final String PARAM_DOC_ID = "doc-id";
    private static final String PARAM_DOC_ATTACHMENT_ID = "id";
    private static final String PARAM_DOC_ATTACHMENT_NAME = "name";
    private static final String PARAM_ISSUE_ATTACHMENT_ID = "issue-attachment-id";
    private static final String PARAM_SRC = "src";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_STYLE = "style";
    private static final String PARAM_AE = "alertsEnabled";
    private static final String PARAM_CME = "contextMenuEnabled";
    private static final String PARAM_GV = "gridVisible";
    private static final String PARAM_HQR = "highQualityRender";
    private static final String PARAM_PC = "pageColor";
    private static final String PARAM_PV = "pageVisible";
    private static final String PARAM_PTV = "pageTabsVisible";
    private static final String PARAM_PDE = "propertyDialogEnabled";
    private static final String PARAM_SV = "scrollbarsVisible";
    private static final String PARAM_SGV = "sizeGripVisible";
    private static final String PARAM_TV = "toolbarVisible";
    private static final String PARAM_CPI = "currentPageIndex";
    private static final String PARAM_ZM = "zoom";

    /**
     * Shared singleton managers used to look up the drawing by artifact, attachment or comment on
     * behalf of the current user.
     */
    private static final ArtifactManager artifactManager = ArtifactManager.getInstance();
    private static final TrackerItemAttachmentManager trackerItemAttachmentManager = TrackerItemAttachmentManager.getInstance();
    private static final ArtifactCommentManager artifactCommentManager = ArtifactCommentManager.getInstance();


    /**
     * Renders the Visio viewer control.
     *
     * @param wcontext wiki context
     * @param params params
     * @return the HTML, or the escaped error text on failure
     */
    public String execute(WikiContext wcontext, @SuppressWarnings("rawtypes") Map params) throws PluginException {
    	// Any Throwable from process becomes its escaped message as the result. This includes a
    	// NumberFormatException from a non-numeric id and the PluginException for a missing src.
    	String result = null;
		CodeBeamerWikiContext context = (CodeBeamerWikiContext)wcontext;

		try {
			result = process(context, params);
		} catch (Throwable ex) {
			result = ex.toString();
			logger.warn(result, ex);
			result = StringEscapeUtils.escapeHtml(result);
		}

		return result;
    }

    /**
     * Returns the viewer HTML, or an error span when an id matches nothing; throws for a missing
     * src and lets an AccessRightsException from a lookup reach execute.
     */
    protected String process(WikiContext context, Map params) throws PluginException, AccessRightsException {
        // parameters
        String docId = getParameter(params, PARAM_DOC_ID);
        String docAttachmentId = getParameter(params, PARAM_DOC_ATTACHMENT_ID);
        String docAttachmentName = getParameter(params, PARAM_DOC_ATTACHMENT_NAME);
        String issueAttachmentId = getParameter(params, PARAM_ISSUE_ATTACHMENT_ID);
        String src = getParameter(params, PARAM_SRC);

        // properties
        String ht = getParameter(params, PARAM_HEIGHT);
		String wt = getParameter(params, PARAM_WIDTH);
		String style = getParameter(params, PARAM_STYLE);
		// The third argument is the value used when the parameter is absent; for example, a page
		// without alertsEnabled or zoom renders AlertsEnabled as 1 and Zoom as -1.
		String ae = getParameter(params, PARAM_AE, "1");
		String cme = getParameter(params, PARAM_CME, "1");
		String gv = getParameter(params, PARAM_GV, "0");
		String hqr = getParameter(params, PARAM_HQR, "1");
		String pc = getParameter(params, PARAM_PC);
		String pv = getParameter(params, PARAM_PV, "1");
		String ptv = getParameter(params, PARAM_PTV, "0");
		String pde = getParameter(params, PARAM_PDE, "1");
		String sv = getParameter(params, PARAM_SV, "0");
		String sgv = getParameter(params, PARAM_SGV, "0");
		String tv = getParameter(params, PARAM_TV, "0");
		String cpi = getParameter(params, PARAM_CPI, "0");
		String zm = getParameter(params, PARAM_ZM, "-1");

		UserDto user = getUserFromContext(context);

		HttpServletRequest request = context.getHttpRequest();
        // Without a request no absolute URL can be built, so a fixed error span is returned before
        // any lookup.
        if (request == null) {
        	return "<span class=\"wiki-error\">Unable to show Visio drawings.</span>";
        }

        String displayDocumentURL = getURL(request);

        // Only the first non-null of doc-id, id, issue-attachment-id and name is used, in that
        // order, and it replaces any src parameter; with none of them the src parameter is used as
        // given.
        if (docId != null) {
        	ArtifactDto artifact = artifactManager.findById(user, new Integer(docId));
        	if (artifact == null) {
        		return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found artifact by id: " + docId) + "</span>";
        	} else {
        		// An artifact named plan.vsd with id 7 gives the base URL plus /plan.vsd?doc_id=7;
        		// the name is URL-encoded before it joins the path.
        		src = displayDocumentURL + "/" + URLCoder.encode(artifact.getName()) + "?doc_id=" + artifact.getId();
        	}
        } else if (docAttachmentId != null) {
        	ArtifactCommentDto comment = artifactCommentManager.findById(user, new Integer(docAttachmentId));
        	if (comment == null) {
        		return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found comment by id: " + docAttachmentId) + "</span>";
        	} else {
        		// Here the query carries the id exactly as passed in, not the id read from the
        		// found comment.
        		src = displayDocumentURL + "/" + URLCoder.encode(comment.getFilename()) + "?object_comment_id=" + docAttachmentId;
        	}
        } else if (issueAttachmentId != null) {
        	TrackerItemAttachmentDto attachment = trackerItemAttachmentManager.findById(user, new Integer(issueAttachmentId));
        	if (attachment == null) {
        		return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found attachment by id: " + issueAttachmentId) + "</span>";
        	} else {
        		src = displayDocumentURL + "/" + URLCoder.encode(attachment.getFilename()) + "?attachment_id=" + attachment.getId();
        	}
        } else if (docAttachmentName != null) {
          // Lookup by name is scoped to the current wiki page, whose id is used as the owning
          // artifact.
          WikiPageDto wikiPage = getPageFromContext(context);

          ArtifactCommentDto comment = artifactCommentManager.findByArtifactAndName(user, wikiPage.getId(), docAttachmentName);
          if (comment == null) {
        		return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found comment by name: " + docAttachmentName) + "</span>";
          } else {
        		src = displayDocumentURL + "/" + URLCoder.encode(comment.getFilename()) + "?object_comment_id=" + comment.getId();
          }
        }

        // Reached when no identifier was given and no src parameter was set; execute turns this
        // exception into escaped text.
        if (src == null) {
            throw new PluginException("Parameter 'src' is required for Visio plugin");
        }

        logger.info("src <" + src + ">");

        StringBuffer result = new StringBuffer();

		// Every value taken from the parameters passes through escapeHtml, so a quote in one
		// cannot end its attribute early.
		if (style != null) {
			result.append("<div style=\"" + StringEscapeUtils.escapeHtml(style) + "\">");
		}

    	result.append("<object classid=\"CLSID:279D6C9A-652E-4833-BEFC-312CA8887857\" codebase=\"http://download.microsoft.com/download/visiostandard2003/vviewer/2003/w2kxp/en-us/vviewer.exe\" id=\"viewer1\"");

    	if (wt != null) {
    		result.append(" width=\"" + StringEscapeUtils.escapeHtml(wt) + "\"");
    	}

    	if (ht != null) {
    		result.append(" height=\"" + StringEscapeUtils.escapeHtml(ht) + "\"");
    	}

		result.append(">\n");
		// PageColor is written only when given; each of the other viewer params is always written,
		// with its default when absent.
		if (pc != null) result.append("<param name=\"PageColor\" value=\"" + StringEscapeUtils.escapeHtml(pc) + "\">\n");
		result.append("<param name=\"CurrentPageIndex\" value=\"" + StringEscapeUtils.escapeHtml(cpi) + "\">\n");
		result.append("<param name=\"ToolbarVisible\" value=\"" + StringEscapeUtils.escapeHtml(tv) + "\">\n");
		result.append("<param name=\"Zoom\" value=\"" + StringEscapeUtils.escapeHtml(zm) + "\">\n");
		result.append("<param name=\"ScrollbarsVisible\" value=\"" + StringEscapeUtils.escapeHtml(sv) + "\">\n");
		result.append("<param name=\"ContextMenuEnabled\" value=\"" + StringEscapeUtils.escapeHtml(cme) + "\">\n");
		result.append("<param name=\"HighQualityRender\" value=\"" + StringEscapeUtils.escapeHtml(hqr) + "\">\n");
		result.append("<param name=\"AlertsEnabled\"  value=\"" + StringEscapeUtils.escapeHtml(ae) + "\">\n");
		result.append("<param name=\"GridVisible\" value=\"" + StringEscapeUtils.escapeHtml(gv) + "\">\n");
		result.append("<param name=\"PageTabsVisible\" value=\"" + StringEscapeUtils.escapeHtml(ptv) + "\">\n");
		result.append("<param name=\"PageVisible\" value=\"" + StringEscapeUtils.escapeHtml(pv) + "\">\n");
		result.append("<param name=\"PropertyDialogEnabled\" value=\"" + StringEscapeUtils.escapeHtml(pde) + "\">\n");
		result.append("<param name=\"SizeGripVisible\" value=\"" + StringEscapeUtils.escapeHtml(sgv) + "\">\n");

        result.append("<param name=\"SRC\" value=\"" + StringEscapeUtils.escapeHtml(src) + "\">");
		// This span sits inside the object element, so a browser that cannot load the control
		// shows it instead.
		result.append("<span class=\"wiki-error\">Unable to show Visio drawings (it requires installing Microsoft Visio Viewer 2003 Control).</span></object>");
		// Closes the div opened above only when a style was given, keeping the tags balanced.
		if (style != null) result.append("</div>");

		String html = result.toString();
		if (logger.isDebugEnabled()) {
			logger.debug(html);
		}

		return html;
    }

    protected String getURL(HttpServletRequest request) {
        StringBuffer buf = new StringBuffer();
        buf.append(request.getScheme());
        buf.append("://");
        buf.append(request.getServerName());
        buf.append(':');
        buf.append(request.getServerPort());
        buf.append(request.getContextPath());
        buf.append("/displayDocument");
        return buf.toString();
    }

}
