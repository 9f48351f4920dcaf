/*
 * Translates tracker items between persistence dtos and REST v2 models, with each built-in field
 * passed through a per-field access check. Reading goes through convert, which builds an
 * AccessBasedConverter for each item from one shared TrackerItemFieldHandler. It copies each field
 * only through the checker for its numeric field id, then merges custom, choice and table fields
 * from three delegate converters. Writing goes through updateTrackerItem or initializeTrackerItem,
 * which resolve incoming choice and user values with TrackerItemFieldValueResolver and push each
 * one through a write-checked setter before handing custom and table values to that resolver. The
 * same field ids tie together the read checks, the write checks and the option lookups.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.exception.BadRequestException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.model.CreateTrackerItemModel;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemModel;
import com.oblavel.codebeamer.controller.rest.v2.model.UpdateTrackerItemModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AssigneeFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.SingleOptionChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerItemReferenceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.AbstractCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.field.AbstractFieldReferenceModel;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.remoting.DescriptionFormat;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converter class to deal with conversion of tracker items to rest friendly model or the other direction.
 */
@Component
public class TrackerItemConverter {
	/**
	 * Collaborators supplied once by Spring through the constructor; the user, assignee and three
	 * custom-field converters serve only the read path.
	 */
	private UserConverter userConverter;
	private AssigneeConverter assigneeConverter;
	/**
	 * Used in two roles: looking up a tracker's layout label for a field id before a write, and
	 * building reference models for choice-type fields during a read.
	 */
	private TrackerItemFieldConverter fieldConverter;
	private TrackerItemCustomFieldConverter customFieldConverter;
	private TrackerItemChoiceFieldConverter choiceFieldConverter;
	private TrackerItemTableFieldConverter tableFieldConverter;
	/**
	 * Drives the write path: it resolves assignee and option values from the request models and
	 * applies custom-field and table values to the dto.
	 */
	private TrackerItemFieldValueResolver trackerItemFieldValueResolver;

	@Autowired
	public TrackerItemConverter(UserConverter userConverter, AssigneeConverter assigneeConverter,
			TrackerItemFieldConverter fieldConverter, TrackerItemCustomFieldConverter customFieldConverter,
			TrackerItemChoiceFieldConverter choiceFieldConverter, TrackerItemTableFieldConverter tableFieldConverter,
			TrackerItemFieldValueResolver trackerItemFieldValueResolver) {
		// Constructor injection keeps all collaborators fixed for the life of this singleton
		// component, so no per-request state lives in these fields.
		this.userConverter = userConverter;
		this.assigneeConverter = assigneeConverter;
		this.fieldConverter = fieldConverter;
		this.customFieldConverter = customFieldConverter;
		this.choiceFieldConverter = choiceFieldConverter;
		this.tableFieldConverter = tableFieldConverter;
		this.trackerItemFieldValueResolver = trackerItemFieldValueResolver;
	}

	/**
	 * Converts a list of tracker items to rest friendly model
	 * 
	 * @param user
	 * @param itemDtoList
	 * @return
	 */
	public List<TrackerItemModel> convert(UserDto user, List<TrackerItemDto> itemDtoList) {
		// A null or empty input list gives an immutable empty list, so callers must not try to add
		// to the result.
		if (CollectionUtils.isEmpty(itemDtoList)) {
			return Collections.emptyList();
		}
		// One handler is created per call and shared by every item in the list, so layout and
		// access data are looked up for the user once rather than once per item.
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		return itemDtoList.stream().map(i -> convert(user, i, resolver)).collect(Collectors.toList());
	}

