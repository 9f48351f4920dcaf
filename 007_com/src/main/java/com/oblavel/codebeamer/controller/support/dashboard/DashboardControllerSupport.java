/*
 * Backs the dashboard controllers with rendering, editing and storage of dashboards whose widget
 * layout is stored as a JSON string per dashboard. Each editing operation loads the layout through
 * retireveWidgetContainer, which deserializes it or rebuilds a default layout from legacy content,
 * then changes the in-memory container and writes the whole tree back through
 * storeWidgetContainer. Rendering methods build a RenderingContext from the request and the
 * dashboard page, adding attribute flags per use case, and then let the widget or container
 * produce HTML, sometimes wrapped in a Velocity template. Widgets are created through factories
 * looked up by type name in the injected widgetFactories map. A DashboardPersistenceManager,
 * chosen by createDashboardPersistenceManager for top, project or tracker level, is passed into
 * nearly every call and scopes where dashboards are read and written.
 */
package com.oblavel.codebeamer.controller.support.dashboard;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.dashboard.persistence.DashboardPersistenceManager;
import com.oblavel.codebeamer.controller.support.dashboard.persistence.ProjectLevelDashboardPersistenceManagerFactory;
import com.oblavel.codebeamer.controller.support.dashboard.persistence.TopLevelDashboardPersistenceManagerFactory;
import com.oblavel.codebeamer.controller.support.dashboard.persistence.TrackerLevelDashboardPersistenceManagerFactory;
import com.oblavel.codebeamer.dashboard.component.common.Position;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.InternalWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutBackwardsCompatibilityFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutContainer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.SubTypeWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetContainer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.containers.grid.FixedGridLayout;
import com.oblavel.codebeamer.dashboard.component.containers.grid.FixedGridLayoutFactory;
import com.oblavel.codebeamer.dashboard.component.exception.DashboardLoadingException;
import com.oblavel.codebeamer.dashboard.component.exception.InvalidDashboardContentException;
import com.oblavel.codebeamer.dashboard.component.exception.ValidationError;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetNotPresentException;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetValidationException;
import com.oblavel.codebeamer.dashboard.component.serializer.ComponentTreeConverter;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.LayoutType;
import com.oblavel.codebeamer.dashboard.component.widgets.common.LivePreviewWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedLayout;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetPreviewErrorRenderer;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyWikiPageDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;

@Component
public class DashboardControllerSupport {

    /**
     * Logs preview failures at info level and, at warn level, layouts that had to be rebuilt from
     * unreadable content.
     */
    private static final Logger logger = Logger.getLogger(DashboardControllerSupport.class);

    /**
     * Format for Validate messages; the %s is filled with the parameter name, giving for example
     * "The value dashboardId must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    /**
     * Widget factories keyed by widget type name, injected by bean name rather than through the
     * constructor; every widget creation and rebuild looks up its factory here, and a type with no
     * entry makes the creating method return null or false.
     */
    @SuppressWarnings("rawtypes")
    @Resource(name = "widgetFactories")
    protected Map<String, WidgetFactory<Widget>> widgetFactories;

    /**
     * Used only to resolve a project id into a ProjectDto when choosing a project-level
     * persistence manager.
     */
    private final ProjectManager projectManager;

    /**
     * Used only to resolve a tracker id into a TrackerDto when choosing a tracker-level
     * persistence manager.
     */
    private final TrackerManager trackerManager;

    /**
     * Factories for the three dashboard scopes; createDashboardPersistenceManager picks exactly
     * one of them from which of projectId and trackerId is given.
     */
    private final TopLevelDashboardPersistenceManagerFactory topLevelDashboardPersistenceManagerFactory;

    private final ProjectLevelDashboardPersistenceManagerFactory projectLevelDashboardPersistenceManagerFactory;

    private final TrackerLevelDashboardPersistenceManagerFactory trackerLevelDashboardPersistenceManagerFactory;

    /**
     * The single converter used both to serialize layouts on write and to deserialize them on
     * read, so whatever storeWidgetContainer writes is what deserializeLayout and
     * rewriteWidgetReferences later parse.
     */
    private final ComponentTreeConverter<String> jsonComponentTreeConverter;

    private final RenderingContextFactory renderingContextFactory;

    /**
     * Supplies the empty grid that every newly created dashboard starts from.
     */
    private final FixedGridLayoutFactory fixedGridLayoutFactory;

    private final TemplateRenderer templateRenderer;

    private final IssueStatusStyles issueStatusStyles;

    private final LocalizedTextRetriever localizedTextRetriever;

    /**
     * Turns non-JSON layout content into a default widget and layout when a stored dashboard
     * cannot be parsed.
     */
    private final LayoutBackwardsCompatibilityFactory layoutBackwardsCompatibilityFactory;

