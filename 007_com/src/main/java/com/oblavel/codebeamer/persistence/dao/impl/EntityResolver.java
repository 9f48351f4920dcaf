/*
 * Turns references (an entity type id plus an id, sometimes a version) into loaded DTOs by looking
 * up the DAO registered for that type and fetching through it. Bulk resolution groups references
 * by type id and makes one fetch per group: through findRevisions when the DAO is a
 * VersionedReferableDao, otherwise through findById. Each found DTO is then written back into its
 * reference. The type-to-DAO registry on the shared instance is filled by setReferableDao or
 * setReferableDaos and must be filled before any resolve call can find anything. Static helpers
 * group references, drop unresolved ones and parse permission qualifiers.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.PermissionHandler;
import com.oblavel.codebeamer.persistence.dao.ReferableDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.VersionedReferableDao;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class EntityResolver {

	/**
	 * Registry of DAOs keyed by entity type id; a type with no entry resolves to null or stays
	 * unresolved.
	 */
	private Map<Integer, ReferableDao<?>> referableDao = new TreeMap<Integer, ReferableDao<?>>();

	private static EntityResolver instance = new EntityResolver();


	public static EntityResolver getInstance() {
		return instance;
	}

	/**
	 * The version is read before setDto and written back afterwards, so a VersionReferenceDto
	 * keeps the version it asked for whatever setDto does to it. A null DTO leaves the reference
	 * unchanged, which is how references with no match stay unresolved.
	 */
	public static <T extends ReferableDto> void setReferableDto(ReferenceDto<T> reference, T dto) {
		if (dto != null) {
			if (reference instanceof VersionReferenceDto) {
				VersionReferenceDto<T> vref = (VersionReferenceDto<T>)reference;
				Integer version = vref.getVersion();
				// set DTO and reset version info
				vref.setDto(dto);
				vref.setVersion(version);
			} else {
				reference.setDto(dto);
			}
		}
	}

	/**
	 * Returns null when no DAO is registered for the type or when the id is null.
	 */
	public ReferableDto resolve(UserDto user, Integer type, Integer id) {
		ReferableDao<?> dao = getReferableDao(type);
		return dao != null && id != null ? dao.findById(user, id) : null;
	}

	/**
	 * Returns null unless the type's DAO handles versions; a null version is passed to
	 * findRevision as it is.
	 */
	public VersionReferenceDto<? extends VersionedReferableDto> resolve(UserDto user, Integer type, Integer id, Integer version) {
		ReferableDao<?> dao = getReferableDao(type);
		if (dao instanceof VersionedReferableDao && id != null) {
			return ((VersionedReferableDao<?, ?>)dao).findRevision(user, id, version);
		}
		return null;
	}

	/**
	 * For versioned DAOs the revisions are unwrapped into their DTOs, skipping revisions without
	 * one, so the result can be shorter than ids. Null or empty ids, or an unknown type, give an
	 * immutable empty list.
	 */
	public List<? extends ReferableDto> resolve(UserDto user, Integer type, Collection<?> ids) {
		List<? extends ReferableDto> result = Collections.emptyList();
		ReferableDao<?> dao = getReferableDao(type);
		if (dao != null && ids != null && ids.size() > 0) {
			if (dao instanceof VersionedReferableDao) {
				List<? extends VersionReferenceDto<? extends VersionedReferableDto>> found = ((VersionedReferableDao<?, ?>)dao).findRevisions(user, ids);
				if (found != null && found.size() > 0) {
					List<VersionedReferableDto> dtos = new ArrayList<VersionedReferableDto>(found.size());
					for (VersionReferenceDto<? extends VersionedReferableDto> revision : found) {
						if (revision.getDto() != null) {
							dtos.add(revision.getDto());
						}
					}
					result = dtos;
				}
			} else {
				result = dao.findById(user, ids);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T extends ReferableDto> T resolve(UserDto user, ReferenceDto<T> reference) {
		T result = null;
		if (reference != null) {
			ReferableDao<?> dao = getReferableDao(reference.getTypeId());
			if (dao != null) {
				if (dao instanceof VersionedReferableDao) {
					VersionReferenceDto<T> found = (VersionReferenceDto<T>) ((VersionedReferableDao<?, ?>)dao).findRevision(user, reference);
					if (found != null) {
						result = found.getDto();
					}
				} else {
					result = (T)dao.findById(user, reference.getId());
				}

				setReferableDto(reference, result);
			}

		}
		return result;
	}

	public <T extends ReferableDto> T resolve(UserDto user, ReferenceHolderDto<? extends ReferenceDto<T>> holder) {
		return holder != null ? resolve(user, holder.getReference()) : null;
	}

	public <T extends ReferableDto, H> T  resolve(UserDto user, H holder, ReferenceAccessor<? extends ReferenceDto<T>, ? super H> accessor) {
		return accessor != null ? resolve(user, accessor.getReference(holder)) : null;
	}


	/**
	 * Each accessor pulls one reference out of each holder, so a single holder can feed several
	 * groups, and each type group then costs one fetch. Groups whose type has no DAO are skipped
	 * and stay unresolved.
	 */
	public <T> void resolve(UserDto user, Collection<T> references, ReferenceAccessor<?, ? super T>... accessors) {
		if (references != null && references.size() > 0 && accessors != null) {
			for (Map.Entry<Integer, List<ReferenceDto>> group: groupReferences(references, accessors).entrySet()) {
				ReferableDao<?> dao = getReferableDao(group.getKey());
				if (dao != null) {
					if (dao instanceof VersionedReferableDao) {
						resolveRevisions(user, (VersionedReferableDao<?, ?>)dao, group.getValue());
					} else {
						resolveDtos(user, dao, group.getValue());
					}
				}
			}
		}
	}
	
	public void resolveNavigationHistory(UserDto user, Collection<NavigationHistoryDto> references) {
		@SuppressWarnings("unchecked")
		ReferenceAccessor<?, ? super NavigationHistoryDto> accessors = EntityResolver.DummyAccessor;
		
		if (references != null && references.size() > 0 && accessors != null) {
			for (Map.Entry<Integer, List<ReferenceDto>> group: groupReferences(references, accessors).entrySet()) {
				ReferableDao<?> dao = getReferableDao(group.getKey());
				
				if (dao != null) {					
					if (dao instanceof VersionedReferableDao) {
						// Tracker item entries are split: those with a version go through revision
						// lookup, and those without are loaded at their current state in one
						// criteria query.
						if (EntityCache.TRACKER_ITEM_TYPE.equals(group.getKey())) {
							List<ReferenceDto> itemWithRevision = new ArrayList<>();
							List<ReferenceDto> itemWithoutRevision = new ArrayList<>();
							
							for (ReferenceDto currentHistory : group.getValue()) {
								if (((NavigationHistoryDto) currentHistory).getVersion() != null) {
									itemWithRevision.add(currentHistory);
								} else {
									itemWithoutRevision.add(currentHistory);
								}
							}
							if (!itemWithRevision.isEmpty()) {
								resolveRevisions(user, (VersionedReferableDao<?, ?>) dao, itemWithRevision);
							}
							if (!itemWithoutRevision.isEmpty()) {	
								List<Integer> ids = PersistenceUtils.grabIds(itemWithoutRevision);
								
								// The IN list is built by joining with commas the integer ids
								// collected by grabIds.
								Criteria criteria = new Criteria(new Criterion(" TASK.id IN (" + StringUtils.join(ids, ",") + ") "));
								Map<Integer, TrackerItemDto> itemsMap = PersistenceUtils.createLookupMap(
										 ((TrackerItemDao)dao).findOnlyReferenceColumnsAndDescriptionByCriteria(user, criteria, null, 
												Integer.valueOf(31), Collections.singletonList(TrackerItemFieldHandler.BRANCH_MASTER_ITEM_LABEL_ID)));
								// setDto is called directly, not through setReferableDto, so an
								// entry whose item the query did not return is given the null
								// lookup result.
								for (ReferenceDto referenceDto : itemWithoutRevision) {
									referenceDto.setDto(itemsMap.get(referenceDto.getId()));
								}
							}
						} else {
							resolveRevisions(user, (VersionedReferableDao<?, ?>)dao, group.getValue());	
						}
					} else {
						resolveDtos(user, dao, group.getValue());
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void resolveRevisions(UserDto user, VersionedReferableDao<?, ?> versionDao, List<ReferenceDto> references) {
		List<? extends VersionReferenceDto<? extends VersionedReferableDto>> revisions = versionDao.findRevisions(user, references);
		if (revisions != null && revisions.size() > 0) {
			Map<VersionReferenceDto<?>, VersionedReferableDto> resolved = new HashMap<VersionReferenceDto<?>, VersionedReferableDto>(revisions.size()); 
			for (VersionReferenceDto<? extends VersionedReferableDto> revision : revisions) {
				if (revision.getDto() != null) {
					resolved.put(revision, revision.getDto());
				}
			}
			for (ReferenceDto reference : references) {
				VersionedReferableDto dto = resolved.get(versionDao.getRevisionInfo(reference));
				// set DTO and reset version info
				setReferableDto(reference, dto);
			}
			resolved.clear();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void resolveDtos(UserDto user, ReferableDao dao, List<ReferenceDto> references) {
		List<? extends ReferableDto> dtos = dao.findById(user, references);
		if (dtos != null && dtos.size() > 0) {
			Map<Integer, ReferableDto> resolved = new HashMap<Integer, ReferableDto>(dtos.size()); 
			for (ReferableDto dto : dtos) {
				if (dto instanceof NamedDto) {
					dao.add((NamedDto)dto, resolved);
				}
			}
			for (ReferenceDto reference : references) {
				ReferableDto dto = resolved.get(reference.getId());
				// set DTO and reset version info
				setReferableDto(reference, dto);
			}
			resolved.clear();
		}
	}

	public void resolve(UserDto user, Collection<? extends ReferenceDto<?>> references) {
		resolve(user, references, DummyAccessor);
	}

	public void resolveHolderRefs(UserDto user, Collection<? extends ReferenceHolderDto<?>> holders) {
		resolve(user, holders, ReferenceHolderDto.Accessor);
	}

	/**
	 * A holder is removed when it is null or when any accessor reports its reference as
	 * unresolved; the break prevents a second remove on the same holder, which the iterator would
	 * reject. The collection's iterator must support remove.
	 */
	public static <T> void removeUnresolvedReferences(Collection<T> holders, ReferenceAccessor<?, ? super T>...accessors) {
		if (holders != null && holders.size() > 0 && accessors != null) {
			for (Iterator<T> it = holders.iterator(); it.hasNext(); ) {
				T holder = it.next();
				if (holder != null) {
					for (ReferenceAccessor<?, ? super T> accessor : accessors) {
						if (!accessor.isResolved(holder)) {
							it.remove();
							break;
						}
					}
				} else {
					it.remove();
				}
			}
		}
	}

	public static void removeUnresolvedReferences(Collection<? extends ReferenceDto<?>> references) {
		removeUnresolvedReferences(references, DummyAccessor);
	}

	public static void removeHoldersWithUnresolvedReferences(Collection<? extends ReferenceHolderDto<?>> holders) {
		removeUnresolvedReferences(holders, ReferenceHolderDto.Accessor);
	}

	/**
	 * Groups are kept in a TreeMap, so callers visit types in ascending type id order. References
	 * with a null type id or id are dropped, and so are null accessors. Each list is sized to the
	 * whole input, since one type may take every reference. Null or empty input gives an immutable
	 * empty map.
	 */
	public static <T> Map<Integer, List<ReferenceDto>> groupReferences(Collection<T> references, ReferenceAccessor<?, ? super T>...accessors) {
		Map<Integer, List<ReferenceDto>> result = Collections.emptyMap();
		if (references != null && !references.isEmpty() && accessors != null) {
			result = new TreeMap<Integer, List<ReferenceDto>>();
			for (T holder : references) {
				for (ReferenceAccessor<?, ? super T> accessor : accessors) {
					if (accessor != null) {
						ReferenceDto<?> reference = accessor.getReference(holder);
						if (reference != null && reference.getTypeId() != null && reference.getId() != null) {
							List<ReferenceDto> group = result.get(reference.getTypeId());
							if (group == null) {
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
		return groupType != null ? referableDao.get(groupType) : null;
	}

	/**
	 * A null type or DAO is ignored; a second DAO for the same type replaces the first.
	 */
	public void setReferableDao(Integer groupType, ReferableDao<?> dao) {
		if (groupType != null && dao != null) {
			this.referableDao.put(groupType, dao);
		}
	}

	public void setReferableDaos(Collection<? extends ReferableDao<?>> daos) {
		// Clears the registry first, so this call replaces every earlier registration. DAOs
		// without an entity type id are skipped, and a later DAO with a repeated type id wins.
		this.referableDao.clear();
		if (daos != null && daos.size() > 0) {
			for (ReferableDao<?> dao : daos) {
				if (dao != null && dao.getEntityTypeId() != null) {
					this.referableDao.put(dao.getEntityTypeId(), dao);
				}
			}
		}
	}


	/**
	 * Deserialize the permission qualifiers (eg. trackerItemId)
	 * 
	 * @param typeId
	 * @param qualifiers
	 */
	public List<Object> getQualifiers(Integer typeId, String qualifiers) {
		// Splits on commas, trims each token and skips blank ones. Each token becomes the decoded
		// permission when the type's DAO decodes it, and otherwise stays as the trimmed string;
		// for example " 5, ,x" gives two entries built from "5" and "x". When the DAO is not a
		// PermissionHandler or the text is blank, the result is an immutable empty list.
		List<Object> result = Collections.emptyList();
		ReferableDao<?> dao = getReferableDao(typeId);
		if (dao instanceof PermissionHandler && StringUtils.isNotBlank(qualifiers)) {
			PermissionHandler<?> permissionHandler = (PermissionHandler<?>)dao;
			result = new ArrayList<Object>();
			StringTokenizer parser = new StringTokenizer(qualifiers, ",");
			while (parser.hasMoreTokens()) {
				String qualifier = StringUtils.trimToNull(parser.nextToken());
				if (qualifier != null) {
					EntityPermission<?> permission = null;
					try {
						permission = permissionHandler.decode(qualifier);
					} catch (Throwable x) {
						// qualifiers that cannot be decoded are kept as plain strings
					}
					result.add(permission != null ? permission : qualifier);
				}
			}
		}
		return result;
	}


	/**
	 * Identity accessor: returns the holder itself, so a plain collection of references can go
	 * through the holder-based methods.
	 */
	public static final ReferenceAccessor<ReferenceDto<?>, ReferenceDto<?>> DummyAccessor = new ReferenceAccessor<ReferenceDto<?>, ReferenceDto<?>>() {
		@Override
		public ReferenceDto<?> getReference(ReferenceDto<?> reference) {
			return reference;
		}
	};

	/**
	 * Delegates to the resolve method taking a setHeadVersion flag, with setHeadVersion set to true,
	 * which is the default behaviour.
	 *                           
	 * @param user
	 * @param references
	 * @param resolveTrackerItemReferences
	 */
	public void resolve(UserDto user, List<ReferenceDto<?>> references, boolean resolveTrackerItemReferences) {
		resolve(user, references, resolveTrackerItemReferences, true, DummyAccessor);
	}

	
	/**
	 * Resolves the references; if resolveTrackerItemReferences is false, tracker item references without
	 * version are resolved to their head revision.
	 * @param user
	 * @param references
	 * @param resolveTrackerItemReferences
	 * @param setHeadVersion
	 */
	public <T> void resolve(UserDto user, Collection<T> references, boolean resolveTrackerItemReferences, boolean setHeadVersion, ReferenceAccessor<?, ? super T>... accessors) {
		// When no accessors are given, the references themselves are treated as the holders.
		if (accessors == null || accessors.length == 0) {
			@SuppressWarnings("unchecked")
			ReferenceAccessor<?, ? super T>[] dummy = new ReferenceAccessor[] { DummyAccessor };
			accessors = dummy;
		}

		if (resolveTrackerItemReferences) {
			// it uses the default behaviour the head reference will be returned for the trackerItem
			resolve(user, references, accessors);

		} else if (references != null && references.size() > 0) {

			for (Map.Entry<Integer, List<ReferenceDto>> group : groupReferences(references, accessors).entrySet()) {

				ReferableDao<?> dao = getReferableDao(group.getKey());
				if (dao != null) {

					// Tracker items get special handling, and the DAO for that type is cast to
					// VersionedReferableDao below, so it must be one.
					if (EntityCache.TRACKER_ITEM_TYPE.equals(group.getKey())) {

						Map<Integer, List<ReferenceDto>> headItems = new HashMap<Integer, List<ReferenceDto>>();
						List<ReferenceDto<?>> notHeadItems = new ArrayList<ReferenceDto<?>>();

						for (ReferenceDto<?> reference : group.getValue()) {
							VersionReferenceDto revisionInfo = ((VersionedReferableDao<?, ?>) dao).getRevisionInfo(reference);

							// A reference with revision info but no version points at the head
							// revision; it is filed by id, so several references to the same item
							// share one query. Everything else, including a reference with no
							// revision info, takes the normal revision path.
							if (revisionInfo != null && revisionInfo.getVersion() == null) {
								List<ReferenceDto> currentReferences = headItems.get((reference).getId());

								if (currentReferences == null) {
									headItems.put((reference).getId(), currentReferences = new ArrayList<ReferenceDto>());
								}
								currentReferences.add(reference);
							} else {
								notHeadItems.add(reference);
							}
						}

						if (!headItems.isEmpty()) {
							Criteria criteria = new Criteria();

							// One criterion selects all head ids at once, with the ids joined by
							// commas.
							TrackerItemFieldCriterion idCriterion = new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(0), "IN", StringUtils.join(headItems.keySet(), ","));
							criteria.add(idCriterion);

							List<TrackerItemDto> headRevisionResolvedItems = TrackerItemDaoImpl.getInstance().findOnlyReferenceColumnsByCriteria(user, criteria, null);

							if (headRevisionResolvedItems != null) {
								for (TrackerItemDto headRevisionResolvedItem : headRevisionResolvedItems) {
									List<ReferenceDto> referencesWithSameId = headItems.get((headRevisionResolvedItem).getId());

									if (referencesWithSameId != null) {
										for (ReferenceDto referenceDto : referencesWithSameId) {
											// setDto is called directly, not through
											// setReferableDto, so whatever version it puts on the
											// reference is kept unless setHeadVersion is false, in
											// which case the version is set back to null. Head
											// items the query did not return keep their earlier
											// DTO.
											referenceDto.setDto(headRevisionResolvedItem);
											if (!setHeadVersion) {
												if (referenceDto instanceof VersionReferenceDto) {
													((VersionReferenceDto) referenceDto).setVersion(null);
												}
											}
										}
									}

								}
							}
						}

						if (!notHeadItems.isEmpty()) {
							// non head revision items, the default resolve method could be used
							resolve(user, notHeadItems);
						}

					} else {

						if (dao instanceof VersionedReferableDao) {
							resolveRevisions(user, (VersionedReferableDao<?, ?>) dao, group.getValue());
						} else {
							resolveDtos(user, dao, group.getValue());
						}
					}

				}
			}
		}
	}

	/**
	 * Subclasses say which version references each container needs and receive the tracker items
	 * those references resolve to.
	 */
	public static abstract class ReferenceLoader<T> {

		public void loadRefs(UserDto user, Collection<T> containers) {

			// Maps each distinct reference to every container using it, so a reference shared by
			// many containers is resolved only once; reference equality decides what counts as the
			// same reference.
			Map<VersionReferenceDto<?>, List<T>> toLoad = new HashMap<VersionReferenceDto<?>, List<T>>();
			for (T item : containers) {
				// getRefsToLoad must not return null, because its result is iterated directly.
				Collection<VersionReferenceDto<?>> refs = getRefsToLoad(item);
				for (VersionReferenceDto ref : refs) {
					List<T> itemsReferringThis = toLoad.get(ref);
					if (itemsReferringThis == null) {
						itemsReferringThis = new ArrayList<T>();
						toLoad.put(ref, itemsReferringThis);
					}
					itemsReferringThis.add(item);
				}
			}

			// One bulk resolve fills in the DTO of each key in place.
			EntityResolver.getInstance().resolve(user, toLoad.keySet());
			Map<T, List<TrackerItemDto>> resolvedByitem = new HashMap<T, List<TrackerItemDto>>();
			for (Map.Entry<VersionReferenceDto<?>, List<T>> e : toLoad.entrySet()) {
				VersionReferenceDto<?> ref = e.getKey();
				if (ref.getDto() != null) {
					for (T item : e.getValue()) {
						List<TrackerItemDto> val = resolvedByitem.get(item);
						if (val == null) {
							val = new ArrayList<TrackerItemDto>();
							resolvedByitem.put(item, val);
						}
						// The resolved DTO is cast to TrackerItemDto, so every reference must
						// point at a tracker item.
						val.add((TrackerItemDto) ref.getDto());
					}
				}
			}

			for (T item : containers) {
				List<TrackerItemDto> val = resolvedByitem.get(item);
				// A container with no resolved reference gets a fresh empty list, so putLoadedRefs
				// is called for every container and never receives null.
				if (val == null) {
					val = new ArrayList<TrackerItemDto>();
				}
				putLoadedRefs(item, val);
			}
		}

		public abstract Collection<VersionReferenceDto<?>> getRefsToLoad(T item);

		public abstract void putLoadedRefs(T item, Collection<TrackerItemDto> trackerItems);

	}

}
