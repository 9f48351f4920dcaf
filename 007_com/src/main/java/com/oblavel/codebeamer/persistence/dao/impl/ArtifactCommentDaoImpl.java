/*
 * Resolves comment artifacts by id through the user's EntityCache, loading only the ids the cache
 * is missing. The loaded comments are stored under their generic reference id. Ids that are still
 * not found are cached as null, so they are not queried again. Loading runs a statement that maps
 * comment ids and hands its result to the ArtifactDao supplied through setArtifactDao, so that DAO
 * must be set before any load.
 */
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
 * Manages the <i>Artifact</i> instances which are <i>comments</i> of <i>artifacts</i>.
 * <p/>
 * <b>Obsolete.</b>
 */
@Deprecated
public class ArtifactCommentDaoImpl extends AbstractReferableDaoImpl<ArtifactDto> implements ArtifactCommentDao {
    /**
     * Self-reference of singleton.
     */
    private static ArtifactCommentDao instance = new ArtifactCommentDaoImpl();
    /**
     * Stays null until setArtifactDao is called; findListByIds depends on it.
     */
    private ArtifactDao artifactDao;

    /**
     * Returns the singleton <code>ArtifactCommentDaoImpl</code> instance.
     *
     * @return the singleton <code>ArtifactCommentDaoImpl</code> instance
     */
    public static ArtifactCommentDao getInstance() {
        return instance;
    }

    /**
     * Creates the DAO for comment entities.
     */
    protected ArtifactCommentDaoImpl() {
        super(Integer.valueOf(8), ArtifactDto.class);
    }

    /**
     * Sets the artifact DAO.
     *
     * @param artifactDao a {@link com.oblavel.codebeamer.persistence.dao.ArtifactDao} object.
     */
    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getEntityId(ArtifactDto comment) {
        // A comment is identified by its generic reference id, not by its own id.
        return (comment != null) ? comment.getGenericReferenceId() : null;
    }

    /** {@inheritDoc} */
    @Override
    public List<ArtifactDto> findById(UserDto user, final Collection<?> commentIds) {
        List<ArtifactDto> result = Collections.emptyList();

        // Gathers the ids from the given collection; a null or empty result gives an empty list.
        List<Integer> ids = PersistenceUtils.grabIds(new Collection[] { commentIds });
        if ((ids != null) && !ids.isEmpty()) {
            EntityCache cache = EntityCache.getInstance(user);

            // Only the ids the cache does not already hold are loaded.
            Set<Integer> missing = cache.missingKeys(getEntityTypeId(), ids);
            if (missing.size() > 0) {
                List<ArtifactDto> found = findListByIds(user, missing);
                if ((found != null) && (found.size() > 0)) {
                    // Update the cache.
                    for (ArtifactDto comment : found) {
                        cache.put(getEntityTypeId(),
                                comment.getGenericReferenceId(), comment);
                        // After this loop, missing holds only the ids the load did not return.
                        missing.remove(comment.getGenericReferenceId());
                    }
                }

                if (missing.size() > 0) {
                    for (Integer id : missing) {
                        // Caching null for ids not found records a negative result, so later calls
                        // do not query for them again.
                        cache.put(getEntityTypeId(), id, null);
                    }
                }
            }

            // The result is always read from the cache, after it has been filled with both the
            // loaded comments and the negative entries.
            result = cache.get(ArtifactDto.class, getEntityTypeId(), ids);
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected List<ArtifactDto> findListByIds(UserDto user, Collection<Integer> commentIds) {
        // Two steps: the named statement maps the comment ids, then artifactDao.findById loads the
        // artifacts for its result.
        return artifactDao.findById(user,
                findListByIds("findArtifactCommentsById",
                        commentIds));
    }
}