    /**
     * All collaborators arrive through this constructor except widgetFactories, which is filled by
     * field injection after construction, so it must not be used here.
     */
    @Autowired
    public DashboardControllerSupport(final ProjectManager projectManager, final TrackerManager trackerManager,
            final TopLevelDashboardPersistenceManagerFactory topLevelDashboardPersistenceManagerFactory,
            final ProjectLevelDashboardPersistenceManagerFactory projectLevelDashboardPersistenceManagerFactory,
            final TrackerLevelDashboardPersistenceManagerFactory trackerLevelDashboardPersistenceManagerFactory,
            @Qualifier("jsonComponentTreeConverter") final ComponentTreeConverter<String> jsonComponentTreeConverter,
            final RenderingContextFactory renderingContextFactory, final FixedGridLayoutFactory fixedGridLayoutFactory,
            final TemplateRenderer templateRenderer, IssueStatusStyles issueStatusStyles,
            LocalizedTextRetriever localizedTextRetriever, LayoutBackwardsCompatibilityFactory layoutBackwardsCompatibilityFactory) {
        super();
        this.projectManager = projectManager;
        this.trackerManager = trackerManager;

        this.topLevelDashboardPersistenceManagerFactory = topLevelDashboardPersistenceManagerFactory;
        this.projectLevelDashboardPersistenceManagerFactory = projectLevelDashboardPersistenceManagerFactory;
        this.trackerLevelDashboardPersistenceManagerFactory = trackerLevelDashboardPersistenceManagerFactory;

        this.jsonComponentTreeConverter = jsonComponentTreeConverter;
        this.renderingContextFactory = renderingContextFactory;
        this.fixedGridLayoutFactory = fixedGridLayoutFactory;
        this.templateRenderer = templateRenderer;
        this.issueStatusStyles = issueStatusStyles;
        this.localizedTextRetriever = localizedTextRetriever;
        this.layoutBackwardsCompatibilityFactory = layoutBackwardsCompatibilityFactory;
    }

    /**
     * Renders a whole dashboard; the container is loaded first, which may already rewrite a legacy
     * layout into JSON before anything is displayed.
     */
    public String renderDashboard(final HttpServletRequest request, final DashboardPersistenceManager persistenceManager,
            Integer dashboardId) {
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");

        // Loading the container before fetching the page means a rebuilt default layout is already
        // stored when the page is read.
        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        final WikiPageDto dashboard = persistenceManager.getDashboard(dashboardId);
        final RenderingContext renderingContext = renderingContextFactory.createInstance(request, dashboard,
                Collections.emptyMap());

        // Recorded before rendering, so the visit enters the history even if renderToHtml throws
        // afterwards.
        addToHistory(request, dashboard);

        return widgetContainer.renderToHtml(renderingContext);
    }

    /**
     * Renders the editor form of an existing widget; a null widget yields
     * WidgetNotPresentException rather than a Validate failure, so callers can tell a missing
     * widget apart from bad arguments.
     */
    public String renderWidgetEditor(HttpServletRequest request, DashboardPersistenceManager persistenceManager,
            Integer dashboardId, final Widget widget, final boolean isErrorResponse) {
        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");

        Map<RenderingContextAttribute, Object> attributes = new HashMap<>();
        // Only on an error response for a live-preview widget is the compatibility test skipped,
        // so the editor can show the values that just failed instead of rejecting them again.
        if (isErrorResponse && (widget instanceof LivePreviewWidget)) {
            attributes.put(RenderingContextAttribute.SKIP_ATTRIBUTE_COMPATIBILITY_TEST, Boolean.TRUE);
        }

        if (widget == null) {
            throw new WidgetNotPresentException();
        }

        RenderingContext renderingContext = renderingContextFactory.createInstance(request,
                persistenceManager.getDashboard(dashboardId), attributes);

        return widget.renderEditorToHtml(renderingContext);
    }

    /**
     * Renders a widget editor wrapped in the dashboard/wiki-container.vm template; the template
     * receives the widget, its rendering context, the issue status palette colors and whether the
     * dashboard may be edited.
     */
    public String renderWidgetEditorInWidgetContainer(final HttpServletRequest request,
            final DashboardPersistenceManager persistenceManager, final Integer dashboardId, final Widget widget) {

        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

        final RenderingContext renderingContext = renderingContextFactory.createInstance(request,
                persistenceManager.getDashboard(dashboardId), Collections.emptyMap());

        VelocityContext context = new VelocityContext();
        context.put("widget", widget);
        context.put("renderingContext", renderingContext);

        // calculate how the font color and other features of the issue status configuration should be styled
        context.put("paletteColors", issueStatusStyles.getPaletteColors());
        // Editability is asked per call from the persistence manager, so the same widget can
        // render as editable on one dashboard scope and read-only on another.
        context.put("editable", persistenceManager.isDashboardEditable(dashboardId));

        return templateRenderer.renderTemplateOnPath("dashboard/wiki-container.vm", context, null);
    }

    /**
     * Renders only the widget body, with a context carrying no extra attributes, unlike
     * renderWidgetPreview which marks the render as a preview.
     */
    public String renderWidget(final HttpServletRequest request,
            final DashboardPersistenceManager persistenceManager, final Integer dashboardId, final Widget widget) {

        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

        final RenderingContext renderingContext = renderingContextFactory.createInstance(request,
                persistenceManager.getDashboard(dashboardId), Collections.emptyMap());

        return widget.renderToHtml(renderingContext);
    }

    /**
     * Renders a widget for preview: the context allows cached content and is flagged as a preview;
     * validation or rendering exceptions from the widget propagate to the caller, as
     * populateEditorModel relies on.
     */
    public String renderWidgetPreview(HttpServletRequest request,
            DashboardPersistenceManager persistenceManager, Integer dashboardId, final Widget widget) {

        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

        Map<RenderingContextAttribute, Object> attributes = new HashMap<>();
        attributes.put(RenderingContextAttribute.CACHED_CONTENT_ALLOWED, Boolean.TRUE);
        attributes.put(RenderingContextAttribute.PREVIEW, Boolean.TRUE);
        final RenderingContext renderingContext = renderingContextFactory.createInstance(request,
                persistenceManager.getDashboard(dashboardId), attributes);

        return widget.renderToHtml(renderingContext);
    }

