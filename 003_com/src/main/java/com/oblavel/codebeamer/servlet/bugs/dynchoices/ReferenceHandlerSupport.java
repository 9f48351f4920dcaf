/*
 * Keeps, per tracker item, a map from "trackerId_labelId" keys to comma-separated reference id
 * strings for the item's dynamic-choice and member-choice fields. The map is filled from a tracker
 * item or from label defaults, then updated from request parameters or setCurrentValue, and
 * finally written back by saveReferencesToTrackerItem, which resolves each id string into
 * entities. Reference ids are written as "groupType-entityId", or a ReferenceDto's own string
 * form. A SpecialValueResolver can split non-entity ids out of a list before the others are
 * resolved. joinIds merges two id lists without repeats.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The manager and resolver are transient, and Java deserialization does not rerun field
 * initializers, so a deserialized instance needs both setters called before resolving or
 * rendering.
 */
public class ReferenceHandlerSupport implements Serializable {
	
	private static final Logger logger = Logger.getLogger(ReferenceHandlerSupport.class);
	
	private transient EntityReferenceManager entityReferenceManager = EntityReferenceManager.getInstance();
	
	private transient EntityReferenceResolver entityReferenceResolver = EntityReferenceResolver.getInstance();

	/**
	 * Used for an empty or missing reference list: by getReferenceIds on null or empty input, by
	 * getCurrentValue on a missing key, and as the first value in both loaders.
	 */
	private String referencesDefaultValue = "";

	public static final String ID_SEPARATOR = ",";

	public static final String GROUPTYPE_ENTITYID_SEPARATOR = "-";

	public static final String KEY_SEPARATOR = "_";

	public String getReferenceHTML(HttpServletRequest request, ReferableDto ref) {
		return entityReferenceManager.getReference(request.getContextPath(), ref);
	}

	/**
	 * Joins each dto's id with commas, e.g. ids "G-12" and "H-7" give "G-12,H-7". Dtos with no id
	 * are skipped, so a non-empty collection whose ids are all null gives "", not the default
	 * value.
	 */
	public String getReferenceIds(Collection<? extends IdentifiableDto> references) {
		String result = referencesDefaultValue;
		if (references != null && ! references.isEmpty()) {
			StringBuffer buf = new StringBuffer(references.size() * 16);
			for (IdentifiableDto dto : references) {
				String refStr = getReferenceId(dto);
				if (refStr != null) {
					// The separator goes only between entries, so the result never starts or ends
					// with a comma.
					if (buf.length() > 0) {
						buf.append(ID_SEPARATOR);
					}
					buf.append(refStr);
				}
			}
			result = buf.toString();
		}
		return result;
	}

	/**
	 * Gives null for a null dto or a dto without an id; otherwise the group type found for the
	 * dto's class, a dash and the entity id.
	 */
	public String getReferenceId(IdentifiableDto dto) {
		if (dto != null && dto.getId() != null) {
			if (dto instanceof ReferenceDto) {
				return ((ReferenceDto) dto).toString();
			} else {
				Integer groupType = GroupTypeClassUtils.objectToGroupType(dto);
				return groupType + GROUPTYPE_ENTITYID_SEPARATOR + dto.getId();
			}
		}
		return null;
	}
	
	
	public List<ReferableDto> resolveReferences(UserDto user, String ids) {
		return this.entityReferenceResolver.resolveList(user, ids);
	}
	
	/**
	 * Example: with "x" special, ids "x,G-12" adds "x" to specialValues and returns only what
	 * "G-12" resolves to. Each plain id is resolved on its own and results are appended in input
	 * order. ids must not be null; an empty string splits into one "" id.
	 */
	public List resolveReferencesAndSpecialValues(
			UserDto user
			, String ids
			, SpecialValueResolver specialValueResolver
			, Collection specialValues) {
		List references = new LinkedList();
		String[] refIds = ids.split("\\" + ID_SEPARATOR);
		for (int i = 0; i < refIds.length; i++) {
			String refId = refIds[i];
			if (specialValueResolver != null && specialValueResolver.isSpecialReferenceId(refId)) {
				if (specialValues != null) {
					specialValues.add(refId);
				}
			} else {
				references.addAll(resolveReferences(user, refId));
			}
		}
		return references;
	}

	/**
	 * Only dynamic-choice and member-choice labels get an entry. A field with a value is turned
	 * into an id string; a field with no value takes the trimmed entry from defaultValues, or
	 * referencesDefaultValue when defaultValues is null.
	 */
	public Map<String, String> _loadReferencesFromTrackerItem(
			Integer trackerId
			,TrackerItemDto trackerItem
			,List<TrackerLayoutLabelDto> labels
			, Map<Integer, String> defaultValues) {
		Map<String,String> result = new HashMap<String,String>();
		for (TrackerLayoutLabelDto label : labels) {
			if (label.isDynamicChoice() || label.isMemberChoice()) {
				String key = buildKey(trackerId, label.getId());
				String ids = referencesDefaultValue;
				List<? extends IdentifiableDto> references = (List) label.getValue(trackerItem);
				if (references == null) {
					if (defaultValues != null) {
						// TODO: verify/parse the default value: reference-list? Currently its just put!
						ids = StringUtils.trimToNull(defaultValues.get(label.getId()));
					}
				} else {
					ids = getReferenceIds(references);
				}
				// A null from a missing or blank default becomes "", so every entry in the result
				// is non-null.
				ids = StringUtils.trimToEmpty(ids);
				result.put(key, ids);
			}
		} // for ends
		return result;
	}
	
