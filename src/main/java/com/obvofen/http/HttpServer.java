/*
 * A standalone HTTP server that also serves as the servlet context for the servlets it hosts. main
 * builds the configuration in getProperties from the command line, a property file, static
 * defaults and a MIME table. The constructor then opens the logs, binds the listening socket and
 * reads servlet mappings, and run accepts connections, starting a handler thread per socket while
 * capping how many run at once. Paths resolve to servlets through exact, longest-prefix and
 * extension mappings into cached dispatchers. The handler count, the log writers and the last
 * cleanup time are shared: removeHandler wakes the accept loop and, when the server is idle,
 * rotates oversized logs.
 */
package com.obvofen.http;

import com.obvofen.util.AbsoluteFile;
import com.obvofen.util.Mailer;
import com.obvofen.util.NVPairParser;
import com.obvofen.util.Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

public class HttpServer
        implements ServletContext, HttpStatusCodes, HttpReasonPhrases,
        Runnable {
    /**
     * Set at construction, so the first cleanup can happen only after MIN_GC_TIME has passed since
     * startup; gc() resets it after each run.
     */
    private long lastGCTime = System.currentTimeMillis();
    public static final String SERVER_INFO = "SSC Web Server/1.0";
    public static final String COPYRIGHT =
            "Copyright (C) 1999-2002  Acme Server Works.";
    public static final String HTTP_VERSION = "HTTP/1.1";
    public static final int JSDK_MAJOR_VERSION = 2;
    public static final int JSDK_MINOR_VERSION = 2;
    /**
     * Milliseconds; removeHandler runs gc() only when at least this long, 30 seconds, has passed
     * since the previous run.
     */
    public static final long MIN_GC_TIME = 30000;
    public static final int DEFAULT_BUFFER_SIZE = 512;
    public static final String DEFAULT_DOC_ROOT = "/docs";
    public static final int DEFAULT_PORT = 80;
    public static final int DEFAULT_MAX_HANDLERS = 5;
    public static final int DEFAULT_MAX_LOG_SIZE = 10000;
    /**
     * Seconds; run() multiplies it by 1000 for the socket read timeout, so the default gives 10000
     * ms.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 10;
    public static final boolean DEFAULT_STACK_TRACE = false;
    public static final String DEFAULT_SERVLET_PROPS = "/etc/servlets.props";
    public static final int SESSION_TYPE_COOKIE = 0;
    public static final int SESSION_TYPE_URL = 1;
    public static final int SESSION_TYPE_NONE = 2;
    /**
     * Indexed by SESSION_TYPE_COOKIE and SESSION_TYPE_URL, so getSessionType can return the array
     * index directly; SESSION_TYPE_NONE equals the array length and is the value used when no name
     * matches.
     */
    public static final String SESSION_TYPES[] = {
            "Cookie", "URL"
    };
    public static final String DEFAULT_SERVLET_NAME = "com.obvofen.http." +
            "DefaultServlet";

    public static final String DEFAULT_SESSION_NAME = "JSESSIONID";
    public static final int DEFAULT_SESSION_TIMEOUT = 3600;
    public static final String DEFAULT_SESSION_TYPE =
            SESSION_TYPES[SESSION_TYPE_COOKIE];

    // Server configuration property names.
    public static final String PROP_BACKLOG = "server.backlog";
    public static final String PROP_BUFFER_SIZE = "server.bufferSize";
    public static final String PROP_DOC_ROOT = "server.docRoot";
    public static final String PROP_INIT_PARAMS = "server.initParams";
    public static final String PROP_LOG_FILE = "server.logFile";
    public static final String PROP_MAIL_FROM = "server.mail.from";
    public static final String PROP_MAIL_TO = "server.mail.to";
    public static final String PROP_MAX_HANDLERS = "server.maxHandlers";
    public static final String PROP_MAX_LOG_SIZE = "server.maxLogSize";
    public static final String PROP_MIME_TYPES_FILE = "server.mimeTypesFile";
    public static final String PROP_PORT = "server.port";
    public static final String PROP_REQUEST_TIMEOUT = "server.requestTimeout";
    public static final String PROP_STACK_TRACE = "server.stackTrace";
    public static final String PROP_TRANSFER_LOG = "server.transferLog";
    public static final String PROP_VERBOSE = "server.verbose";
    public static final String PROP_SERVLET_PROPS = "servlet.propFile";
    public static final String PROP_SESSION_NAME = "session.name";
    public static final String PROP_SESSION_TIMEOUT = "session.timeout";
    public static final String PROP_SESSION_TYPE = "session.type";

    // Properties
    protected Properties props;
    /**
     * Parent of every Properties built by getProperties, so any key missing from the property file
     * falls back to the value set in the static block below.
     */
    protected static Properties defaultProps = new Properties();

    private File logFile;
    private PrintWriter logWriter;
    private File transferLogFile;
    private PrintWriter transferLogWriter;
    private Hashtable mailHeaders;
    public static final String DEFAULT_SCHEME = "http";
    private ServerSocket serverSocket;
    private String serverName;
    /**
     * Number of live handlers; raised through addHandler and lowered through removeHandler, both
     * synchronized on this server, and compared with maxHandlers by the accept loop.
     */
    private int handlerCount;
    private int maxHandlers = DEFAULT_MAX_HANDLERS;
    private Hashtable attributes = new Hashtable();
    /**
     * Servlet name to NamedRequestDispatcher, so each servlet is instantiated and initialised once
     * and reused for later requests; guarded by its own monitor in getNamedDispatcher.
     */
    private Hashtable namedDispatchers = new Hashtable();

    /**
     * Suffixes appended to a servlet name to form keys in the servlet property file, for example
     * "foo.code", "foo.initArgs", "foo.preload" and "foo.mapping".
     */
    public static final String CODE = ".code";
    public static final String INIT_ARGS = ".initArgs";
    public static final String PRELOAD = ".preload";
    public static final String MAPPING = ".mapping";
    private final Properties servletProperties = new Properties();
    protected Hashtable exactServletMappings = new Hashtable();
    protected Hashtable prefixServletMappings = new Hashtable();
    protected Hashtable extensionServletMappings = new Hashtable();
    protected String defaultServletName = DEFAULT_SERVLET_NAME;

    /**
     * Static and shared by all instances; keys include the leading dot because getContentTypeFor
     * looks them up with the dot, and getProperties may add to or replace entries from a MIME
     * types file.
     */
    private static java.util.Properties extToMimeType =
            new java.util.Properties();
    private java.util.Properties servletContextInitParams =
            new java.util.Properties();

    static {
        defaultProps.put(PROP_BUFFER_SIZE, String.valueOf(DEFAULT_BUFFER_SIZE));
        defaultProps.put(PROP_DOC_ROOT, DEFAULT_DOC_ROOT);
        defaultProps.put(PROP_MAX_HANDLERS, String.valueOf(DEFAULT_MAX_HANDLERS));
        defaultProps.put(PROP_REQUEST_TIMEOUT,
                String.valueOf(DEFAULT_REQUEST_TIMEOUT));
        defaultProps.put(PROP_STACK_TRACE, String.valueOf(DEFAULT_STACK_TRACE));
        defaultProps.put(PROP_PORT, String.valueOf(DEFAULT_PORT));
        defaultProps.put(PROP_SERVLET_PROPS, DEFAULT_SERVLET_PROPS);
        defaultProps.put(PROP_SESSION_TYPE, DEFAULT_SESSION_TYPE);
        defaultProps.put(PROP_SESSION_NAME, DEFAULT_SESSION_NAME);
        defaultProps.put(PROP_SESSION_TIMEOUT, String.valueOf(DEFAULT_SESSION_TIMEOUT));

        // Map file extensions to MIME types.
        extToMimeType.put(".class", "application/octet-stream");
        extToMimeType.put(".css", "text/css");
        extToMimeType.put(".htm", "text/html");
        extToMimeType.put(".html", "text/html");
        extToMimeType.put(".gif", "image/gif");
        extToMimeType.put(".gz", "application/octet-stream");
        extToMimeType.put(".jar", "application/octet-stream");
        extToMimeType.put(".jpg", "image/jpeg");
        extToMimeType.put(".jpeg", "image/jpeg");
        extToMimeType.put(".js", "application/x-javascript");
        extToMimeType.put(".tini", "application/octet-stream");
        extToMimeType.put(".wml", "text/vnd.wap.wml");
        extToMimeType.put(".zip", "application/octet-stream");
    }

    /**
     * The order matters: the main log must be open before the transfer log, which may reuse its
     * writer, and before banner(), which locks logWriter. Binding the socket can throw
     * IOException, which aborts construction; a missing servlet property file does not.
     */
    public HttpServer(Properties props) throws IOException {
        this.props = props;

        boolean verbose = props.getBooleanProperty(PROP_VERBOSE);

        openLog(true);
        openTransferLog(true);

        banner(verbose);

        maxHandlers = props.getIntProperty(PROP_MAX_HANDLERS,
                DEFAULT_MAX_HANDLERS);
        handlerCount = 0;

        // Get the backlog
        int backlog = props.getIntProperty(PROP_BACKLOG, -1);

        // Now open the server socket
        int port = props.getIntProperty(PROP_PORT, DEFAULT_PORT);

        // A request for port 0 is basically a request for port 80.
        if (port == 0) {
            port = DEFAULT_PORT;
        }

        // The backlog defaults to -1, so the queue length is passed only when the configuration
        // gives a positive value.
        if (backlog > 0) {
            serverSocket = new ServerSocket(port, backlog);
        } else {
            serverSocket = new ServerSocket(port);
        }

        // Used as a label, e.g. "myhost:8080", and as the start of the Subject line in mailLog.
        StringBuffer buf =
                new StringBuffer(InetAddress.getLocalHost().getHostName());

        buf.append(":");
        buf.append(port);
        serverName = buf.toString();

        // Load context-wide initialization parameters
        String initParams =
              props.getProperty(PROP_INIT_PARAMS);

        if (initParams != null) {
            // Pairs are split on "," and "="; names are trimmed but values are stored as given, so
            // "a=1, b=2" yields names "a" and "b" with values "1" and "2".
            new NVPairParser(initParams, ",", "=") {
                    public void forEachNVPair(String n, String v) {
                        servletContextInitParams.put(n.trim(), v);
                    }
                }.parse();
        }

        // Find and read in servlet property files.
        String servletPropFileName = props.getProperty(PROP_SERVLET_PROPS,
                DEFAULT_SERVLET_PROPS);

        // A missing or unreadable servlet property file is ignored: the mapping tables stay empty
        // and every request resolves to the built-in default servlet name.
        try {
            File servletPropFile = AbsoluteFile.create(servletPropFileName);

            FileInputStream in = new FileInputStream(servletPropFile);

            servletProperties.load(in);
            in.close();
        } catch (IOException e) {}

        processServletProperties();
    }

    /**
     * Loops forever on the calling thread. Each accepted socket goes to a handler created by
     * createHandler and run on a new thread; failures while creating the handler are logged and
     * answered with an error response on the same socket.
     */
    public void run() {
        while (true) {
            Socket sock;

            try {
                // Throttles accepting. The unlocked check skips the monitor in the common case,
                // and the loop inside the lock rechecks, because removeHandler's notifyAll can
                // wake this thread while the count is still at the limit.
                if (handlerCount >= maxHandlers) {
                    synchronized (this) {
                        while (handlerCount >= maxHandlers) {
                            try {
                                wait();
                            } catch (InterruptedException e) {}
                        }
                    }
                }

                sock = serverSocket.accept();
                // Read timeout in milliseconds; with the default 10 s it is 10000, so a silent
                // client ties up a handler for at most that long per read.
                sock.setSoTimeout(1000 *
                        props.getIntProperty(PROP_REQUEST_TIMEOUT));
            } catch (IOException e) {
                log("Exception in accept()", e);

                // An accept or timeout-setting failure drops that connection attempt and goes back
                // to waiting for the next one.
                continue;
            }

            try {
                HttpServerHandler worker =
                        createHandler(this, sock);

                (new Thread(worker)).start();
            } catch (HttpException e) {
                log(e);

                try {
                    // HttpException carries its own status and reason, so the client gets that
                    // specific error; any other Throwable falls to the 500 branch below. Write
                    // failures are ignored.
                    HttpResponse.sendError(sock.getOutputStream(),
                            e.getStatusCode(), e.getReasonPhrase());
                } catch (IOException ioe) {}
            } catch (Throwable t) {
                log(t);

                try {
                    HttpResponse.sendError(sock.getOutputStream(),
                            SC_INTERNAL_SERVER_ERROR,
                            RP_INTERNAL_SERVER_ERROR);
                } catch (IOException ioe) {}
            }
        }
    }

    /**
     * Opens the main log named by server.logFile, appending or truncating as asked. Without the
     * property, or if the file cannot be opened, it writes to standard output and leaves logFile
     * null, which turns off rotation in gc().
     */
    protected void openLog(boolean append) {
        String logName = props.getProperty(PROP_LOG_FILE);

        if (logName != null) {
            try {
                logFile = AbsoluteFile.create(logName);
                logName = logFile.getAbsolutePath();
                logWriter = new PrintWriter(new FileOutputStream(logName,
                            append), true);
            } catch (IOException e) {
                System.err.println("Could not open log file '" + logName +
                        "' for writing.");
                logWriter = new PrintWriter(System.out, true);
                logFile = null;
            }
        } else {
            logWriter = new PrintWriter(System.out, true);
            logFile = null;
        }
    }

    /**
     * Chooses the transfer log target: none configured, or the same absolute path as the main log,
     * shares the main writer and file; "-" means standard output; anything else opens its own
     * file, falling back to sharing the main writer on failure.
     */
    protected void openTransferLog(boolean append) {
        String logName = null;

        if (logFile != null) {
            logName = logFile.getAbsolutePath();
        }

        String transferLogName = props.getProperty(PROP_TRANSFER_LOG);

        // "-" is kept as is rather than resolved to a path, so the branch below can still
        // recognise it.
        if ((transferLogName != null) && !transferLogName.equals("-")) {
            transferLogFile = AbsoluteFile.create(transferLogName);
            transferLogName = transferLogFile.getAbsolutePath();
        }

        // Comparing absolute paths catches two spellings of the same file, so the file is not
        // opened twice by two writers.
        if ((transferLogName == null) || transferLogName.equals(logName)) {
            transferLogWriter = logWriter;
            transferLogFile = logFile;
        } else if (transferLogName.equals("-")) {
            transferLogWriter = new PrintWriter(System.out, true);
            transferLogFile = null;
        } else {
            try {
                transferLogWriter = new PrintWriter(new FileOutputStream(
                            transferLogName, append), true);
            } catch (IOException e) {
                System.err.println("Could not open transfer log file '" +
                        transferLogName + "' for writing.");
                transferLogWriter = logWriter;
                transferLogFile = logFile;
            }
        }
    }

    /**
     * Locks the writer so lines from concurrent handlers are not interleaved; when the writer is
     * shared with the main log this is the same lock that log() uses.
     */
    public void logTransfer(String message) {
        if (transferLogWriter != null) {
            synchronized (transferLogWriter) {
                transferLogWriter.println(message);
            }
        }
    }

    protected HttpServerHandler createHandler(HttpServer owner, Socket sock)
            throws HttpException {
        return new HttpServerHandler(owner, sock);
    }

    protected synchronized void addHandler() {
        handlerCount++;
    }

    /**
     * Besides lowering the count, this is where cleanup is triggered: only when no handler is
     * running and at least MIN_GC_TIME has passed, so logs are never rotated under active
     * requests.
     */
    protected synchronized void removeHandler() {
        handlerCount--;

        if ((handlerCount == 0) && (getTimeSinceLastGC() > MIN_GC_TIME)) {
            gc();
        }

        // Wakes the accept loop in run(), which may be waiting for the count to fall below
        // maxHandlers.
        notifyAll();
    }

    protected synchronized long getTimeSinceLastGC() {
        return System.currentTimeMillis() - lastGCTime;
    }

    /**
     * Rotates each oversized log: closes it, mails it if server.mail.to is set, then reopens it
     * with append false, which truncates it. It then runs System.gc and records the time; it is
     * called with this server locked, from removeHandler.
     */
    protected synchronized void gc() {
        if (logFile != null) {
            synchronized (logWriter) {
                if (isLogOversized(logFile)) {
                    // Captured before closing, because openLog replaces logWriter; a transfer log
                    // that shared the old writer must be reopened to share the new one instead of
                    // keeping the closed one.
                    boolean shared = (transferLogFile == logFile);

                    logWriter.close();

                    try {
                        if (isMailingOversizedLogs()) {
                            mailLog(logFile);
                        }

                        // Reopened on both paths, so a mailing failure still leaves a usable log;
                        // the error is logged only after the new writer exists.
                        openLog(false);
                    } catch (IOException e) {
                        openLog(false);
                        log(e);
                    }

                    // A shared transfer log follows the reopened main log.
                    if (shared) {
                        openTransferLog(true);
                    }
                }
            }
        }

        // After a shared reopen, transferLogFile equals logFile again, so a shared log is not
        // checked or rotated a second time here.
        if ((transferLogFile != null) && (transferLogFile != logFile)) {
            synchronized (transferLogWriter) {
                if (isLogOversized(transferLogFile)) {
                    transferLogWriter.close();

                    if (isMailingOversizedLogs()) {
                        try {
                            mailLog(transferLogFile);
                        } catch (IOException e) {
                            log(e);
                        }
                    }

                    // Reopened with append false after mailing, so a mailing failure still
                    // truncates the transfer log.
                    openTransferLog(false);
                }
            }
        }

        // Now run the garbage collector
        System.gc();
        lastGCTime = System.currentTimeMillis();
    }

    /**
     * Reads every key of the servlet property file and acts on two suffixes: ".preload=true"
     * creates and caches the servlet at startup, and ".mapping" records a path pattern. Other keys
     * are read later on demand. Keys come out in hash order, so no mapping may depend on another's
     * order.
     */
    protected void processServletProperties() {
        Enumeration propertyNames = servletProperties.keys();

        while (propertyNames.hasMoreElements()) {
            String propertyName = (String) propertyNames.nextElement();
            String propertyValue = getServletProperty(propertyName);

            if (propertyValue == null) {
                continue;
            }

            // Only the value "true", in any case, counts; for "foo.preload=true" the dispatcher
            // for "foo" is built now, so a class or init error shows in the log at startup rather
            // than on the first request.
            if (propertyName.endsWith(PRELOAD)) {
                if (Boolean.valueOf(propertyValue).booleanValue()) {
                    propertyName = propertyName.substring(0,
                            propertyName.length() - PRELOAD.length());
                    getNamedDispatcher(propertyName);
                }
            } else if (propertyName.endsWith(MAPPING)) {
                String servletName = propertyName.substring(0,
                        propertyName.length() - MAPPING.length());

                if (propertyValue.startsWith("/") &&
                        propertyValue.endsWith("/*")) {
                    prefixServletMappings.put(propertyValue.substring(0,
                            propertyValue.length() - 2), servletName);
                } else if (propertyValue.startsWith("*.")) {
                    // "*.jsp" is stored as "jsp", without the dot, matching how
                    // getServletPathAndName extracts the extension.
                    extensionServletMappings.put(propertyValue.substring(2),
                            servletName);
                } else if (propertyValue.startsWith("/")) {
                    // A mapping of exactly "/" also makes that servlet the fallback for paths no
                    // other mapping matches, besides the exact entry for "/".
                    if (propertyValue.length() == 1) {
                        defaultServletName = servletName;
                    }

                    exactServletMappings.put(propertyValue, servletName);
                } else {
                    log("Invalid servlet mapping: " + propertyName + "=" +
                            propertyValue);
                }
            }
        }

        // Ensures a non-null fallback name for getServletPathAndName even if this field was
        // cleared before this point.
        if (defaultServletName == null) {
            defaultServletName = DEFAULT_SERVLET_NAME;
        }
    }

    /**
     * Fills sa[0] with the servlet path and sa[1] with the servlet name; sa needs at least two
     * slots. The order is exact match, a prefix key equal to the whole path, longest matching
     * prefix, then extension, else path "/" with the default servlet.
     */
    protected void getServletPathAndName(String reqPath, String[] sa) {
        String path = "/";
        String name = defaultServletName;

        // Correctly handle '/'
        if (exactServletMappings.containsKey(reqPath)) {
            path = reqPath;
            name = (String) exactServletMappings.get(reqPath);
        } else if (prefixServletMappings.containsKey(reqPath)) {
            path = reqPath;
            name = (String) prefixServletMappings.get(reqPath);
        } else {
            // -1 until a prefix matches; "/*" gives the empty key, of length 0.
            int pathLen = -1;
            Enumeration keys = prefixServletMappings.keys();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();

                // The key must be followed by '/', so "/foo" matches "/foo/bar" but not "/foobar".
                // A path equal to a key was handled above, so charAt stays inside the string.
                if (reqPath.startsWith(key) &&
                        (reqPath.charAt(key.length()) == '/')) {
                    if (key.length() > pathLen) {
                        path = key;
                        name = (String) prefixServletMappings.get(key);
                        pathLen = key.length();
                    }
                }
            }

            // Extension mappings are tried only if no prefix matched; for "/a/b.jsp" the extension
            // is "jsp", and the whole request path becomes the servlet path.
            if (pathLen == -1) {
                int lastDot = reqPath.lastIndexOf('.');

                if (lastDot > -1) {
                    String ext = reqPath.substring(lastDot + 1);

                    if (extensionServletMappings.containsKey(ext)) {
                        path = reqPath;
                        name = (String) extensionServletMappings.get(ext);
                    }
                }
            }
        }

        sa[0] = path;
        // A "<name>.name" property renames the result: with "files.name=Static", name "files"
        // gives "Static", which then keys the dispatcher cache.
        sa[1] = servletProperties.getProperty(name + ".name",
                name);
    }

    /**
     * Wildcard match where each '*' stands for any run of characters. Tracing "/a*b" against
     * "/axxb": "/a" is a prefix, ix becomes 2, "b" is found at 3, ix becomes 4, and since the
     * mapping does not end in '*' the URI must end with "b", so the result is true.
     */
    protected static boolean matchURL(String mapping, String uri) {
        if (mapping.length() == 0) {
            return (uri.length() == 0);
        }

        if (mapping.indexOf('*') < 0) {
            return uri.equals(mapping);
        }

        StringTokenizer st = new StringTokenizer(mapping, "*");
        String tok = "";
        int ix = 0;

        // A leading literal must be a prefix of the URI; with no further pieces, as in "/a*", that
        // prefix alone is enough.
        if (!mapping.startsWith("*")) {
            tok = st.nextToken();

            if (!uri.startsWith(tok)) {
                return false;
            }

            if (!st.hasMoreTokens()) {
                return true;
            }

            ix = tok.length();
        }

        // Each further literal is searched from where the last one ended, so pieces must appear in
        // order without overlap; running out of URI before a piece remains is a mismatch.
        while (st.hasMoreTokens()) {
            tok = st.nextToken();

            if (ix >= uri.length()) {
                return false;
            }

            int i = uri.indexOf(tok, ix);

            if (i < 0) {
                return false;
            }

            ix = i + tok.length();
        }

        // Without a trailing '*' the last piece must also end the URI; "/a*b" fails on "/abx" even
        // though "b" was found.
        if (!mapping.endsWith("*") && !uri.endsWith(tok)) {
            return false;
        }

        return true;
    }

    /**
     * Loads, checks, instantiates and initialises the servlet for a name. Each failure is logged
     * and yields null, which getNamedDispatcher does not cache, so the next request retries.
     */
    protected Servlet getServletFromName(String name) {
        // Without a ".code" entry the name itself is taken as the class name, which is how
        // DEFAULT_SERVLET_NAME works with no configuration.
        String servletClassName =
                getServletProperty(name + CODE, name);
        Class servletClass;

        // Attempt to load the servlet's Class.
        try {
            servletClass = Class.forName(servletClassName);
        } catch (ClassNotFoundException e) {
            log("Class '" + servletClassName + "' not found.");

            return null;
        }

        // Check that it is a Servlet.
        if (!(Servlet.class.isAssignableFrom(servletClass))) {
            log(servletClassName + " is not a Servlet.");

            return null;
        }

        Servlet servlet = null;

        // Instantiate the Servlet.
        try {
            servlet = (Servlet) servletClass.newInstance();
        } catch (Exception e) {
            log("Could not instantiate Servlet " + servletClassName);

            return null;
        }

        // initialize it.
        ServletConfig config =
                new ServletConfig(this,
                        getServletProperty(name + INIT_ARGS),
                        name);

        try {
            servlet.init(config);
        } catch (Exception e) {
            log("Error initializing Servlet " + servletClassName);
            log(e);

            return null;
        }

        return servlet;
    }

    /**
     * Looks up the text from the last dot on, dot included and case-sensitive. "/a/b.gif" gives
     * "image/gif", "/a/b.GIF" and paths without a dot give "text/plain", and so does
     * "/v1.2/readme", whose "extension" is ".2/readme".
     */
    public static String getContentTypeFor(String path) {
        String contentType = "text/plain";

        int lastDot = path.lastIndexOf('.');

        if (lastDot != -1) {
            String extension = path.substring(lastDot);
            String cType = (String) extToMimeType.get(extension);

            if (cType != null) {
                contentType = cType;
            }
        }

        return contentType;
    }

    /**
     * Compares the file length in bytes with server.maxLogSize, default 10000; a null file is
     * never oversized.
     */
    protected boolean isLogOversized(File logFile) {
        boolean overSized = false;

        if ((logFile != null) &&
                (logFile.length() > props.getIntProperty(PROP_MAX_LOG_SIZE,
                DEFAULT_MAX_LOG_SIZE))) {
            overSized = true;
        }

        return overSized;
    }

    /**
     * Header entries are built once and kept; only Subject changes per call, e.g. "myhost:80
     * server.log".
     */
    protected void mailLog(File logFile) throws IOException {
        if (mailHeaders == null) {
            // Set up the mail headers
            mailHeaders = new Hashtable();
            mailHeaders.put("To", props.get(PROP_MAIL_TO));

            // Without mail.from the message goes out with no From header.
            if (props.get(PROP_MAIL_FROM) != null) {
                mailHeaders.put("From", props.get(PROP_MAIL_FROM));
            }
        }

        mailHeaders.put("Subject",
                serverName + " " + logFile.getName());

        try {
            Mailer.send(mailHeaders, logFile);
        } catch (MalformedURLException e) {
            // Removing server.mail.to makes isMailingOversizedLogs return false from then on, so
            // later rotations skip mailing; the exception is still passed to the caller.
            props.remove(PROP_MAIL_TO);

            throw e;
        }
    }

    /**
     * Holds the log lock so the header lines, and the property listing in verbose mode, stay
     * together in the log.
     */
    public void banner(boolean verbose) {
        synchronized (logWriter) {
            log(SERVER_INFO);
            log(COPYRIGHT);
            logWriter.println();

            if (verbose) {
                props.list(logWriter);
            }
        }
    }

    public static void help() {
        System.out.println(SERVER_INFO);
        System.out.println(COPYRIGHT);
        System.out.println();
        System.out.println(
                "HttpServer [-(h|v)] [properties_file]");
    }

    /**
     * Returns null when usage is printed, which main treats as "do not start". One argument is
     * "-h", "-v" or a property file; two must be "-v" followed by a file, so "-h file" prints
     * usage. An unreadable file only warns and keeps the defaults.
     */
    public static Properties getProperties(String[] args) {
        boolean usage = false;
        boolean verbose = false;
        String propFileName = null;
        Properties props = new Properties(defaultProps);

        // Process command-line arguments
        if (args.length > 2) {
            usage = true;
        } else if (args.length == 1) {
            if ("-h".equals(args[0])) {
                usage = true;
            } else if ("-v".equals(args[0])) {
                verbose = true;
            } else {
                propFileName = args[0];
            }
        } else if (args.length == 2) {
            // The second argument is taken as the file before the first is checked, but the usage
            // result still wins.
            propFileName = args[1];

            if ("-v".equals(args[0])) {
                verbose = true;
            } else {
                usage = true;
            }
        }

        if (usage) {
            help();

            return null;
        }

        if (propFileName != null) {
            // Read the properties.
            try {
                File propFile = AbsoluteFile.create(propFileName);

                FileInputStream in = new FileInputStream(propFile);

                props.load(in);
                in.close();
            } catch (IOException e) {
                System.err.print("Error reading property file '");
                System.err.print(propFileName);
                System.err.println("'.  Using defaults.");
            }
        }

        if (verbose) {
            props.put(PROP_VERBOSE, "true");
        }

        // Compute pathname properties relative to the current
        // working directory
        reconcilePathProperty(props, PROP_MIME_TYPES_FILE);
        reconcilePathProperty(props, PROP_DOC_ROOT);
        reconcilePathProperty(props, PROP_SERVLET_PROPS);

        // Read the MIME types properties
        String mimeFileName = props.getProperty(PROP_MIME_TYPES_FILE);

        if (mimeFileName != null) {
            try {
                FileInputStream in = new FileInputStream(mimeFileName);

                // Loads into the static table, so entries add to or replace the built-in ones for
                // every instance; keys need the leading dot to match getContentTypeFor.
                extToMimeType.load(in);
                in.close();
            } catch (IOException e) {
                System.err.print("Error reading MIME types file '");
                System.err.print(mimeFileName);
                System.err.println("'.  Using defaults.");
            }
        }

        return props;
    }

    /**
     * Replaces a path property with the absolute path of the File from AbsoluteFile.create; a
     * missing property is left unset.
     */
    public static void reconcilePathProperty(Properties props, String name) {
        String path = props.getProperty(name);

        if (path == null) {
            return;
        }
        props.put(name, AbsoluteFile.create(path).getAbsolutePath());
    }

    /**
     * The server runs on a new thread; if the constructor fails, for example when the port is in
     * use, only a message is printed.
     */
    public static void main(String[] args) {
        Properties props = getProperties(args);

        if (props != null) {
            try {
                HttpServer server = new HttpServer(props);

                new Thread(server).start();
            } catch (IOException e) {
                System.err.println("Could not start server.  (" +
                        e.getMessage() + ")");
            }
        }
    }

    protected int getBufferSize() {
        return props.getIntProperty(PROP_BUFFER_SIZE);
    }

    protected String getDocRoot() {
        return props.getProperty(PROP_DOC_ROOT);
    }

    protected boolean isMailingOversizedLogs() {
        return props.getProperty(PROP_MAIL_TO) != null;
    }

    protected boolean isStackTraceEnabled() {
        return props.getBooleanProperty(PROP_STACK_TRACE);
    }

    /**
     * Case-insensitive: "cookie" gives 0 and "URL" gives 1; any other value, or none, gives
     * SESSION_TYPE_NONE.
     */
    protected int getSessionType() {
        String type = props.getProperty(PROP_SESSION_TYPE);

        for (int i = 0; i < SESSION_TYPES.length; i++) {
            if (SESSION_TYPES[i].equalsIgnoreCase(type)) {
                return i;
            }
        }

        return SESSION_TYPE_NONE;
    }

    protected String getSessionName() {
        return props.getProperty(PROP_SESSION_NAME);
    }

    protected int getSessionTimeout() {
        return props.getIntProperty(PROP_SESSION_TIMEOUT);
    }

    protected String getServletProperty(String name) {
        return servletProperties.getProperty(name);
    }

    protected String getServletProperty(String name, String def) {
        String val = servletProperties.getProperty(name);

        if (val == null) {
            val = def;
        }

        return val;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public ServletContext getContext(String uripath) {
        return null;
    }

    public String getInitParameter(String name) {
        return (String) servletContextInitParams.get(name);
    }

    public Enumeration getInitParameterNames() {
        return servletContextInitParams.keys();
    }

    public int getMajorVersion() {
        return JSDK_MAJOR_VERSION;
    }

    public String getMimeType(String file) {
        return getContentTypeFor(file);
    }

    public int getMinorVersion() {
        return JSDK_MINOR_VERSION;
    }

    /**
     * Joins the document root and the path, adding a '/' when needed, e.g. "/docs" and "a.html"
     * give "/docs/a.html". Returns null for a null path, when canonicalisation fails, or when the
     * canonical target lies outside the canonical root.
     */
    public String getRealPath(String path) {
        StringBuffer buf = new StringBuffer(getDocRoot());

        if (path == null) {
            return null;
        }

        if (!path.startsWith("/")) {
            buf.append("/");
        }

        buf.append(path);

        String realPath = buf.toString();

        try {
            String base = new File(getDocRoot()).getCanonicalPath();
            String target = new File(realPath).getCanonicalPath();
            // The trailing separator keeps a sibling such as "/docs2/x" from passing as inside
            // "/docs".
            String basePrefix = base.endsWith(File.separator)
                    ? base : base + File.separator;

            // "/docs/../etc/x" canonicalises to "/etc/x", outside the root, so null is returned; a
            // passing path is returned as built, not in canonical form.
            if (!target.equals(base) && !target.startsWith(basePrefix)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        return realPath;
    }

    /**
     * Splits off the query at the first '?', resolves the servlet, and treats the rest of the path
     * after the servlet path as path info. With prefix "/foo", "/foo/bar?x=1" gives servlet path
     * "/foo", path info "/bar" and query "x=1". With the default servlet at "/", "/a.html" gives
     * path info "a.html".
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        String queryString = null;
        int start = path.indexOf('?');

        if (start != -1) {
            queryString = path.substring(start + 1);
            path = path.substring(0, start);
        }

        String[] sa = new String[2];

        getServletPathAndName(path, sa);

        NamedRequestDispatcher namedDispatcher =
                (NamedRequestDispatcher) getNamedDispatcher(sa[1]);

        if (namedDispatcher == null) {
            return null;
        }

        String pathInfo = null;
        int len = sa[0].length();

        // Exact and extension matches use the whole path as servlet path, so their path info stays
        // null.
        if (len < path.length()) {
            pathInfo = path.substring(len);
        }

        return new PathRequestDispatcher(namedDispatcher, path, sa[0],
                pathInfo, queryString);
    }

    /**
     * The lock on the cache spans the lookup, creation and servlet init, so concurrent first
     * requests for one name create a single instance; a null result is not stored.
     */
    public RequestDispatcher getNamedDispatcher(String name) {
        NamedRequestDispatcher dispatcher = null;

        synchronized (namedDispatchers) {
            dispatcher = (NamedRequestDispatcher) namedDispatchers.get(name);

            if (dispatcher == null) {
                Servlet s = getServletFromName(name);

                if (s != null) {
                    dispatcher = new NamedRequestDispatcher(name, s);
                    namedDispatchers.put(name, dispatcher);
                }
            }
        }

        return dispatcher;
    }

    public URL getResource(String path) throws MalformedURLException {
        return null;
    }

    /**
     * Returns null for anything getRealPath rejects, for a missing, unreadable or directory
     * target, and for empty files; an open failure also yields null.
     */
    public InputStream getResourceAsStream(String path) {
        String realPath = getRealPath(path);

        if (realPath == null) {
            return null;
        }

        File resource = new File(realPath);

        if (!resource.exists() || !resource.canRead() ||
                resource.isDirectory()) {
            return null;
        }

        long contentLength = resource.length();

        // Empty files are not returned.
        if ((contentLength == 0) || !resource.exists() ||
                !resource.canRead()) {
            return null;
        }

        FileInputStream resourceIn = null;

        try {
            resourceIn = new FileInputStream(resource);
        } catch (FileNotFoundException e) {}

        return resourceIn;
    }

    public String getServerInfo() {
        return SERVER_INFO;
    }

    public Servlet getServlet(String name) {
        return null;
    }

    public Enumeration getServletNames() {
        return (new Vector(0)).elements();
    }

    public Enumeration getServlets() {
        return (new Vector(0)).elements();
    }

    public void log(Exception e, String msg) {
        log(msg, e);
    }

    /**
     * Null or empty messages are dropped, so callers may pass optional text.
     */
    public void log(String msg) {
        if ((msg == null) || (msg.length() <= 0)) {
            return;
        }

        synchronized (logWriter) {
            logWriter.println(msg);
        }
    }

    /**
     * Holds the writer lock across the message and the trace so they stay together; the nested
     * log(msg) takes the same lock again, which Java monitors allow. A full trace is written only
     * when server.stackTrace is true.
     */
    public void log(String msg, Throwable t) {
        synchronized (logWriter) {
            log(msg);

            if (isStackTraceEnabled()) {
                t.printStackTrace(logWriter);
            } else {
                log(t.toString());
            }
        }
    }

    public void log(Throwable t) {
        // Uses the class name and message as the summary line, e.g. "java.io.IOException: Broken
        // pipe", followed by the trace or toString.
        log(t.getClass().getName() + ": " + t.getMessage(), t);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void setAttribute(String name, Object object) {
        attributes.put(name, object);
    }
}