	/**
	 * Converts a tracker item to a rest friendly model
	 * 
	 * @param user
	 * @param itemDto
	 * @param resolver
	 * @return
	 */
	public TrackerItemModel convert(UserDto user, TrackerItemDto itemDto, TrackerItemFieldHandler resolver) {
		// A null item maps to null. The list overload passes nulls in the list straight through,
		// so its result can hold null entries.
		if (itemDto == null) {
			return null;
		}
		// The item must carry a tracker, since its id is dereferenced at once to fetch the layout
		// that later drives the custom-field conversion.
		TrackerDto tracker = itemDto.getTracker();
		TrackerLayoutDto layout = resolver.getTrackerLayout(tracker.getId());
		// The checker is bound to this user, tracker and item, so each field id below is judged
		// for this particular item rather than for the tracker in general.
		AccessBasedConverter converter = new AccessBasedConverter(user, tracker, itemDto, resolver);
		// Id, ordinal, version and tracker reference are set without any field check, so every
		// caller sees them regardless of field permissions.
		TrackerItemModel itemModel = new TrackerItemModel(itemDto.getId(), null);

		itemModel.setOrdinal(itemDto.getOrdinal());
		itemModel.setVersion(itemDto.getVersion());
		itemModel.setTracker(convertToReference(itemDto.getTracker()));
		// the numeric arguments below are tracker field ids
		converter.check(1).read(() -> itemModel.setType(itemDto.getTypeName()));

		converter.check(4).read(() -> itemModel.setSubmittedAt(itemDto.getSubmittedAt()));
		converter.check(6).read(() -> itemModel.setSubmitter(userConverter.convertToReference(itemDto.getSubmitter())));
		converter.check(74).read(() -> itemModel.setModifiedAt(itemDto.getModifiedAt()));
		converter.check(75).read(() -> itemModel.setModifier(userConverter.convertToReference(itemDto.getModifier())));
		converter.check(29).read(() -> itemModel.setAssignedAt(itemDto.getAssignedAt()));
		converter.check(81).read(() -> itemModel.setClosedAt(itemDto.getClosedAt()));
		converter.check(12).read(() -> itemModel.setSpentMillis(itemDto.getSpentMillis()));
		converter.check(18).read(() -> itemModel.setAccruedMillis(itemDto.getAccruedMillis()));
		// Only a parent that is itself a TrackerItemDto becomes a reference; a parent of any other
		// type, or none, leaves the parent unset.
		converter.check(76).read(() -> {
			if (itemDto.getParent() instanceof TrackerItemDto) {
				itemModel.setParent(convertToReference((TrackerItemDto) itemDto.getParent()));
			}
		});
		converter.check(79).read(() -> itemModel.setChildren(convertToReference(itemDto.getChildren())));
		// Description text and its format are read together under one check. The stored format key
		// is parsed back into the enum here, while the write path stores format.getKey().
		converter.check(80).read(() -> {
			itemModel.setDescription(itemDto.getDescription());
			itemModel.setDescriptionFormat(DescriptionFormat.Format.parse(itemDto.getDescriptionFormat()));
		});
		converter.check(3).read(() -> itemModel.setName(itemDto.getName()));
		converter.check(19).read(() -> itemModel.setStoryPoints(itemDto.getStoryPoints()));
		converter.check(8).read(() -> itemModel.setStartDate(itemDto.getStartDate()));
		converter.check(9).read(() -> itemModel.setEndDate(itemDto.getEndDate()));
		converter.check(10).read(() -> itemModel.setEstimatedMillis(itemDto.getEstimatedMillis()));
		converter.check(5).read(() -> itemModel.setAssignedTo(assigneeConverter.convert(itemDto.getAssignedTo())));
		converter.check(32).read(() -> itemModel.setOwners(assigneeConverter.convert(itemDto.getSupervisors())));
		// Choice-type fields go through convert instead of check, which yields the reference model
		// together with the read verdict. Without access the data is null and the flag false, so
		// ifReadable receives no usable value.
		converter.convert(7, itemDto.getStatus()).ifReadable(itemModel::setStatus);
		converter.convert(2, itemDto.getNamedPriority()).ifReadable(itemModel::setPriority);
		converter.convert(33, itemDto.getReleaseMethod()).ifReadable(itemModel::setReleaseMethod);
		converter.convert(16, itemDto.getPlatforms()).ifReadable(itemModel::setPlatforms);
		converter.convert(13, itemDto.getCategories()).ifReadable(itemModel::setCategories);
		converter.convert(21, itemDto.getTeams()).ifReadable(itemModel::setTeams);
		converter.convert(14, itemDto.getSeverities()).ifReadable(itemModel::setSeverities);
		converter.convert(15, itemDto.getResolutions()).ifReadable(itemModel::setResolutions);
		converter.convert(17, itemDto.getSubjects()).ifReadable(itemModel::setSubjects);
		converter.convert(31, itemDto.getVersions()).ifReadable(itemModel::setVersions);
		// Custom fields are always set, even when no delegate returns anything, so the model never
		// carries a null list here.
		itemModel.setCustomFields(getCustomFields(converter, itemDto, layout));
		return itemModel;
	}

