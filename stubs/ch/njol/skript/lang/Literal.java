// Stand-in for Skript's Literal (not served here).
package ch.njol.skript.lang;

public interface Literal<T> extends Expression<T> {
    T getSingle();
}
