/*
 * A Struts action that reads the task_id parameter and forwards to that tracker item's page, or to
 * the "error" forward when the id is missing, non-numeric or not positive.
 * buildForwardToTrackerItem is public and static, so other code can build a redirect to an item's
 * URL with extra parameters added.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.struts.ActionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TrackerItemDetailsAction extends Action {
	private static final Logger log = Logger.getLogger(TrackerItemDetailsAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ActionForward forw = null;
		// " 15 " is trimmed to "15" and gives 15, while a missing or non-numeric value such as
		// "abc" gives -1.
		int task_id = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("task_id")), -1);

		if (task_id <= 0) {
			forw = mapping.findForward("error");
		} else {
			forw = buildForwardToTrackerItem(new TrackerItemDto(Integer.valueOf(task_id)), null);
			// The helper builds a redirect, which is switched here to a server-side forward.
			forw.setRedirect(false);
		}

		log.info("Forward - name: <" + forw.getName() + "> path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());

		return forw;
	}

	public static ActionForward buildForwardToTrackerItem(final TrackerItemDto item, final String params) {
		String url = item.getUrlLink();

		// Blank or whitespace-only params are ignored.
		if (StringUtils.trimToNull(params) != null) {
			url = ActionUtils.appendParam(url, params);
		}

		// The forward has no name; its path is the item URL, and redirect is set to true.
		final ActionForward forw = new ActionForward(url, true);
		return forw;
	}
}
