package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.MessageSource;

/**
 * Base class for tracker sync configuration for importing / exporting.
 *
 */
public abstract class TrackerSyncConfigurationDto<F extends TrackerLayoutLabelDto, C> extends TrackerImportConfigurationDto {

	public static final String ATTRIBUTES_VIEW = "AttributeToImport";

	public static final String ATTRIBUTES = "attributes";

	public static final String ID = "id";

	public static final String TYPE = "type";

	public static final String KEY = "key";

	public static final String NAME = "name";

	public static final String LABEL = "label";

	public static final String TITLE = "title";

	public static final String DESCRIPTION = "description";

	public static final String MEMBER_TYPE = "memberType";

	public static final String REF_TYPE = "refType";

	public static final String REF_QUALIFIER = "refQuali";

	public static final String REQUIRED = "required";

	public static final String MULTIPLE = "multiple";

	public static final String MIN_VALUE = "min";

	public static final String MAX_VALUE = "max";

	public static final String DEFAULT_VALUE = "default";

	public static final String VALUE = "value";

	public static final String FORMAT = "format";

	public static final String WIDTH = "width";

	public static final String HEIGHT = "height";

	public static final String HIDDEN = "hidden";

	public static final String LISTABLE = "listable";

	public static final String ACCESS = "access";

	public static final String EDITABLE = "editable";

	public static final String DEPENDS = "depends";

	public static final String NESTED = "nested";

	public static final String OPTIONS_VIEW = "OptionToImport";

	public static final String OPTIONS = "options";

	public static final String FLAGS = "flags";

	public static final String STYLE = "style";

	public static final String PROJECT = "project";

	public static final String TARGET = "target";

	public static final String PATH = "path";

	public static final String OF = "of";

	public static final String SYNC = "sync";

	public static final String USER = "user";

	public static final String DATE = "date";

	public static final String DIRECTION = "direction";

	public static final String NEWER_THAN = "newerThan";

	public static final String HEADER = "header";

	public static final String ORIGINAL_TYPE = "origType";

	/** Properties of the attribute view */
	public static final Set<String> FIELD_PROPS = Collections.unmodifiableSet(ResponseViewHandler.getViewProperties(ATTRIBUTES_VIEW));

	public static final Set<String> OPTION_PROPS = Collections.unmodifiableSet(ResponseViewHandler.getViewProperties(OPTIONS_VIEW));

