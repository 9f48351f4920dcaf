package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.ReferableDao;
import com.oblavel.codebeamer.persistence.dao.VersionedReferableDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resolves references to entities of any type (group, project, tracker, tracker item, wiki page, file, etc.) to their DTOs.
 */
public class EntityResolver {

	/**
	 * DAOs by entity type ID, which can resolve IDs of targets.
	 */
	private Map<Integer, ReferableDao<?>> referableDao = new TreeMap<Integer, ReferableDao<?>>();

	/** the Singleton instance of the class */
	private static EntityResolver instance = new EntityResolver();

	public static EntityResolver getInstance() {
		return instance;
	}

	/**
	 * Sets the resolved DTO to specified reference.
	 * @param reference the reference to set the DTO on
	 * @param dto the resolved DTO, ignored if NULL
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ReferableDto> void setReferableDto(ReferenceDto<T> reference, T dto) {
		// A null DTO leaves the reference untouched, so an unresolved target keeps any DTO it
		// already had.
		if (dto != null) {
			if (reference instanceof VersionReferenceDto) {
				// setting the DTO may change the version, so save it first
				VersionReferenceDto<T> vref = (VersionReferenceDto<T>) reference;
				Integer version = vref.getVersion();
				vref.setDto(dto);
				// The version held before the call wins over any version the DTO carries.
				vref.setVersion(version);	// restore original version
			} else {
				reference.setDto(dto);
			}
		}
	}

	/**
	 * Resolves the specified reference.
	 *
	 * @param user authenticated user who sends the request.
	 * @param type type of the target.
	 * @param id ID of the target.
	 * @return the target or NULL.
	 */
	public ReferableDto resolve(UserDto user, Integer type, Integer id) {
		ReferableDao<?> dao = this.getReferableDao(type);
		// Unknown type or null id yields null without touching a DAO.
		return (ReferableDto) ((dao != null && id != null) ? dao.findById(user, id) : null);
	}

	/**
	 * Resolves the given reference to a specific revision.
	 *
	 * @param user authenticated user who sends the request.
	 * @param type type of the target.
	 * @param id ID of the target.
	 * @param version version of the target.
	 * @return the revision reference of resolved target or NULL.
	 */
	public VersionReferenceDto<? extends VersionedReferableDto> resolve(UserDto user, Integer type, Integer id, Integer version){
		ReferableDao<?> dao = this.getReferableDao(type);
		// Only DAOs for versioned entities can answer a revision request; other types yield null.
		if ((dao instanceof VersionedReferableDao<?>) && id != null) {
			return ((VersionedReferableDao<?>) dao).findRevision(user, id, version);
		}
		return null;
	}

	/**
	 * Resolves the given IDs to a collection of DTOs.
	 *
	 * @param user authenticated user who sends the request.
	 * @param type type of the target.
	 * @param ids IDs of the targets.
	 * @return all target DTOs.
	 */
	public List<? extends ReferableDto> resolve(UserDto user, Integer type, Collection<?> ids) {
		List<? extends ReferableDto> result = Collections.emptyList();
		ReferableDao<?> dao = this.getReferableDao(type);
		if (dao != null && ids != null && ids.size() > 0) {
			// Versioned types are resolved through their revisions, and revisions without a DTO
			// are dropped, so the result may be shorter than ids.
			if (dao instanceof VersionedReferableDao<?>) {	// resolve to revisions
				List<? extends VersionReferenceDto<? extends VersionedReferableDto>> found =
						((VersionedReferableDao<?>) dao).findRevisions(user, ids);
				if (found != null && found.size() > 0) {
					List<VersionedReferableDto> dtos = new ArrayList<VersionedReferableDto>(found.size());
					for (VersionReferenceDto<? extends VersionedReferableDto> revision : found) {
						if (revision.getDto() != null) {
							dtos.add(revision.getDto());
						}
					}
					result = dtos;
				}
			} else {	// resolve to dtos
				result = (List<? extends ReferableDto>) dao.findById(user, ids);
			}
		}
		return result;
	}

