/*
 * Writes one access-log line per request, built from a configurable pattern of percent codes, and
 * can add a second line with the elapsed time. Both lines carry a per-request id and the session
 * id, which are put into the log4j MDC. While a request runs, its thread is registered in a shared
 * map. A daemon timer task scans that map at a fixed interval, reports requests older than the
 * slow threshold, lists running SQL commands when any request is slow, and dumps thread stacks
 * when one request is far over the threshold. Settings, the DAO and the timer are set up on the
 * first filtered request after installation is finished.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.MiscellaneousDao;
import com.oblavel.codebeamer.persistence.dto.SqlProcessListDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.DataSourceFactory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.SystemInfoUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter for setting User and Session in Access log.
 *
 *
 */
public class AccessLogFilter extends OncePerRequestFilter {

	private static final Logger logger = Logger.getLogger(AccessLogFilter.class);

	/**
	 * The pattern of the access log line.
	 */
	private String pattern="%h %u \"%r\" [%S] \"%{user-agent}i\" \"%{Referer}i\"";
	private String space = " ";
	/**
	 * Formats %T as seconds with three decimals, e.g. a time of 1234 ms becomes "1.234".
	 */
	private DecimalFormat timeTakenFormatter = new DecimalFormat("0.000");

	/**
	 * RequestCounter to assign surrogate keys to requests. Static for counting across all instances of this filter
	 */
	private static final AtomicInteger requestCounter = new AtomicInteger(0);

	/** induces sending a timing record to the log */
	private boolean logElapsedTime = true;

	private MiscellaneousDao miscellaneousDao;

	private boolean initialized = false;

	/* initialize it to false if you want full session-ids in logs */
	public static final boolean abbreviateSessionIdInLogs = true;

	/**
	 * Request attribute key where the id is stored; getRequestId(ServletRequest) reads it back
	 * from here.
	 */
	public static final String REQUEST_ID_ATTRIBUTE = "requestId";

	/**
	 * Assigns a unique surrogate id to a request to correlate log messages. If a
	 * surrogate id has already been inserted as a Request Attribute, then the same id
	 * will be returned.
	 * @param request http request
	 * @return assigned or acquired id
	 */
	public static int getOrCreateRequestId(HttpServletRequest request) {
		// An id already on the request is reused, so repeated calls for the same request return
		// the same number; only otherwise is a new one drawn from the shared counter.
		Integer requestId = getRequestId(request);
		if (requestId == null){
			// The first id handed out is 1; once the counter passes Integer.MAX_VALUE,
			// incrementAndGet wraps to negative values.
			requestId = requestCounter.incrementAndGet();
			// With a null request an id is still drawn and returned but not stored, so every such
			// call gets a new number.
			if (request != null){
				/* put as request scope attribute */
				request.setAttribute(REQUEST_ID_ATTRIBUTE, requestId);
			}
		}
		return requestId;
	}


	/**
	 * Gets the surrogate id of the request
	 * @param request http request
	 * @return id of the request. If no longer available or not yet assigned, returns null
	 */
	public static Integer getRequestId(ServletRequest request) {
		if (request == null) {
			return null;
		}

		Object attr = request.getAttribute(REQUEST_ID_ATTRIBUTE);
		// The attribute is passed on in its string form, so a missing attribute reaches
		// Common.tryToCreateInteger as the text "null".
		return Common.tryToCreateInteger(String.valueOf(attr));
	}

