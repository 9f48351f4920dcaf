package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Specific importer that uses JsonTokens rather than DOM access.
 */
public class JsonImportExport extends ImporterSupport implements Closeable {
	public static final Logger logger = Logger.getLogger(JsonImportExport.class);

	private JsonParser source;
	private JsonGenerator target;


	/**
	 * Reads an association object. The "association" id must be its first field, otherwise null is
	 * returned and the parser is left past that first name. Suspected flags are dropped, and the
	 * project passed in is set on every association read.
	 */
	public AssociationDto<?, ?> readAssociation(ProjectDto project) throws IOException {
		AssociationDto<?, ?> association = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT
				&& StringUtils.equals(source.getCurrentName(), "association")) {
			// nextIntValue(0) yields 0 when the value is not an integer token, so a missing or
			// non-numeric id becomes 0 rather than failing.
			association = new AssociationDto<>(Integer.valueOf(source.nextIntValue(0)));
			association.getAttributes().setProject(project);
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("type".equals(fieldname)) {
					NamedDto type = nextNamedDto();
					if (type != null) {
						association.setType(new AssociationTypeDto(type.getId(), type.getName()));
					}
				} else if ("flags".equals(fieldname)) {
					// suspected flags are not taken over on import
					int flags = AssociationDto.Flag.Suspected.clear(source.nextIntValue(0));
					// All three suspected bits are cleared, so an imported association never
					// starts out suspected in either direction.
					flags = AssociationDto.Flag.BiDirectOutgoingSuspected.clear(flags);
					flags = AssociationDto.Flag.BiDirectIncomingSuspected.clear(flags);
					association.setFlags(flags);
				} else if ("description".equals(fieldname)) {
					association.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("descFormat".equals(fieldname)) {
					association.setDescriptionFormat(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("from".equals(fieldname)) {
					association.setFrom((VersionReferenceDto) nextReference(project, null));
				} else if ("to".equals(fieldname)) {
					association.setTo((VersionReferenceDto) nextReference(project, null));
				} else if ("url".equals(fieldname)) {
					association.setUrl(StringUtils.trimToNull(source.nextTextValue()));
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return association;
	}

	/**
	 * A null status is written explicitly as null, so the reader can tell it apart from a numeric
	 * status. Empty strings and null flags are omitted.
	 */
	public void writeFieldDefaults(Integer status, TrackerLayoutLabelDto field) throws IOException {
		if (field != null) {
			target.writeStartObject();
			if (status != null) {
				target.writeNumberField("status", status);
			} else {
				target.writeNullField("status");
			}
			if (field.getRequired() != null) {
				target.writeBooleanField("required", field.getRequired());
			}
			if (StringUtils.isNotEmpty(field.getDefaultValue())) {
				target.writeStringField("defaultValue", field.getDefaultValue());
			}
			if (StringUtils.isNotEmpty(field.getFilter())) {
				target.writeStringField("filter", field.getFilter());
			}
			if (field.getFlags() != null) {
				target.writeNumberField("flags", field.getFlags());
			}
			target.writeEndObject();
		}
	}

	/**
	 * Reads the object written by writeFieldDefaults into a new label with the tracker and id of
	 * the given field. A null or non-integer "status" leaves the status id unset.
	 */
	public TrackerLayoutLabelDto readFieldDefaults(TrackerLayoutLabelDto field) throws IOException {
		TrackerLayoutLabelDto defaults = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			defaults = new TrackerLayoutLabelDto();
			defaults.setTracker(field.getTracker());
			defaults.setId(field.getId());
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("status".equals(fieldname)) {
					if (source.nextToken() == JsonToken.VALUE_NUMBER_INT) {
						defaults.setStatusId(source.getIntValue());
					}
				} else if ("required".equals(fieldname)) {
					defaults.setRequired(source.nextBooleanValue());
				} else if ("defaultValue".equals(fieldname)) {
					defaults.setDefaultValue(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("filter".equals(fieldname)) {
					defaults.setFilter(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("flags".equals(fieldname)) {
					defaults.setFlags(source.nextIntValue(0));
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return defaults;
	}



	/**
	 * Nothing is written when there are no permissions, so no empty object is ever emitted.
	 */
	public void writeFieldPermissions(Integer status, Collection<? extends AccessPermissionDto> permissions) throws IOException {
		if (permissions != null && permissions.size() > 0) {
			target.writeStartObject();
			if (status != null) {
				target.writeNumberField("status", status);
			} else {
				target.writeNullField("status");
			}
			writeAccessPermissions("permissions", permissions);
			target.writeEndObject();
		}
	}

	/**
	 * Merges the permissions into statusSpecific, which is keyed first by status id (null means
	 * all statuses) and then by field id. An entry for the same status and field is reused, and
	 * its permissions are replaced rather than appended. An empty permission list changes nothing.
	 */
	public void readFieldPermissions(TrackerLayoutLabelDto field,  Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific) throws IOException {
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			Integer status = null;
			List<AccessPermissionDto> permissions = null;
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("status".equals(fieldname)) {
					if (source.nextToken() == JsonToken.VALUE_NUMBER_INT) {
						status = source.getIntValue();
					}
				} else if ("permissions".equals(fieldname)) {
					permissions = nextAccessPermissions();
				} else {
					skipNext(fieldname);
				}
			}
			if (permissions != null && permissions.size() > 0) {
				TrackerLayoutLabelDto field_ = null;
				// HashMap accepts a null key, so permissions without a status are stored under
				// null.
				Map<Integer, TrackerLayoutLabelDto> status_ = statusSpecific.get(status);
				if (status_ == null) {
					statusSpecific.put(status, status_ = new HashMap<Integer, TrackerLayoutLabelDto>());
				} else {
					field_ = status_.get(field.getId());
				}
				if (field_ == null) {
					field_ = new TrackerLayoutLabelDto();
					field_.setTracker(field.getTracker());
					field_.setId(field.getId());
					field_.setStatusId(status);
					status_.put(field.getId(), field_);
				}
				field_.setAccessPermissions(permissions);
			}
		} else {
			source.skipChildren();
		}
	}



	public void writeAccessPermissions(String field, Collection<? extends AccessPermissionDto> permissions) throws IOException {
		if (permissions != null && permissions.size() > 0) {
			target.writeArrayFieldStart(field);
			for (AccessPermissionDto permission: permissions) {
				writeAccessPermission(permission);
			}
			target.writeEndArray();
		}
	}

	/**
	 * Returns an immutable empty list when the current token is not an array. Callers must not add
	 * to the result in that case.
	 */
	public List<AccessPermissionDto> readAccessPermissions() throws IOException {
		List<AccessPermissionDto> permissions = Collections.emptyList();
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			permissions = new ArrayList<AccessPermissionDto>();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_ARRAY;) {
				AccessPermissionDto permission = readAccessPermission();
				if (permission != null) {
					permissions.add(permission);
				}
			}
		} else {
			source.skipChildren();
		}
		return permissions;
	}

	public List<AccessPermissionDto> nextAccessPermissions() throws IOException {
		List<AccessPermissionDto> permissions = Collections.emptyList();
		if (source.nextToken() == JsonToken.START_ARRAY) {
			permissions = readAccessPermissions();
		} else {
			source.skipChildren();
		}
		return permissions;
	}

	/**
	 * A permission is written by role when the role id resolves to an existing role, otherwise by
	 * field id. A permission with neither an existing role nor a field id is dropped silently.
	 */
	public void writeAccessPermission(AccessPermissionDto permission) throws IOException {
		if (permission != null) {
			RoleDto role = RoleDaoImpl.getInstance().findById(permission.getRoleId());
			if (role != null) {
				target.writeStartObject();
				writeNamedDtoField("role", role);
				target.writeNumberField("access", permission.getAccess());
				target.writeEndObject();
			} else if (permission.getFieldId() != null) {
				target.writeStartObject();
				target.writeNumberField("field", permission.getFieldId());
				target.writeNumberField("access", permission.getAccess());
				target.writeEndObject();
			}
		}
	}

	public AccessPermissionDto readAccessPermission() throws IOException {
		AccessPermissionDto permission = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			permission = new AccessPermissionDto();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("role".equals(fieldname)) {
					RoleDto role = nextRole();
					if (role != null) {
						permission.setRoleId(role.getId());
					}
				} else if ("field".equals(fieldname)) {
					permission.setFieldId(source.nextIntValue(0));
				} else if ("access".equals(fieldname)) {
					permission.setAccess(source.nextIntValue(0));
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return permission;
	}

	public AccessPermissionDto nextAccessPermission() throws IOException {
		AccessPermissionDto permission = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			permission = readAccessPermission();
		} else {
			source.skipChildren();
		}
		return permission;
	}



	public void writeStateTransitions(TrackerDto tracker, List<WorkflowTransitionDto> transitions) throws IOException {
		if (transitions != null && transitions.size() > 0) {
			target.writeArrayFieldStart("transitions");
			for (WorkflowTransitionDto transition: transitions) {
				writeStateTransition(tracker, transition);
			}
			target.writeEndArray();
		}
	}

	/**
	 * Returns null, not an empty list, when the current token is not an array. Transitions that
	 * fail to parse are skipped.
	 */
	public List<WorkflowTransitionDto> readStateTransitions(TrackerDto tracker, TrackerLayoutDto layout) throws IOException {
		List<WorkflowTransitionDto> transitions = null;
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			transitions = new ArrayList<WorkflowTransitionDto>();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_ARRAY;) {
				WorkflowTransitionDto transition = readStateTransition(tracker, layout);
				if (transition != null) {
					transitions.add(transition);
				}
			}
		} else {
			source.skipChildren();
		}
		return transitions;
	}

	public List<WorkflowTransitionDto> nextStateTransitions(TrackerDto tracker, TrackerLayoutDto layout) throws IOException {
		List<WorkflowTransitionDto> transitions = null;
		if (source.nextToken() == JsonToken.START_ARRAY) {
			transitions = readStateTransitions(tracker, layout);
		} else {
			source.skipChildren();
		}
		return transitions;
	}

	public void writeStateTransition(TrackerDto tracker, WorkflowTransitionDto transition) throws IOException {
		if (transition != null) {
			target.writeStartObject();
			// An unsaved transition is written with id 0. The reader requires this field first, so
			// it must be written before any other field.
			target.writeNumberField("transition", transition.getId() != null ? transition.getId() : 0);
			// The default StateTransition event is left out, so a missing "event" on import keeps
			// the default of a new WorkflowTransitionDto.
			if (transition.getEvent() != WorkflowTransitionDto.Event.StateTransition) {
				target.writeStringField("event", transition.getEvent().name());
			}
			writeNamedDtoField("from", transition.getFromStatus());
			writeNamedDtoField("to", transition.getToStatus());
			if (StringUtils.isNotEmpty(transition.getName())) {
				target.writeStringField("name", transition.getName());
			}
			if (StringUtils.isNotEmpty(transition.getDescription())) {
				target.writeStringField("description", transition.getDescription());
			}
			if (StringUtils.isNotEmpty(transition.getPredicateId())) {
				target.writeStringField("predicate", transition.getPredicateId());
			}
			if (transition.getHidden() != null) {
				target.writeBooleanField("hidden", transition.getHidden());
			}
			writeTrackerViewReference("guard", tracker, transition.getGuard());
			writeWorkflowActions(tracker, transition, transition.getActions());
			writeAdditionalAttributes(transition.getAttributes());
			writeAccessPermissions("permissions", transition.getAccessPermissions());
			target.writeEndObject();
		}
	}

	public WorkflowTransitionDto readStateTransition(TrackerDto tracker, TrackerLayoutDto layout) throws IOException {
		WorkflowTransitionDto transition = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT && source.nextToken() != JsonToken.END_OBJECT
				&& StringUtils.equals(source.getCurrentName(), "transition")) {
			transition = new WorkflowTransitionDto();
			transition.setTracker(tracker);
			transition.setId(source.nextIntValue(0));
			List<WorkflowActionDto> actions = null;
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("event".equals(fieldname)) {
					// An unknown event name, or a null one, is only logged. The transition keeps
					// its default event, and the rest of the object is still read.
					try {
						transition.setEvent(WorkflowTransitionDto.Event.valueOf(source.nextTextValue()));
					} catch (Throwable ex) {
						logger.warn("Invalid transition event", ex);
					}
				} else if ("from".equals(fieldname)) {
					transition.setFromStatus(nextNamedDto());
				} else if ("to".equals(fieldname)) {
					transition.setToStatus(nextNamedDto());
				} else if ("name".equals(fieldname)) {
					transition.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("description".equals(fieldname)) {
					transition.setDescription(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("predicate".equals(fieldname)) {
					transition.setPredicateId(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("hidden".equals(fieldname)) {
					transition.setHidden(source.nextBooleanValue());
				} else if ("guard".equals(fieldname)) {
					transition.setGuard(nextTrackerViewReference(tracker));
				} else if ("action".equals(fieldname)) {
					WorkflowActionDto action = migrateWorkflowAction(tracker, layout,
							StringUtils.trimToNull(source.nextTextValue()));
					if (action != null && action.getName() != null) {
						if (actions == null) {
							actions = new ArrayList<WorkflowActionDto>();
						}
						if (action.getOrdinal() == null) {
							action.setOrdinal(actions.size());
						}
						actions.add(action);
					}
				}
				else if ("actions".equals(fieldname)) {
					actions = nextWorkflowActions(tracker, transition);
				} else if ("attributes".equals(fieldname)) {
					readAdditionalAttributes(transition);
				} else if ("permissions".equals(fieldname)) {
					transition.setAccessPermissions(nextAccessPermissions());
				} else if ("fieldUpdates".equals(fieldname)) {
					List<TrackerLayoutLabelDto> fieldUpdates = nextFieldUpdates(tracker, false);
					if (fieldUpdates != null && fieldUpdates.size() > 0) {
						WorkflowActionDto action = new WorkflowActionDto("selfUpdates", 0, null, null, fieldUpdates);
						if (actions == null) {
							actions = new ArrayList<WorkflowActionDto>();
						} else {
							action.setOrdinal(actions.size());
						}
						actions.add(action);
					}
				}
				else if ("refFieldUpdates".equals(fieldname)) {
					Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdates = nextRefFieldUpdates(tracker);
					if (refFieldUpdates != null && refFieldUpdates.size() > 0) {
						int index = 0;
						if (actions == null) {
							// The extra capacity of 2 leaves room for a following self-update or
							// single action without growing the list.
							actions = new ArrayList<WorkflowActionDto>(refFieldUpdates.size() + 2);
						}
						for (Map.Entry<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdate: refFieldUpdates.entrySet()) {
							WorkflowActionDto action = new WorkflowActionDto("referringItemUpdater", index++, refFieldUpdate.getKey(), null, refFieldUpdate.getValue());
							action.setOrdinal(actions.size());
							actions.add(action);
						}
					}
				} else {
					skipNext(fieldname);
				}
			}
			// Stays null when the object had no action-related fields.
			transition.setActions(actions);
		} else {
			source.skipChildren();
		}
		return transition;
	}

	public WorkflowTransitionDto nextStateTransition(TrackerDto tracker, TrackerLayoutDto layout) throws IOException {
		WorkflowTransitionDto transition = null;
		if (source.nextToken() == JsonToken.START_OBJECT) {
			transition = readStateTransition(tracker, layout);
		} else {
			source.skipChildren();
		}
		return transition;
	}


	public void writeWorkflowActions(TrackerDto tracker, WorkflowTransitionDto transition, List<WorkflowActionDto> actions) throws IOException {
		if (actions != null && actions.size() > 0) {
			target.writeArrayFieldStart("actions");
			for (WorkflowActionDto action: actions) {
				writeWorkflowAction(tracker, transition, action);
			}
			target.writeEndArray();
		}
	}

	/**
	 * Actions without a name are dropped, and ordinals are renumbered 0..n-1 in file order,
	 * overriding any value read.
	 */
	public List<WorkflowActionDto> nextWorkflowActions(TrackerDto tracker, WorkflowTransitionDto transition) throws IOException {
		List<WorkflowActionDto> actions = null;
		if (source.nextToken() == JsonToken.START_ARRAY) {
			actions = new ArrayList<WorkflowActionDto>();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_ARRAY;) {
				WorkflowActionDto action = readWorkflowAction(tracker, transition);
				if (action != null && action.getName() != null) {
					action.setOrdinal(actions.size());
					actions.add(action);
				}
			}
		} else {
			source.skipChildren();
		}
		return actions;
	}

	/**
	 * Unnamed actions are not written, matching the reader, which drops them.
	 */
	public void writeWorkflowAction(TrackerDto tracker, WorkflowTransitionDto transition, WorkflowActionDto action) throws IOException {
		if (action != null && action.getName() != null) {
			target.writeStartObject();
			target.writeStringField("action", action.getName());
			// The generic reference id is stored under "index", and a null id is written as 0.
			target.writeNumberField("index", action.getGenericReferenceId() != null ? action.getGenericReferenceId() : 0);
			writeTrackerViewReference("condition", tracker, action.getCondition());
			writeForeignItemFilterField("reference", tracker, action.getForeignItemFilter());
			writeFieldUpdates("parameters", action.getParameters());
			writeFieldUpdates("fieldUpdates", action.getFieldUpdates());
			writeNamedDtoField("executeAs", action.getExecuteAs());
			writeAdditionalAttributes(action.getAttributes());
			target.writeEndObject();
		}
	}

	/**
	 * Parameters and field updates are read with the flag set to true, unlike transition-level
	 * field updates.
	 */
	public WorkflowActionDto readWorkflowAction(TrackerDto tracker, WorkflowTransitionDto transition) throws IOException {
		WorkflowActionDto action = null;
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			action = new WorkflowActionDto();
			for (JsonToken token; (token = source.nextToken()) != JsonToken.END_OBJECT;) {
				String fieldname = source.getCurrentName();
				if ("action".equals(fieldname)) {
					action.setName(source.nextTextValue());
				} else if ("index".equals(fieldname)) {
					action.setGenericReferenceId(source.nextIntValue(0));
				} else if ("condition".equals(fieldname)) {
					action.setCondition(nextTrackerViewReference(tracker));
				} else if ("reference".equals(fieldname)) {
					action.setForeignItemFilter(nextForeignItemFilter(tracker));
				} else if ("parameters".equals(fieldname)) {
					action.setParameters(nextFieldUpdates(tracker, true));
				} else if ("fieldUpdates".equals(fieldname)) {
					action.setFieldUpdates(nextFieldUpdates(tracker, true));
				} else if ("executeAs".equals(fieldname)) {
					action.setExecuteAs(nextUser());
				} else if ("attributes".equals(fieldname)) {
					readAdditionalAttributes(action);
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return action;
	}


}
