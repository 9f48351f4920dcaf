package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ReferencedIssueFieldUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.acl.Acl;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);
	protected TrackerItemDao trackerItemDao;
	protected AssociationDao associationDao;

	public static class TrackerItemEscalationFilter implements Predicate {
		private List<TrackerItemEscalationScheduleDto> keys;
		private List<TrackerItemEscalationScheduleDto> updates = null;

		public TrackerItemEscalationFilter(List<TrackerItemEscalationScheduleDto> keys) {
			this.keys = keys;
		}

		public boolean evaluate(Object object) {
			TrackerItemEscalationScheduleDto escalation = (TrackerItemEscalationScheduleDto)object;

			if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(escalation.getRule().getAnchor())) {
				// we include each level only once: either the first if not happened yet
				// or the subsequent ones!
				for (TrackerItemEscalationScheduleDto existing : this.keys) {
					// A rule anchored after the last escalation may fire repeatedly, so each
					// matching existing entry with the same id and predicate lifts the level to
					// one above it; with keys at levels 0 and 1, the candidate leaves at level 2.
					if (0 == IdentifiableDto.compare(existing, escalation)
							&& 0 == NamedDto.compareNames(existing.getPredicate(), escalation.getPredicate())
							&& existing.getLevel() >= escalation.getLevel()) {
						escalation.setLevel(existing.getLevel()+1);
					}
				}
				return true;
			}

			int index = this.keys.indexOf(escalation);
			if (index >= 0) {
				TrackerItemEscalationScheduleDto existing = this.keys.get(index);
				// An occurrence already in keys is never returned; a later due date only goes to
				// updates so the caller can reschedule the existing entry instead of adding a
				// duplicate.
				if (escalation.getDueAt().after(existing.getDueAt())) {
					if (this.updates == null)
						this.updates = new ArrayList<TrackerItemEscalationScheduleDto>();
					this.updates.add(escalation);
				}
				return false;
			}

			return true;
		}

		public List<TrackerItemEscalationScheduleDto> getUpdates() {
			// Returns an empty list rather than null when no due date was moved later.
			return this.updates != null ? this.updates : Collections.EMPTY_LIST;
		}
	}

	public static class FieldChangeFilter implements Predicate {
		private TrackerItemFieldHandler resolver;
		private TrackerLayoutDto fields;
		private TrackerItemDto item;

		public FieldChangeFilter(TrackerItemFieldHandler resolver, TrackerLayoutDto fields, TrackerItemDto item) {
			this.resolver = resolver;
			this.fields = fields;
			this.item = item;
		}

		@Override
		public boolean evaluate(Object object) {
			TrackerItemHistoryEntryDto change = (TrackerItemHistoryEntryDto) object;
			// Changes without a field id are kept.
			if (change.getField() == null || change.getField().getId() == null)
				return true;

			switch (change.getField().getId()) {
			// these fields are always accepted without an access check
			case 1:
			case 72:
			case 76:
				return true;

			default:
				// Every other field is kept only if the resolver grants access to it on this
				// item's layout.
				return this.resolver.hasAccess(this.item, this.fields, this.fields.getField(change.getField().getId()),
						1);
			}
		}
    }

	public static class TransitionChangeFilter implements Predicate {
		private FieldChangeFilter oldStatus;
		private FieldChangeFilter newStatus;

		public TransitionChangeFilter(FieldChangeFilter oldStatus, FieldChangeFilter newStatus) {
			this.oldStatus = oldStatus;
			this.newStatus = newStatus;
		}

		@Override
		public boolean evaluate(Object object) {
			TrackerItemHistoryEntryDto change = (TrackerItemHistoryEntryDto) object;
			// The old and new value are checked by separate filters; a side that fails is set to
			// null, and the change is dropped only when both sides are null.
			if (!this.oldStatus.evaluate(change)) {
				change.setOldValue(null);
			}
			if (!this.newStatus.evaluate(change)) {
				change.setNewValue(null);
			}
			return change.getOldValue() != null || change.getNewValue() != null;
		}

    }

	public class ReferencedIssueUpdater implements Callable<Void> {

		private TrackerItemDto item;
		private WorkflowTransitionDto transition;
		private ReferencedIssueFieldUpdateDto reference;
		private UpdateTracker tracker;

		public ReferencedIssueUpdater(TrackerItemDto item, WorkflowTransitionDto transition, ReferencedIssueFieldUpdateDto reference, UpdateTracker tracker) {
			this.item = item;
			this.transition = transition;
			this.reference = reference;
			this.tracker = tracker;
		}

		@Override
		public Void call() throws IllegalArgumentException, AccessRightsException, TimeoutException {
			// Nothing is done without field updates or an update tracker, so a null reference or
			// an empty update list returns at once.
			List<TrackerLayoutLabelDto> updates = this.reference != null ? this.reference.getFieldUpdates() : null;
			if (updates != null && updates.size() > 0 && this.tracker != null) {
				UserDto user = this.tracker.getUser();

				SessionCache session = SessionCache.getInstance();
				// Without a session cache the active user is set here, and only then cleared again
				// in the finally block, so a user set by a surrounding session is left untouched.
				if (session == null) {
					Acl.setActiveUser(user);
				}
				try {
					// update all referring issues
					List<TrackerItemDto> targets = TrackerItemManager.this.trackerItemDao.getReferringIssues(user, this.item, this.reference);
					if (targets != null && targets.size() > 0) {
						TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

						ActionData transaction = new ActionData(this.tracker.getRequest());
						transaction.setData(this.tracker);

						for (TrackerItemDto target : targets) {
							// The tracker's visit check stops an item from being updated twice
							// within one cascade, for example when referring issues point back at
							// each other.
							if (this.tracker.visit(target)) {
								TrackerLayoutDto layout = resolver.getItemLayout(target);
								boolean doUpdate = false;

								for (TrackerLayoutLabelDto update: updates) {
									// The dependency pseudo field does not set a value; it creates
									// an association from the target to this item, using the
									// update's default value as the association type id.
									if (TrackerItemFieldHandler.DEPENDENCY_LABEL_ID.equals(update.getId())) {
										try {
											AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>(
													target, this.item);
											association.setTypeId(NumberUtils.createInteger(update.getDefaultValue()));
											association.setSubmitter(user);

											TrackerItemManager.this.associationDao.create(association);
										}
										catch (Throwable ex) {
											log.error("Creating association of type <" + update.getDefaultValue()
													+ "> from " + target + " to " + this.item + "according to reference '"
													+ this.reference + "' during transition " + this.transition + " failed",
													ex);
										}
									} else {
										TrackerLayoutLabelDto field = layout.getMatchingField(update);
										if (field != null) {
											try {
												// The layout field is copied before its default
												// value is replaced, so the shared layout definition
												// is not changed.
												field = new TrackerLayoutLabelDto(field);
												field.setDefaultValue(update.getDefaultValue());

												Object value = getDefaultValue(target, field, resolver);
												// User defined fields take string values, so dates
												// are written in the GMT date time format and other
												// values with toString.
												if (value != null && field.isUserDefined() && !(value instanceof String)) {
													if (value instanceof Date) {
														value = TrackerLayoutLabelDto.getGMTDateTimeFormat()
																.format((Date) value);
													} else {
														value = value.toString();
													}
												}

												// The target is cloned only once, before its first
												// field change, so the object returned by the lookup
												// is not changed and targets without a matching
												// field are never saved.
												if (!doUpdate) {
													target = target.clone();
													doUpdate = true;
												}
												field.setValue(target, value);
											}
											catch (Throwable ex) {
												log.error("Updating field " + field + " of " + target + " to '"
														+ update.getDefaultValue() + "' during transition " + this.transition
														+ " of " + this.item + " according to reference '" + this.reference
														+ "' failed", ex);
											}
										}
									}
								}

								if (doUpdate) {
									try {
										update(user, target, transaction);
									}
									catch (ChangeVetoedException ex) {
										log.info("Updating " + target + " during transition " + this.transition + " of "
												+ this.item + " according to reference '" + this.reference + "' vetoed",
												ex);
									}
									catch (Throwable ex) {
										// In asynchronous mode a failure is logged as a warning
										// and the loop goes on; otherwise the declared exceptions,
										// runtime exceptions and errors are rethrown as they are.
										if (ReferencedIssueFieldUpdateDto.ASYNCHRON.equals(this.reference.getMode())) {
											log.warn("Updating " + target + " during transition " + this.transition
													+ " of " + this.item + " according to reference '" + this.reference
													+ "' failed", ex);
										} else {
											if (ex instanceof IllegalArgumentException) {
												throw (IllegalArgumentException) ex;
											}
											if (ex instanceof AccessRightsException) {
												throw (AccessRightsException) ex;
											}
											if (ex instanceof TimeoutException) {
												throw (TimeoutException) ex;
											}
											if (ex instanceof RuntimeException) {
												throw (RuntimeException) ex;
											}
											if (ex instanceof Error) {
												throw (Error) ex;
											}
										}
										// Checked exceptions not declared by call end up wrapped
										// here, as does any exception in asynchronous mode.
										throw new CodebeamerRuntimeException(ex);
									}
								}
							} else {
								log.info("Won't update " + target + " during transition " + this.transition + " of "
										+ this.item + " according to reference '" + this.reference
										+ "', because already seen before!");
							}
						}
					}
				}
				finally {
					if (session == null) {
						Acl.setActiveUser(null);
					}
				}
			}
			return null;
		}
	}
}