    /**
     * Renders a widget inside the dashboard/widget.vm template with the same context keys as
     * renderWidgetEditorInWidgetContainer, throwing WidgetNotPresentException for a null widget.
     */
    @SuppressWarnings("rawtypes")
    public String renderWidgetInContainer(final HttpServletRequest request,
            final DashboardPersistenceManager persistenceManager, final Integer dashboardId, Widget widget) {

        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");

        if (widget == null) {
            throw new WidgetNotPresentException();
        }

        RenderingContext renderingContext = renderingContextFactory.createInstance(request,
            persistenceManager.getDashboard(dashboardId), Collections.emptyMap());

        VelocityContext context = new VelocityContext();
        context.put("widget", widget);
        context.put("renderingContext", renderingContext);

        // calculate how the font color and other features of the issue status configuration should be styled
        context.put("paletteColors", issueStatusStyles.getPaletteColors());
        context.put("editable", persistenceManager.isDashboardEditable(dashboardId));

        return templateRenderer.renderTemplateOnPath("dashboard/widget.vm", context, null);
    }

    /**
     * Creates a bare widget of the given type, or returns null for an unknown type; subType is
     * passed on only when the factory is a SubTypeWidgetFactory and is ignored otherwise.
     */
    @SuppressWarnings({ "unchecked" })
    public Widget createWidgetByType(String widgetType, String subType) {
        Widget widget = null;
        WidgetFactory<Widget> widgetFactory = widgetFactories.get(widgetType);
        if (widgetFactory != null) {
            if (widgetFactory instanceof SubTypeWidgetFactory) {
                SubTypeWidgetFactory subTypeWidgetFactory = (SubTypeWidgetFactory) widgetFactory;
                widget = subTypeWidgetFactory.createInstance(subType);
            } else {
                widget = widgetFactory.createInstance();
            }
        }
        return widget;
    }

    /**
     * Looks up the localized default title for a widget; a null or empty key returns "" without
     * touching the request, otherwise the request locale selects the text.
     */
    public String getWidgetDefaultTitle(HttpServletRequest request, String defaultTitleKey) {
        String title = "";
        if (StringUtils.isNoneEmpty(defaultTitleKey)) {
            title = localizedTextRetriever.getText(request.getLocale(), defaultTitleKey, "", Boolean.FALSE);
        }
        return title;
    }

    /**
     * Renders the editor for a widget not yet on the dashboard; NEW_WIDGET is always set, and
     * INCREMENTAL_RENDER only when the caller passes a non-null flag, so a null leaves the
     * widget's own default in force.
     */
    public String renderNewWidgetEditor(HttpServletRequest request, DashboardPersistenceManager persistenceManager,
            Integer dashboardId, Widget widget, Boolean incrementalRender, final boolean isErrorResponse) {
        Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

        Map<RenderingContextAttribute, Object> attributes = new HashMap<>();
        if (incrementalRender != null) {
            attributes.put(RenderingContextAttribute.INCREMENTAL_RENDER_ATTRIBUTE, incrementalRender);
        }

        // Same rule as in renderWidgetEditor: only an error response for a live-preview widget
        // skips the compatibility test.
        if (isErrorResponse && (widget instanceof LivePreviewWidget)) {
            attributes.put(RenderingContextAttribute.SKIP_ATTRIBUTE_COMPATIBILITY_TEST, Boolean.TRUE);
        }

        attributes.put(RenderingContextAttribute.NEW_WIDGET, Boolean.TRUE);
        RenderingContext renderingContext = renderingContextFactory.createInstance(request,
                persistenceManager.getDashboard(dashboardId), attributes);

        return widget.renderEditorToHtml(renderingContext);
    }

    /**
     * Creates a new dashboard.
     */
    public Integer createDashboard(final DashboardPersistenceManager persistenceManager, String name,
            String description, ArtifactDto parent) {
        // Every new dashboard starts as the JSON of an empty FixedGridLayout, so later reads
        // always find parseable content; the returned id comes from the persistence manager.
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");

        final WidgetContainer container = fixedGridLayoutFactory.createInstance();
        final String layout = jsonComponentTreeConverter.serialize(container);
        return persistenceManager.createDashboard(layout, name, description, parent);
    }

    /**
     * Changes only name and/or description; a null argument leaves that field as stored.
     */
    public void updateDashboard(final DashboardPersistenceManager persistenceManager, Integer dashboardId, String name,
            String description) {
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");

        // The fetched page is cloned and the clone is edited and passed to updateDashboard, so the
        // instance returned by getDashboard is not modified.
        WikiPageDto dashboard = (WikiPageDto) persistenceManager.getDashboard(dashboardId).clone();
    	if (name != null) {
    		dashboard.setName(name);
    	}
    	if (description != null) {
    		dashboard.setDescription(description);
    	}
        persistenceManager.updateDashboard(dashboard, null);
    }

