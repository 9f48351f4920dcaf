package com.oblavel.codebeamer.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.chat.ChatOpsSupport;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestStepReferenceResolver;
import com.oblavel.codebeamer.manager.tracker.item.TrackerItemUpdateFailure;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.manager.util.TrackerItemConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemInitializer;
import com.oblavel.codebeamer.manager.util.TrackerItemPredicate;
import com.oblavel.codebeamer.manager.util.TrackerPredicate;
import com.oblavel.codebeamer.manager.workflow.ActionCall;
import com.oblavel.codebeamer.manager.workflow.ActionWarning;
import com.oblavel.codebeamer.manager.workflow.TransitionPredicatePlugin;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPlugin;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPluginManager;
import com.oblavel.codebeamer.manager.workflow.WorkflowEvent;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.FilterPredicates;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowActionDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemReviewDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyWorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByDate;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.utils.URLUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.WikiUtils;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.WebUtils;

/**
 * Implementation of the TrackerItemManager.
 *
 * Data access is wrapped by a persistence independent DAO object.
 *
 * A manager for subjects (issue, task, bug etc.)
 *
 * The manager for {@link TrackerItemDto} objects.
 *
 * Business logic manager for task related operations
 *
 * This service is used for performing operations on tracker items.
 *
 * Tracker item manager
 *
 * Manages issues/bugs (tracker items).
 */
@WorkflowAction(value = "selfUpdates", iconUrl="/images/Editor.gif", helpUrl="https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

    private static final Logger log = Logger.getLogger(TrackerItemManager.class);

    /**
     * Custom value updater predicate to decide whether we save a custom field value on
     * the {@link TrackerItemDto} based on simple {@link TrackerLayoutLabelDto}.
     *
     */
    public interface ItemFieldValueOpPredicate {
        /**
         * Check if operation for item and field should be executed.
         */
        public boolean apply(TrackerItemDto item, TrackerLayoutLabelDto field, FieldUpdateOp op, Object value);
    }

    public static final String RESET_TRACKER_ITEM_STATUS = "RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE";

    protected AssociationDaoImpl associationDao;

    /**
     * Creating an item of any of these types makes cached test coverage stale, so create clears
     * the TestRunManager cache afterwards.
     */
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

    /**
     * Predicate class that matches pseudo-fields if applyPseudo is set,
     * otherwise all other fields.
     * 
     */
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

    /**
     * Contains the defined options. Some of them use the negative notation.
     *
     * @see #getOptions(ActionData)
     */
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

    /**
     * Predicate to find in-progress item instances.
     */
    private static final Predicate IN_PROGRESS_ITEMS_PREDICATE = new Predicate<TrackerItemDto>() {
        @Override
        public boolean apply(TrackerItemDto input) {
            return input.isInProgress();
        }
    };

    /**
     * Predicate to find open, non grouping item instances.
     */
    private static final Predicate OPEN_ITEMS_PREDICATE = new Predicate<TrackerItemDto>() {
        @Override
        public boolean apply(TrackerItemDto input) {
            return !input.isGroupingItem() && !input.isInProgress() && !input.isResolvedOrClosed();
        }
    };

    /**
     * Options for aggregating values up the tree. DONT_DISTRIBUTE keeps the change from being
     * pushed back down to the children.
     */
    protected static final EnumSet<ActionOptions> AGGREGATE_OPTIONS =
        EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
                   ActionOptions.NO_REFERENCE_VALIDATION,
                   ActionOptions.IGNORE_INVALID_TRANSITION,
                   ActionOptions.DONT_LOCK,
                   ActionOptions.DONT_DISTRIBUTE,
                   ActionOptions.DONT_INDEX);

    /**
     * Options for distributing values down the tree. DONT_AGGREGATE keeps the change from being
     * summed back up to the parent.
     */
    protected static final EnumSet<ActionOptions> DISTRIBUTE_OPTIONS =
        EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
                   ActionOptions.NO_REFERENCE_VALIDATION,
                   ActionOptions.IGNORE_INVALID_TRANSITION,
                   ActionOptions.DONT_LOCK,
                   ActionOptions.DONT_AGGREGATE,
                   ActionOptions.DONT_INDEX);

    protected static final EnumSet<ActionOptions> ESCALATION_OPTIONS =
        EnumSet.of(ActionOptions.NO_PERMISSION_CHECK,
                   ActionOptions.NO_REFERENCE_VALIDATION);

    /**
     * A negative id that marks the last escalation date.
     */
    protected static final Integer LAST_ESCALATION_DATE_ID = -1;
    
    /** lock for the tree of nodes */
    private static final Map<Integer,ReentrantLock> treeLock = new HashMap<Integer,ReentrantLock>();
    
    private static final TrackerItemManager instance = new TrackerItemManager();

    private static final String SORT_BY_FIELD_ID = "id";

    private static final String SORT_BY_FIELD_NAME = "name";

    private static final String SORT_BY_FIELD_TRACKER = "tracker";

    private static final String SORT_BY_FIELD_PROJECT = "project";

    private static final String NON_IMAGE_LINK_URL_FORMAT = "?task_id=%d&artifact_id=%d]";

    protected UserManager userManager;

    protected ProjectManager projectManager;

    protected UserDao userDao;

    protected ArtifactDaoImpl artifactDao;

    protected ArtifactManager artifactManager;

    protected TrackerManager trackerManager;

    protected TrackerViewManager trackerViewManager;

    protected WorkflowActionPluginManager workflowActionPluginManager;

    protected TrackerLayoutDao trackerLayoutDao;

    protected TrackerItemDaoImpl trackerItemDao;

    protected TrackerViewDao trackerViewDao;

    protected TrackerFieldDao trackerFieldDao;

    protected TrackerDao trackerDao;

    protected RoleDao roleDao;

    protected ProjectDao projectDao;

    protected WorkflowActionDao workflowActionDao;

    protected WorkflowTransitionDao workflowTransitionDao;

    protected TrackerItemReviewDao trackerItemReviewDao;

    protected TrackerItemHistoryDao trackerItemHistoryDao;

    protected TrackerItemEscalationDao trackerItemEscalationDao;

    protected TrackerItemStatisticsDao trackerItemStatisticsDao;

    protected TrackerItemInitializer trackerItemInitializer;

    protected TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;

    protected EntityReferenceDao entityReferenceDao;

    protected EntityLabelManager entityLabelManager;

    protected EntityLabelDao entityLabelDao;

    protected DataAccessSupport dataAccessSupport;

    protected RuleEngine ruleEngine;

    protected ScheduledJobManager scheduledJobManager;

    protected EscalationLoader escalationLoader;

    protected ScheduledFuture<?> escalationJob;

    @Autowired
    private TestRunManager testRunManager;

    @Autowired
    private EntityReferenceManager entityReferenceManager;	

    @Autowired
    private ReferenceSettingManager referenceSettingManager;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private AuditTrailSupport auditTrailSupport;

    @Autowired
    private SystemUserResolverManager systemUserResolverManager;

    @Autowired
    private TrackerItemStatusBasedReferenceDao trackerItemStatusBasedReferenceDao;

    private Cache itemSoftLocks;

    private int periodInSeconds = DEFAULT_PERIOD_IN_SECENDS;


    /**
     * Enable or Disable the lazy aggregation/distribution mode.
     */
    private static final boolean LAZY_AGGREGATION = true;

    private static final int DEFAULT_PERIOD_IN_SECENDS = 60;

    public static List<WorkflowActionCall> getWorkflowActionCallStack() {
        // The view is read-only, so callers can inspect the stack but only push and pop change it.
        return Collections.unmodifiableList(WorkflowActionCallStack.get());
    }

    /**
     * Action call context for a specific item and action.
     *
     */
    public static class EventActionCall implements Callable<String> {
        private WorkflowEvent<?> event;
        private WorkflowActionCall action;
        private List<WorkflowActionCall> trail;

        public EventActionCall(WorkflowEvent<?> event, WorkflowActionCall action, List<WorkflowActionCall> stack) {
            this.event = event;
            this.action = action;
            // An empty or null stack is stored as null, so call() then uses the running thread's
            // own stack unchanged.
            if (null!=stack && stack.size() >0) {
                this.trail=new ArrayList<WorkflowActionCall>(stack);
            } else {
                this.trail=null;
            }
        }

        @Override
        public String call() throws Exception {
            String result=null;
            // The thread's current call stack is saved here so it can be put back in finally, even
            // when a different trail is swapped in for the run.
            List<WorkflowActionCall> stack=WorkflowActionCallStack.get();
            // When push refuses the call, the action does not run and the result stays null.
            if (action.push(stack)) {
                try {
                    // A captured trail lets an action running on another thread see the call chain
                    // that was current when the call was scheduled.
                    if (null!=trail) {
                        WorkflowActionCallStack.set(trail);
                    }
                    result=action.execute(event);
                } finally {
                    if (null!=trail) {
                        WorkflowActionCallStack.set(stack);					
                    }
                    action.pop(stack);
                }
            }
            return result;
        }
    }	

    protected TrackerItemManager() {
    }

    @Override
	public Integer getEntityTypeId() {
    	return EntityCache.TRACKER_ITEM_TYPE;
    }

    public static TrackerItemManager getInstance() {
        return instance;
    }


    public void setScheduledJobManager(ScheduledJobManager scheduledJobManager) {
        // The manager registers itself as an extension before the field is assigned. A null
        // manager is stored without registering anything.
        if (null!=scheduledJobManager) {
            scheduledJobManager.addExtension(this);
        }
        this.scheduledJobManager = scheduledJobManager;
    }
    
    @Override
    @Deprecated
    public void startup() {
        setupEscalationProcessing();
    }
    
    @Override
    @Deprecated
    public void shutdown() {
        escalationLoader=null;
        escalationJob=null;
    }

    protected void setupEscalationProcessing() {
        try {
            if (isEscalationEnabled()) {
                // start scheduled escalation service...
                if (null== escalationJob && null!=scheduledJobManager && !scheduledJobManager.isShutdown()) {
                    escalationJob=scheduledJobManager.scheduleAtFixedRate(
                            escalationLoader=new EscalationLoader(), 30, periodInSeconds, TimeUnit.SECONDS);
                }
            } else {
                // cancel the escalation job and drop the escalation loader
                if (null!=escalationJob) {
                    try {
                        // cancel(false) lets a run that is already in progress finish. The finally
                        // block clears the references even if cancel throws.
                        escalationJob.cancel(false);
                    } finally {
                        escalationJob=null;
                        escalationLoader=null;		    		
                    }
                }
            }
        } catch (Throwable ex) {
            log.error("setupEscalationProcessing() failed", ex);
        }					
    }	
	
    public boolean isEscalationEnabled() {
        // Escalation is enabled only when some product license has the "escalation" feature. With
        // no license code it is disabled.
        if (null!=licenseCode) {
            for (ProductLicense product : licenseCode.getProductLicenses()) {
                if (product.isEnabled("escalation")) {
                	return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the escalation loader once, if escalation processing is set up.
     */
    public void loadEscalations() {
    	if (null!=escalationLoader) {
    		escalationLoader.run();
    	}
    }

    public UserDto getEscalationUser() {
    	return systemUserResolverManager.getSystemUser();
    }
    
    /**
     * Loads the root of the tree given by the provided {@code item}.
     *
     * @param item
     * @return
     */
    public TrackerItemDto getRootItem(TrackerItemDto item) {
        TrackerItemDto root = null;
        TrackerItemDto next = item;
        while (next != null) {
            root = next;
            next = (next.getParent() != null ? trackerItemDao.findById(next.getParent().getId()) : null);
        }
        return root;
    }

    /**
     * Locks the root item for the provided {@code item}.
     *
     * @param item
     * @throws TimeoutException
     */
    protected Integer lockBranch(TrackerItemDto item) throws TimeoutException {
        TrackerItemDto root = getRootItem(item);
        // Only roots with a positive id take part in locking. A new or unsaved root yields null,
        // and unlockBranch ignores that value.
        if (root!=null && root.getId()!=null && root.getId()>0) {
            ReentrantLock lock = null;
            boolean locked = false;
            // Lookup and creation share the monitor, so two threads can never create separate
            // locks for one root. A lock created here is taken at once, so its creator never
            // waits.
            synchronized (treeLock) {
                lock = treeLock.get(root.getId());
                if (lock==null) {
                    treeLock.put(root.getId(),lock=new ReentrantLock());
                    lock.lock();
                    locked=true;
                }
            }
            if (!locked) {
                boolean interrupted;
                // Each retry sets the flag afresh, so only an interrupt during the wait repeats
                // the loop, and only while the 30 s deadline set above has not passed.
                long deadline=System.currentTimeMillis()+30*1000;
                do {
                    interrupted=false;
                    try {
                        locked=lock.tryLock(0,TimeUnit.MILLISECONDS);
                        if (!locked) {
                            // force reload to resolve concurrency issues...
                            SessionCache cache=SessionCache.getInstance();
                            if (null!=cache) {
                                cache.removeAll(EntityCache.TRACKER_ITEM_TYPE);
                            }
                            // Waits only for the time left until the deadline. For example, 12 s
                            // into the loop the timed tryLock waits at most 18 s.
                            locked=lock.tryLock(deadline-System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                        }
                    } catch (InterruptedException ex) {
                        interrupted=true;
                    }
                } while (interrupted && System.currentTimeMillis()<deadline);
                if (!locked) {
                    throw new TimeoutException(
                            new StringBuilder().append("Could not acquire branch lock for [")
                                .append(root).append("] within ").append(30).append("s. \n")
                                .append("Aborting to resolve possible dead-lock situation.\n ")
                                .append("This is very likely a temporary situation, so retrying will probably work.")
                                .toString());
                }
                // The previous holder may have dropped this lock from the pool before it was taken
                // here. A lock no longer in the pool is released and the lookup is repeated.
                boolean stale;
                synchronized (treeLock) {
                    stale = (treeLock.get(root.getId()) != lock);
                }
                if (stale) {
                    lock.unlock();
                    return lockBranch(item);
                }
            }
            // The returned root id must be handed to unlockBranch, usually from a finally block,
            // or the branch stays locked for other threads.
            return root.getId();
        }
        return null;
    }

    /**
     * Unlocks the tree branch locked before by {@link #lockBranch(TrackerItemDto)} method
     * identified by the tree node identified by the {@code branchId}.
     *
     * @param branchId
     */
    protected void unlockBranch(Integer branchId) {
        // A null or non-positive id stands for "nothing was locked" and is skipped without a
        // warning.
        if (null!=branchId && (branchId>0)) {
            synchronized (treeLock) {
                ReentrantLock lock = treeLock.get(branchId);
                if (lock!=null) {
                    try {
                        lock.unlock();
                        // The map entry is removed only when no holder and no waiter is left.
                        // Removing it while another thread is queued would let a later caller
                        // create a second lock for the same root.
                        if (!lock.isLocked() && !lock.hasQueuedThreads()) {
                            // removes the lock from the map, if not needed anymore to
                            // prevent the 'treeLock' HashMap from unlimited growth
                            treeLock.remove(branchId);
                        }
                    } catch (Throwable ex) {
                        // the release failed, so the lock is dropped from the map
                        log.error("Exception during unlockBranch("+branchId+")", ex);
                        treeLock.remove(branchId);
                    }
                } else {
                    log.warn("unlockBranch("+branchId+"): Lock not found");
                }
            }
        }
    }
    
    public WorkflowTransitionDto initialize(HttpServletRequest request, UserDto user, TrackerItemDto item, List<TrackerLayoutLabelDto> fields,
            WorkflowTransitionDto transition, TrackerItemDto sourceTrackerItem) {
        if (item!=null && fields!=null && !fields.isEmpty()) {
            final TrackerItemFieldHandler resolver	= TrackerItemFieldHandler.getInstance(user);
            final TrackerItemInitializer initializer = trackerItemInitializer;
            final List<TrackerLayoutLabelDto> references=(sourceTrackerItem!=null && sourceTrackerItem.getId()!=null ? new ArrayList<TrackerLayoutLabelDto>(4) : Collections.<TrackerLayoutLabelDto>emptyList());

            TrackerLayoutDto layout=null;
            List<TrackerLayoutLabelDto> fldsToInit=null;

            // Only a new item that has a parent inherits values. Each distribution rule runs for
            // just this single child.
            if (null==item.getId() && null!=item.getParent()) {
                // handle automatic inheritance of distributed values...
                TrackerItemDto parent=trackerItemDao.findById(user, item.getParent().getId());
                if (null!=parent) {
                    TrackerLayoutDto parentLayout = resolver.getBasicLayout(parent.getTracker().getId());
                    List<TrackerItemDto> children = Collections.singletonList(item);
                    List<TrackerLayoutLabelDto> _fields=parentLayout.getFields();
                    for (TrackerLayoutLabelDto field : _fields) {
                        // Fields with a formula and the status field are skipped. The status is
                        // set by the transition handling below.
                        if (null!=field.getDistributionRuleId() &&
                            null==field.getFormula() &&
                            !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
                            DistributionRule	rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
                            if (null!=rule) {
                                try {
                                    rule.distribute(parent, field, children);
                                } catch (ChangeVetoedException ex) {
                                    // a vetoed distribution is ignored
                                }
                            }
                        }
                    }
                }

                
            }
            
            // A transition that was passed in but fails the check becomes null, and the caller
            // sees that null in the return value.
            if (transition!=null) {
                try {
                    checkTransition(request, user, item, transition, resolver);
                } catch (Exception ex) {
                    // a transition that fails the check is dropped
                    transition=null;
                }
            } else
            if (item.getStatus()==null || item.getStatus().getId()==null) {
                final List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);
                if (initialTransitions!=null && initialTransitions.size()==1) {
                    transition=initialTransitions.get(0);
                }
            }
            if (transition!=null) {
                // This predicate accepts every field update made by the transition.
                layout = executeTransition(user,transition,item,item,resolver,new ItemFieldValueOpPredicate() {
                    @Override
                    public boolean apply(TrackerItemDto item_, TrackerLayoutLabelDto field, FieldUpdateOp op, Object value) {
                        return true;
                    }
                });
            }

            if (initializer!=null) {
                fldsToInit=new ArrayList<TrackerLayoutLabelDto>(fields.size());
                if (layout==null) {
                    layout=resolver.getItemLayout(item);
                }
            }

            // Only fields that are still empty are filled. A default value comes first, then a
            // reference to the source item, then the initializer.
            for (TrackerLayoutLabelDto field : fields) {
                if (TrackerItemFieldHandler.doCheck(field,true)) {
                    if (DtoComparator.CaseSensitive.compare(field.getValue(item), null)==0) {
                        if (StringUtils.isNotBlank(field.getDefaultValue())) {
                            setDefaultValue(item,field,false,resolver);
                        } else
                        if (sourceTrackerItem!=null && sourceTrackerItem.getId()!=null &&
                            EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType())) {
                            Predicate<TrackerItemDto> predicate=getPredicate(field.getReferenceFilters());
                            // A source item that fails the reference field's filters is not
                            // linked, and the field goes to the initializer instead.
                            if (predicate.apply(sourceTrackerItem)) {				
                                references.add(field);
                                try {
                                    // in case the predefined reference is filled at this point of time we should mark the reference data as up-to-date
                                    TrackerLayoutDto trackerLayout = resolver.getBasicLayout(item.getTracker().getId());
                                    TrackerLayoutLabelDto trackerField = resolver.getTrackerField(trackerLayout, field.getId());
                                    
                                    TrackerItemReferenceWrapperDto sourceWrapper = new TrackerItemReferenceWrapperDto(sourceTrackerItem);

                                    TrackerItemReferenceDataDto referenceData = new TrackerItemReferenceDataDto();
                                    referenceData.setPropagatingSuspects(trackerField.getPropagateSuspected() != null ? trackerField.getPropagateSuspected() : false);
                                    referenceData.setReverse(trackerField.getReversedSuspect() != null ? trackerField.getReversedSuspect() : false);
                                    TrackerLayoutLabelDto.DefaultReferenceVersionType defaultVersionType = trackerField.getDefaultReferenceVersionType();
                                    if (TrackerLayoutLabelDto.DefaultReferenceVersionType.HEAD.equals(defaultVersionType)) {
                                        // Only the HEAD default version type pins the reference to
                                        // the source item's last version number.
                                        referenceData.setRevision(referenceSettingManager.getLastVersionNumber(user, sourceTrackerItem));
                                    }
                                    sourceWrapper.setReferenceDataDto(referenceData);

                                    // A single-value (foreign key) field gets the wrapper itself;
                                    // any other field gets a one-element list.
                                    field.setValue(item, field.isForeignKey() ? sourceWrapper : Collections.<TrackerItemReferenceWrapperDto> singletonList(sourceWrapper));
                                } catch (ParseException e) {
                                    // ignored, the field stays unset
                                }
                            } else
                            if (initializer != null && resolver.hasAccess(item, layout, field = layout.getField(field.getId()), 3)) {
                                fldsToInit.add(field);
                            }
                        } else
                        if (initializer != null && resolver.hasAccess(item, layout, field = layout.getField(field.getId()), 3)) {
                            fldsToInit.add(field);
                        }
                    }
                }
            }
            if (initializer!=null) {
                initializer.initialize(user,item, fldsToInit, references, sourceTrackerItem);
            }
        }
        return transition;
    }

   public TrackerItemDto setNewItemTemplate(HttpServletRequest request, UserDto user, TrackerConfigurationDto config) {
       TrackerItemDto result=null;
       if (config!=null) {
           TrackerDto tracker = config.getTracker();
           List<TrackerLayoutLabelDto> fields = config.getFields();
           if (tracker!=null && fields!=null && fields.size()>0) {
               result=new TrackerItemDto();
               result.setTracker(tracker);
               result.setSubmitter(user);
               if (tracker.getId()!=null) {
                   // A tracker that is already saved goes through full initialization. A tracker
                   // with no id is filled only from the config's status and default values.
                   initialize(request,user,result, fields,null,null);
               } else {
                   TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                   Integer statusId=null;
                   if (tracker.isUsingWorkflow() && config.getTransitions()!=null) {
                       for (WorkflowTransitionDto transition : config.getTransitions()) {
                           // The first transition with no source status gives the initial status,
                           // and its target status id picks which default values are used.
                           if (transition!=null && transition.getFromStatusId()==null) {
                               statusId=transition.getToStatusId();
                               if (statusId!=null) {
                           			result.setStatus(transition.getToStatus());
                                    break;
                               }
                           }
                       }				   
                   }
                   for (TrackerLayoutLabelDto field : fields) {
                       if (TrackerItemFieldHandler.doCheck(field,true)) {
                           if (DtoComparator.CaseSensitive.compare(field.getValue(result), null)==0) {
                               String dfltValue = config.getFieldDefaultValue(field,statusId);
                               if (StringUtils.isNotBlank(dfltValue)) {
                                   try {
                                       field.setValue(result, resolver.decodeFieldValue(field,dfltValue,Boolean.TRUE.equals(field.getMultipleSelection())));
                                   } catch (Throwable ex) {
                                       // default values that cannot be decoded are ignored
                                   }
                               }
                           }
                       }
                   }
               }
               config.setNewItemTemplate(result);
           }
       }
       return result;
   }

    /**
     * Returns a new TrackerItemEditingContext to access the field editability of a new Item.
     *
     * @param request
     * @param user
     * @param item the item
     * @param includingFieldAccess whether in the context must be the field access
     * @return {@link TrackerItemEditingContext}
     */
    public TrackerItemEditingContext initializeNewItem(final HttpServletRequest request, UserDto user, final TrackerItemDto item, boolean includingFieldAccess) {
        TrackerItemEditingContext result = null;

        if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
            final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            WorkflowTransitionDto transition = null;
            TrackerLayoutDto layout = null;

            List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);
            // The transition layout is used only when exactly one initial transition exists. With
            // zero or several transitions, the generic item layout is used and no transition is
            // preselected.
            if (initialTransitions != null && initialTransitions.size() == 1) {
                transition = initialTransitions.get(0);
                layout = resolver.getTransitionLayout(item.getTracker().getId(), transition);
            } else {
                layout = resolver.getItemLayout(item);
            }

            initialize(request, user, item, layout.getFields(), transition, null);
            // Fields are filtered after initialize, so default values are applied over the full
            // layout first.
            layout = resolver.filterFields(layout, item, 1);

            result = new TrackerItemEditingContext(item, transition, layout, includingFieldAccess ? resolver.getFieldAccessPermissions(user, item, layout) : null);
        }

        return result;
    }

    /**
     * Updates escalation schedules on all items in the tracker.
     * In doing so removes any earlier schedules.
     *
     * @param user
     * @param tracker {@link TrackerDto}
     * @param which optional names of escalation views to narrow the updates to a particular set of escalation views
     */
    protected void rebuildEscalationScheduleForAllTrackerItems(final UserDto user, final TrackerDto tracker, final Collection<String> which) {
        // An empty, non-null "which" means there is nothing to update, so no work is done. A null
        // "which" means all escalation views.
        if (tracker != null && tracker.getId() != null && (which == null || which.size() > 0)) {
            doInTransaction(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    trackerItemEscalationDao.deletePendingEscalationsByTracker(tracker.getId(), which);

                    Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
                    if (escalationRules != null && escalationRules.size() > 0) {
                        List<TrackerViewDto> groups = trackerViewDao.findByNames(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE,
                                which != null ? which : escalationRules.keySet());
                        if (groups != null && groups.size() > 0) {
                            TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
                            WorkTimeCalendar workCalendar = trackerManager.getWorkTimeCalender(null, tracker.getId());
                            List<Integer> trackerIds = Collections.singletonList(tracker.getId());
                            List<TrackerItemEscalationScheduleDto> scheduled = new ArrayList<>(128);

                            for (TrackerViewDto group : groups) {
                                List<TrackerItemEscalationRuleDto> levels = escalationRules.get(group.getName());
                                if (levels != null && levels.size() > 0) {
                                    Collection<List<TrackerItemEscalationRuleDto>> rules = Collections.singleton(levels);

                                    Criteria criteria = trackerViewManager.getTrackerViewCriteria(null, group, layout, null);

                                    PaginatedDtoList<TrackerItemDto> page = null;
                                    final int pageSize = 512;
                                    int pageNo = 0;

                                    do {
                                        // pageNo is post-incremented here, so by the time the loop
                                        // condition is checked it already counts the pages that
                                        // have been fetched.
                                        if ((page = trackerItemDao.findByCriteria(null, trackerIds, criteria, null, pageNo++, pageSize)) != null
                                                && page.getList() != null && page.getList().size() > 0) {
                                            // startCount marks where this page's schedules begin,
                                            // so the fired-schedule filter below touches only the
                                            // schedules for this page. Schedules from earlier
                                            // pages and groups are left alone.
                                            int startCount = scheduled.size();
                                            if (escalationLoader != null) {
                                                // Loaded escalations for this page are cancelled
                                                // before rescheduling, so stale in-memory timers
                                                // cannot fire alongside the new schedule.
                                                escalationLoader.cancelAll(PersistenceUtils.grabIds(page.getList()));
                                            }
                                            for (TrackerItemDto item : page.getList()) {
                                                scheduled.addAll(schedule(item, layout, group, levels, getAnchors(item, layout, rules, true), workCalendar));
                                            }

                                            if (scheduled.size() > startCount) {
                                                List<TrackerItemEscalationScheduleDto> fired = trackerItemEscalationDao.getEscalationSchedule(tracker, escalationRules, page.getList());
                                                if (fired != null && fired.size() > 0) {
                                                    TrackerItemEscalationFilter filter = new TrackerItemEscalationFilter(fired);
                                                    CollectionUtils.filter(scheduled.subList(startCount, scheduled.size()), filter);
                                                    trackerItemEscalationDao.update(filter.getUpdates());
                                                }
                                            }
                                        }
                                    } while (page != null && page.getFullListSize() > pageNo * pageSize);
                                }
                            }
                            // New schedules are created in one batch after all groups are
                            // processed. This happens inside the same transaction as the earlier
                            // delete, so either all of it is committed or none of it is.
                            trackerItemEscalationDao.create(scheduled);
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Updates an escalation schedule for each items.
     *
     * @param user
     * @param tracker {@link TrackerDto}
     * @param items {@link TrackerItemDto} collection
     * @param update set true to remove any earlier schedules
     * @return the schedules created
     */
    protected List<TrackerItemEscalationScheduleDto> schedule(UserDto user, TrackerDto tracker, Collection<TrackerItemDto> items, boolean update) {
        List<TrackerItemEscalationScheduleDto> result = null;

        if (tracker != null && tracker.getId() != null && items != null && items.size() > 0) {
            if (update) {
                trackerItemEscalationDao.deletePendingEscalations(items);
            }

            Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
            if (escalationRules != null && escalationRules.size() > 0) {
                List<TrackerViewDto> groups = trackerViewDao.findByNames(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, escalationRules.keySet());
                if (groups != null && groups.size() > 0) {
                    TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
                    WorkTimeCalendar workCalendar = trackerManager.getWorkTimeCalender(null, tracker.getId());
                    Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> anchors = null;

                    for (TrackerItemDto item : items) {
                        if (item != null && item.getId() != null) {
                            // Anchors are computed per item and lazily, only once some group
                            // matches the item. They are then shared across all of that item's
                            // groups.
                            anchors = null;

                            for (TrackerViewDto group : groups) {
                                List<TrackerItemEscalationRuleDto> levels = escalationRules.get(group.getName());
                                if (levels != null && levels.size() > 0 && group.evaluate(item)) {
                                    if (anchors == null) {
                                        // All rules are passed, not just the current group's, so
                                        // the anchor map covers every anchor any group may look
                                        // up.
                                        anchors = getAnchors(item, layout, escalationRules.values(), update);
                                    }
                                    List<TrackerItemEscalationScheduleDto> scheduled = schedule(item, layout, group, levels, anchors, workCalendar);
                                    if (result == null) {
                                        result = scheduled;
                                    } else {
                                        result.addAll(scheduled);
                                    }
                                }
                            }
                        }
                    }
                }

                if (result != null) {
                    if (update) {
                        List<TrackerItemEscalationScheduleDto> fired = trackerItemEscalationDao.getEscalationSchedule(tracker, escalationRules, items);
                        if (fired != null && fired.size() > 0) {
                            TrackerItemEscalationFilter filter = new TrackerItemEscalationFilter(fired);
                            // Already-fired schedules filter out their matching new entries. The
                            // filter collects the updates for those fired rows, which are then
                            // written back.
                            CollectionUtils.filter(result, filter);
                            trackerItemEscalationDao.update(filter.getUpdates());
                        }
                    }
                    trackerItemEscalationDao.create(result);
                }
            }
        }

        return result;
    }

    /**
     * Calculates the absolute date of an escalation level from the date it is anchored after.
     *
     * @param item {@link TrackerItemDto}
     * @param tracker, optionally a guideline layout
     * @param rule {@link TrackerItemEscalationRuleDto}
     * @param calendar, temporarily filled out in operations
     * @param date to add the offset to
     * @param worktime, optionally to use work timetable as basis for calculations
     * @return absolute date of the escalation level after calculation of the offset
     */
    protected Date shift(TrackerItemDto item, TrackerLayoutDto tracker, TrackerItemEscalationRuleDto rule, Calendar calendar, Date date, WorkTimeCalendar worktime) {
        Number offset = null;

        if (date != null && (offset = rule.getOffset(tracker, item)) != null) {
            boolean forward = !TrackerItemEscalationRuleDto.Anchor.BEFORE.equals(rule.getAnchor());

            // The shared calendar is overwritten on every call, so callers must not rely on its
            // prior state.
            calendar.setTime(date);

            if (TrackerItemEscalationRuleDto.DAYS.equals(rule.getUnit())) {
                // The day offset is rounded to a whole number and its sign is dropped. The
                // direction comes only from the anchor, and BEFORE counts backwards.
                int days = Math.abs(Math.round(offset.floatValue()));
                if (worktime != null) { // using worktime
                    // A zero offset with a work calendar still moves the date into working hours
                    // rather than leaving it unchanged.
                    if (days == 0) {
                        worktime.scrollToHours(calendar, forward);
                    } else {
                        worktime.scrollWorkdays(calendar, forward ? days : -days);
                    }
                } else {
                    if (days != 0) {
                        calendar.add(Calendar.DAY_OF_MONTH, forward ? days : -days);
                    }
                }
            } else {
                long secs = TrackerItemEscalationRuleDto.getOffset(offset, rule.getUnit(), TimeUnit.SECONDS);
                if (worktime != null) { // using worktime
                    if (secs == 0) {
                        worktime.scrollToHours(calendar, forward);
                    } else {
                        worktime.scroll(calendar, forward ? secs : -secs, TimeUnit.SECONDS);
                    }
                } else {
                    if (secs != 0) {
                        // The seconds value is cast to int. Offsets beyond about 68 years would
                        // overflow here, but not on the worktime path.
                        calendar.add(Calendar.SECOND, (int) (forward ? secs : -secs));
                    }
                }
            }

            date = calendar.getTime();
        }

        return date;
    }

    /**
     * Calculates the absolute date of each escalation level from the specified date.
     *
     * @param item {@link TrackerItemDto}
     * @param tracker to calculate with, optionally a guideline layout
     * @param predicate limiting the escalating view on the item
     * @param rules {@link TrackerItemEscalationRuleDto}s level by level
     * @param anchorDates lists of dates on which absolute date calculation is based
     * @return {@link TrackerItemEscalationScheduleDto} list where the dueAt is the absolute date of the escalation level after calculation of the offset
     */
    protected List<TrackerItemEscalationScheduleDto> schedule(TrackerItemDto item, TrackerLayoutDto tracker, TrackerViewDto predicate,
            List<TrackerItemEscalationRuleDto> rules, Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> anchorDates, WorkTimeCalendar worktime) {
        List<TrackerItemEscalationScheduleDto> scheduled = new ArrayList<>(rules.size());
        TrackerItemEscalationRuleDto afterLast = null;

        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();

        // Levels are walked in list order, and the first AFTER_LAST_ESCALATION rule ends the walk.
        // Any rules listed after it are never scheduled, so rule order in the list matters.
        for (TrackerItemEscalationRuleDto rule : rules) {
            if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
                afterLast = rule;
                break;
            }

            // A rule without an anchor is treated as AFTER. The anchor map must contain an entry
            // for every anchor used, or this throws NullPointerException. A missing field date
            // simply skips that level.
            Date anchorDate = anchorDates.get(rule.getAnchor() != null ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER).get(rule.getFieldId());
            if (anchorDate != null) {
                Date dueAt = shift(item, tracker, rule, calendar, anchorDate, worktime);
                scheduled.add(new TrackerItemEscalationScheduleDto(item, predicate, rule, dueAt));
            }
        }

        if (scheduled.size() > 1) {
            Collections.sort(scheduled, new TrackerItemEscalationScheduleDto.DueDateComparator());
            // Sorting by due date puts the earliest levels first. While the first two levels are
            // both already past, the first is dropped, because the second one supersedes it. The
            // loop stops once only one level is left or the second level is still in the future,
            // so at most one overdue level survives. Example: with due times at now-3h, now-1h and
            // now+2h, only the first is removed, which leaves the overdue level at now-1h and the
            // upcoming one at now+2h.
            while (scheduled.size() > 1 && scheduled.get(0).getDueAt().before(now) && scheduled.get(1).getDueAt().before(now)) { // keeping at least one
                scheduled.remove(0);
            }
        }

        if (afterLast != null) {
            // The AFTER_LAST_ESCALATION anchor date is stored under the LAST_ESCALATION_DATE_ID
            // key of -1, not under a field id.
            Date anchorDate = anchorDates.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION).get(LAST_ESCALATION_DATE_ID);

            if (scheduled.size() > 0) {
                Date lastScheduledDate = scheduled.get(scheduled.size() - 1).getDueAt();
                // The later of the stored last-escalation date and the last scheduled due date is
                // used, so the final level always follows every other level.
                if (anchorDate == null || lastScheduledDate.after(anchorDate)) {
                    anchorDate = lastScheduledDate;
                }
            }

            if (anchorDate != null) {
                Date dueAt = shift(item, tracker, afterLast, calendar, anchorDate, worktime);
                // If even the final level is already overdue, all earlier levels are dropped and
                // only the final one is kept.
                if (dueAt.before(now)) {
                    scheduled.clear();
                }
                scheduled.add(new TrackerItemEscalationScheduleDto(item, predicate, afterLast, dueAt));
            }
        }

        return scheduled;
    }

    /**
     * Checks if the user can actually create an item in the given tracker.
     *
     * @param request
     * @param user
     * @param tracker to check
     * @return
     *  <code>true</code> if the user can create an item in the tracker
     *  <code>false</code> otherwise
     */
    public boolean canCreateNewItem(HttpServletRequest request, UserDto user, TrackerDto tracker) {
        boolean allowed = false;

        // The license check runs before anything else, and its failure returns false before any
        // request attribute is touched.
        boolean hasLicense = hasLicense(user, tracker, 1);
        if (!hasLicense) {
            return false;
        }

        if (user != null && user.getId() != null && tracker != null && tracker.getId() != null) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            if (resolver.getEntityCache().hasPermission(tracker, TrackerPermission.issue_add)) {
                TrackerLayoutDto layout = null;

                // Compile an empty item for the initial transition to work on
                TrackerItemDto item = new TrackerItemDto();
                item.setTracker(tracker);
                item.setSubmitter(user);

                if (tracker.isUsingWorkflow()) {
                    List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);

                    if (initialTransitions != null && initialTransitions.size() > 0) {
                        allowed = true;

                        // Getting layout for transition of the first status found
                        layout = resolver.getTransitionLayout(tracker.getId(), initialTransitions.get(0));

                        if (request != null) {
                            boolean hidden = false;

                            for (WorkflowTransitionDto transition: initialTransitions) {
                                // A single hidden initial transition is enough to hide the
                                // new-item action.
                                if (transition != null && Boolean.TRUE.equals(transition.getHidden())) {
                                    hidden = true;
                                    break;
                                }
                            }

                            if (hidden) {
                                request.setAttribute("hideNewItem", Boolean.TRUE);
                            } else {
                                request.removeAttribute("hideNewItem");
                            }
                        }
                    }
                } else {
                    allowed = true;
                    layout = resolver.getItemLayout(item);
                }

                if (allowed) {
                    // Checking all mandatory fields to have permission on them, or a default value
                    List<TrackerLayoutLabelDto> fieldsWithoutPermission = new ArrayList<TrackerLayoutLabelDto>();
                    // A required field blocks creation only when the user cannot edit it, and it
                    // has no default value, no formula, is not hidden and has no ACL override.
                    for (TrackerLayoutLabelDto field : layout.getFields()) {
                        if (tracker.isUsingWorkflow() && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
                            // When the tracker uses a workflow, we assume the Status field is always editable in New issue form
                            continue;
                        }

                        // don't add Fields (Properties) defined as non-visible for all user
                        if (!TrackerItemPropertyComparator.doCompare(field)) {
                            continue;// ignore it
                        }

                        if (TrackerItemFieldHandler.isImplicitAccessible(field)) {
                            continue;
                        }

                        if (!Boolean.TRUE.equals(field.getRequired())) {
                            continue;
                        }

                        if (!StringUtils.isBlank(field.getDefaultValue())) {
                            continue;
                        }

                        if (field.getFormula() != null) { // no permission is needed for a calculated field!
                            continue;
                        }

                        if (Boolean.TRUE.equals(field.getHidden())) {
                            continue;
                        }

                        if (Boolean.TRUE.equals(field.getBoolean("aclUpdateOverride"))) {
                            continue;
                        }

                        if (!resolver.hasAccess(item, layout, field, 3)) {
                            fieldsWithoutPermission.add(field);
                        }
                    }
                    if (!fieldsWithoutPermission.isEmpty()) {
                        log.warn("Can not create item in tracker " + tracker + ", because fields are Mandatory but user has no edit permission and field has no default value:"
                                + fieldsWithoutPermission);
                        allowed = false;
                    }
                }
            }
        }

        // This dereferences the tracker and so relies on allowed being false when the tracker is
        // null.
        return allowed && !artifactManager.isLockedByAnotherUser(user, tracker.getId()); // if trackers are locked, no new items can be created
    }

    /**
     * Checks if the user's license allows the action on the tracker.
     *
     * @param user
     * @param tracker
     * @param action, required to perform
     * @return <code>true</code> if check is passed, <code>false</code> otherwise
     * @see TrackerManager#checkUserLicense
     */
    public boolean hasLicense(UserDto user, TrackerDto tracker, int action) {
        try {
            trackerManager.checkUserLicense(null, user, tracker, action);
        } catch (ChangeVetoedException ex) {
            // A vetoed license check is treated as "not allowed" instead of being passed on to the
            // caller.
            return false;
        }
        return true;
    }


    /**
     * Creates a new entity. Its Id will be set automatically.
     *
     * @param item
     *            The tracker item to be created
     * @param actionData
     *            It may contain attachments, the request and other values (may be null)
     */
    public void create(final UserDto loader, TrackerItemDto item, final ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException
    {
        final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
        final EnumSet<ActionOptions> options = getOptions(actionData);

        // validate returning false, documented here as the anonymous case, makes create a silent
        // no-op rather than an error, and it happens before any lock is taken.
        if (!validate(loader, item, true)) {
            log.warn("Ignoring create() by anonymous user");
            return;
        }
        // validate the parent
        trackerItemDao.checkParent(item);

        // The id is cleared before locking and again after the checks, so a caller-supplied id can
        // never make the create act on an existing row.
        item.setId(null);

        final boolean validateReferences = !options.contains(ActionOptions.NO_REFERENCE_VALIDATION);
        // The branch is locked before any check and released in the finally block, so every exit,
        // including the early exceptions, unlocks it. With DONT_LOCK, root stays null and
        // unlockBranch receives null.
        final Integer root = options.contains(ActionOptions.DONT_LOCK) ? null : lockBranch(item);

        try {
            if (item.getTracker() == null || item.getTracker().getId() == null) {
                String msg = "Tracker must be provided";
                log.error(msg);
                throw new IllegalArgumentException(msg);
            }
            final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(loader);

            final TrackerDto tracker = resolver.getEntityCache().getTracker(item.getTracker());
            if (tracker == null || !resolver.getEntityCache().hasPermission(tracker, TrackerPermission.issue_add)) {
                String errmsg = "User " + loader + " has no permission to add items to " + item.getTracker();
                throw new AccessRightsException(errmsg);
            }

            if (artifactManager.isLockedByAnotherUser(loader, tracker.getId())) {
                throw new AccessRightsException(
                        getText(request, "document.lockedBy.info", "{0} currently locked by {1}", tracker,
                                artifactManager.getLocker(loader, tracker.getId())));
            }

            // check if the tracker is still below the license limit
            if (!options.contains(ActionOptions.NO_PERMISSION_CHECK)) {
                trackerManager.checkUserLicense(request, loader, tracker, 1);
            }

            item.setId(null);
            item.setTracker(tracker);

            if (item.getTracker().isTestCase()){
                validateTestCase(item, loader, request);
            }

            // Only a system administrator may name another user as submitter; for everyone else,
            // and whenever no submitter id is given, the loader becomes the submitter.
            if (item.getSubmitter() == null || item.getSubmitter().getId() == null || !userManager.isSystemAdministrator(loader)) {
                item.setSubmitter(loader);
            }

            // check the choice options related to this tracker
            resolver.checkItemChoices(item);

            TrackerItemDto parent = item.getParentItem();
            if (parent != null) {
                List<TrackerItemDto> children = Collections.singletonList(item);

                List<TrackerLayoutLabelDto> _fields = resolver.getBasicLayout(parent.getTracker().getId()).getFields();
                for (TrackerLayoutLabelDto field : _fields)
                    if (field.getDistributionRuleId() != null
                            && field.getFormula() == null
                            && !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()))
                    {
                        DistributionRule dflt = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
                        // A distribution rule only fills a field the caller left empty, and a veto
                        // from the rule is swallowed, so an explicit value is never overwritten
                        // and creation goes on without the default.
                        if (dflt != null && DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0)
                            try {
                                dflt.distribute(parent, field, children);
                            } catch (ChangeVetoedException e) {/* just ignore it */}

                    }
            }

            // With exactly one initial transition, its target status is preset here. With several,
            // the status stays empty and getTransitionToExecute decides inside the transaction.
            // With none, the user may not create the item at all.
            if (tracker.isUsingWorkflow() && (item.getStatus() == null || item.getStatus().getId() == null)) {
                List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, loader, item);

                if (initialTransitions == null || initialTransitions.isEmpty()) {
                    String errmsg = "User " + loader + " has no permission to execute the initial state transition on " + item.getTracker();
                    throw new AccessRightsException(errmsg);
                } else if (initialTransitions.size() == 1) {
                    item.setStatus(initialTransitions.get(0).getToStatus());
                }
            }
            try {
                // Everything from layout resolution to aggregation runs in one transaction, so a
                // veto, a missing mandatory value or a failed save rolls back the item, its
                // attachments and its references together.
                doInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction(TransactionStatus transaction) throws Exception {

                        TrackerLayoutDto layout = null;
                        List<WorkflowActionCall> actions = null;

                        final WorkflowTransitionDto transition = getTransitionToExecute(request, loader, tracker, item, null, resolver, options);
                        if (transition != null) {
                            // layout is assigned inside the constructor argument list so the same
                            // transition layout is used both for the property comparison and later
                            // for field checks and events.
                            TrackerItemUpdateDto submit = new TrackerItemUpdateDto(
                                    layout = resolver.getTransitionLayout(tracker.getId(), transition),
                                    null, item, transition,
                                    TrackerItemPropertyComparator.compare(layout.getFields(), item, null));
                            actions = getActionCalls(loader, submit, resolver);
                        } else
                        {
                            // check if the user can edit the created item/document
                            if (!resolver.isEditable(item, layout = getLayoutToCheck(tracker, item, null, resolver))) {
                                log.warn(item + " not editable by user " + loader);
                                throw new AccessRightsException(getText(request, "issue.not.editable.by.user",
                                        "{0} not editable by user {1}", item, loader));
                            }
                        }
                        // The Created event is fired twice: first with true before anything is
                        // stored, so a listener can veto by returning a message, and again with
                        // false after the item is saved.
                        String message = eventMulticaster.fire(Created, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, null, loader, request, actionData));
                        if (message != null) {
                            log.warn("Create of [" + item + "] denied: " + message);
                            throw new ChangeVetoedException(message);
                        }
                        if (transition != null) {
                            if ((message = beforeTransition(new WorkflowEvent<WorkflowTransitionDto>(true, transition, item, loader, request, actionData, layout, resolver), actions)) != null) {
                                log.warn("Transition [" + transition + "] of [" + item + "] denied: " + message);
                                throw new ChangeVetoedException(message);
                            }

                            // The target status is set only after beforeTransition succeeds, so a
                            // vetoed transition never leaves the item in the new state.
                            item.setStatus(transition.getToStatus());
                        }

                        DependsOnHierarchy depends = new DependsOnHierarchy(layout);
                        Set<String> errors = new LinkedHashSet<String>();

                        List<TrackerLayoutLabelDto> fields = layout.getFields();
                        // The ignoreMissingFieldValues request attribute turns off every mandatory
                        // check, while IGNORE_MISSING_HIDDEN_FIELD_VALUES only covers hidden
                        // fields.
                        boolean ignoreMissingValues =
                                request != null && Boolean.TRUE.equals(request.getAttribute("ignoreMissingFieldValues"));
                        for (TrackerLayoutLabelDto field : fields) {
                            // Fields whose default was restored, or which doCheck excludes, are
                            // not validated. A null from restoreDefaultValue is the condition for
                            // checking the caller's value.
                            if ((TrackerItemFieldHandler.doCheck(field, true) && restoreDefaultValue(layout, field, item, null, transition, resolver, false) == null)) {
                                if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
                                    if (Boolean.TRUE.equals(field.getRequired()) && !ignoreMissingValues
                                            && !(Boolean.TRUE.equals(field.getHidden()) && options.contains(ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES)))
                                        errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing", HtmlUtils.htmlEscape(getName(request, field))));
                                } else if (rejectFieldUpdate(item, layout, field, transition, resolver)) {
                                    try {
                                        field.setValue(item, null);
                                        log.warn("Rejected initial value for inaccessible field: " + field);
                                    } catch(Exception ex){
                                        log.error("Unable to set initial value of inaccessible field: " + field, ex);
                                    }
                                } else {
                                    checkFieldValue(request, loader, item, null, layout, field, depends, transition, resolver, errors, validateReferences);
                                }
                            }
                        }
                        // All field errors are collected first and reported together, joined with
                        // HTML line breaks, so the user sees every missing or invalid value at
                        // once.
                        if (!errors.isEmpty()) {
                            throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));
                        }

                        // The transition guard is evaluated only after the field values are final,
                        // so it sees the same values that will be stored.
                        if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION))
                            checkTransitionGuard(request, transition, item);

                        clearSensitiveTransientFields(request, layout.getFields(), item);

                        // Attachments are added before the item is stored, so the item's links can
                        // be rewritten with the attachment ids afterwards.
                        List<ArtifactDto> attachmentList = addAttachments(loader, item, actionData);
                        // Before create Tracker Item we process the wiki text
                        final CodeBeamerWikiContext wikiContext = processBeforeSaving(request, loader, item, fields);

                        trackerItemDao.create(item);

                        // Unresolved status-based references are updated right after the insert,
                        // once the item has an id.
                        trackerItemStatusBasedReferenceDao.updateUnresolvedReferenceHierarchy(loader, item, null);
                        // the links may be rewritten with the attachment IDs, then the item is saved again
                        boolean isUpdated = updateNonImageLinksWithIDs(item, attachmentList, loader);
                        // A second update is issued only when link rewriting changed the item,
                        // which avoids an extra write in the usual case.
                        if(isUpdated)
                            trackerItemDao.update(item);
                        // Create Tracker Item first, and then we process the wiki text for references
                        if (wikiContext != null) {
                            // References are extracted only after saving, because the item needs
                            // its id to be the source of the references.
                            processAfterSaving(item, fields, wikiContext);
                        }

                        // The new item is scheduled before the after-create event and the
                        // transition's after-actions run.
                        schedule(loader, tracker, Collections.singleton(item), false);

                        eventMulticaster.fire(Created, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, null, loader, request, actionData));

                        if (transition != null)
                            afterTransition(
                                    new WorkflowEvent<WorkflowTransitionDto>(false, transition, item, loader, request, actionData, layout, resolver), actions);

                        // The parent is re-aggregated inside the same transaction; for Worklog
                        // trackers a null field list is passed, so no field list limits the
                        // aggregation.
                        if (parent != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
                            // for Worklog trackers no field list is passed
                            List<TrackerLayoutLabelDto> fieldsToAggregate = TrackerTypeDto.WORKLOG.isInstance(tracker) ? null : fields;
                            aggregate(loader, parent.getId(), fieldsToAggregate, true, request);
                        }
                        return null;
                    }
                });
            } catch (Exception ex) {
                // Known checked exceptions are rethrown with their own type so callers can still
                // catch them; anything else goes through reThrow.
                TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
                TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
                TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
                TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);
                TransactionSupport.reThrow(ex);
            }
        } finally {
            unlockBranch(root);
        }
        // The coverage cache is cleared only after the branch is unlocked and only when no
        // exception escaped, so a failed create leaves the cache untouched.
        if (item.isA(TYPES_INVALIDATING_COVERAGE)) {
            testRunManager.clearCache();
        }
    }

    /**
     * A test case's step table is checked before any permission-sensitive or persistent work; an
     * invalid table aborts the create.
     */
    private void validateTestCase(final TrackerItemDto item, final UserDto loader, final HttpServletRequest request) {
        final TestCase testCaseWrapper = TestCase.cast(item, loader, applicationContext);
        testCaseWrapper.validateTestStepTable(request);
    }

    /**
     * Process Wiki Markup, before the Tracker Item stored in DB
     *
     * @param request the HTTPRequest
     * @param loader the current User
     * @param item the Tracker Item
     * @param fields the fields of the Tracker
     * @return Wiki Context which will be used in {@link #processAfterSaving(TrackerItemDto, List, CodeBeamerWikiContext)}
     */
    protected CodeBeamerWikiContext processBeforeSaving(HttpServletRequest request, UserDto loader, TrackerItemDto item, List<TrackerLayoutLabelDto> fields) {
        // The context is created lazily, only when some field actually holds wiki text, so a null
        // return means nothing was processed and no references need extracting.
        CodeBeamerWikiContext wikiContext = null;

        //Process description
        if(StringUtils.isNotBlank(item.getDescription()) && WikiMarkupProcessor.isWikiFormat(item.getDescriptionFormat())) {
            wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, loader);
            item.setDescription(wikiMarkupProcessor.processBeforeSaving(request, item.getDescription(), wikiContext));
        }

        for (TrackerLayoutLabelDto field : fields) {
            // Formula fields are skipped because their values are computed, not entered as markup.
            if (field != null && field.getId() != null && field.getCompiledFormula() == null) {
                // input type 10: wiki text
                if(field.isUserDefined() && field.getInputType() == 10) {
                    int idx = TrackerLayoutLabelDto.getCustomFieldIndex(field.getId());
                    String wikiMarkup = item.getCustomField(idx);
                    if(StringUtils.isNotBlank(wikiMarkup)) {
                        if(wikiContext == null) {
                            wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, loader);
                        }

                        item.setCustomField(idx, wikiMarkupProcessor.processBeforeSaving(request, wikiMarkup, wikiContext));
                    }
                }else if(field.isTable()) {
                    List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                    // Table cells are processed column by column and row by row, and each
                    // non-blank wiki cell is replaced in place through setTableCell using its
                    // table, row and column index.
                    if (columns != null && columns.size() > 0) {
                        int tableIdx = TrackerLayoutLabelDto.getTableIndex(field.getId());
                        for (TrackerLayoutLabelDto column: columns) {
                            if(column.getCompiledFormula() == null) {
                                int colIdx = column.getTableColumnIndex();

                                if(column.getInputType() == 10) {
                                    // The cell values of a column come back as a list with one
                                    // entry per row, so the list index is the row index.
                                    List<String> columnValues = (List<String>) column.getValue(item);
                                    if (columnValues != null && columnValues.size() > 0) {
                                        for (int rowIdx = 0; rowIdx < columnValues.size(); rowIdx++) {
                                            String wikiMarkup = columnValues.get(rowIdx);
                                            if (StringUtils.isNotBlank(wikiMarkup)) {
                                                if(wikiContext == null) {
                                                    wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, loader);
                                                }

                                                item.setTableCell(tableIdx, rowIdx, colIdx, wikiMarkupProcessor.processBeforeSaving(request, wikiMarkup, wikiContext));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return wikiContext;
    }

    /**
     * Process Wiki Markup after the Tracker Item stored in DB
     *
     * @param item the Tracker Item
     * @param fields the fields of the Tracker
     * @param wikiContext the Wiki Context {@link #processBeforeSaving(HttpServletRequest, UserDto, TrackerItemDto, List)}
     */
    protected void processAfterSaving(TrackerItemDto item, List<TrackerLayoutLabelDto> fields, CodeBeamerWikiContext wikiContext) {
        // Field ids are collected even when wikiContext is null, so setEntityReferences receives
        // the full field list with no references, which clears the references stored for those
        // fields.
        List<Integer> fieldIds = new ArrayList<Integer>();
        List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences = new ArrayList<EntityReferenceDto<ReferableDto, ReferableDto>>();

        // 80: the description field
        fieldIds.add(Integer.valueOf(80));
        if(wikiContext != null && WikiMarkupProcessor.isWikiFormat(item.getDescriptionFormat())) {
            entityReferences.addAll(wikiMarkupProcessor.getReferences(wikiContext, 80, item.getDescription()));
        }
        for (TrackerLayoutLabelDto field : fields) {
            if (field != null && field.getId() != null && field.getCompiledFormula() == null) {
                if(field.isUserDefined() && field.getInputType() == 10){
                    fieldIds.add(field.getId());

                    if(wikiContext != null) {
                        int idx = TrackerLayoutLabelDto.getCustomFieldIndex(field.getId());
                        entityReferences.addAll(wikiMarkupProcessor.getReferences(wikiContext, field.getId(), item.getCustomField(idx)));
                    }
                } else if(field.isTable()) {
                    List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                    if (columns != null && columns.size() > 0) {
                        for (TrackerLayoutLabelDto column: columns) {
                            if(column.getCompiledFormula() == null) {
                                if(column.getInputType() == 10) {
                                    fieldIds.add(column.getId());

                                    if(wikiContext != null) {
                                        List<String> columnValues = (List<String>) column.getValue(item);
                                        if (columnValues != null && columnValues.size() > 0) {
                                            // All rows of a wiki column are joined with spaces and
                                            // scanned as one text, so references are recorded per
                                            // column, not per cell.
                                            entityReferences.addAll(wikiMarkupProcessor.getReferences(wikiContext, column.getId(), StringUtils.join(columnValues, ' ')));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // References are stored against the item's current version.
        entityReferenceDao.setEntityReferences(VersionReferenceDto.of(item), fieldIds, entityReferences);
    }

    /** Collects parents to aggregate and aggregates them before the current transaction commits. */
    class LazyAggregator extends TransactionSynchronizationAdapter {

        private final Logger logger = Logger.getLogger(LazyAggregator.class);

        private UserDto user;

        private Collection<TrackerLayoutLabelDto> fields;

        private boolean all;

        private HttpServletRequest request;

        public LazyAggregator(UserDto user, Collection<TrackerLayoutLabelDto> fields, boolean all, HttpServletRequest request) {
            this.user = user;
            this.fields = fields;
            this.all = all;
            this.request = request;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LazyAggregator)) {
                return false;
            }
            LazyAggregator that = (LazyAggregator) obj;
            return
                    Objects.equals(this.user, that.user) &&
                    Objects.equals(this.fields, that.fields) &&
                    this.all == that.all &&
                    Objects.equals(this.request, that.request);
        }

        @Override
        public int hashCode() {
            return Objects.hash(user, fields, all, request);
        }

        @Override
        public String toString() {
            return "Aggregator[parentIdsToAggregate:" + parentIdsToAggregate +
                ", user:" + user +
                ", fields:" + fields +
                ", request:" + request + "]";
        }

        private Set<Integer> parentIdsToAggregate = new LinkedHashSet<Integer>();

        private void addParentToAggregate(Integer parentId) {
            if (parentId != null) {
                this.logger.info("Scheduling aggregation of #" + parentId);
                parentIdsToAggregate.add(parentId);
            }
        }

        private void aggregateAll() throws AccessRightsException, ChangeVetoedException, TimeoutException {
            if (parentIdsToAggregate.isEmpty()) {
                logger.info("Nothing to aggregate here:" + this);
                return;
            }
            log.info("Aggregating parents:" + this);

            // Aggregation stops at the first parent that fails; the remaining parents in the set
            // are not aggregated.
            for(Integer parentId : parentIdsToAggregate){
                try {
                    aggregate(parentId);
                } catch (Exception ex) {
                    logger.warn("Failed to aggregate: " + parentId, ex);
                    // Checked exceptions declared by this method are rethrown as they are;
                    // anything else is wrapped in CodebeamerRuntimeException.
                    Throwables.propagateIfInstanceOf(ex, AccessRightsException.class);
                    Throwables.propagateIfInstanceOf(ex, ChangeVetoedException.class);
                    Throwables.propagateIfInstanceOf(ex, TimeoutException.class);
                    throw new CodebeamerRuntimeException(ex);
                }
            }
        }

        void aggregate(Integer parentId) throws AccessRightsException, ChangeVetoedException, TimeoutException {
            this.logger.info("Aggregating item #" + parentId);
            TrackerItemDto parent = trackerItemDao.findById(parentId);
            TrackerDto tracker = parent != null ? parent.getTracker() : null;
            if (parent != null && tracker != null) {
                Map<TrackerLayoutLabelDto,AggregationRule> aggregated = findAggregatingFields(this.fields, this.user, tracker);
                boolean update = false;
                if (aggregated.size() > 0) {
                    parent = aggregateFieldsOnItem(parent, aggregated, this.all);
                    update = true;
                } else if (this.all && parent.isAggregated()) {
                    parent = parent.clone();
                    TrackerItemFlagHandler.clearFlag(parent, TrackerItemDto.Flag.Aggregated);
                    update = true;
                }
                if (update) {
                    ActionData action = new ActionData<>(this.request);
                    // The update is made with AGGREGATE_OPTIONS as its action data, which
                    // getOptions reads back as the options of the nested update.
                    action.setData(AGGREGATE_OPTIONS);
                    update(this.user, parent, action);
                }
            }
        }

        /**
         * Schedules aggregation of the parent before the current transaction commits.
         * If no transaction is active, it immediately runs all the aggregations that are scheduled so far.
         */
        public void delayAggregateWhenTransactionCommits(Integer parentId) throws AccessRightsException, ChangeVetoedException, TimeoutException {
            if (parentId == null) {
                return;
            }
            addParentToAggregate(parentId);
            boolean canDelay = TransactionSupport.canAddTransactionSynchronization();
            if (canDelay) {
                logger.info("Delaying execution of " + this);
                // Aggregators compare equal on user, fields, all flag and request, so a second
                // call with the same settings in one transaction finds the registered instance and
                // adds its parent there instead of registering again.
                LazyAggregator existingAggregator = (LazyAggregator) TransactionSupport.findTransactionSynchronization(Predicates.equalTo(this), null);
                if (existingAggregator == null) {
                    // Registered once per transaction; beforeCommit then runs every parent
                    // collected so far before the transaction commits.
                    TransactionSynchronizationManager.registerSynchronization(this);
                    existingAggregator = this;
                }	else {
                    logger.info("Found aggregator, adding to that:" + existingAggregator);
                }
                // On the first registration this repeats the add already done above; the set is a
                // LinkedHashSet, so the duplicate is ignored and the insertion order is kept.
                existingAggregator.addParentToAggregate(parentId);
            } else {
                logger.info("No transaction is active so immediately aggregating " + parentId);
                // Without a transaction every parent scheduled on this instance so far is
                // aggregated right away.
                aggregateAll();
            }
        }

        @Override
        public void beforeCommit(boolean readOnly) {
            try {
                aggregateAll();
            } catch (AccessRightsException | ChangeVetoedException | TimeoutException e) {
                // beforeCommit cannot throw checked exceptions, so they are wrapped; the runtime
                // exception thrown here stops the commit.
                throw new CodebeamerRuntimeException("Failed to aggregate", e);
            }
        }
    }

    /**
     * Creates a LazyAggregator and delays aggregation of the parent until the current transaction commits.
     * See {@link LazyAggregator}
     *
     * @param user
     * @param parentId
     * @param fields
     * @param all
     * @param request the http request passed on to the update of the {@link TrackerItemDto}.
     */
    protected void aggregate(UserDto user, Integer parentId, Collection<TrackerLayoutLabelDto> fields, boolean all, HttpServletRequest request)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        // A null field collection means the tracker's basic layout is used, while an empty
        // collection means there is nothing to aggregate.
        if (parentId == null || fields != null && fields.size() == 0) {
            return;
        }
        final LazyAggregator aggregator = new LazyAggregator(user, fields, all, request);
        aggregator.delayAggregateWhenTransactionCommits(parentId);
    }

    /**
     * Calculates the aggregate values and returns a <u>new</u> {@link TrackerItemDto} instance of the <u>cloned</u>
     * <code> parentItem </code>. The cloned parent has the <u>recalculated</u> aggregate values inside.
     *
     * @param parentItem the parentItem to be cloned and to aggregate on.
     * @param aggregatingFields the aggregatable fields with their rules
     * @param clearAggregatedFlag if set to <code>true</code> it clears the aggregated flag
     */
    private TrackerItemDto aggregateFieldsOnItem(TrackerItemDto parentItem, Map<TrackerLayoutLabelDto,AggregationRule> aggregatingFields, boolean clearAggregatedFlag) {
        if (parentItem == null) {
            return parentItem;
        }
        // Works on a clone so the caller's instance keeps its old values; the changes are found by
        // comparing the two.
        parentItem = parentItem.clone();
        TrackerDto tracker = parentItem.getTracker();
        if (clearAggregatedFlag) {
            TrackerItemFlagHandler.clearFlag(parentItem, TrackerItemDto.Flag.Aggregated);
        }
        List<TrackerItemDto> children = trackerItemDao.findSubItems(null, parentItem, null, null);
        // Without children nothing is aggregated, and the clone is returned with at most its flag
        // cleared.
        if (children != null && children.size() > 0) {
            // Get rid of subitems of other trackers.
            List<TrackerItemDto> sameType = new ArrayList<TrackerItemDto>(children.size());
            for (TrackerItemDto child : children) {
                if (IdentifiableDto.equals(child.getTracker(), tracker)) {
                    sameType.add(child);
                }
            }
            for (Map.Entry<TrackerLayoutLabelDto, AggregationRule> field : aggregatingFields.entrySet()) {
                AggregationRule rule = field.getValue();
                if (field.getKey().getId().intValue() == 11) {
                    // field 11 aggregates over all children, including those of other trackers
                    rule.aggregate(parentItem, field.getKey(), children);
                } else if (sameType.size() > 0) {
                    rule.aggregate(parentItem, field.getKey(), sameType);
                }
            }
        }
        return parentItem;
    }

    /**
     * Collects the fields that have an aggregation rule. Without given fields, the basic layout of the tracker is used.
     */
    private Map<TrackerLayoutLabelDto, AggregationRule> findAggregatingFields(Collection<TrackerLayoutLabelDto> fields, UserDto user, TrackerDto tracker) {
        if (fields == null) {
            fields = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId()).getFields();
        }
        return ruleEngine.collectRuleFields(AggregationRule.class, fields);
    }

    /** Update all Tracker Items after layout change */
    public void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, Date date, TrackerDto tracker,  TrackerLayoutDto oldLayout, Map<Integer, Map<Object,TrackerChoiceOptionDto>> oldChoices)
            throws TimeoutException {
        if (tracker == null || tracker.getId() == null || oldLayout == null) {
            return;
        }
        NodeHierarchy.Node node = this.trackerDao.getTrackerInHierarchy(tracker.getId());
        this.trackerItemDao.updateTrackerItemsAfterTrackerLayoutChange(user, date, tracker, node, oldLayout, oldChoices);
        List<TrackerLayoutLabelDto> fieldsWithChangedAggregationRule = new ArrayList<TrackerLayoutLabelDto>();
        TrackerLayoutDto newLayout = this.trackerManager.getBasicLayout(tracker.getId());
        for (TrackerLayoutLabelDto field : newLayout.getFields()) {
            TrackerLayoutLabelDto check = oldLayout.getField(field.getId());
            // Only fields present in both layouts whose aggregation rule id differs are kept; new
            // fields and unchanged rules are skipped.
            if (check == null || IdentifiableDto.compareInteger(field.getAggregationRuleId(), check.getAggregationRuleId()) == 0) {
                continue;
            }
            // Fields with a formula are left out of the re-aggregation.
            if (field.getFormula() == null) {
                fieldsWithChangedAggregationRule.add(field);
            }
        }
        if (!fieldsWithChangedAggregationRule.isEmpty()) {
            // Re-aggregation runs only when at least one field's aggregation rule changed; child
            // trackers in the hierarchy are then handled as well.
            new FieldValueAggregator(user, tracker.getId(), 2).call();
            if (node != null && node.hasChildren()) {
                TrackerHierarchyFieldValueAggregator hierarchyAggregator = new TrackerHierarchyFieldValueAggregator(user, node, fieldsWithChangedAggregationRule);
                node.traverseDown(hierarchyAggregator, false);
            }
        }
    }

    /** Update all Tracker Items after choice option change */
    public void updateTrackerItemsAfterChoiceOptionChange(UserDto user, TrackerDto tracker, Set<Integer> fields, Map<Integer, Map<Object,TrackerChoiceOptionDto>> oldValues) {
        if (tracker == null || tracker.getId() == null || fields == null || fields.size() <= 0) {
            return;
        }
        NodeHierarchy.Node node = this.trackerDao.getTrackerInHierarchy(tracker.getId());
        this.trackerItemDao.updateTrackerItemsAfterChoiceOptionChange(user, tracker, node, fields, oldValues);
    }

    /** Update Escalation Schedule after rule change */
    public void updateTrackerItemEscalationScheduleAfterRuleChange(UserDto user, TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> oldRules) throws TimeoutException {
        if (tracker == null || tracker.getId() == null || oldRules == null) {
            return;
        }
        Map<String, List<TrackerItemEscalationRuleDto>> after = this.trackerItemEscalationDao.getEscalationRules(user, tracker);
        Set<String> inserted = new TreeSet<>(after.keySet());
        Set<String> modified = new TreeSet<>(oldRules.keySet());
        Set<String> removed = new TreeSet<>(oldRules.keySet());
        // inserted holds groups only in the new rules, removed holds groups only in the old ones,
        // and modified starts as the groups in both. For example old {a,b} and new {b,c} give
        // inserted {c}, removed {a}, modified {b}.
        inserted.removeAll(oldRules.keySet());
        modified.retainAll(after.keySet());
        removed.removeAll(after.keySet());
        // Keep only the groups whose rules have changed
        for (Iterator<String> it = modified.iterator(); it.hasNext();) {
            String group = it.next();
            List<TrackerItemEscalationRuleDto> before = oldRules.get(group);
            List<TrackerItemEscalationRuleDto> changes = after.get(group);
            // Identical or equal rule lists mean the group is unchanged; that covers two null
            // lists too.
            if (before == changes || (before != null && before.equals(changes))) {
                it.remove();
            }
        }
        // After this, modified holds every group whose schedule must be rebuilt: changed, added
        // and removed.
        modified.addAll(inserted);
        modified.addAll(removed);
        if (modified.size() > 0) {
            rebuildEscalationScheduleForAllTrackerItems(user, tracker, modified);
            NodeHierarchy.Node node = this.trackerDao.getTrackerInHierarchy(tracker.getId());
            if (node != null && node.hasChildren()) {
                TrackerHierarchyEscalationScheduler hierarchyScheduler = new TrackerHierarchyEscalationScheduler(node, modified);
                node.traverseDown(hierarchyScheduler, false);
            }
        }
    }

    /**
     * Updates aggregated values in a Tracker.
     *
     * @param user
     * @param trackerId
     */
    public void updateAggregatedValuesInTracker(UserDto user, Integer trackerId) throws TimeoutException {

        final List<List<Integer>> parentIdsPerLevel = this.trackerItemDao.findTrackerParentTaskHierarchy(trackerId);
        if (parentIdsPerLevel != null && parentIdsPerLevel.isEmpty() == false) {

            // The tracker is built from its id only, for the schedule call below.
            final TrackerDto tracker = new TrackerDto(trackerId, null);
            final TrackerLayoutDto layout = this.trackerManager.getBasicLayout(trackerId);
            final List<TrackerLayoutLabelDto> fields = layout.getFields();

            final Map<TrackerLayoutLabelDto,AggregationRule> aggregated = findAggregatingFields(fields, null, null);

            if(aggregated.size() > 0) {

                // Only the items in the first list are locked; the lock of each branch covers the
                // items beneath it.
                final List<Integer> parentIds = parentIdsPerLevel.get(0);

                final List<Integer> lockIds = new ArrayList<>(parentIds.size());

                try {

                    // lock the branches of the top level items
                    TrackerItemDto item = new TrackerItemDto();
                    for(Integer parentId: parentIds) {
                        item.setId(parentId);
                        Integer lockId = lockBranch(item);
                        lockIds.add(lockId);
                    }

                    doInTransaction(new TransactionCallback<Void>() {
                        @Override
                        public Void doInTransaction(TransactionStatus transaction) throws Exception {
                            EntityCache cache = EntityCache.getInstance(null);
                            Date now = new Date();
                            // process the levels bottom up
                            for (ListIterator<List<Integer>> level = parentIdsPerLevel.listIterator(parentIdsPerLevel.size()); level.hasPrevious(); ) {
                                List<Integer> itemIds = level.previous();
                                // Load items in chunks
                                int chunkSize = Math.min(128, itemIds.size());
                                List<TrackerItemDto> aggregatedItems = new ArrayList<TrackerItemDto>(chunkSize);
                                // Sized for each aggregated field changing on each item of a
                                // chunk.
                                List<TrackerItemHistoryEntryDto> updates = new ArrayList<TrackerItemHistoryEntryDto>(chunkSize * aggregated.size());
                                if (escalationLoader != null) {
                                    // Pending escalations of the whole level are cancelled before
                                    // the items are changed; schedule below sets them up again for
                                    // the updated items.
                                    escalationLoader.cancelAll(itemIds);
                                }
                                for (int i = 0; i < itemIds.size(); i += chunkSize) {
                                    List<Integer> chunk = itemIds.subList(i, Math.min(i + chunkSize, itemIds.size()));
                                    cache.load(EntityCache.TRACKER_ITEM_TYPE, chunk);
                                    Map<TrackerItemDaoImpl.Param,Object> params = new EnumMap<TrackerItemDaoImpl.Param, Object>(TrackerItemDaoImpl.Param.class);
                                    params.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.TRUE);
                                    for (Integer itemId : chunk) {
                                        TrackerItemDto item = cache.getTrackerItem(itemId);
                                        if (item != null) {
                                            // Clears the aggregated flag as well, so the flag
                                            // change also counts as a change when compared.
                                            TrackerItemDto parent = aggregateFieldsOnItem(item, aggregated, true);
                                            List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(fields, parent, item);
                                            if (changes.size() > 0) {
                                                updates.addAll(changes);
                                                parent.setModifiedAt(now);
                                                parent.setModifier(user);
                                                aggregatedItems.add(parent);
                                            }
                                            // Runs even when no property changed.
                                            checkChangesForSuspectedUpdate(parent, changes, params);
                                        }
                                    }
                                    trackerItemDao.update(aggregatedItems, params);
                                    if (updates.size() > 0) {
                                        trackerItemHistoryDao.create(updates);
                                        updates.clear();
                                    }
                                    schedule(user, tracker, aggregatedItems, true);
                                    aggregatedItems.clear();
                                    // Chunk items are dropped from the cache so memory stays
                                    // bounded over large trackers.
                                    cache.remove(EntityCache.TRACKER_ITEM_TYPE, chunk);
                                }
                            }
                            return null;
                        }
                    });
                } finally {
                    // The branch locks are released even when the transaction fails.
                    for(Integer lockId: lockIds) {
                        unlockBranch(lockId);
                    }
                }

            } else {
                // Just clear the aggregation flags.
                List<TrackerItemDto> items = new ArrayList<TrackerItemDto>(128);
                for (List<Integer> itemIds : parentIdsPerLevel) {
                    for (Integer itemId : itemIds) {
                        TrackerItemDto item = new TrackerItemDto(itemId);
                        TrackerItemFlagHandler.setFlag(item, TrackerItemDto.Flag.Aggregated);
                        items.add(item);
                    }
                }
                trackerItemDao.clearFlags(items);
                items.clear();
            }
        }
    }

    /**
     * Tries to cast the {@link ActionData#getData()} to {@link EnumSet} of {@link ActionOptions}.
     *
     * @param actionData the instance to return the data from
     * @return the <code>EnumSet<ActionOptions></code> or an empty one, if the data is missing or it is not an <code>EnumSet</code>
     * @see ActionOptions
     */
    public static EnumSet<ActionOptions> getOptions(ActionData actionData) {
        // Any other data, or null action data, gives an empty set, so no option is active.
        if (actionData != null && actionData.getData() instanceof EnumSet) {
            return (EnumSet<ActionOptions>)actionData.getData();
        }
        return EnumSet.noneOf(ActionOptions.class);
    }

    /**
     * Returns <code> true </code> only if the item is considered to be editable, that is:
     * <ul>
     * <li>there is no open review for the item;</li>
     * <li>the tracker item is editable for the user in the given layout.</li>
     * </ul>
     */
    protected boolean isEditable(HttpServletRequest request, UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerItemFieldHandler resolver) {
        TrackerItemReviewStats review = getLastReview(request, user, item);
        // An open review makes the item read only, whatever the user's permissions are.
        if (review != null && !review.getConfig().isClosed()) {
            return false;
        }
        if (resolver == null) {
            resolver = TrackerItemFieldHandler.getInstance(user);
        }
        return resolver.isEditable(user, item, layout);
    }

    public boolean isEditable(HttpServletRequest request, UserDto user, TrackerItemDto item) {
        return isEditable(request, user, item, null, null);
    }

    /**
     * Updates this item.
     *
     * @param user
     * @param item
     * @param actionData the action data with the options
     * @see #update(UserDto, TrackerItemDto, ActionData, Map)
     */
    public void update(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        final Map<TrackerItemDaoImpl.Param,Object> params = new EnumMap<TrackerItemDaoImpl.Param, Object>(TrackerItemDaoImpl.Param.class);
        // Updates through this method always check for changes that need a suspected update.
        params.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.TRUE);
        update(user, item, actionData, params);
    }

    /**
     * Modifies an item by user.
     * @param user
     *            a user required to complete the task
     * @param item
     *            the task to modify
     * @param actionData
     *            additional data to describe the targeted action, including an optional comment (may be null)
     * @param params
     *            additional parameters of the update
     * @throws IllegalArgumentException
     *            if any of the input parameters does not make sense
     * @throws AccessRightsException
     *            if the user may not edit the item
     * @throws ChangeVetoedException
     *            if any changer vetoes this operation
     */
    public void update(UserDto user, TrackerItemDto item, ActionData actionData, Map<TrackerItemDaoImpl.Param, Object> params)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        // actionData may be null; then the request is null and the options come from getOptions
        // alone.
        HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        EnumSet<ActionOptions> options = getOptions(actionData);
        boolean skipPermissionCheck = options.contains(ActionOptions.NO_PERMISSION_CHECK);
        boolean validateReferences = !options.contains(ActionOptions.NO_REFERENCE_VALIDATION);

        // An update that fails validation is dropped with a warning and no exception, so callers
        // cannot tell it from a successful one.
        if (!validate(user, item, false)) {
            log.warn("Ignoring update() by anonymous user");
            return;
        }
        // Pending escalations of the item are cancelled before the update; schedule() after saving
        // sets them up again.
        if (escalationLoader != null) {
            escalationLoader.cancelAll(Collections.singleton(item.getId()));
        }
        trackerItemDao.checkParent(item);

        // lock the branch of the item unless told otherwise
        Integer root = options.contains(ActionOptions.DONT_LOCK) ? null : lockBranch(item);
        try {
            // the system user does all operations without permission restrictions
            Integer systemUserId = systemUserResolverManager.getSystemUserId();

            // load the stored state of the item
            TrackerItemDto prev = trackerItemDao.findById(item.getId());
            // An id with no stored item is rejected before any locking checks run.
            if (prev == null) {
                log.warn(item + " to update not found");
                throw new IllegalArgumentException(getText(request, "issue.to.update.not.found", "{0} to update not found", item));
            }
            // A null accessor makes the field handler work without permission restrictions, which
            // happens for the system user or when NO_PERMISSION_CHECK is given.
            UserDto accessor = skipPermissionCheck || (systemUserId != null && systemUserId.equals(user.getId()))
                ? null : user;
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(accessor);
            if (!skipPermissionCheck && !resolver.isReadable(prev)) {
                log.warn(item + " not editable by user " + user);
                throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", item, user));
            }
            // a parent the user may not read is not shown to him (TrackerItemFieldHandler.checkReferences), so it stays as stored
            if (accessor != null && item.getParent() == null && prev.getParent() != null && trackerItemDao.findById(accessor, prev.getParent().getId()) == null) {
                item.setParent(prev.getParent());
            }
            // sets the tracker-dto to item
            TrackerDto tracker = (item.getTracker() != null && item.getTracker().getId() != null)
                ? trackerManager.findById(accessor, item.getTracker().getId())
                : prev.getTracker();
            if (tracker == null) {
                throw new IllegalArgumentException(getText(request, "issue.illegal.tracker", "Illegal tracker {0} for {1}", item.getTracker(), item));
            }
            item.setTracker(tracker);
            if (!skipPermissionCheck) {
                // License, document lock and item lock are checked only when permission checks are
                // on.
                trackerManager.checkUserLicense(request, user, tracker, 2);
                int access = resolver.getUserItemAccess(user, prev);
                // Editing is allowed if any one holds: edit-not-own access, merge editing via
                // ALLOW_EDIT_VIA_MERGE, edit access on the user's own item, or an extension
                // granting it.
                if (!TrackerPermission.issue_edit_not_own.check(access)
                    && !allowMerge(tracker, user, options)
                    && !(TrackerPermission.issue_edit.check(access) && resolver.isUserItem(user, prev))
                    && !resolver.isEditableByExtension(user, prev)) {
                    throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", prev, user));
                }
                if (artifactManager.isLockedByAnotherUser(user, tracker.getId())) {
                    throw new AccessRightsException(getText(request, "document.lockedBy.info", "{0} currently locked by {1}", tracker, artifactManager.getLocker(user, tracker.getId())));
                }
                checkLockedByAnotherUser(request, user, prev);
            }
            if (validateReferences) {
                resolver.checkItemChoiceLists(item, prev);
            }
            // prepare item for serialization
            item.setModifiedAt(new Date());
            item.setModifier(user);
            // The Aggregated flag is copied from the stored item so a caller's copy cannot change
            // it, unless DONT_DISTRIBUTE is given.
            if (!options.contains(ActionOptions.DONT_DISTRIBUTE)) {
                TrackerItemFlagHandler.setFlag(item, TrackerItemDto.Flag.Aggregated, prev.isAggregated());
            }
            // Holds the stored item in a thread-bound slot while filters run; the finally block
            // resets it to null so later work on the same thread does not see this item.
            TrackerItemFilterEL.FieldValueResolver.origItem.set(prev);
            // list of comment attachments
            List<ArtifactDto> commentAndAttachments = new ArrayList<ArtifactDto>();
            // Kept so the description can be put back if the transaction fails, since later steps
            // may rewrite links inside it.
            final String unmodifiedDescription = item.getDescription();
            try { 
                this.doInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction(TransactionStatus transaction) throws Exception {
                        TrackerLayoutDto layout = null;
                        List<TrackerItemHistoryEntryDto> changes = null;
                        TrackerItemUpdateDto update = null;
                        List<WorkflowActionCall> actions = null;
                        // With a transition, the transition's layout decides which fields are
                        // compared; without one, the user must be able to edit the fields of the
                        // plain layout.
                        WorkflowTransitionDto transition = getTransitionToExecute(request, user, tracker, item, prev, resolver, options);
                        // collect the transition's actions
                        if (transition != null) {
                            layout = resolver.getTransitionLayout(tracker.getId(), transition);
                            // detect what has changed
                            changes = TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
                            update = new TrackerItemUpdateDto(layout, prev, item, transition, changes);
                            actions = getActionCalls(user, update, resolver);
                            TrackerItemDto initiator = item;
                            // An INITIATOR in params replaces the item as the initiator of every
                            // transition action, so the actions see the item that started a chain
                            // of updates.
                            if (MapUtils.isNotEmpty(params) && params.containsKey(TrackerItemDaoImpl.Param.INITIATOR)) {
                                initiator = (TrackerItemDto) params.get(TrackerItemDaoImpl.Param.INITIATOR);
                            }
                            for (WorkflowActionCall action : actions) {
                                action.getAction().setInitiator(initiator);
                            }
                        } else {
                            // allow changing field values which are editable by the user
                            layout = getLayoutToCheck(tracker, item, prev, resolver);
                            if (!skipPermissionCheck && !allowMerge(tracker, resolver.getUser(), options) && !isEditable(request, resolver.getUser(), prev, layout, resolver)) {
                                log.warn(item + " not editable by user " + user);
                                throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", prev, user));
                            }
                        }
                        List<ArtifactDto> attachments = addAttachments(user, item, actionData);
                        commentAndAttachments.addAll(attachments);
                        updateNonImageLinksWithIDs(item, attachments, user);
                        // notify the TrackerItemListeners before change.
                        String message = eventMulticaster.fire(Updated, new BaseEvent<>(true, item, prev, user, request));
                        if (message != null) {
                            log.warn("Update of [" + item + "] denied: " + message);
                            throw new ChangeVetoedException(message);
                        }
                        // change status if valid
                        if (transition != null) {
                            if ((message = beforeTransition(new WorkflowEvent<>(
                                    true, transition, item, user, request, actionData, layout, resolver), actions)) != null) {
                                log.warn("Transition [" + transition + "] of [" + item + "] denied: " + message);
                                throw new ChangeVetoedException(message);
                            }
                            // Status is set only after beforeTransition accepts, so vetoed
                            // transitions never change the status.
                            item.setStatus(transition.getToStatus());
                        }

                        // clear sensitive transient fields
                        clearSensitiveTransientFields(request, layout.getFields(), item);

                        // again detect what has changed
                        changes = TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
                        // check all modifications
                        changes = verifyModifications(request, user, changes, resolver, item, prev,
                                layout, transition, skipPermissionCheck, validateReferences, options);

                        // delete the comment attachments that were not added to the item
                        if (attachments.size() > 0 && (item.getAttachments() == null || !item.getAttachments().containsAll(attachments))) {
                            artifactDao.delete(user, attachments);
                        }

                        // run the update actions if anything has changed
                        if (changes.size() > 0) {
                            ActionData<TrackerItemUpdateDto> updData = null;
                            List<WorkflowActionCall> updActions = null;
                            // IGNORE_INVALID_TRANSITION also skips the update actions and, further
                            // down, the transition guard.
                            if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
                                update = new TrackerItemUpdateDto(layout, prev, item, transition, changes);
                                updActions = getUpdateActions(user, update, resolver);
                                if (updActions != null && updActions.size() > 0) {
                                    if (actionData != null) {
                                        updData = new ActionData<TrackerItemUpdateDto>(actionData.getComment(), actionData.getCommentFormat(), request);
                                    } else {
                                        updData = new ActionData<TrackerItemUpdateDto>(request);
                                    }
                                    updData.setData(update);
                                    if ((message = executeBefore(new WorkflowEvent<>(
                                            true, transition, item, user, request, updData, layout, resolver), updActions)) != null) {
                                        log.warn("Update [" + update + "] of [" + item + "] denied: " + message);
                                        throw new ChangeVetoedException(message);
                                    }
                                    // reset status once again if set previously
                                    if (transition != null) {
                                        item.setStatus(transition.getToStatus());
                                    }
                                    // again detect what has changed after update execution
                                    changes = TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
                                }
                            }
                            // do we have any modification at last?
                            if (changes.size() > 0) {
                                // prepare/set some field values before update
                                List<TrackerLayoutLabelDto> changedFields = new ArrayList<TrackerLayoutLabelDto>(changes.size());
                                for (TrackerItemHistoryEntryDto change : changes) {
                                    TrackerLayoutLabelDto field = change.getField();
                                    if (field != null) {
                                        changedFields.add(field);
                                        // assignedAt follows the assignee: cleared when the
                                        // assignee list is empty, otherwise set to this update's
                                        // modifiedAt.
                                        if (TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID.equals(field.getId())) {
                                            if (item.getAssignedTo() == null || item.getAssignedTo().isEmpty()) {
                                                item.setAssignedAt(null);
                                            } else {
                                                item.setAssignedAt(item.getModifiedAt());
                                            }
                                        }
                                    }
                                }
                                if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
                                    checkTransitionGuard(request, transition, item);
                                }
                                // distribute fields to child items conditionally
                                if (prev.getChildren() != null && !prev.getChildren().isEmpty() && !options.contains(ActionOptions.DONT_DISTRIBUTE)) {
                                    distribute(user, item, changedFields, request);
                                }
                                // process the item before saving, after the distribution
                                CodeBeamerWikiContext wikiContext = processBeforeSaving(request, user, item, layout.getFields());

                                // The save, history, references and after-save processing are
                                // skipped inside a proxy transaction; scheduling and events below
                                // still run.
                                if (!Common.isProxyTransaction()) {
                                    // check changes
                                    checkChangesForSuspectedUpdate(item, changes, params);
                                    // modify
                                    trackerItemDao.update(item, params);
									// recalculate changes to get the stored old/new values
                                    changes = TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
                                    // store the history and update the status based references of this item
                                    trackerItemHistoryDao.create(changes);
                                    trackerItemStatusBasedReferenceDao.updateUnresolvedReferenceHierarchy(user, item, prev);
                                    processAfterSaving(item, layout.getFields(), wikiContext);
                                }

                                schedule(user, tracker, Collections.singleton(item), true);
                                // notify after update action executors
                                if (updData != null) {
                                    executeAfter(new WorkflowEvent<>(
                                            false, transition, item, user, request, updData, layout, resolver), updActions);
                                } else {
                                    if (actionData != null) {
                                        updData = new ActionData<TrackerItemUpdateDto>(actionData.getComment(), actionData.getCommentFormat(), request);
                                    } else {
                                        updData = new ActionData<TrackerItemUpdateDto>(request);
                                    }
                                }
                                updData.setData(update = new TrackerItemUpdateDto(layout, prev, item, transition, changes));
                                update.setOptions(options);
                                eventMulticaster.fire(Updated, new BaseEvent<>(false, item, prev, user, request, updData));
                                // when the status has changed, pending reviews are closed
                                if (update.modified(TrackerItemFieldHandler.STATUS_LABEL_ID)) {
                                    update("closePendingTrackerItemReviews", item.getId());
                                }
                                // invoke the transition's after methods
                                if (transition != null) {
                                    afterTransition(new WorkflowEvent<>(
                                            false, transition, item, user, request, updData, layout, resolver), actions);
                                }

                                if (item.getParent() != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
                                    // worklog items only aggregate the spent hours to the parent
                                    if (TrackerTypeDto.WORKLOG.isInstance(tracker)) {
                                        TrackerLayoutLabelDto spentHrs = layout.getField(TrackerItemFieldHandler.SPENT_H_LABEL_ID);
                                        // aggregate only if the SPENT_H field is modified
                                        if (spentHrs != null && changedFields.contains(spentHrs)) {
                                            aggregate(user, item.getParent().getId(), Collections.singletonList(spentHrs), false, request);
                                        }
                                    } else {
                                        aggregate(user, item.getParent().getId(), changedFields, false, request);
                                    }
                                }
                            } else {
                                log.info("No more modification (after changer handler execution) on " + item);
                            }
                        } else {
                            log.info("No modification (after security checkup) on " + item);
                        }
                        return null;
                    }
                });
                //Update description for all attachments
                if (!CollectionUtils.isEmpty(commentAndAttachments)) {
                    for (ArtifactDto artifact : commentAndAttachments) {
                        String updatedDescription = artifactManager.updateNonImageLinksWithIDs(item, commentAndAttachments, artifact.getDescription(), "?task_id=%d&artifact_id=%d]");
                        artifact.setDescription(updatedDescription);
                        artifactManager.update(user, artifact, null, request);
                    }
                }
            } catch (Exception ex) {
                // Any failure puts the original description back, then rethrows the declared
                // checked exceptions as they are and wraps or rethrows anything else.
                item.setDescription(unmodifiedDescription);
                TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
                TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
                TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
                TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);
                TransactionSupport.reThrow(ex);
            }
        } finally {
            TrackerItemFilterEL.FieldValueResolver.origItem.set(null);
            unlockBranch(root);
        }
        // Changes to test and requirement type items clear the test run cache; this runs only
        // after a successful update and unlock.
        if (item.isA(TYPES_INVALIDATING_COVERAGE)) {
            testRunManager.clearCache();
        }
    }

    /**
     * Adds the item id to the EXCLUDE_FROM_SUSPECTED_UPDATE set in params only when every changed
     * field with a layout entry is marked to omit suspected changes; params must be non-null and
     * mutable for that case.
     */
    private void checkChangesForSuspectedUpdate(TrackerItemDto item, List<TrackerItemHistoryEntryDto> changes, Map<TrackerItemDaoImpl.Param, Object> params) {
        boolean omitSuspected = false;
        // check the omitSuspectedChange attribute
        if (changes != null && changes.size() > 0) {
            boolean hasNotOmitSuspectedField = false;
            TrackerDto tracker = item.getTracker();
            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance();
            BasicLayoutDto layout = fieldHandler.getBasicLayout(tracker.getId());
            for (TrackerItemHistoryEntryDto change : changes) {
                if (change.getField() == null) continue;
                TrackerLayoutLabelDto field = null;
                // Table cell changes are looked up by their column's id, so the column's omit
                // setting applies to every cell in it.
                if (change.getField().isTableCell()) {
                    field = layout.getField(TrackerLayoutLabelDto.getTableColumnId(change.getField().getId()));
                } else {
                    field = layout.getField(change.getField().getId());
                }
                // Because && binds tighter than ||, this reads as (field != null && flag == null)
                // || !flag, so a null field reaches getOmitSuspectedChange(); any field without
                // the omit flag set to true stops the scan.
                if (field != null && field.getOmitSuspectedChange() == null || !field.getOmitSuspectedChange()) {
                    hasNotOmitSuspectedField = true;
                    break;
                }
            }
            // An empty or null change list leaves omitSuspected false, so nothing is excluded.
            if (!hasNotOmitSuspectedField) {
                omitSuspected = true;
            }
        }
        if (omitSuspected) {
            // The set is created on first use and stored back into params, so later entries for
            // other items land in the same collection.
            Collection<Integer> excludeIds = (Collection<Integer>) params.get(TrackerItemDaoImpl.Param.EXCLUDE_FROM_SUSPECTED_UPDATE);
            if (excludeIds == null) {
                params.put(TrackerItemDaoImpl.Param.EXCLUDE_FROM_SUSPECTED_UPDATE, excludeIds = new HashSet<Integer>());
            }
            excludeIds.add(item.getId());
        }
    }

    /**
     * Without ALLOW_EDIT_VIA_MERGE in options, or with null options, this is always false,
     * whatever the user's permissions.
     */
    public boolean allowMerge(TrackerDto tracker, UserDto user, EnumSet<ActionOptions> options) {
        boolean result = false;
        if (options != null && options.contains(ActionOptions.ALLOW_EDIT_VIA_MERGE)) {
            result = EntityCache.getInstance(user).hasPermission(tracker, TrackerPermission.issue_suspected_merge);
        }
        return result;
    }

    /**
     * Children are loaded again and cloned so the distribution rules change copies, then each copy
     * goes through the full update path with DISTRIBUTE_OPTIONS; the recursion continues down the
     * hierarchy.
     */
    protected void distribute(UserDto user, TrackerItemDto parent, Collection<TrackerLayoutLabelDto> fields,
            HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        if (parent != null) {
            Map<TrackerLayoutLabelDto, DistributionRule> distributed = this.ruleEngine.collectRuleFields(DistributionRule.class, fields);
            // Nothing is loaded when none of the changed fields has a distribution rule.
            if (!distributed.isEmpty()) {
                // load the children of the parent item
                List<TrackerItemDto> children = this.trackerItemDao.findSubItems(null, parent);
                if (children != null && !children.isEmpty()) {
                    ActionData action = new ActionData<TrackerItemManager.ActionOptions>(request);
                    action.setData(DISTRIBUTE_OPTIONS);
                    // clone all children, in order to distribute the changes
                    for (ListIterator<TrackerItemDto> child = children.listIterator(); child.hasNext(); ) {
                        child.set(child.next().clone());
                    }
                    // apply each distribution rule to the children
                    for (Map.Entry<TrackerLayoutLabelDto, DistributionRule> field : distributed.entrySet()) {
                        field.getValue().distribute(parent, field.getKey(), children);
                    }
                    for (final TrackerItemDto child : children) {
                        update(user, child, action);
                    }
                }
            }
        }
    }

    /**
     * Stores the new modifiedAt date of the given item into the database without any update logic.
     *
     * @param user current user
     * @param item with the new modifiedAt date
     * @param actionData additional data of the action
     */
    public void updateAsModified(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException {
        // An invalid user or item is ignored with only a warning.
        if (!validate(user, item, false)) {
            log.warn("Ignoring updateAsModified() by anonymous user");
            return;
        }

        //Only sysadmin can change the modification date
        if (!userManager.isSystemAdministrator(user)) {
            String msg = "Modification date can't modified by non-sysadmin user (id: " + user.getId() + ") on tracker item (id: " + item.getTracker().getId() + ")";
            log.error(msg);
            throw new AccessRightsException(msg);
        }
        trackerItemDao.updateAsModified(item);
    }

    protected TrackerItemDto checkDestination(HttpServletRequest request, UserDto user, TrackerItemDto destination,
            boolean forInsert) throws AccessRightsException {
        // Resolves where copies go. A destination with an id means "relative to this item" and
        // yields the stored item. A destination without an id but with a tracker yields the
        // destination itself, with its tracker replaced by the loaded one. Returns null when
        // destination is null or names neither.
        if (destination != null) {
            TrackerDto tracker = null;
            TrackerItemDto parent = null;

            if (destination.getId() != null) {
                // A null lookup result is treated as no read access to the target item.
                if ((parent = trackerItemDao.findById(user, destination.getId())) == null) {
                    throw new AccessRightsException(getText(request,
                            "issue.copy.move.destination.denied", "User {0} cannot copy/move to {1}: Permission denied", user, destination));
                }
                tracker = parent.getTracker();

                // For a branch item, permission is checked against the branch tracker instead of
                // the tracker the item belongs to.
                if (parent.isBranchItem()) {
                    tracker = EntityCache.getInstance(user).getTracker(parent.getBranch().getId());
                }
            }
            else {
                if (destination.getTracker() == null) {
                    return null;
                }

                tracker = trackerManager.findById(user, destination.getTracker().getId());
            }

            // Insertion also needs a writable tracker and the issue_add permission. A missing
            // tracker fails whether or not forInsert is set.
            if (tracker == null || (forInsert &&
                    !(tracker.isWritable() && EntityCache.getInstance(user).hasPermission(tracker, TrackerPermission.issue_add)))) {
                throw new AccessRightsException(getText(request,
                        "issue.write.permission.denied", "User {0} has no write permission for {1}", user, tracker != null ? trackerManager.getName(request.getLocale(), tracker) : destination.getTracker()));
            }

            if (parent != null) {
                return parent;
            }

            destination.setTracker(tracker);
            return destination;
        }

        return null;
    }

    /**
     * Copies the given Tracker Items into a tracker, under the given parent
     *
     * @param request the HTTP Servlet Request
     * @param user the user who performs the copy
     * @param copyItems List of TrackerItemDto to be copied
     * @param tracker a tracker where copy has to be created
     * @param fieldMapping contains mappings from old to newly created Fields
     * @param parent the parent of the newly created Items
     * @param copyChildren whether the children will be copied
     * @return A Map of old TrackerItemDto to new TrackerItemDto
     */
    @SuppressWarnings("unchecked")
    public Map<TrackerItemDto, TrackerItemDto> copyItemsForBranch(final HttpServletRequest request, final UserDto user, final List<TrackerItemDto> copyItems,
                                                                  final TrackerDto tracker, final Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, final TrackerItemDto parent,
                                                                  final boolean copyChildren, TrackerItemCopyOpts copyOpts) {
        Map<TrackerItemDto, TrackerItemDto> copiedItems = new HashMap<TrackerItemDto, TrackerItemDto>();

        try {
            // Missing values are tolerated for the whole copy and the flag is always cleared
            // afterwards.
            if (request != null) {
                request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
            }

            final Set<Integer> itemIds = PersistenceUtils.grabIdSet(copyItems);

            Predicate<TrackerItemDto> copyOnlyParameterPredicate = null;
            // Without children, only the listed items pass the isCopied predicate, so their
            // descendants are not copied.
            if (!copyChildren) {
                copyOnlyParameterPredicate = new FilterPredicate<TrackerItemDto>() {

                    @Override
                    public boolean apply(@Nullable TrackerItemDto trackerItemDto) {
                        // Only non-null items reach this through evaluate. Calling apply directly
                        // with null would throw.
                        return itemIds.contains(trackerItemDto.getId());
                    }

                    @Override
                    public boolean evaluate(Object o) {
                        return o instanceof TrackerItemDto && apply((TrackerItemDto) o);
                    }

                };
            }
            // copyOpts is mutated here, so a caller-supplied instance keeps this predicate
            // afterwards.
            if (copyOpts == null) {
                copyOpts = new TrackerItemCopyOpts();
            }
            copyOpts.setIsCopied(copyOnlyParameterPredicate);
            CopyAction transferTrackerItems = new CopyAction(request, user, copyItems, null,
                    tracker, parent, Position.Child, fieldMapping, copyOpts);
            copiedItems = doInTransaction(transferTrackerItems);
        } catch (Exception ex) {
            TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
            TransactionSupport.reThrow(ex);
        } finally {
            if (request != null) {
                request.removeAttribute("ignoreMissingFieldValues");
            }
        }

        return copiedItems;
    }

    /**
     * Copies TrackerItemDto.
     *
     * @param request HTTP servlet request
     * @param user UserDto
     * @param items TrackerItemDto items
     * @param destination tracker items will be copied here
     * @param baseline optional baseline filter
     * @param fieldMapping contains mappings which maps old fieldIds to newly created fieldIds
     * @param copyOpts copy options {@link TrackerItemCopyOpts}
     * @return a Map from old items to new items
     * @throws AccessRightsException when user has no right to add a new issue to the destination
     * @throws TimeoutException when timeout
     */
    @SuppressWarnings("unchecked")
    public Map<TrackerItemDto, TrackerItemDto> copy(HttpServletRequest request, UserDto user, Collection<?> items,
            TrackerItemDto destination, Baseline baseline,
            Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, TrackerItemCopyOpts copyOpts)
                    throws AccessRightsException, IncompatibleTargetTrackerException, TimeoutException, ChangeVetoedException {
        Map<TrackerItemDto, TrackerItemDto> copiedItems = Collections.emptyMap();
        // Anonymous users never copy; they get an empty map instead of an exception.
        if ( Config.isAnonymousUser(user) ) {
            log.warn("Ignoring copy() by anonymous user");
            return Collections.emptyMap();
        }

        TrackerItemDto parent = checkDestination(request, user, destination, true);
        if (parent == null) {
            return Collections.emptyMap();	// invalid input destination
        }

        Position position = Position.Child;
        // The destination name may carry a Position constant, such as Before or After. Any name
        // that is not a valid constant leaves the default Child in place.
        if (StringUtils.isNotBlank(destination.getName())) {
            try {
                position = Position.valueOf(destination.getName());
            } catch (Throwable t) {
                // NOP
            }
        }

        // The tracker is taken before parent is cleared. A tracker-only destination has a null id
        // and means "top level of that tracker".
        TrackerDto tracker = parent.getTracker();
        if (parent.getId() == null) {
            parent = null;
        }

        trackerManager.checkUserLicense(request, user, tracker, 1);

        List<TrackerItemDto> sourceItems = null;
        if (baseline != null) {
            //Use the baseline tracker item
            List<TrackerItemRevisionDto> revisions = new ArrayList<TrackerItemRevisionDto>(items.size());
            //Setup itemId, revision pairs to find the exact revision
            baseline.getItemRevisions(PersistenceUtils.grabIdSet(items));
            // Items without a revision in the baseline are skipped, so the result can hold fewer
            // items than were requested.
            for (Integer itemId : PersistenceUtils.grabIdSet(items)) {
                Integer revision = baseline.getItemRevision(itemId);
                if (revision != null) {
                    revisions.add(new TrackerItemRevisionDto(itemId, revision, baseline));
                }
            }

            //Query the sourceItems
            List<TrackerItemRevisionDto> itemRevs = trackerItemDao.findRevisions(user, revisions);
            if (itemRevs != null && itemRevs.size() > 0) {
                sourceItems = new ArrayList<TrackerItemDto>(itemRevs.size());
                for (TrackerItemRevisionDto itemRev : itemRevs) {
                    if (itemRev != null && itemRev.getDto() != null) {
                        sourceItems.add( itemRev.getDto() );
                    }
                }
            }
        } else {
            sourceItems = trackerItemDao.findById(user, items);
        }

        // Nothing resolvable to copy: return before taking the branch lock.
        if (sourceItems == null || sourceItems.isEmpty()){
            return Collections.emptyMap();
        }

        // The lock is released in finally, whatever happens inside the transaction.
        Integer root = lockBranch(parent);
        try {
            // In a copied branch some fields may not be shown, so empty values there must not
            // count as errors. The flag is removed in finally so it does not leak into later
            // processing of this request.
            if (request != null) {
                //if copying a complete branch, sometimes not all fields are shown, show that no values are present in not shown fields is not an error
                request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
            }

            CopyAction transferTrackerItems = new CopyAction(request, user, sourceItems, baseline, tracker,
                    parent, position, fieldMapping, copyOpts);
            copiedItems = doInTransaction(transferTrackerItems);
        } catch (Exception ex) {
            // Order matters. Known checked exceptions are rethrown as their declared types, and
            // anything else is left to reThrow.
            TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
            TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
            TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
            TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);
            TransactionSupport.reThrow(ex);
        } finally {
            unlockBranch(root);
            if (request != null) {
                request.removeAttribute("ignoreMissingFieldValues");
            }
        }

        return copiedItems;
    }

    /**
     * Copies the items in the new transaction.
     */
    protected class CopyAction implements TransactionCallback<Map<TrackerItemDto, TrackerItemDto>> {

        private HttpServletRequest request;
        private UserDto user;
        private List<TrackerItemDto> sourceItems;
        private Baseline baseline;
        private TrackerDto tracker;
        private TrackerItemDto parent;
        private Position position;
        private Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping;
        private TrackerItemCopyOpts copyOpts;

        public CopyAction(HttpServletRequest request, UserDto user, List<TrackerItemDto> sourceItems, Baseline baseline,
                TrackerDto tracker, TrackerItemDto parent, Position position, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping,
                TrackerItemCopyOpts copyOpts) {
            super();
            this.request = request;
            this.user = user;
            this.sourceItems = sourceItems;
            this.baseline = baseline;
            this.tracker = tracker;
            this.parent = parent;
            this.position = position;
            this.fieldMapping = fieldMapping;
            this.copyOpts = copyOpts;
        }

        @Override
        public Map<TrackerItemDto, TrackerItemDto> doInTransaction(TransactionStatus transaction) throws Exception {
            // Defaults are applied here as well, because this callback can be built with null
            // options, as in copy().
            if (copyOpts == null) {
                copyOpts = new TrackerItemCopyOpts();
            }
            return copyItems(request, transaction, user, sourceItems, baseline,
                    tracker, parent, position, fieldMapping, copyOpts);
        }

    }

    /**
     * Does the copy of the items.
     */
    protected Map<TrackerItemDto, TrackerItemDto> copyItems(HttpServletRequest request, TransactionStatus transaction, UserDto user,
            List<TrackerItemDto> sourceItems, Baseline baseline, TrackerDto tracker,
            TrackerItemDto parent, Position position, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping,
            TrackerItemCopyOpts copyOpts
            ) throws Exception {
        if (copyOpts == null) {
            copyOpts = new TrackerItemCopyOpts();
        }
        Map<Integer, TrackerItemDto> itemsToTransfer = new LinkedHashMap<Integer, TrackerItemDto>();
        // Fills itemsToTransfer in encounter order (LinkedHashMap) with items reachable from the
        // sources, filtered by the isCopied predicate. It runs before the loop below, so a source
        // already reached this way counts as a duplicate there.
        collectItemsToTransfer(sourceItems, itemsToTransfer, false, copyOpts.getIsCopied());

        TrackerItemDto effectiveParent = parent;
        // With Before or After the copies become siblings of parent, so the folder check below has
        // to use parent's own parent. With Child, parent itself is the container.
        if (parent != null && (position == Position.Before || position == Position.After)) {
            effectiveParent = parent.getParentItem();
        }

        Iterator<TrackerItemDto> it = sourceItems.iterator();
        while (it.hasNext()) {
            TrackerItemDto sourceItem = it.next();
            // A source is dropped when it is null, has no id, was already collected as a
            // descendant of another source, or is a folder while the effective parent is not a
            // folder. Removing it from sourceItems keeps it out of the top-level copies, so it is
            // copied at most once.
            if (sourceItem == null || sourceItem.getId() == null || itemsToTransfer.containsKey(sourceItem.getId())
                    || (effectiveParent != null && sourceItem.isFolder()
                    && !effectiveParent.isFolder())) {
                it.remove();
            } else {
                itemsToTransfer.put(sourceItem.getId(), sourceItem);
            }
        }

        // Capacities are estimates of about four attachments or associations per source item. For
        // example, 10 sources start with room for 40; the collections grow as needed.
        Map<ArtifactDto, ArtifactDto> copiedAttachments = new HashMap<ArtifactDto, ArtifactDto>(sourceItems.size() * 4);
        List<AssociationDto<?, ?>> copiedAssociations = new ArrayList<AssociationDto<?, ?>>(sourceItems.size() * 4);

        Map<TrackerItemDto, TrackerItemDto> copiedItems = transferItems(request, user, transaction, tracker, parent, position, false,
        sourceItems, itemsToTransfer, null, baseline, copiedAttachments, copiedAssociations, fieldMapping, null, TrackerItemFieldHandler.getInstance(user),
        copyOpts);

        // Aggregation runs on the container that received the copies: parent itself for Child, and
        // parent's parent for Before or After. Nothing is aggregated when that container is null.
        if (parent != null) {
            if (position != Position.Child) {
                parent = parent.getParentItem();
            }

            if (parent != null) {
                aggregate(user, parent.getId(), null, true, request);
            }
        }

        if (copiedItems != null && copiedItems.size() > 0) {
            //Map the originals to their copies
            List<TrackerItemDto> copies = new ArrayList<TrackerItemDto>(copiedItems.size());
            Map<ReferenceDto<?>, ReferableDto> itemMap = new HashMap<ReferenceDto<?>, ReferableDto>(copiedItems.size());
            Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap = new HashMap<Integer, Map<ReferenceDto<?>, ReferableDto>>(4);
            for (Map.Entry<TrackerItemDto, TrackerItemDto> copied : copiedItems.entrySet()) {
                // Pairs with a null side are left out, so the result may still map such entries
                // that no later step processes.
                if (copied.getKey() != null && copied.getValue() != null) {
                    copies.add(copied.getValue());
                    itemMap.put(new ReferenceDto(copied.getKey()), copied.getValue());
                }
            }
            // refMap is keyed by entity type. Items always get an entry, attachments only when any
            // were copied. Wiki replacements and the lookup map are both built from it.
            refMap.put(EntityCache.TRACKER_ITEM_TYPE, itemMap);

            if (copiedAttachments.size() > 0) {
                Map<ReferenceDto<?>, ReferableDto> attachmentMap = new HashMap<ReferenceDto<?>, ReferableDto>(copiedAttachments.size());
                for (Map.Entry<ArtifactDto, ArtifactDto> copied : copiedAttachments.entrySet()) {
                    if (copied.getKey() != null && copied.getValue() != null) {
                        attachmentMap.put(new ReferenceDto(copied.getKey()), copied.getValue());
                    }
                }
                refMap.put(EntityCache.ARTIFACT_TYPE, attachmentMap);
            }

            //Replacements for interwiki references
            Map<Pattern, WikiMarkupProcessor.ReferencesReplacementLogic> replacements = wikiMarkupProcessor.getReplacements(refMap);

            //Entity references collected while processing the copies
            List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences = new ArrayList<EntityReferenceDto<ReferableDto, ReferableDto>>(
                    copiedItems.size() * 4 + copiedAttachments.size());

            // Lookup map for replacing the references
            Map<Integer, Map<Integer, Integer>> refLookupMap = artifactManager.convertReferenceMapToLookupMap(refMap);

            for (TrackerItemDto copy : copies) {
                processAfterCopying(request, transaction, user, copy, refMap, replacements, entityReferences, false, refLookupMap);
            }

            // The copies were already validated and permitted during transfer. These flags keep
            // the follow-up update from re-locking, re-checking, mailing or notifying for every
            // copy.
            EnumSet<ActionOptions> actionData = EnumSet.of(
                    ActionOptions.DONT_LOCK,
                    ActionOptions.DONT_SEND_EMAIL,
                    ActionOptions.IGNORE_INVALID_TRANSITION,
                    ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES,
                    ActionOptions.NO_PERMISSION_CHECK,
                    ActionOptions.NO_REFERENCE_VALIDATION,
                    ActionOptions.NO_NOTIFICATION);

            // getAggregate() is tri-state. Null keeps the defaults (aggregation and distribution
            // run), true forces them on, and false suppresses both for the update of every copy.
            if (copyOpts.getAggregate() != null) {
                EnumSet<ActionOptions> aggrOpts = EnumSet.of(ActionOptions.DONT_AGGREGATE, ActionOptions.DONT_DISTRIBUTE);
                if (copyOpts.getAggregate()) {
                    actionData.removeAll(aggrOpts);
                } else {
                    actionData.addAll(aggrOpts);
                }
            }
            // A second pass is needed: processAfterCopying must first rewrite references in all
            // copies, using refMap, before any copy is saved.
            for (TrackerItemDto copy : copies) {
                //Update the copies (copied references within an item will be saved here)
                update(user, copy, new ActionData(request, actionData));
            }

            //Update the interWiki references on attachments
            artifactManager.rewriteInterwikiReferences(request, transaction, user, copiedAttachments.values(), refMap, replacements, entityReferences);

            //Update the associations
            associationDao.updateAfterCopying(transaction, copiedAssociations, refMap);

            ListIterator<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferencesIt = entityReferences.listIterator();
            while(entityReferencesIt.hasNext()) {
                EntityReferenceDto<ReferableDto, ReferableDto> currentRef = entityReferencesIt.next();
                // References to tracker items held in table column fields are dropped before the
                // bulk create, so only the remaining references are copied as entity references.
                if (currentRef.getTo() != null &&
                        EntityCache.TRACKER_ITEM_TYPE.equals(currentRef.getTo().getTypeId()) &&
                        currentRef.getFieldId() != null &&
                        TrackerLayoutLabelDto.isTableColumn(currentRef.getFieldId())){
                    entityReferencesIt.remove();
                }
            }
            //Copy the entity references
            entityReferenceDao.create(transaction, entityReferences);
            entityLabelDao.copyEntityLabels(user, copiedItems);
        }

        return copiedItems;
    }

    /**
     * Process the wiki-markup of the item's description and rich text fields after copying,
     * and replace the values of reference fields and reference table columns based on the given maps.<br/>
     * Side effects:<br/>
     * <ul><li>Updates the <code>item</code> DTO with the processed values.</li>
     * <li>Mutates the <code>entityReferences</code> by adding new references.</li></ul>
     * @param request
     * @param txStatus
     * @param user
     * @param item The item to process
     * @param refMap Replacement map for each reference typeId -> old reference -> new reference
     * @param replacements Replacement map for developer defined reference formats
     * @param entityReferences collects new {@link EntityReferenceDto} references.
     * @param onlyWiki Whether only wiki-markup processing should be performed. Having <b>true</b> value causes to skip
     * replacement of custom reference field values.
     * @param refLookupMap passed on to the wiki-markup processing
     * @return true if item was modified by this method
     * @throws Exception
     */
    protected boolean processAfterCopying(HttpServletRequest request, TransactionStatus txStatus, UserDto user,
            TrackerItemDto item, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap,
            Map<Pattern, ? extends RegexpUtils.IReplacementLogic> replacements,
            List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences,
            boolean onlyWiki, Map<Integer, Map<Integer, Integer>> refLookupMap) throws Exception {
        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, user);
        boolean modified = false;
        if ("W".equalsIgnoreCase(item.getDescriptionFormat())
                && StringUtils.isNotBlank(item.getDescription())) {
            String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, 80, item.getDescription(), replacements, entityReferences, refLookupMap);
            // Identity comparison, not equals(): the processor is expected to return the same
            // String instance when it changes nothing, so only a new instance marks the
            // description as modified.
            if (processed != item.getDescription()) {
                item.setDescription(processed);
                modified = true;
            }
        }
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        TrackerLayoutDto trackerLayout = fieldHandler.getBasicLayout(item.getTracker().getId());
        for (TrackerLayoutLabelDto field : trackerLayout.getFields()) {
            // Formula-computed fields are skipped because their values are derived rather than
            // stored, so rewriting them after a copy would have no lasting effect.
            if (field != null && field.getId() != null && field.getCompiledFormula() == null) {
                // Input type 10 is handled here as a wiki rich text field; only user-defined
                // fields of that type have their markup rewritten.
                if (field.isUserDefined() && field.getInputType() == 10) {
                    // replace values in rich text fields
                    int idx = TrackerLayoutLabelDto.getCustomFieldIndex(field.getId());
                    String markup = item.getCustomField(idx);
                    if (StringUtils.isNotBlank(markup)) {
                        String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, field.getId(), markup,  replacements, entityReferences, refLookupMap);
                        // Same identity check as for the description; an unchanged field keeps its
                        // value and does not set the modified flag.
                        if (processed != markup) {
                            item.setCustomField(idx, processed);
                            modified = true;
                        }
                    }
                } else if (TrackerItemFieldHandler.fieldIsReference(field) && !onlyWiki
                        && !field.isForeignKey() && !TrackerItemFieldHandler.isBranchReferenceField(field)) {
                    Object value = field.getValue(item);
                    if (value instanceof List<?>) {
                        @SuppressWarnings("unchecked")
                        List<? extends IdentifiableDto> dtos = (List<? extends IdentifiableDto>) value;
                        if (dtos.size() > 0) {
                            // The new list keeps every element in its original order, swapping in
                            // the mapped entity where the refMap has one and keeping the old
                            // element otherwise.
                            List<IdentifiableDto> checked = new ArrayList<>(dtos.size());
                            boolean replace = false;
                            for (IdentifiableDto dto : dtos) {
                                if (dto instanceof ReferableDto) {
                                    ReferenceDto<?> ref = new ReferenceDto<>((ReferableDto)dto);
                                    Map<ReferenceDto<?>, ReferableDto> rmap = refMap.get(ref.getTypeId());
                                    if (rmap != null) {
                                        ReferableDto nref = rmap.get(ref);
                                        // A mapped target that is not an IdentifiableDto cannot be
                                        // stored in this list, so the original element is kept.
                                        if (nref instanceof IdentifiableDto) {
                                            dto = (IdentifiableDto)nref;
                                            replace = true;
                                        }
                                    }
                                }
                                checked.add(dto);
                            }
                            // The field is written back only if at least one element was replaced,
                            // leaving untouched lists as they are.
                            if (replace) {
                                field.setValue(item, checked);
                                modified = true;
                            }
                        }
                    }
                } else {
                    if (field.isTable()) {
                        List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                        if (columns != null && columns.size() > 0) {
                            int tableIdx = TrackerLayoutLabelDto.getTableIndex(field.getId().intValue());
                            columnLoop:
                            for (TrackerLayoutLabelDto column : columns) {
                                if (column.getCompiledFormula() != null) {
                                    continue columnLoop;
                                }
                                int colIdx = column.getTableColumnIndex();
                                if (column.getInputType() == 10) {
                                    // replace values in rich text table fields
                                    @SuppressWarnings("unchecked")
                                    List<String> columnValues = (List<String>) column.getValue(item);
                                    if (columnValues != null && columnValues.size() > 0) {
                                        // A ListIterator is used so that each cell is replaced in
                                        // the column list and previousIndex() gives the row index
                                        // for setTableCell.
                                        ListIterator<String> it = columnValues.listIterator();
                                        while (it.hasNext()) {
                                            String markup = it.next();
                                            if (StringUtils.isNotBlank(markup)) {
                                                // Null is passed for the reference collector;
                                                // references for the whole column are gathered once
                                                // after the loop instead.
                                                String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, column.getId(), markup, replacements, null, refLookupMap);
                                                if (processed != markup) {
                                                    it.set(processed);
                                                    item.setTableCell(tableIdx, it.previousIndex(), colIdx, processed);
                                                    modified = true;
                                                }
                                            }
                                        }
                                        // References are extracted from the joined cell values
                                        // after replacement, so they point at the new entities.
                                        // Cells are joined with a space so that markup from
                                        // adjacent rows does not run together.
                                        entityReferences.addAll(wikiMarkupProcessor.getReferences(wikiContext, column.getId().intValue(), StringUtils.join(columnValues, ' ')));
                                    }
                                } else if (TrackerItemFieldHandler.fieldIsReference(column)) {
                                    // replace custom reference in table fields
                                    @SuppressWarnings("unchecked")
                                    List<String> columnValues = (List<String>) column.getValue(item);
                                    if (columnValues != null && columnValues.size() > 0) {
                                        // A set removes duplicates, so a reference that appears in
                                        // several rows yields only one EntityReferenceDto.
                                        Set<ReferenceDto<?>> references = new HashSet<>();
                                        ListIterator<String> it = columnValues.listIterator();
                                        while (it.hasNext()) {
                                            List<ReferenceDto<?>> refs = TrackerItemFieldHandler.decodeFieldReferences(column.getId(), it.next());
                                            if (refs != null && refs.size() > 0) {
                                                boolean replace = false;
                                                ListIterator<ReferenceDto<?>> rit = refs.listIterator();
                                                while (rit.hasNext()) {
                                                    ReferenceDto<?> ref = rit.next();
                                                    Map<ReferenceDto<?>, ReferableDto> rmap = refMap.get(ref.getTypeId());
                                                    if (rmap != null) {
                                                        ReferableDto nref = rmap.get(ref);
                                                        if (nref != null) {
                                                            rit.set(new ReferenceDto<>(nref));
                                                            replace = true;
                                                        }
                                                    }
                                                }
                                                // The cell is re-encoded only if a reference in it
                                                // changed; otherwise the stored string is left as it
                                                // was.
                                                if (replace) {
                                                    String encoded = ReferenceHandlerSupport.getReferenceIds(refs);
                                                    it.set(encoded);
                                                    item.setTableCell(tableIdx, it.previousIndex(), colIdx,  encoded);
                                                    modified = true;
                                                }
                                            }
                                            // Every decoded reference, replaced or not, is
                                            // collected so that all current references of the
                                            // column are recorded.
                                            references.addAll(refs);
                                        }
                                        if (references.size() > 0) {
                                            // The references are recorded as coming from this
                                            // item, so it needs an id by the time this runs.
                                            ReferenceDto<ReferableDto> from = new ReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, item.getId());
                                            for (ReferenceDto<?> reference : references) {
                                                entityReferences.add(new EntityReferenceDto(from, column.getId().intValue(), reference));
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return modified;
    }

    /**
     * Update items previously copied by this manager.
     * @param request
     * @param txStatus
     * @param user
     * @param items Items which should be updated.
     * @throws Exception
     */
    protected void updateAfterCopying(HttpServletRequest request, TransactionStatus txStatus,
            UserDto user, Collection<TrackerItemDto> items) throws Exception {
        updateAfterCopying(request, txStatus, user, items, false);
    }

    /**
     * Update items previously copied by this manager.
     * @param request
     * @param txStatus
     * @param user
     * @param items Items which should be updated.
     * @param isImport Whether the items were copied by an import.
     * @throws Exception
     */
    protected void updateAfterCopying(HttpServletRequest request,
            TransactionStatus txStatus,
            UserDto user,
            Collection<TrackerItemDto> items,
            boolean isImport) throws Exception {
        trackerItemDao.updateAfterCopying(txStatus, user, items, isImport);
    }

    /**
     * Move the issues - set a new parent issue in all those items.
     *
     * @param request
     * @param items
     *        the list of the items to move
     * @param destination
     *        the destination item, its name may hold the position relative to it
     * @return the map of moved items. Empty if move was not made
     */
    public Map<TrackerItemDto, TrackerItemDto> move(HttpServletRequest request, UserDto user, Collection<?> items,
            final TrackerItemDto destination, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping)
            throws AccessRightsException, IncompatibleTargetTrackerException, MoveToDescendantException, TimeoutException, ChangeVetoedException {
        Map<TrackerItemDto, TrackerItemDto> movedItems = Collections.emptyMap();
        // Anonymous users can never move items; the call returns an empty map without raising an
        // error.
        if (Config.isAnonymousUser(user)) {
            log.warn("Ignoring move() by anonymous user");
            return Collections.emptyMap();
        }
        TrackerItemDto parent = checkDestination(request, user, destination, false);
        if (parent == null) {
            return Collections.emptyMap();
        }
        Position position = Position.Child;
        // The destination's name can carry a Position constant name. A blank or unknown name
        // leaves the default Child position.
        if (StringUtils.isNotBlank(destination.getName())) {
            try {
                position = Position.valueOf(destination.getName());
            } catch (Throwable t) {
                // keep the default position
            }
        }

        TrackerDto tracker = parent.getTracker();
        // For a branch item, the target tracker is the branch's tracker rather than the parent's
        // own tracker.
        if (parent.isBranchItem()) {
            tracker = EntityCache.getInstance(user).getTracker(parent.getBranch().getId());
        }
        // A destination without an id stands only for the target tracker, so the items are moved
        // to the top level with no parent item.
        if (parent.getId() == null) {
            parent = null;
        }
        List<TrackerItemDto> sourceItems = trackerItemDao.findById(user, items);
        if (items != null && !items.isEmpty()) {
            Set<Integer> lockIds = new HashSet<>();
            // The target hierarchy's root is locked before any source item is checked, so the
            // destination tree cannot change during the move.
            TrackerItemDto root = getRootItem(parent);
            // lock hierarchy roots if applicable
            if (root != null && root.getId() != null) {
                lockIds.add(lockBranch(root));
            }
            try {
                Map<Integer, TrackerItemDto> parents = new HashMap<>();
                EntityCache cache = EntityCache.getInstance(user);
                TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
                // The license and add-permission checks on the target tracker run at most once,
                // the first time an item from another tracker is seen.
                boolean checked = false;
                for (TrackerItemDto item : sourceItems) {
                    checkLockedByAnotherUser(request, user, item);
                    if (!isEditable(request, user, item, null, resolver)) {
                        throw new AccessRightsException(getText(request, "issue.edit.permission.denied",
                                "User {0} has no permission to edit issue {1}", user.getName(), item.toString()));
                    }
                    if (!IdentifiableDto.equals(item.getTracker(), tracker)) {
                        // move between trackers require target type compatibility
                        if (!TrackerTypeDto.isCompatible(item.getTracker().getType(), tracker.getType())) {
                            throw new IncompatibleTargetTrackerException(getText(request,
                                "issue.copy.move.target.incompatible",
                                "{0} cannot be moved to {1}",
                                item,
                                trackerManager.getName(request.getLocale(), tracker)));
                        }
                        // Moving an item out of its tracker counts as deleting it there, so delete
                        // permission on the source tracker is required.
                        if (!cache.hasPermission(item.getTracker(), TrackerPermission.issue_delete)) {
                            throw new AccessRightsException(getText(request, "issue.delete.permission.denied",
                                    "User {0} has no permission to delete items from {1}",
                                    user, trackerManager.getName(request.getLocale(), item.getTracker())));
                        }
                        if (!checked) {
                            // check permission for the target location
                            trackerManager.checkUserLicense(request, user, tracker, 1);
                            if (!cache.hasPermission(tracker, TrackerPermission.issue_add)) {
                                throw new AccessRightsException(getText(request, "issue.write.permission.denied",
                                        "User {0} has no write permission for {1}",
                                        user, trackerManager.getName(request.getLocale(), tracker)));
                            }
                            checked = true;
                        }
                    }
                    IdentifiableDto oldParent = item.getParent();
                    // Each old parent is loaded only once so that its aggregates can be
                    // recalculated after the move.
                    if (oldParent != null && oldParent.getId() != null && !parents.containsKey(oldParent.getId())) {
                        parents.put(oldParent.getId(), trackerItemDao.findById(oldParent.getId()));
                    }
                    if ((root = getRootItem(item)) != null && root.getId() != null
                            // lock the item's root if it is not locked yet
                            && !lockIds.contains(root.getId())) {
                        Integer lockId = lockBranch(root);
                        // A null lock id means no new lock was taken, so there is nothing to
                        // release in the finally block.
                        if (lockId != null) {
                            // newly locked root, needs unlocking
                            lockIds.add(lockId);
                        }
                    }
                }
                Map<Integer, TrackerItemDto> itemsToTransfer = new HashMap<>();
                // This collects the descendants of the source items. A source item that is already
                // among them moves together with its ancestor, so it is dropped from the list of
                // items to move directly.
                collectItemsToTransfer(sourceItems, itemsToTransfer, false, null);
                for (Iterator<TrackerItemDto> it = sourceItems.iterator(); it.hasNext();) {
                    TrackerItemDto sourceItem = it.next();
                    if (sourceItem != null && sourceItem.getId() != null
                            && !itemsToTransfer.containsKey(sourceItem.getId())) {
                        // The clone and the tracker set on it are not used afterwards; the
                        // original sourceItem is what gets stored.
                        TrackerItemDto clone = new TrackerItemDto(sourceItem);
                        if (clone.getBranch() != null) {
                            clone.setTracker(EntityCache.getInstance(user).getTracker(clone.getBranch().getId()));
                        }
                        itemsToTransfer.put(sourceItem.getId(), sourceItem);
                    } else {
                        it.remove();
                    }
                }
                // Moving under one of the items being moved, or one of their descendants, would
                // create a cycle in the hierarchy.
                if (parent != null && itemsToTransfer.containsKey(parent.getId())) {
                    throw new MoveToDescendantException(getText(request, "issue.move.to.descendant",
                            "Cannot move items to a child/descendant of itself"));
                }
                try {
                    if (request != null) {
                        // This flag is set only for the duration of the transaction and is always
                        // removed in the finally block, so later request processing is not
                        // affected.
                        request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
                    }
                    movedItems = doInTransaction(new MoveAction(request, user, sourceItems, parents, itemsToTransfer,
                            tracker, parent, position, fieldMapping));
                } catch (Exception ex) {
                    // Only the listed checked exception types are rethrown as they are; any other
                    // exception is passed to reThrow.
                    TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
                    TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
                    TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
                    TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);
                    TransactionSupport.reThrow(ex);
                } finally {
                    if (request != null) {
                        request.removeAttribute("ignoreMissingFieldValues");
                    }
                }
            } finally {
                // unlock only locks we created
                for (Integer lockId : lockIds) {
                    unlockBranch(lockId);
                }
            }
        }
        return movedItems;
    }

    protected class MoveAction implements TransactionCallback<Map<TrackerItemDto, TrackerItemDto>> {
        private HttpServletRequest request;
        private UserDto user;
        private List<TrackerItemDto> sourceItems;
        private Map<Integer, TrackerItemDto> parents;
        private Map<Integer, TrackerItemDto> itemsToTransfer;
        private TrackerDto tracker;
        private TrackerItemDto parent;
        private Position position;
        private Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping;
        public MoveAction(HttpServletRequest request, UserDto user,
                List<TrackerItemDto> sourceItems, Map<Integer, TrackerItemDto> parents,
                Map<Integer, TrackerItemDto> itemsToTransfer,
                TrackerDto tracker, TrackerItemDto parent, Position position,
                Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping) {
            super();
            this.request = request;
            this.user = user;
            this.sourceItems = sourceItems;
            this.parents = parents;
            this.itemsToTransfer = itemsToTransfer;
            this.tracker = tracker;
            this.parent = parent;
            this.position = position;
            this.fieldMapping = fieldMapping;
        }
        @Override
        public Map<TrackerItemDto, TrackerItemDto> doInTransaction(TransactionStatus txStatus) throws Exception {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<>(2);
            Map<Integer, Map<Integer, Set<Integer>>> itemsStaff
                    = resolver.getItemsStaff(getItemIdsPerTrackerId());
            TrackerItemCopyOpts copyOpts = new TrackerItemCopyOpts()
                    .setAddCopiedChildrenToResult(false);
            Map<TrackerItemDto, TrackerItemDto> movedItems = transferItems(request, user, txStatus, tracker, parent, position, true, sourceItems, itemsToTransfer,
                    itemsStaff, null, null, null, fieldMapping, projRoleMembers, resolver, copyOpts);

            // Task notifications are updated in batches of 2 for the moved items.
            batch(txStatus, 2, movedItems.size(), "updateTaskNotificationTracker", movedItems.values());
            ChatOpsSupport.getInstance().deleteThreadIdByItems(PersistenceUtils.grabIds(sourceItems));
            // After the move, aggregates are recalculated on every old parent, because those
            // parents have lost children.
            if (parents.size() > 0) {
                for (TrackerItemDto oldParent : parents.values()) {
                    aggregate(user, oldParent.getId(), null, true, request);
                }
            }
            if (parent != null) {
                // For a sibling position (any value other than Child), the item that actually
                // receives the moved items is the destination's parent, so the aggregates are
                // recalculated there.
                if (position != Position.Child) {
                    parent = parent.getParentItem();
                }
                if (parent != null) {
                    aggregate(user, parent.getId(), null, true, request);
                }
            }
            return movedItems;
        }
        /**
         * Groups the ids of the items to transfer by their source tracker id, including only items
         * that come from a tracker other than the target. For example, items 5 and 6 in tracker 10
         * and item 7 in tracker 11 give {10=[5,6], 11=[7]}. If no item changes tracker, the result
         * is an empty, unmodifiable map.
         */
        protected Map<Integer, Set<Integer>> getItemIdsPerTrackerId() {
            Map<Integer, Set<Integer>> result = Collections.emptyMap();
            if (itemsToTransfer != null && itemsToTransfer.size() > 0) {
                for (TrackerItemDto item : itemsToTransfer.values()) {
                    if (!IdentifiableDto.equals(item.getTracker(), tracker)) {
                        Set<Integer> itemIds = result.get(item.getTracker().getId());
                        if (itemIds == null) {
                            if (result.isEmpty()) {
                                result = new HashMap<>(2);
                            }
                            result.put(item.getTracker().getId(), itemIds = new HashSet<>(itemsToTransfer.size()));
                        }
                        itemIds.add(item.getId());
                    }
                }
            }
            return result;
        }
    }

    /**
     * Removes the {@link TrackerItemDto} with the given id, returns a set of the removed item ids.
     */
    public Set<Integer> remove(UserDto user, Integer id, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        // The last argument, false, selects remove rather than delete; the two delete methods pass
        // true.
        return removeOrDelete(user, Collections.singletonList(id), false, actionData);
    }

    /**
     * Wrapper support for {@link TrackerItemManager#remove(UserDto, Integer, ActionData)}.
     */
    public Set<Integer> remove(UserDto user, Collection<?> items, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		return removeOrDelete(user, items, false, actionData);
	}

    /**
     * Deletes the {@link TrackerItemDto} with the given id, returns a set of the deleted item ids.
     * @param user
     * @param id Item id to delete
     * @param actionData Action data for the delete action.
     * @return deleted item ids
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     * @throws TimeoutException
     */
    public Set<Integer> delete(UserDto user, Integer id, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,TimeoutException {
        return removeOrDelete(user, Collections.singletonList(id), true, actionData);
    }

    /**
     * Wrapper support for {@link TrackerItemManager#delete(UserDto, Integer, ActionData)}.
     * @param user
     * @param items the list of the items to delete
     * @param actionData data for the delete action.
     * @return set of the deleted item ids.
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     * @throws TimeoutException
     */
    public Set<Integer> delete(UserDto user, Collection<?> items, final ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,TimeoutException {
        return removeOrDelete(user, items, true, actionData);
    }
    
    /**
     * Remove or delete tracker items.
     */
    private Set<Integer> removeOrDelete(final UserDto user, Collection<?> ids, final boolean delete, final ActionData actionData) throws IllegalArgumentException, AccessRightsException, com.oblavel.codebeamer.manager.util.ChangeVetoedException, TimeoutException {
        final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
        final EnumSet<ActionOptions> options = getOptions(actionData);
        
        Set<Integer> result = Collections.emptySet();
        if (Config.isAnonymousUser(user)) {
            log.warn("Ignoring removeOrDelete() by anonymous user");
            return result;
        }
        if (user == null) {
            String msg = "Unknown user";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        final Set<Integer> itemIds = PersistenceUtils.grabIdSet(ids);
        if (itemIds == null || itemIds.isEmpty()) {
            return result;
        }
        

        if (escalationLoader != null) {
            escalationLoader.cancelAll(itemIds);
        }

        if (!options.contains(ActionOptions.NO_PERMISSION_CHECK)) {
            for (Integer itemId : itemIds) {
                TrackerDto tracker = trackerDao.findByItemId(itemId);
                if (tracker == null || tracker.getId() == null) {
                    String msg = "Cannot find tracker for task (id: " + itemId + ")";
                    log.error(msg);
                    throw new IllegalArgumentException(msg);
                }
                trackerManager.checkUserLicense(request, user, tracker, 3);
                if (!EntityCache.getInstance(user).hasAccess(tracker, TrackerPermission.issue_delete.bit())) {
                    String errorMsg = null;
                    if (request != null) {
                        errorMsg = getText(request, 
                            "issue.delete.permission.denied", "User {0} has no permission to delete issues from {1}",
                            user, trackerManager.getName(request.getLocale(), tracker));
                    }
                    if (errorMsg == null) {
                        throw new AccessRightsException();
                    }
                    throw new AccessRightsException(errorMsg);
                }
            }
        }
        
        final List<TrackerItemDto> items = trackerItemDao.findById(itemIds);
        if (items != null && items.size() > 0) {
            final Set<Integer> lockIds = new HashSet<Integer>();
            try {
                final Map<Integer, TrackerItemDto> parents = new HashMap<Integer, TrackerItemDto> ();
                for (TrackerItemDto item: items) {
                    checkLockedByAnotherUser(request, user, item);
                    
                    IdentifiableDto parent = item.getParent();
                    if (parent != null && parent.getId() != null && !parents.containsKey(parent.getId())) {
                        TrackerItemDto parentItem = trackerItemDao.findById(parent.getId());
                        parents.put(parent.getId(), parentItem);
                    }
                    
                    String message = eventMulticaster.fire(delete ? Deleted : Removed, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(true, item, null, user, request, actionData));
                    if (message != null) {
                        log.warn("Remove/delete of [" + item + "] denied: " + message);
                        throw new ChangeVetoedException(message);
                    }
                    if (!options.contains(ActionOptions.DONT_LOCK)) {
                        TrackerItemDto root = getRootItem(item);
                        if (root != null && root.getId() != null && !lockIds.contains(root.getId())) {
                            Integer lockId = lockBranch(root);
                            if (lockId != null) {
                                lockIds.add(lockId);
                            }
                        }
                    }
                }
                
                result = doInTransaction(new TransactionCallback<Set<Integer>>() {
                    public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
                        Set<Integer> removedIds;
                        
                        if (delete) {
                            removedIds = trackerItemDao.delete(itemIds, user);
                        } else {
                            removedIds = trackerItemDao.remove(user, itemIds, user);
                            trackerItemEscalationDao.deletePendingEscalations(removedIds);
                        }
                        
                        entityLabelManager.deleteEntityLabelsByEntities(user, EntityCache.TRACKER_ITEM_TYPE, removedIds);
                        for (TrackerItemDto item: items) {
                            eventMulticaster.fire(delete ? Deleted : Removed, new BaseEvent<TrackerItemDto, TrackerItemDto, ActionData>(false, item, null, user, request, actionData));
                        }
                
                        parents.keySet().removeAll(removedIds);
                        if (parents.size() > 0) {
                            for (TrackerItemDto parent: parents.values()) {
                                aggregate(user, parent.getId(), null, true, request);
                            }
                        }
                        return removedIds;
                    }
                });
            } finally {
                for (Integer lockId: lockIds) {
                    unlockBranch(lockId);
                }
            }
        } else {
            if (delete) {
                result = trackerItemDao.delete(itemIds, user);
            } else {
                result = trackerItemDao.remove(user, itemIds, user);
            }
        }
        if (!options.contains(ActionOptions.DONT_INDEX)) {
            indexer.delete(EntityCache.TRACKER_ITEM_TYPE.intValue(), result);
        }
        testRunManager.clearCache();
        return result;
    }

    /**
     * Restore the specified tracker items.
     */
    public Set<Integer> restore(final UserDto user, Collection<?> items, final ActionData actionData) throws IllegalArgumentException, TimeoutException {
        final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
        final EnumSet<ActionOptions> options = getOptions(actionData);

        Set<Integer> result = Collections.emptySet();
        if (Config.isAnonymousUser(user)) {
            log.warn("Ignoring restore() by anonymous user");
            return result;
        }
        if (user == null) {
            String msg = "Unknown user";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        Set<Integer> itemIds = PersistenceUtils.grabIdSet(items);
        if (itemIds == null || itemIds.isEmpty()) {
            return result;
        }
        EntityCache cache = EntityCache.getInstance(user);
        EnumSet<EntityCache.Option> cacheOptions = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
        try {
            
            List<TrackerItemDto> found = trackerItemDao.findById(user, itemIds);
            if (found != null && found.size() > 0) {
                final Set<Integer> lockIds = new HashSet<Integer>();
                try {
                    final List<TrackerItemDto> toRestore = new ArrayList<TrackerItemDto>(found.size());
                    final Map<Integer, TrackerItemDto> parents = new HashMap<Integer, TrackerItemDto> ();
                    for (TrackerItemDto item: found) {
                        if (item.isDeleted()) {
                            TrackerItemDto next = null;
                            for (TrackerItemDto node = item; node != null && node.isDeleted(); node = next) {
                                IdentifiableDto parent = node.getParent();
                                if (parent != null && parent.getId() != null && !parents.containsKey(parent.getId())) {
                                    parents.put(parent.getId(), next = trackerItemDao.findById(parent.getId()));
                                } else {
                                    next = null;
                                }
                                if (!toRestore.contains(node)) {
                                    toRestore.add(node);
                                }
                            }
                            if (!options.contains(ActionOptions.DONT_LOCK)) {
                                TrackerItemDto root = getRootItem(item);
                                if (root != null && root.getId() != null && !lockIds.contains(root.getId())) {
                                    Integer lockId = lockBranch(root);
                                    if (lockId != null) {
                                        lockIds.add(lockId);
                                    }
                                }
                            }
                        }
                    }
                    
                    result = doInTransaction(new TransactionCallback<Set<Integer>>() {
                        public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
                            Set<Integer> restoredIds = trackerItemDao.restore(user, toRestore);
                            if (parents.size() > 0) {
                                List<List<TrackerItemDto>> levels = new ArrayList<List<TrackerItemDto>>();
                                while (parents.size() > 0) {
                                    List<TrackerItemDto> level = new ArrayList<TrackerItemDto>(parents.size());
                                    for (TrackerItemDto parent: new ArrayList<TrackerItemDto> (parents.values())) {
                                        if (parent.getParent() != null 
                                                && parents.containsKey(parent.getParent().getId())) {
                                            continue;
                                        }
                                        level.add(parents.remove(parent.getId()));
                                    }
                                    levels.add(0, level);
                                }
                        
                                for (List<TrackerItemDto> level: levels) {
                                    for (TrackerItemDto parent: level) {
                                        aggregate(user, parent.getId(), null, true, request);
                                    }
                                }
                            }
                            return restoredIds;
                        }
                    });
                } finally {
                    for (Integer lockId: lockIds) {
                        unlockBranch(lockId);
                    }
                }
            }
        } finally {
            cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, cacheOptions);
        }
        return result;
    }

    protected boolean validate(UserDto user, TrackerItemDto item, boolean isNew) throws IllegalArgumentException {
        if (item == null) {
            String msg = "TrackerItemDto must be provided";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        if (!isNew && item.getId() == null) {
            String msg = "Task-ID musn't be empty";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        if (user == null) {
            String msg = "Unknown user";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        return !Config.isAnonymousUser(user);
    }

    /**
     * Find the workflow transition with the given id in the item's tracker 
     */
    public WorkflowTransitionDto getTransition(TrackerItemDto item, Integer transitionId) {
        WorkflowTransitionDto transition = null;
        if (item != null && item.getTracker() != null && transitionId != null) {
            transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
        }
        return transition;
    }

    /**
     * Return all workflow transitions from the current status of the item
     * that the user has access for and that are applicable to the item.
     */
    public List<WorkflowTransitionDto> getAvailableTransitions(HttpServletRequest request, UserDto user, TrackerItemDto item) {
        List<WorkflowTransitionDto> result = Collections.emptyList();
        if (user != null && item != null && item.getId() != null) {
            // make sure we have the completely fetched item
            item = trackerItemDao.findById(item.getId());
        }
        if (user != null && item != null && item.getTracker() != null && item.getTracker().isUsingWorkflow()) {
            ProjectDto project = item.getProject();
            if (project == null || Boolean.TRUE.equals(project.isDisabled()) 
                    || project.isClosed() || project.isDeleted() 
                    || artifactManager.isLockedByAnotherUser(user, item.getTracker().getId())) {
                return result;
            }
            
            try {
                trackerManager.checkUserLicense(null, user, item.getTracker(), 2);
            } catch (ChangeVetoedException ex) {
                return result;
            }
            
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            if (item.getId() != null) {
                int access = resolver.getUserItemAccess(user, item);
                if (!TrackerPermission.issue_edit_not_own.check(access) && 
                        (!TrackerPermission.issue_edit.check(access) || !resolver.isUserItem(user, item))) {
                    return result;
                }
            }
            
            IdentifiableDto status = item.getStatus();
            List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(
                item.getTracker().getId(),
                status == null ? null : status.getId());
            if (transitions != null && transitions.size() > 0) {
                TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
                if (isUpdateable(item, layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID))) {
                    result = new ArrayList<WorkflowTransitionDto>(transitions.size());
    
                    for (WorkflowTransitionDto transition : transitions) {
                        Collection<? extends AccessPermissionDto> permissions = transition.getAccessPermissions();
                        if (permissions != null && permissions.size() > 0) {
                            for (AccessPermissionDto permission : permissions) {
                                if (permission.hasAccess(1)) {
                                    if (resolver.isGranted(user, permission, item, layout)) {
                                        if (isApplicable(request, user, transition, item)) {
                                            result.add(transition);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (result.size() > 1) {
                        Collections.sort(result, new WorkflowTransitionDto.TargetStatusComparator());
                    }
                } else {
                    log.warn("No available transitions for " + item.getKeyAndId() 
                        + ", because status field is not updateable (aggregated only)");
                }
            }
        }
        return result;
    }

    /**
     * Checks if the given transition can be executed on the given item without clearing required fields or causing field errors.
     */
    public boolean canExecuteQuickly(HttpServletRequest request, UserDto user, TrackerItemDto item, WorkflowTransitionDto transition) throws AccessRightsException {
        if (user != null && item != null && item.getTracker() != null && transition != null) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            if ((transition = checkTransition(request, user, item, transition, resolver)) != null) {
                TrackerItemDto target = item.clone();
                TrackerLayoutDto layout = executeTransition(user, transition, item, target, resolver, null);
                List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(user, item.getTracker(), transition, true);
                if (actions != null && actions.size() > 0) {
                    for (WorkflowActionDto action: actions) {
                        if (action != null && "selfUpdates".equals(action.getName())) {
                            TrackerViewDto condition = getTrackerView(item.getTracker(), action.getCondition());
                            if (condition != null && !condition.evaluate(item)) {
                                continue;
                            }
                            List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();
                            if (updates != null && updates.size() > 0) {
                                for (TrackerLayoutLabelDto update: updates) {
                                    if (FieldUpdateOp.isClear(update)) {
                                        TrackerLayoutLabelDto field = layout.getField(update.getId());
                                        if (field != null && Boolean.TRUE.equals(field.getRequired())) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                DependsOnHierarchy depends = new DependsOnHierarchy(layout);
                Set<String> errors = new LinkedHashSet<String>();
                for (TrackerLayoutLabelDto field: layout.getFields()) {
                    if (field != null && !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
                        checkFieldValue(request, user, target, item, layout, field, depends, transition, resolver, errors, false);
                        if (errors.size() > 0) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    public WorkflowTransitionDto checkTransition(HttpServletRequest request, UserDto user, TrackerItemDto item, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver) throws AccessRightsException {
        if (item == null || item.getTracker() == null || transition == null) {
            throw new IllegalArgumentException(getText(request, "issue.no.such.transition", "No such transition for {0}", item));
        }
        ProjectDto project = item.getProject();
        if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
            throw new IllegalArgumentException(getText(request, "project.closed.warning", 
                "The project is closed, so no content modification is allowed."));
        }
        if (item.getId() != null) {
            int access = resolver.getUserItemAccess(user, item);
            if (!TrackerPermission.issue_edit_not_own.check(access) && 
                    (!TrackerPermission.issue_edit.check(access) || !resolver.isUserItem(user, item))) {
                throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", item, user));
            }
        }
        final TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
        if (!IdentifiableDto.equals(transition.getFromStatus(), item.getStatus()) && 
                (item.getStatus() == null || !transition.isWildcard() || IdentifiableDto.equals(transition.getToStatus(), item.getStatus())) ||
                !isUpdateable(item, layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID)) ||
                !isApplicable(request, user, transition, item)) {
            throw new IllegalArgumentException(getText(request, "issue.invalid.transition", 
                "State transition {0} is not applicable for {1} in status {2}", 
                getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()),
                item,
                item.getStatus() == null ? "--" : getText(request, "tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName())));
        }
        Collection<? extends AccessPermissionDto> permissions = transition.getAccessPermissions();
        if (permissions != null && permissions.size() > 0) {
            for (AccessPermissionDto permission : permissions) {
                if (permission.hasAccess(1)) {
                    if (resolver.isGranted(user, permission, item, layout)) {
                        return transition;
                    }
                }
            }
        }
        log.info("Transition [" + transition + "] is not granted to user [" + user + "] on " + item);
        throw new AccessRightsException(getText(request, "issue.transition.denied",
            "Transition {0} is not granted to user {1} on {2}",
            getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()),
            user,
            item));
    }

    /**
     * Executes the given workflow transition on the item.
     * 
     * Sets the status of the target to the transition's target status and,
     * if a predicate is given, applies the field updates of the transition's
     * self update actions whose condition matches the item.
     * 
     * @return the transition layout
     */
    protected TrackerLayoutDto executeTransition(final UserDto user, final WorkflowTransitionDto transition, final TrackerItemDto item, final TrackerItemDto target, final TrackerItemFieldHandler resolver, final ItemFieldValueOpPredicate predicate) {
        TrackerLayoutDto layout = null;
        if (transition == null || item == null) {
            return layout;
        }
        layout = resolver.getTransitionLayout(item.getTracker().getId(), transition);
        target.setStatus(transition.getToStatus());
        
        if (predicate != null) {
            List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(resolver.getUser(), item.getTracker(), transition, true);
            if (actions != null && actions.size() > 0) {
                for (WorkflowActionDto action: actions) {
                    if (action != null && "selfUpdates".equals(action.getName())) {
                        TrackerViewDto condition = getTrackerView(item.getTracker(), action.getCondition());
                        if (condition != null && !condition.evaluate(item)) {
                            continue;
                        }

                        applyFieldUpdates(user,
                            transition, action, item, layout, target, 
                            layout, resolver, predicate, new PseudoFieldPredicate(false));
                    }
                }
            }
        }
        return layout;
    }


    /**
     * Reverts the preliminary field updates of a "selfUpdates" action on the updated item back to the original values.
     * @param action whose field updates are reverted
     * @param context contains the original and the updated item DTO and the layout
     */
    protected void revertPreliminaryUpdates(WorkflowActionDto action, TrackerItemUpdateDto context) {
        if (action != null && "selfUpdates".equals(action.getName())) {
            List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();
            if (updates != null && updates.size() > 0) {
                TrackerItemDto orig = context.getBefore();
                TrackerItemDto item = context.getAfter();
                TrackerLayoutDto layout = context.getLayout();
                for (TrackerLayoutLabelDto update : updates) {
                    // Only updates that actually changed the item and are not clears are reverted;
                    // other fields keep whatever the action wrote.
                    if (context.modified(update) && !FieldUpdateOp.isClear(update)) {
                        TrackerLayoutLabelDto field = layout.getField(update.getId());
                        FieldUpdateOp op = FieldUpdateOp.valueOf(update.getFlags());
                        // Only non-Set ops, or Set ops without a fixed default value, are
                        // reverted; a Set with a non-empty default keeps its value on the item.
                        if (op.apply(field) && (op != FieldUpdateOp.Set || !StringUtils.isNotEmpty(update.getDefaultValue()))) {
                            Object origValue = (orig != null ? field.getValue(orig) : null);
                            if (log.isDebugEnabled()) {
                                log.debug("Reverting preliminary update of field " + field + " on " + item + " to orig value: " + origValue);
                            }
                            try {
                                // A failed revert is logged and skipped so the remaining fields
                                // are still reverted.
                                field.setValue(item, origValue);
                            } catch (Throwable ex) {
                                log.warn("Could not revert preliminary update of field " + field + " on " + item, ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the guard of a transition (if any), raising a "veto" if the guard yields <code>false</code>.
     */
    protected void checkTransitionGuard(HttpServletRequest request, WorkflowTransitionDto transition, TrackerItemDto item) throws ChangeVetoedException {
        if (transition != null && transition.getGuard() != null) {
            TrackerViewDto guard = getTrackerView(item.getTracker(), transition.getGuard());
            // A guard that cannot be resolved only logs a warning and lets the transition pass;
            // only a guard that evaluates to false vetoes it.
            if (guard == null) {
                log.warn("Guard " + transition.getGuard() + " of " + transition + " on " + item.getTracker() + " not found");
            } else if (!guard.evaluate(item)) {
                throw new ChangeVetoedException(getText(request, "tracker.transition.guard.veto.message",
                        "State transition \"{0}\" is not allowed, because guard condition \"{1}\" yields false!",
                        getName(request, transition), getName(request, guard)));
            }
        }
    }

    public TrackerViewDto getTrackerView(TrackerDto tracker, NamedDto view) {
        return getTrackerView(tracker, view, TrackerViewDto.TRACKER_VIEW_TYPE);
    }

    public TrackerViewDto getTrackerView(TrackerDto tracker, NamedDto view, Integer... type) {
        TrackerViewDto result = null;
        if (view != null && view.getId() != null) {
            // If the id is unknown or belongs to another tracker, the view is looked up by name in
            // this tracker instead, using the found view's name when there is one. The type filter
            // below applies only to a view found by id.
            if ((result = trackerViewDao.findById(view.getId())) == null || !IdentifiableDto.equals(result.getParent(), tracker)) {
                result = trackerViewDao.findByName(null, tracker.getId(), (result != null ? result.getName() : view.getName()), type);
            } else if (type != null && !ArrayUtils.contains(type, result.getViewTypeId())) {
                log.warn("TrackerView " + result + " has wrong view type: " + result.getViewTypeId());
                result = null;
            }
        }
        return (result);
    }

    /**
     * Evaluates the last review and the transition predicate of a transition.
     */
    protected boolean isApplicable(HttpServletRequest request, UserDto user, WorkflowTransitionDto transition, TrackerItemDto item) {
        boolean result = true;
        TrackerItemReviewStats review = getLastReview(request, user, item);
        // A last review that rejects the transition wins; the predicate plugin is then not
        // consulted.
        if (review != null && !review.isApplicable(transition)) {
            result = false;
        } else {
            try {
                TransitionPredicatePlugin predicate = workflowTransitionDao.getTransitionPredicate(transition.getPredicateId());
                if (predicate != null && predicate.isApplicable(item.getTracker())) {
                    result = predicate.isApplicable(request, user, transition, item);
                }
            } catch (Throwable ex) {
                if (ex instanceof UndeclaredThrowableException ) {
                    // Unwraps the proxy's wrapper so the log shows the predicate's real exception.
                    ex = getCause((UndeclaredThrowableException)ex);
                }
                log.error("Evaluating state transition " + transition + " predicate '" + transition.getPredicateId() + "' for " + item + " failed", ex);
            }
        }
        return (result);
    }

    public TrackerItemReviewStats getLastReview(HttpServletRequest request, UserDto user, TrackerItemDto item) {
        TrackerItemReviewStats result = null;
        if (item != null && item.getId() != null && trackerItemReviewDao.isApplicable(item.getTracker())) {
            Map<Integer, TrackerItemReviewStats> cache = null;
            if (request != null) {
                String attrName = "trackerItemReviewStatsCache";
                Object attribute = request.getAttribute(attrName);
                if (attribute == null) {
                    // The per-request cache is created lazily; an attribute of another type
                    // disables caching for this call.
                    request.setAttribute(attrName, cache = new HashMap<>(4));
                } else if (attribute instanceof Map) {
                    cache = (Map)attribute;
                    result = cache.get(item.getId());
                }
            }
            // containsKey distinguishes a cached null (no review) from a missing entry, so a null
            // result is not looked up again within the same request.
            if (result == null && (cache == null || !cache.containsKey(item.getId()))) {
                result = trackerItemReviewDao.getReviewStats(user, trackerItemReviewDao.getLastReviewedRevision(item));
                if (cache != null) {
                    cache.put(item.getId(), result);
                }
            }
        }
        return (result);
    }

    public TrackerLayoutDto getForeignItemLayout(HttpServletRequest request, UserDto user, TrackerDto tracker, 
            ForeignTrackerItemFilterDto foreignItems, TrackerItemFieldHandler resolver) {
        TrackerLayoutDto result = null;
        if (foreignItems != null && foreignItems.getId() != null) {
            // Without a status, the layout is that of a new item: the first initial transition's
            // layout if any transition is available, otherwise the plain item layout.
            if (foreignItems.getStatusId() == null) {
                TrackerItemDto item = new TrackerItemDto();
                item.setTracker(resolver.getEntityCache().getTracker(foreignItems.getId()));
                item.setSubmitter(user);
                List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);
                if (initialTransitions != null && initialTransitions.size() > 0) {
                    result = resolver.getTransitionLayout(foreignItems.getId(), initialTransitions.get(0));
                } else {
                    result = resolver.getItemLayout(item);
                }
            } else {
                result = resolver.getStatusLayout(foreignItems.getId(), foreignItems.getStatusId());
            }
        } else if (tracker != null) {
            result = resolver.getBasicLayout(tracker.getId()); 
        }
        return (result);
    }

    public TrackerItemDto applyFieldUpdate(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
            TrackerItemDto item, TrackerLayoutDto layout, TrackerItemDto target, TrackerLayoutDto targetLayout, 
            TrackerLayoutLabelDto update, TrackerItemFieldHandler resolver, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, 
            ItemFieldValueOpPredicate predicate, Predicate<TrackerLayoutLabelDto> which) {
        TrackerItemDto modified = null;
        if (target != null && targetLayout != null && update != null) {
            TrackerLayoutLabelDto field = targetLayout.getField(update.getId());
            FieldUpdateOp op = FieldUpdateOp.valueOf(update);
            // An update is applied only if the field passes the pseudo filter and the op, and
            // either the update is marked required or the target field is still empty. A
            // non-required update thus never overwrites an existing value.
            if ((which == null || which.apply(field)) && op.apply(field) && (Boolean.TRUE.equals(update.getRequired()) || DtoComparator.CaseSensitive.compare(field.getValue(target), null) == 0)) {
                Object value = null;
                try {
                    TrackerLayoutLabelDto source = update;
                    if (op != FieldUpdateOp.Clear) {
                        // The literal "null" counts like a blank default, so the next source is
                        // tried. Priority: default value, then the source field named by rows,
                        // then the formula.
                        if (StringUtils.isNotBlank(update.getDefaultValue()) && !"null".equalsIgnoreCase(update.getDefaultValue())) {
                            if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
                                value = update.getDefaultValue();
                            } else {
                                value = resolver.decodeString(field, update.getDefaultValue());
                            }
                        } else if (update.getRows() != null && !LinkedLayoutLabelDto.NULL_RULE.equals(update.getRows())) {
                            if ((source = layout.getField(update.getRows())) != null) {
                                value = resolver.getItemFieldValue(user, item, layout, source);
                            } else {
                                // A rows reference to a field missing from the source layout
                                // aborts this update and returns null, so the target is left
                                // unchanged.
                                return (null);
                            }
                        } else if (StringUtils.isNotBlank(update.getFormula()) && !"null".equalsIgnoreCase(update.getFormula())) {
                            value = TrackerItemFilterEL.evaluate(layout, item, target, update.getFormula());
                        }
                    }
                    // Without a predicate, a null value is rejected only for required fields; with
                    // a predicate, the predicate alone decides.
                    if (predicate != null ? predicate.apply(target, field, op, value) : !(value == null && Boolean.TRUE.equals(field.getRequired()))) {
                        if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(field.getId())) {
                            // Staff (role membership) changes need a stored item, so they are
                            // skipped for items without an id. They are written via setItemStaff
                            // rather than on a DTO, so this branch leaves modified null.
                            if (target.getId() != null) {
                                RoleDto role = roleDao.findById(update.getCols());
                                Set<UserDto> users = resolver.resolveItemMembers(user, target, value, false, false);
                                setItemStaff(user, target, role, op, users);
                                Map<Integer, Map<Integer, Set<Integer>>> itemStaffCache = resolver.getItemsStaff(null);
                                if (itemStaffCache != null) {
                                    // Drops the cached staff of this item so later lookups see the
                                    // new members.
                                    itemStaffCache.remove(target.getId());
                                }
                            }
                        } else {
                            // Read-only DTOs are cloned before changing them, and for reference
                            // wrappers both the wrapped item and the reference data are cloned.
                            // Otherwise the target is changed in place.
                            if (target instanceof ReadOnlyDto) {
                                modified = target.clone();
                            } else if (target instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)target).getOriginalTrackerItem() instanceof ReadOnlyDto) {
                                modified = new TrackerItemReferenceWrapperDto(((TrackerItemReferenceWrapperDto)target).getOriginalTrackerItem().clone());
                                ((TrackerItemReferenceWrapperDto)modified).setReferenceDataDto(((TrackerItemReferenceWrapperDto)target).getReferenceDataDto().clone());
                            } else {
                                modified = target;
                            }
                            if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
                                // A single attachment value is wrapped in a list so it takes the
                                // collection path below. Any other non-collection value becomes an
                                // empty list.
                                if (value instanceof String || value instanceof ArtifactDto) {
                                    value = PersistenceUtils.createSingleItemList(value);
                                }
                                if (value instanceof Collection) {
                                    Collection<?> collection = (Collection<?>)value;
                                    if (collection.size() > 0) {
                                        List<ArtifactDto> attachments = new ArrayList<>(collection.size());
                                        for (Object object : collection) {
                                            if (object instanceof ArtifactDto) {
                                                ArtifactDto attachment = (ArtifactDto)object;
                                                // Existing artifacts without an id are dropped;
                                                // blank strings are ignored.
                                                if (attachment.getId() != null) {
                                                    attachments.add(attachment);
                                                }
                                            } else if (object instanceof String && StringUtils.isNotBlank((String)object)) {
                                                // Plain text values become new comment artifacts
                                                ArtifactDto comment = new ArtifactDto();
                                                // Each non-blank string is saved as a new artifact
                                                // before it is attached, so it is persisted even if
                                                // the later field update fails.
                                                comment.setTypeId(15);
                                                comment.setProject(target.getProject());
                                                comment.setOwner(user);
                                                comment.setCreatedAt(new Date());
                                                comment.setName("Comment-" + System.currentTimeMillis());
                                                comment.setDescription((String)object);
                                                comment.setDescriptionFormat("W");
                                                artifactDao.create(comment);
                                                attachments.add(comment);
                                            }
                                        }
                                        value = attachments;
                                    }
                                } else {
                                    value = Collections.emptyList();
                                }
                                // When attachments are copied or added from the source item to
                                // another stored item, their per-item access permissions for the
                                // source are copied to the target. Targets that already have
                                // permissions are left as they are.
                                if (target.getId() != null && !IdentifiableDto.equals(target, item) && (op == FieldUpdateOp.Set || op == FieldUpdateOp.Add) && (value instanceof Collection && ((Collection<?>)value).size() > 0)) {
                                    Map<Integer, Map<Integer, List<AccessPermissionDto>>> attachmentPerms = artifactDao.getAccessPermissions((Collection)value);
                                    if (attachmentPerms != null && attachmentPerms.size() > 0) {
                                        Map<Integer, Map<Integer, List<AccessPermissionDto>>> targetPerms = new HashMap<>(attachmentPerms.size());
                                        for (Map.Entry<Integer, Map<Integer, List<AccessPermissionDto>>> attachment : attachmentPerms.entrySet()) {
                                            Map<Integer, List<AccessPermissionDto>> itemPerms = attachment.getValue();
                                            if (itemPerms != null && itemPerms.size() > 0) {
                                                if (!itemPerms.containsKey(target.getId())) {
                                                    List<AccessPermissionDto> sourcePerms = itemPerms.get(item.getId());
                                                    if (sourcePerms != null && sourcePerms.size() > 0) {
                                                        targetPerms.put(attachment.getKey(), Collections.singletonMap(target.getId(), sourcePerms));
                                                    }
                                                }
                                            }
                                        }
                                        artifactDao.setAccessPermissions(targetPerms);
                                    }
                                }
                            } else {
                                // Non-attachment values are converted to the target field's type.
                                // The flag is true for Set and Add only.
                                value = convertFieldValue(source, value, target, field, resolver, op == FieldUpdateOp.Set || op == FieldUpdateOp.Add, 
                                        projRoleMembers, true);
                            }
                            resolver.applyItemFieldValueOp(modified, targetLayout, field, op, value, update.getFilter());
                        }
                    }
                } catch (Throwable ex) {
                    StringBuilder msg = new StringBuilder(128)
                            .append("Updating field ").append(field)
                            .append(" of ").append(target)
                            .append(" to '").append(value).append("'");
                    if (transition != null) {
                        msg.append(" during transition ").append(transition)
                                .append(" of ").append(item);
                    }
                    if (action != null && action.getForeignItemFilter() != null) {
                        msg.append(" according to reference '").append(action.getForeignItemFilter()).append("'");
                    }
                    msg.append(" failed");
                    log.warn(msg.toString(), ex);
                    // Any failure is logged with the field, target, transition and reference, then
                    // rethrown as a runtime exception, aborting the remaining updates.
                    throw new CodebeamerRuntimeException(msg.append(": ").append(ex.toString()).toString(), ex);
                }
            }
        }
        return (modified);
    }

    public TrackerItemDto applyFieldUpdates(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
            TrackerItemDto item, TrackerLayoutDto layout, TrackerItemDto target, TrackerLayoutDto targetLayout, 
            List<TrackerLayoutLabelDto> updates, TrackerItemFieldHandler resolver, ItemFieldValueOpPredicate predicate, 
            Predicate<TrackerLayoutLabelDto> which) {
        TrackerItemDto modified = null;
        if (target != null && targetLayout != null && updates != null && updates.size() > 0) {
            Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<>(2);
            for (TrackerLayoutLabelDto update : updates) {
                // Later updates work on the copy made by an earlier one, so all changes end up on
                // one DTO. The role-member map is shared across the updates of one call.
                TrackerItemDto changed = applyFieldUpdate(user, transition, action, item, layout, (modified != null ? modified : target), targetLayout, update, resolver, projRoleMembers, predicate, which);
                if (changed != null) {
                    modified = changed;
                }
            }
        }
        // Null means no update produced a changed DTO; staff-only changes also return null.
        return (modified);
    }

    public TrackerItemDto applyFieldUpdates(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
            TrackerItemDto item, TrackerLayoutDto layout, TrackerItemDto target, TrackerLayoutDto targetLayout, 
            TrackerItemFieldHandler resolver, ItemFieldValueOpPredicate predicate, Predicate<TrackerLayoutLabelDto> which) {
        List<TrackerLayoutLabelDto> updates = null;
        if (action != null) {
            updates = action.getFieldUpdates();
            if (updates != null && !updates.isEmpty() && targetLayout != null) {
                try {
                    // A failure while adjusting the updates for automatic references is logged,
                    // and the unadjusted list is applied.
                    updates = updateAutomaticReferenceModifications(targetLayout, updates);
                } catch (Exception e) {
                    log.error(e.getMessage(),e);
                }
            }
        }
        return (action != null ? applyFieldUpdates(user, transition, action, item, layout, target, targetLayout, updates, resolver, predicate, which) : null);
    }

    @ActionCall(WorkflowPhase.Before)
    public TrackerItemDto updateItemFields(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
            TrackerItemDto item, TrackerLayoutDto layout) {
        // Before phase: only non-pseudo fields are updated on the item itself.
        return (applyFieldUpdates(user, transition, action, item, layout, item, layout, TrackerItemFieldHandler.getInstance(user), null, new PseudoFieldPredicate(false)));
    }
    
    @ActionCall(WorkflowPhase.After)
    public TrackerItemDto updatePseudoFields(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
            TrackerItemDto item, TrackerLayoutDto layout) {
        // After phase: only pseudo fields are updated.
        return (applyFieldUpdates(user, transition, action, item, layout, item, layout, TrackerItemFieldHandler.getInstance(user), null, new PseudoFieldPredicate(true)));
    }

    @WorkflowAction(value = "referringItemUpdater", iconUrl = "/images/EditLink.png", helpUrl = "https://help.example/cb/wiki/816616")
    @ActionCall(WorkflowPhase.After)
    public void updateReferringItems(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
            TrackerItemDto item, ActionData<?> context) throws Exception {
        EnumSet<ActionOptions> options = getOptions(context);
        ForeignTrackerItemFilterDto reference = action.getForeignItemFilter();
        List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();
        // Nothing is done if invalid transitions are being ignored, or if there is no reference or
        // no field updates.
        if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION) && reference != null && reference.getId() != null && (updates != null && updates.size() > 0)) {
            List<TrackerItemDto> targets = getReferencedItems(item, reference);
            if (targets != null && targets.size() > 0) {
                TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                // The source layout follows the transition, if given, so values come from fields
                // visible in that transition.
                TrackerLayoutDto itemLayout = (transition != null ? 
                        resolver.getTransitionLayout(item.getTracker().getId(), transition) 
                        : resolver.getItemLayout(item));
                for (TrackerItemDto target : targets) {
                    TrackerItemDto modified = applyFieldUpdates(user, transition, action, item, itemLayout, target, resolver.getItemLayout(target), resolver, null, null);
                    if (modified != null) {
                        try {
                            Map<TrackerItemDaoImpl.Param, Object> params = new EnumMap<>(TrackerItemDaoImpl.Param.class);
                            if (action.getInitiator() != null) {
                                params.put(TrackerItemDaoImpl.Param.INITIATOR, action.getInitiator());
                            }
                            // Referring items are saved with update-suspected set, and with the
                            // action's initiator when one is configured.
                            params.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.TRUE);
                            update(user, modified, context, params);
                        } catch (ChangeVetoedException ex) {
                            log.info("Updating " + target + " upon " + transition + " of " + item + " according to reference '" + reference + "' vetoed", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collect list of referenced items which are in the given status and related with the given reference.
     */
    public List<TrackerItemDto> getReferencedItems(TrackerItemDto item, ForeignTrackerItemFilterDto reference) {
        // If any of the reference id, field id or status id is missing, the result is an empty
        // immutable list. The same holds when no items match in the outgoing branch.
        List<TrackerItemDto> result = Collections.emptyList();
        if (reference != null && reference.getId() != null && reference.getFieldId() != null && reference.getStatusId() != null) {
            // Outgoing references are items that this item points to through the field. They are
            // limited to the tracker given by the reference id and to the given status.
            if (reference.isOutgoing()) {
                Criteria criteria = new Criteria();
                criteria.add(Restrictions.eq("TASK.type_id", reference.getId()));
                criteria.add(Restrictions.eq("TASK.status_id", reference.getStatusId()));
                result = trackerItemDao.getReferencedItems(null, item.getId(), Collections.singleton(reference.getFieldId()), null, EnumSet.of(TrackerItemDto.Flag.Deleted), criteria, 0);
            }
            else if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(reference.getFieldId())) {
                List<TrackerItemDto> children = trackerItemDao.findSubItems(null, item);
                if (children != null && children.size() > 0) {
                    result = new ArrayList<TrackerItemDto>(children.size());
                    for (TrackerItemDto child : children) {
                        if (child != null && child.getStatus() != null && reference.getStatusId().equals(child.getStatus().getId())) {
                            result.add(child);
                        }
                    }
                }
            }
            else {
                // Other incoming references are items in the tracker given by the reference id
                // that point to this item through the field.
                Map<Integer, List<Integer>> refFieldsInTrackers = Collections.singletonMap(reference.getFieldId(), Collections.singletonList(reference.getId()));
                Criteria criteria = new Criteria();
                criteria.add(Restrictions.eq("TASK.status_id", reference.getStatusId()));
                result = trackerItemDao.getReferringIssues(null, item.getId(), refFieldsInTrackers, null, EnumSet.of(TrackerItemDto.Flag.Deleted), criteria, 0);
            }
        }
        return result;
    }

    /**
     * Finds the workflow transition for an item's status change. It returns null when
     * DONT_RUN_TRANSITION is set, when the tracker has no workflow, or when the status did not
     * change. If no transition is defined and IGNORE_INVALID_TRANSITION is set, it also returns
     * null. A defined but unusable transition ends in an AccessRightsException when permission was
     * missing, or in an IllegalArgumentException when isApplicable failed.
     */
    public WorkflowTransitionDto getTransitionToExecute(
            HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerItemDto item, TrackerItemDto prev,
            TrackerItemFieldHandler resolver, EnumSet<ActionOptions> options) throws AccessRightsException {
        Integer oldStatus = prev != null && prev.getStatus() != null ? prev.getStatus().getId() : null;
        Integer newStatus = item.getStatus() != null ? item.getStatus().getId() : null;
        WorkflowTransitionDto transition = null;
        if ((options == null || !options.contains(ActionOptions.DONT_RUN_TRANSITION)) &&
                tracker.isUsingWorkflow() && IdentifiableDto.compareInteger(oldStatus, newStatus) != 0) {
            List<WorkflowTransitionDto> transitions = workflowTransitionDao.
                    findBySourceAndDestination(tracker.getId(), oldStatus, newStatus, true);
            if (transitions != null && transitions.size() > 0) {
                boolean applicable = true;
                boolean ignorePermissions = options != null && options.contains(ActionOptions.NO_PERMISSION_CHECK);
                TrackerLayoutDto layout = ignorePermissions ? null : resolver.getBasicLayout(tracker.getId());
                WorkflowTransitionDto exception = null;
                // A new item has no previous state. A copy with a null status stands in for it, so
                // the source-status checks below match transitions that start from no status.
                if (prev == null) {
                    prev = new TrackerItemDto(item);
                    prev.setStatus(null);
                }
                // An exact source-status match wins and ends the loop. A wildcard match is only
                // kept as the fallback in exception. Wildcards are not considered when the old
                // status is null.
                for (WorkflowTransitionDto candidate : transitions) {
                    if (ignorePermissions) {
                        // permissions are not checked, only the source status has to match
                        if (IdentifiableDto.equals(candidate.getFromStatus(), prev.getStatus())) {
                            transition = candidate;
                        }
                        else if (oldStatus != null && candidate.isWildcard()) {
                            exception = candidate;
                        }
                    }
                    else {
                        // check permissions of the candidate transition
                        Collection<? extends AccessPermissionDto> permissions = candidate.getAccessPermissions();
                        if (permissions != null && permissions.size() > 0) {
                            for (AccessPermissionDto permission : permissions) {
                                // Only the first permission that grants access is looked at for
                                // each candidate. The break leaves the permission loop even when
                                // that permission's candidate did not qualify.
                                if (permission.hasAccess(1) && resolver.isGranted(user, permission, prev, layout)) {
                                    if (IdentifiableDto.equals(candidate.getFromStatus(), prev.getStatus())) {
                                        if (isApplicable(request, user, candidate, prev)) {
                                            transition = candidate;
                                        }
                                        else {
                                            // A permitted but inapplicable candidate changes the
                                            // error below from "not granted" to "not applicable".
                                            applicable = false;
                                        }
                                    }
                                    else if (oldStatus != null && candidate.isWildcard()) {
                                        if (isApplicable(request, user, candidate, prev)) {
                                            exception = candidate;
                                        }
                                        else {
                                            applicable = false;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (transition != null) {
                        break;
                    }
                }
                if (transition == null && exception != null) {
                    // we found only exceptions (from *)
                    transition = exception.clone();
                    transition.setWildcard(true);
                    transition.setFromStatus(prev != null ? prev.getStatus() : null);
                }
                if (transition == null) {
                    // pick the first transition, unless there are more and the first starts from another status
                    transition = transitions.size() == 1 || IdentifiableDto.equals(transitions.get(0).getFromStatus(), prev.getStatus()) ? transitions.get(0) : transitions.get(1);
                    if (applicable) {
                        log.info("Transition [" + transition + "] is not granted to user [" + user + "] on " + item);
                        throw new AccessRightsException(getText(request, "issue.transition.denied", "Transition {0} is not granted to user {1} on {2}",
                            getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()), user, item));
                    }
                    else {
                        log.info("Transition [" + transition + "] is not applicable on " + item);
                        throw new IllegalArgumentException(getText(request, "issue.invalid.transition", "State transition {0} is not applicable for {1} in status {2}",
                            getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()), item,
                            item.getStatus() == null ? "--" : getText(request, "tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName())));
                    }
                }
            }
            else if (options == null || !options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
                String oldState = prev != null && prev.getStatus() != null ?
                        getText(request, "tracker.choice." + prev.getStatus().getName() + ".label", prev.getStatus().getName()) : "--";
                String newState = item.getStatus() != null ?
                        getText(request, "tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName()) : "--";
                throw new IllegalArgumentException(getText(request, "issue.transition.undefined", "State transition from {0} to {1} is not defined for {2}",
                        oldState, newState, item));
            }
        }
        return transition;
    }

    /**
     * Builds the calls for the actions of the update's transition. Plugins that are
     * WorkflowListeners are never called here. An action runs only if its condition view is absent
     * or evaluates to true for the update.
     */
    public List<WorkflowActionCall> getActionCalls(UserDto user, TrackerItemUpdateDto update, TrackerItemFieldHandler resolver) {
        TrackerItemDto item = update.getAfter();
        TrackerLayoutDto layout = update.getLayout();
        WorkflowTransitionDto transition = update.getTransition();
        List<WorkflowActionCall> result = Collections.emptyList();
        List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(user, item.getTracker(), transition, true);
        if (actions != null && actions.size() > 0) {
            Set<WorkflowActionDto.AlternateKey> onlyOnce = new HashSet<WorkflowActionDto.AlternateKey>(actions.size());
            result = new ArrayList<WorkflowActionCall>(actions.size());
            for (WorkflowActionDto action : actions) {
                WorkflowActionPlugin plugin = workflowActionPluginManager.getPlugin(action.getName());
                if (plugin != null && !(plugin.getPlugin() instanceof WorkflowListener)) {
                    TrackerViewDto condition = getTrackerView(item.getTracker(), action.getCondition(), TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.ISSUE_CHANGES_FILTER);
                    if (condition == null || condition.evaluate(update)) {
                        // Actions with the same AlternateKey run only once per update. The first
                        // one in dao order is kept.
                        if (onlyOnce.add(new WorkflowActionDto.AlternateKey(action, true))) {
                            Map<String, TrackerLayoutLabelDto> params = plugin.getParameters();
                            // Preliminary updates of this action are reverted before its call is
                            // queued.
                            revertPreliminaryUpdates(action, update);
                            result.add(new WorkflowActionCall(update, new WorkflowActionProxy(action, params, user, item, layout, resolver), plugin));
                        }
                        else if (log.isDebugEnabled()) {
                            log.debug("Not invoking " + action + " on " + item + " because there is already another action with the same name and parameters");
                        }
                    }
                    else if (condition != null && log.isDebugEnabled()) {
                        log.debug("Not invoking " + action + " on " + item + " because " + condition + " was false");
                    }
                }
            }
        }
        return result;
    }

    protected String beforeTransition(WorkflowEvent<WorkflowTransitionDto> event, List<WorkflowActionCall> actions) throws Exception {
        String result = executeBefore(event, actions);
        if (result == null) {
            result = eventMulticaster.fire(TransitionTaken, event);
        }
        return result;
    }

    protected void afterTransition(WorkflowEvent<WorkflowTransitionDto> event, List<WorkflowActionCall> actions) throws Exception {
        executeAfter(event, actions);
        eventMulticaster.fire(TransitionTaken, event);
    }

    /**
     * Same as getActionCalls, but for field-update handlers that apply to the item's current
     * status. A handler's guard filter must pass before any of its actions is looked at.
     */
    public List<WorkflowActionCall> getUpdateActions(UserDto user, TrackerItemUpdateDto update, TrackerItemFieldHandler resolver) {
        TrackerDto tracker = update.getTracker();
        TrackerLayoutDto layout = update.getLayout();
        TrackerItemDto item = update.getAfter();
        NamedDto status = item.getStatus();
        List<WorkflowActionCall> result = Collections.emptyList();
        List<WorkflowTransitionDto> handlers = workflowTransitionDao.findByEventSourceAndDestination(tracker.getId(), WorkflowTransitionDto.Event.FieldUpdate, status != null ? status.getId() : null, null, true, true);
        if (handlers != null && handlers.size() > 0) {
            // Duplicates are removed across all handlers, not just within one handler.
            Set<WorkflowActionDto.AlternateKey> onlyOnce = new HashSet<WorkflowActionDto.AlternateKey>();
            result = new ArrayList<WorkflowActionCall>();
            for (WorkflowTransitionDto handler : handlers) {
                if (handler != null) {
                    if (CollectionUtils.isNotEmpty(handler.getActions())) {
                        // Check the "changes" filter that was attached to the handler
                        TrackerViewDto changeFilter = getTrackerView(tracker, handler.getGuard(), TrackerViewDto.ISSUE_CHANGES_FILTER);
                        if (changeFilter == null || changeFilter.evaluate(update)) {
                            for (WorkflowActionDto action : handler.getActions()) {
                                WorkflowActionPlugin plugin = workflowActionPluginManager.getPlugin(action.getName());
                                if (plugin != null && !(plugin.getPlugin() instanceof WorkflowListener)) {
                                    TrackerViewDto condition = getTrackerView(tracker, action.getCondition(), TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.ISSUE_CHANGES_FILTER);
                                    if (condition == null || condition.evaluate(update)) {
                                        if (onlyOnce.add(new WorkflowActionDto.AlternateKey(action, true))) {
                                            result.add(new WorkflowActionCall(update, new WorkflowActionProxy(action, plugin.getParameters(), user, item, layout, resolver), plugin));
                                        }
                                        else if (log.isDebugEnabled()) {
                                            log.debug("Not invoking " + action + " on " + item + " because there is already another action with the same name and parameters");
                                        }
                                    }
                                    else if (condition != null && log.isDebugEnabled()) {
                                        log.debug("Not invoking " + action + " on " + item + " because " + condition + " was false");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs the before-phase actions in order. The first non-null result stops the remaining
     * actions and is returned. beforeTransition then skips the TransitionTaken event.
     */
    protected String executeBefore(WorkflowEvent<?> event, List<WorkflowActionCall> actions) throws Exception {
        String result = null;
        if (actions != null && actions.size() > 0) {
            List<WorkflowActionCall> stack = WorkflowActionCallStack.get();
            for (WorkflowActionCall action : actions) {
                if (action.phase(WorkflowPhase.Before).push(stack)) {
                    try {
                        if (action.isScript()) {
                            // scripts are run through the scheduled job manager with a time limit
                            result = scheduledJobManager.execute(new EventActionCall(event, action, stack), 2L, TimeUnit.SECONDS);
                        }
                        else {
                            result = action.execute(event);
                        }
                        if (result != null) {
                            return result;
                        }
                    }
                    finally {
                        action.pop(stack);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs the after-phase actions in order. Results are ignored, and an exception stops the
     * remaining actions.
     */
    protected void executeAfter(WorkflowEvent<?> event, List<WorkflowActionCall> actions) throws Exception {
        if (actions != null && actions.size() > 0) {
            List<WorkflowActionCall> stack = WorkflowActionCallStack.get();
            for (WorkflowActionCall action : actions) {
                if (action.phase(WorkflowPhase.After).push(stack)) {
                    try {
                        if (action.isScript()) {
                            // scripts are run through the scheduled job manager with a time limit
                            scheduledJobManager.execute(new EventActionCall(event, action, stack), 2L, TimeUnit.SECONDS);
                        }
                        else {
                            action.execute(event);
                        }
                    }
                    finally {
                        action.pop(stack);
                    }
                }
            }
        }
    }

    /**
     * If the status did not change, the layout of the current status is used. Otherwise a
     * transient transition with no actions, built from the old and new status, selects the
     * transition layout.
     */
    protected TrackerLayoutDto getLayoutToCheck(TrackerDto tracker, TrackerItemDto item, TrackerItemDto prev, TrackerItemFieldHandler resolver) {
        TrackerLayoutDto layout = null;
        if (IdentifiableDto.equals(item.getStatus(), prev != null ? prev.getStatus() : null)) {
            layout = resolver.getStatusLayout(tracker.getId(), item.getStatus() != null ? item.getStatus().getId() : null);
        }
        else {
            WorkflowTransitionDto transition = new WorkflowTransitionDto();
            transition.setFromStatus(prev != null ? prev.getStatus() : null);
            transition.setToStatus(item.getStatus());
            transition.setActions(Collections.<WorkflowActionDto>emptyList());
            layout = resolver.getTransitionLayout(tracker.getId(), transition);
        }
        return layout;
    }

    /**
     * Changes the users held in one role on an item. Permissions of other roles are kept
     * unchanged. Stored entries carry the user id in the field-id slot. For example, if current
     * members are {3,5} and the op is Add with {5,7}, the result is {3,5,7}. A Remove with {5} on
     * the same members leaves {3}.
     */
    public void setItemStaff(
            UserDto user, TrackerItemDto item, RoleDto role, FieldUpdateOp op, Collection<UserDto> users) {
        if (item != null && item.getId() != null && item.getTracker() != null && item.getProject() != null && role != null && role.getId() != null) {
            List<AccessPermissionDto> staff = Collections.emptyList();
            Set<Integer> members = new TreeSet<Integer>();
            // Collect set of user IDs to the given role.
            Set<Integer> userIds = PersistenceUtils.grabIdSet(users);
            // For Set, Add and Retain, the given users are narrowed to the actual project members
            // of the role. Clear and Remove use the ids as given.
            if (userIds != null && userIds.size() > 0 && op != FieldUpdateOp.Clear && op != FieldUpdateOp.Remove) {
                userIds.retainAll(projectDao.getUsersPerRole(item.getProject().getId(), role.getId()).get(role.getId()));
            }
            List<AccessPermissionDto> existing = artifactDao.getAccessPermissions(item.getTracker().getId(), item.getId());
            if (existing != null && existing.size() > 0) {
                staff = new ArrayList<AccessPermissionDto>(existing.size());
                for (AccessPermissionDto roleMember : existing) {
                    if (role.getId().equals(roleMember.getRoleId())) {
                        if (roleMember.getFieldId() != null) {
                            members.add(roleMember.getFieldId());
                        }
                    }
                    else {
                        staff.add(roleMember);
                    }
                }
            }
            switch (op) {
                case Clear:
                    members.clear();
                    break;
                case Set:
                    members = userIds;
                    break;
                case Add:
                    members.addAll(userIds);
                    break;
                case Remove:
                    members.removeAll(userIds);
                    break;
                case Retain:
                    members.retainAll(userIds);
                    break;
                default:
                    break;
            }
            // All permissions of the item are rewritten together: the other roles first, then this
            // role's members in ascending id order.
            if (members.size() > 0) {
                if (staff.isEmpty()) {
                    staff = new ArrayList<AccessPermissionDto>(members.size());
                }
                for (Integer userId : members) {
                    staff.add(new AccessPermissionDto(role.getId(), userId, 0));
                }
            }
            artifactDao.setAccessPermissions(item.getTracker().getId(), item.getId(), staff);
        }
    }

    /**
     * Replaces all permissions of the item with the given mapping from role id to user ids.
     * Entries with a null key or null value are skipped. A null or empty map clears all
     * permissions.
     */
    protected void setItemStaff(TrackerItemDto item, Map<Integer, Set<Integer>> staff) {
        if (item != null && item.getId() != null && item.getTracker() != null) {
            List<AccessPermissionDto> assignments = Collections.emptyList();
            if (staff != null && staff.size() > 0) {
                assignments = new ArrayList<AccessPermissionDto>(staff.size() * 4);
                for (Map.Entry<Integer, Set<Integer>> role : staff.entrySet()) {
                    if (role.getKey() != null && role.getValue() != null) {
                        for (Integer userId : role.getValue()) {
                            assignments.add(new AccessPermissionDto(role.getKey(), userId, 0));
                        }
                    }
                }
            }
            artifactDao.setAccessPermissions(item.getTracker().getId(), item.getId(), assignments);
        }
    }

    public Map<RoleDto, Set<UserDto>> getItemStaff(UserDto user, TrackerItemDto item) {
        Map<RoleDto, Set<UserDto>> result = Collections.emptyMap();
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        Map<Integer, Set<Integer>> found = resolver.getItemStaff(item);
        if (found != null && found.size() > 0) {
            Set<Integer> userIds = new TreeSet<Integer>();
            for (Set<Integer> uids : found.values()) {
                userIds.addAll(uids);
            }
            // Roles and users are loaded into the cache in two bulk calls before the lookups in
            // the loop below.
            EntityCache cache = resolver.getEntityCache();
            cache.load(EntityCache.ROLE_TYPE, found.keySet());
            cache.load(EntityCache.USER_TYPE, userIds);
            result = new HashMap<RoleDto, Set<UserDto>>(found.size());
            for (Map.Entry<Integer, Set<Integer>> roleStaff : found.entrySet()) {
                RoleDto role = cache.getRole(roleStaff.getKey());
                List<UserDto> staff = cache.get(UserDto.class, EntityCache.USER_TYPE, roleStaff.getValue());
                // Role ids the cache cannot resolve are left out of the result.
                if (role != null) {
                    result.put(role, staff.size() > 0 ? new TreeSet<UserDto>(staff) : Collections.<UserDto>emptySet());
                }
            }
        }
        return result;
    }

    public Collection<RoleDto> getUserItemRoles(UserDto user, TrackerItemDto item) {
        // A null user gives null, not an empty collection.
        return user != null ? roleDao.findById(TrackerItemFieldHandler.getInstance(user).getUserItemRoles(item)) : null;
    }

    /**
     * Returns an {@link TrackerLayoutDto} filtered by default.
     *
     * @param user
     *            current user, who requests the field.
     * @param item
     *            tracker item to get the current layout for.
     * @param onlyVisible
     *            non-null to filter the fields by visibility ({@link Boolean#TRUE} for only visible fields),
     *            null to return all fields.
     *
     * @return filtered layout.
     */
    public TrackerLayoutDto getLayout(UserDto user, TrackerItemDto item, Boolean onlyVisible) {
        return getLayout(user, item, null, onlyVisible);
    }

    public TrackerLayoutDto getLayout(UserDto user, TrackerItemDto item,
            WorkflowTransitionDto transition, Boolean onlyVisible) {
        TrackerLayoutDto layout = null;
        // If the item has no tracker or no tracker id, null is returned instead of a layout.
        if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            if (transition != null) {
                // A transition takes precedence, and its layout is built from the tracker id
                // rather than from the item.
                layout = resolver.getTransitionLayout(item.getTracker().getId(), transition);
            } else {
                layout = resolver.getItemLayout(item);
            }
            if (onlyVisible != null) {
                // A TRUE value selects filter mode 1 and FALSE selects mode 3; null skips
                // filtering and returns the full layout.
                layout = resolver.filterFields(layout, item, onlyVisible.booleanValue() ? 1 : 3);
            }
        }
        return layout;
    }

    public List<TrackerItemDto> findAll(UserDto user) {
        return findAll(user, 0);
    }

    public List<TrackerItemDto> findAll(UserDto user, int filter) {
        return trackerItemDao.findByUser(user, TrackerItemDao.DEFAULT_MEMBER_FIELDS, user, false, null, null, Boolean.FALSE, null, null, filter);
    }

    public TrackerItemDto findById(UserDto user, Integer itemId) {
        return trackerItemDao.findById(user, itemId);
    }

    public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds) {
        return trackerItemDao.findById(user, itemIds);
    }

    /**
     * @param user
     * @param itemIds
     * @param onlyCoreData
     * @return all tracker items for the given item IDs.
     * If onlyCoreData is set, then only the permission references of the returned items are resolved,
     * otherwise everything will be loaded.
     */
    public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds, boolean onlyCoreData) {
        if (onlyCoreData) {
            // The core-data path resolves only permission references, a cheaper load than the full
            // findById below.
            return trackerItemDao.findById(user, itemIds, false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
        }
        return findById(user, itemIds);
    }

    public List<TrackerItemDto> findByTracker(UserDto user, Collection<?> trackerIds, Set<TrackerItemDto.Flag> flags) {
        return trackerItemDao.findByTrackers(user, trackerIds, flags);
    }

    /**
     * Returns all tracker items for the given trackerIds
     */
    public List<TrackerItemDto> findByTracker(UserDto user, Collection<?> trackerIds, Set<TrackerItemDto.Flag> flags,
            Criteria criteria) {
        return trackerItemDao.findByTrackers(user, trackerIds, flags, 0, criteria, true, true,
                TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
    }

    /**
     * Returns all removed items from the given project.
     *
     * @param user
     *            who is requesting the items
     * @param projectId
     *            project id to get all removed items for
     * @return the list of removed items for the given project
     */
    public List<TrackerItemDto> findAllRemoved(UserDto user, Integer projectId) {
        ProjectDto project = projectManager.findById(user, projectId);

        // An unknown project id is treated as having no trackers, which gives an empty result.
        return findAllRemoved(user, project != null ? trackerManager.findByProject(user, project) : Collections.<TrackerDto> emptyList());
    }

    /**
     * Returns all removed items for the given trackers.
     *
     * @param user
     *            who is requesting the items
     * @param trackers
     *            the list of trackers to return removed items
     * @return the list of removed items
     */
    public List<TrackerItemDto> findAllRemoved(UserDto user, Collection<?> trackers) {
        List<TrackerItemDto> result = Collections.emptyList();

        Set<Integer> trackerIds = PersistenceUtils.grabIdSet(trackers);
        // Without any tracker ids no query is run and an immutable empty list is returned.
        if (trackerIds != null && trackerIds.size() > 0) {
            Criteria criteria = new Criteria(Restrictions.in("TASK.type_id", trackerIds),
                    TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Deleted, true));
            result = trackerItemDao.findByCriteria(user, criteria, EnumSet.noneOf(TrackerItemDto.Flag.class));
        }

        return result;
    }

    /**
     * Returns all removed items from the given project.
     *
     * @param user
     *            who is requesting the items
     * @param projectId
     *            project id to get all removed items for
     * @param searchPattern
     *            the search pattern for the summary field of the returned issues
     * @param page
     *            to paginate the response
     * @return the list of removed items for the given project
     */
    public PaginatedDtoList<TrackerItemDto> findRemoved(UserDto user, Integer projectId, String searchPattern,
            PaginatedDtoList<?> page) {
        ProjectDto project = projectManager.findById(user, projectId);

        // As with findAllRemoved, a missing project yields the empty default page.
        return findRemoved(user, project != null ? trackerManager.findByProject(user, project) :
                Collections.<TrackerDto> emptyList(), searchPattern, page);
    }

    /**
     * Returns all removed items for the given trackers.
     *
     * @param user
     *            who is requesting the items
     * @param trackers
     *            the list of trackers to return removed items
     * @param searchPattern
     *            the search pattern for the summary field of the returned issues
     * @param page
     *            to paginate the response
     * @return the list of removed items
     */
    public PaginatedDtoList<TrackerItemDto> findRemoved(UserDto user, Collection<?> trackers, String searchPattern,
            PaginatedDtoList<?> page) {
        // This empty page is returned when no tracker ids are found, and also serves as the paging
        // source below when no page is passed: page 1, 25 per page.
        PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<TrackerItemDto>(page != null ? page.getPageNumber() : 1,
                page != null ? page.getObjectsPerPage() : 25, Collections.<TrackerItemDto>emptyList(), 0);

        Set<Integer> trackerIds = PersistenceUtils.grabIdSet(trackers);
        if (trackerIds != null && trackerIds.size() > 0) {
            Criteria criteria = new Criteria(TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Deleted, true));
            // Trimming first means a pattern of only whitespace adds no summary restriction at
            // all, so every deleted item of the trackers is returned.
            if ((searchPattern = StringUtils.trimToNull(searchPattern)) != null) {
                // The literal underscore and percent are escaped before the wildcard step, so user
                // text like "50%" matches only a literal percent and never acts as a SQL wildcard.
                searchPattern = searchPattern.replaceAll("_", "\\\\_").replaceAll("%", "\\\\%");
                // Text without '*' or '?' takes the case-insensitive ilike branch; a pattern with
                // either wildcard takes the like branch with the wildcards translated.
                if (StringUtils.containsNone(searchPattern, "*?")) {
                    criteria.add(Restrictions.ilike("TASK.summary", searchPattern, 1));
                } else {
                    // This runs only after the escaping above, so the underscores and percents it
                    // produces stay live wildcards: "fix*" becomes "fix%", "a?c" becomes "a_c".
                    searchPattern = searchPattern.replaceAll("\\*", "%").replaceAll("\\?", "_");
                    criteria.add(Restrictions.like("TASK.summary", searchPattern, 3));
                }
            }

            criteria = trackerItemDao.getOrderBy(page, criteria);

            if (page == null) {
                page = result;
            }
            // Page numbers are 1-based here while the DAO takes a 0-based page index, so page 1 is
            // passed as 0.
            result = trackerItemDao.findByCriteria(user, trackerIds, criteria, EnumSet.noneOf(TrackerItemDto.Flag.class), (page.getPageNumber() - 1), page.getObjectsPerPage());
            result.setSearchId(page.getSearchId());
            // An empty sort criterion falls back to "id", and a missing direction falls back to
            // descending.
            result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "id"));
            result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.DESCENDING);
        }

        return result;
    }

    /**
     * Returns children tracker items with the given flag for the given parent tracker item in the given tracker
     */
    public Enumeration<TrackerItemDto> getItems(UserDto user, TrackerDto tracker, TrackerItemDto parent, Set<TrackerItemDto.Flag> flags) {
        Criteria criteria = new Criteria();

        // A parent without an id is treated like no parent, so the top-level items are returned.
        if (parent != null && parent.getId() != null) {
            criteria.add(Restrictions.eq("TASK.parent_id", parent.getId()));
        } else {
            criteria.add(Restrictions.isNull("TASK.parent_id"));
        }
        criteria.addOrder(new Order("TASK.id", true));

        return new TrackerItemEnumeration(user, tracker, criteria, flags);
    }

    /**
     * Returns all tracker items with the given flag for the given tracker and filter
     */
    public Enumeration<TrackerItemDto> getFilteredItems(UserDto user, TrackerDto tracker, TrackerViewDto filter, Set<TrackerItemDto.Flag> flags) {
        Criteria criteria = new Criteria();

        if (filter != null && filter.getId() != null) {
            if (filter.getId() > 0) {
                TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());
                trackerViewManager.getTrackerViewCriteria(user, filter, layout, criteria);
                trackerViewManager.getTrackerViewOrderBy(filter, layout, criteria);
            } else {
                // A non-positive view id selects a predefined flag option by its absolute value,
                // so -3 and 3 map to the same option.
                TrackerItemFlagsOption flagOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(Math.abs(filter.getId()));
                if (flagOption != null) {
                    // the criteria is built from the flag option itself
                    criteria = new Criteria();

                    if (flagOption.getIncludes() != null && flagOption.getIncludes().size() > 0) {
                        criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getIncludes(), true, flagOption.isAll()));
                    }

                    Set<TrackerItemDto.Flag> excluded = flagOption.getExcludes();
                    if (excluded != null && excluded.size() > 0) {
                        // When the caller's flags do not ask for deleted items, Deleted is dropped
                        // from the excludes. The set is copied first so the shared option's own
                        // exclude set is never changed.
                        if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
                            if (excluded.contains(TrackerItemDto.Flag.Deleted)) {
                                excluded = EnumSet.copyOf(excluded);
                                excluded.remove(TrackerItemDto.Flag.Deleted);
                            }
                        }

                        // If Deleted was the only exclude, removing it leaves the set empty and no
                        // exclude criterion is added.
                        if (excluded.size() > 0) {
                            criteria.add(TrackerItemRestrictions.getFlagsCriterion(excluded, false, true));
                        }
                    }
                }
            }
        }

        // Ordering by id is used only when neither the view nor the flag option gave an order, so
        // the enumeration always has a defined order.
        if (!criteria.hasOrderBy()) {
            criteria.addOrder(new Order("TASK.id", true));
        }

        return new TrackerItemEnumeration(user, tracker, criteria, flags);
    }

    public void createOrUpdate(HttpServletRequest request, UserDto user, final TransactionStatus transaction,
            TrackerDto tracker, List<TrackerItemDto> items,
            List<TrackerItemRevisionDto> revisions, List<ArtifactConfiguration> attachments,
            List<AssociationDto<?, ?>> associations,
            Predicate<TrackerItemDto> newItem, Predicate<ArtifactDto> newObject,
            TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter) throws Exception {

        Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap = new HashMap<Integer, Map<ReferenceDto<?>, ReferableDto>>(8);
        boolean resetOwner = false;
        request.setAttribute("transactionIsImport", Boolean.TRUE);

        // Classify/split the associations, but do not create them yet.
        // Create artifacts first, links later.
        final Map<Integer, List<AssociationDto<?, ?>>> assocActions = associationDao.split(associations, newObject);

        // Create the batch
        Map<ReferenceDto<ArtifactDto>, ArtifactDto> artifactRefs = artifactManager.createOrUpdate(transaction, user,
                resetOwner, attachments, null, newObject);

        if (artifactRefs != null && !artifactRefs.isEmpty()) {
            // The tracker itself is registered under its own id as an artifact reference, so
            // references to the tracker resolve during rewriting. The else branch builds an
            // immutable singleton map, so nothing may be added to artifactRefs after this point.
            artifactRefs.put(new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, tracker.getId()), tracker.clone());
        } else {
            artifactRefs = Collections.singletonMap(new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, tracker.getId()),
                    tracker.clone());
        }
        refMap.put(EntityCache.ARTIFACT_TYPE, (Map) artifactRefs);

        if (items != null && items.size() > 0) {
            // The replacements read refMap when they are applied, so item references registered by
            // createPreliminarily below are resolved too.
            ReferenceReplacements replacements = ReferenceReplacements.byReferences(refMap);

            Map<ReferenceDto<?>, ReferableDto> trackerItemRefs = new HashMap<ReferenceDto<?>, ReferableDto>(128);
            refMap.put(EntityCache.TRACKER_ITEM_TYPE, trackerItemRefs);

            items = createPreliminarily(transaction, user, tracker, items, newItem,
                    deferredItemIdSetter, trackerItemRefs, resetOwner);

            // rewrite custom fields
            for (TrackerItemDto item : items) {
                // Read-only items are skipped, and their custom field values are left unchanged.
                if (item != null && !(item instanceof ReadOnlyDto)) {
                    Map<Integer, String> customFields = item.getCustomFields();
                    if (customFields != null && customFields.size() > 0) {
                        for (Map.Entry<Integer, String> field : customFields.entrySet()) {
                            // Reference ids inside custom field text are rewritten in place to the
                            // ids that were assigned on creation.
                            field.setValue(RegexpUtils.replaceAllRegexpMatches(field.getValue(),
                                    ReferenceReplacements.REF_ID_PATTERN, replacements));
                        }
                    }
                }
            }

            setupTrackerItemHistory(transaction, revisions,
                    (resetOwner ? replacements : null));
        }

        // Set permissions
        artifactManager.setItemAttachmentPermissions(transaction, user, attachments);

        // Update the links.
        Collection<? extends ArtifactDto> artifacts = (Collection<? extends ArtifactDto>) (Collection) refMap.get(
                EntityCache.ARTIFACT_TYPE).values();
        artifactManager.rewriteInterwikiReferences(request, transaction, user,
            artifacts, true, refMap);

        // Now create the deferred associations.
        for (Map.Entry<Integer, List<AssociationDto<?, ?>>> assocAction : assocActions.entrySet()) {
            associationDao.batch(transaction, assocAction.getKey(),
                    assocAction.getValue());
        }

        // reindex the artifacts
        indexer.indexArtifacts();
    }

    /**
     * Create the tracker items preliminarily.
     * <p>Also creates the role staff permissions of the created items.</p>
     *
     * @param transaction the transaction status
     * @param user the user who created the items
     * @param tracker the tracker of the items to create
     * @param items the items to create
     * @param newItem the predicate to select the items to create
     * @param deferredItemIdSetter the deferred ID setter
     * @param itemRefs the item reference map
     * @param resetOwner whether to reset the owner of the new items or not.
     * @return the created items
     * @throws Exception if something goes wrong during the creation
     */
    protected List<TrackerItemDto> createPreliminarily(TransactionStatus transaction, UserDto user,
            TrackerDto tracker, Collection<TrackerItemDto> items, Predicate<TrackerItemDto> newItem,
            TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter,
            Map<ReferenceDto<?>, ReferableDto> itemRefs, boolean resetOwner) throws Exception {

        List<TrackerItemDto> result = trackerItemDao.createPreliminarily(transaction, user, tracker, items,
                newItem, deferredItemIdSetter, itemRefs, resetOwner);

        // Only items that are TrackerItemConfiguration can carry staff. Each role and member pair
        // becomes one access permission in which the member's user id is stored in the field id.
        if (result != null && result.size() > 0) {
            List<TrackerFieldAccessPermissionDto> itemsStaff = new LinkedList<TrackerFieldAccessPermissionDto>();
            for (TrackerItemDto item : result) {
                if (item instanceof TrackerItemConfiguration) {
                    TrackerItemConfiguration config = (TrackerItemConfiguration)item;
                    Map<RoleDto, List<UserDto>> staff = config.getStaff();
                    if (staff != null && staff.size() > 0) {
                        for (Map.Entry<RoleDto, List<UserDto>> roleStaff : staff.entrySet()) {
                            RoleDto role = roleStaff.getKey();
                            List<UserDto> members = roleStaff.getValue();
                            if (role != null && role.getId() != null && members != null) {
                                for (UserDto member : members) {
                                    if (member != null && member.getId() != null) {
                                        // Entries with a null role, a role without an id, a null
                                        // member list, or a member without an id are skipped.
                                        AccessPermissionDto roleMember = new AccessPermissionDto(role.getId(), null, 0);
                                        roleMember.setFieldId(member.getId());
                                        itemsStaff.add(new TrackerFieldAccessPermissionDto(item.getTracker().getId(), item.getId(), roleMember));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The batch size equals the list size, so all staff permissions go out in a single
            // batch, and the same list is then passed to the audit trail.
            batch(transaction, 1, itemsStaff.size(), "createArtifactAccessPermissions", itemsStaff);
            auditTrailSupport.logPermissionCreateOrUpdate(user, itemsStaff);
        }

        return result;
    }

    protected void setupTrackerItemHistory(TransactionStatus transaction, List<TrackerItemRevisionDto> revisions, ReferenceReplacements replacements) {
        if (revisions != null && revisions.size() > 0) {
            final List<ActivityLogEntryDto<TrackerItemDto>> logEntries = new ArrayList<ActivityLogEntryDto<TrackerItemDto>>(revisions.size());
            // The capacity assumes about 8 changes per revision; it is only a sizing hint, not a
            // limit.
            final List<TrackerItemHistoryEntryDto> allChanges = new ArrayList<TrackerItemHistoryEntryDto>(revisions.size() * 8); // 8 changes per revision

            for (TrackerItemRevisionDto revision : revisions) {
                TrackerItemDto item = revision.getDto();
                // An activity log entry is written only for items the DAO chooses to log, but the
                // field changes of every revision are still collected.
                if (trackerItemDao.doLog(item)) {
                    ActivityLogEntryDto entry = new ActivityLogEntryDto(revision.getSubmitter(),
                            revision.getSubmittedAt(), ActivityLogEntryDto.Type.Modify, item, null);
                    entry.setVersion(revision.getVersion());
                    logEntries.add(entry);
                }

                List<TrackerItemHistoryEntryDto> changes = revision.getChanges();
                if (changes != null && changes.size() > 0) {
                    for (TrackerItemHistoryEntryDto change : changes) {
                        if (replacements != null) {
                            // we have to replace references inside the messages of the history
                            change.setOldValue(RegexpUtils.replaceAllRegexpMatches(change.getOldValue(),
                                    ReferenceReplacements.REF_ID_PATTERN, replacements));
                            change.setNewValue(RegexpUtils.replaceAllRegexpMatches(change.getNewValue(),
                                    ReferenceReplacements.REF_ID_PATTERN, replacements));
                        }
                        allChanges.add(change);
                    }
                }
            }

            // Revision rows are batched before the field history and log entries, 200 at a time.
            batch(transaction, 1, 200, "createTrackerItemHistory", revisions);
            batch(transaction, 1, 200, "createTrackerItemFieldHistory", allChanges);
            batch(transaction, 1, 200, "createLogEntry", logEntries);

            allChanges.clear();
        }
    }

    public List<TrackerItemDto> findByTrackerAndView(UserDto user, TrackerDto tracker, TrackerViewDto view) {
        TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());
        Criteria criteria = trackerViewManager.getTrackerViewCriteria(user, view, layout, null);
        TrackerItemFieldComparator orderBy = trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
        // When the view's order cannot be applied in SQL, the items are sorted in memory
        // afterwards.
        boolean ordered = isSortableBySQL(orderBy);

        List<TrackerItemDto> items = null;
        try {
            // The tracker restriction goes at position 0 so it comes first, ahead of the view's
            // own criteria.
            criteria.add(0, Restrictions.eq("TASK.type_id", tracker.getId()));
            items = trackerItemDao.findByCriteria(user, criteria);
        } catch (Exception ex) {
            // unable to create SQL statement from the given filter criteria
            log.warn("Unable to use criteria: " + criteria, ex);
            // If the view criteria cannot be turned into SQL, the result falls back to the
            // tracker's open items in memory order, and ordering is marked as not done so the
            // in-memory sort is applied.
            items = trackerItemDao.findByTrackers(user, Collections.singletonList(tracker.getId()), TrackerItemDao.ONLY_OPEN);
            ordered = false;
        }

        if (items != null && !ordered) {
            // sort in memory, if not sortable by SQL
            items = TrackerItemFieldComparator.sort(items, orderBy);
        }

        return items;
    }

    public PaginatedDtoList<TrackerItemDto> findByTrackerAndView(UserDto user, TrackerDto tracker, TrackerViewDto view, PaginatedDtoList<?> page) {
        TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());
        Criteria criteria = trackerViewManager.getTrackerViewCriteria(user, view, layout, null);
        TrackerItemFieldComparator orderBy = trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
        boolean ordered = isSortableBySQL(orderBy);

        List<TrackerItemDto> items = null;
        PaginatedDtoList<TrackerItemDto> result = null;
        try {
            if (ordered) {
                // page is dereferenced here without a null check, so callers must always pass a
                // page.
                result = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, null, (page.getPageNumber() - 1), page.getObjectsPerPage());
            } else {
                criteria.add(0, Restrictions.eq("TASK.type_id", tracker.getId()));
                items = trackerItemDao.findByCriteria(user, criteria);
            }
            // This query runs on the ordered path too, and in the else branch the restriction was
            // already inserted before it.
            criteria.add(0, Restrictions.eq("TASK.type_id", tracker.getId()));
            items = trackerItemDao.findByCriteria(user, criteria);
        } catch (Exception ex) {
            // unable to create SQL statement from the given filter criteria
            log.warn("Unable to use criteria: " + criteria, ex);
            items = trackerItemDao.findByTrackers(user, Collections.singletonList(tracker.getId()), TrackerItemDao.ONLY_OPEN);
            ordered = false;
        }

        if (items != null && !ordered) {
            items = TrackerItemFieldComparator.sort(items, orderBy);
            // After an in-memory sort the page is cut from the full list, and that replaces any
            // SQL-paged result.
            result = PaginatedDtoList.getPage(items, page);
        }

        return result;
    }

    public List<TrackerItemDto> findRelatedIssues(UserDto user, Integer itemId) {
        List<TrackerItemDto> result = Collections.emptyList();

        TrackerItemDto item = trackerItemDao.findById(user, itemId);
        if (item != null) {
            // An unknown or unreadable item id gives an empty list instead of a lookup of related
            // issues.
            result = trackerItemDao.findRelatedIssues(user, itemId, null);
        }

        return result;
    }

    /**
     * Adds filter criteria to the given {@link Criteria}, which will only select the items, which were modified on or
     * after the given timestamp. If newerThen is null then given criteria will not be modified.
     *
     * @param criteria {@link Criteria} to add filter to.
     * @param newerThen filter criteria will disjunctively match the items, which have been created or modified on or
     *                  after this timestamp.
     */
    public static void addNewerThenCriteria(Criteria criteria, Date newerThen) {
        if (newerThen != null) {
            // The timestamp is formatted in GMT so it can be compared with the stored date field
            // values.
            String value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(newerThen);
            List<Criterion> createdOrModifiedAfter = new ArrayList<Criterion>(2);
            createdOrModifiedAfter.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(4),
                    ">=", value));
            createdOrModifiedAfter.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(74),
                    ">=", value));
            // The two field criteria are added as one disjunction, so an item matches when either
            // field is on or after the timestamp.
            criteria.addDisjunction(createdOrModifiedAfter);
        }
    }

    public PaginatedDtoList<TrackerItemDto> findByFilters(UserDto user, Collection<Integer> trackerIds,
        Map<Integer, Collection<String>> orFilters, Map<Integer, Collection<String>> andFilters, Date changedSince,
        int page, int pageSize) {
        // The default result is an empty page. It is returned when none of the requested trackers
        // is visible to the user. The page number is shifted by one here, while the DAO call below
        // passes the zero-based page.
        PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<TrackerItemDto>(page + 1, pageSize,
            Collections.EMPTY_LIST, 0);
        List<TrackerDto> trackers = trackerManager.findById(user, trackerIds);
        if (trackers != null && !trackers.isEmpty()) {
            Criteria criteria = new Criteria();
            addNewerThenCriteria(criteria, changedSince);
            // Filters are only resolved when at least one map is non-empty. The OR filters form a
            // single disjunction, and each AND filter is flagged and added on its own.
            if ((orFilters != null && orFilters.size() > 0) || (andFilters != null && andFilters.size() > 0)) {
                // The project roles map is shared by both createCriteriaList calls, so each
                // project's defined roles are loaded at most once per request.
                Map<ProjectDto, Map<String, RoleDto>> projectRoles = new HashMap<ProjectDto, Map<String, RoleDto>>(2);
                TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                criteria.addDisjunction(createCriteriaList(user, orFilters, trackers, projectRoles, resolver));
                for (Criterion criterion : createCriteriaList(user, andFilters, trackers, projectRoles, resolver)) {
                    criterion.setAnd(true);
                    criteria.add(criterion);
                }
            }
            result = trackerItemDao.findByCriteria(user, trackerIds, criteria, null, page, pageSize);
        }
        return result;
    }

    /**
     * Create criteria by filtering data
     *
     * @param user      Already logged in user
     * @param filters   Filter data
     * @param trackers  Specified tracker DTO(s)
     * @param projectRoles Cache of the defined roles per project
     * @param resolver  TrackerItemFieldHandler
     * @return Criteria list
     */
    protected List<Criterion> createCriteriaList(UserDto user, Map<Integer, Collection<String>> filters, List<TrackerDto> trackers, Map<ProjectDto, Map<String, RoleDto>> projectRoles, TrackerItemFieldHandler resolver) {
        // An empty or null filter map returns an immutable empty list. Callers must not add to the
        // result in that case.
        List<Criterion> criteria = Collections.emptyList();
        if (filters != null && filters.size() > 0) {
            criteria = new ArrayList<Criterion>(filters.size());
            for (Map.Entry<Integer, Collection<String>> filter : filters.entrySet()) {
                // A filter with a null key (field id) is skipped. Every other entry produces at
                // most one combined choice criterion, plus field criteria that are added directly
                // to the list.
                if (filter.getKey() != null) {
                    TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(user, false);
                    for (TrackerDto tracker : trackers) {
                        TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
                        if (layout == null) {
                            continue;
                        }
                        TrackerLayoutLabelDto field = layout.getField(filter.getKey());
                        if (field == null) {
                            continue;
                        }

                        // handle custom choice fields and user reference fields
                        if (field.isUserReferenceField() || (field.isChoiceField())) {
                            for (String value : filter.getValue()) {
                                value = StringUtils.trimToNull(value);
                                if (field.isUserReferenceField()) {
                                    if (value != null) {
                                        // A value is first tried as a user name or id. If no user
                                        // matches and the field is not a foreign key, it is tried
                                        // as a role name of the tracker's project.
                                        UserDto member = userDao.findByNameOrId(value);
                                        if (member != null) {
                                            criterion.addLabelReferenceValue(field, EntityCache.USER_TYPE, member.getId());
                                        } else if (!field.isForeignKey()) {
                                            Map<String, RoleDto> roles = projectRoles.get(tracker.getProject());
                                            if (roles == null) {
                                                roles = NamedDto.createLookupMap(projectManager.getDefinedRoles(tracker.getProject().getId()));
                                                projectRoles.put(tracker.getProject(), roles);
                                            }
                                            RoleDto role = roles.get(value);
                                            if (role != null) {
                                                criterion.addLabelReferenceValue(field, EntityCache.ROLE_TYPE, role.getId());
                                            }
                                        }
                                    } else {
                                        // A blank value becomes a null reference, which selects
                                        // items that have no value in this field.
                                        criterion.addLabelReferenceValue(field, null, null);
                                    }
                                } else if (field.isChoiceField()) {
                                    if (TrackerItemFieldHandler.fieldIsReference(field)) {
                                        criterion.addLabelReferenceValues(field, value, null);
                                    } else {
                                        if (value != null) {
                                            TrackerChoiceOptionDto option = resolver.resolveFieldChoiceOption(field, value);
                                            if (option != null) {
                                                criterion.addMergedChoiceValue(tracker.getId(), field.getId(), option.getId().toString());
                                            }
                                        } else {
                                            // A blank value on a plain choice field adds a null
                                            // choice, which matches an unset field. A value that
                                            // does not resolve to an option is silently dropped.
                                            criterion.addMergedChoiceValue(tracker.getId(), field.getId(), null);
                                        }
                                    }
                                }
                            }
                        }

                        // handle custom fields
                        else if (filter.getValue() != null && filter.getValue().size() > 0) {
                            List<String> args = new ArrayList<String>(filter.getValue());
                            // The first element may be an operator or an alias. If it is neither,
                            // the whole list is treated as values with an implicit IN. For
                            // example, ["<", "5"] gives op "<" and value "5", while ["a", "b"]
                            // gives IN "a,b".
                            String op = StringUtils.trimToNull(args.get(0));
                            if (op != null && (ArrayUtils.contains(TrackerItemFieldCriterion.OPERATORS, op) || ArrayUtils.contains(TrackerItemFieldCriterion.ALIASES, op))) {
                                args = args.subList(1, args.size());	// remove the 1st (operator)
                            } else {
                                op = "IN";
                            }

                            if (args.size() > 0) {
                                String value = args.get(0);
                                if (args.size() > 1 && ("IN".equalsIgnoreCase(op) || "NOT IN".equalsIgnoreCase(op))) {
                                    // Only IN and NOT IN with several values are joined by commas.
                                    // For any other operator, extra values after the first are
                                    // ignored.
                                    value = StringUtils.join(args, ',');
                                } else if ("LIKE".equalsIgnoreCase(op) || "NOT LIKE".equalsIgnoreCase(op)) {
                                    // User-facing "*" wildcards are turned into SQL "%". For
                                    // example, "abc*" becomes "abc%".
                                    value = StringUtils.replaceChars(value, '*', '%');
                                }
                                criteria.add(new TrackerItemFieldCriterion(field, op, value));
                            }

                            // only the first tracker having this field is used
                            break;
                        }
                    }

                    // add OR-ed filters as a one 'smart' criterion
                    if (!criterion.isEmpty()) {
                        criteria.add(criterion);
                    }
                }
            }
        }
        return criteria;
    }

    public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria) {
        List<TrackerItemDto> result = trackerItemDao.findByCriteria(user, criteria);
        // DAO results are filtered afterwards so that fields the user may not see are handled by
        // property-level security.
        return applyPropertyLevelSecurity(user, result); //post-filter on property level security settings
    }

    public List<TrackerItemDto> findByOwner(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems,
        Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria,
        int timeFilter) {
        return trackerItemDao.findByUser(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter);
    }

    public PaginatedDtoList<TrackerItemDto> findByOwner(UserDto user, Collection<?> fields, UserDto subject,
        boolean onlyDirectUserItems, Collection<ProjectDto> projects, Collection<?> trackers, Boolean cmdb,
        Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, PaginatedDtoList<TrackerItemDto> page) {
        List<Integer> trackerIds = null;
        List<Integer> restricted = null;
        // The stats query, visibility lookup and view restrictions only run for a user with an id.
        // Without one, the original projects and cmdb scope are passed straight to the DAO.
        if (user != null && user.getId() != null) {
            Map<Integer, Integer> possibleResults = trackerItemDao.findByUserStats(user, fields, subject, onlyDirectUserItems,
                projects, trackers, cmdb, flags, criteria, timeFilter);
            trackerIds = PersistenceUtils.grabIds(trackerManager.findById(user, possibleResults.keySet()));
            restricted = trackerManager.getViewRestrictions(user, subject, trackerIds);
            // None of the trackers that hold matching items are visible, so the caller's page is
            // returned unchanged without querying items.
            if (trackerIds.isEmpty()) {
                // short-circuit empty result
                return page;
            }
        }
        // Once the tracker ids are known, they replace the project and cmdb scope. The tracker
        // list already reflects those restrictions, so they are not applied a second time.
        return trackerItemDao.findByUser(user, fields, subject, onlyDirectUserItems, trackerIds == null ? projects : null,
            trackerIds, trackerIds == null ? cmdb : null, flags,
            criteria, timeFilter, restricted, page);
    }

    public TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, TrackerLayoutDto layout) {
        return trackerItemDao.getOrderBy(page, layout);
    }

    public TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, Collection<? extends TrackerLayoutLabelDto> fields) {
        return trackerItemDao.getOrderBy(page, fields);
    }

    public Criteria getSQLOrderBy(TrackerItemFieldComparator orderBy, Criteria criteria) {
        return trackerItemDao.getSQLOrderBy(orderBy, criteria);
    }

    public static boolean isSortableBySQL(final TrackerItemFieldComparator chain) {
        return TrackerItemDaoImpl.isSortableBySQL(chain);
    }

    /**
     * Create database search criteria for the specified filter.
     *
     * @param user      the user to do the query
     * @param filters   the specified filter, a wrapper of TrackerView
     * @param trackers  output parameter, the trackers affected by the filter. It can be null.
     * @param onlyTopLevel restrict to items without a parent, unless a flags option above 1 is selected
     * @return database search criteria for the specified filter.
     */
    public Criteria getFilterCriteria(UserDto user, Collection<? extends ReferenceFilterDto> filters, Set<TrackerDto> trackers, boolean onlyTopLevel) {
        Criteria result = null;
        if (filters != null && filters.size() > 0) {
            List<Criteria> parts = new ArrayList<Criteria>(filters.size());
            for (ReferenceFilterDto filter : filters) {
                // Only filters of this manager's entity type that carry a referenced id
                // contribute. Anything else is ignored.
                if (filter != null && getEntityTypeId().equals(filter.getTypeId())
                        && filter.getReference() != null && filter.getReference().getId() != null) {
                    Criteria criteria = new Criteria();
                    if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId())) {
                        TrackerDto tracker = trackerDao.findById(user, filter.getReference().getId());
                        if (tracker != null) {
                            criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));
                            if (trackers != null) {
                                trackers.add(tracker);
                            }

                            TrackerViewDto view = null;
                            if (filter.getFilter() != null) {
                                // A filter name that matches a saved tracker view takes precedence
                                // over the flags option for this tracker.
                                view = trackerViewDao.findByName(null, tracker.getId(), filter.getFilter().getName(), TrackerViewDto.TRACKER_VIEW_TYPE);
                            }
                            if (view != null) {
                                // process a TrackerView definition
                                TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
                                trackerViewManager.getTrackerViewCriteria(user, view, layout, criteria);
                                trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
                            } else {
                                // try to parse as pre-defined flags
                                TrackerItemFlagsOption flagOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(filter.getFlagsOptionId());
                                if (flagOption != null) {
                                    if (flagOption.getIncludes() != null && flagOption.getIncludes().size() > 0) {
                                        criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getIncludes(), true, flagOption.isAll()));
                                    }
                                    if (flagOption.getExcludes() != null && flagOption.getExcludes().size() > 0) {
                                        criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getExcludes(), false, true));
                                    }
                                }
                                // Restricting to top-level items applies only without a flags
                                // option or with option id 0 or 1. Higher options may need child
                                // items too.
                                if (onlyTopLevel && (flagOption == null || flagOption.getId().intValue() <= 1)) {
                                    criteria.add(Restrictions.isNull("TASK.parent_id"));
                                }
                            }
                        }
                    } else if (EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
                        // Branch trackers are removed in place from the returned list before their
                        // ids and the output set are used.
                        List<TrackerDto> projTrackers = trackerManager.findTrackers(user, filter.getReference().getId(), filter.getName());
                        if (projTrackers != null && projTrackers.size() > 0) {
                            // "branches" are excluded from the search
                            ListIterator<TrackerDto> trackerIt = projTrackers.listIterator();
                            while(trackerIt.hasNext()) {
                                TrackerDto currentTracker = trackerIt.next();
                                if (currentTracker.isBranch()) {
                                    trackerIt.remove();
                                }
                            }

                            criteria.add(Restrictions.in("TASK.type_id", PersistenceUtils.grabIds(projTrackers)));
                            if (trackers != null) {
                                trackers.addAll(projTrackers);
                            }

                            TrackerItemFlagsOption flagOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(filter.getFlagsOptionId());
                            if (flagOption != null) {
                                if (flagOption.getIncludes() != null && flagOption.getIncludes().size() > 0) {
                                    criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getIncludes(), true, flagOption.isAll()));
                                }
                                if (flagOption.getExcludes() != null && flagOption.getExcludes().size() > 0) {
                                    criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getExcludes(), false, true));
                                }
                            }
                            if (onlyTopLevel && (flagOption == null || flagOption.getId().intValue() <= 1)) {
                                criteria.add(Restrictions.isNull("TASK.parent_id"));
                            }
                        }
                    }

                    // A filter that resolved to nothing, such as an unknown tracker or a project
                    // without trackers, adds no part. This keeps it from matching everything.
                    if (criteria.hasCriteria()) {
                        parts.add(criteria);
                    }
                }
            }

            // merge criteria of two or more filters
            if (parts.size() > 1) {
                List<Criterion> orParts = new ArrayList<Criterion>(parts.size());
                result = new Criteria();
                for (Criteria part : parts) {
                    orParts.add(new Criterion("(" + part.getCriteria() + ")"));
                    if (!result.hasOrderBy() && part.hasOrderBy()) {
                        // share the same ORDER BY for the merged SQL criteria
                        for (Order order : part.getOrder()) {
                            result.addOrder(order);
                        }
                    }
                }
                result.addDisjunction(orParts);
            } else if (parts.size() == 1) {
                result = parts.get(0);
            }

            // make sure there is an ordered output
            if (result != null && !result.hasOrderBy()) {
                result.addOrder(new Order(getDatabaseProvider().caseInsensitiveSort("TASK.summary"), true));
            }
        }
        return result;
    }

    /**
     * The result is true only for a non-empty collection in which every tracker is a version
     * category. Null or empty gives false.
     */
    public boolean allVersionCategories(Collection<TrackerDto> trackers) {
        if (trackers != null && trackers.size() > 0) {
            for (TrackerDto tracker : trackers) {
                if (!tracker.isVersionCategory()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Evaluate the specified filter in the scope of the specified context.
     *
     * @param user      the user to do evaluation.
     * @param filter    the filter to be evaluated
     * @param pattern   optional token for filtering on the evaluated result.
     * @return the evaluated result or an empty list (never null)
     */
    @Override
    public List<TrackerItemDto> evaluate(UserDto user, ReferenceFilterDto filter, LocalString pattern) {
        return (filter != null && getEntityTypeId().equals(filter.getTypeId())) ? evaluate(user, Collections.singletonList(filter), pattern) : Collections.EMPTY_LIST;
    }

    /**
     * Evaluate the specified filters in the scope of the specified context.
     *
     * @param user      the user to do evaluation.
     * @param filters   a set of reference to the filter(s) to be evaluated
     * @param pattern   optional token for filtering on the evaluated result.
     * @return the evaluated result or an empty list (never null)
     */
    @Override
    public List<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern) {
        return evaluate(user, filters, pattern, null).getList();
    }

    @Override
    public PaginatedDtoList<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters,
                                                     LocalString pattern, PaginatedDtoList<?> page) {
        return evaluate(user, filters, pattern, page, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
    }

    /**
     * Evaluate the specified filters in the scope of the specified context.
     *
     * @param user      the user to do evaluation.
     * @param filters   a set of reference to the filter(s) to be evaluated
     * @param pattern   optional token for filtering on the evaluated result.
     * @param page      optional output parameter, to determine the range of the output.
     * @return the evaluated result or an empty list (never null)
     */
    @Override
    public PaginatedDtoList<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters,
                                                     LocalString pattern, PaginatedDtoList<?> page, List<Integer> resolveRefs) {
        return evaluate(user, filters, pattern, page, resolveRefs, Collections.<Integer>emptyList());
    }

    /**
     * Evaluate the specified filters in the scope of the specified context.
     *
     * @param user      the user to do evaluation.
     * @param filters   a set of reference to the filter(s) to be evaluated
     * @param pattern   optional token for filtering on the evaluated result.
     * @param page      optional output parameter, to determine the range of the output.
     * @return the evaluated result or an empty list (never null)
     */
    public <T> PaginatedDtoList<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern,
                                                         PaginatedDtoList<?> page, List<Integer> resolveRefs, Collection<Integer> excludeIds) {
        Set<TrackerDto> trackers = new HashSet<TrackerDto>();
        // The "onlyTopLevel" search id on the page turns on the top-level restriction in
        // getFilterCriteria.
        Criteria criteria = getFilterCriteria(user, filters, trackers, page != null && StringUtils.equals(page.getSearchId(), "onlyTopLevel"));
        List<TrackerItemDto> items = Collections.emptyList();
        PaginatedDtoList<TrackerItemDto> result = null;
        // Nothing is queried unless the filters resolved to at least one tracker and some
        // criteria. Otherwise an empty page, or an empty list, is returned.
        if (trackers.size() > 0 && criteria != null && criteria.hasCriteria()) {
            if (excludeIds != null && !excludeIds.isEmpty()) {
                // Oracle and some other databases cap an IN list at 1000 entries, so the excluded
                // ids are split into chunks of at most 1000; every chunk becomes its own "not in"
                // restriction, and together they exclude all of them. For example, 2500 ids give
                // three restrictions of 1000, 1000 and 500.
                final List<List<Integer>> partitions = Lists.partition(new ArrayList<Integer>(excludeIds), 1000);
                for (final List<Integer> currentIdPart : partitions) {
                    // Each exclusion is inserted at index 0, so it comes before criteria already
                    // in the list. The chunks therefore end up in reverse order, which does not
                    // change the result.
                    criteria.add(0, Restrictions.ne("TASK.id", currentIdPart));
                }
            }
            if (pattern != null && StringUtils.isNotBlank(pattern.toString())) {
                // The pattern is upper-cased and matched against both the prefixed item id and the
                // upper-cased summary, so the search ignores case.
                String matches = EntityReferenceManager.toUpperCase(pattern.toString());
                criteria.addDisjunction(Arrays.asList(new Criterion[] {
                        Restrictions.like("CONCAT(TRACKER.prefix, TASK.id)", matches, 1),
                        Restrictions.like("UPPER(TASK.summary)", matches, 1)}));
            }

            // Version category trackers skip paging and sorting in SQL. Their items are loaded in
            // full and sorted by date in memory below.
            if (page != null && !allVersionCategories(trackers)) {
                if (StringUtils.isNotBlank(page.getSortCriterion())) {
                    // An explicit sort replaces any order that came from views. Unknown sort keys
                    // fall back to "name".
                    criteria.getOrder().clear();
                    boolean sortDirection = !SortOrderEnum.DESCENDING.equals(page.getSortDirection());
                    ImmutableMap<String, Order> orderMap = ImmutableMap.of(
                            "id", new Order("TASK.id", sortDirection),
                            "name", new Order(getDatabaseProvider().caseInsensitiveSort("TASK.summary"), sortDirection),
                            "tracker", new Order(getDatabaseProvider().caseInsensitiveSort("TASK.type_id"), sortDirection),
                            "project", new Order(getDatabaseProvider().caseInsensitiveSort("PROJECT.name"), sortDirection));
                    Order order = orderMap.get(page.getSortCriterion());
                    if (order == null)
                        order = orderMap.get("name");
                    criteria.addOrder(order);
                }
                // The page number here is one-based, so it is converted to the zero-based index
                // the DAO expects.
                result = trackerItemDao.findByCriteria(user, PersistenceUtils.grabIds(trackers), criteria, null,
                        page.getPageNumber() - 1, page.getObjectsPerPage(), resolveRefs);
                result.setSearchId(page.getSearchId());
                // When the caller gave no sort key, "shortDescription" is reported on the result.
                result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "shortDescription"));
                result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.ASCENDING);
            } else {
                items = trackerItemDao.findByCriteria(user, criteria);
                if (items != null && items.size() > 1 && allVersionCategories(trackers)) {
                    Collections.sort(items, new VersionComparatorByDate());
                }
            }
        }
        return result != null ? result : PaginatedDtoList.getPage(items, page);
    }

    /**
     * Create pure java predicate from the filter definition(s).
     *
     * @param filters   a set of reference to the filter(s) to be evaluated
     * @return the predicate matching all items presented by the filters.
     */
    @Override
    public FilterPredicate<TrackerItemDto> getPredicate(Collection<? extends ReferenceFilterDto> filters) {
        return getPredicate(filters, false);
    }

    /**
     * Create pure java predicate from the filter definition(s).
     *
     * @param filters   a set of reference to the filter(s) to be evaluated
     * @param checkFlags If set than also check the FlagOption
     * @return the predicate matching all items presented by the filters.
     */
    public FilterPredicate<TrackerItemDto> getPredicate(Collection<? extends ReferenceFilterDto> filters, boolean checkFlags) {
        // With no usable filters, the predicate matches nothing rather than everything.
        FilterPredicate<TrackerItemDto> result = FilterPredicates.alwaysFalse();
        if (filters != null && filters.size() > 0) {
            List<FilterPredicate<TrackerItemDto>> predicates = new ArrayList<FilterPredicate<TrackerItemDto>>(filters.size());
            for (ReferenceFilterDto filter : filters) {
                if (filter != null && EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && filter.getReference() != null) {
                    ReferenceDto<?> domain = filter.getReference();
                    if (EntityCache.PROJECT_TYPE.equals(domain.getTypeId())) {
                        // A flags option of 0 is passed when checkFlags is false. That disables
                        // flag checking in the predicate.
                        predicates.add(new TrackerItemPredicate(new TrackerPredicate(domain.getId(), filter.getName()), null, checkFlags ? filter.getFlagsOptionId() : 0));
                    } else if (EntityCache.TRACKER_TYPE.equals(domain.getTypeId()) && domain.getId() != null) {
                        TrackerViewDto view = filter.getFilter() != null ? trackerViewDao.findByName(null, domain.getId(), filter.getFilter().getName(), TrackerViewDto.TRACKER_VIEW_TYPE) : null;
                        predicates.add(new TrackerItemPredicate(new TrackerPredicate(Collections.singleton(domain.getId())), view, checkFlags ? filter.getFlagsOptionId() : 0));
                    }
                }
            }
            // Several predicates are ORed, matching the SQL merge done in getFilterCriteria.
            if (predicates.size() > 1) {
                result = FilterPredicates.or(predicates);
            } else if (predicates.size() > 0) {
                result = predicates.get(0);
            }
        }
        return result;
    }
    
    /**
     * Filters a status change by checking its old value under the from-status filter and its new
     * value under the to-status filter.
     */
    public static class TransitionChangeFilter implements FieldChangePredicate {
        private FieldChangeFilter oldStatus;
        private FieldChangeFilter newStatus;

        public TransitionChangeFilter(FieldChangeFilter oldStatus, FieldChangeFilter newStatus) {
            super();
            this.oldStatus = oldStatus;
            this.newStatus = newStatus;
        }

        @Override
        public boolean check(TrackerItemHistoryEntryDto change, Date at) {
            // This mutates the history entry: any side whose status the filter rejects is nulled,
            // so callers only see the values allowed under the old or new status.
            if (!oldStatus.check(change, at)) {
                change.setOldValue(null);
            }
            if (!newStatus.check(change, at)) {
                change.setNewValue(null);
            }
            
            // The change is kept only if at least one side survived the filtering.
            return change.getOldValue() != null || change.getNewValue() != null;
        }
    }

    public interface FieldChangePredicate {
        public boolean check(TrackerItemHistoryEntryDto change, Date at);
    }
    
    public List<TrackerItemRevisionDto> getRevisionHistory(UserDto user, TrackerItemDto item, boolean restoreDtos, boolean ascending) {
        return getRevisionHistory(user, item, restoreDtos, ascending, false);
    }
    
    public List<TrackerItemRevisionDto> getRevisionHistory(UserDto user, TrackerItemDto item, boolean restoreDtos, boolean ascending, boolean loadFlagsFieldChanges) {
        List<TrackerItemRevisionDto> result = null;
        if (item != null && item.getId() != null && item.getTracker() != null) {
            result = getRevisionHistory(user, Collections.singletonList(item), null, restoreDtos, ascending, loadFlagsFieldChanges).get(item.getId());
        }
        
        // An item without an id or tracker yields an empty list, never null.
        return result != null ? result : Collections.EMPTY_LIST;
    }
    
    /**
     * Returns the revisions whose version is less than or equal to the version of the specified revision
     * @param item is used to get the history for
     */
    public List<TrackerItemRevisionDto> getRevisionHistory(UserDto user, TrackerItemRevisionDto item, boolean restoreDtos, boolean ascending) {
        List<TrackerItemRevisionDto> result = null;
        if (item != null && item.getId() != null && item.getDto() != null && item.getDto().getTracker() != null) {
            EntityCache cache = EntityCache.getInstance(user);
            // The current handler is captured before getInstance, which may install a handler for
            // this revision into the cache.
            TrackerItemFieldHandler handler = TrackerItemFieldHandler.hasInstance(cache);
            TrackerItemFieldHandler special = TrackerItemFieldHandler.getInstance(cache, item);
            try {
                result = getRevisionHistory(user, Collections.singletonList(item.getDto()), null, restoreDtos, ascending, false).get(item.getId());
                if (result != null && result.size() > 0 && item.getVersion() != null) {
                    for (Iterator<TrackerItemRevisionDto> it = result.iterator(); it.hasNext();) {
                        // Revisions newer than the requested one are dropped, e.g. asking for
                        // version 3 keeps versions 1 to 3 only.
                        if (it.next().getVersion().compareTo(item.getVersion()) > 0) {
                            it.remove();
                        }
                    }
                }
            } finally {
                // The captured handler is put back only when a historic resolver was installed, so
                // later lookups through the same cache do not keep resolving at this revision's
                // date.
                if (special instanceof HistoricItemFieldResolver) {
                    TrackerItemFieldHandler.setInstance(cache, handler);
                }
            }
        }
        return result != null ? result : Collections.EMPTY_LIST;
    }

    public Map<Integer, List<TrackerItemRevisionDto>> getRevisionHistory(UserDto user, Collection<TrackerItemDto> items, Collection<?> fields, boolean restoreDtos, boolean ascending, boolean loadFlagsFieldChanges) {
        Map<Integer, TrackerItemDto> itemMap = PersistenceUtils.createLookupMap(items);
        Map<Integer, List<TrackerItemRevisionDto>> result = trackerItemHistoryDao.getRevisionHistory(user, itemMap, null, fields, restoreDtos, ascending);

        // update the workflow transition info for changes having a status change
        if (result != null && result.size() > 0) {
            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
            
            Map<Integer, List<WorkflowTransitionDto>> workflow = new HashMap<Integer, List<WorkflowTransitionDto>>();
            // When a historic resolver is active, workflow transitions are loaded as they were at
            // its date instead of the current ones.
            Date date = fieldHandler instanceof HistoricItemFieldResolver ? ((HistoricItemFieldResolver) fieldHandler).getDate() : null;
            
            for (Map.Entry<Integer, List<TrackerItemRevisionDto>> itemHistory : result.entrySet()) {
                TrackerItemDto item = itemMap.get(itemHistory.getKey());
                List<TrackerItemRevisionDto> revisions = itemHistory.getValue();
                if (item != null && item.getTracker() != null && revisions != null && revisions.size() > 0) {
                    TrackerDto tracker = item.getTracker();
                    // Transitions are loaded once per tracker and reused for every item of the
                    // same tracker.
                    List<WorkflowTransitionDto> transitions = workflow.get(tracker.getId());
                    if (transitions == null) {
                        workflow.put(tracker.getId(), transitions = date != null ? workflowTransitionDao.findTrackerTransitionsAt(tracker.getId(), date) : workflowTransitionDao.findByTrackerId(tracker.getId()));
                    }
                    for (TrackerItemRevisionDto revision : revisions) {
                        List<TrackerItemHistoryEntryDto> changes = revision.getChanges();
                        // Version 1 is always labelled as the initial submit, whatever its changes
                        // contain.
                        if (revision.getVersion() == 1) {
                            WorkflowTransitionDto submit = new WorkflowTransitionDto();
                            submit.setName("Submit");
                            revision.setTransition(submit);
                        } else if (changes != null && changes.size() > 0) {
                            for (TrackerItemHistoryEntryDto change : changes) {
                                // create a fake transition object if we have a status change item
                                if (change.getField() != null && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(change.getField().getId())) {
                                    WorkflowTransitionDto transition = new WorkflowTransitionDto();
                                    transition.setName("Edit");
                                    transition.setFromStatus((NamedDto) fieldHandler.decodeFieldValue(change.getField(), change.getOldValue()));
                                    transition.setToStatus((NamedDto) fieldHandler.decodeFieldValue(change.getField(), change.getNewValue()));
                                    // get the defined transition for the above one
                                    
                                    WorkflowTransitionDto defined = WorkflowTransitionDaoImpl.findTransitionByAK(transitions, transition);
                                    if (defined != null) {
                                        transition = defined;
                                    } else if ((defined = WorkflowTransitionDaoImpl.findTransitionByAK(workflowTransitionDao.findTrackerTransitionsAt(tracker.getId(), revision.getSubmittedAt()), transition)) != null) {
                                        defined = defined.clone();
                                        defined.setDeletedLevel(1);
                                        transition = defined;
                                    }
                                        
                                    revision.setTransition(transition);
                                    // Only the first status change in a revision decides its
                                    // transition.
                                    break;
                                }
                            }
                        }
                    }

                    // Field changes are filtered only when a user is given; without one every
                    // change stays visible.
                    if (user != null) {
                        Map<Integer, FieldChangeFilter> filters = new HashMap<Integer, FieldChangeFilter>(8);
                        FieldChangePredicate changePredicate;
                        for (TrackerItemRevisionDto revision : revisions) {
                            List<TrackerItemHistoryEntryDto> changes = revision.getChanges();
                            if (changes != null && changes.size() > 0) {
                                changePredicate = null;
                                WorkflowTransitionDto transition = revision.getTransition();
                                if (transition != null) {
                                    changePredicate = new TransitionChangeFilter(getFilter(item, transition.getFromStatus(), fieldHandler, filters, loadFlagsFieldChanges) ,
                                            getFilter(item, transition.getToStatus(), fieldHandler, filters, loadFlagsFieldChanges));
                                } else {
                                    // Without a transition, the visibility rules come from the
                                    // status the item had at that version.
                                    NamedDto status = getStatusAt(item, revision.getVersion(), revisions, ascending);
                                    changePredicate = getFilter(item, status, fieldHandler, filters, loadFlagsFieldChanges);
                                }
                                
                                for (Iterator<TrackerItemHistoryEntryDto> it = changes.iterator(); it.hasNext();) {
                                    // Changes that fail the predicate are removed from the
                                    // revision in place.
                                    if (!changePredicate.check(it.next(), revision.getSubmittedAt())) {
                                        it.remove();
                                    }
                                }
                            }
                        }
                        
                    }
                }
            }
        }		

        return result;
    }

    private FieldChangeFilter getFilter(TrackerItemDto item, NamedDto status, TrackerItemFieldHandler fieldHandler, Map<Integer, FieldChangeFilter> filters, boolean loadFlagsFieldChanges) {
        Integer statusId = status != null ? status.getId(): null;
        // Filters are cached per status id, and a null status uses the null key, so each status
        // builds its filter once per item.
        FieldChangeFilter filter = filters.get(statusId);
        if (filter == null) {
            filters.put(statusId, filter = new FieldChangeFilter(item, status, fieldHandler, loadFlagsFieldChanges));
        }
        return filter;
    }

    /**
     * Returns the status of the specified tracker item at the specified version.
     * <p>If there is no version history entries registered with higher version it uses the current status of the
     * tracker item.</p>
     *
     * @param version if <code>null</code> it returns the current status.
     */
    protected NamedDto getStatusAt(TrackerItemDto trackerItem, Integer version, List<? extends TrackerItemRevisionDto> revisions, boolean ascending) {
        NamedDto status = trackerItem != null ? trackerItem.getStatus() : null;

        // Starting from the current status, each revision with a transition narrows the guess.
        // Example, ascending, with transitions at versions 2 and 5 and version 3 requested:
        // version 2 gives its to-status, then version 5 gives its from-status and stops. In
        // descending order version 5 is seen first and version 2 ends the loop.
        if (version!= null && revisions != null && revisions.size() > 0) {
            // as the version numbers increase we have to guess the best fitting
            for (TrackerItemRevisionDto revision : revisions) {
                if (revision != null && revision.getTransition() != null) {
                    if (IdentifiableDto.compareInteger(revision.getVersion(), version) > 0) {
                        status = revision.getTransition().getFromStatus();
                        if (ascending) {
                            break;
                        }
                    } else {
                        status = revision.getTransition().getToStatus();
                        if (!ascending) {
                            break;
                        }
                    }
                }
            }
        }
        
        return status;
    }

    
    /**
     * Retrieves and returns the history of status changes of the specified item.
     */
    public List<TrackerItemRevisionDto> getStateChangeHistory(UserDto user, Integer itemId, boolean restoreDtos) {
        Map<Integer, List<TrackerItemRevisionDto>> result = getStateChangeHistory(user, Collections.singletonList(itemId), restoreDtos);
        // This returns null if the item is not found, because the map from the overload is then
        // empty.
        return result != null ? result.get(itemId) : null;
    }
    
    /**
     * Utility method to merge two lists of revisions.
     * 
     * @param branchHistory the history of the branch tracker item. Can be {@code null}.
     * @param originalHistory the history of the original tracker item. Can be {@code null}.
     * @param prependBranchHistory whether the branch history is put before or after the original history
     * @return a new list holding the original history and the branch history. Never {@code null}.
     */
    public List<TrackerItemRevisionDto> mergeBranchItemHistory(final List<TrackerItemRevisionDto> branchHistory, final List<TrackerItemRevisionDto> originalHistory, final boolean prependBranchHistory) {
        final List<TrackerItemRevisionDto> result = new ArrayList<TrackerItemRevisionDto>();
        if (CollectionUtils.isNotEmpty(originalHistory)) {
            result.addAll(originalHistory);
        }
        if (CollectionUtils.isNotEmpty(branchHistory)) {
            // The branch history is copied first, then prepended or appended to the original
            // history; the lists passed in are not modified.
            List<TrackerItemRevisionDto> branchHistoryCopy = new ArrayList<TrackerItemRevisionDto>(branchHistory);
            if (prependBranchHistory) {
                result.addAll(0, branchHistoryCopy);
            } else {
                result.addAll(branchHistoryCopy);
            }
        }
        return result;
    }
    
    /**
     * Retrieves and returns the history of status changes of the specified items.
     *  
     * @return a map from item id to the status change revisions of that item, starting with the initial submit
     */
    public Map<Integer, List<TrackerItemRevisionDto>> getStateChangeHistory(UserDto user, Collection<?> itemIds, boolean restoreDtos) {
        Map<Integer, List<TrackerItemRevisionDto>> result = Collections.emptyMap();
        List<TrackerItemDto> items = trackerItemDao.findById(user, itemIds);
        if (items != null && items.size() > 0) {
            // The history is requested in ascending order so that index 0 below is the earliest
            // status change.
            Map<Integer, List<TrackerItemRevisionDto>> statusChangesPerItem =  getRevisionHistory(user, items, Collections.singleton(TrackerItemFieldHandler.STATUS_LABEL_ID), restoreDtos, true, false);
            result = new HashMap<Integer, List<TrackerItemRevisionDto>>(items.size());
            for (TrackerItemDto item: items) {
                NamedDto initialStatus = item.getStatus();
                List<TrackerItemRevisionDto> statusChanges = statusChangesPerItem.get(item.getId());
                if (statusChanges != null && !statusChanges.isEmpty()) {
                    //determine initial state
                    if (statusChanges.get(0).getTransition() != null) {
                        initialStatus = statusChanges.get(0).getTransition().getFromStatus();
                    }
                } else {
                    statusChanges = new ArrayList<TrackerItemRevisionDto>(1);
                }
                //add the initial state as revision 1
                WorkflowTransitionDto submit = new WorkflowTransitionDto();
                submit.setName("Submit");
                submit.setFromStatus(null);
                submit.setToStatus(initialStatus);
                // A synthetic revision 1 with a "Submit" transition is put in front, so every
                // item's list starts with its initial status.
                TrackerItemRevisionDto initial = new TrackerItemRevisionDto(item, 1, null);
                initial.setSubmittedAt(item.getSubmittedAt());
                initial.setSubmitter(item.getSubmitter());
                initial.setTransition(submit);
                // The list returned by getRevisionHistory is changed in place.
                statusChanges.add(0, initial);
                result.put(item.getId(), statusChanges);
            }
        }
        return result;
    }

    protected static TrackerChoiceOptionDto getOption(TrackerItemFieldHandler resolver, TrackerDto tracker, Integer labelId, String value) {
        if (resolver != null && labelId != null && StringUtils.isNotBlank(value)) {
            // The value is lowercased before the choice option lookup.
            return resolver.getFieldChoiceOption(tracker, labelId, value.toLowerCase());
        }
        return null;
    }
        
    /**
     * Adds attachments or comments to the given issue
     */
    private List<ArtifactDto> addAttachments(UserDto user, TrackerItemDto item, ActionData actionData) {
        HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
        Map<String, File> uploads = actionData != null ? actionData.getUploads() : null;
        List<ArtifactDto> result = Collections.emptyList();
        List<? extends ArtifactDto> existing = item.getAttachments();
        if (existing != null && existing.size() > 0) {
            result = new ArrayList<ArtifactDto>(existing.size());
            for (ArtifactDto attachment: existing) {
                // Only new entries (no id yet) that carry a name or a description are stored;
                // entries that already have an id are left untouched.
                if (attachment != null && attachment.getId() == null && (StringUtils.isNotBlank(attachment.getName()) || StringUtils.isNotBlank(attachment.getDescription()))) {
                    Object upload = null;
                    if (attachment.getName() != null) {
                        if (uploads != null) {
                            // Removing the upload here claims it, so the loop over the leftover
                            // uploads further down does not store the same file a second time.
                            upload = uploads.remove(attachment.getName());
                        }
                        // the upload, also where a wrapper holds it (the REST API's SecurityRequestWrapper is no MultipartRequest)
                        MultipartRequest multipart = WebUtils.getNativeRequest(request, MultipartRequest.class);
                        if (upload == null && multipart != null) {
                            upload = multipart.getFile(attachment.getName());
                        }
                    }
                    // Named entries are skipped without an upload, while unnamed entries go on as
                    // text-only comments, but only if they have a description.
                    if (upload == null && (attachment.getName() != null || !StringUtils.isNotBlank(attachment.getDescription()))) {
                        continue;	
                    }
                    
                    // An entry without a name gets a generated one, e.g. "Comment-1700000000000"
                    // from the current time in milliseconds.
                    attachment.setName(StringUtils.defaultIfEmpty(attachment.getName(), "Comment-" + System.currentTimeMillis()));
                    attachment.setTypeId(15);
                    attachment.setProject(item.getProject());
                    attachment.setOwner(user);
                    attachment.setCreatedAt(item.getModifiedAt());
                    CodeBeamerWikiContext wikiContext = null;
                    if (StringUtils.isNotBlank(attachment.getDescription()) && WikiMarkupProcessor.isWikiFormat(attachment.getDescriptionFormat())) {
                        wikiContext = new CodeBeamerWikiContext(request, attachment.getProject(), attachment, user);
                        attachment.setDescription(wikiMarkupProcessor.processBeforeSaving(request, attachment.getDescription(), wikiContext));
                    }
                    
                    BinaryStreamDto content = null;
                    if (upload != null) {
                        try {
                            if (upload instanceof File) {
                                File file = (File)upload;
                                content = BinaryStreamDtoHelper.createFromFile(file, false, null);
                            } else if (upload instanceof MultipartFile) {
                                MultipartFile file = (MultipartFile)upload;
                                content = BinaryStreamDtoHelper.createFromStream(file.getInputStream(), file.getSize());
                            }
                            content.setFileName(attachment.getName());
                        } catch (Exception e) {
                            log.error("Could not read attached file: "+attachment.getName(), e);
                            continue;
                        }
                    }
                    
                    artifactDao.create(attachment, content);
                    
                    if (wikiContext!= null) {
                        // This runs only after the create call, once the artifact has been stored,
                        // and only when the description was processed as wiki markup before
                        // saving.
                        wikiMarkupProcessor.processAfterSaving(request, 80, attachment.getDescription(), wikiContext);
                    }
                    
                    result.add(attachment);
                }	
            }
        }
        
        // handle the upload too
        if (actionData != null) {
            List<BinaryStreamDto> files = new ArrayList<BinaryStreamDto>();
            if (actionData.getAttachmentName() != null && actionData.getInput() != null) {
                BinaryStreamDto file = BinaryStreamDtoHelper.createFromStream(actionData.getInput());
                file.setFileName(actionData.getAttachmentName());
                files.add(file);
            }

            if (uploads != null && uploads.size() > 0) {
                for (Map.Entry<String, File> upload : uploads.entrySet()) {
                    try {
                        BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(upload.getValue(), false, null);
                        blob.setFileName(upload.getKey());
                        files.add(blob);
                    } catch (Exception e) {
                        log.error("Could not read attached file: "+upload.getKey(), e);
                    }
                }
            }

            if (actionData.getData() instanceof Collection) {
                Collection<?> collection = (Collection) actionData.getData();
                for (Object object : collection) {
                    if (object instanceof BinaryStreamDto) {
                        files.add((BinaryStreamDto) object);
                    }
                }
            }

            String commentText = StringUtils.trimToNull(actionData.getComment());
            // With no comment text and no files, nothing is created and only the attachments from
            // the existing entries are returned.
            if (commentText == null && files.size() == 0) {
                return result;
            }
            
            ArtifactDto comment = new ArtifactDto();
            comment.setTypeId(15);
            comment.setProject(item.getProject());
            comment.setOwner(user);
            comment.setCreatedAt(item.getModifiedAt());
            comment.setDescription(commentText);
            comment.setDescriptionFormat(actionData.getCommentFormat());
            CodeBeamerWikiContext wikiContext = null;
            if (StringUtils.isNotBlank(comment.getDescription()) && WikiMarkupProcessor.isWikiFormat(comment.getDescriptionFormat())) {
                wikiContext = new CodeBeamerWikiContext(request, comment.getProject(), comment, user);
                comment.setDescription(wikiMarkupProcessor.processBeforeSaving(request, comment.getDescription(), wikiContext));
            }
            
            // The capacity is at least 1 because a text-only comment still yields one artifact.
            List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(Math.max(1, files.size()));
            if (files.isEmpty()) {
                comment.setName(StringUtils.defaultIfEmpty(actionData.getAttachmentName(), "Comment-" + System.currentTimeMillis()));
                artifactDao.create(comment);
                if (wikiContext!= null) {
                    wikiMarkupProcessor.processAfterSaving(request, 80, comment.getDescription(), wikiContext);
                }
                attachments.add(comment);
            } else {
                for (BinaryStreamDto file: files) {
                    // Every file becomes its own artifact that shares the comment's text and
                    // settings, e.g. two uploaded files give two attachments with the same
                    // description.
                    ArtifactDto attachment = comment.clone();
                    attachment.setName(file.getFileName());
                    artifactDao.create(attachment, file);
                    if (wikiContext != null) {
                        // Each clone gets a fresh wiki context built on that clone, so the
                        // after-save step refers to the artifact that was just created.
                        wikiContext = new CodeBeamerWikiContext(request, attachment.getProject(), attachment, user);
                        wikiMarkupProcessor.processAfterSaving(request, 80, attachment.getDescription(), wikiContext);
                    }
                    attachments.add(attachment);
                }
            }
            
            if (actionData.getCommentVisibility() != null) {
                // Every created artifact gets the same visibility list, keyed by this item's id.
                Map<Integer, Map<Integer, List<AccessPermissionDto>>> attachmentPermissions = new HashMap<>(attachments.size());
                for (ArtifactDto artifact : attachments) {
                    List<AccessPermissionDto> permissions = actionData.getCommentVisibility();
                    attachmentPermissions.put(artifact.getId(), Collections.singletonMap(item.getId(), permissions));
                }
                artifactDao.setAccessPermissions(attachmentPermissions);
            }

            // The new artifacts are merged with the item's existing attachments and sorted by
            // name, ignoring case, before they are set back on the item.
            if (existing != null && existing.size() > 0) {
                List<ArtifactDto> newAttachments = new ArrayList<ArtifactDto>(existing);
                newAttachments.addAll(attachments);
                DtoComparator.IgnoreCase.sort(newAttachments);
                item.setAttachments(newAttachments);
            } else {
                DtoComparator.IgnoreCase.sort(attachments);
                item.setAttachments(attachments);
            }
            
            if (result.isEmpty()) {
                result = attachments;
            } else {
                result.addAll(attachments);
            }
        }
        
        return result;
    } // addAttachments()

    public TrackerItemAttachmentGroup addAttachments(final UserDto user, Integer issueId, final List<ArtifactPlusContent> files, final List<AccessPermissionDto> permissions, ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        TrackerItemAttachmentGroup result = null;
        if(Config.isAnonymousUser(user)) {
            log.warn("Ignoring addAttachments() by anonymous user");
            return null;
        }
        // check users access
        if (user != null && user.getId() != null && issueId != null && files != null && files.size() > 0) {
            final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;

            // fetch item
            TrackerItemFieldHandler h = TrackerItemFieldHandler.getInstance(user);
            final TrackerItemDto item = h.getEntityCache().getTrackerItem(issueId);
            if (item == null) {
                final String errmsg = "User '" + user + "' doesn't have edit permission for attachments of " + item;
                log.warn(errmsg);
                throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit " +
                        "comments and attachments of {1}", (user != null ? user.getName() : null), (item != null ? item.toString() : null)));
            }

            // retrieve existing attachments
            final Map<Integer, ? extends ArtifactDto> existingAttachments = PersistenceUtils.createLookupMap(item.getAttachments());

            // get access, access rights on artifact type and current attachments
            TrackerLayoutDto layout = h.getItemLayout(item);
            TrackerLayoutLabelDto attachmentFld = layout.getField(TrackerLayoutLabelDto.ATTACHMENTS_LABEL_ID);
            int itemAccess = h.getUserItemAccess(item);

            // pre-load artifact entities
            h.getEntityCache().load(EntityCache.ARTIFACT_TYPE, PersistenceUtils.grabIdSet(files));

            // check access and prepare attachments list for retrieved/new artifacts
            List<ArtifactDto> artifacts = new ArrayList<ArtifactDto>(files.size());
            // Starts true and turns false as soon as one file is not already attached, so the
            // pre-event is AttachmentUpdated only when every file updates an existing attachment.
            boolean update = true;
            for(ArtifactPlusContent file : files) {
                ArtifactDto artifact = file.getArtifact();
                ArtifactDto existing = artifact != null ? h.getEntityCache().getArtifact(artifact) : null;
                ArtifactDto attached = existing != null ? existingAttachments.get(existing.getId()) : null;
                // artifact that doesn't exist or access denied?
                if((artifact != null && artifact.getId() != null && existing == null) ||
                   !h.hasAccess(item, layout, attachmentFld, 2) ||
                   ((attached == null && !TrackerPermission.issue_comment_add.check(itemAccess)) ||

                    // updating existing attachment?
                    (attached != null && !(TrackerPermission.issue_attachment_edit.check(itemAccess) ||

                        // accept updates on item owned comments
                       (IdentifiableDto.equals(attached.getOwner(), user) && TrackerPermission.issue_attachment_edit_own.check(itemAccess))))))
                {
                    final String errmsg = "User '" + user + "' doesn't have edit permission for attachments of " + item;
                    log.warn(errmsg);
                    throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to " +
                            "edit comments and attachments of {1}", (user != null ? user.getName() : null), (item != null ? item.toString() : null)));
                }
                if(artifact == null) {
                    file.setArtifact(artifact = new ArtifactDto());
                }
                // New artifacts get their type, project, owner and a name from the uploaded file
                // before the veto event, so listeners see the values that will be stored.
                if(artifact.getId() == null) {
                    artifact.setTypeId(15);
                    artifact.setProject(item.getProject());
                    if(artifact.getOwner() == null) {
                        artifact.setOwner(user);
                    }
                    if(artifact.getName() == null && file.getContent() != null) {
                        artifact.setName(file.getContent().getFileName());
                    }
                }
                artifacts.add(artifact);

                // need to change attachments field?
                if(attached == null) {
                    update = false;
                }
            }

            // fire add/update event
            String veto = eventMulticaster.fire(update ? AttachmentUpdated : AttachmentAdded,
                    new BaseEvent<>(true,
                    new TrackerItemAttachmentGroup(item, artifacts.get(0), null, 0, artifacts), permissions, user, request, actionData));
            if(veto != null) {
                log.warn((update ? "Updating" : "Adding") + " attachments of [" + item + "] denied: " + veto);
                throw new ChangeVetoedException(veto);
            }

            result = doInTransaction(new TransactionCallback<TrackerItemAttachmentGroup>() {
                public TrackerItemAttachmentGroup doInTransaction(TransactionStatus transaction) throws Exception {
                    List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(files.size());

                    // write attachments
                    Date now = new Date();
                    for(ArtifactPlusContent file : files) {
                        ArtifactDto artifact = file.getArtifact();
                        BinaryStreamDto content = file.getContent();
                        if(artifact != null) {
                            // fixup formatting
                            artifact.setDescription(StringUtils.trim(artifact.getDescription()));
                        }

                        // non-blank description/binary data?
                        if((artifact != null && StringUtils.isNotBlank(artifact.getDescription())) ||
                                    artifact.getAttribute("fileMD5") != null ||
                           (content != null && StringUtils.isNotBlank(content.getFileName()))) {

                            // update/insert artifact
                            if(artifact.getId() == null || artifact.isA(15) ||
                               (artifact.isWritable() && !(artifact instanceof ReadOnlyDto)))
                            {
                                if(artifact.getId() == null) {
                                    artifact.setTypeId(15);
                                    artifact.setProject(item.getProject());
                                    // A caller-set owner equal to the acting user keeps any
                                    // creation time it already has; any other owner is replaced by
                                    // the acting user with the current time.
                                    if(IdentifiableDto.equals(artifact.getOwner(), user)) {
                                        if(artifact.getCreatedAt() == null) {
                                            artifact.setCreatedAt(now);
                                        }
                                    } else {
                                        artifact.setCreatedAt(now);
                                        artifact.setOwner(user);
                                    }
                                }
                                artifact.setLastModifiedAt(now);
                                artifact.setLastModifiedBy(user);
                                    CodeBeamerWikiContext wikiContext = null;
                                if (StringUtils.isNotBlank(artifact.getDescription()) && WikiMarkupProcessor.isWikiFormat(artifact.getDescriptionFormat())) {
                                    wikiContext = new CodeBeamerWikiContext(request, artifact.getProject(), artifact, user);
                                    artifact.setDescription(wikiMarkupProcessor.processBeforeSaving(request, artifact.getDescription(), wikiContext));
                                }

                                // update upload file name
                                if(content != null) {
                                    artifact.setName(content.getFileName());
                                }

                                // Blank names on new comments get a timestamp-based name so
                                // several comments do not collide on the same artifact name.
                                if(artifact.getId() == null) {
                                    // validate new comments
                                    if(StringUtils.isBlank(artifact.getName())) {
                                        // assign unique name to comment (prevent duplicate key name violation)
                                        artifact.setName("Comment-" + now.getTime());
                                    }

                                    artifactDao.create(artifact, content);
                                } else {
                                    artifactDao.update(artifact, content);
                                }

                                // process wiki links after comment was saved
                                if(wikiContext != null) {
                                    wikiMarkupProcessor.processAfterSaving(request, 80,
                                            artifact.getDescription(), wikiContext);
                                }
                            }
                            attachments.add(artifact);
                        }
                    }

                    // Permissions are applied to every written attachment in the scope of this
                    // item only.
                    if(attachments.size() > 0) {
                        // update permissions for attachments
                        if(permissions != null) {
                            Map<Integer, Map<Integer, List<AccessPermissionDto>>> attachmentPermissions = new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>(attachments.size());
                            for(ArtifactDto artifact : attachments) {
                                attachmentPermissions.put(artifact.getId(), Collections.singletonMap(item.getId(), permissions));
                            }
                            artifactDao.setAccessPermissions(attachmentPermissions);
                        }

                        // retry of attempt to update an archived version (another competing transaction has modified this item)
                        boolean retry = true;
                        // At most three attempts; a retry happens only when the update hits a
                        // non-head revision, and the item is re-read from the cache each time so
                        // the merge uses the latest attachments.
                        for (int i = 0; i < 3 && retry; i++) {
                            retry = false; // do not retry by default

                            // merge new attachments into item
                            TrackerItemDto target = EntityCache.getInstance(null).getTrackerItem(item.getId());
                            if(target != null) {
                                List<? extends ArtifactDto> oldAttachments = target.getAttachments();
                                List<? extends ArtifactDto> newAttachments = oldAttachments;
                                // any new attachments?
                                if(oldAttachments != null && oldAttachments.size() > 0) {
                                    Map<Integer, ArtifactDto> attachmentMap = PersistenceUtils.createLookupMap(attachments);
                                    for(ArtifactDto oldAttachment : oldAttachments) {
                                        attachmentMap.remove(oldAttachment.getId());
                                    }
                                    if(attachmentMap.size() > 0) {
                                        // sort and set modified attachments
                                        List<ArtifactDto> merged = new ArrayList<ArtifactDto>(oldAttachments);
                                        merged.addAll(attachmentMap.values());
                                        newAttachments = DtoComparator.IgnoreCase.sort(merged);
                                    }
                                } else {
                                    newAttachments = DtoComparator.IgnoreCase.sort(attachments);
                                }
                                // Reference comparison is deliberate: newAttachments stays the
                                // same list object when every written artifact was already
                                // attached, so no new item revision or history entry is made for
                                // pure content updates.
                                if(!(newAttachments == oldAttachments) && !Common.isProxyTransaction()) {
                                    // create new revision
                                    target = target.clone();
                                    target.setModifiedAt(new Date());
                                    target.setModifier(user);
                                    target.setAttachments(newAttachments);
                                    try {
                                        // store changes
                                        trackerItemDao.update(target);
                                    } catch (IllegalArgumentException ex) {
                                        // On the last attempt (i == 2) a stale-revision error is
                                        // rethrown instead of retried, so the loop never ends
                                        // silently after a conflict it could not resolve.
                                        if (i < 2 && TrackerItemDaoImpl.isAttemptToUpdateNonHeadRevision(ex)) {
                                            // reload item and attempt to store changes again
                                            retry = true;
                                            continue;
                                        }

                                        // fail on any other error
                                        throw ex;
                                    }

                                    // write history
                                    trackerItemHistoryDao.create(new TrackerItemHistoryEntryDto(target,
                                            target.getVersion(), attachmentFld,
                                            TrackerItemPropertyComparator.toString(attachmentFld, oldAttachments),
                                            TrackerItemPropertyComparator.toString(attachmentFld, newAttachments)));

                                    // return result
                                    return new TrackerItemAttachmentGroup(target, attachments.get(0), null, 1, attachments);
                                } else {
                                    // just add new comment
                                    return new TrackerItemAttachmentGroup(target, attachments.get(0), null, 0, attachments);
                                }
                            }
                        }
                    }
                    return null;
                }
            });
            // Cached copies of the item and everything cached under type 12 are evicted so later
            // reads see the new revision.
            if(result != null) {
                SessionCache s = SessionCache.getInstance();
                if(s != null) {
                    s.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
                    s.removeAll(12);
                }

                // process wiki links before notification
                try {
                    updateNonImageLInksWithIDsInComment(item, request, user, result.getDto().getDescription(), files);
                } catch (ArtifactNameConflictException ex) {
                    // log error if any
                    log.warn("Error when updating non image wiki links", ex);
                }
                EnumSet<ActionOptions> options = actionData != null && actionData.getData() instanceof EnumSet ?
                        (EnumSet<ActionOptions>)actionData.getData() :
                        EnumSet.noneOf(ActionOptions.class);
                if(!options.contains(ActionOptions.NO_NOTIFICATION)) {
                    // Depth 1 means a new item revision was stored (attachments were added); depth
                    // 0 means only existing attachments changed, so the event is reported as an
                    // update.
                    eventMulticaster.fire(result.getDepth() > 0 ? AttachmentAdded : AttachmentUpdated,
                            new BaseEvent<>(false, result, permissions, user, request, actionData));
                }
            }
        }
        return result;
    }

    public TrackerItemDto removeAttachments(final UserDto user, final Integer issueId, Collection<?> artifacts, final ActionData<?> actionData) throws AccessRightsException, ChangeVetoedException {
        TrackerItemDto result = null;
        if(Config.isAnonymousUser(user)) {
            log.warn("Ignoring removeAttachments() by anonymous user");
            return null;
        }
        // check user access
        final Set<Integer> artifactIds = PersistenceUtils.grabIdSet(artifacts);
        if (user != null && user.getId() != null && issueId != null && artifactIds != null && artifactIds.size() > 0) {
            final HttpServletRequest request = actionData != null ? actionData.getRequest() : null;

            Integer systemUserId = systemUserResolverManager.getSystemUserId();
            // The system user acts with a null accessor, which skips the per-attachment permission
            // check below and uses access 0.
            final UserDto accessor = (systemUserId != null && systemUserId.equals(user.getId())) ? null : user;
            // fetch item
            TrackerItemFieldHandler h = TrackerItemFieldHandler.getInstance(accessor);
            final TrackerItemDto item = h.getEntityCache().getTrackerItem(issueId);
            if (item == null) {
                final String errmsg = "User '" + user + "' doesn't have edit permission for attachments of " + item;
                log.warn(errmsg);
                throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit " +
                        "comments and attachments of {1}", user.getName(), (item != null ? item.toString() : null)));
            }

            if(item.getAttachments() != null) {
                // get access and attachments
                TrackerLayoutDto layout = h.getItemLayout(item);
                TrackerLayoutLabelDto attachmentFld = layout.getField(TrackerLayoutLabelDto.ATTACHMENTS_LABEL_ID);
                int itemAccess = accessor != null ? h.getUserItemAccess(item) : 0;

                // check access and prepare attachments list for retrieved/new artifacts
                final List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(artifactIds.size());
                // Only ids that are really attached to the item are taken; ids not attached are
                // ignored, and nothing happens if none match.
                for(ArtifactDto attachment : item.getAttachments()) {
                    if(attachment != null && artifactIds.contains(attachment.getId())) {
                        if(accessor != null &&
                           ((!h.hasAccess(item, layout, attachmentFld, 2) ||

                            // updating existing attachment?
                            (!TrackerPermission.issue_attachment_edit.check(itemAccess) &&

                                // accept updates on item owned comments
                            !(IdentifiableDto.equals(attachment.getOwner(), user) && TrackerPermission.issue_attachment_edit_own.check(itemAccess)))))) {

                            final String errmsg = "User '" + user + "' doesn't have edit permission for attachments of " + item;
                            log.warn(errmsg);
                            throw new AccessRightsException(getText(request,
                                    "issue.attachments.permission.denied",
                                    "User {0} has no permission to edit comments and attachments of {1}",
                                    user.getName(), item.toString()));
                        }
                        attachments.add(attachment);
                    }
                }

                if(attachments.size() > 0) {
                    // fire removal event
                    String veto = eventMulticaster.fire(AttachmentRemoved,
                            new BaseEvent<>(true, item, attachments, user, request, actionData));
                    if(veto != null) {
                        log.warn("Removing Attachments of [" + item + "] denied: " + veto);
                        throw new ChangeVetoedException(veto);
                    }
                    result = doInTransaction(new TransactionCallback<TrackerItemDto>() {
                        public TrackerItemDto doInTransaction(TransactionStatus transaction) throws Exception {

                            // merge new attachments into item
                            TrackerItemDto target = EntityCache.getInstance(null).getTrackerItem(item.getId());
                            if(target != null) {
                                List<? extends ArtifactDto> oldAttachments = target.getAttachments();
                                if(oldAttachments != null && oldAttachments.size() > 0) {
                                    List<ArtifactDto> newAttachments = new ArrayList<ArtifactDto>(oldAttachments);
                                    // Ungrouping may add a new comment and re-parent children
                                    // before the requested attachments are filtered out of the
                                    // list.
                                    boolean modified = removeAttachments(request, user, item, newAttachments, artifactIds);
    
                                    // filter out attachments pending removal
                                    Set<Integer> toRemove = artifactDao.getObjectIds(attachments);
                                    attachments.clear();
                                    for(Iterator<ArtifactDto> it = newAttachments.iterator(); it.hasNext();) {
                                        ArtifactDto artifact = it.next();
                                        if(toRemove.contains(artifact.getId())) {
                                            attachments.add(artifact);
                                            it.remove();
                                            modified = true;
                                        }
                                    }
    
                                    // any modified attachments?
                                    if(modified) {
                                        // create new item revision
                                        target = target.clone();
                                        target.setModifiedAt(new Date());
                                        target.setModifier(user);
                                        target.setAttachments(newAttachments);
                                        trackerItemDao.update(target);
                                        trackerItemHistoryDao.create(new TrackerItemHistoryEntryDto(target,
                                                target.getVersion(), attachmentFld,
                                                TrackerItemPropertyComparator.toString(attachmentFld, oldAttachments),
                                                TrackerItemPropertyComparator.toString(attachmentFld, newAttachments)));
    
                                        // filter ids of attachments that are really removable
                                        toRemove = new HashSet<Integer>(attachments.size());
                                        // Only artifacts of type 15 are physically deleted, and
                                        // only when no other tracker item still references them;
                                        // everything else is merely detached.
                                        for(ArtifactDto attachment : attachments) {
                                            if(attachment.isA(15)) {
                                                // check if the comment is still attached to another item
                                                List<Integer> attachedTo = findListById("findTrackerItemsByAttachmentId", attachment.getId());
                                                if(attachedTo == null || attachedTo.isEmpty()) {
                                                // item is removable
                                                    toRemove.add(attachment.getId());
                                                }
                                            }
                                        }

                                        // remove detached attachments physically
                                        artifactDao.remove(user, toRemove, Collections.singletonMap(
                                                ArtifactDao.ArtifactRemoveAttribute.ATTACHMENT_ISSUE_ID, target.getId()));
                                        return target;
                                    }
                                }
                            }
                            return null;
                        }
                    });
                    if(result != null) {
                        SessionCache s = SessionCache.getInstance();
                        if(s != null) {
                            s.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
                            s.removeAll(12);
                        }
                        EnumSet<ActionOptions> options = actionData != null && actionData.getData() instanceof EnumSet ?
                                (EnumSet<ActionOptions>)actionData.getData() :
                                EnumSet.noneOf(ActionOptions.class);
                        if(!options.contains(ActionOptions.NO_NOTIFICATION)) {
                            eventMulticaster.fire(AttachmentRemoved,
                                    new BaseEvent<>(false, result, attachments, user, request, actionData));
                        }
                    } else {
                        result = item;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only acts when the request has group=false; returns true when a replacement comment was
     * added to the list.
     */
    protected boolean removeAttachments(HttpServletRequest request, UserDto user, TrackerItemDto item, List<ArtifactDto> attachments, Set<Integer> artifactIds) {
        boolean modified = false;
        if(request != null && StringUtils.equalsIgnoreCase(request.getParameter("group"), "false")) {
            // force ungroup
            List<TrackerItemAttachmentGroup> groups = TrackerItemAttachmentGroup.group(item,
                null, attachments, request.getLocale(), false);
            if(groups != null && groups.size() > 0) {
                for(TrackerItemAttachmentGroup group : groups) {
                    Map<Integer, TrackerItemAttachmentRevision> removed = group.removeAttachments(
                            artifactIds);
                    if(removed != null && removed.size() > 0) {
                        // comment also requested to remove? Keep its text as a new comment
                        ArtifactDto comment = group.getDto();
                        List<ArtifactDto> children = null;
                        // don't create empty comment if it had no text initially
                        if(!group.hasAttachments() && artifactIds.contains(comment.getId())
                                && StringUtils.isNotBlank(comment.getDescription())) {
                            // create comment clone
                            comment = comment.clone();
                            comment.setTypeId(15);
                            // Clearing the id and resetting the version makes create insert a new
                            // artifact instead of overwriting the original.
                            comment.setId(null);
                            comment.setName("Comment-" + System.currentTimeMillis());
                            comment.setProject(item.getProject());
                            comment.setVersion(1);
                            comment.setLastModifiedAt(new Date());
                            comment.setLastModifiedBy(user);
                            comment.setFileSize(null);
                            comment.setComment(null);
                            artifactDao.create(comment);
                            // The new comment copies the access permissions the removed group had
                            // on this item.
                            artifactDao.setAccessPermissions(comment.getId(), item.getId(), artifactDao.getAccessPermissions(group.getId(), item.getId()));

                            // a new comment is implicitly added
                            attachments.add(comment);
                            modified = true;
                        }

                        // re-parent attachments of the removed revisions
                        for(ArtifactDto attachment : attachments) {
                            ArtifactDto parent = attachment.getParent();
                            if(parent != null && removed.containsKey(parent.getId())) {
                                // clone and queue for update
                                attachment = attachment.clone();
                                attachment.setParent(comment);
                                attachment.setLastModifiedAt(new Date());
                                attachment.setLastModifiedBy(user);
                                attachment.setComment(null);

                                // queue item for update
                                if(children == null) {
                                    children = new ArrayList<ArtifactDto>();
                                }
                                children.add(attachment);
                            }
                        }
                        // update item revisions
                        artifactDao.update(children);
                    }
                }
            }
        }
        return modified;
    }

    @WorkflowAction(value = "issueAttachmentPurger", iconUrl = "/images/File-deselected.gif", helpUrl = "https://wiki.example/wiki/816629")
    @ActionCall(WorkflowPhase.After)
    public void removeAllAttachments(UserDto user, TrackerItemDto item, ActionData<?> context) throws ActionWarning {
        if (item != null && item.getId() != null) {
            try {
                List<? extends ArtifactDto> attachments = item.getAttachments();
                if (attachments != null && attachments.size() > 0) {
                    List<ArtifactDto> obsolete = new ArrayList<ArtifactDto>(attachments.size());
                    for (ArtifactDto attachment : attachments) {
                        if (attachment.getFileSize() != null && attachment.getFileSize() > 0) obsolete.add(attachment);
                    }
                    removeAttachments(user, item.getId(), obsolete, context);
                }
            } catch (Throwable ex) {
                throw new ActionWarning(ex);
            }
        }
    }

    private List<TrackerItemHistoryEntryDto> verifyModifications(HttpServletRequest request, UserDto user, List<TrackerItemHistoryEntryDto> changes,
        TrackerItemFieldHandler resolver, TrackerItemDto item, final TrackerItemDto oldItem, TrackerLayoutDto layout, WorkflowTransitionDto transition,
        boolean skipPermissionCheck, boolean validateReferences, EnumSet<ActionOptions> options) throws AccessRightsException, IllegalArgumentException {
        List<TrackerItemHistoryEntryDto> accepted = new ArrayList<TrackerItemHistoryEntryDto>(changes.size() + 1);

        for (TrackerLayoutLabelDto field : layout.getFields()) {
            TrackerItemHistoryEntryDto restored = restoreDefaultValue(layout, field, item, oldItem, transition, resolver, skipPermissionCheck);
            if (restored != null) {
                // The restored entry is taken out of the incoming changes so the field is not
                // validated and recorded twice; it is only kept when the restored value differs
                // from the old item's value.
                if (changes.size() > 0) changes.remove(restored);
                if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(oldItem), true) != 0) accepted.add(restored);
            }
        }

        DependsOnHierarchy depends = new DependsOnHierarchy(layout);
        Set<String> errors = new LinkedHashSet<String>(changes.size());

        Set<Integer> checked = null;
        // Fields touched by the changes are tracked only when the status changes, so the final
        // pass can re-validate every untouched field against the new status; with an unchanged
        // status the final pass checks only mandatory values.
        if (!IdentifiableDto.equals(item.getStatus(), oldItem.getStatus())) checked = new HashSet<Integer>(changes.size());

        Set<Integer> tables = null;
        for (TrackerItemHistoryEntryDto modification : changes) {
            TrackerLayoutLabelDto field = modification.getField();
            // Writeable system fields bypass the access check. A rejected change is silently
            // reverted to the old value instead of failing the whole update.
            if (!field.writeableSystemField() && !skipPermissionCheck && rejectFieldUpdate(oldItem, layout, field, transition, resolver)) {
                log.warn("Rejecting modification of field <" + field + "> from <" + modification.getOldValue() + "> to <" + modification.getNewValue() + "> on item-id: "
                        + item.getId());

                // Flags on the request that clearing suspected links on this field did not
                // succeed, because its change was rejected.
                addClearSuspectedLinksFieldIdAttribute(request, field);

                try {
                    // Reverting can fail for odd field types; the failure is only logged, so the
                    // rejected value may stay on the item.
                    field.setValue(item, field.getValue(oldItem));
                } catch (Exception ex) {
                    log.error("Unable to revert change on inaccessible field: " + field, ex);
                }
            } else {
                // Check if the user has permission to close an item
                if (field != null && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && item.isClosed() && transition == null
                        && (!skipPermissionCheck && resolver.getUser() != null) && !resolver.checkUserItemPermission(item, TrackerPermission.issue_close)) {
                    throw new AccessRightsException(getText(request, "issue.close.permission.denied", "User {0} has no permission to close {1}", resolver.getUser().getName(), item));
                }

                // Every cell of a table arrives as a separate change; after the table itself is
                // seen, later cells of the same table index are not validated again.
                if (!field.isTableCell() || tables == null || !tables.contains(field.getTableIndex())) {
                    // We have to validate only the first call to checkFieldValue() of a table field.
                    checkFieldValue(request, user, item, oldItem, layout, field, depends, transition, resolver, errors, validateReferences);
                }

                // A whole-table change is not recorded itself; the individual cell changes that
                // follow stand for it in the history.
                if (field.isTable()) { // table modification will be marked only by the changes on the next cell field
                    if (tables == null) tables = new TreeSet<Integer>();
                    tables.add(field.getTableIndex());
                } else {
                    accepted.add(modification);
                }
            }

            // Rejected fields are also marked as checked, so the final pass does not validate
            // their reverted values again.
            if (checked != null && field != null && field.getId() != null) checked.add(field.getId());
        }

        // Make sure all mandatory fields have a value and field values are correct
        final boolean ignoreMissingValues = request != null && Boolean.TRUE.equals(request.getAttribute("ignoreMissingFieldValues"));
        for (TrackerLayoutLabelDto field : layout.getFields()) {

            if (TrackerItemPropertyComparator.doCompare(field)) {

                if (Boolean.TRUE.equals(field.getRequired()) && DtoComparator.CaseSensitive.compare(field.getValue(item), (Object) null) == 0) {
                    boolean wasNullBefore = DtoComparator.CaseSensitive.compare(field.getValue(oldItem), (Object) null) == 0;
                    // A missing mandatory value is tolerated when permissions are skipped and the
                    // field was already empty or missing values are ignored, when it was already
                    // empty and missing values are ignored, or when the field is hidden and the
                    // option allows empty hidden fields.
                    if ((skipPermissionCheck && (wasNullBefore || ignoreMissingValues)) ||
                            (wasNullBefore && ignoreMissingValues) ||
                            // field is hidden, but ActionOptions says to ignore missing hidden field values
                            (Boolean.TRUE.equals(field.getHidden()) && options.contains(ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES)))
                        continue;
                    errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing", HtmlUtils.htmlEscape(getName(request, field))));
                }

                // With no status change, or a field already validated in the loop above, no
                // further value check is needed.
                if (checked == null || checked.contains(field.getId())) continue;

                checkFieldValue(request, user, item, oldItem, layout, field, depends, transition, resolver, errors, validateReferences);
            }
        }

        // All messages are collected first so the user sees every problem at once; duplicates
        // collapse because the set is ordered and unique.
        if (errors.size() > 0) throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));

        return accepted;
    }

    private void addClearSuspectedLinksFieldIdAttribute(HttpServletRequest request, TrackerLayoutLabelDto field) {
        if (request != null) {
            Object clearSuspectedLinksFieldIdAttribute = request.getAttribute("clearSuspectedLinksFieldId");
            if (clearSuspectedLinksFieldIdAttribute != null && field != null && field.getId() != null) {
                // The attribute may be a string or a number; a value that does not parse to an
                // integer is ignored.
                Integer clearSuspectedLinksFieldId = Common.tryToCreateInteger(String.valueOf(clearSuspectedLinksFieldIdAttribute));
                if (clearSuspectedLinksFieldId != null && clearSuspectedLinksFieldId.intValue() == field.getId().intValue()) {
                    request.setAttribute("clearSuspectedLinksFieldIdSuccess", Boolean.FALSE);
                }
            }
        }
    }

    private TrackerItemHistoryEntryDto restoreDefaultValue(TrackerLayoutDto layout, TrackerLayoutLabelDto field, TrackerItemDto item, TrackerItemDto oldItem,
        WorkflowTransitionDto transition, TrackerItemFieldHandler resolver, boolean skipPermissionCheck) {
        TrackerItemHistoryEntryDto diff = null;
        // Only updateable fields with a non-blank default are candidates for restoring.
        if (TrackerItemFieldHandler.doCheck(field, false) && isUpdateable(oldItem, field) && StringUtils.isNotBlank(field.getDefaultValue())) {
            Object currentValue = field.getValue(item);
            boolean valueIsNull = DtoComparator.CaseSensitive.compare(currentValue, (Object) null) == 0;
            // The default is applied when the value is empty and the field is mandatory or not
            // writable by the user, or when a new item (no old item) has a field the user may not
            // set.
            if ((valueIsNull && (// mandatory field is not set
            Boolean.TRUE.equals(field.getRequired()) || (!skipPermissionCheck && !resolver.hasAccess(item, layout, field, // field is not accessible by the user
                    2))))
                    // new item has to be initialized
                    || (oldItem == null && !skipPermissionCheck && rejectFieldUpdate(item, layout, field, transition, resolver))) {

                try {
                    Object defaultValue = getDefaultValue(item, field, resolver);
                    if (DtoComparator.CaseSensitive.compare(currentValue, defaultValue, true) != 0) {
                        field.setValue(item, defaultValue);
                        if (log.isDebugEnabled()) log.debug("Changed " + item + " field <" + field + "> value from <" + currentValue + "> to default value <" + defaultValue
                                + ">");
                    }

                    // The entry is built even when the value already equals the default, so
                    // callers always get a record for a restored field. The version is the old
                    // version plus one, or 1 for a new item.
                    diff = new TrackerItemHistoryEntryDto(item, // issue
                            (oldItem != null ? oldItem.getVersion() : 0) + 1, // version
                            field, // affected field
                            StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, field.getValue(oldItem))), // old value
                            StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, defaultValue))); // new value
                } catch (Throwable ex) {
                    log.error("Unable to (re-)set default value for field: " + field, ex);
                }
            }
        }
        return diff;
    }

    public Object getLastFieldValueInPreviousStatus(TrackerItemDto item, TrackerLayoutLabelDto field, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver) {
        Object result = null;
        if (item != null && field != null) {
            // Inside a transition the current value is used as is; only outside one is the history
            // consulted.
            if (transition != null) {
                result = field.getValue(item);
            } else {
                // The literal "null" is the fallback marker passed to the history lookup; getting
                // it back means no earlier value was found, so the current value is used.
                String lastHistoricValue = trackerItemHistoryDao.findLastFieldValueInPreviousStatus(item.getId(), field.getId(), "null");
                if ("null".equals(lastHistoricValue)) {
                    result = field.getValue(item);
                } else {
                    result = resolver.decodeFieldValue(field, lastHistoricValue);
                }
            }
        }
        return result;
    }

    public Object getDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, TrackerItemFieldHandler resolver) {
        Object defaultValue = null;
        // Returns null when any argument is null.
        if (item != null && field != null && resolver != null) {
            defaultValue = resolver.getDefaultValue(field);
        }
        return defaultValue;
    }

    public void setDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, boolean force, TrackerItemFieldHandler resolver) {
        Object defaultValue = getDefaultValue(item, field, resolver);
        // Without force a null default leaves the field untouched; with force the field is
        // cleared. Failures are only logged.
        if (force || defaultValue != null) {
            try {
                setFieldValue(item, field, defaultValue);
            } catch (Throwable ex) {
                log.error("Setting <" + item + "> field <" + field + "> value <" + defaultValue + "> failed", ex);
            }
        }
    }

    protected void setFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field, Object value) throws Exception {
        if (item != null && field != null) {
            // Dates of built-in fields are cut to whole minutes, e.g. 10:42:37.512 becomes
            // 10:42:00.000; user-defined date fields keep full precision.
            if (value instanceof Date && !field.isUserDefined()) value = DateUtils.truncate((Date) value, Calendar.MINUTE);
            field.setValue(item, value);
        }
    }

    protected boolean rejectFieldUpdate(TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, WorkflowTransitionDto transition,
        TrackerItemFieldHandler resolver) {
        // Access level 2 is the one checked here for writing; a field the user can write is never
        // rejected.
        if (field != null && !resolver.hasAccess(item, layout, field, 2)) {
            // Field change is not allowed by the layout...
            if (isUpdateable(item, field)) { // ... but at least it is updateable
                if (transition != null) {
                    // The status field is never rejected within a transition, since the transition
                    // itself sets it.
                    if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) return false;

                    // then it could be allowed by a transition self-update
                    List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(resolver.getUser(), item.getTracker(), transition, true);
                    if (actions != null && actions.size() > 0) {
                        for (WorkflowActionDto action : actions) {
                            // A "selfUpdates" action on the transition that lists this field
                            // permits the update despite layout restrictions.
                            if (action != null && "selfUpdates".equals(action.getName()) && action.getFieldUpdates() != null && action.getFieldUpdates().contains(field))
                                return false;
                        }
                    }
                }

                if (item.getParent() != null && !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && field.getDistributionRuleId() != null) {
                    // finally it could be allowed by a distribution from a parent
                    DistributionRule rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
                    if (rule != null) {
                        try {
                            // The parent's rule is run on a blank item; if the result equals the
                            // item's value, the value came from the parent and is accepted.
                            TrackerItemDto check = new TrackerItemDto();
                            rule.distribute(item.getParentItem(), field, Collections.singletonList(check));
                            if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(check)) == 0) return false;
                        } catch (Throwable e) {
                            // ignore exception from distribute
                        }
                    }
                }
            }

            // Fields that fall outside the handler's check are never rejected, even if not
            // accessible.
            return TrackerItemFieldHandler.doCheck(field, true);
        }

        return false;
    }

    /**
     * Get the possible values of an item field, based on the values of the fields it depends on.
     */
    public List<?> getPossibleTrackerItemFieldValues(UserDto user, TrackerDto tracker, TrackerLayoutDto layout, TrackerItemDto item, TrackerLayoutLabelDto field) {
        // The empty list is immutable; it is only replaced when possible values are found.
        List<Object> result = Collections.emptyList();

        if (tracker != null && tracker.getId() != null && layout != null && field != null) {
            if (!(TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) && item != null) {
                // The item must belong to the given tracker, otherwise its field values would not
                // match this layout.
                if (!IdentifiableDto.equals(tracker, item.getTracker())) throw new IllegalArgumentException("The context must be a " + tracker + " item");

                TrackerLayoutLabelDto dependsOn = layout.getField(field.getDependsOn());
                if (dependsOn != null) {
                    TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                    DependsOnHierarchy hierarchy = new DependsOnHierarchy(layout);

                    // Get dependent field values
                    Map<Integer, String> params = new HashMap<Integer, String>(8);
                    // Values of every field in the dependency chain are gathered, keyed by field
                    // id, each at most once and never the field itself.
                    for (Integer fieldId : hierarchy.getDependencyChain(field.getId(), true)) {
                        TrackerLayoutLabelDto other = layout.getField(fieldId);
                        if (other != null && !IdentifiableDto.equals(other, field) && !params.containsKey(other.getId())) {
                            Object value = resolver.getItemFieldValue(user, item, layout, other);
                            if (value != null) {
                                if (value instanceof Collection) {
                                    Collection<?> values = (Collection<?>) value;
                                    if (values.size() > 0) {
                                        Set<String> valueSet = new HashSet<String>(values.size());
                                        for (Object object : values) {
                                            if (object instanceof IdentifiableDto) {
                                                // Reference values are reduced to bare reference ids
                                                // so they match the stored combination keys;
                                                // multiple values are joined with commas, e.g.
                                                // "12,15".
                                                String valStr = StringUtils.trimToNull(FieldValueCombinations.stripReference(ReferenceHandlerSupport
                                                        .getReferenceId(((IdentifiableDto) object))));
                                                if (valStr != null) valueSet.add(valStr);
                                            } else if (object != null) {
                                                valueSet.add(object.toString());
                                            }
                                        }
                                        if (valueSet.size() > 0) params.put(other.getId(), StringUtils.join(valueSet, ','));
                                    }
                                } else if (value instanceof IdentifiableDto) {
                                    String valStr = StringUtils.trimToNull(FieldValueCombinations.stripReference(ReferenceHandlerSupport
                                            .getReferenceId(((IdentifiableDto) value))));
                                    if (valStr != null) params.put(other.getId(), valStr);
                                } else {
                                    String valStr = StringUtils.trimToNull(FieldValueCombinations.stripReference(value.toString()));
                                    if (valStr != null) params.put(other.getId(), valStr);
                                }
                            }
                        }
                    }
                    Set<String> possible = getPossibleValues(resolver, tracker, layout, field, dependsOn, hierarchy, params);
                    if (possible.size() > 0) {
                        result = new ArrayList<Object>(possible.size());

                        if (field.isBooleanField()) {
                            Boolean[] options = { Boolean.TRUE, Boolean.FALSE };
                            for (Boolean option : options) {
                                // "*" in the possible set means any value is allowed.
                                if (possible.contains("*") || possible.contains(option.toString())) {
                                    result.add(option);
                                }
                            }
                        } else if (field.isCountryField()) {
                            if (possible.contains("*")) {
                                for (String countryCode : Locale.getISOCountries()) {
                                    result.add(countryCode);
                                }
                            } else {
                                result.addAll(possible);
                            }
                        } else if (field.isLanguageField()) {
                            if (possible.contains("*")) {
                                for (String languageCode : Locale.getISOLanguages()) {
                                    result.add(languageCode);
                                }
                            } else {
                                result.addAll(possible);
                            }
                        } else if (TrackerItemFieldHandler.fieldIsReference(field)) {
                            // "*" cannot be resolved to a reference, so it is dropped; ids that do
                            // not resolve are skipped.
                            possible.remove("*");
                            for (String refId : possible) {
                                NamedDto dto = resolver.resolveFieldValue(field.getId(), refId);
                                if (dto != null) result.add(dto);
                            }
                        } else if (field.isChoiceField()) {
                            Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker, field);
                            if (optionMap != null && optionMap.size() > 0) {
                                for (Map.Entry<Object, TrackerChoiceOptionDto> option : optionMap.entrySet()) {
                                    // Only integer option keys are real choice options.
                                    if ((option.getKey() instanceof Integer) && (possible.contains("*") || possible.contains(option.getKey().toString()))) {
                                        result.add(option.getValue());
                                    }
                                }
                            }
                        }

                        // ensuring that the filters are working. Filters can make the possible field values stricter.
                        if ((result.size() > 0) && (field.isUserReferenceField() || field.isChoiceField()) && StringUtils.isNotBlank(field.getFilter())) {
                            try {
                                List<? extends NamedDto> allowed = resolver.decodeChoiceValues(field, field.getFilter());
                                if (allowed != null && allowed.size() > 0) {
                                    Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>(2);
                                    List<String> violations = new ArrayList<String>();
                                    Iterator<?> it = result.iterator();
                                    while (it.hasNext()) {
                                        // Each candidate is checked against the filter; a
                                        // candidate producing any violation is removed, and the
                                        // list is cleared for the next one.
                                        checkFieldValue(null, item, field, it.next(), allowed, false, resolver, projRoleMembers, violations, null);
                                        if (violations.size() > 0) {
                                            violations.clear();
                                            it.remove();
                                        }
                                    }
                                }
                            } catch (Throwable ex) {
                                log.warn("Field <" + field + "> has invalid filter <" + field.getFilter() + ">", ex);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public Set<String> getPossibleValues(UserDto user, TrackerDto tracker, Integer fieldId, String context) {
        Set<String> result = Collections.emptySet();

        // The context has the form "fieldId=value,value;fieldId=value", e.g. "3=1,2;7=5".
        if (tracker != null && tracker.getId() != null && fieldId != null && context != null && context.length() > 0) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

            TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
            TrackerLayoutLabelDto field = layout.getField(fieldId);
            TrackerLayoutLabelDto dependsOn = null;
            if (field != null && (dependsOn = layout.getField(field.getDependsOn())) != null) {
                // Get parameters
                Map<Integer, String> params = new HashMap<Integer, String>(8);
                StringTokenizer parser = new StringTokenizer(context, ";");
                while (parser.hasMoreTokens()) {
                    String param = StringUtils.trimToNull(parser.nextToken());
                    if (param != null) {
                        int sep = param.indexOf('=');
                        // Tokens without "=" or with an empty key are skipped; a non-numeric key
                        // throws from NumberUtils.
                        if (sep > 0) {
                            Integer fldKey = NumberUtils.createInteger(StringUtils.trimToNull(param.substring(0, sep)));
                            String values = StringUtils.trimToNull(param.substring(sep + 1));
                            if (fldKey != null && values != null) {
                                Set<String> valueSet = new HashSet<String>();
                                StringTokenizer valueParser = new StringTokenizer(values, ",");
                                while (valueParser.hasMoreTokens()) {
                                    String value = StringUtils.trimToNull(valueParser.nextToken());
                                    if (value != null) valueSet.add(FieldValueCombinations.stripReference(value));
                                }
                                // Duplicate values collapse because they pass through a set before
                                // joining.
                                params.put(fldKey, StringUtils.join(valueSet, ','));
                            }
                        }
                    }
                }
                // Without any usable parameter the empty set is returned.
                if (params.size() > 0) result = getPossibleValues(resolver, tracker, layout, field, dependsOn, new DependsOnHierarchy(layout), params);
            }
        }

        return result;
    }
    
    /**
     * Get the list of the strings allowed for the given field regarding the field 
     * {@code dependsOn} and the field value combinations of the given {@code tracker}.
     */
    protected Set<String> getPossibleValues(TrackerItemFieldHandler resolver, TrackerDto tracker, TrackerLayoutDto layout, 
            TrackerLayoutLabelDto field, TrackerLayoutLabelDto dependsOn, DependsOnHierarchy hierarchy,
            Map<Integer/* field-id */, String> context) {
        // Stays the shared immutable empty set when the hierarchy has no chains for the field, so
        // callers must not add to the returned set.
        Set<String> result = Collections.emptySet();
        
        Map<Integer, List<Integer>> dependencyChains = hierarchy.getDependencyChains(field.getId());
        
        if (dependencyChains != null && dependencyChains.size()>0){
            
            boolean matchAny = Boolean.TRUE.equals(field.getBoolean("matchAny"));
            
            DynamicFieldValueCombinationMatcher dynamic = null;
            
            // A dynamic matcher is used only when both this field and the field it depends on
            // reference tracker items; otherwise matching is purely against stored combinations.
            if (field!=null && EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType()) &&
                    dependsOn!=null && EntityCache.TRACKER_ITEM_TYPE.equals(dependsOn.getReferenceType())){
                
                dynamic = new DynamicFieldValueCombinationMatcher(resolver, field, dependsOn);
            }

            result = new HashSet<String>();
            
            for (List<Integer> fieldIds : dependencyChains.values()){
                
                // One combinations lookup per dependency chain; the result is the union over all
                // chains.
                FieldValueCombinations allowed = trackerFieldDao.getFieldValueCombinations(tracker.getId(), fieldIds);
                
                result.addAll(allowed.getPossibleValues(field.getId(), context, dynamic, matchAny));
            }

            if (dynamic!=null){

                // Values from the chains are first narrowed by the dynamic matcher; only
                // afterwards are values found solely through the dynamic matcher added back, and
                // those are not filtered again.
                CollectionUtils.filter(result, dynamic);

                // This branch runs only when the field has no chain keyed by its own id. The chain
                // from getDependencyChain(field, true) is then queried twice, with and without the
                // matcher, and only the values the matcher adds are kept.
                if (dependencyChains.get(field.getId())==null){
                    
                    FieldValueCombinations allowed = trackerFieldDao.getFieldValueCombinations(tracker.getId(), hierarchy.getDependencyChain(field.getId(), true));
                    
                    Set<String> additional = allowed.getPossibleValues(field.getId(), context, dynamic, matchAny);
                    
                    if (additional.size()>0){
                        
                        additional.removeAll(allowed.getPossibleValues(field.getId(), context, null, matchAny));
                        
                        if (additional.size()>0){
                            
                            result.addAll(additional);
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Check whether the field's value needs to be checked.
     */
    protected boolean doCheckFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field) {
        // Fields with a formula or without an id are never validated; fields 10 and 11 are skipped
        // on aggregated items, and field 36 is always skipped.
        if (item == null || field == null || field.getId() == null || field.getFormula() != null) {
            return false;
        }
        switch (field.getId()) {
        case 10:
        case 11: return !item.isAggregated();
        case 36: return false;
        default: return true;
        }
    }
    
    /**
     * Check a single field's value.
     */
    protected void checkFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto item, TrackerItemDto oldValue, TrackerLayoutDto layout, TrackerLayoutLabelDto field, DependsOnHierarchy dependencies, 
            WorkflowTransitionDto transition, TrackerItemFieldHandler resolver, Set<String> errors, boolean validateReferences) {
        if (doCheckFieldValue(item, field)) {
            String fieldNameEscaped = HtmlUtils.htmlEscape(getName(request, field));
            if (field.isTable()) {
                // The minimum row count is clamped to 0..9999 and an unparsable value means 0; the
                // maximum is capped at 9999 and defaults to it. For example, a minimum of "-5"
                // becomes 0 and a maximum of "20000" becomes 9999.
                int min = Math.min(Math.max(NumberUtils.toInt(field.getMinValue(), 0), 0), 9999);
                int max = Math.min(NumberUtils.toInt(field.getMaxValue(), 9999), 9999);
                int rows = item.getTableRowCount(field.getTableIndex());
                if (rows < min) {
                    errors.add(getText(request, "tracker.table.too.few.rows", "{0}: Table has fewer rows than required ({1} < {2})", fieldNameEscaped, rows, min));
                } else if (rows > max && max >= min) {
                    errors.add(getText(request, "tracker.table.too.many.rows", "{0}: Table has more rows than allowed ({1} > {2})", fieldNameEscaped, rows, max));
                } else if (rows > 0) {
                    // self check of table cells
                    int tblIdx = field.getTableIndex();
                    String tblName = getName(request, field);
                    List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                    if (columns != null && columns.size() > 0) {
                        // A single cell descriptor is reused for every cell. This works because
                        // each recursive call finishes before the id and label are changed for the
                        // next cell.
                        TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto();

                        for (TrackerLayoutLabelDto column : columns) {
                            int colIdx = column.getTableColumnIndex();
                            String colName = getText(request, "tracker.field." + column.getLabel() + ".label", column.getLabel());
                            for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
                                cell.setId(TrackerLayoutLabelDto.getTableCellId(tblIdx, rowIdx, colIdx));
                                // Row numbers in messages are 1-based. For example, row index 0 of
                                // table "Tasks" with column "Owner" is shown as "Tasks[1].Owner".
                                cell.setLabel(tblName + "[" + (rowIdx + 1) + "]." + colName);
                                checkFieldValue(request, user, item, oldValue, layout, new LinkedLayoutLabelDto(cell, column), dependencies, transition, resolver, errors, validateReferences);
                            }
                        }
                    }
                }
            } else if (field.isTableColumn()) {
                // Table columns are validated only through their table, one cell at a time, never
                // directly.
                log.warn("checkFieldValue(" + field + "): TableColumn unexpected!");
            } else {
                Object value = TrackerLayoutLabelDto.getValue(item, field.getId());
                // some of the field values can only be defined via their String representation (e.g. users, keywords, version numbers etc.)
                if (value instanceof String && (field.isUserDefined() || field.isTableCell())) {
                    try {
                        // Any failure while decoding the string ends the check of this field after
                        // one error, so min, max and combination checks never see an undecoded
                        // string.
                        value = resolver.decodeString(field, (String) value);
                    } catch (Throwable ex) {
                        errors.add(getText(request, "errors.invalid.field.value", "{0}: \"{1}\" is not a valid value", fieldNameEscaped, value));
                        return;
                    }
                }
                // The remaining checks apply only to values that do not compare equal to null; a
                // null or empty value reaches the required check instead.
                if (DtoComparator.CaseSensitive.compare(value, null) != 0) {
                    if (StringUtils.isNotBlank(field.getMinValue())) {
                        // For scalar values the bound is decoded with the field's input type and
                        // compared directly. For strings and collections the bound is read as a
                        // minimum length or item count instead.
                        if (!(value instanceof String) && !(value instanceof Collection<?>)) {
                            try {
                                @SuppressWarnings({ "rawtypes" })
                                Comparable minValue = TrackerLayoutLabelDto.decodeString(user, field.getMinValue(), field.getInputType());
                                if (minValue.compareTo(value) > 0) {
                                    String minValueString = field.getMinValue();
                                    if (minValue instanceof Number && field.getInputType() == 11) {
                                        minValueString = new DurationFormat(request!=null?request.getLocale():Locale.US).format(minValue);
                                    }
                                    errors.add(getText(request, "issue.field.value.too.small", "{0} value is smaller than required minimum {1}", fieldNameEscaped, minValueString));
                                }
                            } catch(Throwable ex) {
                                log.warn("Field <" + field + "> has invalid minimum value <" + field.getMinValue() + ">", ex);
                            }
                        } else {
                            int minLength = NumberUtils.toInt(field.getMinValue(), 0);
                            if (TrackerItemFilterEL.length(value) < minLength) {
                                errors.add(getText(request, "issue.field.value.too.small", "{0} value is smaller than required minimum {1}", fieldNameEscaped, field.getMinValue()));
                            }
                        }
                    }
                    if (StringUtils.isNotBlank(field.getMaxValue())) {
                        if (!(value instanceof String) && !(value instanceof Collection<?>)) {
                            try {
                                @SuppressWarnings({ "rawtypes", "unchecked" })
                                Comparable maxValue = TrackerLayoutLabelDto.decodeString(user, field.getMaxValue(), field.getInputType());
                                if (maxValue.compareTo(value) < 0) {
                                    String maxValueString = field.getMaxValue();
                                    if (maxValue instanceof Number && field.getInputType() == 11) {
                                        maxValueString = new DurationFormat(request!=null?request.getLocale():Locale.US).format(maxValue);
                                    }
                                    errors.add(getText(request, "issue.field.value.too.large", "{0} value is larger than allowed maximum {1}", fieldNameEscaped, maxValueString));
                                }
                            } catch(Throwable ex) {
                                log.warn("Field <" + field + "> has invalid maximum value <" + field.getMaxValue() + ">", ex);
                            }
                        } else {
                            // A non-numeric maximum means no length limit.
                            int maxLength = NumberUtils.toInt(field.getMaxValue(), Integer.MAX_VALUE);
                            if (TrackerItemFilterEL.length(value) > maxLength) {
                                errors.add(getText(request, "issue.field.value.too.large", "{0} value is larger than allowed maximum {1}", fieldNameEscaped, field.getMaxValue()));
                            }
                        }
                    }
                    NodeHierarchy.Node node = dependencies.getNode(field);
                    // Combination checks apply only below the top level of the dependency tree.
                    // The context maps every ancestor field id to the encoded current value of
                    // that ancestor in the item.
                    if (node != null && node.getLevel()>1) {
                        Map<Integer, String> context = new HashMap<Integer, String>(node.getLevel());
                        for (NodeHierarchy.Node other = node.getParent(); other != null; other = other.getParent()) {
                            TrackerLayoutLabelDto otherField = layout.getField(other.getId());
                            if (otherField != null) {
                                context.put(otherField.getId(), ReferenceHandlerSupport.encode(otherField.getValue(item)));
                            }
                        }
                        // 1) collections
                        Collection<?> values = Collections.emptyList();
                        // Comma-separated strings are split into trimmed, non-blank tokens. For
                        // example, "a, ,b" yields [a, b].
                        if (value instanceof String) {
                            List<String> tokens = new ArrayList<String>();
                            StringTokenizer parser = new StringTokenizer((String) value, ",");
                            while (parser.hasMoreTokens()) {
                                String token = StringUtils.trimToNull(parser.nextToken());
                                if (token != null) {
                                    tokens.add(token);
                                }
                            }
                            values = tokens;
                        } else if (value instanceof Collection<?>) {
                            values = (Collection<?>)value;
                        } else {
                            values = Collections.singletonList(value);
                        }
                        Set<String> allowed = getPossibleValues(resolver, item.getTracker(), layout, field, layout.getField(node.getParent().getId()), dependencies, context);

                        List<String> invalid = new ArrayList<String>(values.size());
                        for (Object object : values) {
                            if (object instanceof NamedDto) {
                                NamedDto check = (NamedDto)object;
                                // An allowed set containing "*" accepts any entity value. Plain
                                // string values get no such wildcard handling.
                                if (!allowed.contains("*") && !allowed.contains(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(check)))) {
                                    if (check instanceof ReferableDto) {
                                        // request.getLocale() is called here and in the other
                                        // message branches without a null check, so they require a
                                        // request.
                                        invalid.add(entityReferenceManager.getDescription(user, (ReferableDto) check, request.getLocale()));
                                    } else {
                                        invalid.add(getText(request, "tracker.choice." + check.getName() + ".label", check.getName()));
                                    }
                                }
                            } else if (object instanceof String) {
                                String strval = (String) object;
                                if (!allowed.contains(FieldValueCombinations.stripReference(strval))) {
                                    // 2) non-entities as choices
                                    if (field.isLanguageField()) {
                                        invalid.add(userManager.getLanguageName(strval, request.getLocale()));
                                    } else if (field.isCountryField()) {
                                        invalid.add(userManager.getCountryName(strval, request.getLocale()));
                                    } else {
                                        invalid.add(strval);
                                    }
                                }
                            }
                        }
                        if (invalid.size() > 0) {
                            List<String> contextFields = new ArrayList<String>(node.getLevel());
                            for (NodeHierarchy.Node other = node.getParent(); other != null; other = other.getParent()) {
                                TrackerLayoutLabelDto otherField = layout.getField(other.getId());
                                if (otherField != null) {
                                    contextFields.add(getText(request, "tracker.field." + otherField.getLabel() + ".label", otherField.getLabelWithoutBR()));
                                }
                            }
                            errors.add(getText(request, "issue.field.value.combination.invalid", "{0} {1} is not allowed in combination with {2}", fieldNameEscaped, HtmlUtils.htmlEscape(joinNames(request.getLocale(), invalid, true)), HtmlUtils.htmlEscape(joinNames(request.getLocale(), contextFields, true))));
                            // The lists are cleared after use, although they are not used again.
                            invalid.clear();
                        }
                    }
                    if (node != null && node.hasChildren()) {
                        for (NodeHierarchy.Node child : node.getChildren()) {
                            // Child fields in the dependency tree are checked from here. This
                            // recursion happens only when this field has a non-empty value, so
                            // children of an empty parent are not visited through this path.
                            checkFieldValue(request, user, item, oldValue, layout, layout.getField(child.getId()), dependencies, transition, resolver, errors, validateReferences);
                        }
                    }
                    
                    Integer referenceType = field.getReferenceType();
                    if (validateReferences && referenceType != null) {
                        checkTargetOfReferences(field, value, errors, request);
                        
                        FilterHandler<? extends NamedDto> handler = entityReferenceManager.getFilterHandler(referenceType);
                        FilterPredicate<?> predicate = (handler != null) ? handler.getPredicate(field.getReferenceFilters()) : null;
                        if (predicate != null) {
                            Object oldFieldValue = TrackerLayoutLabelDto.getValue(oldValue, field.getId());
                            if (value instanceof Collection) {
                                for (Object object : (Collection<?>)value) {
                                    if (!((FilterPredicate) predicate).evaluate(object)) {
                                        // An unchanged reference that fails the filter and was
                                        // already present in the old value is only logged, not
                                        // reported. Such a reference may point to an item the user
                                        // cannot see and therefore cannot remove.
                                        if (object instanceof NamedDto && oldFieldValue != null && oldFieldValue instanceof Collection && ((Collection<?>)oldFieldValue).contains(object)) {
                                            /*
                                             * There was already an invalid reference to a non-visible item in the field value.
                                             * It could not be changed now (because it was not visible but also not changeable), so this check is ignored now.
                                             */
                                            log.warn("Invisible invalid reference: " + getText(request, "errors.invalid.reference.field.value", "{0}: \"{1}\" is not a valid reference value", getName(request, field), getName(request, (NamedDto)object)));
                                        } else {
                                            errors.add(getText(request, "errors.invalid.reference.field.value", "{0}: \"{1}\" is not a valid reference value", getName(request, field), HtmlUtils.htmlEscape(getName(request, (NamedDto) object))));
                                        }
                                    }
                                }
                            } else {
                                if (!((FilterPredicate) predicate).evaluate(value)) {
                                    if (value instanceof NamedDto && oldFieldValue != null && oldFieldValue instanceof NamedDto && value.equals(oldFieldValue)) {
                                        /*
                                         * There was already an invalid reference to a non-visible item in the field value.
                                         * It could not be changed now (because it was not visible but also not changeable), so this check is ignored now.
                                         */
                                        log.warn("Invisible invalid reference: " + getText(request, "errors.invalid.reference.field.value", "{0}: \"{1}\" is not a valid reference value", getName(request, field), getName(request, (NamedDto)value)));
                                    } else {
                                        errors.add(getText(request, "errors.invalid.reference.field.value", "{0}: \"{1}\" is not a valid reference value", fieldNameEscaped, HtmlUtils.htmlEscape(getName(request, (NamedDto) value))));
                                    }
                                }
                            }
                        }
                    }
                    
                    if (field.isUserReferenceField() || (field.isChoiceField() && StringUtils.isNotBlank(field.getFilter()))) {
                        checkTargetOfReferences(field, value, errors, request);
                        
                        // Flag 1 turns on the two-man rule. That rule is checked only when the
                        // value passed all earlier reference checks, which is why the violation
                        // list must still be empty.
                        final boolean exclusive = field.checkFlags(1);
                        List<String> violations = new ArrayList<String>(4);
                        Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>(2);
                        List<? extends NamedDto> subset = null;
                        try {
                            // An empty filter result is treated like no filter, so an empty subset
                            // never rejects every value.
                            if ((subset = resolver.decodeChoiceValues(field, field.getFilter())) != null && subset.isEmpty()) {
                                subset = null;
                            }
                        } catch(Throwable ex) {
                            log.warn("Field <" + field + "> has invalid filter <" + field.getFilter() + ">", ex);
                        }
                        if (value instanceof Collection) {
                            Collection<?> objects = (Collection<?>) value;
                            List<NamedDto> invalid = new ArrayList<NamedDto>(objects.size());
                            for (Object object : objects) {
                                // For collections, invalid entries are gathered and reported in a
                                // single message; a single value reports through the violations
                                // list directly.
                                checkFieldValue(request, item, field, object, subset, exclusive, resolver, projRoleMembers, violations, invalid);
                            }
                            if (invalid.size() > 0) {
                                violations.add(getText(request, "issue.values.not.in.list", "({0}) not in ({1})", getNames(request, invalid, true), getNames(request, subset, true)));
                                invalid.clear();
                            }
                        } else {
                            checkFieldValue(request, item, field, value, subset, exclusive, resolver, projRoleMembers, violations, null);
                        }
                        
                        if (violations.isEmpty() && exclusive) {
                            // The value set in the previous status must differ from the new value.
                            // For choice fields, no selected member may be in the earlier list.
                            Object excluded = getLastFieldValueInPreviousStatus(oldValue, field, transition, resolver);
                            if (excluded != null) {
                                if (field.isForeignKey()) {
                                    if (excluded.equals(value)) {
                                        violations.add(getText(request, "issue.2-man-rule.value.must.change", "According to Tow-man rule, the value must change"));
                                    }
                                } else if( field.isChoiceField()) {
                                    // This branch casts both the old and the new value to List, so
                                    // choice fields with the two-man rule must hold lists.
                                    List<? extends NamedDto> excludedList = (List<NamedDto>) excluded;
                                    if (excludedList.size() > 0) {
                                        List<NamedDto> invalid = new ArrayList<NamedDto>(excludedList.size());
                                        for (NamedDto check : (List<NamedDto>)value) {
                                            if (check != null) {
                                                if (field.isUserReferenceField()) {
                                                    // Roles and groups can never satisfy the rule
                                                    // because individual people cannot be told apart
                                                    // through them; only users are compared against the
                                                    // earlier list.
                                                    if (check instanceof RoleDto) {
                                                        violations.add(getText(request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule", getName(request, check)));
                                                    } else if (check instanceof ArtifactDto && ((ArtifactDto)check).isA(18)) {
                                                        violations.add(getText(request, "issue.2-man-rule.group.not.allowed", "Group {0} is an illegal value for 2-man-rule", getName(request, check)));
                                                    } else if (check instanceof UserDto) {
                                                        UserDto member = (UserDto) check;
                                                        if(resolver.isUserInList(member, item, excludedList)) {
                                                            invalid.add(check);
                                                        }
                                                    } else {
                                                        violations.add(getText(request, "issue.invalid.member", "{0} is not a user or role", check));
                                                    }
                                                } else {
                                                    if (excludedList.contains(check)) {
                                                        invalid.add(check);
                                                    }
                                              	}
                                            }
                                        }
                                        if (invalid.size() > 0) {
                                            violations.add(getText(request, (invalid.size()==1) ? "issue.2-man-rule.value.invalid.member" : "issue.2-man-rule.value.invalid.members", "According to Tow-man rule, the members ({0}) are not longer allowed", getNames(request, invalid, true)));
                                        }
                                    }
                                }
                            }
                        }
                        if (violations.size() > 0) {
                            // All violations for the field are joined into one error entry,
                            // prefixed with the field name.
                            errors.add(getName(request, field) + ": " + StringUtils.join(violations, ", "));
                            violations.clear();
                        }

                    }
                    if (field.getInputType() == 14 && value instanceof String) {
                        boolean valid = false;
                        // The value is valid if it is either an absolute URL or a wiki link that
                        // can be resolved for this item.
                        if (URLUtils.isValidURL((String)value, true) || WikiUtils.isWikiLink((String)value, request, user, item)) {
                            valid = true;
                        }
                        
                        if (!valid) {
                            errors.add(getText(request, "errors.url", "{0} must be wiki link or URL.", fieldNameEscaped));
                        }
                    }
                } else if (Boolean.TRUE.equals(field.getRequired())) {
                    boolean emptyRow = false;
                    if (field.isTableCell()) {
                        int tableIdx =  TrackerLayoutLabelDto.getTableIndex(field.getId());
                        int rowIdx = TrackerLayoutLabelDto.getTableRowIndex(field.getId());
                        TrackerLayoutLabelDto tableField = layout.getField(TrackerLayoutLabelDto.getTableId(tableIdx));
                        if (tableField != null) {
                            if(tableField.getTableColumns() != null) {
                                List<TrackerLayoutLabelDto> columns = tableField.getTableColumns();
                                boolean hasValueInRow = false;
                                for (TrackerLayoutLabelDto column : columns) {
                                    String cellValue = item.getTableCell(tableIdx, rowIdx, TrackerLayoutLabelDto.getTableColumnIndex(column.getId()));
                                    if(cellValue != null) {
                                        hasValueInRow = true;
                                        break;
                                    }
                                }
                                // The flag is true when some other cell in the same row holds a
                                // value, so a required cell in a completely empty row raises no
                                // error, while one in a partly filled row does.
                                emptyRow = hasValueInRow;
                            }
                        } 
                    }
                    // Outside tables a missing required value always yields the mandatory error.
                    if(emptyRow || !field.isTableCell()) { 
                        errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing", fieldNameEscaped));
                    }
                }
            }
        }
    }
    
    // Adds a validation error for each further reference to the same item (and revision) in the field value.
    private void checkTargetOfReferences(TrackerLayoutLabelDto field,
            Object value, Set<String> errors,
            HttpServletRequest request) {
        if(value == null){
            return;
        }
        
        List<TrackerItemReferenceWrapperDto> references = null;
        if (value instanceof Collection<?>){
            references = new ArrayList<TrackerItemReferenceWrapperDto>(); 
            Collection<?> valueCollection = (Collection<?>)value;
            for (Object currentRef : valueCollection) {
                // Elements that are not item references are ignored without an error.
                if ((currentRef instanceof TrackerItemReferenceWrapperDto)){
                    references.add((TrackerItemReferenceWrapperDto)currentRef);
                }
            }
            
            // The key is the item id plus the revision when one is set. References to the same
            // item at different revisions, or one with and one without a revision, therefore do
            // not clash.
            Set<String> referenceHashSet = new HashSet<String>();
            for (TrackerItemReferenceWrapperDto currentReference : references) {
                String key = "id:" + currentReference.getOriginalTrackerItem().getId().toString();
                if (currentReference.getReferenceDataDto().getRevision() != null) {
                    key += "rev:" + currentReference.getReferenceDataDto().getRevision();
                }
                // Only the second and later occurrences are reported, one error each. Because
                // errors is a set, identical messages collapse into one.
                if (referenceHashSet.contains(key)){
                    errors.add(getText(request, "issue.field.reference.sameTarget",
                            "Same reference to {0} - {1} in \"{2}\" field",
                            currentReference.getOriginalTrackerItem().getId(),
                            currentReference.getOriginalTrackerItem().getName(),
                            field.getLabel()));
                } else {
                    referenceHashSet.add(key);
                }
            }
        } else {
            return;
        }
    }
    
    protected void checkFieldValue( HttpServletRequest request, TrackerItemDto item , TrackerLayoutLabelDto field, Object value, List<? extends NamedDto> allowed
            , boolean exclusive, TrackerItemFieldHandler resolver, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers
            , List<String> violations, List<NamedDto> invalid) {
        if( field.isUserReferenceField() ) {
            if (value instanceof UserDto) {
                UserDto member = (UserDto)value;
                if( !(field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_USER)) ) {
                    violations.add(getText( request, "issue.invalid.member.user", "User {0} is not allowed as field value", getName( request, member )  ));
                }
                else if (allowed != null && !(resolver.isUserInList(member, item, allowed ))){
                    if (invalid != null) {
                        invalid.add( member );
                    } else {
                        violations.add(getText( request, "issue.member.not.in.list", "User {0} is not in ({1})", getName( request, member ) //Format allowed items
                                , getNames(request, allowed, true) ));
                    }
                }
            } else if  (TrackerItemFieldHandler.GroupPredicate.evaluate( value ) ) {         
                ArtifactDto group = (ArtifactDto)value;
                if( !(field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_GROUP)) ) {
                    // In exclusive mode a disallowed group or role is reported with the 2-man-rule
                    // message.
                    if ( exclusive) {
                        violations.add(getText( request, "issue.2-man-rule.group.not.allowed", "Group {0} is an illegal value for 2-man-rule", getName( request, group )  ));
                    } else {
                        violations.add(getText( request, "issue.invalid.member.group", "Group {0} is not allowed as field value", getName( request, group )  ));
                    }
                }
                else if (allowed != null && !(resolver.isGroupInList(group, item.getProject(), allowed, projRoleMembers ))){
                    if (invalid != null) {
                        invalid.add( group );
                    } else {
                        violations.add(getText( request, "issue.group.not.in.list", "Group {0} is not in ({1})", getName( request, group ) //Format allowed items
                                , getNames(request, allowed, true) ));
                    }
                }
            } else if (value instanceof RoleDto) {
                RoleDto role = (RoleDto)value;
                if( !(field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_ROLE)) ) {
                    if ( exclusive) {
                        violations.add(getText( request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule", getName( request, role )  ));
                    } else {
                        violations.add(getText( request, "issue.invalid.member.role", "Role {0} is not allowed as field value", getName( request, role )  ));
                    }					
                }
                else if (allowed != null && !(allowed.contains(role))){
                    if (invalid != null) {
                        invalid.add( role );
                    } else {
                        violations.add(getText( request, "issue.role.not.in.list", "Role {0} is not in ({1})", getName( request, role ) //Format allowed items
                                , getNames(request, allowed, true)));
                    }
                }
            } else {
                //Something very strange. It shouldn't happen.
                violations.add(getText( request, "issue.invalid.member", "{0} is not a user, group or role"
                        , (value instanceof NamedDto) ? getName(request, (NamedDto)value ) : value) );
            }
        } else if( allowed!=null && !(allowed.contains( value )) ) { //Not a member field.
            if (value instanceof NamedDto && invalid != null ){
                invalid.add( (NamedDto)value );
            }else {
                violations.add( getText( request, "issue.value.not.in.list", "{0} is not in ({1})"
                        , (value instanceof NamedDto) ? getName(request, (NamedDto)value ) : value //Format value
                        , getNames(request, allowed, true)) );//Format allowed items
            }
        }
    }
    
    public String getName( HttpServletRequest request, NamedDto object ) {
        String name = null;		
        // A null object or a null name yields an empty string, never null.
        if (object != null && (name =object.getName()) != null) {
            // Each known type tries a localized label keyed by its raw name and falls back to the
            // raw name.
            if (object instanceof RoleDto) {//Try to internationalize role name
                name = getText(request, "role." + name + ".label"
                        , name);	
            } else if (object instanceof ArtifactDto && ((ArtifactDto)object).isA(18)) {//Try to internationalize group name
                name = getText(request, "group." + name + ".label"
                        , name);				
            } else if (object instanceof TrackerDto) {//Try to internationalize tracker name
                name = getText(request, "tracker." + name + ".label"
                        , name);
            } else if (object instanceof TrackerChoiceOptionDto) { //Try to internationalize choice name
                name = getText(request, "tracker.choice." + name + ".label"
                        , name);			
            } else if (object instanceof TrackerLayoutLabelDto) { //Try to internationalize field name
                name = getText(request, "tracker.field." + name + ".label"
                        , name);			
            } else if (object instanceof TrackerViewDto) { //Try to internationalize view name
                name = getText(request, "tracker.view." + name + ".label"
                        , name);						
            } else if (object instanceof WorkflowTransitionDto) { //Try to internationalize transition name
                name = getText(request, "tracker.transition." + name + ".label"
                        , name);									
            }
        }
        return StringUtils.defaultString(name);
    }

    public String getNames( HttpServletRequest request, Collection<? extends NamedDto> objs, boolean enclose ) {
        if( objs==null || objs.size()<=0 ) {
            return "";
        }

        // Capacity assumes about 40 characters per name; this only affects the initial buffer
        // size.
        StringBuilder buf = new StringBuilder( objs.size()*40 );
        boolean first = true;
        for( NamedDto obj : objs ) {
            String name = getName( request, obj );
            // Blank names are skipped completely, including their separator, so the result never
            // holds empty entries. For example, names "a", "" and "b" give 'a', 'b'.
            if (StringUtils.isNotBlank( name ) ) {
                if( first ) {
                    first = false;
                } else {
                    buf.append(", ");
                }
                if( enclose ) {
                    buf.append('\'').append(name).append('\'');
                } else {
                    buf.append(name);
                }
            }
        }
        return buf.toString();
    }
	
    /** Is it possible to update given field? A field is read-only if it has a formula, or if its value is
     * aggregated (without distribution) from the children of the given item.
     */
    public boolean isUpdateable(TrackerItemDto item, TrackerLayoutLabelDto field) {
    	// The aggregation check passes for new items, items without children, or a rule id that
    	// does not resolve to an AggregationRule; only then is an aggregated field editable.
    	return field != null && field.getFormula() == null &&
    			(field.getAggregationRuleId() == null ||
				field.getDistributionRuleId() != null ||
				item == null ||
				item.getId() == null ||
				item.getChildren() == null ||
				item.getChildren().size() <= 0 ||
				ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId()) == null);
    }

    public TrackerItemDto applyPropertyLevelSecurity( UserDto user, TrackerItemDto item ) {
        // A null user leaves the item unfiltered; the caller gets back the same object it passed
        // in.
        if( user!=null && item!=null ) {
            item = TrackerItemFieldHandler.getInstance( user ).applyPropertyLevelSecurity( item );
        }
        return item;
    }

    public List<TrackerItemDto> applyPropertyLevelSecurity( UserDto user, List<TrackerItemDto> items ) {
        if( user!=null && items!=null && items.size()>0 ) {
            items = TrackerItemFieldHandler.getInstance( user ).applyPropertyLevelSecurity( items );
        }
        return items;
    }

    public void applyPropertyLevelSecurity( UserDto user, Collection<? extends ReferenceDto<? extends TrackerItemDto>> itemRefs ) {
        // Empty or null reference collections are not handed to the field handler at all.
        if( user!=null && itemRefs!=null && itemRefs.size()>0 ) {
            TrackerItemFieldHandler.getInstance( user ).applyPropertyLevelSecurity( itemRefs );
        }
    }
    
    /* Sets the target parent and tracker on the given items and returns the history entries of these changes. */
    public List<TrackerItemHistoryEntryDto> prepareMove(UserDto user, TrackerDto tracker, TrackerItemDto parent, Collection<TrackerItemDto> items){
        List<TrackerItemHistoryEntryDto> changes = Collections.emptyList();
        // A parent with an id overrides the given tracker: items always move into the parent's
        // tracker, reloading the parent if its tracker or type is not loaded.
        if (parent != null && parent.getId() != null) {
            tracker = parent.getTracker();
            if ((tracker == null || tracker.getId() == null || tracker.getType() == null || tracker.getType().getId() == null)
                    && (parent = trackerItemDao.findById(user, parent.getId())) != null) {
                tracker = parent.getTracker();
            }
        } else if (tracker != null && tracker.getId() != null &&
                (tracker.getType() == null || tracker.getType().getId() == null)) {
            // A tracker with an id but no loaded type is reloaded so the type compatibility check
            // below has data.
            tracker = trackerDao.findById(user, tracker.getId());
        }
        if (tracker == null) {
            throw new IllegalArgumentException("Invalid target tracker");
        } else if (items != null && items.size() > 0) {
            // Null items, items without ids and items that cannot be reloaded are removed from the
            // caller's collection in place, so the collection must be modifiable.
            for(Iterator<TrackerItemDto> it = items.iterator(); it.hasNext();) {
                TrackerItemDto item = it.next();
                if (item == null || item.getId() == null) {
                    it.remove();
                } else {
                    TrackerDto t = item.getTracker();
                    if (t == null || t.getId() == null || t.getType() == null || t.getType().getId() == null) {
                        item = trackerItemDao.findById(user, item.getId());
                        if (item == null) {
                            it.remove();
                            continue;
                        } else {
                            t = item.getTracker();
                        }
                    }
                    // An incompatible type aborts the whole move, and changes already made to
                    // earlier items in the collection are not rolled back.
                    if (!TrackerTypeDto.isCompatible(t.getType(), tracker.getType())) {
                        throw new IllegalArgumentException("Cannot move " + item.getInterwikiLink() + " to " + tracker.getInterwikiLink());
                    }
                    if (!(IdentifiableDto.equals(parent, item.getParent()))) {
                        // The result starts as an immutable empty list and is replaced by a real
                        // list on the first change, so an unchanged move returns the immutable
                        // empty list.
                        if (changes.isEmpty()) {
                            changes = new ArrayList<TrackerItemHistoryEntryDto>();
                        }
                        changes.add(new TrackerItemHistoryEntryDto(item,
                                item.getVersion() + 1,
                                new TrackerLayoutLabelDto(76),
                                item.getParent() == null ? null : item.getParentItem().getInterwikiLink(), 
                                        parent == null ? null :  parent.getInterwikiLink()));
                        // Read-only items still get history entries but are not modified.
                        if(!(item instanceof ReadOnlyDto)) {
                            item.setParent(parent);
                        }
                    }
                    if (!(IdentifiableDto.equals(tracker, t))) {
                        if (changes.isEmpty()) {
                            changes = new ArrayList<TrackerItemHistoryEntryDto>();
                        }
                        changes.add(new TrackerItemHistoryEntryDto(item,
                                item.getVersion() + 1, new TrackerLayoutLabelDto(1),
                                t.getInterwikiLink(), tracker.getInterwikiLink()));
                        if(!(item instanceof ReadOnlyDto)) {
                            item.setTracker(tracker);						
                        }
                        // A project change is recorded only as a consequence of a tracker change,
                        // never for a parent change alone.
                        if (!(IdentifiableDto.equals(tracker.getProject(), t.getProject()))) {
                            changes.add(new TrackerItemHistoryEntryDto(item,
                                    item.getVersion() + 1, new TrackerLayoutLabelDto(72),
                                    t.getProject().getInterwikiLink(), tracker.getProject().getInterwikiLink()));
                        }
                    }
                }
            }
        }
        return changes;
    }

    /**
     * Gathers items and, recursively, their sub-items into result keyed by id. With addItems false
     * the top-level items are only traversed, while their descendants are always added. Items
     * rejected by the predicate are skipped with their whole subtree.
     */
    private void collectItemsToTransfer(List<TrackerItemDto> items, Map<Integer, TrackerItemDto> result, boolean addItems, Predicate<TrackerItemDto> isTransferred) {
        if (items != null && items.size() > 0) {
            for(TrackerItemDto item : items) {
                if (item == null || item.getId() == null) {
                    continue;
                } else if (isTransferred == null || isTransferred.apply(item)) {
                    if (addItems) {
                        result.put( item.getId(), item );
                    }
                    if (item.getChildren() != null && !item.getChildren().isEmpty()) {
                        // Sub-items of a branch item are looked up in the branch's tracker, not in
                        // the item's own tracker.
                        Collection<?> trackers = Collections.singletonList( item.isBranchItem() ? new TrackerDto(
                                EntityCache.getInstance().getTracker( item.getBranch().getId() ) ) : item.getTracker() );
                        List<TrackerItemDto> sub = trackerItemDao.findSubItems(null, item, trackers, null);
                        collectItemsToTransfer(sub, result, true, isTransferred);
                    }
                }
            }
        }
    }

    /**
     * Copies or moves a list of items, including their children, to the given tracker.
     *
     * @param tracker used as the "to" tracker
     * @param parent parent of the newly created items
     * @param position position of the new items relative to the parent, or <code>null</code>
     * @param items list of items to transfer
     * @param itemMap maps item IDs to the fully-loaded items: does not add the new items to the map
     * @param itemsStaff maps item IDs to their staff; the entries of the transferred items are removed
     * @param baseline baseline revision to use
     * @param fieldMapping fields of the source item tracker to the fields of the target tracker
     * @return mapping of the old items and the new (transferred) items
     */
    protected Map<TrackerItemDto, TrackerItemDto> transferItems(HttpServletRequest request, UserDto user, TransactionStatus transaction, TrackerDto tracker
        , TrackerItemDto parent, Position position, boolean isMove, List<TrackerItemDto> items, Map<Integer, TrackerItemDto> itemMap, Map<Integer, Map<Integer, Set<Integer>>> itemsStaff
        , Baseline baseline, Map<ArtifactDto, ArtifactDto> copiedAttachments, List<AssociationDto<?, ?>> copiedAssociations, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping
        , Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers
        , TrackerItemFieldHandler resolver
        , TrackerItemCopyOpts copyOpts) {
        // A null option object means default copy options.
        if (copyOpts == null) {
            copyOpts = new TrackerItemCopyOpts();
        }
        // An empty or null item list returns an immutable empty map, so callers must not add to
        // it.
        Map<TrackerItemDto, TrackerItemDto> result = Collections.emptyMap();
        if (items != null && items.size() > 0 ) {
            result = new HashMap<TrackerItemDto, TrackerItemDto>(items.size());
            if (isMove && escalationLoader != null) {
                // On a move, pending escalations of the moved items are cancelled first and
                // rescheduled below for the target tracker.
                escalationLoader.cancelAll( PersistenceUtils.grabIds( items ) );
            }
            Map<Integer, Integer> ordinals = Collections.emptyMap();
            if (position != null) {
                TrackerDto ordinalTracker = tracker;
                // The first item decides the ordinal tracker, so this assumes all items come from
                // the same branch or tracker.
                if ( items.get( 0 ).isBranchItem() ) {
                    ordinalTracker = EntityCache.getInstance( user ).getTracker( items.get( 0 ).getBranch().getId() );
                }
                // Ordinals are computed against the original parent and position before the parent
                // may be replaced, so the order of these two steps matters.
                ordinals = trackerItemDao.getOrdinals(ordinalTracker, parent, position, items);
                // For a non-child position the items become siblings of the given parent, so the
                // parent of the new items is the parent's own parent.
                if (parent != null && position != Position.Child) {
                    parent = parent.getParentItem();
                }
            }
            Collection<TrackerItemDto> itemsToEscalation = new ArrayList<TrackerItemDto>();
            List<RoleDto> targetProjectRoles = projectManager.getDefinedRoles( tracker.getProject().getId() ); 
            for(TrackerItemDto item : items) {
                // Each item is replaced by its fully loaded copy from itemMap. Items missing from
                // the map are only logged and produce no entry in the result.
                if ((item = itemMap.get(item.getId())) != null) {
                    // The staff entry is removed as it is consumed, so a later pass over the same
                    // id finds no staff.
                    Map<Integer, Set<Integer>> staff = itemsStaff != null && itemsStaff.size() > 0 ? itemsStaff.remove(item.getId()) : null;
                    TrackerItemDto transferred = copyProperties(request, user, transaction, item, staff, baseline, tracker
                            , parent, ordinals.get(item.getId()), copiedAttachments, copiedAssociations, fieldMapping, projRoleMembers, resolver, isMove, targetProjectRoles, copyOpts);
                    if (transferred != null) {
                        List<TrackerItemDto> children = item.getChildren();
                        // Children are transferred under the new copy with no position, so they
                        // get no ordinals and keep their default order.
                        Map<TrackerItemDto, TrackerItemDto> childrenCopied = transferItems(request, user, transaction, tracker, transferred, null,
                                isMove, children, itemMap, itemsStaff, baseline, copiedAttachments,
                                copiedAssociations, fieldMapping, projRoleMembers, resolver, copyOpts);
                        if (copyOpts.isAddCopiedChildrenToResult()) {
                            result.putAll( childrenCopied );
                        }
                    } else {
                        // If copying yields nothing, the source item maps to itself and is still
                        // scheduled.
                        transferred = item;
                    }
                    result.put( item, transferred );
                    itemsToEscalation.add( transferred );
                } else {
                    log.warn( item + " not found in itemMap" );
                }
            }
            // Escalation is scheduled for every transferred item at this level; recursive calls
            // schedule their own children.
            schedule(user, tracker, itemsToEscalation, isMove);
        }
        return result;
    }

    private TrackerItemDto copyProperties(HttpServletRequest request, UserDto user, TransactionStatus transaction, TrackerItemDto item,
                Map<Integer, Set<Integer>> staff, Baseline baseline, TrackerDto tracker, TrackerItemDto parent, Integer ordinal,
                Map<ArtifactDto, ArtifactDto> returnCopiedAttachments, List<AssociationDto<?, ?>> returnCopiedAssociations,
                Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers,
                TrackerItemFieldHandler resolver, boolean isMove, List<RoleDto> targetProjectRoles, TrackerItemCopyOpts copyOpts) {


        // A null option object behaves like default options.
        if (copyOpts == null) {
            copyOpts = new TrackerItemCopyOpts();
        }

        final AssociationDto linkCopiedItems = copyOpts.getLinkCopiedItems();

        boolean changedBranchItemTopLevelCopy = false;

        // The item is modified on a clone, so the caller's object stays unchanged while the copy
        // is made from the changed state.
        if (copyOpts.getModifyItemBeforeCopy() != null) {
            /* Clone the original item first, as we planned to change the item before copying it */
            item = item.clone();
            copyOpts.getModifyItemBeforeCopy().apply(item);
        }

        TrackerItemDto targetItem = null;
        // Moving within the same tracker under the same parent only changes the position. Nothing
        // is copied, and with no ordinal given the item stays where it is and the method returns
        // null.
        if (isMove && IdentifiableDto.equals(tracker, item.getTracker()) && IdentifiableDto.equals(parent, item.getParent())) {
            if (ordinal != null) {
                targetItem = item.clone();
                targetItem.setOrdinal(ordinal);
                trackerItemDao.updateOrdinal(targetItem);
            }
        } else {
            Map<Integer, ? extends ArtifactDto> copiedAttachments = PersistenceUtils.createLookupMap(item.getAttachments());
            List<TrackerItemHistoryEntryDto> changes = isMove ? new ArrayList<TrackerItemHistoryEntryDto>() : null;

            if (IdentifiableDto.equals(tracker, item.getTracker())) {
                targetItem = item.clone();
            } else {
                TrackerLayoutDto itemLayout   = resolver.getItemLayout(item);
                TrackerLayoutDto targetLayout = resolver.getBasicLayout(tracker.getId());
                targetItem = new TrackerItemDto();
                targetItem.setId(isMove ? item.getId() : null);
                // For a move the id is kept and the version is raised by one. A new copy starts at
                // version 1. Both are overwritten again further down, for a move by the original
                // values and for a copy by null.
                targetItem.setVersion(isMove ? item.getVersion() + 1 : 1);
                targetItem.setTracker(tracker);
                for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> mapping : fieldMapping.entrySet()) {
                    TrackerLayoutLabelDto itemField = mapping.getKey() != null ? itemLayout.getField(mapping.getKey().getId()) : mapping.getKey();
                    // The field with id 87 is never carried over. In a plain copy that is not a
                    // branch copy, fields the user cannot access are also skipped. A move copies
                    // every mapped field.
                    if ((itemField != null && itemField.getId() != null && itemField.getId() == 87) ||
                            (!isMove && itemField != null &&
                            !BranchSupport.isBranchCopy(request) && !resolver.hasAccess(item, itemLayout, itemField, 1))) {
                        continue;
                    }
                    // In a branch copy no user is passed, so field values are copied without any
                    // per-user handling.
                    copyFieldValue(BranchSupport.isBranchCopy(request) ? null : user, item, itemLayout, itemField, targetItem, targetLayout,
                            mapping.getValue(), resolver, projRoleMembers, changes);
                }
                targetItem.setDescription(item.getDescription());
                targetItem.setDescriptionFormat(item.getDescriptionFormat());
                targetItem.setAttachments(item.getAttachments());
            }
            targetItem.setTracker(tracker);
            targetItem.setParent(parent);
            if (ordinal != null) {
                targetItem.setOrdinal(ordinal);
            }
            if (isMove) {
                targetItem.setId(item.getId());
                targetItem.setVersion(item.getVersion());

                // The move entries replace any equal entries already collected from field copying,
                // so each change is recorded once.
                List<TrackerItemHistoryEntryDto> moves = prepareMove(user, tracker, parent, Collections.singletonList(item));
                if (moves != null && moves.size() > 0) {
                    changes.removeAll(moves);
                    changes.addAll(moves);
                }
                // The item is saved only when history changes exist. A move that produces no
                // changes writes nothing.
                if (changes != null && changes.size() > 0) {
                    List<TrackerLayoutLabelDto> fields = resolver.getBasicLayout(tracker.getId()).getFields();
                    CodeBeamerWikiContext wikiContext = processBeforeSaving(request, user, targetItem, fields);

                    targetItem.setModifier(user);
                    targetItem.setModifiedAt(null);

                    // set the branch flag according to the target tracker's type
                    if(tracker != null && !tracker.isA(new int[]{36}) && targetItem.isBranchItem()){
                        targetItem.setBranchItem(false);
                    } else if(tracker.isA(new int[]{36})){
                        targetItem.setBranchItem(true);
                    }

                    trackerItemDao.update(targetItem);
                    trackerItemHistoryDao.create(changes);

                    if (wikiContext != null) {
                        processAfterSaving(targetItem, fields, wikiContext);
                    }

                    // Staff is reassigned only when the move crosses trackers. The old assignment
                    // is cleared first, and only staff that the target tracker accepts is set
                    // again.
                    if (!IdentifiableDto.equals(item.getTracker(), tracker) && staff != null && staff.size() > 0) {
                        // Remove all old staff
                        setItemStaff(item, null);

                        if ((staff = resolver.checkItemStaff(targetItem, staff)) != null && staff.size() > 0) {
                            setItemStaff(targetItem, staff);
                        }
                    }

                    if (!IdentifiableDto.equals(targetItem.getProject(), item.getProject()) && CollectionUtils.isNotEmpty(item.getAttachments())) {
                        // Assign the item's own attachments to the other project
                        List<ArtifactDto> attachments = new ArrayList<>(item.getAttachments().size());
                        List<ArtifactDto> updates = new ArrayList<>(item.getAttachments().size());
                        for (ArtifactDto attachment : item.getAttachments()) {
                            // Only attachments of type 15 that belong to the item's old project
                            // are moved to the new project. All other attachments are kept as they
                            // are.
                            if (attachment != null && attachment.isA(15) &&
                                IdentifiableDto.equals(attachment.getProject(), item.getProject())) {
                                attachment = attachment.clone();
                                attachment.setProject(targetItem.getProject());
                                attachment.setLastModifiedBy(user);
                                attachment.setLastModifiedAt(targetItem.getModifiedAt());
                                attachment.setComment(null);
                                updates.add(attachment);
                            }
                            attachments.add(attachment);
                        }
                        artifactDao.update(updates);
                        targetItem.setAttachments(attachments);
                        // The lookup map is rebuilt from the updated attachments, so the
                        // permission copy below works on the objects that now belong to the new
                        // project.
                        copiedAttachments = PersistenceUtils.createLookupMap(attachments);
                    }
                }
            } else {
                // References are made modifiable before they are collected. The loop below edits
                // the collected reference wrappers in place.
                targetItem.makeReferencesModifiable();
                TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
                collector.add(targetItem);
                // if target tracker is not a Branch tracker (or master branch)
                // then we should not copy the branch isBranchItem field to target tracker item
                if(tracker != null && !tracker.isA(new int[]{36}) && targetItem.isBranchItem()){
                    targetItem.setBranchItem(false);
                } else if(targetItem.getTracker() != null && targetItem.getTracker().isA(new int[]{36})){
                    targetItem.setBranchItem(true);
                }
                // reset unresolvable dependecy during cloning
                targetItem.setHasPropagateUnresolvedDependency(false);
                targetItem.setHasUnresolvedDependency(false);
                if (targetItem.isBranchItem() || item.isBranchItem()) {
                    if(targetItem.isBranchItem()){
                        final BranchDto targetBranch=targetItem.getBranch();
                        // if the target branch does NOT point to the source item's tracker
                        // the source item's branch references may have to be updated after saving
                        if( !(targetBranch.getTrackerIdOfBranch().equals(item.getTracker().getId())
                                ||
                             (targetBranch.getParentBranch()!=null && targetBranch.getParentBranch().equals(item.getTracker().getId()))) ){
                            if(item.isBranchItem()){
                                BranchDto sourceBranch = item.getBranch();
                                // The flag is set only when the source is a branch item whose
                                // parent branch is the target branch. The source's references are
                                // then rewritten at the end of the method, once the copy has an
                                // id.
                                if(sourceBranch.getParentBranch()!=null && sourceBranch.getParentBranch().equals(targetBranch.getId())){
                                    changedBranchItemTopLevelCopy=true;
                                }
                            }
                        }
                        // we are copying an item of branch tracker instance to the same branch instance location
                        else{
                            TrackerItemReferenceWrapperDto originalRef = new TrackerItemReferenceWrapperDto(item);
                            // we should report the version of parent item rather than this branch item
                            originalRef.getReferenceDataDto().setRevision(item.getVersion());
                            targetItem.setBranchOriginalItem(originalRef);
                        }
                        // we should always set the branch master item, if the source item is not a branch Item
                        if(!item.isBranchItem()){
                            TrackerItemReferenceWrapperDto masterRef = new TrackerItemReferenceWrapperDto(item);
                            targetItem.setBranchMasterItem(masterRef);
                        }
                    } else{
                        // if we are copying a non-branch item branch trackre instantiation
                        changedBranchItemTopLevelCopy=true;
                    }
                }

                Map<EntityReferenceDto, TrackerItemReferenceWrapperDto> wrapperMap =
                        collector.getReferenceToAssociationMap();
                if(wrapperMap != null && wrapperMap.values()!=null){
                    for(Map.Entry<EntityReferenceDto, TrackerItemReferenceWrapperDto> entry : wrapperMap.entrySet()){
                        // Table column references keep their association data. Every other
                        // reference drops its association id, association artifact id and
                        // referrer. This makes the DAO create new associations for the copy
                        // instead of reusing the source's rows.
                        if(!TrackerLayoutLabelDto.isTableColumn(entry.getKey().getFieldId() == null ? 0 : entry.getKey().getFieldId())){
                            TrackerItemReferenceWrapperDto wrapperDto = entry.getValue();
                            wrapperDto.getReferenceDataDto().setAssocId(null);
                            // clone the association artifact and reset its id
                            ArtifactDto aCopy = new ArtifactDto(wrapperDto.getReferenceDataDto().getAssociationArtifact());
                            aCopy.setId(null);
                            wrapperDto.getReferenceDataDto().setAssociactionArtifact(aCopy);
                            wrapperDto.getReferenceDataDto().setReferrerItemId(null);
                            wrapperDto.getReferenceDataDto().setUnresolvedDependencies(false);
                        }
                    }
                }
                checkTableReferencesAfterCopyItem(BranchSupport.isBranchCopy(request) ? null : user, resolver, targetItem);
                // The id and version are cleared only after all reference rewriting is done, so
                // create() assigns new ones. The submitter is set to the copying user and the
                // submission time is cleared for the DAO to fill in.
                targetItem.setId(null);
                targetItem.setVersion(null);
                targetItem.setSubmitter(user);
                targetItem.setSubmittedAt(null);
                if (targetItem.isBranchItem() || tracker.isA(new int[]{36})) {
                    // append the source item to the merge chain
                    List<TrackerItemReferenceWrapperDto> mergeChain = (List<TrackerItemReferenceWrapperDto>) targetItem.getBranchMergeChain();
                    if(mergeChain==null) {
                        mergeChain=new ArrayList<>();
                    } else{
                        //we should not update the merge chain info to the source item of target item
                        mergeChain=new ArrayList<>(mergeChain );
                    }
                    // For example, a source whose chain is [A, B] produces a copy whose chain is
                    // [A, B, source]. The source keeps [A, B].
                    mergeChain.add(new TrackerItemReferenceWrapperDto(item));
                    targetItem.setBranchMergeChain(mergeChain);
                }

                // The status is reset only when the request attribute is exactly Boolean true.
                if (request.getAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE") != null
                        && request.getAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE") instanceof Boolean
                        && (Boolean) request.getAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE")) {
                    setCopyDefaultStatus(targetItem, resolver, tracker, request, user);
                }

                // Attachments are copied before create(), so the new item is saved with its own
                // copies. Those copies feed the permission copy below.
                copiedAttachments = copyAttachments(targetItem, returnCopiedAttachments, copyOpts.getCopyAttachmentsPredicate());
                
                trackerItemDao.create(targetItem);

                // The history entries record the submitter and submission time as changed from the
                // original's values to the copy's values. This runs only when a different user
                // makes the copy and it is not a branch copy. The entries use the version that
                // create() assigned.
                if (!user.equals(item.getSubmitter()) && !BranchSupport.isBranchCopy(request)) {
                    changes = new ArrayList<TrackerItemHistoryEntryDto>(2);
                    changes.add(new TrackerItemHistoryEntryDto(targetItem, targetItem.getVersion(),
                                    new TrackerLayoutLabelDto(6),
                                    item.getSubmitter().getId().toString(), user.getId().toString()));
                    changes.add(new TrackerItemHistoryEntryDto(targetItem, targetItem.getVersion(),
                                    new TrackerLayoutLabelDto(4),
                                    TrackerLayoutLabelDto.getGMTDateTimeFormat().format(item.getSubmittedAt()),
                                    TrackerLayoutLabelDto.getGMTDateTimeFormat().format(targetItem.getSubmittedAt())));
                    trackerItemHistoryDao.create(changes);
                }
                
                AssociationDto<TrackerItemDto, TrackerItemDto> association =
                    new AssociationDto<TrackerItemDto, TrackerItemDto>(targetItem, item);
                // A link type above zero means the copy is linked to its original instead of
                // receiving copies of the original's associations. The two options exclude each
                // other.
                if (linkCopiedItems != null && linkCopiedItems.getTypeId() != null && linkCopiedItems.getTypeId() > 0) {
                    // Link the copy to the original item instead of copying the original's associations
                    association.setSubmitter(user);
                    association.setTypeId(linkCopiedItems.getTypeId());
                    association.setDescription(linkCopiedItems.getDescription());
                    association.setDescriptionFormat(StringUtils.defaultIfEmpty(linkCopiedItems.getDescriptionFormat(), ""));
                    association.setPropagatingSuspects(linkCopiedItems.isPropagatingSuspects());
                    association.setPropagatingDependencies(false);
                    association.setUnresolvedDependencies(false);
                    
                    associationDao.create(association);
                }
                else {
                    // Associations are copied from the source revision at the given baseline and
                    // attached to the new item.
                    Map<AssociationDto<?, ?>, AssociationDto<?, ?>> copiedAssocs = associationDao.copyAll(transaction, new TrackerItemRevisionDto(item, item.getVersion(), baseline), association.getFrom());
                    
                    if ( copiedAssocs!=null && copiedAssocs.size()>0) {
                        for (Map.Entry<AssociationDto<?, ?>, AssociationDto<?, ?>> copiedAssoc : copiedAssocs.entrySet()) {
                            
                            boolean hasRewrite = false;

                            // In test case trackers, derived associations can hold test step
                            // references to the source item. These are rewritten to point at the
                            // new item id, which exists only after create() above.
                            if (targetItem.getTracker().getType().equals(TrackerTypeDto.TESTCASE)) {

                                AssociationDto<?, ?> currentNewAssociation = copiedAssoc.getValue();

                                if (AssociationTypeDto.DERIVED.equals(currentNewAssociation.getType().getId())) {
                                    hasRewrite =  TestStepReferenceResolver.rewriteTestStepReferences(currentNewAssociation, targetItem.getId());
                                    if(hasRewrite) {
                                        try {
                                            // An IOException only logs a warning, so the copy
                                            // still completes with the association attributes left
                                            // as stored.
                                            artifactDao.updateAfterCopying(transaction, Collections.singletonMap(currentNewAssociation.getAttributes(), (BinaryStreamDto)null));
                                        } catch (IOException e) {
                                            log.warn(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                            
                            // A rewritten association is not reported back through the return
                            // collections. Only associations that were copied unchanged are added.
                            if(!hasRewrite) {
                                if (returnCopiedAttachments != null) {
                                    returnCopiedAttachments.put(copiedAssoc.getKey().getAttributes(), copiedAssoc.getValue().getAttributes());
                                }
    
                                if (returnCopiedAssociations != null) {
                                    returnCopiedAssociations.add(copiedAssoc.getValue());
                                }
                            }
                        }
                    }

                }

            }

            // Permissions and notifications are copied for every copy and for every cross-tracker
            // move. A same-tracker move keeps its own settings.
            if (!isMove || !IdentifiableDto.equals(tracker, item.getTracker())) { // either copy or move to another tracker
                // Copy past and future attachments permissions
                copyAttachmentPermissions(user, item, targetItem, copiedAttachments, fieldMapping, targetProjectRoles);

                Collection<TrackerNotificationDto> notifications =
                        trackerDao.getItemNotificationConfig(item, null, null, false);
                if (notifications != null && notifications.size() > 0) {
                    // Check and copy notification settings
                    checkNotifications(targetItem, (isMove ? null : item), notifications, resolver);
                }
            }
        }
        if (changedBranchItemTopLevelCopy) {
            // The source item is reloaded from the entity cache and cloned, so the update below
            // goes out with the stored state plus the new branch references, and the caller's item
            // object is left unchanged.
            TrackerItemDto sourceBranchItemToUpdateReference = EntityCache.getInstance().getTrackerItem(item.getId()).clone();

            TrackerItemReferenceWrapperDto originalRef = new TrackerItemReferenceWrapperDto(targetItem);
            originalRef.getReferenceDataDto().setRevision(targetItem.getVersion());


            // The source now points back to the copy that was just created. Its revision is taken
            // from the saved copy, so it reflects the version assigned by create.
            sourceBranchItemToUpdateReference.setBranchOriginalItem(originalRef); // point to the first instance created

            if (!targetItem.isBranchItem()) {
                sourceBranchItemToUpdateReference.setBranchMasterItem(
                        new TrackerItemReferenceWrapperDto(targetItem));
            }
            trackerItemDao.update(sourceBranchItemToUpdateReference);

            final List<TrackerItemHistoryEntryDto>  changes = new ArrayList<TrackerItemHistoryEntryDto>(2);
            changes.add(new TrackerItemHistoryEntryDto(sourceBranchItemToUpdateReference, sourceBranchItemToUpdateReference.getVersion(),
                    new TrackerLayoutLabelDto(34),
                    null, TrackerItemPropertyComparator.toString(null, sourceBranchItemToUpdateReference.getBranchOriginalItem())));
            if (!targetItem.isBranchItem()) {
                changes.add(new TrackerItemHistoryEntryDto(sourceBranchItemToUpdateReference, sourceBranchItemToUpdateReference.getVersion(),
                        new TrackerLayoutLabelDto(35),
                        null, TrackerItemPropertyComparator.toString(null, sourceBranchItemToUpdateReference.getBranchMasterItem())));
            }
            trackerItemHistoryDao.create(changes);
        }

        return targetItem;
    }

    private void setCopyDefaultStatus(TrackerItemDto item, TrackerItemFieldHandler resolver, TrackerDto tracker, HttpServletRequest request, UserDto user) {

        // The status is cleared first, so it stays null if there is neither a default value nor an
        // initial transition.
        item.setStatus(null);

        BasicLayoutDto layout = resolver.getBasicLayout(tracker.getId());

        // The default value of field 7 in the target tracker's layout takes precedence. The
        // workflow is consulted only when no default is set.
        NamedDto defaultStatus = (NamedDto) resolver.getDefaultValue(layout.getField(TrackerLayoutLabelDto.STATUS_LABEL_ID));
        if (defaultStatus == null) {
            if (tracker.isUsingWorkflow()) {
                List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);

                if (initialTransitions.size() > 0) {
                    // The first transition available to this user from the empty status decides
                    // the new status.
                    item.setStatus(initialTransitions.get(0).getToStatus());
                }
            }
        } else {
            item.setStatus(defaultStatus);
        }
        
    }

    public void checkTableReferencesAfterCopyItem(UserDto user, TrackerItemFieldHandler resolver,
            TrackerItemDto targetItem) {
        TrackerLayoutDto targetLayout = resolver.getBasicLayout(targetItem.getTracker().getId());

        if (targetLayout.getFields() != null && targetLayout.getFields().size() > 0) {
            EntityResolver entityResolver = EntityResolver.getInstance();
            for (TrackerLayoutLabelDto field : targetLayout.getFields()) {
                if (field != null && field.isTable()) {
                    List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                    if (columns != null && columns.size() > 0) {
                        for (TrackerLayoutLabelDto column : columns) {
                            if (TrackerItemFieldHandler.fieldIsReference(column)
                                    && !TrackerItemFieldHandler.isMemberField(column)) {
                                // A reference table column yields one encoded string per row;
                                // rowIndex counts those rows from 0 to address the cell.
                                List<String> columnValues = (List<String>) column.getValue(targetItem);
                                if (columnValues != null && columnValues.size() > 0) {
                                    int rowIndex = 0;
                                    for (String columnValue : columnValues) {
                                        List<TrackerItemReferenceWrapperDto> refValues = new ArrayList<TrackerItemReferenceWrapperDto>();
                                        List<ReferenceDto<?>> decodedReferences = TrackerItemFieldHandler
                                                .decodeFieldReferences(column.getId(), columnValue);

                                        boolean notTrackerItem = false;

                                        if (decodedReferences != null) {
                                            for (ReferenceDto<?> decodedReference : decodedReferences) {
                                                // Only association version references are rebuilt as
                                                // tracker item wrappers, keeping the referenced
                                                // item's revision.
                                                if (decodedReference instanceof AssociationVersionReferenceDto) {
                                                    AssociationVersionReferenceDto assocRef = (AssociationVersionReferenceDto) decodedReference;

                                                    VersionReferenceDto ver = new VersionReferenceDto(
                                                            assocRef.getTypeId(), assocRef.getId(),
                                                            assocRef.getItemVersion());
                                                    entityResolver.resolve(user, ver);
                                                    TrackerItemDto origItem = (TrackerItemDto) ver.getDto();
                                                    TrackerItemReferenceWrapperDto wrapperDto = new TrackerItemReferenceWrapperDto(
                                                            origItem);
                                                    wrapperDto.getReferenceDataDto()
                                                            .setRevision(assocRef.getItemVersion());
                                                    refValues.add(wrapperDto);
                                                } else {
                                                    notTrackerItem = true;
                                                }
                                            }
                                        }
                                        // The reference cell is always set, even to an empty list,
                                        // so stale references from the copy are replaced.
                                        targetItem.setTableReferenceCell(column.getTableIndex(), rowIndex,
                                                column.getTableColumnIndex(), refValues);
                                        // A row holding any reference that is not an association
                                        // keeps its raw encoded value as the plain table cell.
                                        if (notTrackerItem) {
                                            targetItem.setTableCell(column.getTableIndex(), rowIndex,
                                                    column.getTableColumnIndex(), columnValue);
                                        }
                                        rowIndex++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculate the target-value for the "source-field"/"source-value".
     *
     * @param sourceField   the source field
     * @param sourceValue   the source value
     * @param targetItem    the target item
     * @param targetField   the target field
     * @param resolver      the tracker item resolver to resolve field references
     * @param checkMemberFields     whether to check references to fields, roles and members
     * @return a converted tracker field value
     */
    @SuppressWarnings("unchecked")
    protected Object convertFieldValue(TrackerLayoutLabelDto sourceField, Object sourceValue, TrackerItemDto targetItem,
            TrackerLayoutLabelDto targetField, TrackerItemFieldHandler resolver, boolean checkMemberFields,
            Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, boolean onlyWithItemAccess) {

        Object targetValue = sourceValue;
        // Table fields themselves are never converted here; their values are handled per column,
        // and a null source value is passed through unchanged.
        if (sourceField != null && !sourceField.isTable() && sourceValue != null && targetField != null
                && !targetField.isTable()) {
            FilterPredicate<?> targetPredicate = null;

            // resolve targetPredicate from the reference filters of the target field
            Integer referenceType = targetField.getReferenceType();
            if (referenceType != null) {
                FilterHandler<? extends NamedDto> handler = entityReferenceManager.getFilterHandler(referenceType);
                targetPredicate = handler != null ? handler.getPredicate(targetField.getReferenceFilters()) : null;
            }

            // A table column holds one value per row; each row value is decoded if it is still
            // encoded text and then checked against the target field, so the row order and count
            // are kept.
            if (sourceField.isTableColumn() && (sourceValue instanceof Collection)) {
                Collection<?> values = (Collection<?>) sourceValue;
                // An empty column collection is returned as it is, not as a new empty list.
                if (values.size() > 0) {
                    List<Object> targetValues = new ArrayList<Object>(values.size());
                    for (Object value : values) {
                        if (value instanceof String) {
                            //-- if the "value" is a String, it should be converted and resolved/reassigned
                            value = resolver.decodeFieldValue(sourceField, (String) value);
                        }
                        targetValues.add(resolver.checkItemFieldValue(targetItem, targetField, targetPredicate, value,
                                checkMemberFields, projRoleMembers, onlyWithItemAccess));
                    }
                    targetValue = targetValues;
                }
            } else {
                targetValue = resolver.checkItemFieldValue(targetItem, targetField, targetPredicate, sourceValue,
                        checkMemberFields, projRoleMembers, onlyWithItemAccess);
            }
        }
        // the associations must be create new version on copy
        if (targetValue != null && sourceField != null && sourceField.getId() != null && targetField != null) {
            if (targetValue instanceof Collection) {
                Collection targetValueCollection = (Collection) targetValue;
                Collection newTarget = new ArrayList();
                for (Object currentValue : targetValueCollection) {
                    if (currentValue instanceof TrackerItemReferenceWrapperDto) {
                        TrackerItemReferenceWrapperDto newAssocRef = new TrackerItemReferenceWrapperDto(
                                (TrackerItemReferenceWrapperDto) currentValue);
                        // The reference data and the association artifact are copied as well;
                        // clearing ids on the shallow copy alone would also clear them on the
                        // source item's objects.
                        newAssocRef.setReferenceDataDto(
                                new TrackerItemReferenceDataDto(newAssocRef.getReferenceDataDto()));
                        newAssocRef.getReferenceDataDto().setAssociactionArtifact(
                                new ArtifactDto(newAssocRef.getReferenceDataDto().getAssociationArtifact()));
                        newAssocRef.getReferenceDataDto().setAssocId(null);
                        newAssocRef.getReferenceDataDto().getAssociationArtifact().setId(null);
                        newTarget.add(newAssocRef);
                    } else {
                        newTarget.add(currentValue);
                    }
                }
                targetValue = newTarget;
            } else if (targetValue instanceof TrackerItemReferenceWrapperDto) {
                TrackerItemReferenceWrapperDto newAssocRef = new TrackerItemReferenceWrapperDto(
                        (TrackerItemReferenceWrapperDto) targetValue);
                newAssocRef.setReferenceDataDto(new TrackerItemReferenceDataDto(newAssocRef.getReferenceDataDto()));
                newAssocRef.getReferenceDataDto().setAssociactionArtifact(
                        new ArtifactDto(newAssocRef.getReferenceDataDto().getAssociationArtifact()));
                newAssocRef.getReferenceDataDto().setAssocId(null);
                newAssocRef.getReferenceDataDto().getAssociationArtifact().setId(null);
                targetValue = newAssocRef;
            }
        }
        return targetValue;
    }

    /**
     * Copy the value of sourceField to targetField.
     *
     * @param user
     *            the current user
     * @param sourceItem
     *            the source tracker item
     * @param sourceLayout
     *            the layout of the source tracker item
     * @param sourceField
     *            the field to copy the value from
     * @param targetItem
     *            the target tracker item
     * @param targetLayout
     *            the layout of the target tracker item
     * @param targetField
     *            the field to copy the value to
     * @param resolver
     *            the tracker item resolver to resolve field references
     * @param projRoleMembers members projectId -> roleId -> referenceDto
     * @param changes list where the changes should be noted
     */
    public void copyFieldValue(UserDto user, TrackerItemDto sourceItem, TrackerLayoutDto sourceLayout,
            TrackerLayoutLabelDto sourceField, TrackerItemDto targetItem, TrackerLayoutDto targetLayout,
            TrackerLayoutLabelDto targetField, TrackerItemFieldHandler resolver, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers,
            List<TrackerItemHistoryEntryDto> changes) {
        if (sourceField != null && !sourceField.isTable() && targetField != null && !targetField.isTable()) {
            Object sourceValue = resolver.getItemFieldValue(user, sourceItem, sourceLayout, sourceField);
            if (log.isDebugEnabled()) {
                log.debug("Copying <" + sourceValue + "> from field <" + sourceField + "> to field <" + targetField
                        + ">");
            }
            try {
                // Member and access checks are both on, so values the target item may not hold are
                // dropped or replaced by checkItemFieldValue.
                Object targetValue = convertFieldValue(sourceField, sourceValue, targetItem, targetField, resolver, true, projRoleMembers, true);
                // store targetValue
                resolver.setItemFieldValue(user, targetItem, targetLayout, targetField, targetValue);
                // Reference properties are set after storing, from the value read back from the
                // item, so they apply to what was actually stored.
                setDefaultTrackerFieldReferenceProperties(user, targetItem, targetField, targetLayout, resolver);
                if (changes != null && TrackerItemPropertyComparator.doCompare(targetField)) {
                    // Reference comparison is a quick exit only for unchanged identity; real
                    // differences are decided by the case-sensitive comparison below.
                    if (targetValue != sourceValue) {
                        // there is a difference, record it
                        if (targetField.isTableColumn() && (targetValue instanceof List)
                                && (sourceValue instanceof List)) {
                            // but in case of table it meant record all different cells
                            List<?> sourceValues = (List<?>) sourceValue;
                            List<?> targetValues = (List<?>) targetValue;

                            // Comparing over the longer list treats missing cells as null, so rows
                            // added or removed by the copy are also recorded.
                            int listLength = Math.max(sourceValues.size(), targetValues.size());

                            if (listLength > 0) {
                                Object sourceCell;
                                Object targetCell;

                                int tblIdx = targetField.getTableIndex();
                                int colIdx = targetField.getTableColumnIndex();
                                for (int i = 0; i < listLength; ++i) {
                                    sourceCell = (i < sourceValues.size()) ? sourceValues.get(i) : null;
                                    targetCell = (i < targetValues.size()) ? targetValues.get(i) : null;

                                    if (DtoComparator.CaseSensitive.compare(targetCell, sourceCell, true) != 0) {
                                        TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto(
                                                TrackerLayoutLabelDto.getTableCellId(tblIdx, i, colIdx));
                                        cell.setTitle(targetField.getLabel());
                                        cell.setOffset(i + 1);

                                        changes.add(new TrackerItemHistoryEntryDto(targetItem, targetItem.getVersion(),
                                                new LinkedLayoutLabelDto(cell, targetField),
                                                StringUtils.trimToNull(
                                                        TrackerItemPropertyComparator.toString(sourceField, sourceCell)),
                                                StringUtils.trimToNull(TrackerItemPropertyComparator
                                                        .toString(targetField, targetCell))));
                                    }
                                }
                            }
                        } else if (DtoComparator.CaseSensitive.compare(targetValue, sourceValue, true) != 0) {
                            changes.add(new TrackerItemHistoryEntryDto(targetItem, targetItem.getVersion(), targetField,
                                    StringUtils.trimToNull(TrackerItemPropertyComparator.toString(sourceField, sourceValue)),
                                    StringUtils.trimToNull(TrackerItemPropertyComparator.toString(targetField, targetValue))));
                        }
                    }
                }
            } catch (Throwable ex) {
                log.warn("Copying <" + sourceValue + "> from field <" + sourceField + "> to field <" + targetField
                        + "> failed", ex);
            }
        }
    }

    /**
     * setup default properties for {@link TrackerItemReferenceWrapperDto} by the tracker field
     */
    private void setDefaultTrackerFieldReferenceProperties(UserDto user, TrackerItemDto targetItem,
            TrackerLayoutLabelDto targetField, TrackerLayoutDto targetLayout, TrackerItemFieldHandler resolver) {

        // The value is read back from the target item, not taken from the converted value, so this
        // reflects whatever setItemFieldValue stored.
        Object sourceValue = resolver.getItemFieldValue(user, targetItem, targetLayout, targetField);
        if (sourceValue == null) {
            return;
        }

        List<TrackerItemReferenceWrapperDto> references = new ArrayList<>();

        if (sourceValue instanceof TrackerItemReferenceWrapperDto) {
            references.add((TrackerItemReferenceWrapperDto) sourceValue);
        } else if (sourceValue instanceof Collection) {
            Collection<Object> possibleReferences = (Collection<Object>) sourceValue;
            for (Object possibleReference : possibleReferences) {
                if (possibleReference instanceof TrackerItemReferenceWrapperDto) {
                    references.add((TrackerItemReferenceWrapperDto) possibleReference);
                }
            }
        }

        if (!references.isEmpty()) {
            for (TrackerItemReferenceWrapperDto reference : references) {
                reference.setupAsFieldMandates(targetField);
            }
        }
    }

    private void checkNotifications(TrackerItemDto targetItem, TrackerItemDto sourceItem,
            Collection<TrackerNotificationDto> notifications, TrackerItemFieldHandler resolver) {
        boolean ownerSubscribed = false;
        for (Iterator<TrackerNotificationDto> it = notifications.iterator(); it.hasNext();) {
            TrackerNotificationDto notif = it.next();
            notif.setTrackerItem(targetItem);
            if (notif.getUser() != null) {
                // A subscription of the source item's submitter is moved to the target item's
                // submitter.
                if (sourceItem != null && IdentifiableDto.equals(sourceItem.getSubmitter(), notif.getUser())) {
                    notif.setUser(targetItem.getSubmitter());
                    ownerSubscribed = true;
                } else if (!resolver.checkUserItemPermission(notif.getUser(), targetItem,
                        TrackerPermission.issue_view_not_own, TrackerPermission.issue_view)) {
                    // user don't have permission to subscribe
                    it.remove();
                }
            }
        }
        // When copying, the target submitter is always subscribed; a new list is made so the
        // caller's collection is not extended.
        if (sourceItem != null && !ownerSubscribed) {
            // the target item is copied so the owner of it should be notified always
            TrackerNotificationDto notification = new TrackerNotificationDto();
            notification.setTrackerItem(targetItem);
            notification.setUser(targetItem.getSubmitter());
            notification.setNotified(Boolean.TRUE);

            List<TrackerNotificationDto> extended = new ArrayList<>(notifications);
            extended.add(notification);
            notifications = extended;
        }
        // This replaces the target item's notification settings with the checked list.
        trackerDao.setItemNotificationConfig(targetItem, null, notifications);
    }

    /**
     * Safely copy the attached artifacts of the specified tracker-item.
     *
     * @param item                  a tracker-item with attachments
     * @param returnCopiedAttachments if specified, key = original attachment, value = the copy
     * @return  map with copied attachment ids, key = original attachment id, value = copy
     */
    private Map<Integer, ArtifactDto> copyAttachments(TrackerItemDto item,
            Map<ArtifactDto, ArtifactDto> returnCopiedAttachments,
            Predicate<Pair<TrackerItemDto, ArtifactDto>> copyAttachmentsPredicate) {
        // With no attachments the result is an immutable empty map and the item's attachments are
        // left unchanged.
        Map<Integer, ArtifactDto> oldIdToCopy = Collections.emptyMap();
        List<? extends ArtifactDto> attachments = item.getAttachments();
        if (!CollectionUtils.isEmpty(attachments)) {
            if (copyAttachmentsPredicate != null) {
                // The filtered list is a copy, so removing rejected attachments never changes the
                // item's own attachment list.
                attachments = new ArrayList<>(attachments);
                for (Iterator<? extends ArtifactDto> it = attachments.iterator(); it.hasNext();) {
                    ArtifactDto art = it.next();
                    boolean copy = copyAttachmentsPredicate.apply(Pair.of(item, art));
                    if (!copy) {
                        it.remove();
                    }
                }
            }
            Set<Integer> attachmentIds = PersistenceUtils.grabIdSet(attachments);
            List<ArtifactDto> copiedAttachments = new ArrayList<>(attachments.size());

            oldIdToCopy = new HashMap<>(attachments.size());

            // Sorting by id into a LinkedList copy leaves the caller's list untouched and makes
            // removal cheap; if ids grow with creation time, parents come first and most children
            // copy in the first pass.
            attachments = new LinkedList<>(attachments);
            Collections.sort(attachments, new IdentifiableDto.IdComparator());

            // Attachments are copied in passes because a child can only be copied once its
            // parent's copy exists; each pass removes every entry it handled and keeps the
            // children whose parent is still pending, so a parent and child listed in either order
            // both finish within two passes.
            do {
                for (Iterator<? extends ArtifactDto> it = attachments.iterator(); it.hasNext();) {
                    ArtifactDto attachment = it.next();
                    // Skip "dummy" attachments
                    if (attachment != null && attachment.getId() != null) {
                        ArtifactDto copy = attachment;
                        if (attachment.isA(15)) {
                            ArtifactDto parent = null;
                            // A parent outside this item's attachments gives a null parent on the
                            // copy; only parents inside attachmentIds make the child wait.
                            if (attachment.getParent() != null && attachment.getParent().getId() != null
                                    && attachmentIds.contains(attachment.getParent().getId())) {
                                // keep it for a later pass until its parent has been copied
                                parent = oldIdToCopy.get(attachment.getParent().getId());
                                if (parent == null) {
                                    // The continue skips the it.remove() below, so this attachment
                                    // stays in the list for the next pass and is retried once its
                                    // parent has a copy in oldIdToCopy.
                                    continue;
                                }
                            }

                            copy = attachment.clone();
                            copy.setId(null);
                            copy.setLastModifiedAt(null);
                            copy.setLastModifiedBy(null);
                            copy.setComment(null);
                            copy.setParent(parent);
                            copy.setProject(item.getProject());

                            artifactDao.copy(VersionReferenceDto.of(attachment), copy, false);

                            if (returnCopiedAttachments != null) {
                                returnCopiedAttachments.put(attachment, copy);
                            }
                        }

                        // Attachments that are not isA(15) are not cloned; the same instance goes
                        // into the new list and the map.
                        copiedAttachments.add(copy);
                        oldIdToCopy.put(attachment.getId(), copy);
                    }
                    // Dummy entries with a null id are dropped here without being copied, so they
                    // never reach the result list.
                    it.remove();
                }
            } while (attachments.size() > 0);

            item.setAttachments(copiedAttachments);
        }
        return oldIdToCopy;
    }

    /**
     * Copy attachment permission entries from copied attachments.
     *
     * @param item
     *            the tracker item where attachments come from
     * @param copy
     *            the copy of the item
     * @param copiedAttachments
     *            a map with copied tracker-item attachments
     * @param fieldMapping
     *            a map of field mappings
     * @param targetProjectRoles
     *            the possible roles of the target project
     */
    private void copyAttachmentPermissions(UserDto user, TrackerItemDto item, TrackerItemDto copy,
            Map<Integer, ? extends ArtifactDto> copiedAttachments,
            Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, List<RoleDto> targetProjectRoles) {
        // With no copied attachments nothing is written at all.
        if (copiedAttachments != null && copiedAttachments.size() > 0) {
            Map<Integer, Map<Integer, List<AccessPermissionDto>>> migratedPerms = new HashMap<>(
                    copiedAttachments.size());

            AclCache acl = EntityCache.getInstance(user).getAclCache();

            // prefetch
            acl.getObjectAccessPermissions(copiedAttachments.keySet());

            Set<Integer> roleIds = PersistenceUtils.grabRoleIds(targetProjectRoles);

            for (Map.Entry<Integer, ? extends ArtifactDto> attachment : copiedAttachments.entrySet()) {
                List<AccessPermissionDto> permissions = acl.getObjectAccessPermissions(attachment.getKey(),
                        item.getId());
                if (permissions != null && permissions.size() > 0) {
                    List<AccessPermissionDto> migrated = new ArrayList<>(permissions.size());
                    for (AccessPermissionDto permission : permissions) {
                        // check and exclude missing role if any
                        if (permission.getRoleId() != null) {
                            if (roleIds.contains(permission.getRoleId())) {
                                migrated.add(permission);
                            }
                        } else if (permission.getFieldId() != null) {
                            // Fields that need no mapping keep the original permission object as
                            // it is.
                            if (TrackerLayoutLabelDto.notMapableFields.contains(permission.getFieldId())) {
                                // no mapping needed, reuse the permission
                                migrated.add(permission);
                                continue;
                            }

                            // Field permissions are moved to the mapped target field; a field with
                            // no mapping loses its permission.
                            TrackerLayoutLabelDto targetField = fieldMapping
                                    .get(new TrackerLayoutLabelDto(permission.getFieldId().intValue()));
                            if (targetField != null) {
                                migrated.add(new AccessPermissionDto(null, targetField.getId(), permission.getAccess()));
                            }
                        }
                    }
                    // Permissions are keyed by the copied attachment id and the copy item id,
                    // replacing the original attachment and item ids.
                    migratedPerms.put(attachment.getValue().getId(),
                            Collections.<Integer, List<AccessPermissionDto>>singletonMap(copy.getId(), migrated));
                }
            }
            artifactDao.setAccessPermissions(migratedPerms);
        }
    }

    /**
     * Checks if the specified field is a sensitive field and its content should
     * not be stored in the database.
     *
     * @param field the field to check
     *
     * @return {@code true} if this {@code field} contains sensitive data
     *         and should not be stored, {@code false} otherwise
     *
     * @see #clearSensitiveTransientFields(HttpServletRequest, Collection, TrackerItemDto)
     */
    public static boolean isSensitiveTransientField(TrackerLayoutLabelDto field) {
        // Only user-defined text fields named password or signature, in any letter case, count as
        // sensitive.
        return field != null
                && field.isUserDefined() && field.isTextField()
                && (StringUtils.equalsIgnoreCase(field.getName(), "password")
                        || StringUtils.equalsIgnoreCase(field.getName(), "signature"));
    }

    /**
     * Checks if the specified {@code value} of a sensitive field is "allowed"
     * and can be stored in the database.
     *
     * @param locale the request's locale
     * @param value the value to check
     *
     * @return {@code true} if the {@code value} is allowed to be stored
     *
     * @see #clearSensitiveTransientFields(HttpServletRequest, Collection, TrackerItemDto)
     */
    public boolean isAllowedSensitiveValue(Locale locale, String value) {
        // A null value is allowed; the other allowed values are localized labels, so the check
        // depends on the request locale.
        return value == null
                || StringUtils.equalsIgnoreCase(value, getText(locale, "button.ok", "OK"))
                || StringUtils.equalsIgnoreCase(value, getText(locale, "tracker.choice.Unverified.label", "Unverified"))
                || StringUtils.equalsIgnoreCase(value, getText(locale, "tracker.choice.Verified.label", "Verified"))
                || StringUtils.equalsIgnoreCase(value, getText(locale, "tracker.choice.Passed.label", "Passed"))
                || StringUtils.equalsIgnoreCase(value, getText(locale, "tracker.choice.Failed.label", "Failed"));
    }

    /**
     * Checks if the value the specified field is a sensitive field and its
     * content should not be stored in the database.
     *
     * @param locale the request's locale
     * @param field the field to check
     * @param value the current field value to be set
     *
     * @return {@code true} if this {@code field} contains sensitive data and
     *         {@code value} should not be stored, {@code false} otherwise
     *
     * @see #clearSensitiveTransientFields(HttpServletRequest, Collection, TrackerItemDto)
     */
    public boolean isSensitiveTransientFieldValue(Locale locale,
            TrackerLayoutLabelDto field, String value) {
        return isSensitiveTransientField(field) && value != null
                && !isAllowedSensitiveValue(locale, value);
    }

    /**
     * Checks if the value the specified field is a sensitive field and its
     * content should not be stored in the database.
     *
     * @param locale the request's locale
     * @param field the field to check
     * @param item the item to check
     *
     * @return {@code true} if this {@code field} contains sensitive data and
     *         cannot be stored in the {@code item}, {@code false} otherwise
     *
     * @see #clearSensitiveTransientFields(HttpServletRequest, Collection, TrackerItemDto)
     */
    public boolean isSensitiveTransientFieldValue(Locale locale,
            TrackerItemDto item, TrackerLayoutLabelDto field) {
        // Unlike the overload taking a value, a null field value here counts as allowed through
        // isAllowedSensitiveValue.
        return isSensitiveTransientField(field)
                && !isAllowedSensitiveValue(locale, (String) field.getValue(item));
    }

    /**
     * Clear sensitive/transient data. Some data is sensitive by design and should not
     * be stored (or only encrypted) in the database or we can use them temporarily
     * and remove them explicitly.
     *
     * @param request the request with all the request parameters
     * @param fields the list of {@link TrackerLayoutLabelDto} that contains
     *        the sensitive/transient field definitions
     * @param item the item which may contain sensitive data which should be removed
     */
    public void clearSensitiveTransientFields(
            HttpServletRequest request, Collection<TrackerLayoutLabelDto> fields,
            TrackerItemDto item) {

        if (item == null || fields == null || fields.size() <= 0) {
            return; // nothing to process
        }

        // Without a request, labels are compared in the US locale.
        Locale locale = request != null ? request.getLocale() : Locale.US;
        for (TrackerLayoutLabelDto field : fields) {
            if (isSensitiveTransientFieldValue(locale, item, field)) {
                try {
                    // A required sensitive field is reset to the localized Unverified label so it
                    // stays filled; an optional one is set to null.
                    field.setValue(item, Boolean.TRUE.equals(field.getRequired()) ? getText(locale,
                            "tracker.choice.Unverified.label", "Unverified") : null);
                } catch (Throwable ex) {
                    log.warn("Could not clear sensitive/transient field " + field + " of " + item, ex);
                }
            }
        }
    }

    /**
     * Gets the tracker items of the specified release as a list.
     *
     * @param user the current User.
     * @param releaseId the release id
     * @param includeChildReleases if {@code true} to include sub releases of the release
     * @return the list of TrackerItemDto for the given release.
     */
    public List<TrackerItemDto> findTrackerItemsByRelease(UserDto user, Integer releaseId, boolean includeChildReleases) {
        // Default: no excluded types and all columns.
        return findTrackerItemsByRelease(user, releaseId, includeChildReleases, null, true);
    }

    /**
     * Gets the tracker items of the specified release as a list.
     *
     * @param user
     *            the current User.
     *
     * @param releaseId
     *            the release id
     *
     * @param includeChildReleases
     *            if {@code true} to include sub releases of the release
     *
     * @param excludedTypes
     *            list of trackerTypeDtos that should be excluded
     *
     * @return the list of TrackerItemDto for the given release.
     */
    public List<TrackerItemDto> findTrackerItemsByRelease(UserDto user, Integer releaseId, boolean includeChildReleases,
            List<TrackerTypeDto> excludedTypes, boolean allColumn) {
        return findTrackerItemsByRelease(user, releaseId, includeChildReleases, excludedTypes, allColumn, true);
    }

    /**
     * Return TrackerItems connected to Release - excluded child types for example Milestones, Build, etc.
     *
     * @param releaseId        - the parent
     * @param includeChildReleases - if <code>true</code>, it returns all descended Releases, otherwise only the given Release
     * @param excludedTypes    - the types to exclude
     * @return the TrackerItems in the Release (and it's descendants)
     */
    public List<TrackerItemDto> findTrackerItemsByRelease(
            UserDto user,
            Integer releaseId,
            boolean includeChildReleases,
            List<TrackerTypeDto> excludedTypes,
            boolean allColumn,
            boolean fetch) {
        Collection<TrackerTypeDto> types = null;
        if (excludedTypes != null) {
            // Starts from every known type and removes the excluded ones. Null excludedTypes
            // leaves types null, which is passed on unchanged rather than as an empty set, so an
            // empty excludedTypes list means all of TrackerTypeDto.TYPES.
            types = new HashSet<>(TrackerTypeDto.TYPES);
            types.removeAll(excludedTypes);
        }

        return findTrackerItemsByReleaseAndType(user, releaseId, types, includeChildReleases, allColumn, fetch);
    }

    /**
     * Return TrackerItems connected to Release - included types for example Milestones, Build, etc.
     *
     * @param user the logged in user
     * @param releaseId        - the parent
     * @param types            - the types include in result
     * @param includeChildReleases - if <code>true</code>, it returns all descended Releases, otherwise only the given Release
     * @return the TrackerItems in the Release (and it's descendants)
     */
    public List<TrackerItemDto> findTrackerItemsByReleaseAndType(
            UserDto user, Integer releaseId, Collection<TrackerTypeDto> types, boolean includeChildReleases, boolean allColumn, boolean fetch) {
        List<Integer> releaseIdList = new ArrayList<>();
        if (includeChildReleases) {

            // collectReleaseIds adds the given release itself first, so the result always contains
            // releaseId, followed by all of its descendants.
            releaseIdList = collectReleaseIds(user, releaseId, releaseIdList);
        } else {
            releaseIdList.add(releaseId);
        }

        return findTrackerItemsByReleaseAndType(user, releaseIdList, types, allColumn, fetch);
    }

    /**
     * Depth-first walk that appends releaseId and then every descendant id to releaseIdList, which
     * is also returned. The list passed in is mutated. A missing id makes findById return nothing
     * usable, and the getChildren call then fails. Nothing guards against cycles in the children
     * graph.
     */
    public List<Integer> collectReleaseIds(
            UserDto user, Integer releaseId, List<Integer> releaseIdList) {

        releaseIdList.add(releaseId);

        TrackerItemDto release = trackerItemDao.findById(releaseId);
        List<TrackerItemDto> children = release.getChildren();
        if (children != null) {
            for (TrackerItemDto child : children) {
                collectReleaseIds(user, child.getId(), releaseIdList);
            }
        }

        return releaseIdList;
    }

    /**
     * Same walk as collectReleaseIds, but over already loaded DTOs and their children, with no DAO
     * lookups.
     */
    public List<TrackerItemDto> collectReleases(
            UserDto user, TrackerItemDto release, List<TrackerItemDto> releaseList) {

        releaseList.add(release);

        List<TrackerItemDto> children = release.getChildren();

        if (children != null) {
            for (TrackerItemDto child : children) {
                collectReleases(user, child, releaseList);
            }
        }

        return releaseList;
    }

    public List<TrackerItemDto> findTrackerItemsByReleaseAndType(UserDto user,
            List<Integer> releaseIdList, TrackerTypeDto type) {
        // A null type means no type filter at all, not an empty one.
        return findTrackerItemsByReleaseAndType(user, releaseIdList, type != null ? Collections.singletonList(type) : null, true);
    }

    public List<TrackerItemDto> findTrackerItemsByReleaseAndType(UserDto user,
            List<Integer> releaseIdList, Collection<TrackerTypeDto> types, boolean allColumn) {
        return findTrackerItemsByReleaseAndType(user, releaseIdList, types, allColumn, true);
    }

    /**
     * allColumn picks between the two getReferringIssues overloads. The results from each
     * referring field are flattened into a single list, so an item reached through more than one
     * entry can show up more than once.
     */
    public List<TrackerItemDto> findTrackerItemsByReleaseAndType(UserDto user,
            List<Integer> releaseIdList, Collection<TrackerTypeDto> types, boolean allColumn, boolean fetch) {
        Map<Integer, List<TrackerItemDto>> resultMap;
        if (!allColumn) {
            resultMap = trackerItemDao.getReferringIssues(user, releaseIdList, null,
                    Collections.singletonMap(TrackerItemFieldHandler.VERSION_LABEL_ID, (List) null),
                    types, null, null, 0, allColumn, fetch);
        } else {
            resultMap = trackerItemDao
                    .getReferringIssues(user, releaseIdList, Collections.singletonMap(
                            TrackerItemFieldHandler.VERSION_LABEL_ID, (List) null), types, null, null,
                            0);
        }

        List<TrackerItemDto> result = new ArrayList<>();
        for (List<TrackerItemDto> issueList : resultMap.values()) {
            result.addAll(issueList);
        }

        // The result is sorted only when fetch is true. Otherwise it keeps the DAO map's iteration
        // order.
        if (fetch) {
            Collections.sort(result, new MultiTrackerItemDtoComparator(1));
        }
        return result;
    }

    /**
     * Collects the date anchors of all escalation rule steps related to a TrackerItem, prior to calculating the scheduled/due date.
     * The returned collection is a {@link Map} keyed by {@link com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto.Anchor} elements.
     * The values are maps of field ids to {@link Date} values related to the specified tracker item. If the update switch is <b>TRUE</b>, the
     * last modification and last escalation dates are also read from the history and escalation records.
     *
     * @param item       a TrackerItem
     * @param rules      the list of rules triggered by the TrackerItem
     * @param update     a <b>boolean</b> switch, if <b>TRUE</b> then fill in the last modification and last escalation dates
     * @return a Collection of all anchors related to the TrackerItem
     */
    public Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> getAnchors(
            TrackerItemDto item, TrackerLayoutDto layout, Collection<List<TrackerItemEscalationRuleDto>> rules, boolean update) {
        Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> result = new HashMap<>(4);
        if (item != null && rules != null && rules.size() > 0) {
            for (List<TrackerItemEscalationRuleDto> steps: rules) { // for each rule
                if (steps != null) {
                    for (TrackerItemEscalationRuleDto step: steps) { // for each step
                        if (step != null) {
                            // A step without an anchor is treated as AFTER, both for grouping here
                            // and for the lookup below.
                            TrackerItemEscalationRuleDto.Anchor anchor = (step.getAnchor() != null ? step.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER);
                            Map<Integer, Date> fieldValues = result.get(anchor);
                            if (fieldValues == null) {
                                // A TreeMap keeps field ids sorted, so LAST_ESCALATION_DATE_ID
                                // (-1) comes before any real field id.
                                result.put(anchor, fieldValues = new TreeMap<Integer, Date>());
                            }

                            // The last escalation date does not depend on a field, so it is kept
                            // under the pseudo field id LAST_ESCALATION_DATE_ID with a null value
                            // until the update pass fills it in.
                            if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(anchor)) {
                                fieldValues.put(LAST_ESCALATION_DATE_ID, null);
                            } else if (step.getFieldId() != null) { // try to get the anchor value
                                if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION.equals(anchor)) {
                                    // The submitted date is only a placeholder here. With update
                                    // true it is overwritten by the last modification dates read
                                    // from history, but only for fields that history returns.
                                    fieldValues.put(step.getFieldId(), item.getSubmittedAt());
                                } else if (!fieldValues.containsKey(step.getFieldId())) { // skip if we have this anchor already
                                    // The basic layout is loaded at most once per call and then
                                    // reused for all later steps, because the parameter variable
                                    // itself is reassigned.
                                    if (layout == null && item.getTracker() != null) {
                                        layout = trackerManager.getBasicLayout(item.getTracker().getId());
                                    }

                                    fieldValues.put(step.getFieldId(), getAnchor(item, layout, step));
                                }
                            }
                        }
                    }
                }
            }

            // History and escalation lookups run once per anchor group after all steps are
            // collected, rather than once per step.
            if (update) {
                Map<Integer, Date> fieldValues = result.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION);
                if (fieldValues != null && fieldValues.size() > 0) {
                    // retrieve only the field values, that we need
                    fieldValues.putAll(trackerItemHistoryDao.findLastFieldModification(item.getId(), fieldValues.keySet()));
                }

                if ((fieldValues = result.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION)) != null && fieldValues.size() > 0) {
                    fieldValues.put(LAST_ESCALATION_DATE_ID, trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId()));
                }
            }
        }

        return result;
    }

    /**
     * Collects and return the {@link java.util.Date} anchor related to an
     * escalation step. Or, if no anchor date can be determined, return <b>null</b>
     * value.
     *
     * @param item a TrackerItem
     * @return the anchor {@link Date} of the step, or <b>null</b>
     */
    public Date getAnchor(TrackerItemDto item, TrackerLayoutDto layout, TrackerItemEscalationRuleDto rule) {
        Date result = null;

        if (item != null && rule != null) {
            // This method handles a single step and queries the history and escalation DAOs
            // directly, unlike getAnchors, which batches those reads. Steps with a null anchor
            // fall through to the field value branch, so they behave like AFTER.
            if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) { // get the last escalation date
                result = trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId());
            } else if (rule.getFieldId() != null) { // try to get the anchor value
                if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION.equals(rule.getAnchor())) {
                    result = trackerItemHistoryDao.findLastFieldModification(item.getId(), Collections.singleton(rule.getFieldId())).get(rule.getFieldId());
                    if (result == null) {
                        // A field that has never been modified counts as modified at submission
                        // time.
                        result = item.getSubmittedAt();  // if the field was not modified, set as default the submitted date of the item
                    }
                } else {
                    if (layout == null && item.getTracker() != null) {
                        layout = trackerManager.getBasicLayout(item.getTracker().getId());
                    }

                    if (layout != null) {
                        TrackerLayoutLabelDto field = layout.getField(rule.getFieldId());
                        if (field != null) {
                            Object value = field.getValue(item);
                            // A field whose value is not a Date, or is absent from the layout,
                            // gives no anchor and returns null.
                            if (value instanceof Date) {
                                result = (Date) value;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Create a Wiki document listing the tracker items contained in it.
     * @param trackerId to create the document for.
     * @throws Exception
     */
    public void createTrackerDocument(UserDto user, Integer trackerId, ArtifactDto baseline) throws Exception {
        TrackerDto tracker = trackerManager.findById(null, trackerId);

        final boolean outline = trackerManager.hasOutline(trackerId);

        // A revision is written only when the tracker has an outline, or when a baseline with a
        // configDate is given. In the baseline-only case the revision has null content.
        if (tracker != null && (outline || (baseline != null && baseline.getDate("configDate") != null))) {
            final BinaryStreamDto content;
            Date at = null;

            //create wiki markup
            if (outline) {
                // Categories link their paragraphs as ITEM, other trackers as ISSUE. Each line has
                // the form "[<paragraph>|ISSUE:<id>]".
                final String itemType = tracker.isCategory() ? "ITEM" : "ISSUE";

                final Map<Integer, ReleaseId> paragraphs = trackerItemDao.getTrackerItemParagraphs(trackerId);

                // The initial capacity is only an estimate of about 28 characters per line. For
                // example, 10 paragraphs reserve 280 chars, and the builder grows if that is not
                // enough.
                final StringBuilder wikiBuilder = new StringBuilder( paragraphs.size() * 28 );

                for (Map.Entry<Integer, ReleaseId> paragraph : paragraphs.entrySet()) {
                    wikiBuilder
                    .append("[")
                    .append( paragraph.getValue() )
                    .append("|")
                    .append(itemType)
                    .append(":")
                    .append(paragraph.getKey())
                    .append("]\n");
                }

                final String wikiMarkup = wikiBuilder.toString();

                content = BinaryStreamDtoHelper.createFromBytes(wikiMarkup.getBytes("UTF-8"));
            } else {
                content = null;
            }

            // The tracker is cloned before lastModifiedBy, comment and configDate are changed, so
            // the instance returned by findById is not touched.
            tracker = (TrackerDto) tracker.clone();
            tracker.setLastModifiedBy(user);
            tracker.setComment(null);

            if (baseline != null) {
                tracker.setDate( "configDate", baseline.getDate("configDate") );
                // With a baseline, the revision is dated at the baseline's creation time. Without
                // one, at stays null.
                at = baseline.getCreatedAt();
            }

            artifactDao.createRevisionAt(tracker, content, at);
        }
    }

    /**
     * Create a Wiki document listing the tracker items contained in it.
     * @param trackerId to create the document for.
     * @throws Exception
     */
    public void createTrackerDocument(UserDto user, Integer trackerId) throws Exception {
        createTrackerDocument(user, trackerId, null);
    }

    /**
     * Sets the TrackerItemDao to use with this manager.
     */
    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        // The field has the implementation type, so any TrackerItemDao that is not a
        // TrackerItemDaoImpl fails here with ClassCastException.
        this.trackerItemDao = (TrackerItemDaoImpl) trackerItemDao;
    }

    /**
     * Returns the TrackerItemDao to use with this manager.
     */
    public TrackerItemDao getTrackerItemDao() {
        return trackerItemDao;
    }

    /**
     * Sets the TrackerDao to use with this manager.
     */
    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    /**
     * Returns the TrackerDao used.
     * @return the TrackerDao
     */
    public TrackerDao getTrackerDao() {
        return trackerDao;
    }

    public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
        this.trackerLayoutDao = trackerLayoutDao;
    }

    public TrackerLayoutDao getTrackerLayoutDao() {
        return trackerLayoutDao;
    }

    /**
     * @param trackerViewDao the trackerViewDao to set
     */
    public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
        this.trackerViewDao = trackerViewDao;
    }

    /**
     * @param trackerFieldDao the trackerFieldDao to set
     */
    public void setTrackerFieldDao( TrackerFieldDao trackerFieldDao ) {
        this.trackerFieldDao = trackerFieldDao;
    }

    /**
     * @param trackerViewManager the trackerViewManager to set
     */
    public void setTrackerViewManager(TrackerViewManager trackerViewManager) {
        this.trackerViewManager = trackerViewManager;
    }

    /**
     * @param trackerItemReviewDao the trackerItemReviewDao to set
     */
    public void setTrackerItemReviewDao(TrackerItemReviewDao trackerItemReviewDao) {
        this.trackerItemReviewDao = trackerItemReviewDao;
    }

    /**
     * Set the tracker item history DAO to use.
     *
     * @param trackerItemHistoryDao
     */
    public void setTrackerItemHistoryDao(TrackerItemHistoryDao trackerItemHistoryDao) {
        this.trackerItemHistoryDao = trackerItemHistoryDao;
    }

    /**
     * Return the tracker item history DAO to use.
     *
     * @return
     */
    public TrackerItemHistoryDao getTrackerItemHistoryDao() {
        return trackerItemHistoryDao;
    }

    public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
        this.trackerItemEscalationDao = trackerItemEscalationDao;
    }

    /**
     * Return the tracker item statistics DAO used.
     *
     * @return
     */
    public TrackerItemStatisticsDao getTrackerItemStatisticsDao() {
        return trackerItemStatisticsDao;
    }

    /**
     * Sets the tracker item statistics DAO to use.
     * @param trackerItemStatisticsDao the DAO to set
     */
    public void setTrackerItemStatisticsDao(TrackerItemStatisticsDao trackerItemStatisticsDao) {
        this.trackerItemStatisticsDao = trackerItemStatisticsDao;
    }

    /**
     * @param trackerItemInitializer the trackerItemInitializer to set
     */
    public void setTrackerItemInitializer(TrackerItemInitializer trackerItemInitializer) {
        this.trackerItemInitializer = trackerItemInitializer;
    }

    /**
     * @param trackerItemPropertyLabelIdTranslator the trackerItemPropertyLabelIdTranslator to set
     */
    public void setTrackerItemPropertyLabelIdTranslator(TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator) {
        this.trackerItemPropertyLabelIdTranslator = trackerItemPropertyLabelIdTranslator;
    }

    /**
     * Sets the {@link com.oblavel.codebeamer.manager.TrackerManager} to used by the
     * TrackerItemManager.
     */
    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }

    /**
     * Get the TrackerManager used by the TrackerItemManager.
     *
     * @return
     */
    public TrackerManager getTrackerManager() {
        return trackerManager;
    }

    /**
     * Injects the userManager.
     * @param userManager
     */
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    public void setArtifactDao(ArtifactDaoImpl artifactDao) {
        this.artifactDao = artifactDao;
    }

    public void setEntityReferenceDao(EntityReferenceDao entityReferenceDao) {
        this.entityReferenceDao = entityReferenceDao;
    }

    /**
     * @param entityLabelManager the entityLabelManager to set
     */
    public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }

    /**
     * @param workflowActionPluginManager the workflowActionPluginManager to set
     */
    public void setWorkflowActionPluginManager(WorkflowActionPluginManager workflowActionPluginManager) {
        this.workflowActionPluginManager = workflowActionPluginManager;
    }

    /**
     * @param entityLabelDao the entityLabelDao to set
     */
    public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
        this.entityLabelDao = entityLabelDao;
    }

    /**
     *	Sets the workflowActionDao used by the manager
     *
     * @param workflowActionDao
     */
    public void setWorkflowActionDao( WorkflowActionDao workflowActionDao ) {
        this.workflowActionDao = workflowActionDao;
    }

    /**
     *	Sets the workflowTransitionDao used by the manager
     * @param workflowTransitionDao
     */
    public void setWorkflowTransitionDao( WorkflowTransitionDao workflowTransitionDao ) {
        this.workflowTransitionDao = workflowTransitionDao;
    }

    /**
     * @param roleDao the roleDao to set
     */
    public void setRoleDao(RoleDao roleDao) {
        this.roleDao = roleDao;
    }

    /**
     * @param projectDao the projectDao to set
     */
    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    /**
     * @param userDao the userDao to set
     */
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    /**
     * @param projectManager the projectManager to set
     */
    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    /**
     * @param associationDao the associationDao to set
     */
    public void setAssociationDao(AssociationDaoImpl associationDao) {
        this.associationDao = associationDao;
    }

    /**
     * @param dataAccessSupport the dataAccessSupport to set
     */
    public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
        this.dataAccessSupport = dataAccessSupport;
    }

    /**
     * @param ruleEngine the ruleEngine to set
     */
    public void setRuleEngine(RuleEngine ruleEngine) {
        this.ruleEngine = ruleEngine;
    }

    @Override
    public void setLicenseCode(LicenseCode licenseCode) {
        // The listener is moved from the old license code to the new one, so this manager never
        // stays registered on a replaced instance and is never registered twice.
        if (this.licenseCode != null) {
            this.licenseCode.removePropertyChangeListener("productLicenses", this);
        }
        this.licenseCode = licenseCode;
        if (licenseCode != null) {
            licenseCode.addPropertyChangeListener("productLicenses", this);
        }
    }

    public void setPeriodInSeconds(int periodInSeconds) {
        // Values below 60 seconds are raised to 60. For example, 10 becomes 60 and 300 stays 300.
        this.periodInSeconds = Math.max(60, periodInSeconds);
    }

    public void setItemSoftLocks(Cache itemSoftLocks) {
        this.itemSoftLocks = itemSoftLocks;
    }

    @Override
    public void propertyChange(PropertyChangeEvent change) {
        // Events are handled only when they come from the license code currently set, which
        // ignores any late event from a replaced instance. A change to productLicenses re-runs
        // setupEscalationProcessing.
        if (change != null && this.licenseCode == change.getSource()) {
            if ("productLicenses".equals(change.getPropertyName())) {
                setupEscalationProcessing();
            }
        }
    }


    public class EscalationLoader implements Runnable {

        private Map<TrackerItemEscalationScheduleDto,ScheduledFuture<TrackerItemEscalationScheduleDto>> scheduled = new HashMap<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>>(128);

        public synchronized void run() {
            if (scheduledJobManager != null && !scheduledJobManager.isShutdown()) {
                Calendar cal = Calendar.getInstance();
                // The window reaches 30 seconds past the next loader period so an escalation due
                // just after the next run is already scheduled; overlapping windows are absorbed
                // by replacing entries in the scheduled map.
                cal.add(Calendar.SECOND, periodInSeconds + 30);
                try {
                    List<TrackerItemEscalationScheduleDto> escalations = trackerItemEscalationDao.getNextScheduledEscalations(null, cal.getTime());
                    if (escalations != null && escalations.size() > 0) {
                        for (TrackerItemEscalationScheduleDto escalation : escalations) {
                            // Checked per escalation so a shutdown during a long batch stops
                            // scheduling promptly instead of hitting rejections for every
                            // remaining entry.
                            if(scheduledJobManager.isShutdown()) {
                                return;
                            }
                            Trigger trigger = createTrigger(escalation);
                            if (trigger != null) {
                                // A due time already in the past gives a negative delay, which the
                                // scheduler treats as run immediately.
                                ScheduledFuture<TrackerItemEscalationScheduleDto> newEntry = scheduledJobManager.schedule(
                                        trigger, escalation.getDueAt().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS
                                );
                                // Re-loading the same escalation replaces its future; the previous
                                // one is cancelled without interrupting, so each escalation has at
                                // most one pending trigger in this map.
                                ScheduledFuture<TrackerItemEscalationScheduleDto> oldEntry = scheduled.put(escalation, newEntry);
                                if (oldEntry != null) {
                                    try {
                                        oldEntry.cancel(false);
                                    } catch (Throwable e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                } catch (RejectedExecutionException e) {
                    // terminating ...
                } catch (Throwable ex) {
                    // Logging failures are caught as well, so the loader never throws out of run
                    // and a periodic schedule is not cancelled by one bad cycle.
                    try {
                        log.warn("EscalationLoader.run() failed", ex);
                    } catch (Exception ex2) {
                        try {
                            System.err.println("EscalationLoader.run log failed: " + ex.toString() + "\n----------------\n logging exception: " + ex2.toString());
                        } catch (Exception e) {
                            // not printable ...
                        }
                    }
                }
            }
        }

        protected Trigger createTrigger(TrackerItemEscalationScheduleDto escalation) {
            Trigger trigger = null;
            if (escalation != null && escalation.getDueAt() != null) {
                // A negative level marks a reminder, which mails the view owner; zero and above
                // are escalation levels.
                if (escalation.getLevel() < 0) {
                    trigger = new ReminderTrigger(escalation);
                } else {
                    trigger = new EscalationTrigger(escalation);
                }
            }
            return trigger;
        }

        public synchronized void done(TrackerItemEscalationScheduleDto escalation) {
            scheduled.remove(escalation);
        }

        public synchronized void cancelAll(Collection<Integer> itemIds) {
            if (itemIds != null && itemIds.size() > 0) {
                Iterator<Map.Entry<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>>> it = scheduled.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<TrackerItemEscalationScheduleDto, ScheduledFuture<TrackerItemEscalationScheduleDto>> entry = it.next();
                    if (itemIds.contains(entry.getKey().getId())) {
                        try {
                            entry.getValue().cancel(false);
                        } catch (Throwable e) {
                            // silence ...
                        }
                        it.remove();
                    }
                }
            }
        }
    }

    public abstract class Trigger implements Callable<TrackerItemEscalationScheduleDto> {
        protected TrackerItemEscalationScheduleDto escalation;

        protected Trigger(TrackerItemEscalationScheduleDto escalation) {
            this.escalation = escalation;
        }

        public final TrackerItemEscalationScheduleDto call() throws Exception {
            // Removed from the loader map first, so a later cancelAll does not try to cancel a
            // trigger that is already running.
            escalationLoader.done(escalation);
            // updateAsFired gates execution: only a call that marks the schedule as fired runs the
            // action, so a duplicate trigger for the same escalation does nothing.
            if (trackerItemEscalationDao.updateAsFired(escalation)) {
                SessionCache session = SessionCache.getInstance();
                // A session is only installed when the thread has none, and only that one is
                // cleared afterwards; a caller's session is left in place.
                if (session == null) {
                    SessionCache.setInstance(new SessionCache(getEscalationUser()));
                }

                try {
                    TrackerItemDto subject = findById(null, escalation.getId());
                    if (subject != null) {
                        run(subject);
                    }
                } catch (Exception ex) {
                    log.error(getClass().getCanonicalName() + ".run(" + escalation + ") failed", ex);
                    throw ex;
                } finally {
                    if (session == null) {
                        SessionCache.setInstance(null);
                    }
                }
            }
            return escalation;
        }

        protected abstract void run(TrackerItemDto subject) throws Exception;
    }

    public class EscalationTrigger extends Trigger {

        public EscalationTrigger(TrackerItemEscalationScheduleDto escalation) {
            super(escalation);
        }

        protected void run(TrackerItemDto subject) throws Exception {
            TrackerItemEscalationRuleDto rule = getEscalationRule(subject.getTracker());
            if (rule != null) {
                UserDto user = getEscalationUser();

                // Only rules anchored after the last escalation repeat; the repeat is cancelled
                // below once a status transition succeeds.
                boolean repeat = TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor()) ;
                // The first fire is a veto round; any non-null answer skips the status update and
                // the second fire, but repetition still follows the anchor.
                String veto = eventMulticaster.fire(Escalated, new BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>(
                        true, subject, escalation, user, null
                ));
                if (veto != null) {
                    log.warn("Escalation of [" + subject + "] denied: " + veto);
                } else {
                    TrackerChoiceOptionDto status = getStatusUpdate(subject.getTracker());
                    if (status != null && !IdentifiableDto.equals(subject.getStatus(), status)) {
                        // make escalation status update ...
                        try {
                            ActionData action = new ActionData<Object>(null);
                            action.setData(ESCALATION_OPTIONS);
                            // The update works on a clone so the loaded item is not modified if
                            // the transition fails.
                            subject = subject.clone();
                            subject.setStatus(status);
                            update(user, subject, action);
                            // a status transition ends the repetition
                            repeat = false;
                        } catch (Throwable ex) {
                            log.warn(
                                "Automatic state transition for " + subject + " to status " + status + " upon escalation " + rule + " failed",
                                ex
                            );
                        }
                    }
                    eventMulticaster.fire(Escalated, new BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData>(
                        false, subject, escalation, user, null
                    ));
                }
                if (repeat) {
                    reschedule(subject);
                }
            }
        }

        protected TrackerItemEscalationRuleDto getEscalationRule(TrackerDto tracker) {
            // The rule is looked up once and cached on the schedule; getStatusUpdate relies on
            // this having run first and returns null otherwise.
            if (escalation.getRule() == null) {
                escalation.setRule(
                    trackerItemEscalationDao.getEscalationRule(null, tracker, escalation.getPredicate().getName(), escalation.getLevel())
                );
            }
            return escalation.getRule();
        }

        protected TrackerChoiceOptionDto getStatusUpdate(TrackerDto tracker) {
            TrackerChoiceOptionDto statusUpdate = null;
            TrackerItemEscalationRuleDto rule = escalation.getRule();
            if (rule != null && rule.getStatusId() != null) {
                Map<?, ?> options = trackerLayoutDao.getTrackerChoiceOptions(tracker);
                // Choice options are keyed by field label id; the status field's map is keyed by
                // option id.
                Map<Object, TrackerChoiceOptionDto> statusOptions = (Map) options.get(TrackerItemFieldHandler.STATUS_LABEL_ID);
                if (statusOptions != null) {
                    statusUpdate = statusOptions.get(rule.getStatusId());
                }
            }
            return statusUpdate;
        }

        protected void reschedule(TrackerItemDto item) {
            TrackerLayoutDto tracker = trackerManager.getBasicLayout(item.getTracker().getId());
            WorkTimeCalendar worktime = trackerManager.getWorkTimeCalender(null, item.getTracker().getId());
            Calendar calendar = Calendar.getInstance();

            // The repeat becomes the next level with a fresh due time shifted from now by the rule
            // and work-time calendar, and is stored as unfired so the loader picks it up.
            escalation.setLevel(escalation.getLevel() + 1);
            escalation.setDueAt(shift(item, tracker, escalation.getRule(), calendar, calendar.getTime(), worktime));
            escalation.setFired(false);

            trackerItemEscalationDao.create(escalation);
        }
    }



    public class ReminderTrigger extends Trigger {

        public ReminderTrigger(TrackerItemEscalationScheduleDto escalation) {
            super(escalation);
        }

        protected void run(TrackerItemDto subject) throws Exception {
            TrackerViewDto view = trackerViewDao.findById(escalation.getPredicate().getId());
            if (view != null) {
                VelocityContext context = new VelocityContext();
                context.put("user", view.getOwner());
                context.put("trackerItem", subject);

                EmailNotifications.getInstance().sendEmails(
                    getEscalationUser(), null, Collections.singleton(view.getOwner())
                    , "tracker_item_reminder_script.groovy", "tracker_item_reminder_email_subject.vm", "tracker_item_reminder_email_body.vm"
                    , context, true, ReferenceDto.of(subject), false
                );
            }
        }
    }

    public class FieldValueAggregator implements Callable<Void> {
        private UserDto user;
        private Integer trackerId;
        private int noOfRepeats;
        private int repeatCount;

        public FieldValueAggregator(UserDto user, Integer trackerId, int noOfRepeats) {
            this.user = user;
            this.trackerId = trackerId;
            this.noOfRepeats = noOfRepeats;
            this.repeatCount = 0;
        }

        @Override
        public Void call() throws TimeoutException, RejectedExecutionException {
            SessionCache session = SessionCache.getInstance();
            if (session == null) {
                SessionCache.setInstance(new SessionCache(user));
            }

            try {
                updateAggregatedValuesInTracker(user, trackerId);
            } catch (TimeoutException ex) {
                // Gives up after noOfRepeats retries; each retry waits 2 seconds longer than the
                // one before, e.g. 2, 4, 6 seconds.
                if (repeatCount >= noOfRepeats) {
                    log.error("Could not rebuild aggregated field values in tracker <" + trackerId + "> within " + noOfRepeats +" trys. Giving up");
                    throw ex;
                }
                repeatCount ++;
                try {
                    // The same instance is rescheduled, so repeatCount carries over between
                    // attempts.
                    scheduledJobManager.schedule(this, (repeatCount) * 2, TimeUnit.SECONDS);
                } catch (RejectedExecutionException iex) {
                    log.error("Could not schedule to rebuild aggregated field values in tracker <" + trackerId + "> in " + (repeatCount * 2) +" sec.", iex);
                    throw iex;
                }
            } finally {
                if (session == null) {
                    SessionCache.setInstance(null);
                }
            }
            return null;
        }
    }

    public class TrackerHierarchyFieldValueAggregator implements Runnable, NodeHierarchy.Visitor {

        private UserDto user;
        private NodeHierarchy.Node tracker;
        private List<TrackerLayoutLabelDto> fields;

        public TrackerHierarchyFieldValueAggregator(UserDto user, NodeHierarchy.Node tracker, List<TrackerLayoutLabelDto> fields) {
            this.user = user;
            this.tracker = tracker;
            this.fields = fields;
        }

        @Override
        public void run() {
            if (tracker != null && fields != null && !fields.isEmpty()) {
                try {
                    // Unlike the other jobs, this always replaces and then clears the thread's
                    // session, including any session a caller had set.
                    SessionCache.setInstance(new SessionCache(user));
                    tracker.traverseDown(this, false);
                } catch (Throwable e) {
                    // silence ...
                } finally {
                    SessionCache.setInstance(null);
                }
            }
        }

        @Override
        public int visit(NodeHierarchy.Node node) {
            TrackerLayoutDto layout = trackerManager.getBasicLayout(node.getId());
            for (TrackerLayoutLabelDto field : fields) {
                TrackerLayoutLabelDto check = layout.getField(field.getId());
                // A tracker qualifies only when it has the field without a formula and with the
                // same aggregation rule id as the requested field.
                if (check != null && check.getFormula() == null && IdentifiableDto.compareInteger(field.getAggregationRuleId(), check.getAggregationRuleId()) == 0) {
                    try {
                        new FieldValueAggregator(user, node.getId(), 2).call();
                    } catch (Throwable e) {
                        // silence ...
                    }
                    // just rebuild one field value, the rebuild is complete
                    return 0;
                }
            }
            // Visitor result 2 is returned when no field matched or, in the scheduler, when the
            // rebuild threw.
            return 2;
        }
    }

    public class TrackerHierarchyEscalationScheduler implements Runnable, NodeHierarchy.Visitor {

        private NodeHierarchy.Node tracker;
        private Set<String> groups;

        public TrackerHierarchyEscalationScheduler(NodeHierarchy.Node tracker, Set<String> groups) {
            this.tracker = tracker;
            this.groups = groups;
        }

        @Override
        public void run() {
            if (tracker != null) {
                SessionCache session = SessionCache.getInstance();
                if (session == null) {
                    SessionCache.setInstance(new SessionCache(getEscalationUser()));
                }
                try {
                    tracker.traverseDown(this, false);
                } catch (Throwable e) {
                    // silence ...
                } finally {
                    if (session == null) {
                        SessionCache.setInstance(null);
                    }
                }
            }
        }

        @Override
        public int visit(NodeHierarchy.Node node) {
            try {
                rebuildEscalationScheduleForAllTrackerItems(null, new TrackerDto(node.getId(), null), groups);
            } catch (Throwable ex) {
                // A failing tracker does not abort the traversal; it only changes the value
                // returned for that node.
                return 2;
            }
            return 0;
        }
    }

    public static class TrackerItemEscalationFilter implements org.apache.commons.collections.Predicate {

        private List<TrackerItemEscalationScheduleDto> keys;
        private List<TrackerItemEscalationScheduleDto> updates = null;

        public TrackerItemEscalationFilter(List<TrackerItemEscalationScheduleDto> keys) {
            super();
            this.keys = keys;
        }

        @Override
        public boolean evaluate(Object object) {
            TrackerItemEscalationScheduleDto escalation = (TrackerItemEscalationScheduleDto)object;
            // Repeating escalations are never filtered out; instead their level is raised above
            // any existing entry with the same id and predicate name, so levels never collide.
            if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(escalation.getRule().getAnchor())) {
                // to prevent duplicates
                for (TrackerItemEscalationScheduleDto existing: keys) {
                    if (
                        IdentifiableDto.compare(existing, escalation) == 0 &&
                        NamedDto.compareNames(existing.getPredicate(), escalation.getPredicate()) == 0 &&
                        existing.getLevel() >= escalation.getLevel()
                    ) {
                        escalation.setLevel(existing.getLevel() + 1);
                    }
                }
                return true;
            } else {
                // For other anchors an existing key means the entry is dropped; if it is due later
                // than the existing one, it is collected in updates so the caller can move the
                // existing schedule.
                int index = keys.indexOf(escalation);
                if (index >= 0) {
                    TrackerItemEscalationScheduleDto existing = keys.get(index);
                    if (escalation.getDueAt().after(existing.getDueAt())) {
                        // store for later processing
                        if (updates == null) {
                            updates = new ArrayList<TrackerItemEscalationScheduleDto>();
                        }
                        updates.add(escalation);
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }

        public List<TrackerItemEscalationScheduleDto> getUpdates() {
            // Never returns null, so callers can iterate without a check.
            return updates != null ? updates : Collections.<TrackerItemEscalationScheduleDto>emptyList();
        }
    }

    public static class FieldChangeFilter implements FieldChangePredicate {
        private TrackerItemDto item;
        private Integer status;
        private TrackerLayoutDto layout;
        private TrackerItemFieldHandler resolver;
        private boolean loadFlagsFieldChanges;
        /**
         * A set of {@link TrackerLayoutDto} field IDs, which should always
         * appear in the item change history, regardless of the user's
         * permissions.
         */
        private Set<Integer> fieldsAlwaysShown = new HashSet<>(Arrays.asList(
                Integer.valueOf(1),
                Integer.valueOf(72),
                Integer.valueOf(76)));

        /**
         * @return the fieldsAlwaysShown
         */
        public Set<Integer> getFieldsAlwaysShown() {
            return fieldsAlwaysShown;
        }

        /**
         * @param fieldsAlwaysShown the fieldsAlwaysShown to set
         */
        public FieldChangeFilter setFieldsAlwaysShown(Set<Integer> fieldsAlwaysShown) {
            this.fieldsAlwaysShown = fieldsAlwaysShown;
            return this;
        }

        public FieldChangeFilter(TrackerItemDto item, NamedDto status, TrackerItemFieldHandler resolver,
                boolean loadFlagsFieldChanges) {
            this.item = item;
            this.status = status != null ? status.getId() : null;
            // The layout is resolved once for the given status; a null status is passed through to
            // the resolver.
            this.layout = resolver.getStatusLayout(item.getTracker().getId(), this.status);
            this.resolver = resolver;
            this.loadFlagsFieldChanges = loadFlagsFieldChanges;
        }

        /**
         * check if a field value change should be skipped if the current user
         * has no read access to the field in the actual workflow state of the
         * item. <br/>
         *
         * @param change the change to check
         * @param at the time of the change, may be NULL
         */
        @Override
        public boolean check(TrackerItemHistoryEntryDto change, Date at) {
            boolean skip = false;
            TrackerLayoutLabelDto field = change.getField();
            if (field != null) {
                // skip hidden fields altogether to not display their indirectly referenced object
                Boolean hidden = field.getHidden();
                if (Boolean.TRUE.equals(hidden)) {
                    skip = true;
                    if(log.isDebugEnabled()) {
                        log.debug("This field is hidden, not showing in change history:"+field);
                    }
                } else {

                    Integer fieldId = field.getId();
                    if (fieldId != null) {
                        // Fields in fieldsAlwaysShown, and the flags field when
                        // loadFlagsFieldChanges is set, bypass the access check; a null set means
                        // no field is always shown.
                        skip = !((fieldsAlwaysShown != null && fieldsAlwaysShown.contains(fieldId))
                                || (this.loadFlagsFieldChanges && TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(fieldId)));
                        if (skip) {
                            TrackerLayoutDto layoutToCheck = this.layout;
                            TrackerLayoutLabelDto fieldToCheck = layout.getField(fieldId);
                            // If the field is absent from the current layout, the layout valid at
                            // the change time is checked; with a null time the field stays null
                            // for the access check.
                            if (fieldToCheck == null && at != null) {
                                layoutToCheck = resolver
                                        .getBasicLayoutAt(item.getTracker().getId(), at)
                                        .getStatusLayout(this.status);
                                fieldToCheck = layoutToCheck.getField(fieldId);
                            }
                            // The final decision comes from the resolver's access check on the
                            // chosen layout and field.
                            skip = !resolver.hasAccess(item, layoutToCheck, fieldToCheck, 1);
                        }
                    }
                }
            }
            return !skip;
        }
    }

    public class DynamicFieldValueCombinationMatcher implements FieldValueCombinations.Matcher, org.apache.commons.collections.Predicate {

        private TrackerItemFieldHandler resolver;

        private TrackerLayoutLabelDto field;

        private TrackerLayoutLabelDto dependsOn;

        private com.google.common.base.Predicate<TrackerItemDto> predicate;

        public DynamicFieldValueCombinationMatcher(TrackerItemFieldHandler resolver, TrackerLayoutLabelDto field, TrackerLayoutLabelDto dependsOn) {
            this.resolver = resolver;
            this.field = field;
            this.dependsOn = dependsOn;
            // The reference filter predicate is built once, from the field's filters, and reused
            // for every match.
            this.predicate = getPredicate(field.getReferenceFilters());
        }

        @Override
        public boolean isProducingResult() {
            return true;
        }

        @Override
        public boolean matches(
                Integer fieldId,
                String fieldValue,
                Integer otherFieldId,
                String otherFieldValue,
                String combinationCriteria,
                Set<String> result) {
            // Only the configured field and dependsOn pair is resolved, and only when the field
            // value contains '|'. Every other combination adds the "N/A" marker.
            if (fieldId.equals(field.getId()) && otherFieldId.equals(dependsOn.getId()) && StringUtils.contains(fieldValue, '|')) {
                NamedDto otherDto = resolver.resolveFieldValue(otherFieldId, otherFieldValue);
                NamedDto combiDto = resolver.resolveFieldValue(otherFieldId, combinationCriteria);
                if (otherDto instanceof TrackerItemDto && combiDto instanceof TrackerDto) {
                    TrackerItemDto otherItem = (TrackerItemDto) otherDto;
                    if (IdentifiableDto.equals(otherItem.getTracker(), combiDto)) {
                        // Items that refer to the other item through the field value are looked
                        // up, and the reference ids of those passing the field's reference filters
                        // are collected into the result.
                        List<TrackerItemDto> items = trackerItemDao.getReferringIssues(resolver.getEntityCache().getUser(), otherItem,
                                new TrackerItemReferenceFilterDto(fieldValue, null, null));
                        if (items != null && items.size() > 0) {
                            for (TrackerItemDto item : items) {
                                if (predicate.apply(item)) {
                                    result.add(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(item)));
                                }
                            }
                        }
                        // False is returned even after results are added; the outcome is passed
                        // only through the result set.
                        return false;
                    }
                }
            }

            result.add("N/A");

            return false;
        }

        @Override
        public boolean evaluate(Object value) {
            // As a commons-collections Predicate, this accepts only values whose text starts with
            // "9-".
            return value != null && StringUtils.startsWith(value.toString(), "9-");
        }
    }

    public class TrackerItemEnumeration implements Enumeration<TrackerItemDto> {

        private UserDto user;

        private TrackerDto tracker;

        private Criteria criteria;

        private Set<TrackerItemDto.Flag> flags;

        private PaginatedDtoList<TrackerItemDto> page;

        private int idx;

        public TrackerItemEnumeration(UserDto user, TrackerDto tracker, Criteria criteria, Set<TrackerItemDto.Flag> flags) {
            this.user = user;
            this.tracker = tracker;
            this.criteria = criteria;
            this.flags = flags;
            this.idx = -1;
        }

        @Override
        public boolean hasMoreElements() {
            // The first call loads page 0 with 100 items. The index is set to 0 right after, so a
            // null first page is never fetched again and the enumeration simply ends.
            if (page == null && idx < 0) {
                page = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, flags, 0, 100);
                this.idx = 0;
            }
            if (page != null) {
                List<TrackerItemDto> items = page.getList();
                if (items != null && items.size() > 0) {
                    // A page with no items left still reports more elements while the DAO says a
                    // next page exists. The next page is only fetched later, by nextElement.
                    if (idx < items.size() || page.hasNextPage()) {
                        return true;
                    } else {
                        // Once the last page is used up, its items are evicted from the user's
                        // entity cache before reporting the end.
                        clear();
                    }
                }
            }
            return false;
        }

        @Override
        public TrackerItemDto nextElement() {
            TrackerItemDto item = null;
            if (page == null && idx < 0) {
                page = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, flags, 0, 100);
                this.idx = 0;
            }
            if (page != null) {
                List<TrackerItemDto> items = page.getList();
                if (items != null && items.size() > 0) {
                    if (idx < items.size()) {
                        item = items.get(idx++);
                    } else if (page.hasNextPage()) {
                        // The next fetch uses the current page's own number as its page argument,
                        // then resets the index. If the next page turns out empty, null is
                        // returned even though hasMoreElements returned true.
                        int nextPage = page.getPageNumber();
                        clear();
                        idx = 0;
                        page = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, flags, nextPage, 100);
                        if (page != null) {
                            items = page.getList();
                            if (items != null && items.size() > 0) {
                                item = items.get(idx++);
                            }
                        }
                    } else {
                        clear();
                    }
                }
            }
            return item;
        }

        /**
         * Recursively evicts the cached copy of the item, its children and its attachments. It
         * works on the cached instance rather than the passed one, because the cached one may hold
         * a different child list.
         */
        protected void removeCacheEntry(EntityCache cache, TrackerItemDto item) {
            if (item != null && cache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
                if ((item = cache.getTrackerItem(item.getId())) != null) {
                    List<TrackerItemDto> children = item.getChildren();
                    if (children != null && children.size() > 0) {
                        for (TrackerItemDto child : children) {
                            removeCacheEntry(cache, child);
                        }
                    }
                    List<? extends ArtifactDto> attachments = item.getAttachments();
                    if (attachments != null && attachments.size() > 0) {
                        for (ArtifactDto attachment : attachments) {
                            if (attachment != null) {
                                cache.remove(EntityCache.ARTIFACT_TYPE, attachment.getId());
                            }
                        }
                    }
                    cache.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
                }
            }
        }

        protected void clear() {
            if (page != null) {
                List<TrackerItemDto> items = page.getList();
                if (items != null && items.size() > 0) {
                    EntityCache cache = EntityCache.getInstance(user);
                    for (TrackerItemDto item : items) {
                        removeCacheEntry(cache, item);
                    }
                }
                page = null;
            }
        }

        /**
         * Eviction also runs when the enumeration is garbage collected, so cache entries of a
         * partly read page are released even if the caller stops early.
         */
        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }
    }

    public void createTrackerItemWithDefaults(UserDto user, TrackerItemDto trackerItem, boolean isFolder, ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

        // Defaults are filled in first, so the folder type set next is not replaced by the default
        // category.
        initializeNewItem(null, user, trackerItem, false);
        if (isFolder) {
            setTypeToFolder(user, trackerItem);
        }
        create(user, trackerItem, actionData);
    }

    public void setTypeToFolder(UserDto user, TrackerItemDto trackerItem) {
        // Items that are already folders are left alone. If the tracker has no folder type
        // configured, the item is also left unchanged.
        if (!trackerItem.isFolder()) {
            // use the tracker's folder type, if one is configured
            TrackerDto trackerToCheck = trackerItem.getTracker();

            TrackerChoiceOptionDto folderType = trackerManager.getForderType(user, trackerToCheck);
            if (folderType != null) {
                trackerItem.setCategories(Collections.singletonList(folderType));
            }
        }
    }

    public static List<TrackerItemAttachmentGroup> getAttachments(TrackerItemRevisionDto itemRevision, Locale locale, boolean ascending) {
        return getAttachments(null, itemRevision, locale, ascending);
    }

    public static List<TrackerItemAttachmentGroup> getAttachments(Integer attachmentId, TrackerItemRevisionDto itemRevision, Locale locale, boolean ascending) {
        TrackerItemDto item = itemRevision.getDto();
        // With no attachments the immutable empty list is returned, so callers must not add to it.
        List<TrackerItemAttachmentGroup> result = Collections.emptyList();
        List<? extends ArtifactDto> attachments = item.getAttachments();
        if (attachments != null && attachments.size() > 0) {
            // clone and filter the list
            attachments = new ArrayList<ArtifactDto>(attachments);
            // if we're not asking for a baseline version and not asking for the latest version
            // then exclude any attachments created after the version
            if (itemRevision.getBaseline() == null && itemRevision.getVersion() != null && itemRevision.getSubmittedAt() != null) {
                for (Iterator<? extends ArtifactDto> it = attachments.iterator(); it.hasNext();) {
                    if (it.next().getCreatedAt().after(itemRevision.getSubmittedAt())) {
                        it.remove();
                    }
                }
            }
            result = TrackerItemAttachmentGroup.group(item, itemRevision.getBaseline(), attachments, locale, ascending);
            // A single group is kept even when its id does not match attachmentId. Filtering by id
            // only happens when there are two or more groups.
            if (attachmentId != null && result.size() > 1) {
                for (Iterator<TrackerItemAttachmentGroup> it = result.iterator(); it.hasNext();) {
                    if (!attachmentId.equals(it.next().getId())) {
                        it.remove();
                    }
                }
            }
        }
        return result;
    }

    public Map<ArtifactDto, BinaryStreamDto> downloadAttachments(UserDto user, TrackerItemRevisionDto itemRevision, Predicate<ArtifactDto> attachmentsToDownload, ActionData actionData) {
        Map<ArtifactDto, BinaryStreamDto> result = new HashMap<>();
        if (itemRevision != null && itemRevision.getDto() != null) {
            List<? extends ArtifactDto> attachments = itemRevision.getDto().getAttachments();
            if (attachments != null && attachments.size() > 0) {
                // Issue-attachment permission checks are switched off in the user's entity cache
                // before fetching content. The option stays set on that cache after this method
                // returns.
                EntityCache.getInstance(user).setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions));
                for (ArtifactDto attachment : attachments) {
                    if (attachment != null && attachmentsToDownload.apply(attachment)) {
                        // Each attachment is read at its own version, within the revision's
                        // baseline if it has one.
                        ArtifactRevision<ArtifactDto> revisionReference = new ArtifactRevision<ArtifactDto>(attachment, attachment.getVersion(), itemRevision.getBaseline());
                        BinaryStreamDto content = artifactManager.getContent(user, revisionReference, actionData);
                        // Attachments whose content comes back null are left out, so the map may
                        // hold fewer entries than were selected.
                        if (content != null) {
                            result.put(attachment, content);
                        }
                    }
                }
            }
        }
        return result;
    }

    public Map<ArtifactDto, BinaryStreamDto> downloadAttachments(UserDto user, TrackerItemDto issue, Predicate<ArtifactDto> attachmentsToDownload,
                                                                 ActionData actionData) {
        // Downloads attachments of the item's current version, with no baseline.
        return downloadAttachments(user, new TrackerItemRevisionDto(issue, issue.getVersion(), null), attachmentsToDownload, actionData);
    }


    /**
     * Updates the links to attachments with an assigned ID in the description, the wiki text fields
     * and the wiki text table cells of the item.
     *
     * @return flag indicating if the item has changed
     * @throws ParseException
     */
    public boolean updateNonImageLinksWithIDs(TrackerItemDto item, List<ArtifactDto> attachmentList, UserDto user) throws ParseException {
        boolean isUpdated = false;
        String description = item.getDescription();
        if (StringUtils.isNotEmpty(description)) {
            String newDescription = artifactManager.updateNonImageLinksWithIDs(item, attachmentList, description, "?task_id=%d&artifact_id=%d]");
            if (!StringUtils.equals(newDescription, description)) {
                item.setDescription(newDescription);
                isUpdated = true;
            }
        }
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
        for (TrackerLayoutLabelDto field : layout.getFields()) {
            if (field.isWikiTextField()) {
                Object markup = field.getValue(item);
                if (markup != null && StringUtils.isNotEmpty(markup.toString())) {
                    String newMarkup = artifactManager.updateNonImageLinksWithIDs(item, attachmentList, markup.toString(),
                        "?task_id=%d&artifact_id=%d]");
                    if (!StringUtils.equals(newMarkup, markup.toString())) {
                        field.setValue(item, newMarkup);
                        isUpdated = true;
                    }
                }
            }
            if (field.isTable()) {
                List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                if (columns != null && columns.size() > 0) {
                    // The table index comes from the field id, and each cell is then written back
                    // by table, row and column position.
                    int tableIdx = TrackerLayoutLabelDto.getTableIndex(field.getId());
                    for (TrackerLayoutLabelDto column : columns) {
                        // skip formula columns
                        if (column.getCompiledFormula() == null) {
                            int colIdx = column.getTableColumnIndex();
                            // wiki text columns only
                            if (column.getInputType() == 10) {
                                @SuppressWarnings("unchecked")
                                List<String> columnValues = (List<String>) column.getValue(item);
                                if (columnValues != null && columnValues.size() > 0) {
                                    for (int rowIdx = 0; rowIdx < columnValues.size(); rowIdx++) {
                                        String wikiMarkup = columnValues.get(rowIdx);
                                        if (StringUtils.isNotEmpty(wikiMarkup)) {
                                            String newMarkup = artifactManager.updateNonImageLinksWithIDs(item, attachmentList, wikiMarkup,
                                                "?task_id=%d&artifact_id=%d]");
                                            if (!StringUtils.equals(newMarkup, wikiMarkup)) {
                                                item.setTableCell(tableIdx, rowIdx, colIdx, newMarkup);
                                                isUpdated = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return isUpdated;
    }

    /**
     * tells whether the story points have been aggregated automatically or manually
     *
     * @param user  check user
     * @param story the issue to check
     * @return true if the story points are aggregated from the sub issues
     */
    public boolean isStoryPointAggregated(UserDto user, TrackerItemDto story) {
        boolean isEditable = isStoryPointEditable(user, story);
        boolean hasChildren = CollectionUtils.isNotEmpty(story.getChildren());
        // Story points count as aggregated only when the user cannot edit them and the story has
        // children.
        return !isEditable && hasChildren;
    }


    public boolean isStoryPointEditable(UserDto user, TrackerItemDto story) {
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        boolean isItemEditable = resolver.isEditable(user, story);
        boolean isSpEditable = isStoryPointsEditableForUser(user, story);
        return isItemEditable && isSpEditable;
    }

    public boolean isStoryPointsReadableForUser(UserDto user, TrackerItemDto story) {
        // Permission level 1 is used for read access to the story points field, and level 3 for
        // edit access.
        return checkStoryPointsFieldPermissions(user, story, 1);
    }

    public boolean isStoryPointsEditableForUser(UserDto user, TrackerItemDto story) {
        return checkStoryPointsFieldPermissions(user, story, 3);
    }

    private boolean checkStoryPointsFieldPermissions(UserDto user, TrackerItemDto story, int accessPermissions) {
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        TrackerLayoutDto layout = resolver.getItemLayout(story);
        boolean result = false;
        if (layout != null) {
            // story points field
            TrackerLayoutLabelDto field = layout.getField(TrackerLayoutLabelDto.STORY_POINTS_LABEL_ID);
            if (field != null && story.getTracker() != null) {
                result = resolver.hasAccess(story, layout, field, accessPermissions);
            }
        }
        return result;
    }


    /**
     * Checks to see if the passed tracker item can be locked or not by given user.
     * @param user the user trying to lock the tracker item
     * @param itemId the id of the tracker item to check
     * @return true if the tracker item is not locked by other user(s) and it's not an anonymous user, false otherwise
     */
    public boolean canLock(UserDto user, Integer itemId) {
        boolean result = false;
        // The user is reloaded by id, so a stale DTO cannot pass the logged-in check. Anonymous
        // users and those not logged in can never lock.
        if ((user = userDao.findById(user != null ? user.getId() : null)) != null && user.isLoggedIn() && !Config.isAnonymousUser(user)) {
            TrackerItemDto item = trackerItemDao.findById(user, itemId);
            if (item != null && TrackerItemFieldHandler.getInstance(user).isEditable(item)) {
                ArtifactManager.LockInfo softlock = getItemSoftLock(itemId);
                // The current holder may lock again; any other lock blocks this user.
                result = softlock == null || user.getId().equals(softlock.getUserId());
            }
        }
        return result;
    }

    /**
     * Locks the passed tracker item until the given period expires.
     * @param user the user locking the tracker item
     * @param itemId the id of the tracker item to lock
     * @param time the time to lock it for
     * @param unit the time unit (SECONDS, MINUTES etc.)
     * @return true if the tracker item is not locked by other user(s), and it's an user logged in (not as the anonymous user), false otherwise
     */
    public boolean lock(UserDto user, Integer itemId, long time, TimeUnit unit) throws IllegalArgumentException {
        boolean result = false;
        if ((user = userDao.findById(user != null ? user.getId() : null)) != null && user.isLoggedIn() && !Config.isAnonymousUser(user)) {
            TrackerItemDto item = trackerItemDao.findById(user, itemId);
            if (item != null && TrackerItemFieldHandler.getInstance(user).isEditable(item)) {
                ArtifactManager.LockInfo softlock = getItemSoftLock(itemId);
                if (softlock == null || user.getId().equals(softlock.getUserId())) {
                    // Locking again refreshes the expiry of the user's own lock.
                    result = setItemSoftLock(itemId, new ArtifactManager.LockInfo(user.getId(), true), time, unit);
                }
            }
        }
        return result;
    }

    public boolean lock(UserDto user, Integer itemId) throws IllegalArgumentException {
        // The default lock lasts 1800 seconds (30 minutes).
        return lock(user, itemId, 1800L, TimeUnit.SECONDS);
    }

    /**
     * The item lookup is done on behalf of the user, so if the user cannot see the item, no lock
     * is reported.
     */
    public ArtifactManager.LockInfo getLock(UserDto user, Integer itemId) {
        ArtifactManager.LockInfo result = null;
        TrackerItemDto item = trackerItemDao.findById(user, itemId);
        if (item != null) {
            result = getItemSoftLock(itemId);
        }
        return result;
    }

    /**
     * Check if the item passed is locked by another user without filtering.
     */
    public boolean isLockedByAnotherUserWithoutPermissionCheck(UserDto user, Integer itemId) {
        ArtifactManager.LockInfo lock = getItemSoftLock(itemId);
        return lock != null && lock.getUserId() != null && (user == null || !lock.getUserId().equals(user.getId()));
    }

    public UserDto getLocker(UserDto user, Integer itemId) {
        ArtifactManager.LockInfo lock = getLock(user, itemId);
        return lock != null ? EntityCache.getInstance(user).getUser(lock.getUserId()) : null;
    }

    public boolean isLockedByAnotherUser(UserDto user, Integer itemId) {
        ArtifactManager.LockInfo lock = getLock(user, itemId);
        return lock != null && lock.getUserId() != null && (user == null || !lock.getUserId().equals(user.getId()));
    }

    public void checkLockedByAnotherUser(HttpServletRequest request, UserDto user, TrackerItemDto item) throws AccessRightsException {
        if (item != null && item.getId() != null) {
            ArtifactManager.LockInfo lock = getItemSoftLock(item.getId());
            if (lock != null && lock.getUserId() != null && (user == null || !lock.getUserId().equals(user.getId()))) {
                UserDto locker = EntityCache.getInstance(user).getUser(lock.getUserId());
                throw new AccessRightsException(getText(request,"document.lockedBy.info", "{0} currently locked by {1}", item, locker));
            }
        }
    }

    /**
     * Check if the passed user can remove the lock from the given tracker item.
     * @param user the user unlocking the tracker item
     * @param itemId the tracker item id to unlock
     * @return true if the user is the earlier lock-owner himself OR an admin, false otherwise
     */
    public boolean canUnlock(UserDto user, Integer itemId) {
        boolean result = false;
        if (user != null && user.getId() != null && !Config.isAnonymousUser(user)) {
            TrackerItemDto item = trackerItemDao.findById(user, itemId);
            if (item != null) {
                ArtifactManager.LockInfo softlock = getItemSoftLock(itemId);
                if (softlock != null) {
                    try {
                        // The owner or a tracker administrator may unlock. Any error during the
                        // administrator check counts as a refusal.
                        result = user.getId().equals(softlock.getUserId()) || trackerManager.isUserAdministrator(user, item.getTracker()) != null;
                    } catch (Throwable ex) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    public boolean unlock(UserDto user, Integer itemId) {
        boolean result = false;
        if (user != null && user.getId() != null && !Config.isAnonymousUser(user)) {
            TrackerItemDto item = trackerItemDao.findById(user, itemId);
            if (item != null) {
                ArtifactManager.LockInfo softlock = getItemSoftLock(itemId);
                if (softlock != null) {
                    try {
                        // Same rule as canUnlock. Errors are swallowed and the lock stays in
                        // place.
                        if (user.getId().equals(softlock.getUserId()) || trackerManager.isUserAdministrator(user, item.getTracker()) != null) {
                            removeItemSoftLock(itemId);
                            result = true;
                        }
                    } catch (Throwable ex) {
                        // ignore
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the soft lock of an item from the cache. A lock whose owner no longer exists or is no
     * longer logged in is evicted here and reported as absent, so logging out releases the user's
     * locks the next time any of them is checked.
     */
    private ArtifactManager.LockInfo getItemSoftLock(Integer itemId) {
        Element element = itemSoftLocks.get(itemId);
        ArtifactManager.LockInfo lock = element == null ? null : (ArtifactManager.LockInfo) element.getObjectValue();
        if (lock != null) {
            UserDto user = userDao.findById(lock.getUserId());
            if (user == null || !user.isLoggedIn()) {
                itemSoftLocks.remove(itemId);
                lock = null;
            }
        }
        return lock;
    }

    private boolean setItemSoftLock(Integer itemId, ArtifactManager.LockInfo lock, long time, TimeUnit unit) throws IllegalArgumentException {
        // Converts the duration to seconds, treating a null unit as seconds. The cast to int
        // happens before the 24h check, so a duration too large for an int can wrap around and be
        // judged by the wrapped value. Example: 30 MINUTES gives 1800 seconds and is accepted; 2
        // DAYS gives 172800 and is rejected.
        int expiresInSeconds = (int) TimeUnit.SECONDS.convert(time, unit != null ? unit : TimeUnit.SECONDS);
        // At most 86400 seconds (24h) is accepted. Zero or negative durations store nothing and
        // return false, so the lock is not taken.
        if (expiresInSeconds > 86400) {
            throw new IllegalArgumentException("Tracker item lock duration must not exceed 24h");
        } else if (expiresInSeconds > 0) {
            Element element = new Element(itemId, lock);
            // Time to live and time to idle are set to the same value, so the lock expires after
            // that many seconds whether or not it is read in the meantime.
            element.setTimeToLive(expiresInSeconds);
            element.setTimeToIdle(expiresInSeconds);
            itemSoftLocks.put(element);
            return true;
        }
        return false;
    }

    private void removeItemSoftLock(Integer itemId) {
        itemSoftLocks.remove(itemId);
    }

    public List<TrackerLayoutLabelDto> updateAutomaticReferenceModifications(TrackerLayoutDto layout, List<TrackerLayoutLabelDto> updates) {
        List<TrackerLayoutLabelDto> newUpdates = new ArrayList<TrackerLayoutLabelDto>();
        for (TrackerLayoutLabelDto update : updates) {
            TrackerLayoutLabelDto field = layout.getField(update.getId());
            // Only reference fields with a non-empty default are rewritten; field 88 is left out
            // and its value is passed on unchanged.
            if (field != null && field.getId()!=null && TrackerItemFieldHandler.fieldIsReference(field) && StringUtils.isNotEmpty(update.getDefaultValue()) && field.getId()!=88) {
                StringBuilder sb = new StringBuilder();
                // Commas and semicolons both split the value, and the rebuilt value is joined with
                // commas only. Example: "a; b" becomes "a,b", with tracker item references
                // rewritten as "typeId-id".
                for (StringTokenizer parser = new StringTokenizer(update.getDefaultValue(), ",;"); parser.hasMoreTokens();) {
                    String token = StringUtils.trimToNull(parser.nextToken());
                    ReferenceDto<?> decoded = TrackerItemFieldHandler.decodeFieldReference(field.getId(), token);
                    if (sb.length()>0) {
                        sb.append(",");
                    }
                    if (decoded!=null && EntityCache.TRACKER_ITEM_TYPE.equals(decoded.getTypeId())) {
                        sb.append(decoded.getTypeId() + "-" + decoded.getId());
                    } else {
                        sb.append(token);
                    }
                }
                // The update is cloned before its default changes, so the caller's list and its
                // entries are never modified.
                TrackerLayoutLabelDto newUpdate = update.clone();
                newUpdate.setDefaultValue(sb.toString());
                newUpdates.add(newUpdate);
            } else {
                newUpdates.add(update);
            }
        }
        return newUpdates;
    }

    public void updateNonImageLInksWithIDsInComment(TrackerItemDto item, HttpServletRequest request, UserDto user, String comment,
            List<ArtifactPlusContent> attachments) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
        // With no attachments, nothing is changed and the manager is not called.
        if (CollectionUtils.isEmpty(attachments)) {
            return;
        }
        List<ArtifactDto> attachmentDtos = new ArrayList<ArtifactDto>();
        for (ArtifactPlusContent content : attachments) {
            attachmentDtos.add(content.getArtifact());
        }
        String updatedDescription = artifactManager.updateNonImageLinksWithIDs(item, attachmentDtos, comment, "?task_id=%d&artifact_id=%d]");

        for (ArtifactDto artifact : attachmentDtos) {
            // Every attachment gets the same rewritten description.
            artifact.setDescription(updatedDescription);
            artifactManager.update(user, artifact, null, request);
        }
    }

    public void setReference(UserDto user, final TrackerItemDto item, TrackerItemDto reference) throws Exception {
        setReference(user, item, reference, false, null);
    }

    public void setReference(UserDto user, final TrackerItemDto item, TrackerItemDto reference, boolean skipParentField, Locale locale) throws Exception {

        TrackerLayoutLabelDto refField = trackerManager.getFieldReferencingType(user, item.getTracker(), reference.getTracker().getType());
        if (refField != null) {
            // Field 76 is refused only when skipParentField is set; otherwise that field is
            // treated like any other reference.
            if (skipParentField && refField.getId().equals(76)) {
                // the parent relation cannot be modified this way
                throw new Exception(getMessageSource().getMessage("planner.parent.update.error", new Object[] { "\"" + item.getReqIfSummary() + "\"" }, locale));
            }
            List<TrackerItemDto> newReferences = new ArrayList<TrackerItemDto>();
            // A multi-select field keeps its old references and gets the new one added; a
            // single-select field is simply replaced. Duplicates are not checked.
            if (Boolean.TRUE.equals(refField.getMultipleSelection())) {
                List<TrackerItemDto> oldReferences = (List<TrackerItemDto>)refField.getValue(item);
                if (oldReferences!=null) {
                    newReferences.addAll(oldReferences);
                }
            }
            newReferences.add(reference);
            refField.setValue(item, newReferences);
        } else {
            throw new Exception(getMessageSource().getMessage("planner.no.field.error", new Object[] { "\"" + item.getReqIfSummary() + "\"" }, locale));
        }
    }


    public JsonView massUpdateRelease(final HttpServletRequest request, final UserDto user, List<TrackerItemDto> allItems, final TrackerItemDto newRelease) {
        // Returned unchanged when the list is empty; after filtering, even an empty list still
        // runs the transaction and returns TRUE.
        JsonView result = JsonView.FALSE;
        if (CollectionUtils.isNotEmpty(allItems)) {
            allItems = new ArrayList<TrackerItemDto>(Collections2.filter(allItems, new Predicate<TrackerItemDto>() {
                @Override
                public boolean apply( TrackerItemDto input) {
                    return !input.isGroupingItem() && !input.isResolvedOrClosed();
                }
            }));

            // Items are loaded again by id so that updates work on full DTOs rather than on the
            // ones passed in. Grouping items and resolved or closed items were already dropped
            // above and are never updated.
            final List<TrackerItemDto> allProperlyLoadedItems = trackerItemDao.findById(user, PersistenceUtils.grabIds(allItems));

            result = doInTransaction(new TransactionCallback<JsonView>() {

                @Override
                public JsonView doInTransaction(TransactionStatus txn) throws Exception {

                    JsonView jsonView = JsonView.TRUE;

                    int numberOfRemainingFailedUpdates = 0;
                    List<TrackerItemUpdateFailure> failedUpdates = new ArrayList<TrackerItemUpdateFailure>();

                    ActionData<Set<ActionOptions>> context = new ActionData<Set<ActionOptions>>(request, EnumSet.of(ActionOptions.DONT_INDEX, ActionOptions.MASS_EDIT));
                    final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

                    for (TrackerItemDto item :  allProperlyLoadedItems) {
                        try {
                            // The clone is the one changed and passed to update, while the loaded
                            // item stays as it was for the failure report and the layout lookup.
                            TrackerItemDto mutableItem = item.clone();

                            ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(item);
                            TrackerLayoutLabelDto field = layout.getField(TrackerLayoutLabelDto.VERSION_LABEL_ID);

                            if (newRelease == null) {
                                field.setValue(mutableItem, null);
                            } else {
                                field.setValue(mutableItem, ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, item.getTracker().getId(), field.getId(), "9-" + newRelease.getId().toString()));
                            }

                            // Each item's exception is caught here, so one bad item does not stop
                            // the others in the same transaction; failures are reported in the
                            // returned view instead.
                            update(user, mutableItem, context);

                        } catch (Exception e) {
                            // Only the first 12 failures are kept with their details; the rest are
                            // only counted. Example: 20 failures give 12 entries and a count of 8
                            // for the "too many" message.
                            if (failedUpdates.size() < MAX_NUMBER_OF_ERROR_ENTRIES) {
                                failedUpdates.add(new TrackerItemUpdateFailure(item.getId().toString(), item.getKeyAndId(), e.getMessage()));
                            } else {
                                numberOfRemainingFailedUpdates++;
                            }
                        }
                    }

                    if (!failedUpdates.isEmpty()) {
                        jsonView = new JsonView();

                        Map<String, Object> values = new HashMap<String, Object>(2);
                        Object[] messageArguments = null;

                        // The singular key is used for exactly one failure. The plural "too many"
                        // key, with the overflow count, is used only when failures went past the
                        // 12 kept.
                        String messageKey = "planner.release.update.failed";
                        if (failedUpdates.size() > 1) {
                            if (numberOfRemainingFailedUpdates > 0) {
                                messageKey = "planner.release.too.many.update.failed.plural";
                                messageArguments = new Object[] {numberOfRemainingFailedUpdates};
                            } else {
                                messageKey = "planner.release.update.failed.plural";
                            }
                        }
                        values.put("message", getMessageSource().getMessage(messageKey, messageArguments, request.getLocale()));
                        values.put("errors", failedUpdates);
                        jsonView.setJsonObject(values);
                    }

                    return jsonView;
                }
            });
        }

        return result;
    }

    public Map<Integer, List<VersionReferenceDto>> getReferenceFieldHistory(UserDto user, Collection<Integer> trackerItemIds,
            Integer fieldId, boolean removeUnresolved) {

        Map<Integer, List<VersionReferenceDto>> fieldHistoryResult = trackerItemDao.getReferenceFieldHistory(trackerItemIds, fieldId);

        List<ReferenceDto<?>> refs = new ArrayList<ReferenceDto<?>>();

        for(List<VersionReferenceDto> currentRefs : fieldHistoryResult.values()) {
            refs.addAll((List) currentRefs);
        }

        // All references across all items are resolved in one call, not item by item. Entries
        // still holding no DTO afterwards count as unresolved.
        EntityResolver.getInstance().resolve(user, refs, false);

        // remove references that could not be resolved
        if (removeUnresolved) {
            for(Map.Entry<Integer, List<VersionReferenceDto>> currentItemHistoryEntry : fieldHistoryResult.entrySet()) {
                List<VersionReferenceDto> references = currentItemHistoryEntry.getValue();
                List<VersionReferenceDto> remaining = new ArrayList<VersionReferenceDto>(references.size());
                for(VersionReferenceDto reference : references) {
                    if (reference.getDto() != null) {
                        remaining.add(reference);
                    }
                }
                // Each list is swapped for a filtered copy, so items whose references are all
                // unresolved keep an empty list, not a missing key.
                currentItemHistoryEntry.setValue(remaining);
            }
        }

        return fieldHistoryResult;
    }

    private void updateReleaseField(List<TrackerItemDto> items, UserDto user, HttpServletRequest request, Integer newReleaseId)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, ParseException {

        // Indexing is skipped for these updates, and they are marked as mass edits.
        ActionData<Set<ActionOptions>> context = new ActionData<Set<ActionOptions>>(request, EnumSet.of(ActionOptions.DONT_INDEX, ActionOptions.MASS_EDIT));

        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        for (TrackerItemDto item : items) {
            TrackerItemDto mutableItem = item.clone();

            ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(item);
            TrackerLayoutLabelDto field = layout.getField(TrackerLayoutLabelDto.VERSION_LABEL_ID);

            if (newReleaseId == null) {
                field.setValue(mutableItem, null);
            } else {
                // The release is set from a "9-<id>" reference string resolved for the item's own
                // tracker and field 31; a null id clears the field instead.
                field.setValue(mutableItem, ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, item.getTracker().getId(), field.getId(), "9-" + newReleaseId.toString()));
            }

            update(user, mutableItem, context);
        }
    }

    private Integer getCurrentSprintId( Collection<LabelDto> sprintTags, Integer trackerId, UserDto user) throws VetoException {
        Set<TrackerItemDto> currentSprints = new HashSet<TrackerItemDto>();
        for (LabelDto tag : sprintTags) {
            // Tags with no id are looked up by name first.
            if (tag.getId()==null) {
                tag = entityLabelManager.findTagByName(null, tag.getName());
            }
            List<EntityLabelDto> entityLabels = entityLabelManager.findAndResolveTrackerItemEntitiesByLabelAndTracker(tag.getId(), trackerId);
            if (CollectionUtils.isNotEmpty(entityLabels)) {
                for (EntityLabelDto entityLabel : entityLabels) {
                    if (entityLabel.getDto() instanceof TrackerItemDto) {
                        TrackerItemDto entity = (TrackerItemDto) entityLabel.getDto();
                        currentSprints.add(entity);
                    }
                }
            }
        }
        // Zero matching sprints returns null, exactly one returns its id, and more than one throws
        // a veto because the target would be ambiguous.
        if (currentSprints.size() == 0) {
            return null;
        } else if (currentSprints.size() == 1) {
            return currentSprints.iterator().next().getId();
        } else {
            throw new VetoException(getText(user.getLocale(), "tracker.action.removeTagsAction.moveItems.failed", "Failed to move items to the current sprint!"));
        }
    }

    /**
     * Move the items of a sprint when closing it
     * @param request the currently active request
     * @param previousSprint the closed sprint
     * @param sprintTags the tags of the closed sprint
     * @param inprogressItemsMove where to move the in progress items
     * @param openItemsMove where to move the open items
     * @param user the current user
     */
    public void moveItemsOnSprintClose(final HttpServletRequest request, final TrackerItemDto previousSprint,
            final Collection<LabelDto> sprintTags, final String inprogressItemsMove, final String openItemsMove, final UserDto user) {
        final Integer trackerId = previousSprint.getTracker().getId();
        List<TrackerItemDto> allItems = findTrackerItemsByRelease(user, previousSprint.getId(), false, null, false, false);
        if (CollectionUtils.isNotEmpty(allItems)) {
            List<TrackerItemDto> inProgressItems;
            List<TrackerItemDto> openItems;
            inProgressItems = new ArrayList<TrackerItemDto>((Collection<TrackerItemDto>) Collections2.filter(allItems,
                    IN_PROGRESS_ITEMS_PREDICATE));
            openItems = new ArrayList<TrackerItemDto>((Collection<TrackerItemDto>) Collections2.filter(allItems,
                    OPEN_ITEMS_PREDICATE));

            final List<TrackerItemDto> loadedInProgressItems = trackerItemDao.findById(user, PersistenceUtils.grabIds(inProgressItems));
            final List<TrackerItemDto> loadedOpenItems = trackerItemDao.findById(user, PersistenceUtils.grabIds(openItems));
            doInTransaction(new TransactionCallback<Void>() {

                @Override
                public Void doInTransaction(TransactionStatus transaction) throws VetoException {
                    Integer currentSprintId = null;
                    try {
                        // The sprint is looked up once, before any item moves, so more than one
                        // matching sprint vetoes the whole move before a single item is changed.
                        if ("currentSprint".equals(inprogressItemsMove) || "currentSprint".equals(openItemsMove)) {
                            currentSprintId = getCurrentSprintId(sprintTags, trackerId, user);
                        }
                        // The three targets are handled in this fixed order. If both options name
                        // the same target, in-progress and open items are moved together in one
                        // pass.
                        for (String moveItemTo : Arrays.asList("currentSprint",
                                                                                            "releaseBacklog",
                                                                                            "productBacklog")) {
                            List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();
                            if (moveItemTo.equals(inprogressItemsMove)) {
                                items.addAll(loadedInProgressItems);
                            }
                            if (moveItemTo.equals(openItemsMove)) {
                                items.addAll(loadedOpenItems);
                            }
                            if (CollectionUtils.isNotEmpty(items)) {
                                // With "currentSprint" chosen and no sprint found for the tags,
                                // these items are left where they are rather than cleared.
                                if ("currentSprint".equals(moveItemTo) && currentSprintId != null) {
                                    updateReleaseField(items, user, request, currentSprintId);
                                }
                                if ("releaseBacklog".equals(moveItemTo)) {
                                    IdentifiableDto parent = previousSprint.getParent();
                                    if (parent instanceof TrackerItemDto) {
                                        // The release backlog is the closed sprint's parent item.
                                        // When the parent is not a tracker item, the release is
                                        // cleared, the same as for the product backlog.
                                        updateReleaseField(items, user, request, parent.getId());
                                    } else {
                                        updateReleaseField(items, user, request, null);
                                    }
                                }
                                if ("productBacklog".equals(moveItemTo)) {
                                    updateReleaseField(items, user, request, null);
                                }
                            }
                        }
                        return null;
                    } catch (AccessRightsException ex) {
                        throw new VetoException(getText(user.getLocale(), "tracker.action.removeTagsAction.moveItems.permission.failed",
                                "You do not have permission to move items to the current sprint!"));
                    } catch (Exception ex) {
                        // Every failure, including a veto from the sprint lookup, becomes a
                        // VetoException thrown out of the transaction callback, so one failing
                        // item stops the whole move.
                        throw new VetoException(ex.getMessage());
                    }
                }
            });
        }
    }
}
