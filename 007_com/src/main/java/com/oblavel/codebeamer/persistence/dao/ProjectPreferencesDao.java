package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;

import java.util.List;

/**
 * Data access object for the preferences (SCM and file settings) of projects.
 */
public interface ProjectPreferencesDao {

	void create(ProjectPreferencesDto preferences);

	void update(ProjectPreferencesDto preferences);

	void createAndUpdate(ProjectPreferencesDto preferences, boolean isDelete);

	void deleteByProjectId(Integer projectId);

	List<ProjectPreferencesDto> findAllWithManagedRepository(boolean onlyLocal);

	List<ProjectPreferencesDto> findAllWithScmType(String scmType);

	ProjectPreferencesDto findByProjectId(Integer projectId);
}
