/*
 * Logs each HTTP request at info level and watches for requests that run too long.
 * doFilterInternal formats a line from the configurable pattern, appends a JVM snapshot (memory,
 * busy/total threads summed over JMX thread pools, open database connections), runs the chain, and
 * then logs elapsed time with a second snapshot. While a request runs, its ThreadStatistic sits in
 * threadMap under the thread name. A daemon Timer runs ThreadMonitor, which reads that map and
 * warns on the "SlowRequests" logger about entries older than the slow threshold. initFilterBean
 * must run first: it reads init parameters, starts the timer and finds the MBean server, the
 * connection collection and the OS MXBean that each snapshot reads.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.jmx.support.JmxUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class AccessLogFilter extends OncePerRequestFilter
{
	private final static Logger logger = Logger.getLogger( AccessLogFilter.class );


	/**
	 * JMX attribute names read from each pool, and a query that matches ThreadPool MBeans in any
	 * domain.
	 */
	private final static String TOMCAT_CURRENT_THREAD_COUNT = "currentThreadCount";
	private final static String TOMCAT_CURRENT_THREADS_BUSY = "currentThreadsBusy";
	private final static String TOMCAT_THREADPOOL = "*:type=ThreadPool,*";

	/**
	 * Name of a field looked up by reflection on the DataSource's class in initFilterBean.
	 */
	private final static String IBATIS_ACTIVE_CONNECTIONS = "activeConnections";

	/**
	 * Bytes per megabyte; toString divides by it with integer division, so 3,145,728 free bytes
	 * print as 3.
	 */
	private final static long kunit = 1024L * 1024L;
	/**
	 * Default directives: remote host, user id, request line, session id, and the user-agent and
	 * Referer headers; can be replaced by the "pattern" init parameter.
	 */
	private String pattern = "%h %u \"%r\" [%S] \"%{user-agent}i\" \"%{Referer}i\"";
	private String space = " ";
	private DecimalFormat timeTakenFormatter = new DecimalFormat("0.000");

	/**
	 * Numbers request ids from 1, so the first request is logged as "Request-1".
	 */
	private int requestCounter = 1;
	private boolean logElapsedTime = true;

	/**
	 * Point-in-time snapshot of heap, thread pool and database connection figures, built once
	 * before and once after a request.
	 */
	class RequestJvmData
	{
		int threadCount = 0;
		int threadsBusy = 0;
		long freeMemory = 0;
		long totalMemory = 0;
		long maxMemory = 0;
		/**
		 * Field initializers run before the constructor body; with no OS MXBean this stays 0, so
		 * toString prints "vm(mb): 0".
		 */
		long committedVirtualMemorySize = AccessLogFilter.this.operatingSystemMXBean == null ? 0 : AccessLogFilter.this.operatingSystemMXBean.getCommittedVirtualMemorySize();
		/**
		 * Needs initFilterBean to have set the collection; the empty-list fallback there makes
		 * this 0 instead of failing.
		 */
		int activateDatabaseConnections = AccessLogFilter.this.activeDatabaseConnections.size();

		RequestJvmData(final Runtime runtime) {
			collectThreadPoolsData();
			this.freeMemory = runtime.freeMemory();
			this.totalMemory = runtime.totalMemory();
			this.maxMemory = runtime.maxMemory();
		}

		/**
		 * Sums current and busy thread counts over every matched pool, so two pools with 10/3 and
		 * 5/1 give threadCount 15 and threadsBusy 4.
		 */
		protected void collectThreadPoolsData()
		{
			// The pool list is filled once, by the first snapshot, and reused for every later one;
			// if the query fails the list stays empty and both counts stay 0.
			if (AccessLogFilter.this.threadPools == null)
			{
				AccessLogFilter.this.threadPools = new ArrayList<ObjectName>();
				synchronized (AccessLogFilter.this.threadPools)
				{
					try {
						final ObjectName objectName = new ObjectName(TOMCAT_THREADPOOL);
						Iterator iterator = AccessLogFilter.this.mBeanServer.queryMBeans(objectName, null).iterator();
						while (iterator.hasNext()) {
							Object tp = iterator.next();
							if (tp instanceof ObjectInstance) {
								AccessLogFilter.this.threadPools.add( ((ObjectInstance)tp).getObjectName());
							}
						}
					}
					catch (MalformedObjectNameException ex) {
						logger.error( ex.toString(), ex );
					}
				}
			}
			// A ConcurrentModificationException from the loop below, seen while another thread is
			// still filling the list, makes the whole sum start again.
			boolean done = false;
			while (!done)
			{
				try
				{
					for (final ObjectName tpName : AccessLogFilter.this.threadPools)
					{
						try {
							// Any failure reading an attribute is skipped, so that pool adds
							// nothing to the total.
							final Number ctc = (Number)AccessLogFilter.this.mBeanServer.getAttribute(tpName, TOMCAT_CURRENT_THREAD_COUNT);
							this.threadCount += ctc.intValue();
						}
						catch (Exception ex) {
						}

						try {
							final Number ctb = (Number)AccessLogFilter.this.mBeanServer.getAttribute(tpName, TOMCAT_CURRENT_THREADS_BUSY);
							this.threadsBusy += ctb.intValue();
						}
						catch (Exception ex) {
						}
					}
					done = true;
				}
				catch (ConcurrentModificationException ex) {
					// Cleared so the retry does not add onto the partial sums of the failed pass.
					this.threadCount = 0;
					this.threadsBusy = 0;
				}
			}
		}

		@Override
		public String toString()
		{
			// Shows busy threads before total threads, for example " threads: 4/15 dbcons: 2".
			return " free(mb): " + (this.freeMemory/kunit)
				+ " total(mb): " + (this.totalMemory/kunit)
				+ " max(mb): " + (this.maxMemory/kunit)
				+ " vm(mb): " + (this.committedVirtualMemorySize/kunit)
				+ " threads: " + this.threadsBusy + "/" + this.threadCount
				+ " dbcons: " + this.activateDatabaseConnections;
		}
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request,
		HttpServletResponse response, FilterChain chain) throws ServletException,
		IOException
	{
		final String reqId = "Request-" + (this.requestCounter++);
		final Runtime runtime = Runtime.getRuntime();
		// Built before the info-level check, so the thread-pool list is filled even when info
		// logging is off.
		final RequestJvmData requestJvmDataStart = new RequestJvmData(runtime);
		final ThreadStatistic ts = new ThreadStatistic( request, reqId );

		final String threadName = ts.thread.getName();
		// Keyed by thread name, so each worker thread has at most one entry; the finally block
		// below removes it even if the chain throws.
		threadMap.put(threadName, ts);
		try {
			if (logger.isInfoEnabled())
			{
				final long beginTime = System.currentTimeMillis();
				// Time is passed as 0, so %D prints "0" and %T prints "0.000" in this line.
				final String msg = invoke(request, response, 0);
				logger.info(reqId + " " + msg + requestJvmDataStart.toString());
				if (logger.isTraceEnabled()) {
					logRequestParameters( request );
				}
				try
				{
					// Inside try/finally so the elapsed line is still logged when a later filter
					// or the servlet throws.
					chain.doFilter(request, response);
				}
				finally
				{
					if (this.logElapsedTime) {
						final RequestJvmData requestJvmDataEnd = new RequestJvmData(runtime);
						final long endTime = System.currentTimeMillis();
						logger.info(reqId + " elapsed: " + (endTime-beginTime) + " ms." + requestJvmDataEnd.toString());
					}
				}
			}
			else {
				chain.doFilter( request, response );
			}
		}
		finally {
			threadMap.remove(threadName);
		}
	}


	/**
	 * A character after '%' is a directive, and other characters are copied as they are. For
	 * "%{Referer}i" the name "Referer" is collected up to '}', the character after '}' ('i') picks
	 * the source, and i jumps past it.
	 */
	protected String invoke(HttpServletRequest request,
			HttpServletResponse response, long time)
	{
		StringBuffer result = new StringBuffer();
		boolean replace = false;

		for (int i = 0; i < this.pattern.length(); i++) {
			char ch = this.pattern.charAt(i);
			if (replace) {
				if ('{' == ch) {
					StringBuffer name = new StringBuffer();
					int j;
					for (j = i + 1; (j < this.pattern.length()) && ('}' != this.pattern.charAt(j)); j++) {
						name.append(this.pattern.charAt(j));
					}
					// If '}' is missing or is the last character, there is no type letter, so '{'
					// is handled as a one-letter directive ("???{???") and the name characters are
					// then copied as literal text.
					if (j + 1 < this.pattern.length()) {
						j++;
						result.append(replace(name.toString(), this.pattern.charAt(j), request, response));
						i = j;
					} else {
						result.append(replace(ch, request, response, time));
					}
				} else {
					result.append(replace(ch, request, response, time));
				}
				replace = false;
			} else if (ch == '%') {
				replace = true;
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}

	/**
	 * Resolves a one-letter directive. Unknown letters give "???x???", and a null result becomes
	 * an empty string.
	 */
	private String replace(char chr, HttpServletRequest request,
			HttpServletResponse response, long time) {
		String value = null;
		if (chr == 'a')
		{
			value = request.getRemoteAddr();
		} else if (chr == 'A') {
			try {
				value = InetAddress.getLocalHost().getHostAddress();
			} catch (Throwable e) {
				value = "127.0.0.1";
			}
		} else if (chr == 'b') {
			// Both 'b' and 'B' print the response buffer size; 'b' prints "-" when it is 0 or
			// less.
			long length = response.getBufferSize();
			if (length <= 0L) {
				value = "-";
			} else {
				value = Long.toString(length);
			}
		} else if (chr == 'B') {
			value = Integer.toString(response.getBufferSize());
		} else if (chr == 'h') {
			value = request.getRemoteHost();
		} else if (chr == 'H') {
			value = request.getProtocol();
		} else if (chr == 'l') {
			value = "-";
		} else if (chr == 'm') {
			if (request != null)
				value = request.getMethod();
			else {
				value = "";
			}
		} else if (chr == 'p') {
			value = "" + request.getServerPort();
		} else if (chr == 'D') {
			value = "" + time;
		} else if (chr == 'q') {
			String query = null;
			if (request != null) {
				query = request.getQueryString();
			}
			if (query != null) {
				value = "?" + query;
			} else {
				value = "";
			}
		} else if (chr == 'r') {
			StringBuffer sb = new StringBuffer();
			if (request != null) {
				sb.append(request.getMethod());
				sb.append(this.space);
				sb.append(request.getRequestURI());
				if (request.getQueryString() != null) {
					sb.append('?');
					sb.append(request.getQueryString());
				}
				sb.append(this.space);
				sb.append(request.getProtocol());
			} else {
				sb.append("- - ");
				sb.append(request.getProtocol());
			}
			value = sb.toString();
		} else if (chr == 'S') {
			try {
				// getSession(false) returns null when there is no session, and the resulting
				// exception is caught, so requests without a session log "-".
				value = request.getSession(false).getId();
			}
			catch (Throwable ex) {
				value = "-";
			}
		} else if (chr == 's') {
			value = "-";
		} else if (chr == 'T') {
			// Milliseconds shown as seconds with three decimals: 1500 prints "1.500".
			value = this.timeTakenFormatter.format(time / 1000.0D);
		} else if (chr == 'u') {
			if (request != null)
			{
				final UserDto user = ControllerUtils.getCurrentUser(request);
				if ((user != null) && (user.getId() != null)) {
					value = user.getId().toString();
				}
			}
			if (value == null) {
				value = "-";
			}
		} else if (chr == 'U') {
			if (request != null)
				value = request.getRequestURI();
			else {
				value = "-";
			}
		} else if (chr == 'v') {
			value = request.getServerName();
		} else {
			value = "???" + chr + "???";
		}
		return value != null ? value : "";
	}

	/**
	 * Resolves %{name}x: c = cookie value, i = request header, r = request attribute, s = session
	 * attribute. 'o' gives "??" and other letters give "???". A missing value prints "-".
	 */
	private String replace(String header, char type, HttpServletRequest request,
			HttpServletResponse response) {
		Object value = null;
		switch (type)
		{
			case 'c':
			{
				Cookie[] c = request.getCookies();
				for (int i = 0; (c != null) && (i < c.length); i++)
				{
					if (header.equals(c[i].getName()))
					{
						value = c[i].getValue();
						break;
					}
				}
				break;
			}
			case 'i':
			{
				if (null != request) {
					value = request.getHeader(header);
				}
				else {
					value = "??";
				}
				break;
			}
			case 'o':
			{
				value = "??";
				break;
			}
			case 'r':
			{
				try {
					value = request.getAttribute(header);
				}
				catch (Throwable ex) {
					value = "??";
				}
				break;
			}
			case 's':
			{
				try
				{
					// With no session, or no attribute of that name, value stays null and prints
					// "-".
					value = request.getSession(false).getAttribute(header);
				}
				catch (Throwable ex) {
				}
				break;
			}
			default:
			{
				value = "???";
			}
		}

		try
		{
			if (value == null)
			{
				return "-";
			}
			else if (value instanceof String)
			{
				return (String)value;
			}
			else
			{
				return value.toString();
			}
		}
		catch (Throwable e)
		{
			return "-";
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// thread monitor logging slow requests
	///////////////////////////////////////////////////////////////////////////
	private long slowStatementDurationInterval = 30; // seconds
	/**
	 * Both intervals are set in seconds and turned into milliseconds by initFilterBean.
	 */
	private int threadMonitorInterval = 120; // value in seconds

	private DataAccessSupport dataAccessSupport;
	/**
	 * Set by initFilterBean to the data source's live connection collection, or to an empty list;
	 * snapshots only call size() on it.
	 */
	private Collection activeDatabaseConnections;
	protected MBeanServer mBeanServer;
	protected Collection<ObjectName> threadPools;
	protected OperatingSystemMXBean operatingSystemMXBean;

	/**
	 * Blank or missing init parameters keep the defaults above, and non-numeric interval values
	 * fall back to them through NumberUtils.
	 */
	@Override
	protected void initFilterBean()
	{
		final FilterConfig config = super.getFilterConfig();
		final ServletContext servletContext = getServletContext();

		final WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		ControllerUtils.autoWire(this, applicationContext);

		this.pattern = StringUtils.defaultString(StringUtils.trimToNull(config.getInitParameter("pattern")), this.pattern);
		this.space = StringUtils.defaultString(StringUtils.trimToNull(config.getInitParameter("space")), this.space);
		// thread monitoring parameters
		this.slowStatementDurationInterval = NumberUtils.toLong(
				config.getInitParameter("slow-statement-duration-interval"), this.slowStatementDurationInterval);
		// Default 30 s becomes 30000 ms, the age ThreadMonitor compares against.
		this.slowStatementDurationInterval *= 1000;	//	ms

		this.threadMonitorInterval = NumberUtils.toInt(
				config.getInitParameter("thread-monitor-interval"), this.threadMonitorInterval);
		// Default 120 s becomes 120000 ms; a value of 0 or less means no timer is started.
		this.threadMonitorInterval *= 1000;	//	ms
		final String logElapsedTimeValue = StringUtils.trimToNull(config.getInitParameter("log-elapsed-time"));
		if (logElapsedTimeValue != null) {
			this.logElapsedTime = Boolean.parseBoolean(logElapsedTimeValue);
		}

		// create and start thread monitor
		if( this.threadMonitorInterval > 0 ) {
			// Daemon timer, so it does not keep the JVM alive; with delay 0 the first check runs
			// at once.
			threadMonitorTimer = new Timer(true);
			threadMonitorTimer.schedule(new ThreadMonitor(), 0, this.threadMonitorInterval);
		}

		try {
			// If dataAccessSupport is still null here, the exception is caught and logged and the
			// empty-list fallback below applies.
			final DataSource dataSource = this.dataAccessSupport.getDataSource();
			if (dataSource != null)
			{
				final Field activeConnectionsField = ReflectionUtils.findField(dataSource.getClass(), IBATIS_ACTIVE_CONNECTIONS);
				if (activeConnectionsField != null)
				{
					ReflectionUtils.makeAccessible(activeConnectionsField);
					this.activeDatabaseConnections = (Collection)ReflectionUtils.getField(activeConnectionsField, dataSource);
				}
			}
		}
		catch (Throwable ex)
		{
			logger.error( ex.toString(), ex );
		}
		if (this.activeDatabaseConnections == null)
		{
			logger.warn( "Couldn't get <" + IBATIS_ACTIVE_CONNECTIONS + ">" );
			// Fallback so every RequestJvmData can call size() and report 0.
			this.activeDatabaseConnections = Collections.EMPTY_LIST;
		}

		this.mBeanServer = JmxUtils.locateMBeanServer();
		try {
			// Cast to the com.sun interface for committed virtual memory; if it fails the field
			// stays null and snapshots report 0.
			this.operatingSystemMXBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		}
		catch (Throwable ex) {
			logger.error( ex.toString(), ex );
		}
	}

	/**
	 * handle the destruction of the web application.
	 */
	@Override
	public void destroy()
	{
		// Stops the monitor; later filter calls still update threadMap but nothing reads it.
		if( threadMonitorTimer != null) {
			threadMonitorTimer.cancel();
			threadMonitorTimer = null;
		}
	}

	private Timer threadMonitorTimer;
	/**
	 * Hashtable guards single operations only; iteration in ThreadMonitor can still throw
	 * ConcurrentModificationException, which is caught there.
	 */
	private final Map<String, ThreadStatistic> threadMap = new Hashtable<String, ThreadStatistic>();
	/**
	 * Holds the request, start time and thread of one in-flight request so the monitor can report
	 * it.
	 */
	class ThreadStatistic
	{
		private HttpServletRequest request;
		private Date startedAt;
		private Thread thread;
		private String requestId;

		ThreadStatistic(HttpServletRequest request, String requestId)
		{
			this.request = request;
			this.startedAt = new Date();
			this.thread = Thread.currentThread();
			this.requestId = requestId;
		}

	}// class ThreadStatistic

	/**
	 * Each run logs a numbered warning for every request older than slowStatementDurationInterval.
	 * A request started 45000 ms ago with the default 30000 ms threshold is logged with "elapsed:
	 * 45 secs".
	 */
	class ThreadMonitor extends TimerTask
	{
		private final Logger monitorLogger = Logger.getLogger("SlowRequests");

		@Override
		public void run()
		{
			int slowRequests = 0;
			if( ! threadMap.isEmpty() )
			{
				final long now = System.currentTimeMillis();
				final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss,S" );
				// log information about slow requests to the log file
				try {
					for (final ThreadStatistic threadStatistic : threadMap.values())
					{
						final long duration = now - threadStatistic.startedAt.getTime();
						if( duration > slowStatementDurationInterval )
						{
							slowRequests++;

							final HttpServletRequest request = threadStatistic.request;
							final String queryString = request.getQueryString();
							final UserDto user = ControllerUtils.getCurrentUser(request);
							final String userString = (user == null) ? "-" : user.getName();
							// Reads the live request from the timer thread while the request may
							// still be running; any failure is caught below and logged as a
							// warning.
							monitorLogger.warn( slowRequests
									+ ". " + threadStatistic.requestId + " " + getRequestPathInfo(request)
									+ ( StringUtils.isEmpty( queryString ) ? "" : "?" + queryString)
									+ " user: " + userString + " elapsed: " + (duration / 1000)
									+ " secs. started: " + dateFormat.format(threadStatistic.startedAt)
									+ " [" + threadStatistic.thread.getName() + "]"
							);
						}
					}// for
				}// try
				catch( ConcurrentModificationException ex ) {
					// ignored, the map changed while iterating
				}
				catch( Throwable ex )
				{
					monitorLogger.warn( ex.toString(), ex );
				}
			}// if

			// Prints the slow count next to the number of tracked requests and the JVM's active
			// thread count.
			if( monitorLogger.isDebugEnabled() ) {
				monitorLogger.debug( "Slow/total requests: " + slowRequests + "/" + threadMap.size() + " threads: " + Thread.activeCount() );
			}// if
		}// run

	}// class ThreadMonitor

	protected String getRequestPathInfo( HttpServletRequest req )
	{
		String path = req.getServletPath();
		if( path == null || path.length() == 0 ) {
			path = req.getPathInfo();
		}
		return path;
	}

	protected void logRequestParameters(HttpServletRequest request)
	{
		logger.trace("servletPath <" + request.getServletPath() + ">" );
		logger.trace("pathInfo <" + request.getPathInfo() + ">" );
		logger.trace("request-uri <" + request.getRequestURI() + ">" );
		logger.trace("request-url <" + request.getRequestURL() + ">" );

		logger.trace("-------------- Request Headers ---------------------" );
		// Called only when trace is enabled; every header name is logged with its first value.
		for( @SuppressWarnings( "unchecked" )final Enumeration en = request.getHeaderNames(); en.hasMoreElements(); )
		{
			final String name = (String) en.nextElement();
			final String value = request.getHeader( name );
			logger.trace("Header <" + name + "> value: <" + value + ">" );
		}// for

		logger.trace("-------------- Request Parameters ---------------------" );
		// getParameter gives only the first value of a parameter with several values.
		for( @SuppressWarnings( "unchecked" )final Enumeration en = request.getParameterNames(); en.hasMoreElements(); )
		{
			final String name = (String) en.nextElement();
			final String value = request.getParameter( name );
			logger.trace("Parameter <" + name + "> value: <" + value + ">" );
		}
	}

	/**
	 * @param dataAccessSupport the dataAccessSupport to set
	 */
	public void setDataAccessSupport(DataAccessSupport dataAccessSupport)
	{
		this.dataAccessSupport = dataAccessSupport;
	}

}
