/*
 * Renders an HTML About page with the version heading, license expiry and host ID, host, operating
 * system, JVM, memory, servlet and JSP engine and database details, followed by JVM arguments and
 * system properties. service writes the outer tables and fills them from getCodebeamerVersion and
 * collectServerInfo. Both helpers are static and return strings, so other callers can reuse them.
 * Before printing, arguments and properties pass through isSensitiveProperty.
 */
package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Servlet to display the About page willing to display information to the user.
 */
@SuppressWarnings("serial")
public class AboutCB extends AutowiringServlet {

	/**
	 * Read on every request and passed to both helpers; collectServerInfo calls methods on it
	 * without a null check, so it must be set through setLicenseCode before service runs.
	 */
	private LicenseCode licenseCode;
	
	/**
	 * Writes straight to the response writer; the finally block flushes whatever was already
	 * written even if a helper throws.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {		
		PrintWriter out = response.getWriter();
		
		try {
			ServletContext context = getServletContext();
			
			out.println( "<meta name=\"decorator\" content=\"main\"/>" );
			out.println( "<meta name=\"module\" content=\"login\"/>" );
			out.println( "<meta name=\"moduleCSSClass\" content=\"workspaceModule\"/>" );
			out.println( "<meta name=\"hideToolBar\" content=\"true\"/>" );
	        out.println( "<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\">" );

	        out.println( "<TR>" );
	        out.println( "<TD BGCOLOR=\"white\" ALIGN=\"center\">" );
	        out.println( "<TABLE WIDTH=\"800\" BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\">" );

	        out.println( "<TR>" );
	        out.println( "<TD NOWRAP>" );
			out.println("<h3>CodeBeamer " + getCodebeamerVersion(licenseCode) + "</h3>");
			out.println( "</TD>" );
			out.println( "</TR>" );
	
			out.println( "<TR>" );
			out.println( "<TD NOWRAP>" );
			// collectServerInfo begins by closing the cell opened just above and opening a new row
			// and cell, so its output ends inside a cell that the next two lines close; the tags
			// here and there must change together.
			out.println( collectServerInfo(request, context, licenseCode, true) );
			out.println( "</TD>" );
			out.println( "</TR>" );
			out.println( "</TABLE>" );
			out.println( "</TD>" );
			out.println( "</TR>" );
			out.println( "</TABLE>" );
		} finally {
			out.flush();
		}
	}
	
	/**
	 * Appends the headURL property in brackets, so version "X" and headURL "Y" give "X [Y]"; a
	 * blank version is returned unchanged, with no brackets.
	 */
	public static String getCodebeamerVersion(LicenseCode licenseCode) {
		Properties properties = Config.getProperties();
		String version = Config.getVersion(licenseCode);
		
		String headURL = properties.getProperty( "headURL" );
		if (StringUtils.isNotBlank(version)) {
			version = version + " [" + headURL + "]";
		}
		return version;
	}
	
