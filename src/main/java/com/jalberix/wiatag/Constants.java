/*
 * Declares two public string constants, each assigned null here.
 */
package com.jalberix.wiatag;

public final class Constants {
    public static final String keyFirst = null;
    public static final String customServerConfig = null;
}
