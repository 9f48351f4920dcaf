package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.Failure;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.HttpStatusCodeException;

@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	public static final Logger logger = Logger.getLogger(JiraImportController.class);

	/**
	 * Takes each field that Jira reported in the "errors" object of a response out of both update
	 * maps. Returns true if at least one field of the request was removed, so the caller can retry
	 * with the rest.
	 */
	protected boolean skipFieldErrors(JiraTrackerSyncConfig tracker, TrackerItemDto item, Map<Integer, List<IdentifiableFieldValueDto>> updates, Map<String, Object> jiraUpdates, String request, JsonNode result, TrackerItemDto target, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		boolean skipped = false;
		if (result != null && result.isObject()) {
			final JsonNode errors = result.get("errors");
			if (errors != null && errors.isObject() && errors.size() > 0) {
				Iterator<Map.Entry<String, JsonNode>> fit = errors.fields();
				while (fit.hasNext()) {
					Map.Entry<String, JsonNode> jiraField  = fit.next();
					// Removing the entry from the request ensures a retry no longer sends a field
					// Jira rejected. Error keys with no matching entry in the request are ignored
					// and do not count as skipped.
					Object                      jiraUpdate = jiraUpdates.remove(jiraField.getKey());
					if (jiraUpdate != null) {
						TrackerLayoutLabelDto       field = tracker.getMappedField(jiraField.getKey());
						if (field != null) {
							List<IdentifiableFieldValueDto> rejected = updates.remove(field.getId());
							if (rejected != null && rejected.size() > 0) {
								if (statistics != null) {
									statistics.items("issues", true).errorLog(item).failed(tracker, field.getId(), rejected, logFailure(request, Collections.singletonMap(jiraField.getKey(), jiraUpdate), null, toPrettyJSONString(jiraField.getValue()), Level.DEBUG), this);
								} else if (logger.isInfoEnabled()) {
									logger.info("Skipping update of \"" + jiraField.getKey() + "\" because: " + jiraField.getValue());
								}
								// The rejected values are passed to applyFieldUpdates on the
								// target after being dropped from updates, and this runs whether
								// or not statistics are collected.
								applyFieldUpdates(tracker, target, field, rejected, resolver);
							}
						}
						skipped = true;
					}
				}
			}
		}
		return skipped;
	}

	private boolean resolveJiraErrors(JiraTrackerSyncConfig tracker, JsonNode result, TrackerItemDto trackerItem,
									  UserDto userDto, String jiraUser, Map<String, Object> jiraUpdateParams) {
		// A dry run on a clone first, so that the item and the request are changed only when all
		// errors are resolvable and never half-fixed.
		boolean canFix = resolveJiraErrors(tracker, result, trackerItem, userDto, jiraUser, jiraUpdateParams, true);
		if (canFix) {
			resolveJiraErrors(tracker, result, trackerItem, userDto, jiraUser, jiraUpdateParams, false);
		}
		return canFix;
	}

	private boolean resolveJiraErrors(JiraTrackerSyncConfig tracker, JsonNode result, TrackerItemDto trackerItem,
									  UserDto userDto, String jiraUser, Map<String, Object> jiraUpdateParams, boolean isClone) {
		// Two passes over the same errors: with isClone true the edits go to a clone of the item
		// and the Jira request is left alone, and only if every error can be resolved does the
		// second pass edit the real item and the "fields" map of the request.
		boolean canFix = true;
		UserDto jiraUserDto = userManager.findByName(userDto, jiraUser);
		TrackerItemDto clone = isClone ? trackerItem.clone() : trackerItem;
		try {
			if (result != null && result.isObject()) {
				final JsonNode errors = result.get("errors");
				if (errors != null && errors.isObject() && errors.size() > 0) {
					Iterator<Map.Entry<String, JsonNode>> errorFields = errors.fields();
					boolean successChange = true;
					// Stops at the first error that cannot be resolved
					while (successChange && errorFields.hasNext()) {
						// The flag is reset for each error, so the loop ends at the first mapped
						// error whose value is neither a user nor a list made up only of users,
						// nor an empty field 3. Errors on unmapped Jira fields leave the flag true
						// and are skipped.
						successChange = false;
						Map.Entry<String, JsonNode> currentError = errorFields.next();
						final String jiraField = currentError.getKey();
						final TrackerLayoutLabelDto field = tracker.getMappedField(jiraField);
						if (field == null) {
							continue;
						}
						Object fieldValue = field.getValue(clone);
						if (fieldValue != null) {
							if (fieldValue instanceof UserDto) {
								// A rejected user value is replaced by the user named jiraUser,
								// and the request sends it as {"name": ...}.
								field.setValue(clone, jiraUserDto);
								if (!isClone) {
									Map<String, Object> fieldJiraParams = (Map<String, Object>) jiraUpdateParams.get("fields");
									fieldJiraParams.put(jiraField, Collections.singletonMap("name", jiraUserDto.getName()));
								}
								successChange = true;
								continue;
							} else if (fieldValue instanceof Collection) {
								Collection valueCollection = (Collection) fieldValue;
								boolean isAllUser = true;
								for (Object originValue : valueCollection) {
									if (!(originValue instanceof UserDto)) {
										isAllUser = false;
										break;
									}
								}
								// An empty collection also counts as all users here, so it gets
								// replaced by a single-element list holding the Jira user.
								if (isAllUser) {
									field.setValue(clone, Collections.singletonList(jiraUserDto));
									if (!isClone) {
										Map<String, Object> fieldJiraParams = (Map<String, Object>) jiraUpdateParams.get("fields");
										fieldJiraParams.put(jiraField, Collections.singletonMap("name", jiraUserDto.getName()));
									}
									successChange = true;
								}
							}
						} else if (field.getId() == 3) { // an empty field 3 gets a placeholder value
							field.setValue(clone, "--");
							if (!isClone) {
								Map<String, Object> fieldJiraParams = (Map<String, Object>) jiraUpdateParams.get("fields");
								fieldJiraParams.put(jiraField, "--");
							}
							successChange = true;
						}
					}
					// An empty "errors" object never reaches this check, so it returns true even
					// though nothing was changed.
					if (!successChange) {
						canFix = false;
					}
				}
			}
		} catch (Throwable t) {
			canFix = false;
		}
		return canFix;
	}

	protected void addRemoteIssueLink(RestHttpClient restApi, ImporterSupport importer, TrackerItemDto item, Integer jiraIssueId) {
		Map<String, Object> metaData = importer.get("com.oblavel.codebeamer");
		String              baseUrl  = Config.getCodeBeamerBaseUrl(true);

		Map<String, Object> icon   = new LinkedHashMap<>(4);
			icon.put("url16x16", baseUrl + "/images/CB_Logo_32.jpg");
			icon.put("title",    "Oblavel CodeBeamer Issue");
		Map<String, Object> link   = new LinkedHashMap<>(4);
			link.put("url",    baseUrl + item.getUrlLink());
			link.put("icon",   icon);
			link.put("title",  item.getKeyAndId());
			link.put("summary", item.getName());
		Map<String, Object> params = new LinkedHashMap<>(4);
			// The global id joins this instance's id with the item id, which lets Jira tell apart
			// links coming from different servers to the same item.
			params.put("globalId",    getCodeBeamerId() + '-' + item.getId());
			params.put("application", metaData.get("generator"));
			params.put("object",      link);
		JsonNode            result = null;
		try {
			if (logger.isDebugEnabled())
				logger.debug("POST /issue/" + jiraIssueId + "/remotelink, body: " + toPrettyJSONString(params));
			result = restApi.postForObject("/rest/api/2/issue/" + jiraIssueId + "/remotelink", params, JsonNode.class);
		} catch (Throwable ex) {
			// Failures are only logged and nothing is thrown, so a missing remote link never
			// aborts the sync. For HTTP errors the response body is parsed for the log.
			result = ex instanceof HttpStatusCodeException ? parseJSON(((HttpStatusCodeException) ex).getResponseBodyAsString()) : null;
			logger.warn("POST /issue/" + jiraIssueId + "/remotelink, body: " + toPrettyJSONString(params) + ", result: " + toPrettyJSONString(result), ex);
		}
	}

	@Override
	protected void importWorkLog(TrackerItemDto item, Map<Integer, TrackerItemDto> existing, JsonNode worklog, JiraTrackerSyncConfig tracker, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics) {
		if (item != null && worklog != null && tracker != null) {
			if (worklog.isObject()) {
				// Jira returns worklogs in pages. The first page arrives inline; from startAt > 0
				// on, each further page is fetched 50 at a time. For example, total 120 with an
				// inline page of 20 loads pages at 20, 70 and 120, so the loop stops after start
				// 70.
				int start = getInt(worklog.get("startAt"), null);
				int page  = getInt(worklog.get("maxResults"), null);
				int total = getInt(worklog.get("total"), null);
				// If the inline page reports maxResults 0 while total is positive, start never
				// advances and the loop does not end.
				for ( ; start < total; start += page) {
					if (start > 0) {
						page    = 50;
						worklog = restApi.getForObject("/rest/api/2/issue/" + getRemoteId(item) + "/worklog?&startAt=" + start + "&maxResults=" + page, JsonNode.class);
					}
					super.importWorkLog(item, existing, worklog.get("worklogs"), tracker, restApi, importer, statistics);
				}
			} else {
				super.importWorkLog(item, existing, worklog, tracker, restApi, importer, statistics);
			}
		}
	}

	@Override
	protected TrackerItemDto getWorkItem(JsonNode item) {
		TrackerItemDto result = null;
		if (item != null && item.isObject()) {
			result = new TrackerItemDto();
			result.setId(getInteger(item.get("id"), null));
			result.setSubmitter(getUser(item.get("author")));
			result.setSubmittedAt(getDate(item.get("created"), null));
			result.setStartDate(getDate(item.get("started"), null));
			result.setName(getString(item.get("comment"), null));

			Integer spent = getInteger(item.get("timeSpentSeconds"), null);
			if (spent != null && spent > 0) {
				// Jira reports seconds; multiplying by 1000L gives millis in long arithmetic so
				// the result cannot overflow int. Zero or negative values leave the spent time
				// unset.
				result.setSpentMillis(spent * 1000L);
			}
		}
		return result;
	}

	@Override
	protected Integer exportWorkItem(JiraTrackerSyncConfig tracker, TrackerItemDto item, JiraTrackerSyncConfig worklogTracker, TrackerItemDto workItem, Integer jiraId, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		StringBuilder comment = new StringBuilder(StringUtils.length(workItem.getName()) + 60);
			// Worklogs written to Jira carry "CB: " plus the submitter's real name, since the
			// entry is created by the account of the connection and not by the submitter. A null
			// submitter causes a NullPointerException here, before the try block.
			comment.append("CB: ").append(workItem.getSubmitter().getRealName());
			if (StringUtils.isNotBlank(workItem.getName())) {
				comment.append(": ").append(workItem.getName());
			}
		Map<String, Object> params = new LinkedHashMap<>(8);
			params.put("started",   JiraRestClient.encodeDate(workItem.getStartDate()));
			// A missing spent time is sent as a zero duration and not left out.
			params.put("timeSpent", JiraRestClient.encodeDuration(workItem.getSpentMillis() != null ? workItem.getSpentMillis() : 0));
			params.put("comment",   comment.toString());
		String   request = null;
		JsonNode result;
		try {
			// A null jiraId means the work item has no Jira counterpart yet. POST returns the new
			// id, which is handed back so the caller can store it; on failure the old value,
			// possibly null, is returned.
			if (jiraId == null) {
				// this is a new work log
				request = logRequest("POST /issue/" + jiraIssueId + "/worklog", params);
				result = restApi.postForObject("/rest/api/2/issue/" + jiraIssueId + "/worklog", params, JsonNode.class);
				if (result != null) {
					jiraId = getInteger(result, "id");
					if (statistics != null) {
						if (tracker.isIncremental()) {
							// Incremental runs log each change against the owning issue, while
							// full imports only count worklogs. An update in incremental mode is
							// also logged as FieldUpdateOp.Add.
							statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Add, workItem);
						} else {
							getWorklogNumbers(statistics, true).addImported(workItem);
						}
					}
				}
			} else {
				request = logRequest("PUT /issue/" + jiraIssueId + "/worklog/" + jiraId, params);
				restApi.put("/rest/api/2/issue/" + jiraIssueId + "/worklog/" + jiraId, params);
				if (statistics != null) {
					if (tracker.isIncremental()) {
						statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Add, workItem);
					} else {
						getWorklogNumbers(statistics, true).addUpdated(workItem, workItem);
					}
				}
			}
		} catch (Throwable ex) {
			Failure failure = logFailure(request, params, ex);
			if (statistics != null) {
				if (tracker.isIncremental()) {
					statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Add, workItem, failure);
				} else {
					getWorklogNumbers(statistics, true).errorLog(workItem).failed(getJiraIdField(worklogTracker), FieldUpdateOp.Add, null, failure);
				}
			}
		}
		return jiraId;
	}

	@Override
	protected boolean deleteWorkItem(JiraTrackerSyncConfig tracker, TrackerItemDto item, JiraTrackerSyncConfig worklogTracker, TrackerItemDto workItem, Integer jiraId, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		String request = logRequest("DELETE /issue/" + jiraIssueId + "/worklog/" + jiraId, null);
		try {
			restApi.delete("/rest/api/2/issue/" + jiraIssueId + "/worklog/" + jiraId);
			if (statistics != null) {
				statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Remove, workItem);
			}
			// Returns true only after Jira has accepted the DELETE; any exception is logged and
			// yields false.
			return true;
		} catch (Throwable ex) {
			Failure failure = logFailure(request, null, ex);
			if (statistics != null) {
				statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Remove, workItem, failure);
			}
		}
		return false;
	}

	@Override
	protected void importComments(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, CommentsAndAttachments existing, JsonNode comments, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics) {
		if (item != null && comments != null) {
			if (comments.isObject()) {
				int start = getInt(comments.get("startAt"), null);
				int page  = getInt(comments.get("maxResults"), null);
				int total = getInt(comments.get("total"), null);
				// Same paging as for worklogs: the inline page first, then 50 per request until
				// total is reached.
				for ( ; start < total; start += page) {
					if (start > 0) {
						page     = 50;
						comments = restApi.getForObject("/rest/api/2/issue/" + getRemoteId(item) + "/comment?startAt=" + start + "&maxResults=" + page, JsonNode.class);
					}
					super.importComments(project, tracker, item, existing, comments.get("comments"), restApi, importer, statistics);
				}
			} else {
				super.importComments(project, tracker, item, existing, comments, restApi, importer, statistics);
			}
		}
	}

	@Override
	protected ArtifactConfiguration getComment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, JsonNode comment) {
		ArtifactConfiguration result = null;
		if (comment != null && comment.isObject()) {
			ArtifactDto artifact = new ArtifactDto();
			artifact.setId(getInteger(comment.get("id"), null));
			artifact.setOwner(getUser(comment.get("author")));
			artifact.setCreatedAt(getDate(comment.get("created"), null));
			artifact.setLastModifiedBy(getUser(comment.get("updateAuthor")));
			artifact.setLastModifiedAt(getDate(comment.get("updated"), null));
			artifact.setDescription(JiraWikiMarkup.jira2cb(getString(comment.get("body"), null)));
			artifact.setDescriptionFormat("W");

			List<AccessPermissionDto> permissions = Collections.emptyList();
			JsonNode                  visibility  = comment.get("visibility");
			// Only role-based visibility is mapped. Group visibility and unknown roles leave the
			// permissions empty, so the comment is not restricted.
			if (visibility != null && visibility.isObject() && StringUtils.equals(getString(visibility.get("type"), null), "role")) {
				// Limit access depending on the role restrictions.
				RoleDto role = tracker.getMappedRole(getString(visibility.get("value"), null));
				if (role != null) {
					// The comment is limited to the mapped role using access level 3.
					permissions = Collections.singletonList(new AccessPermissionDto(role, 3));
				}
			}

			result = new ArtifactConfiguration(artifact).setPermissions(permissions);
		}
		return result;
	}

	@Override
	protected Integer exportComment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, ArtifactConfiguration comment, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		TrackerItemDto item     = comment.getItem();
		ArtifactDto    artifact = comment.getArtifact();
		// The "Jira ID" stored on the artifact decides between POST (new) and PUT (update).
		Integer        jiraId   = artifact.getInteger("Jira ID");
		Map<String, Object> params = new LinkedHashMap<>(4);
			// Descriptions in format "W" are converted back to Jira wiki markup; any other format
			// is sent unchanged.
			params.put("body", "W".equals(artifact.getDescriptionFormat()) ? JiraWikiMarkup.cb2jira(artifact.getDescription()) : artifact.getDescription());
		List<AccessPermissionDto> permissions = comment.getPermissions();
		// Only a comment with exactly one permission gets a role visibility in Jira. With none or
		// several the comment is exported unrestricted.
		if (permissions != null && permissions.size() == 1) {
			// The comment will be explicitly visible only to the given role.
			NamedDto jiraRole = tracker.getExportRole(permissions.get(0).getRoleId());
			if (jiraRole != null && jiraRole.getName() != null) {
				Map<String, Object> visibility = new LinkedHashMap<>(4);
					visibility.put("type",  "role");
					visibility.put("value", jiraRole.getName());
				params.put("visibility", visibility);
			}
		}
		JsonNode result;
		String   request = null;
		try {
			if (jiraId == null) {
				// It is exported for the first time.
				request = logRequest("POST /issue/" + jiraIssueId + "/comment", params);
				result = restApi.postForObject("/rest/api/2/issue/" + jiraIssueId + "/comment", params, JsonNode.class);
				if (result != null) {
					jiraId = getInteger(result, "id");
					if (statistics != null) {
						if (tracker.isIncremental()) {
							statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Add, artifact);
						} else {
							statistics.numbers("comments").addImported();
						}
					}
				}
			} else {
				request = logRequest("PUT /issue/" + jiraIssueId + "/comment/" + jiraId, params);
				restApi.put("/rest/api/2/issue/" + jiraIssueId + "/comment/" + jiraId, params);
				if (statistics != null) {
					if (tracker.isIncremental()) {
						statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Add, artifact);
					} else {
						statistics.numbers("comments").addUpdated();
					}
				}
			}
		} catch (Throwable ex) {
			Failure failure = logFailure(request, params, ex);
			if (statistics != null) {
				if (tracker.isIncremental()) {
					statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Add, artifact, failure);
				} else {
					statistics.numbers("comments").addFailed();
				}
			}
		}
		return jiraId;
	}

	@Override
	protected boolean deleteComment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, ArtifactConfiguration comment, Integer commentId, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		TrackerItemDto item     = comment.getItem();
		ArtifactDto    artifact = comment.getArtifact();
		// The request is built before the try block so the failure log can report which DELETE
		// failed.
		String request = logRequest("DELETE /issue/" + jiraIssueId + "/comment/" + commentId, null);
		try {
			restApi.delete("/rest/api/2/issue/" + jiraIssueId + "/comment/" + commentId);
			if (statistics != null) {
				statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Remove, artifact);
			}
			// Returns false on any failure so the caller keeps its local link to the comment.
			return true;
		} catch (Throwable ex) {
			Failure failure = logFailure(request, null, ex);
			if (statistics != null) {
				statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Remove, artifact, failure);
			}
		}
		return false;
	}

}
