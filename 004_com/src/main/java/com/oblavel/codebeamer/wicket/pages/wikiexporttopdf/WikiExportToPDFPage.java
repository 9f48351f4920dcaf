/*
 * Lets a user browse a wiki page tree and collect pages for merged PDF or HTML export. The
 * constructor resolves the starting page revision through wikiPageManager, creates one
 * SelectedWikiPagesModel and builds a split view: the left side has a checkbox tree and a hover
 * preview, the right side has the ordered list of selected pages. Tree checkboxes, node menus and
 * the preview dialog all change that shared model. The model's list-change and focus-change
 * listeners then re-send checkboxes, the tooltip and the hint via AJAX, and send script that
 * highlights the focused tree nodes. buildPage must create the tooltip header and content before
 * the tooltip, the left panel or setTooltipEnabled use them.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.wicket.CBWicketApplication;
import com.oblavel.codebeamer.wicket.components.AddCSSClassBehavior;
import com.oblavel.codebeamer.wicket.components.AjaxFormSubmitter;
import com.oblavel.codebeamer.wicket.components.SplitPanel;
import com.oblavel.codebeamer.wicket.components.YUIInlineDialog;
import com.oblavel.codebeamer.wicket.components.YUITooltip;
import com.oblavel.codebeamer.wicket.components.actionmenu.ActionMenu;
import com.oblavel.codebeamer.wicket.components.actionmenu.AjaxActionItem;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components.AjaxTogglingImageButton;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components.ExportAsPDFButton;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.components.ReorderControlForWikiPagesSelectionList;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.FocusedPageChangedEvent;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedPagesListChangeEvent;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.WikiBrowserTreeTable;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.WikiRenderingLabel;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn.CheckboxTreeColumn;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn.IWikiPageSelection;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn.WikiTreeNodeSelectionModel;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiPageNode;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiStructureModelLocator;
import com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model.WikiStructureTreeModel;
import com.oblavel.codebeamer.wicket.utils.events.OnAjaxListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.ResourceReference;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.calldecorator.AjaxCallDecorator;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.extensions.markup.html.tree.table.ColumnLocation;
import org.apache.wicket.extensions.markup.html.tree.table.IColumn;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * This page allows to browse Wiki pages and select them for merging and PDF
 * export.
 * 
 * @see SelectedWikiPagesModel
 * 
 */

public class WikiExportToPDFPage extends MasterLayout {
	private static final Logger logger = Logger.getLogger(WikiExportToPDFPage.class);

	/**
	 * Filled in by Wicket's Spring injection while the component is constructed, so the
	 * constructor body can already use it. It is also used for each tooltip lookup.
	 */
	@SpringBean
	private WikiPageManager wikiPageManager;

	/**
	 * Resolved reference of the page the export starts from, set only after the permission check.
	 * Read by getBaseline, the go-back link, the tree model locator and the page title.
	 */
	private VersionReferenceDto<WikiPageDto> startingWiki;

	/** Containing two panels left and right. @See {@link #createLeftPanel(), #createRightPanel() } */
	private SplitPanel wikiExportToPDF;

	/** The right panel, which has the currently selected wiki pages and action buttons for export */
	private WikiPagesList wikiPagesList;

	/** This is the backbone of the selected wiki pages. Also appears on Other pages, such as exporting to HTML */
	private SelectedWikiPagesModel selectedWikiPagesModel;

	/** This is the tree of wiki pages, on the left side panel, controlling what pages are selected */
	private WikiBrowserTreeTable wikiBrowserTree;
	
	/** Settings that the user may want to tweak */
	private SettingsModel settings = new SettingsModel();
	/**
	 * Holds the page shown in the preview dialog. onWikiTreeNodeSelected writes it, and the
	 * dialog's hidden add link reads it back when the user confirms.
	 */
	private Model<VersionReferenceDto<WikiPageDto>> previewCardContent;
	private YUIInlineDialog previewDialog;
	private WikiPageCard previewCard = null;
	
	private YUITooltip wikiTooltip;

	/**
	 * Created lazily by getNextPage, so the markup link, the PDF button and the HTML link all
	 * share one instance.
	 */
	private WikiExportMarkupPage nextPage;
	/**
	 * Read by the left panel container on every render to decide whether to add the hiding CSS
	 * class.
	 */
	private boolean tooltipEnabled;
	private WikiRenderingLabel tooltipContent;
	private Label tooltipHeaderText;
	private WebMarkupContainer tooltipHeader;
	/**
	 * Page currently rendered in the tooltip. The tooltip compares each hover against it to skip a
	 * redundant refresh, and setTooltipEnabled clears it.
	 */
	private Model<VersionReferenceDto<WikiPageDto>> tooltipContentModel;

