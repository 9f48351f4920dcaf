package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.TrackerItemReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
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

/**
 *
 * This class takes care on taking previously set references
 * out from a given tracker item, and on setting
 * the saved (edited) references.
 *
 */
public class ReferenceHandlerSupport implements Serializable {
	public static final Logger logger = Logger.getLogger(ReferenceHandlerSupport.class);

	public static final String ID_SEPARATOR = ",";
	public static final String GROUPTYPE_ENTITYID_SEPARATOR = "-";
	public static final String KEY_SEPARATOR = "_";

	public static final SpecialValueResolver choiceValueResolver = new SpecialValueResolver() {
		public boolean isSpecialReferenceId(String id) {
			return "NULL".equals(id);
		}

		public String renderAsHTML(String id) {
			return id;
		}
	};

	private static final Pattern fieldReferenceDataPattern = Pattern.compile("fieldReferenceData\\[(.*)\\]");

	private String referencesDefaultValue = "";
	private Map<String,String> fieldReferenceData;

	/**
	 * Returns the formatted reference ID of a model entity.
	 */
	public static String getReferenceId(IdentifiableDto dto) {
		// Entities without an id have no reference form and give null.
		if (dto == null || dto.getId() == null) {
			return null;
		} else if (dto instanceof ReferenceDto) {
			return dto.toString();
		} else if (dto instanceof TrackerItemReferenceWrapperDto) {
			Integer groupType = GroupTypeClassUtils.objectToGroupType(dto);
			TrackerItemReferenceDataDto referenceData = ((TrackerItemReferenceWrapperDto)dto).getReferenceDataDto();
			// Gives "groupType-id", for example "9-1234". A revision appends "/rev", giving
			// "9-1234/3". An association appends "#assocId/version", giving "9-1234/3#55/2".
			StringBuilder sb = new StringBuilder(groupType + GROUPTYPE_ENTITYID_SEPARATOR + dto.getId());
			if (referenceData.getRevision() != null) {
				sb.append("/").append(referenceData.getRevision()); //revision handling
			} if (referenceData.getAssocId() != null) {
				// Assumes the association artifact is set whenever assocId is set; otherwise this
				// throws NullPointerException.
				sb.append("#").append(referenceData.getAssocId()).append("/").append(referenceData.getAssociationArtifact().getVersion()); //association handling
			}
			return sb.toString();
		} else if (dto instanceof ReferableDto) {
			Integer groupType = GroupTypeClassUtils.objectToGroupType(dto);
			return groupType + GROUPTYPE_ENTITYID_SEPARATOR + dto.getId();
		} else if (dto instanceof TrackerChoiceOptionDto) {
			TrackerChoiceOptionDto option = (TrackerChoiceOptionDto)dto;
			// Choice options are encoded by their bare numeric id, without a group type prefix.
			return Integer.toString(option.getId());
		} else if (dto instanceof TrackerLayoutLabelDto) {
			TrackerLayoutLabelDto field = (TrackerLayoutLabelDto)dto;
			return new VersionReferenceDto<>(EntityCache.TRACKER_TYPE, field.getTrackerId(), field.getId()).toString();
		}
		// Unsupported types give null; callers that build lists skip them.
		return null;
	}

	/**
	 * Returns the reference IDs list belonging to a list of model entities. Entities whose
	 * reference Id cannot be created are skipped.
	 */
	public static List<String> getReferenceIdsList(Collection<? extends IdentifiableDto> references) {
		// Returns an immutable empty list for null or empty input, so callers must not add to the
		// result.
		List<String> refIds = Collections.emptyList();
		if (references != null && references.size() > 0) {
			refIds = new ArrayList<String>(references.size());
			for (IdentifiableDto dto : references) {
				String refId = getReferenceId(dto);
				if (refId != null) {
					refIds.add(refId);
				}
			}
		}
		return refIds;
	}

