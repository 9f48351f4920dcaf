/*
 * Turns ProjectDto objects into REST v2 project models or lightweight references, resolving
 * creator and modifier through the injected UserConverter. The list form converts each element and
 * orders the results by URI.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.model.ProjectModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.ProjectReferenceModel;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.remoting.DescriptionFormat;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectConverter {

	private UserConverter userConverter; 
	
	
	@Autowired
	public ProjectConverter(UserConverter userConverter) {
		this.userConverter=userConverter;
	}



	/**
	 * Returns null for null input. Modifier time and user are set only when isEdited holds, so an
	 * unedited project reports only its creator.
	 */
	public ProjectModel convert(ProjectDto projectDto) {
		if(projectDto == null) {
			return null;
		}
		ProjectModel projectModel = new ProjectModel(projectDto.getId());
		projectModel.setName(projectDto.getName());
		projectModel.setVersion(projectDto.getVersion());
		projectModel.setKeyName(projectDto.getKeyName());
		projectModel.setDescription(projectDto.getDescription());
		projectModel.setDescriptionFormat(DescriptionFormat.Format.parse(projectDto.getDescriptionFormat()));
		projectModel.setCategory(projectDto.getCategory());
		projectModel.setClosed(projectDto.isClosed());
		projectModel.setDeleted(projectDto.isDeleted());
		projectModel.setTemplate(projectDto.isTemplate());
		projectModel.setCreatedAt(projectDto.getCreatedAt());
		projectModel.setCreator(userConverter.convertToReference(projectDto.getCreatedBy())); 
		if(isEdited(projectDto)) {
			projectModel.setModifiedAt(projectDto.getLastModifiedAt());
			projectModel.setModifier(userConverter.convertToReference(projectDto.getLastModifiedBy()));
		}
		return projectModel;
	}
	
	/**
	 * Null or empty input yields an empty list. The models are sorted by URI, not kept in input
	 * order.
	 */
	public List<ProjectModel> convert(List<ProjectDto> projectDtoList) {
		if(CollectionUtils.isEmpty(projectDtoList)) {
			return Collections.emptyList();
		}
		return projectDtoList.stream()
							.map(this::convert)
							.sorted(Comparator.comparing(ProjectModel::getUri))
							.collect(Collectors.toList());
	}

	/**
	 * Carries only the id and name, with no user lookups.
	 */
	public ProjectReferenceModel convertToReference(ProjectDto projectDto) {
		if(projectDto == null) {
			return null;
		}
		return new ProjectReferenceModel(projectDto.getId(), projectDto.getName());
	}
	
	/**
	 * A project counts as edited when any one test holds: its version is above 1, lastModifiedAt
	 * differs from createdAt, or lastModifiedBy differs from createdBy. For example, version 1
	 * with matching times and users is not edited.
	 */
	private boolean isEdited(ProjectDto projectDto) {
		return (projectDto.getVersion() != null && projectDto.getVersion() > 1) 
				|| (projectDto.getCreatedAt() != null && !projectDto.getCreatedAt().equals(projectDto.getLastModifiedAt()))
				|| (projectDto.getCreatedBy() != null && !projectDto.getCreatedBy().equals(projectDto.getLastModifiedBy()));
	}
}