	/**
	 * Updates a tracker item with data from a rest friendly model
	 * 
	 * @param user
	 * @param tracker
	 * @param trackerItem
	 * @param accessChecker
	 * @param updateTrackerItemModel
	 * @throws ResourceNotFoundException
	 * @throws BadRequestException
	 * @throws ResourceForbiddenException
	 */
	public void updateTrackerItem(UserDto user, TrackerDto tracker, TrackerItemDto trackerItem, AccessChecker accessChecker, UpdateTrackerItemModel updateTrackerItemModel)
			throws ResourceNotFoundException, BadRequestException, ResourceForbiddenException {
		// Steps run in this order and stop at the first failure. Writes already applied stay on
		// the dto, so a failed update can leave it half changed.
		try {
			setName(trackerItem, accessChecker, updateTrackerItemModel.getName());
			setDescription(trackerItem, accessChecker, updateTrackerItemModel.getDescription());
			setDescriptionFormat(trackerItem, accessChecker, updateTrackerItemModel.getDescriptionFormat());
			setStoryPoints(trackerItem, accessChecker, updateTrackerItemModel.getStoryPoints());
			setStartDate(trackerItem, accessChecker, updateTrackerItemModel.getStartDate());
			setEndDate(trackerItem, accessChecker, updateTrackerItemModel.getEndDate());
			setEstimatedMillis(trackerItem, accessChecker, updateTrackerItemModel.getEstimatedMillis());
			// Status, priority and release method are looked up by the fixed field id passed here,
			// not by any field id carried in the request model.
			setStatus(trackerItem, accessChecker, resolve(user, tracker, 7, updateTrackerItemModel.getStatus()));
			setAssignedTo(trackerItem, accessChecker, resolve(user, updateTrackerItemModel.getAssignees()));
			setSupervisors(trackerItem, accessChecker, resolve(user, updateTrackerItemModel.getOwners()));
			setNamedPriority(trackerItem, accessChecker, resolve(user, tracker, 2, updateTrackerItemModel.getPriority()));
			setReleaseMethod(trackerItem, accessChecker, resolve(user, tracker, 33, updateTrackerItemModel.getReleaseMethod()));
			// For list-type choices, getField supplies the tracker's layout label, which resolve
			// then needs; an empty Optional fails in field.get() and ends up in the catch below.
			setPlatforms(trackerItem, accessChecker, resolve(tracker, updateTrackerItemModel.getPlatforms(), getField(user, tracker, 16)));
			setTeams(trackerItem, accessChecker, resolve(tracker, updateTrackerItemModel.getTeams(), getField(user, tracker, 21)));
			setCategories(trackerItem, accessChecker, resolve(tracker, updateTrackerItemModel.getCategories(), getField(user, tracker, 13)));
			setSeverities(trackerItem, accessChecker, resolve(tracker, updateTrackerItemModel.getSeverities(), getField(user, tracker, 14)));
			setResolutions(trackerItem, accessChecker, resolve(tracker, updateTrackerItemModel.getResolutions(), getField(user, tracker, 15)));
			setSubjects(trackerItem, accessChecker, resolve(tracker, updateTrackerItemModel.getSubjects(), getField(user, tracker, 17)));
			setVersions(trackerItem, accessChecker, resolve(tracker, updateTrackerItemModel.getVersions(), getField(user, tracker, 31)));
		} catch (Exception e) {
			throw new ResourceForbiddenException(e.getMessage(), "/");
		}
		// Custom and table values are applied after the built-in fields and outside the try, so
		// whatever these calls throw reaches the caller with its own type.
		trackerItemFieldValueResolver.setFieldValuesOf(user, trackerItem, accessChecker, updateTrackerItemModel.getCustomFieldValues());
		trackerItemFieldValueResolver.setTableFieldValuesOf(user, trackerItem, accessChecker, updateTrackerItemModel.getTableValues());
	}

