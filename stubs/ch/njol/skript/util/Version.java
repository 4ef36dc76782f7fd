// Stand-in for Skript's Version (not served here).
package ch.njol.skript.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Version {
    private final int[] version;

    public Version(int... version) {
        this.version = version;
    }

    public boolean isSmallerThan(Version other) {
        // Here 2.7 is below 2.7.0, unlike Skript.
        return Arrays.compare(version, other.version) < 0;
    }

    @Override
    public String toString() {
        return Arrays.stream(version).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
}