	/**
	 * Opens up the Wiki-based Export To PDF page
	 * 
	 * @param params
	 *        which must have: doc_id and optionally its revision, revision
	 *        The revision is the revision of the selected WikiPage which serves
	 *          as a starting point of exporting.
	 */
	public WikiExportToPDFPage(final PageParameters params) {
		final UserDto user = getUser();
		// doc_id is required; getInt fails when it is absent.
		final Integer pageId = params.getInt("doc_id");
		// A blank or absent revision is trimmed to null, and createInteger(null) yields null,
		// which asks for the latest revision. For example, revision=" 5 " gives 5.
		final Integer revision = NumberUtils.createInteger(StringUtils.trimToNull(params.getString("revision")));
		ArtifactRevision<WikiPageDto> page = wikiPageManager.findRevision(user, pageId, revision);
		// A null result means the page is not visible to this user. The early return leaves the
		// selection model null and builds no components, because the request is redirected anyway.
		if (page == null) {
			getGlobalMessages().error("wiki.WikiExportToPDF.error.user.has.no.permission", user.getName(),
					new VersionReferenceDto<WikiPageDto>(EntityCache.ARTIFACT_TYPE, pageId, revision));
			redirectToPermissionDenied();
			return;
		}

		startingWiki = page.getVersionReference();
		selectedWikiPagesModel = new SelectedWikiPagesModel();

		// The model must exist before buildPage, because the tooltip, the action bar and the
		// panels all register listeners on it or wrap it.
		buildPage();
	}

	/**
	 * @return {@link #startingWiki} version id. It is <code>null</code> when
	 *         latest
	 */
	public Integer getBaseline() {
		// Passed to the PDF export button. A null value (no starting page or no pinned revision)
		// means the latest version.
		return (startingWiki != null) ? startingWiki.getVersion() : null;
	}

	private void buildPage() {
		// Must run first, because createWikiTooltip, createLeftPanel and setTooltipEnabled all use
		// the header, content and model it creates.
		createTooltipContent();
		createActionBar(body);

		wikiExportToPDF = new SplitPanel("wikiExportToPDF") {

			@Override
			public Component createLeftPanelContent(String id) {
				return WikiExportToPDFPage.this.createLeftPanel(id);
			}

			@Override
			public Component createRightPanelContent(String id) {
				return WikiExportToPDFPage.this.createRightPanel(id);
			}

		};
		body.add(wikiExportToPDF);
		body.add(createPreviewDialog());
		body.add(createWikiTooltip());
		// Starts with the preview off. This needs wikiTooltip, so it must follow
		// createWikiTooltip. During construction there is no AJAX target, so only the flag and
		// models change.
		setTooltipEnabled(false);
	}

	private void createActionBar(WebMarkupContainer parent) {
		Form actionBarForm = new Form("actionBarForm");
		parent.add(actionBarForm);

		actionBarForm.add(new Link("showMarkupLink") {
			public void onClick() {
				setResponsePage(getNextPage());
			}
		});
		// The PDF button, the HTML link and the markup link all take the plugin command from the
		// same lazily created markup page and share the selection model.
		actionBarForm.add(new ExportAsPDFButton("exportAsPDFButton",
				Model.of(getNextPage().getExportWikiPluginCommand()), getSelectedWikiPagesModel(), getBaseline()));
		actionBarForm.add(WikiExportToHTMLPage.createLinkTo(this, "exportAsHTMLButton",
				getNextPage().getExportWikiPluginCommand(), getSelectedWikiPagesModel()));
		createGoBackLink(actionBarForm);
		// The settings fragment goes to the parent container, not into actionBarForm.
		parent.add(createSettingsForm());

	}

	@SuppressWarnings("serial")
	void createGoBackLink(WebMarkupContainer parent) {
		parent.add(new Link("goBackLink") {
			public void onClick() {
				// Leaves the export page for the starting wiki page. Its URL link is appended
				// directly to the context path.
				getResponse().redirect(getContextPath() + startingWiki.getUrlLink());
			}
		});
	}

	@SuppressWarnings("serial")
	private Component createWikiTooltip() {
		wikiTooltip = new YUITooltip("wikiTooltip") {

			@Override
			protected boolean renderTooltipForComponent(AjaxRequestTarget target, String tooltipContentId) {
				ArtifactRevision<WikiPageDto> wikiPage = null;
				if (StringUtils.isNotEmpty(tooltipContentId)) {
					final UserDto user = getUser();
					Integer pageId = null;
					Integer version = null;
					int versionIdx = tooltipContentId.indexOf('/');
					if (versionIdx > 0) {
						// the id may carry the version after a slash
						pageId = NumberUtils.createInteger(tooltipContentId.substring(0, versionIdx));
						version = NumberUtils.createInteger(tooltipContentId.substring(versionIdx + 1));
					} else {
						pageId = NumberUtils.createInteger(tooltipContentId);
					}
					try {
						wikiPage = wikiPageManager.findRevision(user, pageId, version);
					} catch (NumberFormatException ex) {
						logger.warn("Could not parse tooltip's id, not an integer:" + tooltipContentId);
					}
				}
				logger.debug("WikiPage for tooltip of component[tooltipContentId=" + tooltipContentId + "] is: "
						+ wikiPage);

				String tooltipHeaderTextVal;
				if (wikiPage != null) {
					// When the hovered page equals the one already in tooltipContentModel, the
					// method returns without changing the header or content.
					if (wikiPage.getVersionReference().equals(tooltipContentModel.getObject())) {
						logger.info("Optimization: not refreshing wiki-page preview, because the same page is already shown!");
						return true;
					}
					// Setting the model makes the WikiRenderingLabel render this page as the
					// tooltip body.
					tooltipContentModel.setObject(wikiPage.getVersionReference());
					final String url = getContextPath() + "/" + wikiPage.getUrlLink();
					// The page name is HTML-escaped because tooltipHeaderText is rendered with
					// escaping turned off, so the header can carry a link.
					tooltipHeaderTextVal = getMessage("wiki.WikiExportToPDF.preview.header.label", "Preview of")
							+ String.format(" <a href='%s' target='_blank'><b>%s</b></a>", url,
									StringEscapeUtils.escapeHtml(wikiPage.getDto().getName()));
				} else {
					// The raw id is escaped before it goes into the not-found message, for the
					// same reason as the page name above.
					tooltipHeaderTextVal = " -- <small>"
							+ String.format(
									getMessage("wiki.WikiExportToPDF.preview.header.label.not.found",
											"(Can not find wiki page with id: %s)"),
									StringEscapeUtils.escapeHtml(tooltipContentId))
							+ "</small>";
				}
				tooltipHeaderText.setDefaultModel(Model.of(tooltipHeaderTextVal));
				target.addComponent(tooltipHeaderText);
				// Returns true in both the found and not-found cases, after the header label is
				// queued for the AJAX response.
				return true;
			}

		};
		// YUI tooltip delays are in milliseconds: a 5 s show delay, a 1 s hide delay and a 2 min
		// auto-dismiss.
		wikiTooltip.setJsonConfig("{ width: 500, height: 400, showdelay: 5000, hidedelay: 1000, autodismissdelay: 120000}");
		wikiTooltip.setTooltipContentComponent(tooltipContent);
		// Registered for both list-change and focus-change events, so the tooltip is re-sent in
		// the same AJAX response whenever the selection or the focused page changes.
		getSelectedWikiPagesModel().addSelectedPageListChangeListener(
				OnAjaxListener.updateComponents(SelectedPagesListChangeEvent.class, wikiTooltip));
		getSelectedWikiPagesModel().addFocusedPageChangedListener(
				OnAjaxListener.updateComponents(FocusedPageChangedEvent.class, wikiTooltip));
		return wikiTooltip;
	}

