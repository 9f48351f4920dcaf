package com.oblavel.codebeamer.search;

/**
 * Encapsulates the boost calculation algorithm
 *
 * @param <T> the type of the object to boost
 */
public interface BoostStrategy<T> {
	/**
	 * Calculates the boost value for the given item
	 */
	float getBoost(T item);
}
