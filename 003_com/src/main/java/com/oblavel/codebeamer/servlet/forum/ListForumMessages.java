/*
 * Renders one forum's posts as an HTML table, in one of three layouts: grouped by topic, threaded
 * or flat. exec gathers the layout, view filter, page size and forum id from the request, falling
 * back to a session form, and hands them to process. process optionally runs a full-text search to
 * narrow the posts to matching ids, then asks the post DAO for a total count and one sorted page.
 * It fetches per-thread statistics, builds a reply tree for the threaded layout, and writes header
 * links, rows and a paging footer.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;

/**
 * All fields are static constants, so each request's state lives only in the locals of exec and
 * process.
 */
public class ListForumMessages extends HttpServlet {
	private static final Logger log = Logger.getLogger(ListForumMessages.class);

	/**
	 * Used when neither the request nor the session form gives a page size.
	 */
	public final static int DEFAULT_PAGE_SIZE = 25;

	/**
	 * View-type codes that exec picks from the "format" value: "sort" gives THREADED, "flat" gives
	 * FLAT, and anything else, including no value, gives GROUP_BY_TOPIC.
	 */
	private static final int GROUP_BY_TOPIC = 1;
    private static final int THREADED = 2;
    private static final int FLAT = 3;
    /**
     * Base path for the sort and paging links, so following them re-enters the browse action with
     * the current query minus the parameters each link overrides.
     */
    private static final String requestURI = "/proj/forum/browseForum.do";

    /** Order by topic, then submission time */
    private static final int ORDER_BY_TOPIC = 1;
    /** Order by submitter name, then submission time */
    private static final int ORDER_BY_SUBMITTED_BY = 2;
    /** Order by the last post of the thread */
    private static final int ORDER_BY_LAST_POST = 3;
    /** Order by thread, then the last post of the thread */
    private static final int ORDER_BY_THREAD_AND_LAST_POST = 4;

    /**
     * Creates a new instance of ListForumMessages
     */
    public ListForumMessages() {
    }

    /**
     * Both HTTP methods end up in exec, so GET and POST behave the same.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        exec(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        doGet(request, response);
    }

    /**
     * Request parameters take precedence over the session form; the form only fills in values the
     * request leaves out.
     */
    protected void exec(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        PrintWriter out = response.getWriter();
        // The form may be absent from the session, which is why every fallback below checks it for
        // null first.
        ForumBrowseForm form = (ForumBrowseForm) request.getSession().getAttribute(
                "forumBrowseForm");
        String group_by_thread_str = request.getParameter("format");
        if (group_by_thread_str == null && form != null) {
            group_by_thread_str = form.getFormat();
        }

        String viewFilter = request.getParameter("view_filter");
        if (viewFilter == null && form != null) {
            viewFilter = form.getView_filter();
        }

        // Any other view_filter value leaves both flags false; process may still force
        // own-threads-only from the user's role.
        boolean only_watched_threads = "watched_threads".equals(viewFilter);
        boolean only_own_threads = "own_threads".equals(viewFilter);

        int pageSize = DEFAULT_PAGE_SIZE;
        String pageSizePattern = request.getParameter("pageSize");
        if (pageSizePattern == null) {
        	if (form != null) {
        		pageSize = form.getPageSize();
        	}
        } else {
	        // An unparseable value becomes -1, the same value the "Show all" link sends; a page
	        // size of zero or less makes the footer show only the item total.
	        pageSize = NumberUtils.toInt(pageSizePattern, -1);
        }

        String forum_id = request.getParameter("forum_id");
        if (forum_id == null) {
            // A request attribute is the fallback, for when the forum id is set by another
            // component instead of the query. It must end up as a decimal integer string, because
            // process converts it with new Integer.
            forum_id = (String) request.getAttribute("forum_id");
        }

        // The principal is cast to UserDto and passed on to the DAO, the thread statistics and the
        // date formatting.
        UserDto user = (UserDto) request.getUserPrincipal();

        int view_type = GROUP_BY_TOPIC;
        if (group_by_thread_str != null) {
            if (group_by_thread_str.equals("sort")) {
                view_type = THREADED;
            } else if (group_by_thread_str.equals("flat")) {
                view_type = FLAT;
            }
        }

        process(request, response, out, forum_id, user, view_type, pageSize, only_watched_threads,
                only_own_threads);
    }

