package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.HashMap;

/**
 * Cache of directory cache objects for all the projects.
 * @see Directory
 */
public class Directories extends HashMap<Integer, Directory> {

	public static final GroupHierarchy.ProjectIdPredicate IDPredicate = new GroupHierarchy.ProjectIdPredicate(null);
	
	private ArtifactDao dao;
	
	/**
	 * Initializes the cache of directory objects.
	 * 
	 * @param dao the DAO to load information for directory node objects.
	 */
	public Directories(ArtifactDao dao) {
		super();
		this.dao = dao;
	}
	
	/**
	 * Gets the DAO used to load information for directory node objects.
	 *
	 * @return the DAO to load information for directory node objects.
	 */
	public ArtifactDao getArtifactDao() {
		return dao;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public Directory get(Object key) {
		// Any key is reduced to a project ID, so a project DTO and its Integer ID share one entry.
		Integer projectId = IDPredicate.getId(key);
		Directory dir = super.get(projectId);
		if (dir == null) {
			// A null result from the DAO is cached too, but a null entry is read back as a miss,
			// so it is loaded again next time.
			put(projectId, dir = dao.getDirectory(projectId));
		}
		return dir;
	}

	/**
	 * Gets directory node that corresponds to the specified item.
	 *
	 * @param artifact the DTO to determine project ID and directory node for.
	 *
	 * @return directory node that corresponds to the specified item.
	 */
	public Directory.Node getNode(ArtifactDto artifact) {
		Directory.Node node = null;
		if (artifact == null) {
			// nop
		} else {
			// load directory hierarchy for the project LAZY
			Directory dir = get(artifact.getProject());
				
			if (dir != null) {
				node = dir.getNode(artifact);
			}
		}
		return node;
	}
}
