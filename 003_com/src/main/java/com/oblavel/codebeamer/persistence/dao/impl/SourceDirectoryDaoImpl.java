/*
 * Data access for source directory records, exposed as one shared instance that hands each
 * operation to the base DAO under a named statement. Deleting removes the directories' source
 * files first and then the directories, both filtered by one SQL IN clause over their ids. Lookups
 * by project and by id share the "findSourceDirectory" statement and differ only in their
 * parameters.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao;
import com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SourceDirectoryDaoImpl extends AbstractDao implements SourceDirectoryDao {
	
	private static final Logger logger = Logger.getLogger(SourceFileDaoImpl.class);
	
	/**
	 * Created eagerly when the class loads; getInstance always returns this same object.
	 */
	private static SourceDirectoryDao instance = new SourceDirectoryDaoImpl();
	
	public static SourceDirectoryDao getInstance() {
		return instance;
	}
	
	@Override
	public void create(SourceDirectoryDto sourceDir) {
		super.create("createSourceDirectory", sourceDir);
	}
	
	@Override
	public void update(SourceDirectoryDto sourceDir) {
		super.update("updateSourceDirectory", sourceDir);
	}
	
	/**
	 * Deletes the given source directories and their SourceFile references from the database
	 * 
	 * @param dirs
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void delete(Collection<?> dirs) {
		// The ids are taken from the given objects; a null or empty result returns before any
		// statement runs.
		List<Integer> ids = PersistenceUtils.grabIds(dirs);

		if (ids == null || ids.isEmpty()) {
			return;
		}
		
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		// Both deletes share this one map, so the IN clause built by the current database provider
		// applies to source files and directories alike.
		parameters.put("dirIdInClause", DatabaseProviderFactory.getProvider().getInClause("dir_id", ids));

		// deletes the SourceFiles
		if (delete("deleteSourceFile", parameters) > 0) {
			SessionCache cache = SessionCache.getInstance();
			if (cache != null) {
				cache.removeAll(EntityCache.SOURCE_TYPE);
			}
		}
		
		delete("deleteSourceDirectory", parameters);
	}
	
	
	@Override
	public void delete(Integer id) {
		// A single id is wrapped in a one-element list so it goes through the bulk delete.
		delete(PersistenceUtils.createSingleItemList(id));
	}
	
	
	@Override
	public List<SourceDirectoryDto> findByProjectId(Integer projectId) {
		// A null project gives a new empty list and runs no query.
		if (projectId == null) {
			return new ArrayList<SourceDirectoryDto>();
		}
		
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);
		
		return super.findList("findSourceDirectory", params);
	}
	
	
	@Override
	public SourceDirectoryDto findById(Integer dirId) {
		if (dirId == null) {
			return null;
		}
		
		Map<String, Object> params = new HashMap<String, Object>(2);
		// A null id returns null before this point, so the list always holds exactly one id.
		params.put("ids", PersistenceUtils.createSingleItemList(dirId));
		
		return (SourceDirectoryDto) super.findObject("findSourceDirectory", params);
	}
	
	
	@Override
	public List<SourceDirectoryDto> findAll() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public List<SourceDirectoryDto> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	protected Logger getLogger() {
		return logger;
	}
}
