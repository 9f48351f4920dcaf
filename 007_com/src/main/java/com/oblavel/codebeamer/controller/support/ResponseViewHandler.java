/*
 * Turns controller return values into plain maps, lists, strings and numbers for a REST response,
 * then passes them to a wrapped View that writes the output. render takes the "return" model
 * attribute, sends it through the recursive static prepare method and replaces the model with a
 * one-entry map holding the result. For exceptions it sets the HTTP status; for a POST it can set
 * the Location header, and in both cases it does this before delegating. prepare chooses a form by
 * the runtime type of the value; DTOs are mapped property by property from comma lists in
 * ResponseView.properties, which is loaded once into a static Properties object that every lookup
 * helper shares. When prepare is given a Class, or a tracker layout or field, it instead builds a
 * JSON-Schema-like description through describeClass, describeTracker and describeField.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.context.MessageSource;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;

/**
 * Each instance is bound to one starting view name and locale, which render passes to prepare; the
 * wrapped renderer supplies the content type and does the actual writing.
 */
public class ResponseViewHandler implements View {
	private final static Logger logger = Logger.getLogger(ResponseView.class);
	/**
	 * A separate "remoting" logger gets a warning with the stack trace for every exception that a
	 * controller returns as its value.
	 */
	private final static Logger remoting = Logger.getLogger("remoting");

	/**
	 * Model key under which controllers place their return value; render reads it and writes the
	 * prepared result back under the same key.
	 */
	public final static String MODEL_ATTRIBUTE = "return";

	/**
	 * Resource suffixes that describeClass looks up per class; in the output "label" becomes
	 * "title", "tooltip" becomes "description" and "plural" keeps its name.
	 */
	public static final List<String> RESOURCE_PROPERTIES = Collections.unmodifiableList(Arrays.asList("label", "plural", "tooltip"));

	/**
	 * ISO 8601 date-time without milliseconds, used for every Date except those rendered with the
	 * "fancyDate" view.
	 */
	public final static DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

	/**
	 * Matches ${name} placeholders, and group 1 is the text between the braces, so "${id}" yields
	 * "id"; it is used to fill formats from bean properties and to substitute option values.
	 */
	public final static Pattern PROPERTY_REFERENCE_PATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");

	public static final String INTEGER_TYPE = "integer";
	public static final String NUMBER_TYPE = "number";
	public static final String BOOLEAN_TYPE = "boolean";

	/**
	 * Maps Java simple type names to schema type names when a Class is described; names not listed
	 * are lower-cased, so String becomes "string".
	 */
	private static final Map<String, String> simpleTypeMap = new LinkedHashMap<String, String>();

	/**
	 * View configuration keyed by view names, class simple names and dotted sub-keys such as
	 * "<view>.<alias>.view"; it is only written in the static block, and all threads share it.
	 */
	private final static Properties config = new Properties();

	private String name;

	private Locale locale;

	private View renderer;

	static {
		// Any failure while loading is only logged and leaves the config empty; getView then finds
		// no views, so prepare returns DTOs unchanged.
		try {
			config.load(ResponseView.class.getResourceAsStream("ResponseView.properties"));
		} catch (Throwable ex) {
			logger.error("Loading ResponseView.properties failed", ex);
		}

		// Primitive and boxed forms are both registered because their simple names differ, for
		// example "int" and "Integer".
		simpleTypeMap.put(Byte.class.getSimpleName(), INTEGER_TYPE);
		simpleTypeMap.put(byte.class.getSimpleName(), INTEGER_TYPE);
		simpleTypeMap.put(Short.class.getSimpleName(), INTEGER_TYPE);
		simpleTypeMap.put(short.class.getSimpleName(), INTEGER_TYPE);
		simpleTypeMap.put(Integer.class.getSimpleName(), INTEGER_TYPE);
		simpleTypeMap.put(int.class.getSimpleName(), INTEGER_TYPE);
		simpleTypeMap.put(Long.class.getSimpleName(), INTEGER_TYPE);
		simpleTypeMap.put(long.class.getSimpleName(), INTEGER_TYPE);
		simpleTypeMap.put(BigInteger.class.getSimpleName(), INTEGER_TYPE);
		simpleTypeMap.put(Float.class.getSimpleName(), NUMBER_TYPE);
		simpleTypeMap.put(float.class.getSimpleName(), NUMBER_TYPE);
		simpleTypeMap.put(Double.class.getSimpleName(), NUMBER_TYPE);
		simpleTypeMap.put(double.class.getSimpleName(), NUMBER_TYPE);
		simpleTypeMap.put(BigDecimal.class.getSimpleName(), NUMBER_TYPE);
		simpleTypeMap.put(Boolean.class.getSimpleName(), BOOLEAN_TYPE);
		simpleTypeMap.put(boolean.class.getSimpleName(), BOOLEAN_TYPE);
	}

	public ResponseViewHandler(String name, Locale locale, View renderer) {
		this.name = name;
		this.locale = locale;
		this.renderer = renderer;
	}

	@Override
	public String getContentType() {
		return renderer.getContentType();
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object value = null;
		Object view = null;
		// The assignment inside the condition captures the value; a null model or a missing or
		// null value leaves the model untouched and value null, so neither branch below runs.
		if ((model != null) && (value = model.get(MODEL_ATTRIBUTE)) != null) {
			view = prepare(value, name, ControllerUtils.getCurrentUser(request), request, locale, ControllerUtils.getMessageSource(request));
			// The one-entry map drops every other model attribute, so the renderer sees only the
			// prepared "return" value.
			model = Collections.singletonMap(MODEL_ATTRIBUTE, view);
		}
		// The body is still the prepared exception map. The status comes from a @ResponseStatus
		// found on the exception class or its supertypes; otherwise IllegalArgumentException and
		// ArtifactNameConflictException give 400, AccessRightsException and ChangeVetoedException
		// give 403, and every other exception gives 500.
		if (value instanceof Exception) {
			HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
			remoting.warn("REST-API call caused Exception", (Exception) value);

			ResponseStatus annotation = AnnotationUtils.findAnnotation(value.getClass(), ResponseStatus.class);
			if (annotation != null) {
				status = annotation.value();
			} else if (value instanceof IllegalArgumentException ||
					value instanceof ArtifactNameConflictException) {
				status = HttpStatus.BAD_REQUEST;
			} else if (value instanceof AccessRightsException ||
					value instanceof ChangeVetoedException) {
				status = HttpStatus.FORBIDDEN;
			}

			response.setStatus(status.value());
		} else if ("POST".equalsIgnoreCase(request.getMethod()) && view instanceof Map<?, ?>) {
			Object uri = ((Map<?, ?>) view).get("uri");
			if (uri != null) {
				response.setHeader("Location", uri.toString());
			}
		}
		renderer.render(model, request, response);
	}

