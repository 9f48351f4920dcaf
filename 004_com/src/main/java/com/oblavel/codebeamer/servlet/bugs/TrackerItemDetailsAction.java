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

/**
 * Finds an Item with a given task_id and forwards to its details page.
 *
 */
public class TrackerItemDetailsAction extends Action
{
	private static final Logger log = Logger.getLogger(TrackerItemDetailsAction.class);

	/*
	* (non-Javadoc)
	*
	* @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
	*      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	*      javax.servlet.http.HttpServletResponse)
	*/
	public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
	{
		ActionForward forw = null;

		// A missing, blank or non-numeric task_id becomes -1 and leads to the error forward.
		int task_id = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("task_id")), -1);
		if (task_id <= 0)
		{
			forw = mapping.findForward("error");
		}
		else {
			forw = buildForwardToTrackerItem(new TrackerItemDto(task_id), null);
			// The item page is reached by a server-side forward here, though the built forward
			// redirects by default.
			forw.setRedirect(false);			// no need to redirect
		}

		log.info("Forward - name: <"+ forw.getName() +"> path: <"+forw.getPath()+"> redirect: "+forw.getRedirect());
		return forw;
	}

	/**
	 * Builds a redirecting ActionForward to the page of an item
	 *
	 * @param item
	 * @param params   queryString parameters e.g.: <code>docId=35&view=MIXED&view=MIXED&from=77</code>
	 *
	 * @return ActionForward
	 */
	public static ActionForward buildForwardToTrackerItem(TrackerItemDto item, String params)
	{
		String url = item.getUrlLink();
		// Parameters that are null or only whitespace are ignored and the bare item link is used.
		if (StringUtils.trimToNull(params) != null)
		{
			url = ActionUtils.appendParam(url, params);
		}

		ActionForward forw = new ActionForward(url, true);
		return forw;
	}
}
