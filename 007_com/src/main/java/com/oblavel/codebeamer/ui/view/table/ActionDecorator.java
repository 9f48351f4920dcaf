/*
 * Renders the columns of an audit trail table, one audit entry per row, by turning the current
 * row's AuditTrailEntryDto into display strings and HTML fragments. Each getter reads the row
 * through getCurrentRowObject, finds what it needs in the entry's metadata list (tracker, project,
 * artifact type or revision id), then resolves the live entity through a Spring bean taken from
 * the page request. When the entity cannot be loaded, most getters fall back to a field of the
 * entry's JSON details, HTML-escaped. Parse failures there are swallowed and leave the column
 * empty.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.audittrail.StateArtifact;
import com.oblavel.codebeamer.controller.support.audittrail.TransitionArtifact;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailMetadataEntryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.ui.view.table.renderer.CommonDtoFieldRenderers;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.ui.view.table.search.DocumentSearchDecorator;
import com.oblavel.codebeamer.utils.Common;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ActionDecorator extends DocumentSearchDecorator {
	/**
	 * One mapper shared by all rows and instances; it is only used here to read details JSON into
	 * a Map, StateArtifact or TransitionArtifact.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * The event type name becomes the suffix of a message key, so event type X looks up
	 * "sysadmin.audit.actions.X"; a key with no message renders as "N/A".
	 */
	public String getEvent() {
		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();
		SimpleMessageResolver messageSource = ControllerUtils.getSpringBean(
				(HttpServletRequest) getPageContext().getRequest(),
				SimpleMessageResolver.class);
		return messageSource.getMessage("sysadmin.audit.actions." + dto.getEventTypeName(), null, "N/A");
	}

	public String getUser() {
		return AuditDecoratorUtils.renderUser(request, (AuditTrailEntryDto) getCurrentRowObject());
	}

	/**
	 * Renders the tracker of the row's object: tracker items resolve a tracker id from metadata,
	 * while state and transition artifacts read the tracker from their parsed details; any other
	 * object type stays empty.
	 */
	public String getTracker() {
		String result = emptyString();

		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();
		if (dto.getObjectType() == EntityCache.TRACKER_ITEM_TYPE) {
			Integer trackerId = null;
			List<AuditTrailMetadataEntryDto> metadataList = dto.getMetadatas();
			if (CollectionUtils.isNotEmpty(metadataList)) {
				for (AuditTrailMetadataEntryDto metadata : metadataList) {
					// Only the first TRACKER_ID entry is used; a value that
					// Common.tryToCreateInteger cannot turn into an Integer leaves trackerId null,
					// which skips the lookup and goes to the details fallback.
					if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.TRACKER_ID.name().equals(metadata.getkeyName())) {
						trackerId = Common.tryToCreateInteger(metadata.getKeyValue());
						break;
					}
				}
			}
			// resolve tracker name
			TrackerDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), TrackerDao.class);
			TrackerDto tracker = null;

			if (trackerId != null) {
				  tracker = dao.findById(user, trackerId);
			}
			if (tracker != null) {
				// The link target is the tracker's own URL under the context path, and the tracker
				// name is the link text.
				result = buildLink(contextPath + tracker.getUrlLink(), null, null, null, null,tracker.getName());
			} else {
				// might be deleted --> resolve from details
				try {
					// The details JSON is read as a Map and its "tracker" value is escaped;
					// malformed JSON or a non-string value throws and leaves the empty result,
					// while a missing key makes escapeHtml4 return null.
					result = StringEscapeUtils.escapeHtml4((String) ((Map) jsonMapper.readerFor(Map.class).readValue(dto.getDetails())).get("tracker"));
				} catch (Exception e) {
					// not a problem;
				}
			}

		} else if (dto.getObjectType() == EntityCache.ARTIFACT_TYPE) {
			Integer artifactType = null;
			List<AuditTrailMetadataEntryDto> metadataList = dto.getMetadatas();
			if (CollectionUtils.isNotEmpty(metadataList)) {
				for (AuditTrailMetadataEntryDto metadata : metadataList) {
					if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.ARTIFACT_TYPE_ID.name().equals(metadata.getkeyName())) {
						artifactType = Common.tryToCreateInteger(metadata.getKeyValue());
						break;
					}
				}
			}

			if (artifactType != null) {
				// handle state artifacts
				if (artifactType.intValue() == 26) {
					StateArtifact details = null;
					try {
						// If the details do not parse as a StateArtifact, details stays null and
						// the column keeps its empty value.
						details = (StateArtifact) jsonMapper.readerFor(StateArtifact.class).readValue(dto.getDetails());
					} catch (Exception e) {
						// not a problem;
					}
					if ((details != null) && (details.getTracker() != null)) {
						Integer trackerId = details.getTracker().getId();
						// A resolvable tracker gives a link; otherwise the tracker name stored in
						// the details is shown as escaped plain text.
						result = obtainTrackerLink(trackerId);
						if (StringUtils.isEmpty(result)) {
							result = StringEscapeUtils.escapeHtml4(details.getTracker().getName());
						}
					}
				}
				// handle change transition artifacts
				if (artifactType.intValue() == 23) {
					TransitionArtifact details = null;
					try {
						details = (TransitionArtifact) jsonMapper.readerFor(TransitionArtifact.class).readValue(dto.getDetails());
					} catch (Exception e) {
						// not a problem;
					}
					if ((details != null) && (details.getTracker() != null)) {
						Integer trackerId = details.getTracker().getId();
						result = obtainTrackerLink(trackerId);
						if (StringUtils.isEmpty(result)) {
							result = StringEscapeUtils.escapeHtml4(details.getTracker().getName());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null, not an empty string, both for a null id and for a tracker the current user's
	 * lookup does not find; callers treat both as empty through StringUtils.isEmpty.
	 */
	private String obtainTrackerLink(Integer trackerId) {
		String trackerLink = null;
		if (trackerId == null) { return trackerLink; }
		// resolve tracker name
		TrackerDto tracker = null;
		TrackerDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), TrackerDao.class);
		if (trackerId != null) {
			  tracker = dao.findById(user, trackerId);
		}
		if (tracker != null) {
			trackerLink = buildLink(contextPath + tracker.getUrlLink(), null, null, null, null,tracker.getName());
		}
		return trackerLink;
	}

	/**
	 * Renders the audited object itself, at the revision named in the metadata when there is one,
	 * so a row shows the object as it was when the entry was made.
	 */
	public String getObjectId() {
		String result = emptyString();

		Integer revision = null;
		List<AuditTrailMetadataEntryDto> metadataList = ((AuditTrailEntryDto) getCurrentRowObject()).getMetadatas();
		if (CollectionUtils.isNotEmpty(metadataList)) {
			for (AuditTrailMetadataEntryDto metadata : metadataList) {
				if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.REVISION.name().equals(metadata.getkeyName())) {
					revision = Common.tryToCreateInteger(metadata.getKeyValue());
					break;
				}
			}
		}
		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();
		if (dto.getObjectType() == EntityCache.TRACKER_ITEM_TYPE) {
			TrackerItemDto item = null;
			TrackerItemRevisionDto revItem = null;
			TrackerItemDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), TrackerItemDao.class);
			if (revision != null) {
				// An unknown revision leaves item null, so the row falls back to the "name" value
				// stored in the details instead of showing the current item.
				revItem = dao.findRevision(dto.getObjectId(), revision);
				if (revItem != null) {
					item = revItem.getDto();
				}
			} else {
				item = dao.findById(dto.getObjectId());
			}

			if (item != null) {
				// createTrackerItem content
				DtoFieldRenderers commonDtoFieldRenderers = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), CommonDtoFieldRenderers.class);
				String title = commonDtoFieldRenderers.renderTitle(item, locale, false);
				String icon = commonDtoFieldRenderers.renderIcon(item, contextPath);

				StringBuilder itemNameBuilder = new StringBuilder();
				// The name comes from renderNameWithPermissionChecking, so what is shown depends
				// on the current user and locale.
				itemNameBuilder.append(commonDtoFieldRenderers.renderNameWithPermissionChecking(user, locale, item));
				final String itemName = itemNameBuilder.toString();
				final String highlighted = itemName;

				StringBuilder extended = new StringBuilder();
				String keyAndId = commonDtoFieldRenderers.renderKeyAndId(item);
				if (StringUtils.isNotBlank(keyAndId)) {
					extended.append(keyAndId).append(' ');
				}

				extended.append(highlighted);
				// The icon goes in front of a link whose title is the rendered item title and
				// whose text is "key-and-id name", or just the name when the key is blank; the
				// link points to the revision's URL when one was found, else to the current item.
				StringBuilder description = new StringBuilder(icon + buildLink(contextPath + (revItem == null ? item.getUrlLink() : revItem.getUrlLink()), null, title, "trackerItemLink", null,extended.toString()));
				result = description.toString();
			} else {
				// might be deleted --> resolve from details
				try {
					result = StringEscapeUtils.escapeHtml4((String) ((Map) jsonMapper.readerFor(Map.class).readValue(dto.getDetails())).get("name"));
				} catch (Exception e) {
					// not a problem;
				}
			}
		} else {
			ArtifactDto artifact = null;
			ArtifactRevision<ArtifactDto> revArtifact = null;
			ArtifactDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), ArtifactDao.class);
			// The current artifact is always loaded, even when a revision is shown, because the
			// deleted check below is made on the current one.
			ArtifactDto current = dao.findById(dto.getObjectId());
			if (revision != null) {
				revArtifact = dao.findRevision(dto.getObjectId(), revision);
				if (revArtifact != null) {
					artifact = revArtifact.getDto();
				}
			} else {
				artifact = current;
			}
			// A deleted current artifact takes the details fallback even when its older revision
			// loaded.
			if ((artifact != null) && (current != null) && (!current.isDeleted())) {
				// state (26) and transition (23) artifacts show their plain name
				if ((artifact.getTypeId() != null) &&
						((artifact.getTypeId().intValue() == 26)
								|| (artifact.getTypeId().intValue() == 23))) {
					// Any other artifact type is rendered by the inherited getName.
					result = StringEscapeUtils.escapeHtml4(artifact.getName());
				} else {
					result = getName();
				}

			} else {
				// might be deleted --> resolve from details
				try {
					result = StringEscapeUtils.escapeHtml4((String) ((Map) jsonMapper.readerFor(Map.class).readValue(dto.getDetails())).get("name"));
				} catch (Exception e) {
					// not a problem;
				}
			}
		}
		return result;
	}
	@Override
	protected IdentifiableDto getItem() {
		// Supplies the row's object to the inherited rendering, revision-aware in the same way as
		// getObjectId; object types other than artifact and tracker item, or a missing id or type,
		// give null.
		IdentifiableDto item = null;

		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();
		Integer id = dto.getId();

		Integer revision = null;
		List<AuditTrailMetadataEntryDto> metadataList = ((AuditTrailEntryDto) getCurrentRowObject()).getMetadatas();
		if (CollectionUtils.isNotEmpty(metadataList)) {
			for (AuditTrailMetadataEntryDto metadata : metadataList) {
				if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.REVISION.name().equals(metadata.getkeyName())) {
					revision = Common.tryToCreateInteger(metadata.getKeyValue());
					break;
				}
			}
		}

		// The guard tests the entry's own id, while both lookups below use the object id.
		if ((id != null) && (dto.getObjectType() != null)) {
			if (EntityCache.ARTIFACT_TYPE.intValue() == dto.getObjectType().intValue()) {
				ArtifactDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), ArtifactDao.class);
				if (revision != null) {
					ArtifactRevision<ArtifactDto> revArtifact = dao.findRevision(dto.getObjectId(), revision);
					if (revArtifact != null) {
						item = revArtifact.getDto();
					}
				} else {
					item = dao.findById(dto.getObjectId());
				}
			} else if (EntityCache.TRACKER_ITEM_TYPE.intValue() == dto.getObjectType().intValue()) {
				TrackerItemDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), TrackerItemDao.class);
				if (revision != null) {
					TrackerItemRevisionDto revItem = dao.findRevision(dto.getObjectId(), revision);
					if (revItem != null) {
						item = revItem.getDto();
					}
				} else {
					item = dao.findById(dto.getObjectId());
				}
			}
		}

		return item;
	}

	@Override
	public String getProject() {
		String result = emptyString();

		Integer projectId = null;
		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();
		List<AuditTrailMetadataEntryDto> metadataList = dto.getMetadatas();
		if (CollectionUtils.isNotEmpty(metadataList)) {
			for (AuditTrailMetadataEntryDto metadata : metadataList) {
				if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.PROJECT_ID.name().equals(metadata.getkeyName())) {
					projectId = Common.tryToCreateInteger(metadata.getKeyValue());
					break;
				}
			}
		}
		if (projectId != null) {
			// resolve project name
			ProjectManager projectManager = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), ProjectManager.class);
			ProjectDto project = projectManager.findById(user, projectId);
			// A project that is not found or has a blank name falls back to the "project" value of
			// the details.
			if (project != null && !StringUtils.isBlank(project.getName())) {
				result = buildLink(contextPath + project.getUrlLink(), null, null, project.getStyleClass(), null,project.getName());
			} else {
				try {
					result = StringEscapeUtils.escapeHtml4((String) ((Map) jsonMapper.readerFor(Map.class).readValue(dto.getDetails())).get("project"));
				} catch (Exception e) {
					// not a problem;
				}
			}
		}
		return result;
	}

	public Object getCreatedAt() {
		TimeZone timeZone = user.getTimeZone();
		String pattern = user.getDateTimeFormatPattern();
		// Formats the entry time with the user's own pattern and time zone together with the
		// decorator's locale.
		return FastDateFormat.getInstance(pattern, timeZone, locale).format(((AuditTrailEntryDto) getCurrentRowObject()).getCreatedAt());
	}

	/**
	 * Displays an embedded link to compare detailed changes for TrackerItem
	 *
	 * @return the compare link, or an empty string
	 */
	public String getDetails() {
		// Only TRACKER_ITEM_UPDATE_LOG entries whose item the current user can load get a link;
		// every other row renders empty.
		String result = emptyString();

		// check if it's a tracker item change log audit entry
		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();
		AuditTrailEntryDto.AuditTrailEventType eventType = dto.getEvent();
		if (eventType == AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_UPDATE_LOG) {
			// Get Tracker Item
			TrackerItemDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), TrackerItemDao.class);
			TrackerItemDto item = dao.findById(user, dto.getObjectId());
			if (item != null) {

				List<AuditTrailMetadataEntryDto> metadataList = dto.getMetadatas();

				// Get Revision from Metadata
				Integer revision = null;
				if (CollectionUtils.isNotEmpty(metadataList)) {
					for (AuditTrailMetadataEntryDto metadata : metadataList) {
						// Key names are matched through safeValueOf, and the loop has no break, so
						// with several REVISION entries the last one wins.
						if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.safeValueOf(metadata.getkeyName()) == AuditTrailMetadataEntryDto.AuditTrailMetadataKey.REVISION) {
							revision = Common.tryToCreateInteger(metadata.getKeyValue());
						}
					}
				}

				Integer prevRevision = null;
				// The previous revision exists only above revision 1: revision 5 gives 4, while
				// revision 1 or no revision leaves it null.
				if ((revision != null) && (revision > 1)) {
					// Get Previous Revision
					prevRevision = revision - 1;
				}

				SimpleMessageResolver messageSource = ControllerUtils.getSpringBean(
						(HttpServletRequest) getPageContext().getRequest(),
						SimpleMessageResolver.class);

				StringBuilder html = new StringBuilder();
				// The ids go into data attributes for the page's compare-versions-link handling;
				// String.format writes a null revision or previous revision as the text "null".
				html.append(String.format("<a href=\"#\" " +
														"class=\"compare-versions-link\" " +
														"data-item-id=\"%s\" " +
														"data-version=\"%s\" " +
														"data-prev-version=\"%s\">" +
														"<strong>%s</strong>" +
														"</a>",
								dto.getObjectId(),
								revision,
								prevRevision,
								messageSource.getMessage("sysadmin.audit.actions.changes", null, "Show changes")));
				result = html.toString();
			}
		}

		return result;
	}

}