	/**
	 * Recursively converts a value into renderer-friendly structures. viewName selects the
	 * configuration keys for this level, and nested values receive derived sub-view names. Values
	 * that match no branch, empty arrays and empty collections are returned as the same object,
	 * unchanged. null returns null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object prepare(Object value, String viewName, UserDto user, HttpServletRequest request, Locale locale, MessageSource messageSource) {
		Object result = value;
		if (value == null) {
			// NOOP
		} else if (value.getClass().isArray()) {
			// Arrays of primitives are boxed element by element through Array.get into a new
			// Object[], and each element is prepared with the same viewName.
			int length = Array.getLength(value);
			if (length > 0) {
				Object[] array = new Object[length];
				for (int i = 0; i < length; i++) {
					array[i] = prepare(Array.get(value, i), viewName, user, request, locale, messageSource);
				}
				result = array;
			}
		} else if (value instanceof Collection<?>) {
			Collection<?> collection = (Collection<?>) value;
			if (collection.size() > 0) {
				List<Object> list = new ArrayList<Object>(collection.size());
				for (Object element : collection) {
					list.add(prepare(element, viewName, user, request, locale, messageSource));
				}
				result = list;
			}
		} else if (value instanceof Map<?, ?>) {
			Map<?, ?> map = (Map<?, ?>) value;
			// In entry-set mode, enabled by "<view>.entrySet=true", the map becomes a list of
			// two-entry maps, and even an empty map becomes an empty list. For view "X" with no
			// other keys, {a=1} becomes [{"key":"a","value":1}], with keys prepared under view
			// "X.key" and values under "X.value".
			if (viewName != null && Boolean.parseBoolean(config.getProperty(viewName+".entrySet", "false"))) {
				String keyName = StringUtils.defaultString(config.getProperty(viewName+".key.name"), "key");
				String keyView = StringUtils.defaultString(config.getProperty(viewName+".key.view"), viewName+".key");
				String valName = StringUtils.defaultString(config.getProperty(viewName+".value.name"), "value");
				String valView = StringUtils.defaultString(config.getProperty(viewName+".value.view"), viewName+".value");

				List<Object> list = new ArrayList<Object>(map.size());
				for (Entry<?, ?> entry : map.entrySet()) {
					Map<String, Object> mapped = new LinkedHashMap<String, Object>(4);
					mapped.put(keyName, prepare(entry.getKey(), keyView, user, request, locale, messageSource));
					mapped.put(valName, prepare(entry.getValue(), valView, user, request, locale, messageSource));
					list.add(mapped);
				}
				result = list;
			} else if (map.size() > 0) {
				Map<Object, Object> mapped = new LinkedHashMap<Object, Object>(map.size());

				// With a null viewName both sub-views stay null, so nested values fall back to
				// views chosen by their own class.
				String keyView = viewName != null ? StringUtils.defaultString(config.getProperty(viewName+".key.view"), viewName+".key") : null;
				String valView = viewName != null ? StringUtils.defaultString(config.getProperty(viewName+".value.view"), viewName+".value") : null;

				for (Entry<?, ?> entry : map.entrySet()) {
					mapped.put(
							prepare(entry.getKey(), keyView, user, request, locale, messageSource),
							prepare(entry.getValue(), valView, user, request, locale, messageSource));
				}

				result = mapped;
			}
		} else if (value instanceof Entry<?, ?>) {
			// A single Entry always becomes a two-key map, as in entry-set mode, without needing
			// the ".entrySet" flag; the names default to "key" and "value".
			Entry<?, ?> entry = (Entry<?, ?>) value;
			Map<String, Object> mapped = new LinkedHashMap<String, Object>(4);

			String keyName = viewName != null ? StringUtils.defaultString(config.getProperty(viewName+".key.name"), "key") : "key";
			String keyView = viewName != null ? StringUtils.defaultString(config.getProperty(viewName+".key.view"), viewName+".key") : null;
			String valName = viewName != null ? StringUtils.defaultString(config.getProperty(viewName+".value.name"), "value") : "value";
			String valView = viewName != null ? StringUtils.defaultString(config.getProperty(viewName+".value.view"), viewName+".value") : null;

			mapped.put(keyName, prepare(entry.getKey(), keyView, user, request, locale, messageSource));
			mapped.put(valName, prepare(entry.getValue(), valView, user, request, locale, messageSource));

			result = mapped;
		} else if (value instanceof TrackerLayoutLabelDto && (viewName == null || "TrackerLayoutLabelDto".equals(viewName))) {
			result = describeField(null, (TrackerLayoutLabelDto) value, null, user, request, locale, messageSource);
		} else if (value instanceof TrackerLayoutDto && !(value instanceof TrackerConfigurationDto)) {
			result = describeTracker((TrackerLayoutDto) value, user, request, locale, messageSource);
		} else if (value instanceof TrackerItemHistoryEntryDto && (viewName == null || "TrackerItemHistoryEntryDto".equals(viewName))) {
			result = prepareTrackerItemHistoryEntryDto((TrackerItemHistoryEntryDto) value, viewName, user, request, locale, messageSource);
		} else if (value instanceof TrackerItemDto && viewName != null && "trackerLayout".equals(config.getProperty(viewName + ".view"))) {
			result = prepareTrackerItem((TrackerItemDto) value, viewName, user, request, locale, messageSource);
		} else if (value instanceof TrackerItemRevisionDto && viewName == null) {
			TrackerItemRevisionDto item = (TrackerItemRevisionDto) value;

			// Only used with a null viewName; the wrapped item is prepared the same way as a
			// current item, and then its URI is replaced.
			Map<String, Object> mapped = prepareTrackerItem(item.getDto(), viewName, user, request, locale, messageSource);
			if (mapped != null && mapped.size() > 0) {
				// The revision's URI overrides the current one
				if (item.getBaseline() != null) {
					mapped.put("uri", "/item/"+item.getId()+"/version/"+item.getBaseline().getId());
				} else if (item.getVersion() != null) {
					mapped.put("uri", "/item/"+item.getId()+"/version/"+item.getVersion());
				}
			}

			result = mapped;
		} else if (value instanceof BaseDto) {
			// getObjectView returns only view names that have a config entry, so the
			// getProperty(view) call below is non-null; when no view exists the DTO is returned as
			// it is.
			String view = getObjectView(value, viewName);
			if (view != null) {
				Map<String, Object> mapped = new LinkedHashMap<String, Object>();

				// Each comma-separated entry names a bean property and, optionally, an output
				// alias.
				StringTokenizer parser = new StringTokenizer(config.getProperty(view), ",");
				while (parser.hasMoreTokens()) {
					String property = parser.nextToken().trim();
					String alias = property;
					// "owner.name ownerName" splits at the space into property "owner.name" and
					// alias "ownerName"; "tracker.project.name" keeps the whole path as property
					// and takes "name", the last segment, as alias.
					int sep = property.indexOf(' ');
					if (sep > 0) {
						alias = property.substring(sep + 1).trim();
						property = property.substring(0, sep).trim();
					} else if ((sep = property.lastIndexOf('.')) > 0) {
						alias = property.substring(sep + 1).trim();
					}

					// "attributes" expands each dynamic attribute as its own top-level key. Keys
					// already emitted by earlier entries and null values are skipped, and each
					// attribute uses its configured view or "<view>.<key>".
					if ("attributes".equals(property) && value instanceof AttributedDto) {
						AttributedDto attributed = (AttributedDto) value;
						Map<String, Object> additional = attributed.getAttributes();
						if (additional != null && additional.size() > 0) {
							// The type id selects attribute metadata: an ArtifactDto supplies its
							// own type id, a ProjectDto a fixed id, and anything else null.
							final Integer objTypeId = attributed instanceof ArtifactDto ? ((ArtifactDto) attributed).getTypeId()
									: attributed instanceof ProjectDto ? Integer.valueOf(22) :  null;

							for (Entry<String, Object> attribute : additional.entrySet()) {
								if (!mapped.containsKey(attribute.getKey())) {
									Object attValue = attribute.getValue();
									if (attValue != null) {
										String attView = getFieldProperty(value.getClass(), view, attribute.getKey(), alias, "view");

										final TrackerLayoutLabelDto definition = EntityMetadataRegistry.getInstance().getDefinition(objTypeId, attribute.getKey());
										if (definition != null) {
											// Converting to the field's input type is best-effort;
											// when it fails, the raw attribute value is kept.
											try {
												attValue = attributed.getAttributeAs(attribute.getKey(), definition.getInputType());
											} catch (Throwable e) {
												// NOOP
											}
										}

										// Attributes whose prepared value is null are left out.
										if ((attValue = prepare(attValue, StringUtils.defaultIfEmpty(attView, view + "." + attribute.getKey()), user, request, locale, messageSource)) != null) {
											mapped.put(attribute.getKey(), attValue);
										}
									}
								}
							}
						}
						continue;
					}

					// The scope name is looked up through the DAO only when it is missing and the
					// artifact has a parent; if it is still null, the key is omitted.
					if ("scopeName".equals(property) && value instanceof ArtifactDto) {
						ArtifactDto artifact = (ArtifactDto) value;
						String scopeName = artifact.getScopeName();
						if (scopeName == null && artifact.getParent() != null) {
							// Current object doesn't have the scope but we can lookup it quickly
							scopeName = ArtifactDaoImpl.getInstance().getScope(artifact);
						}
						if (scopeName != null) {
							mapped.put(alias, scopeName);
						}
						continue;
					}

					if ("parent".equals(property) && value instanceof ArtifactDto) {
						ArtifactDto parent = ((ArtifactDto) value).getParent();

						// A parent that has an id but no type id is reloaded by id for the current
						// user; if the reload returns null, the parent key is omitted.
						if (parent != null && parent.getId() != null && parent.getTypeId() == null) {
							parent = ArtifactDaoImpl.getInstance().findById(user, parent.getId());
						}

						if (parent != null && parent.getId() != null) {
							String propView = getFieldProperty(value.getClass(), view, property, alias, "view");
							mapped.put(alias, prepare(parent, StringUtils.defaultIfEmpty(propView, view + "." + alias), user, request, locale, messageSource));
						}
						continue;
					}
					Object propValue = null;
					try {
						// Reads a possibly nested bean path, then prepares the result with the
						// field's configured view or "<view>.<alias>".
						String propView = getFieldProperty(value.getClass(), view, property, alias, "view");
						propValue = PropertyUtils.getProperty(value, property);
						propValue = prepare(propValue, StringUtils.defaultIfEmpty(propView, view + "." + alias), user, request, locale, messageSource);

						// A format applies to String results, and also to null results for the
						// aliases uri, name, label and description. Placeholders take
						// String.valueOf of the named DTO property, so a format "/item/${id}" with
						// id 7 yields "/item/7".
						if (propValue instanceof String || (propValue == null && ("uri".equals(alias) || "name".equals(alias) || "label".equals(alias) || "description".equals(alias)))) {
							String format = getFormat(value.getClass(), view, property, alias);
							if (format != null) {
								format = RegexpUtils.replaceAllRegexpMatches(format, PROPERTY_REFERENCE_PATTERN, new RegexpUtils.IReplacementLogic() {
									@Override
									public String getReplacement(Matcher matcher) {
										String propName = matcher.group(1);
										String replace = null;
										try {
											replace = String.valueOf(PropertyUtils.getProperty(value, propName));
										} catch (Throwable e) {
											// NOOP
										}
										return replace;
									}
								});
								// uri and urlLink formats are passed through prepareURI; any other
								// format is used as a message key, with the current string value
								// as the default text.
								if (alias.equals("uri") || alias.equals("urlLink")) {
									propValue = prepareURI(value, format);
								} else {
									if (messageSource != null) {
										propValue = messageSource.getMessage(format, null, StringUtils.defaultString((String) propValue), locale);
									}
								}
							}
						}
					} catch (NestedNullException ex) {
						propValue = null;
					} catch (Throwable ex) {
						logger.warn("prepare(class=" + value.getClass() + ", view=" + view + ", property=" + property + ") failed", ex);
						propValue = null;
					}

					// Null values are never emitted, so a missing key means the value was null or
					// could not be read.
					if (propValue != null) {
						mapped.put(alias, propValue);
					}
				}

				// Map just the URI
				if (value instanceof ReferableDto && mapped.size() == 1 && mapped.containsKey("uri")) {
					result = mapped.get("uri");
				} else {
					result = mapped;
				}
			}
		} else if (value instanceof EntityPermission<?>) {
			// Needs a non-null messageSource. The name falls back to the constant's name, while
			// the description is null when no tooltip message exists.
			EntityPermission<?> permission = (EntityPermission<?>) value;

			Map<String, Object> mapped = new LinkedHashMap<String, Object>(4);
			mapped.put("id", permission.bit());
			mapped.put("name", messageSource.getMessage("permission." + permission.name() + ".label", null, permission.name(), locale));
			mapped.put("description", messageSource.getMessage("permission." + permission.name() + ".tooltip", null, null, locale));
			result = mapped;
		} else if (value instanceof Date) {
			Date date = (Date) value;
			// The "fancyDate" view gives user- and locale-dependent text from FancyDateFormat;
			// every other view uses the ISO format above.
			if ("fancyDate".equals(viewName)) {
				result = FancyDateFormat.getInstance(user, locale, messageSource).format(date);
			} else {
				result = ISO_DATE_TIME.print(date.getTime());
			}
		} else if (value instanceof Exception) {
			Exception ex = (Exception) value;
			Map<String, Object> mapped = new LinkedHashMap<String, Object>(4);

			// Needs a non-null messageSource; the exception message is tried as a message key and
			// is also the default text.
			String message = messageSource.getMessage(ex.getMessage(), null, ex.getMessage(), locale);
			if (ex instanceof MassCreateException) {
				MassCreateException mre = (MassCreateException) ex;

				// For a mass-create failure, the reported class is that of the wrapped original
				// exception. The items created so far are prepared under the same view.
				mapped.put("exception", mre.getOriginalException().getClass().getSimpleName());
				mapped.put("message", message);

				int length = mre.getCreatedItems().size();
				Object[] array = new Object[length];
				for (int i = 0; i < length; i++) {
					array[i] = prepare(mre.getCreatedItems().get(i), viewName, user, request, locale, messageSource);
				}
				// "exceptionAtIndex" equals the number of created items, so three created items
				// give 3.
				mapped.put("exceptionAtIndex", length);
				mapped.put("createdItems", array);
			} else {
				mapped.put("exception", ex.getClass().getSimpleName());
				mapped.put("message", message);
			}
			result = mapped;
		} else if (value instanceof Class) {
			// A Class is described as a schema. BaseDto and EntityPermission types that have a
			// view go to describeClass. Enums list their constant names, and Dates become
			// string/date-time. Everything else becomes {"type": name}, so Integer gives "integer"
			// and a DTO class with no view gives its lower-cased simple name.
			Class<?> type = (Class<?>) value;
			String view = null;
			if ((BaseDto.class.isAssignableFrom(type) || EntityPermission.class.isAssignableFrom(type)) && (view = getView(type, viewName)) != null) {
				result = describeClass(type, view, user, request, locale, messageSource);
			} else {
				if (type.isEnum()) {
					Object[] constants = type.getEnumConstants();
					List<String> options = new ArrayList<String>(constants.length);
					for (Object constant : constants) {
						options.add(((Enum<?>) constant).name());
					}
					result = Collections.singletonMap("enum", options);
				} else if (Date.class.isAssignableFrom(type)) {
					Map<String, Object> dateType = new LinkedHashMap<String, Object>(4);
					dateType.put("type", "string");
					dateType.put("format", "date-time");
					result = dateType;
				} else {
					String typeName = type.getSimpleName();
					if (simpleTypeMap.containsKey(typeName)) {
						typeName = simpleTypeMap.get(typeName);
					} else {
						typeName = typeName.toLowerCase();
					}
					result = Collections.singletonMap("type", (Object) typeName);
				}
			}
		}
		// Strings, numbers, booleans, enums and other unmatched values come back unchanged for the
		// renderer.
		return result;
	}

	/**
	 * Gives package classes direct access to the shared Properties instance; any change made
	 * through it affects every view lookup.
	 */
	static Properties getProperties() {
		return config;
	}

