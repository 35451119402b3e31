package com.obvofen.http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * Reads one request from the socket: the request line, the headers and, for a url-encoded POST,
 * the form body. The path fields are set by PathRequestDispatcher for the servlet it dispatches to
 * and restored afterwards; until then requestPath holds the decoded path with the query string.
 */
public class HttpRequest implements HttpHeaders, HttpStatusCodes,
                                    HttpReasonPhrases, HttpServletRequest {

  /**
   * Every live session by id. HttpSession.invalidate removes its own; the reaper scans it.
   */
  static Hashtable sessions = new Hashtable();

  // The reaper starts with the first request, once.
  private static HttpSessionReaper reaper = new HttpSessionReaper();

  static void removeSession (String id) {
    sessions.remove(id);
  }

  String requestPath;
  String requestURI;
  String[] servletPathAndName = new String[2];
  String pathInfo;
  String queryString;

  private HttpServer server;
  private Socket socket;
  private InputStream in;
  private String method;
  private String verbatimRequestPath;
  private String protocol;
  // Lower-case name to a Vector of values.
  private Hashtable headers = new Hashtable();
  // Name to a Vector of String[]; the last element holds the values in force.
  private Hashtable parameters = new Hashtable();
  private Hashtable attributes = new Hashtable();
  private Cookie[] cookies;
  private ServletInputStream body;
  private boolean bodyStreamUsed;
  private BufferedReader bodyReader;
  private String requestedSessionId;
  private boolean sessionIdFromCookie;
  private HttpSession session;
  private String sessionId;

  /**
   * A malformed request line, header, escape or form body throws a 400 HttpException.
   */
  protected HttpRequest (HttpServer server, Socket socket)
    throws IOException, HttpException
  {
    this.server = server;
    this.socket = socket;
    in = new BufferedInputStream(socket.getInputStream());

    StringTokenizer st = new StringTokenizer(readLine(), " ");
    if (st.countTokens() != 3) {
      throw new HttpException(SC_BAD_REQUEST, RP_BAD_REQUEST);
    }
    method = st.nextToken();
    verbatimRequestPath = st.nextToken();
    protocol = st.nextToken();
    if (!verbatimRequestPath.startsWith("/") || !protocol.startsWith("HTTP/")) {
      throw new HttpException(SC_BAD_REQUEST, RP_BAD_REQUEST);
    }

    String line;
    while ((line = readLine()).length() > 0) {
      int colon = line.indexOf(':');
      if (colon <= 0) {
        throw new HttpException(SC_BAD_REQUEST, RP_BAD_REQUEST);
      }
      String name = line.substring(0, colon).trim().toLowerCase();
      Vector values = (Vector)headers.get(name);
      if (values == null) {
        values = new Vector();
        headers.put(name, values);
      }
      values.addElement(line.substring(colon + 1).trim());
    }

    requestURI = verbatimRequestPath;
    int start = requestURI.indexOf('?');
    if (start != -1) {
      queryString = requestURI.substring(start + 1);
      requestURI = requestURI.substring(0, start);
    }

    // The query parameters reach the servlet through the dispatch of requestPath, which pushes
    // them over the form parameters.
    Hashtable query = new Hashtable();
    try {
      // A '+' in a path stands for itself.
      requestPath = URLDecoder.decode(requestURI.replace("+", "%2B"), "UTF-8");
      if (queryString != null) {
        requestPath = requestPath + "?" + queryString;
        query = HttpUtils.parseQueryString(queryString);
      }
      body = new BodyInputStream(getContentLength());
      String type = getContentType();
      if ("POST".equals(method) && type != null
          && type.startsWith("application/x-www-form-urlencoded")) {
        Hashtable form = HttpUtils.parsePostData(getContentLength(), body);
        Enumeration e = form.keys();
        while (e.hasMoreElements()) {
          String name = (String)e.nextElement();
          pushParameter(name, (String[])form.get(name));
        }
      }
    }
    catch (IllegalArgumentException e) {
      throw new HttpException(SC_BAD_REQUEST, RP_BAD_REQUEST);
    }

    cookies = parseCookies();
    findSession(query);
  }

  /**
   * One line without its CR LF, read as ISO-8859-1. The stream ending first is a bad request.
   */
  private String readLine () throws IOException, HttpException {
    StringBuffer line = new StringBuffer();
    int c;
    while ((c = in.read()) != '\n') {
      if (c < 0) {
        throw new HttpException(SC_BAD_REQUEST, RP_BAD_REQUEST);
      }
      if (c != '\r') {
        line.append((char)c);
      }
    }
    return line.toString();
  }

  // Cookies from every Cookie header. Attributes such as $Path and names that Cookie refuses are
  // passed over.
  private Cookie[] parseCookies () {
    Vector found = new Vector();
    Enumeration e = getHeaders(COOKIE);
    while (e.hasMoreElements()) {
      StringTokenizer st = new StringTokenizer((String)e.nextElement(), ";,");
      while (st.hasMoreTokens()) {
        String pair = st.nextToken().trim();
        int eq = pair.indexOf('=');
        if (eq <= 0 || pair.startsWith("$")) continue;
        String value = pair.substring(eq + 1).trim();
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        try {
          found.addElement(new Cookie(pair.substring(0, eq).trim(), value));
        }
        catch (IllegalArgumentException ignore) {}
      }
    }
    Cookie[] result = new Cookie[found.size()];
    found.copyInto(result);
    return result;
  }

  // The requested session comes from the cookie or the URL parameter named session.name, as
  // session.type says. A known one counts as accessed.
  private void findSession (Hashtable query) {
    String name = server.getSessionName();
    int type = server.getSessionType();
    if (type == HttpServer.SESSION_TYPE_COOKIE) {
      for (int i = 0; i < cookies.length; i++) {
        if (cookies[i].getName().equals(name)) {
          requestedSessionId = cookies[i].getValue();
          sessionIdFromCookie = true;
        }
      }
    }
    else if (type == HttpServer.SESSION_TYPE_URL) {
      String[] ids = (String[])query.get(name);
      if (ids != null) {
        requestedSessionId = ids[0];
      }
    }
    if (requestedSessionId != null) {
      session = (HttpSession)sessions.get(requestedSessionId);
      if (session != null) {
        sessionId = requestedSessionId;
        session.setLastAccessedTime();
      }
    }
  }

  /**
   * The request target as it came in, query string included, for the transfer log.
   */
  protected String getVerbatimRequestPath () {
    return verbatimRequestPath;
  }

  /**
   * A dispatch's values for a name come before the request's own until popParameter.
   */
  protected void pushParameter (String name, String[] values) {
    String[] old = getParameterValues(name);
    if (old != null) {
      String[] both = new String[values.length + old.length];
      System.arraycopy(values, 0, both, 0, values.length);
      System.arraycopy(old, 0, both, values.length, old.length);
      values = both;
    }
    Vector stack = (Vector)parameters.get(name);
    if (stack == null) {
      stack = new Vector();
      parameters.put(name, stack);
    }
    stack.addElement(values);
  }

  protected void popParameter (String name) {
    Vector stack = (Vector)parameters.get(name);
    if (stack == null) return;
    stack.removeElementAt(stack.size() - 1);
    if (stack.isEmpty()) {
      parameters.remove(name);
    }
  }

  /**
   * The body, ending after Content-Length bytes so that a servlet reading to its end does not
   * wait on the open connection. Without a length there is no body.
   */
  private class BodyInputStream extends ServletInputStream {
    private int remaining;

    BodyInputStream (int length) {
      remaining = length;
    }

    public int read () throws IOException {
      if (remaining <= 0) return -1;
      int b = in.read();
      if (b >= 0) remaining--;
      return b;
    }
  }

  /*** ServletRequest Implementation ***/

  public Object getAttribute (String name) {
    return attributes.get(name);
  }

  public Enumeration getAttributeNames () {
    return attributes.keys();
  }

  public String getCharacterEncoding () {
    String type = getContentType();
    if (type == null) return null;
    int i = type.toLowerCase().indexOf("charset=");
    if (i == -1) return null;
    String charset = type.substring(i + 8);
    int semi = charset.indexOf(';');
    if (semi != -1) {
      charset = charset.substring(0, semi);
    }
    return charset.trim();
  }

  public int getContentLength () {
    return getIntHeader(CONTENT_LENGTH);
  }

  public String getContentType () {
    return getHeader(CONTENT_TYPE);
  }

  /**
   * The body is read either as bytes or as characters, never both.
   */
  public ServletInputStream getInputStream () throws IOException {
    if (bodyReader != null) {
      throw new IllegalStateException("getReader() already called.");
    }
    bodyStreamUsed = true;
    return body;
  }

  public Locale getLocale () {
    return (Locale)getLocales().nextElement();
  }

  // Accept-Language in the order given, else the server's default locale.
  public Enumeration getLocales () {
    Vector locales = new Vector();
    String value = getHeader(ACCEPT_LANGUAGE);
    if (value != null) {
      StringTokenizer st = new StringTokenizer(value, ",");
      while (st.hasMoreTokens()) {
        String tag = st.nextToken();
        int semi = tag.indexOf(';');
        if (semi != -1) {
          tag = tag.substring(0, semi);
        }
        tag = tag.trim();
        if (tag.length() > 0 && !tag.equals("*")) {
          locales.addElement(Locale.forLanguageTag(tag));
        }
      }
    }
    if (locales.isEmpty()) {
      locales.addElement(Locale.getDefault());
    }
    return locales.elements();
  }

  public String getParameter (String name) {
    String[] values = getParameterValues(name);
    if (values == null || values.length == 0) return null;
    return values[0];
  }

  public Enumeration getParameterNames () {
    return parameters.keys();
  }

  public String[] getParameterValues (String name) {
    Vector stack = (Vector)parameters.get(name);
    if (stack == null) return null;
    return (String[])stack.lastElement();
  }

  public String getProtocol () {
    return protocol;
  }

  public BufferedReader getReader () throws IOException {
    if (bodyStreamUsed) {
      throw new IllegalStateException("getInputStream() already called.");
    }
    if (bodyReader == null) {
      String encoding = getCharacterEncoding();
      if (encoding == null) {
        encoding = "ISO-8859-1";
      }
      bodyReader = new BufferedReader(new InputStreamReader(body, encoding));
    }
    return bodyReader;
  }

  public String getRealPath (String path) {
    return server.getRealPath(path);
  }

  public String getRemoteAddr () {
    return socket.getInetAddress().getHostAddress();
  }

  public String getRemoteHost () {
    return socket.getInetAddress().getHostName();
  }

  /**
   * A path without a leading '/' is taken against the current servlet path and path info.
   */
  public RequestDispatcher getRequestDispatcher (String path) {
    if (!path.startsWith("/")) {
      String current = getServletPath();
      if (pathInfo != null) {
        current = current + pathInfo;
      }
      path = current.substring(0, current.lastIndexOf('/') + 1) + path;
    }
    return server.getRequestDispatcher(path);
  }

  public String getScheme () {
    return HttpServer.DEFAULT_SCHEME;
  }

  // From the Host header, else this end of the socket.
  public String getServerName () {
    String host = getHeader(HOST);
    if (host == null) {
      return socket.getLocalAddress().getHostName();
    }
    int colon = host.lastIndexOf(':');
    return (colon == -1) ? host : host.substring(0, colon);
  }

  public int getServerPort () {
    String host = getHeader(HOST);
    int colon = (host == null) ? -1 : host.lastIndexOf(':');
    if (colon == -1) {
      return socket.getLocalPort();
    }
    return Integer.parseInt(host.substring(colon + 1));
  }

  public boolean isSecure () {
    return false;
  }

  public void removeAttribute (String name) {
    attributes.remove(name);
  }

  public void setAttribute (String name, Object value) {
    if (value == null) {
      attributes.remove(name);
    }
    else {
      attributes.put(name, value);
    }
  }

  /*** HttpServletRequest Implementation ***/

  // There is no authentication.
  public String getAuthType () {
    return null;
  }

  // Everything is served from the root context.
  public String getContextPath () {
    return "";
  }

  public Cookie[] getCookies () {
    return cookies;
  }

  public long getDateHeader (String name) {
    String value = getHeader(name);
    if (value == null) return -1;
    try {
      return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                                  Locale.US).parse(value).getTime();
    }
    catch (ParseException e) {
      throw new IllegalArgumentException(value);
    }
  }

  public String getHeader (String name) {
    Vector values = (Vector)headers.get(name.toLowerCase());
    if (values == null) return null;
    return (String)values.firstElement();
  }

  public Enumeration getHeaderNames () {
    return headers.keys();
  }

  public Enumeration getHeaders (String name) {
    Vector values = (Vector)headers.get(name.toLowerCase());
    if (values == null) {
      values = new Vector(0);
    }
    return values.elements();
  }

  public int getIntHeader (String name) {
    String value = getHeader(name);
    if (value == null) return -1;
    return Integer.parseInt(value);
  }

  public String getMethod () {
    return method;
  }

  public String getPathInfo () {
    return pathInfo;
  }

  public String getPathTranslated () {
    if (pathInfo == null) return null;
    return server.getRealPath(pathInfo);
  }

  public String getQueryString () {
    return queryString;
  }

  public String getRemoteUser () {
    return null;
  }

  public String getRequestURI () {
    return requestURI;
  }

  public String getRequestedSessionId () {
    return requestedSessionId;
  }

  public String getServletPath () {
    return servletPathAndName[0];
  }

  public javax.servlet.http.HttpSession getSession () {
    return getSession(true);
  }

  /**
   * A session invalidated during this request no longer counts. A new session gets
   * session.timeout as its max inactive interval.
   */
  public javax.servlet.http.HttpSession getSession (boolean create) {
    if (session != null && sessions.get(sessionId) != session) {
      session = null;
    }
    if (session == null && create) {
      session = new HttpSession(server.getSessionTimeout());
      sessionId = session.getId();
      sessions.put(sessionId, session);
    }
    return session;
  }

  public Principal getUserPrincipal () {
    return null;
  }

  public boolean isRequestedSessionIdFromCookie () {
    return requestedSessionId != null && sessionIdFromCookie;
  }

  public boolean isRequestedSessionIdFromURL () {
    return requestedSessionId != null && !sessionIdFromCookie;
  }

  public boolean isRequestedSessionIdFromUrl () {
    return isRequestedSessionIdFromURL();
  }

  public boolean isRequestedSessionIdValid () {
    return requestedSessionId != null
      && sessions.get(requestedSessionId) != null;
  }

  public boolean isUserInRole (String role) {
    return false;
  }
}
