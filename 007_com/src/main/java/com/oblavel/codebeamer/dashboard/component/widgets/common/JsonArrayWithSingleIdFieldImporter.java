package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.CollectionUtils;

/**
 * Rewrites URL-encoded JSON arrays whose id slot refers to an imported entity, mapping old ids to
 * new ones.
 */
public class JsonArrayWithSingleIdFieldImporter {

	/**
	 * Replaces the old ids to new ids based on the import result.
	 *
	 * @param ids
	 *            {@link Map Map<Integer,Map<Integer,Integer>>} the map of the ids, the structure is like
	 *            {@link Map Map<ReferenceType,Map<oldId,newId>>}.
	 * @param jsonStrings
	 *            {@link List List<String>} the list contains the json arrays, the trackerId is at the specified
	 *            position, for example jsonArray = ['0','fake','1']
	 * @param positionOfId
	 *            {@link Integer} the position of the old Id in the jsonArray.
	 * @param referenceType
	 *            {@link Integer} the reference type code.
	 * @return the new json array list.
	 */
	public List<String> replaceIdsAfterImport(final Map<Integer, Map<Integer, Integer>> ids, final List<String> jsonStrings, final int positionOfId, final Integer referenceType) {
		final List<String> newJsonStrings = new ArrayList<String>();

		// With no mapping for this reference type, or no input strings, the result is an empty
		// list.
		final Map<Integer, Integer> map = ids.get(referenceType);
		if ((map != null) && CollectionUtils.isNotEmpty(jsonStrings)) {
			final ObjectMapper mapper = new ObjectMapper();
			for (final String jsonString : jsonStrings) {
				try {
					final URLCodec codec = new URLCodec();
					final String decodedString = codec.decode(jsonString, "UTF-8");
					// A positionOfId beyond the array length throws
					// ArrayIndexOutOfBoundsException, which none of the catch clauses below
					// handle.
					final Object[] jsonArray = mapper.readValue(decodedString, Object[].class);
					if (jsonArray[positionOfId] != null) {
						// get the old tracker id which could be an Integer or a String.
						final Integer oldId = jsonArray[positionOfId] instanceof Integer ? (Integer) jsonArray[positionOfId] : Common.tryToCreateInteger((String) jsonArray[positionOfId]);
						// An unparsable or unmapped id drops the entry from the result entirely,
						// unlike a null slot, which keeps the entry.
						if (oldId != null) { // if we could parse the id.
							final Integer newId = map.containsKey(oldId) ? map.get(oldId) : null;
							if (newId != null) {
								// keep the type of the original id value
								jsonArray[positionOfId] = jsonArray[positionOfId] instanceof Integer ? newId : newId.toString();
								// The output is re-encoded with URLEncoder, so spaces become '+',
								// which URLCodec decodes back to spaces.
								newJsonStrings.add(URLEncoder.encode(mapper.writeValueAsString(jsonArray), "UTF-8"));
							}
						}
					} else {
						// A null id slot keeps the original, still-encoded string unchanged.
						newJsonStrings.add(jsonString);
					}
				} catch (final UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (final JsonParseException e) {
					e.printStackTrace();
				} catch (final JsonMappingException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				} catch (final DecoderException e) {
					e.printStackTrace();
				}
			}
		}

		return newJsonStrings;
	}
}