    /**
     * Adds a widget to the dashboard.
     *
     * @see AbstractWidget
     * @param persistenceManager
     *            persistence manager instance
     * @param dashboardId
     *            id of the dashboard
     * @param widgetType
     *            type of the widget to add
     * @param title
     *            title in the container
     * @param isPinned
     *            display the widget in pinned state
     * @param color
     *            header color of the widget
     * @param headerHidden
     *            show/hide the widget header
     * @param columnNumber
     *            column number in the container to add the new widget
     * @param rowNumber
     *            row number in the container to add the new widget
     * @param params
     *            parameters of the widget
     */
    public Widget addWidget(final DashboardPersistenceManager persistenceManager, Integer dashboardId,
            String widgetType, String title, boolean isPinned, String color, boolean headerHidden, Integer columnNumber,
            Integer rowNumber, Map<String, String> params) {
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(widgetType, NULL_MESSAGE_FORMAT, "widgetType");
        Validate.notNull(columnNumber, NULL_MESSAGE_FORMAT, "columnNumber");
        Validate.notNull(rowNumber, NULL_MESSAGE_FORMAT, "rowNumber");

        // A null params map is replaced by an empty one so the factory always receives a map.
        if (params == null) {
            params = Collections.emptyMap();
        }

        Widget result = null;

        // The container is loaded before the type is checked, so even a call with an unknown type
        // can cause a rebuilt legacy layout to be stored by retireveWidgetContainer.
        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        final WidgetFactory<Widget> widgetFactory = widgetFactories.get(widgetType);

        if (widgetFactory != null) {
            // The requested row is shifted down past pinned or empty slots above it; see
            // calculatePosition for a worked example.
            final Position position = calculatePosition(columnNumber, rowNumber, widgetContainer);

            // Each new widget receives a random UUID string as id, so adding the same type twice
            // gives two distinct widgets.
            final Widget widget = widgetFactory.createInstance(UUID.randomUUID().toString(), params);
            widget.setTitle(title);
            widget.setPinned(isPinned);
            widget.setColor(color);
            widget.setHeaderHidden(headerHidden);
            // The saved version is set to the widget's current version at creation, marking the
            // stored state as up to date.
            widget.setSavedVersion(widget.getVersion());
            widgetContainer.addWidget(widget, position);

            result = widget;
        }

        // The layout is written back only when a widget was added; an unknown type returns null
        // and leaves storage untouched.
        if (result != null) {
            storeWidgetContainer(persistenceManager, dashboardId, widgetContainer);
        }

        return result;
    }

    /**
     * Adds a copy of an existing widget to the same dashboard; only types whose factory is an
     * InternalWidgetFactory can be cloned, otherwise null is returned and nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public Widget addCloneOfWidget(final DashboardPersistenceManager persistenceManager, Integer dashboardId,
            final Widget widget, Locale locale) {
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(widget, NULL_MESSAGE_FORMAT, "widget");

        Widget result = null;

        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        final WidgetFactory<Widget> widgetFactory = widgetFactories.get(widget.getTypeName());

        if (widgetFactory != null && (widgetFactory instanceof InternalWidgetFactory)) {
            InternalWidgetFactory<Widget> internalWidgetFactory = (InternalWidgetFactory<Widget>) widgetFactory;

            // Clones always go to column 0, starting from row 0 and shifted past any leading
            // pinned or empty slots.
            final Position position = calculatePosition(0, 0, widgetContainer);

            // The clone gets a new UUID, is created unpinned with the STRETCH pinned layout and
            // takes over the source's attributes, color and header visibility.
            final Widget clonedWidget = internalWidgetFactory.createClone(UUID.randomUUID().toString(),
                widget.getTitle(), false, PinnedLayout.STRETCH.getName(), widget.getAttributes());
            clonedWidget.setColor(widget.getColor());
            clonedWidget.setHeaderHidden(widget.isHeaderHidden());
            clonedWidget.setSavedVersion(widget.getVersion());

            // The title is wrapped through the "widget.cloned.title" text, defaulting to "Copy of
            // {0}"; a source titled Sales becomes "Copy of Sales" when no translation exists.
            clonedWidget.setTitle(localizedTextRetriever.getText(locale, "widget.cloned.title", "Copy of {0}", clonedWidget.getTitle()));
            widgetContainer.addWidget(clonedWidget, position);

            result = clonedWidget;
        }

        if (result != null) {
            storeWidgetContainer(persistenceManager, dashboardId, widgetContainer);
        }

        return result;
    }

    /**
     * Builds a widget in memory only, with a fresh UUID and the given title, without touching any
     * stored layout; returns null for an unknown type, and the flag is passed to the factory
     * unchanged.
     */
    @SuppressWarnings({ "unchecked" })
    public Widget createWidgetInstance(Integer dashboardId, String widgetType, String title,
            HashMap<String, String> params, boolean valdidate) {
        final WidgetFactory<Widget> widgetFactory = widgetFactories.get(widgetType);

        if (widgetFactory != null) {
            final Widget widget = widgetFactory.createInstance(UUID.randomUUID().toString(), params, valdidate);
            widget.setTitle(title);
            return widget;
        }
        return null;
    }

    /**
     * Moves a widget to a new position on the dashboard.
     *
     * @see AbstractWidget
     * @param persistenceManager
     *            persistence manager instance
     * @param dashboardId
     *            id of the dashboard
     * @param widgetId
     *            id of the widget that should be moved
     * @param rowNumber
     *            new row number of the widget
     * @param columnNumber
     *            new column number of the widget
     */
    public boolean moveWidget(final DashboardPersistenceManager persistenceManager, final Integer dashboardId,
            final String widgetId, final Integer columnNumber, final Integer rowNumber) {
        // Unlike addWidget, the target position is used exactly as given, with no shift past
        // pinned or empty slots.
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(widgetId, NULL_MESSAGE_FORMAT, "widgetId");
        Validate.notNull(columnNumber, NULL_MESSAGE_FORMAT, "columnNumber");
        Validate.notNull(rowNumber, NULL_MESSAGE_FORMAT, "rowNumber");

        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        // Position takes the row first and the column second, the reverse of this method's
        // parameter order.
        final Position position = new Position(rowNumber, columnNumber);
        widgetContainer.moveWidget(widgetId, position);

        // Always returns true once the layout is stored; failures inside moveWidget surface as
        // exceptions, not as false.
        storeWidgetContainer(persistenceManager, dashboardId, widgetContainer);
        return true;
    }

