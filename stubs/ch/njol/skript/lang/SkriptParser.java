// Stand-in for Skript's SkriptParser (not served here): only its ParseResult, which a test or the start fills.
package ch.njol.skript.lang;

public class SkriptParser {
    public static final class ParseResult {
        /** The marks of the matched pattern, as in (1:first|2:second). */
        public int mark;
    }
}
