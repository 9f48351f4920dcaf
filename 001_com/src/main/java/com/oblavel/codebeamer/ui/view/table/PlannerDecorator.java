/*
 * Builds the HTML for a planner view of grouped query results, on top of a tracker-layout table
 * decorator. init gives the priority and story-point columns short titles. renderHtml emits the
 * header rows for each group: release header values become a banner row, and other values become
 * indented, coloured group rows between two spacing rows. renderHtmlOnlyGroups builds a compact
 * ordered list of the groups instead, tagged with page numbers. The backlog and release-scope
 * flags, set through their setters before rendering, change how releases are treated, and
 * groupRankCounter carries the group numbering from one renderHtml call to the next.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.QueriesGroupInfo;
import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.manager.util.PredictableRandomColorGenerator;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.wiki.WikiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.displaytag.model.HeaderCell;
import org.displaytag.model.TableModel;
import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;

public class PlannerDecorator extends QueryResultTrackerLayoutDecorator {

	/**
	 * Rank printed on non-null first-level group rows; it persists across renderHtml calls so
	 * numbering continues through the table, and goes back to 1 after each release banner row.
	 */
	private int groupRankCounter = 1;

	/**
	 * When true, release header values are rendered like ordinary groups in both renderers, and
	 * the level shift for a leading release group is switched off.
	 */
	private boolean isBacklog = false;

	/**
	 * When true, a release with no parent item gets the localized "Backlog" label after its name.
	 */
	private boolean releaseScope = false;

	public PlannerDecorator(DtoFieldRenderers trackerItemFieldRenderers, QueriesResult result, Map<String, Map<String, String>> formatMap, HttpServletRequest request, boolean addContextMenu) {
		super(trackerItemFieldRenderers, result, formatMap, request, addContextMenu);
	}

	public PlannerDecorator(DtoFieldRenderers trackerItemFieldRenderers, QueriesResult result, Map<String, Map<String, String>> formatMap, HttpServletRequest request, boolean addContextMenu, boolean buildRelations, boolean showExtraInfo) {
		super(trackerItemFieldRenderers, result, formatMap, request, addContextMenu, buildRelations, showExtraInfo);
	}

	@Override
	public void init(PageContext pageContext, Object decorated, TableModel tblModel) {
		// The superclass is initialized first; layoutList is only taken from the page attribute
		// when that left it null.
		super.init(pageContext, decorated, tblModel);
		if (this.layoutList == null) {
			this.layoutList = (List) pageContext.getAttribute("layoutList");
		}

		this.hideItemChildrenHandler = true;

		List<HeaderCell> headerCells = tblModel.getHeaderCellList();
		// Cells bound to namedPriority or storyPoints get the titles "P" and "SP"; with the
		// context menu enabled the menu is rebuilt afterwards so it wraps the short title. Cells
		// with no bean property name are skipped.
		for (int i = 0; i < headerCells.size(); i++) {
			HeaderCell currentCell = headerCells.get(i);

			if (currentCell.getBeanPropertyName() != null && currentCell.getBeanPropertyName().equals("namedPriority")) {
				currentCell.setTitle("P");
				if (this.addContextMenu) {
					updateCellTitleWithMenu(currentCell, false);
				}
			}
			if (currentCell.getBeanPropertyName() != null && currentCell.getBeanPropertyName().equals("storyPoints")) {
				currentCell.setTitle("SP");
				if (this.addContextMenu) {
					updateCellTitleWithMenu(currentCell, false);
				}
			}

		}
	}

	@Override
	public String addRowClass() {
		// Prepends "rankable" to whatever classes the superclass supplies, so every data row
		// carries it.
		return "rankable "+super.addRowClass();
	}

	@Override
	@Autowired
	protected void renderHtml(StringBuilder res, Integer colspan, QueriesGroupInfo queriesGroupInfo, String grouppingLevelClass, boolean insertEmptyCell, List<QueriesGroupInfo> groupInfoList) {
		List<String> headers = queriesGroupInfo.getHeaders();
		List<Object> headerValues = queriesGroupInfo.getHeaderValues();
		List<String> cbQLVariables = queriesGroupInfo.getCbQLVariables();

		// True only outside backlog mode when the first group's first header value is a release
		// item; it then pulls every non-release group up one level, because the release banner row
		// uses no indent columns.
		List<Object> firstHeaderValues = (groupInfoList == null || groupInfoList.isEmpty()) ? null : groupInfoList.get(0).getHeaderValues();
		boolean firstGroupIsRelease = !this.isBacklog && (firstHeaderValues != null && !firstHeaderValues.isEmpty() && firstHeaderValues.get(0) instanceof TrackerItemDto && ((TrackerItemDto)firstHeaderValues.get(0)).isA(TrackerTypeDto.RELEASE));

		for (int headerIdx = 0; headerIdx < headers.size(); headerIdx++) {
			// The headers list can be shorter than the group depth, so levels are offset from the
			// end: with getGroupSize() 3 and two headers, index 0 is level 2 and index 1 is level
			// 3.
			int level = headerIdx + 1 + (queriesGroupInfo.getGroupSize() - headers.size());
			int levelZeroIndex = level - 1;
			Double count = queriesGroupInfo.getCountValue(levelZeroIndex);
			String header = Encode.forHtml(headers.get(headerIdx))+getHeaderCount(count);
			Object headerValue = null;
			String cbQLVariable = null;
			// Header values and CbQL variables may have fewer entries than headers; a missing
			// entry leaves both null, and the header is then drawn as a "no group" row.
			try {
				headerValue = headerValues.get(headerIdx);
				cbQLVariable = cbQLVariables.get(headerIdx);
			} catch (IndexOutOfBoundsException e) {
			}
			String html = "";

			boolean isWorkItem = headerValue instanceof TrackerItemDto;
			boolean isRelease = isWorkItem ? ((TrackerItemDto)headerValue).isA(TrackerTypeDto.RELEASE) : false;

			// Release banner: one full-width row with icon, planner link, optional backlog label,
			// a menu anchor and a "New Group Item" link.
			if (!this.isBacklog && headerValue != null && isRelease) {
				TrackerItemDto release = (TrackerItemDto)headerValue;
				String additionalText = null;

				if (this.releaseScope && release.getParentItem() == null) {
					additionalText = " "+messageResolver.getMessage("planner.backlog.label", null, "Backlog");
				}

				// new group row
				html += "<tr class=\"skipIdent groupRow releaseGroupRow\"><td class=\"releaseGrouppingLevel\" colspan=\""+colspan+"\"><span class=\"releaseGroupName\" data-releaseId=\""+release.getId()+"\">";
				html += trackerItemFieldRenderers.renderIcon(release, contextPath);
				html += "<a href=\""+contextPath+"/item/"+release.getId()+"/planner\" target=\"_blank\">"+trackerItemFieldRenderers.renderNameWithoutKeyAndId(release, locale, true)+"</a>";
				html += "</span>";
				html += (additionalText != null ? "<span class=\"releaseAdditionalText\">"+additionalText+"</span>" : "");
				html += "<span class=\"releaseMenu\" id=\"context-menu-"+release.getId()+"\"" +
												"data-id=\""+release.getId()+"\">" +
						"</span>";
				html += "<span class=\"newGroupItemContainer\"><a class=\"newGroupItem\" href=\"#\">"+messageResolver.getMessage("planner.new.group.item", null, "New Group Item")+"</a></span>";

				html += "</td></tr>";

				// reset groupRank counter
				this.groupRankCounter = 1;
			} else {

				// Computed once so the coloured placeholder cell and the header cell use the same
				// colour.
				String color = PredictableRandomColorGenerator.generateLightColor(headerValue);

				// Example: with a release first, a level-2 group renders as level 1, so it gets
				// the rank, the opener and the rankable class.
				if ((level > 0) && firstGroupIsRelease) {
					level --;
				}
				// placeholder row for proper spacing
				html += "<tr class=\"skipIndent groupPlaceholderRow\">";
				// Each level takes two cells (handle placeholder and header placeholder), and the
				// remainder spans colspan - 2*level; with colspan 10 and level 2 that is four
				// cells plus one spanning 6. Only the deepest handle placeholder is marked "top".
				for (int i = 0; i < level; i++) {
					html += "<td class=\"groupIssueHandlePlaceholder "+((i == level-1) ? "top" : "")+"\"></td>" +
							"<td class=\"groupHeaderPlaceholder\"></td>";
				}
				html += "<td colspan=\""+(colspan - (level*2))+"\"></td></tr>";
				// new group row
				String workItemPart = "";
				// Flagged as a work item only when the tracker item has a name.
				if (isWorkItem && ((TrackerItemDto)headerValue).getName() != null) {
					workItemPart += " data-isWorkItem=\"true\"";
				}

				// Only non-null first-level rows are rankable. Named values expose their variable,
				// id and name, and creatable types expose a typed value built from the group type
				// and the id.
				html += "<tr class=\"skipIdent groupRow" + (headerValue != null && level == 1 ? " rankable" : "") + (level == 1 ? " firstLevel" : "") + "\"" +
							(headerValue != null && headerValue instanceof NamedDto ?
									" data-cbqlvariable=\"" + Encode.forHtmlAttribute(cbQLVariable) + "\"" + (isRelease ? " data-isRelease=\"true\"" : "") +
									" data-id=\"" + ((NamedDto) headerValue).getId() + "\"" +
									" data-name=\"" + Encode.forHtmlAttribute(((NamedDto) headerValue).getName()) + "\"" : "") +
						(isItemCreationAllowed(headerValue) ? " data-typed-value=\"" + WikiUtils.objectToGroupType((IdentifiableDto)headerValue) + "-" + ((IdentifiableDto)headerValue).getId() + "\"" : "") +
						workItemPart + ">";

				for (int i = 0; i < level; i++) {
					// Only the deepest handle cell is a real issue handle, and it is enabled only
					// for non-null first-level groups.
					html += "<td class=\""+((i == level-1) ? "groupHeaderIssueHandle issueHandle"+ (headerValue != null && level == 1 ? "" : " disabled") : "groupIssueHandlePlaceholder")+"\"></td>" +
							"<td class=\"groupHeaderPlaceholder\""+((i == level-1) ? "style=\"background-color: "+color+"\"" : "")+"></td>";
				}

				// Tracker items show their wiki link. A null value shows its plain text plus an
				// add link; isItemCreationAllowed is false for null, so that link is not added
				// twice.
				if (headerValue instanceof TrackerItemDto) {
					TrackerItemDto groupItem = (TrackerItemDto) headerValue;

					header = trackerItemFieldRenderers.renderWikiLink(groupItem, request, null) + getHeaderCount(count);
				} else if (headerValue == null) {
					header = "<span class=\"headerNoGroup\">"+Encode.forHtml(headers.get(headerIdx))+"</span>"+getHeaderCount(count)+"<a class=\"add-new-item-to-group\"></a>";
				}

				if (isItemCreationAllowed(headerValue)) {
					header += "<a class=\"add-new-item-to-group\"></a>";
				}

				html += "<td class=\"groupping-level groupping-level-top " + grouppingLevelClass + "-" + level + " groupping-ident-" + level +"\"" +
						" colspan=\"" + (colspan - level * 2) + "\"" +
						" style=\"background-color:" + color + "\">";

				// The opener only appears at level 1 for tracker items or null values; the rank
				// only for non-null values at level 1.
				html += ((level == 1) && (headerValue instanceof TrackerItemDto || headerValue == null)? "<span class=\"opener\"></span>": "")
						+(headerValue != null && level == 1 ? "<span class=\"groupRank\">"+this.groupRankCounter+"</span>" : "");

				html += header+"</td></tr>";

				// placeholder row for proper spacing
				html += "<tr class=\"skipIndent groupPlaceholderRow\">";
				for (int i = 0; i < level; i++) {
					html += "<td class=\"groupIssueHandlePlaceholder\"></td>" +
							"<td class=\"groupHeaderPlaceholder\"></td>";
				}
				html += "<td colspan=\""+(colspan - (level*2))+"\"></td></tr>";

				// increase groupRank
				if (headerValue != null && level == 1) {
					this.groupRankCounter++;
				}

			}
			// Aggregates follow each header row, for release banners too, using the level after
			// any shift.
			res.append(html);

			// aggregates
			res.append(renderGroupAggregatesHTML(queriesGroupInfo,level,levelZeroIndex, grouppingLevelClass, insertEmptyCell));
		}
	}

	@Override
	public String renderHtmlOnlyGroups(Integer colspan, int pageSize) {
		List<QueriesGroupInfo> groups = this.result.getGroups();
		int groupSize = groups.size();
		// When trimming, the first pageSize groups are kept plus the final entry, which is kept as
		// the totals group: 12 groups with pageSize 5 give 6 entries.
		if (pageSize > 0 && groupSize > pageSize) {
			QueriesGroupInfo totalInfo = groups.subList(groupSize-1, groupSize).get(0);
			groups = new ArrayList<QueriesGroupInfo>(groups.subList(0, pageSize));
			groups.add(totalInfo);
			groupSize = groups.size();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<ol class=\"color-filters referenceRelations\">");

		int itemCounter = 0;
		int page = 1;
		// The last entry is always skipped, trimmed or not, as it holds the totals.
		for (int i = 0; i < groupSize-1; i++) {
			QueriesGroupInfo queriesGroupInfo = groups.get(i);

			// assign a page number to the relation items, 100 items per page
			itemCounter += queriesGroupInfo.getTrackerItemIdsOfGroup() == null ? 0 : queriesGroupInfo.getTrackerItemIdsOfGroup().size();
			// The page number grows by at most one per group, after adding that group's items.
			// With group sizes 60, 50 and 120 the running totals 60, 110 and 230 give pages 1, 2
			// and 3.
			if (itemCounter > (page * 100)) {
				page++;
			}
			String pagePart = " data-page=\""+page+"\"";

			List<String> headers = queriesGroupInfo.getHeaders();
			List<Object> headerValues = queriesGroupInfo.getHeaderValues();
			List<String> cbQLVariables = queriesGroupInfo.getCbQLVariables();

			for (int headerIdx = 0; headerIdx < headers.size(); headerIdx++) {
				int level = headerIdx + 1 + (queriesGroupInfo.getGroupSize() - headers.size());
				int levelZeroIndex = level - 1;
				Double count = queriesGroupInfo.getCountValue(levelZeroIndex);

				// As in renderHtml, a header value missing from a shorter list is taken as null.
				Object headerValue = headerIdx < headerValues.size() ? headerValues.get(headerIdx) : null;
				String header = Encode.forHtml(headers.get(headerIdx));

				// The same comma-joined item id list is attached to every header level of the
				// group.
				String itemIdsOfGroup = " data-itemIds=\"" + StringUtils.join(queriesGroupInfo.getTrackerItemIdsOfGroup(), ",")+"\" ";

				// Null values become hidden grey entries that carry only the count and the item
				// ids.
				if (headerValue == null) {
					sb.append("<li "+pagePart+" class=\"relation noGroup\"" + itemIdsOfGroup +
							"style=\"display: none; background-color: hsl(0, 0%, 90%)\"" +
							" data-count=\"" + count.intValue() + "\">" +
							header +
							"</li>");
				} else {

					boolean isWorkItem = headerValue instanceof TrackerItemDto;
					boolean isRelease = isWorkItem ? ((TrackerItemDto)headerValue).isA(TrackerTypeDto.RELEASE) : false;

					// Release entries carry no data-page or count attributes, unlike the other
					// entries.
					if (!this.isBacklog && isWorkItem && isRelease) {
						TrackerItemDto release = (TrackerItemDto)headerValue;
						String additionalText = null;

						if (this.releaseScope && release.getParentItem() == null) {
							additionalText = " "+messageResolver.getMessage("planner.backlog.label", null, "Backlog");
						}

						String html = "<span class=\"releaseGroupName\" data-releaseId=\""+release.getId()+"\">";
						html += trackerItemFieldRenderers.renderIcon(release, request.getContextPath());
						html += "<a href=\""+request.getContextPath()+"/item/"+release.getId()+"/planner\" target=\"_blank\">"+trackerItemFieldRenderers.renderNameWithoutKeyAndId(release, request.getLocale(), true)+"</a>";
						html += "</span>";
						html += (additionalText != null ? "<span class=\"releaseAdditionalText\">"+additionalText+"</span>" : "");
						sb.append("<li class=\"relation release\" data-releaseId=\""+release.getId()+"\">"+html+"</li>");
					} else {
						// Other entries carry their level, colour, count and item ids; tracker
						// items also get their CbQL variable and id.
						sb.append("<li "+pagePart+" class=\"grouped colored level-" + level + (isWorkItem ? " relation" : "") + "\"" + " style=\"background-color: " + PredictableRandomColorGenerator.generateLightColor(headerValue) + "\"" +
								(isRelease ? " data-isRelease=\"true\"" : "") +
								" data-count=\"" + count.intValue() + "\"" +
								itemIdsOfGroup +
								(isWorkItem ? " data-cbql-variable=\"" + Encode.forHtmlAttribute(cbQLVariables.get(headerIdx)) + "\"" +
										" data-id=\"" + ((TrackerItemDto) headerValue).getId() + "\"" : "") +
								">");

						if (headerValue != null && headerValue instanceof TrackerItemDto) {
							TrackerItemDto groupItem = (TrackerItemDto) headerValue;

							header = trackerItemFieldRenderers.renderWikiLink(groupItem, request, null);
						}
						// Each entry wraps its header in a one-row table with a handle cell and a
						// context-menu anchor.
						sb.append("<table><tr><td class=\"issueHandle\"></td>");
						sb.append("<td><span class=\"item-name\">" + header + "</span>");
						sb.append("<span class=\"context-menu-anchor\"></span></td></tr></table>");
						sb.append("</li>");


					}
				}
			}
		}
		sb.append("</ol>");

		return sb.toString();
	}

	public boolean isBacklog() {
		return this.isBacklog;
	}

	/**
	 * Read during rendering, so it must be set before renderHtml or renderHtmlOnlyGroups runs.
	 */
	public void setBacklog(boolean backlog) {
		this.isBacklog = backlog;
	}

	public boolean isReleaseScope() {
		return this.releaseScope;
	}

	/**
	 * Like setBacklog, it only affects rows rendered after the call.
	 */
	public void setReleaseScope(boolean releaseScope) {
		this.releaseScope = releaseScope;
	}

	@Override
	protected String getHeaderCount(Double count) {
		// Wraps the superclass count text in an itemCount span; both header forms in renderHtml
		// use it.
		return "<span class=\"itemCount\">"+super.getHeaderCount(count)+"</span>";
	}

	@Override
	public String finishRow() {
		// Overrides the superclass with null instead of any row-finishing markup.
		return null;
	}

	/**
	 * Checks if the group header has the right kind of entity object which
	 * allows us to add a new item with the same multi-values.
	 */
	private boolean isItemCreationAllowed(Object dto) {
		// Only these five DTO types qualify; null and every other type give false.
		boolean results = false;
		if (dto != null) {
			if (dto instanceof TrackerItemDto
					|| dto instanceof ProjectDto
					|| dto instanceof TrackerDto
					|| dto instanceof UserDto
					|| dto instanceof ScmRepositoryDto) {
				results = true;
			}
		}
		return results;
	}
}