	/**
	 * Returns the reference IDs belonging to a list of model entities.
	 * Returns null if the input is null.
	 */
	public static String getReferenceIds(Collection<? extends IdentifiableDto> references) {
		String result = null;
		// Distinguishes null input (gives null) from an empty collection (gives ""), so callers
		// can tell "unset" from "cleared".
		if (references != null && references.size() > 0) {
			result = StringUtils.join(getReferenceIdsList(references), ID_SEPARATOR);
		} else if (references != null) {
			result = "";
		}
		return result;
	}

	/**
	 * Returns the encoding reference ID(s) of a model entity. If value is a
	 * string, value itself is returned, in case a list of model entities the
	 * joined encoded IDs string is returned.
	 */
	public static String encode(Object value) {
		String encoded = null;
		if (value != null) {
			if (value instanceof IdentifiableDto) {
				encoded = getReferenceId((IdentifiableDto)value);
			} else if (value instanceof Collection) {
				// A collection gives its joined ids. Members that cannot be encoded are left out
				// rather than leaving empty slots.
				encoded = getReferenceIds((Collection)value);
			} else if (value instanceof String) {
				encoded = (String)value;
			}
		}
		return encoded;
	}

	/**
	 * Returns a list of dtos identified by the input references string.
	 * References string can point to any kind of entity that is identifiable
	 * (plus references can point to the versioned instances or specific
	 * subproperties of them).
	 *
	 * For the rules of encoding consult
	 * {@link #getReferenceId(IdentifiableDto)}
	 *
	 * IDs separated by commas or semicolons.
	 *
	 * If an ID matches the special value resolver, collect that to specialValues and do not resolve it.
	 */
	@SuppressWarnings("unchecked")
	public static List<? extends IdentifiableDto> resolveReferencesAndSpecialValues(UserDto user, Integer trackerId, Integer fieldId, String ids, SpecialValueResolver specialValueResolver, Collection<String> specialValues) {
		List<? extends IdentifiableDto> result = Collections.emptyList();
		// Tokens may be separated by ',' or ';'; empty tokens and surrounding blanks are skipped,
		// so " 1,, ;2 " yields "1" and "2". A null or blank input returns an empty immutable list.
		if ((ids=StringUtils.trimToNull(ids)) != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);
			List<TrackerChoiceOptionDto> choices = null;
			List<ReferenceDto<?>> references = null;
			StringTokenizer parser = new StringTokenizer(ids, ID_SEPARATOR +";");
			while (parser.hasMoreTokens()) {
				String id = StringUtils.trimToNull(parser.nextToken());
				if (id != null) {
					// Special ids are checked before any decoding, so a value like "NULL" is
					// collected into specialValues and never resolved; it is dropped when
					// specialValues is null.
					if (specialValueResolver != null && specialValueResolver.isSpecialReferenceId(id)) {
						if (specialValues != null) {
							specialValues.add(id);
						}
					} else {
						// A token is first tried as an encoded entity reference; only when that
						// decoding gives null is it treated as a choice option id or label.
						ReferenceDto<?> reference = TrackerItemFieldHandler.decodeFieldReference(fieldId, id);
						if (reference != null) {
							if (references == null) {
								references = new ArrayList<ReferenceDto<?>>();
							}
							references.add(reference);
						} else {
							TrackerChoiceOptionDto choice = null;
							try {
								// A non-numeric token throws NumberFormatException here, which is
								// ignored so the label lookup below still runs.
								choice = resolver.getFieldChoiceOption(tracker, fieldId, Integer.valueOf(id));
							} catch (NumberFormatException ex) {}
							if (choice == null) {
								//as last chance, try if we have a label
								choice = resolver.getFieldChoiceOption(tracker, fieldId, id.toLowerCase());
							}
							if (choice != null) {
								if (choices == null) {
									choices = new ArrayList<TrackerChoiceOptionDto>();
								}
								choices.add(choice);
							}
						}
					}
				}
			}
			// When only choice options were found, they are the result. The list is replaced below
			// if entity references were also resolved.
			if (choices != null) {
				result = choices;
			}
			if (references != null) {
				//now lets resolve entities
				resolver.getEntityCache().resolve(references, true);
				if (references.size() > 0) {
					// Choice options come first in the result, followed by referenced entities in
					// input order.
					List<IdentifiableDto> dtos = new ArrayList<IdentifiableDto>((choices != null ? choices.size() : 0)+references.size());
					if (choices != null) {
						dtos.addAll(choices);
					}
					for (ReferenceDto<?> reference : references) {
						if (reference instanceof AssociationVersionReferenceDto) {
							AssociationVersionReferenceDto versionReference = (AssociationVersionReferenceDto)reference;
							// Assumes the resolved dto of an association version reference is a
							// tracker item; any other type fails the cast.
							TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto((TrackerItemDto)reference.getDto());
							if (versionReference.getItemVersion() != null) {
								wrapper.getReferenceDataDto().setRevision(versionReference.getItemVersion());
							} if (versionReference.getAssociationId() != null) {
								wrapper.getReferenceDataDto().setAssocId(versionReference.getAssociationId());
							}
							dtos.add(wrapper);
						} else if (reference instanceof TrackerItemReferenceDto) {
							TrackerItemReferenceDto trackerItemReference = (TrackerItemReferenceDto)reference;
							TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto((TrackerItemDto)reference.getDto());
							if (trackerItemReference.getVersion() != null) {
								wrapper.getReferenceDataDto().setRevision(trackerItemReference.getVersion());
							}
							if (trackerItemReference.getAssociationId() != null) {
								wrapper.getReferenceDataDto().setAssocId(trackerItemReference.getAssociationId());
							}
							// Replaces the association artifact held by the wrapper with its own
							// clone, so later edits through this wrapper do not change the
							// instance it started with.
							if (wrapper.getReferenceDataDto().getAssociationArtifact() != null) {
								wrapper.getReferenceDataDto().setAssociactionArtifact(wrapper.getReferenceDataDto().getAssociationArtifact().clone());
							}
							if (wrapper.getReferenceDataDto().getAssocId() != null) {
								ArtifactDto artifact = ArtifactManager.getInstance().findById(user, wrapper.getReferenceDataDto().getAssocId());
								// Read-only artifacts are cloned so the wrapper holds an editable
								// copy.
								if (artifact instanceof ReadOnlyArtifactDto) {
									artifact = artifact.clone();
								}
								wrapper.getReferenceDataDto().setAssociactionArtifact(artifact);
							}
							wrapper.getReferenceDataDto().setPropagatingSuspects(trackerItemReference.isPropagateSuspects());
							wrapper.getReferenceDataDto().setReverse(trackerItemReference.isReverseSuspect());
							wrapper.getReferenceDataDto().setBiDirectReference(trackerItemReference.isBidirectionalSuspect());
							wrapper.getReferenceDataDto().setPropagatingDependencies(trackerItemReference.isPropagateDependencies());
							dtos.add(wrapper);
						} else if (reference.getDto() instanceof IdentifiableDto) {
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
	 * call resolveReferencesAndSpecialValues without any special value
	 */
	public static List<? extends IdentifiableDto> resolveReferencesToIdentifiables(UserDto user, Integer trackerId, Integer fieldId, String ids) {
		return resolveReferencesAndSpecialValues(user, trackerId, fieldId, ids, null, null);
	}


	/**
	 * Performs {@code resolveReferencesAndSpecialValues} without special values, on a string concatenated based on the specified
	 * input references.
	 *
	 * @param user the user for which the loading should be mediated.
	 * @param refs varargs accepting a list of reference identifiers.
	 * @return a list of dtos identified by the references.
	 */
	public static List<? extends IdentifiableDto> resolveReferencesToIdentifiables(UserDto user, Integer trackerId, Integer fieldId, String ...refs) {
		List<? extends IdentifiableDto> result = Collections.emptyList();
		if (refs != null && refs.length > 0) {
			// The varargs are joined with commas and parsed again, so each element may itself hold
			// several ids.
			result = resolveReferencesAndSpecialValues(user, trackerId, fieldId, StringUtils.join(refs, ID_SEPARATOR), null, null);
		}
		return result;
	}

	/**
	 * Generates the key in the Map of fieldReferenceData. This key should
	 * be consistent with the name of the respective form field, and with the
	 * key getter function.
	 */
	public static String buildKey(Integer tracker_id, Integer label_id) {
		// For example tracker 12, field 1000 gives "12_1000". This must match the key captured by
		// processRequest from "fieldReferenceData[12_1000]".
		return tracker_id + KEY_SEPARATOR + label_id;
	}

	/**
	 * Loads reference fields' references into the format of String Map.
	 *
	 * @param trackerItem source object
	 * @param fields list of references and other fields.
	 *     only references among them are loaded.
	 */
	public Map<String,String> _loadReferencesFromTrackerItem(Integer trackerId, TrackerItemDto trackerItem, List<TrackerLayoutLabelDto> fields, Map<Integer, String> defaultValues) {
		Map<String,String> result = new HashMap<String,String>();
		if (fields != null && fields.size() > 0) {
			for (TrackerLayoutLabelDto field : fields) {
				if (field.isMemberChoice() || field.isReferenceFieldConfigurationAllowed()) {
					String key = buildKey(trackerId, field.getId());
					// Starts from the configured default. The branches below override it with the
					// item's value or the per-field default.
					String ids = referencesDefaultValue;
					if (field.isForeignKey()) {
						//this is the case when the foreign options belongs to a foreign artifact (e.g. Reporter)
						IdentifiableDto ref = (IdentifiableDto)field.getValue(trackerItem);
						if (ref != null) {
							ids = getReferenceId(ref);
						} else if (defaultValues != null) {
							// A missing per-field default becomes null here and is turned into ""
							// by trimToEmpty below, not back into referencesDefaultValue.
							ids = StringUtils.trimToNull(defaultValues.get(field.getId()));
						}
					} else {
						Object fieldValue = field.getValue(trackerItem);
						if (fieldValue instanceof IdentifiableDto) {
							ids = getReferenceId((IdentifiableDto)fieldValue);
						} else {
							// A non-identifiable value is assumed to be a list of identifiables;
							// any other type fails when it is iterated.
							List<? extends IdentifiableDto> references = (List<? extends IdentifiableDto>)fieldValue;
							if (references == null) {
								if (defaultValues != null) {
									ids = StringUtils.trimToNull(defaultValues.get(field.getId()));
								}
							} else {
								ids = getReferenceIds(references);
							}
						}
					}
					ids = StringUtils.trimToEmpty(ids);
					result.put(key, ids);
				} else if (field.isLanguageField() || field.isCountryField()) {
					String key = buildKey(trackerId, field.getId());
					Object val = field.getValue(trackerItem);
					// Language and country values are stored as their plain string, with no
					// reference encoding.
					String ids = StringUtils.defaultIfEmpty(val != null ? val.toString() : null, referencesDefaultValue);
					result.put(key, ids);
				}
			}
		}
		return result;
	}

	/**
	 * Get the default value of the tracker field with the ID 'fieldId'.
	 */
	public String getDefaultValue(Integer fieldId, List<TrackerLayoutLabelDto> fields) {
		if (fieldId != null) {
			// Throws NullPointerException if fields is null while fieldId is not null.
			for (TrackerLayoutLabelDto field : fields) {
				if (field.getId().equals(fieldId)) {
					if (field.getDefaultValue() != null) {
						return field.getDefaultValue();
					}
					// Stops at the first matching field, even when its default is null.
					break;
				}
			}
		}
		return referencesDefaultValue;
	}

	/**
	 * Stores reference fields' references to the given tracker item.
	 *
	 * @param trackerItem target object
	 * @param fields list of references and other fields.
	 *     Only references among them are saved.
	 * @param _fieldReferenceData the references in the String Map form that should be loaded onto trackerItem.
	 */
	protected void _saveReferencesToTrackerItem(HttpServletRequest request, Integer trackerId, TrackerItemDto trackerItem, List<TrackerLayoutLabelDto> fields, Map<String,String> _fieldReferenceData) throws CodebeamerException {
		UserDto user = (UserDto) request.getUserPrincipal();
		// With nothing submitted, nothing is written, so the item's fields keep their current
		// values.
		if (fields != null && fields.size() > 0 && _fieldReferenceData != null && _fieldReferenceData.size() > 0) {
			for (TrackerLayoutLabelDto field : fields) {
				// Single-select reference fields that are not member or dynamic choices are
				// skipped here, so they are never written from form data.
				if (field.isMemberChoice() || field.isDynamicChoice() || (field.isReferenceFieldConfigurationAllowed() && Boolean.TRUE.equals(field.getMultipleSelection()))) {
					String key = buildKey(trackerId, field.getId());
					String ids = _fieldReferenceData.get(key);
					// Only fields present in the submitted map are updated. A present but empty
					// value resolves to an empty list and clears the field.
					if (ids != null) {
						List<? extends IdentifiableDto> values = resolveReferencesAndSpecialValues(user, trackerId, field.getId(), ids, null, null);
						try {
							if (field.isForeignKey()) { //single value field
								// A foreign-key field keeps only the first resolved value; any
								// extra values are dropped.
								field.setValue(trackerItem, values != null && values.size() > 0 ? values.get(0) : null);
							} else {
								field.setValue(trackerItem, values);
							}
						} catch (Throwable ex) {
							throw new CodebeamerException("Setting " + field + " value failed", ex);
						}
					}
				} else if (field.isLanguageField() || field.isCountryField()) {
					String key = buildKey(trackerId, field.getId());
					String ids = _fieldReferenceData.get(key);
					try {
						// An absent key sets null here, which clears the field, unlike reference
						// fields that are left untouched.
						field.setValue(trackerItem, (Object)ids);	// can be null
					} catch (Throwable ex) {
						throw new CodebeamerException("Setting " + field + " value failed", ex);
					}
				}
			}
		}
	}

	public Map<String,String> getFieldReferenceData() {
		if (fieldReferenceData==null) {
			fieldReferenceData = new HashMap<String,String>();
		}
		return fieldReferenceData;
	}

	/**
	 * Loads reference fields' references from a tracker item.
	 */
	public void loadReferencesFromTrackerItem(Integer trackerId, TrackerItemDto trackerItem, List<TrackerLayoutLabelDto> fields, Map<Integer, String> defaultValues) {
		fieldReferenceData = _loadReferencesFromTrackerItem(trackerId, trackerItem, fields, defaultValues);
	}

	/**
	 * Stores reference fields' references to a tracker item.
	 */
	public void saveReferencesToTrackerItem(HttpServletRequest request, Integer trackerId, TrackerItemDto trackerItem, List<TrackerLayoutLabelDto> fields) throws CodebeamerException {
		_saveReferencesToTrackerItem(request, trackerId, trackerItem, fields, fieldReferenceData);
	}

	public String toString() {
		return "ReferenceHandlerSupport[fieldReferenceData=" + fieldReferenceData + "]";
	}

	public void processRequest(HttpServletRequest request) {
		Map params = request.getParameterMap();
		for (Iterator<Map.Entry> iParams = params.entrySet().iterator(); iParams.hasNext(); ) {
			Map.Entry paramEntry = iParams.next();
			String parameter = (String) paramEntry.getKey();
			Matcher matcher = fieldReferenceDataPattern.matcher(parameter);
			// The whole parameter name must match, and the bracket content becomes the key, for
			// example "fieldReferenceData[12_1000]" gives "12_1000".
			if (matcher.matches()) {
				String key = matcher.group(1);
				logger.debug("Match found:" + parameter + ", key for label:" + key);
				String[] values = (String[])paramEntry.getValue();
				if (values!=null && values.length>=1) {
					// Only the first value of a repeated parameter is kept.
					String value = values[0];
					logger.debug("Storing " + key + "=" + value);
					getFieldReferenceData().put(key, value);
				}
			}
		}
	}

	/**
	 * Returns the form field name for a given TrackerLayoutLabelDto identified field of a given tracker.
	 */
	public String getPropertyName(Integer tracker_id, TrackerLayoutLabelDto label) {
		return "fieldReferenceData[" + buildKey(tracker_id, label.getId()) + "]";
	}

	/**
	 * Sets the current value of a field label of a tracker.
	 */
	public void setCurrentValue(Integer tracker_id, Integer label_id, String value) {
		String key = buildKey(tracker_id, label_id);
		getFieldReferenceData().put(key, value);
	}

	/**
	 * Gets the current value of a field label of a tracker. If the value does not exist,
	 * the references default value is returned.
	 */
	public String getCurrentValue(Integer tracker_id, Integer label_id) {
		String value = null;
		if (fieldReferenceData != null && fieldReferenceData.size() > 0) {
			String key = buildKey(tracker_id, label_id);
			value = fieldReferenceData.get(key);
		}
		return value != null ? value : referencesDefaultValue;
	}

	public String getReferencesDefaultValue() {
		return referencesDefaultValue;
	}

	public void setReferencesDefaultValue(String referencesDefaultValue) {
		this.referencesDefaultValue = referencesDefaultValue;
	}


	/**
	 * Returns a {@link ReferenceHandlerSupport.SpecialValueResolver} that resolves the special values defined by the <i>labelMap</i>
	 * and the <i>specialValueResolver</i>. if not null.
	 */
	public static SpecialValueResolver createSpecialValueResolver(Map<String, String> labelMap, String specialValueResolver) {
		SpecialValueResolver resolver = createSpecialValueResolver(specialValueResolver);
		if (labelMap != null && labelMap.size() > 0) {
			// A labelMap is applied only when no class was given or the class is a
			// LabelMapSpecialValueResolver; otherwise the map is ignored.
			if (resolver == null) {
				resolver = new LabelMapSpecialValueResolver(labelMap);
			} else if (resolver instanceof LabelMapSpecialValueResolver) {
				((LabelMapSpecialValueResolver)resolver).putAll(labelMap);
			}
		}
		return resolver;
	}

	/**
	 * Returns a {@link ReferenceHandlerSupport.SpecialValueResolver} instance by initializing the class named with <i>specialValueResolver</i>.
	 */
	public static SpecialValueResolver createSpecialValueResolver(String specialValueResolver) {
		// Instantiates the named class by reflection. Any failure, including a class that does not
		// implement the interface, becomes a runtime exception.
		if (!StringUtils.isEmpty(specialValueResolver)) {
			try {
				Class<?> clazz = Class.forName(specialValueResolver);
				return (SpecialValueResolver)clazz.newInstance();
			} catch (Exception ex) {
				throw new CodebeamerRuntimeException("Class of '"+specialValueResolver+"' can not be instantiated!", ex);
			}
		}
		return null;
	}

	/**
	 * joins 2 comma separated id lists to 1 comma separated list.
	 */
	public static String joinIds(String ids1, String ids2) {
		ids1 = StringUtils.trimToEmpty(ids1);
		ids2 = StringUtils.trimToEmpty(ids2);
		// The LinkedHashSet keeps first-seen order and drops duplicates. For example "1,2" and
		// "2,3" give "1,2,3".
		Set<String> joined = new LinkedHashSet<String>(Arrays.asList(ids1.split("\\"+ID_SEPARATOR)));
		String[] ids2Arr = ids2.split("\\"+ID_SEPARATOR);
		for (int i=0; i<ids2Arr.length; i++) {
			String id2 = ids2Arr[i];
			if (!joined.contains(id2)) {
				joined.add(id2);
			}
		}
		// Removes the empty entry that splitting a blank list produces, so joining "" and "" gives
		// "". Ids are not trimmed, so "1, 2" keeps " 2".
		joined.remove("");
		return StringUtils.join(joined.iterator(), ID_SEPARATOR);
	}

	public static interface SpecialValueResolver {
		/**
		 * returns if this is a special id
		 */
		public boolean isSpecialReferenceId(String id);
		/**
		 * returns the html representation of the id if it is a special id
		 */
		public String renderAsHTML(String id);
	}
}
