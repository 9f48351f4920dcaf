/*
 * Looks up referenced entities by a numeric type id and an object id, handing each lookup to the
 * ReferableDao registered for that type in one shared registry. A single reference is resolved on
 * its own. A collection of holders is first grouped by type through groupReferences, so each type
 * needs only one batched findById call, and every found object is attached back to its
 * ReferenceDto with setDto. The registry must be filled through setReferableDao or
 * setReferableDaos before any resolve can return something; a type with no DAO yields null or an
 * empty list. After resolving, removeUnresolvedReferences can drop the holders whose references
 * were not resolved.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.ReferableDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** 
 * Resolve remote entities which have soft connections with the main object,
 * but they are not crucial for the object's existence.
 */
public class EntityResolver {

	/**
	 * DAOs keyed by type id. A TreeMap with natural ordering cannot take a null key, which is why
	 * the getter and setters check the type for null first.
	 */
	private Map<Integer, ReferableDao<?>> referableDao = new TreeMap<Integer, ReferableDao<?>>();

	/**
	 * Eagerly created singleton, so every caller shares the same DAO registry.
	 */
	private static EntityResolver instance = new EntityResolver();

	public static EntityResolver getInstance() {
		return instance;
	}

	/**
	 * Returns null when no DAO is registered for the type or when id is null; otherwise it returns
	 * the DAO's result cast to ReferableDto.
	 */
	public ReferableDto resolve(UserDto user, Integer type, Integer id) {
		ReferableDto result = null;
		ReferableDao dao = getReferableDao(type);
		if (dao != null && id != null) {
			result = (ReferableDto)dao.findById(user, id);
		}
		return result;
	}

	/**
	 * The collection reaches the DAO unchanged; the batch resolve below passes ReferenceDto
	 * objects here, not plain ids. A null or empty input returns an immutable empty list rather
	 * than null.
	 */
	public List<? extends ReferableDto> resolve(UserDto user, Integer type, Collection<?> ids) {
		List<? extends ReferableDto> result = Collections.emptyList();
		ReferableDao dao = getReferableDao(type);
		if (dao != null && ids != null && !ids.isEmpty()) {
			result = dao.findById(user, ids);
		}
		return result;
	}

	public ReferableDto resolve(UserDto user, GroupDto group) {
		ReferableDto result = null;
		// The ACCOUNT_GROUP check calls equals on the constant, so a null group passes that test
		// and is then rejected by the null check.
		if (!GroupDto.ACCOUNT_GROUP.equals(group) && group != null && group.getTypeId() != null && group.getObjectId() != null) {
			result = resolve(user, group.getTypeId(), group.getObjectId());
		}
		return result;
	}

	/**
	 * On success, also stores the result in the reference, so removeUnresolvedReferences later
	 * counts it as resolved. A failed lookup leaves any dto already set on the reference
	 * unchanged.
	 */
	public ReferableDto resolve(UserDto user, ReferenceDto reference) {
		ReferableDto result = null;
		if (reference != null) {
			result = resolve(user, reference.getTypeId(), reference.getId());
			if (result != null) {
				reference.setDto(result);
			}
		}
		return result;
	}

	public ReferableDto resolve(UserDto user, ReferenceHolderDto holder) {
		return holder != null ? resolve(user, holder.getReference()) : null;
	}

	public <T> ReferableDto resolve(UserDto user, T holder, ReferenceAccessor<? super T> accessor) {
		return accessor != null ? resolve(user, accessor.getReference(holder)) : null;
	}

	@SuppressWarnings("all")
	public <T> void resolve(UserDto user, Collection<T> references, ReferenceAccessor<? super T>... accessors) {
		// Example: references (type 1, id 5), (type 1, id 7) and (type 2, id 5) form the groups
		// {1: [5, 7], 2: [5]}, which cost two DAO calls instead of three.
		if (references != null && !references.isEmpty() && accessors != null) {
			// organize the references by type
			// avoiding querying referenced objects one by one
			for (Map.Entry<Integer, List<ReferenceDto>> group : groupReferences(references, accessors).entrySet()) {
				List<? extends ReferableDto> dtos = resolve(user, group.getKey(), group.getValue());
				if (dtos != null && !dtos.isEmpty()) {
					// Indexes the found objects by id. A result that is not an IdentifiableDto is
					// never attached. If two references share an id, both receive the same object.
					Map<Integer, ReferableDto> resolved = new HashMap<Integer, ReferableDto>(dtos.size());
					for (ReferableDto dto : dtos) {
						if (dto instanceof IdentifiableDto) {
							resolved.put(((IdentifiableDto)dto).getId(), dto);
						}
					}
					for (ReferenceDto reference : group.getValue()) {
						final ReferableDto dto = resolved.get(reference.getId());
						if (dto != null) {
							reference.setDto(dto);
						}
					}
					resolved.clear();
				}
			}
		}
	}

