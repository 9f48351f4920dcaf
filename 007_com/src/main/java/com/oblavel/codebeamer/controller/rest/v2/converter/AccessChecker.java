package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import java.util.function.Consumer;

import org.springframework.util.Assert;

/**
 * A class to make the access check more readable,
 * it holds information about the current user, the relevant tracker item and its layout.
 *
 * It can check access to a tracker item itself or with a field and calls the given task based on that access.
 */
public class AccessChecker {

	private UserDto user;

	private TrackerItemDto itemDto;

	private TrackerLayoutDto layout;

	private TrackerItemFieldHandler resolver;

	/**
	 * Creates an access checker for a given item
	 * @param user
	 * @param itemDto
	 * @param resolver
	 */
	public AccessChecker(UserDto user, TrackerItemDto itemDto, TrackerItemFieldHandler resolver) {
		// The layout depends on the item's status, so it must be resolved before the item is
		// stored; this constructor requires a non-null item.
		this(user, resolver, getTrackerLayoutDto(resolver, itemDto));
		this.itemDto = itemDto;
	}

	/**
	 * Creates an access checker for a given tracker
	 * @param user
	 * @param trackerDto
	 * @param resolver
	 */
	public AccessChecker(UserDto user, TrackerDto trackerDto, TrackerItemFieldHandler resolver) {
		// Built without an item, itemDto stays null, so item-level checks pass null to the
		// resolver.
		this(user, resolver, resolver.getTrackerLayout(trackerDto.getId()));
	}

	public AccessChecker(UserDto user, TrackerItemFieldHandler resolver, TrackerLayoutDto layout) {
		this.user = user;
		this.resolver = resolver;
		this.layout = layout;
	}

	/**
	 * Checks TrackerPermission on an item
	 * @param trackerPermission
	 * @return
	 */
	public boolean check(TrackerPermission trackerPermission) {
		// Item access is an integer mask interpreted by the TrackerPermission itself.
		int itemAccess = resolver.getUserItemAccess(user, itemDto);
		return trackerPermission.check(itemAccess);
	}

	/**
	 *
	 * @param fieldId
	 * @return {@link AccessResult} with read/write access
	 */
	public AccessResult check(int fieldId) {
		return new AccessResult(fieldId, isPresent(fieldId), hasReadAccess(fieldId), hasWriteAccess(fieldId));
	}

	/**
	 *
	 * @param field
	 * @return {@link AccessResult}
	 */
	public AccessResult check(TrackerLayoutLabelDto field) {
		// Uses the given label for access but looks the id up again in this layout to decide
		// presence.
		return new AccessResult(field.getId(), isPresent(field.getId()), hasReadAccess(field), hasWriteAccess(field));
	}

	public boolean hasReadAccess(int fieldId) {
		return hasReadAccess(layout.getField(fieldId));
	}

	public boolean hasWriteAccess(int fieldId) {
		return hasWriteAccess(layout.getField(fieldId));
	}

	public boolean hasWriteAccess(TrackerLayoutLabelDto field) {
		// 2: write access
		return resolver.hasAccess(user, itemDto, layout, field, 2);
	}

	public boolean hasReadAccess(TrackerLayoutLabelDto field) {
		// 1: read access
		return resolver.hasAccess(user, itemDto, layout, field, 1);
	}

	private boolean isPresent(int fieldId) {
		// A field absent from the current (status or tracker) layout counts as not present.
		return layout.getField(fieldId) != null;
	}

	/**
	 * A helper class to check a result of access check at once.
	 * @param <T>
	 */
	public static class AccessResultWithData<T> {
		/**
		 * Pairs a value with its read flag so callers can apply it only when readable.
		 */
		private T value;
		private boolean hasReadAccess;

		public AccessResultWithData(T value, boolean hasReadAccess) {
			this.value = value;
			this.hasReadAccess = hasReadAccess;
		}

		/**
		 * Calls the consumer if this object (having access or not) has read access.
		 * @param consumer
		 */
		public void ifReadable(Consumer<T> consumer) {
			if (hasReadAccess) {
				consumer.accept(value);
			}
		}
	}

	private static ReadOnlyLayoutDto getTrackerLayoutDto(TrackerItemFieldHandler resolver, TrackerItemDto itemDto) {
		Assert.notNull(itemDto, "itemDto cannot be null");
		TrackerDto tracker = itemDto.getTracker();
		// Items without a status fall back to the plain tracker layout; otherwise the
		// status-specific layout is used.
		if (itemDto.getStatus() == null) {
			return resolver.getTrackerLayout(tracker.getId());
		}
		return resolver.getStatusLayout(tracker.getId(), itemDto.getStatus().getId());
	}

	/**
	 * This class is intended to hold the Tuple(field id, read access, write access) of one field.
	 *
	 * @param <T>
	 */
	public static class AccessResult<T> {
		private Integer fieldId;
		private boolean present;
		private boolean hasReadAccess;
		private boolean hasWriteAccess;

		public AccessResult(Integer fieldId, boolean present, boolean hasReadAccess, boolean hasWriteAccess) {
			this.fieldId = fieldId;
			this.present = present;
			// Access flags are forced false for fields missing from the layout, so read and write
			// never run for them.
			this.hasReadAccess = present && hasReadAccess; // false if not present
			this.hasWriteAccess = present && hasWriteAccess;
		}

		/**
		 * Calls the runnable if the object has read access
		 * @param runnable
		 */
		public void read(Runnable runnable) {
			if (hasReadAccess) {
				runnable.run();
			}
		}

		/**
		 * Calls the given runnable if the object has write access
		 * @param runnable
		 */
		public void write(Runnable runnable) {
			if (hasWriteAccess) {
				runnable.run();
			}
		}

		/**
		 * Checks write access and throws exception if not allowed
		 * @return
		 * @throws IllegalAccessException
		 */
		public AccessResult checkWriteAccess() throws IllegalAccessException {
			// Only a present, readable but not writable field throws; missing or unreadable fields
			// pass through silently and the caller's write call then does nothing.
			if (present && hasReadAccess && !hasWriteAccess) {
				throw new IllegalAccessException(MessageFormatterUtil.format("Field with {} id is not writable", this.fieldId));
			}
			return this;
		}
	}
}