	/**
	 * An explicit viewName wins when the config has an entry for it. Otherwise the class hierarchy
	 * is walked by simple name, so for class B extends A, where only "A" is configured, the result
	 * is "A". null means no view.
	 */
	public static String getView(Class<?> dtoClass, String viewName) {
		if (!StringUtils.isBlank(viewName) && config.getProperty(viewName) != null) {
			return viewName;
		}

		for (Class<?> type = dtoClass; type != null; type = type.getSuperclass()) {
			viewName = type.getSimpleName();
			if (config.getProperty(viewName) != null) {
				return StringUtils.trimToNull(viewName);
			}
		}

		return null;
	}

	public static String getObjectView(Object object, String viewName) {
		if (object != null) {
			viewName = getView(object.getClass(), viewName);
			// For artifacts under a view starting with "Artifact", "<view>.type.<typeId>.view" may
			// name a type-specific view, which is used only when that view is itself configured.
			if (object instanceof ArtifactDto && viewName != null && viewName.startsWith("Artifact")) {
				ArtifactDto artifact = (ArtifactDto) object;
				if (artifact.getTypeId() != null) {
					String specialView = config.getProperty(viewName+".type."+artifact.getTypeId()+".view");
					if (specialView != null && config.getProperty(specialView) != null) {
						viewName = specialView;
					}
				}
			}
		}
		return viewName;
	}

