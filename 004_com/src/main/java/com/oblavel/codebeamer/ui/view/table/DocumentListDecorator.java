/*
 * Renders each column of a DisplayTag table of documents as HTML, or as plain values when the
 * inherited export flag is set, and pairs most columns with a getSortX method that returns the
 * comparable key for that column. Every getter reads the current row through getCurrentItem or
 * getCurrentRevision; the first unwraps a ReferenceDto, and the second wraps a bare ArtifactDto so
 * revision columns also work on plain rows. init must run first: it captures the request and the
 * table's sort direction, which groupByDirsAndDeleted uses to keep directories and deleted items
 * grouped. Per-row action menus are cached until the row changes, and subscriptions for the whole
 * page are loaded once and dropped in finish.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.MimeIcon;
import com.oblavel.codebeamer.taglib.NotificationBoxTag;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.ArtifactListContextActionMenuBuilder;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.PageContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.displaytag.model.Row;
import org.displaytag.model.TableModel;
import org.displaytag.util.ParamEncoder;

/**
 * DisplayTag DocumentDecorator to the document browser.
 * 
 */
public class DocumentListDecorator extends FancyDateDecorator {
	private static final Logger log = Logger.getLogger(DocumentListDecorator.class);

	/**
	 * Manager singletons are resolved once when the class loads and are shared by every decorator
	 * instance.
	 */
	private static final ArtifactManager artifactManager = ArtifactManager.getInstance();
	private static final ArtifactApprovalManager artifactApprovalManager = ArtifactApprovalManager.getInstance();
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	private static final WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();
	private static final UserManager userManager = UserManager.getInstance();
	private static final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

	/**
	 * Stays null until init runs; every getter that renders HTML dereferences it, so no getter may
	 * be called before init.
	 */
	protected SecurityRequestWrapper request = null;
	/**
	 * Stays true unless the table's encoded order parameter equals "1"; groupByDirsAndDeleted
	 * reads it to pick the grouping prefixes.
	 */
	private boolean ascending = true;
	/**
	 * The fixed-width pattern puts the most significant field first, so comparing the formatted
	 * strings gives the same order as comparing the timestamps.
	 */
	private FastDateFormat sortDateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private ArtifactListContextActionMenuBuilder _actionBuilder = new ArtifactListContextActionMenuBuilder();
	/**
	 * Holds the action menu built for one row item; getActionsForCurrentArtifactDto reuses it
	 * until the current item is a different object.
	 */
	private ArtifactListContextActionMenuBuilder.ArtifactActions actions;

	// lazy loaded subscriptions
	private Map<Integer, SubscriptionDto> subscriptions = null;

	/**
	 * Calls super.init first so the page context and row state exist, then casts the container
	 * request. The request must be a SecurityRequestWrapper, or the cast throws. ParamEncoder
	 * turns "o" into the parameter name specific to this table id, so several tables on one page
	 * keep separate sort orders.
	 */
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
		request = (SecurityRequestWrapper)context.getRequest();

