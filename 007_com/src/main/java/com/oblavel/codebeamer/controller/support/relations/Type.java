/*
 * Names the three kinds of relation: association, reference and identity.
 */
package com.oblavel.codebeamer.controller.support.relations;

public enum Type {
	ASSOCIATION, REFERENCE, IDENTITY
}
