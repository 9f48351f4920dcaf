/*
 * Maps user groups to REST group models and references. List conversion returns an empty list for
 * null or empty input and otherwise sorts the models by their URI, not by name.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.model.UserGroupModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserGroupReferenceModel;
import com.oblavel.codebeamer.manager.UserGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class UserGroupConverter {

	public UserGroupModel convert(UserGroup groupDto) {
		if (groupDto == null) {
			return null;
		}
		return new UserGroupModel(groupDto.getId(), groupDto.getName(), groupDto.getShortDescription());
	}

	public List<UserGroupModel> convert(List<UserGroup> groupDtoList) {
		if (CollectionUtils.isEmpty(groupDtoList)) {
			return Collections.emptyList();
		}
		return groupDtoList
				.stream()
				.map(this::convert)
				.sorted(Comparator.comparing(AbstractReferenceModel::getUri))
				.collect(Collectors.toList());
	}

	/**
	 * The group must not be null; unlike convert, this method has no null check and does not map
	 * null to null.
	 */
	public UserGroupReferenceModel convertToReference(UserGroup groupDto) {
		return new UserGroupReferenceModel(groupDto.getId(), groupDto.getName());
	}

}
