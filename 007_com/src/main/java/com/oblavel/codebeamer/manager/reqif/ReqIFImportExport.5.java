package com.oblavel.codebeamer.manager.reqif;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.lang3.StringUtils;

public class ReqIFImportExport extends ImporterSupport {

	private XMLStreamReader source;
	private XMLStreamWriter target;
	private ReqIFImportTarget reImport;

	/**
	 * Mapping of specification attributes.
	 * @param tracker Imported represenatation of the parent specification type.
	 * @param dataTypes Imported data types.
	 * @return Imported representation of the specification attributes.
	 * @throws XMLStreamException If failed to read or map the XML.
	 */
	protected Map<String, TrackerLayoutLabelDto> readSpecAttributes(final TrackerDto tracker, final Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "SPEC-ATTRIBUTES");
		final Map<String, TrackerLayoutLabelDto> fields = new LinkedHashMap<String, TrackerLayoutLabelDto>();
		// nextTag skips whitespace and comments, so each pass of the loop starts on a child start
		// tag until the closing SPEC-ATTRIBUTES tag is reached.
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tagName = source.getLocalName();
			if(StringUtils.startsWith(tagName, "ATTRIBUTE-DEFINITION-")) {
				// Map the specification attribute we find.
				tagName = tagName.substring(21);
				final TrackerLayoutLabelDto field = readSpecAttribute(tracker, tagName, dataTypes);
				if(field != null) {
					// The map is keyed by the REQ IF id and keeps document order; a later
					// definition with the same id replaces the earlier value but keeps the earlier
					// position.
					fields.put(ImportConfiguration.getReqIFId(field), field);
				}
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "SPEC-ATTRIBUTES");
		return fields;
	}

	/**
	 * Write a list of specification attribute definitions.
	 * @param attributes List of specification attributes to write.
	 * @throws XMLStreamException If failed to write the XML.
	 */
	protected void writeSpecAttributes(final Collection<? extends AttributeExportConfiguration> attributes) throws XMLStreamException {
		// A null or empty collection writes no SPEC-ATTRIBUTES element at all; entries that are
		// null or not used are skipped.
		if(attributes != null && attributes.size() > 0) {
			target.writeStartElement("SPEC-ATTRIBUTES");
			for(final AttributeExportConfiguration attribute: attributes) {
				if(attribute != null && attribute.isUsed()) {
					writeSpecAttribute(attribute);
				}
			}
			target.writeEndElement();
		}
	}

	/**
	 * Map a single specification attribute.
	 * @param tracker Imported representation of the parent specification type.
	 * @param attrType Attribute type.
	 * @param dataTypes Imported data types.
	 * @return Imported representation of the specification attribute.
	 * @throws XMLStreamException If failed to map the specification attribute.
	 */
	protected TrackerLayoutLabelDto readSpecAttribute(final TrackerDto tracker, final String attrType, final Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes) throws XMLStreamException {
		final String tagName = "ATTRIBUTE-DEFINITION-" + attrType;
		source.require(XMLStreamConstants.START_ELEMENT, null, tagName);
		TrackerLayoutLabelDto type = null;
		Object dflt = null;
		TrackerLayoutLabelDto field = setAttributes(new TrackerLayoutLabelDto());
		field.setTracker(tracker);
		// Boolean.valueOf yields false when IS-EDITABLE is missing or is anything other than
		// "true", ignoring case.
		field.setBoolean("edit", Boolean.valueOf(source.getAttributeValue(null, "IS-EDITABLE")));
		if("ENUMERATION".equals(attrType)) {
			// MULTI-VALUED is read only for enumerations; for other types the multiple selection
			// flag stays unset.
			field.setMultipleSelection(Boolean.valueOf(source.getAttributeValue(null, "MULTI-VALUED")));
		}
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String subTag = source.getLocalName();
			// Specification attribute data type.
			if("TYPE".equals(subTag)) {
				// Map the data type of the specification attribute.
				type = readTypeRef(attrType, dataTypes);
			// Specification attribute default value.
			} else if("DEFAULT-VALUE".equals(subTag)) {
				// When DEFAULT-VALUE appears more than once, the last one read wins.
				dflt = readDefaultValue(attrType, null);
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, tagName);
		if(type != null) {
			final Map<String, Object> origin = ImportConfiguration.getReqIFData(field);
			final Map<String, Object> reqIFType = ImportConfiguration.getReqIFData(type);
			if(reqIFType != null) {
				origin.put("type", reqIFType);
			}
			if(Boolean.TRUE.equals(field.getMultipleSelection())) {
				origin.put("multi", Boolean.TRUE);
			}
			if(dflt != null) {
				origin.put("default", dflt);
			}
			// Detatch the options relation from the data type.
			if(reImport == null) {
				// On a first import every field gets its own cloned options, so binding ids or
				// offsets to one field does not change the options shared by the data type or by
				// other fields of that type.
				final Map<String, TrackerChoiceOptionDto> options = (Map<String, TrackerChoiceOptionDto>)type.getAttribute("options");
				if(options != null && options.size() > 0) {
					final Map<String, TrackerChoiceOptionDto> copy = new LinkedHashMap<String, TrackerChoiceOptionDto>(options.size());
					for(final Map.Entry<String, TrackerChoiceOptionDto> option: options.entrySet()) {
						copy.put(option.getKey(), option.getValue().clone());
					}
					field.setAttribute("options", copy);
				}
			}
			// Create the linked field with the data type reference.
			field = new TrackerLayoutLabelDto(new LinkedLayoutLabelDto(field, type));
		}
		return field;
	}

	/**
	 * Write a specification attribute definition.
	 * @param attribute Attribute to define.
	 * @throws XMLStreamException If failed to write the XML.
	 */
	protected void writeSpecAttribute(final AttributeExportConfiguration attribute) throws XMLStreamException {
		// The REQ IF attributes must be written right after the start element and before any child
		// element, so writeReqIFData and IS-EDITABLE come before TYPE and DEFAULT-VALUE.
		target.writeStartElement("ATTRIBUTE-DEFINITION-" + attribute.getReqIFTypeClass());
		writeReqIFData(attribute);
		// Editable and multiple are written as "true" only when explicitly TRUE; null is written
		// as "false".
		target.writeAttribute("IS-EDITABLE", Boolean.toString(Boolean.TRUE.equals(attribute.getEditable())));
		// Only enumerations carry the multi-valued flag.
		if("ENUMERATION".equals(attribute.getReqIFTypeClass())) {
			target.writeAttribute("MULTI-VALUED", Boolean.toString(Boolean.TRUE.equals(attribute.getMultiple())));
		}
		final DataTypeExportConfiguration dataType = attribute.getDataType();
		writeTypeRef(dataType);
		writeDefaultValue(attribute);
		target.writeEndElement();
	}

	/**
	 * Clone the specification object type.
	 * The clone refers the clones of the layout labels.
	 */
	protected TrackerLayoutDto cloneSpecObjectType(final TrackerLayoutDto specObjType) {
		final TrackerLayoutDto clone = specObjType.clone();
		final List<TrackerLayoutLabelDto> fields = clone.getFields();
		final Map<String, TrackerLayoutLabelDto> attribs = new LinkedHashMap<String, TrackerLayoutLabelDto>(fields.size());
		for(final TrackerLayoutLabelDto field: fields) {
			attribs.put(ImportConfiguration.getReqIFId(field), field);
			// Clone the options, too.
			final Map<String, TrackerChoiceOptionDto> options = (Map<String, TrackerChoiceOptionDto>)field.getAttribute("options");
			if(options != null && options.size() > 0) {
				// The map copy is needed because cloning the layout does not give each field its
				// own options map; the values are then cloned inside the copy so the original data
				// type keeps its own option instances.
				final Map<String, TrackerChoiceOptionDto> copy = new LinkedHashMap<String, TrackerChoiceOptionDto>(options);
				for(final Map.Entry<String, TrackerChoiceOptionDto> option: copy.entrySet()) {
					option.setValue(option.getValue().clone());
				}
				// Change the options of the clone, not the original data type.
				field.setAttribute("options", copy);
			}
		}
		// The REQ IF id to field map is stored on the cloned tracker; countAttrValue looks
		// attributes up through this "attributes" entry.
		clone.getTracker().setAttribute("attributes", attribs);
		return clone;
	}

	/**
	 * Find the spec object type variant for a binding.
	 * @param specObjType Specification object type to search for.
	 * @param variant Name of the desired variant.
	 * @return The tracker of the variant matching the name, if any,
	 *         otherwise the <code>specObjType</code> parameter.
	 */
	protected TrackerDto getTypeVariant(final TrackerDto specObjType, final String variant) {
		TrackerDto result = specObjType;
		// A null type or null variant name returns the given type as it is, and so does an unknown
		// variant or one without a tracker.
		if(specObjType != null && variant != null) {
			// Select the type matching to the name.
			final Map<String, TrackerLayoutDto> variants = (Map<String, TrackerLayoutDto>)specObjType.getAttribute("subObjects");
			if(variants != null) {
				final TrackerLayoutDto subType = variants.get(variant);
				if(subType != null && subType.getTracker() != null) {
					result = subType.getTracker();
				}
			}
		}
		return result;
	}

	/**
	 * Bind specification object types to the target environment.
	 * @param specObjTypes Imported representations of spec object types.
	 * @param project Local target project.
	 * @param config Matched target mappings.
	 * @return Imported representations of spec object types with imported tracker reference.
	 */
	protected Map<String, TrackerLayoutDto> bindSpecObjectTypes(final Map<String, TrackerLayoutDto> specObjTypes, final ProjectConfiguration project, final ProjectImportConfiguration config) throws XMLStreamException {
		if(specObjTypes != null && specObjTypes.size() > 0) {
			final Collection<? extends SpecificationImportConfiguration> specifications = config.getSpecifications();
			// Bind each spec object type.
			for(final TrackerLayoutDto specObjType: specObjTypes.values()) {
				// Collect name mapping requests from the specifications.
				// Shared spec object types must be cloned in order not to override by mistake.
				Map<String, ItemsImportConfiguration> variants = Collections.emptyMap();
				if(specifications != null && specifications.size() > 0) {
					variants = new HashMap<String, ItemsImportConfiguration>(specifications.size());
					for(final SpecificationImportConfiguration specification: specifications) {
						final ItemsImportConfiguration variant = specification.getItem(specObjType.getTracker().getName());
						if(variant != null) {
							variants.put(specification.getName(), variant);
						}
					}
				}
				if(variants.size() > 0) {
					final Map<String, TrackerLayoutDto> subTypes = new HashMap<String, TrackerLayoutDto>(variants.size());
					// Create a variant holder ...
					specObjType.getTracker().setAttribute("subObjects", subTypes);
					// With two or more variants the shared type stays unbound as the base, and
					// each variant binds its own clone so that target ids written into fields and
					// options do not overwrite one another.
					if(variants.size() > 1) {
						// Create a base type, as we have variant target mappings.
						ItemsImportConfiguration baseType = 
							bindSpecObjectType(specObjType, project, describe(specObjType, new ItemsImportConfiguration(specObjType.getTracker())), null);
						// Mark it as the base type.
						baseType.clearAttribute("subObjects");
						baseType.setAttribute("baseType", Boolean.TRUE);
						config.addItem(baseType);
						// Create a bound clone for each variant.
						for(final Map.Entry<String, ItemsImportConfiguration> variant: variants.entrySet()) {
							final TrackerLayoutDto subType = cloneSpecObjectType(specObjType);
							bindSpecObjectType(subType, project, variant.getValue(), baseType);
							// Add the variant to the bindings.
							subTypes.put(variant.getKey(), subType);
						}
					} else {
						// Reuse the imported model instance, as we have no multiply variant target mappings.
						for(final Map.Entry<String, ItemsImportConfiguration> variant: variants.entrySet()) {
							// With exactly one variant, the single entry binds the imported
							// instance itself and records it under that specification's name.
							bindSpecObjectType(specObjType, project, variant.getValue(), null);
							// Add the variant to the bindings.
							subTypes.put(variant.getKey(), specObjType);
						}
					}
				} else {
					// With no variants the project level item mapping is used; if it is null,
					// bindSpecObjectType leaves the type unbound.
					bindSpecObjectType(specObjType, project, config.getItem(specObjType.getTracker().getName()), null);
				}
			}
		}
		return specObjTypes;
	}

	/**
	 * Bind an item mapping to the target environment.
	 * @param specObjType Imported representation of the spec object type.
	 * @param project Local target project.
	 * @param items Matched target.
	 * @param base Common base mapping, if the <code>items</code> is bound to a cloned type.
	 * @return The <code>items</code> parameter.
	 */
	protected ItemsImportConfiguration bindSpecObjectType(final TrackerLayoutDto specObjType, final ProjectConfiguration project, final ItemsImportConfiguration items, final ItemsImportConfiguration base) throws XMLStreamException {
		if(items != null) {
			TrackerConfigurationDto trackerConfig = null;
			final TrackerDto input = specObjType.getTracker();
			// Only the base, or a type without variants, receives the REQ IF data; variant
			// mappings drop theirs, and their fields reach the shared data through base.
			if(base == null) {
				ImportConfiguration.copyRefIFData(input, items);
			} else {
				// Detach the shared mapping from the cloned configuration.
				items.clearAttribute("reqIF");
			}
			final TrackerDto tracker = items.getTarget();
			if(tracker != null) {
				// A target tracker without an id gets a pseudo artifact id, so that later
				// references to it can be resolved before it is stored.
				if(tracker.getId() == null) {
					tracker.setId(pseudoArtifactId());
				}
				// When the project has no configuration for that tracker name, trackerConfig stays
				// null, and defaults and min/max values are not changed.
				input.setAttribute("target", trackerConfig = project.getTracker(tracker.getName()));
				input.setAttribute("mapping", items);
			}
			bindSpecAttributes(trackerConfig, specObjType.getFields(), items, base);
		}
		return items;
	}

	/**
	 * Bind the spec attributes mapped to the spec object type.
	 * @param tracker Target tracker configuration, if any.
	 * @param fields Imported representation of the fields.
	 * @param typeImport Configured mapping of the spec object type.
	 * @param base Common base mapping, if the <code>typeImport</code> is bound to a cloned type.
	 */
	protected void bindSpecAttributes(final TrackerConfigurationDto tracker, final List<TrackerLayoutLabelDto> fields, final SpecTypeImportConfiguration<?> typeImport, final SpecTypeImportConfiguration<?> base) throws XMLStreamException {
		if(fields != null && fields.size() > 0) {
			for(final TrackerLayoutLabelDto field: fields) {
				final AttributeImportConfiguration attrib = typeImport.getField(field.getName());
				if(attrib != null) {
					AttributeImportConfiguration baseAttr = null;
					// Copy the required properties from the REQ IF representation
					// of the spec attribute to its bound target field.
					if(base == null) {
						ImportConfiguration.copyRefIFData(field, attrib);
					} else {
						// Detach the shared mapping from the cloned configuration.
						baseAttr = base.getField(field.getName());
						attrib.clearAttribute("reqIF");
					}
					// Bind the attribute enumeration options.
					final Map<String, TrackerChoiceOptionDto> options = 
						(Map<String, TrackerChoiceOptionDto>)field.getAttribute("options");
					if(options != null && options.size() > 0) {
						bindSpecOptions(options.values(), attrib, baseAttr);
					}
					final TrackerLayoutLabelDto targetField = attrib.getTarget();
					// Only targets with a positive id are bound; fields that map to new or unsaved
					// targets keep their imported id.
					if(targetField != null && targetField.getId() != null && targetField.getId().intValue() > 0) {
						// Bind the imported spec field to the target field.
						field.setId(targetField.getId());
						field.setInteger("targetType", targetField.getInputType());
						// And bind to the target in the field mapping.
						if(baseAttr != null) {
							baseAttr.setTarget(targetField);
						}
						// If we have a target tracker configuration ...
						if(tracker != null) {
							final NamedDto initialStatus = tracker.getNewItemTemplate() != null ? tracker.getNewItemTemplate().getStatus() : null;
							final Integer dfltStatusId = initialStatus != null ? initialStatus.getId() : null;
							// The imported default is applied only when the target has no default
							// for the initial status of its new item template, so defaults already
							// configured are never overwritten.
							if(StringUtils.isBlank(tracker.getFieldDefaultValue(targetField, dfltStatusId))) {
								// Apply the specification attribute default value.
								final Map<String, Object> reqIFData = ImportConfiguration.getReqIFData(baseAttr != null ? baseAttr : attrib);
								Object dfltValue = reqIFData != null ? reqIFData.get("default") : null;
								// Collections and DTO references are stored as reference ids; all
								// other values are stored in encoded string form.
								if((dfltValue = decodeFieldValue(null, field, dfltValue, false)) != null) {
									if(dfltValue instanceof Collection) {
										tracker.setFieldDefaultValue(targetField, dfltStatusId, ReferenceHandlerSupport.getReferenceIds((Collection)dfltValue));
									} else if(dfltValue instanceof IdentifiableDto) {
										tracker.setFieldDefaultValue(targetField, dfltStatusId, ReferenceHandlerSupport.getReferenceId((IdentifiableDto)dfltValue));
									} else {
										tracker.setFieldDefaultValue(targetField, dfltStatusId, TrackerLayoutLabelDto.encodeString(dfltValue));
									}
								}
							}
							// And adapt the min/max value.
							if(StringUtils.isNotBlank(field.getMinValue())) {
								if(StringUtils.isBlank(targetField.getMinValue())) {
									targetField.setMinValue(field.getMinValue());
								} else {
									// Values that cannot be decoded or compared leave the target
									// bound as it is; every exception is ignored.
									try {
										final Comparable fieldMin = TrackerLayoutLabelDto.decodeString(null, field.getMinValue(), 2);
										final Comparable targetMin = TrackerLayoutLabelDto.decodeString(null, targetField.getMinValue(), 2);
										if(fieldMin.compareTo(targetMin) < 0) {
											targetField.setMinValue(field.getMinValue());
										}
									} catch(final Exception e) {
									}
								}
							}
							if(StringUtils.isNotBlank(field.getMaxValue())) {
								if(StringUtils.isBlank(targetField.getMaxValue())) {
									targetField.setMaxValue(field.getMaxValue());
								} else {
									try {
										final Comparable fieldMax = TrackerLayoutLabelDto.decodeString(null, field.getMaxValue(), 2);
										final Comparable targetMax = TrackerLayoutLabelDto.decodeString(null, targetField.getMaxValue(), 2);
										if(fieldMax.compareTo(targetMax) > 0) {
											targetField.setMaxValue(field.getMaxValue());
										}
									} catch(final Exception e) {
									}
								}
							}
							// Enforce multiple selection, to ensure that all mapped values are supported.
							if(Boolean.TRUE.equals(field.getMultipleSelection())) {
								targetField.setMultipleSelection(Boolean.TRUE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Bind the attribute options.
	 * @param options Options imported.
	 * @param attrib The matched target field of the options, if any.
	 * @param base Common base mapping, if the <code>attrib</code> is bound to a cloned type.
	 */
	protected static void bindSpecOptions(final Collection<TrackerChoiceOptionDto> options, final AttributeImportConfiguration attrib, final AttributeImportConfiguration base) {
		if(options != null && options.size() > 0) {
			for(final TrackerChoiceOptionDto option: options) {
				final ImportConfiguration<TrackerChoiceOptionDto> config = attrib.getOption(option.getName());
				if(config != null) {
					ImportConfiguration<TrackerChoiceOptionDto> baseOption = null;
					// Copy the required properties from the REQ IF representation.
					if(base == null) {
						ImportConfiguration.copyRefIFData(option, config);
					} else {
						// Detach the shared mapping from the cloned configuration.
						baseOption = base.getOption(option.getName());
						config.clearAttribute("reqIF");
					}
					final TrackerChoiceOptionDto target = config.getTarget();
					// The option takes over the target's id, offset, label id and flags, so
					// imported values map to the existing target choice.
					if(target != null && target.getId() != null) {
						// Set target field option id to the field mapping.
						option.setId(target.getId());
						option.setOffset(target.getOffset());
						option.setLabelId(target.getLabelId());
						option.setFlags(target.getFlags());
						// And bind to the target in the field mapping.
						if(baseOption != null) {
							baseOption.setTarget(target);
						}
					}
				}
			}
		}
	}

	/**
	 * Map the relations to the target.
	 * @param relationTypes Imported relation types.
	 * @param project Local target project.
	 * @param config Matched target mappings.
	 * @return Imported relation types.
	 * @throws XMLStreamException If failed to read or map the XML.
	 */
	protected Map<String, TrackerLayoutDto> bindSpecRelationTypes(final Map<String, TrackerLayoutDto> relationTypes, final ProjectConfiguration project, final ProjectImportConfiguration config) throws XMLStreamException {
		if(relationTypes != null && relationTypes.size() > 0) {
			// Bind each spec relation type.
			for(final TrackerLayoutDto relationType: relationTypes.values()) {
				final TrackerDto relation = relationType.getTracker();
				final RelationImportConfiguration mapping = config.getRelation(relation.getName());
				if(mapping != null) {
					// Copy the required properties from the REQ IF representation
					// of the relation model to its mapping representation.
					ImportConfiguration.copyRefIFData(relation, mapping);
					relation.setAttribute("mapping", mapping);
					// Relations have no target tracker configuration, so their attributes are
					// bound without changing defaults or ranges.
					bindSpecAttributes(null, relationType.getFields(), mapping, null);
				}
			}
		}
		return relationTypes;
	}

	/** Map a TYPE element. */
	protected TrackerLayoutLabelDto readTypeRef(final String attrType, final Map<String, Map<String, TrackerLayoutLabelDto>> dataTypes) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "TYPE");
		final String typeRef = "DATATYPE-DEFINITION-" + attrType + "-REF";
		TrackerLayoutLabelDto type = null;
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();
			// Data type reference.
			if(typeRef.equals(tagName)) {
				final String typeName = source.getElementText();
				final Map<String, TrackerLayoutLabelDto> types = dataTypes.get(attrType);
				// An unknown data type class or reference id gives null, and the attribute then
				// stays unlinked.
				type = types != null ? types.get(typeName) : null;
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "TYPE");
		return type;
	}

	/** Write a TYPE element. */
	protected void writeTypeRef(final DataTypeExportConfiguration dataType) throws XMLStreamException {
		target.writeStartElement("TYPE");
		// For example, class "STRING" is written as DATATYPE-DEFINITION-STRING-REF, which holds
		// the data type's REQ IF id.
		target.writeStartElement("DATATYPE-DEFINITION-" + dataType.getReqIFTypeClass() + "-REF");
		target.writeCharacters(dataType.getReqIFId());
		target.writeEndElement();
		target.writeEndElement();
	}

	/** Map a DEFINITION element. */
	protected String readAttrRef(final String attrType) throws XMLStreamException {
		source.require(XMLStreamConstants.START_ELEMENT, null, "DEFINITION");
		String attrTypeId = null;
		final String attrRef = "ATTRIBUTE-DEFINITION-" + attrType + "-REF";
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();
			// Attribute definition reference.
			if(attrRef.equals(tagName)) {
				// When there is more than one reference, the last one wins.
				attrTypeId = source.getElementText();
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, "DEFINITION");
		return attrTypeId;
	}

	/** Write a DEFINITION element. */
	protected void writeAttrRef(final AttributeExportConfiguration attribute) throws XMLStreamException {
		target.writeStartElement("DEFINITION");
		target.writeStartElement("ATTRIBUTE-DEFINITION-" + attribute.getReqIFTypeClass() + "-REF");
		target.writeCharacters(attribute.getReqIFId());
		target.writeEndElement();
		target.writeEndElement();
	}

	/**
	 * Read an attribute value in order to count the field statistics.
	 * @param type Imported object type.
	 * @param attrType Imported field type.
	 * @param attrTypeId Imported field id.
	 * @return The field value read.
	 * @throws XMLStreamException If failed to read.
	 */
	protected AttrValue countAttrValue(final TrackerLayoutDto type, final String attrType, String attrTypeId) throws XMLStreamException {
		final String valueTag = "ATTRIBUTE-VALUE-" + attrType;
		source.require(XMLStreamConstants.START_ELEMENT, null, valueTag);
		// A simple value comes from the THE-VALUE attribute; an enumeration or XHTML child
		// replaces it.
		Object value = source.getAttributeValue(null, "THE-VALUE");
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();
			if("DEFINITION".equals(tagName)) {
				// Definition reference.
				attrTypeId = readAttrRef(attrType);
			// Enumeration values.
			} else if("ENUMERATION".equals(attrType) && "VALUES".equals(tagName)) {
				final List<String> enumVal = new ArrayList<String>();
				while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
					final String tag = source.getLocalName();
					if("ENUM-VALUE-REF".equals(tag)) {
						enumVal.add(source.getElementText());
					} else {
						skipElement();
					}
				}
				source.require(XMLStreamConstants.END_ELEMENT, null, "VALUES");
				value = enumVal;
			// XHTML specification attribute.
			} else if("XHTML".equals(attrType) && "THE-VALUE".equals(tagName)) {
				// XHTML content is parsed only until an attribute has collected ten distinct
				// values; after that it is skipped and an empty string is counted, so large
				// documents are read faster.
				if(type != null && type.getTracker() != null && attrTypeId != null) {
					// This expects the "attributes" map that cloneSpecObjectType stores; if that
					// map is missing, get is called on null.
					final Map<String, TrackerLayoutLabelDto> attribs = (Map<String, TrackerLayoutLabelDto>) type.getTracker().getAttribute("attributes");
					final TrackerLayoutLabelDto attrib = attribs.get(attrTypeId);
					if(attrib != null) {
						final Set<Object> first10Values = (Set<Object>)attrib.getAttribute("values");
						// Skip the HTML content, if there are enough values.
						if(first10Values != null && first10Values.size() >= 10) {
							skipElement();
							value = "";
							continue;
						}
					}
				}
				value = readXHTML(null);
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, valueTag);
		// Returns null only when there is neither a THE-VALUE attribute nor a value child; an
		// empty VALUES list still gives a value.
		return value != null ? new AttrValue(attrTypeId, value, null) : null;
	}

	/**
	 * Map a single SpecType attribute value of a SpecObject.
	 * @param attrType Mapped type of the data type.
	 * @param attrTypeId The id of the attribute mapped.
	 * @return REQIF field value.
	 * @throws XMLStreamException Mapping error.
	 */
	protected AttrValue readAttrValue(final String attrType, String attrTypeId) throws XMLStreamException {
		final String valueTag = "ATTRIBUTE-VALUE-" + attrType;
		source.require(XMLStreamConstants.START_ELEMENT, null, valueTag);
		Object value = source.getAttributeValue(null, "THE-VALUE");
		Map<String, ArtifactDto> objects = null;
		while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
			final String tagName = source.getLocalName();
			if("DEFINITION".equals(tagName)) {
				// Definition reference.
				attrTypeId = readAttrRef(attrType);
			// Enumeration values.
			} else if("ENUMERATION".equals(attrType) && "VALUES".equals(tagName)) {
				final List<String> enumVal = new ArrayList<String>();
				while(source.nextTag() != XMLStreamConstants.END_ELEMENT) {
					final String tag = source.getLocalName();
					if("ENUM-VALUE-REF".equals(tag)) {
						enumVal.add(source.getElementText());
					} else {
						skipElement();
					}
				}
				source.require(XMLStreamConstants.END_ELEMENT, null, "VALUES");
				value = enumVal;
			// XHTML specification attribute.
			} else if("XHTML".equals(attrType) && "THE-VALUE".equals(tagName)) {
				// The linked objects map is created only for XHTML values; for other types objects
				// stays null.
				value = readXHTML(objects = new LinkedHashMap<String, ArtifactDto>(4));
			// Unknown element ...
			} else {
				skipElement();
			}
		}
		source.require(XMLStreamConstants.END_ELEMENT, null, valueTag);
		return value != null ? new AttrValue(attrTypeId, value, objects) : null;
	}

	/**
	 * Structure holding an attribute value without attaching it to an item.
	 */
	public static class AttrValue {

		/** Id of the attribute. */
		String attrTypeId;
		/** Value of the attribute read. */
		Object value;
		/** Linked objects found in the value. */
		Map<String, ArtifactDto> objects;

		/** Make a holder. */
		public AttrValue(final String attrTypeId, final Object value, final Map<String, ArtifactDto> objects) {
			this.attrTypeId = attrTypeId;
			this.value = value;
			this.objects = objects;
		}
	}
}
