/*
 * Struts action that turns watching of one forum thread on or off for the requesting user. It then
 * forwards to the configured success target with the forum id appended as a query parameter.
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
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {

        // Only the exact value "true" starts watching; any other value, or none, stops it.
        final boolean isWatch = "true".equals(request.getParameter("watch"));
        final String forum_id  = request.getParameter("forum_id");
        final String thread_id = request.getParameter("thread_id");

        ActionForward forw = mapping.findForward("success");
        final String path = (forw.getPath() +"?forum_id="+forum_id);

        // The new forward copies the name and redirect flag of the configured one but carries the
        // extended path.
        forw = new ActionForward(forw.getName(), path, forw.getRedirect());

        final UserDto user = (UserDto) request.getUserPrincipal();

        // new Integer throws NumberFormatException when forum_id or thread_id is missing or
        // non-numeric.
        ForumPostDaoImpl.getInstance().setThreadWatching(user, new Integer(forum_id), new Integer(thread_id), isWatch);

        log.info("Forward - name: "+forw.getName()+" path: <"+forw.getPath()+"> redirect: "+forw.getRedirect());

        return forw;
    }
}
