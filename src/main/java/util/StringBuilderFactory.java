package util;

/** Small string helpers for building query strings and clock texts. */
public final class StringBuilderFactory {

    private StringBuilderFactory() {
    }

    public static StringBuilder create(String start) {
        return new StringBuilder(start);
    }

    /** The prefix before the number: callers pass "0" for numbers under ten. */
    public static String zeroPad(String prefix, long number) {
        return prefix + number;
    }
}