    public boolean removeWidget(final DashboardPersistenceManager persistenceManager, Integer dashboardId,
            final String widgetId) {
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        // notBlank rejects an empty or whitespace-only id as well as null.
        Validate.notBlank(widgetId, NULL_MESSAGE_FORMAT, "widgetId");

        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        widgetContainer.removeWidget(widgetId);

        storeWidgetContainer(persistenceManager, dashboardId, widgetContainer);
        return true;
    }

    /**
     * Changes the grid layout type and stores it; only a FixedGridLayout can be resized, any other
     * container returns false and is not written back.
     */
    public boolean resizeContainer(final DashboardPersistenceManager persistenceManager, final Integer dashboardId,
            final LayoutType layoutType) {

        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(layoutType, NULL_MESSAGE_FORMAT, "layoutType");

        boolean result = false;
        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        if (widgetContainer instanceof FixedGridLayout) {
            final FixedGridLayout fixedGridLayout = (FixedGridLayout) widgetContainer;
            fixedGridLayout.resize(layoutType);
            storeWidgetContainer(persistenceManager, dashboardId, fixedGridLayout);
            result = true;
        }

        return result;
    }

    /**
     * Updates the parameters of the selected widget. The id of the widget must
     * not be changed.
     *
     * @see AbstractWidget
     * @param persistenceManager
     *            persistence manager instance
     * @param dashboardId
     *            id of the dashboard
     * @param widgetId
     *            id of the widget
     * @param title
     *            title of the widget
     * @param color
     *            header color of the widget
     * @param headerHidden
     *            show/hide the widget header
     * @param params
     *            new parameter set of the widget
     */
    @SuppressWarnings("unchecked")
    public boolean updateWidget(final DashboardPersistenceManager persistenceManager, Integer dashboardId,
            String widgetId, String title, String color, boolean headerHidden, String pinnedLayout,
            HashMap<String, String> params) {
        // Replaces a widget by a freshly built instance with the same id and new parameters;
        // returns false and stores nothing when the id is not found or its type has no factory.
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(widgetId, NULL_MESSAGE_FORMAT, "widgetId");

        // A null params map becomes an empty mutable map before being handed to the factory.
        HashMap<String, String> currentParams = params;
        if (currentParams == null) {
            currentParams = new HashMap<>();
        }

        boolean result = false;

        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        Widget widget = widgetContainer.getWidgetById(widgetId);
        final WidgetFactory<Widget> widgetFactory = widget != null ? widgetFactories.get(widget.getTypeName()) : null;
        if ((widgetFactory != null) && (widget != null)) {
            // Rebuilding through the factory, rather than editing the stored widget, means
            // parameters left out of params are not carried over from the old instance.
            final Widget updatedWidget = widgetFactory.createInstance(widget.getId(), currentParams);
            updatedWidget.setTitle(title);
            updatedWidget.setColor(color);
            // The pinned state is taken from the stored widget, not from the request, so this
            // method never pins or unpins; pinUnpinWidget does that.
            updatedWidget.setPinned(widget.isPinned());
            updatedWidget.setHeaderHidden(headerHidden);
            updatedWidget.setSavedVersion(updatedWidget.getVersion());

            // For a pinned widget an unrecognized pinnedLayout name leaves the factory default in
            // place; an unpinned widget always gets an empty pinned layout.
            if (widget.isPinned()) {
                PinnedLayout layout = PinnedLayout.getInstance(pinnedLayout);
                if (layout != null) {
                    updatedWidget.setPinnedLayout(layout.getName());
                }
            } else {
                updatedWidget.setPinnedLayout("");
            }

            widgetContainer.replaceWidget(updatedWidget);
            result = true;
        }

        if (result) {
            storeWidgetContainer(persistenceManager, dashboardId, widgetContainer);
        }

        return result;
    }

    /**
     * Sets or clears the pinned flag on one widget; returns false and stores nothing when the id
     * is not found or its type has no factory.
     */
    @SuppressWarnings("unchecked")
    public boolean pinUnpinWidget(final DashboardPersistenceManager persistenceManager, Integer dashboardId,
            String widgetId, boolean pinned) {
        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");
        Validate.notNull(widgetId, NULL_MESSAGE_FORMAT, "widgetId");

        boolean result = false;

        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        // Before pinning, every pinned widget in every column is unpinned, so pinning one widget
        // releases any other; unpinning leaves the other widgets as they are.
        if (pinned) {
            for (List<Widget> widgets : widgetContainer.getWidgets()) {
                for (Widget oldWidget : widgets) {
                    // Grid slots can hold null, so empty cells are skipped.
                    if (oldWidget != null && oldWidget.isPinned()) {
                        oldWidget.setPinned(false);
                        widgetContainer.replaceWidget(oldWidget);
                    }
                }
            }
        }

        Widget widget = widgetContainer.getWidgetById(widgetId);
        final WidgetFactory<Widget> widgetFactory = widget != null ? widgetFactories.get(widget.getTypeName()) : null;
        if ((widgetFactory != null) && (widget != null)) {
            widget.setPinned(pinned);
            widgetContainer.replaceWidget(widget);

            // Unpinning also clears the pinned layout so a later pin starts without a stale layout
            // name.
            if (!pinned) {
                widget.setPinnedLayout("");
            }

            result = true;
        }

        if (result) {
            storeWidgetContainer(persistenceManager, dashboardId, widgetContainer);
        }

        return result;
    }