	/**
	 * Example: tracker 5 and label 12 give "5_12"; a null id shows up as "null".
	 */
	public String buildKey(Integer tracker_id, Integer label_id) {
		return tracker_id + KEY_SEPARATOR + label_id;
	}

	/**
	 * Labels with no entry, or with the do-not-modify marker, are left unchanged; any other value,
	 * "" included, is resolved and set on the field. The first failing setValue stops the loop, so
	 * later labels are not written.
	 */
	protected void _saveReferencesToTrackerItem(
			HttpServletRequest request
			, Integer trackerId
			, TrackerItemDto trackerItem
			, List<TrackerLayoutLabelDto> labels
			, Map<String,String> _fieldReferenceData)
		throws CodebeamerException {
		// The request principal is cast to UserDto, so this needs a logged-in request whose
		// principal has that type.
		UserDto user = (UserDto) request.getUserPrincipal();
		for (TrackerLayoutLabelDto label : labels) {
			if (label.isDynamicChoice() || label.isMemberChoice()) {
				String key = buildKey(trackerId, label.getId());
				String ids = (String) _fieldReferenceData.get(key);
				boolean doNotModify = isDoNotModifyValue(ids);
				if (doNotModify || ids == null) {
					continue;
				}				
				List<ReferableDto> referencedObjects = resolveReferences(user, ids);
				try {
					label.setValue(trackerItem, referencedObjects);
				} catch (Throwable ex) {
					throw new CodebeamerException("Saving " + label + " references failed", ex);
				}
			}
		} // for ends
	}

	private boolean isDoNotModifyValue(String value) {
		return "___DONT_MODIFIY_VALUE__".equals(value);
	}
	
	/**
	 * trackerId_labelId --> referenceId, referenceId[,referenceId]...
	 */
	private Map<String,String> fieldReferenceData = new HashMap<String,String>();
	
	/**
	 * @return see {@link #fieldReferenceData}
	 */
	public Map<String,String> getFieldReferenceData() {
		// This is the live map, so changes made through it change what saveReferencesToTrackerItem
		// writes.
		return fieldReferenceData;
	}
	
		/**
	 * Loads the references from the tracker-item into the fieldReferenceData map.
	 * @param defaultValues on creating a new tracker item, default-values may currently exist
	 */
	public void loadReferencesFromTrackerItem(
			Integer trackerId
			,TrackerItemDto trackerItem
			,List<TrackerLayoutLabelDto> labels
			, Map<Integer, String> defaultValues) {
		// Replaces the whole map, dropping values taken from earlier requests.
		fieldReferenceData = _loadReferencesFromTrackerItem(trackerId, trackerItem, labels, defaultValues);
	}
	
	public void saveReferencesToTrackerItem(
			HttpServletRequest request
			, Integer trackerId
			, TrackerItemDto trackerItem
			, List<TrackerLayoutLabelDto> labels) throws CodebeamerException {
			// Writes whatever the map holds now, so call it after loading and processRequest.
			_saveReferencesToTrackerItem(request, trackerId, trackerItem, labels, fieldReferenceData);
	}
	
	
	public String toString() {
		return "ReferenceHandlerSupport[fieldReferenceData=" + fieldReferenceData +"]";
	}

	/**
	 * Matches the whole parameter name; "fieldReferenceData[5_12]" yields key "5_12". The key text
	 * is not checked further.
	 */
	private static Pattern fieldReferenceDataPattern = Pattern.compile("fieldReferenceData\\[(.*)\\]");

	/**
	 * Injects {@link #KEY_SEPARATOR separated} field of trackerId and labelId and the corresponding
	 * value from the parameter "fieldReferenceData[" + trackerId+"_"+labelId +"]".
	 */
	public void processRequest(HttpServletRequest request) {
		// Entries are only added or overwritten, never removed, so keys missing from this request
		// keep their earlier values. Only the first value of a repeated parameter is used.
		Map params = request.getParameterMap();
		Iterator iParams = params.entrySet().iterator();
		while(iParams.hasNext()) {
			Map.Entry paramEntry = (Map.Entry) iParams.next();
			String parameter = (String) paramEntry.getKey();
			Matcher matcher = fieldReferenceDataPattern.matcher(parameter);
			if (matcher.matches()) {
				String key = matcher.group(1);
				logger.debug("Match found:" + parameter + ", key for label:" + key);
				String[] values = (String[]) paramEntry.getValue();
				if (values !=null && values.length >= 1) {
					String value = values[0];
					logger.debug("Storing " + key + "=" + value);
					this.fieldReferenceData.put(key, value);
				}
			}
		} // while ends
	}
	
