/*
 * A source-retained annotation whose constants are the MIME type strings used when sharing, from
 * plain text to any type.
 */
package com.daltatro.xiami.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ShareContentType {

    String TEXT = "text/plain";
    String IMAGE = "image/*";
    String AUDIO = "audio/*";
    String VIDEO = "video/*";
    String FILE = "*/*";

}
