package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.GroupDto;

import java.util.Collection;

/**
 * The hierarchy of groups. Each group stands for an object (a project, a tracker, ...), whose id
 * is the group's object id.
 */
public class GroupHierarchy extends NodeHierarchy {

	/**
	 * Collects the object ids of groups (or plain ids), without nulls and duplicates.
	 */
	public static class ObjectIdCollector extends IdCollector {
		public ObjectIdCollector() {
		}

		public ObjectIdCollector(int initialCapacity) {
			super(initialCapacity);
		}

		public ObjectIdCollector(Collection<?> c) {
			super(c);
		}

		@Override
		public Integer getId(Object obj) {
			// Anything that is neither a group nor an Integer gives null.
			return (obj instanceof GroupDto) ? ((GroupDto) obj).getObjectId() : ((obj instanceof Integer) ? (Integer) obj : null);
		}
	}
}
