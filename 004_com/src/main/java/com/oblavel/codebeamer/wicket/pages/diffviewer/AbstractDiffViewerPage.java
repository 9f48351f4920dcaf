/*
 * Renders the difference between two revisions of an entity in a popup page. Subclasses supply the
 * entity name, content id, revision list and content loader. The constructor parses the revision
 * parameters, fills in any missing revisions from the revision list, then builds the form. The
 * revision dropdowns load lazily over Ajax. The renderer dropdown and the diff label are
 * model-driven, so the diff is recomputed on render from the current revision1, revision2 and
 * selected renderer. The swap button and the dropdowns write revision1 and revision2, and the diff
 * model reads them back.
 */
package com.oblavel.codebeamer.wicket.pages.diffviewer;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.DiffUtilsDiffRenderer;
import com.oblavel.codebeamer.utils.diff.GoogleDiffMatchPatchRenderer;
import com.oblavel.codebeamer.utils.diff.IDiffRenderer;
import com.oblavel.codebeamer.utils.diff.IRevisionContentLoader;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.PageParameters;
import org.apache.wicket.RequestCycle;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.extensions.ajax.markup.html.AjaxLazyLoadPanel;
import org.apache.wicket.extensions.markup.html.form.select.IOptionRenderer;
import org.apache.wicket.extensions.markup.html.form.select.Select;
import org.apache.wicket.extensions.markup.html.form.select.SelectOption;
import org.apache.wicket.extensions.markup.html.form.select.SelectOptions;
import org.apache.wicket.markup.html.JavascriptPackageResource;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public abstract class AbstractDiffViewerPage extends MasterLayout {

    private static final Logger logger = Logger.getLogger(AbstractDiffViewerPage.class);

    /**
     * Set by parseParameters or resolveMissingRevisionParams, then written by the revision selects
     * and the swap button. The selects bind to these fields by name through PropertyModel, so
     * renaming them breaks that binding.
     */
    protected RevisionInfo revision1;
    protected RevisionInfo revision2;

    // bound to the "allowWrap" checkbox via a property model
    protected Boolean allowWrap = Boolean.TRUE;
    private Form form;
    private Label diffContainer;
    private DropDownChoice<String> diffRendererSelect;
    /**
     * Transient, so it is dropped when the page is serialized. getStopWatch recreates it on first
     * use afterwards.
     */
    private transient SafeStopWatch stopWatch = new SafeStopWatch();

    private AjaxLazyLoadPanel revisionsLazyLoad;
    /**
     * Read only in createPage, which runs during construction, so a value set after the
     * constructor has finished does not change the form's visibility.
     */
    private boolean hideActionBar;

    public AbstractDiffViewerPage(PageParameters params) {
        super();

        // The action bar text carries HTML, and getActionMenuBarContent escapes the revision
        // displays itself.
        this.actionMenuBarEscapeModelStrings = false;
        this.decorator = Decorator.popup;

        // The base parseParameters always returns true. An override returning false sends the
        // viewer to the permission-denied page, and the return skips building any components.
        boolean valid = parseParameters(params);
        if (!valid) {
            redirectToPermissionDenied();
            return;
        }
        // Revisions must be resolved before createPage, because the diff model and the page title
        // read revision1 and revision2.
        resolveMissingRevisionParams();
        createPage();
    }

    /**
     * Returns false if it contains illegal values, or does not contain required values, etc.
     */
    protected boolean parseParameters(PageParameters params) {
        // A "revision" parameter takes precedence: revision1 and revision2 are then ignored, and
        // revision2 stays null so it resolves to the latest revision.
        String revision = params.getString("revision");
        if (revision != null) {
            // compare specific revision to the latest revision.
            logger.debug("Comparing revision <" + revision + "> to latest revision.");
            revision1 = new RevisionInfo(revision);
        } else {
            // compare revision1 to revision2.
            String rev1Param = params.getString("revision1");
            // An empty parameter counts as absent, which leaves the field null for
            // resolveMissingRevisionParams to fill.
            if (!StringUtils.isEmpty(rev1Param)) {
                revision1 = new RevisionInfo(rev1Param);
            }
            String rev2Param = params.getString("revision2");
            if (!StringUtils.isEmpty(rev2Param)) {
                revision2 = new RevisionInfo(rev2Param);
            }
        }

        return true;
    }

    /**
     * Fills in revision1 and revision2 when they were not given as parameters.
     */
    private void resolveMissingRevisionParams() {
        // revision2 is resolved first because the default for revision1 depends on it. For
        // example, with revisions [r5, r4, r3] and no parameters, revision2 becomes r5 and
        // revision1 becomes r4.
        if (revision2 == null) {
        	revision2 = new RevisionInfo(findLatestRevision());
        }

        if (revision1 == null) {
        	revision1 = new RevisionInfo(findPreviousRevisionOf(revision2.getRevision()));
        }
    }

    /**
     * Returns the latest revision from the available revisions.
     */
    private String findLatestRevision() {
        // During construction this loads the revision list eagerly, before the lazy panel does.
        List<? extends RevisionInfo> revs = getRevisions().getObject();
        if (revs == null || revs.isEmpty()) {
            return "";
        }
        // The list is taken to be newest first, so index 0 is the latest revision.
        RevisionInfo latest = revs.get(0);
        if (latest != null) {
            return latest.getRevision();
        } else {
        	return null;
        }
    }

    /**
     * Returns the revision previous (in chronological order) to the given otherRev.
     * If otherRev is null or empty, this method returns the latest revision.
     */
    private String findPreviousRevisionOf(String otherRev) {
        // An empty list gives "" here, and that "" passed back in returns "" again, so both
        // revisions end up wrapping an empty string.
        if (StringUtils.isEmpty(otherRev)) {
            return findLatestRevision();
        }
        List<? extends RevisionInfo> revs = getRevisions().getObject();
        if (revs == null || revs.isEmpty()) {
            return "";
        }
        // The scan is linear, and a match returns the element after it. When the match is the last
        // element, or no element matches, the method falls through and returns "".
        for (int i = 0; i < revs.size(); ++i) {
            RevisionInfo rev = revs.get(i);
            if (rev != null && rev.getRevision().equals(otherRev)) {
                if (i + 1 < revs.size()) {
                    RevisionInfo prev = revs.get(i + 1);
                    return prev.getRevision();
                }
            }
        }
        return "";
    }

    protected void createPage() {
        // The form is kept in a field because later steps add children to it and may hide it.
        body.add(form = new Form("form"));

        revisionsLazyLoad = new AjaxLazyLoadPanel("revisionsLazyLoad") {
            @Override
            public Component getLazyLoadComponent(String id) {
                // This runs in the Ajax callback after the page has shown, so loading the revision
                // list does not delay the first render.
                Collection<? extends RevisionInfo> revs = getRevisions().getObject();
                if (revs != null && !revs.isEmpty()) {
                    Fragment cont = new Fragment(id, "revisionsLazyLoaded", AbstractDiffViewerPage.this);
                    cont.add(createRevisionSelect("revision1", new PropertyModel(AbstractDiffViewerPage.this, "revision1")));
                    cont.add(createRevisionSelect("revision2", new PropertyModel(AbstractDiffViewerPage.this, "revision2")));
                    return cont;
                } else {
                    // Display "Revision history not available" message.
                    String msg = AbstractDiffViewerPage.this.getMessage("scm.diffviewer.revision.history.not.available");
                    // Escaping is turned off for the span markup, so the message text is inserted
                    // as-is.
                    msg = String.format("<span class='invalidfield'>%s</span>&nbsp;&nbsp;", msg);
                    return new Label(id, msg).setEscapeModelStrings(false);
                }
            }

            @Override
            public Component getLoadingComponent(String markupId) {
                // Uses Wicket's built-in busy indicator image while the revisions load.
                CharSequence imgurl = RequestCycle.get().urlFor(AbstractDefaultAjaxBehavior.INDICATOR);
                String htmlfrag = String.format("<img src=\"%s\" /> %s",
                        imgurl.toString(), AbstractDiffViewerPage.this.getMessage("scm.diffviewer.loading.revisions"));
                return new Label(markupId, htmlfrag).setEscapeModelStrings(false);
            }
        };
        // Gives the panel a fixed DOM id instead of a generated one.
        revisionsLazyLoad.setMarkupId("revisionsLazyLoad");
        form.add(revisionsLazyLoad);

        // The renderer select has to exist before any render, because getSelectedDiffRenderer
        // reads it when the diff label and the wrap checkbox are rendered.
        createDiffRendererSelect();
        form.add(diffRendererSelect);

        body.add(diffContainer = new Label("diffContainer"));
        diffContainer.setDefaultModel(getDiffContainerModel());
        diffContainer.setEscapeModelStrings(false);

        // The swap button keeps default form processing, so the selects' choices are written into
        // revision1 and revision2 first and then exchanged. The next render shows the diff
        // reversed.
        form.add(new Button("swap") {
            public void onSubmit() {
                // swap revisions
                RevisionInfo tmp = revision1;
                revision1 = revision2;
                revision2 = tmp;
            }
        });

        // The checkbox is visible only while the side-by-side renderer is selected.
        form.add(new CheckBox("allowWrap", new PropertyModel(this, "allowWrap")) {
            @Override
            public boolean isVisible() {
                IDiffRenderer diffRenderer = getSelectedDiffRenderer();
                return diffRenderer instanceof DiffUtilsDiffRenderer;
            }
        });

        // Hiding the form hides the selects, the swap button and the checkbox, but the diff label
        // is on the body and still renders.
        if (hideActionBar) {
            form.setVisible(false);
        }

        // Load javascript from component directory.
        add(JavascriptPackageResource.getHeaderContribution(getClass(), "JumpToDiff.js"));
    }

    private SafeStopWatch getStopWatch() {
        // The field is null after deserialization because it is transient.
        if (stopWatch == null) {
            stopWatch = new SafeStopWatch();
        }
        return stopWatch;
    }

    private void logTiming(SafeStopWatch sw) {
        if (logger.isDebugEnabled()) {
            logger.debug(sw.prettyPrint());
        }
    }

    private IDiffRenderer getSelectedDiffRenderer() {
        // The model value is the chosen option's index as a string. Keys and values come from one
        // LinkedHashMap in insertion order, so the index lines up with the renderer; for example,
        // "1" selects the unidiff renderer.
        int rendererIdx = Integer.valueOf(diffRendererSelect.getModelValue());
        ArrayList<IDiffRenderer> arr = new ArrayList<IDiffRenderer>(getDiffRenderers().values());
        try {
            return arr.get(rendererIdx);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // the data does not exist anymore
            return arr.get(0);
        }
    }

    private void createDiffRendererSelect() {
        LoadableDetachableModel<List<String>> diffRenderersModel = new LoadableDetachableModel<List<String>>() {

            @Override
            protected List<String> load() {
                // The choices are translated names, so they follow the user's locale. They are
                // reloaded after each detach.
                return new ArrayList<String>(getDiffRenderers().keySet());
            }
        };
        // Selection-change notifications make each change a server round-trip and re-render, so
        // the diff updates at once for the new renderer.
        diffRendererSelect = new DropDownChoice<String>("diffRendererSelect", diffRenderersModel) {

            @Override
            protected boolean wantOnSelectionChangedNotifications() {
                return true;
            }
        };
        // The default is stored as its translated name so that it matches one of the choice
        // strings from getDiffRenderers.
        diffRendererSelect.setDefaultModel(Model.of(getMessage(getDefaultDiffRenderer().key)));
        diffRendererSelect.setRequired(true);
    }

    protected abstract DiffRenderer getDefaultDiffRenderer();

    /**
     * Revision calculation is heavy -> lazy panel
     */
    class RevisionSelectPanel extends Fragment {

        private Select select;

        public RevisionSelectPanel(String id,
                String markupId,
                MarkupContainer markupProvider,
                final IModel<List<? extends RevisionInfo>> revisions,
                IModel<RevisionInfo> revisionModel) {

            super(id, markupId, markupProvider);

            // The chosen option's revision is written into revisionModel, which is a property
            // model on revision1 or revision2.
            select = new Select("select", revisionModel);
            add(select);

            IOptionRenderer<RevisionInfo> renderer = new IOptionRenderer<RevisionInfo>() {

                @Override
                public String getDisplayValue(RevisionInfo object) {
                    // The label is the revision id followed by the change date when one is known.
                    return getShortRevisionDisplay(object);
                }

                @Override
                public IModel<RevisionInfo> getModel(RevisionInfo value) {
                    return new Model<RevisionInfo>(value);
                }
            };

            // The wrapper defers to the revisions model on each read instead of capturing one
            // list.
            IModel<Collection<? extends RevisionInfo>> values = new AbstractReadOnlyModel<Collection<? extends RevisionInfo>>() {

                @Override
                public Collection<? extends RevisionInfo> getObject() {
                    return revisions.getObject();
                }
            };

            // Show the author and the comment when hovering over the revision name.
            SelectOptions<RevisionInfo> options = new SelectOptions<RevisionInfo>("options",
                    values, renderer) {

                @Override
                protected SelectOption<RevisionInfo> newOption(String text, IModel<RevisionInfo> model) {
                    SelectOption<RevisionInfo> option = super.newOption(text, model);
                    String title = null;
                    RevisionInfo revInfo = model.getObject();
                    if (revInfo != null) {
                        // Example: with an author and no comment, the title is the author name, "
                        // : ", a newline and "--". With neither author nor comment, the title is
                        // just "--".
                        title = revInfo.getChangedBy() != null ? revInfo.getChangedBy() + " : \n" : "";
                        if (revInfo.getComment() != null) {
                            title = title + revInfo.getComment();
                        } else {
                            title = title + "--";
                        }
                    }
                    // The title is still null when the option has no model object, and this line
                    // covers that case too.
                    if (StringUtils.isEmpty(title)) {
                        title = "--";
                    }
                    option.add(new SimpleAttributeModifier("title", title));
                    return option;
                }
            };
            select.add(options);

            // Each change calls the client-side function onRevisionSelectChange with the select
            // element.
            select.add(new SimpleAttributeModifier("onchange", "onRevisionSelectChange(this);"));
        }
    }

    @Override
    protected void onBeforeRender() {
        // Detaching forces the revision list to load again on each render rather than reuse a
        // value cached by the model.
        getRevisions().detach();
        super.onBeforeRender();
    }

    /**
     * Transient, so it is rebuilt after deserialization from the current user's settings.
     */
    private transient FastDateFormat dateformat = null;

    private FastDateFormat getDateFormat() {
        if (dateformat == null) {
            UserDto user = getUser();
            // The user's own format wins, and otherwise a LONG date format is used.
            dateformat = (user != null && user.getDateFormat() != null) ? user.getDateFormat()
                    : FastDateFormat.getDateInstance(java.text.DateFormat.LONG);
        }
        return dateformat;
    }

    private Component createRevisionSelect(String id, IModel<RevisionInfo> revisionModel) {
        // Wraps the revisions model to log how long loading the revisions takes.
        IModel<List<? extends RevisionInfo>> revisionsTimed = new AbstractReadOnlyModel<List<? extends RevisionInfo>>() {

            @Override
            public List<? extends RevisionInfo> getObject() {
                // Every read starts and stops a named task on the shared stopwatch, so each load
                // of the revisions is logged at debug level.
                getStopWatch().start("Loading all revisions");
                try {
                    return getRevisions().getObject();
                } finally {
                    getStopWatch().stop();
                    logTiming(getStopWatch());
                }
            }

        };

        RevisionSelectPanel revisionSelect = new RevisionSelectPanel(
                id, "revisionSelect", this, revisionsTimed, revisionModel);
        return revisionSelect;
    }

    private String getShortRevisionDisplay(RevisionInfo rev) {
        if (rev == null) {
            return "--";
        }
        String display = rev.getRevision();
        if (rev.getChangeDate() != null) {
            // The result is the revision id, " - " and the formatted change date, or the id alone
            // when there is no date.
            display += " - " + getDateFormat().format(rev.getChangeDate());
        }
        return display;
    }

    public RevisionInfo getRevision1() {
        return revision1;
    }

    public RevisionInfo getRevision2() {
        return revision2;
    }

    protected abstract String getEntityName();

    protected abstract String getContentId();

    protected abstract IModel<List<? extends RevisionInfo>> getRevisions();

    @Override
    protected Model<String> getActionMenuBarContent() {

        return new Model<String>() {

            @Override
            public String getObject() {
                // The revision displays are escaped here because escaping is turned off for the
                // action bar. The entity name is passed as given.
                return getMessage("diffviewer.page.title", new Object[] {
                        StringEscapeUtils.escapeHtml(getShortRevisionDisplay(getRevision1())),
                        StringEscapeUtils.escapeHtml(getShortRevisionDisplay(getRevision2())),
                        getEntityName() }); // already escaped by the subclasses
            }
        };
    }

    @Override
    public String getPageTitle() {
        // The same message as the action bar, but the revision displays are not HTML-escaped here.
        return getMessage("diffviewer.page.title", new Object[] { getShortRevisionDisplay(getRevision1()),
                getShortRevisionDisplay(getRevision2()), getEntityName() });
    }

    /**
     * The component which can be used to load the content of an entity from revision1 and revision2
     */
    protected abstract IRevisionContentLoader getRevisionContentLoader();

    /**
     * Accessor for renderer names. Keys to the i18n messages.
     */
    enum DiffRenderer {
        SideBySide("scm.diffviewer.renderers.side.by.side"),
        Unidiff("scm.diffviewer.renderers.unidiff"),
        WordLevelDiff("scm.diffviewer.renderers.word.level.diff");

        private String key;

        private DiffRenderer(String key) {
            this.key = key;
        }
    }

    /**
     * Holds all available diff renderers with their i18n names.
     *
     * @return map of all available renderers associated with their display names.
     */
    protected LinkedHashMap<String, IDiffRenderer> getDiffRenderers() {
        LinkedHashMap<String, IDiffRenderer> renderers = new LinkedHashMap<String, IDiffRenderer>();
        // Each call builds new renderer instances. This insertion order fixes the indexes that
        // getSelectedDiffRenderer relies on.
        renderers.put(getMessage(DiffRenderer.SideBySide.key), new DiffUtilsDiffRenderer());
        renderers.put(getMessage(DiffRenderer.Unidiff.key), new InlineUnidiffRenderer());
        renderers.put(getMessage(DiffRenderer.WordLevelDiff.key), new GoogleDiffMatchPatchRenderer());
        return renderers;
    }

    /**
     * Renders the selected diff.
     * Can take long, do it from a model.
     */
    protected AbstractReadOnlyModel<String> getDiffContainerModel() {
        return new AbstractReadOnlyModel<String>() {

            @Override
            public String getObject() {
                String diffRendered;
                final IDiffRenderer renderer = getSelectedDiffRenderer();
                // Unlike the render path below, this early return happens before the stopwatch is
                // started.
                if (renderer == null) {
                    return getMessage("scm.diffviewer.select.a.renderer");
                }
                try {
                    getStopWatch().start("Diff rendering using " + renderer.getClass());
                    diffRendered = renderDiff(renderer);
                    if (diffRendered != null) {
                        // A leading marker tells the page about a special case. The marker is
                        // stripped and a notice is appended; for example, output starting with the
                        // EOL marker becomes the rest of the diff plus the "only line endings
                        // differ" text.
                        if (diffRendered.startsWith(DiffGenerator.EOL_CHANGE_MARKER)) {
                            diffRendered = diffRendered.substring(DiffGenerator.EOL_CHANGE_MARKER.length());
                            diffRendered += "<span class=\"importantText\">" + getMessage("scm.commit.only.eols.differ") + "</span>";
                        } else if (diffRendered.startsWith(DiffGenerator.BINARY_FILE)) {
                            diffRendered = diffRendered.substring(DiffGenerator.BINARY_FILE.length());
                            diffRendered += "<span class=\"importantText\">" + getMessage("scm.commit.binary.files.differ") + "</span>";
                        }
                    }
                } catch (Exception ex) {
                    // A failure is logged with the content id, the revisions and the renderer. The
                    // viewer then gets a message with the exception text in place of the diff.
                    logger.info(String.format("Can not render diff of contentId=<%s>, revision1=<%s>, revision2=<%s>, renderer:<%s>",
                            getContentId(), revision1, revision2, renderer), ex);
                    return getMessage("scm.diffviewer.failed.to.render", null, new Object[] { ex.getMessage() });
                } finally {
                    // The stopwatch is stopped even when rendering fails, so its task is always
                    // closed.
                    getStopWatch().stop();
                    logTiming(getStopWatch());
                }
                return diffRendered;
            }
        };
    }

    protected String renderDiff(IDiffRenderer renderer) throws Exception {
        String contentId = getContentId();
        IRevisionContentLoader contentProvider = getRevisionContentLoader();
        // Reads the current fields on each call, so after a swap or a new selection the next
        // render compares the updated revisions.
        return renderer.renderDiff(contentId, revision1.getRevision(), revision2.getRevision(), contentProvider);
    }

    public void setHideActionBar(boolean hideActionBar) {
        this.hideActionBar = hideActionBar;
    }

    public boolean isHideActionBar() {
        return hideActionBar;
    }

}
