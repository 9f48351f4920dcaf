/*
 * Extends the referable DAO to versioned entities, which are addressed by references of the form
 * id plus optional version. getRevisionInfo turns references, DTOs, integers or strings like
 * "5-123/4" into a reference object of type R. A reference without a version resolves to the
 * current entity through findById; a reference with a version is served from the iBATIS cache
 * under an id-plus-version key, or else loaded by the abstract revision loaders and cached.
 * Versioned DTOs then pass a permission check that can clear them, and references left without a
 * DTO are dropped from the results.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.VersionedReferableDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public abstract class AbstractVersionedReferableDaoImpl<T extends NamedDto & VersionedReferableDto, R extends VersionReferenceDto<T>>
			extends AbstractReferableDaoImpl<T> implements VersionedReferableDao<T, R> {

	protected AbstractVersionedReferableDaoImpl(Integer entityType, Class<T> entityClass) {
		super(entityType, entityClass);
	}

	/**
	 * @param cacheEntryClass If <code>null</code>, then iBATIS cache entries are created by cloning the entity.
	 */
	protected AbstractVersionedReferableDaoImpl(
			Integer entityType,
			Class<T> entityClass,
			String entityCacheName,
			Class<? extends T> cacheEntryClass) {
		super(entityType, entityClass, entityCacheName, cacheEntryClass);
	}

	protected abstract R createReference(Integer objectId, Integer version);

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#getRevisionInfo(java.lang.Integer, java.lang.Integer)
	 */
	@Override
	public R getRevisionInfo(Integer objectId, Integer version) {
		R reference = null;
		// Ids that are null, zero or negative produce no reference; otherwise the reference is
		// stamped with this DAO's entity type.
		if (objectId != null && objectId > 0) {
			reference = createReference(objectId, version);
			reference.setTypeId(getEntityTypeId());
		}
		return reference;
	}

	protected void setReferableDto(R reference, Object dto) {
		// DTOs of another class are ignored, so the reference keeps no DTO.
		if (dto != null && getEntityClass().isInstance(dto)) {
			EntityResolver.setReferableDto(reference, getEntityClass().cast(dto));
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#getRevisionInfo(java.lang.Object)
	 */
	@Override
	public R getRevisionInfo(Object id) {
		R reference = null;

		if (id != null) {
			if (id instanceof VersionReferenceDto) {
				VersionReferenceDto<?> vref = (VersionReferenceDto<?>)id;
				// A reference with a type id is accepted only if that type id is null or matches
				// this DAO's entity type; a version reference keeps its version.
				if (vref.getId() != null && (vref.getTypeId() == null || vref.getTypeId().equals(getEntityTypeId()))) {
					setReferableDto(reference = getRevisionInfo(vref.getId(), vref.getVersion()), vref.getDto());
				}
			} else if (id instanceof ReferenceDto) {
				ReferenceDto ref = (ReferenceDto)id;
				if (ref.getId() != null && (ref.getTypeId() == null || ref.getTypeId().equals(getEntityTypeId()))) {
					setReferableDto(reference = getRevisionInfo(ref.getId(), null), ref.getDto());
				}

			} else if (id instanceof IdentifiableDto) {
				IdentifiableDto ref = (IdentifiableDto)id;
				if (ref.getId() != null) {
					// A plain reference or an identifiable DTO gives a reference with a null
					// version, which means the current entity.
					setReferableDto(reference = getRevisionInfo(ref.getId(), null), ref);
				}

			} else if (id instanceof Integer) {
				reference = getRevisionInfo((Integer)id, null);

			} else if (id instanceof String) {
				String ref = StringUtils.trimToNull((String)id);
				if (ref != null) {
					int sepIdx = StringUtils.indexOf(ref, '-');
					if (sepIdx >= 0) {
						// Example with entity type 5: "5-123/4" gives id 123, version 4; "7-123"
						// returns null; "null-123" and "123" skip the type check and give id 123
						// with no version.
						String typeStr = StringUtils.trimToNull(ref.substring(0, sepIdx));
						if (typeStr != null && !typeStr.equals("null") && !getEntityTypeId().equals(NumberUtils.createInteger(typeStr))) {
							return null;
						}

						ref = ref.substring(sepIdx + 1);
					}

					Integer version = null;
					if ((sepIdx = StringUtils.indexOf(ref, "/")) >= 0) {
						// Text after "/" is the version; a blank version turns into null, so
						// "123/" means the current entity.
						version = NumberUtils.createInteger(StringUtils.trimToNull(ref.substring(sepIdx + 1)));
						ref = ref.substring(0, sepIdx);
					}

					// createInteger throws NumberFormatException for text that is not a number.
					reference = getRevisionInfo(NumberUtils.createInteger(ref), version);
				}
			}
		}

		return reference;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#findRevision(java.lang.Integer, java.lang.Integer)
	 */
	@Override
	public R findRevision(Integer id, Integer version) {
		return findRevision(null, id, version);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#findRevision(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer, java.lang.Integer)
	 */
	@Override
	public R findRevision(UserDto user, Integer id, Integer version) {
		return resolve(user, getRevisionInfo(id, version));
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#findRevision(java.lang.Object)
	 */
	@Override
	public R findRevision(Object id) {
		return findRevision(null, id);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#findRevision(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Object)
	 */
	@Override
	public R findRevision(UserDto user, Object id) {
		return resolve(user, getRevisionInfo(id));
	}

	protected R resolve(UserDto user, R reference) {
		if (reference != null && reference.getId() != null) {
			if (reference.getVersion() != null) {
				CacheModel cache = getCacheModel();
				// On a cache miss the revision is loaded, and the loaded DTO is cached under the
				// id-plus-version key.
				if (resolveFromIbatisCache(user, cache, reference) == null
						&& loadObjectRevision(user, reference) != null && cache != null) {
					cache.putObject(getCacheKey(user, reference), createIbatisCacheEntry((T)reference.getDto()));
				}

				// Only versioned DTOs are permission-checked here; the findById path below gets
				// its result from the entity cache.
				checkAccessibility(EntityCache.getInstance(user), reference);
			} else {
				// The version, null on this branch, is saved before setDto and restored after it,
				// so the reference keeps the version it was asked for.
				Integer version = reference.getVersion();
				reference.setDto(findById(user, reference.getId()));
				reference.setVersion(version);
			}
			// A reference whose DTO was not found, or was cleared by the permission check,
			// resolves to null.
			return reference.getDto() != null ? reference : null;
		} else {
			return null;
		}
	}

	protected void checkAccessibility(EntityCache cache, R revision) {
		if (revision != null && revision.getDto() != null) {
			Integer version = revision.getVersion();
			// checkPermissions may return null, which clears the DTO; otherwise the DTO is
			// replaced by createCacheEntry's result, with the version kept.
			T checked = checkPermissions(cache, (T)revision.getDto());
			revision.setDto((checked != null ? createCacheEntry(cache, checked) : null));
			revision.setVersion(version);
		}
	}

	/**
	 * Loads the object in the version specified by the {@code reference} and sets it as the DTO of the reference.
	 *
	 * @return NULL if the revision has not been found.
	 */
	protected abstract T loadObjectRevision(UserDto user, R reference);

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#findRevisions(java.util.Collection)
	 */
	@Override
	public List<R> findRevisions(Collection<?> ids) {
		return findRevisions(null, ids);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#findRevisions(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection)
	 */
	@Override
	public List<R> findRevisions(UserDto user, Collection<?> ids) {
		List<R> result = Collections.<R>emptyList();

		if (ids != null && ids.size() > 0) {
			EntityCache acl = EntityCache.getInstance(user);
			CacheModel cache = getCacheModel();

			// Versioned references all end up in checkRefs, whether they were cache hits or are
			// still to load; unversioned ones go to entityRefs and skip this check.
			List<R> checkRefs = new ArrayList<R>(ids.size());
			List<R> entityRefs = null;
			List<R> versionRefs = null;

			result = new ArrayList<R>(ids.size());

			// create reference objects and separate known entities
			for (Object id : ids) {
				// The result keeps input order, and ids that yield no usable reference are dropped
				// at once.
				R ref = getRevisionInfo(id);
				if (ref != null && ref.getId() != null) {
					result.add(ref);

					if (ref.getVersion() == null) {
						if (entityRefs == null) {
							entityRefs = new ArrayList<R>(Math.min(16, ids.size()));
						}
						entityRefs.add(ref);
					} else if (resolveFromIbatisCache(user, cache, ref) == null) {
						// revision is not in the cache: it will be loaded and then checked for permissions
						if (versionRefs == null) {
							versionRefs = new ArrayList<R>(Math.min(16, ids.size()));
						}
						versionRefs.add(ref);
						checkRefs.add(ref);
					} else {
						checkRefs.add(ref);
					}
				}
			}

			// load DTOs
			if (entityRefs != null) {
				// The references themselves are passed as the id collection; any id that findById
				// doesn't return leaves its reference without a DTO.
				Map<Integer, T> found = PersistenceUtils.createLookupMap(findById(user, entityRefs));
				for (R ref : entityRefs) {
					// if the DTO is not found (user has no permission to read it, or the user hasn't subsribted it, etc...) then the entity will returned as NULL.
					T dto = found.get(ref.getId());
					if (dto != null) {
						ref.setDto(dto);
						// Version is cleared again after setDto, so these references keep meaning
						// the current entity.
						ref.setVersion(null);
					}
				}
				found.clear();
				entityRefs.clear();
			}

			if (versionRefs != null) {
				// The loader sets the DTO on each reference it finds; revisions not found keep a
				// null DTO and are skipped when caching.
				loadObjectRevisions(user, versionRefs);

				if (cache != null) {
					// put new entities into the cache
					for (R ref : versionRefs) {
						if (ref.getDto() != null) {
							cache.putObject(getCacheKey(user, ref), createIbatisCacheEntry((T)ref.getDto()));
						}
					}
				}
				versionRefs.clear();
			}

			if (checkRefs.size() > 0) {
				// Access data for all pending DTOs is prepared in one call before each reference
				// is checked on its own.
				prepareRevisionCheck(acl, checkRefs);
				for (R ref : checkRefs) {
					checkAccessibility(acl, ref);
				}
				checkRefs.clear();
			}

			// remove unaccessible and unavailable items from the result
			if (result.size() > 0) {
				// Drops references whose DTO is missing or was cleared by checkAccessibility.
				for (Iterator<R> it = result.iterator(); it.hasNext(); ) {
					R ref = it.next();
					if (ref == null || ref.getDto() == null) {
						it.remove();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Loads the objects in the versions specified by the {@code references} and sets them as the DTOs of the references.
	 */
	protected abstract void loadObjectRevisions(UserDto user, List<R> references);

	/**
	 * Prepares the {@code cache} for the permission checks of the DTOs of the {@code revisions},
	 * see {@link #preparePermissionCheck(EntityCache, Collection)}.
	 */
	protected void prepareRevisionCheck(EntityCache cache, Collection<R> revisions) {
		if (revisions != null && revisions.size() > 0) {
			// References without a DTO are skipped, and preparePermissionCheck is not called when
			// none remain.
			List<T> dtos = new ArrayList<T>(revisions.size());
			for (R revision : revisions) {
				if (revision.getDto() != null) {
					dtos.add(revision.getDto());
				}
			}

			if (dtos.size() > 0) {
				preparePermissionCheck(cache, dtos);
				dtos.clear();
			}
		}
	}

	/**
	 * Returns {@code CacheKey} for the {@link #getCacheModel()} cache to retrieve an object.
	 */
	protected CacheKey getCacheKey(UserDto user, R ref) {
		// The version is added to the key, so each revision gets its own entry; a reference
		// without a version uses the same key as findById's iBATIS lookups.
		CacheKey key = getCacheKey(user, ref.getId());
		if (ref.getVersion() != null) {
			key.update(ref.getVersion());
		}
		return key;
	}

	@SuppressWarnings("unchecked")
	private T resolveFromIbatisCache(UserDto user, CacheModel cache, R ref) {
		if (cache != null) {
			Object object = cache.getObject(getCacheKey(user, ref));
			if (object != null) {
				try {
					T entity  = getEntityClass().cast(object);
					// A cached object whose identity doesn't match the reference, by
					// IdentifiableDto.equals, counts as a miss.
					if (!IdentifiableDto.equals(ref, entity)) {
						return null;
					}

					Integer version = ref.getVersion();	// backup object version

					// Clones for the same reason as the single-id lookup: only a serializing
					// read-write cache already returns a private copy.
					if (!cache.isSerialize() || cache.isReadOnly()) {
						entity = (T)entity.clone();
					}

					ref.setDto(entity);
					ref.setVersion(version);

					return entity;
				} catch (ClassCastException ex) {
				}
			}
		}

		return null;
	}


}
