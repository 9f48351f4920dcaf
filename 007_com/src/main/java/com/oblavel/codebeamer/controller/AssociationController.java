package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class AssociationController {

	public static final Logger logger = Logger.getLogger(AssociationController.class);

	@Autowired
	private ProjectController projectController;

	@Autowired
	private ArtifactController artifactController;

	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerItemController trackerItemController;

	@Autowired
	private AssociationManager associationManager;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private ArtifactDao artifactDao;

	@RequestMapping(value = "/association/schema", method = RequestMethod.GET)
	@ResponseView
	public Class<AssociationDto> describeAssociation(HttpServletRequest request) {
		return AssociationDto.class;
	}

	/**
	 * List all association types
	 *
	 * @param request
	 */
	@RequestMapping(value = "/association/types", method = RequestMethod.GET)
	@ResponseView
	public List<AssociationTypeDto> getAssociationTypes(HttpServletRequest request) {
		return associationDao.findTypes();
	}

	/**
	 * Find an association type by id or name
	 *
	 * @param request
	 * @param typeIdOrName
	 * @throws ResourceNotFoundException
	 */
	@RequestMapping(value = "/association/type/{typeIdOrName}", method = RequestMethod.GET)
	@ResponseView
	public AssociationTypeDto getAssociationType(HttpServletRequest request, @PathVariable("typeIdOrName") String typeIdOrName)
			throws ResourceNotFoundException {

		AssociationTypeDto type = null;
		// A blank or whitespace-only value is trimmed to null and falls through to the not-found
		// error below, so the message then ends in "null".
		if ((typeIdOrName = StringUtils.trimToNull(typeIdOrName)) != null) {
			// Any all-digit value is taken as an id, so a type whose name is made only of digits
			// can never be found by name. StringUtils.isNumeric also accepts Unicode digits, which
			// Integer.valueOf may still parse.
			if (!StringUtils.isNumeric(typeIdOrName)) {
				for (AssociationTypeDto check : associationDao.findTypes()) {
					// The localized label is looked up under "association.typeId." plus the type
					// name and falls back to the raw name, so either spelling matches in the
					// caller's locale.
					String localName = associationManager.getText(request.getLocale(), "association.typeId." + check.getName(), check.getName());
					if (StringUtils.equalsIgnoreCase(typeIdOrName, check.getName())
							|| StringUtils.equalsIgnoreCase(typeIdOrName, localName)) {
						/* Found a type with matching name or localized name */
						type = check;
						// The first match in findTypes order wins, which matters if one type's
						// localized label equals another type's name.
						break;
					}
				}
			}
			else {
				/* Find an association type matching a numeric id */
				type = associationDao.getTypeById(Integer.valueOf(typeIdOrName));
			}
		}

		// Both a non-matching name and an unknown numeric id end here, so callers never receive
		// null from this method.
		if (type == null) {
			throw new ResourceNotFoundException("/association/type/" + typeIdOrName);
		}

		return type;

	}

	/**
	 * Creates an {@link AssociationDto} from JSON of {@link AssociationDto}.
	 *
	 * @param request
	 * @return a new created AssociationDto
	 * @throws ChangeVetoedException
	 */
	@RequestMapping(value = "/association", method = RequestMethod.POST)
	@ResponseStatus(value = HttpStatus.CREATED)
	@ResponseView
	public AssociationDto<?, ?> createAssociation(HttpServletRequest request,
			@RequestView(value = "AssociationDto") AssociationDto<?, ?> association)
			throws AccessRightsException, ChangeVetoedException {
		// The association is changed in place by the manager, and the same object is returned with
		// status 201.
		UserDto user = ControllerUtils.getCurrentUser(request);
		this.associationManager.create(user, association, new ActionData<>(request));
		return association;
	}

	/**
	 * Updates the association with given {@link AssociationDto}.
	 *
	 * @param request
	 * @param association
	 * @throws ChangeVetoedException
	 */
	@RequestMapping(value = "/association", method = RequestMethod.PUT)
	@ResponseView
	public void updateAssociation(HttpServletRequest request,
			@RequestView(value = "AssociationDto") AssociationDto<?, ?> association)
			throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		this.associationManager.update(user, association, new ActionData<>(request));
	}

	/**
	 * Deletes the {@link AssociationDto} entity.
	 *
	 * @param request
	 * @param associationId
	 * @throws ChangeVetoedException
	 */
	@RequestMapping(value = "/association/{associationId}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteAssociation(HttpServletRequest request, @PathVariable("associationId") Integer associationId)
			throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		this.associationManager.delete(user, associationId, new ActionData<>(request));
	}

	/**
	 * Retrieve an {@link AssociationDto} entity.
	 *
	 * @param request
	 * @param associationId
	 * @return matching {@link AssociationDto} entity
	 * @throws ResourceNotFoundException
	 */
	@RequestMapping(value = "/association/{associationId}", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public AssociationDto<?, ?> getAssociation(HttpServletRequest request, @PathVariable("associationId") Integer associationId)
			throws ResourceNotFoundException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		AssociationDto<?, ?> association = this.associationManager.findById(user, associationId);
		if (association == null) {
			throw new ResourceNotFoundException("/association/" + associationId);
		}
		return association;
	}

	/**
	 * Returns revision history of a association
	 *
	 * @param request
	 * @param associationId
	 * @return list of all changes to association instance
	 * @throws ResourceNotFoundException
	 */
	@RequestMapping(value = "/association/{associationId}/history", method = RequestMethod.GET)
	@ResponseView("AssociationHistory")
	public List<AssociationDto<?, ?>> getAssociationRevisions(HttpServletRequest request,
			@PathVariable("associationId") Integer associationId)
			throws ResourceNotFoundException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Reusing getAssociation makes an unknown or invisible association a not-found error
		// before any history is read.
		final AssociationDto<?, ?> association = this.getAssociation(request, associationId);
		final PaginatedDtoList<ArtifactDto> revisions = artifactDao.getRevisionHistory(user, association.getId(), null, null);
		// An empty immutable list is returned when the history or its list is null, so callers
		// must not add to the result.
		List<AssociationDto<?, ?>> result = Collections.emptyList();
		if (revisions != null && revisions.getList() != null) {
			/* Create associations from artifact dtos */
			result = new ArrayList<>(revisions.getList().size());
			for (ArtifactDto revision : revisions.getList()) {
				// Each artifact revision is wrapped under the association's own id, so all entries
				// share one id and differ only in revision data.
				result.add(new AssociationDto(association.getId(), revision));
			}
		}
		return result;
	}

	/**
	 * Returns associations under a project filtered by association type.
	 *
	 * @param request
	 * @param projIdOrName
	 * @param type filter by association type
	 * @return list of associations attached to the project
	 */
	@RequestMapping(value = "/project/{projIdOrName}/associations", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public List<AssociationDto<?, ?>> getProjectAssociations(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "inout", required = false) Boolean bidirectional) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = this.projectController.getProject(request, projIdOrName);

		// A null set means no type filter. An unknown type name in the comma list fails the whole
		// request with not-found instead of being skipped.
		Set<AssociationTypeDto> types = getAssociationTypes(request, type);

		// Only an explicit inout=true asks for both directions. A missing or false parameter
		// searches one direction only.
		List<AssociationDto<?, ?>> result = this.associationDao.findByItem(user, ReferenceDto.of(project), types, null, null, Boolean.TRUE.equals(bidirectional));
		return result;
	}

	/**
	 * Returns associations under a tracker filtered by association type.
	 *
	 * @param request
	 * @param projIdOrName
	 * @param trackerIdOrName
	 * @param type filter by association type
	 * @return list of associations attached to the tracker
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/associations", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public List<AssociationDto<?, ?>> getProjectTrackerAssociations(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "inout", required = false) Boolean bidirectional) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = this.trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);

		Set<AssociationTypeDto> types = getAssociationTypes(request, type);

		return this.associationDao.findByItem(user, ReferenceDto.of(tracker), types, null, null, Boolean.TRUE.equals(bidirectional));
	}

	/**
	 * Returns associations under a category filtered by association type.
	 *
	 * @param request
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @param type filter by association type
	 * @return list of associations attached to the category
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/associations", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public List<AssociationDto<?, ?>> getProjectCategoryAssociations(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("categoryIdOrName") String categoryIdOrName,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "inout", required = false) Boolean bidirectional) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = this.trackerController.getProjectCategory(request, projIdOrName, categoryIdOrName);

		Set<AssociationTypeDto> types = getAssociationTypes(request, type);

		return this.associationDao.findByItem(user, ReferenceDto.of(tracker), types, null, null, Boolean.TRUE.equals(bidirectional));
	}

	/**
	 * Returns associations under an artifact filtered by association type
	 *
	 * @param request
	 * @param artifactId artifact's identifier
	 * @param type filter by association type
	 * @return list of associations attached to the artifact
	 */
	@RequestMapping(value = "/artifact/{artifactId}/associations", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public List<AssociationDto<?, ?>> getArtifactAssociations(HttpServletRequest request,
			@PathVariable("artifactId") Integer artifactId,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "inout", required = false) Boolean bidirectional) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ArtifactDto artifact = this.artifactController.getArtifact(request, artifactId);

		Set<AssociationTypeDto> types = getAssociationTypes(request, type);

		return this.associationDao.findByItem(user, ReferenceDto.of(artifact), types, null, null, Boolean.TRUE.equals(bidirectional));
	}

	/**
	 * Returns associations under a directory filtered by association type
	 *
	 * @param request
	 * @param dirId id of the directory
	 * @param type filter by association type
	 * @return list of associations attached to the directory
	 */
	@RequestMapping(value = "/dir/{dirId}/associations", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public List<AssociationDto<?, ?>> getDirectoryAssociations(HttpServletRequest request,
			@PathVariable("dirId") Integer dirId,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "inout", required = false) Boolean bidirectional) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ArtifactDto dir = this.artifactController.getDirectory(request, dirId);

		Set<AssociationTypeDto> types = getAssociationTypes(request, type);

		return this.associationDao.findByItem(user, ReferenceDto.of(dir), types, null, null, Boolean.TRUE.equals(bidirectional));
	}

	/**
	 * Returns associations under a document file filtered by association type
	 *
	 * @param request
	 * @param fileId id of the file in the document
	 * @param type filter by association type
	 * @return list of associations attached to the document file
	 */
	@RequestMapping(value = "/file/{fileId}/associations", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public List<AssociationDto<?, ?>> getFileAssociations(HttpServletRequest request,
			@PathVariable("fileId") Integer fileId,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "inout", required = false) Boolean bidirectional) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ArtifactDto file = this.artifactController.getFile(request, fileId);

		Set<AssociationTypeDto> types = getAssociationTypes(request, type);

		return this.associationDao.findByItem(user, ReferenceDto.of(file), types, null, null, Boolean.TRUE.equals(bidirectional));
	}

	/**
	 * Returns associations under a tracker filtered by association type
	 *
	 * @param request
	 * @param trackerId
	 * @param type filter by association type
	 * @return list of associations attached to the tracker
	 */
	@RequestMapping(value = "/tracker/{trackerId}/associations", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public List<AssociationDto<?, ?>> getTrackerAssociations(HttpServletRequest request,
			@PathVariable("trackerId") Integer trackerId,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "inout", required = false) Boolean bidirectional) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = this.trackerController.getTracker(request, trackerId);

		Set<AssociationTypeDto> types = getAssociationTypes(request, type);

		return this.associationDao.findByItem(user, ReferenceDto.of(tracker), types, null, null, Boolean.TRUE.equals(bidirectional));
	}

	/**
	 * Returns associations under a category filtered by association type
	 *
	 * @param request
	 * @param categoryId
	 * @param type filter by association type
	 * @return list of associations attached to the category
	 */
	@RequestMapping(value = "/category/{categoryId}/associations", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public List<AssociationDto<?, ?>> getCategoryAssociations(HttpServletRequest request,
			@PathVariable("categoryId") Integer categoryId,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "inout", required = false) Boolean bidirectional) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = this.trackerController.getCategory(request, categoryId);

		Set<AssociationTypeDto> types = getAssociationTypes(request, type);

		return this.associationDao.findByItem(user, ReferenceDto.of(tracker), types, null, null, Boolean.TRUE.equals(bidirectional));
	}

	/**
	 * Returns associations under a tracker item filtered by association type.
	 *
	 * @param request
	 * @param itemId
	 * @param type filter by association type
	 * @param only filter by association flags
	 * @param exclude filter out associations with flags
	 * @return list of associations attached to the tracker item
	 */
	@RequestMapping(value = "/item/{itemId}/associations", method = RequestMethod.GET)
	@ResponseView("AssociationDto")
	public List<AssociationDto<?, ?>> getTrackerItemAssociations(HttpServletRequest request,
			@PathVariable("itemId") Integer itemId,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "only", required = false) String only,
			@RequestParam(value = "not", required = false) String exclude,
			@RequestParam(value = "inout", required = false) Boolean bidirectional) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Resolving the item first makes a missing item a not-found error before any type or flag
		// parsing.
		final TrackerItemDto item = this.trackerItemController.getTrackerItem(request, itemId);

		Set<AssociationTypeDto> types = getAssociationTypes(request, type);
		// "only" and "not" are decoded the same way. A null set from either means that filter is
		// not applied.
		Set<AssociationDto.Flag> required = getAssociationFlags(request, only);
		Set<AssociationDto.Flag> excluded = getAssociationFlags(request, exclude);

		return this.associationDao.findByItem(user, ReferenceDto.of(item), types, required, excluded, Boolean.TRUE.equals(bidirectional));
	}

	/**
	 * Get association types from a comma separated list
	 *
	 * @param request
	 * @param types
	 * @throws ResourceNotFoundException
	 */
	protected Set<AssociationTypeDto> getAssociationTypes(HttpServletRequest request, String types) throws ResourceNotFoundException {
		Set<AssociationTypeDto> result = null;
		if (StringUtils.isNotBlank(types)) {
			result = new TreeSet<>();

			// StringTokenizer skips empty tokens, so "a,,b" and a trailing comma are accepted.
			// Tokens are trimmed later by getAssociationType, so "1, 2" also works.
			StringTokenizer parser = new StringTokenizer(types, ",");
			while (parser.hasMoreTokens()) {
				AssociationTypeDto type = getAssociationType(request, parser.nextToken());
				// getAssociationType never returns null, so this check only guards against a
				// change in that method.
				if (type != null) {
					result.add(type);
				}
			}
		}
		return result;
	}

	/**
	 * Get a set of {@link AssociationDto.Flag} values from a comma separated list
	 *
	 * @param request
	 * @param flags
	 * @throws ResourceNotFoundException
	 */
	protected Set<AssociationDto.Flag> getAssociationFlags(HttpServletRequest request, String flags) throws ResourceNotFoundException {
		Set<AssociationDto.Flag> result = null;
		if ((flags = StringUtils.trimToNull(flags)) != null) {
			result = EnumSetHandler.decode(AssociationDto.Flag.class, flags);
		}
		return result;
	}

}
