package com.oblavel.codebeamer.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPlugin;
import com.oblavel.codebeamer.manager.workflow.WorkflowEvent;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemReviewDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyWorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import java.beans.PropertyChangeListener;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WorkflowAction(value = "selfUpdates", iconUrl="/images/Editor.gif", helpUrl="https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

    private static final Logger log = Logger.getLogger(TrackerItemManager.class);

    public interface ItemFieldValueOpPredicate {
        public boolean apply(TrackerItemDto item, TrackerLayoutLabelDto field, FieldUpdateOp op, Object value);
    }

    public static final String RESET_TRACKER_ITEM_STATUS = "RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE";

    protected AssociationDaoImpl associationDao;

    private static List<TrackerTypeDto> TYPES_INVALIDATING_COVERAGE = Arrays.asList(
          TrackerTypeDto.TESTCASE,
          TrackerTypeDto.TESTSET,
          TrackerTypeDto.TESTRUN,
          TrackerTypeDto.REQUIREMENT,
          TrackerTypeDto.EPIC
    );

    public static final int MAX_NUMBER_OF_ERROR_ENTRIES = 12;
    public static class DefaultItemFieldValueOpPredicate implements ItemFieldValueOpPredicate {
        public boolean apply(TrackerItemDto item, TrackerLayoutLabelDto field, FieldUpdateOp op, Object value) {
            // An op value is accepted unless it is null for a required field.
            return (value != null) || !Boolean.TRUE.equals(field.getRequired());
        }
    }

    public static class PseudoFieldPredicate implements Predicate<TrackerLayoutLabelDto> {
        private boolean applyPseudo;

        public PseudoFieldPredicate(boolean pseudo) {
            this.applyPseudo = pseudo;
        }

        @Override
        public boolean apply(TrackerLayoutLabelDto object) {
            // For true, this matches only pseudo fields. For false, it matches only real fields.
            return TrackerLayoutLabelDto.pseudoFields.contains(object.getId()) ? applyPseudo : !applyPseudo;
        }
    }

    public enum ActionOptions {
        NO_PERMISSION_CHECK,
        IGNORE_INVALID_TRANSITION,
        DONT_LOCK,
        DONT_AGGREGATE,
        DONT_DISTRIBUTE,
        DONT_INDEX,
        NO_NOTIFICATION,
        NO_REFERENCE_VALIDATION,
        IGNORE_MISSING_HIDDEN_FIELD_VALUES,
        DONT_SEND_EMAIL,
        ALLOW_EDIT_VIA_MERGE,
        DONT_RUN_TRANSITION,
        MASS_EDIT,
    }

    public static final String IGNORE_MISSING_FIELD_VALUES = "ignoreMissingFieldValues";

    public static final String[] FILTERS = {
        "all", "overdue", "today", "today_and_overdue", "tomorrow",
        "next_7_days", "next_7_days_and_overdue", "current_month",
        "overtime", "delayed", "waiting_for_approval",
    };

    public static final List<String> FILTER_LIST = Collections.unmodifiableList(Arrays.asList(FILTERS));

    public static final long LOCK_DEADLINE = 30000;

    public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>
    Created = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(TrackerItemListener.class) {
        @Override
        public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
            listener.trackerItemCreated(event);
        }
    },
    Updated = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(TrackerItemListener.class) {
        @Override
        public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
            listener.trackerItemUpdated(event);
        }
    },
    Deleted = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(TrackerItemListener.class) {
        @Override
        public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
            listener.trackerItemDeleted(event);
        }
    },
    Removed = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>>(TrackerItemListener.class) {
        @Override
        public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
            listener.trackerItemRemoved(event);
        }
    };

    public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>>
    Escalated = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>>(TrackerItemListener.class) {
        @Override
        public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) throws VetoException {
            listener.trackerItemEscalated(event);
        }
    };

    public static final Event<WorkflowListener, BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>>
    TransitionTaken = new Event<WorkflowListener, BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData>>(WorkflowListener.class) {
        @Override
        public void notify(WorkflowListener listener, BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event) throws VetoException {
            listener.transitionTaken(event);
        }
    };

    public static final Event<TrackerItemListener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>>
    AttachmentAdded = new Event<TrackerItemListener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>>(TrackerItemListener.class) {
        @Override
        public void notify(TrackerItemListener listener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
            listener.attachmentAdded(event);
        }
    },
    AttachmentUpdated = new Event<TrackerItemListener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>>(TrackerItemListener.class) {
        @Override
        public void notify(TrackerItemListener listener, BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
            listener.attachmentUpdated(event);
        }
    };

    public static final Event<TrackerItemListener, BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData>>
    AttachmentRemoved = new Event<TrackerItemListener, BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData>>(TrackerItemListener.class) {
        @Override
        public void notify(TrackerItemListener listener, BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException {
            listener.attachmentRemoved(event);
        }
    };

    public class WorkflowActionProxy extends ReadOnlyWorkflowActionDto {
        private UserDto user;
        private TrackerItemDto item;
        private TrackerLayoutDto layout;
        private TrackerItemFieldHandler resolver;
        private Map<String, TrackerLayoutLabelDto> parameters;
        private Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers;

        public WorkflowActionProxy(WorkflowActionDto action, Map<String, TrackerLayoutLabelDto> parameters, UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerItemFieldHandler resolver) {
            super(action);
            // The executing user may be replaced by the action's execute-as user. All field
            // resolution below runs as that user.
            this.user = WorkflowActionPlugin.getExecuteAs(action, user);
            this.item = item;
            this.layout = layout;
            // A passed-in resolver is reused only when it belongs to the effective user. Otherwise
            // one bound to that user is obtained.
            this.resolver = resolver != null && IdentifiableDto.equals(resolver.getUser(), this.user) ? resolver : TrackerItemFieldHandler.getInstance(this.user);
            this.parameters = parameters;
        }

        public boolean isScript() {
            return StringUtils.contains(getName(), "Script");
        }

        @Override
        public Object getAttribute(String name) {
            Object result = null;

            TrackerLayoutLabelDto parameter = this.parameters.get(name);

            if (parameter != null) {
                // A parameter may have several value definitions, each combined into the result by
                // its own update op. With none, the parameter definition itself is the single
                // source.
                List<TrackerLayoutLabelDto> valueDefs = getParameter(name);

                if (valueDefs.isEmpty()) {
                    valueDefs = Collections.singletonList(parameter);
                }

                for (TrackerLayoutLabelDto valueDef : valueDefs) {
                    TrackerLayoutLabelDto source = valueDef;
                    // The value definition's flags hold the operation used to merge this value
                    // into the result accumulated so far.
                    FieldUpdateOp op = FieldUpdateOp.valueOf(valueDef.getFlags());
                    Object value = null;
                    // The source is chosen in priority order: a static default value, then another
                    // field named by rows, then a formula.
                    if ((value = valueDef.getDefaultValue()) != null) {
                        switch (parameter.getInputType()) {
                        // default value is a comma separated list of layout field names:
                        case 92:
                            {
                                List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(4);
                                StringTokenizer parser = new StringTokenizer(valueDef.getDefaultValue(), ",");
                                while (parser.hasMoreTokens()) {
                                    String token = StringUtils.trimToNull(parser.nextToken());
                                    // Names that match no layout field, or blank tokens, are
                                    // skipped.
                                    TrackerLayoutLabelDto field = layout.getField(token);
                                    if (field != null) {
                                        fields.add(field);
                                    }
                                }
                                // For a multi-select parameter all resolved fields are used.
                                // Otherwise only the first one is used, and the value stays the
                                // raw default string if none resolved.
                                if (Boolean.TRUE.equals(parameter.getMultipleSelection())) {
                                    value = fields;
                                }
                                else if (fields.size() > 0) {
                                    value = fields.get(0);
                                }
                                break;
                            }
                        // association specification as JSON:
                        case 93:
                            value = decodeAssocSpec(valueDef.getDefaultValue());
                            break;
                        // review configuration as JSON:
                        case 94:
                            value = decodeReviewConfig(valueDef.getDefaultValue());
                            break;
                        default:
                            try {
                                // An unparseable default leaves the value as the raw default
                                // string.
                                value = this.resolver.decodeString(parameter, valueDef.getDefaultValue());
                            }
                            catch (ParseException pe) {
                            }
                            break;
                        }
                    }
                    // value of the field referenced by the rows attribute:
                    else if (valueDef != parameter && valueDef.getRows() != null) {
                        // The source becomes the referenced field, so conversion below uses that
                        // field's type.
                        if ((source = this.layout.getField(valueDef.getRows())) != null) {
                            value = this.resolver.getItemFieldValue(this.user, this.item, this.layout, source);
                        }
                    }
                    // computed value from a formula
                    else if (StringUtils.isNotEmpty(valueDef.getFormula())) {
                        value = TrackerItemFilterEL.evaluate(this.layout, this.item, null, valueDef.getFormula());
                    }

                    // Each value is converted from the source field's type to the parameter's type
                    // before it is merged.
                    value = convertFieldValue(source, value, this.item, parameter, this.resolver, false, getProjRoleMembers(), false);

                    try {
                        // Errors from merging are ignored, leaving the result as it stood before
                        // this value definition.
                        result = this.resolver.applyItemFieldValueOp(this.item, parameter, op, result, value, valueDef.getFilter());
                    }
                    catch (ParseException xpe) {
                    }
                }
            }
            else {
                // Names that are not declared parameters fall back to the action's plain
                // attributes.
                result = super.getAttribute(name);
            }

            return result;
        }

        /**
         * Created lazily and shared across resolutions within this proxy, so role member lookups
         * are cached for its lifetime.
         */
        public Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> getProjRoleMembers() {
            if (this.projRoleMembers == null) {
                this.projRoleMembers = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>(2);
            }
            return this.projRoleMembers;
        }

        @Override
        public Set<UserDto> getUsers(String name) {
            // The user, group and role getters all resolve the computed attribute value in the
            // context of the proxied item.
            return this.resolver.resolveItemMembers(this.user, this.item, getAttribute(name), true, true);
        }

        @Override
        public Set<ArtifactDto> getGroups(String name) {
            return this.resolver.resolveItemGroups(this.user, this.item, getAttribute(name), true, getProjRoleMembers());
        }

        @Override
        public Set<RoleDto> getRoles(String name) {
            return this.resolver.resolveItemRoles(this.user, this.item, getAttribute(name), true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public AssociationDto<TrackerItemDto, TrackerItemDto> getAssociation(String name) {
            AssociationDto<TrackerItemDto, TrackerItemDto> result = null;
            Object value = getAttribute(name);
            if (value instanceof AssociationDto<?, ?>) {
                result = (AssociationDto<TrackerItemDto, TrackerItemDto>)value;
            }
            else if (value instanceof String) {
                // A string value is treated as a JSON association spec.
                result = decodeAssocSpec((String)value);
            }
            return result;
        }

        @Override
        public TrackerItemReviewConfig getReviewConfig(String name) {
            TrackerItemReviewConfig result = null;
            Object value = getAttribute(name);
            if (value instanceof TrackerItemReviewConfig) {
                result = (TrackerItemReviewConfig)value;
            }
            else if (value instanceof String) {
                result = decodeReviewConfig((String)value);
            }
            return result;
        }

        protected AssociationDto<TrackerItemDto, TrackerItemDto> decodeAssocSpec(String jsonString) {
            AssociationDto<TrackerItemDto, TrackerItemDto> association = null;
            // Blank input, non-object JSON, an unknown type or any parse error gives null.
            // Failures are logged, not thrown.
            if (StringUtils.isNotBlank(jsonString)) {
                try {
                    JsonNode assocSpec = new ObjectMapper().readTree(jsonString);
                    if (assocSpec != null && assocSpec.isObject()) {
                        AssociationTypeDto type = associationDao.getTypeById(PersistenceUtils.getId(assocSpec.get("type")));
                        if (type != null) {
                            association = new AssociationDto<TrackerItemDto, TrackerItemDto>();
                            association.setType(type);
                            // other props:
                            JsonNode description = assocSpec.get("description");
                            // Optional properties are applied only when present with the expected
                            // JSON type. Anything else is ignored silently.
                            if (description != null && description.isTextual()) {
                                association.setDescription(description.asText());
                            }
                            JsonNode descFormat = assocSpec.get("descFormat");
                            if (descFormat != null && descFormat.isTextual()) {
                                association.setDescriptionFormat(descFormat.asText());
                            }
                            JsonNode propagatingSuspects = assocSpec.get("propagatingSuspects");
                            if (propagatingSuspects != null && propagatingSuspects.isBoolean()) {
                                association.setPropagatingSuspects(propagatingSuspects.asBoolean());
                            }
                        }
                    }
                }
                catch (Throwable ex) {
                    log.error("decodeAssocSpec(" + jsonString + ") failed", ex);
                }
            }
            return association;
        }

        protected TrackerItemReviewConfig decodeReviewConfig(String jsonString) {
            return TrackerItemReviewDaoImpl.decodeReviewConfig(this.user, new VersionReferenceDto<TrackerItemDto>(this.item, null), jsonString);
        }
    }

    public class WorkflowActionCall {
        protected TrackerItemUpdateDto update;
        protected WorkflowActionProxy action;
        protected WorkflowActionPlugin plugin;
        protected IdentifiableDto subject;
        transient WorkflowPhase phase;

        public WorkflowActionCall(TrackerItemUpdateDto update, WorkflowActionProxy action, WorkflowActionPlugin plugin) {
            this.update = update;
            this.action = action;
            this.plugin = plugin;
            // For a new item there is no before state yet, so the tracker is the subject. This
            // feeds equals() and hence recursion detection.
            this.subject = (update.getBefore() != null) ? update.getBefore() : update.getTracker();
        }

        public WorkflowTransitionDto getTransition() {
            return this.update.getTransition();
        }

        public WorkflowActionDto getAction() {
            return this.action;
        }

        public WorkflowTransitionDto.Event getTrigger() {
            return this.action.getTrigger();
        }

        public IdentifiableDto getSubject() {
            return this.subject;
        }

        public WorkflowPhase getPhase() {
            return this.phase;
        }

        public WorkflowActionPlugin getPlugin() {
            return this.plugin;
        }

        public boolean isScript() {
            return this.action.isScript();
        }

        /**
         * Two calls are the same invocation when subject, transition and action match by identity.
         * The phase is ignored, so the same action in another phase of the same transition still
         * counts as recursion.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof WorkflowActionCall) {
                WorkflowActionCall other = (WorkflowActionCall) obj;
                // Null-tolerant comparisons, since an edit without a transition has a null
                // transition.
                return IdentifiableDto.equals(this.getSubject(), other.getSubject()) &&
                    IdentifiableDto.equals(this.getTransition(), other.getTransition()) &&
                    IdentifiableDto.equals(this.getAction(), other.getAction());
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(256);

            buf.append(this.subject).append(", ");

            WorkflowTransitionDto transition = getTransition();
            if (transition != null) {
                buf.append((this.phase != null) ? this.phase.name() : "Transition").append(": ").append(transition);
            }
            else {
                if (this.phase != null) {
                    buf.append(this.phase.name()).append(": ");
                }
                buf.append("Edit");
            }
            buf.append(", Action: ").append(this.action);

            return buf.toString();
        }

        public WorkflowActionCall phase(WorkflowPhase stage) {
            this.phase = stage;
            return this;
        }

        /**
         * The push succeeds only if the call is not already on this thread's stack.
         */
        public boolean push(List<WorkflowActionCall> stack) {
            // contains() uses equals(), so an equal subject, transition and action already on the
            // stack counts as recursion even if it is a different object. The call is refused and
            // its phase cleared.
            if (stack.contains(this)) {
                log.warn("Blocked recursive invocation of: " + this + "\n\tvia call stack:\n" + "\t\t" + bottomUp(stack));
                this.phase = null;
                return false;
            }
            // ArrayList.add always returns true, so true means the call was pushed.
            return stack.add(this);
        }

        /** 
         * Executes workflow action plugin.
         * @param event to pass to plugin
         * @return <code>Before</code> phase plugin's veto message
         * @throws Exception if the plugin fails, or vetoes outside the <code>Before</code> phase
         */
        public String execute(WorkflowEvent<?> event) throws Exception {
            TrackerItemDto item = event.getSecondarySource();
            NamedDto status = item.getStatus();
            String result = null;

            if (log.isDebugEnabled()) {
                log.debug("execute(" + this + ")");
            }

            // state exit actions in the Before phase see the item in its previous status:
            if (this.phase == WorkflowPhase.Before && getTrigger() == WorkflowTransitionDto.Event.StateExit) {
                // The live item is modified in place. The finally block must put back the status
                // read above, or the caller would keep the previous status.
                item.setStatus(this.update.getBefore() != null ? this.update.getBefore().getStatus() : null);
            }

            try {
                this.plugin.invoke(this.phase, event, this.action, TrackerItemManager.this);
            }
            catch (VetoException ex) {
                // Outside the Before phase it is too late to veto the change, so the veto
                // propagates as a failure.
                if (this.phase == WorkflowPhase.Before) {
                    result = ex.getMessage();
                }
                else {
                    throw ex;
                }
            }
            catch (UndeclaredThrowableException ex) {
                // a wrapped VetoException is handled like a direct one:
                Throwable cause = AbstractEntityManagerImpl.getCause(ex);
                if (this.phase == WorkflowPhase.Before && cause instanceof VetoException) {
                    result = cause.getMessage();
                }
                else {
                    // Non-veto causes, and vetoes outside Before, are rethrown unwrapped.
                    TransactionSupport.reThrow(cause);
                }
            }
            finally {
                // restore the item's original status:
                item.setStatus(status);
            }

            return result;
        }

        public boolean pop(List<WorkflowActionCall> stack) {
            int last = stack.size() - 1, idx = -1;
            if (last >= 0) {
                // Walks down from the top comparing by identity, not equals(), so it finds this
                // exact call object. It stops at -1 when the call is absent.
                for (idx = last; idx >= 0 && stack.get(idx) != this; idx--);
                if (idx >= 0) {
                    // found in the middle of call stack:
                    if (idx < last) {
                        log.warn("Expected " + this + " at the top/end of the call stack:\n\t\t" + bottomUp(stack));
                        // Removing at a fixed index until the list is shorter drops this call and
                        // every call pushed above it. The stack is then left consistent for the
                        // callers further down.
                        while (idx < stack.size()) {
                            stack.remove(idx);
                        }
                    }
                    // top of the stack: OK
                    else {
                        stack.remove(idx);
                    }
                    this.phase = null;
                    return true;
                }
            }
            log.warn("Could not pop " + this + " from call stack:\n\t\t" + bottomUp(stack));
            // The phase is cleared on both success and failure, so a popped call never reports a
            // stale phase.
            this.phase = null;
            return false;
        }

        protected String bottomUp(List<WorkflowActionCall> stack) {
            // The stack is copied before reversal so the caller's list keeps its order. The top is
            // listed first, e.g. [a,b,c] is printed c, b, a.
            if (stack.size() > 1) {
                Collections.reverse(stack = new ArrayList<WorkflowActionCall>(stack));
            }
            return StringUtils.join(stack, "\n\t\t");
        }
    }

    /**
     * Each thread has its own stack of active calls, so recursion detection does not see actions
     * running in other threads.
     */
    protected static final ThreadLocal<List<WorkflowActionCall>> WorkflowActionCallStack =
        new ThreadLocal<List<WorkflowActionCall>>() {
        @Override
        protected List<WorkflowActionCall> initialValue() {
            return new ArrayList<WorkflowActionCall>();
        }
    };

    public static List<WorkflowActionCall> getWorkflowActionCallStack() {
        // The view is read-only, so callers can inspect the stack but only push and pop change it.
        return Collections.unmodifiableList(WorkflowActionCallStack.get());
    }
}
