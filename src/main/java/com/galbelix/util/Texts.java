package com.galbelix.util;

import java.util.regex.Pattern;

/**
 * Colour codes: config and messages write them with '&', and the server shows them with its own
 * section sign.
 */
public final class Texts {
    private static final Pattern AMPERSAND_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern ANY_CODE = Pattern.compile("[&\u00a7][0-9a-fk-orA-FK-OR]");

    private Texts() {}

    public static String color(String text) {
        return AMPERSAND_CODE.matcher(text).replaceAll("\u00a7$1");
    }

    /**
     * For example, "&7Stone Crate" reads "Stone Crate".
     */
    public static String strip(String text) {
        return ANY_CODE.matcher(text).replaceAll("");
    }
}
