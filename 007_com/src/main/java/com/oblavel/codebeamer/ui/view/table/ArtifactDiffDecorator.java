/*
 * Renders the cells of a baseline comparison table, one row per artifact difference, as HTML or,
 * when the inherited export flag is set, mostly as plain text. Each public getter casts the
 * current row to an ArtifactDiff and uses its change type (Added, Removed, Modified) to decide
 * whether the old or new side has anything to show. It then delegates to private renderers for the
 * name, version, "Show diff" quick link and context menu. The shared categorizing predicates
 * singleton decides which rows get links, versions and menus. Tracker rows also extend the
 * inherited comment with a count of changed items per change type.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.BaselineArtifactCategorizingPredicates;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff.ArtifactDiff;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff.ArtifactDiff.Type;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff.ProjectMemberDiff;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff.TrackerDiff;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff.TrackerItemDiff;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.ArtifactListContextActionMenuBuilder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ArtifactDiffDecorator extends DocumentListDecorator {

	/**
	 * Unchecked cast: the table must be fed ArtifactDiff rows, otherwise every getter fails here
	 * with a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	protected ArtifactDiff<? extends ArtifactDto> getDiff() {
		return (ArtifactDiff<? extends ArtifactDto>)getCurrentRowObject();
	}

	/**
	 * The label is looked up under "baseline.diff." plus the type name, falling back to the bare
	 * name; outside export it is wrapped in a span whose class ends with the type, e.g.
	 * baselineStatusModified, so styling can differ per change type.
	 */
	public String getAction() {
		ArtifactDiff.Type type = getDiff().getType();
		if (export) {
			return getText("baseline.diff." + type.name(), type.name());
		}
        return new StringBuilder(64)
            .append("<span class=\"baselineDiffTablet baselineStatus")
            .append(type.name())
            .append("\">")
            .append(getText("baseline.diff." + type.name(), type.name()))
            .append("</span>")
            .toString();
	}

	@Override
	public String getPath() {
		return getDiff().getPath();
	}

	@Override
	public String getIcon() {
		ArtifactDiff<? extends ArtifactDto> diff = getDiff();
		// Project member rows use the icon URL carried by the diff itself instead of the inherited
		// document icon.
		if (diff instanceof ProjectMemberDiff) {
			return renderIconImage(diff.getIconUrl(), "", "");
		}
		return super.getIcon();
	}

	/**
	 * Added rows have no old side and render empty; for the other types the recorded old revision
	 * is rendered with its version, falling back to the diff itself when no old revision is
	 * attached.
	 */
	public String getOldRevision() {
		ArtifactDiff<? extends ArtifactDto> diff = getDiff();
		switch (diff.getType()) {
		case Added: return "";
		default:
			ArtifactDiff<? extends ArtifactDto> old = diff.getOldRevision();
			return render(old != null ? old : diff, true);
		}
	}

	/**
	 * Same choice of side as getOldRevision, but only the name table is rendered, without the
	 * version.
	 */
	public String getOldRevisionWithoutVersion() {
		ArtifactDiff<? extends ArtifactDto> diff = getDiff();
		switch (diff.getType()) {
		case Added: return "";
		default:
			ArtifactDiff<? extends ArtifactDto> old = diff.getOldRevision();
			return render(old != null ? old : diff, false);
		}
	}

	public String getOldRevisionWithVersionAndMenu() {
	    ArtifactDiff<? extends ArtifactDto> diff = getDiff();
	    // An Added row has no old side, so only non-Added rows render here, preferring the old
	    // revision and falling back to the diff.
	    boolean notAdded = !Type.Added.equals(diff.getType());
        if (notAdded) {
            ArtifactDiff<? extends ArtifactDto> old = diff.getOldRevision();
            final ArtifactDiff<? extends ArtifactDto> artifactToRender = old != null ? old : diff;
            return renderRevisionWithVersionAndMenu(artifactToRender);
        }
        return "";
	}

    /**
     * Removed rows have no new side; every other type renders the diff itself in the four-cell
     * layout.
     */
    public String getNewRevisionWithVersionAndMenu() {
        ArtifactDiff<? extends ArtifactDto> diff = getDiff();
        boolean notRemoved = !Type.Removed.equals(diff.getType());
        if (notRemoved) {
            return renderRevisionWithVersionAndMenu(diff);
        }
        return "";
    }

	/**
	 * Picks the old side exactly as getOldRevision does and returns only its version, linked when
	 * a URL is known.
	 */
	public String getOldRevisionVersionLink() {
		ArtifactDiff<? extends ArtifactDto> diff = getDiff();
		switch (diff.getType()) {
		case Added: return "";
		default:
			ArtifactDiff<? extends ArtifactDto> old = diff.getOldRevision();
			return toStringVersion(old != null ? old : diff);
		}
	}

	/**
	 * Only types other than Removed and Modified render a name here, so for a Modified row the
	 * name comes only from the old-side getters.
	 */
	public String getNewRevisionWithoutVersion() {
		ArtifactDiff<? extends ArtifactDto> diff = getDiff();
		switch (diff.getType()) {
		case Removed: return "";
		case Modified: return "";
		default: return render(diff, false);
		}
	}

	public String getNewRevisionVersionLink() {
		ArtifactDiff<? extends ArtifactDto> diff = getDiff();
		switch (diff.getType()) {
		case Removed: return "";
		// Modified and the default case give the same version link; only Removed rows are blank.
		case Modified: return toStringVersion(diff);
		default: return toStringVersion(diff);
		}
	}

	public String getNewRevision() {
		ArtifactDiff<? extends ArtifactDto> diff = getDiff();
		switch (diff.getType()) {
		case Removed: return "";
		// Modified rows show only a version marker instead of the name, e.g. version 7 becomes "~
		// #7".
		case Modified: return new StringBuilder(10).append("~ #").append(diff.getVersion()).toString();
		default: return render(diff, true);
		}
	}

	@Override
	public String getComment() {
		ArtifactDiff<? extends ArtifactDto> diff = getDiff();
		String comment = super.getComment();
		if (diff instanceof TrackerDiff) {
			List<TrackerItemDiff> itemDiffs = ((TrackerDiff)diff).getItemDiffs();
			// If there were issues changed, add an item change summary:
			if (itemDiffs != null && itemDiffs.size() > 0) {
				// The capacity is only a sizing hint: the comment length plus about 30 characters
				// per item change.
				StringBuilder buf = new StringBuilder(StringUtils.length(comment) + itemDiffs.size() * 30);
				// The inherited comment is kept only when it is non-blank and not the "--"
				// placeholder, followed by a newline in export or a br tag in HTML.
				if (StringUtils.isNotBlank(comment) && !"--".equals(comment)) {
					buf.append(comment).append(export ? "\n" : "<br/>");
				}
				Iterator<TrackerItemDiff> it = itemDiffs.iterator();
				while (it.hasNext()){
					TrackerItemDiff change = it.next();
					// Each item change becomes "label: count", joined by commas, e.g. "Added: 3,
					// Modified: 2" when the labels fall back to the type names.
					buf.append(getText("baseline.diff." + change.getType().name(), change.getType().name())).append(": ").append(change.getCount());
					if (it.hasNext()) { buf.append(", "); }
				}
				comment = buf.toString();
			}
		}
		return comment;
	}

    /**
     * Lays one side out as a single-row table of four cells (name, Show diff link, version,
     * context menu); any cell may be empty, but the cells are always emitted so columns line up.
     */
    private String renderRevisionWithVersionAndMenu(ArtifactDiff<? extends ArtifactDto> dto) {
        return new StringBuilder()
            .append("<table class=\"diffDescriptor\"><tr>")
            .append("<td class=\"diffDataCell\">").append(renderDiff(dto)).append("</td>")
            .append("<td class=\"diffQuickLinkCell\">").append(renderQuickLink(dto)).append("</td>")
            .append("<td class=\"diffVersionCell\">").append(renderVersion(dto)).append("</td>")
            .append("<td class=\"diffMenuCell\">").append(renderMenu(dto)).append("</td>")
            .append("</tr></table>")
            .toString();
    }

    /**
     * Joins the name table with the version markup when showVersion is set.
     */
    private String render(@SuppressWarnings("hiding") ArtifactDiff<? extends ArtifactDto> diff, boolean showVersion) {
        return renderDiff(diff) + (showVersion ? renderVersion(diff) : "");
    }

    /**
     * Returns "--" for a null diff; otherwise builds a small table holding the icon, then the
     * name, wrapped in a link that opens in a new window when mustHaveALink holds.
     */
    private String renderDiff(@SuppressWarnings("hiding") ArtifactDiff<? extends ArtifactDto> diff) {
        boolean nameAsLink = mustHaveALink(diff);
        String result = "--";
        if (diff != null) {
            // getIcon works on the current row, not on the passed diff; only when it yields null
            // outside export is the icon looked up from the passed diff's DTO, and in export no
            // icon is rendered.
            String icon = export ? null : getIcon();
            if (!export && icon == null) {
                icon = getIconForItem(diff.getDto());
            }
            StringBuilder buf = new StringBuilder();
            buf.append("<table class=\"diffNameTable\"");
            // The DTO's type id, when present, is exposed as a data attribute on the name table.
            if (diff.getDto() != null && diff.getDto().getTypeId() != null) {
                buf.append(" data-artifact-type-id=\"").append(diff.getDto().getTypeId()).append("\"");
            }
            buf.append(">");
            buf.append("<tr><td>");
            if (icon != null) {
                buf.append(icon);
            }
            // A separate subtext cell is opened only for project members or rows with a path;
            // otherwise the name shares the icon's cell.
            if ((diff instanceof ProjectMemberDiff) || (diff.getPath() != null)) {
                buf.append("</td><td class=\"subtext\">");
            }
            if (nameAsLink) {
                buf.append("<a href=\"").append(request.getContextPath()).append(diff.getUrlLink()).append("\" target=\"_blank\">");
            }
            buf.append(renderDecoratedName(diff));
            if (nameAsLink) {
                buf.append("</a>");
            }
            buf.append("</td></tr></table>");
            result = buf.toString();
        }
        return result;
    }

    /**
     * True for work items, wiki pages, documents, reports and SCM artifacts; because && binds
     * tighter than ||, the DTO and excluded-type-id checks apply only to the project predicate.
     */
    private boolean mustHaveALink(ArtifactDiff<? extends ArtifactDto> diff) {
        List<Integer> notLinkTypes = Arrays.asList(21, 19, 22);
        return getPredicates().getWorkItemPredicate().apply(diff)
               || getPredicates().getWikiPredicate().apply(diff)
               || getPredicates().getDocumentPredicate().apply(diff)
               || getPredicates().getReportPredicate().apply(diff)
               || getPredicates().getScmPredicate().apply(diff)
               || getPredicates().getProjectPredicate().apply(diff) && diff.getDto() != null && !notLinkTypes.contains(diff.getDto().getTypeId());
    }

	/**
	 * Project members render as the escaped role label, a colon, then the member; tracker paths
	 * get a localized last segment; other paths are escaped as they stand; a diff with neither
	 * member nor path yields an empty string.
	 */
	public String renderDecoratedName(ArtifactDiff<? extends ArtifactDto> diff) {
        StringBuilder buf = new StringBuilder();

        String path = diff.getPath();
        if (diff instanceof ProjectMemberDiff) {
            ProjectMemberDiff projectMember = (ProjectMemberDiff)diff;
            RoleDto role = projectMember.getRole();
            NamedDto member = projectMember.getMember();
            buf.append(StringEscapeUtils.escapeHtml(getText("role." + role.getName() + ".label", role.getName()))).append(": ");
            // Members whose DTO passes isA(18) are looked up under a "group." label key and
            // followed by a colon; all others are shown by their escaped name.
            if (member instanceof ArtifactDto && ((ArtifactDto)member).isA(18)) {
                buf.append(StringEscapeUtils.escapeHtml(getText("group." + member.getName() + ".label", member.getName()))).append(": ");
            }
            else {
                buf.append(StringEscapeUtils.escapeHtml(member.getName()));
            }
        }
        else if (path != null) {
            if (diff.getDto() instanceof TrackerDto) {
                TrackerDto tracker = ((TrackerDto)diff.getDto());
                String name = path;
                // Splits at the last slash, e.g. "Proj/Bugs" keeps "Proj/" as escaped text and
                // localizes "Bugs" via "tracker.Bugs.label", falling back to "Bugs"; a path
                // without a slash gets a "CMDB/" or "Trackers/" prefix depending on isCategory.
                int sepIdx = path.lastIndexOf('/');
                if (sepIdx != -1) {
                    name = path.substring(sepIdx + 1);
                    path = path.substring(0, sepIdx + 1);
                    buf.append(StringEscapeUtils.escapeHtml(path));
                }
                else {
                    // The name could be a name or a label!
                    if (tracker.isCategory()) {
                        buf.append(getText("CMDB", "CMDB")).append("/");
                    }
                    else {
                        buf.append(getText("Trackers", "Trackers")).append("/");
                    }
                }
                buf.append(StringEscapeUtils.escapeHtml(getText("tracker." + name + ".label", name)));
            }
            else {
                buf.append(StringEscapeUtils.escapeHtml(path));
            }
        }

        return buf.toString();
	}

	/**
	 * Only wiki and work item rows with a DTO get a link, taken from the "Show diff" entry of the
	 * context menu built for the current user; an onClick handler wins over a URL, and any
	 * exception while building the menu gives an empty cell.
	 */
	private String renderQuickLink(ArtifactDiff<? extends ArtifactDto> diff) {
	    if (diff != null) {
            if (diff.getDto() == null)
                return "";

            BaselineArtifactCategorizingPredicates predicates = getPredicates();
            String url = null;
            String onClick = null;

            if (predicates.getWikiPredicate().apply(diff) || predicates.getWorkItemPredicate().apply(diff)) {
                ArtifactListContextActionMenuBuilder menuBuilder = new ArtifactListContextActionMenuBuilder();
                try {
                    Map<String, ActionItem> actions = menuBuilder.doBuild(request, user, diff);
                    if (actions.containsKey("Show diff")) {
                        ActionItem action = actions.get("Show diff");
                        if (StringUtils.isNotBlank(action.getOnClick())) {
                            onClick = action.getOnClick();
                        } else {
                            url = action.getUrl();
                        }
                    }
                } catch (Exception e) {
                    return "";
                }
            }
            // The link text is localized under "baseline.diff.label", whichever of URL or onClick
            // is used.
            String diffLinkLabel = getText("baseline.diff.label","Show diff");
            if (url != null) {
                return "<a href=\"" + url + "\" target=\"_blank\">" + diffLinkLabel + "</a>";
            } else if (onClick != null ) {
                return "<a onclick=\"" + onClick + "\" href=\"#\" target=\"_blank\">" + diffLinkLabel + "</a>";
            }
            return "";
	    }
        return "";
	}

    /**
     * Work item and SCM rows emit only an HTML comment, so the cell looks empty; otherwise the
     * version becomes a new-window link when mustHaveALink holds, a span when it does not, and
     * plain text in export or without a URL.
     */
    private String renderVersion(ArtifactDiff<? extends ArtifactDto> diff) {
        if (getPredicates().getWorkItemPredicate().apply(diff) || getPredicates().getScmPredicate().apply(diff)) {
            return "<!-- Hide version for this tracker type -->";
        }
        if (!export && !StringUtils.isEmpty(diff.getUrlLink())) {
            if (mustHaveALink(diff)) {
                return "<a href=\"" + request.getContextPath() + diff.getUrlLink() + "\" target=\"_blank\">"
                        + diff.getVersion() + "</a>";
            }
            return "<span>" + diff.getVersion() + "</span>";
        }
        return diff.getVersion().toString();
    }

    /**
     * The context menu appears only for rows matching none of these seven predicates.
     */
    private String renderMenu(ArtifactDiff<? extends ArtifactDto> diff) {
        boolean disableContextMenu = getPredicates().getWorkItemPredicate().apply(diff)
                || getPredicates().getDocumentPredicate().apply(diff)
                || getPredicates().getTrackerPredicate().apply(diff)
                || getPredicates().getWikiPredicate().apply(diff)
                || getPredicates().getProjectPredicate().apply(diff)
                || getPredicates().getReportPredicate().apply(diff)
                || getPredicates().getScmPredicate().apply(diff);
        if (!disableContextMenu) {
            // The "diff" request attribute is shared by every row, so it is set immediately before
            // the JSP render that reads it.
            request.setAttribute("diff", diff);
            return ControllerUtils.renderJSP(request, "/admin/project/baselines/compare/diffMenu.jsp");
        }
        return "";
    }

	/**
	 * Unlike renderVersion, links whenever a URL exists outside export, with no predicate checks
	 * and no new-window target; a null diff gives "--".
	 */
	private String toStringVersion(ArtifactDiff<? extends ArtifactDto> diff) {
		String result = "--";
		if (diff != null) {
			StringBuilder buf = new StringBuilder(64);
			if (!export && !StringUtils.isEmpty(diff.getUrlLink())) {
				buf.append("<a href=\"").append(request.getContextPath()).append(diff.getUrlLink()).append("\" >").append(diff.getVersion()).append("</a>");
			} else {
				buf.append(diff.getVersion());
			}
			result = buf.toString();
		}
		return result;
	}

	/**
	 * Every predicate check in this class goes through this shared singleton.
	 */
	private BaselineArtifactCategorizingPredicates getPredicates() {
	    return BaselineArtifactCategorizingPredicates.getInstance();
	}

}
