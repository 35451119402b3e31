package com.obvofen.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SessionTest extends ServerTestSupport {

  static final String SERVLETS =
    "session.code=com.obvofen.http.TestServlets$Session\nsession.mapping=/session/*\n";

  @TempDir File tmp;

  /**
   * Returns the text after the first "name=" up to the next newline or the end; for body
   * "id=abc\ncount=2" and "count", start is 7 + 5 + 1 = 13 and the result is "2".
   */
  static String value (String response, String name) {
    String body = body(response);
    int start = body.indexOf(name + "=") + name.length() + 1;
    int end = body.indexOf('\n', start);
    return body.substring(start, end == -1 ? body.length() : end);
  }

  @Test
  void cookieSessions () throws IOException {
    // A timeout of 120 is reported as the session's max inactive interval.
    start(tmp, "session.timeout=120\n", SERVLETS);
    String response = get("/session/a");
    String id = value(response, "id");
    // A new session sends its id in a JSESSIONID cookie, and encodeURL leaves the URL unchanged.
    assertTrue(response.contains("Set-Cookie: JSESSIONID=" + id + "\r\n"), response);
    assertEquals("120", value(response, "interval"));
    assertEquals("/session/x", value(response, "url"));

    // With the cookie sent back, the same session is found, the count rises to 2 and no cookie is
    // set again.
    response = get("/session/a", "Cookie: JSESSIONID=" + id + "\r\n");
    assertEquals(id, value(response, "id"));
    assertEquals("2", value(response, "count"));
    assertFalse(response.contains("Set-Cookie"), response);
    // Setting null removes the value.
    assertEquals("1", value(get("/session/reset", "Cookie: JSESSIONID=" + id + "\r\n"), "count"));

    // "/peek" never creates a session, so an unknown id gives "none".
    assertEquals("none", body(get("/session/peek", "Cookie: JSESSIONID=unknown\r\n")));

    // invalidate removes the session and tells its listener.
    get("/session/invalidate", "Cookie: JSESSIONID=" + id + "\r\n");
    // invalidate unbinds the Listener, which records the id.
    assertTrue(TestServlets.unbound.contains(id));
    assertEquals("none", body(get("/session/peek", "Cookie: JSESSIONID=" + id + "\r\n")));
  }

  @Test
  void urlSessions () throws IOException {
    // In URL mode no cookie is sent; encodeURL adds "?sid=" and the id, and that query parameter
    // finds the session again.
    start(tmp, "session.type=URL\nsession.name=sid\n", SERVLETS);
    String response = get("/session/a");
    String id = value(response, "id");
    assertFalse(response.contains("Set-Cookie"), response);
    assertEquals("/session/x?sid=" + id, value(response, "url"));

    response = get("/session/a?sid=" + id);
    assertEquals(id, value(response, "id"));
    assertEquals("2", value(response, "count"));
  }

  @Test
  void reaperExpiresIdleSessions () throws Exception {
    start(tmp, "session.timeout=1\n", SERVLETS);
    String id = value(get("/session/a"), "id");
    boolean reaperRuns = false;
    // The reaper is a Thread subclass, so it shows up among the live threads.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      reaperRuns |= thread instanceof HttpSessionReaper;
    }
    assertTrue(reaperRuns);

    // Called directly, right away, the reaper leaves the session; after 1.1 s with a one-second
    // timeout it expires it and unbinds the Listener.
    HttpSessionReaper.timeoutSessions();
    assertFalse(TestServlets.unbound.contains(id));
    Thread.sleep(1100);
    HttpSessionReaper.timeoutSessions();
    assertTrue(TestServlets.unbound.contains(id));
    assertEquals("none", body(get("/session/peek", "Cookie: JSESSIONID=" + id + "\r\n")));
  }
}
