/*
 * Builds the redirect after a project settings form is submitted and appends the project id to the
 * chosen forward. doExecute takes the project id from the form, falling back to the current
 * project, then asks getForwarder which button was pressed.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * @deprecated Do not create new instances of this class anymore.
 *
 */
@Deprecated
public class AdvancedProjectSettingsAction extends AutowiringAction  {

    @Override
    public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        DynaActionForm tform = (DynaActionForm)form;
        ProjectDto project = null;
        // Any failure to parse proj_id, such as a missing or non-numeric value, falls back to the
        // request's current project.
        try {
            Integer projectId = Integer.valueOf(tform.getString("proj_id"));
            project = new ProjectDto();
            project.setId(projectId);

        }
        catch(Throwable ex) {
            project = ControllerUtils.getCurrentProject(request);
        }

        ActionForward forw = mapping.findForward(getForwarder(request));
        // A cancelled request, or a name with no matching forward, redirects to the project's own
        // URL link.
        if (isCancelled(request) || forw == null) {

            String name = "cancel";
            String path = project.getUrlLink();
            forw = new ActionForward(name, path, true);
        }
        else {
            String path = forw.getPath();
            // Example: "/a.do" with project 42 becomes "/a.do?proj_id=42", and "/a.do?x=1" becomes
            // "/a.do?x=1&proj_id=42".
            path += path.indexOf('?') == -1 ? '?' : '&';
            path += "proj_id=" + project.getId();
            forw = new ActionForward(forw.getName(), path, forw.getRedirect());
        }

        return forw;
    }

    /**
     * The first of DELETE, NEXT, BACK or SAVE found in the parameter names wins, and none gives an
     * empty string.
     */
    protected String getForwarder(HttpServletRequest req) {

        if (isCancelled(req)) {
            return "cancel";
        }

        Enumeration  e = req.getParameterNames();
        while(e.hasMoreElements()) {
            String param = (String)e.nextElement();
            if(param.equals("DELETE")) {
                return "delete";
            }
            if(param.equals("NEXT")) {
                return "next";
            }
            if(param.equals("BACK")) {
                return "back";
            }
            if(param.equals("SAVE")) {
                return "save";
            }
        }
        return "";
    }
}