	/**
	 * Resolves the group reference to GroupDto / ProjectDto / TrackerDto.
	 *
	 * @param user authenticated user who sends the request.
	 * @param group a GroupDto which has a reference.
	 * @return the resolved group DTO or NULL.
	 */
	public <T extends ReferableDto> T resolve(UserDto user, GroupDto<T> group) {
		T result = null;
		// The account group is never resolved and yields null.
		if (!GroupDto.ACCOUNT_GROUP.equals(group) && group != null) {
			result = resolve(user, group.getReference());
		}
		return result;
	}

	/**
	 * Resolves the given reference to the target.
	 * Setter is called to set the target of the reference.
	 *
	 * @param user authenticated user who sends the request.
	 * @param reference a reference.
	 * @return the resolved target DTO or NULL.
	 */
	public <T extends ReferableDto> T resolve(UserDto user, ReferenceDto<T> reference) {
		T result = null;
		if (reference != null) {
			@SuppressWarnings("unchecked")
			ReferableDao<T> dao = (ReferableDao<T>) this.getReferableDao(reference.getTypeId());
			if (dao != null) {
				if (dao instanceof VersionedReferableDao<?>) {
					VersionedReferableDao<T> versionDao = (VersionedReferableDao<T>) dao;
					VersionReferenceDto<T> found = versionDao.findRevision(user, reference);
					if (found != null) {
						result = found.getDto();
					}
				} else {
					result = dao.findById(user, reference.getId());
				}
				// Called even when nothing was found; a null result leaves the reference
				// unchanged.
				setReferableDto(reference, result);
			}
		}
		return result;
	}

	/**
	 * Resolves the reference of the given holder to the target.
	 * Setter is called to set the target of the reference.
	 *
	 * @param user authenticated user who sends the request.
	 * @param holder the holder of the reference.
	 * @return the resolved target DTO or NULL.
	 */
	public <T extends ReferableDto> T resolve(UserDto user, ReferenceHolderDto<? extends ReferenceDto<T>> holder) {
		return holder != null ? this.resolve(user, holder.getReference()) : null;
	}

	/**
	 * Resolves the reference of the given holder to the target.
	 * Setter is called to set the target of the reference.
	 *
	 * @param user authenticated user who sends the request.
	 * @param holder the holder of the reference.
	 * @param accessor gets the reference from the holder.
	 * @return the resolved target DTO or NULL.
	 */
	public <T extends ReferableDto, H> T resolve(UserDto user, H holder,
			ReferenceAccessor<? extends ReferenceDto<T>, ? super H> accessor) {
		return accessor != null ? this.resolve(user, accessor.getReference(holder)) : null;
	}

	/**
	 * Resolves the given list of references.
	 *
	 * @param user authenticated user who sends the request.
	 * @param references collection of reference DTOs.
	 * @param accessors get the references from the elements.
	 */
	@SuppressWarnings("unchecked")
	public <T> void resolve(UserDto user, Collection<T> references, ReferenceAccessor<?, ? super T>... accessors) {
		if (references != null && references.size() > 0 && accessors != null) {
			// group the DTOs by entity type ID, then resolve
			// this should make batch select possible later
			Map<Integer, List<ReferenceDto>> groups = this.groupReferences(references, accessors);
			for (Map.Entry<Integer, List<ReferenceDto>> group : groups.entrySet()) {
				ReferableDao<?> dao = this.getReferableDao(group.getKey());
				// References of types with no registered DAO are skipped and stay unresolved.
				if (dao != null) {
					if (dao instanceof VersionedReferableDao<?>) {
						this.resolveRevisions(user, (VersionedReferableDao<?>) dao, group.getValue());
					} else {
						this.resolveDtos(user, dao, group.getValue());
					}
				}
			}
		}
	}

