/*
 * Struts action that shows and then processes the form for creating or updating a tracker item.
 * When the mapping has an "editing" forward, it prepares the page: it checks that the form is
 * writable, applies a licence limit on items created in the last seven days, and saves a submit
 * token. Otherwise it handles the post. A cancel or an invalid token goes back to the referrer,
 * the tracker or the item. A tracker change reloads field references and shows the form again.
 * Anything else goes to submitTask, after which the pressed submit button decides the next page.
 * Each redisplay saves a new token, so the next submit passes the single-use token check.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class AddUpdateTaskAction  extends AutowiringAction {
	private static final Logger log = Logger.getLogger(AddUpdateTaskAction.class);

	private TrackerItemManager trackerItemManager;
	private AssociationDao associationDao;
	private TrackerItemDao trackerItemDao;
	private LicenseCode licenseCode;

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		AddUpdateTaskForm frm = (AddUpdateTaskForm)form;
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		// Whether the mapping defines "editing" decides between preparing the page and processing
		// a submit.
		ActionForward forw = mapping.findForward("editing");
		if (forw != null) {
			if (!frm.isWritable()) {
				ActionMessages errors = new ActionMessages();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("tracker.update.permission.denied", request.getUserPrincipal()));
				saveErrors(request, errors);
				forw = mapping.findForward("permissionDenied");
			} else {
				boolean limitReached = false;
				// Null means the licence sets no weekly limit, and the count is skipped. With a
				// limit of 100 and 100 items created in the last seven days, 100 >= 100 routes to
				// "limitations_reached".
				Number trackerItemsAllowedPerWeek = licenseCode.getNumber("maxNumberOfTrackerItemsPerWeek");
				if (trackerItemsAllowedPerWeek != null) {
					int trackerItemsCreatedThisWeek = getTrackerItemsCreatedThisWeek();
					if (trackerItemsCreatedThisWeek >= trackerItemsAllowedPerWeek.intValue()) {
						globalMessages.warn("error.number.of.issues.limited.by.license", trackerItemsAllowedPerWeek);
						forw = mapping.findForward("limitations_reached");
						limitReached = true;
					}
				}
				if (!limitReached) {
					// The token saved here is checked and reset by isTokenValid(request, true) on
					// submit. A second post of the same page therefore counts as cancelled.
					saveToken(request);
					frm.populateRequest(request);
				}
			}
		} else {
			boolean cancelled = isCancelled(request) || !isTokenValid(request, true);
			// Messages already queued also stop the submit. They take the cancel route, but are
			// only cleared on a real cancel.
			if (cancelled || !globalMessages.isEmpty()) {
				if (cancelled) {
					globalMessages.clear();
					if (request.getParameter("isPopup")!=null) {
						return mapping.findForward("close_popup");
					}
				}
				// If there is a referrerUrl redirect to it
				String path = toLocalPath(StringUtils.trimToNull(frm.getReferrerUrl()));
				// Destinations are tried in order: a local referrer path, then the tracker page
				// for a new item (no task id), then the existing item's page.
				if (path!=null) {
					forw = mapping.findForward("cancel_insert");
					return new ActionForward(forw.getName(), path, forw.getRedirect());
				} else if (frm.getTask_id()==null) {
					TrackerDto tracker = new TrackerDto();
					tracker.setId(frm.getTracker_id());

					forw = mapping.findForward("cancel_insert");
					return new ActionForward(forw.getName(), tracker.getUrlLink(), forw.getRedirect());
				} else {
					return buildForwardToTrackerItem(frm.getTrackerItem(), null);
				}
			}

			frm.populateRequest(request);

			// Switching trackers saves the field references under the old tracker id from
			// "oldtrack_id", clears them, and reloads them for the new tracker. Nothing is stored;
			// the form is shown again with a new token.
			if (frm.isChangingTracker()) {
				try {
					ReferenceHandlerSupport refHandler = frm.getReferenceHandlerSupport();
					TrackerItemDto item = frm.getTrackerItem();
					Integer newTrackerId = frm.getTracker().getId();
					Integer oldTrackerId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("oldtrack_id")));

					refHandler.saveReferencesToTrackerItem(request, oldTrackerId, item, frm.getLayoutList());
					refHandler.getFieldReferenceData().clear();
					refHandler.loadReferencesFromTrackerItem(newTrackerId, item, frm.getLayoutList(), null, true);
				} catch (CodebeamerException ex) {
					//ignore
				}

				saveToken(request);

				return mapping.getInputForward();
			}

			ActionMessages errors = new ActionMessages();
			TrackerItemDto item = null;
			// Throwable is caught so that any failure becomes an error message on the input page.
			// The expected kinds are logged as warnings, all others as errors.
			try {
				item = submitTask(request, frm);
			} catch (Throwable ex) {
				if (ex instanceof IllegalArgumentException
						|| ex instanceof AccessRightsException
						|| ex instanceof ChangeVetoedException) {
					log.warn(ex, ex);
				} else {
					log.error(ex, ex);
				}
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("errors.message",
						ex.getMessage()));
			}
			if (!errors.isEmpty()) {
				saveErrors(request, errors);
				// The earlier token check reset the token, so a new one is needed before the user
				// can submit the redisplayed form again.
				saveToken(request);
				return mapping.getInputForward();
			} else {
				// SUBMIT_AND_NEXT | SUBMIT_AND_PREVIOUS | SUBMIT_AND_NEW | SUBMIT
				if (isSubmit(request)) {
					if (request.getParameter("isPopup")!=null) {
						return mapping.findForward("close_popup");
					}
					String url = toLocalPath(StringUtils.trimToNull(frm.getReferrerUrl()));
					// With no local referrer path, the item is reloaded to get its URL, and the
					// raw referrer is appended after response.encodeURL. If the reload finds
					// nothing, the user's unresolved-issues list is used instead.
					if (url==null) {
						if ((item = trackerItemDao.findById((UserDto)request.getUserPrincipal(), item.getId()))!=null) {
							url = item.getUrlLink();

							if (StringUtils.isNotBlank(frm.getReferrerUrl())) {
								url = url  + "?referrerUrl=" + response.encodeURL(frm.getReferrerUrl());
							}
						} else {
							url = "/browseIssues.spr?onlyAssignedToUser=true&onlyOwnedByUser=true&"
									+ "show=Unresolved&onlyDirectUserItems=true";
						}
					}
					// The second argument makes this a redirect to the URL.
					return new ActionForward(url, true);
				}
				else if (isSubmitAndNext(request) || isSubmitAndPrevious(request)) {
					return gotoNavigationURL(mapping, request, item);
				}
				else if (isSubmitAndNew(request)) {
					// A history entry is written only for an item that has an id. The next page is
					// the tracker's create page, with parent_id added when a subtask was being
					// created.
					if (item!=null&&item.getId()!=null) {
						History.add(request.getUserPrincipal(),
								item.isConfigItem() ? 50 : 9,
								item.getId(), null,
								item.getProject() != null ? item.getProject().getId() : null);
					}
					forw = mapping.findForward("submit_new");

					TrackerDto tracker = new TrackerDto();
					tracker.setId(frm.getTracker_id());

					String path = tracker.getCreateContainedUrlLink();
					if (frm.isCreatingSubTask()) {
						path = path + "?parent_id=" + frm.getParent_id();
					}
					forw = new ActionForward(forw.getName(), path, forw.getRedirect());
				}
			}
		}
		return forw;
	}

	private boolean isSubmit(HttpServletRequest request) {
		return request.getParameter("SUBMIT") != null;
	}

	private static String toLocalPath(String url) {
		if (url != null && url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\")) {
			return url;
		}
		return null;
	}

	private boolean isSubmitAndNext(HttpServletRequest request) {
		return request.getParameter("SUBMIT_AND_NEXT") != null;
	}

	private boolean isSubmitAndPrevious(HttpServletRequest request) {
		return request.getParameter("SUBMIT_AND_PREVIOUS") != null;
	}

	private boolean isSubmitAndNew(HttpServletRequest request) {
		return request.getParameter("SUBMIT_AND_NEW") != null;
	}

	private ActionForward gotoNavigationURL(ActionMapping mapping, HttpServletRequest request, TrackerItemDto item) {
		// GET IT FROM SESSION!!!!
		NavigationList taskNavigationList = (NavigationList)request.getSession().getAttribute("taskNavigationList");
		if (taskNavigationList != null) {
			// The session list is positioned on the saved item before its neighbour is taken. If
			// there is no list or no neighbour, the forward points at the saved item itself.
			taskNavigationList.setCursor(item);
			TrackerItemDto navigationBean = null;
			if (isSubmitAndPrevious(request)) {
				navigationBean = (TrackerItemDto)taskNavigationList.getPrevious();
			} else if (isSubmitAndNext(request)) {
				navigationBean = (TrackerItemDto)taskNavigationList.getNext();
			}
			if (navigationBean != null) {
				item=navigationBean;
			}
		}

		ActionForward forw = buildForwardToTrackerItem(item, taskNavigationList);

		return forw;
	}

	private ActionForward buildForwardToTrackerItem(TrackerItemDto item, NavigationList taskNavigationList) {
		// The forward is built by TrackerItemDetailsAction, and its path is logged at debug level.
		ActionForward forw = TrackerItemDetailsAction.buildForwardToTrackerItem(item, null);

		log.debug("Forward path: <" + forw.getPath() + ">");

		return forw;
	}

	private void logParameters(HttpServletRequest request) {
		// The TreeMap sorts parameter names, so the trace output is alphabetical. Each value of a
		// multi-valued parameter is logged on its own line.
		TreeMap treeMap = new TreeMap();

		Enumeration e = request.getParameterNames();

		while(e.hasMoreElements()) {
			String pn = (String)e.nextElement();
			treeMap.put(pn, pn);
		}

		Iterator it = treeMap.keySet().iterator();

		while(it.hasNext()) {
			String pn = (String)it.next();
			String[] pv = request.getParameterValues(pn);

			for(int i = 0; i < pv.length; ++i) {
				log.debug("Parameter: <" + pn + "> value: <" + pv[i] + ">");
			}
		}
	}

	private TrackerItemDto submitTask(HttpServletRequest request, AddUpdateTaskForm form) throws Exception {
		if (log.isTraceEnabled()) {
			logParameters(request);
		}

		UserDto user = (UserDto)request.getUserPrincipal();

		TrackerItemDto trackerItem = form.getTrackerItem();

		// Uploads are fetched before the try, so the finally block removes them whether the create
		// or update succeeds or throws.
		Map<String, File> uploads = form.getUploadedFiles(user);
		try {
			ActionData actionData = new ActionData(form.getComment(), form.getCommentFormat(), request);
			actionData.setUploads(uploads);

			if (form.isCreatingSubTask()) {
				trackerItem.setParent(trackerItemManager.findById(user, new Integer(form.getParent_id())));
			}

			// A null id means the item is new. It takes the form's tracker unless it already has
			// one with an id.
			if (trackerItem.getId() == null) {
				if (trackerItem.getTracker() == null || trackerItem.getTracker().getId() == null) {
					trackerItem.setTracker(form.getTracker());
				}

				TrackerItemDto parent = trackerItem.getParentItem();
				if(parent != null) {
					try {
						// Any failure while placing the item is swallowed below. The item then
						// stays a child of parent with no ordinal set here.
						Position position = Position.valueOf(form.getPosition());

						// placed beside the given item rather than below it: take the ordinal and the parent from there
						if(position != null && position != Position.Child) {
							// For a position other than Child, the ordinal comes from the DAO and
							// is applied only when present. The item is then re-parented to
							// parent's parent, making it a sibling of the chosen item.
							Integer ordinal = (Integer) trackerItemManager.getTrackerItemDao().getOrdinals(trackerItem.getTracker(), parent, position, Collections.singletonList(trackerItem)).get(trackerItem.getId());
							if(ordinal != null) {
								trackerItem.setOrdinal(ordinal);
							}

							trackerItem.setParent(parent.getParentItem());
						}
					} catch(Throwable ignored) { } //nothing to do
				}

				trackerItemManager.create(user, trackerItem, actionData);
			} else {
				trackerItemManager.update(user, trackerItem, actionData);
			}

			if(StringUtils.isNotBlank(form.getAssociation())) {
				addAssociation(request, form, trackerItem);
			}
			History.add(user, (trackerItem.isConfigItem()) ? 50 : 9, trackerItem.getId(), null, trackerItem.getProject() != null ? trackerItem.getProject().getId() : null);
		}
		finally {
			form.cleanupUploadedFiles(user);
		}

		return trackerItem;
	}

	private void addAssociation(HttpServletRequest request, AddUpdateTaskForm form, TrackerItemDto trackerItem) {
		UserDto user = (UserDto)request.getUserPrincipal();

		String assoc = form.getAssociation();

		// The association string must be two integers joined by "-", for example "12-345". A
		// missing "-" or a non-number throws, and doExecute shows that as an error message.
		String[] parts = assoc.trim().split("-");

		AssociationDto association = new AssociationDto();
		association.setSubmitter(user);
		association.setTypeId(Integer.valueOf(form.getAssociationType()));
		// The source of the association is the saved item, so this needs the id assigned by create
		// or update.
		association.setFrom(new VersionReferenceDto(EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId(), null));
		association.setTo(new NavigationHistoryDto(user, null, null, Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), null));
		association.setDescription(form.getAssociationComment());
		association.setDescriptionFormat(form.getCommentFormat());

		associationDao.create(association);
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	private int getTrackerItemsCreatedThisWeek() {
		// This counts items created after the date from PersistenceUtils.getToday(-7). The call
		// passes no user, project or tracker filter.
		Date since = PersistenceUtils.getToday(-7);
		return trackerItemDao.findCreatedAfterCount(since);
	}
}
