/*
 * Runs a daemon thread that starts itself in its constructor. Every REAP_PERIOD ms it invalidates
 * sessions idle longer than their maximum interval, and every 20th pass, which is every 5 minutes,
 * it calls System.gc. An interrupt during sleep ends the loop.
 */
package com.obvofen.http;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a thread which removes all sessions
 * which have expired.
 */

class HttpSessionReaper extends Thread {

  HttpSessionReaper () {
    setDaemon(true);
    start();
  }

  public void run () {
    while (true) {
      // Sleep a little.
      try {
        sleep(REAP_PERIOD);
      }
      catch (InterruptedException e) {
        break;
      }

      // Do the session timeouts.
      timeoutSessions();

      // Periodically call GC.
      ++gcCounter;
      if (gcCounter == REAP_PERIODS_PER_GC) {
        System.gc();
        gcCounter = 0;
      }
    }
  }

  /**
   * Expired sessions are collected first and invalidated only after the scan, all under the lock
   * on HttpRequest.sessions, so the table is not changed while it is enumerated.
   */
  protected static void timeoutSessions () {
    long now = System.currentTimeMillis();
    Vector vect = new Vector();

    synchronized (HttpRequest.sessions) {
      // Scan for time-out sessions.
      Enumeration e = HttpRequest.sessions.elements();
      while (e.hasMoreElements()) {
        HttpSession session = (HttpSession)e.nextElement();
        int timeout = session.getMaxInactiveInterval();
        long time;
        if (session.isNew()) {
          time = session.getCreationTime();
        }
        else {
          time = session.getLastAccessedTime();
        }
        // The 1000L forces long arithmetic. For example, a 1800 s timeout with a last access 1801
        // s ago expires.
        if (timeout >= 0 && time < now - timeout * 1000L) {
          vect.addElement(session);
        }
      }

      // Invalidate the expired sessions.
      Enumeration ee = vect.elements();
      while (ee.hasMoreElements()) {
        try {
          ((HttpSession)ee.nextElement()).invalidate();
        }
        catch (IllegalStateException ignore) {}
      }
    }
  }

  private int gcCounter = 0;

  public static final int REAP_PERIOD = 15000;
  public static final int REAP_PERIODS_PER_GC = 20;
}