	/**
	 * Resolves the given references to revisions.
	 *
	 * @param user authenticated user who sends the request.
	 * @param referableDao the DAO which finds the revisions.
	 * @param references the references to resolve.
	 */
	protected void resolveRevisions(UserDto user, VersionedReferableDao referableDao, List<ReferenceDto> references) {
		List<? extends VersionReferenceDto<? extends VersionedReferableDto>> revisions =
				referableDao.findRevisions(user, references);
		// If nothing was fetched, no reference is touched.
		if (revisions != null && revisions.size() > 0) {
			// index the fetch DTOs so later can match them with the DTOs on the tree
			Map<VersionReferenceDto<?>, VersionedReferableDto> resolved =
					new HashMap<VersionReferenceDto<?>, VersionedReferableDto>(revisions.size());
			for (VersionReferenceDto<? extends VersionedReferableDto> revision : revisions) {
				if (revision.getDto() != null) {
					resolved.put(revision, revision.getDto());
				}
			}

			for (ReferenceDto reference : references) {
				// Match the referenced DTOs on the tree with the fetched DTO.
				VersionedReferableDto dto = resolved.get(referableDao.getRevisionInfo(reference));
				setReferableDto(reference, dto);
			}
			// Duplicate references to the same entity all receive the same fetched DTO.
			resolved.clear();
		}
	}

	/**
	 * Resolves references to their DTOs.
	 *
	 * @param user authenticated user who sends the request.
	 * @param dao the DAO which finds the DTOs.
	 * @param references the references to resolve.
	 */
	protected void resolveDtos(UserDto user, ReferableDao dao, List<ReferenceDto> references) {
		List<? extends ReferableDto> dtos = dao.findById(user, references);
		if (dtos != null && dtos.size() > 0) {
			// index fetched DTOs by their entity ID, so later can match them on the tree
			Map<Integer, ReferableDto> resolved = new HashMap<Integer, ReferableDto>(dtos.size());
			for (ReferableDto dto : dtos) {
				// Fetched DTOs are keyed by the entity ID the DAO reports; DTOs without one cannot
				// be matched and are skipped.
				Integer refId = dao.getEntityId((NamedDto) dto);
				if (refId != null) {
					resolved.put(refId, dto);
				}
			}

			for (ReferenceDto reference : references) {
				// match the referenced DTOs on the tree with the fetched DTO
				ReferableDto dto = resolved.get(reference.getId());
				setReferableDto(reference, dto);
			}
			resolved.clear();
		}
	}

	/**
	 * Resolves the given references to a collection of DTO types.
	 *
	 * @param user authenticated user who sends the request.
	 * @param references collection of reference DTOs.
	 */
	public void resolve(UserDto user, Collection<? extends ReferenceDto<?>> references) {
		this.resolve(user, references, DummyAccessor);
	}

	/**
	 * Resolves the references of the given holders.
	 *
	 * @param user authenticated user who sends the request.
	 * @param holders collection of reference holders.
	 */
	public void resolveHolderRefs(UserDto user, Collection<? extends ReferenceHolderDto<?>> holders) {
		this.resolve(user, holders, ReferenceHolderDto.Accessor);
	}

