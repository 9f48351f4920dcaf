/*
 * Emits HTML that embeds a Visio drawing through the Visio Viewer ActiveX object. process works
 * out the drawing location from the plugin parameters: an artifact, comment or tracker item
 * attachment reference becomes a displayDocument URL built from getURL, and otherwise src is used
 * as given. The viewer options become HTML-escaped param elements. execute wraps process and turns
 * any Throwable into the rendered error template, so lookup and parse failures reach the page as
 * an error message rather than an exception.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactCommentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class VisioPlugin extends AbstractCodeBeamerWikiPlugin
{
  private static final Logger logger = Logger.getLogger(VisioPlugin.class);

  /**
   * Parameter names accepted in the wiki markup; the four document references are checked in the
   * order doc-id, id, issue-attachment-id, name.
   */
  private static final String PARAM_DOC_ID = "doc-id";
  private static final String PARAM_DOC_ATTACHMENT_ID = "id";
  private static final String PARAM_DOC_ATTACHMENT_NAME = "name";
  private static final String PARAM_ISSUE_ATTACHMENT_ID = "issue-attachment-id";

  private static final String PARAM_SRC = "src";
  private static final String PARAM_HEIGHT = "height";
  private static final String PARAM_WIDTH = "width";
  private static final String PARAM_STYLE = "style";

  /**
   * Viewer option parameters, each mapped to one param element of the object; process gives each a
   * default except pageColor, which is written only when present.
   */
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

  private static final ArtifactManager artifactManager = ArtifactManager.getInstance();
  private static final TrackerItemAttachmentManager trackerItemAttachmentManager = TrackerItemAttachmentManager.getInstance();

  public String execute(WikiContext wcontext, Map parms) throws PluginException {
    CodeBeamerWikiContext context = (CodeBeamerWikiContext) wcontext;
    String result = null;
    try {
      // A NumberFormatException from a non-numeric id, the missing-src PluginException and lookup
      // errors all end here and are rendered as the error template.
      return process(context, parms);
    }
    catch (Throwable ex) {
      logger.warn(result, ex);
      return renderErrorTemplate(ex);
    }
  }

  protected String process(final WikiContext context, final Map params) throws PluginException {
    final String doc_id = getParameter(params, PARAM_DOC_ID);
    final String docAttachmentId = getParameter(params, PARAM_DOC_ATTACHMENT_ID);
    final String docAttachmentName = getParameter(params, PARAM_DOC_ATTACHMENT_NAME);
    final String issueAttachmentId = getParameter(params, PARAM_ISSUE_ATTACHMENT_ID);

    String src = getParameter(params, PARAM_SRC);

    final String ht = getParameter(params, PARAM_HEIGHT);
    final String wt = getParameter(params, PARAM_WIDTH);
    final String style = getParameter(params, PARAM_STYLE);

    // Flag defaults are the strings "1" or "0"; zoom defaults to "-1" and currentPageIndex to "0".
    final String ae = getParameter(params, PARAM_AE, "1");
    final String cme = getParameter(params, PARAM_CME, "1");
    final String gv = getParameter(params, PARAM_GV, "0");
    final String hqr = getParameter(params, PARAM_HQR, "1");
    final String pc = getParameter(params, PARAM_PC);
    final String pv = getParameter(params, PARAM_PV, "1");
    final String ptv = getParameter(params, PARAM_PTV, "0");
    final String pde = getParameter(params, PARAM_PDE, "1");
    final String sv = getParameter(params, PARAM_SV, "0");
    final String sgv = getParameter(params, PARAM_SGV, "0");
    final String tv = getParameter(params, PARAM_TV, "0");
    final String cpi = getParameter(params, PARAM_CPI, "0");
    final String zm = getParameter(params, PARAM_ZM, "-1");

    UserDto user = getUserFromContext(context);

    HttpServletRequest request = context.getHttpRequest();
    // Without a request no absolute URL can be built, so an inline error is returned instead.
    if (request==null) {
      return "<span class=\"wiki-error\">Unable to show Visio drawings.</span>";
    }

    String displayDocumentURL = getURL(request);
    // A reference parameter overrides src, and only the first non-null one in this chain is used.
    // Each id is parsed with new Integer, so a value such as "12a" throws and becomes the error
    // template. Lookups run as the current user, and a null result yields an escaped error span.
    if (doc_id != null) {
    	ArtifactDto artifact = artifactManager.findById(user, new Integer(doc_id));
      if (artifact == null) return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found artifact by id: " + doc_id) + "</span>";
      // For doc-id 42 and context path /cb the result is <base>/cb/displayDocument/<encoded
      // name>?doc_id=42.
      src = displayDocumentURL + "/" + URLCoder.encode(artifact.getName()) + "?doc_id=" + artifact.getId();
    } else if (docAttachmentId != null) {
    	ArtifactDto comment = ArtifactCommentDaoImpl.getInstance().findById(user, new Integer(docAttachmentId));
      if (comment == null) return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found comment by id: " + docAttachmentId) + "</span>";
      src = displayDocumentURL + "/" + URLCoder.encode(comment.getName()) + "?doc_id=" + comment.getId();
    } else if (issueAttachmentId != null) {
    	TrackerItemAttachmentDto attachment = trackerItemAttachmentManager.findById(user, new Integer(issueAttachmentId));
	    if (attachment == null) return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found attachment by id: " + issueAttachmentId) + "</span>";
	    // Tracker item attachments use their file name and an attachment_id query instead of
	    // doc_id.
	    src = displayDocumentURL + "/" + URLCoder.encode(attachment.getFilename()) + "?attachment_id=" + attachment.getId();
	  } else if (docAttachmentName != null) {
      // The name lookup is scoped to the current wiki page, so this branch needs a page in the
      // context.
      WikiPageDto wikiPage = getPageFromContext(context);
      // 13 is the artifact type id of comment attachments
      List<ArtifactDto> found = artifactManager.getArtifactDao().findByScopeAndName(user, null, wikiPage.getId(), docAttachmentName, Boolean.FALSE, false, Collections.singletonList(Integer.valueOf(13)));
      if (found == null || found.isEmpty()) return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found comment by name: " + docAttachmentName) + "</span>";
      // When several comments share the name, the first in the returned list is taken.
      ArtifactDto comment = found.get(0);
      src = displayDocumentURL + "/" + URLCoder.encode(comment.getName()) + "?doc_id=" + comment.getId();
    }

    // Reached when no reference parameter and no src were given; execute converts this exception
    // into the error template.
    if (src == null) {
      throw new PluginException("Parameter 'src' is required for Visio plugin");
    }

    logger.info("src <" + src + ">");

    StringBuffer result = new StringBuffer();
    // The style wraps the object in a div; the closing tag further down is added on the same
    // condition.
    if (style != null) {
       result.append("<div style=\"" + StringEscapeUtils.escapeHtml(style) + "\">");
    }
    result.append("<object classid=\"CLSID:279D6C9A-652E-4833-BEFC-312CA8887857\" codebase=\"http://download.microsoft.com/download/visiostandard2003/vviewer/2003/w2kxp/en-us/vviewer.exe\" id=\"viewer1\"");
    // Width and height are left out unless given, leaving the size to the browser.
    if (wt != null) {
       result.append(" width=\"" + StringEscapeUtils.escapeHtml(wt) + "\"");
    }
    if (ht != null) {
       result.append(" height=\"" + StringEscapeUtils.escapeHtml(ht) + "\"");
    }
    result.append(">\n");
    if (pc != null) {
       result.append("<param name=\"PageColor\" value=\"" + StringEscapeUtils.escapeHtml(pc) + "\">\n");
    }
    // Every option value, defaults included, is HTML-escaped before being placed in an attribute.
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
    result.append("<param name=\"src\" value=\"" + StringEscapeUtils.escapeHtml(src) + "\">");
    // Content inside the object element is shown by the browser only when the control cannot be
    // loaded.
    result.append("<span class=\"wiki-error\">Unable to show Visio drawings (it requires installing Microsoft Visio Viewer 2003 Control).</span></object>");
    if (style != null) {
       result.append("</div>");
    }

    String html = result.toString();
    // The full markup is logged only at debug level, while src was already logged at info.
    if (logger.isDebugEnabled()) {
      logger.debug(html);
    }
    return html;
  }

  /**
   * Builds the absolute displayDocument endpoint from the request base URL and context path, e.g.
   * base <base> with context /cb gives <base>/cb/displayDocument; process appends the encoded file
   * name and the query.
   */
  protected String getURL(final HttpServletRequest request) {
	  StringBuilder buf = new StringBuilder();
	  buf.append(ControllerUtils.getRequestBaseUrl(request));
	  buf.append(request.getContextPath());
      buf.append("/displayDocument");
      return buf.toString();
  }

}
