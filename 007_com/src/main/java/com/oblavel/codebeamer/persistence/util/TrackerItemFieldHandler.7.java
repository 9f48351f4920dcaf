package com.oblavel.codebeamer.persistence.util;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.Predicate;

public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

    /*
     * Field id of the "Assigned to" field
     */
    public static final Integer ASSIGNED_TO_LABEL_ID = 5;

    /*
     * Field id of the "Supervisor" field
     */
    public static final Integer SUPERVISOR_LABEL_ID = 32;

    /*
     * Field id of the "Category" field
     */
    public static final Integer CATEGORY_LABEL_ID = 13;

    /*
     * Field id of the "Platform" field
     */
    public static final Integer PLATFORM_LABEL_ID = 16;

    /*
     * Field id of the "Resolution" field
     */
    public static final Integer RESOLUTION_LABEL_ID = 15;

    /*
     * Field id of the "Severity" field
     */
    public static final Integer SEVERITY_LABEL_ID = 14;

    /*
     * Field id of the "Release" field
     */
    public static final Integer VERSION_LABEL_ID = 31;


    /*
     * Fixed layout identifier of the "Spent (h)" field
     */
    public static final Integer SPENT_H_LABEL_ID = 11;

    /*
     * Field id of the "Milestones (Optional)" field
     */
    @Deprecated
    public static final Integer MILESTONES_LABEL_ID = 30;

    /*
     * ACL labels are readonly
     */
    public static final Integer ACL_READ_ONLY = 8;

    /*
     *  ================================== User predicate ==================================
     */
    public static final Predicate UserPredicate = new Predicate() {
        @Override
        public boolean evaluate(final Object object) {
            return object instanceof UserDto;
        }
    };

    /*
     *  ================================== Role predicate ==================================
     */
    public static final Predicate RolePredicate = new Predicate() {
        @Override
        public boolean evaluate(final Object object) {
            return object instanceof RoleDto;
        }
    };

    protected EntityCache entityCache;

    /**
     * Registered extensions that may grant additional access to tracker items
     */
    private static final List<Extension> extensions = new ArrayList<Extension>();
    public interface Extension {
        boolean isReadable(TrackerItemDto item, UserDto user);
        boolean isWritable(TrackerItemDto item, UserDto user);
    }

    /*
     * Bulk add item field references into a certain item field.
     */
    public void addItemFieldValues(TrackerItemDto item, Integer fieldId, final List <? extends IdentifiableDto> values) {
        if (fieldId != null && values != null && !values.isEmpty()) {
            for (IdentifiableDto value : values) {
                if (value != null) {
                    if (value instanceof IdentifiableFieldValueDto) {
                        IdentifiableFieldValueDto refValue = (IdentifiableFieldValueDto) value;
                        // A field value is added only if it has a value and does not belong to
                        // another item or another field; a matching value without a field id gets
                        // this field id first.
                        if (refValue.getIntValue() != null && (refValue.getId() == null || refValue.getId().equals(item.getId())) && (refValue.getFieldId() == null || refValue.getFieldId().equals(fieldId))) {
                            refValue.setFieldId(fieldId);
                            addItemFieldValue(item, refValue);
                        }
                    } else if (value.getId() != null) {
                        // Named, referable values go through the named overload; other identified
                        // values are wrapped as plain field references. Values without an id are
                        // skipped.
                        if (value instanceof ReferableDto && value instanceof NamedDto) {
                            addItemFieldValue(item, fieldId, (NamedDto) value);
                        } else {
                            addItemFieldValue(item, new IdentifiableFieldValueDto(item, fieldId, value.getId(), null));
                        }
                    }
                }
            }
        }
    }

    /*
     * Merge mapped choice lists into the base tracker item field references.
     */
    public void mergeItemChoiceLists(TrackerItemDto base, TrackerItemDto item) {
        addItemFieldValues(base, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, item.getAssignedTo());
        addItemFieldValues(base, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, item.getSupervisors());
        addItemFieldValues(base, TrackerItemFieldHandler.MILESTONES_LABEL_ID, item.getMilestones());
        addItemFieldValues(base, TrackerItemFieldHandler.PLATFORM_LABEL_ID, item.getPlatforms());
        addItemFieldValues(base, TrackerItemFieldHandler.CATEGORY_LABEL_ID, item.getCategories());
        addItemFieldValues(base, TrackerItemFieldHandler.RESOLUTION_LABEL_ID, item.getResolutions());
        addItemFieldValues(base, TrackerItemFieldHandler.SEVERITY_LABEL_ID, item.getSeverities());
        addItemFieldValues(base, TrackerItemFieldHandler.VERSION_LABEL_ID, item.getVersions());

        Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
        if (choiceLists != null && !choiceLists.isEmpty()) {
            for (Map.Entry<Integer, List<? extends NamedDto>> entry : choiceLists.entrySet()) {
                Integer index = entry.getKey();
                List<? extends NamedDto> choices = entry.getValue();
                if (index != null && choices != null && !choices.isEmpty()) {
                    // Choice list keys are indexes converted to field ids; -1 means the index has
                    // no choice field, and that list is skipped.
                    int id = TrackerLayoutLabelDto.getChoiceFieldId(index);
                    if (id != -1) {
                        addItemFieldValues(base, id, choices);
                    }
                }
            }
        }
    }

    /*
     * Find if the user is in the selected role
     */
    public boolean isUserInRole(final UserDto user, final TrackerItemDto item, final Integer roleId) {
        if (user != null && user.getId() != null && item != null && roleId != null) {
            Set<Integer> members = getItemStaff(item).get(roleId);
            if (members != null) {
                return members.contains(user.getId());
            } else if (item.getProject() != null) {
                return entityCache.getAclCache().isUserInRole(user, item.getProject().getId(), roleId);
            }
        }
        return false;
    }

    /*
     * Find if the user is in a given list of users, groups or roles
     */
    public boolean isUserInList(final UserDto user, final TrackerItemDto item, final Collection<? extends NamedDto> principals) {
        if (user != null && user.getId() != null && principals != null && principals.size() > 0) {
            // A direct match on the user object comes first; roles and groups in the list are
            // expanded only when an item is given.
            if (principals.contains(user)) {
                return true;
            }
            if (item != null) {
                for (NamedDto principal : principals) {
                    if (principal instanceof RoleDto) {
                        if (isUserInRole(user, item, principal.getId())) {
                            return true;
                        }
                    } else if (principal instanceof ArtifactDto) {
                        if (entityCache.getAclCache().isUserInGroup(user, (ArtifactDto) principal)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /*
     * Find if the group is in a given role
     */
    public boolean isGroupInRole(final ArtifactDto group, final ProjectDto project, final Integer roleId) {
        return entityCache.getAclCache().isGroupInRole(group, (project != null) ? project.getId() : null, roleId);
    }

    /*
     * Find if the group is in a given list of users, groups or roles
     */
    public boolean isGroupInList(final ArtifactDto group, final ProjectDto project, final Collection<? extends NamedDto> principals, final Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
        return entityCache.getAclCache().isGroupInList(group, principals, (project != null) ? project.getId() : null, projRoleMembers);
    }

    /*
     * Find if the principal (user, group or role) is in a given list of users, groups or roles
     */
    public boolean isPrincipalInList(final NamedDto principal, final TrackerItemDto item, final Collection<? extends NamedDto> principals, final Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
        boolean result = false;
        if (principal != null && principal.getId() != null && principals != null && principals.size() > 0) {
            if (UserPredicate.evaluate(principal)) {
                result = TrackerItemFieldHandler.this.isUserInList((UserDto) principal, item, principals);
            } else if (GroupPredicate.evaluate(principal)) {
                result = TrackerItemFieldHandler.this.isGroupInList((ArtifactDto) principal, (item != null) ? item.getProject() : null, principals, projRoleMembers);
            } else if (RolePredicate.evaluate(principal)) {
                result = principals.contains(principal);
            }
        }
        return result;
    }

    /*
     *  ================================== Group predicate ==================================
     */
    public static final Predicate GroupPredicate = new Predicate() {
        @Override
        public boolean evaluate(final Object object) {
            // Groups are artifacts of type 18; other artifacts are not treated as groups.
            return object instanceof ArtifactDto && ((ArtifactDto) object).isA(18);
        }
    };

    /*
     * Find if principals (users,or groups, or roles) are in a given list of users, groups or roles
     */
    public boolean arePrincipalsInList(TrackerItemDto item, final Collection<? extends NamedDto> principals, final Collection<? extends NamedDto> references) {
        // An empty principal or reference collection never matches.
        if (principals != null && principals.size() > 0) {
            if (references != null && references.size() > 0) {
                //  We have to check for the either user, or group, or role is in list ?
                Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>(2);
                // When a principal is a role or a group, the check is also run the other way
                // round, testing each reference against the principals, because a user reference
                // can belong to a role or group being checked. The shared map keeps project role
                // members gathered across both passes.
                boolean reverse = false;
                for (NamedDto principal : principals) {
                    if (isPrincipalInList(principal, item, references, projRoleMembers)) {
                        return true;
                    } else if (principal instanceof RoleDto || (principal instanceof ArtifactDto && ((ArtifactDto) principal).isA(18))) {
                        reverse = true;
                    }
                }
                if (reverse) {
                    for (Object reference : references) {
                        if (reference instanceof NamedDto) {
                            if (isPrincipalInList((NamedDto) reference, item, principals, projRoleMembers)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /*
     * Check if the principals are the submitter of the item
     */
    public boolean isUserSubmitterOfItem(final UserDto user, final TrackerItemDto item) {
        return (user != null && item != null) ? IdentifiableDto.equals(item.getSubmitter(), user) : false;
    }

    /*
     * Check if the user is directly assigned a tracker item
     */
    public boolean isUserAssignedToItem(final UserDto user, final TrackerItemDto item) {
        return (item != null) ? isUserInList(user, item, item.getAssignedTo()) : false;
    }

    /*
     * Check if the user is directly supervise a tracker item
     */
    public boolean isUserSupervisorOfItem(final UserDto user, final TrackerItemDto item) {
        return (item != null) ? isUserInList(user, item, item.getSupervisors()) : false;
    }

    /*
     * Check if the user assigned to or the supervisor of or the submitter of the item directly
     */
    public boolean isUserItem(final UserDto user, final TrackerItemDto item) {
        // Stops at the first relation that matches, so submitter is checked before assignee and
        // supervisor.
        return isUserSubmitterOfItem(user, item) || isUserAssignedToItem(user, item) || isUserSupervisorOfItem(user, item);
    }

    /**
     * Get the current access privileges of a field.
     *
     * @param layout the layout of the tracker item
     * @param field describes the field defined in tracker layout
     * @return the access permissions
     */
    protected AccessPermissionDto getAccess(final UserDto user, final TrackerItemDto item, final TrackerLayoutDto layout, TrackerLayoutLabelDto field) {

        // Starts with no access at all, so a missing field, a missing or deleted project, or no
        // matching permission all return a result granting nothing.
        AccessPermissionDto result = new AccessPermissionDto(null, (field != null) ? field.getId() : null, 0);
        if (field == null || field.getId() == null) {
            return result;
        }

        // Bit 1 is read and bit 2 is write; a mask of 3 allows both, 1 allows read only. Every
        // grant below is ANDed with this mask, so a read-only field can never gain write access.
        int mask = TrackerLayoutLabelDto.isEditableAtAll(field.getId()) ? 3 : 1;
        if (item != null) {
            ProjectDto project = item.getProject();
            if (project == null || project.isDeleted()) {
                return result;
            } else if (Boolean.TRUE.equals(project.isDisabled()) || project.isClosed()) {
                // You can only read items from disabled or closed projects
                mask = 1;
            }
        }

        // Computed values cannot be written: fields with a formula, and aggregated fields without
        // a distribution rule on a saved item that has children, or Spent (h) once accrued time
        // exists.
        if (field.getFormula() != null ||
                (field.getAggregationRuleId() != null && field.getDistributionRuleId() == null &&
                        item != null && item.getId() != null && ((SPENT_H_LABEL_ID.equals(field.getId()) && item.getAccruedMillis() != null) || (item.getChildren() != null && item.getChildren().size() > 0)))) {
            mask = 1;
        }

        // A table column whose table has no column count takes its access from the table field;
        // the identity check keeps the field from being swapped for itself.
        int tableIndex = TrackerLayoutLabelDto.getTableIndex(field.getId());
        if (tableIndex != -1) {
            //  If a table column then get access from the table field!!!
            final TrackerLayoutLabelDto tableField = (layout != null) ? layout.getField(TrackerLayoutLabelDto.getTableId(tableIndex)) : null;
            if (tableField != null && tableField != field && (tableField.getCols() == null || tableField.getCols().intValue() == 0)) {
                field = tableField;
            }
        }

        // Access control 0 means default access, so the mask is granted as is (read, plus write
        // when editable).
        if (field.getAccessCtrl() != null && field.getAccessCtrl().intValue() == 0) {
            //  If default access then everyone can read and write in case of editable field
            result.grant(mask);
        } else if (ACL_READ_ONLY.equals(field.getAccessCtrl())) {
            //  Read-Only fields - no write access for any users
            result.grant(mask & 1);
        } else {
            //  Check by each access permisson item
            Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
            if (perms != null && perms.size() > 0) {
                // check role and user
                for (AccessPermissionDto perm : perms) {
                    // Each permission only counts for the bits the mask allows; a permission is
                    // skipped once its bits are already granted, which avoids repeated role or
                    // field lookups.
                    int access = perm.getAccess() & mask;
                    if (!result.hasAccess(access)) {
                        if (isGranted(user, perm, item, layout)) {
                            result.grant(access);
                        }
                    }
                }
            } else if (perms == null) {
                //  read privilege implied from another fields
                if (field.getId().intValue() == 84) {
                    if (layout != null) {
                        // Field 84 takes its access from field 80 and field 18 from field 11, each
                        // still limited by this field's mask. This recursion ends as long as
                        // fields 80 and 11 do not point back here.
                        AccessPermissionDto perm = getAccess(user, item, layout, layout.getField(80));
                        result.grant(perm.getAccess() & mask);
                    }
                } else if (field.getId().intValue() == 18) {
                    if (layout != null) {
                        AccessPermissionDto perm = getAccess(user, item, layout, layout.getField(11));
                        result.grant(perm.getAccess() & mask);
                    }
                } else if (isImplicitAccessible(field)) {
                    result.grant(3 & mask);
                }
            }
        }
        return result;
    }

    /**
     * Check for access privileges.
     *
     * @param user   represents the logged in user
     * @param item   represents the tracker item
     * @param field  describes the field defined in tracker layout
     * @param access wanted permission
     */
    protected boolean checkAccess(final UserDto user, final TrackerItemDto item, final TrackerLayoutDto layout, TrackerLayoutLabelDto field, final int access) {
        //  Items of deleted projects are not accessible, items of disabled or closed projects are only readable
        if (item != null) {
            ProjectDto project = item.getProject();
            // Items of deleted or missing projects are never accessible. In disabled or closed
            // projects only pure read (access 1) passes; any request above 1 is refused.
            if (project == null || project.isDeleted() || (access > 1 && (Boolean.TRUE.equals(project.isDisabled()) || project.isClosed()))) {
                return false;
            }
        }

        // An access of 0 or less is never granted.
        if (field != null && field.getId() != null && access > 0) {
            //  Read/write bits initialized from the field
            AccessPermissionDto mask = new AccessPermissionDto(null, null, TrackerLayoutLabelDto.isEditableAtAll(field.getId()) ? 3 : 1);

            if (field.getFormula() != null ||
                    (field.getAggregationRuleId() != null && field.getDistributionRuleId() == null &&
                            item != null && item.getId() != null && ((SPENT_H_LABEL_ID.equals(field.getId()) && item.getAccruedMillis() != null) || (item.getChildren() != null && item.getChildren().size() > 0)))) {
                // Removes only the write bit, so read stays possible on computed fields.
                mask.revoke(2);
            }

            // When the requested bits go beyond what the field allows at all, the method falls
            // through to false without checking permissions.
            if (mask.hasAccess(access)) {
                int tableIndex = TrackerLayoutLabelDto.getTableIndex(field.getId());

                if (tableIndex != -1) {
                    //  If a table column then get access from the table field!!!
                    final TrackerLayoutLabelDto tableField = (layout != null) ? layout.getField(TrackerLayoutLabelDto.getTableId(tableIndex)) : null;
                    if (tableField != null && tableField != field && (tableField.getCols() == null || tableField.getCols().intValue() == 0)) {
                        field = tableField;
                    }
                }

                if (field.getAccessCtrl() != null && field.getAccessCtrl().intValue() == 0) {
                    //  If default access then everyone can read and write in case of editable field
                    return true;
                } else if (ACL_READ_ONLY.equals(field.getAccessCtrl())) {
                    //  Read-Only fields - no write access for any users
                    mask.setAccess(1);
                    // The read-only setting lowers the mask to read, so a request that includes
                    // write fails.
                    return mask.hasAccess(access);
                } else {
                    Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
                    if (perms != null && perms.size() > 0) {
                        AccessPermissionDto granted = new AccessPermissionDto();
                        for (AccessPermissionDto perm : perms) {
                            // Grants build up across permissions, so read from one permission and
                            // write from another together satisfy a request of 3; the loop returns
                            // once all requested bits are covered.
                            int delta = perm.getAccess() & mask.getAccess();
                            if (!granted.hasAccess(delta)) {
                                if (isGranted(user, perm, item, layout)) {
                                    granted.grant(delta);
                                    if (granted.hasAccess(access)) {
                                        return true;
                                    }
                                }
                            }
                        }

                    } else if (perms == null) {
                        //  read privilege implied from another fields
                        if (field.getId().intValue() == 84) {
                            if (layout != null) {
                                // Delegates to the public hasAccess, so the related field also
                                // passes through multi-tracker and missing-item handling.
                                return hasAccess(user, item, layout, layout.getField(80), access);
                            }
                        } else if (field.getId().intValue() == 18) {
                            if (layout != null) {
                                return hasAccess(user, item, layout, layout.getField(11), access);
                            }
                        } else if (isImplicitAccessible(field)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if the field is readable and/or writable
     *
     * @param item the tracker item
     * @param access the access
     * @param field describes the field defined in tracker layout
     */
    public boolean hasAccess(TrackerItemDto item, final TrackerLayoutDto layout, final TrackerLayoutLabelDto field, final int access) {
        return hasAccess(getUser(), item, layout, field, access);
    }

    /**
     * Check if the field is readable and/or writable
     *
     * @param user the user
     * @param item the tracker item
     * @param access the access
     * @param field describes the field defined in tracker layout
     */
    public boolean hasAccess(final UserDto user, TrackerItemDto item, final TrackerLayoutDto layout, final TrackerLayoutLabelDto field, final int access) {
        // A field spanning several trackers is checked against the sub-field for the item's own
        // tracker when one exists, using that item's layout.
        if (field instanceof MultiTrackerFieldDto) {
            MultiTrackerFieldDto multi = (MultiTrackerFieldDto) field;
            TrackerLayoutLabelDto source = multi.getTrackerField(item);
            if (source != null) {
                return checkAccess(user, item, getItemLayout(item), source, access);
            }

            Map<Integer, TrackerLayoutLabelDto> trackerFields = multi.getTrackerFields();
            if (trackerFields != null && trackerFields.size() > 0) {
                // Without a matching sub-field, access is granted if any tracker's sub-field
                // allows it; one placeholder item is reused, with only its tracker reset each
                // time. Trackers missing from the cache are skipped.
                TrackerItemDto delegate = new TrackerItemDto();
                for (Map.Entry<Integer, TrackerLayoutLabelDto> trackerField : trackerFields.entrySet()) {
                    TrackerDto tracker = entityCache.getTracker(trackerField.getKey());
                    if (tracker != null) {
                        delegate.setTracker(tracker);
                        if (checkAccess(user, delegate, getTrackerLayout(tracker.getId()), trackerField.getValue(), access)) {
                            return true;
                        }
                    }
                }
                // A multi-tracker field with no sub-fields falls through to the general check
                // below.
                return false;
            }
        } else if (item == null && layout != null && layout.getTracker() != null) {
            // A placeholder item carrying the layout's tracker lets project-state checks run when
            // access is checked without an item.
            item = new TrackerItemDto();
            item.setTracker(entityCache.getTracker(layout.getTracker()));
        }
        return checkAccess(user, item, layout, field, access);
    }

    /**
     * Check if the specified permission is granted for the user
     *
     * @param perm the permission to check
     * @return true if the permission is granted for the user
     */
    public boolean isGranted(final UserDto user, final AccessPermissionDto perm, final TrackerItemDto item, final TrackerLayoutDto layout) {
        boolean granted = false;

        if (perm != null) {
            if (perm.getRoleId() != null) {
                // A role permission is checked first; if it has a role, any field id on it is
                // ignored.
                granted = isUserInRole(user, item, perm.getRoleId());
            } else if (perm.getFieldId() != null) {
                if (item != null && layout != null) {
                    final TrackerLayoutLabelDto memberFld = layout.getField(perm.getFieldId());
                    if (memberFld != null && memberFld.isUserReferenceField()) {
                        // The permission applies to whoever is referenced by the given
                        // user-reference field on this item; if that field is missing or is not a
                        // user reference, nothing is granted.
                        final Object value = memberFld.getValue(item);
                        if (value != null) {
                            Collection<NamedDto> principals = null;
                            if (value instanceof Collection<?>) {
                                final Collection<?> valueCollection = (Collection<?>) value;
                                if (valueCollection.size() > 0) {
                                    principals = new ArrayList<NamedDto>(valueCollection.size());
                                    for (Object currentValue : valueCollection) {
                                        if (currentValue instanceof NamedDto) {
                                            principals.add((NamedDto) currentValue);
                                        } else if (currentValue instanceof String) {
                                            // String entries are decoded per field and may become
                                            // one principal or a collection; undecodable entries
                                            // are dropped.
                                            Object decodedValue = decodeFieldValue(memberFld, (String) currentValue);
                                            if (decodedValue != null) {
                                                if (decodedValue instanceof NamedDto) {
                                                    principals.add((NamedDto) decodedValue);
                                                } else if (decodedValue instanceof Collection<?>) {
                                                    principals.addAll((Collection<? extends NamedDto>) decodedValue);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (value instanceof NamedDto) {
                                principals = Collections.<NamedDto> singletonList((NamedDto) value);
                            }
                            // Principals stays null for an empty collection or an unsupported
                            // value type, and isUserInList then returns false.
                            granted = isUserInList(user, item, principals);
                        }
                    }
                }
            } else {
                // A permission with neither a role nor a field applies to everyone.
                granted = true;
            }
        }

        return granted;
    }

    /**
     * Check if the field is readable or writable by the user
     *
     * @param user the user
     * @param item the tracker item
     * @param access the access
     * @param permissions the access permissions to check
     */
    public boolean hasAccess(UserDto user, final TrackerItemDto item, final TrackerLayoutDto layout, final List<AccessPermissionDto> permissions, final int access) {
        if (permissions != null && permissions.size() > 0 && access > 0) {
            for (AccessPermissionDto permission : permissions) {
                // A permission must cover every requested bit alone; unlike checkAccess, bits from
                // different permissions are not combined.
                if (permission != null && permission.hasAccess(access)) {
                    if (isGranted(user, permission, item, layout)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /*
     * Check if the role has permission to read tracker items
     */
    public boolean isReadable(RoleDto role, final TrackerItemDto item) {
        if (role != null && role.getId() != null && item != null) {
            // Deleted items count as unreadable unless the cache has the IgnoreDeletedFlag option
            // for tracker items.
            if (entityCache.getTracker(item.getTracker()) != null && (!item.isDeleted() || entityCache.hasOption(EntityCache.TRACKER_ITEM_TYPE, EntityCache.Option.IgnoreDeletedFlag))) {
                Set<Integer> allowedRoleIds = entityCache.getAclCache().getRolesWithObjectPermission(item.getTracker(), TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
                return allowedRoleIds != null && allowedRoleIds.contains(role.getId());
            }
        }
        return false;
    }

    /*
     * Check if the group has permission to read tracker items
     */
    public boolean isReadable(final ArtifactDto group, final TrackerItemDto item, final Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
        TrackerDto tracker = null;
        if (group != null && group.getId() != null && item != null && ((tracker = entityCache.getTracker(item.getTracker())) != null) && tracker.getProject() != null) {
            if (!item.isDeleted() || entityCache.hasOption(EntityCache.TRACKER_ITEM_TYPE, EntityCache.Option.IgnoreDeletedFlag)) {
                Set<ReferenceDto<?>> allowedGroups = entityCache.getAclCache().getMembersWithObjectPermission(tracker, new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, null), projRoleMembers, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
                // Compared as references, so the group matches by type and id, not by object
                // identity.
                return allowedGroups != null && allowedGroups.contains(ReferenceDto.of(group));
            }
        }
        return false;
    }

    /*
     * Check if the principals are allowed to read tracker items
     */
    public boolean isReadable(UserDto user, final TrackerItemDto item) {
        // Branch items are readable only when their branch tracker is in the cache as well.
        if (item != null && entityCache.getTracker(item.getTracker()) != null && (!item.isBranchItem() || (item.getBranch() != null && entityCache.getTracker(item.getBranch().getId()) != null))) {
            //  Anonymous user
            if (user == null) {
                // A null user counts as anonymous and is given read access whenever the tracker is
                // found.
                return true;
            } else if (item.isDeleted() && !entityCache.hasOption(EntityCache.TRACKER_ITEM_TYPE, EntityCache.Option.IgnoreDeletedFlag)) {
                // Deleted tracker items are not accessible at all, except when the IgnoreDeletedFlag option is defined,
                // in which case deleted items are processed as normal items
                return false;
            } else {
                final int access = getUserItemAccess(user, item);
                // The "not own" view permission allows reading any item; the plain view permission
                // allows only items the user submitted, is assigned to or supervises, either
                // directly or through a role or group.
                if (TrackerPermission.issue_view_not_own.check(access) || (TrackerPermission.issue_view.check(access) && isUserItem(user, item))) {
                    return true;
                }
                boolean result = false;
                // Registered extensions can only add read access; they are asked after the
                // permission checks fail, and once one grants, the short-circuit skips the rest.
                for (Extension extension : extensions) {
                    result = result || extension.isReadable(item, user);
                }
                return result;
            }
        }
        return false;
    }


    /*
     * Check if the field has access to read
     */
    public boolean isFieldReadable(TrackerItemDto item, final int fieldId) {
        final ReadOnlyLayoutDto layout = getItemLayout(item);
        return layout != null && hasAccess(item, layout, layout.getField(fieldId), 1);
    }

    /*
     * Check if the principals are allowed to read tracker items
     */
    public boolean isReadable(final TrackerItemDto item) {
        return isReadable(entityCache.getUser(), item);
    }

    /*
     * Check if principals are allowed to update tracker item
     */
    public boolean isEditable(final TrackerItemDto item) {
        return isEditable(entityCache.getUser(), item, null);
    }

    /*
     * Check if principals are allowed to update tracker item
     */
    public boolean isEditable(final TrackerItemDto item, final TrackerLayoutDto layout) {
        return isEditable(entityCache.getUser(), item, layout);
    }

    /*
     * Check if the user has permission to edit the item
     */
    public boolean isEditable(final UserDto user, final TrackerItemDto item) {
        return isEditable(user, item, null);
    }

}