	/**
	 * Returns the key used in the parameter-map for the field of the tracker-item identified by
	 * the tracker id and the label.
	 */
	public String getPropertyName(Integer tracker_id, TrackerLayoutLabelDto label) {
		// Builds the same name that processRequest's pattern reads back, so a form field named
		// this way round-trips into the map.
		return "fieldReferenceData[" + buildKey(tracker_id, label.getId()) + "]";
	}

	public void setCurrentValue(Integer tracker_id, Integer label_id, String value) {
		String key = buildKey(tracker_id, label_id);
		fieldReferenceData.put(key, value);
	}

	public String getCurrentValue(Integer tracker_id, Integer label_id) {
		String key = buildKey(tracker_id, label_id);
		String value = (String) fieldReferenceData.get(key);
		if (value == null) {
			return referencesDefaultValue;
		}
		return value;
	}
	
	/**
	 * Unlike the tracker-item loader, every label gets a key here; labels that are not reference
	 * fields get referencesDefaultValue, and reference fields get their decoded label default as
	 * an id string.
	 */
	private Map<String, String> _loadReferencesFromLabelDefaults(Integer tracker_id, List<TrackerLayoutLabelDto> labels) {
		Map<String, String> result = new HashMap<String, String>();
		for (TrackerLayoutLabelDto label : labels) {
			String key = buildKey(tracker_id, label.getId());
			String ids = referencesDefaultValue;
			if (TrackerItemFieldHandler.fieldIsReference(label)) {
				ids = getReferenceIds(TrackerItemFieldHandler.decodeFieldReferences(label.getId(), label.getDefaultValue()));
			}
			result.put(key, ids);
			
		} // for ends
		return result;
	}
	
	public void loadReferencesFromLabelDefaults(Integer tracker_id, List<TrackerLayoutLabelDto> labels) {
		this.fieldReferenceData = _loadReferencesFromLabelDefaults(tracker_id, labels);
	}

	/**
	 * @return see {@link #referencesDefaultValue} 
	 */
	public String getReferencesDefaultValue() {
		return referencesDefaultValue;
	}

	/**
	 * @param referencesDefaultValue see {@link #referencesDefaultValue}
	 */
	public void setReferencesDefaultValue(String referencesDefaultValue) {
		this.referencesDefaultValue = referencesDefaultValue;
	}

	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}
	
	public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	/**
	 * A non-null label map wins over the class name.
	 */
	public SpecialValueResolver createSpecialValueResolver(Map<String,String> labelMap, String specialValueResolver) {
		if (labelMap != null) {
			return new LabelMapSpecialValueResolver(labelMap);
		}
		return createSpecialValueResolver(specialValueResolver);
	}

	/**
	 * A null or empty name gives null. The named class needs a public no-argument constructor and
	 * must implement SpecialValueResolver; a failure to load, create or cast it is rethrown as a
	 * CodebeamerRuntimeException.
	 */
	public SpecialValueResolver createSpecialValueResolver(String specialValueResolver) {
		if (! StringUtils.isEmpty(specialValueResolver)) {
			try {
				Class clazz = Class.forName(specialValueResolver);
				return (SpecialValueResolver) clazz.newInstance();
			} catch (Exception ex) {
				throw new CodebeamerRuntimeException("Class of '" + specialValueResolver + "' can not be instantiated!", ex);
			}
		}
		return null;
	}

	public interface SpecialValueResolver {
		/**
		 * Returns true if the id represents a custom value (i.e. not a tracker-item
		 * or other codebeamer-entity link).
		 * @param string is a single id as expressed in a references value (i.e. groupid-entityid or entid or ...)
		 */
		boolean isSpecialReferenceId(String string);
		
		/**
		 * Render the special reference-id as html text.
		 * @param string a special reference value as deteremined by the {@link #isSpecialReferenceId(String)} method.
		 * @return some custom html content.
		 */
		String renderAsHTML(String string);
	}

	/**
	 * Puts ids2 at the end of ids1 excluding references that already exists!
	 */
	public String joinIds(String ids1, String ids2) {
		// Nulls become "" here, so either argument may be null.
		ids1 = StringUtils.trimToEmpty(ids1);
		ids2 = StringUtils.trimToEmpty(ids2);
		// LinkedHashSet keeps first-seen order and also merges repeats within ids1; e.g. "A,B" and
		// "B,C" give "A,B,C".
		Set joined = new LinkedHashSet(Arrays.asList(ids1.split("\\" + ID_SEPARATOR)));
		String[] ids2Arr = ids2.split("\\" + ID_SEPARATOR);
		for (int i = 0; i < ids2Arr.length; i++) {
			String id2 = ids2Arr[i];
			if (! joined.contains(id2)) {
				joined.add(id2);
			}
		}
		// Drops the "" that an empty input or a doubled comma leaves after splitting.
		joined.remove("");
		return StringUtils.join(joined.iterator(), ID_SEPARATOR);
	}

}
