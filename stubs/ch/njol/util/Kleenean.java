// Stand-in for Skript's Kleenean (not served here).
package ch.njol.util;

public enum Kleenean {
    FALSE, UNKNOWN, TRUE
}
