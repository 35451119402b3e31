package com.obvofen.http;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.RequestDispatcher;

/**
 * Serves one connection: reads the request, dispatches it through the server's own mapping and
 * closes the socket. It counts itself in the server from construction until run ends.
 */
public class HttpServerHandler implements HttpStatusCodes, HttpReasonPhrases,
                                          Runnable {

  private HttpServer server;
  private Socket socket;

  public HttpServerHandler (HttpServer server, Socket socket) {
    this.server = server;
    this.socket = socket;
    server.addHandler();
  }

  /**
   * A malformed request gets its error status, a servlet that cannot be loaded an error page, and
   * a servlet that throws before the response is committed a 500.
   */
  public void run () {
    try {
      HttpRequest req;
      try {
        req = new HttpRequest(server, socket);
      }
      catch (HttpException e) {
        server.log(e);
        HttpResponse.sendError(socket.getOutputStream(), e.getStatusCode(),
                               e.getReasonPhrase());
        return;
      }

      HttpResponse resp = new HttpResponse(server, req, socket);
      RequestDispatcher dispatcher = server.getRequestDispatcher(req.requestPath);
      if (dispatcher == null) {
        resp.sendError(SC_INTERNAL_SERVER_ERROR, RP_INTERNAL_SERVER_ERROR);
      }
      else {
        try {
          dispatcher.forward(req, resp);
        }
        catch (Throwable t) {
          server.log("Exception serving " + req.getVerbatimRequestPath(), t);
          if (!resp.isCommitted()) {
            resp.sendError(SC_INTERNAL_SERVER_ERROR, RP_INTERNAL_SERVER_ERROR);
          }
        }
      }
      resp.close();
    }
    catch (IOException e) {
      server.log(e);
    }
    finally {
      try {
        socket.close();
      }
      catch (IOException ignore) {}
      server.removeHandler();
    }
  }
}
