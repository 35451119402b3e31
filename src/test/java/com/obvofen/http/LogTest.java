/*
 * Checks the server's logging end to end: the transfer log line format, both in a file and on
 * stdout; stack traces in server.log only when server.stackTrace is set; and rotation of an
 * oversized log by server.gc. Rotation mails the log to a small SMTP peer and empties it, or, when
 * no mail server answers, starts the new log with the failure. Each test starts a server in a
 * temporary directory with extra properties and a servlet table, then drives it with GET requests.
 */
package com.obvofen.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogTest extends ServerTestSupport {

  static final String RESPOND =
    "respond.code=com.obvofen.http.TestServlets$Respond\nrespond.mapping=/respond/*\n";

  @TempDir File tmp;

  @Test
  void accessLogLines () throws IOException {
    File access = new File(tmp, "access.log");
    start(tmp, "server.transferLog=" + access.getAbsolutePath() + "\n", "");
    write(new File(docRoot, "page.html"), "x");
    get("/page.html?q=1", "Referer: http://r/\r\nUser-Agent: agent\r\n");
    // The expected line has the client address, two dashes, a bracketed time, the request line
    // with its query string as sent, status 200, length 1 for the one-byte body "x", and the
    // quoted Referer and User-Agent.
    assertTrue(read(access).matches("127\\.0\\.0\\.1 - - \\[.+\\] \"GET /page\\.html\\?q=1 HTTP/1\\.1\""
                                    + " 200 1 \"http://r/\" \"agent\"\n"), read(access));

    // "-" is stdout.
    PrintStream stdout = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      start(new File(tmp, "dash"), "server.transferLog=-\n", "");
      write(new File(docRoot, "page.html"), "x");
      get("/page.html");
    }
    finally {
      System.setOut(stdout);
    }
    assertTrue(captured.toString().contains("\"GET /page.html HTTP/1.1\" 200 1"), captured.toString());
    // A "-" must mean stdout, not a file named "-" in the working directory.
    assertFalse(new File(System.getProperty("user.dir"), "-").exists());
  }

  @Test
  void serverLogTracesOnlyWhenAsked () throws IOException {
    start(tmp, "server.stackTrace=true\n", RESPOND);
    get("/respond/throw");
    String log = read(new File(tmp, "server.log"));
    assertTrue(log.contains("thrown on purpose"), log);
    // A line with "\tat " is a stack frame, so its absence below shows that only the message was
    // logged.
    assertTrue(log.contains("\tat "), log);

    File other = new File(tmp, "other");
    start(other, "", RESPOND);
    get("/respond/throw");
    log = read(new File(other, "server.log"));
    assertTrue(log.contains("thrown on purpose"), log);
    assertFalse(log.contains("\tat "), log);
  }

  @Test
  void rotationMailsAndTruncatesAnOversizedLog () throws Exception {
    // Listens on loopback port 25 because Mailer's mailto connection goes to mail.host on port 25;
    // the peer takes one connection.
    final ServerSocket smtp = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"));
    final StringBuffer mail = new StringBuffer();
    Thread peer = new Thread() {
        public void run () {
          try {
            receiveMail(smtp, mail);
          }
          catch (IOException e) {
            mail.append(e);
          }
        }
      };
    peer.start();
    System.setProperty("mail.host", "127.0.0.1");
    try {
      start(tmp, "server.maxLogSize=100\nserver.mail.to=admin@localhost\n"
            + "server.mail.from=server@localhost\n", "");
      // Pushes the log past server.maxLogSize of 100 bytes, so the next gc rotates it.
      server.log("a line that makes the log larger than one hundred bytes");
      write(new File(docRoot, "first.html"), "1");
      get("/first.html");
      File log = new File(tmp, "server.log");
      assertTrue(log.length() > 100);

      // gc finds the log over 100 bytes, mails it and truncates it; join waits up to ten seconds
      // for the peer to read the whole message.
      server.gc();
      peer.join(10000);
      assertEquals(0, log.length(), read(log));
      String text = mail.toString();
      // Lines end in '\n' here because receiveMail stores each received line that way.
      assertTrue(text.contains("Subject: " + InetAddress.getLocalHost().getHostName() + ":"
                               + port + " server.log\n"), text);
      assertTrue(text.contains("From: server@localhost\n"), text);
      // SERVER_INFO must follow a blank line, the gap after the mail headers.
      assertTrue(text.contains("\n\n" + HttpServer.SERVER_INFO + "\n"), text);
      assertTrue(text.contains("GET /first.html HTTP/1.1"), text);

      // The access log, shared with the server log, goes on in the new file.
      get("/first.html?q=again");
      assertTrue(read(log).contains("GET /first.html?q=again HTTP/1.1"), read(log));
    }
    finally {
      // Closing the listener frees port 25 even when an assertion fails.
      smtp.close();
    }
  }

  @Test
  void rotationWithoutSenderReopensTheLog () throws IOException {
    System.setProperty("mail.host", "127.0.0.1");
    start(tmp, "server.maxLogSize=100\nserver.mail.to=admin@localhost\n", "");
    server.log("a line that makes the log larger than one hundred bytes");
    // No SMTP server listens, so mailing fails and the failure opens the new log.
    server.gc();
    String log = read(new File(tmp, "server.log"));
    // The oversized line is gone even though it was never mailed, and the mailing failure's
    // exception is logged in the new file.
    assertFalse(log.contains("one hundred bytes"), log);
    assertTrue(log.contains("Exception"), log);
  }

  // A few lines of SMTP: every command gets 250, DATA takes the message up to ".".
  static void receiveMail (ServerSocket smtp, StringBuffer mail) throws IOException {
    Socket socket = smtp.accept();
    // The ten-second timeout turns a stalled client into an IOException, which the peer thread
    // appends to mail.
    socket.setSoTimeout(10000);
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    Writer out = new OutputStreamWriter(socket.getOutputStream());
    out.write("220 test\r\n");
    out.flush();
    String line;
    while ((line = in.readLine()) != null) {
      if (line.equalsIgnoreCase("DATA")) {
        out.write("354 go on\r\n");
        out.flush();
        // Each data line is kept with '\n' in place of its CR LF, up to the lone "." that ends
        // DATA.
        while (!(line = in.readLine()).equals(".")) {
          mail.append(line).append('\n');
        }
        out.write("250 ok\r\n");
      }
      else if (line.equalsIgnoreCase("QUIT")) {
        out.write("221 bye\r\n");
        out.flush();
        // After QUIT the loop stops and the socket closes.
        break;
      }
      else {
        out.write("250 ok\r\n");
      }
      out.flush();
    }
    socket.close();
  }
}
