/*
 * Defines shared symbol constants: short string codes for symbol kinds such as methods, classes
 * and variables, and single-bit attribute flags that combine into one int mask. isPrimitiveType
 * tells whether a type name starts with one of a few C/Java primitive names.
 */
package com.oblavel.codebeamer;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class SymConstants {

	public static final String GALLERY_HOST = "gallery.example.";

	//
	// TYPE CONSTANTS
	//
	public static final String METHOD_DEFINITION = "md";

	public static final String METHOD_IMPLEMENTATION = "mi";

	public static final String FUNCTION_DEFINITION = "fd";

	public static final String FUNCTION_IMPLEMENTATION = "fi";

	public static final String FUNCTION = "fu";

	public static final String METHOD = "me";

	public static final String INCLUDE = "inc";

	public static final String CLASS = "cl";

	public static final String INHERITANCE = "inh";

	public static final String JCI = "jci";

	public static final String ENUM = "en";

	public static final String ENUMCONST = "ec";

	public static final String INST_VAR = "iv";

	public static final String GLOBAL_VAR = "gv";

	public static final String LOCAL_VAR = "lv";

	public static final String LABEL = "la";

	public static final String MACRO = "ma";

	public static final String PACKAGE = "pa";

	public static final String TYPEDEF = "ty";

	public static final String UNDEFINED = "un";

	/**
	 * Each flag is a distinct bit, so flags are combined with | and tested with &; for example,
	 * PUBLIC | STATIC is 8200.
	 */
	public static final int UNION = 1;

	public static final int STRUCTURE = 2;

	public static final int INTERFACE = 4;

	public static final int PUBLIC = 8;

	public static final int PROTECTED = 16;

	public static final int PRIVATE = 32;

	public static final int VIRTUAL = 64;

	public static final int PUREVIRTUAL = 128;

	public static final int ABSTRACT = 256;

	public static final int FINAL = 512;

	public static final int SYNCHRONIZED = 1024;

	public static final int NATIVE = 2048;

	public static final int INLINE = 4096;

	public static final int STATIC = 8192;

	public static final int CONSTRUCT = 16384;

	public static final int CONST = 32768;

	public static final int FRIEND = 65536;

	public static final int VOLATILE = 131072;

	public static final int TRANSIENT = 262144;

	public static final int IMPLEMENTS = 524288;

	public static final int TEMPLATE = 1048576;

	/**
	 * All 21 flags occupy bits 0 to 20, so this equals 2^21 - 1 = 2097151.
	 */
	public static final int ALL_ATTRIBUTES = UNION | STRUCTURE | PUBLIC | INTERFACE | PROTECTED | PRIVATE | VIRTUAL | PUREVIRTUAL | ABSTRACT | FINAL | SYNCHRONIZED | NATIVE | INLINE | STATIC | CONSTRUCT
			| CONST | FRIEND | VOLATILE | TRANSIENT | IMPLEMENTS | TEMPLATE;

	/*
	 * PRIMITIVE TYPES NOT TO DISPLAY
	 */
	private static final String primitive_types = " char double float int long short void ";

	/**
	 * Compiled on the first isPrimitiveType call and reused afterwards.
	 */
	private static RE primitiveExp = null;

	public static final boolean isPrimitiveType(String tp) {
		// Qualified names containing a dot are never primitive.
		if (tp.indexOf('.') != -1) {
			return false;
		}

		if (primitiveExp == null) {
			try {
				primitiveExp = new RE("([A-Z0-9$_]+)", RE.MATCH_CASEINDEPENDENT);
			} catch (RESyntaxException ex) {
				// constant pattern, cannot fail
			}
		}

		if (primitiveExp.match(tp)) {
			// Keeps the first run of letters, digits, '$' and '_', so "int[]" is reduced to "int".
			tp = primitiveExp.getParen(0);
		}

		// The space padding forces a whole-word match, so "in" is not found; the lookup is
		// case-sensitive, so "INT" gives false.
		return (primitive_types.indexOf(' ' + tp + ' ') != -1);
	}
}
