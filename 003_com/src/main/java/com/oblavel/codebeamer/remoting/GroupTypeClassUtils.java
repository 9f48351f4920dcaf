/*
 * Maps GroupType codes to DTO classes through one static table that is filled when the class loads
 * and never changed afterwards. Code-to-class lookup is a direct get. Class-to-code and
 * object-to-code lookups scan the entries in insertion order and return the first match.
 * groupObjectByType uses the object lookup to sort a collection into one sorted set per code.
 */
package com.oblavel.codebeamer.remoting;

import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.TreeSet;

public class GroupTypeClassUtils {

	/**
	 * If one listed class extends another listed class, the reverse lookups return whichever of
	 * them was put first.
	 */
	private static Map<Integer, Class<? extends NamedDto>> groupTypeToClass;
	
	static{
		
		// LinkedHashMap keeps the put order, and the reverse lookups depend on that order.
		groupTypeToClass = new LinkedHashMap<Integer, Class<? extends NamedDto>>();
		
		groupTypeToClass.put(GroupType.USER_ACCOUNT, UserDto.class);
		groupTypeToClass.put(GroupType.PROJECT, ProjectDto.class);
		groupTypeToClass.put(GroupType.TRACKER, TrackerDto.class);
		groupTypeToClass.put(GroupType.FORUM, ForumDto.class);
		groupTypeToClass.put(GroupType.ARTIFACT, ArtifactDto.class);
		groupTypeToClass.put(GroupType.BUILD, BuildDto.class);
		groupTypeToClass.put(GroupType.SOURCE, SourceFileDto.class);
		groupTypeToClass.put(GroupType.ARTIFACT_COMMENT, ArtifactCommentDto.class);
		groupTypeToClass.put(GroupType.TRACKER_ITEM, TrackerItemDto.class);
		groupTypeToClass.put(GroupType.TRACKER_ITEM_ATTACHMENT, TrackerItemAttachmentDto.class);
		groupTypeToClass.put(GroupType.TRACKER_ITEM_COMMENT, TrackerItemCommentDto.class);
		groupTypeToClass.put(GroupType.FORUM_POST, ForumPostDto.class);
		groupTypeToClass.put(GroupType.ROLE, RoleDto.class);
		groupTypeToClass.put(GroupType.SCM_CHANGE_SET, ScmChangeSetDto.class);
		groupTypeToClass.put(GroupType.VIEW, TrackerViewDto.class);
	}
	
	/**
	 * For example, 9 gives TrackerItemDto; an unknown code gives null.
	 */
	public static Class<? extends NamedDto> convertGroupTypeToClass(Integer entityTypeId) {
		return groupTypeToClass.get(entityTypeId);
	}
	
	public static Integer classToGroupType(Class<? extends NamedDto> clazz) {
		if(clazz != null){
			for(Entry<Integer, Class<? extends NamedDto>> entry : groupTypeToClass.entrySet()){
				// This matches the mapped class itself or any subclass of it.
				if(entry.getValue().isAssignableFrom(clazz)){
					return entry.getKey();
				}
			}
		}
		return null;
	}
	
	public static Integer objectToGroupType(Object obj) {
		if(obj != null){
			for(Entry<Integer, Class<? extends NamedDto>> entry : groupTypeToClass.entrySet()){
				if(entry.getValue().isInstance(obj)){
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Objects that have no code are dropped. For example, two TrackerItemDto and one UserDto give
	 * {9: two items, 1: one item}.
	 */
	public static <T> Map<Integer, SortedSet<T>> groupObjectByType(Collection<T> dtos) {
		// This is an immutable empty map, returned only for null or empty input; otherwise a new
		// HashMap is returned.
		Map<Integer, SortedSet<T>> result = Collections.emptyMap();
		if(dtos != null && ! dtos.isEmpty()){
			result = new HashMap<Integer, SortedSet<T>>();
			for(T dto : dtos){
				Integer groupType = objectToGroupType(dto);
				if(groupType != null){
					SortedSet<T> items = result.get(groupType);
					if(items == null){
						// Each set is created on the first object with its code. A TreeSet without
						// a comparator needs Comparable elements and drops any element that
						// compares equal to one already in the set.
						result.put(groupType, items = new TreeSet<T>());
					}
					items.add(dto);
				}
			}
		}
		return result;
	}
}
