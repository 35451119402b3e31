/*
 * Holds what one servlet gets from its ServletConfig: its name, the HttpServer as its
 * ServletContext, and init parameters split once from a comma list by NVPairParser.
 */
package com.obvofen.http;

import com.obvofen.util.NVPairParser;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;

/**
 * A servlet's name, context and init parameters. The init parameters are parsed from
 * "n=v,n=v" as server.initParams is.
 */
public class ServletConfig implements javax.servlet.ServletConfig {

  private HttpServer context;
  private String name;
  private Hashtable initParams = new Hashtable();

  public ServletConfig (HttpServer context, String initArgs, String name) {
    this.context = context;
    this.name = name;
    // A null initArgs leaves the table empty, so no init parameter names are listed.
    if (initArgs != null) {
      new NVPairParser(initArgs, ",", "=") {
          public void forEachNVPair (String n, String v) {
            // Names are trimmed here but values are not, so "a = 1" stores key "a" with value "
            // 1"; a later pair with the same name overwrites the earlier one.
            initParams.put(n.trim(), v);
          }
        }.parse();
    }
  }

  public String getInitParameter (String name) {
    return (String)initParams.get(name);
  }

  public Enumeration getInitParameterNames () {
    return initParams.keys();
  }

  public ServletContext getServletContext () {
    return context;
  }

  public String getServletName () {
    return name;
  }
}
