/*
 * Keeps the values of reference, choice, language and country fields of tracker items as id
 * strings in fieldReferenceData, keyed by tracker id and field id through buildKey. The map is
 * filled from an item's current values, from field defaults, or from request parameters named
 * fieldReferenceData[key]. saveReferencesToTrackerItem then turns each string back into DTOs
 * through resolveReferencesAndSpecialValues and writes them onto the item. getReferenceId encodes
 * DTOs and the resolver decodes them, so both sides must agree on the id formats. The load methods
 * replace the whole map, so they must run before processRequest or setCurrentValue if those
 * entries are to survive.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReferenceHandlerSupport implements Serializable {

	public static final Logger logger = Logger.getLogger(ReferenceHandlerSupport.class);
	
	/**
	 * Joins and splits id lists; parsing in resolveReferencesAndSpecialValues also accepts ";" as
	 * a delimiter.
	 */
	public static final String ID_SEPARATOR = ",";
	/**
	 * Separates group type from entity id in ids built for a ReferableDto, e.g. group type 1 and
	 * id 42 give "1-42".
	 */
	public static final String GROUPTYPE_ENTITYID_SEPARATOR = "-";
	public static final String KEY_SEPARATOR = "_";

	
	/**
	 * Treats only the exact token "NULL" as special, so the resolver collects it instead of
	 * resolving it, and renders it unchanged.
	 */
	public static final SpecialValueResolver choiceValueResolver = new SpecialValueResolver() {
		public boolean isSpecialReferenceId(String referenceId) {
			return "NULL".equals(referenceId);
		}

		public String renderAsHTML(String referenceId) {
			return referenceId;
		}
	};
	
	/**
	 * The branches are tried in order, so a ReferenceDto is encoded by its toString even if it
	 * also matches a later type. Returns null when the reference or its id is null, or when the
	 * object is none of the three types. For a choice option, optionNameKey selects the lowercased
	 * name (option "High" gives "high") over the numeric id.
	 */
	public static String getReferenceId(IdentifiableDto reference, boolean optionNameKey) {
		String result = null;
		if (reference != null && reference.getId() != null) {
			if (reference instanceof ReferenceDto<?>) {
				// encoded reference i.e. String
				result = reference.toString();
			} else if (reference instanceof ReferableDto) {
				Integer groupType = GroupTypeClassUtils.objectToGroupType(reference);
				// reference to objects
				result = groupType + GROUPTYPE_ENTITYID_SEPARATOR + reference.getId();
			} else if (reference instanceof TrackerChoiceOptionDto) {
				// choice option
				TrackerChoiceOptionDto option = (TrackerChoiceOptionDto) reference;
				result = optionNameKey ? StringUtils.lowerCase(option.getName()) : Integer.toString(option.getId().intValue());
			}
		}
		return result;
	}

	/**
	 * Null or empty input gives the shared immutable empty list, so callers must not add to it.
	 * Entries whose id is null are dropped, so the list can be shorter than the input.
	 */
	public static List<String> getReferenceIdsList(Collection<? extends IdentifiableDto> references, boolean optionNameKey) {
		List<String> refIds = Collections.emptyList();
		if (references != null && references.size() > 0) {
			refIds = new ArrayList<String>(references.size());
			for (IdentifiableDto ref : references) {
				String refId = getReferenceId(ref, optionNameKey);
				if (refId != null) {
					refIds.add(refId);
				}
			}
		}
		return refIds;
	}

	/**
	 * Null input gives null, and an empty collection gives "" (a field with no value). Otherwise
	 * the ids are joined by commas, e.g. options with ids 1 and 3 give "1,3".
	 */
	public static String getReferenceIds(Collection<? extends IdentifiableDto> references, boolean optionNameKey) {
		String result = null;
		if (references != null && references.size() > 0) {
			result = StringUtils.join(getReferenceIdsList(references, optionNameKey), ID_SEPARATOR);
		}
		else if (references != null) {
			// Reference field without any value
			result = "";
		}
		return result;
	}
	
	/**
	 * Resolves each trimmed token in turn. Tokens the special value resolver accepts go into
	 * specialValues, if given, and never into the result. Other tokens are tried first as field
	 * references, then as choice options by lowercased name and then by numeric id. Tokens
	 * matching nothing are silently dropped. The result lists all choice options before the
	 * resolved reference DTOs, whatever the input order, and is the immutable empty list when ids
	 * is blank or no token matched.
	 */
	public static List<? extends  IdentifiableDto> resolveReferencesAndSpecialValues(UserDto user, Integer trackerId, Integer fieldId,
			String ids, SpecialValueResolver specialValueResolver, Collection<String>specialValues) {
		
		List<? extends IdentifiableDto> result = Collections.emptyList();
		
		// process non-empty values
		if ((ids = StringUtils.trimToNull(ids)) != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);
			List<TrackerChoiceOptionDto> choices = null;
			List<ReferenceDto<?>> references = null;
			// StringTokenizer yields no empty token between consecutive delimiters, and
			// whitespace-only tokens are skipped below.
			StringTokenizer parser = new StringTokenizer(ids, ID_SEPARATOR + ";");
			while (parser.hasMoreTokens()) {
				String id = StringUtils.trimToNull(parser.nextToken());
				if (id == null) {
					continue;
				}
				// check for custom reference
				if (specialValueResolver != null && specialValueResolver.isSpecialReferenceId(id)) {
					// using custom reference resolver
					if (specialValues != null) {
						specialValues.add(id);
					}
					continue;
				}
				// this could be a default value reference?
				ReferenceDto<?> reference = TrackerItemFieldHandler.decodeFieldReference(fieldId, id);
				if (reference != null) {
					if (references == null) {
						references = new ArrayList<ReferenceDto<?>>();
					}
					references.add(reference);
					continue;
				}
				// choice option?
				TrackerChoiceOptionDto choice = resolver.getFieldChoiceOption(tracker, fieldId, id.toLowerCase());
				if (choice == null) {
					// may contain number
					try {
						choice = resolver.getFieldChoiceOption(tracker, fieldId, Integer.valueOf(id));
					}
					catch (NumberFormatException ex) {
						choice = null;
					}
				}
				if (choice != null) {
					if (choices == null) {
						choices = new ArrayList<TrackerChoiceOptionDto>();
					}
					choices.add(choice);
				}
			}
			if (choices != null) {
				result = choices;
			}
			if (references != null) {
				// Resolves all collected references in one batch through the entity cache. Only
				// references whose getDto() is then an IdentifiableDto are added, so unresolved
				// ones are left out.
				resolver.getEntityCache().resolve(references, true);
				if (references.size() > 0) {
					List<IdentifiableDto> dtos = new ArrayList<IdentifiableDto>((choices != null ? choices.size() : 0) + references.size());
					if (choices != null) {
						dtos.addAll(choices);
					}
					for (ReferenceDto<?> reference : references) {
						if (reference.getDto() instanceof IdentifiableDto) {
							dtos.add((IdentifiableDto)reference.getDto());
						}
					}
					result = dtos;
				}
			}
		}
		return result;
		
	}
	
	/**
	 * Passes no special value resolver, so a token such as "NULL" is handled like any other id.
	 */
	public static List<? extends IdentifiableDto> resolveReferencesToIdentifiables(UserDto user, Integer trackerId,
			Integer fieldId, String ids) {
		return resolveReferencesAndSpecialValues(user, trackerId, fieldId, ids, null, null);
	}
	
	/**
	 * Joins the arguments with commas, e.g. ("3", "5") becomes "3,5". Null or no arguments give
	 * the empty list without a lookup.
	 */
	public static List<? extends IdentifiableDto> resolveReferencesToIdentifiables(UserDto user, Integer trackerId,
			Integer fieldId, String ... refs) {
		List<? extends IdentifiableDto> result = Collections.emptyList();
		if (refs != null && refs.length > 0) {
			result = resolveReferencesAndSpecialValues(user, trackerId, fieldId, StringUtils.join(refs, ID_SEPARATOR), null, null);
		}
		return result;
	}
	
	
	/**
	 * Must match the whole parameter name and captures the text between the brackets, e.g.
	 * "fieldReferenceData[12_34]" gives "12_34". A name ending in anything other than "]" does not
	 * match.
	 */
	private static final Pattern fieldReferenceDataPattern = Pattern.compile("fieldReferenceData\\[(.*)\\]"); 
	
	/**
	 * Returned or stored for fields that have no value; starts as the empty string.
	 */
	private String referencesDefaultValue = "";
	
	public static interface SpecialValueResolver {
		
		/**
		 * Check whether this is a special reference id
		 * @param referenceId
		 * @return true if the id is a special value
		 */
		public boolean isSpecialReferenceId(String referenceId);
		/**
		 * Render the reference id as HTML text
		 * @param referenceId
		 * @return the HTML text
		 */
		public String renderAsHTML(String referenceId);	
	}
	
	/**
	 * Id strings keyed by buildKey; null until loaded or first accessed through
	 * getFieldReferenceData.
	 */
	private Map<String,String> fieldReferenceData;
	
	/**
	 * Example: tracker 12 and field 34 give "12_34"; a null id is written as "null".
	 */
	public static String buildKey (Integer tracker_id, Integer label_id) {
		return tracker_id + KEY_SEPARATOR + label_id;
	}
	
	/**
	 * Builds a fresh map with entries only for member choice and reference-configurable fields and
	 * for language and country fields. A non-null value is encoded with getReferenceIds, so an
	 * empty list gives "". A null value falls back to the field's entry in defaultValues when that
	 * map is given, otherwise to referencesDefaultValue. A default map without an entry for the
	 * field ends as "". Language and country values are stored by toString, or as
	 * referencesDefaultValue when null or empty.
	 */
	public Map<String, String>/* keys are tracker_id+KEY_SEPARATOR+label_id */ _loadReferencesFromTrackerItem(Integer trackerId, TrackerItemDto trackerItem, List<TrackerLayoutLabelDto> fields, Map<Integer, String>defaultValues, boolean optionNameKey) {
		Map<String,String> result = new HashMap<String, String>();
		if (fields != null && fields.size() > 0) {
			for (TrackerLayoutLabelDto field : fields) {
				// member choice or choice field with reference value
				if (field.isMemberChoice() || field.isReferenceFieldConfigurationAllowed()) {
					String key = buildKey(trackerId, field.getId());
					String ids = referencesDefaultValue;
					// check for values?
					List<? extends IdentifiableDto> references = (List<? extends IdentifiableDto>)field.getValue(trackerItem);
					if (references == null) {
						// using default value ?
						if (defaultValues != null) {
							ids = StringUtils.trimToNull(defaultValues.get(field.getId()));
						}
					}
					else {
						// decode real values
						ids = getReferenceIds(references, optionNameKey);
					}
					// Guarantees a non-null entry, so getCurrentValue later returns "" here rather
					// than referencesDefaultValue.
					ids = StringUtils.trimToEmpty(ids);
					result.put(key, ids);
				}
				// Language or country
				else if (field.isLanguageField() || field.isCountryField()) {
					String key = buildKey(trackerId, field.getId());
					Object val = field.getValue(trackerItem);
					String ids = StringUtils.defaultIfEmpty(val != null? val.toString() : null, referencesDefaultValue);
					result.put(key, ids);
				}
			}
			
		}
		return result;
	}
	
	/**
	 * Save all user reference & choice fields to the tracker item. The method skips fields which are having {@link #isDoNotModifyValue(String)} string value /user did not select this field/.
	 * @param request
	 * @param trackerId
	 * @param trackerItem
	 * @param fields
	 * @param _fieldReferenceData
	 * @throws CodebeamerException
	 */
	protected void _saveReferencesToTrackerItem(HttpServletRequest request, Integer trackerId, TrackerItemDto trackerItem, List<TrackerLayoutLabelDto> fields, Map<String,String>_fieldReferenceData) throws CodebeamerException {
		// The request principal is cast to UserDto and used to resolve ids. Nothing is written
		// when fields or the data map is null or empty.
		UserDto user = (UserDto) request.getUserPrincipal();
		
		if (fields != null && fields.size() > 0) {
			if (_fieldReferenceData != null && _fieldReferenceData.size() > 0) {
				for (TrackerLayoutLabelDto field : fields) {
					// member choice or choice field with reference value
					if (field.isMemberChoice() || field.isDynamicChoice() || 
					   (field.isReferenceFieldConfigurationAllowed() && Boolean.TRUE.equals(field.getMultipleSelection()))) {
						String key = buildKey(trackerId, field.getId());
						String ids = _fieldReferenceData.get(key);
						boolean doNotModify = isDoNotModifyValue(ids);
						// A missing key is skipped as well. An empty string resolves to an empty
						// list and so clears the field.
						if (doNotModify || ids == null) {
							// This field was not involved (the user did not change it or did not select this field)
							continue;
						}
						List<? extends IdentifiableDto> values = resolveReferencesToIdentifiables(user, trackerId, field.getId(), ids);
						try            {
							field.setValue(trackerItem, values);
						}
						catch (Throwable ex) {
							throw new CodebeamerException("Setting " + field + " value failed", ex);
						}
					}
					else if (field.isLanguageField() || field.isCountryField()) {
						String key = buildKey(trackerId, field.getId());
						String ids = _fieldReferenceData.get(key);
						boolean doNotModify = isDoNotModifyValue(ids);
						// Unlike the branch above, a missing key is not skipped here, so setValue
						// receives null.
						if (doNotModify) {
							// This field was not involved (the user did not change it or did not select this field)
							continue;
						}
						try            {
							// Language and country values are stored as the raw string, with no id
							// resolution.
							field.setValue(trackerItem, ids);
						}
						catch (Throwable ex) {
							throw new CodebeamerException("Setting " + field + " value failed", ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Only an exact match of the marker string counts; null gives false.
	 */
	private boolean isDoNotModifyValue(String value) {
		return "___DONT_MODIFIY_VALUE__".equals(value);
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, String> getFieldReferenceData() {
		// Creating the map lazily means callers always get a non-null, writable map that is this
		// object's own state.
		if (fieldReferenceData==null) {
			fieldReferenceData = new HashMap();
		}
		return fieldReferenceData;
	}
	
	/**
	 * Replaces the whole map, discarding entries set earlier by processRequest or setCurrentValue.
	 */
	public void loadReferencesFromTrackerItem(Integer trackerId, TrackerItemDto trackerItem, List<TrackerLayoutLabelDto> fields, Map<Integer, String>defaultValues, boolean optionNameKey) {
		fieldReferenceData = _loadReferencesFromTrackerItem(trackerId, trackerItem, fields, defaultValues, optionNameKey);
	}

	/**
	 * Saves from the current map, so processRequest or a load method must run first. With a null
	 * or empty map nothing is saved.
	 */
	public void saveReferencesToTrackerItem(HttpServletRequest request, Integer trackerId, TrackerItemDto trackerItem, List<TrackerLayoutLabelDto> fields) throws CodebeamerException {
		_saveReferencesToTrackerItem(request, trackerId, trackerItem, fields, fieldReferenceData);
	}

	public String toString()
  {
    return "ReferenceHandlerSupport[fieldReferenceData=" + this.fieldReferenceData + "]";
  }

	/**
	 * This method extracts fieldReferenceData from the submitted form data
	 * 
	 * @param request
	 */
  @SuppressWarnings("unchecked")
	public void processRequest(HttpServletRequest request)
  {
    // Reads only parameters whose name matches the pattern. For each one, only the first submitted
    // value is stored, overwriting any entry with the same key, while other entries stay.
    Map params = request.getParameterMap();
    Iterator iParams = params.entrySet().iterator();

    while (iParams.hasNext())
    {
      Map.Entry paramEntry = (Map.Entry)iParams.next();

      String parameter = (String)paramEntry.getKey();
      Matcher matcher = fieldReferenceDataPattern.matcher(parameter);
      if (matcher.matches())
      {
        String key = matcher.group(1);
        logger.debug("Match found:" + parameter + ", key for label:" + key);

        String[] values = (String[])(String[])paramEntry.getValue();
        if ((values != null) && (values.length >= 1)) {
          String value = values[0];
          logger.debug("Storing " + key + "=" + value);
          getFieldReferenceData().put(key, value);
        }
      }
    }
  }
	
  /**
   * Produces the parameter name that processRequest parses back into the same key, e.g. tracker 12
   * and field 34 give "fieldReferenceData[12_34]".
   */
  public String getPropertyName(Integer tracker_id, TrackerLayoutLabelDto label)
  {
    return "fieldReferenceData[" + buildKey(tracker_id, label.getId()) + "]";
  }

	/**
	 * Writes through getFieldReferenceData, so it works before any load, but a later load discards
	 * the value.
	 */
	@SuppressWarnings("boxing")
  public void setCurrentValue(Integer tracker_id, Integer label_id, String value)
  {
    String key = buildKey(tracker_id, label_id);
    getFieldReferenceData().put(key, value);
  }

	/**
	 * Never creates the map. A missing map, a missing key and a null entry all yield
	 * referencesDefaultValue.
	 */
	@SuppressWarnings("boxing")
  public String getCurrentValue(Integer tracker_id, Integer label_id)
  {
    String value = null;
    if ((this.fieldReferenceData != null) && (this.fieldReferenceData.size() > 0))
    {
      String key = buildKey(tracker_id, label_id);
      value = (String)this.fieldReferenceData.get(key);
    }
    return value != null ? value : referencesDefaultValue;
  }

	/**
   * Load References From field default value (@see {@link TrackerLayoutLabelDto#getDefaultValue()}
   * 
	 * @param tracker_id
	 * @param fields - user reference, choice, language or country fields are used
	 * @return the default values and filters keyed by field
	 */
	private static Map<String, String>/* keys are tracker_id+KEY_SEPARATOR+label_id */ _loadReferencesFromLabelDefaults(Integer tracker_id, List<TrackerLayoutLabelDto> fields) {
		// Each matching field yields two entries: the default under its key and the filter under
		// the key plus "_filter", e.g. "12_34_filter". A null default or filter becomes "", and
		// other field kinds get no entry.
		Map<String,String> result = new HashMap<String, String>();
		for (TrackerLayoutLabelDto field : fields) {
			// User reference or choice field or Language or Country field
			if(field.isUserReferenceField() || field.isChoiceField() || 
			   field.isLanguageField() || field.isCountryField()) {
				String key = buildKey(tracker_id, field.getId());
				String ids = StringUtils.defaultString(field.getDefaultValue());
				result.put(key, ids);
				// check for filter
				key = key + "_filter";
				ids = StringUtils.defaultString(field.getFilter());
				result.put(key, ids);
			}
		}
		return result;
	}

	/**
	 * Replaces the whole map, like loadReferencesFromTrackerItem.
	 */
	public void loadReferencesFromLabelDefaults(Integer tracker_id, List<TrackerLayoutLabelDto> fields) {
		fieldReferenceData = _loadReferencesFromLabelDefaults(tracker_id, fields);
	}

	public String getReferencesDefaultValue() {
		return referencesDefaultValue;
	}

	public void setReferencesDefaultValue(String referencesDefaultValue) {
		this.referencesDefaultValue = referencesDefaultValue;
	}

	/**
	 * A non-null label map takes precedence, and the class name is then ignored.
	 */
	public static SpecialValueResolver createSpecialValueResolver(Map<String, String> labelMap, String specialValueResolver) {
		if (labelMap != null) {
			return new LabelMapSpecialValueResolver(labelMap);
		}
		return createSpecialValueResolver(specialValueResolver);
	}

	/**
	 * Returns null for a null or empty name. The class is looked up through this class's loader,
	 * must implement SpecialValueResolver and needs an accessible no-argument constructor. Any
	 * failure, including a class of the wrong type, becomes a CodebeamerRuntimeException naming
	 * the class.
	 */
	public static SpecialValueResolver createSpecialValueResolver(String specialValueResolver) {
		SpecialValueResolver result = null;
		if (!StringUtils.isEmpty(specialValueResolver)) {
			// create custom resolver else resolve list only references
			try {
				Class<? extends SpecialValueResolver> clazz = Class.forName(specialValueResolver, false, ReferenceHandlerSupport.class.getClassLoader())
						.asSubclass(SpecialValueResolver.class);
				result = clazz.newInstance();
			} catch (Exception ex) {
				throw new CodebeamerRuntimeException("Class of '" + specialValueResolver + "' can not be instantiated!", ex);
			}
		}
		return result;
	}

	/**
	 * Returns the union of two comma-separated lists, keeping the order of first appearance with
	 * ids1 first, e.g. "39704,39705" and "39705,39706" give "39704,39705,39706". Only the whole
	 * strings are trimmed, so " 5" and "5" count as different ids.
	 */
	public static String joinIds(String ids1/* 39704,39705 */, String ids2/* 39705,39706 */) {
		ids1 = StringUtils.trimToEmpty(ids1);
		ids2 = StringUtils.trimToEmpty(ids2);
		Set<String> joined = new LinkedHashSet<String>(Arrays.asList(ids1.split(ReferenceHandlerSupport.ID_SEPARATOR)));
		String[] ids2Arr = ids2.split(ReferenceHandlerSupport.ID_SEPARATOR);
		for (int i=0; i<ids2Arr.length; i++) {
			String id2 = ids2Arr[i];
			if (!joined.contains(id2)) {
				joined.add(id2);
			}
		}
		// Without this you will have an extra empty token
		joined.remove(StringUtils.EMPTY);
		return StringUtils.join(joined.iterator(), ReferenceHandlerSupport.ID_SEPARATOR);
	}

}
