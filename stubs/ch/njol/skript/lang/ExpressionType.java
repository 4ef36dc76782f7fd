// Stand-in for Skript's ExpressionType (not served here).
package ch.njol.skript.lang;

public enum ExpressionType {
    SIMPLE, COMBINED
}
