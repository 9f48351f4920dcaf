/*
 * Renders an embedded viewer object for a drawing on a wiki page. process finds the drawing's URL
 * from the first parameter present, checked in the order doc-id, id, issue-attachment-id, name,
 * and falls back to the src parameter. It then writes an HTML object element with one param child
 * per viewer option and HTML-escapes every value taken from the parameters. execute wraps process
 * so that failures raised there are logged and shown through the error template. getURL supplies
 * the request base URL that prefixes each resolved document link.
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
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Microsoft Visio Viewer
 */
public class VisioPlugin extends AbstractCodeBeamerWikiPlugin {

    private static final Logger logger = Logger.getLogger(VisioPlugin.class);

    /**
     * These five parameters choose the drawing; the remaining ones below set the object's size and
     * viewer options.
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
     * Both managers are fetched once at class load and are shared by all plugin instances.
     */
    private static final ArtifactManager artifactManager = ArtifactManager.getInstance();
    private static final TrackerItemAttachmentManager trackerItemAttachmentManager = TrackerItemAttachmentManager.getInstance();

    /**
     * Renders the Visio viewer, or the error template if rendering fails.
     */
    @Override
    public String execute(WikiContext wcontext, @SuppressWarnings("rawtypes") Map parms) throws PluginException {
        // The cast happens before the try block, so a context of another type makes execute throw
        // instead of returning the error template.
        final CodeBeamerWikiContext context = (CodeBeamerWikiContext) wcontext;
        String result = null;
        // Catching Throwable makes a missing src, a non-numeric id or a lookup failure render the
        // error template rather than break the page.
        try {
            result = process(context, parms);
            return result;
        } catch (final Throwable ex) {
            logger.warn(result, ex);
            return renderErrorTemplate(ex);
        }
    }

