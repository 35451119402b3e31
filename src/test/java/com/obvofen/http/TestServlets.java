/*
 * Servlets and a session listener that the tests load by class name from servlet property files.
 * Two static Vectors record what happens on the server side: initialized gets each servlet's
 * configured name when init runs, and unbound gets a session id when that session's Listener is
 * unbound. Being static, they keep entries across the servers and tests in one JVM, so tests only
 * check that a value is there. Echo reports the request and context; Respond and Dispatch act on
 * their path info; Session counts requests and binds a Listener once per session.
 */
package com.obvofen.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Servlets that the tests map in the servlet property file.
 */
public class TestServlets {

  // Names of the servlets initialized so far.
  static Vector initialized = new Vector();
  // Ids of the sessions whose Listener was told it is unbound.
  static Vector unbound = new Vector();

  /**
   * Writes what it sees, a line "name=value" each; it also tries to set a status and a header.
   */
  public static class Echo extends HttpServlet {
    /**
     * super.init must run first so that getServletName, getInitParameter and getServletContext
     * work; the name is the property prefix, e.g. "pre" for pre.code.
     */
    public void init (ServletConfig config) throws ServletException {
      super.init(config);
      initialized.addElement(config.getServletName());
    }

    /**
     * Overriding service lets GET and POST both reach this code.
     */
    protected void service (HttpServletRequest req, HttpServletResponse resp)
      throws IOException
    {
      // These calls show whether the server honours them; under include it does not.
      resp.setStatus(201, "Created");
      resp.setHeader("X-Echo", "yes");
      PrintWriter out = resp.getWriter();
      out.print("name=" + getServletName() + "\n");
      out.print("method=" + req.getMethod() + "\n");
      out.print("uri=" + req.getRequestURI() + "\n");
      out.print("servletPath=" + req.getServletPath() + "\n");
      out.print("pathInfo=" + req.getPathInfo() + "\n");
      out.print("query=" + req.getQueryString() + "\n");
      String[] a = req.getParameterValues("a");
      // With no "a" parameter this prints "a=null".
      out.print("a=" + (a == null ? null : String.join(",", a)) + "\n");
      out.print("b=" + req.getParameter("b") + "\n");
      out.print("greeting=" + getInitParameter("greeting") + "\n");
      out.print("site=" + getServletContext().getInitParameter("site") + "\n");
      out.print("header=" + req.getHeader("X-Test") + "\n");
      Cookie[] cookies = req.getCookies();
      for (int i = 0; i < cookies.length; i++) {
        out.print("cookie." + cookies[i].getName() + "=" + cookies[i].getValue() + "\n");
      }
      out.print("mime=" + getServletContext().getMimeType("x.gif") + "\n");
      out.print("realPath=" + getServletContext().getRealPath("/res.txt") + "\n");
      // The stream is opened twice: once to see that it exists, once to read its first line.
      if (getServletContext().getResourceAsStream("/res.txt") != null) {
        out.print("resource=" + new BufferedReader(new InputStreamReader(
          getServletContext().getResourceAsStream("/res.txt"))).readLine() + "\n");
      }
      // Each attribute prints null unless this servlet runs through an include.
      String[] include = { "request_uri", "context_path", "servlet_path", "path_info",
                           "query_string" };
      for (int i = 0; i < include.length; i++) {
        String name = "javax.servlet.include." + include[i];
        out.print(name + "=" + req.getAttribute(name) + "\n");
      }
      log("echo ran");
    }
  }

  /**
   * Answers as its path info says.
   */
  public static class Respond extends HttpServlet {
    /**
     * Only GET is handled; a path info not listed writes nothing.
     */
    protected void doGet (HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
    {
      String what = req.getPathInfo();
      if (what.equals("/writer")) {
        resp.setStatus(202, "Accepted");
        resp.setHeader("X-A", "1");
        resp.addCookie(new Cookie("k", "v"));
        resp.getWriter().print("text");
      }
      else if (what.equals("/bytes")) {
        resp.setContentType("application/octet-stream");
        // The declared length matches the three bytes written, giving "Content-Length: 3".
        resp.setContentLength(3);
        resp.getOutputStream().write(new byte[] { 1, 2, 3 });
      }
      else if (what.equals("/error")) {
        resp.sendError(403, "Forbidden");
      }
      else if (what.equals("/redirect")) {
        // Gives a 302 with this URL as Location.
        resp.sendRedirect("http://localhost/elsewhere");
      }
      else if (what.equals("/throw")) {
        throw new ServletException("thrown on purpose");
      }
    }
  }

  /**
   * Includes or forwards to the Echo servlet.
   */
  public static class Dispatch extends HttpServlet {
    protected void doGet (HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
    {
      String what = req.getPathInfo();
      if (what.equals("/include")) {
        // The writer is taken before the include, so Echo's output lands between "before" and
        // "after".
        PrintWriter out = resp.getWriter();
        out.print("before\n");
        req.getRequestDispatcher("/echo/inc?a=inc").include(req, resp);
        out.print("after\n");
      }
      else if (what.equals("/include-first")) {
        req.getRequestDispatcher("/echo/inc").include(req, resp);
      }
      else if (what.equals("/forward-name")) {
        // "echo" is the name from the echo.* property lines, not a path.
        getServletContext().getNamedDispatcher("echo").forward(req, resp);
      }
      else if (what.equals("/forward-path")) {
        // Set before the forward, so the test can check that forward drops it.
        resp.setHeader("X-Lost", "1");
        req.getRequestDispatcher("/echo/fwd?a=fwd").forward(req, resp);
      }
    }
  }

  /**
   * Keeps the id of the session it was bound to, because valueUnbound adds that id to unbound for
   * the tests to find.
   */
  public static class Listener implements HttpSessionBindingListener {
    private String id;

    Listener (String id) {
      this.id = id;
    }

    public void valueBound (HttpSessionBindingEvent event) {}

    public void valueUnbound (HttpSessionBindingEvent event) {
      unbound.addElement(id);
    }
  }

  /**
   * Counts the requests of a session; "/peek" makes none, "/reset" starts again, "/invalidate"
   * ends it.
   */
  public static class Session extends HttpServlet {
    protected void doGet (HttpServletRequest req, HttpServletResponse resp)
      throws IOException
    {
      // "/peek" does not create a session, so an unknown or expired id yields null.
      HttpSession session = req.getSession(!req.getPathInfo().equals("/peek"));
      PrintWriter out = resp.getWriter();
      if (session == null) {
        out.print("none");
        return;
      }
      // Setting null removes the value, so counting starts again at 1.
      if (req.getPathInfo().equals("/reset")) {
        session.setAttribute("count", null);
      }
      Integer count = (Integer)session.getAttribute("count");
      count = new Integer(count == null ? 1 : count.intValue() + 1);
      session.setAttribute("count", count);
      // Bound on the session's first request only, so each session has one Listener.
      if (session.isNew()) {
        session.setAttribute("listener", new Listener(session.getId()));
      }
      out.print("id=" + session.getId() + "\ncount=" + count + "\ninterval="
                + session.getMaxInactiveInterval() + "\nurl=" + resp.encodeURL("/session/x"));
      // Done after writing, so the reply still shows the id and count.
      if (req.getPathInfo().equals("/invalidate")) {
        session.invalidate();
      }
    }
  }
}
