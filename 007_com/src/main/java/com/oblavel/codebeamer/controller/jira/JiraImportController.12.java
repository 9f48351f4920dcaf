package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.util.Failure;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Lazy(false)
@Controller
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	/**
	 * Marker stored in a change's ordinal: the change is applied to the local item but never
	 * logged. doLogFieldUpdate returns false for it.
	 */
	public static final Integer ONLY_APPLY_CHANGE = Integer.valueOf(-1);
	/**
	 * Marker stored in a change's ordinal: the change is logged but never applied locally.
	 * doApplyFieldUpdate returns false for it.
	 */
	public static final Integer ONLY_LOG_CHANGE = Integer.valueOf(-2);

	@Override
	protected NamedDto resolveNamedDto(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerLayoutLabelDto field, JsonNode value, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) throws Exception {
		NamedDto result = null;
		if (value != null && value.isObject()) {
			// The "self" URL names the kind of entity. For example
			// ".../rest/api/2/user?username=x" gives "/user?username=x", and the prefix checks
			// below dispatch on that.
			String self = StringUtils.substringAfter(getString(value.get("self"), null), "/rest/api/2");
			if (StringUtils.startsWith(self, "/group")) {
                UserGroup group = resolveGroup(tracker, value, restApi, importer, statistics);
                result = group != null ? group.getAttributes() : null;
			} else if (StringUtils.startsWith(self, "/user")) {
				result = resolveUser(tracker, value, restApi, importer, statistics);
			} else if (StringUtils.startsWith(self, "/project/")) {
				result = resolveProject(value, importer);
			} else if (StringUtils.startsWith(self, "/version/")) {
				result = resolveVersion(project, value);
			} else if (StringUtils.startsWith(self, "/component/")) {
				result = resolveComponent(project, value);
			} else if (StringUtils.startsWith(self, "/issue/")) {
				result = resolveTrackerItem(tracker, value, importer);
			} else if (TrackerSyncConfigurationDto.SPRINTS.equals(field)) {
				result = resolveSprint(project, value);
			} else if (TrackerTypeDto.TEAM.equals(getTrackerItemType(project, field, resolver))) {
				result = resolveConfigItem((JiraTrackerSyncConfig) project.getTracker("Teams"), value);
			} else {
				result = resolveChoiceOption(tracker, field, value);

				if (tracker != null && field != null && result != null) {
					TrackerLayoutLabelDto cascade = tracker.getField(field.getInteger("cascade"));
					if (cascade != null) {
						JsonNode childValue = value != null && value.isObject() ? value.get("child") : null;
						if (childValue instanceof ObjectNode) {
							// When a cascade child has both "id" and "value", the id is dropped so
							// the child option is matched by its value.
							if (childValue.has("id") && childValue.has("value")) {
								((ObjectNode) childValue).remove("id");
							}
						}

						importItemFieldValue(project, tracker, item, cascade, childValue, restApi, importer, statistics, resolver);
					}
				}
			}
		} else if (value != null && value.isTextual() && EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType())) {
			// Sprints can come as a text dump like "...Sprint@1a2b[id=5,name=S1,...]". parseSprint
			// gets only the part between the first "[" and the next "]".
			if (StringUtils.startsWith(value.asText(), "com.atlassian.greenhopper.service.sprint.Sprint@")) {
				result = parseSprint(project, StringUtils.substringBetween(value.asText(), "[", "]"));
			} else if (TrackerTypeDto.EPIC.equals(getTrackerItemType(project, field, resolver))) {
				result = getEpicByJiraKey(field, value.asText(), importer, resolver);
			} else if (TrackerTypeDto.TEAM.equals(getTrackerItemType(project, field, resolver))) {
				// A team value may be a numeric id or a name. If it does not parse as an integer,
				// it is looked up by name.
				try {
					result = resolveTeam(project, Integer.valueOf(value.asText()), null);
				} catch (Throwable ex) {
					result = resolveTeam(project, null, value.asText());
				}
			}
		} else {
			result = super.resolveNamedDto(project, tracker, item, field, value, restApi, importer, statistics, resolver);
		}

		return result;
	}

	@Override
	protected Object exportNamedDto(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerLayoutLabelDto field, NamedDto value, JiraRestClient restApi, TrackerLayoutLabelDto jiraField, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		NamedDto result = null;

		if (jiraField != null) {
			if (value != null && value.getId() != null) {
				if (value instanceof UserDto) {
					UserDto user = importer.hasUserReference(value.getId()) ? importer.getUserReference(value.getId(), null) : (UserDto) value;

					// The numbers passed to allowsMemberType are checked separately for users (2),
					// groups (4) and roles (8).
					if (jiraField.allowsMemberType(2)) {
						result = new NamedDto(null, user.getName());
					}
				} else if ((value instanceof ArtifactDto) && ((ArtifactDto) value).isA(18)) {
					ArtifactDto group = (ArtifactDto) value;

					if (jiraField.allowsMemberType(4)) {
						// The Jira group name comes first from the group's "jiraGroupName"
						// attribute, then from the "jira.group.<name>" property, then from the
						// local group name.
						result = new NamedDto(null, StringUtils.defaultString(group.getString("jiraGroupName"), getProperty("jira.group." + group.getName(), group.getName())));
					}
				} else if (value instanceof RoleDto) {
					if (jiraField.allowsMemberType(8)) {
						// not supported at the moment
					}
				} else if (value instanceof ProjectDto) {
					Integer jiraProjectId = ((ProjectDto) value).getInteger("Jira ID");
					if (jiraProjectId != null) {
						result = new NamedDto(jiraProjectId, value.getName());
					}
				} else if (value instanceof TrackerChoiceOptionDto) {
					result = tracker.getExportOption(field.getId(), value.getId());
				} else if (value instanceof TrackerItemDto) {
					TrackerItemDto refItem = ((TrackerItemDto) value);

					// prefer the cached instance of the referenced item
					TrackerItemDto check = resolver.getEntityCache().getTrackerItem(refItem);
					if (check != null) {
						refItem = check;
					}

					if (refItem.getTracker() != null) {
						// Epics are sent as their Jira key string and returned at once, skipping
						// the map encoding below. Other items need a positive Jira ID.
						if (refItem.isA(TrackerTypeDto.EPIC)) {
							TrackerLayoutLabelDto jiraKeyField = resolver.getBasicLayout(refItem.getTracker().getId()).getFieldByName("Jira Key");
							if (jiraKeyField != null) {
								return AttributedDto.toString(jiraKeyField.getValue(refItem));
							}
						} else {
							TrackerLayoutLabelDto jiraIdField = resolver.getBasicLayout(refItem.getTracker().getId()).getFieldByName("Jira ID");
							Integer jiraIssueId = getRemoteId(refItem, jiraIdField);
							if (jiraIssueId != null && jiraIssueId > 0) {
								result = new NamedDto(jiraIssueId, value.getName());
							}
						}
					}
				}
			}
		}

		Map<String, Object> encoded = null;
		if (result != null) {
			if (result.getId() != null) {
				// Team fields take the bare id as a string. Others get {"id": ...}, or, without an
				// id, {"value": ...} for choice options and {"name": ...} otherwise.
				if (TrackerTypeDto.TEAM.equals(getTrackerItemType(null, jiraField, null))) {
					return result.getId().toString();
				} else {
					encoded = Collections.singletonMap("id", result.getId().toString());
				}
			} else if (result.getName() != null) {
				if (result instanceof TrackerChoiceOptionDto) {
					encoded = Collections.singletonMap("value", result.getName());
				} else {
					encoded = Collections.singletonMap("name", result.getName());
				}
			}

			if (result instanceof TrackerChoiceOptionDto) {
				TrackerLayoutLabelDto cascade = tracker.getField(field.getInteger("cascade"));
				if (cascade != null) {
					Object childValue = exportFieldValue(project, tracker, item, cascade, cascade.getValue(item), restApi, jiraField, importer, resolver);
					if (childValue != null) {
						// The singleton map cannot be changed, so it is copied into a
						// LinkedHashMap before "child" is added.
						encoded = new LinkedHashMap<>(encoded);
						encoded.put("child", childValue);
					}
				}
			}
		}

		return encoded;
	}

	@Override
	protected Object exportNamedDto(JiraTrackerSyncConfig tracker, TrackerLayoutLabelDto field, String name) {
		return Collections.singletonMap("name", name);
	}

	@Override
	protected void addRemoteFieldUpdates(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerLayoutLabelDto field, List<IdentifiableFieldValueDto> changes, TrackerLayoutLabelDto jiraField, Map<String, Object> jiraUpdates, JiraRestClient restApi, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		String jiraKey = (String) tracker.getAttributeKey(jiraField);
		// Keys ending in "_cascade" are written as the "child" of their parent choice field in
		// exportNamedDto, so they get no update of their own.
		if (jiraKey != null && !StringUtils.endsWith(jiraKey, "_cascade")) {
			if ("status".equals(jiraKey)) {
				// Status is not a plain field update. The layout field itself is passed on, and
				// updateRemoteIssue takes it out of the map to drive workflow transitions.
				jiraUpdates.put(jiraKey, field);
			} else if (changes != null && changes.size() > 0) {
				List<Map<String, Object>> jiraChanges = new ArrayList<Map<String, Object>>(changes.size());
				boolean multiple = Boolean.TRUE.equals(jiraField.getMultipleSelection());

				Object oldValue = null;
				Object newValue = null;
				Comparable localValue = null;

				for (IdentifiableFieldValueDto change : changes) {
                    if (change != null) {
                        Object value = exportFieldValue(project, tracker, item, field, change.getValue(), restApi, jiraField, importer, resolver);
                        if (TrackerItemFieldHandler.ESTIMATED_H_LABEL_ID.equals(field.getId())) {
                            // The estimate field always goes to Jira's "timetracking" as an edit
                            // of "originalEstimate", whatever the change op.
                            jiraKey = "timetracking";
                            jiraChanges.add(Collections.singletonMap("edit", (value = Collections.singletonMap("originalEstimate", value))));
                        } else {
                            FieldUpdateOp op = FieldUpdateOp.valueOf(change.getTypeId());

                            // Add and Remove are only sent as such for multi-valued fields with a
                            // non-null value. For a single-valued field they are remembered here
                            // and turned into one Set after the loop.
                            if (op != FieldUpdateOp.Set && (!multiple || value == null)) {
                                if (op == FieldUpdateOp.Add && value != null) {
                                    newValue = value;
                                    localValue = change.getValue();
                                } else if (op == FieldUpdateOp.Remove && value != null) {
                                    oldValue = value;
                                }
                            } else {
                                jiraChanges.add(Collections.singletonMap(op.name().toLowerCase(), value));
                            }
                        }
                    }
				}

				// Only when no change was sent directly: a Remove with no Add still needs a new
				// value, taken from the item's current value. For a collection, that is the first
				// element that exports to a non-null value.
				if (jiraChanges.isEmpty() && (oldValue != null || newValue != null)) {
					if (newValue == null) {
						Object fieldValue = resolver.getItemFieldValue(null, item, tracker, field);
						if (fieldValue instanceof Collection<?>) {
							Collection<?> fieldValues = (Collection<?>) fieldValue;
							if (fieldValues.size() > 0) {
								for (Object element : fieldValues) {
									if ((newValue = exportFieldValue(project, tracker, item, field, element, restApi, jiraField, importer, resolver)) != null) {
										localValue = (Comparable<?>) element;
										break;
									}
								}
							}
						} else {
							newValue = exportFieldValue(project, tracker, item, field, fieldValue, restApi, jiraField, importer, resolver);
							localValue = (Comparable<?>) fieldValue;
						}
					}

					// apply incremental update operations locally only
					for (IdentifiableFieldValueDto change : changes) {
						if (change != null) {
							// The incremental ops stay in the list so they are applied locally,
							// but ONLY_APPLY_CHANGE keeps them out of the log. The Set added next
							// is logged but not applied, so the log shows the net result.
							change.setOrdinal(ONLY_APPLY_CHANGE);
						}
					}

					// add set attribute value update, only logged
					changes.add(new IdentifiableFieldValueDto(item, field.getId(), localValue, FieldUpdateOp.Set.ordinal(), ONLY_LOG_CHANGE));

					// export value
					jiraChanges.add(Collections.singletonMap(FieldUpdateOp.Set.name().toLowerCase(), newValue));
				}

				if (jiraChanges.size() > 0) {
					jiraUpdates.put(jiraKey, jiraChanges);
				} else {
					// Nothing was sent to Jira, so the local changes are dropped as well, keeping
					// both sides in step.
					changes.clear();
				}
			}
		} else {
			// A field with no Jira key of its own can still export through its base field: the
			// field a choice field depends on, or the table a column belongs to. The whole base
			// value is sent as one "set", unless that key is already being updated.
			TrackerLayoutLabelDto baseField = field.isChoiceField() ? tracker.getField(field.getDependsOn()) : field.isTableColumn() ? tracker.getField(TrackerLayoutLabelDto.getTableId(field.getTableIndex())) : null;
			if (baseField != null && (jiraField = tracker.getExportField(baseField.getId())) != null && (jiraKey = (String) tracker.getAttributeKey(jiraField)) != null && !jiraUpdates.containsKey(jiraKey)) {
				Object value = exportFieldValue(project, tracker, item, baseField, resolver.getItemFieldValue(null, item, tracker, baseField), restApi, jiraField, importer, resolver);
				jiraUpdates.put(jiraKey, Collections.singletonList(Collections.singletonMap("set", value)));
			}
		}
	}

	@Override
	protected boolean doApplyFieldUpdate(JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerLayoutLabelDto field, IdentifiableFieldValueDto update) {
		return update != null && !ONLY_LOG_CHANGE.equals(update.getOrdinal());
	}

	@Override
	public boolean doLogFieldUpdate(TrackerLayoutDto tracker, TrackerItemDto item, TrackerLayoutLabelDto field, IdentifiableFieldValueDto update, Failure failure) {
		return update != null && !ONLY_APPLY_CHANGE.equals(update.getOrdinal());
	}

	@Override
	protected boolean updateRemoteIssue(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerItemDto target, Map<Integer, List<IdentifiableFieldValueDto>> updates, JiraTrackerSyncConfig worklog, Integer remoteId, JiraRestClient remote, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver, List<IdentifiableFieldValueDto> foreignKeys) {
		// transfer active sprint to Jira
		List<IdentifiableFieldValueDto> versionUpdates = updates != null ? updates.get(TrackerItemFieldHandler.VERSION_LABEL_ID) : null;
		// A release change is turned into a sprint change, but only when sprints are exported and
		// the caller gave no explicit sprint update.
		if (versionUpdates != null && versionUpdates.size() > 0 && tracker.isExporting(TrackerSyncConfigurationDto.SPRINTS) && !updates.containsKey(TrackerSyncConfigurationDto.SPRINTS.getId())) {
			TrackerConfigurationDto versionTracker = project.getTracker("Releases");
			if (versionTracker != null) {
				TrackerLayoutLabelDto jiraIdField = versionTracker.getFieldByName("Jira ID");
				if (jiraIdField != null) {
					Integer newSprintId = null;
					Integer oldSprintId = null;

					for (IdentifiableFieldValueDto update : versionUpdates) {
						if (update != null && update.getValue() instanceof TrackerItemDto) {
							TrackerItemDto version = (TrackerItemDto) update.getValue();
							if (IdentifiableDto.equals(version.getTracker(), versionTracker.getTracker())) {
								Integer jiraId = getRemoteId(version, jiraIdField);
								// Sprints are stored as releases whose Jira ID is negative. For
								// example, a stored Jira ID of -42 means sprint 42.
								if (jiraId != null && jiraId < 0) {
									if (FieldUpdateOp.valueOf(update.getTypeId()) == FieldUpdateOp.Remove) {
										oldSprintId = -jiraId;
									} else if (!version.isDeleted()) {
										NamedDto status = version.getStatus();
										// Only releases with no status or a status id of 2 or less
										// count as the new active sprint.
										if (status == null || status.getId() == null || status.getId() <= 2) {
											newSprintId = -jiraId;
										}
									}
								}
							}
						}
					}

					if (oldSprintId != null || newSprintId != null) {
						if (newSprintId == null) {
							// When only a sprint was removed, the item's remaining active sprint
							// is sent instead. It may be null, which clears the sprint.
							newSprintId = getActiveSprintId(item, versionTracker.getTracker(), jiraIdField);
						}

						updates.put(TrackerSyncConfigurationDto.SPRINTS.getId(), Collections.singletonList(new IdentifiableFieldValueDto(item, TrackerSyncConfigurationDto.SPRINTS.getId(), newSprintId, FieldUpdateOp.Set.ordinal())));
					}
				}
			}
		}

		return super.updateRemoteIssue(project, tracker, item, target, updates, worklog, remoteId, remote, importer, statistics, resolver, foreignKeys);
	}

	@Override
	protected boolean updateRemoteIssue(
			ProjectConfiguration project,
			JiraTrackerSyncConfig tracker,
			TrackerItemDto item,
			TrackerItemDto target,
			Map<Integer, List<IdentifiableFieldValueDto>> updates,
			Integer jiraIssueId,
			Map<String, Object> fieldUpdates,
			List<IdentifiableFieldValueDto> attachmentUpdates,
			JiraTrackerSyncConfig worklog,
			List<IdentifiableFieldValueDto> workItemUpdates,
			JiraRestClient restApi,
			ImporterSupport importer,
			ImportStatistics statistics,
			TrackerItemFieldHandler resolver,
			List<IdentifiableFieldValueDto> jiraWorklogKeys) {

		TrackerLayoutLabelDto statusField = null;
		List<IdentifiableFieldValueDto> statusUpdate = null;
		boolean updated = false;

		if (fieldUpdates != null && fieldUpdates.size() > 0) {
			// The status entry is taken out so updateJiraIssue does not send it as a plain field.
			// Its updates move into statusUpdate for the transitions.
			Object status = fieldUpdates.remove("status");
			if (status instanceof TrackerLayoutLabelDto) {
				statusField = (TrackerLayoutLabelDto) status;
				statusUpdate = updates.remove(statusField.getId());
			}
		}

		try {
			// execute all suitable transitions to update JIRA status
			for (WorkflowTransitionDto transition = getJiraTransition(restApi, tracker, item, jiraIssueId, statusField, statusUpdate, statistics); transition != null; transition = getJiraTransition(restApi, tracker, item, jiraIssueId, statusField, statusUpdate, statistics)) {
				if (executeJiraTransition(restApi, importer, project, tracker, item, jiraIssueId, transition, statusField, statusUpdate.remove(0), fieldUpdates, updates, target, statistics, resolver)) {
					updated = true;
				}
			}

			// a resolution left over here was not set by any transition
			Object resolution = fieldUpdates.remove("resolution");
			if (resolution != null) {
				List<IdentifiableFieldValueDto> resolutionUpdates = updates.remove(TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
				if (resolutionUpdates != null && resolutionUpdates.size() > 0 && resolutionUpdates.get(0).getValue() != null) {
					// A failure is logged at DEBUG when statistics are collected, since it is also
					// recorded there. Otherwise it is logged at WARN.
					Failure failure = logFailure("PUT /issue/" + jiraIssueId, Collections.singletonMap("resolution", resolution), null, "Field 'resolution' not on any JIRA transition screen", (statistics != null ? Level.DEBUG : Level.WARN));
					if (statistics != null) {
						statistics.items("issues", true).errorLog(item).failed(tracker, TrackerItemFieldHandler.RESOLUTION_LABEL_ID, resolutionUpdates, failure, this);
					}
				}

				// The resolution is still applied locally, even though Jira did not take it.
				applyFieldUpdates(tracker, target, tracker.getField(TrackerItemFieldHandler.RESOLUTION_LABEL_ID), resolutionUpdates, resolver);
			}

			// update JIRA fields
			if (updateJiraIssue(restApi, importer, project, tracker, item, jiraIssueId, fieldUpdates, updates, target, statistics, resolver)) {
				updated = true;
			}

			// export comments and attachments
			if (exportCommentAndAttachmentUpdates(project, tracker, item, attachmentUpdates, "Jira ID", "Jira FileID", jiraIssueId, restApi, importer, statistics) > 0) {
				updated = true;
			}

			// export work item updates
			exportWorkItemUpdates(tracker, item, worklog, workItemUpdates, "Jira ID", jiraIssueId, restApi, statistics, jiraWorklogKeys);
		} catch (ResourceNotFoundException ex) {
			// A missing remote issue unlinks the local item. A "0" Jira ID is added to the worklog
			// keys, and the item is reported as not updated.
			clearSynchronizationFields(tracker.getTracker(), Collections.singletonList(item));

			jiraWorklogKeys.add(new IdentifiableFieldValueDto(item, getJiraIdField(tracker).getId(), "0", null));

			updated = false;
		}

		return updated;
	}
}
