package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.AbstractEntityManagerImpl;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WorkflowActionPlugin {
	private static Field throwableMessage;
	static {
		try {
			// Reflective access to the private message field lets invoke prefix a failure's
			// message in place while keeping its type and stack trace. This fails on runtimes that
			// close java.lang to reflection, which leaves the field null and the message
			// unprefixed.
			throwableMessage = Throwable.class.getDeclaredField("detailMessage");
			throwableMessage.setAccessible(true);
		} catch (Throwable ex) {
			// A null field only switches off message prefixing; every other part of the class
			// works without it.
			throwableMessage = null;
		}
	}

	public static class MethodBinding {
		public static final ActionParam[] EMPTY = new ActionParam[0];

		private Method method;
		private ActionParam[] binding;

		public MethodBinding(Method method, ActionParam[] binding) {
			this.method = method;
			this.binding = binding != null ? binding : EMPTY;
		}

		public Method getMethod() {
			return method;
		}
		public ActionParam[] getBinding() {
			// The array is copied on each call so callers cannot change the binding. The shared
			// empty array needs no copy because it has no elements to change.
			return binding.length == 0 ? binding : binding.clone();
		}
		public ActionParam getBinding(int index) {
			// An index outside the range gives null, the same as a parameter without an
			// @ActionParam annotation.
			return index >= 0 && index < binding.length ? binding[index] : null;
		}
	}

	private String name;
	private String iconUrl;
	private String helpUrl;
	private Object plugin;
	private Logger logger;

	/** Read-only, unmodifiable Map of visible parameters that are recognized by the action. */
	private Map<String, TrackerLayoutLabelDto> parameters;
	/** Predicate methods of the plugin that restrict the trackers the action applies to. */
	private List<Method> predicates;
	/** Read-only, unmodifiable Map of Methods to call as a reaction to an Event of a WorkflowPhase. */
	private Map<WorkflowPhase, List<MethodBinding>> phaseMethodBindings;

	public WorkflowActionPlugin(
			String name, Object plugin, String iconUrl, String helpUrl,
			Map<String, TrackerLayoutLabelDto> parameters, List<Method> predicates, Map<WorkflowPhase, List<MethodBinding>> phaseMethodBindings) {
		this.name = name;
		this.plugin = plugin;
		this.iconUrl = iconUrl;
		this.helpUrl = helpUrl;

		if (parameters != null && parameters.size() > 0) {
			// The values of the caller's map are replaced in place, so the map passed in is
			// changed too and must allow setValue.
			for (Map.Entry<String, TrackerLayoutLabelDto> parameter : parameters.entrySet()) {
				// Make the parameter template read-only.
				parameter.setValue(new ReadOnlyLayoutLabelDto(parameter.getValue()));
			}
			this.parameters = Collections.unmodifiableMap(parameters);
		} else {
			this.parameters = Collections.emptyMap();
		}

		if (predicates != null && predicates.size() > 0) {
			this.predicates = Collections.unmodifiableList(predicates);
		} else {
			this.predicates = Collections.emptyList();
		}

		if (phaseMethodBindings != null && phaseMethodBindings.size() > 0) {
			// Each binding list is wrapped in place before the map itself is wrapped, so neither
			// the map nor its lists can be changed through the getters.
			for (Map.Entry<WorkflowPhase, List<MethodBinding>> phase : phaseMethodBindings.entrySet()) {
				// Make the binding list read-only.
				phase.setValue(Collections.unmodifiableList(phase.getValue()));
			}
			this.phaseMethodBindings = Collections.unmodifiableMap(phaseMethodBindings);
		} else {
			this.phaseMethodBindings = Collections.emptyMap();
		}
	}

	public String getName() {
		return name;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	/**
	 * @return Returns the help URL, or an empty String if there is none.
	 */
	public String getHelpUrl() {
		return StringUtils.defaultString(helpUrl);
	}
	/**
	 * The object on which the action methods are invoked.
	 */
	public Object getPlugin() {
		return plugin;
	}
	/**
	 * Logger object associated with the action plugin.
	 */
	public Logger getLogger() {
		// The logger is created lazily on first use, without synchronization. A race can only
		// create a second logger for the same class, which does no harm.
		if (logger == null) {
			logger = Logger.getLogger(plugin.getClass());
		}
		return logger;
	}

	/** Unmodifiable Map of visible parameters that are recognized by the action. */
	public Map<String, TrackerLayoutLabelDto> getParameters() {
		return parameters;
	}

	/**
	 * @param param the name of the parameter.
	 * @return Returns the read-only TrackerLayoutLabelDto which describes the parameter, or NULL.
	 */
	public TrackerLayoutLabelDto getParameter(String param) {
		return param != null ? parameters.get(param) : null;
	}

	/**
	 * @param phase a single WorkflowPhase for which you want to get the List of MethodBindings.
	 * @return Returns the Method and Binding metadata associated with the phase, the List is read-only and never NULL.
	 */
	public List<MethodBinding> getMethodBindings(WorkflowPhase phase) {
		List<MethodBinding> result = phase != null ? phaseMethodBindings.get(phase) : null;
		return result != null ? result : Collections.emptyList();
	}

	/**
	 * @return Returns the user of the event, or the user of the current session if there is no event.
	 */
	public static UserDto getCurrentUser(WorkflowEvent<?> event) {
		UserDto user = null;
		if (event != null) {
			user = event.getUser();
		} else {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				user = session.getUser();
			}
		}
		return user;
	}

	/**
	 * @return Returns the user that should be used as the executing user of the action.
	 * If the action does not specify a user, the current user is used, or the user who last modified the action
	 * if there is no current user or the current user is 'system'.
	 * Falls back to the current user if the resolved user is missing or not activated.
	 */
	public static UserDto getExecuteAs(WorkflowActionDto action, UserDto current) {
		UserDto user = current;

		if (action != null) {
			// The assignment inside the condition tries the configured executeAs user first. Only
			// when none is configured does the code fall back to the current user, and then to the
			// last modifier if the current user is missing or is "system".
			if ((user = action.getExecuteAs()) == null) {
				user = current;
				if (user == null || "system".equals(user.getName())) {
					user = action.getLastModifiedBy();
				}
			} else {
				// CURRENT_USER stands for whoever triggered the event, so it resolves to the
				// current user.
				if (UserSelectorController.CURRENT_USER.equals(user)) {
					user = current;
				}
			}

			// A resolved user that is null or not activated is never used as the executor. The
			// current user is used in its place, and that may also be null.
			if (user == null || !user.isActivated()) {
				user = current;
			}
		}

		return user;
	}

	/**
	 * Evaluates the predicates of the action for the tracker.
	 * @return Returns FALSE if the tracker is NULL or any predicate returned FALSE, otherwise TRUE.
	 */
	public boolean isApplicable(TrackerDto tracker) {
		// With no predicates, any non-null tracker is applicable.
		if (tracker != null && predicates != null && predicates.size() > 0) {
			for (Method predicate : predicates) {
				Object[] args = null;
				Class<?>[] params = predicate.getParameterTypes();

				if (params != null && params.length > 0) {
					args = new Object[params.length];

					for (int i = 0; i < params.length; i++) {
						// Each parameter is filled by type, checking in order the tracker, its
						// type, its kind and its project. A parameter that matches none of these
						// is left null.
						if (params[i].isInstance(tracker)) {
							args[i] = tracker;
						} else if (params[i].isInstance(tracker.getType())) {
							args[i] = tracker.getType();
						} else if (params[i].isInstance(tracker.getType().getKind())) {
							args[i] = tracker.getType().getKind();
						} else if (params[i].isInstance(tracker.getProject())) {
							args[i] = tracker.getProject();
						}
					}
				}

				try {
					Object result = predicate.invoke(plugin, args);
					if (Boolean.FALSE.equals(result)) {
						return false;
					}
				} catch (Exception ex) {
					Throwable cause = ex;
					if (ex instanceof InvocationTargetException) {
						cause = ex.getCause();
					}
					this.getLogger().error(predicate.toGenericString(), cause);
				}
			}
		}

		return tracker != null;
	}

	/**
	 * Invokes the methods bound to the WorkflowPhase, running with the executing user of the action.
	 */
	public void invoke(WorkflowPhase phase, WorkflowEvent<?> event, WorkflowActionDto action, AbstractEntityManagerImpl manager) throws Exception {
		if (phase != null && event != null && action != null) {
			// Before phases need pre-events and all other phases need post-events. For example, a
			// Before phase with a post-event is rejected.
			if (phase == WorkflowPhase.Before != event.isPreEvent()) {
				throw new IllegalArgumentException("The event " + event + " does not match the workflow phase " + phase);
			}

			List<MethodBinding> methodBindings = this.getMethodBindings(phase);
			if (methodBindings != null && methodBindings.size() > 0) {
				UserDto user = getCurrentUser(event);
				UserDto executor = getExecuteAs(action, user);
				// The handler is taken for the executor, but its current user is set to the event
				// user for the duration of the calls. The finally block restores the previous user
				// even if a method throws.
				TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(executor);
				UserDto oldUser = handler.setCurrentUser(user);

				try {
					for (MethodBinding methodBinding : methodBindings) {
						this.invoke(methodBinding.getMethod(), methodBinding.getBinding(), event, action, manager, handler);
					}
				} finally {
					handler.setCurrentUser(oldUser);
				}
			}
		}
	}

	/**
	 * Executes the method by reflection, binding each method parameter either to an action attribute
	 * or to an object of the event, see "bind" method.
	 */
	protected void invoke(
			Method method, ActionParam[] binding, WorkflowEvent<?> event, WorkflowActionDto action, AbstractEntityManagerImpl manager, TrackerItemFieldHandler handler) throws Exception {
		Object[] args = null;
		Type[] params = method.getGenericParameterTypes();

		if (params != null && params.length > 0) {
			args = new Object[params.length];

			for (int i = 0; i < params.length; i++) {
				// A parameter beyond the end of the binding array is bound the same way as a
				// parameter without an @ActionParam annotation.
				args[i] = this.bind(params[i], binding != null && i < binding.length ? binding[i] : null, event, action, handler);
			}
		}

		try {
			method.invoke(plugin, args);
		} catch (Exception ex) {
			Throwable cause = ex;
			if (ex instanceof InvocationTargetException) {
				cause = ex.getCause();
			}
			// UndeclaredThrowableException is unwrapped through the manager helper, so a checked
			// exception thrown from a proxy is still recognized below.
			if (ex instanceof UndeclaredThrowableException) {
				cause = AbstractEntityManagerImpl.getCause((UndeclaredThrowableException) ex);
			}

			// Always rethrow VetoExceptions. These should not be modified.
			if (cause instanceof VetoException || cause instanceof ChangeVetoedException) {
				throw (Exception) cause;
			}

			// An ActionWarning does not abort the workflow. It is logged at its own level and,
			// when a request exists, shown as a global message prefixed with the localized action
			// name.
			if (cause instanceof ActionWarning) {
				ActionWarning warning = (ActionWarning) cause;
				this.getLogger().log(warning.getLog4jLevel(), warning.getMessage(), warning.getCause());

				if (event.getRequest() != null) {
					String localName = manager.getText(event.getRequest(), "tracker.action." + this.getName() + ".label", this.getName());
					String message = GlobalMessages.getMessage((warning.getCause() != null ? warning.getCause() : warning), true);

					GlobalMessages.getInstance(event.getRequest()).addMessage(warning.getLevel(), localName + ": " + message, true);
				}
			} else {
				// Log the cause and rethrow it.
				Level level = Level.ERROR; // default
				// IllegalArgumentException from an action counts as bad input rather than a
				// defect, so it is logged as a warning.
				if (cause instanceof IllegalArgumentException) {
					level = Level.WARN;
				}
				this.getLogger().log(level, method.toGenericString(), cause);

				// Prefix the message of the cause with the localized action name.
				if (throwableMessage != null) {
					// The localized name is looked up here even when the event has no request, so
					// manager.getText must accept a null request.
					String localName = manager.getText(event.getRequest(), "tracker.action." + this.getName() + ".label", this.getName());

					try {
						// The message is prefixed in place instead of wrapping the cause, so
						// callers still see the original exception type.
						throwableMessage.set(cause, localName + ": " + GlobalMessages.getMessage(cause, false));
					} catch (Throwable ignored) {}
				}

				TransactionSupport.reThrow(cause);
			}
		}
	}

	/**
	 * Parameters annotated with @ActionParam are bound to the attributes of the action.
	 * Otherwise the value is taken from the event, the field handler or the action, depending on the parameter type.
	 */
	protected Object bind(Type type, ActionParam param, WorkflowEvent<?> event, WorkflowActionDto action, TrackerItemFieldHandler handler) throws Exception {
		Object result = null;

		// The order of checks decides the winner when a parameter type matches more than one
		// candidate. For example, a UserDto parameter always gets the handler's user, even if the
		// event source is also a UserDto.
		if (param != null) {
			// The parameter is bound to a value of an input field that was given as a trigger parameter.
			result = this.getActionAttribute(action, param, type);
		} else if (TypeUtils.isAssignable(UserDto.class, type)) {
			result = handler.getUser();
		} else if (TypeUtils.isInstance(event, type)) {
			result = event;
		} else if (event.getRequest() != null && TypeUtils.isInstance(event.getRequest(), type)) {
			result = event.getRequest();
		} else if (event.getData() != null && TypeUtils.isInstance(event.getData(), type)) {
			result = event.getData();
		} else if (event.getData() != null && event.getData().getData() != null && TypeUtils.isInstance(event.getData().getData(), type)) {
			result = event.getData().getData();
		} else if (event.getSource() != null && TypeUtils.isInstance(event.getSource(), type)) {
			result = event.getSource();
		} else if (event.getSecondarySource() != null && TypeUtils.isInstance(event.getSecondarySource(), type)) {
			result = event.getSecondarySource();
		} else if (event.getSecondarySource() != null && TypeUtils.isInstance(event.getSecondarySource().getProject(), type)) {
			result = event.getSecondarySource().getProject();
		} else if (event.getSecondarySource() != null && TypeUtils.isInstance(event.getSecondarySource().getTracker(), type)) {
			result = event.getSecondarySource().getTracker();
		} else if (TypeUtils.isInstance(event.getLayout(), type)) {
			result = event.getLayout();
		} else if (TypeUtils.isAssignable(TrackerItemFieldHandler.class, type)) {
			// Use the resolver of the event only if it resolves for the same user as the handler.
			result = event.getResolver() != null && IdentifiableDto.equals(event.getResolver().getUser(), handler.getUser()) ? event.getResolver() : handler;
		} else if (TypeUtils.isInstance(action, type)) {
			result = action;
		}

		// A parameter type that matches nothing is bound to null, which fails for primitive
		// parameters.
		return result;
	}

	/**
	 * @param action data-access object containing the saved parameters of the action.
	 * @param param describes the name of the parameter and its type. This parameter is not a filter.
	 * @param type the generic type of the plugin method parameter the value is bound to.
	 * @return Returns an object casted to the type expected by the plugin method,
	 *  or NULL if the type does not match any of the possible result types of the method.
	 */
	@SuppressWarnings("unchecked")
	public Object getActionAttribute(WorkflowActionDto action, ActionParam param, Type type) throws Exception {
		Object result = null;

		if (TypeUtils.isArrayType(type)) {
			Collection values = this.getCollection(action, param, TypeUtils.getArrayComponentType(type));
			if (values != null) {
				// toArray gives an Object[], so a plugin method that expects a more specific array
				// type cannot receive it.
				result = values.toArray();
			}
		} else if (TypeUtils.isAssignable(type, Collection.class)) {
			// The element type defaults to String, if the Collection type is not parameterized.
			Type elemType = String.class;

			if (type instanceof ParameterizedType) {
				Type[] subTypes = ((ParameterizedType) type).getActualTypeArguments();
				if (subTypes != null && subTypes.length > 0) {
					elemType = subTypes[0];
				}
			}

			if ((result = this.getCollection(action, param, elemType)) != null) {
				Class<?> collectionClass = TypeUtils.getRawType(type, Collection.class);
				if (!collectionClass.isInstance(result)) {
					// The collection is copied only when the result is not already an instance of
					// the declared type. List-compatible types get an ArrayList and Set-compatible
					// types get a LinkedHashSet, which keeps the original order.
					if (collectionClass.isAssignableFrom(List.class)) {
						result = new ArrayList<Object>((Collection<?>) result);
					} else if (collectionClass.isAssignableFrom(Set.class)) {
						result = new LinkedHashSet<Object>((Collection<?>) result);
					}
				}
			}
		} else if ((result = this.getActionAttribute(action, param.value(), getParamType(param, type))) != null) {
			if (!TypeUtils.isInstance(result, type)) {
				if (TypeUtils.isAssignable(String.class, type)) {
					// A value of a different type still binds to a String parameter through its
					// name. A value that is neither the right type nor converted to a String is
					// dropped as null.
					result = PersistenceUtils.getName(result);
				} else {
					result = null;
				}
			}
		}

		return result;
	}

	/**
	 * Retrieve the values of a multi-valued attribute that have the type, or their names if the type is String.
	 * @return Returns a multi-valued field from the given action, or NULL.
	 */
	@SuppressWarnings("unchecked")
	protected Collection<?> getCollection(WorkflowActionDto action, ActionParam param, Type type) throws Exception {
		Collection<?> result = this.getActionCollection(action, param.value(), getParamType(param, type));
		// Null values, and values that are neither of the type nor convertible to a String name,
		// are dropped. An empty collection is returned unchanged.
		if (result != null && result.size() > 0) {
			List<Object> values = new ArrayList<Object>(result.size());
			for (Object value : result) {
				if (value != null) {
					if (TypeUtils.isInstance(value, type)) {
						values.add(value);
					} else if (TypeUtils.isAssignable(String.class, type)) {
						String valStr = PersistenceUtils.getName(value);
						if (valStr != null) {
							values.add(valStr);
						}
					}
				}
			}
			result = values;
		}

		return result;
	}

	/**
	 * Reads a single-valued attribute of the action according to the parameter type.
	 *
	 * @param type the ActionParam Type that determines how the attribute is read.
	 * @return Returns the value of the attribute, or NULL.
	 */
	protected Object getActionAttribute(WorkflowActionDto action, String attribute, ActionParam.Type type) throws Exception {
		Object result = null;

		switch (type) {
			case text:
			case wikitext:
			case country:
			case language:
				result = action.getString(attribute);
				break;
			case integer:
				result = action.getInteger(attribute);
				break;
			case decimal:
				result = action.getDouble(attribute);
				break;
			case bool:
				result = action.getBoolean(attribute);
				break;
			case date:
				result = action.getDate(attribute);
				break;
			case duration:
				result = action.getLong(attribute);
				break;
			case choice:
				result = action.getChoiceOption(attribute);
				break;
			case user:
				result = action.getUser(attribute);
				break;
			case group:
				result = action.getGroup(attribute);
				break;
			case role:
				result = action.getRole(attribute);
				break;
			case project:
				result = action.getProject(attribute);
				break;
			case tracker:
				result = action.getTracker(attribute);
				break;
			case field:
				result = action.getField(attribute);
				break;
			case item:
				// Items are never read from the action, so item parameters always bind to null.
				break;
			case association:
				result = action.getAssociation(attribute);
				break;
			case review:
				result = action.getReviewConfig(attribute);
				break;
			default:
				result = action.getAttribute(attribute);
		}

		return result;
	}

	/**
	 * Multi-valued variant of getActionAttribute.
	 * @return Returns the values of the attribute as a Collection, or NULL.
	 * @see #getActionAttribute(WorkflowActionDto, String, ActionParam.Type)
	 */
	public Collection<?> getActionCollection(WorkflowActionDto action, String attribute, ActionParam.Type type) throws Exception {
		Collection<?> result = null;

		switch (type) {
			case country:
			case language:
				result = action.getStrings(attribute);
				break;
			case choice:
				result = action.getChoiceOptions(attribute);
				break;
			case user:
				result = action.getUsers(attribute);
				break;
			case group:
				result = action.getGroups(attribute);
				break;
			case role:
				result = action.getRoles(attribute);
				break;
			case project:
				result = action.getProjects(attribute);
				break;
			case tracker:
				result = action.getTrackers(attribute);
				break;
			case field:
				result = action.getFields(attribute);
				break;
			case item:
				break;
			case member:
				result = action.getMembers(attribute);
				break;
			default:
				Object value = action.getAttribute(attribute);
				// For the default case, an attribute that is not a Collection gives null, not a
				// single-element collection.
				if (value instanceof Collection<?>) {
					result = (Collection<?>) value;
				}
		}

		return result;
	}

	/**
	 * Iterate over an array of annotations on a class member, and return the @ActionParam annotation if there is any.
	 * @return Returns the ActionParam annotation, or NULL.
	 */
	public static ActionParam getActionParam(Annotation[] annotations) {
		if (annotations != null && annotations.length > 0) {
			for (int i = 0; i < annotations.length; i++) {
				if (annotations[i] instanceof ActionParam) {
					return (ActionParam) annotations[i];
				}
			}
		}
		return null;
	}

	/**
	 * Determine the ActionParam Type of a Java Type.
	 * Annotation provides a hint about the type, when the Java Type is too general.
	 * @return Returns the representation type of an object used for serializing the parameter.
	 */
	public static ActionParam.Type getParamType(ActionParam param, Type type) {
		ActionParam.Type result = ActionParam.Type.implicit;

		// The order matters because the checks go from most to least specific. Each type is tested
		// for assignability to a DTO class, so a subclass is matched by the first DTO it extends
		// in this list.
		if (TypeUtils.isAssignable(type, TrackerItemReviewConfig.class)) {
			result = ActionParam.Type.review;
		} else if (TypeUtils.isAssignable(type, AssociationDto.class)) {
			result = ActionParam.Type.association;
		} else if (TypeUtils.isAssignable(type, TrackerItemDto.class)) {
			result = ActionParam.Type.item;
		} else if (TypeUtils.isAssignable(type, TrackerChoiceOptionDto.class)) {
			result = ActionParam.Type.choice;
		} else if (TypeUtils.isAssignable(type, TrackerLayoutLabelDto.class)) {
			result = ActionParam.Type.field;
		} else if (TypeUtils.isAssignable(type, TrackerDto.class)) {
			result = ActionParam.Type.tracker;
		} else if (TypeUtils.isAssignable(type, ProjectDto.class)) {
			result = ActionParam.Type.project;
		} else if (TypeUtils.isAssignable(type, RoleDto.class)) {
			result = ActionParam.Type.role;
		} else if (TypeUtils.isAssignable(type, ArtifactDto.class)) {
			// Any other ArtifactDto is treated as a group.
			result = ActionParam.Type.group;
		} else if (TypeUtils.isAssignable(type, UserDto.class)) {
			result = ActionParam.Type.user;
		} else if (TypeUtils.isAssignable(type, ReferableDto.class)) {
			// For general references, the annotation's tracker or project restrictions take
			// precedence over its declared type. Any other declared type keeps the reference type.
			result = ActionParam.Type.reference;
			if (param != null) {
				if (param.tracker() != null && param.tracker().length > 0) {
					result = ActionParam.Type.tracker;
				} else if (param.project() != null && param.project().length > 0) {
					result = ActionParam.Type.project;
				} else {
					switch (param.type()) {
						case user:
						case group:
						case role:
						case project:
						case tracker:
						case item:
						case association:
							result = param.type();
							break;
					}
				}
			}
		} else if (TypeUtils.isAssignable(type, NamedDto.class)) {
			result = ActionParam.Type.member;
			if (param != null) {
				if (param.field() != null && param.field().length > 0) {
					result = ActionParam.Type.field;
				} else if (param.tracker() != null && param.tracker().length > 0) {
					result = ActionParam.Type.tracker;
				} else if (param.project() != null && param.project().length > 0) {
					result = ActionParam.Type.project;
				} else if (param.options() != null && param.options().length > 0) {
					result = ActionParam.Type.choice;
				} else {
					switch (param.type()) {
						case choice:
						case user:
						case group:
						case role:
						case project:
						case tracker:
						case field:
						case item:
							result = param.type();
							break;
					}
				}
			}
		} else if (TypeUtils.isAssignable(type, Date.class)) {
			result = ActionParam.Type.date;
		} else if (Double.class.equals(type) || double.class.equals(type)) {
			result = ActionParam.Type.decimal;
		} else if (Long.class.equals(type) || long.class.equals(type)) {
			result = ActionParam.Type.duration;
		} else if (Integer.class.equals(type) || int.class.equals(type)) {
			result = ActionParam.Type.integer;
		} else if (TypeUtils.isAssignable(type, Number.class)) {
			result = ActionParam.Type.decimal;
			if (param != null) {
				switch (param.type()) {
					case integer:
					case decimal:
					case duration:
						result = param.type();
						break;
				}
			}
		} else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
			result = ActionParam.Type.bool;
		} else if (String.class.equals(type)) {
			result = ActionParam.Type.text;
			if (param != null) {
				if (param.options() != null && param.options().length > 0) {
					result = ActionParam.Type.choice;
				} else {
					switch (param.type()) {
						case text:
						case wikitext:
						case country:
						case language:
						case choice:
							result = param.type();
							break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Compute the next free field id for a parameter of the given type,
	 * after the ids used by the existing parameters.
	 * @return Returns the id of the parameter field.
	 */
	public static int getParameterId(ActionParam.Type paramType, Collection<TrackerLayoutLabelDto> parameters) {
		int customFieldIndex = 0;
		int choiceFieldIndex = 0;

		if (parameters != null && parameters.size() > 0) {
			for (TrackerLayoutLabelDto parameter : parameters) {
				if (parameter != null && parameter.getId() != null) {
					// Custom and choice fields have separate id ranges, each with its own
					// next-free index. For example, custom indexes 0 and 2 already in use give a
					// next custom index of 3.
					int idx = TrackerLayoutLabelDto.getCustomFieldIndex(parameter.getId());
					if (idx != -1) {
						customFieldIndex = Math.max(customFieldIndex, idx + 1);
					} else {
						choiceFieldIndex = Math.max(choiceFieldIndex, TrackerLayoutLabelDto.getChoiceFieldIndex(parameter.getId().intValue()) + 1);
					}
				}
			}
		}

		switch (paramType) {
			case choice:
			case user:
			case group:
			case role:
			case project:
			case tracker:
			case field:
			case item:
			case member:
			case reference:
				// Reference-like parameters are stored as choice fields, and all others as custom
				// fields.
				return TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldIndex);
			default:
				return TrackerLayoutLabelDto.getCustomFieldId(customFieldIndex);
		}
	}

	/**
	 * Find the numeric code of the Field Input Type.
	 * @return Returns the input type code; for other types the index of the type name in TrackerLayoutLabelDto.fieldTypeName.
	 */
	public static int getInputType(ActionParam.Type paramType) {
		int result = 0;

		switch (paramType) {
			case user:
			case group:
			case role:
			case member:
				result = 5;
				break;
			case project:
			case tracker:
			case item:
			case reference:
				result = 7;
				break;
			case field:
				result = 92;
				break;
			case association:
				result = 93;
				break;
			case review:
				result = 94;
				break;
			default:
				// For other types the code is the index of the type name in fieldTypeName, or -1
				// when the name is not in that list.
				result = ArrayUtils.indexOf(TrackerLayoutLabelDto.fieldTypeName, paramType.name());
		}

		return result;
	}

}