	/**
	 * The license must be non-null. With addButtons true it adds a home link, a back button to the
	 * context root and a link that reveals the JVM details kept in a hidden div; with false the
	 * details follow a line break and are always visible.
	 */
	public static String collectServerInfo(HttpServletRequest request, ServletContext context, LicenseCode licence, boolean addButtons) {
		StringWriter buf = new StringWriter();
		PrintWriter out = new PrintWriter(buf);
		
		// The validity line appears only when the license has an expiry date; the host ID prints
		// either way.
		Date expdate = licence.getExpiringDate();
		if ( expdate != null ) {
			FastDateFormat formatter = FastDateFormat.getInstance("MMM-dd-yyyy");
			out.println( "<P>This license is valid until: <STRONG>" + formatter.format(expdate) + "</STRONG><br/>" );
		}
		out.println( "Host ID: <STRONG>" + licence.getPhysicalHostId() + "</STRONG>" );
		// These close the cell the caller left open, then start the next row and cell.
		out.println( "</TD>" );
		out.println( "</TR>" );

		out.println( "<TR>" );
		out.println( "<TD NOWRAP>" );
		Properties props = System.getProperties();
		String os_name = props.getProperty( "os.name" );
		String os_version = props.getProperty( "os.version" );
		if ( os_version != null )
			os_name += " " + os_version;

		String host = Common.getCanonicalHostName(request.getServerName());
		out.println( "Host: <strong>" + host + "</strong><br/>" );
		out.println( "Server Operating System: <strong>" + os_name + "</strong><br/>" );
		out.println( "JVM: <strong>" + Common.getJVMInfo() +"</strong>");
		
		// 1048576 is 1024 * 1024, so 536870912 bytes become 512 Mb; integer division drops any
		// remainder.
		long mega = 1048576;
		Runtime rt = Runtime.getRuntime();
		// If maxMemory throws, -1 stays and the max shows as 0, since -1 / 1048576 is 0 in integer
		// division.
		long maxMemory = -1;
		try {
			maxMemory = rt.maxMemory();
		} catch (Exception ex) {}
		long freeMB =  rt.freeMemory() / mega;
		long totalMB = rt.totalMemory() / mega;
		long maxMB = maxMemory / mega;
		// Formats by the request's locale, so 2048 prints as 2,048 in English and 2.048 in German.
		NumberFormat numberFormat = NumberFormat.getInstance(request.getLocale());
		out.println( "<br/>JVM Memory: <strong>free: " + numberFormat.format(freeMB) + " Mb"
				+ " total: " + numberFormat.format(totalMB) + " Mb "
				+ " max: " + numberFormat.format(maxMB) + " Mb</strong>");
		
		out.println( "<br/>Started at: <strong>" +  Startup.getStartDate() + "</strong>" );
		out.println( "<br/>Application Server: <strong>" + context.getServerInfo() + "</strong>" );
		out.println( "<br/>Servlet Engine: <strong>" + context.getMajorVersion() + "." + context.getMinorVersion() + "</strong>");
		// The default JSP factory and its engine info can each be null, so the line is skipped
		// unless both exist.
		if (JspFactory.getDefaultFactory() != null && JspFactory.getDefaultFactory().getEngineInfo() != null) {
			out.println( "<br/>JSP Engine: <strong>" + JspFactory.getDefaultFactory().getEngineInfo().getSpecificationVersion() + "</strong>" );
		}
		
		DatabaseProvider databaseProvider = DatabaseProviderFactory.getProvider();
		out.println( "<br/>Database: <strong>" + databaseProvider.getName() +" "+ databaseProvider.getDbServerInfo().getProductVersion() +"</strong>" );
		
		out.println( "<br/><br/>This product includes software developed by the Apache Software Foundation (http://www.apache.org/).<br/>" );
		
		
		if(addButtons){
			out.println( "<A HREF=\"" + com.oblavel.codebeamer.Config.getCBHome() + "\"><br/>CodeBeamer Home Page &rarr;</A><br/>" );
			out.println( "<P><INPUT TYPE=\"button\" CLASS=\"button\" VALUE=\"Back to My Start\" ONCLICK=\"document.location.href='" + request.getContextPath() + "/'\">" );
			out.println("<br/><br/><a href='#' onclick='document.getElementById(\"details\").style.display=\"block\"; this.style.display=\"none\"; return false;'>Show Java Virtual Machine details</a>");
			out.println("<div id='details' style='display:none;'>");
		}else {
			out.println( "<br/>" );
		}
		out.println("<br/><b>JVM command line arguments:</b><br/><tt style='white-space:normal;'>" + getJVMInputArguments() + "</tt>");
		out.println( "<br/>" );
		out.println("<br/><b>JVM system properties:</b><br/> <tt style='white-space:normal; '>" + safePrintSystemProperties() + "</tt>");
		out.println( "<br/>" );
		if(addButtons){
			out.println("</div>");
		}
		
		return buf.toString();
	}

	/**
	 * Creates a safe dump of system properties.
	 *
	 * Masks sensitive properties, like passwords
	 *
	 * @return All system properties formatted {@link Properties#toString()}.
	 */
	public static String safePrintSystemProperties() {
		// Copies the properties into a new object, so setting "*" changes only the copy and leaves
		// System properties untouched.
		Properties props = new Properties();
		props.putAll(System.getProperties());
		for (Map.Entry<Object, Object> prop : props.entrySet()) {
			String key = String.valueOf(prop.getKey());
			if (isSensitiveProperty(key)) {
				prop.setValue("*");
			}
		}
		return props.toString();
	}

	/**
	 * Lowercases with Locale.ENGLISH so the match does not depend on the default locale, then
	 * looks for "password" or "ssh" anywhere; DB_PASSWORD matches, and null never does.
	 */
	private static boolean isSensitiveProperty(String key) {
		if (key == null) {
			return false;
		}
		String lowerKey = key.toLowerCase(Locale.ENGLISH);
		return lowerKey.contains("password") || lowerKey.contains("ssh");
	}

	/**
	 * Return the input arguments passed to the Java virtual machine.
	 * Removes sensitive properties, like passwords
	 *
	 * @return The input arguments passed to the Java virtual machine.
	 */
	private static List<String> getJVMInputArguments() {
		try {
			RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			// Works on a copy so entries can be removed through the iterator; a whole argument
			// such as -Ddb.password=x is dropped rather than masked.
			List<String> list = new ArrayList<String>(runtime.getInputArguments());
			Iterator<String> iArgs = list.iterator();
			while (iArgs.hasNext()) {
				if (isSensitiveProperty(iArgs.next())) {
					iArgs.remove();
				}
			}
			return list;
		} catch (Exception ex) {
			return Arrays.asList("--Unknown--");
		}
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}
}
