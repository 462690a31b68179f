/*
 * Returns the text that printStackTrace writes, causes included, as one string; a null throwable
 * throws.
 */
package com.daltatro.xiami.widget.touchhelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utilities {

    public static String getTraceStackInString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
