/*
 * Stores tracker fields as generic artifacts and keeps each field's layout configuration,
 * defaults, access permissions, reference filters and dependent value combinations through its own
 * mapped statements. Each field is saved through ArtifactDaoImpl, which this DAO joins as an
 * extension in setArtifactDao. prepare folds the configuration into the artifact columns: the
 * stereotype id goes into the generic reference id, the label into the name, and position and
 * access level are packed into the status id. addAttributes writes the remaining settings as
 * attributes, and bind rebuilds the configuration from both when reading. Tracker-wide writers
 * compare each field with the template tracker's version and store only overrides, with explicit
 * markers where an inherited value is cleared; the inner ReferenceFilterPropagator pushes a
 * template's filter changes down to its sub-trackers, and value combination lookups are cached in
 * a cache that invalidation clears as a whole rather than by tracker.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.LinkedReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import org.springframework.transaction.TransactionStatus;

/**
 * Singleton DAO that serves both as TrackerFieldDao and as the artifact extension for field
 * artifacts. Both collaborators must be injected before use. artifactDao is needed by the
 * creation, lookup, permission and removal methods. trackerDao is needed by every method that
 * consults the tracker hierarchy or template trackers. A call made before injection fails on the
 * null field.
 */
public class TrackerFieldDaoImpl extends AbstractReferableDaoImpl<TrackerFieldDto> implements TrackerFieldDao, ArtifactDao.Extension<TrackerFieldDto>{

	private static final Logger logger  = Logger.getLogger(TrackerFieldDaoImpl.class);

	/**
	 * Created eagerly at class load; getInstance always returns this one object, so the injected
	 * collaborators are shared by all callers.
	 */
	private static final TrackerFieldDaoImpl instance = new TrackerFieldDaoImpl();

	/**
	 * Allow simple text formatting plus line breaks and a few inline tags
	 */
	private static final Whitelist htmlTags = Whitelist.simpleText().addTags("br", "small", "sub", "sup", "font");

	/**
	 * Shared Cleaner built once from htmlTags; cleanHtml passes every title and label through it,
	 * so the allowed markup is simpleText plus the five added tags.
	 */
	private static final Cleaner cleaner = new Cleaner(htmlTags);

	/**
	 * Attribute keys written by addAttributes and read back by bind; renaming one means attributes
	 * stored under the old key are no longer read. needsNewRevision reports changes under the same
	 * names.
	 */
	public static final String ID = "id";

	/**
	 * Used only as the change name for a moved field in needsNewRevision; the position itself
	 * travels in the status id, not in the attributes.
	 */
	public static final String POSITION = "pos";

	public static final String TYPE = "type";

	/**
	 * Like POSITION, only a change name: the access level is packed into the status id by prepare.
	 */
	public static final String ACCESS = "access";

	/**
	 * Also the key of a saved filter's name inside the filter object that bind reads.
	 */
	public static final String NAME = "name";

	public static final String TITLE = "title";

	public static final String LISTABLE = "list";

	public static final String FORMULA = "formula";

	public static final String REQUIRED = "required";

	public static final String AGGREGATION = "aggr";

	public static final String DISTRIBUTION = "dist";

	public static final String MINIMUM = "min";

	public static final String MAXIMUM = "max";

	public static final String WIDTH = "width";

	public static final String HEIGHT = "height";

	public static final String COLSPAN = "colspan";

	public static final String NEWLINE = "newline";

	public static final String MULTIPLE = "multiple";

	/**
	 * Key of the list of reference filter maps; QUALIFIER, DOMAIN, FILTER and FLAGS are keys
	 * inside each list entry.
	 */
	public static final String REFERENCES = "references";

	public static final String QUALIFIER = "qualifier";

	public static final String DOMAIN = "domain";

	public static final String FILTER = "filter";

	public static final String FLAGS = "flags";

	/**
	 * Use this name as a stub for a missing field name.
	 */
	public static final String STUB_NAME = "..";

	/**
	 * Generic artifact DAO that creates, updates, removes, deletes and finds the field artifacts;
	 * set through setArtifactDao.
	 */
	private ArtifactDaoImpl artifactDao;

	/**
	 * Source of the tracker template hierarchy, template tracker ids and project trackers; set
	 * through setTrackerDao.
	 */
	private TrackerDao trackerDao;

	protected TrackerFieldDaoImpl() {
		// Hands the base class the artifact entity-cache type together with TrackerFieldDto and
		// ReadOnlyFieldDto, the read-only wrapper that createCacheEntry returns.
		super(EntityCache.ARTIFACT_TYPE, TrackerFieldDto.class, ReadOnlyFieldDto.class);
	}

	public static TrackerFieldDao getInstance() {
		return instance;
	}

	@Override
	public int getArtifactType() {
		// Artifact type number of field artifacts; create and setTrackerFields pass the same
		// literal to artifactDao.create, so the three places must agree.
		return 25;
	}

	@Override
	public ArtifactDao.Extension<? super TrackerFieldDto> getSuperExtension() {
		// Fields have no parent extension, so no other extension is consulted for them.
		return null; // no super-type
	}

	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		// Registers this object as an extension of the given artifact DAO; passing null only
		// clears the reference and registers nothing, and a previously set DAO is not told
		// anything.
		this.artifactDao = artifactDao;
		if (artifactDao!=null) {
			artifactDao.registerExtension(this);
		}
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * Trims the input and returns null for null or blank text. Only text containing '<' or '>' is
	 * parsed and cleaned; other text comes back trimmed but otherwise as given, ampersands
	 * included. Cleaned markup keeps only whitelisted tags and is written out without pretty
	 * printing, with XHTML escaping. Any "<br />" in the output is rewritten as "<BR>". For
	 * example " <b>Due</b> date " comes back as "<b>Due</b> date", while "a & b" is returned
	 * unchanged.
	 */
	public static String cleanHtml(String html) {
		if ((html = StringUtils.trimToNull(html))!=null &&
			(html.contains("<") || html.contains(">"))
		) {
			Document dirty = Jsoup.parseBodyFragment(html);
			Document clean = cleaner.clean(dirty);
			clean.outputSettings().charset("UTF-8");
			clean.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
			clean.outputSettings().prettyPrint(false);
			// body().html() yields only the inner markup of the body, so no html or body wrapper
			// tags end up in the stored text.
			html = clean.body().html();
			html = StringUtils.replace(html, "<br />", "<BR>");
		}
		return html;
	}

	/**
	 * Copies the field configuration into the artifact's attribute map. Every key is either set or
	 * removed, so a key left from an earlier state never survives once its setting is cleared.
	 * Nothing happens when the field, its configuration or the map is null. Titles are cleaned
	 * with cleanHtml and formula, minimum and maximum are trimmed, so blank strings count as unset
	 * and remove their key.
	 */
	@Override
	public void addAttributes(TrackerFieldDto field, Map<String, Object> attributes) {
		TrackerLayoutLabelDto config = null;
		if (field!=null && (config=field.getConfiguration())!=null && attributes!=null) {
			Integer type = config.getValueType();
			// A value type of zero or less counts as unset and removes the key.
			if (type!=null && type>0) {
				attributes.put(TYPE, type);
			} else {
				attributes.remove(TYPE);
			}

			String title = cleanHtml(config.getTitle());
			if (title!=null) {
				attributes.put(TITLE, title);
			} else {
				attributes.remove(TITLE);
			}

			Boolean listable = config.getListable();
			if (listable!=null) {
				attributes.put(LISTABLE, listable);
			} else {
				attributes.remove(LISTABLE);
			}

			Boolean multiple = config.getMultipleSelection();
			if (multiple!=null) {
				attributes.put(MULTIPLE, multiple);
			} else {
				attributes.remove(MULTIPLE);
			}

			Boolean required = config.getRequired();
			if (required!=null) {
				attributes.put(REQUIRED, required);
			} else {
				attributes.remove(REQUIRED);
			}

			String formula = StringUtils.trimToNull(config.getFormula());
			if (formula!=null) {
				attributes.put(FORMULA, formula);
			} else {
				attributes.remove(FORMULA);
			}

			Integer aggrRuleId = config.getAggregationRuleId();
			if (aggrRuleId!=null) {
				attributes.put(AGGREGATION, aggrRuleId);
			} else {
				attributes.remove(AGGREGATION);
			}

			Integer distRuleId = config.getDistributionRuleId();
			if (distRuleId!=null) {
				attributes.put(DISTRIBUTION, distRuleId);
			} else {
				attributes.remove(DISTRIBUTION);
			}

			String minValue = StringUtils.trimToNull(config.getMinValue());
			if (minValue!=null) {
				attributes.put(MINIMUM, minValue);
			} else {
				attributes.remove(MINIMUM);
			}

			String maxValue = StringUtils.trimToNull(config.getMaxValue());
			if (maxValue!=null) {
				attributes.put(MAXIMUM, maxValue);
			} else {
				attributes.remove(MAXIMUM);
			}

			Integer width = config.getCols();
			if (width!=null) {
				attributes.put(WIDTH, width);
			} else {
				attributes.remove(WIDTH);
			}

			Integer height = config.getRows();
			if (height!=null) {
				attributes.put(HEIGHT, height);
			} else {
				attributes.remove(HEIGHT);
			}

			Integer colspan = config.getColspan();
			if (colspan!=null) {
				attributes.put(COLSPAN, colspan);
			} else {
				attributes.remove(COLSPAN);
			}

			Boolean newline = config.getBreakRow();
			if (newline!=null) {
				attributes.put(NEWLINE, newline);
			} else {
				attributes.remove(NEWLINE);
			}

			List<Map<String, Object>> references = null;
			// Each filter with a type id becomes an ordered map, and filters without one are
			// dropped. For example type 9, name " x ", a domain of type 3 with id 7, and flags 0
			// give {type: 9, qualifier: "x", domain: {type: 3, id: 7}}. The name is trimmed, and
			// flags of zero are left out.
			if (config.getReferenceFilters()!=null && config.getReferenceFilters().size()>0) {
				references = new ArrayList<Map<String,Object>>(config.getReferenceFilters().size());
				for (ReferenceFilterDto refFilter : config.getReferenceFilters()) {
					if (refFilter!=null && refFilter.getTypeId()!=null) {
						Map<String, Object> ref = new LinkedHashMap<String, Object>(8);
						ref.put(TYPE, refFilter.getTypeId());

						String qualifier = StringUtils.trimToNull(refFilter.getName());
						if (qualifier!=null) {
							ref.put(QUALIFIER, qualifier);
						}

						ReferenceDto<?> domain = refFilter.getReference();
						// The domain entry needs a type id; its object id is optional, so a domain
						// without an object id is stored with its type alone.
						if (domain!=null && domain.getTypeId()!=null) {
							Map<String, Object> dom = new LinkedHashMap<String, Object>(4);
							dom.put(TYPE, domain.getTypeId());
							if (domain.getId()!=null) {
								dom.put(ID, domain.getId());
							}
							ref.put(DOMAIN, dom);
						}

						// Only a saved filter with an id is written; bind reads back its id and
						// name keys and ignores a filter object without an integer id.
						if (refFilter.getFilter()!=null && refFilter.getFilter().getId()!=null) {
							ref.put(FILTER, new NamedDto(refFilter.getFilter()));
						}

						// Only positive flags are written; when they are omitted, bind leaves the
						// flags of the rebuilt filter at their default.
						if (refFilter.getFlags() > 0) {
							ref.put(FLAGS, refFilter.getFlags());
						}
						references.add(ref);
					}
				}
			}

			// If every filter lacked a type id the list is empty, and the key is removed rather
			// than stored as an empty array.
			if (references!=null && references.size()>0) {
				attributes.put(REFERENCES, references);
			} else {
				attributes.remove(REFERENCES);
			}
		}
	}