	/**
	 * Removes the holders with references to unresolved DTOs from the given holders.
	 * @param holders the holders to clean
	 * @param accessors get the references from the holders
	 */
	public static <T> void removeUnresolvedReferences(Collection<T> holders, ReferenceAccessor<?, ? super T>... accessors) {
		// A holder is removed as soon as any one of its references has a type and ID but no DTO;
		// references lacking type or ID count as resolved.
		if (holders != null && holders.size() > 0 && accessors != null) {
			for (Iterator<T> it = holders.iterator(); it.hasNext(); ) {
				T holder = it.next();

				for (ReferenceAccessor<?, ? super T> accessor : accessors) {
					ReferenceDto<?> reference = accessor.getReference(holder);
					if (reference != null && reference.getTypeId() != null && reference.getId() != null && reference.getDto() == null) {
						// Removal goes through the iterator, so holders must be a collection whose
						// iterator supports remove.
						it.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * Removes references to unresolved DTOs from the given references.
	 * @param references the references to clean
	 */
	public static void removeUnresolvedReferences(Collection<? extends ReferenceDto<?>> references) {
		removeUnresolvedReferences(references, DummyAccessor);
	}

	/**
	 * Removes holders with references to unresolved DTOs from the given holders.
	 * @param holders the holders to clean
	 */
	public static void removeHoldersWithUnresolvedReferences(Collection<? extends ReferenceHolderDto<?>> holders) {
		removeUnresolvedReferences(holders, ReferenceHolderDto.Accessor);
	}

	/**
	 * Group references by entity type ID.
	 *
	 * @param references a collection of reference holders.
	 * @param accessors get the references from the holders.
	 * @return in the map key=entity type ID, value=List of references with the same entity type ID.
	 */
	public static <T> Map<Integer, List<ReferenceDto>> groupReferences(Collection<T> references,
			ReferenceAccessor<?, ? super T>... accessors) {
		// Returns an immutable empty map on empty input, so callers must not add to the result.
		Map<Integer, List<ReferenceDto>> result = Collections.emptyMap();
		if (references != null && !references.isEmpty() && accessors != null) {
			// A TreeMap keeps the groups ordered by entity type ID, so resolution always proceeds
			// in ascending type order.
			result = new TreeMap<Integer, List<ReferenceDto>>();

			for (T holder : references) {
				for (ReferenceAccessor<?, ? super T> accessor : accessors) {
					if (accessor != null) {
						ReferenceDto<?> reference = accessor.getReference(holder);
						// References lacking a type or ID are left out of every group, so they are
						// never resolved.
						if (reference != null && reference.getTypeId() != null && reference.getId() != null) {
							// retrieve the List of references for the entity type of the current reference
							List<ReferenceDto> group = result.get(reference.getTypeId());
							// if the list didn't exist, create it first
							if (group == null) {
								// Each list is sized for the worst case where every holder falls
								// into one group.
								result.put(reference.getTypeId(), group = new ArrayList<ReferenceDto>(references.size()));
							}
							group.add(reference);
						}
					}
				}
			}
		}
		return result;
	}

	public ReferableDao<?> getReferableDao(Integer groupType) {
		// A null type gives null instead of a map lookup.
		return groupType != null ? referableDao.get(groupType) : null;
	}

	public void setReferableDao(Integer groupType, ReferableDao<?> dao) {
		// Null type or DAO is ignored; an existing DAO for the same type is replaced.
		if (groupType != null && dao != null) {
			referableDao.put(groupType, dao);
		}
	}

	/**
	 * Registers the given ReferableDaos by their entity type ID, replacing the previously registered ones.
	 *
	 * @param daos collection of ReferableDaos.
	 */
	public void setReferableDaos(Collection<? extends ReferableDao<?>> daos) {
		// Cleared even when daos is null or empty, which leaves no DAO registered.
		referableDao.clear();
		if (daos != null && daos.size() > 0) {
			for (ReferableDao<?> dao : daos) {
				// DAOs without an entity type ID cannot be looked up and are skipped; on duplicate
				// IDs the last one wins.
				if (dao != null && dao.getEntityTypeId() != null) {
					referableDao.put(dao.getEntityTypeId(), dao);
				}
			}
		}
	}

	/**
	 * Reference accessor for cases when the input is a bare reference.
	 */
	public static final ReferenceAccessor<ReferenceDto<?>, ReferenceDto<?>> DummyAccessor = new ReferenceAccessor<ReferenceDto<?>, ReferenceDto<?>>() {
		// Lets the accessor-based methods work on plain references by treating each reference as
		// its own holder.
		@Override
		public ReferenceDto<?> getReference(ReferenceDto<?> reference) {
			return reference;
		}
	};
}
