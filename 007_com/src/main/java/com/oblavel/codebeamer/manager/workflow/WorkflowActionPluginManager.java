package com.oblavel.codebeamer.manager.workflow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.event.impl.AbstractWorkflowActionPlugin;
import com.oblavel.codebeamer.manager.AbstractEntityManagerImpl;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPlugin.MethodBinding;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.utils.Common;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Plugin manager for Workflow actions.
 */
public class WorkflowActionPluginManager extends AbstractEntityManagerImpl implements ApplicationContextAware {

	private static final Logger logger = Logger.getLogger(WorkflowActionPluginManager.class);

	/** Jackson JSON encoder / decoder mapper */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	/** List of unremovable Workflow Actions */
	private static final List<String> unremovable =
			Collections.unmodifiableList(Arrays.asList("selfUpdates", "referringItemCreator", "referringItemUpdater"));

	/** Single object instance */
	private static final WorkflowActionPluginManager instance = new WorkflowActionPluginManager();

	/** All known Workflow Action plugins in this codeBeamer instance */
	private final Map<String, WorkflowActionPlugin> plugins = new TreeMap<String, WorkflowActionPlugin>();

	/** Spring application context */
	private ApplicationContext applicationContext;

	private volatile boolean loaded;

	protected WorkflowActionPluginManager() {
	}

