package com.obvofen.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Mails a file through a mailto: URL. The JDK carries it to the SMTP server named by the system
 * property mail.host, port 25. The headers (To, From, Subject) head the message, the file is its
 * body.
 */
public class Mailer {
    public static void send(Hashtable headers, File file) throws IOException {
        // A URL that the JDK cannot make throws MalformedURLException.
        URL url = new URL("mailto:" + headers.get("To"));
        URLConnection connection = url.openConnection();

        connection.setDoInput(false);
        connection.setDoOutput(true);

        PrintWriter out = new PrintWriter(connection.getOutputStream());
        Enumeration names = headers.keys();

        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();

            out.print(name + ": " + headers.get(name) + "\r\n");
        }

        out.print("\r\n");

        BufferedReader in = new BufferedReader(new FileReader(file));

        try {
            String line;

            while ((line = in.readLine()) != null) {
                out.print(line + "\r\n");
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
