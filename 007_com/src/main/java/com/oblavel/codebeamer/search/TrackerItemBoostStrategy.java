package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Date;

/**
 * Boosts {@link TrackerItemDto}s based on their last modification date.
 */
class TrackerItemBoostStrategy implements BoostStrategy<TrackerItemDto> {

	public TrackerItemBoostStrategy() {
		this(false);
	}

	/**
	 * The flag is accepted but has no effect.
	 */
	public TrackerItemBoostStrategy(boolean recomputeNormalizationFactor) {
	}

	/**
	 * Calculate and return the factor based on the activity of the item.
	 */
	private float getLastActivityFactor(TrackerItemDto dto) {
		return useOnlyLastModificationDate(dto);
	}

	/* factor computed from the last modification date only */
	private float useOnlyLastModificationDate(TrackerItemDto dto) {
		// Missing data gives a neutral factor of 1.
		if (dto == null || dto.getModifiedAt() == null) {
			return 1.0f;
		}
		final long now = new Date().getTime();
		final long lastModified = dto.getModifiedAt().getTime();

		// Equals 1 + 1000 / age in ms; an item modified 1000 ms ago gets 2, one a day old about
		// 1.01. Age 0 gives infinity, and a future date gives a factor below 1.
		float lastActivityFactor =  1.0f + 100000000f / ((float) (now - lastModified)) / 100000.0f;
		return lastActivityFactor;
	}

	/**
	 * Calculate the boost value of the item based on its last modification date.
	 */
	@Override
	public float getBoost(TrackerItemDto dto) {
		// Pull request items get a fixed 0.9 regardless of age; dto must not be null here.
		if (dto.getTracker() != null && dto.getTracker().isPullRequest()) {
			/* pull requests are rated a bit lower */
			return 0.9f;
		}

		// Results are therefore always above 2 for items with a past modification date.
		return 1f + getLastActivityFactor(dto);
	}
}
