/*
 * Renders an HTML class summary page for one class or interface of the current project, built from
 * rows of the symbols table. exec reads the package, class and filter parameters from the request.
 * It writes a loading banner and a filter form and flushes them, then queries the class's rows and
 * sorts them into super types, constructor/destructor rows and other members. It then writes the
 * subclass lists, the class header and one member table per group. showSubClasses runs a second
 * query for inheriting types, and showMembers, getModifiers, getSymbolType and
 * writeSymbolParameters format each row, all steered by the attr bit mask.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.Query;
import com.oblavel.codebeamer.SymConstants;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.ClassNameComparator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ClassSummary extends HttpServlet {

	/**
	 * Used for the fileType debug line and for errors when a symbol has fewer argument names than
	 * argument types.
	 */
	private static final Logger log = Logger.getLogger(ClassSummary.class);

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A SQLException from exec ends here with whatever page was already written; an
		// IOException still propagates to the container.
		try {
			this.exec(request, response);
		} catch (SQLException e) {
			// database errors are silently ignored
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// POST is handled exactly like GET, so the parameters may come from the query string or
		// the form body.
		this.doGet(request, response);
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		// For example O'Brien becomes O''Brien; a null value stays null and is concatenated into
		// the SQL as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	// Encodes the HTML special characters of a plain text value
	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		// The ampersand is replaced first so the entities added by the later replacements are not
		// encoded again; for example "<a&b>" becomes "&lt;a&amp;b&gt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private void exec(HttpServletRequest request, HttpServletResponse response ) throws IOException, SQLException {

	    response.setContentType(Config.getContentType());
		PrintWriter out = response.getWriter();
	    try {

		    ProjectDto project = ControllerUtils.getCurrentProject(request);

		    String pck_name = request.getParameter("packageName");
		    String symType = request.getParameter("type");
		    String symbolName = request.getParameter("symbolName");
		    String class_name = request.getParameter("className");
		    // When the selected symbol is itself a class, it is appended to className to form the
		    // nested class path: className "Outer" with symbolName "Inner" gives "Outer.Inner",
		    // and an empty className gives just "Inner".
		    if (symType != null && symType.equals("cl") && symbolName != null) {
			if (class_name!=null && class_name.length()!=0)
			    class_name += '.' + symbolName;
			else
			    class_name = symbolName;
		    }

		    String fileType = request.getParameter("fileType");
			if (fileType == null)
				fileType = "";

			log.debug("fileType: <" + fileType + ">");

		    // packageName is required, since length() is called on it directly; package "a.b" with
		    // class "C" gives "a.b.C", and an empty package gives just "C".
		    String fullclassname = pck_name;
		    if(fullclassname.length()!=0) {
			fullclassname += ".";
		    }
		    fullclassname += class_name;
		    int file_id = Common.parseInt(request.getParameter("file_id"));

		    int start_offset = Common.parseInt(request.getParameter("start_offset"));
		    int end_offset = Common.parseInt(request.getParameter("end_offset"));

		    // Offsets only bound the query when a class symbol is viewed; any other type sets them
		    // to -1, which fails the later "> 0" checks. A missing type parameter keeps the
		    // offsets.
		    if (symType != null && !symType.equals("cl")) {
		       start_offset = -1;
		       end_offset = -1;
		    }

		    int cattr = Common.parseInt(request.getParameter("attr"));
		    // bit 4 marks an interface
		    boolean isInterface = ((cattr & 4) != 0);
		    String class_label = isInterface ? "Interface " : "Class";

		    boolean isComment = request.getParameter("comment")!=null;
		    boolean isAuthor = request.getParameter("author")!=null;
		    boolean isVersion = request.getParameter("version")!=null;
		    boolean isSince = request.getParameter("since")!=null;
		    // Always false, so showMembers, writeSymbolParameters and getSymbolType never emit
		    // their popup-menu onclick handlers.
		    final boolean isPopupMenusEnabled = false;

		    out.println("<HTML>");
		    out.println("<HEAD>");
		    out.println("<TITLE>");
		    out.println("Class Summary: " + escapeHtml(class_name) + "</TITLE>");

		    out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + UrlVersioned.buildUrl(request, "/stylesheet.css") + "\" TITLE=\"Style\">");

		    String isC = null;

		    // The onload handler hides the loading banner once the page is complete, and the
		    // resize handler stores the frame height; both come from the scripts linked below.
		    String body_par = "onload=\"hideLoading()";
		    body_par += ";\" onResize=\"saveFrameInfo('/','classview_overview_frame_height',true)\"";

		    out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + request.getContextPath() + "/menu/loading.js" + "\"></SCRIPT>");
		    out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + request.getContextPath() + "/menu/hndresize.js" + "\"></SCRIPT>");
		    out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + request.getContextPath() + "/menu/resizeCallback.js" +  "\"></SCRIPT>");

		    out.println("</HEAD>");
		    out.println("<BODY "  + body_par + ">");

		    out.println("<DIV id=\"loading\">");
		    out.println("<P>Processing...&nbsp;&nbsp;");
		    out.println("<IMG BORDER=\"0\" SRC=\""+ request.getContextPath() +"/images/xrun.gif" + "\" ALT=\"Running\">");
		    out.println("</P>");
		    out.println("</DIV>");

		    // Sending the head and the "Processing..." banner now lets the browser show progress
		    // before the database queries run.
		    out.flush();
		    response.flushBuffer();

			// The form submits back to this same servlet, so pressing GO reloads the summary with
			// the changed filters.
			out.println("<FORM ACTION=\"" + escapeHtml(request.getRequestURI()) + "\">");

			Hashtable filters = new Hashtable();

			// Parameters outside the filter list are echoed as hidden inputs, so resubmitting
			// keeps the same class selection. Filter parameters go into filters instead: the value
			// "on", which a checked checkbox sends, becomes " CHECKED" and any other value becomes
			// a VALUE attribute.
			for(Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {
			    String key = (String)e.nextElement();
			    String ckey = " " + key + " ";
			    // The spaces around the key make this a whole-word match: "author" finds " author
			    // ", but "auth" does not. Only comment, author, version and since are rendered
			    // later, so order_by, inherited and imported are dropped from the resubmitted
			    // form.
			    if (" order_by inherited comment author imported version since ".indexOf(ckey)==-1)
				out.println(" <INPUT TYPE=\"HIDDEN\" NAME=\"" + escapeHtml(key) + "\" VALUE=\"" + escapeHtml(request.getParameter(key)) + "\">");
			    else {
				String cont = request.getParameter(key);
				if (cont.equals("on"))
				    filters.put(key," CHECKED");
				else
				    filters.put(key," VALUE=\"" + escapeHtml(cont) + "\"");
			    }
			}

			out.println("<TABLE BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
			out.println(" <TR VALIGN=\"top\">");

			out.println("  <TH ALIGN=\"left\">" + escapeHtml(pck_name) );
			out.println("<BR>" + class_label + "&nbsp;" +escapeHtml(class_name) );
			out.println("  </TH>");
			out.println("  <TD WIDTH=\"20\"></TD>");

			// Filter comment/author/version/since options
			out.println("  <TD NOWRAP><DIV CLASS=\"tdf\">");
			// An absent filter yields an empty string, which leaves its checkbox unchecked.
			String chk = (String)filters.get("comment");
			if (chk==null) chk = "";
			out.println("    <INPUT TYPE=\"CHECKBOX\" NAME=\"comment\"" + chk + ">Comment");
			chk = (String)filters.get("author");
			if (chk==null) chk = "";
			out.println("    <INPUT TYPE=\"CHECKBOX\" NAME=\"author\"" + chk + ">Author");
			out.println("  </DIV></TD>");

			out.println("  <TD NOWRAP><DIV CLASS=\"tdf\">");
			chk = (String)filters.get("version");
			if (chk==null) chk = "";
			out.println("    <INPUT TYPE=\"CHECKBOX\" NAME=\"version\"" + chk + ">Version");
			chk = (String)filters.get("since");
			if (chk==null) chk = "";
			out.println("    <INPUT TYPE=\"CHECKBOX\" NAME=\"since\"" + chk + ">Since");
			out.println("  </DIV></TD>");

			out.println("  <TD NOWRAP VALIGN=\"top\">&nbsp;&nbsp;&nbsp;&nbsp;<INPUT TYPE=\"SUBMIT\" VALUE=\"GO\">");
			out.println("  </TD>");

			out.println(" </TR>");

			out.println("</TABLE>");

			out.println("</FORM>");
			out.flush();
			response.flushBuffer();

		    // Rows are later read by position, so this column order must match the readers in exec
		    // and showMembers. The optional columns are appended in the fixed order author,
		    // sversion, since, comment.
		    String sql_cmd = "SELECT class,name,type,COALESCE(stype,''),attr,start_offset,end_offset,high_start_offset,file_id,COALESCE(argument_types,''),COALESCE(argument_names,''),file_type";
		    if (isAuthor)
			sql_cmd += ",author";
		    if (isVersion)
			sql_cmd += ",sversion";
		    if (isSince)
			sql_cmd += ",since";
		    if (isComment)
			sql_cmd += ",COALESCE(symbol_comment,'')";
		    // This selects the class's members (class column equal to class_name), the class's own
		    // cl row, and the inh rows named after the full class name, whose class column holds
		    // each super type.
		    sql_cmd += " FROM symbols WHERE proj_id=" + project.getId() + " AND type NOT IN('inc','pa','jci') AND " +
			"(class='" + escapeSql(class_name) + "' OR (name='" + escapeSql(class_name) +"' AND type='cl') " +
			" OR (name='" + escapeSql(fullclassname) +"' AND type='inh')" +
			")";

		    sql_cmd += " AND package='" + escapeSql(pck_name) +  "'";

		    // A positive file_id narrows the rows to one declaration. Positive offsets further
		    // bound them to the class's source range, so a class declared in the same file does
		    // not mix in.
		    if (file_id > 0) {
			sql_cmd += " AND file_id=" + file_id;
			if (start_offset>0)
			    sql_cmd += " AND start_offset>=" + start_offset;
			if (end_offset>0)
			    sql_cmd += " AND end_offset<=" + end_offset;
		    }

		    // Sorting by the upper-cased name, then by position, groups names case-insensitively
		    // and keeps overloads in source order.
		    sql_cmd += " ORDER BY UPPER(name),start_offset";

		    ArrayList superClasses = new ArrayList();
		    ArrayList superInterfaces = new ArrayList();
		    ArrayList conAndDestructors = new ArrayList();
		    // Both member lists hold alternating pairs of row and comment, the layout showMembers
		    // reads back.
		    ArrayList classMembers = new ArrayList(1000);
		    String classComment = null;
		    // '*' means any file type; showSubClasses skips its file_type filter for it. The value
		    // is replaced when the class's own row is found.
		    char classFileType = fileType.length() > 0 ? fileType.charAt(0) : '*';
		    int classAttr = 0;

		    for(Iterator it = Query.execQuery(sql_cmd).iterator(); it.hasNext(); ) {
			Object[] field = (Object[]) it.next();
			// Only the columns needed for grouping are decoded here; stype, end_offset,
			// high_start_offset and the argument columns are stepped over by bare increments.
			int i = 0;
			String sym_cls_name = (String)field[i++];
			String name = (String)field[i++];
			String type = (String)field[i++];
			i++;
			int attr = ((Number)field[i++]).intValue();
			int sym_start_offset = ((Number)field[i++]).intValue();
			i++;
			i++;
			int sym_file_id = ((Number)field[i++]).intValue();
			i++;
			i++;
			char file_type = '*';
			file_type = ((String)field[i++]).charAt(0);
			// skip the optional author, sversion and since columns
			if (isAuthor)
			    i++;
			if (isVersion)
			    i++;
			if (isSince)
			    i++;
			String comment = isComment ? ((String)field[i++]) : null;

			if(type.equals("cl")) {
			    // The class's own row is recognized only when file_id was given and its start
			    // offset matches. Otherwise classComment stays null and classAttr stays 0, which
			    // for a j or p file type prints "private ".
			    if(file_id>0 && file_id==sym_file_id && start_offset==sym_start_offset && name.equals(class_name)) {
				classComment = comment;
				classAttr = attr;
				classFileType = file_type;
			    }
			} else if(type.equals("inh")) {
			    String superClassName = sym_cls_name;
			    // Bit 0x80000 separates implemented interfaces from extended classes.
			    ArrayList lst = (attr & 0x80000) != 0 ? superInterfaces : superClasses;
			    lst.add(superClassName);
			} else if ((attr & 0x4000) != 0) {
			    // constructor or destructor
			    conAndDestructors.add(field);
			    // The comment is added right after its row, so showMembers can take both with two
			    // next() calls.
			    conAndDestructors.add(comment);
			} else {
			    classMembers.add(field);
			    classMembers.add(comment);
			}
		    }

		    // The subclass and implementation lists are written before the class declaration line.
		    showSubClasses(request, out, project.getId(), fullclassname, classFileType, isInterface);

		    // An access keyword is written only for j and p file types. Protected is checked
		    // before public, and a mask with neither bit prints "private ".
		    if (classFileType=='j' || classFileType=='p') {
			String classModifier = "private ";
			if ((classAttr & 0x10) != 0)
			    classModifier = "protected ";
			else if ((classAttr & 8) != 0)
			    classModifier = "public ";
			out.print(classModifier);
		    }

		    if ((classAttr & 0x200) != 0)
			out.print("final ");
		    if ((classAttr & 0x2000) != 0)
			out.print("static ");
		    if ((classAttr & 0x100) != 0)
			out.print("abstract ");
		    // The keyword follows the attr of the found class row, not the isInterface flag taken
		    // from the request.
		    if ((classAttr & 4) != 0) {
			out.println("interface ");
		    } else {
			out.println("class ");
		    }
		    out.println("<STRONG>" + escapeHtml(class_name) + "</STRONG>");

		    if (!superClasses.isEmpty()) {
			// Other file types use "inherits" for their base list instead of "extends".
			out.println(classFileType != 'j' && classFileType != 'p' ? " inherits " : " extends ");
			showSuperClasses(request, out, superClasses);
		    }

		    if (!superInterfaces.isEmpty()) {
			out.println(" implements ");
			showSuperClasses(request, out, superInterfaces);
		    }

		    out.println("<P>");

		    // The class comment is printed whole and unescaped, while member comments are cut to
		    // their first sentence.
		    if (isComment && classComment != null && classComment.length() != 0) {
			out.println(classComment);
			out.println("<BR>");
		    }

		    out.println("<P>");

		    if (!conAndDestructors.isEmpty()) {
			showMembers(request, out, true, conAndDestructors, class_name, pck_name, isAuthor, isVersion, isSince, isComment, isPopupMenusEnabled);
			out.println("<BR>");
		    }

		    if (!classMembers.isEmpty())
			showMembers(request, out, false, classMembers, class_name, pck_name, isAuthor, isVersion, isSince, isComment, isPopupMenusEnabled);

		    out.println("</BODY>");
		    out.println("</HTML>");

	    } finally { out.flush(); }
	}

    /**
     * members must hold an even number of elements, each row followed by its comment or null. The
     * heading spans 3 columns for constructors (source link, modifiers, name) and 4 for other
     * members, which add a type column.
     */
    protected void showMembers(HttpServletRequest request, PrintWriter out, boolean isContructor, ArrayList members, String class_name, String pck_name, boolean isAuthor, boolean isVersion, boolean isSince, boolean isComment, boolean isPopupMenusEnabled) {

	out.println("<TABLE BORDER=\"1\" CELLSPACING=\"0\" CELLPADDING=\"2\" WIDTH=\"100%\">");
	out.println("<TR CLASS=\"head\">");
	out.print("<TH ALIGN=\"left\" COLSPAN=\"");
	if(isContructor) {
	    out.print("3\">Constructor/Destructor Summary");
	} else {
	    out.print("4\">Members Summary");
	}
	out.println("</TH>");

	if(isAuthor) {
	    out.println("<TH>Author</TH>");
	}

	if(isVersion) {
	    out.println("<TH>Version</TH>");
	}

	if(isSince) {
	    out.println("<TH>Since</TH>");
	}

	out.println("</TR>");
	out.println();

	// getSymbolType and writeSymbolParameters append a class name to this prefix to build type
	// links.
	String search_class_path = request.getContextPath() + "/servlet/search_class?className=";
	String comment_prefix = "<BR>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

	int counter = 0;
	// members holds pairs of (symbol row, comment)
	for(Iterator it = members.iterator(); it.hasNext(); ) {

	    Object[] field = (Object[]) it.next();
	    int i = 0;

	    // Skips the class column, which is not needed per row.
	    ++i;
	    String name = (String)field[i++];
	    String type = (String)field[i++];
	    String stype = (String)field[i++];
	    int attr = ((Number)field[i++]).intValue();
	    int spos = ((Number)field[i++]).intValue();
	    int epos = ((Number)field[i++]).intValue();
	    int high_start_offset = ((Number)field[i++]).intValue();
	    int file_id = ((Number)field[i++]).intValue();
	    String arg_types = (String)field[i++];
	    String arg_names = (String)field[i++];
	    char file_type = '*';
	    file_type = ((String)field[i++]).charAt(0);
	    boolean isJavaSymbol = file_type=='j' || file_type=='p';
	    String author = isAuthor ? ((String)field[i++]) : null;
	    String sversion = isVersion ? ((String)field[i++]) : null;
	    String since = isSince ? ((String)field[i++]) : null;
	    // Consumes the comment paired with the row read above.
	    Object commentObject =  it.next();
	    String comment = commentObject == null ? null : (String)commentObject;

	    // counter alternates the even and odd row styles.
	    out.println("<TR VALIGN=\"top\" CLASS=\"" + ((counter % 2) == 0 ? "even" : "odd") + "\">");
	    // This passes the symbol's location to source_view.jsp, and tag repeats high_start_offset.
	    // The same string feeds the popup handler when menus are enabled.
	    String linkCmd = "className=" + URLCoder.encode(class_name) +
			    "&packageName=" + URLCoder.encode(pck_name) +
			    "&type=" + type +
			    "&symbolName=" + URLCoder.encode(name) +
			    "&arguments=" + URLCoder.encode(arg_types) +
			    "&file_id=" + file_id +
			    "&start_offset=" + spos +
			    "&end_offset=" + epos +
			    "&high_start_offset=" + high_start_offset +
			    "&attr=" + attr +
			    "&tag=" + high_start_offset;
	    String cmd = request.getContextPath() + "/editor/source_view.jsp?" + linkCmd;

	    out.println(
		 "<TD WIDTH=\"1%\"><A METHOD=\"POST\" HREF=\"" + cmd + "\" TARGET=\"sourceViewFrame\">" +
		 "<IMG BORDER=\"0\" SRC=\"" + request.getContextPath() + "/images/Magnifier.gif" + "\" ALT=\"View Source\">" +
		 "</A></TD>"
	    );


	    if(!isContructor) {
		out.println("<TD CLASS=\"tdf\" WIDTH=\"1%\">" + type + "</TD>");
	    }

	    out.print("<TD ALIGN=\"right\" WIDTH=\"2%\">");
	    out.print("<TT><FONT SIZE=\"-1\">");

	    String fmtSymMod = getModifiers(attr);
	    String fmtSymType = getSymbolType(attr,stype,search_class_path,isJavaSymbol,isPopupMenusEnabled);

	    // The check uses the raw stype rather than the formatted type, and the &nbsp; keeps the
	    // cell from being empty.
	    if (fmtSymMod.length() == 0 && stype.length() == 0)
		out.print("&nbsp;");
	    else {
		out.print(fmtSymMod);
		if (fmtSymMod.length()!=0 && fmtSymType.length()!=0)
		    out.print("&nbsp;");
		out.print(fmtSymType);
	    }

	    out.print("</FONT></TT>");
	    out.println("</TD>");
	    out.print("<TD>");
	    out.print("<TT><A METHOD=\"POST\" CLASS=\"" + "boldcode" + "\" HREF=\"" + cmd + "\"");
	    if (isPopupMenusEnabled)
		out.print(" onclick=\"window.cv_menu_" + type + ".open(null,null,'"+linkCmd+"');return false\"");
	    out.print(" TARGET=\"sourceViewFrame\">");
	    out.print("" + name + "</A>");

	    writeSymbolParameters(out,attr,type,search_class_path,file_type,arg_types,arg_names,isJavaSymbol,isPopupMenusEnabled);

	    out.println("</TT>");

	    // only the first sentence of the comment is shown
	    if (comment != null && comment.length() != 0) {
		out.write(comment_prefix);
		// The comment is shown up to and including its first period: "Returns the id. Never null"
		// shows "Returns the id."; a comment with no period is shown whole.
		int off = comment.indexOf('.');
		if (off == -1)
		    out.print(comment);
		else
		    out.print(comment.substring(0, off+1));
	    }

	    out.println("</TD>");

	    // Empty column values are shown as &nbsp; so the cell keeps its borders.
	    if(isAuthor)
		out.println("<TD NOWRAP>" + (author.length()==0 ? "&nbsp;" : author) + "</TD>");

	    if(isVersion)
		out.println("<TD NOWRAP>" + (sversion.length()==0 ? "&nbsp;" : sversion) + "</TD>");

	    if(isSince)
		out.println("<TD NOWRAP>" + (since.length()==0 ? "&nbsp;" : since) + "</TD>");

	    out.println("</TR>");

	    ++counter;
	}

	out.println("</TABLE>");
    }

    /**
     * Each link shows the simple name after the last dot, so "java.util.List" shows "List" and a
     * name without a dot shows whole. Entries are separated by commas.
     */
    protected void showSuperClasses(HttpServletRequest request, PrintWriter out, ArrayList superClasses) {
	for(Iterator it=superClasses.iterator(); it.hasNext(); ) {
	    String supname = (String)it.next();
	    int off = supname.lastIndexOf('.');
	    out.print("<A METHOD=\"POST\" TARGET=\"overviewFrame\" HREF=\"" +  request.getContextPath() +
		    "/servlet/search_class?exec=/classview/class_frame.jsp&className="+URLCoder.encode(supname)+"\">" +
		    supname.substring(off+1) +
		    "</A>" );
	    if (it.hasNext())
		out.println(", ");
	    out.println();
	}
    }

    protected void showSubClasses(HttpServletRequest request, PrintWriter out, int proj_id, String fullclassname, char classFileType, boolean isInterface) throws SQLException {
	// Each inh row whose class column is this class names a type that inherits from it. DISTINCT
	// drops repeated rows, and a known file type restricts the rows to it.
	String sql_cmd = "SELECT DISTINCT name as SUBERCLASS,attr FROM symbols WHERE proj_id=" + proj_id +
	    " AND type='" + "inh" + "' AND class='" + escapeSql(fullclassname)  + "'";
	if (classFileType!='*')
	    sql_cmd += " AND file_type='" + classFileType + "'";

	ClassNameComparator cmp = new ClassNameComparator();
	// Keying by name under ClassNameComparator sorts the lists and merges duplicates; key and
	// value are the same string.
	TreeMap implementations = new TreeMap(cmp);
	TreeMap extensions = new TreeMap(cmp);

	for(Iterator it = Query.execQuery(sql_cmd).iterator(); it.hasNext(); ) {

	    Object[] field = (Object[]) it.next();
	    int cou = 0;

	    String clsnm = (String)field[cou++];
	    // Parsing via toString accepts whatever numeric type the query returns for attr.
	    int attr = Integer.parseInt(field[cou++].toString());

	    // bit 0x80000 marks an interface implementation
	    if ((attr & 0x80000) != 0)
		implementations.put(clsnm,clsnm);
	    else
		extensions.put(clsnm,clsnm);
	}

	// Types extending the class are labelled Subinterfaces when the request marked it as an
	// interface.
	showSubClassesOrInterfaces(request, out,extensions,isInterface ? "Subinterfaces:" : "Subclasses:");
	showSubClassesOrInterfaces(request, out,implementations,"Implementations:");
    }

    protected void showSubClassesOrInterfaces(HttpServletRequest request,
					      PrintWriter out,
					      TreeMap srt,
					      String label)
    {
	// An empty map writes nothing, not even the heading.
	if (srt.size() == 0)
	    return;

	out.println("<DL>");
	out.println("<DT>");

	out.println("<STRONG>All Known " + label + "</STRONG><DD>");
	// first_time puts commas only between entries.
	boolean first_time = true;
	for(Iterator it = srt.values().iterator(); it.hasNext(); ) {

	    if(first_time)
		first_time = false;
	    else
		out.print(", ");

	    String supname = (String)it.next();
	    int off = supname.lastIndexOf('.');
	    out.print("<A METHOD=\"POST\" TARGET=\"overviewFrame\" HREF=\"" +  request.getContextPath() +
		    "/servlet/search_class?exec=/classview/class_frame.jsp&className="+URLCoder.encode(supname)+"\">" +
		     supname.substring(off+1) +
		    "</A>" );
	}
	out.println();

	out.println("</DD>");
	out.println("</DT>");
	out.println("</DL>");
    }

    protected void writeSymbolParameters(PrintWriter out, int attr,String type,String search_class_path,char file_type,String arg_types,String arg_names,boolean isJavaSymbol, boolean isPopupMenusEnabled) {
	// Only the mi, md, fd and fi types get a parameter list; every other type gets no parentheses
	// at all.
	if (!(type.equals("mi") || type.equals("md") || type.equals("fd") || type.equals("fi")))
	    return;

	out.print("(");

	// Types and names are parallel comma-separated lists. A type without a matching name is logged
	// and printed with an empty name.
	String[] arg_tp = Utils.splitString(arg_types,',');
	String[] arg_nm = Utils.splitString(arg_names,',');
	int len = arg_tp.length;

	for(int cou=0;cou<len;cou++) {

	    String atp = arg_tp[cou];
	    String anm = "";
	    try {
		anm = arg_nm[cou];
	    } catch(ArrayIndexOutOfBoundsException ex) {
		log.error("ArrayIndexOutOfBoundsException", ex);
	    }

	    int off = -1;
	    boolean setLink = false;
	    // For Java symbols only qualified type names, those containing a dot, get a link; for
	    // other languages every non-primitive type does.
	    if (isJavaSymbol) {
		off = atp.lastIndexOf('.');
		setLink = off != -1;
	    } else {
		setLink = !SymConstants.isPrimitiveType(atp);
	    }
	    if (setLink) {
	        String fullcid = Utils.getIDPart(atp);

			String linkCmd = search_class_path + fullcid + "&type=" + "cl";
	        out.print("<A METHOD=\"POST\" " + "CLASS=\"normcode\"" + " HREF=\"" + linkCmd + "\"");
	        if (isPopupMenusEnabled) {
				String menuCmd = "className=" + fullcid + "&type=" + "cl";
			    out.print(" onclick=\"window.cv_menu_cl.open(null,null,'"+menuCmd+"');return false\"");
	        }
	        out.print(" TARGET=\"overviewFrame\">");

			// For non-Java types off stays -1, so rest is the whole type. The link text is the
			// identifier part from Utils.getIDPart, and whatever of rest follows it is printed
			// after the link.
			String rest = atp.substring(off+1);
			String cid = Utils.getIDPart(rest);

		    out.print(cid + "</A>");
		    if (cid.length()< rest.length())
			out.print(rest.substring(cid.length()));
		} else {
		    out.print(atp);
		}

	    if (anm.length()>0)
			out.print(" ");
	    out.print(anm);
	    // A comma goes between arguments but not after the last.
	    if (cou < len-1)
			out.print(',');
	}

	out.print(")");
    }

    /**
     * Returns the member's result type as HTML, linked the same way as parameter types in
     * writeSymbolParameters; constructors and destructors get an empty string.
     */
    protected String getSymbolType(int attr,String stype,String search_class_path, boolean isJavaSymbol, boolean isPopupMenusEnabled) {
	StringBuffer qul = new StringBuffer();

	// constructors and destructors have no type
	if((attr & 0x4000) == 0) {
	    if(qul.length()!=0) qul.append("&nbsp;");
	    int off = -1;
	    boolean setLink = false;
	    if (isJavaSymbol) {
		off = stype.lastIndexOf('.');
		setLink = off != -1;
	    } else {
		setLink = !SymConstants.isPrimitiveType(stype);
	    }
	    if (setLink) {
	        String fullcid = Utils.getIDPart(stype);
			String linkCmd = search_class_path + fullcid + "&type=" + "cl";
	        qul.append("<A METHOD=\"POST\" HREF=\"" + linkCmd + "\"");
	        if (isPopupMenusEnabled) {
			String menuCmd = "className=" + fullcid + "&type=" + "cl";
		    qul.append(" onclick=\"window.cv_menu_cl.open(null,null,'"+menuCmd+"');return false\"");
	        }
	        qul.append(" TARGET=\"overviewFrame\">");

			String rest = stype.substring(off+1);
			String cid = Utils.getIDPart(rest);
		    qul.append("<CODE>" + cid);
		    qul.append("</CODE></A>");
		    if (cid.length()< rest.length())
			qul.append(rest.substring(cid.length()));
		} else {
		    // When no link is made, off is -1 except for unlinked Java names, so the whole type or
		    // its part after the last dot is printed.
		    qul.append(stype.substring(off+1));
		}
	}

	return qul.toString();
    }

    /**
     * Returns the set modifiers in the fixed order public, private, protected, final, static,
     * abstract, joined by &nbsp;; for example attr 0x2008 gives "public&nbsp;static", and 0 gives
     * an empty string.
     */
    protected String getModifiers(int attr) {
	StringBuffer qul = new StringBuffer();

	if((attr & 8) != 0) {
	    if(qul.length()!=0) qul.append("&nbsp;");
	    qul.append("public");
	}

	if((attr & 0x20) != 0) {
	    if(qul.length()!=0) qul.append("&nbsp;");
	    qul.append("private");
	}

	if((attr & 0x10) != 0) {
	    if(qul.length()!=0) qul.append("&nbsp;");
	    qul.append("protected");
	}

	if((attr & 0x200) != 0) {
	    if(qul.length()!=0) qul.append("&nbsp;");
	    qul.append("final");
	}

	if((attr & 0x2000) != 0) {
	    if(qul.length()!=0) qul.append("&nbsp;");
	    qul.append("static");
	}

	if((attr & 0x100) != 0) {
	    if(qul.length()!=0) qul.append("&nbsp;");
	    qul.append("abstract");
	}

	return qul.toString();
    }
}
