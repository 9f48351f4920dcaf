/*
 * Writes one info log line per request, built from a pattern of %-codes, then the elapsed time
 * once the rest of the chain has run, and at trace level dumps the request's headers and
 * parameters. Each request stays registered in a shared map, keyed by thread name, while the chain
 * runs. A daemon timer started in init walks that map and warns about requests running longer than
 * a configured threshold. destroy cancels that timer.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class AccessLogFilter implements Filter {
	private static final Logger logger = Logger.getLogger( AccessLogFilter.class );

	/**
	 * Default pattern: %h remote host, %u current user id, %r request line, %S session id, then
	 * the user-agent and Referer headers. A non-blank "pattern" init parameter replaces it.
	 */
	private String pattern = "%h %u \"%r\" [%S] \"%{user-agent}i\" \"%{Referer}i\"";
	private boolean logElapsedTime = true;
	private String space = " ";
	private DecimalFormat timeTakenFormatter = new DecimalFormat( "0.000" );

	/**
	 * Feeds the "Request-N" id, starting at 1, that ties a request's start line, elapsed line and
	 * any slow-request warning together.
	 */
	private int requestCounter = 1;

	@Override
	public void doFilter( ServletRequest req, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest)req;
		final String reqId = "Request-" + (this.requestCounter++);

		final ThreadStatistic ts = new ThreadStatistic( request, reqId );
		final String threadName = ts.thread.getName();

		// Registered before the chain runs so the monitor sees the request while it is in
		// progress. The outer finally removes it even when the chain throws, so the map holds only
		// running requests.
		threadMap.put( threadName, ts );
		try {
			if ( logger.isInfoEnabled() ) {
				final long beginTime = System.currentTimeMillis();
				// Time 0 is passed because nothing has run yet, so %D prints "0" and %T prints
				// "0.000" in this line.
				final String msg = invoke( request, (HttpServletResponse)response, 0 );

				logger.info( reqId + " " + msg );
				if ( logger.isTraceEnabled() ) {
					logRequestParameters( request );
				}

				// The finally still logs the elapsed line when a later filter or the servlet
				// throws.
				try {
					chain.doFilter( request , response );
				} finally {
					if ( logElapsedTime ) {
						final long endTime = System.currentTimeMillis();
						logger.info( reqId + " elapsed: " + (endTime - beginTime) + " ms." );
					}
				}
			} else {
				// With info logging off nothing is formatted, but the request is still in
				// threadMap, so the monitor can still report it as slow.
				chain.doFilter( request , response );
			}
		} finally {
			threadMap.remove( threadName );
		}
	}

	/**
	 * Scans the pattern once: '%' arms a substitution and the next character is the code. After
	 * '{' it collects a name up to '}' and hands the character after '}' to the two-argument
	 * replace as the source type. For "%{Referer}i" the name is "Referer", the type is 'i', and i
	 * jumps to that 'i'. A trailing '%' emits nothing.
	 */
	protected String invoke( HttpServletRequest request, HttpServletResponse response, long time ) {
		StringBuffer result = new StringBuffer();
		boolean replace = false;

		for( int i = 0; i < pattern.length(); i++ ) {
			char ch = pattern.charAt( i );
			if ( replace ) {
				if ( '{' == ch ) {
					StringBuffer name = new StringBuffer();
					int j = i +1;
					while( j < pattern.length() && '}' != pattern.charAt( j )) {
						name.append( pattern.charAt( j ));
						j++;
					}
					// If the pattern ends before a type letter follows the '}', the '{' goes to
					// the one-letter replace and yields "???{???". The name's characters are then
					// copied as literal text.
					if ( j+1 < pattern.length() ) {
						result.append( replace( name.toString(), pattern.charAt( j+1 ), request, response ));
						i = j + 1;
					} else {
						result.append( replace( ch, request, response, time ));
					}
				} else {
					result.append( replace( ch, request, response, time ));
				}
				replace = false;
			} else if ( ch == '%' ) {
				replace = true;
			} else {
				result.append( ch );
			}
		}
		return result.toString();
	}


	/**
	 * Maps a one-letter code to its value. Unknown letters come back as "???x???" and null values
	 * as "". 'b' prints "-" for a buffer size of 0 or less, while 'B' prints the raw size. 'l' and
	 * 's' are always "-". 'T' turns milliseconds into seconds, so 1500 becomes "1.500".
	 */
	private String replace( char chr, HttpServletRequest request, HttpServletResponse response, long time ) {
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
			if ( null != request ) {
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
			if ( null != request ) {
				query = request.getQueryString();
			}
			if (query != null) {
				value = "?" + query;
			} else {
				value = "";
			}
		} else if (chr == 'r') {
			StringBuffer sb = new StringBuffer();
			if ( null != request ) {
				sb.append( request.getMethod() );
				sb.append( space );
				sb.append( request.getRequestURI() );
				if ( request.getQueryString() != null) {
					sb.append( '?' );
					sb.append( request.getQueryString() );
				}
				sb.append( space );
				sb.append( request.getProtocol() );
			} else {
				sb.append( "- - " );
				sb.append( request.getProtocol() );
			}

			value = sb.toString();
		} else if (chr == 'S') {
			try {
				// getSession(false) gives null when no session exists. The resulting exception is
				// caught and "-" is logged, so logging never creates a session.
				value = request.getSession( false ).getId();
			} catch ( Throwable ex ) {
				value = "-";
			}
		} else if (chr == 's') {
			value = "-";
		} else if (chr == 'T') {
			value = timeTakenFormatter.format( time / 1000.0 );
		} else if (chr == 'u') {
			if (null != request) {
				final UserDto user = ControllerUtils.getCurrentUser( request );
				// The id is logged only when a current user with a non-null id is found; otherwise
				// the code falls through to "-".
				if (user != null && user.getId() != null) {
					value = user.getId().toString();
				}
			}
			if (value == null) {
				value = "-";
			}
		} else if (chr == 'U') {
			if (null != request) {
				value = request.getRequestURI();
			} else {
				value = "-";
			}
		} else if (chr == 'v') {
			value = request.getServerName();
		} else {
			value = "???" + (char) chr + "???";
		}
		return (value == null) ? "" : value;
	}

	/**
	 * Resolves a named value by type letter: r request attribute, s session attribute, i header, c
	 * value of the first cookie with that name. 'o' always yields "??" and other letters "???". A
	 * null result becomes "-", other objects use toString, and if toString throws, "-" is
	 * returned.
	 */
	private String replace( String header, char type, HttpServletRequest request, HttpServletResponse response) {
		Object value = null;

		// Resolve the specified header
		switch (type) {
		case 'r' :
			try {
				value = request.getAttribute( header );
			} catch ( Throwable ex ) {
				value = "??";
			}
			break;

		case 's' :
			try {
				// With no session the call throws, value stays null, and "-" is logged.
				value = request.getSession( false ).getAttribute( header );
			} catch( Throwable ex ) {
				value = null;
			}
			break;

		case 'o' :
			value = "??";
			break;

		case 'i' :
			if ( null != request ) {
				value = request.getHeader( header );
			} else {
				value = "??";
			}
			break;

		case 'c' :
			Cookie [] c = request.getCookies();
			for( int i = 0; c != null && i < c.length; i++ ) {
				if ( header.equals( c[i].getName() )) {
					value = c[i].getValue();
					break;
				}
			}
			break;

		default :
			// Unknown type
			value = "???";

		}


		// Format the result
		try {
			if ( null == value ) {
				return( "-" );
			} else if ( value instanceof String ) {
				return( (String) value );
			} else {
				return( value.toString() );
			}
		} catch( Throwable t ) {
			return "-";
		}
	}

	/**
	 * Requests running longer than this (configured in seconds, converted to ms in init) are logged as slow by the thread monitor.
	 */
	private long slowStatementDurationInterval = 30;
	/**
	 * Seconds, multiplied by 1000 in init. A result of zero or less leaves the monitor
	 * unscheduled.
	 */
	private int threadMonitorInterval = 120;
	private Timer threadMonitorTimer = null;

	@Override
	public void init( FilterConfig config ) throws  ServletException {
		// trimToNull makes blank parameters fall back to the defaults. NumberUtils returns the
		// given default for missing or unparsable numbers.
		pattern = StringUtils.defaultString( StringUtils.trimToNull( config.getInitParameter( "pattern" )), pattern  );
		space = StringUtils.defaultString( StringUtils.trimToNull( config.getInitParameter( "space" )), space );
		slowStatementDurationInterval = NumberUtils.toLong( config.getInitParameter( "slow-statement-duration-interval" ), slowStatementDurationInterval );
		slowStatementDurationInterval *= 1000;

		threadMonitorInterval = NumberUtils.toInt( config.getInitParameter( "thread-monitor-interval" ), threadMonitorInterval );
		threadMonitorInterval *= 1000;

		final String logElapsedTimeValue = StringUtils.trimToNull( config.getInitParameter( "log-elapsed-time" ) );
		if ( logElapsedTimeValue != null ) {
			logElapsedTime = Boolean.parseBoolean( logElapsedTimeValue );
		}

		if ( threadMonitorInterval > 0 ) {
			// A daemon timer does not keep the JVM alive. The first run is immediate, then it runs
			// every threadMonitorInterval ms.
			threadMonitorTimer = new Timer( true );
			threadMonitorTimer.schedule( new ThreadMonitor(), 0, threadMonitorInterval );
		}
	}

	@Override
	public void destroy() {
		if ( threadMonitorTimer != null ) {
			threadMonitorTimer.cancel();
			threadMonitorTimer = null;
		}
	}

	/**
	 * Hashtable makes each put and remove from request threads synchronized. The monitor iterates
	 * without holding the lock, so a concurrent change can raise ConcurrentModificationException,
	 * which run swallows, ending that pass early.
	 */
	private final Map threadMap = new Hashtable();

	/**
	 * State captured on entry to doFilter and read by the monitor from its timer thread: request,
	 * id, start time and handling thread.
	 */
	class ThreadStatistic {
		private HttpServletRequest request;
		private String requestId;
		private Date startedAt;
		private Thread thread;

		ThreadStatistic( final HttpServletRequest request, final String requestId ) {
			this.request = request;
			this.startedAt = new Date();
			this.thread = Thread.currentThread();
			this.requestId = requestId;
		}
	}

	/**
	 * On each run it compares the current time with every entry's start. With the default 30 s
	 * threshold, a request started 45000 ms earlier is warned as "elapsed: 45 secs." and numbered
	 * in sequence within the pass.
	 */
	class ThreadMonitor extends TimerTask {
		private final Logger monitorLogger = Logger.getLogger( ThreadMonitor.class );

		@Override
		public void run() {
			int slowRequests = 0;

			if ( !threadMap.isEmpty() ) {
				final long now = System.currentTimeMillis();
				final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss,S" );

				try {
					for ( final Iterator it=threadMap.values().iterator(); it.hasNext(); ) {
						final ThreadStatistic threadStatistic = (ThreadStatistic)it.next();
						final long duration = (now - threadStatistic.startedAt.getTime());

						if ( duration > slowStatementDurationInterval ) {
							++slowRequests;
							final HttpServletRequest request = threadStatistic.request;
							final String queryString = request.getQueryString();
							// The user name comes from the live request object while that request
							// may still be running on its own thread.
							final UserDto user = ControllerUtils.getCurrentUser( request );
							final String userString = user == null ? "-" : user.getName();

							monitorLogger.warn( slowRequests + ". " + threadStatistic.requestId + " " + getRequestPathInfo(request) + (StringUtils.isEmpty( queryString ) ? "" : "?" + queryString) + " user: " + userString + " elapsed: " + (duration / 1000 ) + " secs. started: " + dateFormat.format( threadStatistic.startedAt ) + " [" + threadStatistic.thread.getName() + "]"  );
						}
					}
				} catch ( ConcurrentModificationException ex ) {
					// ignore it
				} catch ( Throwable ex ) {
					monitorLogger.warn( ex.toString(), ex );
				}
			}

			// The debug summary is written even when the map is empty, giving 0/0 plus the JVM's
			// active thread count.
			if ( monitorLogger.isDebugEnabled() ) {
				monitorLogger.debug( "Slow/total requests: " + slowRequests + "/" + threadMap.size() + " threads: " + Thread.activeCount() );
			}
		}

	}

	/**
	 * Returns the servlet path, or the path info when the servlet path is null or empty. It may
	 * return null if both are.
	 */
	protected String getRequestPathInfo( final HttpServletRequest req ) {
		String path = req.getServletPath();
		if ( path == null || path.length() == 0 ) {
			path = req.getPathInfo();
		}
		return path;
	}

	/**
	 * Writes every header and the first value of each parameter verbatim at trace level.
	 */
	protected void logRequestParameters( final HttpServletRequest request ) {
		logger.trace( "servletPath <" + request.getServletPath() + ">" );
		logger.trace( "pathInfo <" + request.getPathInfo() + ">" );

		logger.trace( "request-uri <" + request.getRequestURI() + ">" );
		logger.trace( "request-url <" + request.getRequestURL() + ">" );

		logger.trace("-------------- Request Headers ---------------------");
		for ( Enumeration en = request.getHeaderNames(); en.hasMoreElements(); ) {
			final String name = (String)en.nextElement();
			final String value = request.getHeader( name );
			logger.trace( "Header <" + name + "> value: <" + value + ">" );
		}

		logger.trace("-------------- Request Parameters ---------------------");
		for ( Enumeration en = request.getParameterNames(); en.hasMoreElements();  ) {
			final String name = (String)en.nextElement();
			final String value = request.getParameter( name );
			logger.trace("Parameter <" + name + "> value: <" + value + ">");
		}
	}
}