    /**
     * Loads the layout and returns the widget with the given id; unlike most methods it does not
     * validate its arguments.
     */
    public Widget getWidget(final DashboardPersistenceManager persistenceManager, final Integer dashboardId,
            final String widgetId) {
        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        return widgetContainer.getWidgetById(widgetId);
    }

    /**
     * Chooses the persistence scope from the ids: neither gives top level, only projectId gives
     * project level, only trackerId gives tracker level, and both raise DashboardLoadingException.
     */
    public DashboardPersistenceManager createDashboardPersistenceManager(
            final HttpServletRequest request, final Integer projectId, final Integer trackerId) {

        final UserDto user = ControllerUtils.getCurrentUser(request);

        DashboardPersistenceManager result = null;

        if (projectId == null && trackerId == null) {
            result = topLevelDashboardPersistenceManagerFactory.createInstance(user);
        } else if (projectId != null && trackerId == null) {
            // An id the current user cannot resolve becomes DashboardLoadingException naming the
            // id, for example "Unknown project: 42".
            ProjectDto project = projectManager.findById(user, projectId);
            if (project == null) {
                throw new DashboardLoadingException("Unknown project: " + projectId.toString());
            }

            result = projectLevelDashboardPersistenceManagerFactory.createInstance(user, project);
        } else if (projectId == null && trackerId != null) {
            TrackerDto tracker = trackerManager.findById(user, trackerId);
            if (tracker == null) {
                throw new DashboardLoadingException("Unknown tracker: " + trackerId.toString());
            }

            result = trackerLevelDashboardPersistenceManagerFactory.createInstance(user, tracker);
        } else {
            throw new DashboardLoadingException("Specify a projectId or trackerId, but not both of them.");
        }

        return result;
    }

    /**
     * Shortcut for the normal, non-error editor request.
     */
    public void populateEditorModel(final HttpServletRequest request,
            final DashboardPersistenceManager dashboardPersistenceManager, final Widget widget,
            final Integer dashboardId, final Integer projectId, final String widgetId, final Integer columnNumber,
            final Integer rowNumber, final Model model) {
        this.populateEditorModel(request, dashboardPersistenceManager, widget, dashboardId, projectId, widgetId, columnNumber, rowNumber, model, false);
    }

    /**
     * Fills the editor page model with the rendered form, the ids and grid position, the default
     * title and, for live-preview widgets, a preview or an error panel; widget must be an
     * AbstractWidget, since its default title key is read through that cast.
     */
    public void populateEditorModel(final HttpServletRequest request,
            final DashboardPersistenceManager dashboardPersistenceManager, final Widget widget,
            final Integer dashboardId, final Integer projectId, final String widgetId, final Integer columnNumber,
            final Integer rowNumber, final Model model, final boolean isErrorResponse) {
            
        // The editor form is rendered first, so a null widget fails here with
        // WidgetNotPresentException before the AbstractWidget cast.
        final String editorForm = renderWidgetEditor(request, dashboardPersistenceManager, dashboardId, widget, isErrorResponse);
        model.addAttribute("editorForm", editorForm);
        model.addAttribute("projectId", projectId);
        model.addAttribute("widgetId", widgetId);
        model.addAttribute("dashboardId", dashboardId);
        model.addAttribute("widget", widget);
        model.addAttribute("widgetTitle", getWidgetDefaultTitle(request, ((AbstractWidget) widget).getDefaultTitleKey()));
        model.addAttribute("columnNumber", columnNumber);
        model.addAttribute("rowNumber", rowNumber);

        Boolean isLivePreviewWidget = (widget instanceof LivePreviewWidget);

        if (isLivePreviewWidget.equals(Boolean.TRUE)) {
            model.addAttribute("isLivePreviewWidget", Boolean.TRUE);

            // These attributes are used only for the error context below; the successful preview
            // path builds its own context in renderWidgetPreview.
            Map<RenderingContextAttribute, Object> attributes = new HashMap<>();
            if (isErrorResponse) {
                attributes.put(RenderingContextAttribute.SKIP_ATTRIBUTE_COMPATIBILITY_TEST, Boolean.TRUE);
            }

            String widgetPreview = "";
            // A failing preview does not fail the page: validation and rendering exceptions are
            // logged at info level and replaced by error markup, so the editor still opens.
            try {
                widgetPreview = renderWidgetPreview(request, dashboardPersistenceManager, dashboardId, widget);
            } catch (WidgetValidationException ex) {
                logger.info(ex.getMessage(), ex);

                RenderingContext renderingContext = renderingContextFactory.createInstance(request,
                    dashboardPersistenceManager.getDashboard(dashboardId), attributes);

                    //use an error renderer for error
                WidgetPreviewErrorRenderer widgetErrorRenderer = new WidgetPreviewErrorRenderer();
                // Validation failures get localized per-field messages built by
                // getLocalizedErrorList.
                widgetPreview = widgetErrorRenderer.render(renderingContext, ex,
                    getLocalizedErrorList(request, ex.getErrorList()));
            } catch (WidgetRenderingException ex) {
                logger.info(ex.getMessage(), ex);

                RenderingContext renderingContext = renderingContextFactory.createInstance(request,
                    dashboardPersistenceManager.getDashboard(dashboardId), attributes);

                    //use an error renderer for error
                WidgetPreviewErrorRenderer widgetErrorRenderer = new WidgetPreviewErrorRenderer();
                // Rendering failures carry no field errors, so the renderer receives null as the
                // list.
                widgetPreview = widgetErrorRenderer.render(renderingContext, ex, null);
            }

            model.addAttribute("widgetPreview", widgetPreview);
        } else {
            model.addAttribute("isLivePreviewWidget", Boolean.FALSE);
        }
    }

