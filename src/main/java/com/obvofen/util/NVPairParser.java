package com.obvofen.util;

import java.util.StringTokenizer;

/**
 * Splits text such as "n=v,n=v" into name/value pairs and hands each to forEachNVPair. A piece
 * without the name/value separator is skipped. Neither name nor value is trimmed.
 */
public abstract class NVPairParser {
    private String text;
    private String pairSeparator;
    private String nameValueSeparator;

    public NVPairParser(String text, String pairSeparator,
            String nameValueSeparator) {
        this.text = text;
        this.pairSeparator = pairSeparator;
        this.nameValueSeparator = nameValueSeparator;
    }

    public abstract void forEachNVPair(String name, String value);

    public void parse() {
        StringTokenizer st = new StringTokenizer(text, pairSeparator);

        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int i = pair.indexOf(nameValueSeparator);

            if (i >= 0) {
                forEachNVPair(pair.substring(0, i),
                        pair.substring(i + nameValueSeparator.length()));
            }
        }
    }
}
