/*
 * Renders the About page as raw HTML: service writes a nested table whose inner cells hold the
 * product version and a server information block. collectServerInfo builds that block as a string
 * from the license, host, OS, JVM memory, servlet and JSP engines and database. It ends with the
 * JVM arguments and system properties, after removing or masking entries whose names look
 * sensitive. The block is public and static, and addButtons decides whether navigation controls
 * and a collapsible details panel are included.
 */
package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.SystemInfoUtils;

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

public class AboutCB extends AutowiringServlet {

	/**
	 * Must be set through setLicenseCode before a request is served, because collectServerInfo
	 * reads its expiry date and host id directly.
	 */
	private LicenseCode licenseCode;

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();

		try {
			final ServletContext context = getServletContext();

			out.println("<meta name=\"decorator\" content=\"main\"/>");
			out.println("<meta name=\"module\" content=\"login\"/>");
			out.println("<meta name=\"moduleCSSClass\" content=\"workspaceModule\"/>");
			out.println("<meta name=\"hideToolBar\" content=\"true\"/>");
			out.println("<TABLE WIDTH=\"100%\" BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\">");

			out.println("<TR>");
			out.println("<TD BGCOLOR=\"white\" ALIGN=\"center\">");
			out.println("<TABLE WIDTH=\"800\" BORDER=\"0\" CELLPADDING=\"0\" CELLSPACING=\"0\">");

			out.println("<TR>");
			out.println("<TD NOWRAP>");
			out.println("<h3>CodeBeamer " + getCodebeamerVersion(licenseCode) + "</h3>");
			out.println("</TD>");
			out.println("</TR>");

			out.println("<TR>");
			out.println("<TD NOWRAP>");
			out.println(collectServerInfo(request, context, licenseCode, true));
			out.println("</TD>");
			out.println("</TR>");

			out.println("</TABLE>");
			out.println("</TD>");
			out.println("</TR>");
			out.println("</TABLE>");
		} finally {
			// Flushing in finally pushes whatever markup was already written to the client, even
			// when building the info block throws.
			out.flush();
		}
	}

	/**
	 * Appends the build's headURL in brackets only when the configured version is non-blank, so
	 * version "X" with headURL "Y" gives "X [Y]", while a blank version is returned unchanged.
	 */
	public static String getCodebeamerVersion(final LicenseCode licenseCode) {
		Properties properties = BuildInformation.getProperties();

		String version = Config.getVersion(licenseCode);
		String headURL = properties.getProperty("headURL");
        if (StringUtils.isNotBlank(version)) {
            version = version + " [" + headURL + "]";
        }
		return version;
	}

	/**
	 * The returned fragment is meant to sit inside an open table cell. After the license lines it
	 * closes that cell and row and opens a new row and cell, leaving the caller to close the last
	 * one, as service does.
	 */
	public static String collectServerInfo(final HttpServletRequest request, final ServletContext context, final LicenseCode license, final boolean addButtons) {
		final StringWriter buf = new StringWriter();
		final PrintWriter out = new PrintWriter(buf);
		final Date expdate = license.getExpiringDate();
		if (expdate != null) {
			final FastDateFormat formatter = FastDateFormat.getInstance("MMM-dd-yyyy");
			out.println("<P>" + "This license is valid until: <STRONG>"	+ formatter.format(expdate) + "</STRONG><br/>");
		}

		out.println("Host ID: <STRONG>" + license.getPhysicalHostId() + "</STRONG>");

		out.println("</TD>");
		out.println("</TR>");
		out.println("<TR>");
		out.println("<TD NOWRAP>");

		final String os_name = SystemInfoUtils.getOsName();

		final String host = Common.getCanonicalHostName(request.getServerName());
		out.println("Host: <strong>" + host + "</strong><br/>");

		out.println("Server Operating System: <strong>" + os_name + "</strong><br/>");
		out.println("JVM: <strong>" + Common.getJVMInfo() + "</strong>");

		final SystemInfoUtils.MemoryInfo info = SystemInfoUtils.computeMemoryInfo();
		// Memory figures follow the request's locale, so 1234 shows as "1,234" for an English
		// locale and "1.234" for a German one.
		final NumberFormat numberFormat = NumberFormat.getInstance(request.getLocale());
		out.println("<br/>JVM Memory: <strong>" + "free: " + numberFormat.format(info.getFreeMb()) + " Mb" + " total: " + numberFormat.format(info.getTotalMb()) + " Mb"
				+ "  max: " + numberFormat.format(info.getMaxMb()) + " Mb" + "</strong>");
		out.println("<br/>Started at: <strong>" + Config.getStartDate() + "</strong>");

		out.println("<br/>Application Server: <strong>" + context.getServerInfo() + "</strong>");
		out.println("<br/>Servlet Engine: <strong>" + context.getMajorVersion() + "." + context.getMinorVersion() + "</strong>");
		// The default JspFactory can be null when no JSP engine has registered one, so the JSP
		// line is written only when both the factory and its engine info are present.
		if (JspFactory.getDefaultFactory() != null && JspFactory.getDefaultFactory().getEngineInfo() != null) {
			out.println("<br/>JSP Engine: <strong>" + JspFactory.getDefaultFactory().getEngineInfo().getSpecificationVersion() + "</strong>");
		}

		final DatabaseProvider databaseProvider = DatabaseProviderFactory.getProvider();
		out.println("<br/>Database: <strong>" + databaseProvider.getName() + " " + databaseProvider.getDbServerInfo().getProductVersion() + "</strong>");

		out.println("<br/><br/>This product includes software developed by the Apache Software Foundation (http://www.apache.org/).<br/>");

		// With buttons, the JVM details below go into a hidden "details" div, shown by a link that
		// then hides itself. Without buttons the details appear inline after a line break.
		if (addButtons) {
			out.println("<A HREF=\"" + Config.getCBHome() + "\"><br/>CodeBeamer Home Page &rarr;</A><br/>");
			out.println("<P><INPUT TYPE=\"button\" CLASS=\"button\" VALUE=\"Back to My Start\" ONCLICK=\"document.location.href='" + request.getContextPath()
					+ "/'\">");
			out.println(
					"<br/><br/><a href='#' onclick='document.getElementById(\"details\").style.display=\"block\"; this.style.display=\"none\"; return false;'>Show Java Virtual Machine details</a>");
			out.println("<div id='details' style='display:none;'>");
		} else {
			out.println("<br/>");
		}

		out.println("<br/><b>JVM command line arguments:</b><br/>" + "<tt style='white-space:normal;'>" + getJVMInputArguments() + "</tt>");
		out.println("<br/>");
		out.println("<br/><b>JVM system properties:</b><br/> " + "<tt style='white-space:normal; '>" + safePrintSystemProperties() + "</tt>");
		out.println("<br/>");
		// Closes the details div, which is opened only in the addButtons branch.
		if (addButtons) {
			out.println("</div>");
		}
		return buf.toString();
	}

	/**
	 * Copies the system properties into a new Properties object before masking, so setValue
	 * replaces values only in the copy and the JVM's own properties keep their real values. The
	 * result is Properties.toString, a "{key=value, ...}" text.
	 */
	public static String safePrintSystemProperties() {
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

	private static boolean isSensitiveProperty(final String key) {
		// Matching is by substring and ignores case for "password", so "PASSWORD" is masked,
		// as is "sshKeyPath".
		return key != null && (key.toLowerCase(Locale.ROOT).contains("password") || key.contains("ssh"));
	}

	/**
	 * Whole arguments are tested, so "-Ddb.password=x" contains "password" and is dropped entirely
	 * rather than masked. The arguments are copied into an ArrayList so they can be removed
	 * through its iterator, and any failure yields a single "--Unknown--" entry.
	 */
	private static List<String> getJVMInputArguments() {
		try {
			RuntimeMXBean runtime =
					ManagementFactory.getRuntimeMXBean();
			List<String> list = new ArrayList<>(runtime.getInputArguments());
			// remove sensitive properties
			for (Iterator<String> iArgs = list.iterator(); iArgs.hasNext(); ) {
				if (isSensitiveProperty(iArgs.next())) {
					iArgs.remove();
				}
			}
			return list;
		} catch (Exception ex) {
			return Arrays.asList(new String[]{"--Unknown--"});
		}
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

}