	/**
	 * Gets the surrogate id of the request set into MDC
	 * @return id of the request. If no longer available or not yet assigned, returns null
	 */
	public static Integer getRequestId() {
		// Reads the value that doFilterInternal put under "Req#" for the current thread; the cast
		// relies on it being an Integer, and after MDC.clear at the end of the request this yields
		// null.
		return (Integer) MDC.get("Req#");
	}


	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {

		// Until installation is finished, requests pass straight through: no id, no MDC values, no
		// monitoring.
		if (Config.isInstallationFinished()){
			// Setup happens here rather than at filter start, because initFilterBean does nothing
			// before installation is finished and must be retried on a later request.
			if (!initialized){
				initFilterBean();
			}

			Integer requestId = AccessLogFilter.getOrCreateRequestId(request);

			String reqId= "Request-"+requestId;
			// The JVM snapshot is taken before the chain runs and is appended to the opening log
			// line.
			RequestJvmData requestJvmDataStart =  new RequestJvmData();
			ThreadStatistic ts = new ThreadStatistic(request, reqId);
			String threadName = ts.thread.getName();
			// Registering under the thread name lets the monitor find this request; the outer
			// finally removes the entry, so the map holds only requests still in progress.
			threadMap.put(threadName, ts);

			try{
				// MDC values are bound to the thread, so every log line written on this thread
				// during the request carries the id and the session.
				MDC.put("Req#", requestId);
				putSessionIdToMDC(request);

				// When INFO is disabled no access line is built and the chain runs in the else
				// branch, but the thread stays registered for the monitor.
				if (logger.isInfoEnabled()) {
					long beginTime = System.currentTimeMillis();
					// The line is written before the request is processed, so time is passed as 0,
					// and %D and %T would print "0" and "0.000".
					String msg = this.invoke(request, response, 0L);
					/* variable log level */
					Level logLevel = ((Config.isDevelopmentMode()) && (request.getRequestURI().contains("/urlversioned/"))) || (request.getRequestURI().contains("/ajax/getMessageCodes.spr")) ? Level.DEBUG : Level.INFO;

					// Versioned resources in development mode and message-code ajax calls are
					// logged at DEBUG, so they do not appear in an INFO log unless they turn out
					// slow.
					logger.log(logLevel, reqId + " " + msg + requestJvmDataStart.toString());

					if (logger.isTraceEnabled()) {
						// At TRACE level every header and parameter of the request is dumped as
						// well.
						logger.trace(logRequestParameters(request));
					}
		        try {
		                    // An IllegalStateException from further down the chain is logged and
		                    // swallowed so the elapsed line is still written; any other exception
		                    // propagates after both finally blocks have run.
		                    chain.doFilter(request, response);
		        }
		        catch (IllegalStateException ex) {
		        	logger.warn("Session probably invalidated", ex);
		        }

        		finally {
	        		if (logElapsedTime) {
	        			RequestJvmData requestJvmDataEnd =  new RequestJvmData();
						long elapsed = System.currentTimeMillis() - beginTime;
						// A request that was demoted to DEBUG but took longer than 100 ms is
						// logged at INFO, e.g. a 150 ms message-code call.
						if (elapsed>100L && logLevel==Level.DEBUG){
							logLevel=Level.INFO; // log as usual above 100 ms
						}
		        		logger.log(logLevel, reqId + " elapsed: " + elapsed + " ms."+requestJvmDataEnd.toString());
		        	}
				}
			}
			else {
				chain.doFilter(request, response);
			}
			}
			finally{
				// Container threads are pooled, so without clearing, the next request on this
				// thread would log the previous id and session.
				MDC.clear();
				threadMap.remove(threadName);
			}
		}
		else {  // Not finished installation do not dig into this stuff ...
			chain.doFilter(request, response);
		}
	}

	/**
	 * Returns the session id, optionally abbreviated, or "-" if there is no session.
	 *
	 * @param request
	 */
	public static String getSessionId(HttpServletRequest request, boolean abbreviate) {
		try {
			// getSession(false) never creates a session, so logging does not start one for
			// requests that have none.
			HttpSession session = request.getSession(false);
			if (session==null)
				return "-";
			String sessionId = session.getId();
			if (!abbreviate)
				return sessionId;
			return abbreviateSessionId(sessionId);
		}
		catch (Throwable paranoia) {
			if (logger.isDebugEnabled()) {
				logger.debug(paranoia);
			}
		}
		return "-";
	}

	private static String abbreviateSessionId(String sessionId) {
		// The result is at most 8 characters: a 32-character id becomes its first 3 characters,
		// "..", then its last 3. Ids of 8 characters or fewer are returned unchanged.
		return StringUtils.abbreviateMiddle(sessionId, "..", 8);
	}
	/**
	 * Puts JSESSIONID into MDC for logging purposes.
	 *
	 * @param request
	 */
	private void putSessionIdToMDC(HttpServletRequest request) {
		String shortSessionId = getSessionId(request, abbreviateSessionIdInLogs);
		MDC.put("Sess#", shortSessionId);
	}