		ParamEncoder paramEncoder = new ParamEncoder(tblModel.getId());
		String ascProp = paramEncoder.encodeParameterName("o");
		if (ascProp != null) {
			// Only the value "1" means descending; a missing parameter or any other value keeps
			// ascending order.
			ascending = !"1".equals(request.getParameter(ascProp));
		}
		log.debug("sorting as ascending=" + ascending);
	}

	/**
	 * Drops the page-level subscription map so the next page triggers a fresh lookup in
	 * getSubscriptions, then lets the superclass finish.
	 */
	public void finish() {
		if (subscriptions != null) {
			subscriptions.clear();
			subscriptions = null;
		}

		super.finish();
	}

	@SuppressWarnings("unchecked")
	private ArtifactListContextActionMenuBuilder.ArtifactActions getActionsForCurrentArtifactDto() {
		final ArtifactDto item = getCurrentItem();
		if (item == null) {
			actions = null;
		} else {
			if (actions == null || actions.getItem() != item) {
				try {
					final Map<String, ActionItem> _actions = this._actionBuilder.build(request, user, getCurrentRowObject());
					if (_actions instanceof ArtifactListContextActionMenuBuilder.ArtifactActions){
						actions = (ArtifactListContextActionMenuBuilder.ArtifactActions)_actions;
					} else {
						actions = null;
					}
				} catch (Exception ex) { throw new RuntimeException(ex); }
			}
		}
		return actions;
	}

	/**
	 * The stored MIME type wins. When it is empty and the name is not blank, the servlet container
	 * guesses from the lowercased file name, so "Report.PDF" is looked up as "report.pdf". The
	 * result may still be null.
	 */
	public String getMimeType() {
		final ArtifactDto item = getCurrentItem();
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
		final ArtifactDto item = getCurrentItem();
		return this.getIconForItem(item);
	}

	/**
	 * Directories, wiki notes, wiki pages and items where isA(5) holds use the icon URL they
	 * carry, with an empty title. All other items map their MIME type to an icon and use the MIME
	 * type as the tooltip.
	 */
	public String getIconForItem(final ArtifactDto item) {
		if (item != null) {
			String mimeType = "";
			String iconUrl = null;
			if (item.isDirectory() || item.isWikiNotes() || item.isWikiPage() || item.isA(5)) {
				iconUrl = item.getIconUrl();
			} else {
				mimeType = getMimeType();
				iconUrl = MimeIcon.getIconName(mimeType);
			}
			return renderIconImage(iconUrl,	mimeType);
		}
		return null;
	}

	/**
	 * Returns null during export. With no item, a deleted item or no action menu, it falls back to
	 * the bare icon. Otherwise it emits the name-click action's HTML fragments and link, then the
	 * lock icon.
	 */
	public String getActionInfo() {
		if (export)
			return null;
		ArtifactDto item = getCurrentItem();
		ArtifactListContextActionMenuBuilder.ArtifactActions itemActions = this.getActionsForCurrentArtifactDto();
		if (item == null || item.isDeleted() || itemActions == null) {
			return getIcon();
		} else {
			StringBuilder out = new StringBuilder();

			ActionItem itemAction = itemActions.getNameClickAction();
			if (itemAction != null) {
				out.append(itemAction.printHTMLFragments(request));
				out.append(itemAction.renderAsHTMLLink(request, true, false));
			} else {
				log.warn("No nameClickAction for artifact: " + item);
			}
			if (getCurrentRevision().getBaseline() == null) { // locked status is not shown if this item is not a current one.
				renderLockStatusIconAndActions(item, out);
			}

			return out.toString();
		}
	}

	/**
	 * Chooses among three states. With no lock it shows the lock action. A temporary lock shows
	 * the live-edit image with the locker's name in the tooltip. Any other lock shows the unlock
	 * action. A missing action becomes a spacer in renderActionAsIconLink, so icon columns stay
	 * aligned.
	 */
	private void renderLockStatusIconAndActions(final ArtifactDto item, StringBuilder out) {
		ArtifactManager.LockInfo lock = artifactManager.getLock(user, item.getId());
		if (lock == null) { // not locked
			ActionItem action = this.getActionsForCurrentArtifactDto().getLockAction();
			fixIdForIcon(action);

			out.append(renderActionAsIconLink(action));
		} else if (lock.isTemporary()) { // WIP (live edit)
			UserDto locker = EntityCache.getInstance(user).getUser(lock.getUserId());
			out.append(renderIconImage("/images/wip.gif",
					getText("document.liveEdit.active", "Document is being edited by {0} ...", locker.getName())));
		} else { // locked
			ActionItem action = this.getActionsForCurrentArtifactDto().getUnlockAction();
			fixIdForIcon(action);

			out.append(renderActionAsIconLink(action));
		}
	}

	/**
	 * Rewrites the id property of the action in place, so the icon link gets an id that differs
	 * from the id the action had before. An absent id becomes "icon_null".
	 */
	private void fixIdForIcon(ActionItem action) {
		if (action != null) {
			String htmlId = (String) action.getProperties().get("id");
			htmlId = "icon_" + htmlId;
			action.getProperties().put("id", htmlId);
		}
	}

	/** Renders an icon image tag, prefixing the image url with the context path if needed. */
	protected String renderIconImage(String imageurl, String title) {
		String contextPath = request.getContextPath();
		// The context path is prepended only once. For example, with context "/cb",
		// "/images/wip.gif" becomes "/cb/images/wip.gif", while "/cb/images/wip.gif" is left
		// unchanged.
		if (!imageurl.startsWith(contextPath)) {
			imageurl = contextPath + imageurl;
		}
		return "<img class=\"tableIcon\" src=\"" + imageurl + "\" title=\"" + StringEscapeUtils.escapeHtml(title) + "\" />";
	}

	private String renderActionAsIconLink(final ActionItem action) {
		if (action != null) {
			// A null action yields a 16px empty span in place of the icon, so the following icons
			// keep their positions.
			return action.renderAsHTMLLink(request, true, false, "style='margin-right:2px;'", null);
		} else {
			return "<span style='width:16px'></span>";
		}
	}

	/**
	 * Anonymous users, who may get no cached menu, get one built directly from the item; any
	 * failure is swallowed and the label is returned as given. With a name-click action, the label
	 * becomes a link, styled as in use when the item is locked. Without one, the item is read-only
	 * and the escaped label is wrapped in a div with a tooltip.
	 */
	protected String showNameLink(final ArtifactDto item, String label) {
		ArtifactListContextActionMenuBuilder.ArtifactActions actionsForCurrentArtifact = this.getActionsForCurrentArtifactDto();
		if (actionsForCurrentArtifact == null && Acl.isAnonymousUser(user)) {
			try {
				actionsForCurrentArtifact = (ArtifactListContextActionMenuBuilder.ArtifactActions)this._actionBuilder.doBuild(request, user, item);
			} catch (Exception e) {
				//ignore...
			}
		}
		if (actionsForCurrentArtifact == null) {
			return label;
		} else {

			final StringBuilder out = new StringBuilder();
			final ArtifactAdditionalInfoDto info = item.getAdditionalInfo();

			final ActionItem nameAction = actionsForCurrentArtifact.getNameClickAction();
			if (nameAction != null) {
				if (info != null && info.getLockedBy() != null) {
					nameAction.getProperties().put("class", "\"documentinuse\"");
				}

				// setLabel changes the cached action, so the label stays on it for any later
				// rendering in the same row.
				nameAction.setLabel(label);
				out.append(nameAction.printHTMLFragments(request));
				out.append(nameAction.renderAsHTMLLink(request, false, true));
			} else {
				// The item is read-only
				out.append("<div class=\"nonEditableItem");
				/* show that it is locked */
				if (info != null && info.getLockedBy() != null) {
					out.append(" documentinuse");

				}
				out.append("\" ");

				out.append("title=\"" + StringEscapeUtils.escapeHtml(getText("document.notEditable.info", "Non-editable document")) + "\">");
				out.append(StringEscapeUtils.escapeHtml(label));
				out.append("</div>");
			}

			return out.toString();
		}
	}

	/**
	 * The key is the lowercased name behind a grouping prefix. In ascending order, directory
	 * "Docs" gives "0-docs", a file gives "1-…" and a deleted item gives "2-…".
	 */
	public String getSortName() {
		ArtifactDto item = getCurrentItem();
		return (item != null && item.getName() != null) ? groupByDirsAndDeleted(item, item.getName().toLowerCase()) : null;
	}

	/**
	 * Export returns the bare name. In HTML, deleted items show their full path with a leading
	 * slash instead of the name, so it is clear where they used to be.
	 */
	public String getName() {
		ArtifactDto item = getCurrentItem();
		if (item != null && item.getName() != null) {
			String name = item.getName();
			if (export)
				return name;
			if (item.isDeleted()) {
				// in list view display the full path of deleted items
				name = "/" + item.getPath();
			}
			return showNameLink(item, name);
		} else {
			return emptyString();
		}
	}

	/**
	 * The comment is read as an integer. NumberUtils.toInt gives 0 for null or non-numeric text,
	 * so only a positive number such as " 42 " leads to a tracker lookup. A found tracker turns
	 * the escaped name into a link that passes the item id as revision. If the tracker is not
	 * found, the name part stays empty. The description block is always appended.
	 */
	public String getNameAndDescription() {
		ArtifactDto item = getCurrentItem();
		String nameLink = emptyString();

		if (item != null) {
			final String itemName = StringUtils.isEmpty(item.getName()) ? emptyString() : item.getName();

			// if the comment holds a tracker id,
			// then name will link to that tracker.
			final int trackerId = NumberUtils.toInt(StringUtils.trimToNull(item.getComment()));
			if (trackerId > 0) {
				final TrackerDto tracker = trackerManager.findById(user, Integer.valueOf(trackerId));
				if (tracker != null) {
					StringBuilder out = new StringBuilder();
					out.append("<a href=\"" + request.getContextPath() + tracker.getUrlLink() + "?view_id=-11");
					out.append("&revision=" + item.getId());
					out.append("\">" + StringEscapeUtils.escapeHtml(itemName) + "</a>");

					nameLink = out.toString();
				}
			} else {
				nameLink = getName();
			}
		}

		return nameLink + "<div class=\"subtext\" style=\"margin-left: 20px;\">" + getDescription() + "</div>";
	}

	/**
	 * Same pattern as getName, but the label is always the slash-prefixed path, and export returns
	 * that path without markup.
	 */
	public String getPath() {
		ArtifactDto item = getCurrentItem();
		if (item != null && item.getPath() != null) {
			final String path = "/" + item.getPath();
			if (export)
				return path;
			return showNameLink(item, path);
		} else {
			return emptyString();
		}
	}

	public String getSortPath() {
		ArtifactDto item = getCurrentItem();
		return (item != null && item.getPath() != null) ? groupByDirsAndDeleted(item, item.getPath().toLowerCase()) : null;
	}

	/**
	 * Shows the root name of the row's baseline, or "--" for a current row with no baseline, and
	 * links it through the item's name action.
	 */
	public String getBaseline() {
		ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
		String baseline = (revision.getBaseline() != null) ? revision.getBaseline().getRoot().getName() : "--";

		if (export)
			return baseline;
		return showNameLink(revision.getDto(), baseline);
	}

	/**
	 * The sort key uses the same label as getBaseline, so every current row shares the key "--"
	 * behind its grouping prefix.
	 */
	public String getSortBaseline() {
		ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
		String baseline = (revision.getBaseline() != null) ? revision.getBaseline().getRoot().getName() : "--";

		return groupByDirsAndDeleted(revision.getDto(), baseline);
	}

	/**
	 * An explicit revision version is shown when positive; zero or a negative value shows "--".
	 * For a head row, a pending approval is flagged only when all of these hold: a workflow
	 * exists, the published revision differs from the item version, and approval is licensed. For
	 * example, with published revision 3 and version 4, "4" links to the document history tab with
	 * a pending tooltip.
	 */
	public String getVersion() {
		ArtifactRevision<ArtifactDto> revision = getCurrentRevision();

		if (revision.getVersion() != null) {
			return revision.getVersion() > 0 ? revision.getVersion().toString() : "--";
		} else {
			ArtifactDto item = revision.getDto();
			if (item != null) {
				ArtifactAdditionalInfoDto info = item.getAdditionalInfo();
				if (info != null && info.getApprovalWorkflow() != null && info.getPublishedRevision() != null && !info.getPublishedRevision().equals(item.getVersion())
				    && artifactApprovalManager.isArtifactApprovalLicensed()) {
					String url = request.getContextPath() + item.getUrlLink() + "&orgDitchnetTabPaneId=document-history&revision="
					    + item.getVersion();
					return "<span class=\"approvableArtifact\" title=\"" + StringEscapeUtils.escapeHtml(getText("artifact.approval.pending.info", "Version {0} is pending approval.", item.getVersion())) + "\">"
					    + "<a href=\"" + url + "\">" + item.getVersion() + "</a></span>";
				} else {
					return item.getVersion() != null ? item.getVersion().toString() : "--";
				}
			} else {
				return "--";
			}
		}
	}

	/**
	 * Returns a numeric key with no grouping prefix, preferring the revision's own version over
	 * the item's version.
	 */
	public Integer getSortVersion() {
		ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
		if (revision.getVersion() != null) {
			return revision.getVersion();
		} else {
			return revision.getDto() != null ? revision.getDto().getVersion() : null;
		}
	}

	/**
	 * Export returns the raw description. An attachment-group row renders the wiki-transformed
	 * description followed by a table with one line per attachment. Each line holds an icon link,
	 * a name link and a human-readable size, plus a delete button for current writable
	 * attachments. Other rows get only the wiki transform. An empty result shows "--".
	 */
	public String getDescription() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			String desc = item.getDescription();
			if (export)
				return desc;
			Object obj = getCurrentRowObject();
			if (obj instanceof ArtifactAttachmentGroup) {
				// we are in the attachments tab
				ArtifactAttachmentGroup group = (ArtifactAttachmentGroup)obj;
				List<? extends ArtifactRevision<?>> attachments = group.getAttachments();
				if (attachments != null && attachments.size() > 0) {
					ArtifactDto owner = EntityCache.getInstance(user).getArtifact(item.getParent());
					NumberFormat fmt = NumberFormat.getIntegerInstance(locale);
					// This is only an initial capacity: the description length, plus 80, plus 128
					// per attachment. The builder grows if the HTML is longer.
					StringBuilder buf = new StringBuilder(StringUtils.length(desc) + 80 + attachments.size() * 128);
					desc = wikiMarkupProcessor.transformToHtml(request, StringUtils.trim(item.getDescription()), StringUtils.trim(item.getDescriptionFormat()), false, //no markup
					    false, // only for upload
					    item.getProject(), owner, user);
					if (StringUtils.isNotBlank(desc)) {
						buf.append(desc).append("<br/><br/>");
					}
					buf.append("<table class=\"commentFileTable\" cellspacing=\"0\" cellpadding=\"0\" >");
					for (final ArtifactRevision<?> attachment : attachments) {
						// Attachments without a DTO or without a file size are skipped entirely,
						// so they get no line in the table.
						if (attachment != null && attachment.getDto() != null && ((ArtifactDto) attachment.getDto()).getFileSize() != null) {
							String fileName = ((ArtifactDto) attachment.getDto()).getName();
							long fileSize = ((ArtifactDto) attachment.getDto()).getFileSize().longValue();
							String mimeType = ((ArtifactDto) attachment.getDto()).getMimeType();
							if (StringUtils.isEmpty(mimeType) && StringUtils.isNotBlank(fileName)) {
								mimeType = getPageContext().getServletContext().getMimeType(fileName.toLowerCase());
							}
							String target = MimeTargetWindow.getTarget(request, mimeType);
							String icon = MimeIcon.getIconName(mimeType);
							String link = attachment.getUrlLink(request.getContextPath(), "/displayDocument/" + URLCoder.encodeString(fileName) + "?doc_id=");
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
							// The tooltip shows the exact count formatted for the locale.
							// byteCountToDisplaySize rounds down to whole units, so 1536 bytes
							// displays as "1 KB".
							buf.append("<span class=\"subtext\" title=\"").append(fmt.format(fileSize)).append(" bytes\">");
							buf.append(FileUtils.byteCountToDisplaySize(fileSize));
							buf.append("</span>");
							buf.append("</td>");
							// Only an attachment with no baseline, which is the current revision,
							// and which is writable gets the delete button. That button passes the
							// parent id and the attachment id to confirmDeleteComment.
							if (attachment.getBaseline() == null && ((ArtifactDto) attachment.getDto()).isWritable()) {
								buf.append("<td class=\"commentListFileItem\" valign=\"middle\">");
								buf.append("<a href=\"#\" onclick=\"confirmDeleteComment(").append(((ArtifactDto) attachment.getDto()).getParent().getId()).append(",").append(attachment.getId())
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
				desc = wikiMarkupProcessor.transformToHtml(request, StringUtils.trim(item.getDescription()), StringUtils.trim(item.getDescriptionFormat()), false, //no markup
				    item.getProject(), user);
			}
			return StringUtils.defaultIfEmpty(desc, "--");
		} else {
			return "--";
		}
	}

	/**
	 * The key is the HTML from getDescription followed by the lowercased name, so rows with equal
	 * descriptions fall back to name order.
	 */
	public String getSortDescription() {
		ArtifactDto item = getCurrentItem();
		return (item != null && item.getName() != null) ? groupByDirsAndDeleted(item, getDescription() + item.getName().toLowerCase()) : null;
	}

	public Object getCreatedAt() {
		ArtifactDto item = getCurrentItem();
		return formatDate(item != null ? item.getCreatedAt() : null);
	}

	/**
	 * Returns the raw date with no grouping prefix, so this column does not keep directories
	 * together.
	 */
	public Date getSortCreatedAt() {
		ArtifactDto item = getCurrentItem();
		return (item != null) ? item.getCreatedAt() : null;
	}

	/**
	 * When an item has never been modified, it shows its creation date.
	 */
	public Object getLastModifiedAt() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			Date lastModifiedAt = item.getLastModifiedAt();
			if (lastModifiedAt == null) {
				lastModifiedAt = item.getCreatedAt();
			}
			return formatDate(lastModifiedAt);
		} else {
			return "--";
		}
	}

	/**
	 * The same fallback to the creation date applies here, formatted with sortDateFormat, so the
	 * prefixed strings still sort chronologically within each group.
	 */
	public String getSortLastModifiedAt() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			Date lastModifiedAt = item.getLastModifiedAt();
			if (lastModifiedAt == null) {
				lastModifiedAt = item.getCreatedAt();
			}
			return groupByDirsAndDeleted(item, sortDateFormat.format(lastModifiedAt));
		} else {
			return null;
		}
	}

	/**
	 * Falls back to the owner when no modifier is recorded. Export gets the alias name; HTML gets
	 * the user reference built by userManager.
	 */
	public String getLastModifiedBy() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			UserDto usr = item.getLastModifiedBy();
			if (usr == null) {
				usr = item.getOwner();
			}
			if (export) {
				return userManager.getAliasName(usr);
			}
			return userManager.getReference(request.getContextPath(), usr);
		} else {
			return "--";
		}
	}

	/**
	 * The name falls back first to the owner and then to "", so it is never null. The lowercased
	 * item name is appended, so rows with the same user order by file name.
	 */
	public String getSortLastModifiedBy() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			UserDto usr = item.getLastModifiedBy();
			if (usr == null) {
				usr = item.getOwner();
			}
			String nm = (usr == null) ? null : usr.getName();
			if (StringUtils.isBlank(nm)) {
				// for legacy we use owner
				nm = StringUtils.defaultString((item.getOwner() == null) ? null : item.getOwner().getName(), "");
			}
			return groupByDirsAndDeleted(item, nm.toLowerCase() + item.getName().toLowerCase());
		} else {
			return null;
		}
	}

	/**
	 * Comments starting with "Modified: " are localized. The fixed prefix is 10 characters, hence
	 * substring(10). Text before " - " is a comma list of attribute keys, each translated through
	 * "document.<key>.label". The text after " - " is kept as a suffix, and the live-edit note is
	 * translated. Example: "Modified: name - Updated by document applet." becomes the localized
	 * "Modified: Name - …".
	 */
	public String getComment() {
		ArtifactDto item = getCurrentItem();
		String comment = (item != null) ? item.getComment() : null;
		// special comment
		if (comment != null && comment.startsWith("Modified: ")) {
			String updates = null;
			String suffix = null;
			int sepIdx = comment.indexOf(" - ");
			if (sepIdx > 0) { // updated by document applet
				updates = comment.substring(10, sepIdx);
				suffix = StringUtils.trimToNull(comment.substring(sepIdx + 3));
			} else { // this is a property change, i18n needed
				updates = comment.substring(10);
			}
			StringBuilder buf = new StringBuilder(comment.length() + 20);
			buf.append(getText("document.modifications.label", "Modified")).append(": ");
			for (StringTokenizer parser = new StringTokenizer(updates, ","); parser.hasMoreTokens();) {
				String attribute = StringUtils.trimToNull(parser.nextToken());
				if (attribute != null) {
					buf.append(getText("document." + attribute + ".label", attribute));
					// The separator is written only while tokens remain, so the last attribute has
					// no trailing comma.
					if (parser.hasMoreTokens()) {
						buf.append(", ");
					}
				}
			}
			if (suffix != null) {
				if (suffix.equals("Updated by document applet.")) {
					suffix = getText("document.liveEdit.comment", suffix);
				}
				buf.append(" - ").append(suffix);
			}
			comment = buf.toString();
		}
		// Export keeps the text as it is; HTML output is escaped. A null or empty comment becomes
		// "--".
		return StringUtils.defaultIfEmpty(export ? comment : StringEscapeUtils.escapeHtml(comment), "--");
	}

	/**
	 * Export gets the owner's alias name; HTML gets the user reference link.
	 */
	public String getOwner() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			if (export) {
				return userManager.getAliasName(item.getOwner());
			}
			return userManager.getReference(request.getContextPath(), item.getOwner());
		} else {
			return "--";
		}
	}

	/**
	 * The key is the lowercased owner name, or "" when missing, followed by the lowercased item
	 * name behind the grouping prefix.
	 */
	public String getSortOwner() {
		ArtifactDto item = getCurrentItem();
		if (item != null && item.getName() != null) {
			String nm = StringUtils.defaultString((item.getOwner() == null) ? null : item.getOwner().getName(), "");
			return groupByDirsAndDeleted(item, nm.toLowerCase() + item.getName().toLowerCase());
		} else {
			return null;
		}
	}

	/**
	 * The status name is looked up as "document.status.<name>", with the raw name as the default.
	 * A missing status shows "--", or null during export.
	 */
	public String getStatus() {
		ArtifactDto item = getCurrentItem();
		String status = (item != null && item.getStatus() != null) ? item.getStatus().getName() : null;
		if (status == null) {
			return export ? null : "--";
		} else {
			return getText("document.status." + status, status);
		}
	}

	public String getSortStatus() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			String status = (item.getStatus() == null) ? null : item.getStatus().getName();
			return groupByDirsAndDeleted(item, status + "-" + item.getName().toLowerCase());
		} else {
			return null;
		}
	}

	/**
	 * Export returns the raw Long. In HTML, sizes of 8192 bytes and more are shown in KB, rounded
	 * up: 8193 bytes gives (8193+1023)/1024 = 9 KB, and exactly 8192 gives 8 KB. Smaller sizes
	 * show locale-grouped bytes.
	 */
	public Object getFileSize() {
		ArtifactDto item = getCurrentItem();
		Long size = (item != null) ? item.getFileSize() : null;
		if (size == null) {
			return "--";
		} else {
			if (export) {
				return size;
			}

			NumberFormat fmt = NumberFormat.getIntegerInstance(locale);
			if (size >= 8192L) {
				return fmt.format((size + 1023L) / 1024L) + " KB";
			} else {
				return fmt.format(size) + " B";
			}
		}
	}

	/**
	 * A missing size counts as 0, and there is no grouping prefix, so sizeless rows sort together
	 * with empty files.
	 */
	public Long getSortFileSize() {
		ArtifactDto item = getCurrentItem();
		Long size = (item != null) ? item.getFileSize() : null;
		return (size == null) ? new Long(0) : size;
	}

	/**
	 * Rows without a file size, such as directories, show "--". Otherwise the MIME type decides
	 * the target window and the icon. Both the icon and the escaped name link to the revision's
	 * download URL.
	 */
	public String getAttachment() {
		ArtifactDto item = getCurrentItem();
		if (item == null || item.getFileSize() == null) {
			return "--";
		} else if (export) {
			return item.getName();
		} else {
			ArtifactRevision<ArtifactDto> revision = getCurrentRevision();
			String mimeType = item.getMimeType();
			if (StringUtils.isEmpty(mimeType) && StringUtils.isNotBlank(item.getName())) {
				mimeType = getPageContext().getServletContext().getMimeType(item.getName().toLowerCase());
			}
			String target = MimeTargetWindow.getTarget(request, mimeType);
			String icon = MimeIcon.getIconName(mimeType);
			String link = revision.getUrlLink(request.getContextPath(), "/displayDocument/" + URLCoder.encodeString(item.getName()) + "?doc_id=");
			StringBuilder buf = new StringBuilder(256);
			startLink(buf, target, link);
			buf.append("<img src=\"").append(request.getContextPath()).append(icon).append("\" border=\"0\" width=\"16\" height=\"16\"/>");
			buf.append("</a>");
			startLink(buf, target, link);
			buf.append(StringEscapeUtils.escapeHtml(item.getName()));
			buf.append("</a>");
			return buf.toString();
		}
	}

	/**
	 * With target "_top", only an href is written. Any other target adds a target attribute and an
	 * onclick that opens the URL through launch_url and returns false, which stops the browser's
	 * own navigation.
	 */
	protected void startLink(StringBuilder buf, String target, String link) {
		buf.append("<a ");
		if (!("_top".equals(target))) {
			buf.append("target=\"").append(target).append("\" ");
			buf.append("onclick=\"launch_url('").append(link).append("');return false;\" ");
		}
		buf.append("href=\"").append(link).append("\">");
	}

	public String addRowClass() {
		ArtifactDto item = getCurrentItem();
		if (item != null) {
			if (item.isDeleted()) {
				// Only deleted rows get a class. A row with an even list index gets the "-odd"
				// variant, and a row with an odd index gets "-even".
				return getListIndex() % 2 == 0 ? "documentdeleted-odd" : "documentdeleted-even";
			}
		}

		return "";
	}

	@SuppressWarnings("unchecked")
	protected ArtifactRevision<ArtifactDto> getCurrentRevision() {
		Object item = getCurrentRowObject();
		if (item instanceof ArtifactRevision) {
			return (ArtifactRevision<ArtifactDto>)item;
		} else {
			return new ArtifactRevision<ArtifactDto>((ArtifactDto)item, null, null);
		}
	}

	@SuppressWarnings("unchecked")
	protected ArtifactDto getCurrentItem() {
		Object item = getCurrentRowObject();
		if (item instanceof ReferenceDto) {
			item = ((ReferenceDto)item).getDto();
		}
		return (ArtifactDto)item;
	}

	/**
	 * In ascending order, directories get "0-", files "1-" and deleted items "2-". Descending
	 * order swaps directories and deleted items, so that when the order is reversed, directories
	 * still come first and deleted items last.
	 */
	private String groupByDirsAndDeleted(ArtifactDto item, String sortString) {
		String prefix = "";
		boolean deleted = item.isDeleted();
		boolean directory = item.isDirectory();
		if (ascending) {
			prefix = (deleted) ? "2-" : ((directory) ? "0-" : "1-");
		} else {
			prefix = (deleted) ? "0-" : ((directory) ? "2-" : "1-");
		}
		return prefix + sortString;
	}

	/**
	 * Returns the scope name of the current document item
	 */
	public String getScopeName() {
		final ArtifactDto item = getCurrentItem();

		final String scopeName = (item == null) ? null : item.getScopeName();
		if (scopeName == null)
			return null;

		// The link opens the item's parent directory; the scope name is escaped, while the URL is
		// used as built.
		final String openDirURL = ArtifactListContextActionMenuBuilder.getOpenDirectoryURL(request, getCurrentItem().getParent());
		return "<a href='" + openDirURL + "'>" + StringEscapeUtils.escapeHtml(scopeName) + "</a>";
	}

	/**
	 * Returns the subscriptions for all artifacts on the current screen
	 */
	protected Map<Integer, SubscriptionDto> getSubscriptions() {
		// The map is loaded once per page and reset in finish. With fewer than 50 rows, the lookup
		// uses the exact artifacts on the page. From 50 rows on, it asks for the whole directory
		// of the current row, using that row's project and parent for every row. A missing result
		// yields an empty map.
		if (this.subscriptions == null && this.tableModel != null && this.tableModel.getRowListPage() != null) {
			final List<?> rowsOnPage = tableModel.getRowListPage();
			if (rowsOnPage.size() < 50) {
				final List<ArtifactDto> artifactsOnPage = new ArrayList<ArtifactDto>(rowsOnPage.size());
				for (Object row : rowsOnPage) {
					Object item = ((Row)row).getObject();
					if (item instanceof ReferenceDto) {
						item = ((ReferenceDto)item).getDto();
					}
					artifactsOnPage.add((ArtifactDto)item);
				}
				this.subscriptions = subscriptionManager.findSubscriptionsByUserAndEntities(user, EntityCache.ARTIFACT_TYPE, artifactsOnPage);
			} else { // optimized for fast/unfiltered directory content display
				final ArtifactDto item = getCurrentItem();
				final ProjectDto project = item.getProject();
				final ArtifactDto parent = item.getParent();

				this.subscriptions = subscriptionManager.findDirectoryContentSubscriptions(user, project.getId(), parent != null ? parent.getId() : null);
			}
		}

		return (this.subscriptions != null) ? this.subscriptions : Collections.<Integer, SubscriptionDto> emptyMap();
	}

	public String getSubscription() {
		ArtifactRevision<ArtifactDto> revision = getCurrentRevision();

		// Only current head rows, with neither baseline nor version, show a notification box;
		// historic rows and rows without a subscription render "".
		if (revision.getBaseline() == null && revision.getVersion() == null) {
			SubscriptionDto subscription = this.getSubscriptions().get(revision.getId());
			if (subscription != null) {
				return NotificationBoxTag.renderNotificationBoxHTML(request, EntityCache.ARTIFACT_TYPE.toString(), revision.getId().toString(), subscription);
			}
		}

		return "";
	}

	public String getContextPath() {
		return request.getContextPath();
	}
}