    /**
     * Returns the layout type of a grid dashboard, or null when the stored container is not a
     * FixedGridLayout.
     */
    public LayoutType getContainerLayout(DashboardPersistenceManager persistenceManager, Integer dashboardId) {

        Validate.notNull(persistenceManager, NULL_MESSAGE_FORMAT, "persistenceManager");
        Validate.notNull(dashboardId, NULL_MESSAGE_FORMAT, "dashboardId");

        LayoutType result = null;
        final WidgetContainer widgetContainer = retireveWidgetContainer(persistenceManager, dashboardId);
        if (widgetContainer instanceof FixedGridLayout) {
            final FixedGridLayout fixedGridLayout = (FixedGridLayout) widgetContainer;
            result = fixedGridLayout.getLayoutType();
        }

        return result;
    }

    /**
     * Parses a stored layout: null raises IllegalArgumentException, text not wrapped in braces
     * raises InvalidDashboardContentException carrying the raw text, and anything else goes to the
     * JSON converter.
     */
    public WidgetContainer deserializeLayout(String layout) {
        WidgetContainer container = null;
        if (layout != null) {
            if (isJsonNotation(layout)) {
                container = (WidgetContainer) jsonComponentTreeConverter.deserialize(layout);
            } else {
                throw new InvalidDashboardContentException("Dashboard layout is not a valid JSON.", layout);
            }
        } else {
            throw new IllegalArgumentException("Dashboard layout is empty, please double check that dashboard is present.");
        }
        return container;
    }