	/**
	 * Returns the output key names of a view, using the same alias rules as prepare. A missing or
	 * blank view gives an immutable empty set, and a mutable LinkedHashSet is returned otherwise.
	 */
	public static Set<String> getViewProperties(String viewName) {
		Set<String> result = Collections.emptySet();
		String view = config.getProperty(viewName);
		if (StringUtils.isNotBlank(view)) {
			result = new LinkedHashSet<String>();

			StringTokenizer parser = new StringTokenizer(view, ",");
			while (parser.hasMoreTokens()) {
				String property = StringUtils.trimToNull(parser.nextToken());
				if (property != null) {
					int sep = property.indexOf(' ');
					if (sep > 0) {
						property = property.substring(sep + 1).trim();
					} else if ((sep = property.lastIndexOf('.')) > 0) {
						property = property.substring(sep + 1).trim();
					}
					result.add(property);
				}
			}
		}
		return result;
	}


	/**
	 * Lookup order is "<view>.<alias>", then "<view>.<property>", then, for each class from
	 * dtoClass upward, "<Class>.<alias>" followed by "<Class>.<property>". The first key present
	 * stops the search, and a whitespace-only value yields null.
	 */
	public static String getFormat(Class<?> dtoClass, String view, String property, String alias) {
		String format = config.getProperty(view + "." + alias);
		if (format != null) {
			return StringUtils.trimToNull(format);
		}

		if ((format = config.getProperty(view + "." + property)) != null) {
			return StringUtils.trimToNull(format);
		}

		for (Class<?> type = dtoClass; type != null; type = type.getSuperclass()) {
			if ((format = config.getProperty(type.getSimpleName() + "." + alias)) != null) {
				return StringUtils.trimToNull(format);
			}

			if ((format = config.getProperty(type.getSimpleName() + "." + property)) != null) {
				return StringUtils.trimToNull(format);
			}
		}

		return null;
	}

	/**
	 * Same search as getFormat without the alias: the view key first, then each class simple name
	 * up the hierarchy.
	 */
	public static String getProperty(Class<?> dtoClass, String view, String property) {
		String result = config.getProperty(view + "." + property);
		if (result != null) {
			return StringUtils.trimToNull(result);
		}

		for (Class<?> type = dtoClass; type != null; type = type.getSuperclass()) {
			if ((result = config.getProperty(type.getSimpleName() + "." + property)) != null) {
				return StringUtils.trimToNull(result);
			}
		}

		return null;
	}

	/**
	 * The configured value is treated as a message key; with a null default, a key that has no
	 * message gives null. messageSource must be non-null whenever a value is found.
	 */
	public static String getProperty(Class<?> dtoClass, String view, String property, Locale locale, MessageSource messageSource) {
		String result = getProperty(dtoClass, view, property);
		if (result != null) {
			result = messageSource.getMessage(result, null, null, locale);
		}
		return result;
	}

	/**
	 * Looks up "<view>.<alias>.<property>", then "<view>.<field>.<property>", then the same two
	 * keys for each class up the hierarchy; the first hit wins, and blank values become null.
	 */
	public static String getFieldProperty(Class<?> dtoClass, String view, String field, String alias, String property) {
		String format = config.getProperty(view + "." + alias + "." + property);
		if (format != null) {
			return StringUtils.trimToNull(format);
		}

		if ((format = config.getProperty(view + "." + field + "." + property)) != null) {
			return StringUtils.trimToNull(format);
		}

		for (Class<?> type = dtoClass; type != null; type = type.getSuperclass()) {
			if ((format = config.getProperty(type.getSimpleName() + "." + alias + "." + property)) != null) {
				return StringUtils.trimToNull(format);
			}

			if ((format = config.getProperty(type.getSimpleName() + "." + field + "." + property)) != null) {
				return StringUtils.trimToNull(format);
			}
		}

		return null;
	}

