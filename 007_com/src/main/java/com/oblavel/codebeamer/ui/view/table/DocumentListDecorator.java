/*
 * Renders the cells of a displaytag table whose rows are artifacts, given either directly or as
 * revisions, references or tracker statistics. It produces HTML for the page, or plain values when
 * the inherited export flag is set, and pairs most getters with a getSort* method that returns the
 * column's sort key. Every getter resolves its row through getCurrentItem or getCurrentRevision,
 * which unwrap ReferenceDto and TrackerStatsDto rows to the underlying ArtifactDto. The init
 * methods capture the request and read the table's sort direction, which groupByDirsAndDeleted
 * uses to prefix sort keys. Action menus are cached per row item, and subscriptions for the whole
 * page are loaded lazily once and released in finish.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.base.Function;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.taglib.MimeIcon;
import com.oblavel.codebeamer.taglib.NotificationBoxTag;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.BaselineRenderer;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.SubscriptionAndLockRenderer;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.ArtifactListContextActionMenuBuilder;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.displaytag.model.Row;
import org.displaytag.model.TableModel;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.ParamEncoder;

/**
 * Relies on members inherited from FancyDateDecorator, such as export, user, locale, tableModel,
 * getText and formatDate, which every column getter uses.
 */
public class DocumentListDecorator extends FancyDateDecorator {
	/**
	 * Logger for this class.
	 */
	private static final Logger log = Logger.getLogger(DocumentListDecorator.class);

    /**
     * Limit on the length of the rendered description string, HTML included, for baseline cells:
     * 46 * 4 = 184 characters. A longer description gets a hover placeholder in
     * getBaselineDescription.
     */
    private static final int MAX_DESCRIPTION_LENGTH_FOR_BASELINES = 46 * 4;

    /**
     * The managers are fetched once when the class loads and are shared by every decorator
     * instance; artifactManager is protected so subclasses can reuse it.
     */
    protected static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	private static final ArtifactApprovalManager artifactApprovalManager = ArtifactApprovalManager.getInstance();

	private static final WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

	private static final UserManager userManager = UserManager.getInstance();

	private static final TrackerManager trackerManager = TrackerManager.getInstance();

	private static final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

	private static final EntityMetadataRegistry entityMetadataRegistry = EntityMetadataRegistry.getInstance();

	/**
	 * Set only when the incoming request is a SecurityRequestWrapper in the constructor or the
	 * fluent init; the PageContext init casts without checking, so that path requires such a
	 * request.
	 */
	protected SecurityRequestWrapper request;

	/**
	 * False only when the table's encoded order parameter equals "1"; groupByDirsAndDeleted reads
	 * it for every sort key.
	 */
	private boolean ascending = true;

	/**
	 * A fixed-width pattern of digits from year to second, so comparing the keys as strings gives
	 * chronological order.
	 */
	private FastDateFormat sortDateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");

	private ArtifactListContextActionMenuBuilder _actionBuilder = new ArtifactListContextActionMenuBuilder();
	/**
	 * Actions built for one row item; getActionsForCurrentArtifactDto reuses them while the row
	 * item is the same object and rebuilds them otherwise.
	 */
	private ArtifactListContextActionMenuBuilder.ArtifactActions actions;

	/**
	 * Subscriptions of the current user, keyed by artifact id and filled on first use by
	 * getSubscriptions; finish resets the map to null so the next render reloads it.
	 */
	private Map<Integer, SubscriptionDto> subscriptions = null;

	private ColoredEntityIconProvider coloredEntityconProvider = ColoredEntityIconProvider.getInstance();

	public DocumentListDecorator() {
	}

	public DocumentListDecorator(HttpServletRequest request) {
		// The superclass receives the request of any type, while this class keeps its own typed
		// reference only for a SecurityRequestWrapper.
		super(request);
		if (request instanceof SecurityRequestWrapper) {
			this.request = (SecurityRequestWrapper)request;
		};
	}

	@Override
	public DocumentListDecorator init(HttpServletRequest _request, UserDto _user, Locale _locale, MediaTypeEnum mediaType) {
		// Returns this so that a caller can chain the setup call with further calls on the same
		// decorator.
		super.init(_request, _user, _locale, mediaType);
		if (_request instanceof SecurityRequestWrapper) {
			request = (SecurityRequestWrapper)_request;
		};
		return this;
	}

