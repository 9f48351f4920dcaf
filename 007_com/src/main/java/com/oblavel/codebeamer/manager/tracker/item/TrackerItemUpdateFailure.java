/*
 * Immutable holder for one failure record: an id, a keyAndId string and a message, all set once by
 * the constructor and only read back through getters.
 */
package com.oblavel.codebeamer.manager.tracker.item;

public class TrackerItemUpdateFailure {

	private final String id;

	private final String keyAndId;

	private final String message;

	/**
	 * No argument is checked, so null values are stored and returned as given.
	 */
	public TrackerItemUpdateFailure(String id, String keyAndId, String message) {
		this.id = id;
		this.keyAndId = keyAndId;
		this.message = message;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the keyAndId
	 */
	public String getKeyAndId() {
		return this.keyAndId;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return this.message;
	}
}
