/*
 * Applies one set of field values from a mass-edit form to every selected tracker item inside a
 * single database transaction, then reindexes the items and redirects. doExecute runs process
 * unless the request was cancelled, and process calls processItem once per item. Any failure comes
 * back as a global error on the input page. Whether or not anything was saved, the redirect goes
 * to the parent of the first edited item if it has one, otherwise to the tracker's page.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class MassUpdateTaskAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(MassUpdateTaskAction.class);
	/**
	 * Passed with every per-item update so that items are not indexed one by one; process indexes
	 * tracker items once after the transaction ends.
	 */
	private static final EnumSet<TrackerItemManager.ActionOptions> MASS_UPDATE_OPTIONS = EnumSet.of(TrackerItemManager.ActionOptions.DONT_INDEX);

	/**
	 * These four collaborators are set through the public setters at the end of the class and are
	 * shared by all requests this action serves.
	 */
	private Indexer indexer;
	private TrackerItemDao trackerItemDao;
	private TrackerItemManager trackerItemManager;
	private AssociationDao associationDao;

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		MassUpdateTaskForm frm = (MassUpdateTaskForm) form;
		UserDto user = (UserDto) request.getUserPrincipal();
		if (!isCancelled(request)) {
			try {
				process(request, user, (MassUpdateTaskForm) form);
			} catch (Throwable ex) {
				ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
				saveErrors(request, errors);
				return mapping.getInputForward();
			}
		}

		TrackerItemDto parentTask = getParentTaskOfEdited(frm.getTask_id_list());
		ActionForward forw;
		if (parentTask != null) {
			forw = new ActionForward();
			forw.setPath(parentTask.getUrlLink());
			forw.setRedirect(true);
		} else {
			// The success mapping supplies only the forward name and redirect flag. Its path is
			// replaced by the URL of a TrackerDto that carries just the form's tracker id.
			forw = mapping.findForward("success");
			TrackerDto tracker = new TrackerDto();
			tracker.setId(frm.getTracker_id());
			String path = tracker.getUrlLink();

			forw = new ActionForward(forw.getName(), path, forw.getRedirect());
		}
		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		return forw;
	}

	/**
	 * The method looks up the parent item of the task, that was edited.
	 */
	private TrackerItemDto getParentTaskOfEdited(String[] task_ids) {
		// Only the first id is looked up. A null, empty or blank-first list returns null, which
		// sends doExecute to the tracker forward.
		if (task_ids != null && task_ids.length > 0 && StringUtils.isNotBlank(task_ids[0])) {
			TrackerItemDto first = trackerItemDao.checkItem(new IdentifiableDto(new Integer(task_ids[0])));
			if (first != null) {
				return first.getParentItem();
			}
		}
		return null;
	}

	private void process(HttpServletRequest request, UserDto user, MassUpdateTaskForm form) throws Exception {
		List<TrackerItemDto> trackerItems = form.getSelectedTasks();
		// With no selected items, nothing is opened, written or reindexed.
		if (trackerItems == null || trackerItems.isEmpty()) {
			return;
		}

		String commentText = StringUtils.trimToNull(form.getComment());
		String commentFormat = StringUtils.trimToNull(form.getCommentFormat());
		// A single ActionData carrying the trimmed comment and the DONT_INDEX option is reused for
		// every item, so all updates share the same comment.
		ActionData massUpdate = new ActionData(commentText, commentFormat, request);
		massUpdate.setData(MASS_UPDATE_OPTIONS);

		TrackerLayoutDto layout = form.getLayout();

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		resolver.checkItemChoices(form.getTrackerItem());

		SqlMapClient sqlMap = DataAccessSupport.getInstance().getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			// Items are edited only when at least one field was flagged; clearing dependencies
			// below is decided independently.
			if (!form.getFieldsToUpdate().isEmpty()) {
				for (TrackerItemDto trackerItem : trackerItems) {
					processItem(user, form, trackerItem, layout, massUpdate);
				}
			}

			// Boolean.valueOf is true only for the text "true" (any case), so the don't-modify
			// label or sentinel leaves associations untouched.
			if (Boolean.TRUE.equals(Boolean.valueOf(form.getClearDependency()))) {
				associationDao.deleteByTrackerItems(trackerItems, true);
			}

			log.debug(trackerItems.size() + " items have been modified");
			sqlMap.commitTransaction();
		} finally {
			try {
				// Runs even when an item update throws. In iBATIS, ending an uncommitted
				// transaction discards its work, so one failing item undoes the whole batch.
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				// Logged rather than rethrown, so the exception that aborted the transaction is
				// the one that reaches doExecute.
				log.fatal("iBATIS exception", ex);
			}
		}

		indexer.indexArtifacts(TrackerItemDto.class);
	}

	/**
	 * Works on a clone so the original stays available for the access checks and the final
	 * comparison. Each flagged field the user may edit on this item takes its value from the
	 * form's template item. A field whose set fails is logged and skipped, and the remaining
	 * fields still apply.
	 */
	private void processItem(final UserDto user, final MassUpdateTaskForm form, final TrackerItemDto trackerItem,
			final TrackerLayoutDto layout, ActionData action) throws Exception {
		if (trackerItem != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerItemDto modifiedItem = trackerItem.clone();
			for (Integer fieldId : form.getFieldsToUpdate()) {
				TrackerLayoutLabelDto field = layout.getField(fieldId);
				if (field != null) {
					// Access is judged against the unmodified item, so a value set earlier in this
					// loop cannot change which later fields are allowed.
					if (resolver.hasAccess(user, trackerItem, layout, field, 3)) {
						Object newValue = field.getValue(form.getTrackerItem());

						try {
							field.setValue(modifiedItem, newValue);
						} catch (Throwable ex) {
							log.warn("Could not set field <" + field + "> of trackerItem <" + trackerItem + "> to " + newValue, ex);
						}
					}
				}
			}

			// restore the identity and tracker of the original item
			modifiedItem.setId(trackerItem.getId());
			modifiedItem.setTracker(trackerItem.getTracker());

			// An empty result means every layout field already matched the template values, so no
			// update call is made for this item.
			List<TrackerItemHistoryEntryDto> modifiedProperties = TrackerItemPropertyComparator.compare(layout.getFields(), modifiedItem, trackerItem);
			if (!modifiedProperties.isEmpty()) {
				trackerItemManager.update(user, modifiedItem, action);
			}
		}
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}
}