	/**
	 * Initializes a tracker item dto from a rest friendly model
	 * 
	 * @param user
	 * @param parentTrackerItem
	 * @param tracker
	 * @param accessChecker
	 * @param createTrackerItemModel
	 * @return
	 * @throws ResourceNotFoundException
	 * @throws BadRequestException
	 * @throws ResourceForbiddenException
	 */
	public TrackerItemDto initializeTrackerItem(UserDto user, TrackerItemDto parentTrackerItem, TrackerDto tracker,
			AccessChecker accessChecker, CreateTrackerItemModel createTrackerItemModel)
			throws ResourceNotFoundException, BadRequestException, ResourceForbiddenException {
		// The dto is new and not persisted; tracker, submitter and parent are set directly without
		// access checks, and parentTrackerItem may be null for a top-level item.
		TrackerItemDto trackerItem = new TrackerItemDto();
		// Items created in a branch tracker are flagged as branch items before any field is
		// written.
		if (tracker.isBranch()) {
			trackerItem.setBranchItem(true);
		}
		trackerItem.setTracker(tracker);
		trackerItem.setSubmitter(user);
		trackerItem.setParent(parentTrackerItem);
		// Same ordered, checked field writes as updateTrackerItem, with the same wrapping of every
		// failure into ResourceForbiddenException; values the request leaves null are handed to
		// the dto setters as null.
		try {
			setName(trackerItem, accessChecker, createTrackerItemModel.getName());
			setDescription(trackerItem, accessChecker, createTrackerItemModel.getDescription());
			setDescriptionFormat(trackerItem, accessChecker, createTrackerItemModel.getDescriptionFormat());
			setStoryPoints(trackerItem, accessChecker, createTrackerItemModel.getStoryPoints());
			setStartDate(trackerItem, accessChecker, createTrackerItemModel.getStartDate());
			setEndDate(trackerItem, accessChecker, createTrackerItemModel.getEndDate());
			setEstimatedMillis(trackerItem, accessChecker, createTrackerItemModel.getEstimatedMillis());
			setStatus(trackerItem, accessChecker, resolve(user, tracker, 7, createTrackerItemModel.getStatus()));
			setAssignedTo(trackerItem, accessChecker, resolve(user, createTrackerItemModel.getAssignees()));
			setSupervisors(trackerItem, accessChecker, resolve(user, createTrackerItemModel.getOwners()));
			setNamedPriority(trackerItem, accessChecker, resolve(user, tracker, 2, createTrackerItemModel.getPriority()));
			setReleaseMethod(trackerItem, accessChecker, resolve(user, tracker, 33, createTrackerItemModel.getReleaseMethod()));
			setPlatforms(trackerItem, accessChecker, resolve(tracker, createTrackerItemModel.getPlatforms(), getField(user, tracker, 16)));
			setTeams(trackerItem, accessChecker, resolve(tracker, createTrackerItemModel.getTeams(), getField(user, tracker, 21)));
			setCategories(trackerItem, accessChecker, resolve(tracker, createTrackerItemModel.getCategories(), getField(user, tracker, 13)));
			setSeverities(trackerItem, accessChecker, resolve(tracker, createTrackerItemModel.getSeverities(), getField(user, tracker, 14)));
			setResolutions(trackerItem, accessChecker, resolve(tracker, createTrackerItemModel.getResolutions(), getField(user, tracker, 15)));
			setSubjects(trackerItem, accessChecker, resolve(tracker, createTrackerItemModel.getSubjects(), getField(user, tracker, 17)));
			setVersions(trackerItem, accessChecker, resolve(tracker, createTrackerItemModel.getVersions(), getField(user, tracker, 31)));
		} catch (Exception e) {
			throw new ResourceForbiddenException(e.getMessage(), "/");
		}
		trackerItemFieldValueResolver.setFieldValuesOf(user, trackerItem, accessChecker,
				createTrackerItemModel.getCustomFieldValues());
		trackerItemFieldValueResolver.setTableFieldValuesOf(user, trackerItem, accessChecker,
				createTrackerItemModel.getTableValues());
		// The caller receives the filled dto and is responsible for saving it.
		return trackerItem;
	}

