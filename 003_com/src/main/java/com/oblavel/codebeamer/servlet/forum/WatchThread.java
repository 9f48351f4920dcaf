/*
 * Turns watching of a forum thread on or off for the requesting user, then redirects to the
 * "success" forward with the forum id appended.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WatchThread extends Action {
    private static final Logger log = Logger.getLogger(WatchThread.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Only exactly "true" watches the thread; any other value, including none, stops watching.
        boolean isWatch    = "true".equals(request.getParameter("watch"));
        String forum_id  = request.getParameter("forum_id");
        String thread_id = request.getParameter("thread_id");

        // Prepare redirect return path
        ActionForward forw = mapping.findForward("success");
        String path = forw.getPath() + "?forum_id=" + forum_id;
        // A new forward is built with the extended path, keeping the configured name and redirect
        // flag, so the configured forward is left unchanged.
        forw = new ActionForward( forw.getName(), path, forw.getRedirect() );

        // The principal must be a UserDto, otherwise the cast throws.
        UserDto user = (UserDto)request.getUserPrincipal();
        // A missing or non-numeric forum_id or thread_id makes new Integer throw
        // NumberFormatException, so no change is made and no forward is returned.
        ForumPostDaoImpl.getInstance().setThreadWatching(user, new Integer(forum_id), new Integer(thread_id), isWatch);

        log.info( "Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect() );
        return forw;
    }
}
