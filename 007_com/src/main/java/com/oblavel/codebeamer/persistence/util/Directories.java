package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.HashMap;

/**
 * Retrieves and optionally caches directories and nodes on request
 */
@SuppressWarnings("serial")
public class Directories extends HashMap<Integer, Directory> {

	/**
	 * Converts the passed key (Integer or project DTO) into a project ID
	 */
	public static final NodeHierarchy.ProjectIdPredicate IDPredicate = new NodeHierarchy.ProjectIdPredicate(null);

	/**
	 * Used to retrieve project artifact nodes on request, if not yet already cached
	 */
	private ArtifactDao dao;

	public Directories(ArtifactDao dao) {
		this.dao = dao;
	}

	/**
	 * @return artifact data access object
	 */
	public ArtifactDao getArtifactDao() {
		return dao;
	}

	/**
	 * Returns the project directory for the given key/ProjectDto. If it's not yet cached, then
	 * it will load it via the DAO.
	 * @param key Integer or ProjectDto
	 * @return the project directory
	 */
	@Override
	public Directory get(Object key) {
		// The key may be an Integer or a project DTO; after this line it is always the Integer
		// project ID used as the map key.
		key = Directories.IDPredicate.getId(key);
		Directory dir = super.get(key);
		// A miss loads the directory through the DAO and caches it, so later calls for the same
		// project reuse one instance.
		if (dir == null) {
			// load root and artifact directories on request
			put((Integer)key, dir = dao.getDirectory((Integer)key));
		}
		return dir;
	}

	/**
	 * Converts a given artifact DTO into a node in the project directory
	 * @param artifact
	 * @return corresponding project node from the given directory or null if not exists
	 */
	public Directory.Node getNode(ArtifactDto artifact) {
		Directory.Node node = null;
		if (artifact != null) {
			// Looks up the directory of the artifact's project, loading it on first access.
			Directory dir = get(artifact.getProject());
			if (dir != null) {
				node = dir.getNode(artifact);
			}
		}
		return node;
	}

}
