package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.util.AssociationImportConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	protected static boolean isMappable(TrackerLayoutLabelDto field) {
		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 8:
				case 9:
				case 31: {
					return false;
				}
				case 19: {
					return true;
				}
				default:
					return !field.isTable() && !TrackerLayoutLabelDto.notMapableFields.contains(field.getId());
			}
		} else {
			return false;
		}
	}

	/** Used during import when a new CF is created that has no field ID, yet */
	public static final Integer NEW_CUSTOM_FLD = 99999;

	/** Imports the field list. */
	@Override
	protected Map<Object,TrackerLayoutLabelDto> importFields(JiraTrackerSyncConfig tracker, Set<Integer> customStatus, JsonNode node, boolean bidirect, Properties config) {
		Map<Object,TrackerLayoutLabelDto> result = Collections.emptyMap();
		if (node != null && node.isObject() && node.size() > 0) {
			int nextOffset = 10; //first offset unoccupied by current fields;
			int nextCustomIdx = 0; //first free (next unused) custom field index
			int nextChoiceIdx = 0; //first free (next unused) choice field index
			int nextTableIdx = 0;
			List<TrackerLayoutLabelDto> fields = tracker.getFields();
			Map<String, TrackerLayoutLabelDto> fieldArtifacts = new HashMap<String, TrackerLayoutLabelDto>(fields.size());	//tracker fields that have a 'Jira ID' attribute, by that attribute
			Map<String, TrackerLayoutLabelDto> idleFields = new HashMap<String, TrackerLayoutLabelDto>(16);	//mappable tracker fields without 'Jira ID', by REST field name (reused instead of creating new fields)

			//first map current tracker fields
			for (TrackerLayoutLabelDto field : fields) {
				if (field != null && field.getId() != null) {
					// The choice index is raised for every field, not only choice fields, so a new
					// choice field never reuses an index already taken.
					nextChoiceIdx = Math.max(nextChoiceIdx, TrackerLayoutLabelDto.getChoiceFieldIndex(field.getId()) + 1);
					if (TrackerLayoutLabelDto.isUserDefined(field.getId())) {
						nextCustomIdx = Math.max(nextCustomIdx, TrackerLayoutLabelDto.getCustomFieldIndex(field.getId()) + 1);
					} else if (TrackerLayoutLabelDto.isTable(field.getId())) {
						nextTableIdx = Math.max(nextTableIdx, TrackerLayoutLabelDto.getTableIndex(field.getId()) + 1);
					}
					// Offsets of 9000 and above are ignored so fields placed far down do not push
					// new fields past them; new fields start 10 after the highest lower offset,
					// e.g. offsets 10, 40 and 9500 give nextOffset 50.
					if (field.getOffset() != null && field.getOffset().intValue() < 9000) {
						nextOffset = Math.max(nextOffset, field.getOffset().intValue() + 10);
					}
					// Fields carrying a "Jira ID" attribute were created by an earlier import;
					// they are kept only if the Jira field is still reported, otherwise they may
					// be removed at the end.
					String jiraKey = field.getString("Jira ID");
					if (jiraKey != null) {
						fieldArtifacts.put(jiraKey, field);
					} else if (isMappable(field)) {
						// Mappable fields without a "Jira ID" are reused before any new custom
						// field is created, keyed by their REST field name.
						idleFields.put(TrackerItemFieldHandler.getRestFieldName(field), field);
					}
				}
			}
			//reference to the project, used for unqualified reference filters of new fields
			ReferenceDto<?> project = new ReferenceAdapter<>(tracker.getTracker().getProject(), null);

			//map the remaining Jira field IDs to Codebeamer field IDs
			Map<Integer, TrackerLayoutLabelDto> fieldExport = new HashMap<Integer, TrackerLayoutLabelDto>(32); //maps codebeamer field IDs to Jira fields
			TrackerLayoutLabelDto field;
			result = new HashMap<Object,TrackerLayoutLabelDto>(node.size());

			//check if any default fields required by Config
			String defaultFields = StringUtils.trimToNull(config.getProperty("default.fields"));
			if (defaultFields != null) {
				StringTokenizer parser = new StringTokenizer(defaultFields, ",");
				while (parser.hasMoreTokens()) {
					String fieldName = StringUtils.trimToNull(parser.nextToken());
					if (fieldName != null) {
						int fieldId = NumberUtils.toInt(config.getProperty("field." + fieldName, "-1"), -1);
						// A negative or missing "field.<name>" property resolves to -1 and skips
						// the name; only fields that already exist on the tracker are mapped, none
						// are created here.
						if (fieldId >= 0 && (field = tracker.getField(fieldId)) != null) {
							//configured default field exists --> map it by its name
							result.put(fieldName, field);
							if (bidirect) {
								TrackerLayoutLabelDto jiraField = field.clone();
								jiraField.setId(null);
								jiraField.setName(fieldName);
								jiraField.setInputType(field.getInputType());
								fieldExport.put(field.getId(), new ReadOnlyLayoutLabelDto(jiraField));
							}
							if (field.getAccessCtrl() == null || field.getAccessCtrl().intValue() == 2)	{
								//is it restricted by default (in set Role/field level defaults)?
								TrackerLayoutLabelDto unsetDefaults = (TrackerLayoutLabelDto) tracker.getDefaultsPerField(null).get(field.getId());
								if (unsetDefaults == null || unsetDefaults.getAccessPermissions() == null || unsetDefaults.getAccessPermissions().isEmpty()) {
									field.setAccessCtrl(0); //no restrictions
									// An unrestricted default field skips the per-status
									// permission step below; continue moves on to the next
									// configured field name.
									continue;
								}
								if (customStatus != null && customStatus.size() > 0) {
									for (Integer statusId : customStatus) {
										tracker.setFieldAccessPerms(field, statusId, Collections.singletonList(TrackerLayoutLabelDto.DEFAULT_PERMS));
									}
								}
							}
						}
					}
				}
			}
			//import all other fields...
			Iterator<Map.Entry<String, JsonNode>> it = node.fields();
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> fieldDef = it.next();
				TrackerLayoutLabelDto spec = getField(fieldDef.getKey(), fieldDef.getValue(), config);
				if (spec == null || Boolean.TRUE.equals(spec.getHidden())) continue;

				//lets grab a few information then sanitize/initialize the spec object...
				String key  	 = fieldDef.getKey();
				Integer target 	 = spec.getId();
				String  label   = spec.getLabel();
				int inputType  = spec.getInputType();
				String format  = spec.getString("format");
				// The spec keeps only the Jira-side description; its target ID is saved in target
				// before being cleared.
				spec.setId(null); //spec only describes the Jira field
				spec.setInputType(inputType);

				// For "versions", an item-referencing "Detected in" field replaces the target from
				// getField.
				if (StringUtils.equals(key, "versions")) {
					//special case: prefer the 'Detected in' field if it refers to items
					TrackerLayoutLabelDto detectedIn = tracker.getFieldByName("Detected in");
					if (detectedIn != null && EntityCache.TRACKER_ITEM_TYPE.equals(detectedIn.getReferenceType())) {
						target = detectedIn.getId(); //use "Detected in' instead of the default Version mapping
					}
				}
				field = tracker.getField(target);//resolve target ID to create maps...
				if (field != null) {
					//field already exists
					if (StringUtils.startsWith(key, "customfield_") && field.getInputType() != inputType) {
						//type mismatch in user mapping
						if (TrackerItemFieldHandler.TEAM_LABEL_ID.equals(field.getId()) && inputType == 5) {
							//re-purpose the Team field for this choice field
							field.setInputType(inputType);
							field.setReferenceFilters(null);
						} else if ((field.isNumericField() && (inputType == 1 || inputType == 2))
								|| (field.isTextField() && inputType != 5 && inputType != 6 && inputType != 7 && inputType != 12)) {
							//safe to import this CF
						} else {
							//cannot import this CF --> drop it to prevent damage!
							field = null;
						}
					}
				} else if (NEW_CUSTOM_FLD.equals(target) && inputType >= 0 && //create a new CF field for this:
						(field = fieldArtifacts.get(key)) == null && (field = idleFields.get(TrackerItemFieldHandler.toRestFieldName(spec.getName()))) == null) { //try to not create field if this field have already been created (use it instead)

					// Multiple-selection value types become a table with one column; choices use
					// the choice index range; everything else takes a plain custom field index.
					boolean table = Boolean.TRUE.equals(spec.getMultipleSelection()) && TrackerSyncConfigurationDto.isValueType(inputType);
					boolean choice = inputType == 5 || inputType == 6 || inputType == 7;
					int id = table ? TrackerLayoutLabelDto.getTableId(nextTableIdx++) :
							choice ? TrackerLayoutLabelDto.getChoiceFieldId(nextChoiceIdx++) :
								TrackerLayoutLabelDto.getCustomFieldId(nextCustomIdx++);

					//this is actually a new CF that we create now on tracker...
					field = spec.clone(); //create a copy of the spec
					field.setId(id);
					field.setTracker(tracker.getTracker());
					field.setOffset(nextOffset);
					nextOffset += 10;
					// These attributes describe the Jira spec and are cleared so they are not
					// stored on the new tracker field.
					field.clearAttribute("key");
					field.clearAttribute("depends");
					field.clearAttribute("target");
					field.clearAttribute("options");
					if (field.getListable() == null) {
						field.setListable(Boolean.FALSE);
					}
					if (field.getAccessCtrl() == null) {
						field.setAccessCtrl(0);
					}
					if (field.getReferenceFilters() != null) {
						for (ReferenceFilterDto reference : field.getReferenceFilters()) {
							if (reference != null && reference.getReference() == null) {
								// Unqualified reference filters would not be tied to a project, so
								// they are bound to this tracker's project.
								reference.setReference(project); //always assume qualified project;
							}
						}
					}
					field.setAttribute("Jira ID", key);
					// A table field holds its type in the column, so the table's own value type is
					// cleared after the column is built.
					if (table) {
						//create single default column for new multiple selection fields
						TrackerLayoutLabelDto column = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getTableColumnId(field.getTableIndex(), 0));
						column.setTracker(tracker.getTracker());
						column.setInputType(inputType);
						column.setLabel(StringUtils.capitalize(TrackerLayoutLabelDto.getTypeName(inputType)));
						column.setOffset(0);
						column.setAccessCtrl(0);
						field.setValueType(null);
						field.setTableColumns(Collections.singletonList(column));
					}
					fields.add(field);
				}

				//actually do update the field
				if (field != null && field.getId() != null) {
					// Fields mapped to proxies get no local updates but are still added to the
					// mapping and the export.
					if (!JiraTrackerSyncConfig.PROXIES.containsKey(field.getId())) { //field does not map to proxy
						field.setDescription(spec.getDescription());
						if (field.getId().intValue() == 32) {
							field.setLabel(label);	//use Jira label on this field
						} else {
							field.setRequired(spec.getRequired());
						}

						//update non user-defined fields!
						if (isMappable(field)) {
							// Once an idle field is mapped it must not be offered again as a reuse
							// candidate for a later Jira field.
							idleFields.remove(TrackerItemFieldHandler.getRestFieldName(field));	//since we map new field, forget fallback list
							if (field.getId().intValue() != 19) { //field 19 keeps its label
								field.setLabel(label);
							}
						}

						//...and update user-defined fields' options as needed!
						if (field.isTable()) {
							field.setAttribute("header", Boolean.FALSE);
							List<TrackerLayoutLabelDto> columns = field.getTableColumns();
							if (columns != null && columns.size() > 0) {
								//columns are not exported
								for (TrackerLayoutLabelDto column : columns) {
									// A null value marks table columns as not exported in
									// bidirectional sync.
									fieldExport.put(column.getId(), null);
								}
							}
						} else if (field.isChoiceField()) {
							//import choice options
							importChoiceOptions(tracker, field.getId(), getChoiceOptions(fieldDef.getValue().get("allowedValues")), config);
							//support cascading options (in 2 fields on tracker)
							if (StringUtils.endsWith(format, "cascadingselect")) {
								//child field may already exist on the tracker
								TrackerLayoutLabelDto cascade = fieldArtifacts.remove(key + "_cascade");
								if (cascade == null) {
									//create CF for selecting child options
									cascade = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(nextChoiceIdx++));
									cascade.setAttribute("Jira ID", key + "_cascade");
									cascade.setTracker(tracker.getTracker());
									cascade.setInputType(inputType);
									cascade.setLabel(getCascadingLabel(label));
									cascade.setOffset(nextOffset);
									cascade.setHidden(Boolean.TRUE);//this field is hidden by default
									cascade.setListable(Boolean.FALSE);
									cascade.setSameAccessAsField(field.getId()); //same access as the parent
									// The parent ID is stored in cols so the hidden child field is
									// linked back to its parent choice field.
									cascade.setCols(field.getId());
									nextOffset += 10; //reserve the next space as well if needed
									fields.add(cascade);
								}
								field.setAttribute("cascade", cascade.getId());//link parent to child
								// The child options depend on one parent value, so the parent must
								// be single selection.
								field.setMultipleSelection(Boolean.FALSE);	//force parent to be single selection
								configureCascadingSelect(tracker, field, cascade, fieldDef.getValue().get("allowedValues"), config);

								if (bidirect) {
									TrackerLayoutLabelDto nestedChoice = new TrackerLayoutLabelDto();
									nestedChoice.setName(key + "_cascade");
									nestedChoice.setInputType(6);
									fieldExport.put(cascade.getId(), nestedChoice);
								}
							}
						} else if (field.isUserDefined() || field.isTableColumn()) {
							//import modifiers for JIRA_NUMBER and JIRA_STRING types:
							if (field.isNumericField()) {
								field.setMaxValue(spec.getMaxValue());
							} else if (field.isTextField() && StringUtils.endsWith(format, "url")) {
								field.setAttribute("containsURL", Boolean.TRUE);
							}
						}
						//reset defaults (if there haven't been added defaults yet)
						if ((field.getAccessCtrl() == null || field.getAccessCtrl().intValue() == 2) && customStatus != null && customStatus.size() > 0) {
							//if no restrictions were set apply the default permissions per custom status
							for (Integer statusId : customStatus) {
								tracker.setFieldAccessPerms(field, statusId, Collections.singletonList(TrackerLayoutLabelDto.DEFAULT_PERMS));
							}
						}

					} //end field does not map to proxy
					// This mapping runs for proxy and local fields alike.
					tracker.addFieldMapping(spec, field, result, false);
					if (bidirect) {
						fieldExport.put(field.getId(), spec);//memorized for bidirectional export
					}
					// Removing the key marks the field as alive so the cleanup below keeps it.
					fieldArtifacts.remove(key); //this field is alive do NOT remove it
				}
			}
			if (fieldArtifacts.size() > 0) {
				//there are Jira fields in the current tracker that have not been collected above --> lets check if we can remove any
				for (TrackerLayoutLabelDto jiraField : fieldArtifacts.values()) {
					// Only IDs above 100 are removed, so fields with IDs up to 100 stay even if
					// Jira no longer reports them.
					if (jiraField.getId().intValue() > 100) {
						fields.remove(jiraField); //Jira field no longer present --> remove it
					}
				}
			}

			// This 'Jira ID' field must always exist
			field = tracker.getFieldByName("Jira ID");
			// The offset is reserved before the field is created, so it lands 10 past the last
			// used offset.
			if (field == null) {
				nextOffset += 10; //reserve the next space as well if needed
				field = addJiraIdField(tracker, fields, nextCustomIdx++, nextOffset);//create new field
			}
			result.put("id", field);
			// This 'Jira Key' field must always exist
			field = tracker.getFieldByName("Jira Key");
			// The key field is built the same way as the ID field and then relabelled as a string
			// field.
			if (field == null) {
				nextOffset += 10; //reserve the next space as well if needed
				field = addJiraIdField(tracker, fields, nextCustomIdx++, nextOffset);//create new field
				field.setInputType(0);
				field.setLabel("Jira Key");
				field.setDescription("The original Jira Issue Key");
				field.setTitle(null);
				field.setHidden(null);
			}
			result.put("key", field);

			//customize common/ignored field settings...
			tracker.setImportingUsers(true);
			tracker.setImportingGroups(true);
			tracker.setImportingRoles(true);
			tracker.setImportingReference(EntityCache.TRACKER_ITEM_TYPE, TrackerImportConfigurationDto.EPIC_QUALIFIER, true); //always convert epic-name values
			tracker.setImportingReference(EntityCache.TRACKER_ITEM_TYPE, TrackerImportConfigurationDto.VERSION_QUALIFIER, true); //always convert version values
			tracker.setImportingReference(EntityCache.TRACKER_ITEM_TYPE, TrackerImportConfigurationDto.COMPONENT_QUALIFIER, true); //always convert components values
			//default association mapping
			tracker.setAssocMapping("*", new AssociationImportConfiguration(null, null));
			//customize values
			result.put("comment", TrackerImportConfigurationDto.COMMENTS);
			result.put("attachment", TrackerImportConfigurationDto.ATTACHMENTS);
			result.put("changelog", TrackerImportConfigurationDto.HISTORY);
			result.put("worklog", TrackerImportConfigurationDto.WORKLOG);

			//configure Jira-compatible export for comments, attachments and worklog as well
			if (bidirect) {
				TrackerLayoutLabelDto comments = new TrackerLayoutLabelDto();
				comments.setName("comment");
				TrackerLayoutLabelDto attachments = new TrackerLayoutLabelDto();
				attachments.setName("attachment");
				TrackerLayoutLabelDto worklog = new TrackerLayoutLabelDto();
				worklog.setName("worklog");

				//remember what was mapped, too
				fieldExport.put(TrackerImportConfigurationDto.COMMENTS.getId(), new ReadOnlyLayoutLabelDto(comments));
				fieldExport.put(TrackerImportConfigurationDto.ATTACHMENTS.getId(), new ReadOnlyLayoutLabelDto(attachments));
				fieldExport.put(TrackerImportConfigurationDto.WORKLOG.getId(), new ReadOnlyLayoutLabelDto(worklog));

				//fields listed in 'single.user.fields' are restricted to a single selection
				String singleUserFields = StringUtils.trimToNull(config.getProperty("single.user.fields"));
				if (singleUserFields != null) {
					StringTokenizer parser = new StringTokenizer(singleUserFields, ",");
					while (parser.hasMoreTokens()) {
						String fieldName = StringUtils.trimToNull(parser.nextToken());
						// Only names already in the result map are changed, so unknown names in
						// "single.user.fields" are ignored.
						if (fieldName != null && (field = result.get(fieldName)) != null) {
							field.setMemberType(2);
							field.setMultipleSelection(Boolean.FALSE); //and do this as single-choice
						}
					}
				}
			}
			// The field list, mapping and export are stored only when node is a non-empty object;
			// otherwise the tracker is left unchanged and an empty map is returned.
			tracker.setFields(fields);
			tracker.setFieldMapping(result);
			tracker.setFieldExport(fieldExport);
		}
		return result;
	}

	/** Sets up Resolution field (mainly; but also accessibility of Resolved/unResolved fields in general). */
	protected void setupTrackerResolution(JiraTrackerSyncConfig tracker, Integer fieldId, Collection<RoleDto> roles) {
		//customize fixed/predefined fields...
		TrackerLayoutLabelDto resolution = tracker.getField(fieldId);
		// A null fieldId or a field not on the tracker leaves the tracker unchanged.
		if (resolution == null) {
			return; //cannot update something not existing
		}
		//Resolution is not enforced
		resolution.setRequired(null);
		// Access control 2 makes the global read-only permissions below and the per-status
		// settings take effect.
		resolution.setAccessCtrl(2);

		//Resolution is read-only by default and writable in resolved statuses
		List<AccessPermissionDto> readOnlyPerms = new ArrayList<AccessPermissionDto>(roles.size());
		List<AccessPermissionDto> readWritePerms = new ArrayList<AccessPermissionDto>(roles.size());
		for (RoleDto role : roles) {
			readOnlyPerms.add(new AccessPermissionDto(role, 1));
			readWritePerms.add(new AccessPermissionDto(role, 3));
		}
		tracker.setFieldAccessPerms(resolution, null, readOnlyPerms); //on global level...
		//statuses decide if the field is required or not
		Map<Object, TrackerChoiceOptionDto> statusOptions = tracker.getChoiceOptions(TrackerItemFieldHandler.STATUS_LABEL_ID);
		if (statusOptions != null && statusOptions.size() > 0) { //update flags!
			TrackerLayoutLabelDto statusSpecific = null;
			for (Map.Entry<Object, TrackerChoiceOptionDto> statusOption : statusOptions.entrySet()) {
				// Only Integer keys are real status options; other keys in the map are skipped.
				if (statusOption.getKey() instanceof Integer) {
					TrackerChoiceOptionDto status = statusOption.getValue();
					if (TrackerItemDto.Flag.Resolved.check(status.getFlags())) {
						statusSpecific = tracker.getStatusSpecificSettings(resolution, status.getId());
						statusSpecific.setRequired(Boolean.TRUE);
						statusSpecific.setAccessPermissions(readWritePerms);
					} else {
						// Non-resolved statuses only reset settings that already exist; none are
						// created for them.
						statusSpecific = (TrackerLayoutLabelDto) tracker.getDefaultsPerField(status.getId()).get(resolution.getId());
						if (statusSpecific != null) {
							statusSpecific.setRequired(Boolean.FALSE);
							statusSpecific.setAccessPermissions(null);
						}
					}
				}
			}
			//clear it on transitions leaving a resolved status
			List<WorkflowTransitionDto> transitions = tracker.getTransitions();
			if (transitions != null && transitions.size() > 0) {
				TrackerLayoutLabelDto clearResolution = new TrackerLayoutLabelDto();
				clearResolution.setId(resolution.getId());
				clearResolution.setFlags(FieldUpdateOp.Clear.ordinal());
				clearResolution.setRequired(Boolean.TRUE);
				List<TrackerLayoutLabelDto> fieldUpdates = Collections.singletonList(clearResolution);
				for (WorkflowTransitionDto transition : transitions) {
					//mark transition that it needs to clear 'resolution' when moving away from 'Resolved' status!
					TrackerChoiceOptionDto fromStatus = statusOptions.get(transition.getFromStatusId());
					TrackerChoiceOptionDto toStatus = statusOptions.get(transition.getToStatusId());
					// Only transitions from a resolved to a non-resolved status clear the
					// resolution; transitions between two resolved statuses keep it.
					if (fromStatus != null && TrackerItemDto.Flag.Resolved.check(fromStatus.getFlags()) && toStatus != null &&
							!TrackerItemDto.Flag.Resolved.check(toStatus.getFlags())) {
						List<WorkflowActionDto> actions  = transition.getActions();
						if (actions != null && actions.size() > 0) {
							boolean exists = false;
							for (WorkflowActionDto action : actions) {
								// The check stops a repeated run from adding a second identical
								// selfUpdates action.
								if (action != null && "selfUpdates".equals(action.getName()) && action.hasFieldUpdate(clearResolution)) {
									exists = true;
									break; //field update have already been added
								}
							}
							if (!exists) {
								//add resolution field update to allow clearing it when moving out of it...
								actions = new ArrayList<WorkflowActionDto>(actions);
								actions.add(new WorkflowActionDto("selfUpdates", (byte)0, null, null, fieldUpdates));
								transition.setActions(actions);
							}
						} else {
							//create selfUpdates action
							transition.setActions(Collections.singletonList(new WorkflowActionDto("selfUpdates", (byte)0, null, null, fieldUpdates)));
						}
					}
				}
			}
		}
	}

}