	/**
	 * Rebuilds a field's configuration from the artifact columns and attributes when the artifact
	 * is read. It does nothing if the field already has a configuration, so a second call keeps
	 * the first result. Each recognised key is removed from the attribute node even when its value
	 * has the wrong JSON type, in which case the setting stays unset. Keys this method does not
	 * know remain in the node.
	 */
	@Override
	public void bind(TrackerFieldDto field, ObjectNode attributes) {
		if (field!=null && field.getConfiguration()==null) {
			TrackerLayoutLabelDto config = new TrackerLayoutLabelDto();
			ArtifactDto parent = field.getParent();
			if (parent instanceof TrackerDto) {
				config.setTracker((TrackerDto)parent);
			}

			// The generic reference id carries the field stereotype id that prepare copied from
			// the configuration id.
			config.setId(field.getGenericReferenceId());
			// STUB_NAME is the placeholder prepare writes for a missing label, so it is turned
			// back into a null label here.
			config.setLabel(StringUtils.equals(field.getName(),STUB_NAME) ? null : cleanHtml(field.getName()));
			config.setDescription(field.getDescription());

			if (field.getStatus()!=null && field.getStatus().getId()!=null) {
				// The status id packs the position in the tens and the access level plus one in
				// the units. For example 123 gives offset 12 and access level 2, 7 gives access
				// level 6 with no offset, and 10 gives offset 1 with no access control. Values
				// below 10 leave the offset null rather than zero.
				int positionPlusAccessCtrl = field.getStatus().getId();
				if (positionPlusAccessCtrl >= 10) {
					config.setOffset(positionPlusAccessCtrl / 10);
					positionPlusAccessCtrl %= 10;
				}

				if (positionPlusAccessCtrl > 0) {
					// 0 means that no access control applies, otherwise the stored value is the access level plus one
					config.setAccessCtrl(positionPlusAccessCtrl - 1);
				}
			}

			if (attributes!=null) {
				// Integer settings must be JSON integers: a textual "3" is removed from the node
				// but not applied.
				JsonNode type = attributes.remove(TYPE);
				if (type!=null && type.isInt()) {
					config.setValueType(type.asInt());
				}

				JsonNode title = attributes.remove(TITLE);
				if (title!=null && title.isTextual()) {
					config.setTitle(cleanHtml(title.asText()));
				}

				JsonNode listable = attributes.remove(LISTABLE);
				if (listable!=null && listable.isBoolean()) {
					config.setListable(listable.asBoolean());
				}

				JsonNode multiple = attributes.remove(MULTIPLE);
				if (multiple!=null && multiple.isBoolean()) {
					config.setMultipleSelection(multiple.asBoolean());
				}

				JsonNode required = attributes.remove(REQUIRED);
				if (required!=null && required.isBoolean()) {
					config.setRequired(required.asBoolean());
				}

				JsonNode formula = attributes.remove(FORMULA);
				if (formula!=null && formula.isTextual()) {
					config.setFormula(StringUtils.trimToNull(formula.asText()));
				}

				JsonNode aggregation = attributes.remove(AGGREGATION);
				if (aggregation!=null && aggregation.isInt()) {
					config.setAggregationRuleId(aggregation.asInt());
				}

				JsonNode distribution = attributes.remove(DISTRIBUTION);
				if (distribution!=null && distribution.isInt()) {
					config.setDistributionRuleId(distribution.asInt());
				}

				JsonNode minValue = attributes.remove(MINIMUM);
				if (minValue!=null && minValue.isTextual()) {
					config.setMinValue(StringUtils.trimToNull(minValue.asText()));
				}

				JsonNode maxValue = attributes.remove(MAXIMUM);
				if (maxValue!=null && maxValue.isTextual()) {
					config.setMaxValue(StringUtils.trimToNull(maxValue.asText()));
				}

				JsonNode width = attributes.remove(WIDTH);
				if (width!=null && width.isInt()) {
					config.setCols(width.asInt());
				}

				JsonNode height = attributes.remove(HEIGHT);
				if (height!=null && height.isInt()) {
					config.setRows(height.asInt());
				}

				JsonNode colspan = attributes.remove(COLSPAN);
				if (colspan!=null && colspan.isInt()) {
					config.setColspan(colspan.asInt());
				}

				JsonNode newline = attributes.remove(NEWLINE);
				if (newline!=null && newline.isBoolean()) {
					config.setBreakRow(newline.asBoolean());
				}

				JsonNode references = attributes.remove(REFERENCES);
				// Entries that are not objects or lack an integer type are skipped. A domain needs
				// an integer type and may carry an integer id; a saved filter needs an integer id
				// and may carry a name.
				if (references!=null && references.isArray() && references.size()>0) {
					List<ReferenceFilterDto> refFilters = new ArrayList<ReferenceFilterDto>(references.size());
					Iterator<JsonNode> it = references.iterator();
					while (it.hasNext()) {
						JsonNode reference = it.next();
						if (reference!=null && reference.isObject()) {
							type = reference.get(TYPE);
							if (type!=null && type.isInt()) {
								ReferenceFilterDto refFilter = new ReferenceFilterDto();
								refFilter.setTypeId(type.asInt());

								JsonNode qualifier = reference.get(QUALIFIER);
								if (qualifier!=null && qualifier.isTextual()) {
									refFilter.setName(StringUtils.trimToNull(qualifier.asText()));
								}

								JsonNode domain = reference.get(DOMAIN);
								if (domain!=null && domain.isObject()) {
									type = domain.get(TYPE);
									if (type!=null && type.isInt()) {
										ReferenceDto<ReferableDto> domainRef = new ReferenceDto<ReferableDto>(type.asInt(), null);
										JsonNode domainId = domain.get(ID);
										if (domainId!=null && domainId.isInt()) {
											domainRef.setId(domainId.asInt());
										}
										refFilter.setReference(new ReadOnlyReferenceDto<ReferableDto>(domainRef));
									}
								}

								JsonNode id = null;
								JsonNode filter = reference.get(FILTER);
								if (filter!=null && filter.isObject()) {
									id = filter.get(ID);
									if (id!=null && id.isInt()) {
										NamedDto filterDto = new NamedDto(id.asInt(), null);

										JsonNode name = filter.get(NAME);
										if (name !=null && name.isTextual()) {
											filterDto.setName(StringUtils.trimToNull(name.asText()));
										}

										refFilter.setFilter(new ReadOnlyNamedDto(filterDto));
									}
								}

								JsonNode flags = reference.get(FLAGS);
								if (flags!=null && flags.isInt()) {
									refFilter.setFlags(flags.asInt());
								}

								// Each rebuilt filter is wrapped in ReadOnlyReferenceFilterDto,
								// and the list is only set, made unmodifiable, when at least one
								// entry survived.
								refFilters.add(new ReadOnlyReferenceFilterDto(refFilter));
							}
						}
					}
					if (refFilters.size()>0) {
						config.setReferenceFilters(Collections.unmodifiableList(refFilters));
					}
				}
			}

			// Setting the configuration last is what makes a repeated bind a no-op.
			field.setConfiguration(config);
		}
	}

	/**
	 * Writes a field's configuration into its artifact columns, as the reverse of bind. The field
	 * must not be null, and its parent must be a tracker with an id. Its configuration must have a
	 * non-negative stereotype id; otherwise an IllegalArgumentException is thrown before anything
	 * on the field is changed.
	 */
	@Override
	public void prepare(TrackerFieldDto field, BinaryStreamDto content, boolean existing) {
		ArtifactDto parent = field.getParent();
		if (parent instanceof TrackerDto && parent.getId()!=null) {
			TrackerLayoutLabelDto configuration = field.getConfiguration();
			if (configuration!=null && configuration.getId()!=null && configuration.getId() >= 0) {
				// Encodes as bind decodes: the offset, clamped to between 0 and Integer.MAX_VALUE
				// / 10, times ten, plus the access level plus one, clamped to 0..9. Offset 12 with
				// access level 2 gives 123. A null or negative access level adds 0, and access
				// levels of 8 and above all store 9, which reads back as 8.
				int positionAndAccessCtrl = (configuration.getOffset()!=null ? (Math.max(0, Math.min(configuration.getOffset(), Integer.MAX_VALUE / 10)) * 10) : 0)
						  + (configuration.getAccessCtrl()!=null ? Math.max(0, Math.min(configuration.getAccessCtrl() + 1, 9)) : 0);
				// the access level is stored incremented by one, so that 0 means no access control

				field.setGenericReferenceId(configuration.getId());
				// A packed value of zero stores no status at all, which bind reads as no offset
				// and no access control.
				field.setStatus(positionAndAccessCtrl > 0 ? new ArtifactStatusDto(positionAndAccessCtrl, null) : null);
				// The label is cleaned of markup, and a label that cleans to null is stored as
				// STUB_NAME so the artifact name is never empty; the description is trimmed, blank
				// becoming null.
				field.setName(StringUtils.defaultString(cleanHtml(configuration.getLabel()), STUB_NAME));
				field.setDescription(StringUtils.trimToNull(configuration.getDescription()));
			} else {
				throw new IllegalArgumentException("A field must have a configuration with at least the field stereotype id");
			}
		} else {
			throw new IllegalArgumentException("A field must be attached to a parent tracker");
		}
	}

	/**
	 * Create field configurations, default values and access permissions for all fields of a new tracker.
	 * 
	 * @param transaction the current transaction status
	 * @param user the current user
	 * @param tracker the new tracker
	 * @param fields all fields to be present in the tracker
	 * @param defaults default values for the new fields, identified by the field stereotype id
	 * @param permissions field access permissions per status and field stereotype id
	 * @return a map of all new fields, keyed by the field stereotype id
	 * @throws Exception
	 */
	@Override
	public Map<Integer, TrackerFieldDto> create(TransactionStatus transaction, UserDto user, TrackerDto tracker, Collection<TrackerFieldDto> fields, Collection<TrackerLayoutLabelDto> defaults,
			Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> permissions) throws Exception {
		// An immutable empty map is returned when the tracker has no id or there are no fields, so
		// callers must not add to the result in that case.
		Map<Integer, TrackerFieldDto> result = Collections.emptyMap();
		if (tracker!=null &&
			tracker.getId()!=null &&
			fields!=null &&
			fields.size()>0
		) {
			// The fields are created first so each gets its object id, which the filter, default
			// and permission rows below refer to. A field without an id afterwards, or without a
			// configuration, is left out of the result, and its filters and permissions are
			// skipped.
			artifactDao.create(transaction, 25, fields);

			List<ReferenceFilterDto> references = new ArrayList<ReferenceFilterDto>(fields.size());
			result = new HashMap<Integer, TrackerFieldDto>(fields.size());
			for (TrackerFieldDto field : fields) {
				TrackerLayoutLabelDto config;
				if (field!=null &&
					field.getId()!=null &&
					(config=field.getConfiguration())!=null
				) {
					// put into map for efficient retrieval later
					result.put(config.getId(), field);

					Collection<? extends ReferenceFilterDto> filters;
					if ((filters=config.getReferenceFilters())!=null && filters.size()>0) {
						for (ReferenceFilterDto filter : filters) {
							if (filter!=null) {
								// Before insertion a filter's id holds the owning field's object
								// id; the caller's filter objects are changed in place.
								filter.setId(field.getId());
								references.add(filter);
							}
						}
					}
				}
			}
			batch(transaction, 1, references.size(), "insertReferenceFilter", references);

			if (defaults!=null && defaults.size()>0) {
				for (TrackerLayoutLabelDto dfltValue : defaults) {
					if (dfltValue!=null) {
						// A default is matched to its new field by stereotype id and then given
						// the tracker and, in its offset, the field's object id. Defaults with no
						// matching field are still inserted with whatever tracker and offset they
						// came with.
						TrackerFieldDto field = result.get(dfltValue.getId()); // NOTE: id is stereotype id
						if (field!=null) {
							dfltValue.setTracker(tracker);
							dfltValue.setOffset(field.getId());
						}
					}
				}
				batch(transaction, 1, defaults.size(), "insertTrackerFieldDefaults", defaults);
			}

			if (permissions!=null && permissions.size()>0) {
				// The permission map is keyed by status id, then by field stereotype id, and only
				// the keys of the innermost map are used. Each granted permission gives one row.
				// For status 5 and stereotype 12, created as object 900, permissions A and B give
				// the rows (900, 12, 5, A) and (900, 12, 5, B).
				List<TrackerFieldAccessPermissionDto> accessPerms = new ArrayList<TrackerFieldAccessPermissionDto>(permissions.size() * 8);
				for (Map.Entry<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> status : permissions.entrySet()) {
					Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> fieldsPerms = status.getValue();
					if (fieldsPerms!=null && fieldsPerms.size()>0) {
						for (Map.Entry<Integer, Map<AccessPermissionDto, AccessPermissionDto>> fieldPerms : fieldsPerms.entrySet()) {
							TrackerFieldDto field = result.get(fieldPerms.getKey()); // NOTE: id is stereotype id
							if (field!=null && fieldPerms.getValue()!=null) {
								for (AccessPermissionDto accessPerm : fieldPerms.getValue().keySet()) {
									accessPerms.add(new TrackerFieldAccessPermissionDto(field.getId(), fieldPerms.getKey(), status.getKey(), accessPerm));
								}
							}
						}
					}
				}
				batch(transaction, 1, accessPerms.size(), "insertTrackerLayoutPermission", accessPerms);
			}
		}
		return result;
	}

	/**
	 * This and the next two overrides are empty: nothing field-specific is stored for a single
	 * created field, copied, or evicted here.
	 */
	@Override
	public void create(TransactionStatus transaction, TrackerFieldDto field, BinaryStreamDto content) throws Exception {
	}

	@Override
	public void copy(TransactionStatus transaction, VersionReferenceDto<? extends TrackerFieldDto> source, TrackerFieldDto target) throws Exception {
	}

	@Override
	public void removeFromCache(Integer artifactId) {
	}

	/**
	 * Adjusts the list of changed property names for a field update. The generic "status", name
	 * and description entries are dropped and replaced by one entry per configuration property
	 * that differs. A missing configuration on either side counts as an empty one, and a changed
	 * stereotype id is refused with an IllegalArgumentException. Both fields and the list must be
	 * non-null, and the list must be modifiable.
	 */
	@Override
	public void needsNewRevision(TrackerFieldDto head, TrackerFieldDto field, List<String> diff) {
		TrackerLayoutLabelDto oldConf = head.getConfiguration()!=null ? head.getConfiguration() : new TrackerLayoutLabelDto();
		TrackerLayoutLabelDto newConf = field.getConfiguration()!=null ? field.getConfiguration() : new TrackerLayoutLabelDto();

		// name and description are compared via the field configuration below
		diff.remove("status");
		diff.remove(NAME);
		diff.remove("description");

		if (!IdentifiableDto.equals(oldConf, newConf)) {
			throw new IllegalArgumentException("The field stereotype ID cannot be changed");
		}

		if (IdentifiableDto.compareInteger(oldConf.getOffset(), newConf.getOffset())!=0) {
			diff.add(POSITION);
		}

		if (oldConf.getInputType()!=newConf.getInputType()) {
			diff.add(TYPE);
		}

		if (NamedDto.compareString(oldConf.getLabel(), newConf.getLabel())!=0) {
			diff.add(NAME);
		}

		if (NamedDto.compareString(oldConf.getTitle(), newConf.getTitle())!=0) {
			diff.add(TITLE);
		}

		if (NamedDto.compareString(oldConf.getDescription(), newConf.getDescription())!=0) {
			diff.add("description");
		}

		// Boolean settings compare null as false, so null against FALSE is not a change while null
		// against TRUE is.
		if (Boolean.TRUE.equals(oldConf.getListable())!=Boolean.TRUE.equals(newConf.getListable())) {
			diff.add(LISTABLE);
		}

		if (NamedDto.compareString(oldConf.getFormula(), newConf.getFormula())!=0) {
			diff.add(FORMULA);
		}

		if (IdentifiableDto.compareInteger(oldConf.getAccessCtrl(), newConf.getAccessCtrl())!=0) {
			diff.add(ACCESS);
		}

		if (IdentifiableDto.compareInteger(oldConf.getAggregationRuleId(), newConf.getAggregationRuleId())!=0) {
			diff.add(AGGREGATION);
		}

		if (IdentifiableDto.compareInteger(oldConf.getDistributionRuleId(), newConf.getDistributionRuleId())!=0) {
			diff.add(DISTRIBUTION);
		}

		if (NamedDto.compareString(oldConf.getMinValue(), newConf.getMinValue())!=0) {
			diff.add(MINIMUM);
		}

		if (NamedDto.compareString(oldConf.getMaxValue(), newConf.getMaxValue())!=0) {
			diff.add(MAXIMUM);
		}

		if (IdentifiableDto.compareInteger(oldConf.getCols(), newConf.getCols())!=0) {
			diff.add(WIDTH);
		}

		if (IdentifiableDto.compareInteger(oldConf.getRows(), newConf.getRows())!=0) {
			diff.add(HEIGHT);
		}

		if (IdentifiableDto.compareInteger(oldConf.getColspan(), newConf.getColspan())!=0) {
			diff.add(COLSPAN);
		}

		if (Boolean.TRUE.equals(oldConf.getBreakRow())!=Boolean.TRUE.equals(newConf.getBreakRow())) {
			diff.add(NEWLINE);
		}

		if (Boolean.TRUE.equals(oldConf.getMultipleSelection())!=Boolean.TRUE.equals(newConf.getMultipleSelection())) {
			diff.add(MULTIPLE);
		}

		if (Boolean.TRUE.equals(oldConf.getRequired())!=Boolean.TRUE.equals(newConf.getRequired())) {
			diff.add(REQUIRED);
		}

		// Reference filters are compared as sets, so order does not matter, and equality rests on
		// ReferenceFilterDto.equals and hashCode. A list is copied into a HashSet, a set is used
		// as it is, and null or empty counts as empty.
		Set<ReferenceFilterDto> oldRefFilters = (oldConf.getReferenceFilters()!=null && oldConf.getReferenceFilters().size()>0) ?
				((oldConf.getReferenceFilters() instanceof Set<?>) ? (Set<ReferenceFilterDto>)oldConf.getReferenceFilters() : new HashSet<ReferenceFilterDto>(oldConf.getReferenceFilters())) : Collections.<ReferenceFilterDto>emptySet();

		Set<ReferenceFilterDto> newRefFilters = (newConf.getReferenceFilters()!=null && newConf.getReferenceFilters().size()>0) ?
				((newConf.getReferenceFilters() instanceof Set<?>) ? (Set<ReferenceFilterDto>)newConf.getReferenceFilters() : new HashSet<ReferenceFilterDto>(newConf.getReferenceFilters())) : Collections.<ReferenceFilterDto>emptySet();

		if (!oldRefFilters.equals(newRefFilters)) {
			diff.add(REFERENCES);
		}
	}

