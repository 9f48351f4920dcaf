/*
 * Renders the columns of a permission audit table, where each public getter reads the current row
 * as an AuditTrailEntryDto and scans its metadata list for keys such as tracker id, project id,
 * revision and artifact type id. The tracker, project and object columns first try to load the
 * live entity through Spring beans taken from the request. Where that fails, they parse the row's
 * details JSON into a class chosen by the artifact type id. A parse error or a missing nested
 * object gives an empty cell. getItem hands the parent decorator the artifact or tracker item at
 * the logged revision, and getDetails emits a changes link keyed by the entry id.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.audittrail.ProjectRolePermission;
import com.oblavel.codebeamer.controller.support.audittrail.TrackerFieldPermission;
import com.oblavel.codebeamer.controller.support.audittrail.TrackerPermission;
import com.oblavel.codebeamer.controller.support.audittrail.TransitionArtifact;
import com.oblavel.codebeamer.controller.support.audittrail.UserRolePermission;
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
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.ui.view.table.search.DocumentSearchDecorator;
import com.oblavel.codebeamer.utils.Common;

import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;

/**
 * Column decorator for the Permission report of the
 * System Administration - Audit page.
 * It displays artifact diff if possible
 */
public class PermissionDecorator extends DocumentSearchDecorator {

	/**
	 * Shared by every row and request; it is used only through readerFor, which builds a reader
	 * for the class picked from the artifact type id.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Builds the message key from the event type name, so an event named X looks up
	 * "sysadmin.audit.permissions.X", with "N/A" as the default text; the resolver bean is fetched
	 * from the request on every call.
	 */
	public String getEvent() {
		final AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();
		final SimpleMessageResolver messageSource = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), SimpleMessageResolver.class);
		return messageSource.getMessage("sysadmin.audit.permissions." + dto.getEventTypeName(), null, "N/A");
	}

	/**
	 * Formats the entry time with the viewing user's own pattern and time zone plus the request
	 * locale, so the same row can read differently for different viewers.
	 */
	public Object getCreatedAt() {
		TimeZone timeZone = user.getTimeZone();
		String pattern = user.getDateTimeFormatPattern();
		return FastDateFormat.getInstance(pattern, timeZone, request.getLocale()).format(((AuditTrailEntryDto) this.getCurrentRowObject()).getCreatedAt());
	}

	public String getUser() {

		// Rendering is left to AuditDecoratorUtils, given the request and the current row.
		return AuditDecoratorUtils.renderUser(this.request, (AuditTrailEntryDto) this.getCurrentRowObject());

	}

	/**
	 * Only artifact-type rows get a value; for any other object type the cell stays empty. A
	 * tracker found through TRACKER_ID metadata becomes a link, and otherwise the name is read
	 * from the details JSON.
	 */
	public String getTracker() {
		String result = emptyString();
		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();

		if (dto.getObjectType() == EntityCache.ARTIFACT_TYPE) {

			Integer trackerId = null;
			Integer artifactTypeId = null;

			List<AuditTrailMetadataEntryDto> metadataList = dto.getMetadatas();

			if (CollectionUtils.isNotEmpty(metadataList)) {

				// The loop does not break, so if a key appears more than once, the last value read
				// wins.
				for (AuditTrailMetadataEntryDto metadata : metadataList) {
					if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.TRACKER_ID.name().equals(metadata.getkeyName())) {
						trackerId = Common.tryToCreateInteger(metadata.getKeyValue());
					}
					if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.ARTIFACT_TYPE_ID.name().equals(metadata.getkeyName())) {
						artifactTypeId = Common.tryToCreateInteger(metadata.getKeyValue());
					}
				}

			}

			TrackerDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), TrackerDao.class);

			TrackerDto tracker = null;

			if (trackerId != null) {
				// The viewing user is passed with the id, so the lookup is made on that user's
				// behalf.
				tracker = dao.findById(user, trackerId);
			}

			if (tracker != null) {
				// The link target is contextPath plus the tracker's URL link, and the tracker's
				// name is the link text.
				result = buildLink(contextPath + tracker.getUrlLink(), null, null, null, null, tracker.getName());
			} else {
				try {

					// Type 25 is read as TrackerFieldPermission and types 16 and 36 as
					// TrackerPermission; both give plain name text, not a link.
					if (artifactTypeId != null && artifactTypeId.intValue() == 25) {
						TrackerFieldPermission trackerFieldPermission = jsonMapper.readerFor(TrackerFieldPermission.class)
								.readValue(dto.getDetails());

						result = trackerFieldPermission.getTracker().getName();
					} else if (artifactTypeId != null && (artifactTypeId.intValue() == 16
							|| artifactTypeId.intValue() == 36)) {
						TrackerPermission trackerPermission = jsonMapper.readerFor(TrackerPermission.class).readValue(dto.getDetails());

						result = trackerPermission.getTracker().getName();
					} else if (artifactTypeId != null && artifactTypeId.intValue() == 23) {
						// For type 23 the details carry a tracker id, so a second lookup is tried:
						// a tracker that still loads gives a link, and otherwise the stored name
						// is used.
						TrackerPermission trackerPermission = jsonMapper.readerFor(TrackerPermission.class).readValue(dto.getDetails());
						if (trackerPermission != null && trackerPermission.getTracker() != null) {
							trackerId = trackerPermission.getTracker().getId();
						}

						if (trackerId != null) {
							tracker = dao.findById(user, trackerId);
						}
						if (tracker != null) {
							result = buildLink(contextPath + tracker.getUrlLink(), null, null, null, null, tracker.getName());
						} else if (trackerPermission.getTracker() != null) {
							result = trackerPermission.getTracker().getName();
						}
					} else {
						result = emptyString();
					}
				} catch (Exception ex) {
					result = emptyString();
				}
			}

		}
		return result;
	}

	@Override
	public String getProject() {
		String result = emptyString();
		Integer projectId = null;
		Integer artifactTypeId = null;
		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();
		List<AuditTrailMetadataEntryDto> metadataList = dto.getMetadatas();

		if (CollectionUtils.isNotEmpty(metadataList)) {

			for (AuditTrailMetadataEntryDto metadata : metadataList) {
				if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.PROJECT_ID.name().equals(metadata.getkeyName())) {
					projectId = Common.tryToCreateInteger(metadata.getKeyValue());
				}
				if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.ARTIFACT_TYPE_ID.name().equals(metadata.getkeyName())) {
					artifactTypeId = Common.tryToCreateInteger(metadata.getKeyValue());
				}
			}

		}

		if (projectId != null) {
			ProjectManager projectManager = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), ProjectManager.class);

			ProjectDto project = projectManager.findById(user, projectId);

			// A project that loads but has a blank name is handled like a missing one and falls
			// through to the details JSON.
			if (project != null && !StringUtils.isBlank(project.getName())) {
				result = buildLink(contextPath + project.getUrlLink(), null, null, project.getStyleClass(), null, project.getName());
			} else {
				try {

					// Details class by type id: 25 TrackerFieldPermission, 19
					// ProjectRolePermission, 16 and 36 TrackerPermission, 18 UserRolePermission,
					// 23 TransitionArtifact; each is read for its project's name.
					if (artifactTypeId != null && artifactTypeId.intValue() == 25) {
						TrackerFieldPermission trackerFieldPermission = jsonMapper.readerFor(TrackerFieldPermission.class)
								.readValue(dto.getDetails());
						result = trackerFieldPermission.getProject().getName();
					} else if (artifactTypeId != null && artifactTypeId.intValue() == 19) {
						ProjectRolePermission projectRolePermission = jsonMapper.readerFor(ProjectRolePermission.class)
								.readValue(dto.getDetails());

						result = projectRolePermission.getProject().getName();
					} else if (artifactTypeId != null && (artifactTypeId.intValue() == 16
							|| artifactTypeId.intValue() == 36)) {
						TrackerPermission trackerPermission = jsonMapper.readerFor(TrackerPermission.class).readValue(dto.getDetails());

						result = trackerPermission.getProject().getName();
					} else if (artifactTypeId != null && artifactTypeId.intValue() == 18) {
						UserRolePermission userRolePermission = jsonMapper.readerFor(UserRolePermission.class).readValue(dto.getDetails());

						result = userRolePermission.getProject().getName();
					} else if (artifactTypeId != null && artifactTypeId.intValue() == 23) {
						TransitionArtifact transitionArtifact = jsonMapper.readerFor(TransitionArtifact.class).readValue(dto.getDetails());

						result = transitionArtifact.getProject().getName();
					} else {
						result = emptyString();
					}
				} catch (Exception ex) {
					result = emptyString();
				}
			}

		}
		return result;
	}

	/**
	 * Object column for artifact rows. With REVISION metadata it loads that revision, and
	 * otherwise the current artifact; the artifact type id is kept for the fallback branch.
	 */
	public String getObjectId() {
		String result = emptyString();
		Integer revision = null;
		Integer artifactTypeId = null;

		List<AuditTrailMetadataEntryDto> metadataList = ((AuditTrailEntryDto) getCurrentRowObject()).getMetadatas();
		if (CollectionUtils.isNotEmpty(metadataList)) {

			for (AuditTrailMetadataEntryDto metadata : metadataList) {
				if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.REVISION.name().equals(metadata.getkeyName())) {
					revision = Common.tryToCreateInteger(metadata.getKeyValue());
				}
				if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.ARTIFACT_TYPE_ID.name().equals(metadata.getkeyName())) {
					artifactTypeId = Common.tryToCreateInteger(metadata.getKeyValue());
				}
			}
		}
		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();

		if (dto.getObjectType() == EntityCache.ARTIFACT_TYPE) {

			ArtifactDto artifact = null;
			ArtifactRevision<ArtifactDto> revArtifact = null;
			ArtifactDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), ArtifactDao.class);
			// The current artifact is always loaded, even when a revision is shown, because the
			// live display depends on it existing and not being deleted.
			ArtifactDto current = dao.findById(dto.getObjectId());

			if (revision != null) {
				revArtifact = dao.findRevision(dto.getObjectId(), revision);
				if (revArtifact != null) {
					artifact = revArtifact.getDto();
				}
			} else {
				artifact = current;
			}

			if (artifact != null && current != null && !current.isDeleted()) {
				// For type ids 16, 36 and 18 the text comes from the inherited getName(). Other
				// types show as "[id] name": artifact 42 named Foo gives "[42] Foo".
				if (artifact.getTypeId().intValue() == 16
						|| artifact.getTypeId().intValue() == 36
						|| artifact.getTypeId().intValue() == 18) {

					result = getName();

				} else {
					result = String.format("[%s] %s", artifact.getId(), artifact.getName());
				}
			} else {
				// Reached when the revision or the current artifact is missing, or the current one
				// is deleted, so the name stored in the details JSON is shown instead.
				try {

					if (artifactTypeId != null && artifactTypeId.intValue() == 25) {
						TrackerFieldPermission trackerFieldPermission = jsonMapper.readerFor(TrackerFieldPermission.class)
								.readValue(dto.getDetails());
						result = trackerFieldPermission.getArtifact().getName();
					} else if (artifactTypeId != null && artifactTypeId.intValue() == 19) {
						ProjectRolePermission projectRolePermission = jsonMapper.readerFor(ProjectRolePermission.class)
								.readValue(dto.getDetails());
						result = projectRolePermission.getArtifact().getName();
					} else if (artifactTypeId != null && (artifactTypeId.intValue() == 16
							|| artifactTypeId.intValue() == 36)) {
						TrackerPermission trackerPermission = jsonMapper.readerFor(TrackerPermission.class).readValue(dto.getDetails());
						result = trackerPermission.getArtifact().getName();
					} else if (artifactTypeId != null && artifactTypeId.intValue() == 18) {
						UserRolePermission userRolePermission = jsonMapper.readerFor(UserRolePermission.class).readValue(dto.getDetails());
						result = userRolePermission.getArtifact().getName();
					} else if (artifactTypeId != null && artifactTypeId.intValue() == 23) {
						TransitionArtifact transitionArtifact = jsonMapper.readerFor(TransitionArtifact.class).readValue(dto.getDetails());
						// Type 23 takes the name from the TransitionArtifact itself rather than
						// from a nested artifact object.
						result = transitionArtifact.getName();
					} else {
						result = emptyString();
					}

				} catch (Exception ex) {

					result = emptyString();

				}
			}
		}
		return result;
	}

	@Override
	protected IdentifiableDto getItem() {
		IdentifiableDto item = null;
		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();
		Integer id = dto.getId();
		Integer revision = null;

		List<AuditTrailMetadataEntryDto> metadataList = ((AuditTrailEntryDto) getCurrentRowObject()).getMetadatas();
		if (CollectionUtils.isNotEmpty(metadataList)) {

			for (AuditTrailMetadataEntryDto metadata : metadataList) {
				if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.REVISION.name().equals(metadata.getkeyName())) {
					revision = Common.tryToCreateInteger(metadata.getKeyValue());
					// Stops at the first REVISION key, whereas getObjectId keeps the last one.
					break;
				}
			}

		}

		if (id != null && dto.getObjectType() != null) {
			if (EntityCache.ARTIFACT_TYPE.intValue() == dto.getObjectType().intValue()) {
				ArtifactDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), ArtifactDao.class);

				// A revision that is given but not found leaves item null; there is no fallback to
				// the current object.
				if (revision != null) {
					ArtifactRevision<ArtifactDto> revArtifact = dao.findRevision(dto.getObjectId(), revision);
					if (revArtifact != null) {
						item = revArtifact.getDto();
					}
				} else { // get current
					item = dao.findById(dto.getObjectId());
				}

			} else if (EntityCache.TRACKER_ITEM_TYPE.intValue() == dto.getObjectType().intValue()) {
				TrackerItemDao dao = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), TrackerItemDao.class);

				if (revision != null) {
					TrackerItemRevisionDto revItem = dao.findRevision(dto.getObjectId(), revision);
					if (revItem != null) {
						item = revItem.getDto();
					}
				} else { // get current
					item = dao.findById(dto.getObjectId());
				}
			}
		}
		return item;
	}

	/**
	 * Emits an anchor only when the details are non-empty, the event is not
	 * ARTIFACT_PERMISSION_DELETE_LOG, and artifact type id metadata is present; otherwise it
	 * returns the empty string.
	 */
	public String getDetails() {
		String result = emptyString();

		AuditTrailEntryDto dto = (AuditTrailEntryDto) getCurrentRowObject();

		if (StringUtils.isNotEmpty(dto.getDetails())
				&& dto.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {

			Integer artifactTypeId = null;
			if (CollectionUtils.isNotEmpty(dto.getMetadatas())) {
				for (AuditTrailMetadataEntryDto metadata : dto.getMetadatas()) {
					if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.ARTIFACT_TYPE_ID.name()
							.equals(metadata.getkeyName())) {
						artifactTypeId = Common.tryToCreateInteger(metadata.getKeyValue());
					}
				}
			}

			if (artifactTypeId != null && dto.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {

				final SimpleMessageResolver messageSource = ControllerUtils.getSpringBean((HttpServletRequest) getPageContext().getRequest(), SimpleMessageResolver.class);
				// The anchor has class compare-artifacts-link, the audit entry id in data-entryId,
				// and a localized label with "Show changes" as its default.
				result = String.format("<a href=\"#\" class=\"compare-artifacts-link\" data-entryId=\"%s\"><strong>%s</strong></a>",
						dto.getId(), messageSource.getMessage("sysadmin.audit.actions.changes", null, "Show changes"));
			}
		}

		return result;
	}

}
