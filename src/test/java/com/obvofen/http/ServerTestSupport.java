package com.obvofen.http;

import com.obvofen.util.Properties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts an HttpServer on a free loopback port from a properties file in a temporary folder, the
 * way main does, and talks raw HTTP to it.
 */
public class ServerTestSupport {

  protected File dir;
  protected File docRoot;
  protected HttpServer server;
  protected int port;

  /**
   * settings and servletSettings are lines of properties; the doc root, servlet property file and
   * log file lie in dir.
   */
  protected void start (File dir, String settings, String servletSettings)
    throws IOException
  {
    this.dir = dir;
    docRoot = new File(dir, "docs");
    docRoot.mkdirs();
    ServerSocket probe = new ServerSocket(0);
    port = probe.getLocalPort();
    probe.close();
    write(new File(dir, "servlets.props"), servletSettings);
    write(new File(dir, "server.props"),
          "server.port=" + port + "\nserver.docRoot=" + path(docRoot)
          + "\nservlet.propFile=" + path(new File(dir, "servlets.props"))
          + "\nserver.logFile=" + path(new File(dir, "server.log"))
          + "\n" + settings);
    Properties props = HttpServer.getProperties(
      new String[] { new File(dir, "server.props").getPath() });
    server = new HttpServer(props);
    Thread thread = new Thread(server);
    thread.setDaemon(true);
    thread.start();
  }

  // Properties files take '\' as an escape.
  private static String path (File file) {
    return file.getAbsolutePath().replace('\\', '/');
  }

  protected static String read (File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()));
  }

  protected static void write (File file, String text) throws IOException {
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
  }

  /**
   * Sends the raw request and reads the whole answer, up to the server closing the connection.
   */
  protected String send (String request) throws IOException {
    Socket socket = new Socket("127.0.0.1", port);
    socket.setSoTimeout(10000);
    OutputStream out = socket.getOutputStream();
    out.write(request.getBytes("ISO-8859-1"));
    out.flush();
    InputStream in = socket.getInputStream();
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1) {
      all.write(buf, 0, n);
    }
    socket.close();
    return all.toString("ISO-8859-1");
  }

  protected String get (String target) throws IOException {
    return get(target, "");
  }

  protected String get (String target, String headers) throws IOException {
    return send("GET " + target + " HTTP/1.1\r\nHost: localhost\r\n" + headers + "\r\n");
  }

  protected static String body (String response) {
    return response.substring(response.indexOf("\r\n\r\n") + 4);
  }
}
