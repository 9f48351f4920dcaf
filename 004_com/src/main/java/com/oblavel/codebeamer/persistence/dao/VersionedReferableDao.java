package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;

import java.util.Collection;
import java.util.List;

/**
 * <p>Base interface for the versioned objects handling
 * Best to be used with ReferableDto(s).</p>
 */
public interface VersionedReferableDao<
	T extends NamedDto & VersionedReferableDto,
	R extends VersionReferenceDto<T> >
extends ReferableDao<T> {

	/**
	 * Returns the versioned revision info for the given
	 * {@code revisionInfo} representing a ReferableDto<T> item and a version.
	 */
    R getRevisionInfo(Object revisionInfo);

    /**
	 * Returns the versioned revision info for the given
	 * {@code itemId} and {@code version}.
	 */
    R getRevisionInfo(Integer itemId, Integer version);

    /**
	 * Returns the versioned revision info for the given
	 * {@code itemId} and {@code version}.
	 */
    R findRevision(Integer itemId, Integer version);

    /**
	 * Returns the versioned revision info for the given
	 * {@code itemId} and {@code version}.
	 */
    R findRevision(UserDto user, Integer itemId, Integer version);

    /**
	 * Returns the versioned revision info for the given
	 * {@code itemKey} (itemId/version pair).
	 */
    R findRevision(Object itemKey);

    /**
	 * Returns the versioned revision info for the given
	 * {@code itemKey} (itemId/version pair).
	 */
    R findRevision(UserDto user, Object itemKey);

    /**
	 * Returns the versioned revision infos for the given
	 * {@code itemIds} (list of itemId-version pairs).
	 */
    List<R> findRevisions(Collection<?> itemIds);

    /**
	 * Returns the versioned revision infos for the given
	 * {@code itemIds} (list of itemId-version pairs).
	 */
    List<R> findRevisions(UserDto user, Collection<?> itemIds);
}