	private void createTooltipContent() {
		tooltipContentModel = new Model<VersionReferenceDto<WikiPageDto>>();
		tooltipContent = new WikiRenderingLabel("tooltipContent", tooltipContentModel);
		// With an empty model the label renders nothing instead of placeholder markup.
		tooltipContent.setEmptyMarkup("");
		tooltipHeader = new WebMarkupContainer("tooltipHeader");
		tooltipHeaderText = new Label("tooltipHeaderText", Model.of(""));
		// Escaping is off because the header text holds HTML built in renderTooltipForComponent
		// and setTooltipEnabled.
		tooltipHeaderText.setOutputMarkupId(true).setEscapeModelStrings(false);
		tooltipHeader.add(tooltipHeaderText);

		final String disablePreviewText = getMessage("wiki.WikiExportToPDF.preview.toggle.button.disable.preview",
				"Disable preview");
		final String enablePreviewText = getMessage("wiki.WikiExportToPDF.preview.toggle.button.enable.preview",
				"Enable preview");
		// The disable state shows down arrows with the disable text, and the enable state shows up
		// arrows with the enable text. Both are added to the button below, enable first.
		final AjaxTogglingImageButton.State stateDisable = new AjaxTogglingImageButton.State(
				new ResourceReference("images/double_arrows_down.gif"), disablePreviewText);
		final AjaxTogglingImageButton.State stateEnable = new AjaxTogglingImageButton.State(
				new ResourceReference("images/double_arrows_up.gif"), enablePreviewText);
		Form form = new Form("togglePreviewForm");
		tooltipHeader.add(form);
		AjaxTogglingImageButton togglePreviewButton = new AjaxTogglingImageButton("togglePreviewButton") {

			@Override
			protected void onStateChange(AjaxRequestTarget target) {
				// The preview counts as enabled when the button currently offers to disable it,
				// that is, when the current state is stateDisable.
				boolean enabled = stateDisable.equals(getCurrentState());
				setTooltipEnabled(enabled);

			}
		};
		togglePreviewButton.getStates().add(stateEnable);
		togglePreviewButton.getStates().add(stateDisable);
		form.add(togglePreviewButton);
	}

	/**
	 * Changes the tooltip component, the flag read by the left panel's CSS rule, the header text
	 * and the content model together, so the header always matches the enabled state.
	 */
	protected void setTooltipEnabled(boolean tooltipEnabled) {
		logger.debug("Setting tooltips enabled to:" + tooltipEnabled);
		this.tooltipEnabled = tooltipEnabled;
		// the preview panel itself is hidden by a css class, see createLeftPanel
		wikiTooltip.setEnabled(tooltipEnabled);
		AjaxRequestTarget target = AjaxRequestTarget.get();

		String txt = tooltipEnabled ? getMessage("wiki.WikiExportToPDF.preview.header.enabled", "Wiki page preview...") : getMessage(
				"wiki.WikiExportToPDF.preview.header.disabled", "Preview of Wiki pages is disabled.");
		tooltipHeaderText.setDefaultModel(Model.of(txt));
		// Clearing the shown page stops the old preview lingering. It also makes the next hover
		// fail the same-page check in renderTooltipForComponent, so that page is rendered afresh.
		tooltipContentModel.setObject(null);
		if (target != null) {
			// there is no target outside of ajax requests
			target.addComponent(wikiTooltip);
			target.addComponent(tooltipHeaderText);
		}
	}