	/** Integer valued attributes */
	public static final Set<String> INTEGERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(ID, TYPE, MEMBER_TYPE, REF_TYPE, WIDTH, HEIGHT, ACCESS, FLAGS, SYNC, DIRECTION)));

	/** Boolean valued attributes */
	public static final Set<String> BOOLEANS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(REQUIRED, MULTIPLE, HIDDEN, LISTABLE, EDITABLE, HEADER)));

	/** String valued attributes */
	public static final Set<String> STRINGS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(KEY, NAME, LABEL, TITLE, DESCRIPTION, FORMAT, REF_QUALIFIER, MIN_VALUE, MAX_VALUE, DEFAULT_VALUE, STYLE, PATH)));

	/** Attributes which has to be ignored during processing */
	public static final Set<String> IGNORE_ATTR = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(NESTED, OPTIONS, EDITABLE, ORIGINAL_TYPE, "mappedType")));

	/** Name of a LOV User */
	public static final Map<String, Object> NAME_OF_USER = nameOf(5, 2, null);

	/** Import direction 1 or 2 or 1 + 2 */
	private int direction = 1;

	/** Import newer than */
	private Date newerThan;

	/** Mapping of exported stereotypes */
	private Map<Integer, NamedDto> roleExport;

	/** Mapping of exported attributes */
	private Map<Integer, F> fieldExport;

	/** Mapping of exported choice options */
	private Map<Integer, Map<Integer, C>> fieldOptionExport;

	/** Mapping of exported link types */
	private Map<Integer, AssociationExportConfiguration<F>> associationExport;

	/**
	 * Create new empty instance.
	 */
	public TrackerSyncConfigurationDto() {
		super();
	}

	/**
	 * Create new instance.
	 *
	 * @param tracker
	 *            - in this tracker
	 */
	public TrackerSyncConfigurationDto(final TrackerDto tracker) {
		super(tracker);
	}

	/**
	 * Create new instance.
	 *
	 * @param layout
	 *            tracker-specific layout
	 */
	public TrackerSyncConfigurationDto(final TrackerLayoutDto layout) {
		super(layout);
	}

	/**
	 * Create new instance.
	 *
	 * @param tracker
	 *            - in this tracker
	 * @param settings
	 *            - as 'settings' object
	 * @param resolver
	 *            - tracker item field resolver
	 */
	public TrackerSyncConfigurationDto(final TrackerDto tracker, final Object settings, final TrackerItemFieldHandler resolver) {
		super(tracker, settings, resolver);

		// import direction (lower limit: not-zero, must have at least import)
		final Integer syncDirection = getAttribute(settings, DIRECTION);
		if (syncDirection != null) {
			// A settings value of 0 or below is raised to 1, so a configured direction always has
			// at least the import bit. Other bits of a positive value are kept as they are.
			this.direction = Math.max(1, syncDirection);
		}
	}

	/**
	 * Create new instance.
	 *
	 * @param tracker
	 *            - in this tracker
	 * @param settings
	 *            - as 'settings' object
	 * @param direction
	 *            - direction of sync
	 * @param newerThan
	 *            - newer than date of changed tracker items
	 * @param resolver
	 *            - tracker item field resolver
	 * @param associationTypes
	 *            - available association types
	 */
	public TrackerSyncConfigurationDto(final TrackerDto tracker, final Object settings, final int direction, final Date newerThan, final TrackerItemFieldHandler resolver,
			final Collection<? extends AssociationTypeDto> associationTypes) {
		super(tracker, settings, resolver);

		this.newerThan = newerThan;

		// direction (lower limit: not-zero, must have at least import)
		this.direction = Math.max(1, direction);

		// import direction (lower limit: not-zero, must have at least import)
		final Integer syncDirection = getAttribute(settings, DIRECTION);
		if (syncDirection != null) {
			// Both values are clamped to at least 1 and then AND-ed, so the result keeps only bits
			// present in both. Example: direction 3 with a settings sync of 1 gives 1 (import
			// only). Direction 2 with sync 1 gives 0, so neither isImport nor isExport holds.
			this.direction &= Math.max(1, syncDirection);
		}

		// ----------------------------------------------------- LINK-TYPES
		// ----------------------------------------------------------------
		// setup available association types
		setAssociationTypes(associationTypes);
	}

	@Override
	public TrackerSyncConfigurationDto clone() {
		return (TrackerSyncConfigurationDto)super.clone();
	}

	/**
	 * Get import direction.
	 *
	 * @return bit-mask of import/export flags
	 */
	public int getDirection() {
		return direction;
	}

	/**
	 * Set import direction.
	 *
	 * @param direction
	 *            - new import direction
	 */
	public void setDirection(final int direction) {
		this.direction = direction;
	}

	/**
	 * <p>
	 * Get newer than date.
	 * </p>
	 *
	 * @return a {@link java.util.Date} object.
	 */
	public Date getNewerThan() {
		return newerThan;
	}

	/**
	 * <p>
	 * Set newer than date.
	 * </p>
	 *
	 * @param date
	 *            a {@link java.util.Date} object.
	 */
	public void setNewerThan(final Date date) {
		this.newerThan = date;
	}

	/**
	 * Check if importing is enabled.
	 *
	 * @return {@code true} if importing is enabled
	 */
	public boolean isImport() {
		// Bit 1 of the direction mask means import. Any value with this bit set, such as 1 or 3,
		// reports true.
		return (direction & 1) == 1;
	}

	/**
	 * Check if exporting is enabled.
	 *
	 * @return {@code true} if exporting is enabled
	 */
	public boolean isExport() {
		// Bit 2 of the direction mask means export. For example, 2 and 3 report true, while 1
		// reports false.
		return (direction & 2) == 2;
	}

	/**
	 * <p>
	 * Check if incremental sync/import is enabled.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean isIncremental() {
		// Sync is incremental exactly when a newer-than date is set. Clearing the date with null
		// switches back to full sync.
		return this.newerThan != null;
	}

	/**
	 * Get exported stereotypes.
	 *
	 * @return exported stereotype mappings
	 */
	public Map<Integer, NamedDto> getRoleExport() {
		return roleExport;
	}

	/**
	 * Get exporting stereotype data with identity of {@code roleId}.
	 *
	 * @param roleId
	 *            - of exported stereotype
	 * @return exporting stereotype data; or {@code null} if stereotype is not exported
	 */
	public NamedDto getExportRole(final Integer roleId) {
		return roleExport != null && roleId != null ? roleExport.get(roleId) : null;
	}

	/**
	 * Set exporting stereotype data for with identity of {@code roleId}.
	 *
	 * @param roleId
	 *            - local id of stereotype
	 * @param export
	 *            - export data
	 * @return previous mapping if any
	 */
	public NamedDto setExportRole(final Integer roleId, final NamedDto export) {
		// A null roleId leaves the map untouched and returns null. A null export removes the
		// mapping instead of storing null. The map is only created on the first non-null put.
		NamedDto result = null;
		if (roleId != null) {
			if (export != null) {
				if (roleExport == null) {
					roleExport = new HashMap<Integer, NamedDto>();
				}
				result = roleExport.put(roleId, export);
			} else {
				if (roleExport != null) {
					result = roleExport.remove(roleId);
				}
			}
		}
		return result;
	}

	/**
	 * Set exported stereotypes.
	 *
	 * @param roleExport
	 *            - stereotype export mappings
	 */
	public void setRoleExport(final Map<Integer, NamedDto> roleExport) {
		this.roleExport = roleExport;
	}

	/**
	 * Get mapping of exported attributes.
	 *
	 * @return exported attribute mappings
	 */
	public Map<Integer, F> getFieldExport() {
		return fieldExport;
	}

	/**
	 * Set exported attribute mappings.
	 *
	 * @param fieldExport
	 *            - mapping of exported attributes
	 */
	public void setFieldExport(final Map<Integer, F> fieldExport) {
		this.fieldExport = fieldExport;
	}

	/**
	 * Get exporting field data with identity of {@code fieldId}.
	 *
	 * @param fieldId
	 *            - of exported attribute
	 * @return exporting field data; or {@code null} if field is not exported
	 */
	public F getExportField(final Integer fieldId) {
		return fieldExport != null && fieldId != null ? fieldExport.get(fieldId) : null;
	}

	/**
	 * Set exporting field data with identity of {@code fieldId}.
	 *
	 * @param fieldId
	 *            - field identity
	 * @param export
	 *            - new export date
	 * @return previous mapping if any
	 */
	public F setExportField(final Integer fieldId, final F export) {
		// This follows the same rule as setExportRole. A null export removes the entry, and a null
		// fieldId does nothing.
		F result = null;
		if (fieldId != null) {
			if (export != null) {
				if (fieldExport == null) {
					fieldExport = new HashMap<Integer, F>();
				}
				result = fieldExport.put(fieldId, export);
			} else {
				if (fieldExport != null) {
					result = fieldExport.remove(fieldId);
				}
			}
		}
		return result;
	}

	/**
	 * Check if field with local field identity will be exported.
	 *
	 * @param field
	 *            - field definition for export
	 * @return {@code true} if field is exported
	 */
	public boolean isExporting(final TrackerLayoutLabelDto field) {
		// A field counts as exported only if export is enabled globally and the field has an
		// export mapping. A mapping on its own is not enough.
		return field != null && isExport() && getExportField(field.getId()) != null;
	}

	/**
	 * Get mapping of exported field options and option values.
	 *
	 * @return field options mapping
	 */
	public Map<Integer, Map<Integer, C>> getFieldOptionExport() {
		return fieldOptionExport;
	}

	/**
	 * Set mapping of exported field options and option values.
	 *
	 * @param fieldOptionExport
	 *            - field options mapping
	 */
	public void setFieldOptionExport(final Map<Integer, Map<Integer, C>> fieldOptionExport) {
		this.fieldOptionExport = fieldOptionExport;
	}

	/**
	 * Get mapping of field options with identity of {@code fieldId}.
	 *
	 * @param fieldId
	 *            - of exported attribute with choice options
	 * @return exporting field option data
	 */
	public Map<Integer, C> getOptionExport(final Integer fieldId) {
		final Map<Integer, C> result = fieldOptionExport != null && fieldId != null ? fieldOptionExport.get(fieldId) : null;
		// This never returns null. A missing field gives an immutable empty map, so callers can
		// chain .get() without a check but must not write to the result.
		return result != null ? result : Collections.<Integer, C> emptyMap();
	}

	/**
	 * Set mapping of field options with identity of {@code fieldId}.
	 *
	 * @param fieldId
	 *            - of field
	 * @param optionExport
	 *            - created field options mapping
	 * @return previous mapping if any
	 */
	public Map<Integer, C> setOptionExport(final Integer fieldId, final Map<Integer, C> optionExport) {
		Map<Integer, C> result = null;
		if (fieldId != null) {
			// An empty option map is treated like null and removes the entry. Because of that,
			// getOptionExport never sees a stored empty map.
			if (optionExport != null && optionExport.size() > 0) {
				if (fieldOptionExport == null) {
					fieldOptionExport = new HashMap<Integer, Map<Integer, C>>();
				}
				result = fieldOptionExport.put(fieldId, optionExport);
			} else {
				if (fieldOptionExport != null) {
					result = fieldOptionExport.remove(fieldId);
				}
			}
		}
		return result;
	}

	/**
	 * Get exporting option data with identity of {@code fieldId} and {@code optionId}.
	 *
	 * @param fieldId
	 *            - of exported attribute with choice options
	 * @param optionId
	 *            - of exported option
	 * @return exporting field option data
	 */
	public C getExportOption(final Integer fieldId, final Integer optionId) {
		// A null fieldId falls through to the empty map from getOptionExport, so the lookup yields
		// null.
		return optionId != null ? getOptionExport(fieldId).get(optionId) : null;
	}

	/**
	 * Get mapping of link type mappings.
	 *
	 * @return association type mappings
	 */
	public Map<Integer, AssociationExportConfiguration<F>> getAssociationExport() {
		return associationExport;
	}

	/**
	 * Set mapping of link type mappings.
	 *
	 * @param associationExport
	 *            - association type mapping
	 */
	public void setAssociationExport(final Map<Integer, AssociationExportConfiguration<F>> associationExport) {
		this.associationExport = associationExport;
	}

	/**
	 * Get exporting link type data with identity of {@code assocTypeId}.
	 *
	 * @param assocTypeId
	 *            - of exported association type
	 * @return exporting link type data; {@code null} if association type is not exported
	 */
	public AssociationExportConfiguration<F> getAssocExport(final Integer assocTypeId) {
		return associationExport != null && assocTypeId != null ? associationExport.get(assocTypeId) : null;
	}

	/**
	 * Set exporting link type data with identity of {@code assocTypeId}.
	 *
	 * @param assocTypeId
	 *            - association type identity
	 * @param linkType
	 *            - export configuration of the link type
	 * @return previous association type mapping
	 */
	public AssociationExportConfiguration<F> setAssocExport(final Integer assocTypeId, final AssociationExportConfiguration<F> linkType) {
		AssociationExportConfiguration<F> result = null;
		if (assocTypeId != null) {
			if (linkType != null) {
				if (associationExport == null) {
					associationExport = new HashMap<Integer, AssociationExportConfiguration<F>>();
				}
				result = associationExport.put(assocTypeId, linkType);
			} else {
				if (associationExport != null) {
					result = associationExport.remove(assocTypeId);
				}
			}
		}
		return result;
	}

	/**
	 * Build mapping of key (unique identification) fields for synchronization.
	 *
	 * @param config
	 *            - configuration
	 * @return mapping of key (unique identification) fields for synchronization
	 */
	public static Map<Object, TrackerLayoutLabelDto> buildKeyFields(final Properties config) {
		// A LinkedHashMap keeps the key fields in their configured order. The map is wrapped
		// unmodifiable before it is returned.
		final Map<Object, TrackerLayoutLabelDto> result = new LinkedHashMap<Object, TrackerLayoutLabelDto>(4);

		// key (unique identification) fields for synchronization
		parseCustomFieldDefinitions(config, "key.fields", result);

		return Collections.unmodifiableMap(result);
	}

	/**
	 * Build mapping of dedicated target fields.
	 *
	 * @param config
	 *            - configuration
	 * @return mapping of dedicated target fields
	 */
	public static Map<Object, List<String>> buildDedicatedTargetFields(final Properties config) {
		final Map<Object, List<String>> result = new LinkedHashMap<Object, List<String>>();

		// dedicated fields
		final String dedicated = config.getProperty("dedicated.fields");
		if (StringUtils.isNotBlank(dedicated)) {
			final StringTokenizer parser = new StringTokenizer(dedicated, ",");
			while (parser.hasMoreTokens()) {
				final String field = StringUtils.trimToNull(parser.nextToken());
				if (field != null) {
					// dedicated target field identity is defined
					int fldNo = NumberUtils.toInt(config.getProperty("field." + field), -1);
					// A dedicated field may be registered under both a numeric field id and a
					// foreign-name string key. Several dedicated fields can share one key, which
					// is why each value is a list.
					if (fldNo > 0 && fldNo < 10000) {
						final Integer fieldId = fldNo;
						List<String> fields = result.get(fieldId);
						if (fields == null) {
							result.put(fieldId, fields = new ArrayList<String>(2));
						}
						fields.add(field);
					}

					// dedicated target foreign field is defined
					final String foreign = config.getProperty("foreign." + field);
					if (StringUtils.isNotBlank(foreign)) {
						List<String> fields = result.get(foreign);
						if (fields == null) {
							result.put(foreign, fields = new ArrayList<String>(2));
						}
						fields.add(field);
					}
				}
			}
		}

		return Collections.unmodifiableMap(result);
	}

	/**
	 * Build mapping of designated custom field definitions.
	 *
	 * @param config
	 *            - configuration
	 * @return mapping of designated custom field definitions
	 */
	public static Map<String, TrackerLayoutLabelDto> buildDesignatedCustomFields(final Properties config) {
		final Map<String, TrackerLayoutLabelDto> result = new LinkedHashMap<String, TrackerLayoutLabelDto>(8);

		// designated custom fields
		parseCustomFieldDefinitions(config, "designated.fields", (Map) result);

		return Collections.unmodifiableMap(result);
	}

	/**
	 * Parse custom field definitions and create field reference mapping.
	 *
	 * @param config
	 *            - configuration
	 * @param property
	 *            - property with field identities {@code foreign.<field>=<alias>}
	 * @param result
	 *            - custom field definition mapping
	 */
	public static void parseCustomFieldDefinitions(final Properties config, final String property, final Map<Object, TrackerLayoutLabelDto> result) {
		final String fields = config.getProperty(property);
		if (StringUtils.isNotBlank(fields) && result != null) {
			final StringTokenizer parser = new StringTokenizer(fields, ",");
			while (parser.hasMoreTokens()) {
				final String field = StringUtils.trimToNull(parser.nextToken());
				if (field != null) {
					final String custom = config.getProperty("foreign." + field);
					if (StringUtils.isNotBlank(custom)) {
						// find if there is any predefined proxy field available
						TrackerLayoutLabelDto customField = null;
						// A predefined proxy with the same name is reused as is. In that case the
						// title, description, hidden, listable and type properties below are not
						// applied.
						for (final TrackerLayoutLabelDto predefined : PROXIES.values()) {
							if (custom.equals(predefined.getName())) {
								customField = predefined;
								break;
							}
						}

						// no predefined attribute found, create a new one
						if (customField == null) {
							customField = new TrackerLayoutLabelDto();
							customField.setName(custom);
							customField.setTitle(StringUtils.trimToNull(config.getProperty("foreign." + field + ".title")));
							customField.setDescription(StringUtils.trimToNull(config.getProperty("foreign." + field + ".description")));
							// Boolean.parseBoolean treats a missing property as false, so hidden
							// is only set when it is explicitly "true".
							if (Boolean.parseBoolean(config.getProperty("foreign." + field + ".hidden"))) {
								customField.setHidden(Boolean.TRUE);
							}
							// Listable defaults to "true", so it is only turned off when the
							// property is explicitly set to something other than true.
							if (!Boolean.parseBoolean(config.getProperty("foreign." + field + ".listable", Boolean.TRUE.toString()))) {
								customField.setListable(Boolean.FALSE);
							}

							// These four foreign names get fixed types. Any ".type" property given
							// for them is ignored.
							if ("ForeignCreatedOn".equals(custom) || "ForeignModifiedOn".equals(custom)) {
								customField.setInputType(3);
							} else if ("ForeignCreatedBy".equals(custom) || "ForeignModifiedBy".equals(custom)) {
								customField.setAttribute(OF, NAME_OF_USER);
							} else {
								String type = StringUtils.trimToNull(config.getProperty("foreign." + field + ".type"));
								if (type != null) {
									// The type index is its position in fieldTypeName. An unknown
									// type name gives -1, and that -1 is still passed to
									// setInputType below.
									final int typeNo = ArrayUtils.indexOf(TrackerLayoutLabelDto.fieldTypeName, type);
									if (typeNo == 5) {
										// A member type missing or not parsable yields 0, and 0 is
										// not stored. In that case the flags stay unset.
										final int memberType = NumberUtils.toInt(StringUtils.trimToNull(config.getProperty("foreign." + field + ".memberType")));
										if (memberType > 0) {
											customField.setFlags(memberType);
										}
									} else if (typeNo == 7) {
										final int refType = NumberUtils.toInt(StringUtils.trimToNull(config.getProperty("foreign." + field + ".refType")));
										if (refType > 0) {
											final String qualifier = StringUtils.trimToNull(config.getProperty("foreign." + field + ".refQuali"));
											customField.setReferenceFilters(Collections.singleton(new ReferenceFilterDto(null, qualifier, refType, null, null)));
										}
									} else if (typeNo == 6) {
										// attach unique foreign options to the choice field
										List<TrackerChoiceOptionDto> optionList = Collections.emptyList();
										final String options = config.getProperty("foreign." + field + ".options");
										if (StringUtils.isNotBlank(options)) {
											optionList = new ArrayList<TrackerChoiceOptionDto>();
											final StringTokenizer op = new StringTokenizer(options, ",");
											while (op.hasMoreTokens()) {
												final String option = StringUtils.trimToNull(op.nextToken());
												if (option != null) {
													optionList.add(new TrackerChoiceOptionDto(null, null, null, option));
												}
											}
											optionList = Collections.unmodifiableList(optionList);
										}
										customField.setAttribute(TrackerSyncConfigurationDto.OPTIONS, optionList);
									}
									customField.setInputType(typeNo);
								}

								// multi-value field members type
								type = StringUtils.trimToNull(config.getProperty("foreign." + field + ".of.type"));
								if (type != null) {
									final int ofTypeNo = ArrayUtils.indexOf(TrackerLayoutLabelDto.fieldTypeName, type);
									if (ofTypeNo == 5) {
										// Unlike the ".memberType" property above, a missing
										// member type here defaults to 2.
										final int memberType = NumberUtils.toInt(StringUtils.trimToNull(config.getProperty("foreign." + field + ".of.memberType")), 2);
										customField.setAttribute(OF, nameOf(5, memberType, null));
									} else if (ofTypeNo == 7) {
										final int refType = NumberUtils.toInt(StringUtils.trimToNull(config.getProperty("foreign." + field + ".of.refType")));
										if (refType > 0) {
											customField.setAttribute(OF, nameOf(7, refType, config.getProperty("foreign." + field + ".of.refQuali")));
										}
									}
								}
							}
						}

						// add designated field to the result
						result.put(field, new ReadOnlyLayoutLabelDto(customField));
					}
				}
			}
		}
	}

	/**
	 * Create attribute type identification.
	 *
	 * @param type
	 *            - selected attribute type
	 * @param refType
	 *            - reference type identity
	 * @param qualifier
	 *            - qualifier of reference type
	 * @return attribute type definition
	 */
	public static Map<String, Object> nameOf(final int type, final Integer refType, String qualifier) {
		final LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>(4);

		result.put(TYPE, type);
		if (type == 5) {
			// A member type that is null or 0 or below falls back to 2.
			result.put(MEMBER_TYPE, refType != null && refType > 0 ? refType : 2);
		} else if (type == 7) {
			Set<String> qualifiers = Collections.emptySet();
			if (StringUtils.isNotBlank(qualifier)) {
				qualifiers = new TreeSet<String>();
				final StringTokenizer parser = new StringTokenizer(qualifier, ",");
				while (parser.hasMoreTokens()) {
					qualifier = StringUtils.trimToNull(parser.nextToken());
					if (qualifier != null) {
						qualifiers.add(qualifier);
					}
				}
				// Qualifiers are trimmed, blank ones are dropped, and duplicates collapse because
				// a TreeSet is used. Example: " b,a,,b" becomes {a, b}. If only blanks are given,
				// the result is an empty set.
				qualifiers = qualifiers.size() > 0 ? Collections.unmodifiableSet(qualifiers) : Collections.<String> emptySet();
			}
			// For type 7 the refType is stored as given, even if it is null. Types other than 5
			// and 7 carry only TYPE.
			result.put(REF_TYPE, refType);
			result.put(REF_QUALIFIER, qualifiers);
		}

		// This result is immutable. Callers that want to change it must copy it first.
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Return key (unique identification) fields for synchronization.
	 *
	 * @return key fields
	 */
	public abstract Map<Object, TrackerLayoutLabelDto> getKeyFields();

	/**
	 * Check attribute type that is considered as single-value field of simple data type.
	 *
	 * @param type
	 *            - attribute type
	 * @return {@code true} - if the type is a simple value type
	 */
	public static boolean isValueType(final int type) {
		boolean result = false;
		switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 10:
			case 11:
			case 13:
			case 14:
				result = true;
				break;
		}
		return result;
	}

	/**
	 * Check if attribute is a valid value field or an array of such value fields.
	 *
	 * @param field
	 *            - attribute definition
	 * @return {@code true} - if the attribute is a valid value field or an array of such value fields
	 */
	public static boolean isValueArray(final TrackerLayoutLabelDto field) {
		boolean result = false;
		if (field != null) {
			if (field.isTable()) {
				final List<TrackerLayoutLabelDto> columns = field.getTableColumns();
				// A table counts as a value array only if it has exactly one column and HEADER is
				// explicitly FALSE. A null HEADER does not qualify. wrapValueArray sets HEADER
				// this way.
				if (columns != null && columns.size() == 1 && Boolean.FALSE.equals(field.getBoolean(HEADER))) {
					result = isValueType(columns.get(0).getInputType());
				}
			} else if (Boolean.TRUE.equals(field.getMultipleSelection())) {
				result = isValueType(field.getInputType());
			}
		}
		return result;
	}

	/**
	 * Convert multi-value field to a multi-column array field.
	 *
	 * @param field
	 *            - multi-value field definition
	 * @return array field of multi-value field
	 */
	public static TrackerLayoutLabelDto wrapValueArray(final TrackerLayoutLabelDto field) {
		final TrackerLayoutLabelDto table = new TrackerLayoutLabelDto();
		table.setTracker(field.getTracker());
		table.setId(field.getId());
		table.setOffset(field.getOffset());
		table.setName(field.getName());
		table.setTitle(field.getTitle());
		table.setDescription(field.getDescription());
		table.setDescriptionFormat(field.getDescriptionFormat());
		table.setListable(field.getListable());
		table.setHidden(field.getHidden());
		table.setAccessCtrl(field.getAccessCtrl());
		table.setAttribute(HEADER, Boolean.FALSE);

		// adjust field data for element of the newly created array
		field.setId(TrackerLayoutLabelDto.getTableColumnId(table.getTableIndex(), 0));
		field.setOffset(0);
		field.setHidden(null);
		field.setAccessCtrl(0);
		table.setTableColumns(Collections.singletonList(field));

		return table;
	}

	/**
	 * Return unique key of imported or exported property entity.
	 *
	 * @param object
	 *            - the property entity
	 * @param <T>
	 *            a T object.
	 * @return key object, string or numeric representation of the key, {@code null} if there is no valid key
	 */
	public static <T> T getKey(final Object object) {
		Object key = null;
		if (object != null) {
			// get identification of different object types
			if (object instanceof AttributedDto) {
				final AttributedDto dto = (AttributedDto)object;
				key = dto.getId();
				// The lookup order is id, then key, then name. The returned type is Integer for an
				// id and String otherwise, so callers need to check with instanceof.
				if (key == null) {
					// check if selected target has a key identity
					key = dto.getString(KEY);
					if (key == null) {
						key = dto.getName();
					}
				}
			} else if (object instanceof Map) {
				final Map map = (Map)object;
				key = AttributedDto.toInteger(map.get(ID));
				if (key == null) {
					key = AttributedDto.toString(map.get(KEY));
					if (key == null) {
						key = AttributedDto.toString(map.get(NAME));
					}
				}
			} else if (object instanceof ObjectNode) {
				final ObjectNode node = (ObjectNode)object;
				key = AbstractJsonController.getInteger(node, ID);
				if (key == null) {
					key = AbstractJsonController.getString(node, KEY);
					if (key == null) {
						key = AbstractJsonController.getString(node, NAME);
					}
				}
			}
		}

		// This is an unchecked cast to the caller's type. A caller that expects Integer but
		// receives a String key gets a ClassCastException at the assignment.
		@SuppressWarnings("unchecked")
		final T result = (T)key;
		return result;
	}

	/**
	 * Return the referenced object as {@code NamedDto} including {@code id}, {@code key} and {@code name} of the
	 * {@code object}.
	 *
	 * In case {@code object} is invalid or does not refer to any object, {@code null} is returned.
	 *
	 * @param object
	 *            a {@link java.lang.Object} object.
	 * @return a {@link com.oblavel.codebeamer.persistence.dto.base.NamedDto} object or {@code null}
	 */
	public NamedDto getNamed(final Object object) {
		NamedDto result = null;
		final Object key = getKey(object);
		if (key != null) {
			if (key instanceof Integer) {
				// For an id key, the display name prefers KEY over NAME. If both are null,
				// defaultString turns it into an empty string.
				result = new ReadOnlyNamedDto((Integer)key, StringUtils.defaultString((String)getAttribute(object, KEY), (String)getAttribute(object, NAME)));
			} else if (key instanceof String) {
				result = new ReadOnlyNamedDto(null, (String)key);
			}
		}
		return result;
	}

	/**
	 * Return an attribute of the imported or exported property entity.
	 *
	 * @param object
	 *            - the property entity
	 * @param attribute
	 *            - attribute name
	 * @param <T>
	 *            a T object.
	 * @return attribute value, {@code null} if attribute does not exists
	 */
	public static <T> T getAttribute(final Object object, final String attribute) {
		// possible value types
		Object value = null;

		// get the attribute value from different entity type
		if (object != null && attribute != null) {
			// Scalar objects answer only attributes from their matching type set, converting to a
			// string if needed. An Integer asked for a boolean attribute gives null.
			if (object instanceof Integer) {
				if (INTEGERS.contains(attribute)) {
					value = object;
				} else if (STRINGS.contains(attribute)) {
					value = object.toString();
				}
			} else if (object instanceof String) {
				if (INTEGERS.contains(attribute)) {
					value = AttributedDto.toInteger(object);
				} else if (STRINGS.contains(attribute)) {
					value = object;
				} else if (BOOLEANS.contains(attribute)) {
					value = Boolean.valueOf((String)object);
				}
			} else if (object instanceof Boolean) {
				if (BOOLEANS.contains(attribute)) {
					value = object;
				} else if (STRINGS.contains(attribute)) {
					value = object.toString();
				}
			} else if (object instanceof IdentifiableDto && ID.equals(attribute)) {
				value = ((IdentifiableDto)object).getId();
			} else if (object instanceof NamedDto && NAME.equals(attribute)) {
				value = ((NamedDto)object).getName();
			} else if (object instanceof DescribeableDto && DESCRIPTION.equals(attribute)) {
				value = ((DescribeableDto)object).getDescription();
			} else if (object instanceof ProjectAwareDto && PROJECT.equals(attribute)) {
				value = ((ProjectAwareDto)object).getProject();
			} else if (object instanceof AttributedDto) {
				final AttributedDto dto = (AttributedDto)object;
				if (INTEGERS.contains(attribute)) {
					value = dto.getInteger(attribute);
				} else if (STRINGS.contains(attribute)) {
					value = dto.getString(attribute);
				} else if (BOOLEANS.contains(attribute)) {
					value = dto.getBoolean(attribute);
				} else {
					value = dto.getAttribute(attribute);
				}
			} else if (object instanceof Map) {
				final Map map = (Map)object;
				if (INTEGERS.contains(attribute)) {
					value = AttributedDto.toInteger(map.get(attribute));
				} else if (STRINGS.contains(attribute)) {
					value = AttributedDto.toString(map.get(attribute));
				} else if (BOOLEANS.contains(attribute)) {
					value = AttributedDto.toBoolean(map.get(attribute));
				} else {
					value = map.get(attribute);
				}
			} else if (object instanceof JsonNode) {
				final JsonNode node = (JsonNode)object;
				if (INTEGERS.contains(attribute)) {
					value = AbstractJsonController.getInteger(node, attribute);
				} else if (STRINGS.contains(attribute)) {
					value = AbstractJsonController.getString(node, attribute);
				} else if (BOOLEANS.contains(attribute)) {
					value = AbstractJsonController.getBoolean(node, attribute);
				} else {
					value = node.get(attribute);
				}
			}
		}

		// normalize returned value type
		@SuppressWarnings("unchecked")
		final T result = (T)value;
		return result;
	}

	/**
	 * Check if selected synchronization direction is allowed for imported or exported target.
	 *
	 * @param target
	 *            - the target object
	 * @param op
	 *            - operation code (1: import or 2: export)
	 * @return {@code true} - if the specified operation is enabled by the target object
	 */
	public boolean isEnabled(final Object target, final int op) {
		if (target != null && op > 0) {
			int mode = getDirection();
			// Only Map and ObjectNode targets can narrow the direction through their own SYNC
			// bits. Other targets use the configured direction unchanged.
			if (target instanceof Map || target instanceof ObjectNode) {
				final Integer sync = getAttribute(target, SYNC);
				if (sync != null) {
					mode &= sync;
				}
			}
			// All bits of op must be present. For example, op 3 needs both import and export
			// enabled.
			return (mode & op) == op;
		} else {
			return false;
		}
	}

	/**
	 * Transform {@link JsonNode} attribute to be imported to {@link TrackerLayoutLabelDto}.
	 *
	 * @param attribute
	 *            - field to be imported
	 * @return tracker layout presentation of {@code attribute}
	 */
	public TrackerLayoutLabelDto getAttributeToImport(final JsonNode attribute) {
		TrackerLayoutLabelDto field = null;
		if (attribute != null && attribute.isObject()) {
			// general field properties
			field = new TrackerLayoutLabelDto();
			field.setId(AbstractJsonController.getInteger(attribute.get(ID), null));
			field.setName(AbstractJsonController.getString(attribute.get(NAME), null));
			field.setTitle(AbstractJsonController.getString(attribute.get(TITLE), null));
			field.setDescription(AbstractJsonController.getString(attribute.get(DESCRIPTION), null));
			field.setDescriptionFormat("");

			// field and co-field specific properties
			final int type = AbstractJsonController.getInt(attribute.get(TYPE), null);
			if (type == 5) {
				final Integer memberType = AbstractJsonController.getInteger(attribute.get(MEMBER_TYPE), null);
				// A member type missing or 0 or below becomes 2, which matches nameOf.
				field.setFlags(memberType != null && memberType > 0 ? memberType : 2);
			} else if (type == 7) {
				final Integer refType = AbstractJsonController.getInteger(attribute.get(REF_TYPE), null);
				if (refType != null && refType > 0) {
					field.setReferenceFilters(Collections.singletonList(new ReferenceFilterDto(null, AbstractJsonController.encodeFieldValue(attribute.get(REF_QUALIFIER)), refType, null,
							null, 0)));
				}
			} else if (isValueType(type)) {
				final JsonNode minValue = attribute.get(MIN_VALUE);
				if (minValue != null && !minValue.isNull()) {
					field.setMinValue(minValue.asText());
				}

				final JsonNode maxValue = attribute.get(MAX_VALUE);
				if (maxValue != null && !maxValue.isNull()) {
					field.setMaxValue(maxValue.asText());
				}

				field.setCols(AbstractJsonController.getInteger(attribute.get(WIDTH), null));
				field.setRows(AbstractJsonController.getInteger(attribute.get(HEIGHT), null));
			}
			field.setInputType(type);

			final JsonNode dfltValue = attribute.get(DEFAULT_VALUE);
			if (dfltValue != null) {
				field.setDefaultValue(AbstractJsonController.encodeFieldValue(dfltValue));
			}

			// general flags
			if (AbstractJsonController.getBoolean(attribute, MULTIPLE)) {
				field.setMultipleSelection(Boolean.TRUE);
			}
			if (AbstractJsonController.getBoolean(attribute, HIDDEN)) {
				field.setHidden(Boolean.TRUE);
			}
			if (AbstractJsonController.getBoolean(attribute, LISTABLE)) {
				field.setListable(Boolean.TRUE);
			}

			// access control
			final Integer accessCtrl = AbstractJsonController.getInteger(attribute.get(ACCESS), null);
			if (accessCtrl != null) {
				field.setAccessCtrl(accessCtrl);
			} else if (AbstractJsonController.getBoolean(attribute, EDITABLE)) {
				field.setAccessCtrl(0);
			} else {
				// Without ACCESS, the field is read-only unless EDITABLE is true, in which case
				// access is 0.
				field.setAccessCtrl(TrackerItemFieldHandler.ACL_READ_ONLY);
			}

			// field options
			final JsonNode options = attribute.get(OPTIONS);
			if (options != null && options.isArray() && options.size() > 0) {
				final List<TrackerChoiceOptionDto> optionsToImport = new ArrayList<TrackerChoiceOptionDto>(options.size());
				for (final JsonNode option : options) {
					final TrackerChoiceOptionDto optionToImport = getOptionToImport(option);
					if (optionToImport != null) {
						optionsToImport.add(optionToImport);
					}
				}
				if (optionsToImport.size() > 0) {
					field.setAttribute(OPTIONS, optionsToImport);
				}
			}

			// custom attributes
			final Iterator<Map.Entry<String, JsonNode>> it = attribute.fields();
			while (it.hasNext()) {
				final Map.Entry<String, JsonNode> property = it.next();
				final String name = property.getKey();
				final JsonNode value = property.getValue();
				// Properties already mapped above, or listed in IGNORE_ATTR, are skipped. Any
				// other property is copied as an extra attribute.
				if (!IGNORE_ATTR.contains(name) && !FIELD_PROPS.contains(name) && value != null && !value.isNull()) {
					try {
						// TARGET keeps its JsonNode form, and other values become plain Java
						// objects. If conversion fails, the raw node is stored instead.
						field.setAttribute(name, TARGET.equals(name) ? value : AbstractJsonController.castNode(value, Object.class));
					} catch (final JsonProcessingException ex) {
						field.setAttribute(name, value);
					}
				}
			}
		}

		return field;
	}

	/**
	 * Transform mapped {@code attribute} definition to {@link JsonNode}.
	 *
	 * @param attribute
	 *            - mapped attribute definition
	 * @param user
	 *            - logged in user
	 * @param request
	 *            - created by request
	 * @param locale
	 *            - of user settings
	 * @param messageSource
	 *            - resource for localization
	 * @return source field definition with target information
	 */
	public static ObjectNode attributeToImportToJson(final TrackerLayoutLabelDto attribute, final UserDto user, final HttpServletRequest request, final Locale locale,
			final MessageSource messageSource) {
		return (ObjectNode)AbstractJsonController.jsonMapper.valueToTree(ResponseViewHandler.prepare(attribute, ATTRIBUTES_VIEW, user, request, locale, messageSource));
	}

	/**
	 * Transform {@link TrackerLayoutLabelDto} attribute to be imported to {@link TrackerLayoutLabelDto} target field.
	 *
	 * @param attribute
	 *            - attribute to be imported
	 * @return target field definition
	 */
	protected TrackerLayoutLabelDto newTargetField(final TrackerLayoutLabelDto attribute) {
		// clone and initialize attribute
		final TrackerLayoutLabelDto field = attribute.clone();
		final int type = attribute.getInputType();

		// Options are removed from the clone before the type checks. They are used only to decide
		// whether a downgraded field becomes a choice field (6) or a plain one (0).
		final List<TrackerChoiceOptionDto> options = (List<TrackerChoiceOptionDto>)field.clearAttribute(OPTIONS);
		field.setId(null);
		field.setInputType(type);
		field.setTracker(this.getTracker());

		switch (type) {
			case 5:
				// check if member type is enabled
				Integer memberType = field.getFlags();
				boolean downgrade = false;
				if (Integer.valueOf(4).equals(memberType)) {
					downgrade = !this.isImportingGroups();
				} else if (Integer.valueOf(8).equals(memberType)) {
					downgrade = !this.isImportingRoles();
				} else {
					// Any member type other than 4 or 8, including null, is normalized to 2 and
					// controlled by the user import setting.
					memberType = 2;
					downgrade = !this.isImportingUsers();
				}

				if (downgrade) {
					// If the member kind is not imported, the field is downgraded. It becomes a
					// choice field when options exist and type 0 otherwise, and OF records the
					// original member type.
					field.setInputType((options != null && options.size() > 0) ? 6 : 0);
					field.setAttribute(OF, nameOf(5, memberType, null));
				}
				break;

			case 7:
				for (final ReferenceFilterDto reference : field.getReferenceFilters()) {
					if (isImportingReference(reference.getTypeId(), reference.getName())) {
						if (reference.getReference() == null) {
							// Imported references with no reference set are scoped to the target
							// tracker's project.
							reference.setReference(new ReferenceAdapter<>(this.getTracker().getProject(), null));
						}
					} else {
						field.setInputType((options != null && options.size() > 0) ? 6 : 0);
						field.setReferenceFilters(null);
						field.setAttribute(OF, nameOf(7, reference.getTypeId(), reference.getName()));
						// The first reference that is not imported downgrades the whole field. The
						// loop must stop here because the reference filters were just cleared.
						break;
					}
				}
				break;
		}

		// transient attributes
		field.clearAttribute(KEY);
		field.clearAttribute(FORMAT);
		field.clearAttribute(NESTED);
		field.clearAttribute(DEPENDS);
		field.clearAttribute(TARGET);
		field.clearAttribute(EDITABLE);
		field.clearAttribute(ORIGINAL_TYPE);

		// set mandatory attributes only
		if (field.getAccessCtrl() == null) {
			// Access control must not be null on a new field, so null defaults to 0.
			field.setAccessCtrl(0);
		}

		return field;
	}

	/**
	 * Transform {@link JsonNode} attribute to be imported to {@link TrackerLayoutLabelDto}.
	 *
	 * @param attribute
	 *            - field to be imported
	 * @param name
	 *            - name of the attribute
	 * @return attribute field definition
	 */
	protected TrackerLayoutLabelDto newAssocField(final Object attribute, final String name) {
		// transform and initialize attribute
		final TrackerLayoutLabelDto field = getAttributeToImport(attribute instanceof JsonNode ? (JsonNode)attribute
				: attribute instanceof Map ? AbstractJsonController.jsonMapper.valueToTree(attribute) : null);

		if (field != null) {
			final int type = field.getInputType();
			field.setId(null);
			field.setName(name);

			// Link attributes keep simple value types. Member, choice and reference types are
			// converted to type 0, and OF records what they were.
			int newType = 0;
			switch (type) {
				case 5:
					field.setAttribute(OF, nameOf(5, field.getFlags(), null));
					break;

				case 6:
					field.setAttribute(OF, nameOf(6, null, null));

					// attach unique foreign options to the choice field
					@SuppressWarnings("unchecked")
					final List<TrackerChoiceOptionDto> options = (List<TrackerChoiceOptionDto>)field.getAttribute(OPTIONS);
					if (options != null && options.size() > 0) {
						final Map<Object, TrackerChoiceOptionDto> optionMapping = new HashMap<Object, TrackerChoiceOptionDto>(options.size());
						for (final TrackerChoiceOptionDto option : options) {
							TrackerChoiceOptionDto target = option;

							// adjust and configure to-be-imported option
							final String targetName = option.getString(TARGET);
							// When an option's TARGET names a different name, the option is cloned
							// under that name. This keeps the source option's own name intact for
							// the mapping key.
							if (targetName != null && !targetName.equals(option.getName())) {
								target = option.clone();
								target.setName(targetName);
							}

							// register option mapping
							addOptionMapping(option, target, optionMapping);
						}

						// set mapped options to the field
						field.setAttribute(OPTIONS, optionMapping);
					} else {
						field.clearAttribute(OPTIONS);
					}
					break;

				case 7:
					// Only the first reference filter is recorded in OF. Any others are dropped
					// along with the filters.
					final Iterator<? extends ReferenceFilterDto> iterator = field.getReferenceFilters().iterator();
					if (iterator.hasNext()) {
						final ReferenceFilterDto reference = iterator.next();
						field.setAttribute(OF, nameOf(7, reference.getTypeId(), reference.getName()));
					}
					field.setReferenceFilters(null);
					break;

				default:
					newType = type;
					break;
			}
			field.setInputType(newType);

			// transient attributes
			field.clearAttribute(KEY);
			field.clearAttribute(FORMAT);
			field.clearAttribute(NESTED);
			field.clearAttribute(DEPENDS);
			field.clearAttribute(TARGET);
		}

		return field;
	}

	/**
	 * Return the unique key of the to-be-imported attribute.
	 *
	 * The returned key uniquely identifies the attribute, either using its {@code name}, {@code key} or the {@code id}.
	 *
	 * @param attribute
	 *            the to-be-imported attribute
	 * @param <T>
	 *            the key type
	 * @return key of {@code attribute} or {@code null} if {@code attribute} is invalid
	 */
	public <T> T getAttributeKey(final Object attribute) {
		return getKey(attribute);
	}

	/**
	 * Add the specified {@code field} to the mapped attribute as its target field.
	 *
	 * @param attribute
	 *            - attribute definition with mapping information
	 * @param field
	 *            - target field definition
	 */
	public void setAttributeTarget(final TrackerLayoutLabelDto attribute, final TrackerLayoutLabelDto field) {
		if (attribute != null) {
			if (field != null && field.getId() != null) {
				final Object target = attribute.getAttribute(TARGET);
				if (target instanceof Map) {
					final Map<String, Object> map = (Map<String, Object>)target;
					// A target object with its own SYNC bits is kept and updated in place so those
					// bits survive. Otherwise it is replaced by the bare field id.
					if (map.containsKey(SYNC)) {
						map.remove(NAME);
						map.put(ID, field.getId());
					} else {
						attribute.setAttribute(TARGET, field.getId());
					}
				} else if (target instanceof ObjectNode) {
					final ObjectNode node = (ObjectNode)target;
					if (node.has(SYNC)) {
						node.remove(NAME);
						node.set(ID, IntNode.valueOf(field.getId()));
					} else {
						attribute.setAttribute(TARGET, IntNode.valueOf(field.getId()));
					}
				} else {
					attribute.setAttribute(TARGET, field.getId());
				}
			} else {
				// A missing field, or one without an id, clears the mapping entirely.
				attribute.clearAttribute(TARGET);
			}
		}
	}

	/**
	 * Create source field definition enhanced with information on the target field.
	 *
	 * @param attribute
	 *            - mapped attribute definition
	 * @param definition
	 *            - attribute definition
	 * @return source field definition with target information
	 */
	public ObjectNode getAttributeMapping(final JsonNode attribute, final TrackerLayoutLabelDto definition) {
		ObjectNode mapping = null;
		if (attribute != null && attribute.isObject() && definition != null) {
			final Object target = definition.getAttribute(TARGET);
			final Integer targetId = getAttribute(target, ID);
			// Only targets with an id of 0 or more are reported. A name-only target, which is not
			// yet created, gives null.
			if (targetId != null && targetId >= 0) {
				// The input node itself is modified and returned; it is not copied.
				mapping = (ObjectNode)attribute;
				mapping.set(TARGET, target instanceof JsonNode ? (JsonNode)target : AbstractJsonController.jsonMapper.valueToTree(target));
				mapping.remove(OPTIONS);

				// adjust original field type if it was changed - e.g.: 1 to 11
				final Integer origType = AbstractJsonController.getInteger(mapping.remove(ORIGINAL_TYPE), null);
				if (origType != null) {
					mapping.set(TYPE, IntNode.valueOf(origType));
					if (origType != 7) {
						mapping.remove(REF_TYPE);
						mapping.remove(REF_QUALIFIER);
					}
				}

				// append field options to the mapped field
				final Object options = definition.getAttribute(OPTIONS);
				if (options instanceof Collection) {
					final Collection<?> optionsToImport = ((Collection<?>)options);
					if (optionsToImport != null && optionsToImport.size() > 0) {
						final ArrayNode optionMappings = AbstractJsonController.jsonMapper.createArrayNode();
						for (final Object optionToImport : optionsToImport) {
							// collect imported option definitions
							if (optionToImport instanceof TrackerChoiceOptionDto) {
								final ObjectNode optionMapping = getOptionMapping((TrackerChoiceOptionDto)optionToImport);
								if (optionMapping != null) {
									optionMappings.add(optionMapping);
								}
							}
						}

						// set option mapping
						if (optionMappings.size() > 0) {
							mapping.set(OPTIONS, optionMappings);
						}
					}
				}
			}
		}
		return mapping;
	}

	/**
	 * Add created mapped attribute to the attribute mapping.
	 *
	 * @param attribute
	 *            - mapped attribute definition
	 * @param definition
	 *            - attribute definition
	 * @param field
	 *            - mapped field definition
	 * @param mappings
	 *            - update {@code attribute} in the array of mappings
	 * @return {@code true} if attribute is mapped
	 */
	public boolean addAttributeMapping(final JsonNode attribute, final TrackerLayoutLabelDto definition, final TrackerLayoutLabelDto field, final ArrayNode mappings) {
		boolean result = false;
		if (attribute != null && definition != null) {
			this.setAttributeTarget(definition, field);
			if (mappings != null) {
				final ObjectNode mapping = getAttributeMapping(attribute, definition);
				if (mapping != null) {
					mappings.add(mapping);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Find mapped attribute assigned for the specified field.
	 *
	 * @param attributes
	 *            - attribute mappings
	 * @param key
	 *            - target field key
	 * @return mapped attribute if any, {@code null} otherwise
	 */
	public JsonNode findAttributeMapping(final ArrayNode attributes, final Object key) {
		if (attributes != null && attributes.isArray() && attributes.size() > 0 && key != null) {
			for (final JsonNode attribute : attributes) {
				if (attribute != null && attribute.isObject() && key.equals(getAttributeKey(attribute))) {
					return attribute;
				}
			}
		}
		return null;
	}

	/**
	 * Add new fields needed for importing attributes and adjust settings of existing ones.
	 *
	 * @param attributes
	 *            - attributes to be imported
	 * @param attribMapping
	 *            - mapping of imported attributes to local fields
	 * @return {@code true} if settings is changed
	 */
	public boolean adjustFields(final JsonNode attributes, final ArrayNode attribMapping) {
		final TrackerDto tracker = this.getTracker();
		final List<TrackerLayoutLabelDto> fields = getFields();
		final Map<Object, TrackerLayoutLabelDto> keys = getKeyFields();
		boolean modified = false;

		// get first available free field identifier and offset
		if ((keys != null && keys.size() > 0) || (attributes != null && attributes.isArray() && attributes.size() > 0)) {
			// Offsets count from 10 in steps of 10. Offsets of 9000 and above are skipped when
			// looking for the next free place. For example, fields at 10, 40 and 9100 give a next
			// offset of 50.
			int nextOffset = 10;
			int nextCustomIdx = 0;
			int nextChoiceIdx = 0;
			int nextTableIdx = 0;
			for (final TrackerLayoutLabelDto field : fields) {
				if (field != null && field.getId() != null) {
					// reserve key field
					nextChoiceIdx = Math.max(nextChoiceIdx, TrackerLayoutLabelDto.getChoiceFieldIndex(field.getId()) + 1);

					if (TrackerItemFieldHandler.NAME_LABEL_ID.equals(field.getId()) || TrackerItemFieldHandler.DESCRIPTION_LABEL_ID.equals(field.getId())) {
						// name/summary and description are not mandatory by default for imported trackers
						if (Boolean.TRUE.equals(field.getRequired())) {
							field.setRequired(Boolean.FALSE);
							modified = true;
						}
					} else if (TrackerLayoutLabelDto.isUserDefined(field.getId())) {
						nextCustomIdx = Math.max(nextCustomIdx, TrackerLayoutLabelDto.getCustomFieldIndex(field.getId()) + 1);
					} else if (TrackerLayoutLabelDto.isTable(field.getId())) {
						nextTableIdx = Math.max(nextTableIdx, TrackerLayoutLabelDto.getTableIndex(field.getId()) + 1);
					}

					// next free offset after fields placed below 9000
					if (field.getOffset() != null && field.getOffset() < 9000) {
						nextOffset = Math.max(nextOffset, field.getOffset() + 10);
					}
				}
			}

			// map source fields to target fields
			final Map<Object, TrackerLayoutLabelDto> mapping = new HashMap<Object, TrackerLayoutLabelDto>((keys != null ? keys.size() : 0)
					+ (attributes != null ? attributes.size() : 0));
			// The mapping is set now, while it is still empty, and filled as attributes are
			// processed. The depends lookups below therefore only see attributes that came earlier
			// in the array.
			setFieldMapping(mapping);

			// process attributes
			if (attributes != null && attributes.isArray() && attributes.size() > 0) {
				for (final JsonNode attribute : attributes) {
					final TrackerLayoutLabelDto definition = getAttributeToImport(attribute);
					if (definition != null) {
						final Object depends = definition.getAttribute(DEPENDS);
						final Object targetSpec = definition.getAttribute(TARGET);
						final Integer targetId = getAttribute(targetSpec, ID);
						final String targetName = getAttribute(targetSpec, NAME);
						// An attribute that depends on one not yet mapped is skipped. Dependencies
						// must appear earlier in the input.
						if ((depends == null || mapping.containsKey(depends)) && (targetId != null || targetName != null)) {
							TrackerLayoutLabelDto field = null;

							// locate target mapped to the current attribute
							TrackerLayoutLabelDto target = targetId != null ? this.getField(targetId) : targetName != null ? this.getFieldByName(targetName) : null;
							if (target != null) {
								// For an existing single-column value array, settings are applied
								// to its element column, not to the table.
								field = isValueArray(target) && target.isTable() ? target.getTableColumns().get(0) : target;

								// adjust existing field settings
								if (!PROXIES.containsKey(target.getId())) {
									// multiple selection
									if (Boolean.TRUE.equals(definition.getMultipleSelection()) && !Boolean.TRUE.equals(field.getMultipleSelection())) {
										if (!field.isForeignKey()) {
											field.setMultipleSelection(Boolean.TRUE);
											modified = true;
										}
									}

									// make the existing field mandatory
									if (this.isEnabled(targetSpec, 2) && Boolean.TRUE.equals(definition.getRequired()) && !Boolean.TRUE.equals(field.getRequired())) {
										field.setRequired(Boolean.TRUE);
										modified = true;
									}
								}
							} else {
								// create new field to store the imported attribute if there is a valid target name
								if (targetId == null) {
									if (targetName != null) {
										target = newTargetField(definition);
										if (target != null) {
											final int type = target.getInputType();
											final boolean array = Boolean.TRUE.equals(target.getMultipleSelection()) && isValueType(type);
											final boolean choice = type == 5 || type == 6 || type == 7;

											// allocate free field identity for the custom field or array
											final int id = array ? TrackerLayoutLabelDto.getTableId(nextTableIdx++)
													: choice ? TrackerLayoutLabelDto.getChoiceFieldId(nextChoiceIdx++) : TrackerLayoutLabelDto.getCustomFieldId(nextCustomIdx++);

											field = target;
											field.setName(targetName);
											field.setId(id);
											field.setOffset(nextOffset);

											// check if to-be-imported field is array
											if (fields.add(array ? (target = wrapValueArray(field)) : field)) {
												modified = true;
												nextOffset += 10;
											}
										}
									}
								}
							}

							// add field mapping (for import) if there is a mapped field
							if (target != null && target.getId() != null) {
								if (!PROXIES.containsKey(target.getId())) {
									// link the field to the field it depends on
									final TrackerLayoutLabelDto dependsOn = depends != null ? mapping.get(depends) : null;
									if (dependsOn != null && IdentifiableDto.compareInteger(dependsOn.getId(), field.getCols()) != 0) {
										field.setCols(dependsOn.getId());
										modified = true;
									}

									// adjust field-specific configuration
									if (adjustFieldConfiguration(field, definition, dependsOn)) {
										modified = true;
									}

									// adjust choice options of choice fields
									if (field.getInputType() == 6) {
										final Object options = definition.getAttribute(OPTIONS);
										if (options instanceof Collection) {
											final List<TrackerChoiceOptionDto> newOptions = adjustChoiceOptions(field, (Collection<TrackerChoiceOptionDto>)options);
											if (newOptions != null && newOptions.size() > 0) {
												modified = true;

												// adjust status
												if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
													for (final TrackerLayoutLabelDto check : fields) {
														// Only fields whose access control is null or 2 get
														// default permissions for the new status options.
														if (check.getAccessCtrl() != null && check.getAccessCtrl() != 2) {
															continue;
														}

														for (final TrackerChoiceOptionDto status : newOptions) {
															this.setFieldAccessPerms(check, status.getId(), Collections.singletonList(TrackerLayoutLabelDto.DEFAULT_PERMS));
														}
													}
												}
											}
										}
									}
								} else if (ROLEX.equals(target)) {
									// adjust stereotype when importing roles (stereotype)
									final Object roles = definition.getAttribute(OPTIONS);
									if (roles instanceof Collection) {
										adjustRoles((Collection<? extends AttributedDto>)roles);
									}
								}

								// register mappings (name and id) for further reuse of the currently adjusted field
								addAttributeMapping(attribute, definition, target, attribMapping);
								addFieldMapping(definition, target, mapping, false);
							}
						}
					}
				}
			}

			// add key (unique identification) fields for synchronization
			if (keys != null && keys.size() > 0) {
				for (final Map.Entry<Object, TrackerLayoutLabelDto> keyField : keys.entrySet()) {
					final TrackerLayoutLabelDto foreignKey = keyField.getValue();

					// there is valid key-source and key-target
					if (keyField.getKey() != null && foreignKey != null) {
						// locate selected source field
						TrackerLayoutLabelDto field = getFieldByName(foreignKey.getName());
						if (field == null) {
							// create field from key field template
							field = foreignKey.clone();
							field.setId(TrackerLayoutLabelDto.getCustomFieldId(nextCustomIdx++));
							field.setTracker(tracker);
							field.setOffset(nextOffset);
							field.setAccessCtrl(TrackerItemFieldHandler.ACL_READ_ONLY);
							nextOffset += 10;
							fields.add(field);
							modified = true;
						}

						// field is allocated override source-target mapping
						mapping.put(keyField.getKey(), field);
					}
				}
			}

			// install adjusted/new fields
			if (modified) {
				setFields(fields);
			}
		}
		return modified;
	}

	/**
	 * Override this method to setup field specific configuration including settings of {@link #getDirection()} of
	 * imported field definitions {@code definition}; the attribute definition can be modified by setting
	 * {@link TrackerSyncConfigurationDto#TARGET} to {@code 0} if the field should not be imported.
	 *
	 * @param field
	 *            - target field definition
	 * @param definition
	 *            - attribute definition
	 * @param dependsOn
	 *            - mapped dependency
	 * @return {@code true} if field is modified
	 */
	protected boolean adjustFieldConfiguration(final TrackerLayoutLabelDto field, final TrackerLayoutLabelDto definition, final TrackerLayoutLabelDto dependsOn) {
		// nothing to do
		return false;
	}

	/**
	 * Create additional field options for choice field if needed.
	 *
	 * @param field
	 *            - tracker layout attribute
	 * @param options
	 *            - available options
	 * @return newly created choice options
	 */
	protected List<TrackerChoiceOptionDto> adjustChoiceOptions(final TrackerLayoutLabelDto field, final Collection<TrackerChoiceOptionDto> options) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();

		if (field.isChoiceField() && options != null && options.size() > 0) {
			// new options ids and offset
			int nextId = 1;
			int nextOffset = 1;

			// field choice values
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldValues = getChoiceFieldValues();
			// An empty map is replaced with a fresh one. Options written to an empty map that was
			// already there are therefore not kept in that map.
			if (choiceFieldValues == null || choiceFieldValues.isEmpty()) {
				setChoiceFieldValues(choiceFieldValues = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>());
			}

			// locate existing options
			Map<Object, TrackerChoiceOptionDto> fieldOptions = choiceFieldValues.get(field.getId());
			if (fieldOptions == null || fieldOptions.isEmpty()) {
				choiceFieldValues.put(field.getId(), fieldOptions = new LinkedHashMap<Object, TrackerChoiceOptionDto>(options.size()));
			}

			// get first possible id and free offset for the newly created options
			for (final Map.Entry<Object, TrackerChoiceOptionDto> entry : fieldOptions.entrySet()) {
				nextId = Math.max(nextId, (entry.getValue().getId() != null ? entry.getValue().getId() : 0) + 1);
				nextOffset = Math.max(nextOffset, (entry.getValue().getOffset() != null ? entry.getValue().getOffset() : 0) + 1);
			}

			final Map<Object, TrackerChoiceOptionDto> optionMapping = new HashMap<Object, TrackerChoiceOptionDto>(options.size());
			final Map<Integer, Object> dependencies = field.getDependsOn() != null ? new HashMap<Integer, Object>(options.size()) : null;
			for (final TrackerChoiceOptionDto definition : options) {
				if (definition != null) {
					final Object targetSpec = definition.getAttribute(TARGET);
					final Integer targetId = getAttribute(targetSpec, ID);
					final String targetName = getAttribute(targetSpec, NAME);
					if (targetId != null || targetName != null) {
						// locate existing choice option
						TrackerChoiceOptionDto option = targetId != null ? fieldOptions.get(targetId) : (targetName != null ? fieldOptions.get(targetName.toLowerCase()) : null);
						if (option == null && targetId == null && targetName != null) {
							option = definition.clone();

							// adjust the cloned information and set to create a new option
							option.setTracker(this.getTracker());
							option.setLabelId(field.getId());
							option.setId(nextId++);
							option.setName(targetName);
							option.setOffset(nextOffset++);
							option.clearAttribute(TARGET);
							option.clearAttribute(DEPENDS);

							// add newly allocated option to the field
							fieldOptions.put(option.getId(), option);
							fieldOptions.put(targetName.toLowerCase(), option);

							// remember newly created options
							if (result.isEmpty()) {
								result = new ArrayList<TrackerChoiceOptionDto>(options.size());
							}
							result.add(option);
						}

						if (option != null && option.getId() != null) {
							// mapping to non-null target
							addOptionMapping(definition, option, optionMapping);

							// adjust source->target field option dependencies
							final Object depends = definition.getAttribute(DEPENDS);
							if (dependencies != null && depends != null) {
								dependencies.put(option.getId(), depends);
							}

							// map the configured option
							definition.setAttribute(TARGET, IntNode.valueOf(option.getId()));
						} else {
							// null target (unmapped options)
							definition.clearAttribute(TARGET);
						}
					}
				}
			}

			// setup field-value mapping
			setChoiceValueMapping(field.getId(), optionMapping);

			// set field value dependencies (value combo)
			if (dependencies != null && dependencies.size() > 0) {
				adjustFieldValueCombinations(field, dependencies);
			}
		}

		return result;
	}

	/**
	 * Configure valid field value combinations.
	 *
	 * @param field
	 *            - tracker layout attribute
	 * @param dependencies
	 *            - field collection with valid field value combinations
	 */
	protected void adjustFieldValueCombinations(final TrackerLayoutLabelDto field, final Map<Integer, Object> dependencies) {
		final Integer fieldId = field.getId();
		final Integer dependsOn = field.getDependsOn();
		final Map<Object, TrackerChoiceOptionDto> options = this.getChoiceValueMapping(dependsOn);
		if (dependsOn != null && options != null && options.size() > 0 && dependencies != null && dependencies.size() > 0) {
			final Set<Map<Integer, String>> combinations = new LinkedHashSet<Map<Integer, String>>();

			// convert foreign field value identities to the mapped one
			for (final Map.Entry<Integer, Object> dependency : dependencies.entrySet()) {
				// Each combination pairs this field's option id, as a string, with the mapped
				// option id of the parent field. A null parent value stands for "any/none".
				final String fieldVal = String.valueOf(dependency.getKey());
				final Object depends = dependency.getValue();
				if (depends instanceof Collection) {
					final Collection<?> collection = (Collection<?>)depends;
					if (collection.size() > 0) {
						for (final Object element : collection) {
							if (element != null) {
								final TrackerChoiceOptionDto option = options.get(element);
								if (option != null && option.getId() != null) {
									final Map<Integer, String> combination = new HashMap<Integer, String>(2);
									combination.put(fieldId, fieldVal);
									combination.put(dependsOn, option.getId().toString());
									combinations.add(combination);
								}
							} else {
								final Map<Integer, String> combination = new HashMap<Integer, String>(2);
								combination.put(fieldId, fieldVal);
								combination.put(dependsOn, null);
								combinations.add(combination);
							}
						}
					}
				} else if (depends != null) {
					final TrackerChoiceOptionDto option = options.get(depends);
					if (option != null && option.getId() != null) {
						final Map<Integer, String> combination = new HashMap<Integer, String>(2);
						combination.put(fieldId, fieldVal);
						combination.put(dependsOn, option.getId().toString());
						combinations.add(combination);
					}
				} else {
					final Map<Integer, String> combination = new HashMap<Integer, String>(2);
					combination.put(fieldId, fieldVal);
					combination.put(dependsOn, null);
					combinations.add(combination);
				}
			}

			// setup stored foreign field value dependencies
			setValueCombinations(field.getId(), combinations);
		}
	}

	/**
	 * Convert {@code JsonNode} option definition to {@link TrackerChoiceOptionDto}.
	 *
	 * @param option
	 *            - JSON option definition
	 * @return transformed choice option
	 */
	public TrackerChoiceOptionDto getOptionToImport(final JsonNode option) {
		TrackerChoiceOptionDto result = null;
		if (option != null && option.isObject()) {
			result = new TrackerChoiceOptionDto();
			result.setId(AbstractJsonController.getInteger(option.get(ID), null));
			result.setName(AbstractJsonController.getString(option.get(NAME), null));
			result.setDescription(AbstractJsonController.getString(option.get(DESCRIPTION), null));
			result.setDescriptionFormat("");
			// getInt is used, so a missing flags value still produces a primitive value.
			result.setFlags(AbstractJsonController.getInt(option.get(FLAGS), null));
			result.setStyle(AbstractJsonController.getString(option.get(STYLE), null));

			// custom attributes
			final Iterator<Map.Entry<String, JsonNode>> it = option.fields();
			while (it.hasNext()) {
				final Map.Entry<String, JsonNode> property = it.next();
				final String name = property.getKey();
				final JsonNode value = property.getValue();
				if (!OPTION_PROPS.contains(name) && value != null && !value.isNull()) {
					try {
						result.setAttribute(name, TARGET.equals(name) ? value : AbstractJsonController.castNode(value, Object.class));
					} catch (final JsonProcessingException ex) {
						result.setAttribute(name, value);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Return the unique key of field option.
	 *
	 * @see #getKey(Object)
	 *
	 * @param option
	 *            a {@link java.lang.Object} object.
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getOptionKey(final Object option) {
		return getKey(option);
	}

	/**
	 * Return mapped options by and as additional properties to be imported or exported.
	 *
	 * @param option
	 *            a {@link com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto} object.
	 * @return a {@link com.fasterxml.jackson.databind.node.ObjectNode} object.
	 */
	public ObjectNode getOptionMapping(final TrackerChoiceOptionDto option) {
		return getTargetMapping(option);
	}

	/**
	 * Update option target mapping information of an object (e.g. a {@link TrackerChoiceOptionDto}).
	 *
	 * @param object
	 *            the mapped object
	 * @return new option mapping
	 */
	public static ObjectNode getTargetMapping(final AttributedDto object) {
		ObjectNode mapping = null;
		if (object != null && StringUtils.isNotBlank(object.getName())) {
			// location information for option mapping
			final Object target = object.getAttribute(TARGET);
			final Integer targetId = getAttribute(target, ID);
			// Only targets with a resolved id of 0 or more produce a mapping. Name-only targets
			// are left out.
			if (targetId != null && targetId >= 0) {
				final String key = object.getString(KEY);
				mapping = AbstractJsonController.jsonMapper.createObjectNode();
				// An id is preferred over key, and key is used only if it is not blank. Name is
				// always written.
				if (object.getId() != null) {
					mapping.set(ID, IntNode.valueOf(object.getId()));
				} else if (StringUtils.isNotBlank(key)) {
					mapping.set(KEY, TextNode.valueOf(key));
				}
				mapping.set(NAME, TextNode.valueOf(object.getName()));
				mapping.set(TARGET, target instanceof JsonNode ? (JsonNode)target : AbstractJsonController.jsonMapper.valueToTree(target));
			}
		}

		return mapping;
	}

	/**
	 * Add mapped object with {@code id} and {@code name} (if any) to the target mappings of local objects.
	 *
	 * @param object
	 *            - lookup object including {@code id} or {@code name}
	 * @param target
	 *            - target mapped local object
	 * @param mappings
	 *            - mappings of target-to-source objects
	 * @param <T>
	 *            a T object.
	 */
	protected <T> void addMapping(final Object object, final T target, final Map<Object, T> mappings) {
		final Integer id = getAttribute(object, ID);
		if (id != null) {
			// One target is registered under both the id and the name. A lookup can use either,
			// and later duplicates overwrite earlier ones.
			mappings.put(id, target);
		}

		final String name = getAttribute(object, NAME);
		if (name != null) {
			mappings.put(name, target);
		}
	}

	/**
	 * Match imported role stereotypes to stereotypes defined in destination project and configure imported role data to
	 * be mapped to well matching ones.
	 *
	 * @param roles
	 *            - imported stereotypes
	 */
	protected void adjustRoles(final Collection<? extends AttributedDto> roles) {
		if (roles != null && roles.size() > 0) {
			final RoleDao roleDao = RoleDaoImpl.getInstance();

			// store imported stereotypes with context objects
			final Map<Object, RoleDto> roleMapping = new HashMap<Object, RoleDto>(2 * roles.size());

			// locate destination stereotypes
			for (final AttributedDto role : roles) {
				if (role != null) {
					final Object targetSpec = role.getAttribute(TARGET);
					final Integer targetId = getAttribute(targetSpec, ID);
					final String targetName = getAttribute(targetSpec, NAME);
					if (targetId != null || targetName != null) {
						// A name lookup also passes the source description, which is used when
						// resolving the destination stereotype.
						final RoleDto stereotype = targetId != null ? roleDao.findById(targetId) : targetName != null ? roleDao.getRole(targetName, role.getDescription()) : null;
						if (stereotype != null && stereotype.getId() != null) {
							// matching role found: replace target mapping information
							role.setAttribute(TARGET, new ReadOnlyNamedDto(stereotype));
							addMapping(role, stereotype, roleMapping);
						} else {
							// null target (unmapped roles)
							role.clearAttribute(TARGET);
						}
					}
				}
			}

			// set source role -> target mappings
			setRoleMapping(roleMapping);
		}
	}

	/**
	 * Update source-target information.
	 *
	 * Map the {@code target} object information ({@link NamedDto}) to a {@link RoleDto}; if the {@code target} is
	 * {@code null} then the return value is {@code null}.
	 *
	 * @param role
	 *            the role definition
	 * @return a {@link com.oblavel.codebeamer.persistence.dto.RoleDto} object.
	 */
	protected RoleDto getTargetRole(final Object role) {
		RoleDto result = null;
		Object target;
		if (role != null && (target = getAttribute(role, TARGET)) != null) {
			Integer id = getAttribute(target, ID);
			String name = null;
			if (id != null) {
				result = RoleDaoImpl.getInstance().findById(id);
			} else if ((name = getAttribute(target, NAME)) != null) {
				result = RoleDaoImpl.getInstance().findByName(name);
			}
		}
		return result;
	}

	/**
	 * Create mapping of source stereotypes of imported data roles to stereotypes defined in destination project.
	 *
	 * @param roles
	 *            - stereotypes in the source system
	 * @param importing
	 *            - {@code true} if stereotypes should be imported
	 * @param exporting
	 *            - {@code true} if stereotypes should be exported
	 * @return created source role mapping
	 */
	protected Map<Object, RoleDto> buildRoleMapping(final Object roles, final boolean importing, final boolean exporting) {
		// With no roles, or with both flags off, an immutable empty map is returned and nothing is
		// stored.
		Map<Object, RoleDto> result = Collections.emptyMap();
		if (roles != null && (importing || exporting)) {
			// check length of source roles
			int count = 0;
			Iterator<?> iterator = null;
			if (roles instanceof Collection) {
				final Collection<?> collection = ((Collection<?>)roles);
				if ((count = collection.size()) > 0) {
					iterator = collection.iterator();
				}
			} else if (roles instanceof JsonNode) {
				final JsonNode node = (JsonNode)roles;
				if (node.isArray() && (count = node.size()) > 0) {
					iterator = node.iterator();
				}
			}

			// process roles
			if (count > 0 && iterator != null) {
				// mapping of exported roles
				Map<Integer, NamedDto> exportMapping = null;

				// create mapping if importing is needed
				if (importing) {
					result = new HashMap<Object, RoleDto>(count);
				}

				// create mapping if exporting is needed
				if (exporting) {
					exportMapping = new HashMap<Integer, NamedDto>(count);
				}

				// collect source role mappings
				while (iterator.hasNext()) {
					final Object role = iterator.next();
					final RoleDto target = getTargetRole(role);
					if (target != null) {
						// register source -> target role mapping (import) if importing is needed
						if (importing) {
							addMapping(role, target, result);
						}

						// register source (target) -> export role mapping (export) if exporting is needed
						if (exporting && target.getId() != null) {
							final NamedDto exportRole = this.getNamed(role);
							if (exportRole != null) {
								// The export mapping is keyed by the local role id and holds the
								// source identity to export it as.
								exportMapping.put(target.getId(), exportRole);
							}
						}
					}
				}

				// store source role -> target role mapping
				if (importing) {
					setRoleMapping(result);
				}

				// store destination (target) role -> export role mapping
				if (exporting) {
					setRoleExport(exportMapping);
				}
			}
		}
		return result;
	}

	/**
	 * Update source-target information.
	 *
	 * Map the {@code target} object information ({@link NamedDto}) to a {@link TrackerChoiceOptionDto}; if the
	 * {@code target} is {@code null} then the return value is {@code null}.
	 *
	 * @param option
	 *            the {@link com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto} object definition
	 * @param options
	 *            available options in the target tracker layout
	 * @return target option
	 */
	protected TrackerChoiceOptionDto getTargetOption(final Object option, final Map<Object, TrackerChoiceOptionDto> options) {
		TrackerChoiceOptionDto result = null;
		Object target;
		if (option != null && options != null && (target = getAttribute(option, TARGET)) != null) {
			Integer id = getAttribute(target, ID);
			String name = null;
			if (id != null) {
				result = options.get(id);
			} else if ((name = getAttribute(target, NAME)) != null) {
				// Names are lower-cased because choice option maps use lower-cased names as keys.
				result = options.get(name.toLowerCase());
			}
		}
		return result;
	}

	/**
	 * Add mapped option to the option mapping.
	 *
	 * @param option
	 *            - source option
	 * @param target
	 *            - target option
	 * @param mappings
	 *            - target mappings
	 */
	protected void addOptionMapping(final Object option, final TrackerChoiceOptionDto target, final Map<Object, TrackerChoiceOptionDto> mappings) {
		addMapping(option, target, mappings);
	}

	/**
	 * Get configuration of option value.
	 *
	 * @param option
	 *            - option configuration
	 * @return configuration options to export
	 */
	protected abstract C getExportOptionValue(Object option);

	/**
	 * Create mapping of source stereotypes of imported data options to options defined in destination array.
	 *
	 * @param field
	 *            - field containing the options
	 * @param options
	 *            - options in the source system
	 * @param importing
	 *            - {@code true} if options should be imported
	 * @param exporting
	 *            - {@code true} if options should be exported
	 * @return created source option mapping
	 */
	protected Map<Object, TrackerChoiceOptionDto> buildOptionMapping(final TrackerLayoutLabelDto field, final Object options, final boolean importing, final boolean exporting) {
		Map<Object, TrackerChoiceOptionDto> result = Collections.emptyMap();
		if (field != null && field.getId() != null && options != null && (importing || exporting)) {
			// check length of source options
			int count = 0;
			Iterator<?> iterator = null;
			if (options instanceof Collection) {
				final Collection<?> collection = ((Collection<?>)options);
				if ((count = collection.size()) > 0) {
					iterator = collection.iterator();
				}
			} else if (options instanceof JsonNode) {
				final JsonNode node = (JsonNode)options;
				if (node.isArray() && (count = node.size()) > 0) {
					iterator = node.iterator();
				}
			}

			// process options
			if (count > 0 && iterator != null) {
				// existing field options
				final Map<Object, TrackerChoiceOptionDto> choiceOptions = this.getChoiceOptions(field.getId());

				// field and option id mapping for exporting
				Map<Integer, C> optionExport = null;

				// create mapping if importing is needed
				if (importing) {
					result = new HashMap<Object, TrackerChoiceOptionDto>(count);
				}

				// create mapping if exporting is needed
				if (exporting) {
					optionExport = new HashMap<Integer, C>(count);
				}

				// collect source option mappings
				while (iterator.hasNext()) {
					final Object option = iterator.next();
					final TrackerChoiceOptionDto target = getTargetOption(option, choiceOptions);
					if (target != null) {
						// register source -> target option mapping (import) if importing is needed
						if (importing) {
							addOptionMapping(option, target, result);
						}

						// register target option id with option export dto to be exported
						if (exporting && target.getId() != null) {
							final C exportOption = getExportOptionValue(option);
							if (exportOption != null) {
								optionExport.put(target.getId(), exportOption);
							}
						}
					}
				}

				// store source option -> target option mapping
				if (importing) {
					setChoiceValueMapping(field.getId(), result);
				}

				// store options to export
				if (exporting) {
					setOptionExport(field.getId(), optionExport);
				}
			}
		}
		return result;
	}

	/**
	 * Update source-target information.
	 *
	 * Map the {@code target} object information ({@link NamedDto})
	 *
	 * @param attrib
	 *            the imported property definition
	 * @param assocFields
	 *            available link type attributes in the target tracker layout
	 * @param assocImport
	 *            {@code true} if link type attributes are imported
	 * @param assocExport
	 *            link type attribute export
	 * @return transformed target tracker layout attribute
	 */
	protected TrackerLayoutLabelDto getTargetField(final Object attrib, final Map<Integer, TrackerLayoutLabelDto> assocFields, final boolean assocImport,
			final Map<String, F> assocExport) {
		TrackerLayoutLabelDto result = null;
		Object target;
		if (attrib != null && (target = getAttribute(attrib, TARGET)) != null) {
			Integer id = getAttribute(target, ID);
			String name = getAttribute(target, NAME);
			// For link attributes, import also needs assocImport, and export needs an export map
			// to write into.
			final boolean importing = this.isEnabled(target, 1) && (assocFields == null || assocImport == true);
			final boolean exporting = this.isEnabled(target, 2) && (assocFields == null || assocExport != null);
			// A name-only target is accepted only for link attributes. Tracker fields must be
			// referenced by id.
			if ((id != null || (assocFields != null && name != null)) && (importing || exporting)) {
				if (assocFields != null) {
					// locate mapped target field
					result = id != null ? assocFields.get(id) : null;

					// allocate new field (if import create enabled and mapping is missing)
					if (result != null) {
						name = result.getName();
					} else if (name != null && importing) {
						result = newAssocField(attrib, name);
					}

					// create field export configuration (mapping of exported local attributes)
					if (exporting && name != null) {
						final F fldExpVal = getExportFieldValue(attrib);
						if (fldExpVal != null) {
							final int type = fldExpVal.getInputType();
							// The export value loses its id but keeps its type, so it is written
							// again after the id is cleared.
							fldExpVal.setId(null);
							fldExpVal.setInputType(type);
							assocExport.put(name, fldExpVal);
						}
					}
				} else {
					result = this.getField(id);

					// process mapped target field
					if (result != null && result.getId() != null) {
						if (ROLEX.equals(result)) {
							// map stereotypes
							this.buildRoleMapping(getAttribute(attrib, OPTIONS), importing, exporting);
						} else if (result.isChoiceField()) {
							// map choice options
							this.buildOptionMapping(result, getAttribute(attrib, OPTIONS), importing, exporting);
						}

						// create mapping of source field to field export
						if (exporting) {
							final F fldExpVal = getExportFieldValue(attrib);
							if (fldExpVal != null) {
								// reset the identity of the field export value, keeping its type
								final int type = fldExpVal.getInputType();
								fldExpVal.setId(null);
								fldExpVal.setInputType(type);
								setExportField(result.getId(), fldExpVal);
							}
						}
					}
				}
			}

			// return to-be-synchronized-target, if it should not be synchronized return null
			if (!importing) {
				result = null;
			}
		}

		// return source->target mapped object
		return result;
	}

	/**
	 * Register source->target mapped field into the field mapping.
	 *
	 * @param attrib
	 *            - imported attribute with source-target mapped information
	 * @param field
	 *            - target tracker layout query
	 * @param mappings
	 *            - register source-target mapped object
	 * @param assoc
	 *            - attribute is a link type property
	 */
	protected void addFieldMapping(final Object attrib, final TrackerLayoutLabelDto field, final Map<Object, TrackerLayoutLabelDto> mappings, final boolean assoc) {
		final Object key = getAttributeKey(attrib);
		if (key != null) {
			mappings.put(key, field);
		}
	}

	/**
	 * Get configuration of field value.
	 *
	 * @param attrib
	 *            - source-target mapped field configuration
	 * @return configuration options to export
	 */
	protected abstract F getExportFieldValue(Object attrib);

	/**
	 * Create mapping of source attributes defined for imported data to attributes defined in destination tracker
	 * layout.
	 *
	 * @param attribs
	 *            - imported attributes
	 * @param assocFields
	 *            - available link type attributes in the target tracker layout
	 * @param assocImport
	 *            {@code true} if link type attributes are imported
	 * @param assocExport
	 *            link type attribute export
	 * @return imported attribute mapping
	 */
	protected Map<Object, TrackerLayoutLabelDto> buildFieldMapping(final Object attribs, final Map<Integer, TrackerLayoutLabelDto> assocFields, final boolean assocImport,
			final Map<String, F> assocExport) {
		Map<Object, TrackerLayoutLabelDto> result = Collections.emptyMap();
		if (attribs != null) {
			// check length of source attributes
			int count = 0;
			Iterator<?> iterator = null;
			if (attribs instanceof Collection) {
				final Collection<?> collection = ((Collection<?>)attribs);
				if ((count = collection.size()) > 0) {
					iterator = collection.iterator();
				}
			} else if (attribs instanceof JsonNode) {
				final JsonNode node = (JsonNode)attribs;
				if (node.isArray() && (count = node.size()) > 0) {
					iterator = node.iterator();
				}
			}

			// process attributes
			final Map<Object, TrackerLayoutLabelDto> keys = assocFields == null ? getKeyFields() : null;
			if ((keys != null && keys.size() > 0) || (count > 0 && iterator != null)) {
				result = new LinkedHashMap<Object, TrackerLayoutLabelDto>((keys != null ? keys.size() : 0) + count);

				// collect source field mappings
				if (iterator != null) {
					while (iterator.hasNext()) {
						final Object attrib = iterator.next();
						final TrackerLayoutLabelDto field = getTargetField(attrib, assocFields, assocImport, assocExport);
						if (field != null) {
							// register source attribute -> field mapping
							addFieldMapping(attrib, field, result, assocFields != null);
						}
					}
				}

				// add key (unique identification) fields for synchronization
				if (keys != null && keys.size() > 0) {
					for (final Map.Entry<Object, TrackerLayoutLabelDto> entry : keys.entrySet()) {
						final Object key = entry.getKey();
						final TrackerLayoutLabelDto target = entry.getValue();

						// there is valid key-source and key-target
						if (key != null && target != null) {
							// locate selected source field
							final TrackerLayoutLabelDto field = getFieldByName(target.getName());
							if (field != null) {
								// Key fields that already exist override attribute mappings for
								// the same key. Missing ones are not created here, unlike in
								// adjustFields.
								result.put(key, field);
							}
						}
					}
				}

				// store source attribute -> target field mapping
				if (assocFields == null) {
					setFieldMapping(result);
				}
			}
		}
		return result;
	}

	/**
	 * Return the unique key of the link type definition.
	 *
	 * @param linkType
	 *            a {@link java.lang.Object} object.
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getLinkTypeKey(final Object linkType) {
		return getKey(linkType);
	}

	/**
	 * Get configuration of link type.
	 *
	 * @param linkType
	 *            - source and target link type definition
	 * @param attributes
	 *            - export configuration on link type attributes
	 * @return created link type configuration
	 */
	protected AssociationExportConfiguration<F> getAssocExportConfig(final Object linkType, final Map<String, F> attributes) {
		AssociationExportConfiguration<F> result = null;
		final Object key = this.getLinkTypeKey(linkType);
		if (key instanceof Integer) {
			// An id key keeps the link type name. A string key is used as the name with no id.
			result = new AssociationExportConfiguration<F>((Integer)key, (String)getAttribute(linkType, NAME), attributes);
		} else if (key instanceof String) {
			result = new AssociationExportConfiguration<F>(null, (String)key, attributes);
		}
		return result;
	}

	/**
	 * Update source-target information.
	 *
	 * Map the {@code target} object information ({@link NamedDto})
	 *
	 * @param linkType
	 *            - imported link type definition
	 * @param assocTypes
	 *            - association type mapping
	 * @param assocFields
	 *            - available link type attributes in the target tracker layout
	 * @return created link type mapping
	 */
	protected AssociationImportConfiguration getAssocMapping(final Object linkType, final Map<Integer, ? extends AssociationTypeDto> assocTypes,
			final Map<Integer, TrackerLayoutLabelDto> assocFields) {
		AssociationImportConfiguration result = null;
		final Object target = getAttribute(linkType, TARGET);
		if (target != null) {
			final Integer assocTypeId = getAttribute(target, ID);
			final boolean importing = this.isEnabled(target, 1);
			final boolean exporting = this.isEnabled(target, 2);
			// Association types are resolved only by id. A name-only target cannot be mapped.
			if (assocTypeId != null && (importing || exporting)) {
				final AssociationTypeDto assocType = assocTypes.get(assocTypeId);
				if (assocType != null) {
					// prepare mapping for attribute export configuration
					final Map<String, F> attribExport = exporting ? new HashMap<String, F>(8) : null;

					// create link type attribute configuration
					final Map<Object, TrackerLayoutLabelDto> attribImport = this.buildFieldMapping(getAttribute(linkType, ATTRIBUTES), assocFields,
							importing, attribExport);

					// create mapping
					if (importing)
						result = new AssociationImportConfiguration(assocType, attribImport);

					// create export link type configuration
					if (exporting) {
						final AssociationExportConfiguration<F> exportConfig = getAssocExportConfig(linkType, attribExport);
						if (exportConfig != null) {
							this.setAssocExport(assocTypeId, exportConfig);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Register source->target association type mapping.
	 *
	 * @param linkType
	 *            - imported link type definition
	 * @param assocType
	 *            - destination association type and settings on transferring link attributes
	 * @param mappings
	 *            - register source->target mapped object
	 */
	protected void addAssocMapping(final Object linkType, final AssociationImportConfiguration assocType, final Map<Object, AssociationImportConfiguration> mappings) {
		final Object key = getLinkTypeKey(linkType);
		if (key != null) {
			mappings.put(key, assocType);
		}
	}

	/**
	 * Transform given link types and cache them for further usage.
	 *
	 * @param links
	 *            - imported link type definitions
	 * @param assocFields
	 *            - available link type attributes in the target tracker layout
	 * @return transformed target tracker layout attribute
	 */
	protected Map<Object, AssociationImportConfiguration> buildAssocMappings(final Object links, final Map<Integer, TrackerLayoutLabelDto> assocFields) {
		// check length of source link types
		int count = 0;
		Iterator<?> iterator = null;
		if (links instanceof Collection) {
			final Collection<?> collection = ((Collection<?>)links);
			if ((count = collection.size()) > 0) {
				iterator = collection.iterator();
			}
		} else if (links instanceof JsonNode) {
			final JsonNode node = (JsonNode)links;
			if (node.isArray() && (count = node.size()) > 0) {
				iterator = node.iterator();
			}
		}

		// process link types
		Map<Object, AssociationImportConfiguration> result = Collections.emptyMap();
		if (count > 0 && iterator != null) {
			// available association types
			final Map<Integer, ? extends AssociationTypeDto> assocTypes = PersistenceUtils.createLookupMap(this.getAssociationTypes());
			result = new LinkedHashMap<Object, AssociationImportConfiguration>(count);

			// collect source link type mappings
			while (iterator.hasNext()) {
				final Object linkType = iterator.next();
				final AssociationImportConfiguration assocType = this.getAssocMapping(linkType, assocTypes, assocFields);
				if (assocType != null) {
					// register source association type -> association type mapping with link mapping
					addAssocMapping(linkType, assocType, result);
				}
			}
		}

		// set association type map as it is available from now
		setAssocMappings(result);

		return result;
	}
}