	/**
	 * Resolves the configured field value as a message key; null when unconfigured or when no
	 * message exists.
	 */
	public static String getFieldProperty(Class<?> dtoClass, String view, String field, String alias, String property, Locale locale, MessageSource messageSource) {
		String result = getFieldProperty(dtoClass, view, field, alias, property);
		if (result != null) {
			result = messageSource.getMessage(result, null, null, locale);
		}
		return result;
	}

	/**
	 * Builds an object schema: title, description and plural from resources, one property per view
	 * entry keyed by alias, and a "required" list. The view must have a config entry, because the
	 * tokenizer below reads it directly.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map<String, Object> describeClass(Class<?> type, String view, UserDto user, HttpServletRequest request, Locale locale, MessageSource messageSource) {
		Map<String, Object> description = new LinkedHashMap<String, Object>(8);

		String propVal;
		for (String property : RESOURCE_PROPERTIES) {
			propVal = getProperty(type, view, property, locale, messageSource);
			if (propVal != null) {
				description.put("label".equals(property) ? "title" : ("tooltip".equals(property) ? "description" : property), propVal);
			}
		}
		description.put("type", "object");

		Map<String, Map<String, Object>> fields = new LinkedHashMap<String, Map<String, Object>>(20);
		StringTokenizer parser = new StringTokenizer(config.getProperty(view), ",");
		while (parser.hasMoreTokens()) {
			String property = parser.nextToken().trim();
			String alias = property;
			int sep = property.indexOf(' ');
			if (sep > 0) {
				alias = property.substring(sep + 1).trim();
				property = property.substring(0, sep).trim();
			} else if ((sep = property.lastIndexOf('.')) > 0) {
				alias = property.substring(sep + 1).trim();
			}

			// Attribute fields come from metadata for the artifact type configured as
			// "<view>.typeId"; non-numeric or missing values add nothing, and when titles repeat
			// the first definition is kept.
			if ("attributes".equals(property) && AttributedDto.class.isAssignableFrom(type)) {
				String artifactType = getProperty(type, view, "typeId");
				if (StringUtils.isNumeric(artifactType)) {
					List<TrackerLayoutLabelDto> additional = EntityMetadataRegistry.getInstance().getDefinitions(Integer.valueOf(artifactType));
					if (additional != null && additional.size() > 0) {
						for (TrackerLayoutLabelDto field : additional) {
							if (!fields.containsKey(field.getTitle())) {
								fields.put(field.getTitle(), describeField(null, field, null, user, request, locale, messageSource));
							}
						}
					}
				}
				continue;
			}

			Map<String, Object> field = new LinkedHashMap<String, Object>(8);
			// The default title is "URI" for the alias "uri" and otherwise the capitalised alias,
			// so "createdAt" becomes "CreatedAt".
			field.put("title", StringUtils.defaultIfEmpty(getFieldProperty(type, view, property, alias, "label", locale, messageSource), "uri".equals(alias) ? "URI" : StringUtils.capitalize(alias)));

			String fieldDesc = getFieldProperty(type, view, property, alias, "tooltip", locale, messageSource);
			if (fieldDesc != null) {
				field.put("description", fieldDesc);
			}

			Type propType = null;
			// Fallback types for when the property path cannot be resolved: Integer for "id" and
			// String for everything else.
			Class<?> propClass = "id".equals(alias) ? Integer.class : String.class;

			String propView = getFieldProperty(type, view, property, alias, "view");
			// Walks the dotted path through bean descriptors, and each matching segment's declared
			// type becomes the class searched for the next segment. A segment with no match keeps
			// the previous types, and any failure keeps the defaults.
			try {
				Class<?> currType = type;
				StringTokenizer parser2 = new StringTokenizer(property, ".");
				while(parser2.hasMoreTokens()) {
					String nextProp = StringUtils.trimToNull(parser2.nextToken());
					for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(currType)) {
						if (StringUtils.equals(descriptor.getName(), nextProp)) {
							propType = descriptor.getReadMethod().getGenericReturnType();
							propClass = descriptor.getPropertyType();
							currType = propClass;
							break;
						}
					}
				}
			} catch (Throwable e) {
				// NOOP
			}

			// An array uses its component type and a generic collection its element type through
			// Jackson, so List<UserDto> gives UserDto with multiple set to true.
			boolean multiple = false;
			if (propClass.isArray()) {
				multiple = true;
				propClass = propClass.getComponentType();
			} else if (propType != null) {
				JavaType typeDesc = TypeFactory.defaultInstance().constructType(propType);
				if (typeDesc.isCollectionLikeType()) {
					multiple = true;
					propClass = typeDesc.getContentType().getRawClass();
				}
			}

			Object typeDesc = prepare(propClass, StringUtils.defaultIfEmpty(propView, view + "." + alias), user, request, locale, messageSource);
			// For non-enum types and for permissions, configured options are each substituted into
			// the format's placeholders and resolved as message keys. A format "status.${x}.label"
			// with option "open" gives the key "status.open.label".
			if (!propClass.isEnum() || EntityPermission.class.isAssignableFrom(propClass)) {
				List<String> options = null;
				String fieldOptions = getFieldProperty(type, view, property, alias, "options");
				if (fieldOptions != null) {
					String format = getFormat(type, view, property, alias);

					options = new ArrayList<String>();

					StringTokenizer parser2 = new StringTokenizer(fieldOptions, ",");
					while (parser2.hasMoreTokens()) {
						String option = StringUtils.trimToNull(parser2.nextToken());
						if (option != null) {
							if (format != null) {
								option = PROPERTY_REFERENCE_PATTERN.matcher(format).replaceAll(option);
							}
							options.add(messageSource.getMessage(option, null, null, locale));
						}
					}
				}

				if (multiple) {
					field.put("type", "array");
					if (options != null && options.size() > 0) {
						field.put("items", Collections.singletonMap("enum", options));
					} else {
						field.put("items", typeDesc);
					}
				} else if (options != null && options.size() > 0) {
					field.put("enum", options);
				} else {
					// Keys from the type description are merged in, except "plural" and keys the
					// field already has, so the title and description set above are kept.
					// Configured format and maxLength then override; a maxLength that is not an
					// integer is ignored.
					if (typeDesc instanceof Map) {
						Map<String, Object> typeMap = (Map<String, Object>) typeDesc;
						for (Entry<String, Object> attribute : typeMap.entrySet()) {
							if (!"plural".equals(attribute.getKey()) && !field.containsKey(attribute.getKey())) {
								field.put(attribute.getKey(), attribute.getValue());
							}
						}

						String format = StringUtils.trimToNull(getFieldProperty(type, view, property, alias, "format"));
						if (format != null) {
							field.put("format", format);
						}

						String maxLength = StringUtils.trimToNull(getFieldProperty(type, view, property, alias, "maxLength"));
						if (maxLength != null) {
							try {
								field.put("maxLength", Integer.valueOf(maxLength));
							} catch (Throwable e) {
								// NOOP
							}
						}
					} else {
						// A type description that is not a map, such as a bare type string, is
						// stored directly under "type".
						field.put("type", typeDesc);
					}
				}
			} else {
				if (multiple) {
					// Only an ARRAY like type can have more then 1 value
					field.put("type", "array");
					field.put("items", typeDesc);
					field.put("uniqueItems", Boolean.TRUE);
				} else {
					// For a single enum value, putAll copies the enum description, so its keys
					// replace any same-named keys already set.
					field.putAll((Map<String, Object>) typeDesc);
				}
			}

			// This is applied last, so every uri property has format "uri" whatever was set
			// before.
			if ("uri".equals(alias)) {
				field.put("format", "uri");
			}

			fields.put(alias, field);
		}

		description.put("properties", fields);

		// Only names that match an emitted property alias are kept; if none match, no "required"
		// key is added.
		String required = getProperty(type, view, "required");
		if (required != null) {
			List<String> fieldNames = new ArrayList<String>(fields.size());
			parser = new StringTokenizer(required, ",");
			while (parser.hasMoreTokens()) {
				String property = StringUtils.trimToNull(parser.nextToken());
				if (property != null && fields.containsKey(property)) {
					fieldNames.add(property);
				}
			}
			if (fieldNames.size() > 0) {
				description.put("required", fieldNames);
			}
		}

		return description;
	}

	/**
	 * Returns the REST names of the fields this field depends on, or null. Attachments never
	 * depend on anything. The last element of the dependency chain is dropped, so a chain of
	 * length one gives null, and ids the tracker cannot resolve are skipped.
	 */
	public static List<String> getTrackerFieldDepends(TrackerLayoutDto tracker, TrackerLayoutLabelDto field, DependsOnHierarchy dependency) {
		List<String> result = null;
		if (tracker != null && field != null && dependency != null &&
				!TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
			List<Integer> dependencyChain = dependency.getDependencyChain(field.getId(), true);
			if (dependencyChain != null && dependencyChain.size() > 1) {
				dependencyChain.remove(dependencyChain.size() - 1);

				result = new ArrayList<String>(dependencyChain.size());
				for (Integer fieldId : dependencyChain) {
					TrackerLayoutLabelDto dependsOn = tracker.getField(fieldId);
					if (dependsOn != null) {
						result.add(TrackerItemFieldHandler.getRestFieldName(dependsOn));
					}
				}
			}
		}
		return (result != null && result.size() > 0) ? result : null;
	}

