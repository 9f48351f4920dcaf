package com.oblavel.codebeamer.utils;

/**
 * Names the log category of the user session watching (figyelő: watcher).
 */
public final class Figyelo {

	/**
	 * Private so that the class cannot be instantiated.
	 */
	private Figyelo() {
	}
}
