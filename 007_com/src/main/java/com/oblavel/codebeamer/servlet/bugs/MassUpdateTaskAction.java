/*
 * Applies field values and a comment, entered once on a form, to every selected tracker item and
 * then redirects. doExecute calls process unless the form was cancelled. process runs all item
 * updates inside one manager transaction, may delete the items' associations there as well, and
 * then indexes tracker items once, because each update is made with indexing turned off. An error
 * on any item stops the loop and sends the user back to the input page with its message. Otherwise
 * the redirect goes to the parent of the first listed item, or to the tracker.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.struts.AutowiringAction;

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
import org.springframework.transaction.TransactionStatus;

/**
 * Mass update multiple tracker items.
 */
public class MassUpdateTaskAction extends AutowiringAction {
	/** The logger to use. */
	private static final Logger log = Logger.getLogger(MassUpdateTaskAction.class);
	/**
	 * This option is passed with every update so that items are not indexed one at a time; process
	 * indexes all tracker items once after the transaction.
	 */
	private static final EnumSet<TrackerItemManager.ActionOptions> MASS_UPDATE_OPTIONS = EnumSet.of(TrackerItemManager.ActionOptions.DONT_INDEX);

	private Indexer indexer;
	private TrackerItemDao trackerItemDao;
	private TrackerItemManager trackerItemManager;
	private AssociationDao associationDao;

	/**
	 * Update the affected tracker items. Forward to the parent item (if the items  are subtask).
	 * If there is not parent item, forward to the tracker.
	 */
    @Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		final MassUpdateTaskForm frm = (MassUpdateTaskForm) form;
		final UserDto user = (UserDto)request.getUserPrincipal();

		// A cancelled form skips the update but still gets the normal redirect.
		if (!isCancelled(request)) {
			try {
				process(request, user, (MassUpdateTaskForm) form);
			} catch (Throwable ex) {
				ActionMessages errors = new ActionMessages();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("errors.message", ex.getMessage()));
				saveErrors(request, errors);
				return mapping.getInputForward();
			}
		}

		// Only the first id in task_id_list is looked up, and its parent decides the target for
		// all edited items.
		final TrackerItemDto parentTask = getParentTaskOfEdited(frm.getTask_id_list());
		ActionForward forw;
		if (parentTask != null) {
			forw = new ActionForward();
			forw.setPath(parentTask.getUrlLink());
			forw.setRedirect(true);
		} else {
			forw = mapping.findForward("success");
			final TrackerDto tracker = new TrackerDto();
			tracker.setId(frm.getTracker_id());
			final String path = tracker.getUrlLink();
			forw = new ActionForward(forw.getName(), path, forw.getRedirect());
		}
		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		return forw;
	}

	private TrackerItemDto getParentTaskOfEdited(final String[] task_ids) {
		// A null or empty array or a blank first id gives no parent; a non-numeric id makes new
		// Integer throw.
		if (task_ids != null && task_ids.length > 0 && StringUtils.isNotBlank(task_ids[0])) {
			final TrackerItemDto first = trackerItemDao.checkItem(new IdentifiableDto(new Integer(task_ids[0])));
			if (first != null) {
				return first.getParentItem();
			}
		}
		return null;
	}

	/**
	 * Process the tracker items.
	 */
	private void process(final HttpServletRequest request, final UserDto user, final MassUpdateTaskForm form) throws Exception {

		final List<TrackerItemDto> trackerItems = form.getSelectedTasks();

		// With no selected items, nothing is updated and nothing is reindexed.
		if (trackerItems != null && !trackerItems.isEmpty()) {
			final String commentText = StringUtils.trimToNull(form.getComment());
			final String commentFormat = StringUtils.trimToNull(form.getCommentFormat());
			// Blank comment text becomes null, so a whitespace-only comment does not count as new
			// information in the checks below.
			final ActionData massUpdate =  new ActionData<>(commentText, commentFormat, request);
			massUpdate.setData(MASS_UPDATE_OPTIONS);
			request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);

			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			//the user might not be allowed for all choices in this multiple tracker items!
			//so we need to check the values with actual access rules as the values are only pseudo persisted!
			//for disabled values the 'constraint exceptions' might be provided here!
			resolver.checkItemChoices(form.getTrackerItem());

			trackerItemManager.doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					// When no fields are chosen and there is no comment, the item loop is skipped,
					// but clearing dependencies below still runs.
					if (!form.getFieldsToUpdate().isEmpty() || massUpdate.getComment() != null) {
						final TrackerLayoutDto layout = form.getLayout();
						for (final TrackerItemDto trackerItem: trackerItems) {
							try {
								processItem(trackerItem, layout, massUpdate);
							} catch(Throwable ex) {
								// Wraps the failure with the item's text so the user sees which
								// item failed; throwing it leaves the callback and skips the
								// remaining items.
								throw (IllegalArgumentException)new IllegalArgumentException(trackerItem.toString() + ": " +
										ex.getMessage()).initCause(ex);
							}
						}
					}
					if (Boolean.TRUE.equals(Boolean.valueOf(form.getClearDependency()))) {
						associationDao.deleteByItems(user, trackerItems, EntityCache.TRACKER_ITEM_TYPE, true);
					}

					log.debug(trackerItems.size() + " items have been modified");
					return null;
				}

				private void processItem(TrackerItemDto trackerItem,
						final TrackerLayoutDto layout, final ActionData action) throws Exception {
					if (trackerItem != null) {
						// The clone is changed while the original stays as the baseline for the
						// comparison below.
						final TrackerItemDto modifiedItem = trackerItem.clone();

						for (final Integer fieldId : form.getFieldsToUpdate()) {
							final TrackerLayoutLabelDto field = layout.getField(fieldId);
							// Fields missing from the layout or failing the access check for this
							// item are skipped silently, so items may receive different subsets of
							// the values.
							if (field != null && resolver.hasAccess(user, trackerItem, layout, field, 3)) {
								// The value comes from the form's single template item, so every
								// selected item gets the same value.
								final Object newValue = field.getValue(form.getTrackerItem());
								try {
									field.setValue(modifiedItem, newValue);
								} catch(Throwable ex) {
									// A value that cannot be set is only logged, and the item's
									// other fields are still applied.
									log.warn("Could not set field <" + field  + "> of trackerItem <" +
											trackerItem + "> to " + newValue, ex);
								}
							}
						}

						/** @see TrackerItemManager#update(UserDto, TrackerItemDto, ActionData) */
						modifiedItem.setId(trackerItem.getId());
						modifiedItem.setTracker(trackerItem.getTracker());  //for change log stuff
                        // Compares the changed copy with the original over the layout fields; for
                        // example, setting a field to the value the item already has, with no
                        // comment, gives an empty list, so the item is not updated.
                        List<TrackerItemHistoryEntryDto> modifiedProperties = TrackerItemPropertyComparator.compare(layout.getFields(), modifiedItem, trackerItem);
						if (!modifiedProperties.isEmpty() || action.getComment() != null) { //do not change anything if there are no new information
							trackerItemManager.update(user, modifiedItem, action);
						}
					}
				}
			});

			// Runs after the transaction callback returns and covers all updated items at once.
			indexer.indexArtifacts(TrackerItemDto.class);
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
