/*
 * Renders a forum's messages as an HTML table for the current user, one row per item of the
 * requested page, followed by a footer with the total count and page links. service hands off to
 * exec, which resolves the display format, view filter, page size and forum id from request
 * parameters, falling back to the ForumBrowseForm held in the session, and then calls process.
 * process looks the forum up in the per-user EntityCache, can narrow the items through a full-text
 * search, loads one page through the TrackerItemDao along with the user's subscriptions for those
 * items, and writes the header and rows. The grouped view adds a thread icon column and a replies
 * column. The collaborators are set through the setters and are used without null checks, so they
 * must be set before the first request.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.controller.ContainerRunTime;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.springframework.context.MessageSource;

/**
 * List the messages of a forum.
 */
public class ListForumMessages extends AutowiringServlet {
	private static final Logger log = Logger.getLogger(ListForumMessages.class);
	/**
	 * Used when neither the request nor the session form supplies a page size.
	 */
	public static final int DEFAULT_PAGE_SIZE = 25;
	/**
	 * View types chosen from the format parameter: "sort" gives THREADED, "flat" gives FLAT, and
	 * any other value or none gives GROUP_BY_TOPIC.
	 */
	private static final int GROUP_BY_TOPIC = 1;
	private static final int THREADED = 2;
	private static final int FLAT = 3;

	/**
	 * Base of the pagination links; the current query string, minus page, pageSize and count, is
	 * appended to it.
	 */
	private static final String requestURI = "/proj/forum/browseForum.do";

	private ContainerRunTime containerRunTime;
	private SearchManager searchManager;
	private TrackerItemManager trackerItemManager;
	private TrackerItemDao trackerItemDao;
	private MessageSource messageSource;

	/**
	 * Wraps the checked search-unavailable exception in a ServletException so it fits the servlet
	 * signature.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			exec(request, response);
		} catch (IndexSearcherFactory.SearchNotAvailableException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Reads the view options from the request (or the browse form in the session) and renders the message list.
	 * @throws IndexSearcherFactory.SearchNotAvailableException
	 */
	protected void exec(HttpServletRequest request, HttpServletResponse response) throws IOException,
			IndexSearcherFactory.SearchNotAvailableException {
		// Flushed in the finally block below, so partial output still reaches the client when
		// process throws.
		PrintWriter out = containerRunTime.getResponseWriter(response);

		try {
			// Fall back to the browse form stored in the session for missing parameters
			ForumBrowseForm form = (ForumBrowseForm) request.getSession().getAttribute("forumBrowseForm");

			// display format
			String group_by_thread_str = request.getParameter("format");

			if ((group_by_thread_str == null) && (form != null)) {
				group_by_thread_str = form.getFormat();
			}

			// Filter option
			String viewFilter = request.getParameter("view_filter");
			if ((viewFilter == null) && (form != null)) {
				viewFilter = form.getView_filter();
			}
			// Any other value, including null, leaves both flags false.
			boolean only_watched_threads = "watched_threads".equals(viewFilter);
			boolean only_own_threads = "own_threads".equals(viewFilter);

			// pageSize
			int pageSize = DEFAULT_PAGE_SIZE;
			String pageSizePattern = request.getParameter("pageSize");
			if (pageSizePattern == null) {
				if (form != null) {
					pageSize = form.getPageSize();
				}
			} else {
				// A value that cannot be parsed becomes -1. Like any non-positive size, this makes
				// process print only the total count, with no page links.
				pageSize = NumberUtils.toInt(pageSizePattern, -1);
			}

			String forum_id = request.getParameter("forum_id");
			if (forum_id == null) {
				// A request attribute can supply the forum id when the parameter is absent.
				forum_id = (String) request.getAttribute("forum_id");
			}

			UserDto user = ControllerUtils.getCurrentUser(request);

			// Determine which type of display we'll do
			int view_type = GROUP_BY_TOPIC;
			if (group_by_thread_str != null) {
				if (group_by_thread_str.equals("sort")) {
					view_type = THREADED;
				} else if (group_by_thread_str.equals("flat")) {
					view_type = FLAT;
				}
			}

			// Runs inside the try so the writer is flushed even if it throws.
			process(request, response, out, forum_id, user, view_type, pageSize, only_watched_threads, only_own_threads);
		} finally {
			// Always flush the response stream
			out.flush();
		}
	}

	// This method can be overridden if needed
	protected void writeHeaderLink(HttpServletRequest request, PrintWriter out, int colspan,
			String align, String hdr, int current_order_by, String ascend, int link_order_by) {
		// Writes a plain header cell and ignores the ordering and layout arguments; subclasses can
		// override it to render other header markup.
		out.println("<th>" + hdr + "</th>");
	}

