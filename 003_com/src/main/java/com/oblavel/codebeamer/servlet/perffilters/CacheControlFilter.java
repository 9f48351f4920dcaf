package com.oblavel.codebeamer.servlet.perffilters;

import com.oblavel.codebeamer.Config;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * HttpServlet filter which adds Cache-Control and Last-modified headers to the response for a list of resource paths. 
 * It supports <CODE>If-Modified-Since</CODE> check for the requests with a fixed date value.
 */

public class CacheControlFilter extends URLPatternsFilter {
  /**
   * One shared formatter; SimpleDateFormat is not thread-safe, so it is only used during
   * initialisation.
   */
  private static Logger log = Logger.getLogger(CacheControlFilter.class);
  /**
   * The time part is fixed to midnight, so the header dates name a whole day.
   */
  public static final SimpleDateFormat HTTP_HEADER_DATEFORMAT = new SimpleDateFormat("EEE, d MMM yyyy 00:00:00 z", java.util.Locale.US);
  private String LAST_MODIFIED;
  private String EXPIRES;

  public void destroy() {
  }

  /**
   * defines the static headers. 
   */
  @Override
  protected void initFilterBean() throws ServletException {
    super.initFilterBean();
    
    log.info("init() started");
    final Calendar lastModified = Calendar.getInstance();
    // Last-Modified is set one week before start-up and Expires five years after, both fixed for
    // the filter's lifetime.
    lastModified.add(Calendar.WEEK_OF_YEAR, -1);
    LAST_MODIFIED = HTTP_HEADER_DATEFORMAT.format(lastModified.getTime());

    final Calendar expires = Calendar.getInstance();
    expires.add(Calendar.YEAR, 5);
    EXPIRES = HTTP_HEADER_DATEFORMAT.format(expires.getTime());
    
    log.info("init() completed");
  }

  /**
   * Skips filtering in development mode.
   */
  @Override
  protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
    if (Config.isDevelopmentMode()) {
      log.debug("Disabling CacheControlFilter, because in development mode");
      return true;
    } else {
      return super.shouldNotFilter(request);
    }
  }
  
  /**
   * checks the incoming request for <CODE>If-Modified-Since</CODE> header. Sets status to <CODE>NOT_MODIFIED</CODE> if 
   * the header is present, otherwise processes the chain. Adds all the cache headers to the response in both cases. 
   */
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {

    final String path = request.getServletPath();
    boolean processChain = true;
    if (log.isDebugEnabled()) {
      log.debug("Adding cache headers to response for path = " + path);
    }
    
    // Any If-Modified-Since value gets 304 without comparing dates, because the content is treated
    // as unchanged since start-up.
    final String modHeader = request.getHeader("if-modified-since");

    if(modHeader != null) {// A conditional request

        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        if (log.isDebugEnabled()) {
          log.debug("returning NOT_MODIFIED/304 status for path:" + path);
        }
        processChain = false;
    }    

    // Headers are added before the chain, as a response the chain commits takes no more headers;
    // they are set when the chain is skipped too.
    addCacheHeader(response, path);

    if (processChain) {
      filterChain.doFilter(request, response);
    }
  }

  private void addCacheHeader(HttpServletResponse httpResponse, String path) {
    httpResponse.setHeader("Cache-Control", "max-age=10000000");
    httpResponse.setHeader("Last-Modified", LAST_MODIFIED);
    httpResponse.setHeader("Expires", EXPIRES);
    // The servlet path serves as the ETag, so a resource's tag does not change while its path
    // stays the same.
    httpResponse.setHeader("ETag", path);
  }
}
