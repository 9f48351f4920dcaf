/*
 * Struts action that subscribes the requesting user to a forum thread's tracker item, or removes
 * that subscription. It then returns the "success" forward with forum_id appended. The configured
 * forward is copied, not modified, and the subscription is updated before the copy is returned.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Starts or stops watching a forum thread and forwards back to the forum.
 */

public class WatchThread extends Action {
    // -------------------------------------------------------------- Constants

    /**
     * The log.
     */
    private static final Logger log = Logger.getLogger(WatchThread.class);

    // --------------------------------------------------------- Public Methods

    /**
     * Updates the current user's subscription to the thread and forwards to the forum.
     */
    public ActionForward execute(
        ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) {
        
        // Only the exact string "true" watches; anything else, including a missing parameter,
        // unwatches.
        boolean isWatch = "true".equals( request.getParameter("watch") );
        String forum_id = request.getParameter("forum_id");
        String thread_id = request.getParameter("thread_id");
        ActionForward forw = mapping.findForward("success");
        // forum_id is appended as given, so a missing parameter produces "?forum_id=null".
        String path = forw.getPath()+"?forum_id="+forum_id;
        
        // A new ActionForward keeps the name and redirect flag without changing the mapping's
        // shared forward.
        forw = new ActionForward(forw.getName(), path, forw.getRedirect());
        
        // Start or stop watching the thread.
        UserDto user = (UserDto)request.getUserPrincipal();
        EntityCache cache = EntityCache.getInstance(user);
        // Integer.valueOf throws NumberFormatException when thread_id is missing or not numeric.
        TrackerItemDto post = cache.getTrackerItem((Integer.valueOf(thread_id)));
        SubscriptionManager.getInstance().updateSubscription( user, EntityCache.TRACKER_ITEM_TYPE, post, isWatch );

        log.info("Forward - name: "+forw.getName()+" path: <"+forw.getPath()+"> redirect: "+forw.getRedirect());
        return forw;
    }
    
}
