package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl
		implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	protected ArtifactDaoImpl artifactDao;
	protected TrackerDao trackerDao;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	public void checkTableReferencesAfterCopyItem(UserDto user, TrackerItemFieldHandler resolver,
			TrackerItemDto targetItem) {
		TrackerLayoutDto targetLayout = resolver.getBasicLayout(targetItem.getTracker().getId());

		if (targetLayout.getFields() != null && targetLayout.getFields().size() > 0) {
			EntityResolver entityResolver = EntityResolver.getInstance();
			for (TrackerLayoutLabelDto field : targetLayout.getFields()) {
				if (field != null && field.isTable()) {
					List<TrackerLayoutLabelDto> columns = field.getTableColumns();
					if (columns != null && columns.size() > 0) {
						for (TrackerLayoutLabelDto column : columns) {
							if (TrackerItemFieldHandler.fieldIsReference(column)
									&& !TrackerItemFieldHandler.isMemberField(column)) {
								// A reference table column yields one encoded string per row;
								// rowIndex counts those rows from 0 to address the cell.
								List<String> columnValues = (List<String>) column.getValue(targetItem);
								if (columnValues != null && columnValues.size() > 0) {
									int rowIndex = 0;
									for (String columnValue : columnValues) {
										List<TrackerItemReferenceWrapperDto> refValues = new ArrayList<TrackerItemReferenceWrapperDto>();
										List<ReferenceDto<?>> decodedReferences = TrackerItemFieldHandler
												.decodeFieldReferences(column.getId(), columnValue);

										boolean notTrackerItem = false;

										if (decodedReferences != null) {
											for (ReferenceDto<?> decodedReference : decodedReferences) {
												// Only association version references are rebuilt as
												// tracker item wrappers, keeping the referenced
												// item's revision.
												if (decodedReference instanceof AssociationVersionReferenceDto) {
													AssociationVersionReferenceDto assocRef = (AssociationVersionReferenceDto) decodedReference;

													VersionReferenceDto ver = new VersionReferenceDto(
															assocRef.getTypeId(), assocRef.getId(),
															assocRef.getItemVersion());
													entityResolver.resolve(user, ver);
													TrackerItemDto origItem = (TrackerItemDto) ver.getDto();
													TrackerItemReferenceWrapperDto wrapperDto = new TrackerItemReferenceWrapperDto(
															origItem);
													wrapperDto.getReferenceDataDto()
															.setRevision(assocRef.getItemVersion());
													refValues.add(wrapperDto);
												} else {
													notTrackerItem = true;
												}
											}
										}
										// The reference cell is always set, even to an empty list,
										// so stale references from the copy are replaced.
										targetItem.setTableReferenceCell(column.getTableIndex(), rowIndex,
												column.getTableColumnIndex(), refValues);
										// A row holding any reference that is not an association
										// keeps its raw encoded value as the plain table cell.
										if (notTrackerItem) {
											targetItem.setTableCell(column.getTableIndex(), rowIndex,
													column.getTableColumnIndex(), columnValue);
										}
										rowIndex++;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Calculate the target-value for the "source-field"/"source-value".
	 *
	 * @param sourceField   the source field
	 * @param sourceValue   the source value
	 * @param targetItem    the target item
	 * @param targetField   the target field
	 * @param resolver      the tracker item resolver to resolve field references
	 * @param checkMemberFields     whether to check references to fields, roles and members
	 * @return a converted tracker field value
	 */
	@SuppressWarnings("unchecked")
	protected Object convertFieldValue(TrackerLayoutLabelDto sourceField, Object sourceValue, TrackerItemDto targetItem,
			TrackerLayoutLabelDto targetField, TrackerItemFieldHandler resolver, boolean checkMemberFields,
			Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, boolean onlyWithItemAccess) {

		Object targetValue = sourceValue;
		// Table fields themselves are never converted here; their values are handled per column,
		// and a null source value is passed through unchanged.
		if (sourceField != null && !sourceField.isTable() && sourceValue != null && targetField != null
				&& !targetField.isTable()) {
			FilterPredicate<?> targetPredicate = null;

			// resolve targetPredicate from the reference filters of the target field
			Integer referenceType = targetField.getReferenceType();
			if (referenceType != null) {
				FilterHandler<? extends NamedDto> handler = entityReferenceManager.getFilterHandler(referenceType);
				targetPredicate = handler != null ? handler.getPredicate(targetField.getReferenceFilters()) : null;
			}

			// A table column holds one value per row; each row value is decoded if it is still
			// encoded text and then checked against the target field, so the row order and count
			// are kept.
			if (sourceField.isTableColumn() && (sourceValue instanceof Collection)) {
				Collection<?> values = (Collection<?>) sourceValue;
				// An empty column collection is returned as it is, not as a new empty list.
				if (values.size() > 0) {
					List<Object> targetValues = new ArrayList<Object>(values.size());
					for (Object value : values) {
						if (value instanceof String) {
							//-- if the "value" is a String, it should be converted and resolved/reassigned
							value = resolver.decodeFieldValue(sourceField, (String) value);
						}
						targetValues.add(resolver.checkItemFieldValue(targetItem, targetField, targetPredicate, value,
								checkMemberFields, projRoleMembers, onlyWithItemAccess));
					}
					targetValue = targetValues;
				}
			} else {
				targetValue = resolver.checkItemFieldValue(targetItem, targetField, targetPredicate, sourceValue,
						checkMemberFields, projRoleMembers, onlyWithItemAccess);
			}
		}
		// the associations must be create new version on copy
		if (targetValue != null && sourceField != null && sourceField.getId() != null && targetField != null) {
			if (targetValue instanceof Collection) {
				Collection targetValueCollection = (Collection) targetValue;
				Collection newTarget = new ArrayList();
				for (Object currentValue : targetValueCollection) {
					if (currentValue instanceof TrackerItemReferenceWrapperDto) {
						TrackerItemReferenceWrapperDto newAssocRef = new TrackerItemReferenceWrapperDto(
								(TrackerItemReferenceWrapperDto) currentValue);
						// The reference data and the association artifact are copied as well;
						// clearing ids on the shallow copy alone would also clear them on the
						// source item's objects.
						newAssocRef.setReferenceDataDto(
								new TrackerItemReferenceDataDto(newAssocRef.getReferenceDataDto()));
						newAssocRef.getReferenceDataDto().setAssociactionArtifact(
								new ArtifactDto(newAssocRef.getReferenceDataDto().getAssociationArtifact()));
						newAssocRef.getReferenceDataDto().setAssocId(null);
						newAssocRef.getReferenceDataDto().getAssociationArtifact().setId(null);
						newTarget.add(newAssocRef);
					} else {
						newTarget.add(currentValue);
					}
				}
				targetValue = newTarget;
			} else if (targetValue instanceof TrackerItemReferenceWrapperDto) {
				TrackerItemReferenceWrapperDto newAssocRef = new TrackerItemReferenceWrapperDto(
						(TrackerItemReferenceWrapperDto) targetValue);
				newAssocRef.setReferenceDataDto(new TrackerItemReferenceDataDto(newAssocRef.getReferenceDataDto()));
				newAssocRef.getReferenceDataDto().setAssociactionArtifact(
						new ArtifactDto(newAssocRef.getReferenceDataDto().getAssociationArtifact()));
				newAssocRef.getReferenceDataDto().setAssocId(null);
				newAssocRef.getReferenceDataDto().getAssociationArtifact().setId(null);
				targetValue = newAssocRef;
			}
		}
		return targetValue;
	}

	/**
	 * Copy the value of sourceField to targetField.
	 *
	 * @param user
	 *            the current user
	 * @param sourceItem
	 *            the source tracker item
	 * @param sourceLayout
	 *            the layout of the source tracker item
	 * @param sourceField
	 *            the field to copy the value from
	 * @param targetItem
	 *            the target tracker item
	 * @param targetLayout
	 *            the layout of the target tracker item
	 * @param targetField
	 *            the field to copy the value to
	 * @param resolver
	 *            the tracker item resolver to resolve field references
	 * @param projRoleMembers members projectId -> roleId -> referenceDto
	 * @param changes list where the changes should be noted
	 */
	public void copyFieldValue(UserDto user, TrackerItemDto sourceItem, TrackerLayoutDto sourceLayout,
			TrackerLayoutLabelDto sourceField, TrackerItemDto targetItem, TrackerLayoutDto targetLayout,
			TrackerLayoutLabelDto targetField, TrackerItemFieldHandler resolver, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers,
			List<TrackerItemHistoryEntryDto> changes) {
		if (sourceField != null && !sourceField.isTable() && targetField != null && !targetField.isTable()) {
			Object sourceValue = resolver.getItemFieldValue(user, sourceItem, sourceLayout, sourceField);
			if (log.isDebugEnabled()) {
				log.debug("Copying <" + sourceValue + "> from field <" + sourceField + "> to field <" + targetField
						+ ">");
			}
			try {
				// Member and access checks are both on, so values the target item may not hold are
				// dropped or replaced by checkItemFieldValue.
				Object targetValue = convertFieldValue(sourceField, sourceValue, targetItem, targetField, resolver, true, projRoleMembers, true);
				// store targetValue
				resolver.setItemFieldValue(user, targetItem, targetLayout, targetField, targetValue);
				// Reference properties are set after storing, from the value read back from the
				// item, so they apply to what was actually stored.
				setDefaultTrackerFieldReferenceProperties(user, targetItem, targetField, targetLayout, resolver);
				if (changes != null && TrackerItemPropertyComparator.doCompare(targetField)) {
					// Reference comparison is a quick exit only for unchanged identity; real
					// differences are decided by the case-sensitive comparison below.
					if (targetValue != sourceValue) {
						// there is a difference, record it
						if (targetField.isTableColumn() && (targetValue instanceof List)
								&& (sourceValue instanceof List)) {
							// but in case of table it meant record all different cells
							List<?> sourceValues = (List<?>) sourceValue;
							List<?> targetValues = (List<?>) targetValue;

							// Comparing over the longer list treats missing cells as null, so rows
							// added or removed by the copy are also recorded.
							int listLength = Math.max(sourceValues.size(), targetValues.size());

							if (listLength > 0) {
								Object sourceCell;
								Object targetCell;

								int tblIdx = targetField.getTableIndex();
								int colIdx = targetField.getTableColumnIndex();
								for (int i = 0; i < listLength; ++i) {
									sourceCell = (i < sourceValues.size()) ? sourceValues.get(i) : null;
									targetCell = (i < targetValues.size()) ? targetValues.get(i) : null;

									if (DtoComparator.CaseSensitive.compare(targetCell, sourceCell, true) != 0) {
										TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto(
												TrackerLayoutLabelDto.getTableCellId(tblIdx, i, colIdx));
										cell.setTitle(targetField.getLabel());
										cell.setOffset(i + 1);

										changes.add(new TrackerItemHistoryEntryDto(targetItem, targetItem.getVersion(),
												new LinkedLayoutLabelDto(cell, targetField),
												StringUtils.trimToNull(
														TrackerItemPropertyComparator.toString(sourceField, sourceCell)),
												StringUtils.trimToNull(TrackerItemPropertyComparator
														.toString(targetField, targetCell))));
									}
								}
							}
						} else if (DtoComparator.CaseSensitive.compare(targetValue, sourceValue, true) != 0) {
							changes.add(new TrackerItemHistoryEntryDto(targetItem, targetItem.getVersion(), targetField,
									StringUtils.trimToNull(TrackerItemPropertyComparator.toString(sourceField, sourceValue)),
									StringUtils.trimToNull(TrackerItemPropertyComparator.toString(targetField, targetValue))));
						}
					}
				}
			} catch (Throwable ex) {
				log.warn("Copying <" + sourceValue + "> from field <" + sourceField + "> to field <" + targetField
						+ "> failed", ex);
			}
		}
	}

	/**
	 * setup default properties for {@link TrackerItemReferenceWrapperDto} by the tracker field
	 */
	private void setDefaultTrackerFieldReferenceProperties(UserDto user, TrackerItemDto targetItem,
			TrackerLayoutLabelDto targetField, TrackerLayoutDto targetLayout, TrackerItemFieldHandler resolver) {

		// The value is read back from the target item, not taken from the converted value, so this
		// reflects whatever setItemFieldValue stored.
		Object sourceValue = resolver.getItemFieldValue(user, targetItem, targetLayout, targetField);
		if (sourceValue == null) {
			return;
		}

		List<TrackerItemReferenceWrapperDto> references = new ArrayList<>();

		if (sourceValue instanceof TrackerItemReferenceWrapperDto) {
			references.add((TrackerItemReferenceWrapperDto) sourceValue);
		} else if (sourceValue instanceof Collection) {
			Collection<Object> possibleReferences = (Collection<Object>) sourceValue;
			for (Object possibleReference : possibleReferences) {
				if (possibleReference instanceof TrackerItemReferenceWrapperDto) {
					references.add((TrackerItemReferenceWrapperDto) possibleReference);
				}
			}
		}

		if (!references.isEmpty()) {
			for (TrackerItemReferenceWrapperDto reference : references) {
				reference.setupAsFieldMandates(targetField);
			}
		}
	}

	private void checkNotifications(TrackerItemDto targetItem, TrackerItemDto sourceItem,
			Collection<TrackerNotificationDto> notifications, TrackerItemFieldHandler resolver) {
		boolean ownerSubscribed = false;
		for (Iterator<TrackerNotificationDto> it = notifications.iterator(); it.hasNext();) {
			TrackerNotificationDto notif = it.next();
			notif.setTrackerItem(targetItem);
			if (notif.getUser() != null) {
				// A subscription of the source item's submitter is moved to the target item's
				// submitter.
				if (sourceItem != null && IdentifiableDto.equals(sourceItem.getSubmitter(), notif.getUser())) {
					notif.setUser(targetItem.getSubmitter());
					ownerSubscribed = true;
				} else if (!resolver.checkUserItemPermission(notif.getUser(), targetItem,
						TrackerPermission.issue_view_not_own, TrackerPermission.issue_view)) {
					// user don't have permission to subscribe
					it.remove();
				}
			}
		}
		// When copying, the target submitter is always subscribed; a new list is made so the
		// caller's collection is not extended.
		if (sourceItem != null && !ownerSubscribed) {
			// the target item is copied so the owner of it should be notified always
			TrackerNotificationDto notification = new TrackerNotificationDto();
			notification.setTrackerItem(targetItem);
			notification.setUser(targetItem.getSubmitter());
			notification.setNotified(Boolean.TRUE);

			List<TrackerNotificationDto> extended = new ArrayList<>(notifications);
			extended.add(notification);
			notifications = extended;
		}
		// This replaces the target item's notification settings with the checked list.
		trackerDao.setItemNotificationConfig(targetItem, null, notifications);
	}

	/**
	 * Safely copy the attached artifacts of the specified tracker-item.
	 *
	 * @param item                  a tracker-item with attachments
	 * @param returnCopiedAttachments if specified, key = original attachment, value = the copy
	 * @return  map with copied attachment ids, key = original attachment id, value = copy
	 */
	private Map<Integer, ArtifactDto> copyAttachments(TrackerItemDto item,
			Map<ArtifactDto, ArtifactDto> returnCopiedAttachments,
			Predicate<Pair<TrackerItemDto, ArtifactDto>> copyAttachmentsPredicate) {
		// With no attachments the result is an immutable empty map and the item's attachments are
		// left unchanged.
		Map<Integer, ArtifactDto> oldIdToCopy = Collections.emptyMap();
		List<? extends ArtifactDto> attachments = item.getAttachments();
		if (!CollectionUtils.isEmpty(attachments)) {
			if (copyAttachmentsPredicate != null) {
				// The filtered list is a copy, so removing rejected attachments never changes the
				// item's own attachment list.
				attachments = new ArrayList<>(attachments);
				for (Iterator<? extends ArtifactDto> it = attachments.iterator(); it.hasNext();) {
					ArtifactDto art = it.next();
					boolean copy = copyAttachmentsPredicate.apply(Pair.of(item, art));
					if (!copy) {
						it.remove();
					}
				}
			}
			Set<Integer> attachmentIds = PersistenceUtils.grabIdSet(attachments);
			List<ArtifactDto> copiedAttachments = new ArrayList<>(attachments.size());

			oldIdToCopy = new HashMap<>(attachments.size());

			// Sorting by id into a LinkedList copy leaves the caller's list untouched and makes
			// removal cheap; if ids grow with creation time, parents come first and most children
			// copy in the first pass.
			attachments = new LinkedList<>(attachments);
			Collections.sort(attachments, new IdentifiableDto.IdComparator());

			// Attachments are copied in passes because a child can only be copied once its
			// parent's copy exists; each pass removes every entry it handled and keeps the
			// children whose parent is still pending, so a parent and child listed in either order
			// both finish within two passes.
			do {
				for (Iterator<? extends ArtifactDto> it = attachments.iterator(); it.hasNext();) {
					ArtifactDto attachment = it.next();
					// Skip "dummy" attachments
					if (attachment != null && attachment.getId() != null) {
						ArtifactDto copy = attachment;
						if (attachment.isA(15)) {
							ArtifactDto parent = null;
							// A parent outside this item's attachments gives a null parent on the
							// copy; only parents inside attachmentIds make the child wait.
							if (attachment.getParent() != null && attachment.getParent().getId() != null
									&& attachmentIds.contains(attachment.getParent().getId())) {
								// keep it for a later pass until its parent has been copied
								parent = oldIdToCopy.get(attachment.getParent().getId());
								if (parent == null) {
									// The continue skips the it.remove() below, so this attachment
									// stays in the list for the next pass and is retried once its
									// parent has a copy in oldIdToCopy.
									continue;
								}
							}

							copy = attachment.clone();
							copy.setId(null);
							copy.setLastModifiedAt(null);
							copy.setLastModifiedBy(null);
							copy.setComment(null);
							copy.setParent(parent);
							copy.setProject(item.getProject());

							artifactDao.copy(VersionReferenceDto.of(attachment), copy, false);

							if (returnCopiedAttachments != null) {
								returnCopiedAttachments.put(attachment, copy);
							}
						}

						// Attachments that are not isA(15) are not cloned; the same instance goes
						// into the new list and the map.
						copiedAttachments.add(copy);
						oldIdToCopy.put(attachment.getId(), copy);
					}
					// Dummy entries with a null id are dropped here without being copied, so they
					// never reach the result list.
					it.remove();
				}
			} while (attachments.size() > 0);

			item.setAttachments(copiedAttachments);
		}
		return oldIdToCopy;
	}

	/**
	 * Copy attachment permission entries from copied attachments.
	 *
	 * @param item
	 *            the tracker item where attachments come from
	 * @param copy
	 *            the copy of the item
	 * @param copiedAttachments
	 *            a map with copied tracker-item attachments
	 * @param fieldMapping
	 *            a map of field mappings
	 * @param targetProjectRoles
	 *            the possible roles of the target project
	 */
	private void copyAttachmentPermissions(UserDto user, TrackerItemDto item, TrackerItemDto copy,
			Map<Integer, ? extends ArtifactDto> copiedAttachments,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, List<RoleDto> targetProjectRoles) {
		// With no copied attachments nothing is written at all.
		if (copiedAttachments != null && copiedAttachments.size() > 0) {
			Map<Integer, Map<Integer, List<AccessPermissionDto>>> migratedPerms = new HashMap<>(
					copiedAttachments.size());

			AclCache acl = EntityCache.getInstance(user).getAclCache();

			// prefetch
			acl.getObjectAccessPermissions(copiedAttachments.keySet());

			Set<Integer> roleIds = PersistenceUtils.grabRoleIds(targetProjectRoles);

			for (Map.Entry<Integer, ? extends ArtifactDto> attachment : copiedAttachments.entrySet()) {
				List<AccessPermissionDto> permissions = acl.getObjectAccessPermissions(attachment.getKey(),
						item.getId());
				if (permissions != null && permissions.size() > 0) {
					List<AccessPermissionDto> migrated = new ArrayList<>(permissions.size());
					for (AccessPermissionDto permission : permissions) {
						// check and exclude missing role if any
						if (permission.getRoleId() != null) {
							if (roleIds.contains(permission.getRoleId())) {
								migrated.add(permission);
							}
						} else if (permission.getFieldId() != null) {
							// Fields that need no mapping keep the original permission object as
							// it is.
							if (TrackerLayoutLabelDto.notMapableFields.contains(permission.getFieldId())) {
								// no mapping needed, reuse the permission
								migrated.add(permission);
								continue;
							}

							// Field permissions are moved to the mapped target field; a field with
							// no mapping loses its permission.
							TrackerLayoutLabelDto targetField = fieldMapping
									.get(new TrackerLayoutLabelDto(permission.getFieldId().intValue()));
							if (targetField != null) {
								migrated.add(new AccessPermissionDto(null, targetField.getId(), permission.getAccess()));
							}
						}
					}
					// Permissions are keyed by the copied attachment id and the copy item id,
					// replacing the original attachment and item ids.
					migratedPerms.put(attachment.getValue().getId(),
							Collections.<Integer, List<AccessPermissionDto>>singletonMap(copy.getId(), migrated));
				}
			}
			artifactDao.setAccessPermissions(migratedPerms);
		}
	}

	/**
	 * Checks if the specified field is a sensitive field and its content should
	 * not be stored in the database.
	 *
	 * @param field the field to check
	 *
	 * @return {@code true} if this {@code field} contains sensitive data
	 *         and should not be stored, {@code false} otherwise
	 *
	 * @see #clearSensitiveTransientFields(HttpServletRequest, Collection, TrackerItemDto)
	 */
	public static boolean isSensitiveTransientField(TrackerLayoutLabelDto field) {
		// Only user-defined text fields named password or signature, in any letter case, count as
		// sensitive.
		return field != null
				&& field.isUserDefined() && field.isTextField()
				&& (StringUtils.equalsIgnoreCase(field.getName(), "password")
						|| StringUtils.equalsIgnoreCase(field.getName(), "signature"));
	}

	/**
	 * Checks if the specified {@code value} of a sensitive field is "allowed"
	 * and can be stored in the database.
	 *
	 * @param locale the request's locale
	 * @param value the value to check
	 *
	 * @return {@code true} if the {@code value} is allowed to be stored
	 *
	 * @see #clearSensitiveTransientFields(HttpServletRequest, Collection, TrackerItemDto)
	 */
	public boolean isAllowedSensitiveValue(Locale locale, String value) {
		// A null value is allowed; the other allowed values are localized labels, so the check
		// depends on the request locale.
		return value == null
				|| StringUtils.equalsIgnoreCase(value, getText(locale, "button.ok", "OK"))
				|| StringUtils.equalsIgnoreCase(value, getText(locale, "tracker.choice.Unverified.label", "Unverified"))
				|| StringUtils.equalsIgnoreCase(value, getText(locale, "tracker.choice.Verified.label", "Verified"))
				|| StringUtils.equalsIgnoreCase(value, getText(locale, "tracker.choice.Passed.label", "Passed"))
				|| StringUtils.equalsIgnoreCase(value, getText(locale, "tracker.choice.Failed.label", "Failed"));
	}

	/**
	 * Checks if the value the specified field is a sensitive field and its
	 * content should not be stored in the database.
	 *
	 * @param locale the request's locale
	 * @param field the field to check
	 * @param value the current field value to be set
	 *
	 * @return {@code true} if this {@code field} contains sensitive data and
	 *         {@code value} should not be stored, {@code false} otherwise
	 *
	 * @see #clearSensitiveTransientFields(HttpServletRequest, Collection, TrackerItemDto)
	 */
	public boolean isSensitiveTransientFieldValue(Locale locale,
			TrackerLayoutLabelDto field, String value) {
		return isSensitiveTransientField(field) && value != null
				&& !isAllowedSensitiveValue(locale, value);
	}

	/**
	 * Checks if the value the specified field is a sensitive field and its
	 * content should not be stored in the database.
	 *
	 * @param locale the request's locale
	 * @param field the field to check
	 * @param item the item to check
	 *
	 * @return {@code true} if this {@code field} contains sensitive data and
	 *         cannot be stored in the {@code item}, {@code false} otherwise
	 *
	 * @see #clearSensitiveTransientFields(HttpServletRequest, Collection, TrackerItemDto)
	 */
	public boolean isSensitiveTransientFieldValue(Locale locale,
			TrackerItemDto item, TrackerLayoutLabelDto field) {
		// Unlike the overload taking a value, a null field value here counts as allowed through
		// isAllowedSensitiveValue.
		return isSensitiveTransientField(field)
				&& !isAllowedSensitiveValue(locale, (String) field.getValue(item));
	}

	/**
	 * Clear sensitive/transient data. Some data is sensitive by design and should not
	 * be stored (or only encrypted) in the database or we can use them temporarily
	 * and remove them explicitly.
	 *
	 * @param request the request with all the request parameters
	 * @param fields the list of {@link TrackerLayoutLabelDto} that contains
	 *        the sensitive/transient field definitions
	 * @param item the item which may contain sensitive data which should be removed
	 */
	public void clearSensitiveTransientFields(
			HttpServletRequest request, Collection<TrackerLayoutLabelDto> fields,
			TrackerItemDto item) {

		if (item == null || fields == null || fields.size() <= 0) {
			return; // nothing to process
		}

		// Without a request, labels are compared in the US locale.
		Locale locale = request != null ? request.getLocale() : Locale.US;
		for (TrackerLayoutLabelDto field : fields) {
			if (isSensitiveTransientFieldValue(locale, item, field)) {
				try {
					// A required sensitive field is reset to the localized Unverified label so it
					// stays filled; an optional one is set to null.
					field.setValue(item, Boolean.TRUE.equals(field.getRequired()) ? getText(locale,
							"tracker.choice.Unverified.label", "Unverified") : null);
				} catch (Throwable ex) {
					log.warn("Could not clear sensitive/transient field " + field + " of " + item, ex);
				}
			}
		}
	}

	/**
	 * Gets the tracker items of the specified release as a list.
	 *
	 * @param user the current User.
	 * @param releaseId the release id
	 * @param includeChildReleases if {@code true} to include sub releases of the release
	 * @return the list of TrackerItemDto for the given release.
	 */
	public List<TrackerItemDto> findTrackerItemsByRelease(UserDto user, Integer releaseId, boolean includeChildReleases) {
		// Default: no excluded types and all columns.
		return findTrackerItemsByRelease(user, releaseId, includeChildReleases, null, true);
	}

	/**
	 * Gets the tracker items of the specified release as a list.
	 *
	 * @param user
	 *            the current User.
	 *
	 * @param releaseId
	 *            the release id
	 *
	 * @param includeChildReleases
	 *            if {@code true} to include sub releases of the release
	 *
	 * @param excludedTypes
	 *            list of trackerTypeDtos that should be excluded
	 *
	 * @return the list of TrackerItemDto for the given release.
	 */
	public List<TrackerItemDto> findTrackerItemsByRelease(UserDto user, Integer releaseId, boolean includeChildReleases,
			List<TrackerTypeDto> excludedTypes, boolean allColumn) {
		return findTrackerItemsByRelease(user, releaseId, includeChildReleases, excludedTypes, allColumn, true);
	}
}
