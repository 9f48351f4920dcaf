/*
 * Struts action that shows and saves the option list of one choice field of a tracker. When the
 * mapping defines an "editing" forward, it loads the field's stored options plus a few blank rows
 * into the form's parallel id, label and visible lists for display. Otherwise it turns those lists
 * back into option DTOs, stores them through TrackerLayoutDao in one call, and then picks a
 * redirect. The two DAOs arrive through the setters and must be set before doExecute runs.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.utils.URLCoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Modify a choice-list of a tracker. Changes will be applied immediately.
 */
public class EditChoiceListAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(EditChoiceListAction.class);

	private TrackerDao trackerDao;
	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * @see org.apache.struts.action.Action#execute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		EditChoiceListForm frm = (EditChoiceListForm)form;

		// The mapping, not a request parameter, selects the mode: an "editing" forward means
		// display, and its absence means save and redirect.
		ActionForward forw = mapping.findForward("editing");
		if (forw != null) {
			//	-------------------------------------------------------------
			//	------------------- Now, populate the Form ------------------
			//	-------------------------------------------------------------

			populateForm(request, frm);
		} else {
			final Integer tracker_id = frm.getTracker_id();
			final Integer label_id = frm.getLabel_id();
			String targetURL = StringUtils.trimToNull(frm.getTargetURL());

			/************** Now, check what has to do --------------------- */
			if (!isCancelled(request)) {
				// A cancelled submit skips saving but still goes through the same redirect choice
				// below.
				exec(request, tracker_id, label_id, frm);
			}
			
			//	-------------------------------------------------------------
			//	--------------------- Return to original page ---------------
			//	-------------------------------------------------------------
			if (request.getParameter("ADD_MORE") != null) {
				forw = mapping.findForward("more");
				String path = forw.getPath() + "?tracker_id=" + tracker_id + "&label_id=" + label_id;
				if (targetURL != null) {
					// The target URL is encoded so it travels as a single query value inside the
					// "more" path.
					path += "&targetURL=" + URLCoder.encode(targetURL);
				}
				forw = new ActionForward( forw.getName(), path, forw.getRedirect() );
			} else if (targetURL != null && isLocalUrl(request, targetURL)) {
				// A target URL is followed only when isLocalUrl accepts it; any other value falls
				// through to the "success" page.
				forw = new ActionForward(targetURL, true); //	forward to the original url with redirect
			} else {
				forw = mapping.findForward("success");
				String forward = forw.getPath() + "?tracker_id=" + tracker_id;
				forw = new ActionForward( forw.getName(), forward, forw.getRedirect() );
			}
		}

		log.info("Forward - name: "+forw.getName()+" path: <"+forw.getPath()+"> redirect: "+forw.getRedirect());
		return forw;
	}


	//	-------------------------------------------------------------
	//	------------------- Private functions  ----------------------
	//	-------------------------------------------------------------

	/**
	 * Check whether the url points into this application (a relative path, or an absolute url of this server)
	 * @param request
	 * @param url
	 */
	private static boolean isLocalUrl(final HttpServletRequest request, final String url) {
		// "//host" is a protocol-relative URL, and a leading backslash may be read as a slash, so
		// each of these can name another server and is rejected.
		if (url.startsWith("//") || url.startsWith("\\") || url.startsWith("/\\")) {
			return false;
		}
		final int colon = url.indexOf(':');
		if (colon < 0) {
			// With no colon there is no scheme, so a relative path such as "list.do?x=1" counts as
			// local.
			return true;
		}
		final int end = StringUtils.indexOfAny(url, "/?#");
		// A '/', '?' or '#' before the first colon puts the colon inside the path or query. For
		// "a?t=10:30", end is 1 and colon is 6, so the URL is relative.
		if (end >= 0 && end < colon) {
			return true;
		}
		try {
			// What remains has a scheme. Only http or https with a host equal, ignoring case, to
			// the request's server name passes, so "mailto:x" fails. An unparsable URL counts as
			// not local.
			final URI uri = new URI(url);
			final String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException ex) {
			return false;
		}
	}

	/**
	 * Populate a choice list in the failure-ActionForm
	 * @param request
	 * @param form
	 */
	private void populateForm(final HttpServletRequest request, final EditChoiceListForm form) {
		final Integer trackerId  = form.getTracker_id();
		final Integer labelId = form.getLabel_id();
		final TrackerDto tracker = trackerDao.findById(trackerId);
		request.setAttribute("tracker", tracker);

		final TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);
		final TrackerLayoutLabelDto field = layout.getField(labelId);
		// A label id missing from the layout still renders, under a made-up name such as
		// "Unknown-12". setName trims the value.
		final String choiceListName = field == null ? "Unknown-"+labelId : field.getLabel();
		form.setName(choiceListName);

		// The DAO result is copied into a new list so blank rows can be appended without changing
		// the returned collection.
		final List<TrackerChoiceOptionDto> options = new ArrayList<TrackerChoiceOptionDto>(trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(trackerId, labelId));
		// Fewer than 10 stored options get 5 blank rows, otherwise 3. For example, 4 options give
		// 9 rows and 12 options give 15.
		final int newEntries = options.size()<10 ? 5 : 3;
		for(int i=0;i<newEntries; ++i) {
			options.add(new TrackerChoiceOptionDto());
		}

		//	-------------------------------------------------------------
		//	--------- now assign data to the FORM ---------------------
		//	-------------------------------------------------------------

		final List<Object> id       = new ArrayList<Object>(options.size());
		final List<String> label    = new ArrayList<String>(options.size());
		final List<Object> visible  = new ArrayList<Object>(options.size());
		// Index i of the id, label and visible lists describes the same row. Blank rows contribute
		// whatever a new DTO returns.
		for(TrackerChoiceOptionDto choice : options ) {
			id.add(choice.getId());
			label.add(choice.getName());
			visible.add(choice.isVisible());
		}

		form.setId(id);
		form.setLabel(label);
		form.setVisible(visible);
		// The list is never empty because blank rows were always appended, so get(0) exists even
		// for a field with no options.
		form.setSelectedId((Integer)id.get(0));
	}

	/**
	 * Stores the choice options of the form as the choices of the field
	 * @param request
	 * @param tracker_id 
	 * @param label_id 
	 * @param form  
	 */
	private void exec(final HttpServletRequest request, final Integer tracker_id, final Integer label_id, final EditChoiceListForm form)
	{
		// These DTOs carry only ids, just enough to identify the target field for the DAO.
		final TrackerDto tracker = new TrackerDto();
		tracker.setId(tracker_id);
		
		final TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
		field.setTracker(tracker);
		field.setId(label_id);

		final Set<String> seenLabels = new HashSet<String>(form.getId().size());
		final List<TrackerChoiceOptionDto> optionValues = new ArrayList<TrackerChoiceOptionDto>(form.getId().size());
		for (int i = 0, len = form.getId().size(); i < len; ++i)
		{
			final Object id = form.getId().get(i);
			// A blank label becomes null and drops the whole row, which is how unused blank rows
			// are ignored.
			final String lbl		 = StringUtils.trimToNull(form.getLabel().get(i));
			// A row is visible only if the visible list has a non-null entry at its index. The
			// form's reset clears this list before binding, so an unchecked box leaves no entry.
			Boolean visible   = form.getVisible().size() > i && form.getVisible().get(i) != null;

			final String lblUpper = lbl != null ? lbl.toUpperCase() : null;
			// Labels are compared case-insensitively and the first occurrence wins, so "Open"
			// followed by "OPEN" keeps only "Open".
			if(lblUpper != null && !seenLabels.contains(lblUpper)) { //	avoid the same labels (the label must be unique)
				seenLabels.add(lblUpper);

				final TrackerChoiceOptionDto opt = new TrackerChoiceOptionDto();
				try {
					// A blank, null or non-numeric id makes this throw. The option is then kept
					// without an id and forced visible.
					opt.setId(Integer.valueOf(StringUtils.trimToNull(id.toString())));
				}
				catch ( Throwable ex ) {
					//	id is null, this means that the entry is new (don't care visibility settings)
					visible = Boolean.TRUE;
				}
				opt.setTracker(tracker);
				opt.setLabelId(label_id);
				opt.setName(lbl);
				// The offset is the row index in the form, not the position among kept options. If
				// row 1 is dropped, the kept rows 0 and 2 get offsets 0 and 2.
				opt.setOffset(i);
				opt.setVisible(visible);
				optionValues.add(opt);
			}

		}
		
		// The complete list of kept options goes to the DAO in one call, together with the current
		// user.
		trackerLayoutDao.setTrackerFieldChoices(ControllerUtils.getCurrentUser(request), field, optionValues);
	}
	
	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}
}
