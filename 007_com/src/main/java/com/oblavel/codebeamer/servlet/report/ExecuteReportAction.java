/*
 * Struts action that loads one revision of an artifact for the current user and, when the artifact
 * passes the type check, records the view in the user's history. It then exposes the revision, its
 * data, a module name, a CSS class and a table decorator as request attributes for the "success"
 * view.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Displays a report document. The document may be either the latest or a specific revision.
 */
public class ExecuteReportAction extends AutowiringAction {

    private ArtifactDao artifactDao;

    /**
     * Dependency injection.
     */
    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    @Override
    protected ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        ProjectDto project = ControllerUtils.getCurrentProject(request);
        // A missing or non-numeric doc_id makes Integer.valueOf throw NumberFormatException.
        Integer doc_id = Integer.valueOf(request.getParameter("doc_id"));
        // A blank or absent revision becomes null through trimToNull, and createInteger(null)
        // returns null, so " 3 " gives 3 while "" gives null.
        Integer revision = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("revision")));

        @SuppressWarnings("unchecked")
        ArtifactRevision<ArtifactDto> report = (ArtifactRevision) artifactDao.findRevision(user, doc_id, revision);
        // If any check fails, no attributes are set, but the request still forwards to "success".
        if (report != null && report.getDto() != null && report.getDto().isA(5)) {
            // The history entry type is the artifact type id when the artifact has a parent and 51
            // otherwise; the project id is null when there is no current project.
            History.add(user, report.getDto().getParent() != null ? EntityCache.ARTIFACT_TYPE.intValue() : 51, doc_id, revision, project != null ? project.getId() : null);
            request.setAttribute("documentRevision", report);
            request.setAttribute("document", report.getDto());
            // The same parent test picks "docs" with "documentsModule", or "report" with
            // "reportModule".
            request.setAttribute("module", report.getDto().getParent() != null ? "docs" : "report");
            request.setAttribute("moduleCSSClass", report.getDto().getParent() != null ? "documentsModule" : "reportModule");
            // renders the items of the report's queries in their columns
            request.setAttribute("decorator", new TrackerSimpleLayoutDecorator(request));
        }

        return mapping.findForward("success");
    }
}
