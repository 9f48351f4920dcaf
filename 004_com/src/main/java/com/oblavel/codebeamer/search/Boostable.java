/*
 * Lets an object hold a swappable BoostStrategy that computes its boost.
 */
package com.oblavel.codebeamer.search;

/**
 * Boostable DTO
 */
public interface Boostable<T> {
	BoostStrategy<T> getBoostStrategy();
	void setBoostStrategy(BoostStrategy<T> strategy);
}
