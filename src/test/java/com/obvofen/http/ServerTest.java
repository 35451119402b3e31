/*
 * Tests HttpServer end to end over raw sockets, using ServerTestSupport to start it from a
 * generated property file. setUp runs before each test: it writes a MIME table mapping .txt to
 * text/x-test, starts a verbose server that uses that table, and only then fills docRoot, because
 * start is what sets docRoot. The tests then check command-line parsing, a port clash, file
 * serving, HEAD, malformed requests and a one-handler limit. secret.html sits beside docs, outside
 * the served tree, so path-escape requests have a real target.
 */
package com.obvofen.http;

import static org.junit.jupiter.api.Assertions.*;

import com.obvofen.util.Properties;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerTest extends ServerTestSupport {

  @TempDir File tmp;

  @BeforeEach
  void setUp () throws IOException {
    // Written before start, whose settings name this file.
    write(new File(tmp, "mime.types"), ".txt=text/x-test\n");
    start(tmp, "server.verbose=true\nserver.mimeTypesFile="
          + new File(tmp, "mime.types").getAbsolutePath() + "\n", "");
    new File(docRoot, "sub").mkdirs();
    write(new File(docRoot, "page.html"), "<p>hello</p>");
    write(new File(docRoot, "sub/index.html"), "index");
    // One level above docs, so only a request that escapes the doc root could reach it.
    write(new File(tmp, "secret.html"), "secret");
  }

  @Test
  void commandLineSettingsAndBanner () throws IOException {
    // Help, an unknown option and three arguments each make getProperties return null.
    assertNull(HttpServer.getProperties(new String[] { "-h" }));
    assertNull(HttpServer.getProperties(new String[] { "-x", "y" }));
    assertNull(HttpServer.getProperties(new String[] { "a", "b", "c" }));

    // An unreadable file leaves the defaults; -v turns on verbose.
    Properties props = HttpServer.getProperties(
      new String[] { "-v", new File(tmp, "missing.props").getPath() });
    // An unreadable property file leaves port 80.
    assertEquals(80, props.getIntProperty(HttpServer.PROP_PORT));
    assertTrue(props.getBooleanProperty(HttpServer.PROP_VERBOSE));

    // This is the log of the server started in setUp; it begins with the banner and echoes the
    // settings.
    String log = read(new File(tmp, "server.log"));
    assertTrue(log.startsWith(HttpServer.SERVER_INFO));
    assertTrue(log.contains("server.mimeTypesFile="), log);
  }

  @Test
  void portInUseFailsToStart () throws IOException {
    // Reuses the port the running server holds, so the constructor fails with IOException; a
    // separate log keeps the first server's log apart.
    Properties props = HttpServer.getProperties(new String[0]);
    props.put(HttpServer.PROP_PORT, String.valueOf(port));
    props.put(HttpServer.PROP_LOG_FILE, new File(tmp, "other.log").getPath());
    assertThrows(IOException.class, () -> new HttpServer(props));
  }

  @Test
  void servesFilesFromTheDocRoot () throws IOException {
    String response = get("/page.html");
    assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
    assertTrue(response.contains("Content-Type: text/html\r\n"), response);
    // 12 is the length of "<p>hello</p>": 3 + 5 + 4.
    assertTrue(response.contains("Content-Length: 12\r\n"), response);
    assertEquals("<p>hello</p>", body(response));

    // A directory path is answered with its index.html.
    assertEquals("index", body(get("/sub/")));
    write(new File(docRoot, "a.txt"), "");
    assertTrue(get("/a.txt").contains("Content-Type: text/x-test\r\n"));
    assertTrue(get("/missing.html").startsWith("HTTP/1.1 404 "));
    // Raw and percent-encoded ("%2e" is '.') parent steps both stay inside the doc root.
    assertTrue(get("/../secret.html").startsWith("HTTP/1.1 404 "));
    assertTrue(get("/sub/%2e%2e/%2e%2e/secret.html").startsWith("HTTP/1.1 404 "));
  }

  @Test
  void headSendsTheHeaderWithoutBody () throws IOException {
    String response = send("HEAD /page.html HTTP/1.1\r\nHost: localhost\r\n\r\n");
    assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
    assertTrue(response.contains("Content-Length: 12\r\n"), response);
    assertEquals("", body(response));
  }

  @Test
  void malformedRequestGets400AndServingGoesOn () throws IOException {
    // A request line with no method and version, and a header line with no colon, each get 400;
    // the next request is still served.
    assertTrue(send("garbage\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
    assertTrue(send("GET /page.html HTTP/1.1\r\nno colon\r\n\r\n")
               .startsWith("HTTP/1.1 400 "));
    assertTrue(get("/page.html").startsWith("HTTP/1.1 200 OK"));
  }

  @Test
  void oneHandlerWaitsForTheTimedOutOne () throws IOException {
    File other = new File(tmp, "other");
    // start replaces port and docRoot, so later calls go to this one-handler server with a
    // one-second timeout.
    start(other, "server.maxHandlers=1\nserver.requestTimeout=1\n", "");
    write(new File(docRoot, "page.html"), "x");
    // The idle socket sends nothing and holds the only handler, so the get waits about a second;
    // 900 ms leaves room for timer slack.
    Socket idle = new Socket("127.0.0.1", port);
    long begin = System.currentTimeMillis();
    assertEquals("x", body(get("/page.html")));
    assertTrue(System.currentTimeMillis() - begin >= 900);
    idle.close();
  }
}