    protected String process(final WikiContext context, @SuppressWarnings("rawtypes") Map params) throws PluginException {
        final String docId = getParameter(params, PARAM_DOC_ID);
        final String docAttachmentId = getParameter(params, PARAM_DOC_ATTACHMENT_ID);
        final String docAttachmentName = getParameter(params, PARAM_DOC_ATTACHMENT_NAME);
        final String issueAttachmentId = getParameter(params, PARAM_ISSUE_ATTACHMENT_ID);
        String src = getParameter(params, PARAM_SRC);
        final String ht = getParameter(params, PARAM_HEIGHT);
        final String wt = getParameter(params, PARAM_WIDTH);
        final String style = getParameter(params, PARAM_STYLE);
        // Flag defaults are strings passed through as given into the param values; only pageColor
        // has no default and may be omitted.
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

        final HttpServletRequest request = context.getHttpRequest();
        // Without a request no base URL can be built, so an inline error span is returned instead
        // of an exception being thrown.
        if (request == null) {
            return "<span class=\"wiki-error\">Unable to show Visio drawings.</span>";
        }
        final String baseurl = getURL(request);
        // The branches are exclusive and any of them overwrites src. For example, if both doc-id
        // and src are given, src is ignored.
        if (docId != null) {
            // Integer.valueOf on a non-numeric id throws NumberFormatException, which execute
            // catches.
            final ArtifactDto artifact = artifactManager.findById(user, Integer.valueOf(docId));
            if (artifact == null) {
                return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found artifact by id: " + docId) + "</span>";
            }
            // For an artifact named "plan.vsd" with id 42, this yields baseurl +
            // buildUrl("plan.vsd") + "?doc_id=42".
            src = baseurl + DisplayDocument.buildUrl(artifact.getName()) + "?doc_id=" + artifact.getId();
        } else if (docAttachmentId != null) {
            final ArtifactDto comment = ArtifactCommentDaoImpl.getInstance().findById(user, new Integer(docAttachmentId));
            if (comment == null) {
                return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found comment by id: " + docAttachmentId) + "</span>";
            }
            src = baseurl + DisplayDocument.buildUrl(comment.getName()) + "?doc_id=" + comment.getId();
        } else if (issueAttachmentId != null) {
            // Issue attachments are addressed by file name and an attachment_id query parameter,
            // not doc_id.
            final TrackerItemAttachmentDto attachment = trackerItemAttachmentManager.findById(user, new Integer(issueAttachmentId));
            if (attachment == null) {
                return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found attachment by id: " + issueAttachmentId) + "</span>";
            }
            src = baseurl + DisplayDocument.buildUrl(attachment.getFilename()) + "?attachment_id=" + attachment.getId();
        } else if (docAttachmentName != null) {
            final WikiPageDto wikiPage = getPageFromContext(context);
            // The search is scoped to the current wiki page's id and limited to the single type id
            // given in the list.
            final List<ArtifactDto> found = artifactManager.getArtifactDao().findByScopeAndName(user, null, wikiPage.getId(),
                    docAttachmentName, Boolean.FALSE, false, Collections.singletonList(Integer.valueOf(13)));
            if (found == null || found.isEmpty()) {
                return "<span class=\"wiki-error\">" + StringEscapeUtils.escapeHtml("Not found comment by name: " + docAttachmentName) + "</span>";
            }
            // When several artifacts share the name, the first one returned is used.
            final ArtifactDto comment = found.get(0);
            src = baseurl + DisplayDocument.buildUrl(comment.getName()) + "?doc_id=" + comment.getId();
        }

        // src is null only when no selector parameter and no src parameter were given.
        if (src == null) {
            throw new PluginException("Parameter '" + PARAM_SRC + "' is required for " + "Visio" + " plugin");
        }

        logger.info("src <" + src + ">");

        final StringBuilder result = new StringBuilder();
        // The closing div is appended under the same condition further down, which keeps the
        // markup balanced.
        if (style != null) {
            result.append("<div style=\"" + StringEscapeUtils.escapeHtml(style) + "\">");
        }

        result.append("<object id=\"Viewer1\" classid=\"clsid:279D6C9A-652E-4833-BEFC-312CA8887857\"");

        // Width and height are written only when given, so the object otherwise uses its own size.
        if (wt != null) {
            result.append(" width=\"" + StringEscapeUtils.escapeHtml(wt) + "\"");
        }
        if (ht != null) {
            result.append(" height=\"" + StringEscapeUtils.escapeHtml(ht) + "\"");
        }
        result.append(">\n");

        // PageColor is the only viewer param that is skipped when absent; every other param is
        // always written, using its default when not given.
        if (pc != null)
            result.append("<param name=\"PageColor\" value=\"" + StringEscapeUtils.escapeHtml(pc) + "\" />\n");
        result.append("<param name=\"CurrentPageIndex\" value=\"" + StringEscapeUtils.escapeHtml(cpi) + "\" />\n");
        result.append("<param name=\"ToolbarVisible\" value=\"" + StringEscapeUtils.escapeHtml(tv) + "\" />\n");
        result.append("<param name=\"Zoom\" value=\"" + StringEscapeUtils.escapeHtml(zm) + "\" />\n");
        result.append("<param name=\"ScrollbarsVisible\" value=\"" + StringEscapeUtils.escapeHtml(sv) + "\" />\n");
        result.append("<param name=\"ContextMenuEnabled\" value=\"" + StringEscapeUtils.escapeHtml(cme) + "\" />\n");
        result.append("<param name=\"HighQualityRender\" value=\"" + StringEscapeUtils.escapeHtml(hqr) + "\" />\n");
        result.append("<param name=\"AlertsEnabled\"  value=\""+ StringEscapeUtils.escapeHtml(ae) + "\" />\n");
        result.append("<param name=\"GridVisible\" value=\"" + StringEscapeUtils.escapeHtml(gv) + "\" />\n");
        result.append("<param name=\"PageTabsVisible\" value=\"" + StringEscapeUtils.escapeHtml(ptv) + "\" />\n");
        result.append("<param name=\"PageVisible\" value=\"" + StringEscapeUtils.escapeHtml(pv) + "\" />\n");
        result.append("<param name=\"PropertyDialogEnabled\" value=\"" + StringEscapeUtils.escapeHtml(pde) + "\" />\n");
        result.append("<param name=\"SizeGripVisible\" value=\"" + StringEscapeUtils.escapeHtml(sgv) + "\" />\n");
        // src is escaped as well, since it may come straight from the page parameter.
        result.append("<param name=\"src\" value=\"" + StringEscapeUtils.escapeHtml(src) + "\" />\n");
        // Per HTML object rules, this content inside the object is displayed only when the browser
        // cannot load the viewer.
        result.append("<span class=\"wiki-error\">Visio Viewer is not available!</span>\n");
        result.append("</object>\n");

        if (style != null) {
            result.append("</div>");
        }

        final String html = result.toString();

        if (logger.isDebugEnabled()) {
            logger.debug(html);
        }

        return html;
    }

    /**
     * Kept as a protected method so that subclasses can change the prefix that is put before each
     * resolved document link.
     */
    protected String getURL(HttpServletRequest request) {
        final StringBuilder buf = new StringBuilder();
        buf.append(ControllerUtils.getRequestBaseUrl(request, true));
        return buf.toString();
    }
}
