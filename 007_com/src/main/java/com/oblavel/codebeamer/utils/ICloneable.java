package com.oblavel.codebeamer.utils;

/**
 * An object that has a public clone method.
 */
public interface ICloneable<T> extends Cloneable {

	/**
	 * Redeclares Object.clone as public and returning T, so callers need no cast.
	 */
	T clone() throws CloneNotSupportedException;
}
