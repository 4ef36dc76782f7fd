// Stand-in for Skript's Changer (not served here).
package ch.njol.skript.classes;

public interface Changer<T> {
    enum ChangeMode {
        ADD, SET, REMOVE, DELETE, RESET
    }
}
