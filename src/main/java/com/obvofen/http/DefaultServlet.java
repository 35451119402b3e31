package com.obvofen.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files under the doc root: the servlet path and path info name the file, a folder
 * sends its index.html. HttpServlet answers HEAD from doGet without the body.
 */
public class DefaultServlet extends HttpServlet implements HttpReasonPhrases {

  public static final String INDEX_FILE = "index.html";

  protected void doGet (HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    // An included request names its file in the include attributes.
    String servletPath = (String)req.getAttribute(
      PathRequestDispatcher.INCLUDE_SERVLET_PATH);
    String pathInfo;
    if (servletPath != null) {
      pathInfo = (String)req.getAttribute(PathRequestDispatcher.INCLUDE_PATH_INFO);
    }
    else {
      servletPath = req.getServletPath();
      pathInfo = req.getPathInfo();
    }
    if (pathInfo != null) {
      servletPath = servletPath + pathInfo;
    }

    // getRealPath refuses a path that leaves the doc root.
    String realPath = getServletContext().getRealPath(servletPath);
    File file = (realPath == null) ? null : new File(realPath);
    if (file != null && file.isDirectory()) {
      file = new File(file, INDEX_FILE);
    }
    if (file == null || !file.isFile() || !file.canRead()) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, RP_NOT_FOUND);
      return;
    }

    resp.setContentType(getServletContext().getMimeType(file.getName()));
    resp.setContentLength((int)file.length());
    OutputStream out = resp.getOutputStream();
    InputStream in = new FileInputStream(file);
    try {
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) != -1) {
        out.write(buf, 0, n);
      }
    }
    finally {
      in.close();
    }
  }
}