	/**
	 * Write Next and Prev page links.
	 */
	protected void writeNextPrefPageLinks(HttpServletRequest request, PrintWriter out, int resultSize, int pageSize,
			int pageNumber, int totalCount) {
		String uri = request.getContextPath() + requestURI + "?"
				+ Utils.getFilteredQueryString(request, new String[] { "page", "pageSize", "count" }, true);

		// One past the index of the last item shown. For example, page 1 with size 25 and 25
		// results gives 50, so with 60 items in total the list is truncated and a next link
		// follows.
		int size = resultSize + (pageSize * pageNumber);
		boolean isTruncated = totalCount > size;

		// Write information about the number of search results.
		out.println("<TD NOWRAP>");
		// Only the first page of an untruncated list shows the bare count; otherwise the count
		// links to pageSize=-1.
		if (!isTruncated && pageNumber <= 0) {
			out.println("<STRONG>" + NumberFormat.getInstance().format(totalCount) + "</STRONG> ");
		} else {
			out.print(trackerItemManager.getText(request.getLocale(), "forum.show.all", "Show all"));
			out.print(" <STRONG><A HREF=\"" + uri + "&amp;pageSize=-1\">"
					+ NumberFormat.getInstance().format(totalCount) + "</A></STRONG> ");
		}
		out.println(trackerItemManager.getText(request.getLocale(), "forum.posts.label", "Items"));
		out.println("</TD>");
		out.println("<TD WIDTH=\"50\"></TD>");

		// Write prev/next page links.
		int pages = totalCount / pageSize;
		// Rounds up, so 60 items at 25 per page give 2 full pages plus a remainder of 10, which
		// makes 3 pages. The caller only comes here with pageSize above zero, so neither division
		// is by zero.
		int maxPages = (totalCount % pageSize == 0) ? pages : pages + 1;
		out.println("<TD NOWRAP>");
		out.print(trackerItemManager.getText(request.getLocale(), "forum.page.label", "Page"));
		out.print(": ");
		// Page numbers are zero based internally and shown one based, so the previous link appears
		// from the second page on.
		if (pageNumber > 0) {
			out.print("<A HREF=\"" + uri + "&amp;page=" + (pageNumber - 1) + "&amp;pageSize=" + pageSize + "\">");
			out.print("<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/left.gif\" TITLE=\""
					+ "Prev. Items\"></A>&nbsp;");
		}
		out.print(trackerItemManager.getText(request.getLocale(), "forum.page.info", "{0} of {1}",
				String.valueOf(pageNumber + 1), String.valueOf(maxPages)));
		// The next link appears only when items remain beyond this page.
		if (isTruncated) {
			out.print("&nbsp;<A HREF=\"" + uri + "&amp;page=" + (pageNumber + 1) + "&amp;pageSize=" + pageSize + "\">");
			out.print("<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/right.gif\" TITLE=\""
					+ "Next Items\"></A>");
		}
		out.println("</TD>");
	}

