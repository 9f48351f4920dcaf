/*
 * Struts action that applies the values chosen on the mass-update form to every selected writable
 * item, then redirects. All item updates and the optional removal of associations run inside one
 * iBATIS transaction, and the search index is refreshed once after it commits. A failure returns
 * to the input page with the message. Otherwise, even on cancel, the user goes to the parent of
 * the first edited item if there is one, or to the success forward for the tracker.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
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
	
	private static final Logger	log = Logger.getLogger(MassUpdateTaskAction.class);
	/**
	 * Passed with every item update so items are not indexed one at a time; process indexes once
	 * after the transaction instead.
	 */
	private static final EnumSet<TrackerItemManager.ActionOptions> MASS_UPDATE_OPTIONS = EnumSet.of(TrackerItemManager.ActionOptions.DONT_INDEX);

	private Indexer indexer;
	private TrackerItemDao trackerItemDao;
	private TrackerItemManager trackerItemManager;
	private AssociationDao associationDao;

	/**
	 * The inherited method, responsible for mass update.
	 *
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 *
	 * @return
	 */
	@Override
	public ActionForward doExecute( ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res ) {

		MassUpdateTaskForm frm = (MassUpdateTaskForm)form;
		UserDto user = (UserDto)req.getUserPrincipal();
		ActionForward forw;

		// A cancelled request skips the update but still takes the redirect below.
		if (!this.isCancelled( req )) {
			try {
				this.process( req, user, (MassUpdateTaskForm)form );
			} catch (Throwable ex) {
				ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
				saveErrors(req, errors);
				return mapping.getInputForward();
			}
		}

		// When the first item has no parent, the configured success forward is copied into a new
		// ActionForward with the tracker id appended, keeping name and redirect flag; for example,
		// tracker 12 adds "?tracker_id=12" to its path.
		TrackerItemDto parentTask = this.getParentTaskOfEdited(frm.getTask_id_list());
		if (parentTask != null) {
			forw = new ActionForward();
			forw.setPath(parentTask.getUrlLink());
			forw.setRedirect(true);
		} else {
			forw = mapping.findForward( "success" );
			String path = forw.getPath()+"?tracker_id="+frm.getTracker_id();
			forw = new ActionForward( forw.getName(), path, forw.getRedirect() );
		}
		
		log.info( "Forward - name: "+forw.getName()+" path: <"+forw.getPath()+"> redirect: "+forw.getRedirect() );

		return forw;
	}
	

	/**
	 * @param task_ids the ids of the edited items
	 *
	 * @return the parent item of the first edited item, or null
	 */
	private TrackerItemDto getParentTaskOfEdited( String[] task_ids ) {
		
		// Only the first id is looked up, and a null array, an empty array or a blank first entry
		// yields null; a non-numeric id makes new Integer throw NumberFormatException.
		if (task_ids != null && task_ids.length > 0 && StringUtils.isNotBlank( task_ids[ 0 ] )) {

			TrackerItemDto first = trackerItemDao.checkItem(new IdentifiableDto( new Integer( task_ids[ 0 ] )));
			if (first != null) {
				return first.getParentItem();
			}
		}
		
		return null;
	}

	/**
	 * Applies the selected field values of the form to all selected items within one transaction.
	 *
	 * @param request
	 * @param user
	 * @param form
	 */
	private void process( HttpServletRequest request, UserDto user, MassUpdateTaskForm form ) throws Exception {

		List<TrackerItemDto> trackerItems = form.getSelectedTasks();
		// No selected items means nothing is written and no reindexing happens.
		if (trackerItems == null || trackerItems.isEmpty()) {
			return;
		}
		
		// trimToNull turns blank comment text or format into null; this single ActionData,
		// carrying the comment and the DONT_INDEX option, is shared by every item update.
		final String commentText = StringUtils.trimToNull( form.getComment() );
		final String commentFormat   = StringUtils.trimToNull( form.getCommentFormat() );
		final ActionData massUpdate = new ActionData( commentText, commentFormat, request);
		massUpdate.setData( MASS_UPDATE_OPTIONS );
		final TrackerLayoutDto layout = form.getLayout();

		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		resolver.checkItemChoices(form.getTrackerItem());

		SqlMapClient sqlMap = DataAccessSupport.getInstance().getSqlMapInstance();
		try {

			// If anything throws before commitTransaction, endTransaction in the finally block
			// ends the transaction without a commit, so no item update or association delete is
			// kept.
			sqlMap.startTransaction();

			// Items are only touched when at least one field was marked for update; clearing
			// dependencies below does not depend on that.
			if (!form.getFieldsToUpdate().isEmpty()) {
				for (TrackerItemDto trackerItem : trackerItems) {
					this.processItem(user, form, trackerItem, layout, massUpdate);
				}
			}
			// Boolean.valueOf is true only for the text "true", ignoring case, so the Clear
			// option's value deletes associations while the don't-modify label or value leaves
			// them.
			if (Boolean.TRUE.equals(Boolean.valueOf(form.getClearDependency()))) {
				associationDao.deleteByTrackerItems(trackerItems, true);
			}
			log.debug(trackerItems.size() + " items have been modified");

			sqlMap.commitTransaction();

		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
		
		// Reached only after a successful commit, since any exception above leaves the method
		// before this line.
		indexer.indexArtifacts(TrackerItemDto.class);
	}

	/**
	 * Null or non-writable items are skipped silently. Each marked field's value is read from the
	 * form's template item and written into a clone; a failing setter only logs a warning, so one
	 * bad field does not stop the others.
	 */
	private void processItem( final UserDto user, final MassUpdateTaskForm form, final TrackerItemDto trackerItem, final TrackerLayoutDto layout,
			final ActionData action) throws Exception {
		if (trackerItem != null && trackerItem.isWritable()) {
			final TrackerItemDto	modifiedItem = trackerItem.clone();

			for (Integer fieldId: form.getFieldsToUpdate()) {
				final TrackerLayoutLabelDto	field = layout.getField(fieldId);
				if (field != null) {
					final Object	newValue = field.getValue(form.getTrackerItem());
					try {
						field.setValue(modifiedItem, newValue);
					} catch (Throwable ex) {
						log.warn("Could not set field <" + field + "> of trackerItem <" + trackerItem + "> to " + newValue, ex);
					}
				}
			}
			// Id and tracker are restored from the original after the field copy, so the update
			// targets the same item in the same tracker.
			modifiedItem.setId(trackerItem.getId());
			modifiedItem.setTracker(trackerItem.getTracker());

			// The update runs only when comparing all layout fields finds a difference, so items
			// that already hold the new values are not saved again.
			List<TrackerItemHistoryEntryDto>	modifiedProperties = TrackerItemPropertyComparator.compare(
					layout.getFields(), modifiedItem, trackerItem );
			if (!modifiedProperties.isEmpty()) {
				this.trackerItemManager.update(user, modifiedItem, action);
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