	/**
	 * Converts a list of tracker items to a list of reference models sorted by ordinal
	 * 
	 * @param itemDtoList
	 * @return
	 */
	public List<TrackerItemReferenceFieldModel> convertToReference(List<TrackerItemDto> itemDtoList) {
		// Null or empty input yields an immutable empty list, for example an item without
		// children.
		if (CollectionUtils.isEmpty(itemDtoList)) {
			return Collections.emptyList();
		}
		// Sorting by ordinal before mapping means, for instance, children with ordinals 3, 1, 2
		// come out as references in order 1, 2, 3, whatever order the dto list had.
		return itemDtoList.stream().sorted(Comparator.comparing(TrackerItemDto::getOrdinal))
				.map(this::convertToReference).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Thin pass-through so the write path looks up layout labels the same way the field converter
	 * does.
	 */
	private Optional<TrackerLayoutLabelDto> getField(UserDto user, TrackerDto tracker, int fieldId) {
		return fieldConverter.getField(user, tracker, fieldId);
	}

	/**
	 * A reference keeps only id and name; no access check is done here, so callers decide whether
	 * the item may be shown.
	 */
	private TrackerItemReferenceFieldModel convertToReference(TrackerItemDto itemDto) {
		return new TrackerItemReferenceFieldModel(itemDto.getId(), itemDto.getName());
	}

	private TrackerReferenceModel convertToReference(TrackerDto itemDto) {
		return new TrackerReferenceModel(itemDto.getId(), itemDto.getName());
	}

	/**
	 * Merges three sources: plain custom fields, choice-list fields and table fields, each
	 * converted under the same checker and layout.
	 */
	private List<AbstractCustomFieldReferenceModel> getCustomFields(AccessChecker checker, TrackerItemDto itemDto,
			TrackerLayoutDto layout) {
		List<AbstractCustomFieldReferenceModel> customFields = new LinkedList<>();
		customFields.addAll(
				customFieldConverter.convertToReference(checker, layout, itemDto, itemDto.getCustomFields()));
		customFields.addAll(
				choiceFieldConverter.convertToReference(checker, layout, itemDto, itemDto.getChoiceLists()));
		customFields.addAll(tableFieldConverter.convertToReference(checker, layout, itemDto));
		// The merged list is ordered by URI so the output order does not depend on which delegate
		// produced a field.
		Collections.sort(customFields, Comparator.comparing(AbstractCustomFieldReferenceModel::getUri));
		return customFields;
	}

	/**
	 * Assignees and owners are resolved for the requesting user by the shared resolver; this
	 * overload has no null guard, so null handling lies with the resolver.
	 */
	private List<NamedDto> resolve(UserDto user, List<AssigneeFieldValueModel> assignees) {
		return trackerItemFieldValueResolver.resolve(user, assignees);
	}

	/**
	 * A null choice value returns null, which the matching setter then writes. A present value
	 * needs a present field label, since field.get() is called without a check.
	 */
	private List<? extends NamedDto> resolve(TrackerDto tracker, AbstractChoiceFieldValueModel choiceFieldValue,
			Optional<TrackerLayoutLabelDto> field) throws BadRequestException {
		if (choiceFieldValue == null) {
			return null;
		}
		return trackerItemFieldValueResolver.getChioceFieldValues(choiceFieldValue, field.get());
	}

	private TrackerChoiceOptionDto resolve(UserDto user, TrackerDto tracker,
			SingleOptionChoiceFieldValueModel singleOptionValue) throws ResourceNotFoundException {
		if (singleOptionValue == null) {
			return null;
		}
		return trackerItemFieldValueResolver.resolve(user, tracker, singleOptionValue.getFieldId(),
				singleOptionValue.getValue());
	}

	/**
	 * Unlike the request's own field id, the caller's fieldId decides which option set is
	 * searched, and only the value of the model is used; null input gives null.
	 */
	private TrackerChoiceOptionDto resolve(UserDto user, TrackerDto tracker, int fieldId,
			SingleOptionChoiceFieldValueModel singleOptionValue) throws ResourceNotFoundException {
		// The option is looked up in the option set of the given built-in field.
		if (singleOptionValue == null) {
			return null;
		}
		return trackerItemFieldValueResolver.resolve(user, tracker, fieldId, singleOptionValue.getValue());
	}

	/**
	 * Inner, non-static class, so each instance reaches the outer fieldConverter; it adds to the
	 * inherited checker the ability to build choice-field references under a read check.
	 */
	class AccessBasedConverter extends AccessChecker {
		/**
		 * Kept here because reference building needs the tracker, while the superclass receives
		 * only user, item and handler.
		 */
		private TrackerDto tracker;

		/**
		 *
		 * Creates a new AccessBasedConverter providing information about the access rules of the tracker item fields.
		 *
		 * @param user the user who wants to access the field
		 * @param tracker the tracker which contains the tracker item
		 * @param itemDto the tracker item which contains the fields
		 * @param resolver the tracker item field handler to retrieve field acl rules
		 */
		public AccessBasedConverter(UserDto user, TrackerDto tracker, TrackerItemDto itemDto,
				TrackerItemFieldHandler resolver) {
			super(user, itemDto, resolver);
			this.tracker = tracker;
		}

		/**
		 *
		 * Converts the given list of named dtos to reference models if the user has access.
		 *
		 * @param fieldId the field to check if the user has access
		 * @param namedDtos the list of named dto fields to convert
		 * @return an access result with data which indicates whether the user has read access and contains the reference model
		 */
		public AccessResultWithData<AbstractFieldReferenceModel> convert(int fieldId, List<? extends NamedDto> namedDtos) {
			// Without read access the converter is never called and the result is empty with a
			// false flag, so hidden values are never converted.
			if (hasReadAccess(fieldId)) {
				AbstractFieldReferenceModel value = fieldConverter.convertToReference(fieldId, tracker, namedDtos);
				return new AccessResultWithData<>(value, hasReadAccess(fieldId));
			}
			return new AccessResultWithData<>(null, false);
		}

		/**
		 *
		 * Converts the given named dto to reference model if the user has access.
		 *
		 * @param fieldId the field to check if the user has access
		 * @param namedDto the named dto field to convert
		 * @return an access result with data which indicates whether the user has read access and contains the reference model
		 */
		public AccessResultWithData<AbstractFieldReferenceModel> convert(int fieldId, NamedDto namedDto) {
			// Single-value counterpart of the list version, used for status, priority and release
			// method, with the same behaviour when access is denied.
			if (hasReadAccess(fieldId)) {
				AbstractFieldReferenceModel value = fieldConverter.convertToReference(fieldId, tracker, namedDto);
				return new AccessResultWithData<>(value, hasReadAccess(fieldId));
			}
			return new AccessResultWithData<>(null, false);
		}
	}

	/**
	 * Every setter below follows one pattern: select the field id, require write access, then run
	 * the dto setter. A failed check raises IllegalAccessException, which the calling try turns
	 * into ResourceForbiddenException.
	 */
	private void setName(TrackerItemDto trackerItem, AccessChecker accessChecker, String name) throws IllegalAccessException {
		accessChecker.check(3)
				.checkWriteAccess()
				.write(() -> trackerItem.setName(name));
	}

	private void setDescription(TrackerItemDto trackerItem, AccessChecker accessChecker, String description) throws IllegalAccessException {
		accessChecker.check(80)
				.checkWriteAccess()
				.write(() -> trackerItem.setDescription(description));
	}

	private void setDescriptionFormat(TrackerItemDto trackerItem, AccessChecker accessChecker, DescriptionFormat.Format format) throws IllegalAccessException {
		// The write check uses field id 84 while reading the description uses 80. A null format
		// is written as no format, which reads as plain text.
		accessChecker.check(84)
				.checkWriteAccess()
				.write(() -> trackerItem.setDescriptionFormat(format != null ? format.getKey() : null));
	}

	/**
	 * Story points are boxed, so a null from the request is written as null rather than as zero.
	 */
	private void setStoryPoints(TrackerItemDto trackerItem, AccessChecker accessChecker, Integer storyPoints) throws IllegalAccessException {
		accessChecker.check(19)
				.checkWriteAccess()
				.write(() -> trackerItem.setStoryPoints(storyPoints));
	}

	/**
	 * Start and end dates are written independently under their own field ids; no ordering between
	 * them is enforced here.
	 */
	private void setStartDate(TrackerItemDto trackerItem, AccessChecker accessChecker, Date startDate) throws IllegalAccessException {
		accessChecker.check(8)
				.checkWriteAccess()
				.write(() -> trackerItem.setStartDate(startDate));
	}

	private void setEndDate(TrackerItemDto trackerItem, AccessChecker accessChecker, Date endDate) throws IllegalAccessException {
		accessChecker.check(9)
				.checkWriteAccess()
				.write(() -> trackerItem.setEndDate(endDate));
	}

	private void setEstimatedMillis(TrackerItemDto trackerItem, AccessChecker accessChecker, Long estimatedMillis) throws IllegalAccessException {
		accessChecker.check(10)
				.checkWriteAccess()
				.write(() -> trackerItem.setEstimatedMillis(estimatedMillis));
	}

	/**
	 * Takes the option already resolved against field 7 by the caller, so field id, lookup and
	 * write all refer to the same field.
	 */
	private void setStatus(TrackerItemDto trackerItem, AccessChecker accessChecker, NamedDto status) throws IllegalAccessException {
		accessChecker.check(7)
				.checkWriteAccess()
				.write(() -> trackerItem.setStatus(status));
	}

	/**
	 * Both assignee and owner lists come from the user resolver and are written under separate
	 * field ids, so access to one does not imply access to the other.
	 */
	private void setAssignedTo(TrackerItemDto trackerItem, AccessChecker accessChecker, List<? extends NamedDto> assignees) throws IllegalAccessException {
		accessChecker.check(5)
				.checkWriteAccess()
				.write(() -> trackerItem.setAssignedTo(assignees));
	}

	private void setSupervisors(TrackerItemDto trackerItem, AccessChecker accessChecker, List<? extends NamedDto> supervisors) throws IllegalAccessException {
		accessChecker.check(32)
				.checkWriteAccess()
				.write(() -> trackerItem.setSupervisors(supervisors));
	}

	private void setNamedPriority(TrackerItemDto trackerItem, AccessChecker accessChecker, NamedDto priority) throws IllegalAccessException {
		accessChecker.check(2)
				.checkWriteAccess()
				.write(() -> trackerItem.setNamedPriority(priority));
	}

	private void setReleaseMethod(TrackerItemDto trackerItem, AccessChecker accessChecker, NamedDto releaseMethod) throws IllegalAccessException {
		accessChecker.check(33)
				.checkWriteAccess()
				.write(() -> trackerItem.setReleaseMethod(releaseMethod));
	}

	/**
	 * All list-valued choice setters take the list returned by resolve, which is null when the
	 * request omitted that field.
	 */
	private void setPlatforms(TrackerItemDto trackerItem, AccessChecker accessChecker, List<? extends NamedDto> platforms) throws IllegalAccessException {
		accessChecker.check(16)
				.checkWriteAccess()
				.write(() -> trackerItem.setPlatforms(platforms));
	}

	private void setCategories(TrackerItemDto trackerItem, AccessChecker accessChecker, List<? extends NamedDto> categories) throws IllegalAccessException {
		accessChecker.check(13)
				.checkWriteAccess()
				.write(() -> trackerItem.setCategories(categories));
	}

	private void setTeams(TrackerItemDto trackerItem, AccessChecker accessChecker, List<? extends NamedDto> teams) throws IllegalAccessException {
		accessChecker.check(21)
				.checkWriteAccess()
				.write(() -> trackerItem.setTeams(teams));
	}

	private void setSeverities(TrackerItemDto trackerItem, AccessChecker accessChecker, List<? extends NamedDto> severities) throws IllegalAccessException {
		accessChecker.check(14)
				.checkWriteAccess()
				.write(() -> trackerItem.setSeverities(severities));
	}

	private void setResolutions(TrackerItemDto trackerItem, AccessChecker accessChecker, List<? extends NamedDto> resolutions) throws IllegalAccessException {
		accessChecker.check(15)
				.checkWriteAccess()
				.write(() -> trackerItem.setResolutions(resolutions));
	}

	private void setSubjects(TrackerItemDto trackerItem, AccessChecker accessChecker, List<? extends NamedDto> subjects) throws IllegalAccessException {
		accessChecker.check(17)
				.checkWriteAccess()
				.write(() -> trackerItem.setSubjects(subjects));
	}

	/**
	 * Versions is the last built-in write; after it the callers pass control to the custom-field
	 * resolver.
	 */
	private void setVersions(TrackerItemDto trackerItem, AccessChecker accessChecker, List<? extends NamedDto> versions) throws IllegalAccessException {
		accessChecker.check(31)
				.checkWriteAccess()
				.write(() -> trackerItem.setVersions(versions));
	}
}
