package com.obvofen.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * This class implements the <code>RequestDispatcher</code>
 * interface with forwarding and request including limited
 * to the request and response serialized by this server.
 *
 * @see NamedRequestDispatcher
 *
 */

public class PathRequestDispatcher implements RequestDispatcher {

  protected NamedRequestDispatcher namedDispatcher;
  protected String requestPath;
  protected String requestURI;
  protected String servletPath;
  protected String pathInfo;
  protected String queryString;
  protected Hashtable queryParameters;

  /**
   * requestPath carries the query string but requestURI does not. "/a/b" with "x=1" gives
   * requestPath "/a/b?x=1" and requestURI "/a/b".
   */
  protected PathRequestDispatcher (NamedRequestDispatcher namedDispatcher,
                                   String requestPath, String servletPath,
                                   String pathInfo, String queryString) {
    this.namedDispatcher = namedDispatcher;
    this.requestPath = requestPath;
    this.requestURI = requestPath;
    this.servletPath = servletPath;
    this.pathInfo = pathInfo;
    if (queryString != null) {
      this.requestPath = this.requestPath + "?" + queryString;
      this.queryString = queryString;
      queryParameters = HttpUtils.parseQueryString(queryString);
    }
  }

  /**
   * Replaces the request's path fields for the target servlet. All of them, and the pushed query
   * parameters, are restored in finally, so the caller sees its own values even after an
   * exception.
   */
  public void forward (ServletRequest req, ServletResponse resp)
    throws ServletException, IOException
  {
    HttpRequest httpReq = (HttpRequest)req;

    // Save the old values.
    String oldRequestPath = httpReq.requestPath;
    String oldRequestURI = httpReq.requestURI;
    String oldServletPath = httpReq.servletPathAndName[0];
    String oldServletName = httpReq.servletPathAndName[1];
    String oldPathInfo = httpReq.pathInfo;
    String oldQueryString = httpReq.queryString;

    // Update with the new values.
    httpReq.requestPath = requestPath;
    httpReq.requestURI = requestURI;
    httpReq.servletPathAndName[0] = servletPath;
    httpReq.servletPathAndName[1] = namedDispatcher.getName();
    httpReq.pathInfo = pathInfo;
    httpReq.queryString = queryString;
    pushQueryParameters(httpReq);

    try {
      namedDispatcher.forward(req, resp);
    }
    finally {
      // Restore the old values.
      httpReq.requestPath = oldRequestPath;
      httpReq.requestURI = oldRequestURI;
      httpReq.servletPathAndName[0] = oldServletPath;
      httpReq.servletPathAndName[1] = oldServletName;
      httpReq.pathInfo = oldPathInfo;
      httpReq.queryString = oldQueryString;
      popQueryParameters(httpReq);
    }
  }


  /**
   * Leaves the request's own path fields untouched and exposes the target's paths through the
   * include attributes instead. The previous attribute values are restored afterwards, so nested
   * includes give each caller back its own values.
   */
  public void include (ServletRequest req, ServletResponse resp)
    throws ServletException, IOException
  {
    HttpRequest httpReq = (HttpRequest)req;

    // Save the old include attributes.
    String oldRequestURI =
      (String)httpReq.getAttribute(INCLUDE_REQUEST_URI);
    String oldContextPath =
      (String)httpReq.getAttribute(INCLUDE_CONTEXT_PATH);
    String oldServletPath =
      (String)httpReq.getAttribute(INCLUDE_SERVLET_PATH);
    String oldPathInfo =
      (String)httpReq.getAttribute(INCLUDE_PATH_INFO);
    String oldQueryString =
      (String)httpReq.getAttribute(INCLUDE_QUERY_STRING);

    // Set the include attributes for the included resource.
    httpReq.setAttribute(INCLUDE_REQUEST_URI, requestURI);
    httpReq.setAttribute(INCLUDE_CONTEXT_PATH, "/");
    httpReq.setAttribute(INCLUDE_SERVLET_PATH, servletPath);
    httpReq.setAttribute(INCLUDE_PATH_INFO, pathInfo);

    httpReq.setAttribute(INCLUDE_QUERY_STRING, queryString);
    pushQueryParameters(httpReq);

    try {
      namedDispatcher.include(req, resp);
    }
    finally {
      // Restore the old values.
      httpReq.setAttribute(INCLUDE_REQUEST_URI, oldRequestURI);
      httpReq.setAttribute(INCLUDE_CONTEXT_PATH, oldContextPath);
      httpReq.setAttribute(INCLUDE_SERVLET_PATH, oldServletPath);
      httpReq.setAttribute(INCLUDE_PATH_INFO, oldPathInfo);
      httpReq.setAttribute(INCLUDE_QUERY_STRING, oldQueryString);
      popQueryParameters(httpReq);
    }
  }


  /**
   * Each name pushed here is popped once by popQueryParameters, which walks the same keys, so push
   * and pop must stay paired. A dispatcher built without a query string pushes nothing.
   */
  protected void pushQueryParameters (HttpRequest httpReq) {
    if (queryParameters == null) return;

    Enumeration e = queryParameters.keys();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      httpReq.pushParameter(name, (String[])queryParameters.get(name));
    }
  }

  protected void popQueryParameters (HttpRequest httpReq) {
    if (queryParameters == null) return;

    Enumeration e = queryParameters.keys();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      httpReq.popParameter(name);
    }
  }

  // Names of request attributes used when including
  // a resource.
  /**
   * Key to access the requesting URI using getAttribute
   */
  public static final String INCLUDE_REQUEST_URI =
    "javax.servlet.include.request_uri";

  /**
   * Key to access the portion of the context path using getAttribute
   */
  public static final String INCLUDE_CONTEXT_PATH =
    "javax.servlet.include.context_path";

  /**
   * Key to access the request servlet path using getAttribute
   */
  public static final String INCLUDE_SERVLET_PATH =
    "javax.servlet.include.servlet_path";

  /**
   * Key to access the request path info using getAttribute
   */
  public static final String INCLUDE_PATH_INFO =
    "javax.servlet.include.path_info";

  /**
   * Key to access the request query string using getAttribute
   */
  public static final String INCLUDE_QUERY_STRING =
    "javax.servlet.include.query_string";
}
