// Stand-in for MysticLib's ColorUtil (the maker's, not served here): legacy colour codes to MiniMessage tags.
package com.daltenex.lib.util;

import java.util.regex.Pattern;

public final class ColorUtil {
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
            "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};
    private static final Pattern HEX = Pattern.compile("[&§]#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("[&§]([0-9a-fk-orA-FK-OR])");

    private ColorUtil() {
    }

    /** {@code &b}, {@code §l} and {@code &#RRGGBB} become MiniMessage tags; other text passes unchanged. */
    public static String legacyToMiniMessage(String text) {
        String hex = HEX.matcher(text).replaceAll("<#$1>");
        return CODE.matcher(hex).replaceAll(code -> "<" + TAGS[CODES.indexOf(code.group(1).toLowerCase())] + ">");
    }
}