	@Override
	public void update(TransactionStatus transaction, TrackerFieldDto head, TrackerFieldDto field, BinaryStreamDto content) throws Exception {
	}

	@Override
	public void remove(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
	}

	@Override
	public void restore(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
	}

	/**
	 * Removes the defaults, reference filters and value combinations stored for the given field
	 * object ids; the collection must be non-null.
	 */
	@Override
	public void delete(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
		batch(transaction, 3, objectIds.size(), "deleteFieldDefaults", objectIds);
		batch(transaction, 3, objectIds.size(), "deleteFieldReferenceFilters", objectIds);
		batch(transaction, 3, objectIds.size(), "deleteFieldValueCombinations", objectIds);
	}

	@Override
	public List<AccessPermissionDto> prepareAccessPermissions(Integer fieldId, List<AccessPermissionDto> accessPermissions, Set<Integer> objectIds) {
		// Returns the given permissions unchanged, adding none for fields.
		return accessPermissions;
	}

	@Override
	public void getAccessPermissions(Set<Integer> artifactIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> result) {
	}

	/*
	 * Implementation of Extension interface
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerFieldDto> fields) {
		// The raw cast lets the artifact DAO prepare the cache for the fields as plain artifacts.
		artifactDao.preparePermissionCheck(cache, (Collection) fields);
	}

	@Override
	public TrackerFieldDto checkPermissions(EntityCache cache, TrackerFieldDto field) {
		// With a user in the cache and a saved field, a field whose parent cannot be resolved in
		// the cache is hidden by returning null. A visible field is always readable but never
		// writable. The final check then hides deleted fields, except when there is no cache or
		// user or the cache ignores the deleted flag for artifacts. For example a deleted field
		// read with a user and without IgnoreDeletedFlag returns null.
		if (cache!=null && cache.getUser()!=null && field!=null && field.getId()!=null) {
			ArtifactDto parent = cache.getArtifact(field.getParent());
			if (parent==null) {
				return null;
			}
			field.setReadable(true);
			field.setWritable(false);
		}
		return field!=null && (cache==null || cache.getUser()==null || !field.isDeleted() || cache.hasOption(EntityCache.ARTIFACT_TYPE, EntityCache.Option.IgnoreDeletedFlag)) ? field : null;
	}

	@Override
	public TrackerFieldDto createCacheEntry(EntityCache cache, TrackerFieldDto field) {
		// Swaps the project, parent, owner and last modifier for the cache's instances where the
		// cache knows them, keeping the field's own references otherwise, and returns the field
		// wrapped in ReadOnlyFieldDto. Without a cache or field the argument is returned as is,
		// unwrapped.
		if (cache!=null && field!=null) {
			ProjectDto project = cache.getProject(field.getProject());
			if (project!=null) {
				field.setProject(project);
			}

			ArtifactDto parent = cache.getArtifact(field.getParent());
			if (parent!=null) {
				field.setParent(parent);
			}

			UserDto owner = cache.getUser(field.getOwner());
			if (owner!=null) {
				field.setOwner(owner);
			}

			UserDto modifier = cache.getUser(field.getLastModifiedBy());
			if (modifier!=null) {
				field.setLastModifiedBy(modifier);
			}

			field = new ReadOnlyFieldDto(field);
		}
		return field;
	}

	@Override
	protected List<TrackerFieldDto> findListByIds(UserDto user, Collection<Integer> fieldIds) {
		// Bulk lookup by ids is not served by this DAO: it logs a warning and returns nothing,
		// while findById goes through the artifact DAO.
		logger.warn("findListByIds() should not be called");
		return Collections.emptyList();
	}

	@Override
	public TrackerFieldDto findById(UserDto user, Integer fieldId) {
		// Any artifact that is not a field, as well as an unknown id, yields null.
		ArtifactDto found = artifactDao.findById(user, fieldId);
		return found instanceof TrackerFieldDto ? (TrackerFieldDto)found : null;
	}

	@Override
	public List<TrackerFieldDto> findById(UserDto user, Collection<?> objIds) {
		List<TrackerFieldDto> result = Collections.emptyList();
		// Artifacts of other kinds among the found ones are left out, so the result may be shorter
		// than the id list.
		List<ArtifactDto> found = artifactDao.findById(user, objIds);
		if (found!=null && found.size()>0) {
			result = new ArrayList<TrackerFieldDto>(found.size());
			for (ArtifactDto artifact : found) {
				if (artifact instanceof TrackerFieldDto) {
					result.add((TrackerFieldDto)artifact);
				}
			}
		}
		return result;
	}

	/**
	 * The query row's id is the field object id and its typeId the stereotype id, so the map goes
	 * from object id to stereotype id; getTrackerFieldIds builds the reverse from the same query.
	 * Without a tracker id or rows the result is an immutable empty map.
	 */
	@Override
	public Map<Integer, Integer> getStereotypePerFieldId(Integer trackerId, boolean includingDeleted) {
		Map<Integer, Integer> result = Collections.emptyMap();
		if (trackerId!=null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("deleted", includingDeleted);
			List<ReferenceDto> found = findList("findTrackerFieldStereotypeIds", params);
			if (found!=null && found.size()>0) {
				result = new HashMap<Integer, Integer>(found.size());
				for (ReferenceDto field : found) {
					result.put(field.getId(), field.getTypeId());
				}
			}
		}
		return result;
	}

	/**
	 * Maps stereotype id to field object id; if two rows share a stereotype id, such as when
	 * includingDeleted brings back more than one field for it, the later row wins.
	 */
	@Override
	public Map<Integer, Integer> getTrackerFieldIds(Integer trackerId, boolean includingDeleted) {
		Map<Integer, Integer> result = Collections.emptyMap();
		if (trackerId!=null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("deleted", includingDeleted);
			List<ReferenceDto> found = findList("findTrackerFieldStereotypeIds", params);
			if (found!=null && found.size()>0) {
				result = new HashMap<Integer, Integer>(found.size());
				for (ReferenceDto field : found) {
					result.put(field.getTypeId(), field.getId());
				}
			}
		}
		return result;
	}