	/**
	 * Main calculation procedure for ListForumMessages class.
	 */
	protected void process(HttpServletRequest request, HttpServletResponse response, PrintWriter out, String forum_id,
			UserDto user, int view_type, int pageSize, boolean onlyWatchedThreads, boolean onlyOwnThreads)
			throws IndexSearcherFactory.SearchNotAvailableException {
		FancyDateFormat dateFormat = FancyDateFormat.getInstance(user, request.getLocale(), messageSource);
		EntityCache cache = EntityCache.getInstance(user);
		// new Integer throws NumberFormatException when forum_id is null or not numeric.
		TrackerDto forum = cache.getTracker(new Integer(forum_id));
		boolean canViewAll = cache.hasPermission(forum, TrackerPermission.issue_view_not_own);
		// Without permission to view other users' items, the own-threads flag is forced on.
		if (!canViewAll) {
			onlyOwnThreads = true;
		}

		// Search filter; empty or "*" means no filtering
		String search_text = StringUtils.trimToNull(request.getParameter("forumFilter"));
		// trimToNull already turns blank input into null; "*" is also treated as no search.
		if (StringUtils.isBlank(search_text) || search_text.equals("*")) {
			search_text = null;
		}

		// A missing or non-numeric page falls back to 0, the first page.
		int pageNumber = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("page")), 0);
		String ascend = StringUtils.defaultIfEmpty(StringUtils.trimToNull(request.getParameter("ascend")), "DESC");
		// Normalised to exactly ASC or DESC: any value not starting with "asc", ignoring case,
		// gives DESC.
		ascend = (StringUtils.startsWithIgnoreCase(ascend, "asc")) ? "ASC" : "DESC";

		Integer order_by = null;
		String orderByStr = StringUtils.trimToNull(request.getParameter("order_by"));

		// A non-numeric order_by is logged and ignored, which leaves the defaults below in effect.
		if (orderByStr != null) {
			try {
				order_by = new Integer(orderByStr);
			} catch (Throwable ex) {
				log.warn(ex.getMessage(), ex);
			}
		}

		// Defaults: the grouped view uses last post descending, the threaded view uses thread then
		// last post ascending, and the flat view uses last post with the requested direction.
		if (order_by == null) {
			order_by = new Integer(ORDER_BY_LAST_POST);
			if (view_type == GROUP_BY_TOPIC) {
				ascend = "DESC";
			} else if (view_type == THREADED) {
				order_by = new Integer(ORDER_BY_THREAD_AND_LAST_POST);
				ascend = "ASC";
			}
		}

		Criteria criteria = new Criteria();

		if (search_text != null) {
			String[] fields = { "issue_id", "parent_id", "text", "text", "text", "attachment", "comment", "title" };

			// The search gets the forum's index term and the parent_id field; the ids it returns
			// restrict the query through an IN restriction on TASK.id.
			Term trackerTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(forum);
			List<?> itemIds = searchManager.search(search_text, TrackerItemDto.class, fields,
					trackerTerm, "parent_id");

			criteria.add(Restrictions.in("TASK.id", itemIds));
		}

		// Loads only the requested page; getFullListSize gives the count across all pages, which
		// drives the footer.
		PaginatedDtoList<TrackerItemDto> page = trackerItemDao.findByCriteria(user,
				Collections.singletonList(forum.getId()), criteria, null, pageNumber, pageSize);
		int totalCount = page.getFullListSize();
		List<TrackerItemDto> result = page.getList();

		// Subscriptions come back keyed by item id in one call for the whole page and are looked
		// up per row.
		Map<Integer, SubscriptionDto> subscriptions = SubscriptionManager.getInstance()
				.findSubscriptionsByUserAndEntities(user, EntityCache.TRACKER_ITEM_TYPE, result);

		String headercolumnSeparator = "<TH NOWRAP WIDTH=\"1\"></TH>";
		String columnSeparator = "<TD WIDTH=\"1\" CLASS=\"colseparator\"></TD>";

		out.println("<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");

		// HEADER
		// Header for the watch icon column
		out.println("<TR CLASS=\"head\">");
		out.println("<th>&nbsp;</th>");

		// Header image if replied in a thread
		String thread_image_str = "";
		// The grouped view adds two header cells to match each row's thread icon cell and spacer
		// cell.
		if (view_type == GROUP_BY_TOPIC) {
			out.print("<th COLSPAN=\"2\">&nbsp;</th>");
			thread_image_str = "<IMG WIDTH=\"16\" HEIGHT=\"16\" BORDER=\"0\" SRC=\"" + request.getContextPath()
					+ "/images/SortedDirectory.gif\">";
		}

		// Header topic
		writeHeaderLink(request, out, 1, "left", trackerItemManager.getText(request.getLocale(),
				"forumPost.topic.label", "Topic"), order_by.intValue(), ascend, ORDER_BY_TOPIC);
		out.println("<th>&nbsp;</th>");
		out.println(headercolumnSeparator);

		// Header submitted by
		writeHeaderLink(request, out, 1, "left", trackerItemManager.getText(request.getLocale(),
				"forumPost.submittedBy.label", "Submitted by"), order_by.intValue(), ascend, ORDER_BY_SUBMITTED_BY);
		out.println(headercolumnSeparator);

		// Header replies
		if (view_type == GROUP_BY_TOPIC) {
			// The replies header only appears in the grouped view, matching the replies cell in
			// the rows.
			out.print("<th ALIGN=\"right\">&nbsp;");
			out.print(trackerItemManager.getText(request.getLocale(), "forumPost.replies.label", "Replies"));
			out.println("&nbsp;</th>");
			out.println(headercolumnSeparator);
		}

		// Header Last post
		writeHeaderLink(request, out, 1, "left", trackerItemManager.getText(request.getLocale(),
				"forum.lastPostDate.label", "Last post"), order_by.intValue(), ascend, ORDER_BY_LAST_POST);
		out.println("</TR>");

		int counter = 0;
		for (TrackerItemDto post : result) {
			counter++;
			// Rows alternate starting with "odd", since counter is 1 for the first row.
			out.println("<TR VALIGN=\"top\" CLASS=\"" + (counter % 2 == 0 ? "even" : "odd") + "\">");

			out.print("<TD NOWRAP>");
			SubscriptionDto subscription = subscriptions.get(post.getId());
			// A row counts as watched only when a subscription exists and its write event setting
			// is present and subscribed.
			boolean watched = (subscription != null) && (subscription.getWriteEventSetting() != null)
					&& subscription.getWriteEventSetting().isSubscribed();
			if (watched) {
				out.print("<IMG WIDTH=\"16\" HEIGHT=\"16\" BORDER=\"0\" SRC=\"" + request.getContextPath()
						+ "/images/Notification.gif\"");
			} else {
				// Unwatched rows get a one-pixel-high spacer, so the column keeps its 16-pixel
				// width.
				out.print("<IMG WIDTH=\"16\" HEIGHT=\"1\" BORDER=\"0\" SRC=\"" + request.getContextPath()
						+ "/images/space.gif\"");
			}

			if (watched) {
				String tip = "\"Watched Thread\"";
				out.print(" TITLE=" + tip);
			}
			// Closes the IMG tag opened above, after the optional TITLE.
			out.println(">&nbsp;</TD>");

			String url = request.getContextPath() + "/proj/forum/viewMessage.do?thread_id=" + post.getId();

			// thread_image_str is non-empty only in the grouped view.
			if (thread_image_str.length() != 0) {
				out.println("<TD WIDTH=\"16\"><A HREF=\"" + url + "\">" + thread_image_str + "</A></TD>");
				out.println("<TD>&nbsp;</TD>");
			}

			out.print("<TD>");
			// The item name is HTML-escaped before it is written into the link.
			out.print("<A HREF=\"" + url + "\">" + StringEscapeUtils.escapeHtml(post.getName()) + "</A>");
			out.println("&nbsp;</TD>");
			out.println("<TD>&nbsp;</TD>");
			out.println(columnSeparator);

			// submitted by
			out.print("<TD NOWRAP>&nbsp;");
			// If the user link throws an IOException, the cell keeps only its spacing and the row
			// is still completed.
			try {
				out.print(UserLink.write(request, null, post.getSubmitter()));
			} catch (IOException e) {
			}
			out.println("&nbsp;</TD>");
			out.println(columnSeparator);
			// number of replies
			if (view_type == GROUP_BY_TOPIC) {
				int replies = 0;
				// The replies column shows the size of the item's attachment list, or 0 when that
				// list is null.
				if (post.getAttachments() != null) {
					replies = post.getAttachments().size();
				}
				out.println("<TD NOWRAP ALIGN=\"right\">" + replies + "&nbsp;</TD>");
				out.println(columnSeparator);
			}
			// date
			Date lastPost = post.getSubmittedAt();
			// The last post time is the modification time when it is set, otherwise the submission
			// time.
			if (post.getModifiedAt() != null) {
				lastPost = post.getModifiedAt();
			}
			out.println("<TD NOWRAP>&nbsp;" + dateFormat.format(lastPost) + "&nbsp;</TD>");

			out.println("</TR>");
		}
		out.println("</TABLE>"); // end outside table that contains the actual list
		out.println("<TABLE BORDER=\"0\">");
		out.println("<TR>");
		// Page links need a positive page size, because writeNextPrefPageLinks divides by it, and
		// at least one row; otherwise only the total is printed.
		if (pageSize > 0 && counter > 0) {
			writeNextPrefPageLinks(request, out, result.size(), pageSize, pageNumber, totalCount);
		} else {
			out.println("<TD><STRONG>" + NumberFormat.getInstance().format(totalCount) + "</STRONG> Items</TD>");
		}
		out.println("</TR>");
		out.println("</TABLE>");
	}

	/**
	 * Used by process only when a forum filter is given.
	 */
	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	/**
	 * Supplies the paged item query used by process.
	 */
	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	/**
	 * Supplies the writer that exec flushes after rendering.
	 */
	public void setContainerRunTime(ContainerRunTime containerRunTime) {
		this.containerRunTime = containerRunTime;
	}

	/**
	 * Used for localized labels in the header and the footer.
	 */
	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	/**
	 * Passed to FancyDateFormat to format last-post dates.
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Ordering codes passed to writeHeaderLink and chosen as defaults in process;
	 * ORDER_BY_THREAD_AND_LAST_POST is the threaded view's default.
	 */
	private static final int ORDER_BY_TOPIC = 1;
	private static final int ORDER_BY_SUBMITTED_BY = 2;
	private static final int ORDER_BY_LAST_POST = 3;
	private static final int ORDER_BY_THREAD_AND_LAST_POST = 4;
}
