package com.oblavel.codebeamer.servlet.bugs.copymove;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.TrackerSelection;
import com.oblavel.codebeamer.datatransfer.Transferable;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.servlet.bugs.PasteAssignFieldsForm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Keeps state from the last doCopyMove call (mappingProblems, assignForm), so one instance serves
 * one paste request; the DAO and manager singletons are shared.
 */
public class CopyMoveSupport {
	private static final Logger	logger			= Logger.getLogger(CopyMoveSupport.class);

	private static final TrackerDao	trackerDao	    = TrackerDaoImpl.getInstance();
	private static final TrackerManager	trackerManager	= TrackerManager.getInstance();
	private static final TrackerItemDao	trackerItemDao	= TrackerItemDaoImpl.getInstance();
	private static final TrackerItemManager	trackerItemManager	= TrackerItemManager.getInstance();

	private boolean mappingProblems			= false;
	private PasteAssignFieldsForm assignForm = null;
	private boolean moveToSameTracker = false;

	/**
	 * @param request - the HTTP request
	 * @param target_tracker_id - the destination Tracker id
	 * @param target_task_id - the destination top-level Task id  (null == current)
	 * @param assignFieldsForm - a previously submitted form (if any)
	 * @return true if command successfully completed
	 * @throws AccessRightsException
	 * @throws IncompatibleTargetTrackerException
	 * @throws MoveToDescendantException
	 */
	public boolean doPasteFromClipboard(final HttpServletRequest request, final Integer target_tracker_id, final Integer target_task_id, final PasteAssignFieldsForm assignFieldsForm) throws IncompatibleTargetTrackerException, AccessRightsException, MoveToDescendantException, ChangeVetoedException, TimeoutException {
		boolean executed = false;

		logger.debug("Pasting to tracker:" + target_tracker_id + ", task:" + target_task_id);

		// The clipboard is kept in the HTTP session, so the selection lasts across requests until
		// it is cleared.
		Clipboard clipboard = Clipboard.getInstance(request.getSession());
		Transferable tsf = clipboard.getContents();
		boolean isCut = clipboard.isCut();

		//Check if transferable is not null and of type TrackerSelection 
		if (tsf != null && tsf instanceof TrackerSelection) {
			TrackerSelection trackerSelection = (TrackerSelection) tsf;
			int source_tracker_id = trackerSelection.getTracker_id();
			final String[] task_list = trackerSelection.getItems();

			try {
				executed = doCopyMove(request, isCut, task_list, source_tracker_id, target_tracker_id, target_task_id, assignFieldsForm);

				// Only a finished cut clears the clipboard. A copy keeps its contents, so the same
				// selection can be pasted again.
				if (executed && isCut) {
					clipboard.clear();
					clipboard.setCut(false);
				}
			} catch (Throwable ex) {
				//In case of an exception clear the clipboard if there is a "MOVE" operation pending
				if (isCut) {
					// A failed move also clears the clipboard, so the same cut is not pasted a
					// second time.
					clipboard.clear();
					clipboard.setCut(false);
				}
				// Only these types are rethrown. Any other throwable ends here, and the method
				// returns false.
				if(ex instanceof IncompatibleTargetTrackerException) {
					throw (IncompatibleTargetTrackerException)ex;
				} else if(ex instanceof AccessRightsException) {
					throw (AccessRightsException)ex;
				} else if(ex instanceof MoveToDescendantException) {
					throw (MoveToDescendantException)ex;
				} else if (ex instanceof ChangeVetoedException) {
					throw (ChangeVetoedException)ex;
				} else if (ex instanceof TimeoutException) {
					throw (TimeoutException)ex;
				} else {
					logger.error("Paste to tracker:" + target_tracker_id + ", task:" + target_task_id + " failed", ex);
				}
			}

			// This flag is checked whether or not the paste ran.
			if (moveToSameTracker) {
				GlobalMessages.getInstance(request).addMessage(0, "tracker.copymove.info.move.to.same.tracker");
			}
		}

		return executed;
	}
	
	/**
	 * @param request - the HTTP request
	 * @param move - true == move, false == copy
	 * @param task_list - task ids to transfer
	 * @param source_tracker_id - the source tracker id
	 * @param target_tracker_id - the destination Tracker id
	 * @param target_task_id - the destination top-level Task id  (null == current)
	 * @param assignFieldsForm - a previously submitted form (if any)
	 * @return true if command successfully completed
	 * @throws AccessRightsException
	 * @throws IncompatibleTargetTrackerException
	 * @throws MoveToDescendantException
	 */
	public boolean doCopyMove(final HttpServletRequest request, final boolean move, final String[] task_list, final int source_tracker_id, final Integer target_tracker_id, final Integer target_task_id, final PasteAssignFieldsForm assignFieldsForm) throws IncompatibleTargetTrackerException, AccessRightsException, MoveToDescendantException, TimeoutException, ChangeVetoedException {
		boolean executed = false;
		
		// An empty or null list returns false and leaves mappingProblems and assignForm unchanged.
		if(task_list == null || task_list.length == 0) {
			logger.debug("Empty copy list, nothing to do");
			return false;
		}

		UserDto user = (UserDto) request.getUserPrincipal();
		
		//Check if submitted form was specified,
		//If not build a fresh one and check if a form was needed
		PasteAssignFieldsForm doAssignFieldsForm = assignFieldsForm;

		// A submitted form means the user already mapped the fields. The transfer then runs even
		// if the form is not fully assignable, and the compatibility check is skipped.
		boolean force = false;
		if (doAssignFieldsForm != null) {
			force = true;
		} else {
			// Runs only on the first pass, before any form exists. It throws instead of returning
			// false.
			validateTargetTrackerCompatible(user, task_list, target_tracker_id);
			doAssignFieldsForm = PasteAssignFieldsForm.createAssignFieldsForm(user, target_tracker_id, source_tracker_id, target_task_id);
		}

		// If createAssignFieldsForm returns null, nothing is transferred and no mapping problem is
		// flagged.
		if(doAssignFieldsForm != null) {
			if (force || doAssignFieldsForm.isFieldsAssignable()) {
				//transfer the task(s) with data mapping
				doTransfer(request, user, move, task_list, target_tracker_id, target_task_id, doAssignFieldsForm);

				executed = true;
			} else {
				logger.info("Copy from tracker#" + source_tracker_id + " to " + target_tracker_id
						+ " needs manual mapping!");
				// The caller reads isMappingProblems() and getAssignForm(), shows the form to the
				// user, then calls again with the completed form as assignFieldsForm.
				mappingProblems = true;
				assignForm = doAssignFieldsForm;
			}
		}

		return executed;
	}

