/*
 * Decides whether a request path is filtered, using an optional include pattern and an optional
 * exclude pattern. Each pattern is built from a path list string, taken either directly or from a
 * filter's includePaths and excludePaths init parameters. A path is filtered only if it passes the
 * include pattern and then the exclude pattern. A side with no pattern places no restriction.
 */
package com.oblavel.codebeamer.servlet.perffilters;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class IncludeExcludeURLPattern {
  
  protected String name;
  private URLPattern includeURLPattern;
  private URLPattern excludeURLPattern;
  
  public IncludeExcludeURLPattern(String name, FilterConfig filterConfig) throws ServletException {
    this(name, filterConfig.getInitParameter("includePaths"), filterConfig.getInitParameter("excludePaths"));
  }
  
  public IncludeExcludeURLPattern(String name, String includePaths, String excludePaths) {
    this.name = name;
    // A null or empty path list leaves that pattern null, so that side is skipped in shouldFilter.
    if (!StringUtils.isEmpty(includePaths)) {
      includeURLPattern = new URLPattern(name);
      includeURLPattern.setType(URLPattern.TYPE.INCLUDE);
      includeURLPattern.setCSVPathList(includePaths);      
    }
    if (!StringUtils.isEmpty(excludePaths)) {
      excludeURLPattern = new URLPattern(name);
      excludeURLPattern.setType(URLPattern.TYPE.EXCLUDE);
      excludeURLPattern.setCSVPathList(excludePaths);      
    }
  }
  
  public boolean shouldFilter(ServletRequest request) {
    String path = URLPattern.getPath(request);
    return shouldFilter(path);
  }
  
  /**
   * With neither pattern the result is true. With only an include pattern, that pattern's answer
   * is returned. The exclude pattern is asked only while the result is still true, so it can veto
   * a path but never admit one.
   */
  public boolean shouldFilter(String path) {
    boolean shouldFilter = true;
    if (includeURLPattern!=null)
      shouldFilter = includeURLPattern.shouldFilter(path);
    if (shouldFilter && excludeURLPattern!=null)
      shouldFilter = shouldFilter && excludeURLPattern.shouldFilter(path);
    return shouldFilter;
  }
  
  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this);
  }
}
