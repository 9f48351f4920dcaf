/*
 * Renders one forum's posts as an HTML table with sortable column headers and paging links.
 * service hands off to exec, which reads format, view filter, page size and forum id from request
 * parameters, falling back to a session-held ForumBrowseForm, and then calls process. process can
 * narrow posts through a full-text search limited to the forum. It then asks the DAO for a count
 * and for one page of posts, using an ORDER BY clause built by getOrderBySQL and
 * fixOrderByAscending. It links the posts into a reply tree and writes the rows in list order or
 * tree order. The injected containerRunTime, searchManager, forumPostDao and forumPostManager are
 * used without null checks, so they must be set before requests arrive.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.controller.ContainerRunTime;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.taglib.SortableHeaderLink;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.springframework.context.MessageSource;

public class ListForumMessages extends AutowiringServlet {

	private static final Logger log = Logger.getLogger(ListForumMessages.class);

    /**
     * Used only when neither the request nor the session form supplies a page size.
     */
    public static final int DEFAULT_PAGE_SIZE = 25;

	/**
	 * View types: GROUP_BY_TOPIC is the default and adds the thread icon and Replies columns;
	 * THREADED comes from format=sort and FLAT from format=flat.
	 */
	private static final int GROUP_BY_TOPIC = 1;
	private static final int THREADED = 2;
	private static final int FLAT = 3;

	/**
	 * Base path for both the sortable header links and the paging links, so every link returns to
	 * this same listing.
	 */
	private static final String requestURI= "/proj/forum/browseForum.do";

	private ContainerRunTime containerRunTime;

	private SearchManager searchManager;

	private ForumPostManager forumPostManager;

	private ForumPostDao forumPostDao;

	private MessageSource messageSource;

	/**
	 * Method that is responsible for servicing the jsp page.
	 */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // service may only throw ServletException or IOException, so the search-unavailable
        // exception is wrapped.
        try {
            exec(request, response);
        } catch (IndexSearcherFactory.SearchNotAvailableException e) {
            throw new ServletException(e);
        }
    }

	/**
	 * With both a MessageSource and a locale, looks up key and uses text as the default message.
	 * Otherwise it formats the fallback itself, and only when args are given. For example, with no
	 * source, "{0} of {1}" with "2","5" yields "2 of 5". With no args it returns text unchanged,
	 * which may be null.
	 */
	protected String getText(Locale locale, String key, String text, Object ... args) {
		if (messageSource != null && locale != null) {
			text = messageSource.getMessage(key, args, text, locale);
		} else if (text != null && args != null && args.length > 0) {
			text = MessageFormat.format(text, args);
		}
		return text;
	}

	protected void exec(HttpServletRequest request, HttpServletResponse response) throws IOException, IndexSearcherFactory.SearchNotAvailableException {
        PrintWriter out = containerRunTime.getResponseWriter(response);

        try {
            // The form may be absent; each setting below prefers the request parameter, then the
            // form, then a default.
            ForumBrowseForm form = (ForumBrowseForm) request.getSession().getAttribute("forumBrowseForm");

            String group_by_thread_str = request.getParameter("format");
            if (group_by_thread_str == null && form != null) {
                group_by_thread_str = form.getFormat();
            }

            String viewFilter = request.getParameter("view_filter");
            if (viewFilter == null && form != null) {
                viewFilter = form.getView_filter();
            }

            // Any other view_filter value shows all threads, though process may still force
            // own-threads-only.
            boolean only_watched_threads = "watched_threads".equals(viewFilter);
            boolean only_own_threads = "own_threads".equals(viewFilter);

            int pageSize = DEFAULT_PAGE_SIZE;
            String pageSizePattern = request.getParameter("pageSize");
            if (pageSizePattern == null) {
                if (form != null) {
                    pageSize = form.getPageSize();
                }
            } else {
                // A non-numeric pageSize becomes -1, the same value the "Show all" link sends;
                // process prints no paging links for non-positive sizes.
                pageSize = NumberUtils.toInt(pageSizePattern, -1);
            }

            String forum_id = request.getParameter("forum_id");
            if (forum_id == null) {
                // A request attribute lets a forwarding component name the forum when no parameter
                // is present.
                forum_id = (String) request.getAttribute("forum_id");
            }

            UserDto user = ControllerUtils.getCurrentUser(request);

            // "sort" selects THREADED, "flat" selects FLAT, and anything else or absent keeps
            // GROUP_BY_TOPIC.
            int view_type = GROUP_BY_TOPIC;
            if (group_by_thread_str != null) {
                if (group_by_thread_str.equals("sort")) {
                    view_type = THREADED;
                } else if (group_by_thread_str.equals("flat")) {
                    view_type = FLAT;
                }
            }

            process(request, response, out, forum_id, user, view_type, pageSize, only_watched_threads, only_own_threads);
        } finally {
            // Flushing in finally pushes whatever was written even if process throws.
            out.flush();
        }
    }

	/**
	 * Write table headings.
	 */
    protected void writeHeaderLink(HttpServletRequest request, PrintWriter out, int colspan, String align, String hdr, int current_order_by, String ascend, int link_order_by) {
        // Builds one sortable column header; the current order and direction are passed so the
        // link can reflect and toggle the active sort.
        SortableHeaderLink headerLink = new SortableHeaderLink();
        headerLink.setLabel(hdr);
        headerLink.setOrderBy(String.valueOf(current_order_by));
        headerLink.setLink(String.valueOf(link_order_by));
        headerLink.setColspan(colspan);
        headerLink.setAlign(align);
        headerLink.setAscend(ascend);
        headerLink.setAscendParamName("ascend");
        headerLink.setOrderByParamName("order_by");
        headerLink.setExclude("page");

        out.println(headerLink.buildLinkHtml(request, requestURI));
	}

	protected void writeNextPrefPageLinks(HttpServletRequest request, PrintWriter out, int resultSize, int pageSize, int pageNumber, int totalCount) {
		// page, pageSize and count are filtered out of the query string because the links below
		// append their own values.
		String uri = request.getContextPath() + requestURI + "?" + Utils.getFilteredQueryString(request, new String[] { "page", "pageSize", "count" }, true);
		// size is the number of items up to the end of this page. For example, page 1 (second
		// page) of 25 items with 25 results gives 50; a totalCount of 60 then counts as truncated,
		// so a next link is shown.
		int size = resultSize + pageSize * pageNumber;
		boolean isTruncated = (totalCount) > size;

		out.println("<TD NOWRAP>");

		// On a single complete first page only the count is shown; otherwise the count becomes a
		// "Show all" link with pageSize=-1.
		if (!isTruncated && pageNumber <= 0) {
			out.println("<STRONG>" + NumberFormat.getInstance().format(totalCount) + "</STRONG> ");
		} else {
			out.print(getText(request.getLocale(), "forum.show.all", "Show all"));
			out.print(" <STRONG><A HREF=\"" + uri + "&amp;pageSize=-1" + "\">" + NumberFormat.getInstance().format(totalCount) + "</A></STRONG> ");
		}

		out.println(getText(request.getLocale(), "forum.posts.label", "Items"));
		out.println("</TD>");
		out.println("<TD WIDTH=\"50\"></TD>");
		// Ceiling division; requires pageSize > 0, which process checks before calling. For
		// example, 60 items at 25 per page gives 2 plus 1 for the remainder, so 3 pages.
		int maxPages = totalCount / pageSize;
		if ((totalCount % pageSize) != 0) {
			maxPages += 1;
		}
		out.println("<TD NOWRAP>");
		out.print(getText(request.getLocale(), "forum.page.label", "Page"));
		out.print(": ");

		if (pageNumber > 0) {
			out.print("<A HREF=\"" + uri + "&amp;page=" + (pageNumber - 1) + "&amp;pageSize=" + pageSize + "\">");
			out.print("<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/left.gif\" TITLE=\"Prev. Items\"></A>&nbsp;");
		}
		// Pages are zero-based internally but shown one-based, so pageNumber 1 of 3 prints "2 of
		// 3".
		out.print(getText(request.getLocale(), "forum.page.info", "{0} of {1}", String.valueOf(pageNumber + 1), String.valueOf(maxPages)));
		if (isTruncated) {
			out.print("&nbsp;<A HREF=\"" + uri + "&amp;page=" + (pageNumber + 1) + "&amp;pageSize=" + pageSize + "\">");
			out.print("<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/right.gif\" TITLE=\"Next Items\"></A>");
		}

		out.println("</TD>");
	}

	/**
	 * Expressions to sort by in order by clause, separated by ';'.
	 * See fixOrderByAscending() on how to get ASC/DESC ordering.
	 */
	private String getOrderBySQL(int orderBy) {
		// Case numbers match the ORDER_BY_* constants sent in the order_by parameter; any other
		// number throws, and process does not catch it.
		switch (orderBy) {
			// Ignore any "RE:" and/or "FW:" from topics when ordering.
			case 1:
				// Strips a three-character prefix plus leading spaces and compares upper-cased.
				// For example, "Re:  Hello" sorts as "HELLO". Submission time breaks ties.
				return "UPPER(CASE WHEN UPPER(SUBSTR(POST.subject,1,3)) = 'RE:' OR UPPER(SUBSTR(POST.subject,1,3)) = 'FW:' THEN LTRIM(SUBSTR(POST.subject,4)) ELSE POST.subject END);POST.submitted_at";
			case 2:
				return "submitter.name;POST.submitted_at";
			case 3:
				return "THRD.lastPost";
			case 4:
				return "THRD.thread_id;THRD.lastPost";
			default:
				throw new IllegalArgumentException("Unknown order by:" + orderBy);
		}
	}

	/**
	 * Appends the direction to every ';'-separated expression and joins them with commas. For
	 * example, "submitter.name;POST.submitted_at" with DESC becomes "submitter.name
	 * DESC,POST.submitted_at DESC". StringTokenizer skips empty tokens.
	 */
	private String fixOrderByAscending(String order_by, String ascend) {
		StringBuffer orderBy = new StringBuffer();
		for (StringTokenizer st = new StringTokenizer(order_by, ";", false); st.hasMoreTokens();) {
			if (orderBy.length() != 0) {
				orderBy.append(',');
			}
			String token = st.nextToken().trim();
			orderBy.append(token + " " + ascend);
		}
		return orderBy.toString();
	}

	protected void process(HttpServletRequest request, HttpServletResponse response, PrintWriter out, String forum_id, UserDto user, int view_type, int pageSize,
							boolean onlyWatchedThreads, boolean onlyOwnThreads) throws IndexSearcherFactory.SearchNotAvailableException {
		FancyDateFormat dateFormat = FancyDateFormat.getInstance(user, request.getLocale(), messageSource);
		// Without the message_view_not_own role the listing is always limited to the user's own
		// threads, whatever view_filter said.
		boolean canViewAll = request.isUserInRole("message_view_not_own");
		if (!canViewAll) {
			onlyOwnThreads = true;
		}

        String search_text = StringUtils.trimToNull(request.getParameter("forumFilter"));
        // "*" is treated like an empty filter, meaning no search.
        if (StringUtils.isBlank(search_text) || search_text.equals("*")) {
            search_text = null;
		}

        // Zero-based page index; a missing or non-numeric value means the first page.
        int pageNumber = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("page")), 0);

		String ascend = StringUtils.defaultIfEmpty(StringUtils.trimToNull(request.getParameter("ascend")), "DESC");
		// Normalises to exactly ASC or DESC: anything beginning with "asc" in any case is ASC,
		// everything else is DESC. This keeps the SQL fragment limited to these two keywords.
		ascend = StringUtils.startsWithIgnoreCase(ascend, "asc") ? "ASC" : "DESC";

		Integer order_by = null;
		String orderByStr = StringUtils.trimToNull(request.getParameter("order_by"));
		if (orderByStr != null) {
			try {
				// A non-numeric order_by is logged and treated as absent, so the defaults below
				// apply.
				order_by = new Integer(orderByStr);
			} catch (Throwable ex) {
				log.warn(ex.getMessage(), ex);
			}
		}

		// Defaults: sort by last post, newest first when grouped. Threaded view sorts by thread
		// id, then last post, ascending. Flat view keeps the requested direction, which defaults
		// to DESC.
		if (order_by == null) {
			order_by = new Integer(ORDER_BY_LAST_POST);
			if (view_type == GROUP_BY_TOPIC) {
				ascend = "DESC";
			} else if (view_type == THREADED) {
				order_by = new Integer(ORDER_BY_THREAD_AND_LAST_POST);
				ascend = "ASC";
			}
		}

		List<?> msgIds = null;
		if (search_text != null) {
			String[] fields = {"text", "text", "attachment"};
            // search only within this forum
            ForumDto forum = new ForumDto();
            // forum_id must parse as an integer here and in both DAO calls, or a
            // NumberFormatException escapes.
            forum.setId(new Integer(forum_id));
            Term forumTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(forum);
			msgIds = searchManager.search(search_text, ForumPostDto.class, fields, forumTerm);
        }

		int totalCount = 0;
		List<ForumPostDto> result = null;
		Map threadStatistic = new HashMap();

		// null msgIds means no search was run; an empty list means the search found nothing, so
		// the DAO is skipped and totalCount stays 0.
		if (msgIds != null && msgIds.isEmpty()) { // No search results.
			result = new ArrayList<ForumPostDto>();
		} else {
			// The count and page queries take the same filters so the paging totals match the
			// rows; the last flag is true only for the grouped view.
			totalCount = forumPostDao.findCountBy(user, Integer.valueOf(forum_id), msgIds, onlyOwnThreads, onlyWatchedThreads, view_type == GROUP_BY_TOPIC);

			String orderBySQL = getOrderBySQL(order_by);
			orderBySQL = fixOrderByAscending(orderBySQL, ascend);

			result = forumPostDao.findBy(user, Integer.valueOf(forum_id), msgIds, onlyOwnThreads, onlyWatchedThreads, view_type == GROUP_BY_TOPIC, orderBySQL, pageNumber, pageSize);
            // Statistics are keyed by thread id and feed the Replies and Last post columns.
            threadStatistic = forumPostManager.getThreadStatistic(user, result);
		}

		String headercolumnSeparator = "<TH NOWRAP WIDTH=\"1\"></TH>";
		String columnSeparator = "<TD WIDTH=\"1\" CLASS=\"colseparator\"></TD>";

		out.println("<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
		out.println("<TR CLASS=\"head\">");
        out.println("<th>&nbsp;</th>");
        String thread_image_str = "";
		// The grouped view adds two header cells to line up with the icon cell and spacer cell
		// written in each row.
		if (view_type == GROUP_BY_TOPIC) {
			out.print("<th COLSPAN=\"2\">&nbsp;</th>");
            thread_image_str = "<IMG WIDTH=\"16\" HEIGHT=\"16\" BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/SortedDirectory.gif\">";
		}
		writeHeaderLink(request, out, 1, "left", getText(request.getLocale(), "forumPost.topic.label", "Topic"), order_by, ascend, ORDER_BY_TOPIC);
        out.println("<th>&nbsp;</th>");
        out.println(headercolumnSeparator);
		writeHeaderLink(request, out, 1, "left", getText(request.getLocale(), "forumPost.submittedBy.label", "Submitted by"), order_by, ascend, ORDER_BY_SUBMITTED_BY);
		out.println(headercolumnSeparator);
		if (view_type == GROUP_BY_TOPIC) {
			out.print("<th ALIGN=\"right\">&nbsp;");
			out.print(getText(request.getLocale(), "forumPost.replies.label", "Replies"));
			out.println("&nbsp;</th>");
			out.println(headercolumnSeparator);
		}
		writeHeaderLink(request, out, 1, "left", getText(request.getLocale(), "forum.lastPostDate.label", "Last post"), order_by, ascend, ORDER_BY_LAST_POST);
		out.println("</TR>");

		// data keeps the DAO order and msg_ids maps post id to tree node. A reply nests under its
		// parent only if the parent came earlier in this page's results. Otherwise it hangs off
		// root.
		Vector data = new Vector();
		HashMap msg_ids = new HashMap();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(null, true);

		for (ForumPostDto post : result) {
			Number replyTo = post.getReplyToId();
			DefaultMutableTreeNode parent = null;
			if (replyTo != null) {
				parent = (DefaultMutableTreeNode) msg_ids.get(replyTo);
			}
			if (parent == null) {
				parent = root;
            }

			DefaultMutableTreeNode nd = new DefaultMutableTreeNode(post, true);

			msg_ids.put(post.getId(), nd);
			parent.add(nd);

			data.addElement(nd);
		}

		int counter = 0;
		// Threaded view walks the tree in preorder so each reply directly follows its parent; the
		// other views keep the query order.
		Enumeration en = ((view_type == THREADED) ? root.preorderEnumeration() : data.elements());

		while (en.hasMoreElements()) {
			DefaultMutableTreeNode nd = (DefaultMutableTreeNode) en.nextElement();
			ForumPostDto post = (ForumPostDto) nd.getUserObject();
            if (post == null) {
				// this happens since "root.preorderEnumeration()" returns root first which is null
                continue;
            }

			++counter;
            Number msg_id = post.getId();
            UserDto submitter = post.getSubmitter();
            String submitter_email = post.getSubmitterEmail();

			// counter alternates odd/even row classes, and a non-zero final value is needed for
			// paging links.
			out.println("<TR VALIGN=\"top\" CLASS=\"" + (counter % 2 == 0 ? "even" : "odd") + "\">");
			out.print("<TD NOWRAP>");
            boolean watched = Boolean.TRUE.equals(post.getThreadIsWatched());
            if (watched) {
                out.print("<IMG WIDTH=\"16\" HEIGHT=\"16\" BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/Notification.gif\"");
            } else {
                out.print("<IMG WIDTH=\"16\" HEIGHT=\"1\" BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/space.gif\"");
            }
            if (watched) {
                String tip = "\"Watched Thread\"";
                out.print(" TITLE=" + tip);
            }
            out.println(">&nbsp;</TD>");

			String url = request.getContextPath() + "/proj/forum/viewMessage.do" +
                    "?thread_id=" + post.getThreadId() + // thread
                    "&amp;msg_id=" + post.getId() + // msg within thread
                    "&amp;thread_members=" + (view_type == GROUP_BY_TOPIC) + "";

            // A thread's first post has the thread's id; replies add an anchor so the page scrolls
            // to that message.
            if (!(post.getThreadId().equals(post.getId()))) {
                // only if its a reply, link directly to that msg on screen
                url = url + "#MSG_" + msg_id;
            }

            if (thread_image_str.length() != 0) {
                out.println("<TD WIDTH=\"16\"><A HREF=\"" + url + "\">" + thread_image_str + "</A></TD>");
                out.println("<TD>&nbsp;</TD>");
            }

			out.print("<TD>");
			if (view_type == THREADED) {
				// Root is level 0 and top-level posts are level 1, so level - 1 indents are
				// written. For example, a reply to a reply sits at level 3 and gets two indent
				// runs.
				int level = nd.getLevel();
				String pat = "&nbsp;&nbsp;&nbsp;";
				log.debug("Level=" + level + " ID: " + post.getId() + " follows: " + post.getReplyToId());
				for (int c = 1; c < level; c++) {
					out.println(pat);
				}
			}

            out.print("<A HREF=\"" + url + "\">" + StringEscapeUtils.escapeHtml(post.getSubject()) + "</A>");
            out.println("&nbsp;</TD>");
			out.println("<TD>&nbsp;</TD>");

			out.println(columnSeparator);
			out.print("<TD NOWRAP>&nbsp;");
			// The submitter cell falls back from a user link to the escaped e-mail address, then
			// to "--". An IOException from UserLink is swallowed so the row is still closed.
			if (submitter != null) {
				try {
					UserLink.write(request, null, submitter, out);
                } catch (IOException ex) {
					;
				}
            } else if (submitter_email != null) {
                out.print(StringEscapeUtils.escapeHtml(submitter_email));
            } else {
                out.print("--");
            }

			out.println("&nbsp;</TD>");

			out.println(columnSeparator);

            // Stats can be missing for a thread; then replies shows 0 and a null date goes to
            // dateFormat.
            ForumThreadsStatsDto threadStats = (ForumThreadsStatsDto) threadStatistic.get(post.getThreadId());
			if (view_type == GROUP_BY_TOPIC) {
                int replies = 0;
                if (threadStats != null) {
                    replies = threadStats.getReplies();
                }
                out.println("<TD NOWRAP ALIGN=\"right\">" + replies + "&nbsp;</TD>");

				out.println(columnSeparator);
			}

            Date lastPost = null;
            if (threadStats != null) {
                lastPost = threadStats.getLastPost();
            }

            // This column shows the thread's last post date, not this post's own submission time.
            out.println("<TD NOWRAP>&nbsp;" + dateFormat.format(lastPost) + "&nbsp;</TD>");

			out.println("</TR>");
		}

		out.println("</TABLE>");
		out.println("<TABLE BORDER=\"0\">");
		out.println("<TR>");
		// Paging links need a positive page size and at least one row; otherwise only the total is
		// printed.
		if (pageSize > 0 && counter > 0) {
            writeNextPrefPageLinks(request, out, result.size(), pageSize, pageNumber, totalCount);
        } else {
            out.println("<TD><STRONG>" + NumberFormat.getInstance().format(totalCount) + "</STRONG> Items</TD>");
        }
		out.println("</TR>");
		out.println("</TABLE>");
	}

	/**
	 * The setters receive the collaborators through injection; exec and process read them on every
	 * request.
	 */
	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	public void setForumPostDao(ForumPostDao forumPostDao) {
		this.forumPostDao = forumPostDao;
	}

	public void setContainerRunTime(ContainerRunTime containerRunTime) {
		this.containerRunTime = containerRunTime;
	}

	public void setForumPostManager(ForumPostManager forumPostManager) {
		this.forumPostManager = forumPostManager;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * These values travel in the order_by request parameter and must stay in step with the cases
	 * in getOrderBySQL.
	 */
	private static final int ORDER_BY_TOPIC = 1;
	private static final int ORDER_BY_SUBMITTED_BY = 2;
	private static final int ORDER_BY_LAST_POST = 3;
	private static final int ORDER_BY_THREAD_AND_LAST_POST = 4;
}
