/*
 * Subscription kinds, each bound to a fixed integer id that lookup maps back to its constant.
 */
package com.oblavel.codebeamer.controller.support.subscribes;

public enum SubscribeType {

	TRACKERS(1),
	WIKIS(2),
	DOCUMENTS(3),
	ISSUES(4);

	private final int id;

	SubscribeType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Scans all constants in order; an unknown id such as 5 returns null.
	 */
	public static SubscribeType lookup(int id) {
		SubscribeType result = null;

		for (SubscribeType item : values()) {
			if (item.getId() == id) {
				result = item;
				break;
			}
		}

		return result;
	}
}
