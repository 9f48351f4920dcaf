package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;

/**
 * Reads and writes tracker settings through one streaming JSON parser and one generator. The next*
 * methods advance one token before reading, while the read* methods expect the parser to already
 * sit on the opening token. Either way, a value of the wrong kind is consumed with skipChildren,
 * so the stream stays aligned for the caller.
 */
public class JsonImportExport extends ImporterSupport implements Closeable {

    private JsonParser source;
    private JsonGenerator target;

    /**
     * @return the next Tracker Item Escalation Rule or null
     */
    public TrackerItemEscalationRuleDto nextEscalationRule(final TrackerDto tracker, final TrackerViewDto items) throws IOException {
        TrackerItemEscalationRuleDto rule = null;
        if (source.nextToken() == JsonToken.START_OBJECT) {
            rule = readEscalationRule(tracker, items);
        } else {
            // Any token other than an object start is skipped along with its children, and null is
            // returned.
            source.skipChildren();
        }
        return rule;
    }

    /**
     * @return the current Tracker Item Escalation Rule or null
     */
    public TrackerItemEscalationRuleDto readEscalationRule(final TrackerDto tracker, final TrackerViewDto items)
            throws IOException {
        TrackerItemEscalationRuleDto rule = null;
        if (source.getCurrentToken() == JsonToken.START_OBJECT) {
            // A rule starts at level 0 and keeps that level unless a level key is present.
            rule = new TrackerItemEscalationRuleDto(tracker, items, 0);

            String fieldname;
            // Reads key by key until the matching object end. Unknown keys are passed to skipNext
            // so their values are consumed.
            while (source.nextToken() != JsonToken.END_OBJECT) {
                fieldname = source.getCurrentName();

                if ("level".equals(fieldname)) {
                    // nextIntValue(0) yields 0 when the next token is not an integer.
                    rule.setLevel(source.nextIntValue(0));
                } else if ("offset".equals(fieldname)) {
                    rule.setOffset(StringUtils.trimToNull(source.nextTextValue()));
                } else if ("unit".equals(fieldname)) {
                    rule.setUnit(source.nextIntValue(0));
                } else if ("anchor".equals(fieldname)) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not an
                    // Anchor constant, which aborts the whole read.
                    rule.setAnchor(TrackerItemEscalationRuleDto.Anchor.valueOf(source.nextTextValue()));
                } else if ("field".equals(fieldname)) {
                    rule.setFieldId(source.nextIntValue(0));
                } else if ("status".equals(fieldname)) {
                    rule.setStatusId(source.nextIntValue(0));
                } else if ("listeners".equals(fieldname)) {
                    // Only an array is read as listeners. Any other value is skipped, and the rule
                    // keeps its default listeners.
                    if (source.nextToken() == JsonToken.START_ARRAY) {
                        final List<IdentifiableDto> listeners = new ArrayList<>();
                        while (source.nextToken() != JsonToken.END_ARRAY) {
                            // Array entries that are not objects are skipped.
                            if (source.getCurrentToken() == JsonToken.START_OBJECT) {
                                IdentifiableDto listener = null;
                                ReferenceDto<?> reference = null;
                                while (source.nextToken() != JsonToken.END_OBJECT) {
                                    fieldname = source.getCurrentName();
                                    if ("user".equals(fieldname)) {
                                        reference = new ReferenceDto<>(EntityCache.USER_TYPE, source.nextIntValue(0));
                                    } else if ("role".equals(fieldname)) {
                                        reference = new ReferenceDto<>(EntityCache.ROLE_TYPE, source.nextIntValue(0));
                                    } else if ("field".equals(fieldname)) {
                                        listener = new TrackerLayoutLabelDto(source.nextIntValue(0));
                                    } else if ("name".equals(fieldname)) {
                                        reference.setName(StringUtils.trimToNull(source.nextTextValue()));
                                    } else {
                                        skipNext(fieldname);
                                    }
                                }
                                // A field listener wins over a user or role reference whatever the
                                // key order inside the object. The reference is resolved against
                                // the tracker's project only when no field was given, and
                                // listeners that resolve to nothing are left out.
                                if (listener == null) {
                                    listener = this.resolveReference(reference, tracker.getProject(), tracker);
                                }
                                if (listener != null) {
                                    listeners.add(listener);
                                }
                            } else {
                                source.skipChildren();
                            }
                        }
                        rule.setListeners(listeners);
                    } else {
                        source.skipChildren();
                    }
                } else {
                    skipNext(fieldname);
                }
            }
        } else {
            source.skipChildren();
        }
        return rule;
    }

    public void writeNotifications(final Collection<TrackerNotificationDto> notifications) throws IOException {
        // No notifications array is written when there is nothing to write.
        if (notifications != null && notifications.size() > 0) {
            target.writeArrayFieldStart("notifications");
            for (final TrackerNotificationDto notification : notifications) {
                writeNotification(notification);
            }
            target.writeEndArray();
        }
    }

    /**
     * @return the next Tracker Notification list or empty
     */
    public List<TrackerNotificationDto> nextNotifications(final TrackerDto tracker) throws IOException {
        // The returned list is immutable when no array was found.
        List<TrackerNotificationDto> notifications = Collections.emptyList();
        if (source.nextToken() == JsonToken.START_ARRAY) {
            notifications = readNotifications(tracker);
        } else {
            source.skipChildren();
        }
        return notifications;
    }

    /**
     * @return the current Tracker Notification list or empty
     */
    public List<TrackerNotificationDto> readNotifications(final TrackerDto tracker) throws IOException {
        List<TrackerNotificationDto> notifications = Collections.emptyList();
        if (source.getCurrentToken() == JsonToken.START_ARRAY) {
            // Every notification read here shares this single item, which exists only to carry the
            // tracker.
            final TrackerItemDto trackerItem = new TrackerItemDto();
            trackerItem.setTracker(tracker);

            notifications = new ArrayList<>();
            while (source.nextToken() != JsonToken.END_ARRAY) {
                final TrackerNotificationDto notification = readNotification(trackerItem);
                // Notifications marked deleted by readNotification, because they had a change or
                // items key, are dropped here.
                if (notification != null && !notification.isDeleted()) {
                    notifications.add(notification);
                }
            }
        } else {
            source.skipChildren();
        }
        return notifications;
    }

    public void writeNotification(final TrackerNotificationDto notification) throws IOException {
        if (notification == null) {
            return;
        } else if (notification.getFieldId() == null && (notification.getRole() == null || notification.getRole().getId() == null)) {
            return;
        }
        target.writeStartObject();
        if (notification.getEventMask() != null) {
            target.writeNumberField("event", notification.getEventMask().intValue());
        }
        if (notification.getStatusId() != null) {
            target.writeNumberField("statusId", notification.getStatusId().intValue());
        }
        if (notification.getFieldId() != null) {
            target.writeNumberField("field", notification.getFieldId().intValue());
        } else {
            writeNamedDtoField("role", notification.getRole());
        }
        // onlyMembers is written only when true. On import, a missing key reads back as false.
        if (notification.isOnlyMembers()) {
            target.writeBooleanField("onlyMembers", notification.isOnlyMembers());
        }
        target.writeEndObject();
    }

    /**
     * @return the next Tracker Notification or null
     */
    public TrackerNotificationDto nextNotification(final TrackerItemDto trackerItem) throws IOException {
        TrackerNotificationDto notification = null;
        if (source.nextToken() == JsonToken.START_OBJECT) {
            notification = readNotification(trackerItem);
        } else {
            source.skipChildren();
        }
        return notification;
    }

    /**
     * @return the current Tracker Notification or null
     */
    public TrackerNotificationDto readNotification(final TrackerItemDto trackerItem) throws IOException {
        TrackerNotificationDto notification = null;
        if (source.getCurrentToken() == JsonToken.START_OBJECT) {
            notification = new TrackerNotificationDto();
            notification.setTrackerItem(trackerItem);

            String fieldname;
            while (source.nextToken() != JsonToken.END_OBJECT) {
                fieldname = source.getCurrentName();

                if ("event".equals(fieldname)) {
                    notification.setEventMask(source.nextIntValue(0));
                } else if ("statusId".equals(fieldname)) {
                    notification.setStatusId(source.nextIntValue(0));
                } else if ("field".equals(fieldname)) {
                    notification.setFieldId(source.nextIntValue(0));
                } else if ("role".equals(fieldname)) {
                    notification.setRole(nextRole());
                } else if ("onlyMembers".equals(fieldname)) {
                    // nextBooleanValue returns null for a non-boolean token, and
                    // Boolean.TRUE.equals turns that into false.
                    notification.setOnlyMembers(Boolean.TRUE.equals(source.nextBooleanValue()));
                } else if ("change".equals(fieldname) || "items".equals(fieldname)) {
                    // notifications with these fields are marked deleted and dropped by readNotifications
                    notification.setDeleted(true);
                    skipNext(fieldname);
                } else {
                    skipNext(fieldname);
                }
            }
        } else {
            source.skipChildren();
        }
        return notification;
    }

    public void writeTrackerItems(final String field, final Object items) throws IOException {
        // Accepts a Collection or an Enumeration, and anything else writes nothing. An empty
        // source writes no field, so on import a missing field means no items.
        if (items instanceof Collection) {
            @SuppressWarnings("unchecked")
            final Collection<TrackerItemDto> itemsCollection = (Collection<TrackerItemDto>) items;
            if (itemsCollection.size() > 0) {
                target.writeArrayFieldStart(field);
                for (final TrackerItemDto item : itemsCollection) {
                    writeTrackerItem(item);
                }
                target.writeEndArray();
            }
        } else if (items instanceof Enumeration) {
            @SuppressWarnings("unchecked")
            final Enumeration<TrackerItemDto> itemsEnumeration = (Enumeration<TrackerItemDto>) items;
            if (itemsEnumeration.hasMoreElements()) {
                target.writeArrayFieldStart(field);
                while (itemsEnumeration.hasMoreElements()) {
                    writeTrackerItem(itemsEnumeration.nextElement());
                }
                target.writeEndArray();
            }
        }
    }

    /**
     * @return the next list of Tracker Items or null
     */
    public List<TrackerItemConfiguration> nextTrackerItems(final TrackerConfigurationDto tracker, final TrackerItemDto parent)
            throws IOException {
        List<TrackerItemConfiguration> items = null;
        if (source.nextToken() == JsonToken.START_ARRAY) {
            items = readTrackerItems(tracker, parent);
        } else {
            source.skipChildren();
        }
        return items;
    }

    /**
     * @return the current list of Tracker Items or null
     */
    public List<TrackerItemConfiguration> readTrackerItems(final TrackerConfigurationDto tracker, final TrackerItemDto parent)
            throws IOException {
        List<TrackerItemConfiguration> items = null;
        if (source.getCurrentToken() == JsonToken.START_ARRAY) {
            items = new ArrayList<>();
            // Reads one item per array element until the closing bracket.
            while (source.nextToken() != JsonToken.END_ARRAY) {
                final TrackerItemConfiguration item = readTrackerItem(tracker, parent);
                // Items read without an id are not returned.
                if (item != null && item.getId() != null) {
                    items.add(item);
                }
            }
        } else {
            source.skipChildren();
        }
        return items;
    }

    public void writeReferenceField(final String field, final TrackerDto tracker, final Collection<? extends NamedDto> references)
            throws IOException {
        if (references != null && references.size() > 0) {
            target.writeArrayFieldStart(field);
            for (final NamedDto reference : references) {
                if (reference != null && reference.getId() != null) {
                    target.writeStartObject();
                    target.writeNumberField("id", reference.getId().intValue());
                    if (StringUtils.isNotBlank(reference.getName())) {
                        target.writeStringField("name", reference.getName());
                    }
                    // The type, and any tracker, project, flags or revision details, are written
                    // only when a group type can be derived. Otherwise the object carries just the
                    // id and name.
                    final Integer typeId = GroupTypeClassUtils.objectToGroupType(reference);
                    if (typeId != null) {
                        target.writeNumberField("type", typeId.intValue());
                        if (reference instanceof TrackerItemDto) {
                            final TrackerItemDto item = (TrackerItemDto) reference;
                            // The tracker is written only when the item belongs to a different
                            // tracker. Its project is added only when that tracker lives in a
                            // different project.
                            if (!IdentifiableDto.equals(item.getTracker(), tracker)) {
                                writeNamedDtoField("tracker", item.getTracker(),
                                    !IdentifiableDto.equals(tracker.getProject(), item.getTracker().getProject()) ? item.getTracker().getProject()
                                            : null);
                            }
                            if (reference instanceof TrackerItemReferenceWrapperDto) {
                                final TrackerItemReferenceDataDto refData = ((TrackerItemReferenceWrapperDto) reference)
                                        .getReferenceDataDto();
                                // suspected flags are not written
                                int flags = AssociationDto.Flag.Suspected.clear(refData.getFlags());
                                flags = AssociationDto.Flag.BiDirectOutgoingSuspected.clear(flags);
                                flags = AssociationDto.Flag.BiDirectIncomingSuspected.clear(flags);
                                // Flags are written only when positive after the suspected bits
                                // are cleared. For example, a value holding nothing but suspected
                                // bits ends up at 0, and no flags field is written.
                                if (flags > 0) {
                                    target.writeNumberField("flags", flags);
                                }
                                if (refData.getRevision() != null) {
                                    target.writeNumberField("referenceRevision", refData.getRevision().intValue());
                                }
                            }
                        } else if (reference instanceof ProjectAwareDto) {
                            final ProjectDto project = ((ProjectAwareDto) reference).getProject();
                            // The project is written only when it differs from the tracker's own
                            // project, so references within the same project stay short.
                            if (project != null && !IdentifiableDto.equals(project, tracker.getProject())) {
                                writeNamedDtoField("project", project, null);
                            }
                        }
                    }
                    target.writeEndObject();
                }
            }
            target.writeEndArray();
        }
    }

    /**
     * @return the next list or null
     */
    public List<NamedDto> nextReferenceField(final TrackerConfigurationDto config, final Integer fieldId) throws IOException {
        List<NamedDto> result = null;
        if (source.nextToken() == JsonToken.START_ARRAY) {
            result = readReferenceField(config, fieldId);
        } else {
            source.skipChildren();
        }
        return result;
    }

    /**
     * @return the current list or null
     */
    public List<NamedDto> readReferenceField(final TrackerConfigurationDto config, final Integer fieldId) throws IOException {
        List<NamedDto> result = null;
        if (source.getCurrentToken() == JsonToken.START_ARRAY) {
            final TrackerDto tracker = config.getTracker();
            result = new ArrayList<>();
            while (source.nextToken() != JsonToken.END_ARRAY) {
                final ReferenceDto<?> reference = readReference(tracker.getProject(), tracker);
                // For field id 9990, references to tracker items are dropped. References of other
                // types in that field are still kept.
                if (Integer.valueOf(9990).equals(fieldId) && reference != null && EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTypeId())) {
                    continue; // we shouldn't copy these
                } else if (reference == null) {
                    continue;
                }
                // A reference that resolved to a DTO is added as is. Otherwise the id is looked up
                // as a choice option of the given field, and ids with no matching option are
                // silently dropped.
                if (reference.getDto() != null) {
                    result.add((NamedDto) reference.getDto());
                } else {
                    // we assume that the reference is a Choice Option
                    final TrackerChoiceOptionDto option = config.getChoiceOption(fieldId, reference.getId());
                    if (option != null) {
                        result.add(option);
                    }
                }
            }
        } else {
            source.skipChildren();
        }
        return result;
    }

    public void writeTrackerItemStaff(final TrackerItemDto item) throws IOException {
        final List<AccessPermissionDto> staff = ArtifactDaoImpl.getInstance().getAccessPermissions(item.getTracker().getId(), item.getId());
        if (staff != null && staff.size() > 0) {
            // The map is sized by the grant count, since there can be at most one role per grant.
            final Map<Integer, Set<Integer>> roleStaff = new HashMap<>(staff.size());
            for (final AccessPermissionDto grant : staff) {
                // Grants that lack a role id or a field id are ignored. Field ids are grouped into
                // a set per role id, so duplicates collapse.
                if (grant != null && grant.getRoleId() != null && grant.getFieldId() != null) {
                    Set<Integer> members = roleStaff.get(grant.getRoleId());
                    if (members == null) {
                        roleStaff.put(grant.getRoleId(), members = new HashSet<>(8));
                    }
                    members.add(grant.getFieldId());
                }
            }

            target.writeArrayFieldStart("staff");
            for (final Map.Entry<Integer, Set<Integer>> entry : roleStaff.entrySet()) {
                final RoleDto role = RoleDaoImpl.getInstance().findById(entry.getKey());
                final List<UserDto> members = UserDaoImpl.getInstance().findById(entry.getValue());

                // A role that no longer resolves, or that has no resolvable users, is left out.
                // The staff array can therefore be written empty.
                if (role != null && members != null && members.size() > 0) {
                    target.writeStartObject();
                    writeNamedDtoField("role", role);

                    target.writeArrayFieldStart("members");
                    for (final UserDto member : members) {
                        if (member != null && member.getId() != null) {
                            target.writeStartObject();
                            target.writeNumberField("id", member.getId().intValue());
                            target.writeStringField("name", member.getName());
                            target.writeEndObject();
                        }
                    }
                    target.writeEndArray();

                    target.writeEndObject();
                }
            }
            target.writeEndArray();
        }
    }

    /**
     * @return the staff members per role, or null
     */
    public Map<RoleDto, List<UserDto>> readTrackerItemStaff(final TrackerItemDto item) throws IOException {
        Map<RoleDto, List<UserDto>> staff = null;

        // Unlike the other read methods, this one advances to the next token itself.
        if (source.nextToken() == JsonToken.START_ARRAY) {
            staff = new HashMap<>();

            while (source.nextToken() != JsonToken.END_ARRAY) {
                if (source.getCurrentToken() == JsonToken.START_OBJECT) {
                    String fieldname;
                    RoleDto role = null;
                    List<UserDto> members = null;
                    while (source.nextToken() != JsonToken.END_OBJECT) {
                        fieldname = source.getCurrentName();

                        if ("role".equals(fieldname)) {
                            role = nextRole();
                        } else if ("members".equals(fieldname)) {
                            if (source.nextToken() == JsonToken.START_ARRAY) {
                                members = new ArrayList<>();
                                while (source.nextToken() != JsonToken.END_ARRAY) {
                                    // Users that readUser cannot produce are left out of the list.
                                    final UserDto member = readUser();
                                    if (member != null) {
                                        members.add(member);
                                    }
                                }
                            } else {
                                source.skipChildren();
                            }
                        } else {
                            skipNext(fieldname);
                        }
                    }
                    // An entry without a role or without members is ignored. A role that appears
                    // twice keeps only the last members list.
                    if (role != null && members != null && members.size() > 0) {
                        staff.put(role, members);
                    }
                } else {
                    source.skipChildren();
                }
            }
        } else {
            source.skipChildren();
        }
        return staff;
    }

}
