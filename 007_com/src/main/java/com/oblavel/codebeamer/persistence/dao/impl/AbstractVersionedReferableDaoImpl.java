package com.oblavel.codebeamer.persistence.dao.impl;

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
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;

/**
 * Abstract DAO implementation for objects with revision history.<br>
 * Should take care related caches if needed: {@see #loadObjectRevision(UserDto, VersionReferenceDto)} and
 * {@see #loadObjectRevisions(UserDto, List)}.
 */
public abstract class AbstractVersionedReferableDaoImpl<T extends NamedDto & VersionedReferableDto, R extends VersionReferenceDto<T>> extends AbstractReferableDaoImpl<T> implements VersionedReferableDao<T, R> {

	protected AbstractVersionedReferableDaoImpl(Integer entityType, Class<T> entityClass) {
		super(entityType, entityClass);
	}

	protected AbstractVersionedReferableDaoImpl(Integer entityType, Class<T> entityClass, Class<? extends T> cacheEntryClass) {
		super(entityType, entityClass, cacheEntryClass);
	}

	/**
	 * Create a new instance of the <code>VersionReferenceDto</code>.
	 * 
	 * @param objectId the given <code>id</code> of the revisioned object
	 * @param version the specific <code>version</code>
	 * 
	 * @return new <code>VersionReferenceDto</code> with filled <code>id</code> and/or <code>version</code>
	 */
	protected abstract R createReference(Integer objectId, Integer version);

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#getRevisionInfo(java.lang.Integer, java.lang.Integer)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public R getRevisionInfo(Integer objectId, Integer version) {
		// A reference is built only for a positive object id; null, zero or negative ids yield
		// null, so callers must handle a null result.
		R reference = null;
		if (null != objectId && objectId.intValue() > 0) {
			reference = createReference(objectId, version);
			reference.setTypeId(getEntityTypeId());
		}
		return reference;
	}

	protected void setReferableDto(R reference, Object dto) {
		if (null != dto && getEntityClass().isInstance(dto)) {
			EntityResolver.setReferableDto(reference, getEntityClass().cast(dto));
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#getRevisionInfo(java.lang.Object)
	 */
	@Override
	public R getRevisionInfo(Object id) {
		R reference = null;

		if (null != id) {
			if (id instanceof VersionReferenceDto) {
				VersionReferenceDto vref = (VersionReferenceDto)id;
				// A reference without a type id is accepted; one with a different type id belongs
				// to another DAO and yields null.
				if (vref.getId() != null && ((vref.getTypeId() == null) || vref.getTypeId().equals(getEntityTypeId()))) {
					reference = getRevisionInfo(vref.getId(), vref.getVersion());
					setReferableDto(reference, vref.getDto());
				}
			} else if (id instanceof ReferenceDto) {
				ReferenceDto ref = (ReferenceDto)id;
				if (ref.getId() != null && ((ref.getTypeId() == null) || ref.getTypeId().equals(getEntityTypeId()))) {
					reference = getRevisionInfo(ref.getId(), null);
					setReferableDto(reference, ref.getDto());
				}
			} else if (id instanceof IdentifiableDto) {
				IdentifiableDto ref = (IdentifiableDto)id;
				if (ref.getId() != null) {
					reference = getRevisionInfo(ref.getId(), null);
					setReferableDto(reference, ref);
				}
			} else if (id instanceof Integer) {
				reference = getRevisionInfo((Integer)id, null);
			} else if (id instanceof String) {
				String ref = StringUtils.trimToNull((String)id);
				if (ref != null) {
					// String form is "[type-]id[/version]", e.g. "5-123/4" gives type 5, id 123,
					// version 4; "123" gives the head revision of id 123.
					int sepIdx = StringUtils.indexOf(ref, '-');
					if (sepIdx >= 0) {
						String typeStr = StringUtils.trimToNull(ref.substring(0, sepIdx));
						// A type prefix of "null" or blank is accepted as this DAO's type; any
						// other prefix not equal to this DAO's type id makes the whole lookup
						// return null.
						if (null != typeStr && !typeStr.equals("null") && !getEntityTypeId().equals(NumberUtils.createInteger(typeStr))) {
							return null;	// Not from this DAO!
						}
						ref = ref.substring(sepIdx + 1);
					}
					Integer version = null;
					// Text after the first '/' is the version; a blank version leaves it null,
					// which selects the head revision.
					if ((sepIdx = StringUtils.indexOf(ref, "/")) >= 0) {
						version = NumberUtils.createInteger(StringUtils.trimToNull(ref.substring(sepIdx + 1)));
						ref = ref.substring(0, sepIdx);
					}
					// A non-numeric id makes NumberUtils throw NumberFormatException instead of
					// returning null.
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

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#findRevision(java.lang.Object)
	 */
	@Override
	public R findRevision(Object id) {
		return findRevision(null, id);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedReferableDao#findRevision(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Object)
	 */
	@Override
	public R findRevision(UserDto user, Object id) {
		return resolve(user, getRevisionInfo(id));
	}

	@SuppressWarnings("unchecked")
	protected R resolve(UserDto user, R reference) {
		if (null == reference || null == reference.getId()) {
			return null;
		}

		// A versioned reference goes through the revision cache and an explicit permission check;
		// a head reference relies on findById, which does its own checks.
		if (null != reference.getVersion()) {	// Version-specific resolution?
			Cache cache = getCache();
			// The iBatis cache is consulted first; only on a miss is the revision loaded, and only
			// a successfully loaded revision is cached.
			if (null == resolveFromIbatisCache(user, cache, reference) && null != loadObjectRevision(user, reference) && null != cache) {
				cache.putObject(getCacheKey(user, reference), createIbatisCacheEntry(reference.getDto()));
			}
			EntityCache acl = EntityCache.getInstance(user);
			prepareRevisionCheck(acl, Collections.singletonList(reference));
			checkAccessibility(acl, reference);
		} else {	// Resolve the very current object
			// The version is saved and restored because setDto may overwrite the reference's
			// version from the DTO; here it stays null so the result remains a head reference.
			Integer version = reference.getVersion();
			reference.setDto(findById(user, reference.getId()));
			reference.setTypeId(getEntityTypeId());
			reference.setVersion(version);
		}

		// Null is returned when the object was not found or was removed by the permission check.
		return null != reference.getDto() ? reference : null;
	}

	/**
	 * Performs instant accessibility check for the provided <code>revision</code> with the given <code>cache</code>.<br>
	 * This <code>revision</code> must have its <code>dto</code> filled, otherwise no change will be applied.
	 * 
	 * @param cache the specified <code>EntityCache</code>
	 * @param revision the <code>reference</code> to check
	 */
	public void checkAccessibility(EntityCache cache, R revision) {
		if (null != revision && null != revision.getDto()) {
			// Version is preserved around setDto for the same reason as in resolve; a denied
			// revision ends up with a null DTO.
			Integer version = revision.getVersion();
			T checked = this.checkPermissions(cache, revision.getDto());
			revision.setDto(null != checked ? this.createCacheEntry(cache, checked) : null);
			revision.setTypeId(getEntityTypeId());
			revision.setVersion(version);
		}
	}

	/**
	 * Performs instant accessibility check for the provided <code>checkRefs</code> with the given <code>cache</code>.<br>
	 * Items from <code>checkRefs</code> which must have their <code>dto</code> filled, otherwise no change will be applied
	 * to that objects.
	 * 
	 * @param cache the specified <code>EntityCache</code>
	 * @param checkRefs the <code>reference</code>s to check
	 * 
	 * @see #checkPermissions(EntityCache, EntityDto)
	 */
	public void checkAccessibility(EntityCache cache, List<R> checkRefs) {
		for (R ref : checkRefs) {
			checkAccessibility(cache, ref);
		}
	}

	/**
	 * Loads a revision of entity by the provided <code>reference</code>.
	 * 
	 * @param user the specified user
	 * @param reference the <code>reference</code> of revisioned object
	 * 
	 * @return the specific revision of entity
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
	@SuppressWarnings("unchecked")
	@Override
	public List<R> findRevisions(UserDto user, Collection<?> ids) {
		List<R> result = Collections.emptyList();
		if (null != ids && ids.size() > 0) {
			EntityCache acl = EntityCache.getInstance(user);
			Cache cache = this.getCache();
			List<R> checkRefs = new ArrayList<R>((ids.size()));
			List<R> entityRefs = null, versionRefs = null;
			result = new ArrayList<R>(ids.size());
			for (Object id : ids) {
				R ref = getRevisionInfo(id);
				if (null != ref && null != ref.getId()) {
					result.add(ref);
					// References are split three ways: head revisions bulk-loaded with one
					// findById, uncached revisions bulk-loaded with loadObjectRevisions, and
					// cached revisions only permission-checked.
					if (isHeadRevision(ref)) {	// Head revision
						if (entityRefs == null) {
							entityRefs = new ArrayList<R>(Math.min(16, ids.size()));
						}
						entityRefs.add(ref);
					} else {
						// A cache hit fills the reference's DTO, so only the permission check
						// remains for it.
						if (null == resolveFromIbatisCache(user, cache, ref)) {	// If it wasn't yet loaded in this session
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
			}
			// findById already applies permissions, so head references are not added to checkRefs.
			if (entityRefs != null) {	// Prefer bulk loading of DTOs with one query
				// It needs deeper investigation what happens here when a user has different permissions for the same object on different projects...
				Map<Integer, T> found = PersistenceUtils.createLookupMap(this.findById(user, entityRefs));
				for (R ref : entityRefs) {
					T dto = found.get(ref.getId());
					if (null != dto) {
						Integer version = ref.getVersion();
						ref.setDto(dto);
						ref.setTypeId(getEntityTypeId());
						ref.setVersion(version);
					}
				}
				found.clear();
				entityRefs.clear();
			}
			if (versionRefs != null) {
				loadObjectRevisions(user, versionRefs);
				// Only revisions that were actually loaded are cached, keyed by user, id and
				// version.
				if (null != cache) {
					for (R ref : versionRefs) {
						if (null != ref.getDto()) {
							cache.putObject(getCacheKey(user, ref), createIbatisCacheEntry(ref.getDto()));
						}
					}
				}
				versionRefs.clear();
			}
			// Permission data is prepared for all revision DTOs at once before checking each, so
			// the check runs on a warm EntityCache.
			if (checkRefs.size() > 0) {
				this.prepareRevisionCheck(acl, checkRefs);
				this.checkAccessibility(acl, checkRefs);
				checkRefs.clear();
			}
			// The result keeps input order but drops unresolvable ids, wrong-type references and
			// entries denied by the permission check.
			if (result.size() > 0) {	// Remove those whose DTO could not be resolved
				Iterator<R> it = result.iterator();
				while (it.hasNext()) {
					R ref = it.next();
					if (null != ref && null != ref.getDto()) {
						continue;
					}
					it.remove();
				}
			}
		}
		return result;
	}

	protected boolean isHeadRevision(R ref) {
		return (null == ref.getVersion());
	}

	/**
	 * Searches a revision of an range of entities by the provided <code>reference</code>s.<br>
	 * Preferably the entities prepared by this method shall be already labeled with the specific their version.<br>
	 * Avoid usage of {@link #findById(UserDto, List)} or {@link #findById(UserDto, Collection)} as not to check
	 * permissions multiple times!
	 * 
	 * @param user the specified user
	 * @param references the given {@link VersionReferenceDto}s
	 * 
	 * @see #checkPermissions(EntityCache, EntityDto)
	 * @see #loadObjectRevision(UserDto, VersionReferenceDto)
	 */
	protected abstract void loadObjectRevisions(UserDto user, List<R> references);

	/**
	 * Prepares the objects found in <code>revisions</code> for the later revision permission check
	 * with the provided <code>cache</code>.<br>
	 * Previously populated permission cache will be reused!
	 * 
	 * @param cache the specified <code>EntityCache</code>
	 * @param revisions a set of {@link VersionReferenceDto}s
	 */
	public void prepareRevisionCheck(EntityCache cache, Collection<R> revisions) {
		if (null != revisions && revisions.size() > 0) {
			List<T> dtos = new ArrayList<T>(revisions.size());
			for (R revision : revisions) {
				if (null != revision.getDto()) {
					dtos.add(revision.getDto());
				}
			}
			if (dtos.size() > 0) {
				this.preparePermissionCheck(cache, dtos);
				dtos.clear();
			}
		}
	}

	/**
	 * Versioned keys extend the plain id key with the version, so a revision never collides with
	 * the head entry of the same id.
	 */
	protected CacheKey getCacheKey(UserDto user, R ref) {
		CacheKey key = getCacheKey(user, ref.getId());
		if (null != ref.getVersion()) {
			key.update(ref.getVersion());
		}
		return key;
	}

	@SuppressWarnings("unchecked")
	private T resolveFromIbatisCache(UserDto user, Cache cache, R ref) {
		if (null != cache) {
			Object object = cache.getObject(getCacheKey(user, ref));
			if (null != object) {	// Return an instance
				try {
					T entity = getEntityClass().cast(object);
					// An entry whose id does not match the reference is treated as a miss.
					if (!IdentifiableDto.equals(ref, entity)) {
						return null;
					}
					Integer version = ref.getVersion();
					// A clone is handed out so callers cannot modify the shared cached instance.
					entity = (T)entity.clone();
					ref.setDto(entity);
					ref.setVersion(version);
					return entity;
				} catch (ClassCastException e) {
					return null;
				}
			}
		}
		return null;
	}

}
