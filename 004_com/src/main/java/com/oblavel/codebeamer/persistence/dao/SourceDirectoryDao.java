/*
 * Declares create, update and delete for source directories, plus lookups by id and by repository,
 * each lookup with an overload that also receives the logged-in user.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * {@link SourceDirectory} manipulation.
 */
public interface SourceDirectoryDao extends BaseDao {

    public void create(SourceDirectoryDto directoryDto);

    public void update(SourceDirectoryDto directoryDto);

    public void delete(Integer id);

    public void delete(Collection<?> ids);

    public SourceDirectoryDto findById(Integer id);

    /**
     * Overload of findById that additionally receives the logged-in user.
     */
    public SourceDirectoryDto findById(UserDto loggedInUser, Integer id);

    public List<SourceDirectoryDto> findByRepository(Integer repositoryId);

    public List<SourceDirectoryDto> findByRepository(UserDto loggedInUser, Integer repositoryId);
}
