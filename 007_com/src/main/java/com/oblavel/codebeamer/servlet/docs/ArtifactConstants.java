package com.oblavel.codebeamer.servlet.docs;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The constants shared by the document listing code; the type lists hold raw type codes.
 */
public interface ArtifactConstants {

	/**
	 * An empty list, so no document is skipped by name; it is immutable, so nothing can be added
	 * to it at runtime.
	 */
	List<String> DOCUMENT_NAMES_TO_IGNORE = Collections.<String> emptyList();

	/** Documents of these type are listed in the document list too */
	List<Integer> DOCUMENT_TYPES_TO_LIST = Collections.unmodifiableList(Arrays.asList(1, 2));

	/**
	 * Documents of these type are included in the document count
	 */
	List<Integer> DOCUMENT_TYPES_TO_COUNT = Collections.unmodifiableList(Arrays.asList(1, 5, 6, 7, 8, 11, 13));

	/** Lists of the file extensions managed by different applications */
	Map<String, List<String>> FILTER_FILE_EXTENSIONS = new LinkedHashMap<String, List<String>>() {
		{
			/** Office Word document types */
			put("word", Arrays.asList("doc", "docx", "dot", "docm", "dotx", "dotm", "docb"));
			/** Excel extensions */
			put("xls", Arrays.asList("xls", "xlt", "xlm", "xlsx", "xlsm", "xltx", "xltm", "xlsb", "xla", "xlam", "xll",
					"xlw"));
			/** Image types */
			put("img", Arrays.asList("bmp", "gif", "jpg", "png", "psd", "tif", "tiff", "jpeg", "jif", "jfif", "jpx",
					"j2k", "jp2", "j2c"));
			/** PDF */
			put("pdf", Arrays.asList("pdf"));
			/** Wiki */
			put("wiki", Arrays.asList("wki"));
			/** PowerPoint types */
			put("ppt", Arrays.asList("ppt", "pot", "pps", "pptx", "pptm", "potx", "potm", "ppam", "ppsx", "ppsm",
					"sldx", "sldm"));
			/** Project supported formats */
			put("project", Arrays.asList("mpp"));
			/** Visio types */
			put("visio", Arrays.asList("vsd", "vdx", "vss", "vsx", "vst", "vtx", "vsdx", "vsdm", "vssx", "vssm",
					"vstx", "vstm"));
			/** Simple text format */
			put("text", Arrays.asList("txt", "log", "msg", "rtf"));
		}
	};

}