	/**
	 * Every requested tracker gets an entry, starting as an immutable empty map that is swapped
	 * for a HashMap on its first row. A row carries the tracker id in typeId, the stereotype id in
	 * fieldId and the field object id in id. The result therefore maps tracker id to stereotype id
	 * to object id, and trackers without rows keep the empty map.
	 */
	@Override
	public Map<Integer, Map<Integer, Integer>> getFieldIdsPerTracker(Collection<?> trackers) {
		Map<Integer, Map<Integer, Integer>> result = Collections.emptyMap();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds!=null && trackerIds.size()>0) {
			result = new HashMap<Integer, Map<Integer, Integer>>(trackerIds.size());
			for (Integer trackerId : trackerIds) {
				result.put(trackerId, Collections.<Integer, Integer>emptyMap());
			}

			List<IdentifiableFieldValueDto> found = findListByIds("findTrackersFieldStereotypeIds", trackerIds);
			if (found!=null && found.size()>0) {
				for (IdentifiableFieldValueDto field : found) {
					Map<Integer, Integer> fields = result.get(field.getTypeId());
					if (fields == null || fields.isEmpty()) {
						result.put(field.getTypeId(), fields = new HashMap<Integer, Integer>(32));
					}
					fields.put(field.getFieldId(), field.getId());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the raw rows of the same query used by getFieldIdsPerTracker, laid out as described
	 * there.
	 */
	@Override
	public List<IdentifiableFieldValueDto> getDeclaredTrackerFields(Collection<?> trackers) {
		List<IdentifiableFieldValueDto> result = Collections.emptyList();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds!=null && trackerIds.size()>0) {
			result = findListByIds("findTrackersFieldStereotypeIds", trackerIds);
		}
		return result;
	}

	/** 
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerFieldDao#getTrackerFields(UserDto, Integer, boolean)
	 */
	@Override
	public List<TrackerFieldDto> getTrackerFields(UserDto user, Integer trackerId, boolean includingDeleted) {
		// Loads the fields of one tracker and puts them into the user's entity cache; the list
		// returned is the one the cache gives back, not the raw query result.
		List<TrackerFieldDto> result = Collections.emptyList();
		if (trackerId!=null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("deleted", includingDeleted);

			List<TrackerFieldDto> found = findList("findTrackerFields", params);
			if (found!=null && found.size()>0) {
				// put into cache
				EntityCache cache = EntityCache.getInstance(user);
				// For includingDeleted the IgnoreDeletedFlag option is switched on for the put,
				// since checkPermissions keeps deleted fields only while the cache has this
				// option. The finally block calls setOptions again with the returned set and
				// false, even if the put throws.
				EnumSet<EntityCache.Option> options = includingDeleted ? cache.setOptions(getEntityTypeId(), EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true) : null;
				try {
					result = cache.put(getEntityTypeId(), found);
				} finally {
					if (options!=null) {
						cache.setOptions(getEntityTypeId(), options, false);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only non-deleted fields are used; the list holds one configuration per field, a null one
	 * included.
	 */
	@Override
	public List<TrackerLayoutLabelDto> getTrackerFieldConfigurations(UserDto user, Integer trackerId) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		List<TrackerFieldDto> fields = getTrackerFields(user, trackerId, false);
		if (fields!=null && fields.size()>0) {
			result = new ArrayList<TrackerLayoutLabelDto>(fields.size());
			for (TrackerFieldDto field : fields) {
				result.add(field.getConfiguration());
			}
		}
		return result;
	}

	/**
	 * Groups the fields of several trackers by their parent tracker id, with the same cache
	 * handling as getTrackerFields. Fields without a parent are skipped, and trackers without
	 * fields get no entry.
	 */
	@Override
	public Map<Integer, List<TrackerFieldDto>> getFieldsPerTracker(UserDto user, Collection<Integer> trackerIds, boolean includingDeleted) {
		Map<Integer, List<TrackerFieldDto>> result = Collections.emptyMap();
		if (trackerIds!=null && trackerIds.size()>0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerIds", PersistenceUtils.grabIds(trackerIds));
			params.put("deleted", includingDeleted);

			List<TrackerFieldDto> found = findList("findTrackersFields", params);
			if (found!=null && found.size()>0) {
				// put into cache, as in getTrackerFields()
				EntityCache cache = EntityCache.getInstance(user);
				EnumSet<EntityCache.Option> options = includingDeleted ? cache.setOptions(getEntityTypeId(), EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true) : null;
				try {
					found = cache.put(getEntityTypeId(), found);
				} finally {
					if (options!=null) {
						cache.setOptions(getEntityTypeId(), options, false);
					}
				}
				result = new HashMap<Integer, List<TrackerFieldDto>>(trackerIds.size());
				for (TrackerFieldDto field : found) {
					if (field!=null && field.getParent()!=null) {
						List<TrackerFieldDto> fields = result.get(field.getParent().getId());
						if (fields==null) {
							result.put(field.getParent().getId(), fields = new ArrayList<TrackerFieldDto>());
						}
						fields.add(field);
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the configurations of the fields declared in each of the trackers; trackers without fields are left out
	 */
	public Map<Integer, List<TrackerLayoutLabelDto>> getFieldConfigurationsPerTracker(UserDto user, Collection<Integer> trackerIds) {
		// Uses only non-deleted fields.
		Map<Integer, List<TrackerLayoutLabelDto>> result = new HashMap<Integer, List<TrackerLayoutLabelDto>>();
		for (Map.Entry<Integer, List<TrackerFieldDto>> tracker : getFieldsPerTracker(user, trackerIds, false).entrySet()) {
			List<TrackerLayoutLabelDto> configs = new ArrayList<TrackerLayoutLabelDto>(tracker.getValue().size());
			for (TrackerFieldDto field : tracker.getValue()) {
				configs.add(field.getConfiguration());
			}
			result.put(tracker.getKey(), configs);
		}
		return result;
	}

	/**
	 * @return the stored field defaults (per status) of the tracker
	 */
	public List<TrackerLayoutLabelDto> getTrackerFieldDefaults(Integer trackerId) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		if (trackerId!=null) {
			result = findListByIds("findTrackerFieldDefaults", Collections.singletonList(trackerId));
		}
		return result;
	}

	/**
	 * @return the stored field defaults per tracker id; trackers without defaults are left out
	 */
	public Map<Integer, List<TrackerLayoutLabelDto>> getFieldDefaultsPerTracker(Collection<Integer> trackerIds) {
		Map<Integer, List<TrackerLayoutLabelDto>> result = new HashMap<Integer, List<TrackerLayoutLabelDto>>();
		// Rows are grouped by their tracker id; the id collection is handed to the query as given.
		List<TrackerLayoutLabelDto> found = findListByIds("findTrackerFieldDefaults", trackerIds);
		if (found!=null) {
			for (TrackerLayoutLabelDto dflt : found) {
				List<TrackerLayoutLabelDto> dflts = result.get(dflt.getTrackerId());
				if (dflts==null) {
					result.put(dflt.getTrackerId(), dflts = new ArrayList<TrackerLayoutLabelDto>());
				}
				dflts.add(dflt);
			}
		}
		return result;
	}

	/**
	 * Brings a field default into the form it is stored in: the filter is trimmed, and a blank filter is
	 * stored as none (the "null" marker for a cleared inherited filter stays). The default value is
	 * trimmed by its setter already.
	 */
	public void encodeFieldDefaults(TrackerLayoutLabelDto dflt) {
		if (dflt!=null) {
			dflt.setFilter(StringUtils.trimToNull(dflt.getFilter()));
		}
	}

	/**
	 * @param trackerId the tracker
	 * @param inherited whether the permissions stored for the template trackers of the tracker are included
	 * @return the stored field access permissions: tracker id (id), field (fieldId), status (typeId), granted permission (value)
	 */
	public List<TrackerFieldAccessPermissionDto> getTrackerFieldAccessPermissions(Integer trackerId, boolean inherited) {
		List<TrackerFieldAccessPermissionDto> result = Collections.emptyList();
		if (trackerId!=null) {
			// With inherited set, the ids of every node on the tracker's hierarchy path are
			// queried; with inherited false, or for a tracker not found in the hierarchy, only its
			// own id is queried.
			NodeHierarchy.Node node = inherited ? trackerDao.getTrackerInHierarchy(trackerId) : null;
			result = findListByIds("findTrackerFieldAccessPermissions", node!=null ? new NodeHierarchy.NodeIdCollector(node.getPath()) : Collections.singletonList(trackerId));
		}
		return result;
	}

	/**
	 * @return the stored field access permissions per tracker id; trackers without permissions are left out
	 */
	public Map<Integer, List<TrackerFieldAccessPermissionDto>> getFieldAccessPermissionsPerTracker(Collection<Integer> trackerIds) {
		Map<Integer, List<TrackerFieldAccessPermissionDto>> result = new HashMap<Integer, List<TrackerFieldAccessPermissionDto>>();
		List<TrackerFieldAccessPermissionDto> found = findListByIds("findTrackerFieldAccessPermissions", trackerIds);
		if (found!=null) {
			for (TrackerFieldAccessPermissionDto perm : found) {
				// Rows are grouped by their id, which holds the tracker id.
				List<TrackerFieldAccessPermissionDto> perms = result.get(perm.getId());
				if (perms==null) {
					result.put(perm.getId(), perms = new ArrayList<TrackerFieldAccessPermissionDto>());
				}
				perms.add(perm);
			}
		}
		return result;
	}

	/**
	 * Keys the fields by stereotype id; fields without one are skipped and, among fields sharing a
	 * stereotype id, the last one wins. Null or empty input gives an immutable empty map.
	 */
	@Override
	public Map<Integer, TrackerFieldDto> createLookupMap(final Collection<? extends TrackerFieldDto> fields) {
		Map<Integer, TrackerFieldDto> result = Collections.emptyMap();
		if (fields!=null && fields.size()>0) {
			result = new HashMap<Integer, TrackerFieldDto>(fields.size());
			for (TrackerFieldDto field : fields) {
				if (field!=null && field.getGenericReferenceId()!=null) {
					result.put(field.getGenericReferenceId(), field);
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the stored field configurations of a tracker with the given ones, storing only what
	 * differs from the template layout. Configurations are deduplicated by stereotype id, the
	 * first one winning, and normalised on clones. Each kept one updates the existing field of
	 * that stereotype, reviving it if it was deleted, or else creates a new field. Left-over
	 * fields defined in the template are kept as stubs when the stub query returns them and
	 * removed otherwise; a null update time means now.
	 */
	@Override
	public void setTrackerFields(TransactionStatus transaction, UserDto user, Date updateTime, TrackerDto tracker, Collection<TrackerLayoutLabelDto> fields, TrackerLayoutDto template) throws Exception {
		Date now = updateTime != null ? updateTime : new Date();
		Set<Integer> fieldIds = new HashSet<Integer>(80);
		List<TrackerLayoutLabelDto> configs = new ArrayList<TrackerLayoutLabelDto>(80);
		for (TrackerLayoutLabelDto field : fields) {
			if (field!=null && field.getId()!=null && fieldIds.add(field.getId())) {
				// The normalising below and the stripping done by different work on this copy.
				field = field.clone();

				// Labels are cut to 100 characters and titles to 50; a label that is blank after
				// this throws an IllegalArgumentException naming the field and tracker.
				field.setLabel(PersistenceUtils.truncateString(field.getLabel(), 100));
				field.setTitle(PersistenceUtils.truncateString(field.getTitle(), 50));
				field.setDescription(StringUtils.trimToNull(field.getDescription()));

				if (StringUtils.isBlank(field.getLabel())) {
					throw new IllegalArgumentException("Label for field " + field + " of tracker " + tracker + " must not be empty");
				}

				TrackerLayoutLabelDto templateField = template==null ? null : template.getField(field.getId());
				// different strips every setting equal to the template, leaving only overrides on
				// the clone. A configuration identical to its template field is not stored at all.
				// Its existing field then stays among the leftovers below and either becomes a
				// stub or is removed.
				if (templateField!=null && !different(field, templateField)) {
					// nothing different than template, no need to store
					continue;
				} else if (!IdentifiableDto.equals(field.getTracker(), tracker)) {
					field.setTracker(tracker);
				}

				configs.add(field);
			}
		}

		// Deleted fields are included so a configuration that returns reuses and revives its old
		// field instead of creating a second one with the same stereotype id. Entries are taken
		// out of this map as they are matched, so what remains are fields no longer configured.
		Map<Integer, TrackerFieldDto> existing = createLookupMap(getTrackerFields(user, tracker.getId(), true));
		if (configs.size()>0) {
			// update existing field configurations or insert missing new configurations
			List<TrackerFieldDto> missing = new ArrayList<TrackerFieldDto>(configs.size());
			List<TrackerFieldDto> updates = new ArrayList<TrackerFieldDto>(configs.size());
			for (TrackerLayoutLabelDto config : configs) {
				TrackerFieldDto field = existing.remove(config.getId());
				if (field==null) {
					field = new TrackerFieldDto();
					field.setParent(tracker);
					field.setProject(tracker.getProject());
					field.setOwner(user);
					field.setCreatedAt(now);
					field.setGenericReferenceId(config.getId());
					field.setConfiguration(config);
					missing.add(field);
				} else {
					field = field.clone();
					field.setLastModifiedAt(now);
					field.setLastModifiedBy(user);
					field.setConfiguration(config);
					field.setComment(null);
					field.setDeletedLevel(0);
					updates.add(field);
				}
			}
			// New fields are created before the updates are written, and both calls happen even if
			// one of the lists is empty.
			artifactDao.create(transaction, 25, missing);
			artifactDao.update(updates);
		}

		// The set is reused for the object ids of left-over fields that the template defines.
		fieldIds.clear();
		if (existing.size()>0 && template!=null) {
			// Unused fields that are defined in the template and found as stubs are kept
			// with an empty field configuration instead of being removed.
			for (TrackerFieldDto field : existing.values()) {
				TrackerLayoutLabelDto derivedFrom = template.getField(field.getGenericReferenceId());
				if (derivedFrom!=null) {
					fieldIds.add(field.getId());
				}
			}

			if (fieldIds.size()>0) {
				// The query turns these object ids into the stereotype ids of the fields that
				// qualify as stubs. Each such field is updated with a configuration holding only
				// its stereotype id and taken out of the leftovers, so it is not removed
				// afterwards.
				List<Integer> stubFieldIds = findListByIds("findStubFieldStereotypeIds", fieldIds);
				if (stubFieldIds!=null && stubFieldIds.size()>0) {
					List<TrackerFieldDto> updates = new ArrayList<TrackerFieldDto>(stubFieldIds.size());
					for (Integer fieldId : stubFieldIds) {
						TrackerFieldDto field = existing.remove(fieldId);
						if (field!=null) {
							TrackerLayoutLabelDto config = new TrackerLayoutLabelDto();
							config.setId(fieldId);
							field = field.clone();
							field.setLastModifiedAt(now);
							field.setLastModifiedBy(user);
							field.setConfiguration(config);
							field.setComment(null);
							updates.add(field);
						}
					}
					artifactDao.update(updates);
				}
			}
		}

		// remove all remaining unused fields
		artifactDao.remove(user, existing.values());
	}

	/**
	 * Removes the fields of the trackers.
	 *
	 * @param removedAt when the fields are removed, null: now
	 * @param delete whether the fields (also those removed before) are deleted for good instead
	 */
	public void removeTrackerFields(UserDto user, Collection<Integer> trackerIds, Date removedAt, boolean delete) {
		if (trackerIds!=null && trackerIds.size()>0) {
			List<TrackerFieldDto> fields = new ArrayList<TrackerFieldDto>();
			// Fields of all listed trackers are collected so one remove or delete call handles
			// them; when deleting, fields removed earlier are loaded as well.
			for (List<TrackerFieldDto> trackerFields : getFieldsPerTracker(user, trackerIds, delete).values()) {
				fields.addAll(trackerFields);
			}
			if (fields.size()>0) {
				if (delete) {
					artifactDao.delete(user, fields);
				} else {
					artifactDao.remove(user, removedAt, fields);
				}
			}
			// The value combination cache is cleared even when no fields were found.
			removeCachedFieldValueCombinations(trackerIds);
		}
	}

	/**
	 * Compares a field configuration with its template counterpart and rewrites the field in place
	 * so only overrides remain. Each setting equal to the template is set to null, which means
	 * inherited. Where the field has no value but the template has one, a marker records the
	 * explicit override: FALSE for booleans, the text "null" for strings, and
	 * LinkedLayoutLabelDto.NULL_RULE for numbers. Offset, label, selection size and value type get
	 * no marker. Every setting is checked even after a difference is found, so all equal ones are
	 * stripped.
	 */
	protected boolean different(TrackerLayoutLabelDto field, TrackerLayoutLabelDto template) {
		boolean different = false;

		// a field with a different stereotype ID is always different
		if (!IdentifiableDto.equals(field, template)) {
			// Returning here skips every stripping step, so such a field keeps all its values.
			return true;
		}

		if (IdentifiableDto.compareInteger(field.getOffset(), template.getOffset())!=0) {
			different = true;
		} else {
			field.setOffset(null);
		}

		if (NamedDto.compareString(field.getLabel(), template.getLabel())!=0) {
			different = true;
		} else {
			field.setLabel(null);
		}

		// Booleans treat null as false. Template TRUE against a null field differs, and the field
		// is stored as FALSE to override it; template FALSE against a null field is equal, and the
		// field stays null.
		if (Boolean.TRUE.equals(field.getListable())!=Boolean.TRUE.equals(template.getListable())) {
			different = true;
			if (field.getListable()==null) {
				// mark an explicit override of the template value
				field.setListable(Boolean.FALSE);
			}
		} else {
			field.setListable(null);
		}

		// Example: template title "Due" and a null field title differ, so the field is stored with
		// the text "null" to mark that the inherited title is cleared.
		if (NamedDto.compareString(field.getTitle(), template.getTitle())!=0) {
			different = true;
			if (field.getTitle()==null) {
				// mark an explicit override of the template value
				field.setTitle("null");
			}
		} else {
			field.setTitle(null);
		}

		if (NamedDto.compareString(field.getDescription(), template.getDescription())!=0) {
			different = true;
			if (field.getDescription()==null) {
				// mark an explicit override of the template value
				field.setDescription("null");
			}
		} else {
			field.setDescription(null);
		}

		if (IdentifiableDto.compareInteger(field.getAggregationRuleId(), template.getAggregationRuleId())!=0) {
			different = true;
			if (field.getAggregationRuleId()==null) {
				// mark an explicit override of the template value
				field.setAggregationRuleId(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setAggregationRuleId(null);
		}

		if (IdentifiableDto.compareInteger(field.getDistributionRuleId(), template.getDistributionRuleId())!=0) {
			different = true;
			if (field.getDistributionRuleId()==null) {
				// mark an explicit override of the template value
				field.setDistributionRuleId(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setDistributionRuleId(null);
		}

		if (IdentifiableDto.compareInteger(field.getAccessCtrl(), template.getAccessCtrl())!=0) {
			different = true;
			if (field.getAccessCtrl()==null) {
				// mark an explicit override of the template value
				field.setAccessCtrl(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setAccessCtrl(null);
		}

		if (Boolean.TRUE.equals(field.getMultipleSelection())!=Boolean.TRUE.equals(template.getMultipleSelection())) {
			different = true;
			if (field.getMultipleSelection()==null) {
				// mark an explicit override of the template value
				field.setMultipleSelection(Boolean.FALSE);
			}
		} else {
			field.setMultipleSelection(null);
		}

		if (Boolean.TRUE.equals(field.getRequired())!=Boolean.TRUE.equals(template.getRequired())) {
			different = true;
			if (field.getRequired()==null) {
				// mark an explicit override of the template value
				field.setRequired(Boolean.FALSE);
			}
		} else {
			field.setRequired(null);
		}

		// Selection sizes are compared through DtoComparator.IgnoreCase, and a difference is kept
		// without a marker.
		if (DtoComparator.IgnoreCase.compare(field.getSelectionSize(), template.getSelectionSize(), false)!=0) {
			different = true;
		} else {
			field.setSelectionSize(null);
		}

		// Rows, columns and column span count null as 0. Field rows null against template 0 are
		// equal, while null against 5 differ and the field gets NULL_RULE.
		if ((field.getRows()!=null ? field.getRows() : 0) !=
			(template.getRows()!=null ? template.getRows() : 0)) {
			different = true;
			if (field.getRows()==null) {
				// mark an explicit override of the template value
				field.setRows(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setRows(null);
		}

		if ((field.getCols()!=null ? field.getCols() : 0) !=
			(template.getCols()!=null ? template.getCols() : 0)) {
			different = true;
			if (field.getCols()==null) {
				// mark an explicit override of the template value
				field.setCols(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setCols(null);
		}

		if ((field.getColspan()!=null ? field.getColspan() : 0) !=
			(template.getColspan()!=null ? template.getColspan() : 0)) {
			different = true;
			if (field.getColspan()==null) {
				// mark an explicit override of the template value
				field.setColspan(LinkedLayoutLabelDto.NULL_RULE);
			}
		} else {
			field.setColspan(null);
		}

		if (Boolean.TRUE.equals(field.getBreakRow())!=Boolean.TRUE.equals(template.getBreakRow())) {
			different = true;
			if (field.getBreakRow()==null) {
				// mark an explicit override of the template value
				field.setBreakRow(Boolean.FALSE);
			}
		} else {
			field.setBreakRow(null);
		}

		// The value type also counts null as 0 but gets no marker when it differs.
		if ((field.getValueType()!=null ? field.getValueType() : 0) !=
			(template.getValueType()!=null ? template.getValueType() : 0)) {
			different = true;
		} else {
			field.setValueType(null);
		}

		if (NamedDto.compareString(field.getFormula(), template.getFormula())!=0) {
			different = true;
			if (field.getFormula()==null) {
				field.setFormula("null"); // mark an explicit override of the template value
			}
		} else {
			field.setFormula(null);
		}

		if (NamedDto.compareString(field.getMaxValue(), template.getMaxValue())!=0) {
			different = true;
			if (field.getMaxValue()==null) {
				field.setMaxValue("null"); // mark an explicit override of the template value
			}
		} else {
			field.setMaxValue(null);
		}

		if (NamedDto.compareString(field.getMinValue(), template.getMinValue())!=0) {
			different = true;
			if (field.getMinValue()==null) {
				field.setMinValue("null"); // mark an explicit override of the template value
			}
		} else {
			field.setMinValue(null);
		}

		return different;
	}

	/**
	 * Makes sure the tracker has a field artifact for each requested stereotype id and returns
	 * stereotype id to field object id. The result holds all non-deleted fields of the tracker,
	 * not only the requested ones, plus any stub created here. A requested id that the template
	 * trackers do not define gets no stub: it is logged and left out of the result, so callers in
	 * this class drop their rows for it.
	 */
	@Override
	public Map<Integer, Integer> assureFieldConfigStubs(UserDto user, TrackerDto tracker, Collection<Integer> fieldIds) {
		Map<Integer, Integer> result = Collections.emptyMap();
		if (tracker!=null && tracker.getId()!=null && fieldIds!=null && fieldIds.size()>0) {
			result = getTrackerFieldIds(tracker.getId(), false);
			if (result!=null && result.size()>0) {
				// The caller's collection is copied before the known ids are removed, so it is not
				// changed; when the tracker has no fields yet, the collection is used as given.
				fieldIds = new HashSet<Integer>(fieldIds);
				fieldIds.removeAll(result.keySet());
			}

			if (fieldIds.size()>0) {
				// find all fields that are defined in the template trackers of this tracker,
				// as only those are allowed to be used in this tracker
				List<Integer> defined = findListByIds("findDefinedTrackerFieldIds", trackerDao.getTemplateTrackerIds(tracker.getId()));

				// Each stub is created separately with a configuration carrying only its
				// stereotype id and takes its object id from that create call.
				Date now = new Date();
				for (Integer fieldId : fieldIds) {
					if (defined.contains(fieldId)) {
						TrackerLayoutLabelDto config = new TrackerLayoutLabelDto();
						config.setId(fieldId);

						TrackerFieldDto stub = new TrackerFieldDto();
						stub.setParent(tracker);
						stub.setProject(tracker.getProject());
						stub.setCreatedAt(now);
						stub.setOwner(user);
						stub.setConfiguration(config);

						artifactDao.create(stub);

						// The result may still be an immutable empty map at this point, so it is
						// replaced by a HashMap before the first put.
						if (result.isEmpty()) {
							result = new HashMap<Integer, Integer>(fieldIds.size());
						}

						result.put(fieldId, stub.getId());
					} else {
						logger.warn("Field id=" + fieldId + " not defined for tracker " + tracker);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Groups the stored filters of a tracker by the id their rows carry; without a tracker id or
	 * rows an immutable empty map is returned.
	 */
	@Override
	public Map<Integer, List<ReferenceFilterDto>> getReferenceFiltersPerField(Integer trackerId) {
		Map<Integer, List<ReferenceFilterDto>> result = Collections.emptyMap();
		if (trackerId!=null) {
			List<ReferenceFilterDto> found = findListById("findTrackerFieldsReferenceFilters", trackerId);
			if (found!=null && found.size()>0) {
				result = new HashMap<Integer, List<ReferenceFilterDto>>();
				for (ReferenceFilterDto filter : found) {
					List<ReferenceFilterDto> field = result.get(filter.getId());
					if (field==null) {
						result.put(filter.getId(), field = new ArrayList<ReferenceFilterDto>());
					}
					// sanitize 'id' used above as field configuration id
					filter.setId(null);
					field.add(filter);
				}
			}
		}
		return result;
	}

	/**
	 * @return the reference filters per tracker id and field configuration id; trackers without filters are left out
	 */
	public Map<Integer, Map<Integer, List<ReferenceFilterDto>>> getReferenceFiltersPerTrackerAndField(Collection<Integer> trackerIds) {
		Map<Integer, Map<Integer, List<ReferenceFilterDto>>> result = new HashMap<Integer, Map<Integer, List<ReferenceFilterDto>>>();
		if (trackerIds!=null) {
			for (Integer trackerId : trackerIds) {
				// Issues one query per tracker; trackers without filters are left out.
				Map<Integer, List<ReferenceFilterDto>> filters = getReferenceFiltersPerField(trackerId);
				if (filters.size()>0) {
					result.put(trackerId, filters);
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> getReferenceFieldFilterMap(
		Integer trackerId, Collection<Integer> relevant)
	{
		// Rows carry the field object id in their id, which getStereotypePerFieldId turns into the
		// stereotype id. Rows whose id is not in that map are skipped, as are fields outside
		// relevant when it is non-null. Within a field the filters are keyed by getRefFilterKey,
		// so two rows with the same key keep the later one.
		Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> result = Collections.emptyMap();
		List<ReferenceFilterDto> existing = findListById("findTrackerFieldsReferenceFilters", trackerId);
		if (existing!=null && existing.size()>0) {
			Map<Integer, Integer> fieldIds = getStereotypePerFieldId(trackerId, false);
			result = new HashMap<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>>(Math.min(fieldIds.size(), existing.size()));
			for (ReferenceFilterDto filter : existing) {
				Integer fieldId = fieldIds.get(filter.getId());
				if (fieldId != null && (relevant == null || relevant.contains(fieldId))) {
					Map<IdentifiableFieldValueDto, ReferenceFilterDto> fieldFilterMap = result.get(fieldId);
					if (fieldFilterMap == null) {
						result.put(fieldId, fieldFilterMap = new HashMap<IdentifiableFieldValueDto, ReferenceFilterDto>());
					}

					fieldFilterMap.put(getRefFilterKey(trackerId, fieldId, filter), filter);
				}
			}
		}
		return result;
	}

	/**
	 * Turns a field's own filters into an immutable list when there is no template to merge with.
	 * Each input filter gets the tracker id as its id, in place; deleted filters are skipped and
	 * the others wrapped read-only. A static filter empties the result and ends the loop, so [A,
	 * deleted B, C] gives [A, C] while [A, static S, C] gives an empty list. Null or empty input
	 * gives an immutable empty list.
	 */
	@Override
	public Collection<? extends ReferenceFilterDto> prepareReferenceFilters(Integer trackerId, Collection<? extends ReferenceFilterDto> referenceFilters) {
		List<ReadOnlyReferenceFilterDto> result = Collections.emptyList();
		if (referenceFilters!=null && referenceFilters.size()>0) {
			result = new ArrayList<ReadOnlyReferenceFilterDto>(referenceFilters.size());
			for (ReferenceFilterDto referenceFilter : referenceFilters) {
				referenceFilter.setId(trackerId);
				if (referenceFilter.isStatic()) {
					result.clear();
					// all existing reference filters must be cleared at the end
					break;
				} else if (!referenceFilter.isDeleted()) {
					// deleted filters are skipped
					result.add(new ReadOnlyReferenceFilterDto(referenceFilter));
				}
			}
			if (result.isEmpty()) {
				result = Collections.emptyList();
			} else {
				result = Collections.unmodifiableList(result);
			}
		}
		return result;
	}

	/**
	 * Merges a field's own filters over those inherited from its template. It returns null when
	 * the field has no filters of its own and falls back to prepareReferenceFilters when there are
	 * no template filters. Template filters are keyed by getRefFilterKey. A local static filter
	 * discards everything, a deleted one removes the inherited filter with the same key, and any
	 * other one replaces it, linked to the template filter when there was one.
	 */
	@Override
	public Collection<? extends ReferenceFilterDto> mergeReferenceFilters(Integer trackerId, Integer fieldId, Collection<? extends ReferenceFilterDto> referenceFilters, Collection<? extends ReferenceFilterDto> templateFilters) {
		Collection<? extends ReferenceFilterDto> result = null;
		if (referenceFilters!=null && referenceFilters.size()>0) {
			if (templateFilters!=null && templateFilters.size()>0) {
				Integer mergedTypeId = null;
				Map<IdentifiableFieldValueDto, ReferenceFilterDto> mergedFilters = new HashMap<IdentifiableFieldValueDto, ReferenceFilterDto>();
				for (ReferenceFilterDto templateFilter : templateFilters) {
					mergedFilters.put(getRefFilterKey(trackerId, fieldId, templateFilter), templateFilter);
				}

				// All accepted local filters must share one type; a later filter of another type
				// is logged and skipped. For example with a template filter of type 5 and local
				// filters of types 5 and 6, the first is linked to the template one and the second
				// is ignored.
				for (ReferenceFilterDto referenceFilter : referenceFilters) {
					IdentifiableFieldValueDto key = getRefFilterKey(trackerId, fieldId, referenceFilter);

					// As in prepareReferenceFilters, each local filter's id is set to the tracker
					// id in place, after its key has been taken.
					referenceFilter.setId(trackerId);
					if (referenceFilter.isStatic()) {
						mergedFilters.clear();
						// all template reference filters must be cleared at the end
						break;
					} else if (referenceFilter.isDeleted()) {
						mergedFilters.remove(key);
						continue;
					} else if (mergedTypeId!=null && !mergedTypeId.equals(referenceFilter.getTypeId())) {
						// skip references filter if type doesn't match to previous filter entries
						logger.warn("mergeReferenceFilters(trackerId=" + trackerId + ", fieldId=" + fieldId + ", refType=" + mergedTypeId + "): Incompatible filter (type=" + referenceFilter.getTypeId() + ", domain=" + referenceFilter.getReference() + ") ignored");
						continue;
					}

					ReferenceFilterDto templateFilter = mergedFilters.remove(key);
					if (templateFilter!=null) {
						referenceFilter = new LinkedReferenceFilterDto(referenceFilter, templateFilter);
					} else {
						referenceFilter = new ReadOnlyReferenceFilterDto(referenceFilter); 
					}
					mergedFilters.put(key, referenceFilter);
					mergedTypeId = referenceFilter.getTypeId();
				}
				// The second pass keeps only filters of the type set by the last accepted local
				// filter, which also drops inherited filters of other types. If no local filter
				// was accepted, the first value met in the HashMap's iteration order sets the
				// type. An empty merge, as after a static filter, gives an immutable empty list.
				if (mergedFilters.isEmpty()) {
					result = Collections.emptyList();
				} else {
					List<ReferenceFilterDto> checked = new ArrayList<ReferenceFilterDto>(mergedFilters.size());
					for (ReferenceFilterDto referenceFilter : mergedFilters.values()) {
						if (mergedTypeId!=null && !mergedTypeId.equals(referenceFilter.getTypeId())) {
							// skip references filter if type doesn't match to previous filter entries
							logger.warn("mergeReferenceFilters(trackerId=" + trackerId + ", fieldId=" + fieldId + ", refType=" + mergedTypeId + "): Incompatible filter (type=" + referenceFilter.getTypeId() + ", domain=" + referenceFilter.getReference()
										+ "), inherited from templateId=" + referenceFilter.getId() + " ignored");
							continue;
						}
						mergedTypeId = referenceFilter.getTypeId();
						checked.add(referenceFilter);
					}
					result = Collections.unmodifiableList(checked);
				}
			} else {
				result = prepareReferenceFilters(trackerId, referenceFilters);
			}
		}
		return result;
	}

	/**
	 * The key combines tracker, field, the filter's reference and its type id. Qualifier name,
	 * saved filter and flags are not part of it, so filters differing only in those share a key.
	 */
	@Override
	public IdentifiableFieldValueDto getRefFilterKey(Integer trackerId, Integer fieldId, ReferenceFilterDto refFilter) {
		return new IdentifiableFieldValueDto(trackerId, fieldId, refFilter.getReference(), refFilter.getTypeId());
	}

	/**
	 * Writes a tracker's field filters and, when the tracker has sub-trackers in the hierarchy,
	 * pushes the changes down to them. The old filters must be read before
	 * setReferenceFieldFilters deletes and rewrites the rows, because the propagator derives the
	 * changes by comparing old with new. Without a tracker id nothing happens.
	 */
	@Override
	public void setReferenceFilters(TransactionStatus transaction, UserDto user, TrackerDto tracker, Collection<TrackerLayoutLabelDto> fields, TrackerLayoutDto template) {
		if (tracker!=null && tracker.getId()!=null) {
			NodeHierarchy.Node trackerNode = trackerDao.getTrackerInHierarchy(tracker.getId());
			if (trackerNode!=null && trackerNode.hasChildren()) {
				// save original reference filters of the fields, for later usage in sub-trackers
				Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> oldFieldFilters = getReferenceFieldFilterMap(tracker.getId(), PersistenceUtils.grabIdSet(fields));

				// save the effective/new map of reference filters by the field stereotype id
				Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> newFieldFilters = setReferenceFieldFilters(transaction, user, tracker, fields, template);

				// propagate the filter changes down to the sub-trackers
				trackerNode.traverseDown(new ReferenceFilterPropagator(transaction, user, trackerNode, oldFieldFilters, newFieldFilters), false);
			} else {
				setReferenceFieldFilters(transaction, user, tracker, fields, template);
			}
		}
	}

	/**
	 * Rewrites the stored filters of the given fields and returns the filters stored for each
	 * stereotype id. Existing rows of these fields are deleted first, so a field that ends up with
	 * nothing to store has no filters afterwards, and a null or empty field collection deletes
	 * every filter of the tracker. Each field is taken once per stereotype id and only if
	 * reference configuration is allowed for it. It starts from its template filters as overrides
	 * and then applies its own. The filters in the returned maps are the same objects whose id is
	 * later switched to the field object id.
	 */
	protected Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> setReferenceFieldFilters(TransactionStatus transaction, UserDto user, TrackerDto tracker, Collection<TrackerLayoutLabelDto> fields, TrackerLayoutDto template) {
		Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> result = Collections.emptyMap();
		if (tracker!=null && tracker.getId()!=null) {
			if (fields!=null && fields.size()>0) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerId", tracker.getId());
				params.put("fieldIds", PersistenceUtils.grabIds(fields));
				delete("deleteTrackerFieldReferenceFilters", params);

				// NOTE: HashSet#add() returns true if an element is newly added
				Set<Integer> fldIds = new HashSet<Integer>(fields.size());
				Set<IdentifiableFieldValueDto> refKeys = new HashSet<IdentifiableFieldValueDto>(fields.size());
				List<ReferenceFilterDto> checked = new ArrayList<ReferenceFilterDto>(fields.size());

				result = new HashMap<Integer, Map<IdentifiableFieldValueDto,ReferenceFilterDto>>();
				for (TrackerLayoutLabelDto field : fields) {
					if (field!=null &&
						field.getId()!=null &&
						field.isReferenceFieldConfigurationAllowed() &&
						fldIds.add(field.getId())
					) {
						Map<IdentifiableFieldValueDto, ReferenceFilterDto> referenceFilterMap = new HashMap<IdentifiableFieldValueDto, ReferenceFilterDto>();
						TrackerLayoutLabelDto templateField = template!=null ? template.getField(field.getId()) : null;
						Collection<? extends ReferenceFilterDto> templateFilters = templateField!=null ? templateField.getReferenceFilters() : null;
						if (templateFilters!=null && templateFilters.size()>0) {
							// if field is inherited, then return with the effective reference filter configuration
							for (ReferenceFilterDto templateFilter : templateFilters) {
								// Each template filter is seeded as an override with flags 1 and
								// no saved filter; if the field names the same key below, the
								// entry is replaced or dropped, otherwise the override is stored
								// as is.
								ReferenceFilterDto override = templateFilter.clone();
								override.setFlags(1); // we always want to override that (except static)
								override.setFilter(null);
								referenceFilterMap.put(getRefFilterKey(tracker.getId(), field.getId(), templateFilter), override);
							}
						}

						Collection<? extends ReferenceFilterDto> referenceFilters = field.getReferenceFilters();
						if (referenceFilters!=null && referenceFilters.size()>0) {
							for (ReferenceFilterDto referenceFilter : referenceFilters) {
								if (referenceFilter!=null) {
									// A static filter discards the seeded overrides and any local
									// ones gathered so far and ends the loop. The placeholder of
									// type 0 with flags 2 is stored only when template filters
									// exist; otherwise the field stores nothing.
									if (referenceFilter.isStatic()) {
										referenceFilterMap.clear();
										// all existing reference filters must be cleared at the end
										if (templateFilters!=null && templateFilters.size()>0) {
											// add a dummy static filter to override inherited ones
											referenceFilter = new ReferenceFilterDto();
											referenceFilter.setTypeId(0);
											referenceFilter.setFlags(2);
											referenceFilterMap.put(getRefFilterKey(tracker.getId(), field.getId(), referenceFilter), referenceFilter);
										}
										break;
									} else if (referenceFilter.getTypeId()!=null) {
										// Only the first local filter per key counts; the key
										// includes the field id, so fields sharing refKeys do not
										// clash. The clone has its flags cleared, and different
										// strips name and saved filter where they equal the
										// template's. An exact match is not stored, and since its
										// seeded override was removed, nothing is stored for that
										// key.
										IdentifiableFieldValueDto key = getRefFilterKey(tracker.getId(), field.getId(), referenceFilter);

										// NOTE: HashSet#add() returns true if an element is newly added
										if (refKeys.add(key)) {
											// we'll need to override it because what is configured may deviate from template filter
											ReferenceFilterDto templateFilter = referenceFilterMap.remove(key);

											referenceFilter = referenceFilter.clone();
											referenceFilter.clearFlags();

											if (templateFilter!=null && !different(referenceFilter, templateFilter)) {
												// there is nothing to store, as identical to template filter
												continue;
											}

											referenceFilterMap.put(key, referenceFilter);
										}
									}
								}
							}
						}

						// A field with nothing to store is taken out of fldIds so no stub artifact
						// is created for it; the ids set here are stereotype ids until they are
						// resolved below.
						if (referenceFilterMap.size()>0) {
							for (ReferenceFilterDto referenceFilter : referenceFilterMap.values()) {
								// NOTE: id is stereotype id at that point!
								referenceFilter.setId(field.getId());
								checked.add(referenceFilter);
							}
							result.put(field.getId(), referenceFilterMap);
						} else {
							// no local reference filter configured for this field
							fldIds.remove(field.getId());
						}
					}
				}

				if (checked.size()>0) {
					// Stereotype ids are resolved to field object ids, creating stubs where
					// needed; filters of fields the template trackers do not define are dropped
					// before the batch insert.
					Map<Integer, Integer> declaredFieldIds = assureFieldConfigStubs(user, tracker, fldIds);
					Iterator<ReferenceFilterDto> it = checked.iterator();
					while (it.hasNext()) {
						ReferenceFilterDto referenceFilter = it.next();
						Integer fieldObjectId = declaredFieldIds.get(referenceFilter.getId());
						if (fieldObjectId!=null) {
							referenceFilter.setId(fieldObjectId);
						} else {
							// skip filters of fields not declared for this tracker
							it.remove();
						}
					}
					batch(transaction, 1, checked.size(), "insertReferenceFilter", checked);
				}
			} else {
				delete("deleteTrackerFieldsReferenceFilters", tracker.getId());
			}
		}
		return result;
	}

	/**
	 * Applies object replacements to the domains of the fields' filters and stores the result
	 * through setReferenceFieldFilters. Only fields with filters take part, so the rows of other
	 * fields stay untouched. A filter whose domain has a replacement is cloned with a new
	 * reference that keeps the original type; other filters pass unchanged. The redirected list is
	 * set on a new configuration, which LinkedLayoutLabelDto links over the original field.
	 */
	@Override
	public void redirectReferenceFilters(TransactionStatus transaction, UserDto user, TrackerDto tracker, Collection<TrackerLayoutLabelDto> fields, TrackerLayoutDto template, ReferenceReplacements replacements) {
		if (tracker!=null && tracker.getId()!=null &&
			fields!=null && fields.size()>0 &&
			replacements!=null && replacements.hasReplacements()
		) {
			List<TrackerLayoutLabelDto> referenceFields = new ArrayList<TrackerLayoutLabelDto>(fields.size());
			for (TrackerLayoutLabelDto field : fields) {
				Collection<? extends ReferenceFilterDto> filters;
				if (field!=null && (filters=field.getReferenceFilters())!=null && filters.size()>0) {
					List<ReferenceFilterDto> redirected = new ArrayList<ReferenceFilterDto>(filters.size());
					for (ReferenceFilterDto filter : filters) {
						if (filter!=null) {
							ReferenceDto<?> replacement;
							if (filter.getReference()!=null && (replacement=replacements.getReplacement(filter.getReference()))!=null) {
								Integer refTypeId = filter.getReference().getTypeId();
								// a reference based replacement carries the new target as its dto
								Integer newObjectId = replacement.getDto() instanceof IdentifiableDto ? ((IdentifiableDto)replacement.getDto()).getId() : replacement.getId();
								// A replacement that yields no object id leaves the filter as it
								// was.
								if (newObjectId!=null) {
									filter = filter.clone();
									filter.setReference(new ReferenceDto<ReferableDto>(refTypeId, newObjectId));
								}
							}
							redirected.add(filter);
						}
					}
					if (redirected.size()>0) {
						TrackerLayoutLabelDto refField = new TrackerLayoutLabelDto();
						refField.setTracker(tracker);
						refField.setReferenceFilters(redirected);
						referenceFields.add(new LinkedLayoutLabelDto(refField, field));
					}
				}
			}
			// the set method compares to the template, so only what is different will be stored
			setReferenceFieldFilters(transaction, user, tracker, referenceFields, template);
		}
	}

	/**
	 * Compares a reference filter with its template counterpart and strips equal parts in place:
	 * an equal name or saved filter is set to null. Where the saved filters differ and this one
	 * has none, or one without an id, flag 4 is added to mark the removal. A differing flags
	 * option id counts as a difference without a change. For example equal names, saved filters
	 * both with id 3 and equal option ids return false and leave name and saved filter null.
	 */
	protected boolean different(ReferenceFilterDto referenceFilter, ReferenceFilterDto templateFilter) {
		boolean different = false;
		if (NamedDto.compareString(referenceFilter.getName(), templateFilter.getName())!=0) {
			different = true;
		} else {
			referenceFilter.setName(null);
		}

		if (IdentifiableDto.equals(referenceFilter.getFilter(), templateFilter.getFilter())) {
			referenceFilter.setFilter(null);
		} else {
			different = true;
			if (referenceFilter.getFilter()==null || referenceFilter.getFilter().getId()==null) {
				// mark an explicitly removed filter
				referenceFilter.setFlags(referenceFilter.getFlags() | 4);
			}
		}

		if (referenceFilter.getFlagsOptionId()!=templateFilter.getFlagsOptionId()) {
			different = true;
		}

		return different;
	}

	/**
	 * Resolves the allowed value combinations of a dependency chain for a tracker, including what
	 * it inherits from its template trackers. At least two field ids are needed, otherwise an
	 * immutable empty set is returned. The query covers every node on the tracker's hierarchy
	 * path, or just the tracker if it is not in the hierarchy. The chain ids are tried from the
	 * last field backwards until one returns rows, and the returned set is unmodifiable.
	 */
	@Override
	public Set<Map<Integer, String>> getValueCombinations(Integer trackerId, List<Integer> fieldIds) {
		Set<Map<Integer, String>> result = Collections.emptySet();
		if (trackerId!=null && fieldIds!=null && fieldIds.size()>1) {
			NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			NodeHierarchy.Node node = hierarchy.getNode(trackerId);
			Map<String, Object> params = new HashMap<String, Object>(4);
			if (node!=null) {
				params.put("trackerIds", new NodeHierarchy.NodeIdCollector(node.getPath()));
			} else {
				params.put("trackerId", trackerId);
			}

			// start with the last field in the chain, because it is the most specific
			ListIterator<Integer> it = fieldIds.listIterator(fieldIds.size());
			while (it.hasPrevious()) {
				Integer chainId = it.previous();
				if (chainId!=null) {
					params.put("chainId", chainId);
					List<IdentifiableFieldValueDto> values = findList("findTrackerFieldCombinations", params);
					if (values!=null && values.size()>0) {
						// group combinations per tracker, ordered by the tracker level in the hierarchy
						TreeMap<Integer, Map<Integer, Map<Integer, String>>> combinationsPerTracker =
										new TreeMap<Integer, Map<Integer,Map<Integer,String>>>(new NodeHierarchy.NodeLevelComparator(hierarchy));
						// Rows are grouped per tracker and then per ordinal into one map from
						// field id to value; the trackers are replayed in the TreeMap's order, so
						// a child can cancel what a template added.
						for (IdentifiableFieldValueDto value : values) {
							Map<Integer, String> combination = null;
							Map<Integer, Map<Integer, String>> combinations = combinationsPerTracker.get(value.getId());
							if (combinations==null) {
								combinationsPerTracker.put(value.getId(), combinations = new HashMap<Integer, Map<Integer,String>>());
							} else {
								combination = combinations.get(value.getOrdinal());
							}
							if (combination==null) {
								combinations.put(value.getOrdinal(), combination = new HashMap<Integer, String>(8));
							}
							combination.put(value.getFieldId(), value.getStringValue());
						}
						result = new HashSet<Map<Integer,String>>();

						// a positive ordinal adds a combination, others remove an inherited one
						for (Map<Integer, Map<Integer, String>> combinations : combinationsPerTracker.values()) {
							// Example with the template tracker ordered first: template rows at
							// ordinals 1 {a: X, b: Y} and 2 {a: X, b: Z} and a child row at
							// ordinal -1 {a: X, b: Z} leave only {a: X, b: Y}.
							for (Map.Entry<Integer, Map<Integer, String>> combination : combinations.entrySet()) {
								if (combination.getKey() > 0) {
									result.add(combination.getValue());
								} else {
									result.remove(combination.getValue());
								}
							}
						}

						result = Collections.unmodifiableSet(result);

						// no need to try further chains
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Stores the combinations of one chain in a transaction of its own, comparing them with those
	 * of the tracker's next template, whose id trackerDao supplies.
	 */
	@Override
	public void setValueCombinations(final UserDto user, final TrackerLayoutDto layout, final List<Integer> fieldIds, final Collection<Map<Integer, String>> combinations) {
		final TrackerDto tracker = layout!=null ? layout.getTracker() : null;
		if (tracker!=null && tracker.getId()!=null && fieldIds!=null && fieldIds.size()>1) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					Integer templateId = trackerDao.getNextTemplateId(tracker.getId());
					setValueCombinations(transaction, user, tracker, templateId, fieldIds, combinations);
					return null;
				}
			});
		}
	}

	/**
	 * Replaces the stored combinations of one chain, keyed by its last field, with the rows that
	 * turn the template's combinations into the given ones. Combinations matching an inherited one
	 * are not stored. New ones get ordinals 1, 2 and so on, and inherited ones that are missing
	 * get -1, -2 and so on. The chain must not be empty, and the value cache is not cleared here;
	 * setFieldValueCombinations clears it after its loop.
	 */
	@Override
	public void setValueCombinations(TransactionStatus transaction, UserDto user,
									 TrackerDto tracker, Integer templateId, List<Integer> chain, Collection<Map<Integer, String>> combinations) {
		List<IdentifiableFieldValueDto> values = new LinkedList<IdentifiableFieldValueDto>();
		// A null template id yields an empty set; the copy into a LinkedList lets matched
		// combinations be removed one by one.
		List<Map<Integer, String>> templates = new LinkedList<Map<Integer, String>>(getValueCombinations(templateId, chain));
		Set<Integer> fieldIds = new HashSet<Integer>();
		Integer chainId = chain.get(chain.size()-1); // field in last position determines the value combination chain
		// Existing rows of the chain are deleted first, so an empty combination set leaves only
		// removals of inherited combinations.
		delete("deleteTrackerFieldCombination", new IdentifiableFieldValueDto(tracker, null, null, chainId));
		if ((combinations = FieldValueCombinations.normalize(combinations, false))!=null && combinations.size()>0) {
			int ordinal = 1;
			for (Map<Integer, String> combination : combinations) {
				// Example: inherited {a: X, b: Y} and {a: X, b: Z}, given {a: X, b: Y} and {a: W,
				// b: Y}. The first given one matches and is consumed without a row, and the second
				// is stored at ordinal 1. The unmatched {a: X, b: Z} is stored below at ordinal
				// -1. Replaying these rows, template first, in getValueCombinations yields the
				// given set again.
				if (combination!=null && combination.size()>0 && !templates.remove(combination)) {
					// the value combination differs from its inherited version if any
					for (Map.Entry<Integer, String> value : combination.entrySet()) {
						// Values are trimmed and blank ones are left out; the ordinal advances
						// only for combinations that were stored.
						String strval = StringUtils.trimToNull(value.getValue());
						if (value.getKey()!=null && strval!=null) {
							fieldIds.add(value.getKey());
							values.add(new IdentifiableFieldValueDto(tracker, value.getKey(), strval, chainId, ordinal));
						}
					}
					ordinal++;
				}
			}
		}
		if (templates.size()>0) {
			// any combination inherited from a template and not kept above must be deleted now.
			// negate the ordinal, so you know it comes from a template combination but is removed
			// from the final version of the result.
			int removal = -1;
			for (Map<Integer, String> template : templates) {
				if (template!=null && template.size()>0) {
					// the value is inherited from a template but removed
					for (Map.Entry<Integer, String> value : template.entrySet()) {
						fieldIds.add(value.getKey());
						values.add(new IdentifiableFieldValueDto(tracker, value.getKey(), value.getValue(), chainId, removal));
					}
					removal--;
				}
			}
		}
		if (values.size()>0) {
			// Stereotype ids are resolved to field object ids, creating stubs where needed; values
			// whose field the template trackers do not define are dropped before the insert.
			Map<Integer, Integer> declaredFieldIds = assureFieldConfigStubs(user, tracker, fieldIds);
			Iterator<IdentifiableFieldValueDto> it = values.iterator();
			while (it.hasNext()) {
				IdentifiableFieldValueDto value = it.next();
				Integer fieldObjectId = declaredFieldIds.get(value.getTypeId());
				if (fieldObjectId!=null) {
					value.setId(fieldObjectId);
				} else {
					// skip values of fields not declared for this tracker
					it.remove();
				}
			}
			batch(transaction, 1, 100, "insertFieldValueCombination", values);
		}
	}

	/**
	 * Deletes the stored combinations of a tracker that belong to no current dependency chain of
	 * the layout. Every prefix of two or more fields of each chain is registered under its last
	 * field, so [a, b, c] yields c for [a, b, c] and b for [a, b]; the prefixes are subList views
	 * of the chain. The keys are then turned into field object ids, deleted fields included, and
	 * chains whose last field has no object id are dropped. The layout and its tracker must be
	 * non-null.
	 */
	@Override
	public void deleteObsoleteFieldValueCombinations(TransactionStatus transaction, TrackerLayoutDto layout) {
		Map<Integer, List<Integer>> chains = new HashMap<Integer, List<Integer>>();
		for (Iterator<List<Integer>> iterator = new DependsOnHierarchy(layout).getDependencyChains().values().iterator();
			 iterator.hasNext();)
		{
			// register each prefix of the chain with at least two fields, keyed by its last field
			for (List<Integer> chain = iterator.next(); chain.size()>1; chain = chain.subList(0, chain.size()-1)) {
				chains.put(chain.get(chain.size()-1), chain);
			}
		}
		if (chains.size()>0) {
			// replace stereotype ID values with object ID values
			Map<Integer, Integer> chainToObjectId = getTrackerFieldIds(layout.getTracker().getId(), true);
			Map<Integer, List<Integer>> _chains = new HashMap<Integer, List<Integer>>(chains.size());
			for (Map.Entry<Integer,List<Integer>> chain : chains.entrySet()) {
				Integer objectId = chainToObjectId.get(chain.getKey());
				if (objectId!=null) {
					_chains.put(objectId, chain.getValue());
				}
			}
			chains = _chains;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("trackerId", layout.getTracker().getId());
		params.put("chains", new ArrayList<Map.Entry<Integer,List<Integer>>>(chains.entrySet()));
		delete("deleteObsoleteTrackerFieldCombinations", params);
	}

	/**
	 * Returns the combinations of a chain wrapped in FieldValueCombinations and read through the
	 * DAO cache. The key is built from "fieldValueCombinations", the tracker id and each field id
	 * in order, so the same fields in another order form a separate entry. Fewer than two field
	 * ids give null.
	 */
	@Override
	public FieldValueCombinations getFieldValueCombinations(final Integer trackerId, final List<Integer> fieldIds) {
		FieldValueCombinations result = null;
		if (trackerId!=null && fieldIds!=null && fieldIds.size()>1) {
			Cache cache = getCache();
			CacheKey cacheKey = getCacheKey("fieldValueCombinations", trackerId);
			for (Integer fieldId : fieldIds) {
				cacheKey.update(fieldId);
			}
			result = getOrBuildCacheEntry(cache, cacheKey, new AbstractDao.CacheEntryBuilder<FieldValueCombinations>() {
				@Override
				public FieldValueCombinations build() {
					return new FieldValueCombinations(getValueCombinations(trackerId, fieldIds));
				}
			});
		}
		return result;
	}

	/**
	 * Reads the combinations of every dependency chain of the layout without using the cache;
	 * chains without combinations are left out, and a layout without a saved tracker gives an
	 * empty map.
	 */
	@Override
	public Map<List<Integer>, Set<Map<Integer, String>>> getFieldValueCombinations(final TrackerLayoutDto layout) {
		Map<List<Integer>, Set<Map<Integer, String>>> result = new HashMap<List<Integer>, Set<Map<Integer, String>>>();
		if (layout!=null && layout.getTracker()!=null && layout.getTracker().getId()!=null) {
			for (List<Integer> chain : new DependsOnHierarchy(layout).getDependencyChains().values()) {
				Set<Map<Integer, String>> combinations = getValueCombinations(layout.getTracker().getId(), chain);
				if (combinations!=null && combinations.size()>0) {
					result.put(chain, combinations);
				}
			}
		}
		return result;
	}

	/**
	 * Chains with fewer than two fields are skipped, and the whole value cache is cleared once
	 * after all chains are written.
	 */
	@Override
	public void setFieldValueCombinations(TransactionStatus transaction, UserDto user, TrackerDto tracker, Integer templateId, Map<List<Integer>, Set<Map<Integer, String>>> fieldValueCombinationsMap) {
		if (tracker!=null && tracker.getId()!=null && fieldValueCombinationsMap!=null) {
			for (Map.Entry<List<Integer>, Set<Map<Integer, String>>> chain : fieldValueCombinationsMap.entrySet()) {
				if (chain.getKey()!=null && chain.getKey().size()>1) {
					setValueCombinations(transaction, user, tracker, templateId, chain.getKey(), chain.getValue());
				}
			}
			removeCachedFieldValueCombinations(tracker.getId());
		}
	}

	@Override
	public void clearCache() {
		// Drops every entry of this DAO's cache, value combinations included.
		getCache().clear();
	}

	@Override
	public void removeCachedFieldValueCombinations(Integer trackerId) {
		// Whether or not a tracker id is given, the whole cache is cleared.
		if (trackerId!=null) {
			// entries are keyed by tracker and field chain, so they cannot be looked up by tracker alone
			getCache().clear();
		} else {
			getCache().clear();
		}
	}

	@Override
	public void removeCachedFieldValueCombinations(Collection<Integer> trackerIds) {
		// A null or empty collection leaves the cache untouched.
		if (trackerIds!=null && trackerIds.size()>0) {
			Cache cache = getCache();
			// entries are keyed by tracker and field chain, so they cannot be looked up by tracker alone
			cache.clear();
		}
	}

	/**
	 * Propagates reference filter changes of a tracker to its sub-trackers, where the sub-tracker
	 * filter matches the original (old) filter of the changed field.
	 */
	protected class ReferenceFilterPropagator implements NodeHierarchy.Visitor {

		private TransactionStatus transaction;
		private UserDto user;
		/**
		 * The tracker whose filters changed; its project and tracker ids are what every visited
		 * node's mapping starts from.
		 */
		private NodeHierarchy.Node root;
		/**
		 * Template hierarchy used to find the nodes of trackers in other projects and their
		 * levels.
		 */
		private NodeHierarchy hierarchy;
		/**
		 * Filled lazily per project id: tracker id to tracker path.
		 */
		private Map<Integer, Map<Integer, String>> projectTrackers = null;
		/**
		 * Filled lazily per node id: entity type to a map from root-side id to node-side id, as
		 * built by getReferenceMap.
		 */
		private Map<Integer, Map<Integer, Map<Integer, Integer>>> trackerReferenceMapping = null;
		/**
		 * Per field stereotype id and filter key, a one-entry map from old filter to new filter; a
		 * null old filter means added in the root tracker, a null new filter means removed.
		 */
		private Map<Integer, Map<IdentifiableFieldValueDto, Map<ReferenceFilterDto, ReferenceFilterDto>>> changes;

		/**
		 * Builds the change set by matching new filters against old ones key by key, recording
		 * only filters whose reference has both a type and an id. The old maps are emptied as they
		 * are matched, which changes the caller's map, and what is left in them afterwards are
		 * removed filters. For example old {k1: F1, k2: G} and new {k1: F2, k3: H} give F1 to F2
		 * under k1, null to H under k3 and G to null under k2.
		 */
		public ReferenceFilterPropagator(TransactionStatus transaction, UserDto user, NodeHierarchy.Node tracker,
										 Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> oldFieldFilters, 
										 Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> newFieldFilters) {
			this.transaction = transaction;
			this.user = user;
			this.root = tracker;
			this.hierarchy = trackerDao.getTrackerTemplateHierarchy();
			this.changes = new HashMap<Integer,Map<IdentifiableFieldValueDto,Map<ReferenceFilterDto,ReferenceFilterDto>>>();

			for (Map.Entry<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> field : newFieldFilters.entrySet()) {
				Map<IdentifiableFieldValueDto, ReferenceFilterDto> newFilters = field.getValue();
				Map<IdentifiableFieldValueDto, ReferenceFilterDto> oldFilters = oldFieldFilters.get(field.getKey());
				for (Map.Entry<IdentifiableFieldValueDto, ReferenceFilterDto> entry : newFilters.entrySet()) {

					ReferenceFilterDto newFilter = entry.getValue();
					// The old filter is taken out before the reference check, so a new filter
					// without a complete reference also keeps its old counterpart from being
					// recorded as removed.
					ReferenceFilterDto oldFilter = oldFilters!=null ? oldFilters.remove(entry.getKey()) : null;

					if (newFilter.getReference()!=null &&
						newFilter.getReference().getTypeId()!=null && 
						newFilter.getReference().getId()!=null) {
						if (oldFilter!=null) {
							if (newFilter.equals(oldFilter)) {
								// nothing was changed
							} else {
								getFieldChanges(field.getKey()).put(entry.getKey(), Collections.singletonMap(oldFilter, newFilter));
							}
						} else {
							// A new deleted filter with no old counterpart is recorded like a
							// removal, with the filter as the old side and null as the new one.
							if (newFilter.isDeleted()) {
								// a deleted filter without previous value is recorded as a removal
								getFieldChanges(field.getKey()).put(entry.getKey(), Collections.singletonMap(newFilter, oldFilter));
							} else {
								getFieldChanges(field.getKey()).put(entry.getKey(), Collections.singletonMap(oldFilter, newFilter));
							}
						} 
					}
				}
			}
			for (Map.Entry<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> field : oldFieldFilters.entrySet()) {
				for (Map.Entry<IdentifiableFieldValueDto, ReferenceFilterDto> entry : field.getValue().entrySet()) {
					ReferenceFilterDto oldFilter = entry.getValue();
					if (oldFilter.getReference()!=null &&
						oldFilter.getReference().getTypeId()!=null && 
						oldFilter.getReference().getId()!=null) {
						getFieldChanges(field.getKey()).put(entry.getKey(), Collections.singletonMap(oldFilter, (ReferenceFilterDto)null));
					}
				}
			}
		}

		/**
		 * Returns the change map of a field, creating it on first use.
		 */
		protected Map<IdentifiableFieldValueDto, Map<ReferenceFilterDto, ReferenceFilterDto>> getFieldChanges(Integer fieldId) {
			Map<IdentifiableFieldValueDto, Map<ReferenceFilterDto,ReferenceFilterDto>> fieldChanges = changes.get(fieldId);
			if (fieldChanges==null) {
				changes.put(fieldId, fieldChanges=new HashMap<IdentifiableFieldValueDto, Map<ReferenceFilterDto,ReferenceFilterDto>>(8));
			}
			return fieldChanges;
		}

		/**
		 * Get map of tracker Ids and paths of a project.
		 * 
		 * @param projectId the id of the project the trackers of which have to be retrieved
		 * @return a map containing ids and paths of trackers that belong to the project, or empty map
		 */
		protected Map<Integer, String> getProjectTrackers(Integer projectId) {
			Map<Integer, String> result = null;
			if (projectId != null) {
				// The first call only creates the cache and skips the lookup; a project whose
				// trackers cannot be found is cached as an empty map so it is not queried again.
				if (projectTrackers==null) {
					projectTrackers = new HashMap<Integer, Map<Integer, String>>();
				} else {
					result = projectTrackers.get(projectId); 
				}
				if (result == null) {
					List<TrackerDto> trackers = trackerDao.findByProjectId(projectId);
					if (trackers!=null && trackers.size()>0) {
						result = new HashMap<Integer, String>(trackers.size());
						for (TrackerDto tracker : trackers) {
							result.put(tracker.getId(), tracker.getPath());
						}
					} else {
						result = Collections.emptyMap();
					}
					projectTrackers.put(projectId, result);
				}
			}
			return result!=null ? result : Collections.<Integer,String>emptyMap();
		} 

		/**
		 * Get a map where keys are tracker paths (unique in a project) and values are the corresponding trackers' ids. 
		 * 
		 * @param projectId the id of the Project to get tracker paths for
		 * @return a map containing paths and ids of all Trackers from the project, or an empty map if <em>projectId</em> is null
		 */
		protected Map<String, Integer> getTrackerIdsPerPath(Integer projectId) {
			Map<String, Integer> result = Collections.emptyMap();
			Map<Integer, String> found = getProjectTrackers(projectId);
			if (found!=null && found.size()>0) {
				result = new HashMap<String, Integer>(found.size());
				for (Map.Entry<Integer, String> tracker : found.entrySet()) {
					// If two trackers share a path, the later one wins.
					result.put(tracker.getValue(), tracker.getKey());
				}
			}
			return result;
		}

		/**
		 * Builds once per node, then serves from the cache, how ids in the root tracker's filters
		 * translate to the node's project. The project id maps root project to node project, and
		 * tracker ids map each tracker of the root project to its counterpart. In the same project
		 * trackers map to themselves, except that trackers on the node's hierarchy path map to the
		 * node, so references to the context tracker follow it. Only these two entity types are
		 * mapped.
		 */
		protected Map<Integer, Map<Integer, Integer>> getReferenceMap(NodeHierarchy.Node node) {
			Map<Integer, Map<Integer, Integer>> referenceMap = null;
			if (trackerReferenceMapping==null) {
				trackerReferenceMapping = new HashMap<Integer, Map<Integer,Map<Integer,Integer>>>();
			} else {
				referenceMap = trackerReferenceMapping.get(node.getId());
			}
			if (referenceMap==null) {
				Map<Integer, String> rootTrackers = getProjectTrackers(root.getProjectId());
				Map<Integer, Integer> trackerMapping = new HashMap<Integer, Integer>(rootTrackers.size());
				if (IdentifiableDto.compareInteger(node.getProjectId(), root.getProjectId())==0) {
					// inherit the same project
					for (Integer rootId : rootTrackers.keySet()) {
						trackerMapping.put(rootId, rootId);
					}
					// no need for mapping, but still take over referencing sub-tracker for backward refs to context, if any 
					for (NodeHierarchy.Node parent : node.getPath()) {
						if (rootTrackers.containsKey(parent.getId())) {
							trackerMapping.put(parent.getId(), node.getId());
						}
					}
				} else {
					// the name map: values are name and hierarchical distance (number of hops between nodes)
					Map<Integer, TreeMap<String, Integer>> rootMapping = new HashMap<Integer, TreeMap<String,Integer>>(rootTrackers.size());
					// Across projects, each root-project tracker collects as candidates the
					// node-project trackers derived from it, each with the number of hierarchy
					// levels between the two.
					for (Integer rootId : rootTrackers.keySet()) {
						// initially all paths are mapped alphabetically
						rootMapping.put(rootId, new TreeMap<String, Integer>());
					}
					Map<String, Integer> projTrackers = getTrackerIdsPerPath(node.getProjectId());
					for (Map.Entry<String, Integer> projTracker : projTrackers.entrySet()) {
						NodeHierarchy.Node tracker = hierarchy.getNode(projTracker.getValue());
						if (tracker!=null) {
							for (NodeHierarchy.Node parent : tracker.getPath()) {
								Map<String, Integer> derived = rootMapping.get(parent.getId());
								if (derived!=null) {
									// take over paths by hierarchical similarity
									derived.put(projTracker.getKey(), tracker.getLevel()-parent.getLevel());
								}
							}
						}
					}

					// handle reference to context
					String nodeName = getProjectTrackers(node.getProjectId()).get(node.getId());
					// For every ancestor of the node that belongs to the root project, the node
					// alone becomes the candidate, so references to the context tracker point at
					// the node.
					if (nodeName!=null) {
						for (NodeHierarchy.Node parent : node.getPath()) {
							Map<String, Integer> derived = rootMapping.get(parent.getId());
							if (derived!=null) {
								// replace any other path (it may exist coincidentally), or put in back-reference
								derived.clear();
								derived.put(nodeName, node.getLevel()-parent.getLevel());
							}
						}
					}

					// Only the closest candidates are kept, and the one with the root tracker's
					// own path wins if present, else the alphabetically first. Without candidates
					// the tracker with the same path in the node's project is used, and without
					// that the tracker stays unmapped. For example root tracker 10 with path
					// "Bugs" and derived trackers "Bugs" (id 20) and "Defects" (id 21), both one
					// level away, maps 10 to 20. If only "Zed" at one level and "Defects" at two
					// were derived, 10 would map to "Zed".
					for (Map.Entry<Integer, String> rootTracker : rootTrackers.entrySet()) {
						String projTrackerPath = rootTracker.getValue();
						TreeMap<String, Integer> derived = rootMapping.get(rootTracker.getKey());

						// keep only closest mapping by hierarchy
						if (derived!=null && derived.size()>0) {
							Integer minDistance = null;
							for (Integer distance : derived.values()) {
								if (minDistance==null || distance.compareTo(minDistance)<0) {
									minDistance = distance;
								}
							}

							// limit map to closest mappings in derived
							for (Iterator<Map.Entry<String, Integer>> it = derived.entrySet().iterator(); it.hasNext();) {
								Map.Entry<String, Integer> entry = it.next();
								if (entry.getValue().compareTo(minDistance)>0) {
									it.remove();
								}
							}

							if (!derived.containsKey(projTrackerPath)) {
								// otherwise use the alphabetically first of the closest derived trackers
								projTrackerPath = derived.firstKey();
							}
						}

						Integer projTrackerId = projTrackers.get(projTrackerPath);
						if (projTrackerId!=null) {
							trackerMapping.put(rootTracker.getKey(), projTrackerId);
						}
					}
				}
				referenceMap = new HashMap<Integer, Map<Integer,Integer>>(4);
				referenceMap.put(EntityCache.PROJECT_TYPE, Collections.singletonMap(root.getProjectId(), node.getProjectId()));
				referenceMap.put(EntityCache.TRACKER_TYPE, trackerMapping);
				trackerReferenceMapping.put(node.getId(), referenceMap);
			}
			return referenceMap;
		}

		/**
		 * Returns a new reference of the same type whose id is looked up in the map for that type.
		 * An unmapped type or id leaves the id null, so with maps from getReferenceMap, references
		 * to types other than project and tracker always lose their id. A null reference or one
		 * without a type gives null. For example a tracker reference to 10, with 10 mapped to 20,
		 * becomes a tracker reference to 20.
		 */
		protected ReferenceDto<?> mapReference(ReferenceDto<?> reference, Map<Integer, Map<Integer, Integer>> referenceMap) {
			ReferenceDto<?> mappedReference = null;
			if (reference!=null && reference.getTypeId()!=null) {
				Map<Integer, Integer> typeIdMap = referenceMap.get(reference.getTypeId());
				Integer mappedId = typeIdMap!=null ? typeIdMap.get(reference.getId()) : null;
				mappedReference = new ReferenceDto(reference.getTypeId(), mappedId);
			}
			return mappedReference;
		}

		/**
		 * The key is rebuilt for the given tracker with the reference mapped; field and type id
		 * stay the same.
		 */
		protected IdentifiableFieldValueDto mapFilterKey(IdentifiableFieldValueDto filterKey, Integer trackerId,
														 Map<Integer, Map<Integer, Integer>> referenceMap) {
			IdentifiableFieldValueDto mappedKey = new IdentifiableFieldValueDto(
					trackerId, filterKey.getFieldId(),
					mapReference((ReferenceDto) filterKey.getValue(), referenceMap),
					filterKey.getTypeId()
			);
			return mappedKey;
		}

		/**
		 * For each sub-tracker, reapplies the root's filter changes to the filters the sub-tracker
		 * stores for the changed fields, then rewrites those rows if anything changed. Two
		 * mappings are used: the node's own for filters the sub-tracker set itself, and its
		 * parent's for overrides it keeps of filters inherited along the path. Returns 0 after
		 * handling changes and 1 when there are none.
		 */
		@Override
		public int visit(NodeHierarchy.Node node) {
			if (changes.size()>0) {
				// propagate change where applies
				Map<Integer, Map<Integer, Integer>> parentRefMap = getReferenceMap(node.getParent());
				Map<Integer, Map<Integer, Integer>> referenceMap = getReferenceMap(node);
				boolean changed = false;

				// get filters of the child stored only for fields changed by the parent configuration
				Map<Integer, Map<IdentifiableFieldValueDto, ReferenceFilterDto>> filters =
					TrackerFieldDaoImpl.this.getReferenceFieldFilterMap(node.getId(), changes.keySet());
				// Only the changed fields are loaded, matching the delete below: every row deleted
				// for these fields is written back from this map, modified or not.
				if (filters==null || filters.isEmpty()) {
					filters = new HashMap<Integer, Map<IdentifiableFieldValueDto,ReferenceFilterDto>>(changes.size());
				}

				for (Map.Entry<Integer, Map<IdentifiableFieldValueDto,Map<ReferenceFilterDto,ReferenceFilterDto>>> field : changes.entrySet()) {
					// NOTE: field.getKey() is the same field stereotype ID for root and child node
					Map<IdentifiableFieldValueDto, Map<ReferenceFilterDto,ReferenceFilterDto>> fieldChanges = field.getValue();

					Map<IdentifiableFieldValueDto, ReferenceFilterDto> fieldFilters = filters.get(field.getKey());
					if (fieldFilters==null) {
						filters.put(field.getKey(), fieldFilters = new HashMap<IdentifiableFieldValueDto, ReferenceFilterDto>(fieldChanges.size()));
					}

					for (Map.Entry<IdentifiableFieldValueDto,Map<ReferenceFilterDto,ReferenceFilterDto>> filterChange : fieldChanges.entrySet()) {
						IdentifiableFieldValueDto changeKey = filterChange.getKey();

						// .......................................................................
						// 1. treat first the case when reference filter is changed in child too
						// .......................................................................
						IdentifiableFieldValueDto filterKey = mapFilterKey(changeKey, node.getId(), referenceMap);
						ReferenceFilterDto filter = fieldFilters.get(filterKey);
						ReferenceFilterDto parentFilter = null;

						for (Map.Entry<ReferenceFilterDto, ReferenceFilterDto> change : filterChange.getValue().entrySet()) {
							// For a filter added in the root: when its domain maps to a different
							// object along the node's own mapping than along its parent's, the
							// node stores the redirected copy plus an override of the inherited
							// one with flags 1 and no saved filter.
							if (change.getKey()==null) {
								// a new reference filter added to parent
								ReferenceDto<?> inherited = null;
								ReferenceDto<?> redirect = null;
								if ((filter=change.getValue())!=null &&
									(redirect=mapReference(filter.getReference(), referenceMap))!=null &&
									redirect.getId()!=null &&
									(inherited=mapReference(filter.getReference(), parentRefMap))!=null &&
									inherited.getId()!=null &&
									!ReferenceDto.equals(redirect, inherited)
								) {
									// a new filter added to parent with a redirect different from the inheritance path
									ReferenceFilterDto redirected = filter.clone();
									redirected.setReference(redirect);
									fieldFilters.put(filterKey, redirected);

									ReferenceFilterDto override = filter.clone();
									override.setReference(inherited);
									override.setFlags(1);
									override.setFilter(null);
									fieldFilters.put(getRefFilterKey(node.getId(), field.getKey(), override), override);

									changed = true;
								}
							} else {
								// For a changed or removed filter: a local filter of the node that
								// equals the old filter, mapped to the node, follows the change
								// and is replaced by the mapped new filter or removed; a local
								// filter that differs is left alone.
								if (filter!=null) {
									// if the previous parent value equals the local value in the child, it follows the parent change:
									// set old != new -> new; set old == new -> remove local
									ReferenceFilterDto redirected = change.getKey().clone();
									redirected.setReference(mapReference(redirected.getReference(), referenceMap));
									if (filter.equals(redirected)) {
										if (change.getValue()!=null) {
											redirected = change.getValue().clone();
											redirected.setReference(mapReference(redirected.getReference(), referenceMap));
											fieldFilters.put(filterKey, redirected);
											changed = true;
										} else {
											fieldFilters.remove(filterKey);
											changed = true;
										}
									}
								}

								// .............................................................................
								// 2. handle the case when reference filter is inherited by child ('derived' term)
								// .............................................................................
								filterKey = mapFilterKey(changeKey, node.getId(), parentRefMap);
								// The same is done for an override the node keeps under the
								// parent-mapped key: it is compared with the old filter in
								// override form, with flags 1 and no saved filter, and replaced or
								// removed the same way.
								filter = fieldFilters.get(filterKey);
								if (filter!=null) {
									// the inheritance flag and the filter id are ignored for derived filters
									parentFilter = change.getKey().clone();
									parentFilter.setReference(mapReference(parentFilter.getReference(), parentRefMap));
									parentFilter.setFlags(1);
									parentFilter.setFilter(null);

									// if prev value equals local value in child, then it will be overridden
									// Required changes are:
									// set old != new -> new; set old == new -> remove local
									if (filter.equals(parentFilter)) {
										if (change.getValue()!=null) {
											ReferenceFilterDto override = change.getValue().clone();
											override.setReference(mapReference(override.getReference(), parentRefMap));
											override.setFlags(1);
											override.setFilter(null);
											fieldFilters.put(filterKey, override);
											changed = true;
										} else {
											fieldFilters.remove(filterKey);
											changed = true;
										}
									}
								}
							}
						}
					}
				}
				// Rows are written back only when a filter changed; the object ids come from
				// assureFieldConfigStubs on a tracker built from the node id alone, and fields it
				// cannot resolve are left out.
				if (changed) {
					// replace the stored reference filters of the changed fields
					Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("trackerId", node.getId());
					params.put("fieldIds", new ArrayList<Integer>(changes.keySet()));
					TrackerFieldDaoImpl.this.delete("deleteTrackerFieldReferenceFilters", params);

					if (filters.size()>0) {
						TrackerDto tracker = new TrackerDto(node.getId(), null);
						Map<Integer, Integer> trackerFieldIds = TrackerFieldDaoImpl.this.assureFieldConfigStubs(user, tracker, filters.keySet());

						List<ReferenceFilterDto> referenceFilters = new ArrayList<ReferenceFilterDto>();
						for (Map.Entry<Integer, Map<IdentifiableFieldValueDto,ReferenceFilterDto>> field : filters.entrySet()) {
							Integer fieldObjectId = trackerFieldIds.get(field.getKey());
							if (fieldObjectId!=null) {
								for (ReferenceFilterDto referenceFilter : field.getValue().values()) {
									referenceFilter.setId(fieldObjectId);
									referenceFilters.add(referenceFilter);
								}
							}
						}
						TrackerFieldDaoImpl.this.batch(transaction, 1, referenceFilters.size(), "insertReferenceFilter", referenceFilters);
					}
				}
				return 0;
			}
			return 1;
		}
	}
}