	/**
	 * Builds the schema of one tracker field. request must be non-null. Option URIs are based on
	 * the editing-context URL when the request carries one, or else on "/tracker/<trackerId>".
	 */
	public static Map<String, Object> describeField(TrackerLayoutDto tracker, TrackerLayoutLabelDto field, DependsOnHierarchy dependency, UserDto user, HttpServletRequest request, Locale locale, MessageSource messageSource) {
		Object context = request.getAttribute("TrackerItemEditingContextURL");
		String choiceBaseUrl = context != null ? context.toString() : "/tracker/" + field.getTrackerId();

		String optionsURI = null;
		Map<String, Object> description = new LinkedHashMap<String, Object>(8);
		description.put("title", messageSource.getMessage("tracker.field." + field.getLabel() + ".label", null, field.getLabel(), locale));
		if (StringUtils.isNotBlank(field.getDescription())) {
			description.put("description", field.getDescription());
		}

		Object type = null;
		// Built-in reference fields take the schema of the entity class they point to, produced by
		// prepare on that Class.
		if (TrackerItemFieldHandler.TYPE_LABEL_ID.equals(field.getId())) {
			type = prepare(TrackerDto.class, null, user, request, locale, messageSource);
		} else if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId())) {
			type = prepare(TrackerItemDto.class, null, user, request, locale, messageSource);
		} else if (TrackerItemFieldHandler.CHILDREN_LABEL_ID.equals(field.getId()) ||
				TrackerItemFieldHandler.REFERERS_LABEL_ID.equals(field.getId())) {
			description.put("type", "array");
			description.put("items", prepare(TrackerItemDto.class, null, user, request, locale, messageSource));
			description.put("uniqueItems", Boolean.TRUE);
		} else if (TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID.equals(field.getId()) ||
				TrackerItemFieldHandler.MODIFIED_BY_LABEL_ID.equals(field.getId())) {
			type = prepare(UserDto.class, null, user, request, locale, messageSource);
		} else if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
			description.put("type", "array");
			description.put("items", prepare(TrackerItemAttachmentGroup.class, null, user, request, locale, messageSource));
			description.put("uniqueItems", Boolean.TRUE);
		} else if (TrackerItemFieldHandler.DESCRIPTION_FORMAT_ID.equals(field.getId())) {
			String[] formats = new String[] { "flat", "html", "wiki" };
			List<String> options = new ArrayList<String>(formats.length);
			for (String format : formats) {
				options.add(messageSource.getMessage("text.format." + format, null, format, locale));
			}

			description.put("enum", options);
		} else if (TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(field.getId())) {
			TrackerItemDto.Flag[] flags = TrackerItemDto.Flag.values();
			List<String> options = new ArrayList<String>(flags.length);
			for (TrackerItemDto.Flag flag : flags) {
				options.add(messageSource.getMessage("issue.flag." + flag.name() + ".label", null, flag.name(), locale));
			}

			description.put("type", "array");
			description.put("items", Collections.singletonMap("enum", options));
			description.put("uniqueItems", Boolean.TRUE);
		} else if (field.isChoiceField()) {
			// Among the reference filters, the last one with a recognised type id decides the
			// option class. If none is recognised the class stays null, prepare returns null and
			// no type is added, but the options URI is still set.
			Collection<? extends ReferenceFilterDto> filters = field.getReferenceFilters();
			if (filters != null && filters.size() > 0) {
				Class<?> optionClass = null;
				for (ReferenceFilterDto filter : filters) {
					if (EntityCache.PROJECT_TYPE.equals(filter.getTypeId())) {
						optionClass = ProjectDto.class;
					} else if (EntityCache.TRACKER_TYPE.equals(filter.getTypeId())) {
						optionClass = TrackerDto.class;
					} else if (EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId())) {
						optionClass = TrackerItemDto.class;
					}
				}

				optionsURI = choiceBaseUrl + "/field/" + field.getId() + "/options";
				type = prepare(optionClass, null, user, request, locale, messageSource);
			} else if (field.isUserReferenceField()) {
				// A multi-select user field that is not a foreign key accepts users or roles,
				// described with "anyOf".
				if (!field.isForeignKey() && Boolean.TRUE.equals(field.getMultipleSelection())) {
					type = Collections.singletonMap("anyOf", (Object) Arrays.asList(
							prepare(UserDto.class, null, user, request, locale, messageSource),
							prepare(RoleDto.class, null, user, request, locale, messageSource)));
				} else {
					type = prepare(UserDto.class, null, user, request, locale, messageSource);
				}

				optionsURI = choiceBaseUrl + "/field/" + field.getId() + "/options";
			} else {
				// Only choice options with Integer keys are listed, each prepared as a DTO;
				// without options the generic choice-option schema is used.
				Map<Object, TrackerChoiceOptionDto> choiceOptions = TrackerItemFieldHandler.getInstance(user).getFieldChoiceOptions(field.getTracker(), field.getId());
				if (choiceOptions != null && choiceOptions.size() > 0) {
					List<Object> options = new ArrayList<Object>(choiceOptions.size() / 2);
					for (Entry<Object, TrackerChoiceOptionDto> choiceOption : choiceOptions.entrySet()) {
						if (choiceOption.getKey() instanceof Integer) {
							options.add(prepare(choiceOption.getValue(), null, user, request, locale, messageSource));
						}
					}
					type = Collections.singletonMap("enum", options);
				} else {
					type = prepare(TrackerChoiceOptionDto.class, null, user, request, locale, messageSource);
				}
			}

			// Multi-select choice fields become unique arrays of the option type, and type is
			// cleared so that the merge below does not add it a second time.
			if (!field.isForeignKey() && Boolean.TRUE.equals(field.getMultipleSelection())) {
				description.put("type", "array");
				description.put("items", type);
				description.put("uniqueItems", Boolean.TRUE);

				type = null;
			}
		} else if (field.isTable()) {
			// A table is described as an array of rows, where each row is an array whose items are
			// the column schemas in column order; a table with no columns gets an empty items
			// list.
			List<Object> columnDescs = Collections.emptyList();

			List<TrackerLayoutLabelDto> columns = field.getTableColumns();
			if (columns != null && columns.size() > 0) {
				columnDescs = new ArrayList<Object>(columns.size());
				for (TrackerLayoutLabelDto column : columns) {
					columnDescs.add(describeField(tracker, column, dependency, user, request, locale, messageSource));
				}
			}

			Map<String, Object> rowType = new LinkedHashMap<String, Object>(4);
			rowType.put("type", "array");
			rowType.put("items", columnDescs);

			description.put("type", "array");
			description.put("items", rowType);
		} else if (field.getInputType() == 10) {
			description.put("type", "string");
			description.put("format", "Wiki");
		} else if (field.isLanguageField() || field.isCountryField()) {
			// Language and country values are two-letter codes; with multiple selection they
			// become an array of such codes.
			if (Boolean.TRUE.equals(field.getMultipleSelection())) {
				Map<String, Object> itemType = new LinkedHashMap<String, Object>(4);
				itemType.put("type", "string");
				itemType.put("format", field.isLanguageField() ? "ISO 639" : "ISO 3166");
				itemType.put("maxLength", 2);

				description.put("type", "array");
				description.put("items", itemType);
			} else {
				description.put("type", "string");
				description.put("format", field.isLanguageField() ? "ISO 639" : "ISO 3166");
				description.put("maxLength", 2);
			}
		} else {
			// Any other field is described from the Java value class registered for its input
			// type.
			type = prepare(TrackerLayoutLabelDto.getValueClass(field.getInputType()), null, user, request, locale, messageSource);
		}

		// A map type is merged in without "plural" and without overwriting existing keys; any
		// other non-null type is stored under "type".
		@SuppressWarnings("unchecked")
		Map<String, Object> typeMap = type instanceof Map ? (Map<String, Object>) type : null;
		if (typeMap != null) {
			for (Entry<String, Object> attribute : typeMap.entrySet()) {
				if (!"plural".equals(attribute.getKey()) && !description.containsKey(attribute.getKey())) {
					description.put(attribute.getKey(), attribute.getValue());
				}
			}
		} else if (type != null) {
			description.put("type", type);
		}

		// A field with dependencies always gets an options URI, so clients can reload its options
		// once the fields it depends on change.
		List<String> dependsOn = getTrackerFieldDepends(tracker, field, dependency);
		if (dependsOn != null && dependsOn.size() > 0) {
			description.put("dependsOn", dependsOn);

			if (optionsURI == null) {
				optionsURI = choiceBaseUrl + "/field/" + field.getId() + "/options";
			}
		}

		if (optionsURI != null) {
			description.put("optionsURI", optionsURI);
		}

		// Value limits of some built-in fields
		switch (field.getId()) {
			case 3: {
				description.put("maxLength", 255);
				break;
			}
			case 10:
			case 11:
			case 18: {
				description.put("minimum", 0);
				break;
			}
		}

		return description;
	}

	/**
	 * Describes a tracker layout as an object schema. The tracker comes from the current user's
	 * EntityCache. The plural falls back to the type name plus "s", so "Bug" gives "Bugs", and
	 * "uri" and "version" are always the first two properties.
	 */
	public static Map<String, Object> describeTracker(TrackerLayoutDto layout, UserDto user, HttpServletRequest request, Locale locale, MessageSource messageSource) {
		EntityCache cache = EntityCache.getInstance(user);

		TrackerDto tracker = cache.getTracker(layout.getTracker());
		TrackerTypeDto type = tracker.getType();
		List<TrackerLayoutLabelDto> fields = layout.getFields();

		DependsOnHierarchy dependency = new DependsOnHierarchy(layout);

		Map<String, Object> description = new LinkedHashMap<String, Object>(4);
		Map<String, Object> fieldDescs = new LinkedHashMap<String, Object>((fields != null ? fields.size() : 0) + 2);

		description.put("title", messageSource.getMessage("tracker.type." + type.getName(), null, type.getName(), locale));
		description.put("plural", messageSource.getMessage("tracker.type." + type.getName() + ".plural", null, type.getName() + "s", locale));
		description.put("description", TrackerManager.getInstance().getDescription(locale, tracker));
		description.put("properties", fieldDescs);

		Map<String, Object> uriField = new LinkedHashMap<String, Object>(4);
		uriField.put("title", "URI");
		uriField.put("type", "string");
		uriField.put("format", "uri");

		fieldDescs.put("uri", uriField);

		Map<String, Object> versionField = new LinkedHashMap<String, Object>(4);
		versionField.put("title", messageSource.getMessage("issue.version.label", null, "Version", locale));
		versionField.put("type", "integer");
		versionField.put("minimum", 1);

		fieldDescs.put("version", versionField);

		if (fields != null && fields.size() > 0) {
			// WARN: this enabled only if in context of editing an issue
			List<String> required = null;
			// Required fields are collected only when the request carries the editing-context
			// attribute; otherwise no "required" list is emitted.
			if (request.getAttribute("TrackerItemEditingContextURL") != null) {
				required = new ArrayList<String>(fields.size());
			}

			for (TrackerLayoutLabelDto field : fields) {
				// Fields with a null or non-positive id and pseudo fields are skipped, and fields
				// that map to the same REST name overwrite each other in order.
				if (field.getId() != null && field.getId() > 0 && !TrackerLayoutLabelDto.pseudoFields.contains(field.getId())) {
					String name = TrackerItemFieldHandler.getRestFieldName(field);
					fieldDescs.put(name, describeField(layout, field, dependency, user, request, locale, messageSource));

					if (required != null && Boolean.TRUE.equals(field.getRequired())) {
						required.add(name);
					}
				}
			}

			// WARN: this enabled only if in context of editing an issue
			if (required != null && required.size() > 0) {
				description.put("required", required);
			}
		}

		return description;
	}

	/**
	 * Serialises a tracker item as "uri", "version" and each readable layout field keyed by its
	 * REST name. An item without an id gets no "uri", while "version" is put even when it is null.
	 * Field values that prepare to null are omitted.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map<String, Object> prepareTrackerItem(TrackerItemDto item, String view, UserDto user, HttpServletRequest request, Locale locale, MessageSource messageSource) {
		Map<String, Object> mapped = Collections.emptyMap();
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		TrackerLayoutDto layout = resolver.getItemLayout(item);
		List<TrackerLayoutLabelDto> fields = layout.getFields();

		mapped = new LinkedHashMap<String, Object>((fields != null ? fields.size() : 0) + 2);
		if (item.getId() != null) {
			mapped.put("uri", "/item/" + item.getId());
		}
		mapped.put("version", item.getVersion());
		// The "TrackerItemReferringIssues" view adds the REST names of the reference fields
		// through which the item refers, when there are any.
		if (StringUtils.equals(view, "TrackerItemReferringIssues")) {
			List<? extends IdentifiableDto> referenceFields = item.getReferers();
			if (referenceFields != null && referenceFields.size() > 0) {
				List<String> fieldNames = new ArrayList<String>(referenceFields.size());
				for (IdentifiableDto referenceField : referenceFields) {
					if (referenceField instanceof TrackerLayoutLabelDto) {
						fieldNames.add(TrackerItemFieldHandler.getRestFieldName((TrackerLayoutLabelDto) referenceField));
					}
				}
				if (fieldNames.size() > 0) {
					mapped.put("field", fieldNames);
				}
			}
		}

		if (fields != null && fields.size() > 0) {
			for (TrackerLayoutLabelDto field : fields) {
				if (field.getId() != null && field.getId() > 0 && !TrackerLayoutLabelDto.pseudoFields.contains(field.getId()) && resolver.hasAccess(item, layout, field, 1)) {
					String fieldName = TrackerItemFieldHandler.getRestFieldName(field);

					Object fieldValue = null;

					// The "TrackerItemChildren" view leaves out the type and parent fields.
					if (StringUtils.equals(view, "TrackerItemChildren") &&
							(TrackerItemFieldHandler.TYPE_LABEL_ID.equals(field.getId()) || TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId()))) {
						continue;
					}

					if (TrackerItemFieldHandler.DESCRIPTION_FORMAT_ID.equals(field.getId())) {
						fieldValue = messageSource.getMessage("text.format." + item.getDescriptionFormat(), null, item.getDescriptionFormat(), locale);
					} else if (TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(field.getId())) {
						// Flags are decoded from their encoded set into localised labels; an empty
						// set omits the field.
						Set<TrackerItemDto.Flag> flags = EnumSetHandler.decode(TrackerItemDto.Flag.class, item.getFlags());
						if (flags != null && flags.size() > 0) {
							List<String> values = new ArrayList<String>(flags.size());
							for (TrackerItemDto.Flag flag : flags) {
								values.add(messageSource.getMessage("issue.flag." + flag.name() + ".label", null, flag.name(), locale));
							}

							fieldValue = values;
						} else {
							fieldValue = null;
						}
					} else if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
						// Attachments are read through a revision wrapper around the current item,
						// with both other parts null.
						List<TrackerItemAttachmentGroup> attachments = TrackerItemManager.getAttachments(new TrackerItemRevisionDto(item, null, null), locale, true);
						if (attachments != null && attachments.size() > 0) {
							fieldValue = prepare(attachments, null, user, request, locale, messageSource);
						} else {
							fieldValue = null;
						}
					} else if (field.isTable()) {
						TrackerItemFieldHandler.Table table = resolver.getTable(user, item, layout, field, false);
						fieldValue = prepare(table.getRows(), null, user, request, locale, messageSource);
					} else {
						// The field's view is looked up with its REST name serving as both field
						// and alias.
						String fieldView = getFieldProperty(TrackerItemDto.class, view, fieldName, fieldName, "view");
						fieldValue = field.getValue(item);

						// A single-select choice value stored as a list is reduced to its first
						// element, and an empty list to null.
						if (field.isChoiceField() && fieldValue instanceof List && !Boolean.TRUE.equals(field.getMultipleSelection())) {
							List<?> valueList = (List<?>) fieldValue;
							fieldValue = valueList.size() > 0 ? valueList.get(0) : null;
						} else if ((field.isLanguageField() || field.isCountryField()) && Boolean.TRUE.equals(field.getMultipleSelection()) && fieldValue instanceof String) {
							List<String> valueList = new ArrayList<String>();
							StringTokenizer parser = new StringTokenizer((String) fieldValue, ",");
							while (parser.hasMoreTokens()) {
								String token = StringUtils.trimToNull(parser.nextToken());
								if (token != null) {
									valueList.add(token);
								}
							}

							if (valueList.size() > 0) {
								fieldValue = valueList;
							} else {
								fieldValue = null;
							}
						}

						fieldValue = prepare(fieldValue, fieldView, user, request, locale, messageSource);
					}

					if (fieldValue != null) {
						mapped.put(fieldName, fieldValue);
					}
				}
			}
		}

		return mapped;
	}

	/**
	 * Maps a history entry to its field name plus decoded old and new values. Blank values are
	 * omitted, and an entry without a field gives an immutable empty map.
	 */
	public static Map<String, Object> prepareTrackerItemHistoryEntryDto(TrackerItemHistoryEntryDto entry, String view, UserDto user, HttpServletRequest request, Locale locale, MessageSource messageSource) {
		Map<String, Object> mapped = Collections.emptyMap();
		if (entry != null && entry.getField() != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			mapped = new LinkedHashMap<String, Object>(4);
			mapped.put("field", TrackerItemFieldHandler.getRestFieldName(entry.getField()));

			if (StringUtils.isNotBlank(entry.getOldValue())) {
				mapped.put("oldValue", prepare(resolver.decodeFieldValue(entry.getField(), entry.getOldValue()), null, user, request, locale, messageSource));
			}
			if (StringUtils.isNotBlank(entry.getNewValue())) {
				mapped.put("newValue", prepare(resolver.decodeFieldValue(entry.getField(), entry.getNewValue()), null, user, request, locale, messageSource));
			}
		}
		return mapped;
	}

	/**
	 * Replaces the formatted URI for category and repository types and trackers, so a
	 * repository-type tracker 12 gets "/repository/12". A tracker item without an id gets null, so
	 * prepare omits its uri; any other object keeps the formatted URI.
	 */
	public static String prepareURI(Object dto, String uri) {
		if (dto instanceof TrackerTypeDto) {
			TrackerTypeDto type = (TrackerTypeDto) dto;
			if (TrackerTypeDto.isCategoryType(type)) {
				uri = "/category/type/" + type.getId();
			} else if (TrackerTypeDto.isRepositoryType(type)) {
				uri = "/repository/type/" + type.getId();
			}
		} else if (dto instanceof TrackerDto) {
			TrackerDto tracker = (TrackerDto) dto;
			TrackerTypeDto type = tracker.getType();
			if (TrackerTypeDto.isCategoryType(type)) {
				uri = "/category/" + tracker.getId();
			} else if (TrackerTypeDto.isRepositoryType(type)) {
				uri = "/repository/" + tracker.getId();
			}
		} else if (dto instanceof TrackerItemDto) {
			TrackerItemDto item = (TrackerItemDto) dto;
			if (item.getId() == null) {
				uri = null;
			}
		}
		return uri;
	}
}