	/**
	 * DummyAccessor returns each element itself, so the elements are treated as the references.
	 */
	public void resolve(UserDto user, Collection<? extends ReferenceDto> references) {
		resolve(user, references, DummyAccessor);
	}

	public void resolveHolderRefs(UserDto user, Collection<? extends ReferenceHolderDto> holders) {
		resolve(user, holders, ReferenceHolderDto.Accessor);
	}

	@SuppressWarnings("all")
	public static <T> void removeUnresolvedReferences(Collection<T> holders, ReferenceAccessor<? super T>... accessors) {
		if (holders != null && !holders.isEmpty() && accessors != null) {
			// Removes through the iterator, so the collection must support removal. The break is
			// needed because calling it.remove() twice for one holder would throw
			// IllegalStateException. A reference lacking a type or id never counts as unresolved.
			for (Iterator<T> it = holders.iterator(); it.hasNext();) {
				final T holder = it.next();
				for (ReferenceAccessor<? super T> accessor : accessors) {
					final ReferenceDto reference = accessor != null ? accessor.getReference(holder) : null;
					if (reference != null && reference.getTypeId() != null && reference.getId() != null) {
						// remove the holder if the referenced object could not be resolved
						if (reference.getDto() == null) {
							it.remove();
							break;
						}
					}
				}
			}
		}
	}

	public static void removeUnresolvedReferences(Collection<? extends ReferenceDto> references) {
		removeUnresolvedReferences(references, DummyAccessor);
	}

	public static void removeHoldersWithUnresolvedReferences(Collection<? extends ReferenceHolderDto> holders) {
		removeUnresolvedReferences(holders, ReferenceHolderDto.Accessor);
	}

	@SuppressWarnings("all")
	public static <T> Map<Integer, List<ReferenceDto>> groupReferences(Collection<T> references, ReferenceAccessor<? super T>... accessors) {
		Map<Integer, List<ReferenceDto>> result = Collections.emptyMap();
		if (references != null && !references.isEmpty() && accessors != null) {
			result = new TreeMap<Integer, List<ReferenceDto>>();
			for (T holder : references) {
				for (ReferenceAccessor<? super T> accessor : accessors) {
					final ReferenceDto reference = accessor != null ? accessor.getReference(holder) : null;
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
		return result;
	}

	public ReferableDao<?> getReferableDao(Integer groupType) {
		return groupType != null ? referableDao.get(groupType) : null;
	}

	public void setReferableDao(Integer groupType, ReferableDao<?> dao) {
		if (groupType != null && dao != null) {
			referableDao.put(groupType, dao);
		}
	}

	public void setReferableDaos(Map<Object, ReferableDao> map) {
		// Clears first, so the earlier registrations are lost even when map is null or empty.
		referableDao.clear();
		if (map != null && !map.isEmpty()) {
			for (Map.Entry<Object, ReferableDao> entry : map.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					Integer typeId = null;
					if (entry.getKey() instanceof Integer) {
						typeId = (Integer)entry.getKey();
					} else {
						// A non-Integer key is parsed from its string form: for example, the key
						// "3" becomes 3. A non-numeric key throws NumberFormatException and leaves
						// the registry only partly filled.
						typeId = Integer.valueOf(entry.getKey().toString());
					}
					referableDao.put(typeId, entry.getValue());
				}
			}
		}
	}

	/**
	 * Identity accessor for collections whose elements are already ReferenceDto instances.
	 */
	public static final ReferenceAccessor<ReferenceDto> DummyAccessor = new ReferenceAccessor<ReferenceDto>() {
		@Override
		public ReferenceDto getReference(ReferenceDto reference) {
			return reference;
		}
	};
}
