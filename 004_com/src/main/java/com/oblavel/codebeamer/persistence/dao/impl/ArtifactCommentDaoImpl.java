package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.ArtifactCommentDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Storage for artifact comments.
 */
public class ArtifactCommentDaoImpl extends AbstractReferableDaoImpl<ArtifactDto> implements ArtifactCommentDao {

	private static ArtifactCommentDao instance = new ArtifactCommentDaoImpl();

	/**
	 * Returns the singleton instance.
	 * @return
	 */
	public static ArtifactCommentDao getInstance() {
		return instance;
	}

	private ArtifactDao artifactDao;

	/**
	 * Protected constructor to restrict direct instantiation of this class.
	 */
	protected ArtifactCommentDaoImpl() {
		// Entity type id 8 is also the EntityCache type key used for comments.
		super(Integer.valueOf(8), ArtifactDto.class);
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	@Override
	public Integer getEntityId(ArtifactDto comment) {
		// Comments are identified by their generic reference id, not by the artifact id.
		return comment != null ? comment.getGenericReferenceId() : null;
	}

	@Override
	public List<ArtifactDto> findById(UserDto user, Collection<?> commentIds) {
		List<ArtifactDto> result = Collections.emptyList();
		List<Integer> ids = PersistenceUtils.grabIds(commentIds);
		if (ids != null && !ids.isEmpty()) {

			// Try to retrieve the cached comments first.
			EntityCache cache = EntityCache.getInstance(user);
			// Only ids missing from the cache are queried, and found comments are stored under
			// their generic reference id.
			Set<Integer> missing = cache.missingKeys(getEntityTypeId(), ids);

			// Side load the missing comments.
			if (missing.size() > 0) {
				List<ArtifactDto> found = findListByIds(user, missing);
				if (found != null && found.size() > 0) {
					for (ArtifactDto comment : found) {
						cache.put(getEntityTypeId(), comment.getGenericReferenceId(), comment);
						// Mark the comment as retrieved from the DB.
						missing.remove(comment.getGenericReferenceId());
					}
				}
				if (missing.size() > 0) {
					// Null-ify non-existing keys to avoid further SQL queries.
					for (Integer id : missing) {
						// Ids that were not found are cached as null, so later calls skip the
						// query for them.
						cache.put(getEntityTypeId(), id, null);
					}
				}
			}

			// Collect the comments from the cache.
			result = cache.get(ArtifactDto.class, getEntityTypeId(), ids);
		}
		return result;
	}

	@Override
	protected List<ArtifactDto> findListByIds(UserDto user, Collection<Integer> commentIds) {
		// Get the comments.
		return artifactDao.findById(user, findListByIds("findArtifactCommentsById", commentIds));
	}

}