    /**
     * Walks the pattern once. Plain characters are copied; '%' sets a flag so that the next
     * character picks a value. "%{name}x" collects the name up to '}' and uses the character after
     * it as the lookup type, e.g. "%{Referer}i" yields the Referer header. A trailing lone '%' is
     * dropped. The time argument only feeds %D and %T.
     */
    protected String invoke(HttpServletRequest request, HttpServletResponse response, long time) {
        StringBuffer result = new StringBuffer();
        boolean replace = false;
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (replace) {
                if ('{' == ch) {
                    StringBuffer name = new StringBuffer();
                    int j = i + 1;
                    for (; j < pattern.length() && '}' != pattern.charAt(j); j++) {
                        name.append(pattern.charAt(j));
                    }
                    // If '}' is missing or is the last character, the '{' is handled as a single
                    // code, which prints "???{???", and the name characters that follow are then
                    // copied as plain text.
                    if (j + 1 < pattern.length()) {
                        /* found a { ... } pair */
                        j++;
                        result.append(replace(name.toString(), pattern.charAt(j), request, response));
                        // Moves i onto the type character, so the loop resumes after it.
                        i = j;
                    } else {
                        /* was a '{' of itself */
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
     * Maps a single-letter code to its value. Unknown letters print as "???x???", and a null value
     * becomes an empty string.
     */
    private String replace(char chr, HttpServletRequest request, HttpServletResponse response, long time) {
        String value = null;
        if (chr == 'a') {
            value = request.getRemoteAddr();
        } else if (chr == 'A') {
            try {
                value = InetAddress.getLocalHost().getHostAddress();
            } catch (Throwable e) {
                value = "127.0.0.1";
            }
        } else if (chr == 'b') {
            // 'b' reports the response buffer size and gives "-" when it is not positive; 'B'
            // always prints the number.
            long length = response.getBufferSize();
            if (length <= 0) {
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
            if (request != null) {
                value = request.getMethod();
            } else {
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
                sb.append(space);
                sb.append(request.getRequestURI());
                if (request.getQueryString() != null) {
                    sb.append('?');
                    sb.append(request.getQueryString());
                }
                sb.append(space);
                sb.append(request.getProtocol());
            } else {
                sb.append("- - ");
                sb.append(request.getProtocol());
            }
            value = sb.toString();
        } else if (chr == 'S') {
            try {
				value = getSessionId(request, abbreviateSessionIdInLogs);

            } catch (Throwable ex) {
                value = "-";
            }
        } else if (chr == 's') {
            value = "-";
        } else if (chr == 'T') {
            // Converts milliseconds to seconds, e.g. 2500 gives "2.500".
            value = timeTakenFormatter.format(((double) time) / 1000.0);
        } else if (chr == 'u') {
            if (request != null) {
                // Logs the user's id, not the name; "-" when there is no current user or the user
                // has no id.
                UserDto user = ControllerUtils.getCurrentUser(request);
				 if (user != null && user.getId() != null) {
					 value = user.getId().toString();
				 }
            }
            if (value == null) {
                value = "-";
            }
        } else if (chr == 'U') {
            if (request != null) {
                value = request.getRequestURI();
            } else {
                value = "-";
            }
        } else if (chr == 'v') {
            value = request.getServerName();
        } else {
            value = "???" + chr + "???";
        }
        return value == null ? "" : value;
    }

    /**
     * Braced codes: c for a cookie, i for a request header, o for a constant "??", r for a request
     * attribute, s for a session attribute. A missing value prints "-", any other value its
     * toString. Without a session, getSession(false) returns null, and the exception this causes
     * is caught, leaving "-".
     */
    private String replace(String header, char type, HttpServletRequest request, HttpServletResponse response) {
        Object value = null;
        switch (type) {
        case 'c':
            Cookie[] c = request.getCookies();
            for (int i = 0; c != null && i < c.length; i++) {
                if (header.equals(c[i].getName())) {
                    value = c[i].getValue();
                    break;
                }
            }
            break;
        case 'i':
            if (null != request) {
                value = request.getHeader(header);
            } else {
                value = "??";
            }
            break;
        case 'o':
            value = "??";
            break;
        case 'r':
            try {
                value = request.getAttribute(header);
            } catch (Throwable ex) {
                value = "??";
            }
            break;
        case 's':
            try {
                value = request.getSession(false).getAttribute(header);
            } catch (Throwable e) {
            }
            break;
        default:
            value = "???";
            break;
        }
        try {
            if (value == null)
                return "-";
            else
                if (value instanceof String) {
                    return (String)value;
                } else {
                    return value.toString();
                }
        } catch (Throwable e) {
            return "-";
        }
    }

    /**
     * Given in seconds until initFilterBean multiplies it by 1000: the default 30 becomes 30000
     * ms. Being static and public, it is shared by all instances of this filter.
     */
    public static long slowStatementDurationInterval = 30;
    /**
     * Given in seconds and converted to milliseconds in initFilterBean; a value of zero or less
     * disables the thread monitor. The default is 120 s.
     */
    private int threadMonitorInterval = 120;

	@Override
	protected void initFilterBean() {
		if (Config.isInstallationFinished()){ //just to be sure
			FilterConfig config = super.getFilterConfig();
			ServletContext servletContext = getServletContext();

			WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
			// Wires this filter from the Spring context, which is how setDataAccessSupport can be
			// called before RequestJvmData needs dataAccessSupport.
			ControllerUtils.autoWire(this, applicationContext);

			/* used by the thread monitor */
			this.miscellaneousDao = (MiscellaneousDao) applicationContext.getBean("miscellaneousDao");

			// An init parameter replaces a default only if it is non-blank after trimming.
			this.pattern = StringUtils.defaultString(StringUtils.trimToNull(config.getInitParameter("pattern")), this.pattern);
			this.space = StringUtils.defaultString(StringUtils.trimToNull(config.getInitParameter("space")), this.space);

			// A missing or non-numeric value keeps the current value, e.g. "10" becomes 10000 ms
			// after the multiplication.
			slowStatementDurationInterval = NumberUtils.toLong(config.getInitParameter("slow-statement-duration-interval"), slowStatementDurationInterval);
			slowStatementDurationInterval *=1000L;

			threadMonitorInterval = NumberUtils.toInt(config.getInitParameter("thread-monitor-interval"), threadMonitorInterval);
			threadMonitorInterval = threadMonitorInterval * 1000; // convert to ms

			String logElapsedTimeValue = StringUtils.trimToNull(config.getInitParameter("log-elapsed-time"));
			if (logElapsedTimeValue != null) {
				this.logElapsedTime = Boolean.parseBoolean(logElapsedTimeValue);
			}

			// Timer(true) runs as a daemon so it does not keep the JVM alive; the first scan runs
			// at once, then one runs every interval, e.g. every 120000 ms by default.
			if (threadMonitorInterval>0){
				threadMonitorTimer = new Timer(true);
				threadMonitorTimer.schedule(new ThreadMonitor(), 0, threadMonitorInterval);
			}
			// Set only after installation is finished, so earlier calls leave the filter
			// uninitialized and doFilterInternal tries again.
			this.initialized = true;
		}
	}

	@Override
	public void destroy() {
		// Cancelling stops further monitor scans, and nulling the field makes a repeated destroy a
		// no-op.
		if (threadMonitorTimer!=null){
			threadMonitorTimer.cancel();
			threadMonitorTimer = null;
		}
	}

	private Timer threadMonitorTimer;
	/**
	 * A Hashtable, so each single call is synchronized: request threads add and remove entries
	 * while the timer thread reads them. Keys are thread names, so a second entry under a name
	 * already present replaces the first.
	 */
	private final Map<String, ThreadStatistic> threadMap = new Hashtable<String, ThreadStatistic>();
	private DataAccessSupport dataAccessSupport;

	/**
	 * Holds what the monitor needs for one running request; startedAt is the time just before the
	 * filter chain runs.
	 */
	class ThreadStatistic {
		private HttpServletRequest request;
		private Date startedAt;
		private Thread thread;
		private String requestId;

		ThreadStatistic(HttpServletRequest request, String requestId){
			this.request = request;
			this.startedAt = new Date();
			this.thread = Thread.currentThread();
			this.requestId = requestId;
		}
	}

	/**
	 * Runs on the timer thread, apart from any request, so it only reads request data stored in
	 * threadMap.
	 */
	class ThreadMonitor extends TimerTask {

	    private final Logger monitorLogger = Logger.getLogger("SlowRequests");

	    @Override
	    public void run() {
	    	int slowRequests = 0;
	        if (! threadMap.isEmpty()){

	        			long now = System.currentTimeMillis();
	        			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S");
	        			boolean dumpThreadStacks = false;
	        			try{
		        			for(ThreadStatistic threadStatistic : threadMap.values()){
		        				// Both sides are in milliseconds, e.g. at the default threshold of
		        				// 30000 ms, a request running for 45000 ms is reported as "45
		        				// secs".
		        				long duration = now - threadStatistic.startedAt.getTime();
		        				if (duration > slowStatementDurationInterval){
	        					slowRequests++;
	        					HttpServletRequest request = threadStatistic.request;
	        					String queryString = request.getQueryString();

	                            final UserDto user = ControllerUtils.getCurrentUser(request);
	                            final String userString = (user == null) ? "-" : user.getName();

	        					monitorLogger.warn(slowRequests+". "+threadStatistic.requestId+" "+ getRequestPathInfo(request)+(StringUtils.isEmpty(queryString)?"":"?"+queryString) + " user: " + userString+" elapsed: "+(duration/1000)+ " secs. started: " +
	        						dateFormat.format(threadStatistic.startedAt) + " ["+threadStatistic.thread.getName()+"]");
	        					// A request over five times the threshold (150 s by default)
	        					// triggers a single stack dump after the scan, however many
	        					// requests qualify.
	        					if (duration>5*slowStatementDurationInterval){
	        						dumpThreadStacks = true;
	        					}
		        				}
		        			}

	        			}
	        			catch (ConcurrentModificationException ignore){
	        	    			// ignore CME because the underlying list was modified meanwhile
	        			}
	        			catch (Throwable ex){
	        				monitorLogger.warn(ex.toString(),ex);
	        			}
	        			if (dumpThreadStacks){
	        				this.dumpThreadStacks();
	        			}
	        }
	        // Even a scan that stopped early still leads to the SQL listing if any slow request
	        // was counted.
	        if (slowRequests>0){  // check if a SQL command is hanging to let it appear in the logs

	        	// miscellaneousDao is set in initFilterBean before the timer is scheduled, so it
	        	// is present whenever this task runs.
	        	List<SqlProcessListDto> sqlCommands = miscellaneousDao.findProcessListResult();
	        	if (!sqlCommands.isEmpty()){
	        		monitorLogger.info(sqlCommands.size()+" SQL commands are running");
	        		for (SqlProcessListDto cmd : sqlCommands){
	        			monitorLogger.info("Command "+cmd.getId()+" is running for "+cmd.getTime()+" seconds <"+cmd.getInfo()+">");
	        		}
	        	}
	        }
	        if (monitorLogger.isDebugEnabled()){
	        	monitorLogger.debug("Slow/total requests: "+slowRequests+"/"+threadMap.size()+" threads: "+Thread.activeCount());
	        }
	    }

	    /**
		 * Induces writing of all threads stacks in an attempt of determining where server stays.
		 * Only enabled if not in development mode
		 */
		private void dumpThreadStacks() {
			// Development mode skips the dump entirely.
			if (Config.isDevelopmentMode()){
				logger.info("Not dumping thread-stacks because in development mode);");
				return;
			}
			try{
				ThreadMXBean theadMxBean = ManagementFactory.getThreadMXBean();
				StringWriter sw = new StringWriter();

				// dumpAllThreads(true, true) includes locked monitors and synchronizers. In the
				// JDK, ThreadInfo.toString prints at most the first eight frames, so the loop
				// appends frames from index 8 on, with each monitor locked at that depth, to
				// complete deep stacks.
				for (ThreadInfo ti : theadMxBean.dumpAllThreads(true, true)){
				    sw.append(ti.toString().trim()).append("\n");
				    StackTraceElement[] ste = ti.getStackTrace();
				    if (ste.length>8){
				        for (int element = 8; element < ste.length; element++) {
				            sw.append("\tat " + ste[element]);
				            for (MonitorInfo mi : ti.getLockedMonitors()) {
				                if (mi.getLockedStackDepth() == element) {
				                    sw.append("\n\t-  locked " + mi);
				                }
				            }
				            sw.append("\n");
				        }
				    }
				}
				monitorLogger.info("Dumping Threads' stacks to see what is slow/stuck here?\n" + sw.toString());
			}
			catch (Throwable th){
				logger.warn("Can not dump Thread's stacks", th);
			}
		}
	}

    
	protected String getRequestPathInfo(HttpServletRequest req) {
		// Delegates so that the slow-request lines show the same path as SecurityFilter computes.
		return SecurityFilter.getRequestPathInfo(req);
	}

	/**
	 * Dump the request pertinent details
	 *
	 * @param req	servlet request to dump
	 * @return		pertinent details
	 */
	public static String logRequestParameters(final HttpServletRequest req) {
		// getHeader and getParameter return only the first value of a multi-valued name. Reading
		// parameters of a form POST makes the container parse the request body.
		final StringBuilder buf = new StringBuilder(512);
		buf.append("----- Request -----\n");
		buf.append("servletPath <" + req.getServletPath() + ">\n");
		buf.append("pathInfo <" + req.getPathInfo() +">\n");
		buf.append("request-uri <" + req.getRequestURI() +">\n");
		buf.append("request-url <" + req.getRequestURL() +">\n");

		String name;
		String value;

		/* headers */
		@SuppressWarnings("rawtypes")
		Enumeration headerNames = req.getHeaderNames();
		buf.append("----- Request Headers -----\n");
		while (headerNames.hasMoreElements()) {
			name = (String) headerNames.nextElement();
			value = req.getHeader(name);
			buf.append(name).append(":<").append(value).append(">\n");
		}

		/* client parameters */
		@SuppressWarnings("rawtypes")
		Enumeration parameterNames = req.getParameterNames();
		buf.append("----- Request Parameters -----\n");
		while (parameterNames.hasMoreElements()) {
			name = (String) parameterNames.nextElement();
			value = req.getParameter(name);
			buf.append(name).append(":<").append(value).append(">\n");
		}

		buf.append("----------\n");
		return buf.toString();
	}
	
	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
	}
	/**
	 * Snapshot, taken when constructed, of memory, active and available threads, and active and
	 * idle database connections. One is taken at the start and one at the end of a request, so the
	 * two log lines can be compared.
	 */
	class RequestJvmData {
		private SystemInfoUtils.ThreadInfo threadInfo;
		private SystemInfoUtils.MemoryInfo memoryInfo;
		DataSourceFactory.DatabaseConnectionInfo dbInfo ;

		RequestJvmData(){
			this.threadInfo = SystemInfoUtils.getThreadInfo();
			this.memoryInfo	= new SystemInfoUtils.MemoryInfo();
			this.dbInfo		= DataSourceFactory.DatabaseConnectionInfo.get(dataAccessSupport);
		}
		@Override
		public String toString(){
			return " "+memoryInfo.toString()+" threads: "+this.threadInfo.getActiveThreadCount()+"/"+this.threadInfo.getAvailableThreadCount()+" dbcons: "+dbInfo.getActive()+"/"+dbInfo.getIdle();
		}
	}


	/**
	 * Abbreviates a session id the same way as it appears in logs.
	 * 
	 * @param sessionId
	 * @return abbreviated sessionId for logs
	 */
	public static String abbreviateSessionIdForLogs(String sessionId) {
		// Public entry point so other code can produce the same abbreviated form that appears in
		// the logs.
		return abbreviateSessionId(sessionId);
	}
}