    /**
     * Write out the column header
     * @param request
     * @param out
     * @param colspan
     * @param align
     * @param hdr
     * @param current_order_by
     * @param ascend
     * @param link_order_by
     */
    protected void writeHeaderLink(HttpServletRequest request, PrintWriter out, int colspan,
            String align, String hdr, int current_order_by, String ascend, int link_order_by) {

        // The header text is escaped because it is written as the link body.
        hdr = StringEscapeUtils.escapeHtml(hdr);
        // order_by and ascend are removed from the current query so this link's own values are not
        // duplicated.
        String uri = request.getContextPath() + requestURI
                + Utils.getFilteredQueryString(request, "order_by,ascend", true);
        String link_ascend = "ASC";

        String image = "";
        String classStr = "notsortedby";
        // Only the active column gets the arrow image and a flipped direction: clicking "Topic"
        // while it is sorted ASC links to DESC. Inactive columns always link to ASC.
        if (current_order_by == link_order_by) {
            classStr = "sortedby";
            image = " <IMG BORDER=\"0\" SRC=\"" + request.getContextPath() +
                    "/images/";

            if (ascend.equals("ASC")) {
                link_ascend = "DESC";
                image += "Down-small.gif";
            } else {
                link_ascend = "ASC";
                image += "Up-small.gif";
            }
            image += "\">";
        }

        out.print("<th ALIGN=\"" + align + "\" NOWRAP");
        if (colspan != 1) {
            out.print(" COLSPAN=\"" + colspan + "\"");
        }

        // The query string may or may not already start with '?', so the separator before order_by
        // is chosen by checking for one.
        out.println(">&nbsp;<A CLASS=\"" + classStr + "\" HREF=\"" + uri
                + ((uri.indexOf('?') == -1) ? "?" : "&amp;") + "order_by=" + link_order_by
                + "&amp;ascend=" + link_ascend + "\">" + hdr + image + "</A>&nbsp;</th>");
    }

    protected void writeNextPrefPageLinks(HttpServletRequest request, PrintWriter out,
            int resultSize, int pageSize, int pageNumber, int totalCount) {

        String uri = request.getContextPath() + requestURI
                + Utils.getFilteredQueryString(request, "page,pageSize,count", true);

        // size is the index just past the last item on this page. With pageSize 25, pageNumber 1
        // and 25 results it is 50, so a total of 60 counts as truncated and a next link is
        // written.
        int size = resultSize + pageSize * pageNumber;
        boolean isTruncated = totalCount > size;

        out.print("<TD NOWRAP>");
        // The plain total is shown only on the first page when everything fits. Otherwise the
        // total becomes a link that reloads with pageSize=-1.
        if (!isTruncated && pageNumber <= 0) {
            out.println("<STRONG>" + NumberFormat.getInstance().format(totalCount)
                    + "</STRONG> Items");
        } else {
            out.println("Show all <STRONG><A HREF=\"" + uri + "&amp;pageSize=-1\">"
                    + NumberFormat.getInstance().format(totalCount) + "</A></STRONG> Items");
        }
        out.println("</TD>");

        out.println("<TD WIDTH=\"50\"></TD>");

        int pages = totalCount / pageSize;
        // Rounds up: 60 items at 25 per page gives 60/25 = 2 with remainder 10, so there are 3
        // pages and the second page reads "2 of 3".
        int maxPages = (totalCount % pageSize == 0) ? pages : (pages + 1);

        out.print("<TD NOWRAP>Page: ");
        // pageNumber is zero-based, so a previous link exists from the second page on, and the
        // visible page number is pageNumber + 1.
        if (pageNumber > 0) {
            out.print("<A HREF=\"" + uri + "&amp;page=" + (pageNumber - 1) + "&amp;pageSize="
                    + pageSize + "\">" + "<IMG BORDER=\"0\" SRC=\"" + request.getContextPath()
                    + "/images/left.gif\" " + "TITLE=\"Prev. Items\"></A>&nbsp;");
        }

        out.print("<STRONG>" + (pageNumber + 1) + "</STRONG> of " + "<STRONG>" + maxPages
                + "</STRONG>");

        // The next link appears only when items remain past this page, the same test that decides
        // the "Show all" link.
        if (isTruncated) {
            out.print("&nbsp;<A HREF=\"" + uri + "&amp;page=" + (pageNumber + 1) + "&amp;pageSize="
                    + pageSize + "\">");
            out.print("<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/right.gif\" "
                    + "TITLE=\"Next Items\"></A>");
        }

        out.println("</TD>");
    }

