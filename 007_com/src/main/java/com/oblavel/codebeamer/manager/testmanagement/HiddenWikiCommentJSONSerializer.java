package com.oblavel.codebeamer.manager.testmanagement;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class HiddenWikiCommentJSONSerializer<T> {
	private static final Logger logger = Logger.getLogger(HiddenWikiCommentJSONSerializer.class);
	
	private String prefix;
	
	private Class<T> type;
	
	protected ObjectMapper objectMapper = new ObjectMapper();
	
	public HiddenWikiCommentJSONSerializer(String prefix, Class<T> type) {
		super();
		this.type = type;
		// Each serialized line starts with "//" plus the trimmed prefix. A null prefix becomes
		// just "//".
		this.prefix = "//" + StringUtils.trimToEmpty(prefix);
		
		// This allow to deserialize even if the JSON has new fields
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Converts the given object to a string and appends at the end of the wiki.
	 * @param wiki
	 * @param objectToSerialize
	 * @return
	 */
	public String saveToWiki(String wiki, T objectToSerialize) {
		if (wiki == null) {
			wiki = "";
		}
		
		// The object is always put on a new last line, which is where parseFromWiki looks for it.
		wiki += "\n" + prefix + getAsString(objectToSerialize);
		
		return wiki;
	}

	private String getAsString(T objectToSerialize) {
		try {
			return objectMapper.writeValueAsString(objectToSerialize);
		} catch (Throwable ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}
	/**
	 * Parses the object from the last line of the wiki.
	 * 
	 * @param wiki
	 * @return
	 */
	public Pair<T/*object*/, String/*remain*/> parseFromWiki(String wiki) {
		// We assume that script is the last line.
		if (wiki != null) {
			// The last line begins at the final "\n", or at 0 when the text has only one line. If
			// a JSON value ever contained a newline, the line would be split and parsing would
			// fail.
			int start = StringUtils.lastIndexOf(wiki, "\n");
			if (start == -1) {
				start = 0;
			}
			final String lastLine = StringUtils.trimToNull(wiki.substring(start));
			if (lastLine != null) {
				final T obj = parse(lastLine);
				if (obj != null) {
					String remain = wiki.substring(0, start);
					// Strips the "\r" left over from CRLF line endings, so the remaining text does
					// not end with a stray carriage return.
					remain = StringUtils.removeEnd(remain, "\r");
					return Pair.of(obj, remain);
				}
			}
		}

		// When no object is found, the wiki is returned unchanged together with a null object.
		return Pair.of(null, wiki);
	}

	private T parse(String line) {
		try {
			if (line == null || !line.startsWith(prefix)) {
				return null;
			}
			
			final String json = StringUtils.trimToNull(line.substring(prefix.length()));
			if (json == null) {
				return null;
			}

			// Any error while reading is logged and treated as "no object found", so parseFromWiki
			// then hands back the original text.
			final T obj = objectMapper.readValue(json, type);
			return obj;
		} catch (Throwable th) {
			logger.warn("Can not parse <" + line + ">", th);
			return null;
		}
	}

	
}
