/*
 * Holds one process-wide mutable flag, IsTop, starting false.
 */
package com.daltatro.xiami.widget;

public class PublicStaticClass {
    public static  boolean IsTop = false;
}