	/**
	 * Returns the single instance of the Workflow Actions plugin manager.
	 *
	 * @return single instance of the {@link WorkflowActionPluginManager}
	 */
	public static WorkflowActionPluginManager getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.manager.AbstractEntityManagerImpl#getLogger()
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}

	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * Collect all known Workflow Plugin.
	 *
	 * @return map of all known Workflow Plugin
	 */
	protected Map<String, WorkflowActionPlugin> loadPlugins() {
		// The flag is set after all plugins are added, so the scan runs only once; a call made
		// before the application context is set returns the map as it is, and loading happens on a
		// later call.
		if (!loaded && applicationContext != null) {
			synchronized(this) {
				if (!loaded) {
					Map<String, Object> beans = applicationContext.getBeansWithAnnotation(WorkflowAction.class);
					if (beans != null && beans.size() > 0) {
						for (Entry<String, Object> bean : beans.entrySet()) {
							addPlugin(bean.getKey(), bean.getValue());
						}
					}
					loaded = true;
				}
			}
		}
		return plugins;
	}

	/**
	 * Returns all known Workflow Action plugins in this codeBeamer instance.
	 *
	 * @return An unmodifiable collection of all loaded Workflow Action plugins in this codeBeamer instance
	 */
	public Collection<WorkflowActionPlugin> getPlugins() {
		return Collections.unmodifiableCollection(loadPlugins().values());
	}

	/**
	 * Returns the Workflow Action plugin of the given name.
	 *
	 * @param name
	 *            plugin name for which the Workflow Action plugin will be returned
	 * @return the Workflow Action plugin of the given name
	 */
	public WorkflowActionPlugin getPlugin(final String name) {
		// A null name returns null without triggering plugin loading.
		return (name != null? loadPlugins().get(name) : null);
	}

	/**
	 * Add a new Workflow Action plugin with the given name and implementation. The WorkflowAction
	 * annotation is searched on the class, its implemented interfaces and its base classes.
	 *
	 * @param name
	 *            plugin name
	 * @param plugin
	 *            plugin implementation
	 * @return true if plugin added and false otherwise
	 */
	public boolean addPlugin(String name, final Object plugin) {
		if (plugin != null) {
			final WorkflowAction action = AnnotationUtils.findAnnotation(plugin.getClass(), WorkflowAction.class);
			// The annotation value overrides the bean name when it is not empty; the name is then
			// checked for blanks, and an already registered name is never replaced.
			if (action != null && (name = StringUtils.defaultIfEmpty(action.value(), name)) != null && StringUtils.isNotBlank(name) && !plugins.containsKey(name)) {
				return buildPluginInfo(name, action, plugin);
			}
		}
		return false;
	}

	/**
	 * Remove a Workflow Action plugin by its name.
	 *
	 * @param name
	 *            name of the plugin to remove
	 * @return removed Workflow Action plugin or null if name is null, unremovable or not found
	 */
	public WorkflowActionPlugin removePlugin(final String name) {
		// The names in the unremovable list are never removed, and a null name returns null
		// without touching the map.
		return (name != null && !unremovable.contains(name)? plugins.remove(name) : null);
	}

	/**
	 * Internal workflow action plugin info.
	 */
	static class WorkflowActionInfo {
		WorkflowAction action;
		List<Method> predicates;
		Map<String, TrackerLayoutLabelDto> parameters;
		Map<WorkflowPhase, List<MethodBinding>> phaseMethodBindings;

		/**
		 * Gather Workflow Action plugin method info, parameters, etc from WorkflowAction and other annotations.
		 *
		 * @param action {@link WorkflowAction} annotation
		 */
		public WorkflowActionInfo(final WorkflowAction action) {
			this.action = action;
			this.predicates = new LinkedList<Method>();
			this.parameters = new LinkedHashMap<String, TrackerLayoutLabelDto>();
			this.phaseMethodBindings = new HashMap<WorkflowPhase, List<MethodBinding>>(2);
		}
	}

	/**
	 * Analyse a POJO and register all annotated methods.
	 *
	 * @param action {@link WorkflowAction} annotation for the POJO
	 * @param plugin POJO
	 * @return true if plugin info sucessfully built
	 */
	protected boolean buildPluginInfo(final String name, final WorkflowAction action, final Object plugin) {
		final WorkflowActionInfo actionInfo = buildActionInfo(action, plugin);
		final Map<String, WorkflowActionInfo> embedded = new TreeMap<String, WorkflowActionInfo>();
		WorkflowActionInfo targetInfo;
		boolean result = false;

		// Only predicates that return primitive boolean are registered; others are ignored.
		List<Method> predicates = MethodUtils.getMethodsListWithAnnotation(plugin.getClass(), ActionPredicate.class);
		if (predicates != null && predicates.size() > 0) {
			WorkflowAction target;

			for (Method predicate: predicates) {
				if (boolean.class.equals(predicate.getReturnType())) {
					// A method with its own non-blank WorkflowAction value belongs to an embedded
					// action of that name, built once per name; methods without one belong to the
					// main action.
					target = AnnotationUtils.findAnnotation(predicate, WorkflowAction.class);
					if (target != null && !StringUtils.isBlank(target.value())) {
						if ((targetInfo = embedded.get(target.value())) == null) {
							embedded.put(target.value(), targetInfo = buildActionInfo(target, plugin));
						}
					} else {
						targetInfo = actionInfo;
					}
					targetInfo.predicates.add(predicate);
				}
			}
		}

		List<Method> methods = MethodUtils.getMethodsListWithAnnotation(plugin.getClass(), ActionCall.class);
		if (methods != null && methods.size() > 0) {
			ActionCall actionCall;
			WorkflowAction target;

			for (Method method: methods) {
				actionCall = AnnotationUtils.findAnnotation(method, ActionCall.class);
				if (actionCall != null) {
					target = AnnotationUtils.findAnnotation(method, WorkflowAction.class);
					if (target != null && !StringUtils.isBlank(target.value())) {
						if ((targetInfo = embedded.get(target.value())) == null) {
							embedded.put(target.value(), targetInfo = buildActionInfo(target, plugin));
						}
					} else {
						targetInfo = actionInfo;
					}
					// Bindings are grouped by workflow phase, so several methods may be bound to
					// the same phase, kept in declaration-list order.
					List<MethodBinding> methodBindings = targetInfo.phaseMethodBindings.get(actionCall.value());
					if (methodBindings == null) {
						targetInfo.phaseMethodBindings.put(actionCall.value(), methodBindings = new ArrayList<MethodBinding>(2));
					}
					// Parameter descriptions of every method of one action go into one shared map,
					// so the same parameter name used by two methods describes one UI parameter.
					methodBindings.add(new MethodBinding(method, describeActionParams(method, targetInfo.parameters)));
				}
			}
		}
		// The main action is registered only if it has at least one ActionCall method; predicates
		// alone are not enough, and then the result is false even if embedded actions are
		// registered.
		if (actionInfo.phaseMethodBindings.size() > 0) {
			// An icon URL from the plugin instance takes precedence over the one in the
			// annotation.
			final String iconUrl = StringUtils.defaultIfEmpty(plugin instanceof AbstractWorkflowActionPlugin? ((AbstractWorkflowActionPlugin) plugin).getIconUrl() : null, action.iconUrl());
			plugins.put(name, new WorkflowActionPlugin(name, plugin, iconUrl, action.helpUrl(),
					actionInfo.parameters, actionInfo.predicates,
					actionInfo.phaseMethodBindings));
			result = true;
		}

		// Embedded actions are registered under their own names only if they have calls and their
		// names are not taken, including by the main action just added.
		for (WorkflowActionInfo additional: embedded.values()) {
			if (additional.phaseMethodBindings.size() > 0 &&
					StringUtils.isNotBlank(additional.action.value()) &&
					!plugins.containsKey(additional.action.value())) {
				plugins.put(additional.action.value(), new WorkflowActionPlugin(additional.action.value(), plugin, additional.action.iconUrl(), additional.action.helpUrl(),
						additional.parameters, additional.predicates,
						additional.phaseMethodBindings));
			}
		}
		return result;
	}

	/**
	 * Extract Workflow Action information from the action annotation list its parameters.
	 * @param action {@link WorkflowAction} annotation for the POJO
	 * @param plugin POJO instance
	 * @return extracted Worklflow Action plugin info
	 */
	protected WorkflowActionInfo buildActionInfo(final WorkflowAction action, final Object plugin) {
		final WorkflowActionInfo result = new WorkflowActionInfo(action);
		String paramsJSON = StringUtils.trimToNull(action.parameters());
		// Parameters given inline are used as they are; a missing value or a value ending in
		// ".json" is read as a resource file instead.
		if (paramsJSON == null || StringUtils.endsWith(paramsJSON, ".json")) {
			paramsJSON= getParamsJSON(plugin.getClass(), paramsJSON);
		}
		buildParameters(paramsJSON, result.parameters);
		return result;
	}

	/**
	 * Extract JSON string with Action plugin parameters definition.
	 *
	 * @param plugin plugin class for which the parameter definitions will be extracted
	 * @param filename name of the JSON file
	 * @return JSON string if file found and successfully read or {@code null} otherwise
	 */
	protected String getParamsJSON(final Class<?> plugin, final String filename) {
		String result = null;
		try {
			Class<?> implClass = plugin;
			// The search walks up the class hierarchy, stopping at AbstractWorkflowActionPlugin or
			// at the first file found; with no file name, each class looks for its own simple name
			// plus ".json".
			while (implClass != null && !AbstractWorkflowActionPlugin.class.equals(implClass) && result == null) {
				final InputStream input = implClass.getResourceAsStream(StringUtils.defaultIfEmpty(filename, implClass.getSimpleName() + ".json"));
				if (input != null) {
					try {
						result = Common.readFileToString(input, "UTF-8");
					} finally {
						IOUtils.closeQuietly(input);
					}
				}
				implClass = implClass.getSuperclass();
			}
		} catch (final Throwable ex) {
			getLogger().warn("getParamsJSON(" + plugin + ", " + filename + ") failed", ex);
		}
		return result;
	}

	/**
	 * Parse parameters definition JSON string and build the Map of
	 * {@link TrackerLayoutLabelDto TrackerLayoutLabelDto}s params.
	 *
	 * @param paramsJSON Workflow Action parameter definition JSON string
	 * @param result Map of the parameters as a result to fill-in
	 */
	protected void buildParameters(final String paramsJSON, final Map<String, TrackerLayoutLabelDto> result) {
		if (StringUtils.isNotBlank(paramsJSON)) {
			try {
				// Only a non-empty JSON array is processed; entries that are not objects with a
				// "name" are skipped.
				final JsonNode params = jsonMapper.readTree(paramsJSON);
				if (params != null && params.isArray() && params.size() > 0) {
					int customFieldIndex = 0;
					int choiceFieldIndex = 0;
					JsonNode node;
					for (final Iterator<JsonNode> pit = params.elements(); pit.hasNext(); ) {
						node = pit.next();
						if (node != null && node.isObject() && node.has("name")) {
							final ObjectNode object = (ObjectNode) node;

							final TrackerLayoutLabelDto param = new TrackerLayoutLabelDto();
							// Known keys are removed from the object as they are read, so whatever
							// is left is passed on as additional attributes.
							param.setName(object.remove("name").asText());

							final JsonNode typeNode = object.remove("type");
							if (typeNode != null) {
								// The type may be given as an index into fieldTypeName or as one
								// of its names, compared in lower case; an index out of range
								// yields no type.
								int typeNo = -1;
								String typeName = null;
								if (typeNode.isInt()) {
									typeNo = typeNode.asInt();
									typeName = (typeNo >= 0 && typeNo < TrackerLayoutLabelDto.fieldTypeName.length? TrackerLayoutLabelDto.fieldTypeName[typeNo] : null);
								} else if (typeNode.isTextual()) {
									typeName = typeNode.asText().toLowerCase();
									typeNo = ArrayUtils.indexOf(TrackerLayoutLabelDto.fieldTypeName, typeName);
								}
								if (typeNo >= 0 && typeName != null) {
									// Choice-type parameters and other parameters are numbered by
									// separate counters, so their IDs are independent of each
									// other.
									switch (typeNo) {
									// These field types get a choice field ID
									case 5:
									case 6:
									case 7:
										param.setId(TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldIndex++));
										break;

									default:
										param.setId(TrackerLayoutLabelDto.getCustomFieldId(customFieldIndex++));
										break;
									}
									param.setInputType(typeNo);
									param.setMemberType(30);
								} else {
									// Names not found in fieldTypeName are matched against these
									// extra type names; an unknown name leaves the parameter
									// without an ID, so it is dropped.
									if ("user".equalsIgnoreCase(typeName)) {
										param.setId(TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldIndex++));
										param.setInputType(5);
										param.setMemberType(30);
									} else if ("group".equalsIgnoreCase(typeName)) {
										param.setId(TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldIndex++));
										param.setInputType(5);
										param.setMemberType(28);
									} else if ("role".equalsIgnoreCase(typeName)) {
										param.setId(TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldIndex++));
										param.setInputType(5);
										param.setMemberType(24);
									} else if ("project".equalsIgnoreCase(typeName)) {
										param.setId(TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldIndex++));
										param.setInputType(6);
										addProjectSpec(param, object.remove("project"));
									} else if ("tracker".equalsIgnoreCase(typeName)) {
										param.setId(TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldIndex++));
										param.setInputType(6);
										addTrackerSpec(param, object.remove("tracker"));
									} else if ("field".equalsIgnoreCase(typeName)) {
										param.setId(TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldIndex++));
										param.setInputType(92);
										addFieldSpec(param, object.remove("field"));
									} else if ("association".equalsIgnoreCase(typeName)) {
										param.setId(TrackerLayoutLabelDto.getCustomFieldId(customFieldIndex++));
										param.setInputType(93);
									} else if ("review".equalsIgnoreCase(typeName)) {
										param.setId(TrackerLayoutLabelDto.getCustomFieldId(customFieldIndex++));
										param.setInputType(94);
									}
								}
							} else {
								// A parameter without a type gets a custom field ID.
								param.setId(TrackerLayoutLabelDto.getCustomFieldId(customFieldIndex++));
							}

							// Skip the parameter without ID
							if (param.getId() != null) {
								addChoiceOptions(param, object.remove("options"));
								addAdditionalAttributes(param, object);
								result.put(param.getName(), param);
							}
						}
					}
				}
			} catch (Exception ex) {
				getLogger().error("decodingJSON(" + paramsJSON + ") failed", ex);
			}
		}
	}

	/**
	 * Inspect provided method and calculate argument bindings.
	 *
	 * @param method Java method to inspect for formal parametrs and their annotations
	 * @param result Map of the parameters as a result to fill-in
	 * @return array of formal parameter annotations or {@code null} if the method has no formal parameters.
	 */
	protected ActionParam[] describeActionParams(final Method method, final Map<String, TrackerLayoutLabelDto> result) {
		ActionParam[] binding = null;

		final Type[] params = method.getGenericParameterTypes();
		if (params != null && params.length > 0) {
			final Annotation[][] annotations = method.getParameterAnnotations();

			// The returned array has one slot per formal parameter; parameters without ActionParam
			// stay null, and a method without parameters returns null.
			binding = new ActionParam[params.length];
			for (int i = 0; i < params.length; ++i) {
				final ActionParam actionParam = WorkflowActionPlugin.getActionParam(annotations[i]);
				if (actionParam != null) {
					describeActionParam(actionParam, params[i], result);
					binding[i] = actionParam;
				} else {
					binding[i] = null;
				}
			}
		}
		return binding;
	}

	/**
	 * Convert the formal parameter and its {@link ActionParam ActionParam} annotation to the UI description.
	 *
	 * @param param UI parameter annotation
	 * @param type type of the annotated formal parameter
	 * @param result Map of the parameters as a result to fill-in
	 * @return {@link ActionParam.Type} type of the annotated formal parameter
	 */
	protected ActionParam.Type describeActionParam(final ActionParam param, final Type type, final Map<String, TrackerLayoutLabelDto> result) {
		ActionParam.Type paramType = null;
		if (param != null && param.value() != null) {
			// A parameter already defined in JSON or by another method is updated rather than
			// replaced.
			TrackerLayoutLabelDto parameter = result.get(param.value());
			if (parameter == null) {
				parameter = new TrackerLayoutLabelDto();
				parameter.setName(param.value());
				result.put(param.value(), parameter);
			}

			// Describe a single value of the parameters type
			Type elemType = type;
			// Arrays and collections describe a multiple-selection parameter whose element type is
			// the component type; a raw collection falls back to String.
			if (TypeUtils.isArrayType(elemType)) {
				elemType = TypeUtils.getArrayComponentType(elemType);
				parameter.setMultipleSelection(Boolean.TRUE);
			} else if (TypeUtils.isAssignable(elemType, Collection.class)) {
				elemType = String.class;
				if (type instanceof ParameterizedType) {
					final Type[] subTypes = ((ParameterizedType) type).getActualTypeArguments();
					if (subTypes != null && subTypes.length > 0) {
						elemType = subTypes[0];
					}
				}
				parameter.setMultipleSelection(Boolean.TRUE);
			}

			paramType = WorkflowActionPlugin.getParamType(param, elemType);

			// Determine UI input type.
			final int inputType = WorkflowActionPlugin.getInputType(paramType);
			// A new parameter gets an ID from its type and the IDs already in the map; an existing
			// one keeps its ID and takes the larger input type.
			if (parameter.getId() == null) {
				parameter.setId(WorkflowActionPlugin.getParameterId(paramType, result.values()));
				parameter.setInputType(inputType);
			} else {
				parameter.setInputType(Math.max(parameter.getInputType(), inputType));
			}

			// Primitive values cannot be null, so the parameter is required
			if (elemType instanceof Class && ((Class<?>) elemType).isPrimitive()) {
				parameter.setRequired(Boolean.TRUE);
			}

			switch (paramType) {
			case field:
				addFieldSpec(parameter, param);
				break;

			case tracker:
				addTrackerSpec(parameter, param);
				break;

			case project:
				addProjectSpec(parameter, param);
				break;

			case member:
			case user:
				parameter.setMemberType(30);
				break;

			case group:
				parameter.setMemberType(28);
				break;

			case role:
				parameter.setMemberType(24);
				break;

			case choice:
				addChoiceOptions(parameter, param);
				break;

			default:
				// These input types take the width and height of the annotation
				switch (parameter.getInputType()) {
				case 0:
				case 1:
				case 2:
				case 10:
				case 13:
				case 14:
					// Width and height only grow: the larger of the existing value and the
					// annotation value is kept.
					parameter.setCols(parameter.getCols() != null? Math.max(parameter.getCols(), param.width()) : param.width());
					parameter.setRows(parameter.getRows() != null? Math.max(parameter.getRows(), param.height()) : param.height());
					break;

				default:
					break;
				}

				break;
			}

			// Required and rtexprvalue flags are only ever set here, never cleared, so one method
			// asking for them is enough.
			if (param.required()) {
				parameter.setRequired(Boolean.TRUE);
			}

			if (!param.rtexprvalue()) {
				parameter.setBoolean("rtexprvalue", Boolean.FALSE);
			}
		}
		return paramType;
	}

	/**
	 * Assign field ID SPEC JSON tree to the parameter attribute map.
	 *
	 * @param parameter parameter for which the field spec object will be added
	 * @param spec field ID spec from JSON file
	 */
	protected void addFieldSpec(final TrackerLayoutLabelDto parameter, final JsonNode spec) {
		// The spec map is created even when the JSON gives no spec, so the attribute is always
		// present after this call.
		Map<String, Object> fieldSpec = (Map<String, Object>) parameter.getAttribute(ActionParam.Type.field.name());
		if (fieldSpec == null) {
			parameter.setAttribute(ActionParam.Type.field.name(), fieldSpec = new LinkedHashMap<String, Object>(4));
		}
		if (spec != null && spec.isObject()) {
			JsonNode type = spec.get("type");
			if (type != null) {
				final Set<Integer> typeIds = new java.util.TreeSet<Integer>();
				if (type.isArray() && type.size() > 0) {
					int typeNo;
					for (Iterator<JsonNode> it = type.elements(); it.hasNext(); ) {
						final JsonNode typeNode = it.next();
						if (typeNode != null) {
							if (typeNode.isTextual()) {
								// Textual types are looked up by lower-case name and unknown names
								// are ignored; integer types are taken without a range check.
								typeNo = ArrayUtils.indexOf(TrackerLayoutLabelDto.fieldTypeName, typeNode.asText().toLowerCase());
								if (typeNo >= 0) {
									typeIds.add(typeNo);
								}
							} else if (typeNode.isInt()) {
								typeIds.add(typeNode.asInt());
							}
						}
					}

				} else {
					int typeNo;
					if (type.isTextual()) {
						typeNo = ArrayUtils.indexOf(TrackerLayoutLabelDto.fieldTypeName, type.asText().toLowerCase());
						if (typeNo >= 0) {
							typeIds.add(typeNo);
						}
					} else if (type.isInt()) {
						typeIds.add(type.asInt());
					}
				}
				// The type set is stored only when not empty, replacing any earlier set.
				if (typeIds.size() > 0) {
					fieldSpec.put("type", typeIds);
				}
			}

			JsonNode refType = spec.get("refType");
			if (refType != null) {
				final Set<Integer> refTypes = new java.util.TreeSet<Integer>();
				if (refType.isArray() && refType.size() > 0) {
					for (Iterator<JsonNode> it = refType.elements(); it.hasNext(); ) {
						final JsonNode typeNode = it.next();
						if (typeNode != null && typeNode.isInt()) {
							refTypes.add(typeNode.asInt());
						}
					}
				} else if (refType.isInt()) {
					refTypes.add(refType.asInt());
				}
				if (refTypes.size() > 0) {
					fieldSpec.put("refType", refTypes);
				}
			}

			JsonNode multiple = spec.get("multiple");
			if (multiple != null && multiple.isBoolean() && multiple.asBoolean()) {
				fieldSpec.put("multiple", Boolean.TRUE);
			}
		}
	}

	/**
	 * Assign field ID spec from the annotation to the parameter attribute map.
	 *
	 * @param parameter parameter for which the field spec object will be added
	 * @param spec field ID spec annotation
	 */
	protected void addFieldSpec(final TrackerLayoutLabelDto parameter, final ActionParam spec) {
		Map<String, Object> fieldSpec = (Map<String, Object>) parameter.getAttribute(ActionParam.Type.field.name());
		if (fieldSpec == null) {
			parameter.setAttribute(ActionParam.Type.field.name(), fieldSpec = new LinkedHashMap<String, Object>(4));
		}
		final ActionParam.Field[] fields = spec.field();
		if (fields != null && fields.length > 0) {
			// Only the first Field element of the annotation is used.
			final ActionParam.Field field = fields[0];

			ActionParam.Type[] fieldTypes = field.value();
			if (fieldTypes != null && fieldTypes.length > 0) {
				// Annotation types are added to any set already built, so JSON and annotation
				// types merge.
				Set<Integer> typeIds = (Set<Integer>) fieldSpec.get("type");
				if (typeIds == null) {
					fieldSpec.put("type", typeIds = new TreeSet<Integer>());
				}
				for (int i = 0; i < fieldTypes.length; ++i) {
					typeIds.add(WorkflowActionPlugin.getInputType(fieldTypes[i]));
				}
				if (typeIds.isEmpty()) {
					fieldSpec.remove("type");
				}
			}

			int refTypes[] = field.refType();
			if (refTypes != null && refTypes.length > 0) {
				Set<Integer> refTypeIds = (Set<Integer>) fieldSpec.get("refType");
				if (refTypeIds == null) {
					fieldSpec.put("refType", refTypeIds = new TreeSet<Integer>());
				}
				for (int i = 0; i < refTypes.length; ++i) {
					refTypeIds.add(refTypes[i]);
				}
				if (refTypeIds.isEmpty()) {
					fieldSpec.remove("refType");
				}
			}

			if (field.multiple()) {
				fieldSpec.put("multiple", Boolean.TRUE);
			}
		}
	}

	/**
	 * Assign tracker SPEC JSON tree to the parameter attribute map.
	 *
	 * @param parameter parameter for which the field spec object will be added
	 * @param spec tracker spec tree
	 */
	protected void addTrackerSpec(final TrackerLayoutLabelDto parameter, final JsonNode spec) {
		Map<String, Object> trackerSpec = (Map<String, Object>) parameter.getAttribute(ActionParam.Type.tracker.name());
		if (trackerSpec == null) {
			parameter.setAttribute(ActionParam.Type.tracker.name(), trackerSpec = new LinkedHashMap<String, Object>(4));
		}
		if (spec != null && spec.isObject()) {
			final JsonNode type = spec.get("type");
			if (type != null) {
				TrackerTypeDto trackerType = null;
				final Set<Integer> typeIds = new java.util.TreeSet<Integer>();

				if (type.isArray() && type.size() > 0) {
					for (Iterator<JsonNode> it = type.elements(); it.hasNext(); ) {
						final JsonNode typeNode = it.next();
						if (typeNode != null) {
							if (typeNode.isTextual()) {
								// Each array entry is resolved separately; an entry that resolves
								// to nothing reuses the type found for the previous entry.
								trackerType = TrackerTypeDto.valueOf(typeNode.asText());
							} else if (typeNode.isInt()) {
								trackerType = TrackerTypeDto.getInstance(typeNode.asInt());
							}
						}
						if (trackerType != null) {
							typeIds.add(trackerType.getId());
						}
					}
				} else {
					if (type.isTextual()) {
						trackerType = TrackerTypeDto.valueOf(type.asText());
						if (trackerType != null) {
							typeIds.add(trackerType.getId());
						}
					} else if (type.isInt()) {
						trackerType = TrackerTypeDto.getInstance(type.asInt());
						if (trackerType != null) {
							typeIds.add(trackerType.getId());
						}
					}
				}
				if (typeIds.size() > 0) {
					trackerSpec.put("type", typeIds);

					// When tracker types are known, the search filter is limited to them, given as
					// a comma-separated ID list such as "1,3".
					final ReferenceFilterDto referenceFilter = new ReferenceFilterDto();
					referenceFilter.setTypeId(EntityCache.TRACKER_TYPE);
					referenceFilter.setName(StringUtils.join(typeIds, ','));
					parameter.setReferenceFilters(Collections.singletonList(new ReadOnlyReferenceFilterDto(referenceFilter)));
				}
			}

			JsonNode referring = spec.get("referring");
			// Reference types are only read when "referring" is true.
			if (referring != null && referring.isBoolean() && referring.asBoolean()) {
				trackerSpec.put("referring", Boolean.TRUE);

				JsonNode refType = spec.get("refType");
				if (refType != null && refType.isArray() && refType.size() > 0) {
					final Set<String> refTypes = new TreeSet<String>();
					for (Iterator<JsonNode> it = refType.elements(); it.hasNext(); ) {
						final JsonNode typeNode = it.next();
						if (typeNode != null && typeNode.isTextual()) {
							refTypes.add(StringUtils.trim(typeNode.asText()));
						}
					}
					if (refTypes.size() > 0) {
						trackerSpec.put("refType", refTypes);
					}
				}
			}

			JsonNode forInsert = spec.get("forInsert");
			if (forInsert != null && forInsert.isBoolean() && forInsert.asBoolean()) {
				trackerSpec.put("forInsert", Boolean.TRUE);
			}
		}

		// Initialize reference filter for search.
		if (parameter.getReferenceFilters() == null || parameter.getReferenceFilters().isEmpty()) {
			final ReferenceFilterDto referenceFilter = new ReferenceFilterDto();
			referenceFilter.setTypeId(EntityCache.TRACKER_TYPE);
			parameter.setReferenceFilters(Collections.singletonList(new ReadOnlyReferenceFilterDto(referenceFilter)));
		}
	}

	/**
	 * Assign tracker spec from the annotation to the parameter attribute map.
	 *
	 * @param parameter parameter for which the field spec object will be added
	 * @param spec tracker spec annotation
	 */
	protected void addTrackerSpec(final TrackerLayoutLabelDto parameter, final ActionParam spec) {
		Map<String, Object> trackerSpec = (Map<String, Object>) parameter.getAttribute(ActionParam.Type.tracker.name());
		if (trackerSpec == null) {
			parameter.setAttribute(ActionParam.Type.tracker.name(), trackerSpec = new LinkedHashMap<String, Object>(4));
		}
		final ActionParam.Tracker[] trackers = spec.tracker();
		if (trackers != null && trackers.length > 0) {
			// Only the first Tracker element of the annotation is used; its type names are merged
			// into any set built from JSON.
			final ActionParam.Tracker tracker = trackers[0];

			TrackerTypeDto trackerType;
			final String[] typeName = tracker.value();
			if (typeName != null && typeName.length > 0) {
				Set<Integer> typeIds = (Set<Integer>) trackerSpec.get("type");
				if (typeIds == null) {
					trackerSpec.put("type", typeIds = new TreeSet<Integer>());
				}
				for (int i = 0; i < typeName.length; ++i) {
					trackerType = TrackerTypeDto.valueOf(typeName[i]);
					if (trackerType != null) {
						typeIds.add(trackerType.getId());
					}
				}
				if (typeIds.isEmpty()) {
					trackerSpec.remove("type");
				} else {
					final ReferenceFilterDto referenceFilter = new ReferenceFilterDto();
					referenceFilter.setTypeId(EntityCache.TRACKER_TYPE);
					referenceFilter.setName(StringUtils.join(typeIds, ','));
					parameter.setReferenceFilters(Collections.singletonList(new ReadOnlyReferenceFilterDto(referenceFilter)));
				}
			}

			if (tracker.referring()) {
				trackerSpec.put("referring", Boolean.TRUE);
				String[] refType = tracker.refType();
				if (refType != null && refType.length > 0) {
					Set<String> refTypes = (Set<String>) trackerSpec.get("refType");
					if (refTypes == null) {
						trackerSpec.put("refType", refTypes = new TreeSet<String>());
					}
					for (int i = 0; i < refType.length; ++i) {
						if (StringUtils.isNotBlank(refType[i])) {
							refTypes.add(StringUtils.trim(refType[i]));
						}
					}
					if (refTypes.isEmpty()) {
						trackerSpec.remove("refType");
					}
				}
			}

			if (tracker.forInsert()) {
				trackerSpec.put("forInsert", Boolean.TRUE);
			}
		}

		// Initialize reference filter for search.
		if (parameter.getReferenceFilters() == null || parameter.getReferenceFilters().isEmpty()) {
			final ReferenceFilterDto referenceFilter = new ReferenceFilterDto();
			referenceFilter.setTypeId(EntityCache.TRACKER_TYPE);
			parameter.setReferenceFilters(Collections.singletonList(new ReadOnlyReferenceFilterDto(referenceFilter)));
		}
	}

	/**
	 * Assign project spec JSON tree to the parameter attribute map.
	 *
	 * @param parameter parameter for which the project spec object will be added
	 * @param spec project ID spec JSON tree
	 */
	protected void addProjectSpec(final TrackerLayoutLabelDto parameter, final JsonNode spec) {
		Map<String, Object> projectSpec = (Map<String, Object>) parameter.getAttribute(ActionParam.Type.project.name());
		if (projectSpec == null) {
			parameter.setAttribute(ActionParam.Type.project.name(), projectSpec = new LinkedHashMap<String, Object>(4));
		}
		if (spec != null && spec.isObject()) {
			JsonNode category = spec.get("category");
			if (category != null && category.isArray() && category.size() > 0) {
				final Set<String> categories = new TreeSet<String>();
				JsonNode categoryNode;
				// Only textual categories are kept; duplicates collapse in the sorted set.
				for (int i = 0; i < category.size(); ++i) {
					categoryNode = category.get(i);
					if (categoryNode != null && categoryNode.isTextual()) {
						categories.add(categoryNode.asText());
					}
				}
				if (categories.size() > 0) {
					projectSpec.put("category", categories);

					final ReferenceFilterDto referenceFilter = new ReferenceFilterDto();
					referenceFilter.setTypeId(EntityCache.PROJECT_TYPE);
					referenceFilter.setName(StringUtils.join(categories, ','));
					parameter.setReferenceFilters(Collections.singletonList(new ReadOnlyReferenceFilterDto(referenceFilter)));
				}
			}
		}

		// Initialize reference filter for search.
		if (parameter.getReferenceFilters() == null || parameter.getReferenceFilters().isEmpty()) {
			final ReferenceFilterDto referenceFilter = new ReferenceFilterDto();
			referenceFilter.setTypeId(EntityCache.PROJECT_TYPE);
			parameter.setReferenceFilters(Collections.singletonList(new ReadOnlyReferenceFilterDto(referenceFilter)));
		}
	}

	/**
	 * Assign project spec from the annotation to the parameter attribute map.
	 *
	 * @param parameter parameter for which the project spec object will be added
	 * @param spec project ID spec annotation
	 */
	protected void addProjectSpec(final TrackerLayoutLabelDto parameter, final ActionParam spec) {
		Map<String, Object> projectSpec = (Map<String, Object>) parameter.getAttribute(ActionParam.Type.project.name());
		if (projectSpec == null) {
			parameter.setAttribute(ActionParam.Type.project.name(), projectSpec = new LinkedHashMap<String, Object>(4));
		}
		final ActionParam.Project[] projects = spec.project();
		if (projects != null && projects.length > 0) {
			// Only the first Project element of the annotation is used; blank category names are
			// skipped and the rest trimmed.
			final ActionParam.Project project = projects[0];
			final String category[] = project.value();
			if (category != null && category.length > 0) {
				Set<String> categories = (Set<String>) projectSpec.get("category");
				if (categories == null) {
					projectSpec.put("category", categories = new TreeSet<String>());
				}
				for (int i = 0; i < category.length; ++i) {
					if (StringUtils.isNotBlank(category[i])) {
						categories.add(StringUtils.trim(category[i]));
					}
				}
				if (categories.isEmpty()) {
					projectSpec.remove("category");
				} else {
					final ReferenceFilterDto referenceFilter = new ReferenceFilterDto();
					referenceFilter.setTypeId(EntityCache.PROJECT_TYPE);
					referenceFilter.setName(StringUtils.join(categories, ','));
					parameter.setReferenceFilters(Collections.singletonList(new ReadOnlyReferenceFilterDto(referenceFilter)));
				}
			}
		}

		// Initialize reference filter for search.
		if (parameter.getReferenceFilters() == null || parameter.getReferenceFilters().isEmpty()) {
			final ReferenceFilterDto referenceFilter = new ReferenceFilterDto();
			referenceFilter.setTypeId(EntityCache.PROJECT_TYPE);
			parameter.setReferenceFilters(Collections.singletonList(new ReadOnlyReferenceFilterDto(referenceFilter)));
		}
	}

	/**
	 * Assign choice options JSON tree to the parameter attribute map.
	 *
	 * @param parameter parameter for which the choice options object will be added
	 * @param spec option list JSON tree
	 */
	protected void addChoiceOptions(final TrackerLayoutLabelDto parameter, final JsonNode spec) {
		if (spec != null && spec.isArray() && spec.size() > 0) {
			Map<Object, TrackerChoiceOptionDto> options = new LinkedHashMap<Object, TrackerChoiceOptionDto>(2 * spec.size());
			JsonNode optNode;
			int nextOptId = 0;

			for (Iterator<JsonNode> oit = spec.elements(); oit.hasNext(); ) {
				optNode = oit.next();
				if (optNode != null) {
					TrackerChoiceOptionDto option = new TrackerChoiceOptionDto();
					option.setLabelId(parameter.getId());

					if (optNode.isObject() && optNode.has("name")) {
						option.setName(optNode.get("name").asText());

						if (option.getName() != null) {
							JsonNode idNode = optNode.get("id");
							if (idNode != null) {
								if (idNode.isInt()) {
									option.setId(idNode.asInt());
									// An explicit ID moves the counter past it, so options without
									// IDs that follow it are numbered from there: IDs 5, none,
									// none give 5, 6, 7.
									nextOptId = option.getId() + 1;
								} else if (idNode.isTextual()) {
									try {
										option.setId(Integer.valueOf(idNode.asText()));
										nextOptId = option.getId() + 1;
									} catch (NumberFormatException ex) {
										// A textual ID that is not a number is treated like a
										// missing ID and takes the next counter value.
										option.setId(nextOptId++);
									}
								}
							} else {
								option.setId(nextOptId++);
							}
						}
					} else if (optNode.isTextual()) {
						option.setName(optNode.asText());
						option.setId(nextOptId++);
					}
					if (option.getId() != null && option.getName() != null) {
						option = new ReadOnlyChoiceOptionDto(option);
						options.put(option.getId(), option);
						// Each option is stored twice, under its integer ID and under its
						// lower-cased name, so lookups by either work; a later option with the
						// same ID or name replaces the earlier entry for that key.
						options.put(option.getName().toLowerCase(), option);
					}
				}
			}
			// An array with no usable entries still stores an empty map, so callers see that
			// options were declared.
			parameter.setAttribute("options", options.isEmpty()? Collections.emptyMap() : Collections.unmodifiableMap(options));
		} else if (parameter.getInputType() == 6) {
			parameter.setAttribute("options", Collections.emptyMap());
		}
	}

	/**
	 * Assign choice options from the annotation to the parameter attribute map.
	 *
	 * @param parameter parameter for which the choice options object will be added
	 * @param spec option list annotation
	 */
	protected void addChoiceOptions(final TrackerLayoutLabelDto parameter, final ActionParam spec) {
		Map<Object, TrackerChoiceOptionDto> options = (Map<Object, TrackerChoiceOptionDto>) parameter.getAttribute("options");

		String optionNames[] = spec.options();
		if (optionNames != null && optionNames.length > 0) {
			int nextOptId = 0;
			if (options != null && !options.isEmpty()) {
				// The existing map may be the unmodifiable wrapper set below, so it is copied
				// before new options are added.
				options = new LinkedHashMap<Object, TrackerChoiceOptionDto>(options);
				for (Object key: options.keySet()) {
					if (key instanceof Integer) {
						// Numbering continues after the highest existing integer key, so options
						// added from the annotation never take an ID already used by options from
						// the JSON file: existing IDs 0 and 3 make the first new option 4.
						nextOptId = Math.max(nextOptId, ((Integer) key) + 1);
					}
				}
			} else {
				options = new LinkedHashMap<Object, TrackerChoiceOptionDto>(2 * optionNames.length);
			}
			for (String optionName : optionNames) {
				// Names already present as keys are skipped, but the check uses the trimmed name
				// as written, while stored name keys are lower-cased.
				if ((optionName = StringUtils.trimToNull(optionName)) != null && !options.containsKey(optionName)) {
					TrackerChoiceOptionDto option = new TrackerChoiceOptionDto();
					option.setLabelId(parameter.getId());
					option.setName(optionName);
					option.setId(nextOptId++);
					option = new ReadOnlyChoiceOptionDto(option);
					options.put(option.getId(), option);
					options.put(option.getName().toLowerCase(), option);
				}
			}
		} else if (options == null) {
			options = Collections.emptyMap();
		}
		// An empty result is always stored as the shared empty map, and a non-empty one as a
		// read-only view.
		parameter.setAttribute("options", options.isEmpty()? Collections.emptyMap() : Collections.unmodifiableMap(options));
	}

	/**
	 * Assign additional attributes which are not defined by fixed fields
	 *
	 * @param parameter parameter to update
	 * @param object attribute JSON tree from the definition file
	 */
	protected void addAdditionalAttributes(final TrackerLayoutLabelDto parameter, final ObjectNode object) throws JsonProcessingException {
		for (Iterator<Entry<String, JsonNode>> fit = object.fields(); fit.hasNext(); ) {
			// Assign all extra fields.
			final Entry<String, JsonNode> fld = fit.next();

			final String fldName = fld.getKey();
			final JsonNode fldNode = fld.getValue();
			// JSON null values are ignored, so they do not clear anything set earlier.
			if (fldNode != null && !fldNode.isNull()) {
				if ("required".equalsIgnoreCase(fldName)) {
					if (fldNode.isBoolean()) {
						parameter.setRequired(fldNode.asBoolean());
					} else if (fldNode.isTextual()) {
						parameter.setRequired(Boolean.valueOf(fldNode.asText()));
					} else if (fldNode.isInt()) {
						// Numeric flags count as true only when greater than zero.
						parameter.setRequired(fldNode.asInt() > 0);
					}
				} else if ("multiple".equalsIgnoreCase(fldName)) {
					if (fldNode.isBoolean()) {
						parameter.setMultipleSelection(fldNode.asBoolean());
					} else if (fldNode.isTextual()) {
						parameter.setMultipleSelection(Boolean.valueOf(fldNode.asText()));
					} else if (fldNode.isInt()) {
						parameter.setMultipleSelection(fldNode.asInt() > 0);
					}
				} else if ("width".equalsIgnoreCase(fldName)) {
					if (fldNode.isInt()) {
						parameter.setCols(fldNode.asInt());
					} else if (fldNode.isTextual()) {
						// A width that is not a number is ignored, keeping any earlier width.
						try {
							parameter.setCols(Integer.valueOf(fldNode.asText()));
						} catch (final NumberFormatException ex) {
							// Ignore
						}
					}
				} else if ("height".equalsIgnoreCase(fldName)) {
					if (fldNode.isInt()) {
						parameter.setRows(fldNode.asInt());
					} else if (fldNode.isTextual()) {
						try {
							parameter.setRows(Integer.valueOf(fldNode.asText()));
						} catch (final NumberFormatException ex) {
							// Ignore
						}
					}
				} else if ("default".equalsIgnoreCase(fldName)) {
					// Scalar defaults are stored as their text; objects and arrays are stored as
					// JSON text.
					if (fldNode.isValueNode()) {
						parameter.setDefaultValue(fldNode.asText());
					} else {
						parameter.setDefaultValue(jsonMapper.writeValueAsString(fldNode));
					}
				} else if ("formula".equalsIgnoreCase(fldName) || "computeAs".equalsIgnoreCase(fldName)) {
					parameter.setFormula(fldNode.asText());
				} else {
					// Any other key is kept as a raw JSON node attribute under its own name.
					parameter.setAttribute(fldName, fldNode);
				}
			}
		}
	}
}
