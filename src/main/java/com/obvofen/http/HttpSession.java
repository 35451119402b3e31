/*
 * Keeps one client session in memory: a Hashtable of attributes, creation and last-access times, a
 * timeout, and a random decimal ID. All public methods except getMaxInactiveInterval and
 * getAttributeNames call validate first, so use after invalidate throws IllegalStateException.
 * Binding listeners are told when their value is bound, replaced, removed or dropped by
 * invalidate. setLastAccessedTime clears the new flag, and HttpSessionReaper reads these times to
 * decide when to call invalidate.
 */
package com.obvofen.http;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * This class implements the <code>HttpSession</code> interface.
 *
 */

public class HttpSession implements javax.servlet.http.HttpSession {

  protected HttpSession (int maxInactiveInterval) {
    creationTime = System.currentTimeMillis();
    // -1 stays until the first setLastAccessedTime, and until then the reaper measures idle time
    // from creationTime instead.
    lastAccessedTime = -1; // Indicates a new session.
    this.maxInactiveInterval = maxInactiveInterval;

    // Generate a non-negative random ID.
    long num = idSeq.nextLong() ^ idSeq.nextLong();
    if (num < 0) num = -num;
    id = String.valueOf(num);

    values = new Hashtable();
  }

  synchronized void setLastAccessedTime () {
    lastAccessedTime = System.currentTimeMillis();
    // After this, isNew is false, so sendHeader stops adding the session cookie and the reaper
    // times the session from now.
    newFlag = false;
  }

  protected synchronized void validate () {
    if (!valid) {
      throw new IllegalStateException("Session " + id
                                      + " has been invalidated.");
    }
  }

  /**
   * Null values are skipped, and only values implementing HttpSessionBindingListener are notified,
   * with an event naming this session and the attribute.
   */
  protected void valueBound (String name, Object value) {
    if (value == null) return;
    if (value instanceof HttpSessionBindingListener) {
      ((HttpSessionBindingListener)value).valueBound(
        new HttpSessionBindingEvent(this, name));
    }
  }

  protected void valueUnbound (String name, Object value) {
    if (value == null) return;
    if (value instanceof HttpSessionBindingListener) {
      ((HttpSessionBindingListener)value).valueUnbound(
        new HttpSessionBindingEvent(this, name));
    }
  }

  private boolean valid = true;
  private boolean newFlag = true;
  private long creationTime;
  private long lastAccessedTime;

  /**
   * In seconds, as the reaper multiplies it by 1000. A negative value means the reaper never
   * expires the session.
   */
  private int maxInactiveInterval;
  private String id;
  private Hashtable values = null;

  /**
   * A single static generator is shared by every session's ID.
   */
  private static Random idSeq = new SecureRandom();

  /*** HttpSession Implementation ***/

  public synchronized long getCreationTime () {
    validate();
    return creationTime;
  }


  public synchronized String getId () {
    validate();
    return id;
  }


  public synchronized long getLastAccessedTime () {
    validate();
    return lastAccessedTime;
  }


  public int getMaxInactiveInterval () {
    return maxInactiveInterval;
  }


  public synchronized HttpSessionContext getSessionContext () {
    validate();
    return null;
  }


  /**
   * @deprecated Replaced by <code>getAttribute</code>.
   */
  public synchronized Object getValue (String name) {
    return getAttribute(name);
  }


  public synchronized Object getAttribute (String name) {
    validate();
    return values.get(name);
  }


  /**
   * @deprecated Replaced by <code>getAttributeNames()</code>.
   */
  public synchronized String[] getValueNames () {
    validate();

    // Sizing from values.size() is consistent because this method and getAttributeNames lock the
    // same session, so the table cannot change in between.
    String[] valueNames = new String[values.size()];
    Enumeration e = getAttributeNames();
    int i = 0;
    while (e.hasMoreElements()) {
      valueNames[i++] = (String)e.nextElement();
    }
    return valueNames;
  }


  public synchronized Enumeration getAttributeNames () {
    return values.keys();
  }


  public synchronized void invalidate () {
    validate();
    // valid is cleared before listeners run, so a listener calling back into this session gets
    // IllegalStateException. A second invalidate also throws.
    valid = false;
    HttpRequest.removeSession(id);

    // Unbind all values.
    Enumeration e = values.keys();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      valueUnbound(name, values.get(name));
    }
    values.clear();
  }


  public synchronized boolean isNew () {
    validate();
    return newFlag;
  }



  /**
   * @deprecated Replaced by <code>setAttribute</code>.
   */
  public synchronized void putValue (String name, Object value) {
    setAttribute(name, value);
  }


  public synchronized void setAttribute (String name, Object value) {
    validate();
    // Removing first means a replaced value's listener gets valueUnbound before the new value gets
    // valueBound. Re-setting the same object unbinds and then rebinds it.
    removeAttribute(name); // Causes an unbind.
    // A null value only removes the attribute.
    if (value != null) values.put(name, value);
    valueBound(name, value);
  }


  /**
   * @deprecated Replaced by <code>removeAttribute</code>.
   */
  public synchronized void removeValue (String name) {
    removeAttribute(name);
  }


  public synchronized void removeAttribute (String name) {
    validate();
    // A null lookup means the name is absent, and then nothing is removed or notified.
    Object value = getAttribute(name); // Ensure exists first.
    if (value != null) {
      values.remove(name);
      valueUnbound(name, value);
    }
  }


  public synchronized void setMaxInactiveInterval (int interval) {
    validate();
    maxInactiveInterval = interval;
  }

}
