/*
 * Struts action that saves a tracker item from AddUpdateTaskForm and decides where the browser
 * goes next. doExecute branches on the mapping: when an "editing" forward exists it only checks
 * write permission and the license's weekly item limit; otherwise it handles cancel, a tracker
 * change and submission. submitTask applies wiki processing before and after saving, creates or
 * updates the item through TrackerItemManager, then adds uploaded attachments and an optional
 * association and records history. Which submit parameter is present picks the result: the item
 * page, the previous or next item from the session navigation list, or a new blank form.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AddingAnAttachmentFailed;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelperMultipart;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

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
import org.springframework.web.multipart.MultipartFile;

/**
 * Handles adding and updating issues and all kinds of tracker entities.
 */
public class AddUpdateTaskAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(AddUpdateTaskAction.class);

    private TrackerItemManager trackerItemManager;
    private WikiMarkupProcessor wikiMarkupProcessor;
    private TrackerItemAttachmentManager trackerItemAttachmentManager;
    private AssociationDao associationDao;
    private TrackerItemDao trackerItemDao;
    /**
     * Supplies maxNumberOfTrackerItemsPerWeek to doExecute; when that number is absent, no weekly
     * limit is checked.
     */
    private LicenseCode licenseCode;
    private GlobalMessages globalMessages;

    @Override
    public ActionForward doExecute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) {
		
		AddUpdateTaskForm frm = (AddUpdateTaskForm) form;

		// The presence of an "editing" forward in the mapping, not a request parameter, decides
		// between the form-display path and the save path.
		ActionForward forw = mapping.findForward("editing");
		if (forw != null) {
			if (!frm.isWritable()) { // no permissions for an update (no edit
										// permission)
				ActionMessages errors = new ActionMessages();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("tracker.update.permission.denied", request.getUserPrincipal()));
				saveErrors(request, errors);
		        forw = mapping.findForward("permissionDenied");
			} else {
		        Number trackerItemsAllowedPerWeek = licenseCode.getNumber("maxNumberOfTrackerItemsPerWeek");
		        if (trackerItemsAllowedPerWeek != null) {
			    	int trackerItemsCreatedThisWeek= getTrackerItemsCreatedThisWeek();
			    	// Example: with a limit of 100 and 100 items counted in the window, the >=
			    	// check already matches and the user is sent to limitations_reached.
			    	if (trackerItemsCreatedThisWeek >= trackerItemsAllowedPerWeek.intValue()) {
			    		globalMessages.addMessage(1, "error.number.of.issues.limited.by.license", trackerItemsAllowedPerWeek);
			    		forw = mapping.findForward("limitations_reached");
			    	}
		        } else {
					frm.populateRequest(request);
		        }
			}
		} else {
			if (isCancelled(request)) {
                String path = null;
				// A blank task_id means creation of a new item was cancelled, not editing of an
				// existing one.
				String task_id = StringUtils.trimToNull(frm.getTask_id());
				if (task_id == null) { // cancel inserting a task
		            forw = mapping.findForward("cancel_insert");
                    path = StringUtils.trimToNull(frm.getReferrerUrl());
                    // The referrer comes from the form, so it is used only when isLocalUrl accepts
                    // it; otherwise the fallback tracker page is built.
                    if (path != null && !isLocalUrl(request, path)) {
                        path = null;
                    }
                    if (path == null) {
                        // Example: a forward path P and tracker id 5 yield P?tracker_id=5.
                        path = forw.getPath() + "?tracker_id=" + frm.getTracker_id();
                    }
                    return new ActionForward(forw.getName(), path, forw.getRedirect());
				} else { // cancel editing a task
					return buildForwardToTrackerItem(frm.getTrackerItem(), null);
				}
			}
			frm.populateRequest(request);
			if (frm.isChangingTracker()) {
                try {
		            ReferenceHandlerSupport refHandler = frm.getReferenceHandlerSupport();
		            TrackerItemDto item = frm.getTrackerItem();
		            Integer newTrackerId = frm.getTracker().getId();
		            // oldtrack_id names the tracker the form showed before the change; a blank
		            // value becomes null.
		            Integer oldTrackerId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("oldtrack_id")));

                    // Reference values are first saved into the item under the old tracker's
                    // layout, the cached reference data is cleared, and then it is reloaded for
                    // the new tracker, so stale entries from the old tracker do not remain.
                    refHandler.saveReferencesToTrackerItem(request, oldTrackerId, item, frm.getLayoutList());
                    refHandler.getFieldReferenceData().clear();
                    refHandler.loadReferencesFromTrackerItem(newTrackerId, item, frm.getLayoutList(), null);
                } catch (CodebeamerException e) {
                }
		        // A tracker change never saves; it returns to the input page so the form is shown
		        // again for the new tracker.
		        return mapping.getInputForward();
			}

			ActionMessages errors = new ActionMessages();
            TrackerItemDto item = null;
            try {
				// Every Throwable, including runtime errors, becomes a global error message and
				// sends the user back to the input page; access-right failures are logged only at
				// warn level.
				item = submitTask(request, frm);
			} catch (Throwable ex) {
				if (ex instanceof AccessRightsException) {
					log.warn(ex, ex);
				} else {
					log.error(ex, ex);
				}
                errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("errors.message", ex.getMessage()));
			}

            if (!errors.isEmpty()) {
    	        saveErrors(request, errors);
    	        return mapping.getInputForward();
    		}

            // The submit buttons are tested in this order: plain submit, then next or previous,
            // then submit-and-new.
            if (isSubmit(request)) {
                String url = (item.getUrlLink());

                if (StringUtils.isNotBlank(frm.getReferrerUrl())) {
                    // The referrer is carried along as a referrerUrl query parameter after passing
                    // through response.encodeURL.
                    url += "?referrerUrl=" + response.encodeURL(frm.getReferrerUrl());
                }
				return new ActionForward(url, true); // redirect to the new Task
			} else if (isSubmitAndNext(request) || isSubmitAndPrevious(request)) {
				return gotoNavigationURL(mapping, request, item);
			} else if (isSubmitAndNew(request)) { // back to the issue creation form

	            //save the last update tracker item to the history
	    		if (item != null && item.getId() != null) {
	                // The history entry type depends on whether the item is a config item; the
	                // project id is null when the item has no project.
	                History.add(request.getUserPrincipal(), item.isConfigItem() ? 50 : 9, 
	                		item.getId(), item.getProject() != null ? item.getProject().getId() : null);
	            }

				forw = mapping.findForward("submit_new");
				String path = forw.getPath() + "?tracker_id=" + frm.getTracker_id();
				// A sub-task form keeps its parent id, so the next new item is also created under
				// the same parent.
				if (frm.isCreatingSubTask()) {
					path += "&parent_id=" + frm.getParent_id();
				}
				forw = new ActionForward(forw.getName(), path, forw.getRedirect());
				
			}
		}
		// On the save path with no recognised submit parameter, forw is still the null result of
		// the "editing" lookup.
		return forw;
	}

	
    
	private boolean isSubmit(HttpServletRequest request) {
		return request.getParameter("SUBMIT")!=null;
	}

	/**
	 * Checks whether the URL is a relative reference or points to this server.
	 */
	private static boolean isLocalUrl(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			// Without an authority, a URL is accepted only if it also lacks a scheme:
			// "/tracker?x=1" passes, while an opaque URI such as "mailto:x" is rejected.
			if (uri.getRawAuthority() == null) {
				return uri.getScheme() == null;
			}
			String scheme = uri.getScheme();
			// A scheme-relative "//host/p" has a null scheme and goes on to the host check;
			// schemes other than http and https are rejected.
			if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return false;
			}
			String host = uri.getHost();
			// Only the host is compared, ignoring case, against getServerName; the port is not
			// checked. An unparsable URL is rejected below.
			return host != null && host.equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private boolean isSubmitAndNext(HttpServletRequest request) {
		return request.getParameter("SUBMIT_AND_NEXT")!=null;
	}

	private boolean isSubmitAndPrevious(HttpServletRequest request) {
		return request.getParameter("SUBMIT_AND_PREVIOUS")!=null;
	}

	private boolean isSubmitAndNew(HttpServletRequest request) {
		return request.getParameter("SUBMIT_AND_NEW")!=null;
	}

	/**
	 * Goes to the navigation URL set in the session to the previous / next 
	 * Tracker Item. If no more Tracker Item it goes to the Tracker Item Detail.
	 */
	private ActionForward gotoNavigationURL(ActionMapping mapping, HttpServletRequest request, TrackerItemDto item) {
		NavigationList taskNavigationList = (NavigationList)request.getSession().getAttribute("taskNavigationList");
		if (taskNavigationList != null) {
			// The cursor is set to the saved item first, so previous and next are taken relative
			// to it.
			taskNavigationList.setCursor(item);
			TrackerItemDto navigationBean = null;
			if (isSubmitAndPrevious(request)) 
				navigationBean = (TrackerItemDto)taskNavigationList.getPrevious();
			else if (isSubmitAndNext(request)) 
				navigationBean = (TrackerItemDto)taskNavigationList.getNext(); 
			// With no navigation list, or at either end of it, the saved item's own page is shown.
			if (navigationBean != null)
				item = navigationBean;
		}
		ActionForward forw = buildForwardToTrackerItem(item, taskNavigationList); 
		
		return forw;
	}


	/**
	 * Builds a forward to the Tracker Item Detail Page
	 */
	private ActionForward buildForwardToTrackerItem(TrackerItemDto item, NavigationList taskNavigationList) {
		ActionForward forw = TrackerItemDetailsAction.buildForwardToTrackerItem(item, null);
		
		log.debug("Forward path: <" + forw.getPath() + ">");
		return forw;
	}
	
	
	private void logParameters(HttpServletRequest request) {
		// Names go into a TreeMap only so the parameters are logged in sorted order, with each
		// value on its own line.
		TreeMap treeMap = new TreeMap();
		Enumeration e = request.getParameterNames();
		while(e.hasMoreElements()) {
			String pn = (String)e.nextElement();
			treeMap.put(pn, pn);
		}
		Iterator it = treeMap.keySet().iterator();
		while(it.hasNext()) {
			String pn = (String)it.next();
			String pv[] = request.getParameterValues(pn);
			for(int i=0; i<pv.length; i++) {
				log.debug("Parameter: <" + pn + "> value: <" + pv[i] + ">");
			}
		}
	}

	/**
	 * Saves the Tracker Item from the given Form.
	 */
	private TrackerItemDto submitTask(HttpServletRequest request, AddUpdateTaskForm form) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// The parameter dump walks every request parameter, so it is built only when trace logging
		// is on.
		if (log.isTraceEnabled()) {
			logParameters(request);
		}
		UserDto user = (UserDto)request.getUserPrincipal();
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		
		TrackerItemDto trackerItem = form.getTrackerItem();

        // One wiki context is shared by the before-saving and after-saving steps for both the
        // description and the comment.
        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, trackerItem, user);
		
        // Pre-save processing rewrites the description and comment text in place; the after-saving
        // calls below are made only for their effects, and their results are not stored.
        if (wikiMarkupProcessor.isWikiFormat(trackerItem.getDescriptionFormat())) {
        	trackerItem.setDescription(wikiMarkupProcessor.processBeforeSaving(request, trackerItem.getDescription(), wikiContext));
        }

		if (wikiMarkupProcessor.isWikiFormat(form.getCommentFormat())) {
			form.setComment(wikiMarkupProcessor.processBeforeSaving(request, form.getComment(), wikiContext));
		}


        // Built after pre-processing, so ActionData carries the rewritten comment.
        ActionData actionData = new ActionData(form.getComment(), form.getCommentFormat(), request);

        // parent_id is parsed with new Integer, so a non-numeric value throws
        // NumberFormatException, which doExecute reports as an error message.
        if (form.isCreatingSubTask()) {
			// the item was created from a parent.
			trackerItem.setParent(new IdentifiableDto(new Integer(form.getParent_id())));
		}

		// A null id means a new item; the form's tracker is used only when the item has no tracker
		// or no tracker id yet.
		if (trackerItem.getId() == null) {
            // create a new item 
			if (trackerItem.getTracker() == null || trackerItem.getTracker().getId() == null) {
            	trackerItem.setTracker(form.getTracker());
            }
						
			trackerItemManager.create(user, trackerItem, actionData);
		}
		else {
			// update existing item
			trackerItemManager.update(user, trackerItem, actionData);
		}
		
        if (wikiMarkupProcessor.isWikiFormat(trackerItem.getDescriptionFormat())) {
			wikiMarkupProcessor.processAfterSaving(request, trackerItem.getDescription(), wikiContext);
        }

        if (wikiMarkupProcessor.isWikiFormat(form.getCommentFormat())) {
			wikiMarkupProcessor.processAfterSaving(request, form.getComment(), wikiContext);
        }

		
		// add attachment from form
		boolean attachments = !form.getUploadedFiles().isEmpty();
		// Attachments and the association are added only after create or update; the association
		// needs the item's id, and attachment failures are reported as messages without failing
		// the save.
		if (attachments) {
			addAttachments(request, form);
		}
		
		// add association from form
		if (StringUtils.isNotBlank(form.getAssociation())) {
			addAssociation(request, form, trackerItem);
		}

		// save to history
        History.add(user, (trackerItem.isConfigItem() ? 50 : 9), trackerItem.getId(),
        		(trackerItem.getProject() != null ? trackerItem.getProject().getId() : null));
        return trackerItem;
	}
	

	/**
	 * Add task attachments from the request's uploaded files 
     */
	private void addAttachments(HttpServletRequest request, AddUpdateTaskForm form) throws IllegalArgumentException {
		UserDto user = (UserDto)request.getUserPrincipal();
		TrackerItemDto trackerItem = form.getTrackerItem();

		List<TrackerItemAttachmentDto> trackerItemAttachmentDtos = new LinkedList<TrackerItemAttachmentDto>();

		List<BinaryStreamDto> trackerItemAttachmentBlobs = new LinkedList<BinaryStreamDto>();
		
		// Null entries are skipped; each remaining file yields an attachment and a blob at the
		// same position in the two lists, which the manager receives together.
		for (MultipartFile formFile : form.getUploadedFiles()) {

	        if (formFile == null) {
	            continue;
	        }

	        TrackerItemAttachmentDto attachment = new TrackerItemAttachmentDto();
			attachment.setTrackerItem(trackerItem);
			attachment.setSubmitter(user);
			attachment.setDescription("");
			attachment.setDescriptionFormat("W");

			String filename = formFile.getOriginalFilename();
			// The MIME type is looked up from the lower-cased file name through the servlet
			// context; an unknown extension gives null.
			String mimetype = getServlet().getServletContext().getMimeType(filename.toLowerCase());
            attachment.setMimeType(mimetype);
			attachment.setFilename(filename);

	        BinaryStreamDto binaryStream = BinaryStreamDtoHelperMultipart.createFromUpload(formFile);

	        trackerItemAttachmentBlobs.add(binaryStream);

            trackerItemAttachmentDtos.add(attachment);
		}
		
		try {
			// Per-file failures returned by the manager are shown to the user, and any exception
			// becomes a warning message instead of propagating.
			if(!trackerItemAttachmentDtos.isEmpty()){
				List<AddingAnAttachmentFailed> attachmentFailures = trackerItemAttachmentManager.create(user, trackerItemAttachmentDtos, 
						trackerItemAttachmentBlobs, new ActionData(request), false); 
				AddingAnAttachmentFailed.showAddAttachmentFailures(request, attachmentFailures);
			}
		} catch (Exception e) {
			GlobalMessages.getInstance(request).addMessage(2, "errors.message", e.getMessage());
			log.warn("Cannot create attachments.", e);
		}
	}
	
	/**
	 * Adds association between task and nodeId + entityId  
	 */
	private void addAssociation(HttpServletRequest request, AddUpdateTaskForm form, TrackerItemDto trackerItem) {
		UserDto user = (UserDto)request.getUserPrincipal();

	    String assoc = form.getAssociation();
	    // The association value has the form "A-B"; for example, "12-345" passes 12 and 345 as the
	    // last two NavigationHistoryDto arguments. A value without a dash or with non-numeric
	    // parts throws, and doExecute turns that into an error message.
	    String[] parts = assoc.trim().split("-");

	    AssociationDto association = new AssociationDto();
	    association.setSubmitter(user);
	    association.setTypeId(Integer.valueOf(form.getAssociationType()));
	    // The association runs from this tracker item to the target described by the form, with
	    // the form's comment format.
	    association.setFrom(new ReferenceDto(EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId()));
	    association.setTo(new NavigationHistoryDto(user, null, null, Integer.valueOf(parts[0]), Integer.valueOf(parts[1])));
	    association.setDescription(form.getAssociationComment());
	    association.setDescriptionFormat(form.getCommentFormat());

	    associationDao.create(association);
	}
	
	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }
    
    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }
	
    public void setTrackerItemAttachmentManager(TrackerItemAttachmentManager trackerItemAttachmentManager) {
        this.trackerItemAttachmentManager = trackerItemAttachmentManager;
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
	
	public void setGlobalMessages(GlobalMessages globalMessages) {
		this.globalMessages = globalMessages;
	}

	/**
	 * Get number of Tracker Items created this week
	 */
	private int getTrackerItemsCreatedThisWeek() {
	    Date since = PersistenceUtils.getToday(-7);
	    // Counts items created after the date that getToday(-7) returns; this count is compared
	    // with the license limit in doExecute.
	    return trackerItemDao.findCreatedAfterCount(since);
    }
}
