package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.Failure;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerItemHistoryConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.util.BinaryStreamResource;
import com.oblavel.codebeamer.security.util.RestFileResource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;

@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	public static final Logger logger = Logger.getLogger(JiraImportController.class);

	public static final Integer JIRA_REF_TYPE = JiraTrackerSyncConfig.REF_TYPE_ID;
	/**
	 * Type id derived from the string's hashCode, so it stays stable across runs as long as the
	 * literal is unchanged.
	 */
	public static final Integer JIRA_ISSUE_TYPE = "JIRA Issue".hashCode();

	@Override
	protected ArtifactConfiguration getAttachment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, JsonNode attachment, JiraRestClient restApi) {
		ArtifactConfiguration result = null;
		
		if (attachment != null && attachment.isObject()) {
			ArtifactDto artifact = new ArtifactDto();
			artifact.setId(getInteger(attachment.get("id"), null));
			artifact.setOwner(getUser(attachment.get("author")));
			artifact.setCreatedAt(getDate(attachment.get("created"), null));
			artifact.setName(getString(attachment.get("filename"), null));
			artifact.setFileSize(getLong(attachment.get("size"), null));
			artifact.setLastModifiedBy(getUser(attachment.get("updateAuthor")));
			artifact.setLastModifiedAt(getDate(attachment.get("updated"), null));
			
			result = new ArtifactConfiguration(artifact, new RestFileResource(restApi, artifact, getString(attachment.get("content"), null)));
		}
		
		return result;
	}

	@Override
	protected Integer exportAttachment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, ArtifactConfiguration attachment, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		TrackerItemDto item = attachment.getItem();
		ArtifactDto artifact = attachment.getArtifact();
		BinaryStreamDto content = attachment.getContent();
		// A non-null stored file id marks the attachment as already uploaded, so no request is
		// sent and the stream is only closed. If the content or its stream is null, nothing
		// happens and the stored id, possibly null, is returned.
		Integer jiraId = artifact.getInteger("Jira FileID");
		if (content != null && content.getInputStream() != null) {
			String body = attachment.toString();
			if (jiraId == null) {
				String request = logRequest("/issue/" + jiraIssueId + "/attachments", body);
				try {
					HttpHeaders headers = new HttpHeaders();
			        // The attachment upload endpoint rejects multipart posts that lack this
			        // header.
			        headers.add("X-Atlassian-Token", "no-check");
					
					LinkedMultiValueMap upload = new LinkedMultiValueMap(4);
					upload.add("file", new BinaryStreamResource(content));

					JsonNode result = restApi.postForObject("/rest/api/2/issue/" + jiraIssueId + "/attachments", new HttpEntity(upload, headers), JsonNode.class);
					// Only the first element of the returned array is read for the new id. A null,
					// non-array or empty response leaves jiraId null and records neither a success
					// nor a failure.
					if (result != null && result.isArray() && result.size() > 0) {
						jiraId = getInteger(result.get(0), "id");
						if (statistics != null) {
							// Incremental runs record a per-item field change; full imports only
							// bump the attachment counter.
							if (tracker.isIncremental()) {
								statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.ATTACHMENT, FieldUpdateOp.Add, artifact);
							} else {
								statistics.numbers("attachments").addImported();
							}
						}
					}
				} catch (Throwable ex) {
					Failure failure = logFailure(request, body, ex);
					if (statistics != null) {
						if (tracker.isIncremental()) {
							statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.ATTACHMENT, FieldUpdateOp.Add, artifact, failure);
						} else {
							statistics.numbers("attachments").addFailed();
						}
					}
				}
				
			} else {
				IOUtils.closeQuietly(content.getInputStream());
			}
		}
		
		return jiraId;
	}

	@Override
	protected boolean deleteAttachment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, ArtifactConfiguration attachment, Integer attachId, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		// Deletion is not propagated to the remote side; false is always returned.
		return false;
	}

	@Override
	protected VersionReferenceDto<TrackerItemDto> getRemoteItemReference(JsonNode issue) {
		VersionReferenceDto<TrackerItemDto> result = null;
		
		Integer jiraIssueId = getInteger(issue, "id");
		if (jiraIssueId != null) {
			// Issues without a numeric "id" get no reference and are therefore not tracked for
			// synchronization.
			result = new VersionReferenceDto(JIRA_ISSUE_TYPE, jiraIssueId, null);
		}
		
		return result;
	}
	
	@Override
	protected Map<String,Object> getRemoteItemReferences(ReferenceDto<?> issues, TrackerDto tracker) {
		Map<String,Object> result = Collections.emptyMap();
		// Returns an empty immutable map unless the reference is of the remote type and the
		// tracker has an id. Callers must not write to the result.
		if (issues != null && JIRA_REF_TYPE.equals(issues.getTypeId()) && tracker != null && tracker.getId() != null) {
			result = new HashMap<>(4);
			result.put("fromTypeId", JIRA_ISSUE_TYPE);
			result.put("fieldId", 0);
			result.put("toTypeId", EntityCache.TRACKER_ITEM_TYPE);
			result.put("toTrackerId", tracker.getId());
		}
		
		return result;
	}
	
	@Override
	protected AssociationDto<TrackerItemDto, TrackerItemDto> getAssociation(ProjectConfiguration project, JiraTrackerSyncConfig tracker, JsonNode issueLink, JiraRestClient restApi, ImporterSupport importer) {
		AssociationDto<TrackerItemDto, TrackerItemDto> result = null;
		
		if (issueLink != null && issueLink.isObject()) {	
			Integer linkId = getInteger(issueLink.get("id"), null);
			JsonNode linkType = issueLink.get("type");
			JsonNode target = issueLink.get("outwardIssue");
			
			// First we check if the association type is supported
			AssociationTypeDto mapping = tracker.getAssociationType(linkType);
			// Links whose type has no mapping are dropped silently, as are links lacking an id or
			// whose outward target cannot be resolved.
			if (mapping != null) {
				VersionReferenceDto<TrackerItemDto> linkTo = resolveTrackerItem(tracker, target, importer);
				if (linkId != null && ((linkTo != null))) {
					result = new AssociationDto(linkId);
					result.setType(mapping);
					result.setTo(linkTo);
					result.getAttributes().setComment("This issue " + getString(linkType, "outward") + " " + getString(target, "key"));
					result.getAttributes().setInteger("Jira ID", linkId);
				}
			}
		}
		
		return result;
	}
	
	protected void importChangeLog(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, List<AssociationDto<?,?>> associations, int firstRevision, JsonNode node, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		// The associations are shared through the importer so importItemChanges can stamp each
		// "Link" revision onto the matching association. The finally block removes the entry even
		// if history import throws, so a later item never sees this item's list.
		importer.put("associations", associations); // pass the associations to the importer
		try {
			importItemHistory(project, tracker, item, firstRevision, node, restApi, importer, statistics, resolver);
		} finally {
			importer.remove("associations");
		}
	}

	protected List<TrackerItemHistoryConfiguration> importItemChanges(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemRevisionDto revision, JsonNode node, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		List<TrackerItemHistoryConfiguration> result = null;
		
		if (node != null && node.isObject()) {
			String fldName = getString(node.get("field"), null);
			
			// Attachment changes produce no history entries; result stays null.
			if (StringUtils.equals(fldName, "Attachment")) {
				// attachment changes produce no history entries
			} else if (StringUtils.equals(fldName, "Link")) {
				// link this revision to the previously created association
				String linkText = getString(node.get("toString"), null);
				List<AssociationDto<?,?>> associations = (List<AssociationDto<?,?>>) importer.get("associations");
				if (associations != null && associations.size() > 0) {
					for (AssociationDto<?,?> association : associations) {
						// Matching relies on the comment built in getAssociation ("This issue
						// <outward> <key>") being identical to the changelog's "toString" text. If
						// either format changes, revisions stop being linked. Only the first match
						// is stamped.
						if (StringUtils.equals(association.getAttributes().getComment(), linkText)) {
							// link the revision with the association
							association.setSubmittedAt(revision.getSubmittedAt());
							association.setSubmitter(revision.getSubmitter());
							break;
						}
					}
				}
			} else {
				TrackerLayoutLabelDto field = tracker.getMappedField(fldName);
				if (field != null) {
					// A field with a "cascade" partner is treated as a two-level choice, and both
					// levels are recorded in history.
					TrackerLayoutLabelDto cascade = tracker.getField(field.getInteger("cascade"));
					if (cascade != null) {
						TrackerChoiceOptionDto[] oldPair = getCascadingFieldValue(project, tracker, field, cascade, node.get("from"), node.get("fromString"), restApi, importer, statistics, resolver);
						TrackerChoiceOptionDto[] newPair = getCascadingFieldValue(project, tracker, field, cascade, node.get("to"), node.get("toString"), restApi, importer, statistics, resolver);
						if (oldPair != null || newPair != null) {
							result = new ArrayList<>(2);
							// Compares the parent (index 0) and child (index 1) halves separately,
							// so a change to only one level yields one history entry and a change
							// to neither yields an empty list rather than null.
							if (!IdentifiableDto.equals((oldPair != null ? oldPair[0] : null), (newPair != null ? newPair[0] : null))) {
								result.add(new TrackerItemHistoryConfiguration(revision, field,    (oldPair != null ? oldPair[0] : null), (newPair != null ? newPair[0] : null)));
							}
							if (!IdentifiableDto.equals((oldPair != null ? oldPair[1] : null), (newPair != null ? newPair[1] : null))) {
								result.add(new TrackerItemHistoryConfiguration(revision, cascade,  (oldPair != null ? oldPair[1] : null), (newPair != null ? newPair[1] : null)));
							}
						}
					} else if (field.isTable()) {
						List<TrackerLayoutLabelDto> columns = field.getTableColumns();
						// only tables with a single column are handled
						if (columns != null && columns.size() == 1) {
							TrackerLayoutLabelDto column = columns.get(0);
							
							JsonNode from = node.get("from");
							JsonNode fromString = node.get("fromString");
							JsonNode to = node.get("to");
							JsonNode toString = node.get("toString");
							
							// StringUtils.split breaks on whitespace, so a single row value that
							// contains spaces is spread across several rows, and a blank or
							// all-whitespace string gives an empty array.
							String[] oldVals    = ( from       != null && from.isTextual()       ? StringUtils.split(from.asText())       : null);
							String[] oldStrVals = ( fromString != null && fromString.isTextual() ? StringUtils.split(fromString.asText()) : null);
							String[] newVals    = ( to         != null && to.isTextual()         ? StringUtils.split(to.asText())         : null);
							String[] newStrVals = ( toString   != null && toString.isTextual()   ? StringUtils.split(toString.asText())   : null);
							
							// Row count comes from the display-string arrays only. If the raw
							// value arrays are longer, their extra entries are ignored; if they
							// are shorter, missing raw values are passed as null text nodes.
							int arrLen = Math.max( (oldStrVals != null ? oldStrVals.length : 0), (newStrVals != null ? newStrVals.length : 0) );
							if (arrLen > 0) {
								result = new ArrayList<>(arrLen);
								for (int i = 0; i < arrLen; i++) {									
									Object oldValue = null;
									Object newValue = null;
									
									// Old and new values are resolved independently, so a failure
									// on one side is logged and that side stays null while the
									// other can still produce an entry.
									try {
										oldValue = getHistoryFieldValue(project, tracker, column, TextNode.valueOf(oldVals != null && oldVals.length > i ? oldVals[i] : null), (oldStrVals != null && oldStrVals.length > i ? oldStrVals[i] : null), restApi, importer, statistics, resolver);
									} catch (Throwable ex) {
										logger.warn("Could not get old " + column + " value: "+ node.get("from"), ex);
									}
									
									try {
										newValue = getHistoryFieldValue(project, tracker, column, TextNode.valueOf(newVals != null && newVals.length > i ? newVals[i] : null), (newStrVals != null && newStrVals.length > i ? newStrVals[i] : null), restApi, importer, statistics, resolver);
									} catch (Throwable ex) {
										logger.warn("Could not get new " + column + " value: "+ node.get("to"), ex);
									}
									
									if (oldValue != null || newValue != null) {
										// Synthetic per-row cell id: column id plus (row+1)*100,
										// so row 0 of column 7 becomes 107 and row 2 becomes 307.
										// This assumes no table has 100 or more rows and that no
										// real field id collides with the result.
										TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto(column.getId().intValue() + ((i + 1) * 100));
										cell = new LinkedLayoutLabelDto(cell, column);
										
										result.add(new TrackerItemHistoryConfiguration(revision, cell, oldValue, newValue));
									}
								}								
							}
						}
					} else {
						Object oldValue = null;
						Object newValue = null;
						
						try {
							oldValue = getHistoryFieldValue(project, tracker, field, node.get("from"), getString(node.get("fromString"), null), restApi, importer, statistics, resolver);
						} catch (Throwable ex) {
							logger.warn("Could not get old " + field + " value: "+ node.get("from"), ex);
						}
						
						try {
							newValue = getHistoryFieldValue(project, tracker, field, node.get("to"), getString(node.get("toString"), null), restApi, importer, statistics, resolver);
						} catch (Throwable ex) {
							logger.warn("Could not get new " + field + " value: "+ node.get("to"), ex);
						}
						
						if (oldValue != null || newValue != null) {
							// History for the sprint mapping is stored against the tracker field
							// with id 31 instead of the mapped field.
							if (IdentifiableDto.equals(field, TrackerSyncConfigurationDto.SPRINTS)) {
								field = tracker.getField(31);
							}
							result = Collections.singletonList(new TrackerItemHistoryConfiguration(revision, field, oldValue, newValue));
						}
					}
				}
			}
		}
		
		return result;
	}

	protected NamedDto getHistoryNamedDto(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerLayoutLabelDto field, String encoded, String displayName, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		NamedDto result = null;
		
		// Blank input yields null. A numeric string is treated as an id with no name, and anything
		// else as a name with no id.
		if ((encoded = StringUtils.trimToNull(encoded)) != null) {
			Integer id = null;
			String name = encoded;
			
			// Throwable also covers NumberFormatException for non-numeric keys; that path is the
			// normal one for name values.
			try {
				id = Integer.valueOf(encoded);
				name = null;
			} catch (Throwable ex) {
				// suppressed
				id = null;
			}
			
			if (IdentifiableDto.equals(field, TrackerSyncConfigurationDto.SPRINTS)) {
				result = resolveSprint(project, id);
			} else if (field.isUserReferenceField()) {
				Integer memberType = field.getMemberType();
				// Member type 4 resolves the value as a group; every other member type resolves it
				// as a user.
				if (memberType != null && memberType.intValue() == 4) {
					UserGroup group = importer.getGroupReference(id, name);
					result = group != null ? group.getAttributes() : null;
				} else {
					result = resolveUser(id, name, displayName, restApi, importer, statistics);
				}
			} else if (field.isDynamicChoice()) {
				Integer type = field.getReferenceType();
				if (EntityCache.USER_TYPE.equals(type)) {
					result = resolveUser(id, name, displayName, restApi, importer, statistics);
				} else if (EntityCache.PROJECT_TYPE.equals(type)) {
					result = importer.getProjectReference(id, name);
				} else if (EntityCache.TRACKER_ITEM_TYPE.equals(type)) {
					Map<Object,TrackerItemDto> lookup = null;
					TrackerTypeDto itemType = getTrackerItemType(project, field, resolver);
					if (itemType != null) {
						TrackerConfigurationDto valueConfig = null;
						if (TrackerTypeDto.RELEASE.equals(itemType)) {
							valueConfig = project.getTracker("Releases");
						} else if (TrackerTypeDto.COMPONENT.equals(itemType)) {
							valueConfig = project.getTracker("Components");
						} else if (TrackerTypeDto.TEAM.equals(itemType)) {
							valueConfig = project.getTracker("Teams");
						} else if (TrackerTypeDto.EPIC.equals(itemType)) {
							// Epics are matched by the display name through a dedicated lookup,
							// and no item mapping is set. The result is therefore kept unless it
							// is null, in which case the generic reference lookup below runs.
							result = getEpicByJiraKey(field, displayName, importer, resolver);
						}
						
						if (valueConfig instanceof TrackerImportConfigurationDto) {
							lookup = ((TrackerImportConfigurationDto)valueConfig).getItemMapping();
						}
					}
					
					// A known tracker mapping takes precedence. Without one, falls back to a plain
					// item reference by id, which yields nothing useful when only a name is known.
					if (lookup != null) {
						result = lookupValue(id, name, lookup);
					} else if (result == null) {
						result = importer.getTrackerItemReference(null, id, null);
					}
				}
			} else {
				// Static choice fields are resolved through the tracker's per-field value mapping.
				result = lookupValue(id, name, tracker.getChoiceValueMapping(field.getId()));
			}
		}
		
		return result;
	}

}
