/*
 * Tests how servlets are hosted. Echo, Respond and Dispatch from TestServlets, plus a class that
 * does not exist, are mapped through the servlet property file, and context init parameters come
 * from server.initParams. Each test sends a raw request and checks what the servlet printed or how
 * the server framed the response. Status, headers, cookies, errors, redirects, include, forward
 * and mapping precedence are all checked this way.
 */
package com.obvofen.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServletTest extends ServerTestSupport {

  /**
   * '$' joins a nested class to its outer class in the binary name used to load classes by name.
   */
  static final String SERVLETS = "com.obvofen.http.TestServlets$";

  @TempDir File tmp;

  void startWithServlets () throws IOException {
    // Each servlet gets lines prefixed with its name: code is the class, initArgs the servlet's
    // init parameters, mapping the path pattern; site reaches Echo through the context.
    start(tmp, "server.initParams=site=test, other=x\n",
          "echo.code=" + SERVLETS + "Echo\n"
          + "echo.initArgs=greeting=hello,unused=1\n"
          + "echo.mapping=/echo/*\n"
          + "respond.code=" + SERVLETS + "Respond\n"
          + "respond.mapping=/respond/*\n"
          + "dispatch.code=" + SERVLETS + "Dispatch\n"
          + "dispatch.mapping=/dispatch/*\n"
          + "missing.code=com.example.NoSuchServlet\n"
          + "missing.mapping=/missing\n");
    // Echo reads this file through getRealPath and getResourceAsStream.
    write(new File(docRoot, "res.txt"), "resource line");
  }

  @Test
  void servletSeesItsRequestAndContext () throws IOException {
    startWithServlets();
    // Two "a" values in the query and two cookies in one header split by "; ".
    String response = get("/echo/more/path?a=1&a=2",
                          "X-Test: h\r\nCookie: c=chip; d=dough\r\n");
    // 201 comes from Echo's own setStatus.
    assertTrue(response.startsWith("HTTP/1.1 201 Created\r\n"), response);
    String body = body(response);
    assertTrue(body.contains("method=GET\nuri=/echo/more/path\nservletPath=/echo\n"
                             + "pathInfo=/more/path\nquery=a=1&a=2\na=1,2\n"), body);
    assertTrue(body.contains("greeting=hello\nsite=test\nheader=h\n"), body);
    assertTrue(body.contains("cookie.c=chip\ncookie.d=dough\n"), body);
    // No MIME file is set here, yet .gif resolves to image/gif.
    assertTrue(body.contains("mime=image/gif\n"), body);
    assertTrue(body.contains("realPath=" + docRoot.getAbsolutePath() + "/res.txt\n"), body);
    assertTrue(body.contains("resource=resource line\n"), body);

    // The body "b=two+2&a=p%21" is 14 bytes: 7, then 1 for '&', then 6.
    body = body(send("POST /echo/form?a=q HTTP/1.1\r\n"
                     + "Content-Type: application/x-www-form-urlencoded\r\n"
                     + "Content-Length: 14\r\n\r\nb=two+2&a=p%21"));
    assertTrue(body.contains("method=POST\n"), body);
    // The query value q comes before the body value; '+' decodes to a space and "%21" to '!'.
    assertTrue(body.contains("a=q,p!\nb=two 2\n"), body);

    String log = read(new File(tmp, "server.log"));
    // The servlet's log call writes to the server log.
    assertTrue(log.contains("echo ran"), log);
  }

  @Test
  void mappingPrecedence () throws IOException {
    // Every entry runs Echo, so the name on the first line of the body tells which entry got the
    // request.
    String echo = SERVLETS + "Echo\n";
    // legacy has no code and points by name to exact; pre has no mapping but preload, so its init
    // runs at startup and adds "pre" to initialized.
    start(tmp, "",
          "exact.code=" + echo + "exact.mapping=/app/x\n"
          + "prefix.code=" + echo + "prefix.mapping=/app/*\n"
          + "longer.code=" + echo + "longer.mapping=/app/x/*\n"
          + "ext.code=" + echo + "ext.mapping=*.do\n"
          + "root.code=" + echo + "root.mapping=/\n"
          + "legacy.mapping=/legacy\nlegacy.name=exact\n"
          + "pre.code=" + echo + "pre.preload=true\n");
    assertTrue(TestServlets.initialized.contains("pre"));
    assertTrue(body(get("/app/x")).startsWith("name=exact\n"));
    // Of two prefix mappings, the longer one wins.
    assertTrue(body(get("/app/x/y")).startsWith("name=longer\n"));
    assertTrue(body(get("/app")).startsWith("name=prefix\n"));
    // A prefix mapping wins over the "*.do" extension mapping.
    assertTrue(body(get("/app/y.do")).startsWith("name=prefix\n"));
    // "/apple.do" is not under "/app/", so the extension mapping takes it.
    assertTrue(body(get("/apple.do")).startsWith("name=ext\n"));
    // "/" takes what nothing else matches.
    assertTrue(body(get("/other")).startsWith("name=root\n"));
    assertTrue(body(get("/legacy")).startsWith("name=exact\n"));

    // "/*" takes every path that no exact mapping or longer prefix takes, before extensions.
    start(new File(tmp, "all"), "", "all.code=" + echo + "all.mapping=/*\next.code=" + echo
          + "ext.mapping=*.do\n");
    assertTrue(body(get("/a/y.do")).startsWith("name=all\nmethod=GET\nuri=/a/y.do\nservletPath=\n"
                                               + "pathInfo=/a/y.do\n"));
  }

  @Test
  void missingServletClassGivesAnErrorPage () throws IOException {
    startWithServlets();
    // The unloadable class gives a 500 and logs the class name.
    assertTrue(get("/missing").startsWith("HTTP/1.1 500 "));
    String log = read(new File(tmp, "server.log"));
    assertTrue(log.contains("Class 'com.example.NoSuchServlet' not found."), log);
  }

  @Test
  void responsesAsServletsWriteThem () throws IOException {
    startWithServlets();
    String response = get("/respond/writer");
    // Status, reason, header and cookie all come from the servlet, and the cookie is sent as
    // Set-Cookie.
    assertTrue(response.startsWith("HTTP/1.1 202 Accepted\r\n"), response);
    assertTrue(response.contains("X-A: 1\r\n"), response);
    assertTrue(response.contains("Set-Cookie: k=v\r\n"), response);
    assertEquals("text", body(response));

    response = get("/respond/bytes");
    assertTrue(response.contains("Content-Type: application/octet-stream\r\n"), response);
    assertTrue(response.contains("Content-Length: 3\r\n"), response);
    // "\1\2\3" is the three bytes 1, 2, 3 that the servlet writes after declaring length 3.
    assertEquals("\1\2\3", body(response));

    response = get("/respond/error");
    assertTrue(response.startsWith("HTTP/1.1 403 Forbidden\r\n"), response);
    // sendError makes an HTML page naming the code.
    assertTrue(body(response).contains("<h1>403 Forbidden</h1>"), response);

    response = get("/respond/redirect");
    assertTrue(response.startsWith("HTTP/1.1 302 "), response);
    assertTrue(response.contains("Location: http://localhost/elsewhere\r\n"), response);

    // A ServletException gives 500, and the next request is still served.
    assertTrue(get("/respond/throw").startsWith("HTTP/1.1 500 Internal Server Error"));
    assertTrue(get("/respond/writer").startsWith("HTTP/1.1 202 "));
  }

  @Test
  void includeAndForward () throws IOException {
    startWithServlets();
    String response = get("/dispatch/include?a=own");
    // 200 and no X-Echo: the included Echo's setStatus and setHeader have no effect.
    assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
    assertFalse(response.contains("X-Echo"), response);
    String body = body(response);
    assertTrue(body.startsWith("before\nname=echo\n"), body);
    assertTrue(body.endsWith("after\n"), body);
    // The included servlet keeps the request's paths, sees its own query parameter first, and the
    // include attributes.
    assertTrue(body.contains("servletPath=/dispatch\npathInfo=/include\nquery=a=own\na=inc,own\n"),
               body);
    // The include attributes describe the target "/echo/inc?a=inc", not the outer request.
    assertTrue(body.contains("javax.servlet.include.request_uri=/echo/inc\n"
                             + "javax.servlet.include.context_path=/\n"
                             + "javax.servlet.include.servlet_path=/echo\n"
                             + "javax.servlet.include.path_info=/inc\n"
                             + "javax.servlet.include.query_string=a=inc\n"), body);

    // An included servlet that sends the header first still sends the default headers.
    response = get("/dispatch/include-first");
    // Here the first output comes from the included servlet, yet the default Content-Type and Date
    // headers are still sent.
    assertTrue(response.contains("\r\nContent-Type: text/plain\r\n"), response);
    assertTrue(response.contains("\r\nDate: "), response);

    response = get("/dispatch/forward-name");
    // A named forward keeps the target's 201.
    assertTrue(response.startsWith("HTTP/1.1 201 Created\r\n"), response);
    assertTrue(body(response).startsWith("name=echo\n"), response);

    response = get("/dispatch/forward-path?a=own");
    // The header set before the forward is gone, and the paths become the target's, with its query
    // value first.
    assertFalse(response.contains("X-Lost"), response);
    body = body(response);
    assertTrue(body.startsWith("name=echo\nmethod=GET\nuri=/echo/fwd\nservletPath=/echo\n"
                               + "pathInfo=/fwd\nquery=a=fwd\na=fwd,own\n"), body);
  }
}
