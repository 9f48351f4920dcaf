/*
 * Builds JsTreeNode trees for a tracker and its items, as seen by the current request user and,
 * when the request's "revision" parameter yields a baseline, as of that baseline. buildTrackerTree
 * picks a tracker view, loads the top-level items through getChildren, and turns each one into a
 * node with getTreeNodeForTrackerItem. That method sets the label, HTML title, icon, CSS classes
 * and attributes according to which fields the user may read or edit. Every item node then passes
 * through the decorators list in order, and the constructor registers a decorator that marks
 * reusable test cases. Field access checks go through a resolver chosen from the baseline, and
 * postProcessChildren and getPrefixForTrackerItem are hooks that subclasses can override.
 */
package com.oblavel.codebeamer.ajax.tree.trackertree;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineOrdering;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTrackerTreeBuilder extends AbstractTreeBuilder implements ITreeBuilder {

    /**
     * Type names written into a node's typeName; of these, the builders here set TRACKER_TYPE,
     * TRACKER_ITEM_TYPE and FOLDER_TYPE.
     */
    public static final String TRACKER_TYPE = "tracker";

    public static final String TRACKER_ITEM_TYPE = "tracker_item";

    public static final String TRACKER_VIEW_TYPE = "tracker_view";

    public static final String FOLDER_TYPE = "folder";

    public static final String INFORMATION_TYPE = "information";

    public static final String PROJECT_TYPE = "project";

    public static final String TRACKER_VIEW_ICON = "/images/view.png";

    private final Integer projectId;

    private final String contextPath;

    private final UserDto user;

    private final HttpServletRequest request;

    protected SimpleMessageResolver simpleMessageResolver;

    /**
     * Formatter for modification times in node titles, built in the constructor from the user's
     * pattern and time zone and the request locale.
     */
    private FastDateFormat dateTimeFomat;

    @Autowired
    protected TrackerViewManager trackerViewManager;

    @Autowired
    protected AssociationManager associationManager;

    @Autowired
    protected AssociationDao associationDao;

    @Autowired
    protected TrackerDao trackerDao;

    @Autowired
    protected TrackerItemDao trackerItemDao;

    @Autowired
    protected TrackerItemManager trackerItemManager;

    @Autowired
    protected ColoredEntityIconProvider coloredEntityIconProvider;

    @Autowired
    protected TrackerManager trackerManager;

    @Autowired
    private TrackerTreeBuilderSupport trackerTreeBuilderSupport;

    @Autowired
    private ArtifactDao artifactDao;

    private boolean onlyOpen;

    /**
     * Per-tracker view overrides keyed by tracker id; findViewForTracker falls back to the user's
     * selected view when a tracker has no entry.
     */
    private Map<Integer, TrackerViewDto> views = new HashMap<Integer, TrackerViewDto>();

    /**
     * Baseline resolved once, in the constructor, from the "revision" request parameter; when
     * non-null, field readability is judged against item history at the baseline's creation time.
     */
    private Baseline baseline;

    public AbstractTrackerTreeBuilder(Integer projectId, String contextPath, HttpServletRequest request) {
        // The decorators list is an instance field initialised before this body runs, so adding to
        // it here is valid; this decorator is the first entry unless a subclass changes the list.
        this.decorators.add(new ReferenceTestCasesJsTreeNodeDecorator());

        this.projectId = projectId;
        this.contextPath = contextPath;
        this.user = ControllerUtils.getCurrentUser(request);
        this.request = request;

        // Injection must happen before the next lines: artifactDao, used for the baseline lookup,
        // is an @Autowired field and stays null until then.
        ControllerUtils.autoWire(this, request);

        this.simpleMessageResolver = SimpleMessageResolver.getInstance(request);

        this.baseline = artifactDao.getBaseline(getRevision());
        this.dateTimeFomat = FastDateFormat.getInstance(this.user.getDateTimeFormatPattern(), this.user.getTimeZone(), request.getLocale());
    }

    /**
     * A new resolver is obtained on every call from the user's EntityCache: a historic one at the
     * baseline's creation time when a baseline is set, otherwise the current field handler.
     */
    private TrackerItemFieldHandler getResolver() {
        EntityCache cache = EntityCache.getInstance(this.user);
        TrackerItemFieldHandler resolver = this.baseline != null ?
                HistoricItemFieldResolver.getInstance(cache, this.baseline.getCreatedAt()) : TrackerItemFieldHandler.getInstance(cache);
        return resolver;
    }

    public List<TrackerItemDto> getChildren(TrackerDto tracker, Integer issueId, TrackerViewDto view) {
        // Runs the static query and then hands the list to the postProcessChildren hook, so
        // subclasses can filter or reorder without rewriting the query.
        return postProcessChildren(getChildrenForIssue(this.user, this.trackerItemDao, tracker, issueId, view));
    }

    /**
     * Called at {@link #getChildren(TrackerDto, Integer, com.oblavel.codebeamer.persistence.dto.TrackerViewDto)} after the child issues
     * were determined to do we want to process it a little more (e.g.: filter this or that).
     * <p>
     *     Subclasses should override this when they want to implement their custom retrieval.
     * </p>
     * @param childrenForIssue
     * @return
     */
    protected List<TrackerItemDto> postProcessChildren(List<TrackerItemDto> childrenForIssue) {
        return childrenForIssue;
    }

    /**
     * Loads the items of a tracker, optionally limited to direct children of issueId, keeps those
     * that pass the view, and sorts them. It needs no builder instance, taking the user and DAO as
     * arguments.
     */
    public static List<TrackerItemDto> getChildrenForIssue(UserDto user, TrackerItemDao trackerItemDao, TrackerDto tracker, Integer issueId,
            TrackerViewDto view) {
        Criteria criteria = new Criteria();
        // With a null issueId only the tracker condition applies, so every item of the tracker is
        // fetched and root filtering happens further down.
        criteria.add(0, Restrictions.eq("TASK.type_id", tracker.getId()));
        if (issueId != null) {
            criteria.add(1, Restrictions.eq("TASK.parent_id", issueId));
        }

        List<TrackerItemDto> items = trackerItemDao.findByCriteria(user, criteria);
        List<TrackerItemDto> children = new ArrayList<TrackerItemDto>();

        // A null result from the DAO is treated as no children, so callers always get a non-null
        // list.
        if (items == null) {
            // no children
            return children;
        }

        for (TrackerItemDto item : items) {
            // A null view means no filtering: every fetched item is kept.
            if (view != null && !view.evaluate(item)) {
                continue;
            } else {
                children.add(item);
            }
        }

        // Skips loading the outline ordering when nothing is left to sort.
        if (children.isEmpty()) {
            return children;
        }

        // Sorting uses the comparator of the tracker's outline ordering, loaded once per call.
        TrackerOutlineOrdering ordering = TrackerOutlineOrdering.getParagraphsWithoutBaseline(trackerItemDao, tracker.getId());

        Collections.sort(children, ordering.getTrackerItemComparator());

        // WE MUST FILTER OUT THE CHILDREN FOR ROOT WHO HAVE A PARENT ITEM
        if (issueId == null) {
            // For the root, only items without a parent are kept. Example: A has no parent and B
            // has parent A, giving [A]; if every item has a parent, this list stays empty and the
            // whole filtered, sorted list is returned instead.
            List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
            for (TrackerItemDto ti : children) {
                if (ti.getParent() == null) {
                    result.add(ti);
                }
            }
            if (!result.isEmpty()) {
                return result;
            }
        }

        return children;
    }

    /**
     * The node id is the tracker id as a string, the text is the branch-aware tracker name from
     * KeyAndIdUtils, and the icon URL is prefixed with contextPath. Returns the node it was given,
     * so calls can be chained.
     */
    public static JsTreeNode setupTrackerNode(JsTreeNode jsTreeNode, UserDto user, HttpServletRequest request,
                                              TrackerDto tracker, SimpleMessageResolver simpleMessageResolver,
                                              ColoredEntityIconProvider coloredEntityIconProvider,  String contextPath) {
        jsTreeNode.setId(String.valueOf(tracker.getId()));
        String trackerName = KeyAndIdUtils.getBranchNameWithTrackerName(request, user, tracker, false);
        jsTreeNode.setText(trackerName);
        jsTreeNode.setTypeName(TRACKER_TYPE)
                .setTrackerId(tracker.getId())
                .setEntityTypeId(EntityCache.TRACKER_TYPE)
                .setIcon(contextPath + coloredEntityIconProvider.getIconUrl(tracker))
                .setIconBgColor(coloredEntityIconProvider.getIconBgColor(tracker));
        return jsTreeNode;
    }

    /**
     * Build the node for the given tracker and all of the children items of this tracker
     *
     * @param tracker
     *            the tracker -> root treenode we are building
     * @return the {@link JsTreeNode} for this tracker
     */
    public JsTreeNode buildTrackerTree(TrackerDto tracker) {
        // The view comes from the views map first, otherwise from the user's selected view for
        // this tracker.
        TrackerViewDto view = findViewForTracker(tracker);

        // The plain tracker name set here is replaced by the text that setupTrackerNode writes.
        JsTreeNode trackerNode = new JsTreeNode(tracker.getId().toString(), tracker.getName());
        setupTrackerNode(trackerNode, this.user, this.request, tracker, null, coloredEntityIconProvider, getContextPath());

        // A null issueId asks for root items only; each is then built with recursive set, so its
        // subtree is filled in through getSubNodes.
        List<TrackerItemDto> childIssues = getChildren(tracker, null, view);

        List<TreeNode> children = new ArrayList<TreeNode>();
        for (TrackerItemDto child : childIssues) {
            JsTreeNode trackerItemNode = getTreeNodeForTrackerItem(child, getPrefixForTrackerItem(child, null), true);
            children.add(trackerItemNode);
        }
        trackerNode.setChildren(children);
        return trackerNode;
    }

    /**
     * Method returns the icon URL for a given tracker.
     *
     * @param tracker
     *            a tracker
     * @return the icon URL or <code>null</code>
     */
    protected String getIconUrlForTracker(TrackerDto tracker) {
        if (tracker == null) {
            return null;
        }

        return tracker.getIconUrl();
    }

    /**
     * Get a JsTreeNode for the given TrackerItemDto, with its children built if recursive is set
     *
     * @param ti
     *            the TrackerItemDto to build the treenode for
     * @return the {@link JsTreeNode} for the tracker item
     */
    protected JsTreeNode getTreeNodeForTrackerItem(TrackerItemDto ti, String prefix, boolean recursive) {
        // Both short overloads delegate to the five-argument builder with addNodeClass set to
        // true.
        return getTreeNodeForTrackerItem(ti, prefix, null, recursive, true);
    }

    protected JsTreeNode getTreeNodeForTrackerItem(TrackerItemDto ti, String prefix, String postfix, boolean recursive) {
        return getTreeNodeForTrackerItem(ti, prefix, postfix, recursive, true);
    }

    /**
     * Unlike the other overloads, this variant builds the base node through
     * TrackerTreeBuilderSupport rather than the five-argument method below. It then adds children
     * when recursive is set and runs the same decorators.
     */
    protected JsTreeNode getTreeNodeForTrackerItem(TrackerItemDto ti, String prefix, boolean recursive, boolean addNodeClass) {
        JsTreeNode node = trackerTreeBuilderSupport.getTreeNodeForTrackerItem(ti, prefix, addNodeClass, simpleMessageResolver, getContextPath(), getUser());
        if (recursive) {
            node.setChildren(getSubNodes(ti.getId().toString()));
        }

        // Each decorator receives the node returned by the previous one, so the order of the list
        // matters.
        for (JsTreeNodeDecorator decorator : this.decorators) {
            node = decorator.decorate(node, ti, this);
        }

        return node;
    }

    /**
     * Hook for extra per-item node changes; the builders apply every registered decorator to each
     * item node they make.
     */
    public interface JsTreeNodeDecorator {

        /**
         * Decorates a {@link JsTreeNode} of a {@link TrackerItemDto}.
         * <p>
         *     Implementations may add classes, attributes or icons to the {@link JsTreeNode}.
         * </p>
         */
        public JsTreeNode decorate(JsTreeNode node, TrackerItemDto item, AbstractTrackerTreeBuilder treeBuilder);
    }

    /**
     * Decorator which adds a "referenceTestCase" CSS class to all of the nodes for "Reference Test Cases" - decision is made based on the Boolean value
     * of the "Reusable" field, or of the "Reference" field if the former does not exist
     */
    public static class ReferenceTestCasesJsTreeNodeDecorator implements JsTreeNodeDecorator {
        private static final Logger logger = Logger.getLogger(ReferenceTestCasesJsTreeNodeDecorator.class);
        /**
         * Cache per decorator instance, keyed by tracker; entries expire 30 seconds after being
         * written, after which the layout is looked up again.
         */
        private Cache<TrackerDto, TrackerLayoutLabelDto> reusableFieldCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build();
        /**
         * Sentinel stored for trackers with neither field, because a Guava Cache loader may not
         * return null; it is turned back into null after the lookup by an identity comparison.
         */
        private static final TrackerLayoutLabelDto NOT_FOUND = new TrackerLayoutLabelDto();

        /**
         * Returns the tracker's "Reusable" field, else its "Reference" field, else null; any
         * failure while loading is logged at info level and also yields null.
         */
        private TrackerLayoutLabelDto findReusableField(final TrackerItemDto item, final UserDto user) {
            final TrackerDto tracker = item.getTracker();

            TrackerLayoutLabelDto referenceField = null;

            try {
                referenceField = reusableFieldCache.get(tracker, new Callable<TrackerLayoutLabelDto>() {
                    /**
                     * Computes or retrieves a value, or throws an exception if no
                     * value could be successfully computed.
                     *
                     * @throws Exception if no value can be computed
                     */
                    public TrackerLayoutLabelDto call() throws Exception {
                        // The layout is read through the current field handler for the user, not
                        // through the builder's baseline-aware resolver.
                        TrackerItemFieldHandler trackerItemFieldResolver = TrackerItemFieldHandler.getInstance(user);

                        BasicLayoutDto layout = trackerItemFieldResolver.getBasicLayout(tracker.getId());
                        TrackerLayoutLabelDto field = layout.getFieldByName("Reusable");
                        if (field == null) {
                            field = layout.getFieldByName("Reference");
                        }

                        if (field == null) {
                            return NOT_FOUND;
                        }

                        return field;
                    }
                });

                if (referenceField == NOT_FOUND) {
                    referenceField = null;
                }
            } catch (Throwable th) {
                logger.info("Failed to get reference field for <" + tracker + ">", th);
            }

            return referenceField;
        }

        @Override
        public JsTreeNode decorate(JsTreeNode node, TrackerItemDto item, AbstractTrackerTreeBuilder treeBuilder) {
            try {
                // Only items whose tracker is a test case tracker are examined; other nodes pass
                // through unchanged.
                if (item.getTracker().isTestCase()) {
                    UserDto user = treeBuilder.user;
                    TrackerLayoutLabelDto reusableField = findReusableField(item, user);
                    if (reusableField != null) {
                        Object value = reusableField.getValue(item);
                        // Only a value equal to Boolean.TRUE marks the node; null, false or any
                        // non-Boolean value leaves it unmarked.
                        boolean isReferenceTestCase = Boolean.TRUE.equals(value);
                        if (isReferenceTestCase) {
                            node.addCssClass("referenceTestCase");
                        }
                    }
                }
            } catch (Throwable th) {
                // Any failure is logged at debug level and the undecorated node is still returned,
                // so one bad item does not stop the tree from being built.
                logger.debug("Exception checking Reference TestCase class for " + item, th);
            }
            return node;
        }
    }

    /**
     * Decorators applied, in list order, to every tracker item node; the constructor adds
     * ReferenceTestCasesJsTreeNodeDecorator.
     */
    protected List<JsTreeNodeDecorator> decorators = new ArrayList<>();

    /**
     * Build a treenode from the given TrackerItemDto.
     * <p>
     * Children of the node are built only if recursive is set.
     *
     * @param ti
     *            the tracker item to build the {@link JsTreeNode} for
     * @return the {@link JsTreeNode} for the {@link TrackerItemDto}
     * @param postfix
     */
    protected JsTreeNode getTreeNodeForTrackerItem(TrackerItemDto ti, String prefix, String postfix, boolean recursive, boolean addNodeClass) {
        // Readability of the name decides the label: a readable item shows its HTML-escaped ReqIF
        // summary, or the "[No summary]" message when it has none, while an unreadable one shows
        // the "[Summary not readable]" message.
        boolean isNameListable = isNameListable(ti);
        boolean isNameEditable = isNameEditable(ti);
        String name;
        if (isNameListable) {
            String nameEscaped = ti.getReqIfSummary() == null ? null : StringEscapeUtils.escapeHtml4(ti.getReqIfSummary());
            name = nameEscaped == null
                    ? simpleMessageResolver.getMessage("tracker.view.layout.document.no.summary", "[No summary]") : nameEscaped;
        }
        else {
            name = simpleMessageResolver.getMessage("tracker.view.layout.document.summary.not.readable", "[Summary not readable]");
        }

        // The postfix becomes either empty or a single leading space plus the trimmed text.
        // Example: prefix "1.2 ", name "Intro" and postfix " draft " give "1.2 Intro draft"; a
        // whitespace-only postfix becomes one space.
        postfix = StringUtils.isEmpty(postfix) ? "" : " " + StringUtils.trim(postfix);
        String displayName = (StringUtils.isEmpty(prefix) ? "" : prefix) + name + postfix;

        // The readability flag is passed on so the title uses the raw item name only when the name
        // is readable.
        String htmlTitle = buildNodeTitle(ti, name, isNameListable);

        JsTreeNode node = new JsTreeNode(ti.getId().toString(), displayName, htmlTitle);
        if (recursive) {
            node.setChildren(getSubNodes(ti.getId().toString()));
        }

        // The normalised postfix is stored on the node, not the caller's argument.
        node = node.setTypeName(TRACKER_ITEM_TYPE).setTrackerId(ti.getTracker().getId()).setPrefix(prefix)
                .setPostfix(postfix).setEntityTypeId(EntityCache.TRACKER_ITEM_TYPE)
                .setIcon(getContextPath() + coloredEntityIconProvider.getIconUrl(ti));

        // For a branch item the node's trackerId becomes the branch id, and the real tracker id is
        // kept in the "originalTrackerId" attribute.
        if (ti.getBranch() != null) {
            node.setTrackerId(ti.getBranch().getId());
            node.getAttr().put("originalTrackerId", ti.getTracker().getId().toString());
        }


        // The status colour is shown only if the user may read the status field; otherwise the
        // neutral colour is used.
        if (isStatusListable(ti)) {
            node.setIconBgColor(coloredEntityIconProvider.getIconBgColor(ti));
        } else {
            node.setIconBgColor(ColoredEntityIconProvider.neutralColor);
        }

        // Folders keep all other settings but switch their type name from TRACKER_ITEM_TYPE to
        // FOLDER_TYPE.
        if (ti.isFolder()) {
            node.setTypeName(FOLDER_TYPE);
        }

        if (addNodeClass) {
            // The class comes from the tracker type's enum name in lower case; for example, a type
            // constant named XYZ gives "xyz-node".
            String className = ti.getTracker().getType().name().toLowerCase() + "-node";
            node.addCssClass(className);
        }

        if (!isNameListable) {
            node.addClass("summary-not-readable");
        }

        // The "editable" attribute is written only when the name is both readable and editable;
        // otherwise it is absent.
        if (isNameListable && isNameEditable) {
            node.getAttr().put("editable", Boolean.TRUE.toString());
        }

        // The itemVersion attribute is written even when the version is null, and then holds null.
        node.getAttr().put("itemVersion", ti.getVersion() == null ? null : ti.getVersion().toString());

        // Decorators run last, so they see the fully configured node.
        for (JsTreeNodeDecorator decorator : this.decorators) {
            node = decorator.decorate(node, ti, this);
        }

        return node;
    }

    /**
     * Joins up to three parts with "; ". The first is the item's name, or the display label when
     * the name is unreadable or null. The status follows when present and readable, then the
     * modifier and formatted modification time when both are present and both fields are readable.
     */
    private String buildNodeTitle(TrackerItemDto ti, String name, boolean isNameReadable) {
        StringJoiner titleBuilder = new StringJoiner("; ");
        titleBuilder.add(isNameReadable && ti.getName() != null ? ti.getName() : name);

        if (ti.getStatus() != null && isStatusListable(ti)) {
            String statusPart = simpleMessageResolver.getMessage("wikilink.title.status", ti.getStatus().getName());
            titleBuilder.add(statusPart);
        }

        if (ti.getModifier() != null && ti.getModifiedAt() != null && isModifiedVisible(ti)) {
            String dateFormatted = this.dateTimeFomat.format(ti.getModifiedAt());
            String modifierPart = simpleMessageResolver.getMessage("wikilink.title.modified.by.combined", ti.getModifier().getName(), dateFormatted);
            titleBuilder.add(modifierPart);
        }
        return titleBuilder.toString();
    }

    protected boolean hasAccessField(TrackerItemDto ti, Integer fieldId) {
        // Each check asks a freshly obtained resolver, so the answer follows the baseline when one
        // is set.
        return getResolver().isFieldReadable(ti, fieldId);
    }

    protected boolean isNameEditable(TrackerItemDto ti) {
        // The name counts as editable when the name field survives filtering of the item layout
        // for editability.
        TrackerLayoutDto itemLayout = getResolver().getItemLayout(ti);
        // 2: keep only the fields editable for the item
        itemLayout = getResolver().filterFields(itemLayout, ti, 2);
        return itemLayout.getField(TrackerItemFieldHandler.NAME_LABEL_ID) != null;
    }

    protected boolean isNameListable(TrackerItemDto ti) {
        return hasAccessField(ti, TrackerSimpleLayoutDecorator.NAME_LABEL_ID);
    }

    protected boolean isStatusListable(TrackerItemDto ti) {
        return hasAccessField(ti, TrackerSimpleLayoutDecorator.STATUS_LABEL_ID);
    }

    protected boolean isModifiedVisible(TrackerItemDto ti) {
        // Modification info counts as visible only when both the modified-at and the modified-by
        // fields are readable.
        return hasAccessField(ti, TrackerSimpleLayoutDecorator.MODIFIED_AT_LABEL_ID)
                && hasAccessField(ti, TrackerSimpleLayoutDecorator.MODIFIED_BY_LABEL_ID);
    }

    protected TrackerViewDto findViewForTracker(TrackerDto tracker) {
        TrackerViewDto view = getViews().get(tracker.getId());
        if (view == null) {
            view = trackerViewManager.findSelected(getUser(), tracker, getRequest());
        }
        return view;
    }

    protected String getPrefixForTrackerItem(TrackerItemDto ti, ReleaseId releaseId) {
        // The base builder uses no prefix and ignores releaseId, so labels start directly with the
        // name.
        return "";
    }

    @Override
    public String getParentNodeId(String nodeId) {
        // The base builder does not resolve parent ids and returns null for every node.
        return null;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public String getContextPath() {
        return contextPath;
    }

    public UserDto getUser() {
        return user;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public boolean isOnlyOpen() {
        return onlyOpen;
    }

    public void setOnlyOpen(boolean onlyOpen) {
        this.onlyOpen = onlyOpen;
    }

    /**
     * Views of the trackers in the treeview, by tracker id
     *
     * @return the views by tracker id
     */
    public Map<Integer, TrackerViewDto> getViews() {
        // Returns the live map, so entries that callers put in are seen by findViewForTracker.
        return views;
    }

    /**
     * Views of the trackers in the treeview, by tracker id
     *
     * @param views
     *            the views by tracker id
     */
    public void setViews(Map<Integer, TrackerViewDto> views) {
        // Replaces the map reference; later lookups use the given map.
        this.views = views;
    }

    protected Integer getRevision() {
        // A missing or blank "revision" parameter becomes null before conversion.
        String revision = StringUtils.trimToNull(getRequest().getParameter("revision"));
        return Common.tryToCreateInteger(revision);
    }
}