	public boolean isMappingProblems() {
		return mappingProblems;
	}

	public PasteAssignFieldsForm getAssignForm() {
		return assignForm;
	}

	/**
	 * Throws AccessRightsException if the user cannot see the target tracker. Throws
	 * IncompatibleTargetTrackerException if any item's tracker type does not match the target's
	 * category flag.
	 */
	public static void validateTargetTrackerCompatible(final UserDto user, final String[] task_list, final Integer target_tracker_id) throws IncompatibleTargetTrackerException, AccessRightsException {
		//validate target Tracker 
		//In case of a CMDB if an item is a category it can be transferred
		//only into a CMDB category and if its not a category only into a non-cmdb category
		TrackerDto targetTracker = trackerDao.findById(user, target_tracker_id);
		// A null result from findById is read as "no access"; the same exception covers a tracker
		// id that does not exist.
		if(targetTracker == null) {
			throw new AccessRightsException("User '"+user.getName()+"' has no access to Tracker id="+target_tracker_id);
		}

		// Items are loaded with a null user, so this check covers every listed id. Ids that load
		// nothing are not checked.
		List<TrackerItemDto> items = trackerItemDao.findById(null, Arrays.asList(task_list));
		if(items != null && !items.isEmpty()) {
			// Category items may go only to a category tracker, and non-category items only to a
			// non-category tracker.
			boolean cmdb = targetTracker.isCategory();
			for (TrackerItemDto item : items) {
				if(!TrackerTypeDto.isA(item.getTracker().getType(), cmdb)) {
					throw new IncompatibleTargetTrackerException(item.toString()+" cannot be copied/moved to "+targetTracker.getTrackerTypeName()+" "+targetTracker);
				}
			}
		}
	}

	/**
	 * Transfer from an existing Tracker to another one
	 * @param user -the actual user
	 * @param assignFieldsForm - the target Tracker form
	 * @return the map of the source items to the copied/moved items
	 * @throws IncompatibleTargetTrackerException
	 * @throws MoveToDescendantException 
	 * @throws AccessRightsException 
	 */
	public static Map<TrackerItemDto, TrackerItemDto> doTransfer(final HttpServletRequest request, final UserDto user, final boolean move, final String[] task_list, final Integer target_tracker_id, final Integer target_task_id, final PasteAssignFieldsForm assignFieldsForm) throws IncompatibleTargetTrackerException, AccessRightsException, MoveToDescendantException, TimeoutException, ChangeVetoedException {
		
		Map<TrackerItemDto, TrackerItemDto> result = Collections.emptyMap();
		
		//copy/move the new task(s) with data mapping
		Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = Collections.emptyMap();
		// When source and target trackers are the same, fieldMapping stays empty.
		if(IdentifiableDto.compareInteger(assignFieldsForm.getSourceTrackerId(), assignFieldsForm.getTargetTrackerId()) != 0) {
			TrackerLayoutDto sourceTrackerlayout = trackerManager.getBasicLayout(assignFieldsForm.getSourceTrackerId());
			TrackerLayoutDto targetTrackerlayout = trackerManager.getBasicLayout(assignFieldsForm.getTargetTrackerId());

			// The form's mapping is keyed by target field id. Its value names the source field in
			// the source layout.
			fieldMapping = new HashMap<TrackerLayoutLabelDto,TrackerLayoutLabelDto>(assignFieldsForm.getFieldMapping().size());
			for (Map.Entry<Integer, String> mapping : assignFieldsForm.getFieldMapping().entrySet()) {
				if(mapping.getKey() == null) {
					continue;
				}

				// these system fields are never mapped
				if(mapping.getKey().intValue() == 1 || mapping.getKey().intValue() == 76 || mapping.getKey().intValue() == 79 || mapping.getKey().intValue() == 77) {
					continue;
				}

				TrackerLayoutLabelDto targetField = targetTrackerlayout.getField(mapping.getKey());
				// A pair is dropped when either field is missing from its layout, so that field is
				// not carried over.
				if(targetField != null) {
					TrackerLayoutLabelDto sourceField = sourceTrackerlayout.getField(mapping.getValue());  					
					if(sourceField != null) {
						fieldMapping.put(sourceField, targetField);
					}
				}
			}
		}

		// create target destination item 		
		TrackerItemDto destination = new TrackerItemDto();
		// target_task_id may be null, which places the items directly in the target tracker.
		destination.setId(target_task_id);
		destination.setTracker(new TrackerDto(target_tracker_id, null));

		if (move) {
			// Both branches get the same destination and mapping; only the manager call differs.
			result = trackerItemManager.move(user, Arrays.asList(task_list), destination, fieldMapping, new ActionData(request));
		} else {
			result = trackerItemManager.copy(user, Arrays.asList(task_list), destination, fieldMapping, new ActionData(request));
		}

		return result;
	} 
}
