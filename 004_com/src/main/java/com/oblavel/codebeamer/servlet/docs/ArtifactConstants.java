package com.oblavel.codebeamer.servlet.docs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Interface wich holds the constant values.
 */
public interface ArtifactConstants {
	/**
	* Name of the directory the knowledgemanagment documents are stored in.
	*/
	public static final String HIDDEN_DIRECTORYNAME = "[# km #]";

	/**
	 * List of document names to ignore.
	 */
    public static final List<String> DOCUMENT_NAMES_TO_IGNORE = Collections.unmodifiableList(Arrays.asList(new String[] { HIDDEN_DIRECTORYNAME }));

    /**
     * List of document types not to be indexed.
     */
    public static final List<Integer> DOCUMENT_TYPES_NOT_TO_INDEX = Collections.unmodifiableList(Arrays.asList(new Integer[] {
    		3,
    		4,
    		15
    }));

    /**
     * List of document types to be listed in browse mode.
     */
    public static final List<Integer> DOCUMENT_TYPES_TO_LIST = Collections.unmodifiableList(Arrays.asList(new Integer[] {
            1,
            2,
            12
    }));

    /**
     * List of document types to be included into the project artifacts count.
     */
    public static final List<Integer> DOCUMENT_TYPES_TO_COUNT = Collections.unmodifiableList(Arrays.asList(new Integer[] {
            1,
            5,
            6,
            7,
            8,
            11,
            13
    }));
}