    /**
     * Initializes the decorator with context, decorated object and the table model.
     *
     * @param context page context
     * @param decorated the decorated object (row object)
     * @param tblModel displaytag model
     */
	@Override
    public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
		// The cast assumes the page request is a SecurityRequestWrapper; all later HTML building
		// reads the context path and parameters from it.
		this.request = (SecurityRequestWrapper)context.getRequest();
		// ParamEncoder turns "o" into the parameter name specific to this table's id, so several
		// tables on one page keep separate sort orders.
		ParamEncoder paramEncoder    = new ParamEncoder(tblModel.getId());
   		String ascProp = paramEncoder.encodeParameterName("o");
		if (ascProp != null) {
			// When the parameter is absent, getParameter returns null and ascending becomes true,
			// so every init resets the direction rather than keeping the previous table's value.
			ascending = !"1".equals(request.getParameter(ascProp));
		};
		log.debug("sorting as ascending=" + ascending);
	}

	/** Clean up, releasing the resources. */
	@Override
    public void finish() {
		// The map is cleared before it is dropped so that the next table render starts without
		// cached subscriptions.
		if (subscriptions != null) {
			subscriptions.clear();
			subscriptions = null;
		}
		super.finish();
	}

	/**
	 * Rebuilds the actions only when the row item differs by reference from the item the cached
	 * actions belong to. A null row item clears the cache, a builder result that is not
	 * ArtifactActions yields null, and any exception from the builder is rethrown wrapped in a
	 * RuntimeException.
	 */
	private ArtifactListContextActionMenuBuilder.ArtifactActions getActionsForCurrentArtifactDto() {
		ArtifactDto item = getCurrentItem();
		if (item == null) {
			actions = null;
		} else if (actions == null || actions.getItem() != item) {
			try {
				Map<String, ActionItem> _actions = _actionBuilder.build(request, user, getCurrentRevision());
				if (_actions instanceof ArtifactListContextActionMenuBuilder.ArtifactActions) {
					actions = (ArtifactListContextActionMenuBuilder.ArtifactActions)_actions;
				} else {
					actions = null;
				}
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return actions;
	}

	/**
	 * Uses the stored MIME type and, when it is empty, asks the servlet container to map the
	 * lowercased file name, so "Report.PDF" is looked up as "report.pdf". Returns null without a
	 * row item, and may be null when neither source gives a type.
	 */
	public String getMimeType() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			String mimeType = item.getMimeType();
			if (StringUtils.isEmpty(mimeType) && StringUtils.isNotBlank(item.getName())) {
				mimeType = getPageContext().getServletContext().getMimeType(item.getName().toLowerCase());
			}
			return mimeType;
		}
		return null;
	}

	public String getIcon() {
		ArtifactDto item = getCurrentItem();
		return getIconForItem(item);
	}

	/**
	 * Combines the icon URL and background colour from ColoredEntityIconProvider with the MIME
	 * type from getMimeType, which becomes the image title. Returns null for a null item.
	 */
	public String getIconForItem(ArtifactDto item) {
		if (item != null) {
			String mimeType = getMimeType();
			String iconUrl = coloredEntityconProvider.getIconUrl(item);
			String iconBg = coloredEntityconProvider.getIconBgColor(item);
			return renderIconImage(iconUrl, mimeType, iconBg);
		}
		return null;
	}

	/**
	 * Returns null on export, and the plain icon when the row has no item, is deleted or has no
	 * actions. Otherwise it renders the name-click action as an icon link with the item's icon
	 * colour and, when the experimental notification support is on and the row is not a baseline
	 * revision, adds the lock and subscription icons.
	 */
	public String getActionInfo() {
		if (export) return null;
		ArtifactDto item = getCurrentItem();
		ArtifactListContextActionMenuBuilder.ArtifactActions itemActions = getActionsForCurrentArtifactDto();
		if (item == null || item.isDeleted() || itemActions == null) {
			return getIcon();
		} else {
			StringBuilder out = new StringBuilder();

			ActionItem itemAction = itemActions.getNameClickActionWithIcon();
			if (itemAction != null) {
				itemAction.setIconBgColor(coloredEntityconProvider.getIconBgColor(item));
				out.append(itemAction.printHTMLFragments(request));
				out.append(itemAction.renderAsHTMLLink(request, true, false, item.isImage(), null, null));
			} else {
				// A missing name action leaves the cell empty apart from any lock icons, and is
				// only logged.
				log.warn("No nameClickAction for artifact: " + item);
			}

			if (Config.isExperimentalAdvancedTrackerNotificationSupport() && getCurrentRevision().getBaseline() == null) {
				renderLockStatusIconAndActions(item, out);
			}

			return out.toString();
		}
	}

	/**
	 * Chooses one of three icons: no lock gives the lock action, a temporary lock gives a
	 * work-in-progress image naming the locking user, and any other lock gives the unlock action.
	 * The subscription box follows in every case. The caller has already checked that the cached
	 * actions exist for this item.
	 */
	private void renderLockStatusIconAndActions(ArtifactDto item, StringBuilder out) {
		ArtifactManager.LockInfo lock = artifactManager.getLock(user, item.getId());
		if (lock == null) {
			ActionItem action = getActionsForCurrentArtifactDto().getLockAction();
			fixIdForIcon(action);
			out.append(renderActionAsIconLink(action));

		} else if (lock.isTemporary()) {
			// The locking user is resolved through the EntityCache of the viewing user so that the
			// name can be shown in the title.
			UserDto locker = EntityCache.getInstance(user).getUser(lock.getUserId());
			out.append(renderIconImage("/images/wip.gif", getText("document.liveEdit.active", "Document is being edited by {0} ...", locker.getName())));

		} else {
			ActionItem action = getActionsForCurrentArtifactDto().getUnlockAction();
			fixIdForIcon(action);
			out.append(renderActionAsIconLink(action));
		}

		out.append(getSubscription());
	}

	/**
	 * Prefixes the HTML id of the action with "icon_", so the icon link
	 * gets an id distinct from the same action rendered elsewhere.
	 *
	 * @param action the action to adjust, may be null
	 */
	private void fixIdForIcon(ActionItem action) {
		if (action != null) {
			// The id is changed in the action's own properties map, so the change stays on the
			// cached action object.
			String htmlId = (String)action.getProperties().get("id");
			htmlId = "icon_" + htmlId;
			action.getProperties().put("id", htmlId);
		}
	}

	private String renderActionAsIconLink(ActionItem action) {
		if (action != null) {
			// Strips the literal class='withicon' attribute from the rendered link, so the anchor
			// carries no such class.
			return action.renderAsHTMLLink(request, true, false, false, null, null).replace("class='withicon'", "");
		} else {
			// A null action still gives a fixed-width empty span, so the icon column keeps its
			// spacing.
			return "<span style='width:16px'></span>";
		}
	}

	/**
	 * Prefixes the context path unless the URL already starts with it: with context "/cb",
	 * "/images/wip.gif" becomes "/cb/images/wip.gif". The title is HTML-escaped.
	 */
	protected String renderIconImage(String imageurl, String title) {
		String contextPath = request.getContextPath();
		if (!imageurl.startsWith(contextPath)) {
			imageurl = contextPath + imageurl;
		}
		return "<img class=\"tableIcon\" src=\"" + imageurl + "\" title=\"" + StringEscapeUtils.escapeHtml(title) + "\" />";
	}

	/**
	 * Same as the two-argument form, but it adds an inline background colour and turns a blank or
	 * null title into an empty attribute.
	 */
	protected String renderIconImage(String imageurl, String title, String background) {
		String contextPath = request.getContextPath();
		if (!imageurl.startsWith(contextPath)) {
			imageurl = contextPath + imageurl;
		}
		return "<img class=\"tableIcon\" style=\"background-color:" + background + "\" src=\"" + imageurl + "\" title=\"" + StringEscapeUtils.escapeHtml(StringUtils.defaultIfBlank(title, "")) + "\" />";
	}

	/** Retrieves the action item for the current artifact, then shows its name as a HTML link with the specific link. */
	protected String showNameLink(final ArtifactDto item, String label) {
		// Returns the label as given when no actions exist. Otherwise it prefers the name-click
		// action link, which gets the documentinuse class when someone holds a lock. Without that
		// action, type id 12 gets a plain link to the item's URL and any other type gets a
		// non-editable div with an escaped label.
		ArtifactListContextActionMenuBuilder.ArtifactActions actionsForCurrentArtifact = getArtifactActions(item);

		if (actionsForCurrentArtifact == null) {
			return label;
		} else {
			StringBuilder out = new StringBuilder();

			// if the item is locked, then we also want to colorize the link
			ArtifactAdditionalInfoDto info = item.getAdditionalInfo();

			ActionItem nameAction = actionsForCurrentArtifact.getNameClickActionWithIcon();
			if (nameAction != null) {
				if (info != null && info.getLockedBy() != null) {
					nameAction.getProperties().put("class", "\"documentinuse\"");
				}
				nameAction.setLabel(label);

				out.append(nameAction.printHTMLFragments(request));
				if (item.getTypeId() == 12) {
					// The tooltip is cleared only after printHTMLFragments has run, so the
					// fragments are produced with it and only the link itself renders without it.
					nameAction.setToolTip(null);
				}
				out.append(nameAction.renderAsHTMLLink(request, false, true));
			} else {
				if (item.getTypeId() == 12) {
					out.append("<a href=");
					out.append("\"").append(request.getContextPath()).append(item.getUrlLink()).append("\">");
					out.append(StringEscapeUtils.escapeHtml(label)).append("</a>");
				} else {
					out.append("<div class=\"nonEditableItem");
					if (info != null && info.getLockedBy() != null) {
						out.append(" documentinuse");
					};
					out.append("\" ");
					out.append("title=\"" + StringEscapeUtils.escapeHtml(getText("document.notEditable.info", "Non-editable document")) + "\">");
					out.append(StringEscapeUtils.escapeHtml(label));
					out.append("</div>");
				}
			}

			return out.toString();
		}
	}

	/**
	 * Gives the name action's URL, or for type id 12 without a name action the context path joined
	 * with the item's own link, and an empty string otherwise.
	 */
	public String getUrlLink(final ArtifactDto item) {
		ArtifactListContextActionMenuBuilder.ArtifactActions actionsForCurrentArtifact = getArtifactActions(item);
		String result = "";

		if (actionsForCurrentArtifact != null) {
			ActionItem nameAction = actionsForCurrentArtifact.getNameClickActionWithIcon();

			if (nameAction != null) {
				result = nameAction.getUrl();
			} else if (item.getTypeId() == 12) {
				result = request.getContextPath() + item.getUrlLink();
			}
		}
		return result;
	}

	/**
	 * Starts from the cached actions of the current row; only for the anonymous user does it build
	 * actions directly for the given item when none exist. Any exception there, including a
	 * failing cast, leaves the result null.
	 */
	private ArtifactListContextActionMenuBuilder.ArtifactActions getArtifactActions(final ArtifactDto item) {
		ArtifactListContextActionMenuBuilder.ArtifactActions actionsForCurrentArtifact = getActionsForCurrentArtifactDto();
		if (actionsForCurrentArtifact == null  && Config.isAnonymousUser(user)) {
			// for the anonymous user, fall back to building the actions directly for the given item
			try {
				actionsForCurrentArtifact = (ArtifactListContextActionMenuBuilder.ArtifactActions)_actionBuilder.doBuild(request, user, item);
			} catch (Exception e) {}
		}
		return actionsForCurrentArtifact;
	}

	/**
	 * Sorts trackers by their localized name and other items by their stored name, lowercased and
	 * then grouped. Returns null when there is no item or no name.
	 */
	public String getSortName() {
		ArtifactDto item = getCurrentItem();
		String name = null;
		if (item != null && item.getName() != null) {
			if (item instanceof TrackerDto) name = trackerManager.getName(getTextLocale(), (TrackerDto)item);
			else name = item.getName();
			return groupByDirsAndDeleted(item, name.toLowerCase());
		}
		return null;
	}

	/**
	 * Deleted items show their path instead of their name, linked unless exporting. Otherwise the
	 * name becomes a link, and the subscription and lock status are appended here only when the
	 * experimental support is off, because getActionInfo renders them when it is on.
	 */
	public String getName() {
		ArtifactDto item = getCurrentItem();
		String name = null;
		if (item != null && item.getName() != null) {
			if (item.isDeleted()) return getPath();
			if (item instanceof TrackerDto) {
				name = trackerManager.getName(getTextLocale(), (TrackerDto)item);
			} else {
				name = item.getName();
			}
			if (export) return name;
			String link = showNameLink(item, name);
			if (!Config.isExperimentalAdvancedTrackerNotificationSupport()) {
				link = link + getSubscriptionAndLockStatus();
			}
			return link;
		}
		return emptyString();
	}

    public String getNameAndDescription() {
    	// getDescription falls back to "--", so the subtext div is never empty.
    	return getName() + "<div class=\"subtext\" style=\"margin-left: 20px;\">" + getDescription() + "</div>";
    }

	public String getPath() {
		return getPath(getCurrentItem(), !export);
	}

	/**
	 * Builds a slash-separated path. Trackers use their localized path and name, and type id 5
	 * without a parent goes under the localized "Reports". Type ids 23 to 26 recurse on the parent
	 * without links and append the label for the key "tracker.<kind>.<name>.label", falling back
	 * to the name; for example, type id 25 named "priority" appends the text for
	 * "tracker.field.priority.label". All other items use the artifact manager's path.
	 */
	public String getPath(ArtifactDto item, boolean link) {
		String path = null;
		if (item != null && item.getName() != null) {
			if (item instanceof TrackerDto) {
				TrackerDto tracker = (TrackerDto)item;
				path = "/" + trackerManager.getPath(getTextLocale(), tracker) + "/" + trackerManager.getName(getTextLocale(), tracker);
			} else
			if (item.isA(5) && item.getParent()==null) {
				path = "/" + getText("Reports", "Reports") + "/" + item.getName();

			} else if (item.isA(23)) {
				path = getPath(item.getParent(), false) + '/' + getText("tracker.transition." + item.getName() + ".label", item.getName());

			} else if (item.isA(24)) {
				path = getPath(item.getParent(), false) + '/' + getText("tracker.view." + item.getName() + ".label", item.getName());

			} else if (item.isA(25)) {
				path = getPath(item.getParent(), false) + '/' + getText("tracker.field." + item.getName() + ".label", item.getName());

			} else if (item.isA(26)) {
				path = getPath(item.getParent(), false) + '/' + getText("tracker.choice." + item.getName() + ".label", item.getName());

			} else {
				path = "/" + artifactManager.getPath(item);
			}
			// Only the outermost call can link, because every recursive call passes false.
			return link ? showNameLink(item, path) : path;
		}
		return emptyString();
	}

	/**
	 * Uses the artifact manager's path for every type, so it does not follow the localized paths
	 * that getPath builds for trackers and type ids 23 to 26.
	 */
	public String getSortPath() {
		ArtifactDto item = getCurrentItem();
		return item != null && item.getName() != null ? groupByDirsAndDeleted(item, artifactManager.getPath(item).toLowerCase()) : null;
	}

	public String getBaseline() {
		ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
		// Baseline rows show the name of the baseline's root; rows outside any baseline show "--".
		String baseline = (revision.getBaseline() != null) ? revision.getBaseline().getRoot().getName() : "--";
		if (export) return baseline;
		return showNameLink(revision.getDto(), baseline);
	}

	public String getSortBaseline() {
		ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
		String baseline = (revision.getBaseline() != null) ? revision.getBaseline().getRoot().getName() : "--";
		// Rows without a baseline all share the key "--", so within each group they sort together.
		return groupByDirsAndDeleted(revision.getDto(), baseline);
	}

	/**
	 * Renders the version of a document, highlighting a version that is pending approval.
	 */
	public String getVersion() {
		ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
		// A revision's own version is shown when it is positive and as "--" when it is zero or
		// negative.
		if (revision.getVersion() != null) {
			return revision.getVersion() > 0 ? revision.getVersion().toString() : "--";

		} else {
			ArtifactDto item = revision.getDto();
			if (item != null) {
				//If we got here, the item does not have an archived revision as the baseline
				//In this case, we need to check if the item has a pending revision under approval
				//If it has then we color the version
				ArtifactAdditionalInfoDto info = item.getAdditionalInfo();
				// Highlights the version only when all of these hold: an approval workflow exists,
				// a published revision exists and differs from the current version, and approval
				// is licensed. For example, published 3 and current 4 shows "4" linked to the
				// document history at revision 4.
				if (info != null && info.getApprovalWorkflow() != null && info.getPublishedRevision() != null
					&& !info.getPublishedRevision().equals(item.getVersion()) && artifactApprovalManager.isArtifactApprovalLicensed()) {
					String url = request.getContextPath() + item.getUrlLink() + "&orgDitchnetTabPaneId=document-history" + "&revision=" + item.getVersion();
					return "<span class=\"approvableArtifact\" title=\"" + StringEscapeUtils.escapeHtml(getText("artifact.approval.pending.info", "Version {0} is pending approval.", item.getVersion())) +"\">"
							   	+ "<a href=\"" + url + "\">"
							   	+ item.getVersion()
							   	+ "</a></span>";

				} else {
					return (item.getVersion() != null) ? item.getVersion().toString() : "--";
				}
			} else {
				return "--";
			}
		}
	}

	/**
	 * Returns the revision's version first, then the item's version, and null when the row has no
	 * DTO, so numeric sorting needs no parsing.
	 */
	public Integer getSortVersion() {
		ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
		if (revision.getVersion() != null) {
			return revision.getVersion();
		}
		return (revision.getDto() != null) ? revision.getDto().getVersion() : null;
	}

	/**
	 * On export, returns the raw stored description without tracker localization or wiki
	 * rendering. For an attachment group row, it renders the description with the parent artifact
	 * as owner and then appends a table of the attachments. For other rows, trackers use their
	 * localized description, rendered in the revision's baseline when there is one. Empty output
	 * becomes "--".
	 */
	public String getDescription() {
		ArtifactDto item = getCurrentItem();

		if (item != null) {
			String desc = item.getDescription();
			if (export) {
				return desc;
			}

			Object obj = getCurrentRowObject();
			if (obj instanceof ArtifactAttachmentGroup) {
				final ArtifactAttachmentGroup group = (ArtifactAttachmentGroup)obj;
				// The owner passed to the wiki transform is the item's parent, resolved through
				// the viewing user's EntityCache.
				final ArtifactDto owner = EntityCache.getInstance(user).getArtifact(item.getParent());

		    	// The wiki transform runs through ProviderUtils.withPageContext with the group's
		    	// baseline, and the anonymous Function ignores its Void input.
		    	desc = ProviderUtils.withPageContext(group.getBaseline(), new Function<Void, String>() {
			    	@Override
					public String apply(Void input) {
			    		return wikiMarkupProcessor.transformToHtml(request, StringUtils.trim(item.getDescription()), StringUtils.trim(item.getDescriptionFormat()), false, false, item.getProject(), owner, user);
			    	}
		    	});

				List<?extends ArtifactRevision<?>> attachments = group.getAttachments();
		    	if (attachments != null && attachments.size() > 0) {
					NumberFormat fmt = NumberFormat.getIntegerInstance(locale);
					// Only a capacity hint: description length plus 80 plus 128 per attachment;
					// for instance, 200 characters and 3 attachments reserve 664, and the builder
					// grows if more is needed.
					StringBuilder buf = new StringBuilder(StringUtils.length(desc) + 80 + attachments.size() * 128);
					if (StringUtils.isNotBlank(desc)) {
						buf.append(desc);
						buf.append("<br/><br/>");
					}
					buf.append("<table class=\"commentFileTable\" cellspacing=\"0\" cellpadding=\"0\" >");
					for (ArtifactRevision<?> attachment : attachments) {
						// Skips null entries, entries without a DTO and entries without a file
						// size, so such attachments get no row.
						if (attachment != null && attachment.getDto() != null && ((ArtifactDto)attachment.getDto()).getFileSize() != null) {
							String fileName = ((ArtifactDto)attachment.getDto()).getName();
							long  fileSize = ((ArtifactDto)attachment.getDto()).getFileSize();
							String mimeType = ((ArtifactDto)attachment.getDto()).getMimeType();
							if (StringUtils.isEmpty(mimeType) && StringUtils.isNotBlank(fileName)) {
								mimeType = getPageContext().getServletContext().getMimeType(fileName.toLowerCase());
							}
							String target = MimeTargetWindow.getTarget(request, mimeType);
							String icon  = MimeIcon.getIconName(mimeType);
							// The download link comes from the revision, using DisplayDocument's
							// URL for the file name followed by "?doc_id=".
							String link = attachment.getUrlLink(request.getContextPath(), DisplayDocument.buildUrl(fileName) + "?doc_id=");
							buf.append("<tr>");
							buf.append("<td class=\"commentListFileItem\" valign=\"middle\" >");
							startLink(buf, target, link);
							buf.append("<img src=\"").append(request.getContextPath()).append(icon).append("\" border=\"0\" width=\"16\" height=\"16\"/>");
							buf.append("</a>");
							buf.append("</td>");
							buf.append("<td class=\"commentListFileItem textData\" >");
							startLink(buf, target, link);
							buf.append(StringEscapeUtils.escapeHtml(fileName));
							buf.append("</a>");
							buf.append("</td>");
							buf.append("<td class=\"commentListFileItem subtext\" valign=\"middle\">");
							// The title shows the exact byte count formatted for the locale, while
							// the visible text is the readable size from Common.
							buf.append("<span class=\"subtext\" title=\"").append(fmt.format(fileSize)).append(" bytes\">");
							buf.append(Common.byteCountToDisplaySize(fileSize, locale));
							buf.append("</span>");
							buf.append("</td>");
							// The delete icon appears only for attachments outside any baseline
							// whose DTO is writable, and it passes the parent id and the
							// attachment id to confirmDeleteComment on the client.
							if (attachment.getBaseline() == null && ((ArtifactDto)attachment.getDto()).isWritable()) {
								buf.append("<td class=\"commentListFileItem\" valign=\"middle\">");
								buf.append("<a href=\"#\" onclick=\"confirmDeleteComment(")
									.append(((ArtifactDto)attachment.getDto()).getParent().getId()).append(",")
									.append(attachment.getId())
								   .append("); return false;\" >");
								buf.append("<img src=\"").append(request.getContextPath()).append("/images/trashbin.png\"/>");
								buf.append("</a>");
								buf.append("</td>");
							}
							buf.append("</tr>");
						}
					}
					buf.append("</table>");
					desc = buf.toString();
		    	}

			} else {
				if (item instanceof TrackerDto) {
					desc = trackerManager.getDescription(getTextLocale(), (TrackerDto)item);
				}
				final String toRender = StringUtils.trim(desc);

				// Only ArtifactRevision rows supply a baseline; any other row is rendered with a
				// null baseline.
				desc = ProviderUtils.withPageContext(obj instanceof ArtifactRevision ? ((ArtifactRevision)obj).getBaseline() : null, new Function<Void, String>() {
			    	@Override
					public String apply(Void input) {
						return wikiMarkupProcessor.transformToHtml(request, toRender, StringUtils.trim(item.getDescriptionFormat()), false, item.getProject(), user);
			    	}
			    });
			}
			return StringUtils.defaultIfEmpty(desc, "--");
		}
		return "--";
	}

	/**
	 * Sort key of the description column: the rendered description followed by the lower-case name,
	 * grouped by directories and deleted artifacts.
	 */
	public String getSortDescription() {
		ArtifactDto item = getCurrentItem();
		// The key joins the description as getDescription returns it, HTML included, with the
		// lowercased name, so rows with equal descriptions are ordered by name.
		return item != null && item.getName() != null ? groupByDirsAndDeleted(item, getDescription() + item.getName().toLowerCase()) : null;
	}

	public Object getCreatedAt() {
		ArtifactDto item = getCurrentItem();
		// The date is null when there is no row item, and formatDate receives it as it is.
		return formatDate(item != null ? item.getCreatedAt() : null);
	}

	public Date getSortCreatedAt() {
		ArtifactDto item = getCurrentItem();
		return item != null ? item.getCreatedAt() : null;
	}

	public Object getLastModifiedAt() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			Date lastModifiedAt = item.getLastModifiedAt();
			// An item that has never been modified falls back to its creation date, in both the
			// display and the sort key.
			if (lastModifiedAt == null) lastModifiedAt = item.getCreatedAt();
			return formatDate(lastModifiedAt);
		}
		return "--";
	}

	public String getSortLastModifiedAt() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			Date lastModifiedAt = item.getLastModifiedAt();
			if (lastModifiedAt == null) lastModifiedAt = item.getCreatedAt();
			// Turning the date into fixed-width digits lets the grouped string keep chronological
			// order inside each group.
			return groupByDirsAndDeleted(item, sortDateFormat.format(lastModifiedAt));
		}
		return null;
	}

	public String getLastModifiedBy() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			UserDto usr = item.getLastModifiedBy();
			// The owner stands in when no last modifier is recorded; export gives the alias name
			// and the page gives the user reference markup.
			if (usr == null) usr = item.getOwner();
			if (export) return userManager.getAliasName(usr);
			return userManager.getReference(request, usr);
		}
		return "--";
	}

	public String getSortLastModifiedBy() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			UserDto usr = item.getLastModifiedBy();
			if (usr == null) usr = item.getOwner();
			String nm = usr == null ? null : usr.getName();
			// A blank user name falls back to the owner's name, or an empty string, before it is
			// joined with the item name. For example, modifier "admin" and item "Spec.doc" give
			// "1-adminspec.doc" for a plain document in ascending order.
			if (StringUtils.isBlank(nm)) nm = StringUtils.defaultString(item.getOwner()==null ? null : item.getOwner().getName(), "");
			return groupByDirsAndDeleted(item, nm.toLowerCase() + item.getName().toLowerCase());
		}
		return null;
	}

	public String getComment() {
		ArtifactDto item = getCurrentItem();
		String comment = item != null ? item.getComment() : null;
		// Parses comments of the form "Modified: a, b - suffix": each attribute becomes its
		// localized label, joined by ", ", and known applet or office-edit suffixes are localized.
		// Any other comment is itself used as a message key, with its own text as fallback.
		if (comment != null && comment.startsWith("Modified: ")) {
			String updates = null;
			String suffix = null;
			int sepIdx = comment.indexOf(" - ");
			if (sepIdx > 0) {
				// The offset 10 skips "Modified: ", and sepIdx + 3 skips the " - " separator.
				updates = comment.substring(10, sepIdx);
				suffix = StringUtils.trimToNull(comment.substring(sepIdx + 3));
			} else {
				updates = comment.substring(10);
			}
			StringBuilder buf = new StringBuilder(comment.length() + 20);
			buf.append(getText("document.modifications.label", "Modified")).append(": ");
			String prefix = getAttributePrefix(item);
			StringTokenizer parser = new StringTokenizer(updates, ",");
			while (parser.hasMoreTokens()) {
				String attribute = StringUtils.trimToNull(parser.nextToken());
				if (attribute != null) {
					buf.append(getAttributeLabel(item, prefix, attribute));
					// The comma is added whenever more tokens remain, whether or not those tokens
					// are blank.
					if (parser.hasMoreTokens()) {
						buf.append(", ");
					};
				}
			};
			if (suffix != null) {
				if (suffix.equals("Updated by document applet.")) suffix = getText("document.liveEdit.comment", suffix);
				if (suffix.equals("Update by office-edit!")) suffix = getText("document.liveEdit.comment2", suffix);
				buf.append(" - ").append(suffix);
			}
			comment = buf.toString();
		} else if (comment != null) {
			comment = getText(comment, comment);
		}
		// The result is HTML-escaped unless exporting, and empty or null output becomes "--".
		return StringUtils.defaultIfEmpty(export ? comment : StringEscapeUtils.escapeHtml(comment), "--");
	}

	public String getOwner() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			if (export) return userManager.getAliasName(item.getOwner());
			return userManager.getReference(request, item.getOwner());
		}
		return "--";
	}

	public String getSortOwner() {
		ArtifactDto item = getCurrentItem();
		if (item != null && item.getName() != null) {
			// The owner's lowercased name, or an empty string, comes before the item name, so
			// items with the same owner sort by name.
			String nm = StringUtils.defaultString(item.getOwner()==null ? null : item.getOwner().getName(), "");
			return groupByDirsAndDeleted(item, nm.toLowerCase() + item.getName().toLowerCase());
		}
		return null;
	}

	public String getStatus() {
		ArtifactDto item = getCurrentItem();
		// The status name is localized through the key "document.status.<name>"; without a status
		// the cell is null on export and "--" on the page.
		String status = (item !=  null && item.getStatus() != null) ? item.getStatus().getName() : null;
		if (status == null) {
			return export ? null : "--";
		} else {
			return getText("document.status." + status, status);
		}
	}

	public String getSortStatus() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			String status = item.getStatus() == null ? null : item.getStatus().getName();
			// The key is the status name, a "-" separator and the lowercased item name, so equal
			// statuses sort by name.
			return groupByDirsAndDeleted(item, status + "-" + item.getName().toLowerCase());
		}
		return null;
	}

	public Object getFileSize() {
		ArtifactDto item = getCurrentItem();
		Long size = item != null ? item.getFileSize() : null;
		if (size == null) {
			return "--";
		} else if (export) {
			// Export receives the raw Long so that spreadsheets get a number, while the page shows
			// a size readable for the locale.
			return size;
		} else {
			return Common.byteCountToDisplaySize(size, locale);
		}
	}

	public Long getSortFileSize() {
		ArtifactDto item = getCurrentItem();
		Long size = item != null ? item.getFileSize() : null;
		// Rows without a file size sort as zero bytes.
		return size == null ? new Long(0) : size;
	}

	public String getAttachment() {
		ArtifactDto item = getCurrentItem();
		// Renders only for items that have a file size: the name on export, otherwise an icon link
		// and a name link with the same target and URL.
		if (item != null && item.getFileSize() != null) {
			if (export) return item.getName();

			ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
			String mimeType = item.getMimeType();
			if (StringUtils.isEmpty(mimeType) && StringUtils.isNotBlank(item.getName())) {
				mimeType = getPageContext().getServletContext().getMimeType(item.getName().toLowerCase());
			}
			String target = MimeTargetWindow.getTarget(request, mimeType);
			String icon  = MimeIcon.getIconName(mimeType);
			String link = revision.getUrlLink(request.getContextPath(), DisplayDocument.buildUrl(item.getName()) + "?doc_id=");
			StringBuilder buf = new StringBuilder(256);

			startLink(buf, target, link);
			buf.append("<img src=\"").append(request.getContextPath()).append(icon).append("\" border=\"0\" width=\"16\" height=\"16\"/>");
			buf.append("</a>");

			startLink(buf, target, link);
			buf.append(StringEscapeUtils.escapeHtml(item.getName()));
			buf.append("</a>");

			return buf.toString();
		} else {
			return "--";
		}
	}

	protected void startLink(StringBuilder buf, String target, String link) {
		buf.append("<a ");
		// For any target other than "_top", adds the target and an onclick that calls launch_url
		// and returns false, which stops the default navigation; href is always written.
		if (!"_top".equals(target)) buf.append("target=\"").append(target).append("\" onclick=\"launch_url('").append(link).append("');return false;\" ");
		buf.append("href=\"").append(link).append("\">");
	}

	@Override
	public String addRowClass() {
		ArtifactDto item = getCurrentItem();
		if (item != null && item.isDeleted()) {
			// Only deleted rows get a class, chosen by list index parity: an even index gives
			// "documentdeleted-odd" and an odd index gives "documentdeleted-even".
			return getListIndex() % 2 == 0 ? "documentdeleted-odd" : "documentdeleted-even";
		} else {
			return "";
		}
	}

	/**
	 * Revision rows are returned as they are; a tracker-statistics row is unwrapped to its
	 * tracker, and any other row is wrapped in a new revision with null for the other two
	 * arguments, so callers never receive null.
	 */
	protected ArtifactRevision<ArtifactDto> getCurrentRevision() {
		Object item = getCurrentRowObject();
		if (item instanceof ArtifactRevision) {
			return (ArtifactRevision<ArtifactDto>)item;
		} else {
			if (item instanceof TrackerStatsDto) item = ((TrackerStatsDto)item).getTracker();
			return new ArtifactRevision<ArtifactDto>((ArtifactDto)item, null, null);
		}
	}

	/**
	 * Unwraps references to their DTO and tracker statistics to their tracker; a null row gives
	 * null, which every caller checks.
	 */
	protected ArtifactDto getCurrentItem() {
		Object item = getCurrentRowObject();
		if (item instanceof ReferenceDto) {
			item = ((ReferenceDto)item).getDto();
		} else if (item instanceof TrackerStatsDto) {
			item = ((TrackerStatsDto)item).getTracker();
		}
		return (ArtifactDto)item;
	}

    /**
     * Prefixes the sort string so that in ascending order directories come first and deleted artifacts last;
     * in descending order deleted artifacts get the lowest and directories the highest prefix.
     *
     * @param item the artifact
     * @param sortString the string resulted by given properties.
     * @return the sort string prefixed with "0-", "1-" or "2-".
     */
    private String groupByDirsAndDeleted(ArtifactDto item, String sortString) {
		String prefix = "";
		boolean deleted = item.isDeleted();
		boolean directory = item.isDirectory();
		// In ascending order, a directory "docs" gets "0-docs", a file "1-docs" and a deleted item
		// "2-docs". Descending flips the outer prefixes, so after the table reverses the order
		// directories still come first and deleted items last.
		if (ascending) {
			prefix = deleted ? "2-" : directory ? "0-" : "1-";
		} else {
			prefix = deleted ? "0-" : directory ? "2-" : "1-";
		}
		return prefix + sortString;
	}

    /**
     * Returns null when the item has no scope; otherwise links the escaped scope name to the view
     * that opens the item's parent directory.
     */
    public String getScopeName() {
    	ArtifactDto item = getCurrentItem();
		String scopeName = artifactManager.getScope(item);
		if (scopeName == null) {
			return null;
		}
		String openDirURL = ArtifactListContextActionMenuBuilder.getOpenDirectoryURL(request, item.getParent());
		return "<a href='" + openDirURL + "'>" + StringEscapeUtils.escapeHtml(scopeName) + "</a>";
    }

    /**
     * Loads once per render. A page with fewer than 50 rows queries subscriptions for exactly
     * those artifacts; a larger page runs one query for the current item's project and parent
     * directory, or the root when the parent is null. Without a table model or page it returns an
     * empty map.
     */
    protected Map<Integer, SubscriptionDto> getSubscriptions() {
    	if (subscriptions == null && tableModel != null && tableModel.getRowListPage() != null) {
    		List<Row> rowsOnPage = tableModel.getRowListPage();
    		if (rowsOnPage.size() < 50) {
    			List<ArtifactDto> artifactsOnPage = new ArrayList<ArtifactDto>(rowsOnPage.size());
    			Object item;
    			for (Row row : rowsOnPage) {
        			item = row.getObject();
        			if (item instanceof ReferenceDto) {
        				item = ((ReferenceDto)item).getDto();
        			} else if (item instanceof TrackerStatsDto) {
        				item = ((TrackerStatsDto)item).getTracker();
        			}
        			// References and tracker statistics rows are unwrapped to their artifacts.
        			artifactsOnPage.add((ArtifactDto)item);
    			}

    			subscriptions = subscriptionManager.findSubscriptionsByUserAndEntities(user, EntityCache.ARTIFACT_TYPE, artifactsOnPage);
    		} else {
    			ArtifactDto item = getCurrentItem();
    			ProjectDto project = item.getProject();
    			ArtifactDto parent = item.getParent();
    			subscriptions = subscriptionManager.findDirectoryContentSubscriptions(user, project.getId(), parent != null ? parent.getId() : null);
    		}
    	}

    	// Collections.EMPTY_MAP is immutable, so callers may only read the result; a null query
    	// result leaves the field null and the next call queries again.
    	return subscriptions != null ? subscriptions : Collections.EMPTY_MAP;
 	}

    public String getSubscription() {
    	SubscriptionDto subscription = getSubscriptionDto();
    	// Renders the notification box for the current revision's id, and an empty string when the
    	// row has no subscription.
    	return subscription != null ?
    			NotificationBoxTag.renderNotificationBoxHTML(request, EntityCache.ARTIFACT_TYPE.toString(), getCurrentRevision() == null ? null : String.valueOf(getCurrentRevision().getId()), subscription)
    			: "";
    }

    private SubscriptionDto getSubscriptionDto() {
    	ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
    	// Only current rows, with no baseline and no version, can have a subscription; rows from a
    	// baseline or with a version always get null.
    	if (revision.getBaseline() == null && revision.getVersion() == null) {
    		return getSubscriptions().get(revision.getId());
    	} else {
    		return null;
    	}
    }

    public String getSubscriptionAndLockStatus() {
    	SubscriptionDto subscription = getSubscriptionDto();
    	ArtifactDto item = getCurrentItem();
    	// The lock is looked up anew for every row, separately from the cached subscriptions.
    	ArtifactManager.LockInfo lock = artifactManager.getLock(user, item.getId());

    	return SubscriptionAndLockRenderer.render(subscription, lock, request);
    }

    public String getContextPath() {
   		return request.getContextPath();
    }

    public String getAttributePrefix(ArtifactDto item) {
    	String prefix = "document.";
    	if (item != null && item.getTypeId() != null) {
			// Maps type ids to message key prefixes, so 24 gives "tracker.view."; any other id, or
			// a null id, keeps "document.".
			switch (item.getTypeId()) {
			case 16:
				prefix = "tracker.";
				break;
			case 23:
				prefix = "tracker.transition.";
				break;
			case 24:
				prefix = "tracker.view.";
				break;
			case 25:
				prefix = "tracker.field.";
				break;
			case 27:
				prefix = "tracker.escalation.";
				break;
			}
		}
    	return prefix;
    }

	public String getAttributeLabel(ArtifactDto item, String attribute) {
		return getAttributeLabel(item, getAttributePrefix(item), attribute);
	}

	/**
	 * Tries three lookups and treats getText returning the attribute itself as a miss. For prefix
	 * "tracker." and attribute "name" it tries "tracker.name.label", then "document.name.label",
	 * then the metadata registry's definition for the item's type. A null attribute gives null,
	 * and an empty prefix falls back to "document.".
	 */
	public String getAttributeLabel(ArtifactDto item, String prefix, String attribute) {
		String label = null;
		if (attribute != null) {
			prefix = StringUtils.defaultIfEmpty(prefix, "document.");

    		label = getText(prefix + attribute + ".label", attribute);
    		if (StringUtils.equals(label, attribute) && !prefix.equals("document.")) {
    			label = getText("document." + attribute + ".label", attribute);
    		}
    		if (StringUtils.equals(label, attribute)) {
    			TrackerLayoutLabelDto definition = entityMetadataRegistry.getDefinition(item.getTypeId(), attribute);
    			if (definition != null) {
	    			label = definition.getLabel();
	    		}
    		}
    	}
    	return label;
	}

	/**
	 * Renders the source of a baseline in a HTML string.
	 *
	 * @return the HTML string that shows which item the baseline belongs to
	 */
	public String getBaselineSource() {
		ArtifactDto item = getCurrentItem();
		// A new BaselineRenderer is built on each call, with the shared tracker manager.
		BaselineRenderer baselineRenderer = new BaselineRenderer(trackerManager);
		return baselineRenderer.renderSource(item, user, getTextLocale());
	}

	/**
	 * The name comes first, then the baseline source in a subtext div when there is one, then the
	 * description with the default-left-margin class.
	 */
	public String getNameAndDescriptionForBaseline() {
		StringBuilder builder = new StringBuilder();
		builder.append(getName());

		String source = getBaselineSource();
		if (source != null) {
			builder.append("<div class=\"subtext default-left-margin\">" + source + "</div>");
		}
		builder.append(getBaselineDescription("default-left-margin", MAX_DESCRIPTION_LENGTH_FOR_BASELINES));

		return builder.toString();
    }

	public String getBaselineDescription() {
		return getBaselineDescription(null, MAX_DESCRIPTION_LENGTH_FOR_BASELINES);
	}

	public String getBaselineDescription(String extraCssClass) {
		return getBaselineDescription(extraCssClass, MAX_DESCRIPTION_LENGTH_FOR_BASELINES);
	}

	/**
	 * Compares the rendered description length, HTML included, with the limit. For example, 200
	 * characters against the default of 184 gives the placeholder text plus the full description
	 * in a baseline-description div. getDescription runs up to three times, and each run renders
	 * again.
	 */
	public String getBaselineDescription(String extraCssClass, int maxDescriptionLength) {
		StringBuilder builder = new StringBuilder();
		String description = getDescription();
		boolean isHidden = StringUtils.length(description) > maxDescriptionLength;

		builder.append("<div class=\"subtext");
		if (StringUtils.isNotBlank(extraCssClass)) {
			builder.append(' ');
			builder.append(extraCssClass);
		}
		builder.append("\">");

		if (isHidden) {
			builder.append("<div class=\"description-placeholder\">");
			builder.append(getText("baseline.description.placeholder", "Hover over here to see the descripton."));
			builder.append("</div>");
			builder.append("<div class=\"baseline-description\">");
			builder.append(getDescription());
			builder.append("</div>");
		} else {
			builder.append(getDescription());
		}

		builder.append("</div>");

		return builder.toString();
	}
}