    /**
     * Returns column expressions separated by ';', which fixOrderByAscending turns into a comma
     * list with a direction on each column.
     */
    private String getOrderBySQL(int orderBy) {
        switch (orderBy) {
        case ORDER_BY_TOPIC:
            // Sorts by subject case-insensitively, ignoring a leading "RE:" or "FW:" and the
            // spaces after it, so replies sort with their original topic; ties go by submission
            // time.
            return "UPPER(CASE WHEN UPPER(SUBSTR(POST.subject,1,3)) = 'RE:' OR UPPER(SUBSTR(POST.subject,1,3)) = 'FW:' THEN LTRIM(SUBSTR(POST.subject,4)) ELSE POST.subject END);POST.submitted_at";
        case ORDER_BY_SUBMITTED_BY:
            return "submitter.name;POST.submitted_at";
        case ORDER_BY_LAST_POST:
            return "THRD.lastPost";
        case ORDER_BY_THREAD_AND_LAST_POST:
            return "THRD.thread_id;THRD.lastPost";
        default:
            // order_by comes from the request as any integer, so an unknown code raises here; this
            // is reached only when the DAO is queried.
            throw new IllegalArgumentException("Unknown order by:" + orderBy);
        }
    }

    /**
     * Appends the sort direction to each ';'-separated column and joins the columns with commas.
     * @param order_by
     * @param ascend
     */
    private String fixOrderByAscending(String order_by, String ascend) {
        // For example, "THRD.thread_id;THRD.lastPost" with "ASC" becomes "THRD.thread_id
        // ASC,THRD.lastPost ASC". The topic expression contains no ';', so it stays one column.
        StringBuffer orderBy = new StringBuffer();
        StringTokenizer st = new StringTokenizer(order_by, ";", false);
        while (st.hasMoreTokens()) {
            if (orderBy.length() != 0) {
                orderBy.append(',');
            }
            String token = st.nextToken().trim();
            orderBy.append(token + " " + ascend);
        }
        return orderBy.toString();
    }
    
    
    /**
     * Process the request
     * @param request Request input parameters
     * @param out servlet output stream
     * @param forum_id Current forum ID
     * @param user
     * @param view_type View type: group by topic, threaded or flat
     * @param onlyWatchedThreads Show only watched threads
     * @param onlyOwnThreads Show only own threads
     */
    protected void process(HttpServletRequest request, HttpServletResponse response, PrintWriter out,
            String forum_id, UserDto user, int view_type, int pageSize,
            boolean onlyWatchedThreads, boolean onlyOwnThreads) {

        // Users without the role to view other users' messages are limited to their own threads,
        // whatever filter they asked for.
        boolean canViewAll = request.isUserInRole("message_view_not_own");
        if (!canViewAll) { // if the user has no right to view all messages, then he can view
        					// only his messages
            onlyOwnThreads = true;
        }

        // A blank value or a lone "*" means no search, so every post of the forum is eligible.
        String search_text = StringUtils.trimToNull(request.getParameter("forumFilter"));
        if (StringUtils.isBlank(search_text) || search_text.equals("*")) {
            search_text = null;
        }
        // A missing or unparseable page number falls back to the first page, 0.
        int pageNumber = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("page")), 0);

        String ascend = StringUtils.defaultIfEmpty(StringUtils.trimToNull(request
                .getParameter("ascend")), "DESC");
        // Any value other than "ASC" in any letter case becomes "DESC".
        ascend = "ASC".equalsIgnoreCase(ascend) ? "ASC" : "DESC";
        Integer order_by = null;
        String orderByStr = StringUtils.trimToNull(request.getParameter("order_by"));
        if (orderByStr != null) {
            try {
                // An unparseable order_by is logged and treated as absent, which brings in the
                // defaults below.
                order_by = new Integer(orderByStr);
            } catch (Throwable ex) {
                log.warn(ex.getMessage(), ex);
            }
        }

        // Without an explicit order: grouped-by-topic sorts newest last post first, threaded sorts
        // by thread then last post ascending so replies follow their parents, and flat keeps the
        // requested direction (DESC by default).
        if (order_by == null) {
            order_by = new Integer(ORDER_BY_LAST_POST);
            if (view_type == GROUP_BY_TOPIC) {
                ascend = "DESC";
            } else if (view_type == THREADED) {
                order_by = new Integer(ORDER_BY_THREAD_AND_LAST_POST);
                ascend = "ASC";
            }
        }

        List msgIds = null;
        if (search_text != null) {

            String[] fields = {
                    "text", "text", "attachment"
            };

            ForumDto forum = new ForumDto();
            // The search is restricted to this forum through an index term built from a ForumDto
            // that carries only the forum id.
            forum.setId(new Integer(forum_id));

            Term forumTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(forum);
            msgIds = SearchManager.getInstance().search(search_text,
                    com.oblavel.codebeamer.persistence.dto.ForumPostDto.class, fields, forumTerm);
        }

        int totalCount = 0;
        List<ForumPostDto> result = null;
        Map threadStatistic = new HashMap();
        // A search with no hits skips both DAO calls: the result is empty, the total stays 0 and
        // the statistics map stays empty. A null msgIds means no search was run and is passed to
        // the DAO as is.
        if (msgIds != null && msgIds.isEmpty()) {
        	result = new ArrayList<ForumPostDto>();
        } else {
        	// The count and the page query get the same filters, so the paging footer matches the
        	// rows shown.
        	totalCount = ForumPostDaoImpl.getInstance().findCountBy(user, new Integer(forum_id), msgIds,
        	        onlyOwnThreads, onlyWatchedThreads, view_type == GROUP_BY_TOPIC);

        	String orderBySQL = getOrderBySQL(order_by.intValue());
        	orderBySQL = fixOrderByAscending(orderBySQL, ascend);
        	result = ForumPostDaoImpl.getInstance().findBy(user, new Integer(forum_id), msgIds, 
        	        onlyOwnThreads, onlyWatchedThreads, view_type == GROUP_BY_TOPIC, 
        	        orderBySQL, pageNumber, pageSize);
        	
        	// Statistics are keyed by thread id and looked up per row for the Replies and Last
        	// post columns.
        	threadStatistic = ForumPostManager.getInstance().getThreadStatistic(user, result);
        }

        String headercolumnSeparator = "<TH NOWRAP WIDTH=\"1\"></TH>";
        String columnSeparator = "<TD WIDTH=\"1\" CLASS=\"colseparator\"></TD>";

        out.println("<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");

        out.println("<TR CLASS=\"head\">");

        out.println("<th>&nbsp;</th>");

        String thread_image_str = "";
        // Grouped-by-topic rows have two extra leading cells, an icon and a spacer, so the header
        // reserves two columns for them.
        if (view_type == GROUP_BY_TOPIC) {
            out.print("<th COLSPAN=\"2\">&nbsp;</th>");
            thread_image_str = "<IMG WIDTH=\"16\" HEIGHT=\"16\" BORDER=\"0\" SRC=\""
                    + request.getContextPath() + "/images/SortedDirectory.gif\">";
        }

        writeHeaderLink(request, out, 1, "left", "Topic", order_by.intValue(), ascend, 
                ORDER_BY_TOPIC);
        out.println("<th>&nbsp;</th>"); // column separator
        out.println(headercolumnSeparator);
        writeHeaderLink(request, out, 1, "left", "Submitted by", order_by.intValue(), ascend, 
         ORDER_BY_SUBMITTED_BY);
        out.println(headercolumnSeparator);
        
        // The Replies column appears only in grouped-by-topic view; the row loop adds the matching
        // cell under the same condition.
        if( view_type == GROUP_BY_TOPIC ) {
        out.println("<th ALIGN=\"right\">&nbsp;Replies&nbsp;</th>");
        out.println(headercolumnSeparator);
        }
        
        writeHeaderLink(request, out, 1, "left", "Last post", order_by.intValue(), ascend,
                ORDER_BY_LAST_POST);
        out.println("</TR>");

        Vector data = new Vector();

        // Maps each post id to its tree node so later replies can find their parent. A reply
        // attaches to its parent only if the parent came earlier in this page's result.
        HashMap msg_ids = new HashMap();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(null, true);
        for (ForumPostDto post : result) {
            Number replyTo = post.getReplyToId();

            DefaultMutableTreeNode parent = null;
            if (replyTo != null) {
                parent = (DefaultMutableTreeNode) msg_ids.get(replyTo);
            }
            if (parent == null) { // attach to root if the parent message is not in the result
                parent = root;
            }

            DefaultMutableTreeNode nd = new DefaultMutableTreeNode(post, true);

            msg_ids.put(post.getId(), nd);
            // Each node goes both into the tree, for the threaded walk, and into data, which keeps
            // the DAO's order for the other views.
            parent.add(nd);
            data.addElement(nd);
        }

        int counter = 0;
        // The threaded view walks the tree depth-first, so replies follow their parent; the other
        // views keep result order.
        Enumeration en = (view_type == THREADED ? root.preorderEnumeration() : data.elements());
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode nd = (DefaultMutableTreeNode) en.nextElement();
            ForumPostDto post = (ForumPostDto) nd.getUserObject();

            // Skips the root of the preorder walk, whose user object is null.
            if (post == null) {
                continue;
            }

            counter++;

            Number msg_id = post.getId();
            UserDto submitter = post.getSubmitter();
            String submitter_email = post.getSubmitterEmail();

            // Rows alternate classes, starting with "odd" because counter is already 1 on the
            // first row.
            out.println("<TR VALIGN=\"top\" CLASS=\"" + (counter % 2 == 0 ? "even" : "odd") + "\">");

            // watched threads
            out.print("<TD NOWRAP>");
            boolean watched = Boolean.TRUE.equals(post.getThreadIsWatched());

			if (watched) {
				out.print("<IMG WIDTH=\"16\" HEIGHT=\"16\" BORDER=\"0\" SRC=\""
						+ request.getContextPath() + "/images/Notification.gif\"");
			} else {
				// Unwatched rows get a 16-pixel-wide, 1-pixel-high spacer so the icon column keeps
				// its width.
				out.print("<IMG WIDTH=\"16\" HEIGHT=\"1\" BORDER=\"0\" SRC=\""
						+ request.getContextPath() + "/images/space.gif\"");
			}

			if (watched) {
            	String tip = "\"Watched Thread\"";
				out.print(" TITLE=" + tip);
            }

			out.println(">&nbsp;</TD>");

			// thread_members is true only in grouped-by-topic view.
			String url = request.getContextPath() + "/proj/forum/viewMessage.do" + "?thread_id="
			        + post.getThreadId() + "&amp;msg_id=" + post.getId() + "&amp;thread_members="
			        + (view_type == GROUP_BY_TOPIC);

            // A reply's link adds an anchor to its own message; a thread's first post, whose id
            // equals the thread id, links to the thread top.
            if (!post.getThreadId().equals(post.getId())) {
                url += "#MSG_" + msg_id;
            }

            // This is true only in grouped-by-topic view, matching the two header columns written
            // for that view.
            if (thread_image_str.length() != 0 ) {
                out.println("<TD WIDTH=\"16\"><A HREF=\"" + url + "\">" + thread_image_str
                        + "</A></TD>");

                out.println("<TD>&nbsp;</TD>");
            }

            //
            // Core topic
            //
            out.print("<TD>");

            if (view_type == THREADED) {
                // The root is level 0 and top-level posts are level 1, so a post at level 3 gets
                // two indentation runs.
                int level = nd.getLevel();
                String pat = "&nbsp;&nbsp;&nbsp;";

                log.debug("Level=" + level + " ID: " + post.getId() + " follows: "
                        + post.getReplyToId());
                for (int c = 1; c < level; c++) {
                    out.println(pat);
                }
            }

            out.print("<A HREF=\"" + url + "\">"
                    + StringEscapeUtils.escapeHtml(post.getSubject()) + "</A>");
            out.println("&nbsp;</TD>");
            out.println("<TD>&nbsp;</TD>"); // column separator

            out.println(columnSeparator);

            // Submitted by
            out.print("<TD NOWRAP>&nbsp;");
            if (submitter != null) {
                try {
                    UserLink.write(request, null, submitter, out);
                } catch (IOException e) {
                    // the link is left out on write errors
                }
            } else if (submitter_email != null) {
                out.print(StringEscapeUtils.escapeHtml(submitter_email));
            } else {
                out.print("--");
            }
            out.println("&nbsp;</TD>");

            out.println(columnSeparator);
            
            //
            // Replies
            //
            ForumThreadsStatsDto threadStats = (ForumThreadsStatsDto)threadStatistic.get(post.getThreadId()); 
            // Threads without statistics show 0 replies.
            if( view_type == GROUP_BY_TOPIC ) {
                int replies = 0;
                if (threadStats!=null) {
                    replies = threadStats.getReplies();
                }
                out.println("<TD NOWRAP ALIGN=\"right\">" + replies  + "&nbsp;</TD>");
                out.println(columnSeparator);
            }

            //
            // Last post
            //
            Date lastPost = null;
            // Without statistics, lastPost stays null and FancyDate receives null.
            if (threadStats!=null) {
                lastPost = threadStats.getLastPost();
            }
            out.println("<TD NOWRAP>&nbsp;"
                    + new FancyDate(lastPost, user, false).setHtmlFormat() + "&nbsp;</TD>");
            
            out.println("</TR>");
        }

        out.println("</TABLE>");

        out.println("<TABLE BORDER=\"0\">");
        out.println("<TR>");

        // Paging links need a positive page size, which also keeps the division in
        // writeNextPrefPageLinks from using zero. Without rows or a page size, only the total is
        // shown, for example "0 Items" after an empty search.
        if (pageSize > 0 && counter > 0) {
            writeNextPrefPageLinks(request, out, result.size(), pageSize, pageNumber, totalCount);
        } else {
            out.println("<TD><STRONG>" + NumberFormat.getInstance().format(totalCount)
                    + "</STRONG> Items</TD>");
        }

        out.println("</TR>");
        out.println("</TABLE>");
    }

}
