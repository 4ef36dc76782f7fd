// Stand-in for Skript's CollectionUtils (not served here).
package ch.njol.util.coll;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    @SafeVarargs
    public static <T> T[] array(T... array) {
        return array;
    }
}
