/*
 * Options for ReferenceFilter: Specified requires references, while Orphan does not.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

public enum ReferenceFilterOption {
	Orphan,
	Specified;
}
