/*
 * Handles a request to end other users' sessions, then redirects. Only when the request carries
 * both sessionId values and a KILL parameter, each id is looked up in SessionListener's map and
 * its HttpSession is invalidated. The target then comes from InterceptedUrl.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.security.acl.SessionData;
import com.oblavel.codebeamer.security.acl.SessionListener;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action for kill user sessions.
 */
public class InvalidateUserSessionsAction extends Action
{
	private static final Logger log = Logger.getLogger(InvalidateUserSessionsAction.class);

	/**
	 * Invalidates the selected sessions.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
	{
		String[] sessions = request.getParameterValues("sessionId");

		if( sessions != null && request.getParameter("KILL") != null )
		{
			Map allSessions = SessionListener.getSessions();

			for( int i = 0; i < sessions.length; i++ )
			{
				String id = sessions[i];
				// Ids not in the map are skipped without logging.
				SessionData session = (SessionData) allSessions.get(id);

				if( session != null )
				{
					try
					{
						log.info("Invalidate session: [" + id + "]");
						session.getSession().invalidate();
					}
					catch(Exception ex)
					{
						// Invalidation failures are logged and the loop goes on with the remaining
						// ids.
						log.error(ex);
					}
				}
			}
		}

		ActionForward forw = mapping.findForward("success");
		boolean redirect = forw != null && forw.getRedirect();

		// removeInterceptedPageUrl falls back to "/", so this is never empty and the redirect
		// below replaces the "success" forward.
		String targetURL = InterceptedUrl.removeInterceptedPageUrl(request);

		if( targetURL != null && targetURL.length() != 0 )
		{
			redirect = true;
			forw = new ActionForward(targetURL, redirect);
		}

		if( forw == null )
		{
			log.error("Couldn't find forwarder");
		}
		else
		{
			log.info("Forward to path: <" + forw.getPath() + "> redirect: " + redirect);
		}

		return forw;
	}
}
