/*
 * Builds an HTTP/1.1 response for a servlet and writes it straight onto the client socket's output
 * stream. Status, content type, length, headers and cookies collect in fields until sendHeader
 * writes the status line and all headers once and sets headerSent, after which the status, type
 * and length setters throw IllegalStateException. Body bytes go through either a PrintWriter or a
 * ServletOutputStream, never both, each buffered over the same socket stream. close() sends any
 * unsent header, logs a transfer line and closes those streams. While the including flag is set,
 * most mutators return without effect, and the error and redirect paths write a whole HTML page
 * themselves and close the stream.
 */
package com.obvofen.http;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class HttpResponse implements HttpReasonPhrases, HttpHeaders,
                                     HttpServletResponse {
  /**
   * Each status and header line ends with CRLF, and one extra CRLF line ends the header block.
   */
  public static final String CRLF = "\r\n";

  private HttpServer server;
  private HttpRequest req;
  private Socket socket;
  /**
   * Copied from the server once, this decides whether a new session is announced by cookie in
   * sendHeader or by URL rewriting in encodeURL.
   */
  private int sessionType;
  /**
   * Raw socket stream shared by header writing, both body wrappers and the error and redirect
   * pages.
   */
  private OutputStream os;
  private javax.servlet.ServletOutputStream sos;
  private PrintWriter pw;

  protected HttpResponse (HttpServer server, HttpRequest req, Socket socket)
    throws IOException
  {
    this.server = server;
    this.req = req;
    this.socket = socket;
    sessionType = server.getSessionType();
    os = socket.getOutputStream();
  }

  /**
   * Writes a complete response with a small HTML page and closes the stream, which also closes the
   * socket. It returns the page length in chars. For example, code 404 and "Not Found" give status
   * line "404 Not Found", a page of 19+13+25+13+19 = 89 chars and "Content-Length: 89".
   * IOExceptions are swallowed, so the length is returned even if the client is gone.
   */
  public static int sendError (OutputStream os, int code, String reasonPhrase) {
    StringBuffer statusLine = new StringBuffer();
    statusLine.append(code);
    statusLine.append(" ");
    statusLine.append(reasonPhrase);
    String contentType = "Content-Type: text/html";
    StringBuffer content = new StringBuffer();
    content.append("<html><head><title>");
    content.append(statusLine);
    content.append("</title></head><body><h1>");
    content.append(statusLine);
    content.append("</h1></body></html>");

    StringBuffer contentLength = new StringBuffer("Content-Length");
    contentLength.append(": ");
    contentLength.append(content.length());

    try {
      os.write("HTTP/1.1".getBytes());
      os.write(' ');
      os.write(statusLine.toString().getBytes());
      os.write(CRLF.getBytes());

      os.write(contentType.getBytes());
      os.write(CRLF.getBytes());
      os.write(contentLength.toString().getBytes());
      os.write(CRLF.getBytes());
      os.write(CRLF.getBytes());
      os.write(content.toString().getBytes());
      os.close();
    } catch (IOException ignore) {}

    return content.length();
  }

  protected void sendHeader () {
    if (headerSent) return;
    // The default headers are set even when an included servlet sends the header first.
    boolean savedIncluding = including;
    // addCookie, setHeader and removeHeader return early while including, so the flag is cleared
    // here to let the default headers below take effect, and it is restored at the end.
    including = false;
    try {
      StringBuffer statusLine = new StringBuffer("HTTP/1.1");
      statusLine.append(" ");
      statusLine.append(statusCode);
      statusLine.append(" ");
      statusLine.append(stripLineBreaks(reasonPhrase));
      statusLine.append(CRLF);

      // Default headers...
      setDateHeader("Date", System.currentTimeMillis());
      setHeader("Server", "SSC Web Server/1.0");
      setHeader("Content-Type", type);

      // -1 means the length is unknown, and then no Content-Length header is written.
      if (contentLength >= 0) {
        setHeader("Content-Length", Integer.toString(contentLength));
      }

      // Add session cookie if one was created and the session type is cookies.
      if (sessionType == HttpServer.SESSION_TYPE_COOKIE) {
        // getSession(false) does not create a session, and only a session still marked new gets
        // the cookie, so the cookie is added once per session.
        javax.servlet.http.HttpSession session = req.getSession(false);
        if (session != null && session.isNew()) {
          addCookie(new Cookie(server.getSessionName(), session.getId()));
        }
      }

      // headers
      Enumeration e = headers.keys();
      String key;
      while (e.hasMoreElements()) {
        key = (String)e.nextElement();
        Enumeration ee = ((Vector)headers.get(key)).elements();
        while (ee.hasMoreElements()) {
          statusLine.append(key);
          statusLine.append(": ");
          statusLine.append(ee.nextElement());
          statusLine.append(CRLF);
        }
      }

      // cookies
      Enumeration ee = cookies.elements();
      while (ee.hasMoreElements()) {
        Cookie cookie = (Cookie)ee.nextElement();
        statusLine.append("Set-Cookie");
        statusLine.append(": ");
        statusLine.append(stripLineBreaks(cookieToString(cookie)));
        statusLine.append(CRLF);
      }

      // terminating new line
      statusLine.append(CRLF);

      // Write header.
      os.write(statusLine.toString().getBytes());

      // Force write.
      os.flush();
    } catch (IOException e) {
      // A write failure is only logged, and headerSent is still set below, so the header is never
      // retried.
      server.log("Exception in sendHeader(): " + e);
    }
    including = savedIncluding;
    headerSent = true;
  }

  /**
   * Only the first call logs the transfer and closes anything. The writer or servlet stream is
   * closed before the socket stream so its buffered body bytes reach the socket first. A header
   * that has not gone out is sent first.
   */
  void close () throws IOException {
    if (!closed) {
      closed = true;

      // A response without a body still sends its header, unless sendError closed the socket.
      if (!socket.isClosed()) sendHeader();

      // Log an entry for this transfer.
      server.logTransfer(getTransferLogMessage());

      // Close the print writer or output stream.
      if (pw != null) {
        pw.close();
      }
      if (sos != null) {
        sos.close();
      }

      // Close the socket output stream.
      os.close();
    }
  }

  /**
   * Builds one access-log line with these fields in order: client address, "-", remote user or
   * "-", [current local time], "method path protocol" or "-", status, content length or "-", and
   * then the quoted Referer and User-Agent. Absent referer and agent give empty quotes.
   */
  protected String getTransferLogMessage () {
    StringBuffer message = new StringBuffer();
    message.append(socket.getInetAddress().getHostAddress());
    message.append(" - ");
    String remoteUser = req.getRemoteUser();
    if (remoteUser != null) {
      message.append(remoteUser);
    }
    else {
      message.append("-");
    }
    message.append(" [");
    message.append(new Date().toString());
    message.append("] \"");
    String method = req.getMethod();
    String requestPath = req.getVerbatimRequestPath();
    String protocol = req.getProtocol();
    // If any one of method, path or protocol is null, the whole request field becomes "-".
    if (method != null && requestPath != null && protocol != null) {
      message.append(method);
      message.append(" ");
      message.append(requestPath);
      message.append(" ");
      message.append(protocol);
    }
    else {
      message.append("-");
    }
    message.append("\" ");
    message.append(statusCode);
    message.append(" ");
    if (contentLength > -1) {
      message.append(contentLength);
    }
    else {
      message.append("-");
    }
    message.append(" \"");
    String referer = req.getHeader("Referer");
    if (referer != null) {
      message.append(referer);
    }
    message.append("\" \"");
    String agent = req.getHeader("User-Agent");
    if (agent != null) {
      message.append(agent);
    }
    message.append("\"");
    return message.toString();
  }

  // Remove CR and LF characters so a value stays on one header line.
  private static String stripLineBreaks (String s) {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\r' && c != '\n') {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // Encode text for inclusion in HTML content or attribute values.
  private static String escapeHtml (String s) {
    if (s == null) return "";
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // Form a Set-Cookie header string for the given cookie.
  protected static String cookieToString (Cookie cookie) {
    StringBuffer sb = new StringBuffer(cookie.getName());
    sb.append("=");
    sb.append(cookie.getValue());
    String path = cookie.getPath();
    if (path != null && !path.equals("")) {
      sb.append("; path=");
      sb.append(path);
    }
    String domain = cookie.getDomain();
    if (domain != null && !domain.equals("")) {
      sb.append("; domain=");
      sb.append(domain);
    }
    if (cookie.getSecure()) {
      sb.append("; secure");
    }
    return sb.toString();
  }

  /*** HttpServletResponse Interface ***/

  // status
  private int statusCode = SC_OK;
  private String reasonPhrase = "OK";

  // body
  private int contentLength = -1;
  private String type = "text/plain";

  // headers
  private Hashtable headers = new Hashtable();
  private Vector cookies = new Vector();

  /**
   * Set by sendHeader and reported by isCommitted. Once it is true, the status, type, length,
   * reset and redirect paths refuse changes.
   */
  protected boolean headerSent;

  /**
   * Makes close() act only on its first call.
   */
  protected boolean closed;

  /**
   * Set by NamedRequestDispatcher.include around an included servlet so that servlet cannot change
   * the status or headers.
   */
  protected boolean including;

  public boolean isIncluding() {
    return including;
  }

  public void setIncluding(boolean including) {
    this.including = including;
  }

  /*** HttpServletResponse Implementation ***/

  public static final String[] days = { "Sun, ", "Mon, ", "Tue, ", "Wed, ",
                                        "Thu, ", "Fri, ", "Sat, "};



  // This interface specifies that buffering is optional.
  public void flushBuffer () {
    // Only the header is sent here. Body bytes still held in the writer or servlet stream buffer
    // are not flushed.
    sendHeader();
  }


  // This interface specifies that buffering is optional.
  public int getBufferSize () {
    return 0;
  }


  public String getCharacterEncoding () {
    return System.getProperty("file.encoding");
  }


  public Locale getLocale () {
    return Locale.getDefault();
  }


  public javax.servlet.ServletOutputStream getOutputStream () throws IOException {
    // The writer and the servlet stream exclude each other, because both would write through their
    // own buffers onto the same socket stream.
    if (pw != null) {
      throw new IllegalStateException("getWriter() already called.");
    }
    // Fetching the stream commits the response, so the status and headers must be set before this
    // call.
    sendHeader();
    if (sos == null) {
      sos = new ServletOutputStream(new BufferedOutputStream(
                                    os, server.getBufferSize()));
    }
    return sos;
  }


  public PrintWriter getWriter () throws IOException {
    if (sos != null) {
      throw new IllegalStateException("getOutputStream() already called.");
    }
    // The writer is created before the header is sent, but the header bypasses it, so the order on
    // the wire stays header first.
    if (pw == null) {
      // The OutputStreamWriter adapts the byte stream to
      // a character stream.
      pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os),
                                              server.getBufferSize()));
    }
    sendHeader();
    return pw;
  }


  public boolean isCommitted () {
    return headerSent;
  }


  public void reset () {
    // During an include, reset is ignored. Otherwise it restores the same defaults as the field
    // initializers. It does not touch an existing writer or stream.
    if (isIncluding()) return;

    if (headerSent) {
      throw new IllegalStateException("Header already sent.");
    }

    // status
    statusCode = SC_OK;
    reasonPhrase = "OK";
    // body
    contentLength = -1;
    type = "text/plain";
    // headers
    headers.clear();
    cookies.removeAllElements();
  }


  public void setBufferSize (int bufferSize) {
    // This interface specifies that buffering is optional.
  }


  public void setContentLength (int len) {
    if (isIncluding()) return;

    if (headerSent) {
      throw new IllegalStateException("Header already sent.");
    }
    contentLength = len;
  }


  public void setContentType (String type) {
    if (isIncluding()) return;

    if (headerSent) {
      throw new IllegalStateException("Header already sent.");
    }
    this.type = type;
  }


  public void setLocale (Locale loc) {
    // The default locale is always used.
  }



  /**
   * Cookies are only written by sendHeader, so one added after the header went out is stored but
   * never sent.
   */
  public void addCookie (Cookie cookie) {
    if (isIncluding()) return;

    cookies.addElement(cookie);
  }


  public void addDateHeader (String name, long date) {
    Date time = new Date(date);
    // The weekday is taken in GMT, as the date is.
    Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    gmt.setTime(time);
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes days. The value
    // becomes the weekday prefix followed by toGMTString's "d mon yyyy hh:mm:ss GMT".
    StringBuffer sb = new StringBuffer(days[gmt.get(Calendar.DAY_OF_WEEK) - 1]);
    sb.append(time.toGMTString());
    addHeader(name, sb.toString());
  }


  public void addHeader (String name, String value) {
    // A null or empty name, or any call during an include, is ignored. Values are appended, so
    // repeated names keep every value in the order added.
    if (name == null || name.length() == 0 || isIncluding()) return;
    if (value == null) {
      value = "";
    }
    name = stripLineBreaks(name);
    value = stripLineBreaks(value);

    // add the header value to a vector of header values
    Vector vect = (Vector)headers.get(name);
    if (vect == null) {
      vect = new Vector();
      headers.put(name, vect);
    }
    vect.addElement(value);
  }


  public void addIntHeader (String name, int value) {
    addHeader(name, String.valueOf(value));
  }


  public boolean containsHeader (String name) {
    // Requires an exact-case match of the stored name.
    return headers.containsKey(name);
  }


  public String encodeRedirectURL (String url) {
    return encodeURL(url);
  }


  public String encodeRedirectUrl (String url) {
    return encodeRedirectURL(url);
  }


  /**
   * Adds the session pair as the first query parameter. With session name sid and id 42, "/a"
   * gives "/a?sid=42", "/a?x=1" gives "/a?sid=42&x=1", and "/a?" gives "/a?sid=42" because nothing
   * follows the '?'.
   */
  public String encodeURL (String url) {
    // Only path-based sessions need URL rewriting.
    if (sessionType != HttpServer.SESSION_TYPE_URL) return url;

    // No session, no encoding necessary.
    if (req.getSession(false) == null) return url;

    // Form the session identifier name/value pair.
    StringBuffer pair = new StringBuffer("?");
    pair.append(server.getSessionName());
    pair.append("=");
    pair.append(req.getSession().getId());

    int beginIdx = url.indexOf('?');
    if (beginIdx == -1) beginIdx = url.length();
    StringBuffer ret = new StringBuffer(url.substring(0, beginIdx));
    ret.append(pair);
    // Appending "&" only when something follows the '?' avoids a dangling separator.
    if (beginIdx < url.length() - 1) {
      ret.append("&");
      ret.append(url.substring(beginIdx + 1));
    }
    return ret.toString();
  }


  public String encodeUrl (String url) {
    return encodeURL(url);
  }


  protected void removeHeader (String name) {
    // setHeader, setIntHeader and setDateHeader call this first, so during an include they change
    // nothing at all.
    if (isIncluding()) return;

    headers.remove(name);
  }


  public void sendError (int statusCode) {
    // setStatus throws if the header is already sent, so a late sendError fails before writing
    // anything. The returned page length is stored for the transfer log.
    setStatus(statusCode);
    contentLength = sendError(os, statusCode, "Reason phrase not specified.");
  }


  public void sendError (int statusCode, String reasonPhrase) {
    setStatus(statusCode, reasonPhrase);
    contentLength = sendError(os, statusCode, reasonPhrase);
  }


  public void sendRedirect (String location) throws IOException {
    // Status, type and Location are set before sendHeader, which then writes them. The location is
    // HTML-escaped in the page, and in the header it only has line breaks removed.
    if (headerSent) {
      throw new IllegalStateException("Header already sent.");
    }
    setStatus(SC_MOVED_TEMPORARILY, "Temporary Redirect");
    setContentType("text/html");
    setHeader("Location", location);

    String title = "Redirecting...";
    StringBuffer content = new StringBuffer("<html><head>");
    content.append("<head>");
    content.append("<title>");
    content.append(title);
    content.append("</title></head><body><h1>");
    content.append(title);
    content.append("</h1>");
    content.append("The page you requested has moved to ");
    content.append("<a href=\"");
    content.append(escapeHtml(location));
    content.append("\">");
    content.append(escapeHtml(location));
    content.append("</a>");
    content.append("</body></html>");

    // The length goes in as a header value, not into contentLength, so the transfer log shows "-"
    // for a redirect.
    setHeader("Content-Length",
              Integer.toString(content.length()));
    sendHeader();
    os.write(content.toString().getBytes());
    // Closing the socket stream ends the response, and close() later finds the socket closed and
    // skips sendHeader.
    os.close();
  }


  public void setDateHeader (String name, long date) {
    // A remove-then-add pair gives replace semantics, so every earlier value of that name is
    // dropped.
    removeHeader(name);
    addDateHeader(name, date);
  }


  public void setHeader (String name, String value) {
    removeHeader(name);
    addHeader(name, value);
  }


  public void setIntHeader (String name, int value) {
    removeHeader(name);
    addIntHeader(name, value);
  }


  public void setStatus (int statusCode) {
    if (isIncluding()) return;

    // The placeholder phrase is what appears in the status line unless the two-argument form is
    // used.
    setStatus(statusCode, "Reason phrase not specified.");
  }


  public void setStatus (int statusCode, String reasonPhrase) {
    if (isIncluding()) return;

    if (headerSent) {
      throw new IllegalStateException("Header already sent.");
    }
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
  }
}
