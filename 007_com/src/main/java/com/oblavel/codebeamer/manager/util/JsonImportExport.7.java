package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerViewDaoImpl;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class JsonImportExport extends ImporterSupport implements Closeable {

	private JsonParser source;
	private JsonGenerator target;
	private EntityCache cache;

	public WorkflowActionDto migrateWorkflowAction(TrackerDto tracker, TrackerLayoutDto layout, String name) {
		WorkflowActionDto action = null;

		if (StringUtils.isNotBlank(name)) {
			action = new WorkflowActionDto(name, 0, null);
			// This name is rewritten into a "referringItemCreator" action with ordinal 3. That
			// action creates an item in the project's "Approvals" tracker, filtered on field 17,
			// with fixed field updates.
			if ("approvalProcessSpawner".equals(name)) {
				TrackerLayoutLabelDto distribution = new TrackerLayoutLabelDto();
				TrackerLayoutLabelDto priority = new TrackerLayoutLabelDto(2);
				TrackerLayoutLabelDto assignees = new TrackerLayoutLabelDto(5);
				TrackerLayoutLabelDto summary = new TrackerLayoutLabelDto(3);
				TrackerLayoutLabelDto description = new TrackerLayoutLabelDto(80);

				distribution.setName("distribution");
				distribution.setDefaultValue(String.valueOf(32));

				priority.setRows(2);
				// Flags hold the ordinal of a FieldUpdateOp, so reordering that enum changes the
				// meaning of stored and exported flags.
				priority.setFlags(FieldUpdateOp.Set.ordinal());
				priority.setRequired(Boolean.TRUE);

				assignees.setRows(32);
				assignees.setFlags(FieldUpdateOp.Set.ordinal());
				assignees.setRequired(Boolean.TRUE);

				summary.setFormula("concat(supervisors[0].firstName, \", please approve: \", name)");
				summary.setFlags(FieldUpdateOp.Set.ordinal());
				summary.setRequired(Boolean.TRUE);

				description.setFormula("concat(supervisors[0].firstName, \", Please have a look at: \", interwikiLink, \" and either Approve or Reject it.\")");
				description.setFlags(FieldUpdateOp.Set.ordinal());
				description.setRequired(Boolean.TRUE);

				action.setName("referringItemCreator");
				action.setOrdinal(3);

				// ForeignTrackerItemFilterSpec reports the referenced tracker's id as its own id.
				// If there is no tracker reference, it falls back to the superclass id.
				action.setForeignItemFilter(new ForeignTrackerItemFilterSpec(getTrackerReference(tracker.getProject(), null, "Approvals"),
						null, new TrackerLayoutLabelDto(17), false));

				action.setParameters(Arrays.asList(distribution));
				action.setFieldUpdates(Arrays.asList(priority, assignees, summary, description));
			} else if ("itemSignatureValidator".equals(name)) {
				List<TrackerLayoutLabelDto> parameters = new ArrayList<>(2);
				// Only the Signer and Signature fields that exist in the layout become parameters.
				// Each one passes the field id as a string default value, so the list may hold
				// zero, one or two entries.
				TrackerLayoutLabelDto signer = layout.getFieldByName("Signer");

				if (signer != null) {
					TrackerLayoutLabelDto signerParam = new TrackerLayoutLabelDto();
					signerParam.setName("signer");
					signerParam.setDefaultValue(signer.getId().toString());
					parameters.add(signerParam);
				}

				TrackerLayoutLabelDto signature = layout.getFieldByName("Signature");

				if (signature != null) {
					TrackerLayoutLabelDto signatureParam = new TrackerLayoutLabelDto();
					signatureParam.setName("signature");
					signatureParam.setDefaultValue(signature.getId().toString());
					parameters.add(signatureParam);
				}

				action.setOrdinal(0);
				action.setParameters(parameters);
			} else if ("staffFromTargetProject".equals(name)) {
				action.setOrdinal(4);

				TrackerLayoutLabelDto project = layout.getFieldByName("Project");

				if (project != null) {
					TrackerLayoutLabelDto projectParam = new TrackerLayoutLabelDto();
					projectParam.setName("projectField");
					// Here the project field id is carried in rows, not as a string default value.
					// Its consumers must read it from rows.
					projectParam.setRows(project.getId());

					action.setParameters(Collections.singletonList(projectParam));
				}
			}
		}
		// The result is null for a blank name. For a name matching none of the cases above, it is
		// a plain action with ordinal 0.
		return action;
	}

	public void writeFieldUpdates(String fieldName, List<TrackerLayoutLabelDto> fieldUpdates) throws IOException {
		if (fieldUpdates != null && fieldUpdates.size() > 0) {
			target.writeArrayFieldStart(fieldName);

			for (TrackerLayoutLabelDto fieldUpdate : fieldUpdates) {
				writeFieldUpdate(fieldUpdate);
			}

			target.writeEndArray();
		}
	}

	public List<TrackerLayoutLabelDto> readFieldUpdates(TrackerDto tracker, boolean readFlags) throws IOException {
		List<TrackerLayoutLabelDto> fieldUpdates = null;

		// The read* methods expect the parser to already sit on the opening token, while the next*
		// methods advance first. Calling the wrong one shifts the stream by one token.
		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			fieldUpdates = new ArrayList<>();

			// Field updates with neither an id nor a name are dropped, so an array of only such
			// entries yields an empty list rather than null. Null means the current token was not
			// an array at all.
			while ((source.nextToken() != JsonToken.END_ARRAY)) {
				TrackerLayoutLabelDto fieldUpdate = readFieldUpdate(tracker, readFlags);
				if (fieldUpdate != null && (fieldUpdate.getId() != null || fieldUpdate.getName() != null)) {
					fieldUpdates.add(fieldUpdate);
				}
			}
		} else {
			// Skipping the children keeps the parser aligned when the value is an object instead
			// of an array. For a scalar it does nothing, and the method still returns null.
			source.skipChildren();
		}
		return fieldUpdates;
	}

	public List<TrackerLayoutLabelDto> nextFieldUpdates(TrackerDto tracker, boolean readFlags) throws IOException {
		List<TrackerLayoutLabelDto> fieldUpdates = null;

		if (source.nextToken() == JsonToken.START_ARRAY) {
			fieldUpdates = readFieldUpdates(tracker, readFlags);
		} else {
			source.skipChildren();
		}
		return fieldUpdates;
	}

	public void writeFieldUpdate(TrackerLayoutLabelDto fieldUpdate) throws IOException {
		// An update is written only if it can be identified by id or by a non-blank name, the same
		// rule readFieldUpdates uses to keep entries.
		if (fieldUpdate != null && (fieldUpdate.getId() != null || StringUtils.isNotBlank(fieldUpdate.getName()))) {
			target.writeStartObject();

			if (fieldUpdate.getId() != null) {
				target.writeNumberField("field", fieldUpdate.getId());
			}

			if (StringUtils.isNotBlank(fieldUpdate.getName())) {
				target.writeStringField("name", fieldUpdate.getName());
			}

			// For the staff field, the cols value carries a role id. It is written as a named role
			// so that readFieldUpdate can resolve it again.
			if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(fieldUpdate.getId())) {
				RoleDto role = RoleDaoImpl.getInstance().findById(fieldUpdate.getCols());

				if (role != null) {
					writeNamedDtoField("role", role);
				}
			}

			if (fieldUpdate.getOffset() != null) {
				target.writeNumberField("offset", fieldUpdate.getOffset());
			}

			// Value, copyFrom and computeAs are written as alternatives in this order of
			// precedence. A non-empty default value hides any rows or formula set on the same
			// update.
			if (StringUtils.isNotEmpty(fieldUpdate.getDefaultValue())) {
				target.writeStringField("value", fieldUpdate.getDefaultValue());
			} else if (fieldUpdate.getRows() != null) {
				target.writeNumberField("copyFrom", fieldUpdate.getRows());
			} else if (StringUtils.isNotEmpty(fieldUpdate.getFormula())) {
				target.writeStringField("computeAs", fieldUpdate.getFormula());
			}

			if (StringUtils.isNotEmpty(fieldUpdate.getFilter())) {
				target.writeStringField("separator", fieldUpdate.getFilter());
			}

			if (fieldUpdate.getFlags() != null) {
				target.writeNumberField("flags", fieldUpdate.getFlags());
			}

			if (Boolean.TRUE.equals(fieldUpdate.getRequired())) {
				target.writeBooleanField("required", true);
			}

			target.writeEndObject();
		}
	}

	public TrackerLayoutLabelDto readFieldUpdate(TrackerDto tracker, boolean readFlags) throws IOException {
		TrackerLayoutLabelDto fieldUpdate = null;

		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			fieldUpdate = new TrackerLayoutLabelDto();
			fieldUpdate.setTracker(tracker);

			// Without readFlags every update is forced to the Set operation, and any "flags" entry
			// in the input is skipped further down. This makes imported updates behave as plain
			// assignments whatever the file says.
			if (!readFlags) {
				fieldUpdate.setFlags(FieldUpdateOp.Set.ordinal());
			}

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();

				if ("field".equals(fieldname)) {
					fieldUpdate.setId(source.nextIntValue(0));
				} else if ("name".equals(fieldname)) {
					fieldUpdate.setName(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("role".equals(fieldname)) {
					RoleDto role = nextRole();

					// The role is applied only when "field" has already been read as the staff
					// field. If "role" comes before "field" in the object, the role is consumed
					// but lost, so writeFieldUpdate emits "field" first to keep the two in that
					// order.
					if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(fieldUpdate.getId())) {
						fieldUpdate.setCols(role != null ? role.getId() : null);
					}
				} else if ("offset".equals(fieldname)) {
					fieldUpdate.setOffset(source.nextIntValue(0));
				} else if ("value".equals(fieldname)) {
					fieldUpdate.setDefaultValue(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("copyFrom".equals(fieldname)) {
					fieldUpdate.setRows(source.nextIntValue(0));
				} else if ("computeAs".equals(fieldname)) {
					fieldUpdate.setFormula(StringUtils.trimToNull(source.nextTextValue()));
				} else if ("separator".equals(fieldname)) {
					fieldUpdate.setFilter(source.nextTextValue());
				} else if ("required".equals(fieldname)) {
					fieldUpdate.setRequired(source.nextBooleanValue());
				} else if ("flags".equals(fieldname)) {
					if (readFlags) {
						fieldUpdate.setFlags(source.nextIntValue(0));
					} else {
						skipNext(fieldname);
					}
				} else {
					skipNext(fieldname);
				}
			}
		} else {
			source.skipChildren();
		}
		return fieldUpdate;
	}

	public TrackerLayoutLabelDto nextFieldUpdate(TrackerDto tracker, boolean readFlags) throws IOException {
		TrackerLayoutLabelDto fieldUpdate = null;

		if (source.nextToken() == JsonToken.START_OBJECT) {
			fieldUpdate = readFieldUpdate(tracker, readFlags);
		} else {
			source.skipChildren();
		}
		return fieldUpdate;
	}

	static class ForeignTrackerItemFilterSpec extends ForeignTrackerItemFilterDto {

		private TrackerDto tracker;

		public ForeignTrackerItemFilterSpec(TrackerDto tracker, Integer statusId, TrackerLayoutLabelDto field, boolean outgoing) {
			super(tracker, statusId, field, outgoing);
			this.tracker = tracker;
		}

		/** The id of the referenced tracker, if there is one. */
		@Override
		public Integer getId() {
			return tracker != null ? tracker.getId() : super.getId();
		}
	}

	public void writeForeignItemFilterField(String field, TrackerDto tracker, ForeignTrackerItemFilterDto reference) throws IOException {
		if (reference != null && reference.getId() != null) {
			// A filter whose tracker is not found in the cache is silently omitted, field name
			// included, so the output never has a dangling field name.
			TrackerDto refTracker = cache.getTracker(reference.getId());

			if (refTracker != null) {
				target.writeFieldName(field);
				writeForeignItemFilter(tracker, reference, refTracker);
			}
		}
	}

	public void writeForeignItemFilter(TrackerDto tracker, ForeignTrackerItemFilterDto reference, TrackerDto refTracker) throws IOException {
		if (reference != null && refTracker != null) {
			target.writeStartObject();
			// The project is written with the tracker reference only when it differs from the
			// owning tracker's project. On import it is resolved relative to that owning project.
			writeNamedDtoField("tracker", refTracker, IdentifiableDto.equals(refTracker.getProject(), tracker.getProject()) ? null : refTracker.getProject());

			if (reference.getFieldId() != null) {
				target.writeNumberField("field", reference.getFieldId());
			}

			if (reference.getStatusId() != null) {
				target.writeNumberField("status", reference.getStatusId());
			} else {
				// A missing status is written as explicit null. Readers accept it because only an
				// integer token sets statusId.
				target.writeNullField("status");
			}

			target.writeBooleanField("outgoing", reference.isOutgoing());
			target.writeEndObject();
		}
	}

	public ForeignTrackerItemFilterSpec readForeignItemFilter(TrackerDto tracker) throws IOException {
		ForeignTrackerItemFilterSpec result = null;

		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			TrackerDto refTracker = null;
			Integer statusId = null;

			boolean outgoing = false;
			TrackerLayoutLabelDto field = null;

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();

				if ("tracker".equals(fieldname)) {
					refTracker = nextTrackerReference(tracker.getProject());
				} else if ("field".equals(fieldname)) {
					field = new TrackerLayoutLabelDto(source.nextIntValue(0));
				} else if ("status".equals(fieldname)) {
					// Any token other than an integer leaves statusId null. Because nextToken has
					// already consumed a scalar, it needs no skipping. A nested structure here
					// would not be skipped, though.
					if (source.nextToken() == JsonToken.VALUE_NUMBER_INT) {
						statusId = source.getIntValue();
					}
				} else if ("outgoing".equals(fieldname)) {
					outgoing = Boolean.TRUE.equals(source.nextBooleanValue());
				} else {
					skipNext(fieldname);
				}
			}
			// A filter without a resolvable tracker yields null. Field, status and outgoing are
			// then discarded.
			if (refTracker != null) {
				result = new ForeignTrackerItemFilterSpec(refTracker, statusId, field, outgoing);
			}
		} else {
			source.skipChildren();
		}
		return result;
	}

	public ForeignTrackerItemFilterSpec nextForeignItemFilter(TrackerDto tracker) throws IOException {
		ForeignTrackerItemFilterSpec result = null;

		if (source.nextToken() == JsonToken.START_OBJECT) {
			result = readForeignItemFilter(tracker);
		} else {
			source.skipChildren();
		}
		return result;
	}

	public Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> readRefFieldUpdates(TrackerDto tracker) throws IOException {
		Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdates = Collections.emptyMap();

		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			refFieldUpdates = new HashMap<>();

			while ((source.nextToken() != JsonToken.END_ARRAY)) {
				readRefFieldUpdates(tracker, refFieldUpdates);
			}
		} else {
			source.skipChildren();
		}
		return refFieldUpdates;
	}

	public Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> nextRefFieldUpdates(TrackerDto tracker) throws IOException {
		Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdates = Collections.emptyMap();

		if (source.nextToken() == JsonToken.START_ARRAY) {
			refFieldUpdates = readRefFieldUpdates(tracker);
		} else {
			source.skipChildren();
		}
		return refFieldUpdates;
	}

	public void readRefFieldUpdates(TrackerDto tracker, Map<ForeignTrackerItemFilterDto, List<TrackerLayoutLabelDto>> refFieldUpdates) throws IOException {
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			TrackerDto where = null;
			Integer statusId = null;

			boolean outgoing = false;
			TrackerLayoutLabelDto field = null;
			List<TrackerLayoutLabelDto> fieldUpdates = null;

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();

				if ("tracker".equals(fieldname)) {
					where = nextTrackerReference(tracker.getProject());
				} else if ("field".equals(fieldname)) {
					field = new TrackerLayoutLabelDto(source.nextIntValue(0));
				} else if ("status".equals(fieldname)) {
					if (source.nextToken() == JsonToken.VALUE_NUMBER_INT) {
						statusId = source.getIntValue();
					}
				} else if ("outgoing".equals(fieldname)) {
					outgoing = Boolean.TRUE.equals(source.nextBooleanValue());
				} else if ("fieldUpdates".equals(fieldname)) {
					// The field updates are read against the tracker referenced so far. The
					// "tracker" entry must therefore come before "fieldUpdates", or where is null
					// when they are read.
					fieldUpdates = nextFieldUpdates(where, false);
				} else {
					skipNext(fieldname);
				}
			}
			// An entry is kept only with a known tracker and at least one field update. Entries
			// with equal filters overwrite each other according to the filter's equals and
			// hashCode.
			if (where != null && fieldUpdates != null && fieldUpdates.size() > 0) {
				refFieldUpdates.put(new ForeignTrackerItemFilterSpec(where, statusId, field, outgoing), fieldUpdates);
			}
		} else {
			source.skipChildren();
		}
	}

	public void writeEscalations(TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> escalations) throws IOException {
		if (escalations != null && escalations.size() > 0) {
			target.writeArrayFieldStart("escalations");

			for (Map.Entry<String, List<TrackerItemEscalationRuleDto>> escalation : escalations.entrySet()) {
				// Escalation keys are tracker view names, looked up among this tracker's views. A
				// name with no matching view is dropped silently by writeEscalationRules.
				TrackerViewDto items = TrackerViewDaoImpl.getInstance().findByName(null, tracker.getId(),
						escalation.getKey(), TrackerViewDto.TRACKER_VIEW_TYPE);

				writeEscalationRules(tracker, items, escalation.getValue());
			}

			target.writeEndArray();
		}
	}

	public Map<String, List<TrackerItemEscalationRuleDto>> readEscalations(TrackerDto tracker) throws IOException {
		Map<String, List<TrackerItemEscalationRuleDto>> escalations = Collections.emptyMap();

		if (source.getCurrentToken() == JsonToken.START_ARRAY) {
			escalations = new HashMap<>();

			while ((source.nextToken() != JsonToken.END_ARRAY)) {
				readEscalationRules(tracker, escalations);
			}
		} else {
			source.skipChildren();
		}
		return escalations;
	}

	public Map<String, List<TrackerItemEscalationRuleDto>> nextEscalations(TrackerDto tracker) throws IOException {
		Map<String, List<TrackerItemEscalationRuleDto>> escalations = Collections.emptyMap();

		if (source.nextToken() == JsonToken.START_ARRAY) {
			escalations = readEscalations(tracker);
		} else {
			source.skipChildren();
		}
		return escalations;
	}

	public void writeEscalationRules(TrackerDto tracker, TrackerViewDto items, List<TrackerItemEscalationRuleDto> rules) throws IOException {
		if (items != null && rules != null && rules.size() > 0) {
			target.writeStartObject();
			writeTrackerViewReference("items", tracker, items);
			target.writeArrayFieldStart("rules");

			for (TrackerItemEscalationRuleDto rule : rules) {
				writeEscalationRule(rule);
			}

			target.writeEndArray();
			target.writeEndObject();
		}
	}

	public void readEscalationRules(TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> escalations) throws IOException {
		if (source.getCurrentToken() == JsonToken.START_OBJECT) {
			TrackerViewDto items = null;
			List<TrackerItemEscalationRuleDto> rules = null;

			while (source.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = source.getCurrentName();

				if ("items".equals(fieldname)) {
					// Rules are read relative to the items view found so far. "items" must precede
					// "rules" in the object, or each rule gets a null view.
					items = nextTrackerViewReference(tracker);
				} else if ("rules".equals(fieldname)) {
					if (source.nextToken() == JsonToken.START_ARRAY) {
						rules = new ArrayList<>();

						while ((source.nextToken() != JsonToken.END_ARRAY)) {
							TrackerItemEscalationRuleDto rule = readEscalationRule(tracker, items);

							if (rule != null) {
								rules.add(rule);
							}
						}
					} else {
						source.skipChildren();
					}
				} else {
					skipNext(fieldname);
				}
			}

			// Groups are keyed by view name. A later group for the same view replaces an earlier
			// one instead of merging with it.
			if (items != null && items.getName() != null && rules != null && rules.size() > 0) {
				escalations.put(items.getName(), rules);
			}
		} else {
			source.skipChildren();
		}
	}

	public void writeEscalationRule(TrackerItemEscalationRuleDto rule) throws IOException {
		if (rule != null) {
			target.writeStartObject();
			// Level is always written. Offset, unit, anchor, field and status appear only when
			// set, and the anchor is stored by its enum constant name, so renaming those constants
			// breaks existing exports.
			target.writeNumberField("level", rule.getLevel());

			if (StringUtils.isNotBlank(rule.getOffset())) {
				target.writeStringField("offset", rule.getOffset());
			}

			if (rule.getUnit() != null) {
				target.writeNumberField("unit", rule.getUnit());
			}

			if (rule.getAnchor() != null) {
				target.writeStringField("anchor", rule.getAnchor().name());
			}

			if (rule.getFieldId() != null) {
				target.writeNumberField("field", rule.getFieldId());
			}

			if (rule.getStatusId() != null) {
				target.writeNumberField("status", rule.getStatusId());
			}

			List<? extends IdentifiableDto> listeners = rule.getListeners();

			if (listeners != null && listeners.size() > 0) {
				target.writeArrayFieldStart("listeners");

				for (IdentifiableDto listener : listeners) {
					if (listener != null && listener.getId() != null) {
						String field = null;
						String name = null;

						// Only users, roles and fields can be expressed as listeners. Any other
						// listener type is skipped, and a field listener carries only its id, with
						// no name.
						if (listener instanceof UserDto) {
							field = "user";
							name = ((UserDto)listener).getName();
						} else if (listener instanceof RoleDto) {
							field = "role";
							name = ((RoleDto)listener).getName();
						} else if (listener instanceof TrackerLayoutLabelDto) {
							field = "field";
						}

						if (field != null) {
							target.writeStartObject();
							target.writeNumberField(field, listener.getId());

							if (StringUtils.isNotBlank(name)) {
								target.writeStringField("name", name);
							}

							target.writeEndObject();
						}
					}
				}

				target.writeEndArray();
			}

			target.writeEndObject();
		}
	}

}