	@SuppressWarnings("serial")
	private Component createPreviewDialog() {
		// A modal 600 by 600 dialog whose OK button adds the previewed page to the selection.
		this.previewDialog = new YUIInlineDialog("previewDialog");
		previewDialog.setJsonConfig("{ modal: true, width: 600, height: 600 }");
		previewDialog.setTitle(getMessage("wiki.WikiExportToPDF.preview.dialog.title", "Previewing Wiki Page."))
				.setOkButtonTitle(
						getMessage("wiki.WikiExportToPDF.preview.dialog.ok.button.label", "Add to selection"))
				.setOutputMarkupId(true);

		previewCardContent = new Model<VersionReferenceDto<WikiPageDto>>(null);
		this.previewCard = new WikiPageCard("previewCard", previewCardContent, false, 0, true);
		previewCard.setShowMenu(false);
		previewCard.setCardContentVisible(false);
		previewCard.setCardContentVisible(false);
		previewCard.setOutputMarkupId(true);
		previewDialog.add(previewCard);

		// The dialog's submit handler fires this link's onclick. That triggers an AJAX call, which
		// adds the page held in previewCardContent and re-sends the selected list.
		final AjaxFallbackLink addPreviewedPageLink = new AjaxFallbackLink("addPreviewedPageLink") {
			public void onClick(AjaxRequestTarget target) {
				VersionReferenceDto<WikiPageDto> wikiPage = previewCardContent.getObject();
				logger.info("To add previewed wiki page:" + wikiPage);
				addWikiPageWithoutPreview(target, wikiPage);
			}
		};
		addPreviewedPageLink.setOutputMarkupId(true);
		previewDialog.add(addPreviewedPageLink);
		// submitting the dialog clicks the hidden link
		final String submitScript = String.format("document.getElementById('%s').onclick();",
				addPreviewedPageLink.getMarkupId());
		previewDialog.setHandleSubmitScript(submitScript);
		previewDialog.setVisible(false);
		return previewDialog;
	}

	/**
	 * Builds the fragment "leftPanel" from this page's markup. The tree, the tooltip header and
	 * the tooltip content all sit inside one container, so a single CSS class can hide the preview
	 * part.
	 */
	protected Component createLeftPanel(String id) {
		final Fragment leftPanel = new Fragment(id, "leftPanel", this);
		WebMarkupContainer leftPanelContainer = new WebMarkupContainer("leftPanelContainer") {
			@Override
			protected void onComponentTag(ComponentTag tag) {
				if (!tooltipEnabled) {
					// hide the preview panel by a css class while the preview is disabled
					tag.addBehavior(new AddCSSClassBehavior("hiddenPreviewPanel").setTemporary(true));
				}
				super.onComponentTag(tag);
			}
		};
		leftPanel.add(leftPanelContainer);
		leftPanelContainer.add(createWikiTree("wikiTree"));

		leftPanelContainer.add(tooltipHeader);
		leftPanelContainer.add(tooltipContent);

		return leftPanel;
	}

	/**
	 * @return The page that is capable of collecting the markup for the
	 *         SelectedWiki pages model
	 */
	private WikiExportMarkupPage getNextPage() {
		// Built on first use from this page. The construction order in createActionBar creates it
		// there, before the split panel.
		if (nextPage == null) {
			nextPage = new WikiExportMarkupPage(this);
		}
		return nextPage;
	}

	public SelectedWikiPagesModel getSelectedWikiPagesModel() {
		return selectedWikiPagesModel;
	}

	/**
	 *  Creates the settings form.
	 */
	@SuppressWarnings("serial")
	private Component createSettingsForm() {
		Fragment settingsFragment = new Fragment("settings", "settingsFragment", this);

		final Form<SettingsModel> settingsForm = new Form("settingsForm");

		// The expression resolves through getSettings, so a SettingsModel replaced via setSettings
		// is still the one the drop-down writes to.
		final PropertyModel<SelectedWikiPagesModel.WikiPosition> model = new PropertyModel<SelectedWikiPagesModel.WikiPosition>(
				this, "settings.whereToAddNewWikis");

		final AjaxFormSubmitter ajaxFormSubmitter;
		// onSubmit only logs. The real effect of a submit is that the drop-down's choice is
		// written through the property model into settings.
		settingsForm.add(ajaxFormSubmitter = new AjaxFormSubmitter("ajaxFormSubmitter", settingsForm) {
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				logger.info("Settings has been submitted, new settings are: " + settings);
			}
		});

		// Offers every WikiPosition constant. The chosen one is later read by
		// addOrRemoveWikiPages, WikiPageSelectionAdapter.setSelected and addWikiPageWithoutPreview
		// as the place to insert new pages.
		DropDownChoice<SelectedWikiPagesModel.WikiPosition> whereToAddNewWikisChoice = new DropDownChoice<SelectedWikiPagesModel.WikiPosition>(
				"whereToAddNewWikis", Arrays.asList(SelectedWikiPagesModel.WikiPosition.values()),
				new WikiPositionChoiceRenderer());
		settingsForm.add(whereToAddNewWikisChoice);
		whereToAddNewWikisChoice.setModel(model);
		// Attached to the drop-down, so changing the choice posts the settings form through AJAX.
		ajaxFormSubmitter.attachBehaviour(whereToAddNewWikisChoice);

		settingsFragment.add(settingsForm);

