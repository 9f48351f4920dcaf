/*
 * Converts lists of named DTOs into REST reference models, choosing the model kind from the
 * runtime class of the first list element. The list overloads map each element to a reference
 * model holding its id and name. The field overloads wrap that list in a field model tagged with
 * tracker id and field id. Elements whose class differs from the chosen one are dropped rather
 * than converted. Layout fields of a tracker can also be looked up through a handler obtained for
 * a given user.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ChoiceOptionReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ProjectReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.RepositoryReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.RoleReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerItemReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.field.AbstractFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.field.ChoiceFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.field.ProjectFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.field.ScmFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.field.TrackerFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.field.TrackerItemFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.field.UserFieldReferenceModel;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Holds no state, so every call depends only on its arguments and the handler lookups.
 */
@Component
public class TrackerItemFieldConverter {

	public AbstractFieldReferenceModel convertToReference(int fieldId, TrackerDto tracker,
			List<? extends NamedDto> namedDtoList) {
		// A null tracker or a null or empty list gives null, never an empty field model.
		if (tracker == null || CollectionUtils.isEmpty(namedDtoList)) {
			return null;
		}

		// Element conversion runs first, and the checks below pick the wrapper by the same
		// first-element class, so the unchecked casts of values match the element models built.
		List<? extends AbstractReferenceModel> values = convertToReference(tracker, fieldId, namedDtoList);
		// Checks run in order and the first assignable class wins, so the order decides the result
		// for a DTO class that extends more than one listed type.
		if (isAssignableFrom(namedDtoList, ScmRepositoryDto.class)) {
			return new ScmFieldReferenceModel(tracker.getId(), fieldId, (List<RepositoryReferenceModel>) values);
		}
		if (isAssignableFrom(namedDtoList, UserDto.class)) {
			return new UserFieldReferenceModel(tracker.getId(), fieldId, (List<UserReferenceModel>) values);
		}
		if (isAssignableFrom(namedDtoList, ProjectDto.class)) {
			return new ProjectFieldReferenceModel(tracker.getId(), fieldId, (List<ProjectReferenceModel>) values);
		}
		if (isAssignableFrom(namedDtoList, TrackerDto.class)) {
			return new TrackerFieldReferenceModel(tracker.getId(), fieldId, (List<TrackerReferenceModel>) values);
		}
		if (isAssignableFrom(namedDtoList, TrackerItemDto.class)) {
			return new TrackerItemFieldReferenceModel(tracker.getId(), fieldId, (List<TrackerItemReferenceModel>) values);
		}
		if (isAssignableFrom(namedDtoList, TrackerChoiceOptionDto.class)) {
			return new ChoiceFieldReferenceModel(tracker.getId(), fieldId, (List<ChoiceOptionReferenceModel>) values);
		}

		// A list of RoleDto converts in the element-level overload but reaches this exception,
		// since no role field model is built here.
		throw new IllegalArgumentException(getGenericClass(namedDtoList).getName() + " cannot be conveted to " + AbstractFieldReferenceModel.class);
	}

	public <T extends AbstractReferenceModel> List<T> convertToReference(TrackerDto tracker, Integer fieldId,
			List<? extends NamedDto> namedDtoList) {
		// tracker must be non-null. The unchecked cast lets callers pick the element type, which
		// has to match what the first element's class produces.
		return (List<T>) convertToReference(tracker.getId(), fieldId, namedDtoList);
	}

	public List<? extends AbstractReferenceModel> convertToReference(Integer trackerId, Integer fieldId,
			List<? extends NamedDto> namedDtoList) {
		// A null or empty list returns null, not an empty list.
		if (CollectionUtils.isEmpty(namedDtoList)) {
			return null;
		}
		// Only the first element is inspected. For [UserDto, ProjectDto] the user branch is
		// chosen, and the result holds one UserReferenceModel because convert filters the
		// ProjectDto out.
		if (isAssignableFrom(namedDtoList, ScmRepositoryDto.class)) {
			return convert(namedDtoList, d -> new RepositoryReferenceModel(d.getId(), d.getName()), ScmRepositoryDto.class);
		}
		if (isAssignableFrom(namedDtoList, UserDto.class)) {
			return convert(namedDtoList, d -> new UserReferenceModel(d.getId(), d.getName()), UserDto.class);
		}
		if (isAssignableFrom(namedDtoList, ProjectDto.class)) {
			return convert(namedDtoList, d -> new ProjectReferenceModel(d.getId(), d.getName()), ProjectDto.class);
		}
		if (isAssignableFrom(namedDtoList, TrackerDto.class)) {
			return convert(namedDtoList, d -> new TrackerReferenceModel(d.getId(), d.getName()), TrackerDto.class);
		}
		if (isAssignableFrom(namedDtoList, TrackerItemDto.class)) {
			return convert(namedDtoList, d -> new TrackerItemReferenceModel(d.getId(), d.getName()), TrackerItemDto.class);
		}
		if (isAssignableFrom(namedDtoList, TrackerChoiceOptionDto.class)) {
			// Choice options are the only models built here that also carry the tracker and field
			// id.
			return convert(namedDtoList, d -> new ChoiceOptionReferenceModel(trackerId, fieldId, d.getId(), d.getName()), TrackerChoiceOptionDto.class);
		}
		if (isAssignableFrom(namedDtoList, RoleDto.class)) {
			return convert(namedDtoList, d -> new RoleReferenceModel(d.getId(), d.getName()), RoleDto.class);
		}

		throw new IllegalArgumentException(getGenericClass(namedDtoList).getName() + " cannot be conveted to " + AbstractFieldReferenceModel.class);
	}

	public AbstractFieldReferenceModel convertToReference(int fieldId, TrackerDto tracker, NamedDto namedDto) {
		if (namedDto == null) {
			return null;
		}
		// Wraps the single DTO in a one-element list so it follows the same path. A null DTO
		// returns null before the tracker is checked.
		return convertToReference(fieldId, tracker, Lists.newArrayList(namedDto));
	}

	public Optional<TrackerLayoutLabelDto> getField(UserDto user, TrackerDto tracker, Integer fieldId) {
		// Does a linear search by id over all layout fields. A null fieldId or no match gives an
		// empty Optional.
		return getFields(user, tracker).stream().filter(f -> f.getId().equals(fieldId)).findFirst();
	}

	private Collection<TrackerLayoutLabelDto> getFields(UserDto user, TrackerDto tracker) {
		// The handler instance is obtained for the given user, and tracker must be non-null.
		return TrackerItemFieldHandler.getInstance(user).getTrackerLayout(tracker.getId()).getMapTable().values();
	}

	private <T, Z> List<T> convert(List<? extends NamedDto> namedDtoList, Function<Z, T> mapper, Class<Z> clazz) {
		// Keeps only the elements assignable to clazz, casts them and applies mapper, preserving
		// list order.
		return namedDtoList.stream()
				.filter(d -> clazz.isAssignableFrom(d.getClass()))
				.map(clazz::cast)
				.map(mapper)
				.collect(Collectors.toList());
	}

	private boolean isAssignableFrom(List<? extends NamedDto> namedDtoList, Class<?> clazz) {
		// True when the first element's class is clazz or a subclass of it.
		return clazz.isAssignableFrom(getGenericClass(namedDtoList));
	}

	private Class<?> getGenericClass(List<? extends NamedDto> namedDtoList) {
		// Requires a non-empty list. Every caller checks for emptiness first, since get(0) would
		// otherwise throw IndexOutOfBoundsException.
		return namedDtoList.get(0).getClass();
	}

}