    /**
     * Adds the dashboard page to the current user's navigation history together with its project
     * id, or null when the page has no project.
     */
    public void addToHistory(HttpServletRequest request, WikiPageDto dashboard) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        History.add(user, 52, dashboard.getId(), null, dashboard.getProject() != null ? dashboard.getProject().getId() : null);
    }

    /**
     * After artifacts are copied, rewrites the ids referenced by widgets inside copied dashboards
     * so they point at the new copies; null artifacts or refMap make it do nothing.
     */
    public void rewriteWidgetReferences(UserDto user, HttpServletRequest request, TransactionStatus transaction,
            final Collection<? extends ArtifactDto> artifacts, final Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap)
            throws IOException {
        if ((artifacts != null) && (refMap != null)) {
            // convert original references map into <objectTypeId, <oldId, newId>>
            Map<Integer, Map<Integer, Integer>> convertedRefMap = new HashMap<>(refMap.size());
            for (Map.Entry<Integer, Map<ReferenceDto<?>, ReferableDto>> originalByType : refMap.entrySet()) {
                Map<ReferenceDto<?>, ReferableDto> typeIds = originalByType.getValue();
                if (typeIds != null) {
                    Map<Integer, Integer> convertedIds = new HashMap<>();
                    for (Map.Entry<ReferenceDto<?>, ReferableDto> referenceDtoReferableDtoEntry : typeIds.entrySet()) {
                        // Only targets that are IdentifiableDto have a numeric id to map to; other
                        // targets are skipped, and a type left with no mappings is dropped.
                        if (referenceDtoReferableDtoEntry.getValue() instanceof IdentifiableDto) {
                            convertedIds.put(referenceDtoReferableDtoEntry.getKey().getId(), ((IdentifiableDto) referenceDtoReferableDtoEntry.getValue()).getId());
                        }
                    }
                    if (!convertedIds.isEmpty()) {
                        convertedRefMap.put(originalByType.getKey(), convertedIds);
                    }
                }
            }

            Map<ArtifactDto, BinaryStreamDto> modifiedDashboards = new HashMap<>();

            for (ArtifactDto artifact : artifacts) {
                // Only dashboard artifacts hold a widget layout, so all other artifacts are passed
                // over.
                if (artifact.isDashboard()) {
                    WikiPageDto dashboardArtifact;

                    if (artifact instanceof WikiPageDto) {
                        dashboardArtifact = (WikiPageDto) artifact;
                    } else {
                        // Non-page artifacts are narrowed to a WikiPageDto so their wiki content
                        // can be read.
                        dashboardArtifact = WikiPageManager.narrow(artifact);
                    }

                    if (dashboardArtifact instanceof ReadOnlyWikiPageDto) {
                        dashboardArtifact = (ReadOnlyWikiPageDto) dashboardArtifact.clone();
                    }

                    String dashboardContent = WikiPageManager.getInstance().getWikiContent(dashboardArtifact);

                    // Blank content has no layout to rewrite and is not added to the update map.
                    if (StringUtils.isNotBlank(dashboardContent)) {
                        LayoutContainer dashboardContainer = jsonComponentTreeConverter.deserialize(dashboardContent);
                        dashboardContainer.replaceIdsAfterImport(convertedRefMap, request);
                        // The rewritten tree is serialized again and stored as UTF-8 bytes keyed
                        // by its page.
                        modifiedDashboards.put(dashboardArtifact, BinaryStreamDtoHelper.createFromBytes(jsonComponentTreeConverter.serialize(dashboardContainer).getBytes("UTF-8")));
                    }
                }
            }
            // Runs in the caller's transaction and is called even when no dashboard was changed.
            ArtifactDaoImpl.getInstance().updateAfterCopying(transaction, modifiedDashboards);
        }
    }

    /**
     * Renders the generic error page; the message defaults to "Failed to render dashboard number
     * {0}." with the id filled in, and a null id throws NullPointerException.
     */
    public String renderDashboardErrorPage(final Locale locale, Integer dashboardId) {
        VelocityContext context = new VelocityContext();
        context.put(
            "errorMessage",
            localizedTextRetriever.getText(locale, "dashboard.rendering.error.message",
                "Failed to render dashboard number {0}.", dashboardId.toString()));

        return templateRenderer.renderTemplateOnPath("dashboard/dashboard-error.vm", context, null);
    }

    /**
     * Turns validation errors into localized messages: the field label comes from
     * "widget.editor.field.label." plus the key, falling back to the raw key, and becomes
     * parameter 0 ahead of the error's own parameters.
     */
    public List<String> getLocalizedErrorList(final HttpServletRequest request,
        final List<ValidationError> valdiationErrors) {

        List<String> result = new ArrayList<>();

        SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

        for (ValidationError validationError : valdiationErrors) {
            String fieldName = localizedTextRetriever.getText(request.getLocale(),
                "widget.editor.field.label." + validationError.getKey(), validationError.getKey());

            List<String> messageParameters = new ArrayList<>();
            messageParameters.add(fieldName);

            if (validationError.getMessageParameters() != null) {
                messageParameters.addAll(validationError.getMessageParameters());
            }

            // The message key is "widget.editor.field.error." plus the error type name, so an
            // error of type T on field k resolves "widget.editor.field.error.T" with the label of
            // k first; a null error list throws NullPointerException in the loop.
            String message = resolver.getMessage(
                "widget.editor.field.error." + validationError.getValidationErrorType().name(),
                messageParameters.toArray());

            result.add(message);
        }

        return result;
    }

    /**
     * Loads and parses a dashboard layout; unparseable content is turned into a default layout
     * built around that content instead of failing, while a null layout still propagates
     * IllegalArgumentException.
     */
    private WidgetContainer retireveWidgetContainer(DashboardPersistenceManager persistenceManager, Integer dashboardId) {
        WidgetContainer container;
        String layout = persistenceManager.getDashboardLayout(dashboardId);

        try {
            container = deserializeLayout(layout);
        } catch (InvalidDashboardContentException exp) {
            container = createDefaultDashboard(exp.getContent());
            // The rebuilt layout is stored only for editable dashboards, so read-only dashboards
            // are rebuilt again on every load.
            if (persistenceManager.isDashboardEditable(dashboardId)) {
                storeWidgetContainer(persistenceManager, dashboardId, container);
            }
            logger.warn(StringUtils.isNotBlank(exp.getMessage())
                ? exp.getMessage()
                : "Dashboard layout is not a valid JSON, or it is in outdated format: " + layout);
        }
        return container;
    }

    /**
     * Serializes the whole container and replaces the stored layout, so every edit rewrites the
     * complete tree, not just the changed widget.
     */
    private void storeWidgetContainer(final DashboardPersistenceManager persistenceManager, Integer dashboardId,
            final WidgetContainer container) {
        final String layout = jsonComponentTreeConverter.serialize(container);
        persistenceManager.updateDashboard(dashboardId, layout);
    }

    /**
     * A cheap shape test, not a full parse: "{}" passes, while " {}" with a leading space fails
     * because the text is not trimmed.
     */
    private boolean isJsonNotation(String layout) {
        return StringUtils.isNotBlank(layout) && layout.startsWith("{") && layout.endsWith("}");
    }

    /**
     * Wraps legacy content in a default widget, then places that widget in a default layout.
     */
    private WidgetContainer createDefaultDashboard(String content) {
        Widget widget = layoutBackwardsCompatibilityFactory.createDefaultWidget(content);
        return layoutBackwardsCompatibilityFactory.createDefaultLayout(widget);
    }

    /**
     * Moves the requested row down once for each pinned or empty slot above it in that column;
     * column [pinned, A, null, B] with row 3 checks indices 0 to 2 and returns row 5.
     */
    private Position calculatePosition(Integer columnNumber, Integer rowNumber, final WidgetContainer widgetContainer) {

        List<List<Widget>> widgets = widgetContainer.getWidgets();
        // columnNumber must index an existing column; a value outside the column list makes get
        // throw IndexOutOfBoundsException.
        List<Widget> column = widgets.get(columnNumber);

        int newRowNumber = rowNumber;
        // Only slots that exist above the requested row are checked; row 7 in a two-slot column
        // checks both slots.
        int endIndex = rowNumber < column.size() ? rowNumber : column.size();

        for (int i = 0; i < endIndex; i++) {
            if ((column.get(i) == null) || column.get(i).isPinned()) {
                newRowNumber = newRowNumber + 1;
            }
        }

        return new Position(newRowNumber, columnNumber);
    }
}