		// The reorder control wraps the same SelectedWikiPagesModel that the right-hand list
		// shows.
		settingsForm.add(new ReorderControlForWikiPagesSelectionList("reorderControl", new Model<SelectedWikiPagesModel>(
				getSelectedWikiPagesModel())));
		return settingsFragment;
	}

	/**
	 * A static nested class, so it holds no reference to the page. The display text comes from the
	 * message key "wiki.WikiExportToPDF.wikiposition." plus the constant's name, and the id is the
	 * bare constant name, so a submitted value maps back to its constant by name.
	 */
	private static class WikiPositionChoiceRenderer implements IChoiceRenderer<SelectedWikiPagesModel.WikiPosition> {

		@Override
		public Object getDisplayValue(SelectedWikiPagesModel.WikiPosition object) {
			String key = "wiki.WikiExportToPDF.wikiposition." + object.name();
			SimpleMessageResolver messageResolver = CBWicketApplication.get().getSimpleMessageResolver();
			String displayText = messageResolver.getMessage(key);
			return displayText;
		}

		@Override
		public String getIdValue(SelectedWikiPagesModel.WikiPosition object, int index) {
			return object.name();
		}
	}

	/**
	 * Either adds the wiki pages to the selection, or removes them from that.
	 * 
	 * @param target
	 * @param add
	 *        true to add to selection, false to remove from selection
	 * @param wikiPages
	 *        which ones to add or remove
	 */
	private void addOrRemoveWikiPages(AjaxRequestTarget target, boolean add, List<VersionReferenceDto<WikiPageDto>> wikiPages) {
		if (logger.isDebugEnabled()) {
			logger.debug((add ? "Adding" : "Removing") + " wiki pages to/from selection:" + wikiPages);
		}
		// A null or empty list is a no-op, and nothing is re-sent.
		if (wikiPages == null || wikiPages.isEmpty()) {
			return;
		}
		if (add) {
			// New pages go where the settings drop-down says, relative to the existing selection.
			selectedWikiPagesModel.add(wikiPages, settings.getWhereToAddNewWikis());
		} else {
			selectedWikiPagesModel.removeWikiPages(wikiPages);
		}
		// When there is no AJAX request, the model still changes, but nothing is queued for
		// re-rendering.
		if (target != null) {
			target.addComponent(wikiPagesList);
		}
	}
	
	/**
	 * Add (or remove) all children of this wiki-page to the selection. 
	 */
	protected void addOrRemoveAllChildrenOfWikiPage(AjaxRequestTarget target,
			VersionReferenceDto<WikiPageDto> wikiPage, boolean add) {
		// The children are looked up in the tree model currently held by wikiBrowserTree. This
		// method is reached only from the node menu's check and uncheck actions.
		final List<VersionReferenceDto<WikiPageDto>> children = getTreeModel().getChildrenWikiPages(wikiPage);
		addOrRemoveWikiPages(target, add, children);		
	}
	
	private WikiStructureTreeModel getTreeModel() {
		// Requires createWikiTree to have run, and the tree's model object must be a
		// WikiStructureTreeModel, or the cast fails.
		WikiStructureTreeModel treeModel = (WikiStructureTreeModel) wikiBrowserTree.getModelObject();
		return treeModel;
	}
	
	/**
	 * Converts the ids in order, for example ["12", "7"] to [12, 7]. A non-numeric entry makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public static final List<Integer> convertIdStringsToIntegers(String[] newOrder) {
		final List<Integer> newOrderInts = new ArrayList<Integer>();
		for (String order : newOrder) {
			Integer iOrder = Integer.valueOf(order);
			newOrderInts.add(iOrder);
		}
		return newOrderInts;
	}

	/** Attaches the preview tooltip to the component; the tooltip id is the page id, optionally followed by "/" and the version */
	private void setupWikiPagePreviewForComponent(Component comp, VersionReferenceDto<WikiPageDto> wp) {
		// For example, id 42 at version 3 gives "42/3", and id 42 with no version gives "42". The
		// tooltip splits the value back at the slash.
		String tooltipId = String.valueOf(wp.getId());
		if (wp.getVersion() != null) {
			tooltipId += "/" + wp.getVersion();
		}
		wikiTooltip.attachToComponent(comp, tooltipId);
	}

	@SuppressWarnings("serial")
	protected Component createRightPanel(String id) {
		final Fragment rightPanel = new Fragment(id, "rightPanel", this);

		wikiPagesList = new WikiPagesList("wikiPagesList", new Model<SelectedWikiPagesModel>(selectedWikiPagesModel)) {

			@Override
			protected void onNewOrderSubmitted(AjaxRequestTarget target, String[] newOrder) {
				// The browser submits the new order as id strings. The model is reordered by those
				// ids in the given order.
				List<Integer> newOrderInts = convertIdStringsToIntegers(newOrder);
				selectedWikiPagesModel.reorderFieldsById(newOrderInts);
			}

			@Override
			public Component createContentController(String componentId, VersionReferenceDto<WikiPageDto> objectToReorder) {
				// Each WikiPageCard in the list gets the hover preview on its title. Other
				// component types are returned unchanged.
				Component comp = super.createContentController(componentId, objectToReorder);
				if (comp instanceof WikiPageCard) {
					WikiPageCard wc = (WikiPageCard) comp;
					VersionReferenceDto<WikiPageDto> wp = wc.getWikiPage();
					setupWikiPagePreviewForComponent(wc.cardTitle, wp);
				}
				return comp;
			}
		};
		wikiPagesList.setOutputMarkupId(true);
		rightPanel.add(wikiPagesList);

		final WebMarkupContainer pageListHint = new WebMarkupContainer("pageListHint") {
			@Override
			protected void onBeforeRender() {
				// The hint shows only while fewer than 10 pages are selected, so 9 shows it and 10
				// hides it. The style modifier is temporary, so the hint comes back once the count
				// drops below 10.
				boolean shouldShow = getSelectedWikiPagesModel().getSelectedPages().size() < 10;
				if (!shouldShow) {
					add(new SimpleAttributeModifier("style", "display:none;") {
						@Override
						public boolean isTemporary() {
							return true;
						}
					});
				}
				super.onBeforeRender();
			}
		};
		// The hint is re-sent on each selection list change so its visibility follows the count.
		getSelectedWikiPagesModel().addSelectedPageListChangeListener(
				OnAjaxListener.updateComponents(SelectedPagesListChangeEvent.class, pageListHint));
		pageListHint.setOutputMarkupId(true);
		rightPanel.add(pageListHint);

		return rightPanel;
	}

	/**
	 * Model which allows the above WikiBrowserTree to reflect the state of
	 * what is already in the list of currently selected Wiki pages.
	 * <p>
	 * When reads back, it shows checkbox as <code>true</code> when the
	 * selectedPagesModel returns <code>true</code>. When set, then it
	 * either adds or removes the particular {@link VersionReferenceDto&lt;WikiPageDto&gt;} object.
	 */
	class WikiPageSelectionAdapter implements IWikiPageSelection, Serializable {
		@Override
		public boolean isSelected(VersionReferenceDto<WikiPageDto> wiki) {
			return getSelectedWikiPagesModel().isSelected(wiki);
		}

		@Override
		public void setSelected(VersionReferenceDto<WikiPageDto> wiki, Boolean selected) {
			// Only Boolean.TRUE adds and focuses the page. False or null removes it.
			if (Boolean.TRUE.equals(selected)) {
				getSelectedWikiPagesModel().addAndFocus(wiki, settings.getWhereToAddNewWikis());
			} else {
				getSelectedWikiPagesModel().removeWikiPage(wiki);
			}
		}
	}

	private final class WikiCheckboxTreeColumn extends CheckboxTreeColumn {

		private WikiPageSelectionAdapter wikiPageSelection = new WikiPageSelectionAdapter();

		private WikiCheckboxTreeColumn(ColumnLocation location, String header, String propertyExpression) {
			super(location, header, propertyExpression);
		}

		@SuppressWarnings("serial")
		@Override
		protected CheckBox createCheckbox(String id, TreeNode node) {
			// Only WikiPageNode rows get a checkbox. For any other node this returns null.
			if (node instanceof WikiPageNode) {
				WikiPageNode wn = (WikiPageNode) node;
				CheckBox checkbox = new CheckBox(id);
				checkbox.setOutputMarkupId(true);
				// The AJAX behaviour makes each click post the checkbox value, which Wicket writes
				// into the WikiTreeNodeSelectionModel and so into the adapter. onUpdate therefore
				// has nothing left to do.
				checkbox.add(
					new AjaxFormComponentUpdatingBehavior("onclick") {
	
						@Override
						protected void onUpdate(AjaxRequestTarget target) {
							// nothing to do here
						}
						
						@Override
						protected IAjaxCallDecorator getAjaxCallDecorator() {
							return new AjaxCallDecorator() {
								@Override
								public CharSequence decorateScript(CharSequence script) {
									// Set the event as a sign that it shall NOT be propagated to the parent elements
									String decoratedScript = "YAHOO.util.Event.stopEvent(event);" + script;
									return decoratedScript;
								}
							};
						}
	
					}
				);
				// Binds the checkbox to the shared selection through the adapter, so its checked
				// state always reflects SelectedWikiPagesModel.
				checkbox.setModel(new WikiTreeNodeSelectionModel(wikiPageSelection, wn));
				return checkbox;
			} else {
				return null;
			}
		}

		@Override
		protected void initLabel(Label label, TreeNode node) {
			super.initLabel(label, node);
			// The node label is rendered as markup, not as escaped text.
			label.setEscapeModelStrings(false);
			if (node instanceof WikiPageNode) {
				// use this opportunity and set up preview for the tooltip
				WikiPageNode wn = (WikiPageNode) node;
				VersionReferenceDto<WikiPageDto> wikiVersion = (VersionReferenceDto<WikiPageDto>) wn.getContent();
				// The node's content is its page reference, which becomes the tooltip id of the
				// label.
				setupWikiPagePreviewForComponent(label, wikiVersion);
			}
		}

		@Override
		protected Component createComponentAfterLabel(String id, TreeNode node) {
			if (node instanceof WikiPageNode) {
				// Wiki rows get the check/uncheck-children menu after the label. Other rows get
				// the default component.
				return new WikiTreeNodeMenu(id, (WikiPageNode) node);
			} else {
				return super.createComponentAfterLabel(id, node);
			}
		}
	}

	/**
	 * Actions than can be executed on a wiki-page found in the tree
	 */
	class WikiTreeNodeMenu extends ActionMenu {

		/**
		 * Takes its action list from createActions, which needs the node's page reference.
		 */
		public WikiTreeNodeMenu(String id, WikiPageNode wn) {
			super(id);
			setActions(createActions(wn));
		}
		/**
		 * @return the available commands for this node
		 */
		private Map<String, ActionItem> createActions(TreeNode node) {
			// A LinkedHashMap keeps the menu in insertion order: check children first, then
			// uncheck children. A non-wiki node gives an empty menu.
			Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

			if (!(node instanceof WikiPageNode)) {
				return actions;
			}
			final VersionReferenceDto<WikiPageDto> wiki = (VersionReferenceDto<WikiPageDto>) ((WikiPageNode) node)
					.getContent();
			logger.info("Creating actionMenu for WikiPageDto:" + wiki);
			// --------------------------------------------- check children
			final String checkChildrenLabel = getMessage("wiki.WikiExportToPDF.wikiTreeNodeMenu.check.children.label",
					"Check children");
			AjaxActionItem checkChildren = new AjaxActionItem(checkChildrenLabel, "#") {

				@Override
				protected void response(AjaxRequestTarget target) {
					logger.info("Check all children of " + wiki);
					// Adds the children of this page, each at the configured position.
					addOrRemoveAllChildrenOfWikiPage(target, wiki, true);
				}

			};

			final String uncheckChildrenLabel = getMessage(
					"wiki.WikiExportToPDF.wikiTreeNodeMenu.uncheck.children.label", "Uncheck children");
			AjaxActionItem uncheckChildren = new AjaxActionItem(uncheckChildrenLabel, "#") {

				@Override
				protected void response(AjaxRequestTarget target) {
					logger.info("UnCheck all children of " + wiki);
					addOrRemoveAllChildrenOfWikiPage(target, wiki, false);
				}

			};

			actions.put("checkChildren", checkChildren);
			actions.put("uncheckChildren", uncheckChildren);
			return actions;
		}
	}

	private Component createWikiTree(String id) {

		IColumn[] columns = new IColumn[] {
			new WikiCheckboxTreeColumn(new ColumnLocation(ColumnLocation.Alignment.MIDDLE, 6, ColumnLocation.Unit.PROPORTIONAL), getMessage("wiki.WikiExportToPDF.wikiTree.header", "Wiki pages"), "name") };
		wikiBrowserTree = new WikiBrowserTreeTable(id, createTreeModel(), columns) {
			@Override
			protected void onNodeLinkClicked(AjaxRequestTarget target, TreeNode node) {
				super.onNodeLinkClicked(target, node);

				// wiki page has been selected, so it needs to update the list
				logger.debug("Node link clicked: " + node);
				// Passes add = false, so a node link click never adds a page.
				// onWikiTreeNodeSelected then only re-sends the selected list.
				onWikiTreeNodeSelected(target, node, false);
			}
		};
		wikiBrowserTree.setOutputMarkupId(true);

		getSelectedWikiPagesModel().addSelectedPageListChangeListener(
			new OnAjaxListener<SelectedPagesListChangeEvent>() {
				// After any selection change, every visible checkbox in the tree is re-sent, so
				// each one re-reads its state from the model. This covers pages added or removed
				// from the right-hand list or the node menus.
				protected void ajaxEvent(SelectedPagesListChangeEvent event, AjaxRequestTarget target) {
					logger.debug("send back all checkbox columns via ajax, because they may need to get updated");
					wikiBrowserTree.visitChildren(new IVisitor<Component>() {
	
						@Override
						public Object component(Component component) {
							if ( (component instanceof CheckBox) && (component.isVisible()) ) {
								if (logger.isDebugEnabled()) {
									logger.debug("Sending checkbox column via ajax:" + component.getPath());
								}
								target.addComponent(component);
							}
							return IVisitor.CONTINUE_TRAVERSAL;
						}
					});
				}
			}
		);
		
		getSelectedWikiPagesModel().addFocusedPageChangedListener(
			new OnAjaxListener<FocusedPageChangedEvent>() {
				
				// Walks all components under the tree and maps each requested page to the
				// component whose model object is a WikiPageNode with that content. A null
				// collection gives null. If several components match one page, the last one
				// visited is kept.
				private Map<VersionReferenceDto<WikiPageDto>, Component> findTreeNodeComponent(final Collection<VersionReferenceDto<WikiPageDto>> wikiPages) {
					if (wikiPages == null) {
						return null;
					}
					final Map<VersionReferenceDto<WikiPageDto>, Component> result = new HashMap<VersionReferenceDto<WikiPageDto>, Component>();
					wikiBrowserTree.visitChildren(new IVisitor<Component>() {
			
						@Override
						public Object component(Component component) {
							Object model = component.getDefaultModelObject();
							if (model instanceof WikiPageNode) {
								WikiPageNode wn = (WikiPageNode) model;
								if (logger.isDebugEnabled()) {
									logger.debug("Visiting node: " + wn);
								}
								if (wikiPages.contains(wn.getContent())) {
									result.put(wn.getContent(), component);
								}
							}
							return IVisitor.CONTINUE_TRAVERSAL;
						}
					});
					return result;
				}
				
				private Component findTreeNodeComponent(VersionReferenceDto<WikiPageDto> page) {
					// Returns null when no tree component shows the page, for example when it lies
					// outside the loaded tree.
					final Map<VersionReferenceDto<WikiPageDto>, Component> nodesForWikis = findTreeNodeComponent(Collections.singletonList(page));
					return nodesForWikis.get(page);					
				}
				@Override
				protected void ajaxEvent(FocusedPageChangedEvent event, AjaxRequestTarget target) {
					final SelectedWikiPagesModel model = event.getSource();
					final Component node = findTreeNodeComponent(event.getPage());
					// First updates the tree's own selection state for the page named in the
					// event, selecting or deselecting it as the event's focus flag says.
					setWikiNodeSelected(node, event.isFocused());
					
					final Map<VersionReferenceDto<WikiPageDto>, Component> nodesForWikis = findTreeNodeComponent(model.getFocusedWikiPages());
					// ----------- send some jscript to select these
					StringBuffer nodeMarkupIds = new StringBuffer();
					// Builds a quoted, comma-separated list of markup ids, for example
					// "id1","id2", so the script receives a JavaScript array. With no matching
					// nodes it becomes changeTreeNodeSelection([]).
					for (Component nodeForWiki : nodesForWikis.values()) {
						if ( nodeMarkupIds.length() > 0) {
							nodeMarkupIds.append(",");
						}
						nodeMarkupIds.append('"').append(nodeForWiki.getMarkupId()).append('"');
					}
					
					String js = String.format("changeTreeNodeSelection([%s]);", nodeMarkupIds);
					logger.debug("Sending a javascript to browser which selects matching tree-nodes. Script:" + js);
					target.appendJavascript(js);
				}
				
				/**
				 * Selects or deselects the tree node of the given component in the tree state.
				 * @param nodeComponent
				 * @param selected
				 */
				@SuppressWarnings("unchecked")
				private void setWikiNodeSelected(Component nodeComponent, boolean selected) {
					// Nothing happens when the page has no tree component or its component has no
					// node model.
					if (nodeComponent == null) {
						return;
					}
					Object node = nodeComponent.getDefaultModelObject();
					if (node == null) {
						return;
					}
					wikiBrowserTree.getTreeState().selectNode(node, selected);					
				}

			}
		);

		return wikiBrowserTree;
	}

	/**
	 * Decides if a wiki page shall be added to the selected ones
	 * 
	 * @param target
	 */
	protected void onWikiTreeNodeSelected(AjaxRequestTarget target, TreeNode node, boolean add) {
		if (node instanceof WikiPageNode) {
			WikiPageNode wn = (WikiPageNode) node;
			VersionReferenceDto<WikiPageDto> wikiPage = (VersionReferenceDto<WikiPageDto>) wn.getContent();
			// A page already in the selection, or any call with add false, only re-sends the list
			// and adds nothing.
			if (selectedWikiPagesModel.getSelectedPages().contains(wikiPage) || ! add) {
				if (logger.isDebugEnabled()) {
					logger.debug("No need to add wiki page, already appears on the list, just select it:" + wikiPage);
				}
				if (target != null) {
					target.addComponent(wikiPagesList);
				}
				return;
			}
			// With previewing turned on, the page is shown in the dialog first, and it is added
			// only when the dialog's submit fires the hidden add link.
			if (settings.isPreviewWikiBeforeAdding()) {
				previewCardContent.setObject(wikiPage);
				target.addComponent(previewCard);
				// open dialog later, give it some time to load in the context of the parent
				String script = String.format("YAHOO.lang.later(1000, null, function() {%s});",previewDialog.getShowDialogJavascript());
				target.appendJavascript(script);
			} else {
				addWikiPageWithoutPreview(target, wikiPage);
			}
		}
	}

	/** See SettingsModel#previewWikiBeforeAdding */
	private void addWikiPageWithoutPreview(AjaxRequestTarget target, VersionReferenceDto<WikiPageDto> wikiPage) {
		// Shared by the direct-add path and the preview dialog's add link. The page is inserted at
		// the configured position and becomes focused.
		selectedWikiPagesModel.addAndFocus(wikiPage, settings.getWhereToAddNewWikis());
		if (target != null) {
			target.addComponent(wikiPagesList);
		}
	}

	private IModel createTreeModel() {
		// The tree starts from startingWiki, hides attachments, shows linked pages and hides link
		// reasons.
		WikiStructureModelLocator model = new WikiStructureModelLocator();
		model.setStartingWikiId(startingWiki);
		model.getConfig().setTestMode(isTestMode());
		model.getConfig().setShowAttachments(false);
		model.getConfig().setShowLinkedPages(true);
		model.getConfig().setShowLinkReason(false);
		return model;
	}

	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();
	}

	protected boolean isTestMode() {
		if (Config.isDevelopmentMode()) {
		}
		return false;
	}

	@Override
	public String getPageTitle() {
		// With the default template and a starting page named "Intro", this gives "Exporting Wiki
		// pages starting from 'Intro' Wiki page". It needs startingWiki to be set.
		String titleTemplate = getMessage("wiki.WikiExportToPDF.initial.page.title",
				"Exporting Wiki pages starting from '%s' Wiki page");
		String title = String.format(titleTemplate, startingWiki.getDto().getName());
		return title;
	}

	@Override
	public String getModule() {
		return "wikispace";
	}

	/**
	 * Also reached by the property model in createSettingsForm through the expression
	 * "settings.whereToAddNewWikis".
	 */
	public SettingsModel getSettings() {
		return settings;
	}

	public void setSettings(SettingsModel settings) {
		this.settings = settings;
	}

}
