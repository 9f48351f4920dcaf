/*
 * Maps numeric group type ids to DTO classes, and back from a class or an object to its id. A
 * single static, insertion-ordered table drives every lookup. groupObjectByType builds on
 * objectToGroupType to sort a mixed collection into one sorted set per group type.
 */
package com.oblavel.codebeamer.remoting;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class GroupTypeClassUtils {
	
	/**
	 * Insertion order matters: both reverse lookups return the first entry that matches, so a
	 * class that fits more than one mapped type gets the id of the one put earlier.
	 */
	private static Map<Integer, Class<? extends NamedDto>> groupTypeToClass = new LinkedHashMap<Integer, Class<? extends NamedDto>>();
	
	static {
		groupTypeToClass.put(1, UserDto.class);
		groupTypeToClass.put(13, RoleDto.class);
		groupTypeToClass.put(2, ProjectDto.class);
		groupTypeToClass.put(18, ScmRepositoryDto.class);
		groupTypeToClass.put(3, TrackerDto.class);
		groupTypeToClass.put(4, ForumDto.class);
		groupTypeToClass.put(5, 	ArtifactDto.class);
		groupTypeToClass.put(9, TrackerItemDto.class);
        groupTypeToClass.put(17, LabelDto.class);
	}
	
	/**
	 * Returns null for an id that has no entry, and for a null id.
	 */
	public static Class<? extends NamedDto> convertGroupTypeToClass(Integer entityTypeId) {
		return groupTypeToClass.get(entityTypeId);
	}
	
	public static Integer classToGroupType(Class<? extends NamedDto> clazz) {		
		if (clazz != null) {
			for (Map.Entry<Integer, Class<? extends NamedDto>> entry : groupTypeToClass.entrySet()) {
				// Matches when the mapped class is clazz itself or one of its supertypes or
				// interfaces.
				if (entry.getValue().isAssignableFrom(clazz)) {
					return entry.getKey();
				}
			}
		}
		
		return null;		
	}
	
	public static Integer objectToGroupType(Object obj) {		
		if (obj != null) {
			for (Map.Entry<Integer, Class<? extends NamedDto>> entry : groupTypeToClass.entrySet()) {
				// Same first-match rule as classToGroupType, applied to the object's runtime
				// class; a null object or an unmapped one yields null.
				if (entry.getValue().isInstance(obj)) {
					return entry.getKey();
				}
			}
		}
		
		return null;		
	}
	
	public static <T> Map<Integer, SortedSet<T>> groupObjectByType(Collection<T> dtos) {
		// Null or empty input returns this shared immutable empty map, so callers must not add to
		// the result.
		Map<Integer, SortedSet<T>> result = Collections.<Integer, SortedSet<T>>emptyMap();
		
		if (dtos != null && !dtos.isEmpty()) {
			result = new HashMap<Integer, SortedSet<T>>();
			
			for (T dto : dtos) {
				Integer groupType = objectToGroupType(dto);
				
				// Objects with no mapped type are silently left out of the result.
				if (groupType != null) {
					SortedSet<T> items = result.get(groupType);
				
					if (items == null) {
						// TreeSet needs comparable elements; two DTOs that compare as equal keep
						// only the first one added, so a group holds fewer items than the input.
						result.put(groupType, items = new TreeSet<T>());
					}
					
					items.add(dto);
				}
			}
		}
		
		return result;
	}
}
