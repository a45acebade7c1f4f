/*
 * Writes the decimal text of int and long values as ASCII into byte arrays or char arrays, with
 * one method family for each target type. A table of 1000 packed digit triples lets each step emit
 * three digits from one lookup, so a number is split into groups of three (or a leading part and
 * nine-digit blocks) instead of being divided by ten over and over. Every writer takes a start
 * offset and returns the offset just past the last character it wrote. The minimum values are
 * copied from constant strings because negating them overflows.
 */
package unnamed;

/**
 * Callers must leave enough room after offset: up to 11 positions for an int and 20 for a long;
 * there are no bounds checks beyond the array's own.
 */
public final class NumberWriter {

    private static int MILLION = 1000000;

    private static int BILLION = 1000000000;

    private static long BILLION_LONG = 1000000000L;

    /**
     * Longs inside these bounds are handed to the int writers.
     */
    private static long INT_MIN_LONG = -2147483648L;

    private static long INT_MAX_LONG = 2147483647L;

    /**
     * Copied verbatim because -Integer.MIN_VALUE overflows back to Integer.MIN_VALUE.
     */
    static final String MIN_INT_STRING = "" + Integer.MIN_VALUE;

    static final String MIN_LONG_STRING = "" + Long.MIN_VALUE;

    /**
     * Index 42, for example, holds the digits '0', '4', '2'.
     */
    private static final int[] DIGIT_TRIPLES = new int[1000];

    // Each entry packs the three ASCII digits of its index, hundreds in the highest byte
    static {
        int index = 0;
        for (int hundreds = 0; hundreds < 10; hundreds++) {
            for (int tens = 0; tens < 10; tens++) {
                for (int ones = 0; ones < 10; ones++) {
                    DIGIT_TRIPLES[index++] = ((hundreds + 48) << 16) | ((tens + 48) << 8) | (ones + 48);
                }
            }
        }
    }

    private static final String[] SMALL_NUMBERS = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

    private static final String[] NEGATIVE_NUMBERS = new String[]{"-1", "-2", "-3", "-4", "-5", "-6", "-7", "-8", "-9", "-10"};

    /**
     * Writes exactly three digits, zero-padded, for groups after the first: 7 becomes "007".
     */
    private static int putGroup(int value, byte[] buffer, int offset) {
        int triplet = DIGIT_TRIPLES[value];
        buffer[offset++] = (byte) (triplet >> 16);
        buffer[offset++] = (byte) (triplet >> 8);
        buffer[offset++] = (byte) triplet;
        return offset;
    }

    /**
     * Casting to char keeps 16 bits, so the middle and low digits are masked to drop the digit
     * packed above them; the byte variants need no mask because the byte cast keeps only 8 bits.
     */
    private static int putGroupChars(int value, char[] buffer, int offset) {
        int triplet = DIGIT_TRIPLES[value];
        buffer[offset++] = (char) (triplet >> 16);
        buffer[offset++] = (char) ((triplet >> 8) & 0x7f);
        buffer[offset++] = (char) (triplet & 0x7f);
        return offset;
    }

    /**
     * Writes 0 to 999 without leading zeros: 7 gives "7", 42 gives "42", 305 gives "305".
     */
    private static int putDigits(final int value, final byte[] buffer, int offset) {
        int triplet = DIGIT_TRIPLES[value];
        if (value > 9) {
            if (value > 99) {
                buffer[offset++] = (byte) (triplet >> 16);
            }
            buffer[offset++] = (byte) (triplet >> 8);
        }
        buffer[offset++] = (byte) triplet;
        return offset;
    }

    private static int putDigitsChars(final int value, final char[] buffer, int offset) {
        int triplet = DIGIT_TRIPLES[value];
        if (value > 9) {
            if (value > 99) {
                buffer[offset++] = (char) (triplet >> 16);
            }
            buffer[offset++] = (char) ((triplet >> 8) & 0x7f);
        }
        buffer[offset++] = (char) (triplet & 0x7f);
        return offset;
    }

    /**
     * Writes 0 to 999,999,999 as exactly nine zero-padded digits: 147,483,648 splits into 147,
     * 483, 648, and 5 gives "000000005".
     */
    private static int putNineDigits(final int value, final byte[] buffer, int offset) {
        int multiplier = value / 1000;
        int prefix = multiplier / 1000;
        int thirdTriplet = multiplier - (1000 * prefix);
        int[] digitTriples = DIGIT_TRIPLES;
        int triplet = digitTriples[prefix];
        buffer[offset++] = (byte) (triplet >> 16);
        buffer[offset++] = (byte) (triplet >> 8);
        buffer[offset++] = (byte) triplet;
        triplet = digitTriples[thirdTriplet];
        buffer[offset++] = (byte) (triplet >> 16);
        buffer[offset++] = (byte) (triplet >> 8);
        buffer[offset++] = (byte) triplet;
        multiplier = value % 1000;
        triplet = digitTriples[multiplier];
        buffer[offset++] = (byte) (triplet >> 16);
        buffer[offset++] = (byte) (triplet >> 8);
        buffer[offset++] = (byte) triplet;
        return offset;
    }

    private static int putNineDigitsChars(final int value, final char[] buffer, int offset) {
        int multiplier = value / 1000;
        int prefix = multiplier / 1000;
        int thirdTriplet = multiplier - (1000 * prefix);
        int[] digitTriples = DIGIT_TRIPLES;
        int triplet = digitTriples[prefix];
        buffer[offset++] = (char) (triplet >> 16);
        buffer[offset++] = (char) ((triplet >> 8) & 0x7f);
        buffer[offset++] = (char) (triplet & 0x7f);
        triplet = digitTriples[thirdTriplet];
        buffer[offset++] = (char) (triplet >> 16);
        buffer[offset++] = (char) ((triplet >> 8) & 0x7f);
        buffer[offset++] = (char) (triplet & 0x7f);
        multiplier = value % 1000;
        triplet = digitTriples[multiplier];
        buffer[offset++] = (char) (triplet >> 16);
        buffer[offset++] = (char) ((triplet >> 8) & 0x7f);
        buffer[offset++] = (char) (triplet & 0x7f);
        return offset;
    }

    /**
     * The string is ASCII, so each character fits the byte cast.
     */
    private static int putMinInt(byte[] buffer, int offset) {
        for (int i = 0, len = MIN_INT_STRING.length(); i < len; ++i) {
            buffer[offset++] = (byte) MIN_INT_STRING.charAt(i);
        }
        return offset;
    }

    private static int putMinIntChars(char[] buffer, int offset) {
        int len = MIN_INT_STRING.length();
        MIN_INT_STRING.getChars(0, len, buffer, offset);
        return offset + len;
    }

    private static int putMinLong(byte[] buffer, int offset) {
        for (int i = 0, len = MIN_LONG_STRING.length(); i < len; ++i) {
            buffer[offset++] = (byte) MIN_LONG_STRING.charAt(i);
        }
        return offset;
    }

    private static int putMinLongChars(char[] buffer, int offset) {
        int len = MIN_LONG_STRING.length();
        MIN_LONG_STRING.getChars(0, len, buffer, offset);
        return offset + len;
    }

    /**
     * Writes 0 to 999,999,999 without leading zeros; from a million up it splits into an unpadded
     * prefix and two padded groups, as 12,345,678 gives 12, 345, 678.
     */
    private static int putBigInt(int value, byte[] buffer, int offset) {
        if (value < MILLION) {
            if (value < 1000) {
                return putDigits(value, buffer, offset);
            }
            int multiplier = value / 1000;
            return putSixDigits(buffer, offset, multiplier, value - (1000 * multiplier));
        }
        int multiplier = value / 1000;
        int prefix = multiplier / 1000;
        offset = putDigits(prefix, buffer, offset);
        int thirdTriplet = multiplier - (1000 * prefix);
        int[] digitTriples = DIGIT_TRIPLES;
        int triplet = digitTriples[thirdTriplet];
        buffer[offset++] = (byte) (triplet >> 16);
        buffer[offset++] = (byte) (triplet >> 8);
        buffer[offset++] = (byte) triplet;
        triplet = digitTriples[value - multiplier * 1000];
        buffer[offset++] = (byte) (triplet >> 16);
        buffer[offset++] = (byte) (triplet >> 8);
        buffer[offset++] = (byte) triplet;
        return offset;
    }

    private static int putBigIntChars(int value, char[] buffer, int offset) {
        if (value < MILLION) {
            if (value < 1000) {
                return putDigitsChars(value, buffer, offset);
            }
            int multiplier = value / 1000;
            return putSixDigitsChars(buffer, offset, multiplier, value - (1000 * multiplier));
        }
        int multiplier = value / 1000;
        int prefix = multiplier / 1000;
        offset = putDigitsChars(prefix, buffer, offset);
        int thirdTriplet = multiplier - (1000 * prefix);
        int[] digitTriples = DIGIT_TRIPLES;
        int triplet = digitTriples[thirdTriplet];
        buffer[offset++] = (char) (triplet >> 16);
        buffer[offset++] = (char) ((triplet >> 8) & 0x7f);
        buffer[offset++] = (char) (triplet & 0x7f);
        triplet = digitTriples[value - multiplier * 1000];
        buffer[offset++] = (char) (triplet >> 16);
        buffer[offset++] = (char) ((triplet >> 8) & 0x7f);
        buffer[offset++] = (char) (triplet & 0x7f);
        return offset;
    }

    /**
     * Writes prefix unpadded and then suffix padded: prefix 12 with suffix 5 gives "12005".
     */
    private static int putSixDigits(byte[] buffer, int offset, int prefix, int suffix) {
        int[] digitTriples = DIGIT_TRIPLES;
        int triplet = digitTriples[prefix];
        if (prefix > 9) {
            if (prefix > 99) {
                buffer[offset++] = (byte) (triplet >> 16);
            }
            buffer[offset++] = (byte) (triplet >> 8);
        }
        buffer[offset++] = (byte) triplet;
        triplet = digitTriples[suffix];
        buffer[offset++] = (byte) (triplet >> 16);
        buffer[offset++] = (byte) (triplet >> 8);
        buffer[offset++] = (byte) triplet;
        return offset;
    }

    private static int putSixDigitsChars(char[] buffer, int offset, int prefix, int suffix) {
        int[] digitTriples = DIGIT_TRIPLES;
        int triplet = digitTriples[prefix];
        if (prefix > 9) {
            if (prefix > 99) {
                buffer[offset++] = (char) (triplet >> 16);
            }
            buffer[offset++] = (char) ((triplet >> 8) & 0x7f);
        }
        buffer[offset++] = (char) (triplet & 0x7f);
        triplet = digitTriples[suffix];
        buffer[offset++] = (char) (triplet >> 16);
        buffer[offset++] = (char) ((triplet >> 8) & 0x7f);
        buffer[offset++] = (char) (triplet & 0x7f);
        return offset;
    }

    /**
     * Example: 1,234,567 is at least a million and below a billion, so multiplier is 1234 and
     * prefix is 1, and the output is "1", "234", "567".
     */
    public static int writeInt(int value, byte[] buffer, int offset) {
        int i;
        if (value < 0) {
            if (value == Integer.MIN_VALUE) {
                return putMinInt(buffer, offset);
            }
            // 45 is '-'; negation is safe here because Integer.MIN_VALUE already returned.
            buffer[offset++] = 45;
            value = -value;
        }
        if (value < MILLION) {
            if (value < 1000) {
                if (value < 10) {
                    i = offset + 1;
                    // 48 is '0'.
                    buffer[offset] = (byte) (48 + value);
                    offset = i;
                } else {
                    offset = putDigits(value, buffer, offset);
                }
            } else {
                int multiplier = value / 1000;
                offset = putDigits(multiplier, buffer, offset);
                offset = putGroup(value - multiplier * 1000, buffer, offset);
            }
            return offset;
        } else if (value >= BILLION) {
            value = value - BILLION;
            if (value >= BILLION) {
                value = value - BILLION;
                i = offset + 1;
                buffer[offset] = (byte) 50;
            } else {
                i = offset + 1;
                buffer[offset] = (byte) 49;
            }
            return putNineDigits(value, buffer, i);
        } else {
            int multiplier = value / 1000;
            int prefix = multiplier / 1000;
            // The nested calls run innermost first: the unpadded prefix, then the middle group,
            // then the last group.
            offset = putGroup(value - multiplier * 1000, buffer, putGroup(multiplier - (prefix * 1000), buffer, putDigits(prefix, buffer, offset)));
        }
        return offset;
    }

    /**
     * Same steps as writeInt, writing chars.
     */
    public static int writeIntChars(int value, char[] buffer, int offset) {
        if (value < 0) {
            if (value == Integer.MIN_VALUE) {
                return putMinIntChars(buffer, offset);
            }
            buffer[offset++] = '-';
            value = -value;
        }
        if (value < MILLION) {
            if (value < 1000) {
                if (value < 10) {
                    buffer[offset++] = (char) (48 + value);
                } else {
                    offset = putDigitsChars(value, buffer, offset);
                }
            } else {
                int multiplier = value / 1000;
                offset = putDigitsChars(multiplier, buffer, offset);
                offset = putGroupChars(value - multiplier * 1000, buffer, offset);
            }
            return offset;
        } else if (value >= BILLION) {
            value = value - BILLION;
            if (value >= BILLION) {
                value = value - BILLION;
                int i = offset + 1;
                buffer[offset] = '2';
                offset = i;
            } else {
                buffer[offset++] = '1';
            }
            return putNineDigitsChars(value, buffer, offset);
        } else {
            int multiplier = value / 1000;
            int prefix = multiplier / 1000;
            offset = putGroupChars(value - multiplier * 1000, buffer, putGroupChars(multiplier - (prefix * 1000), buffer, putDigitsChars(prefix, buffer, offset)));
        }
        return offset;
    }

    public static int writeLong(long value, byte[] buffer, int offset) {
        int i;
        if (value < 0) {
            // Integer.MIN_VALUE as a long is not above INT_MIN_LONG, so it takes the long path:
            // '-', then multiplier 2 and suffix 147,483,648, giving "-2147483648".
            if (value > INT_MIN_LONG) {
                return writeInt((int) value, buffer, offset);
            }
            if (value == Long.MIN_VALUE) {
                return putMinLong(buffer, offset);
            }
            buffer[offset++] = 45;
            value = -value;
        } else if (value <= INT_MAX_LONG) {
            return writeInt((int) value, buffer, offset);
        }
        // Splits off the last nine digits: 12,345,678,901,234 gives multiplier 12,345 and suffix
        // 678,901,234.
        long multiplier = value / BILLION_LONG;
        int suffix = (int) (value - (multiplier * BILLION_LONG));
        if (multiplier < BILLION_LONG) {
            i = putBigInt((int) multiplier, buffer, offset);
        } else {
            // The multiplier can reach 9,223,372,036, so prefix is a single digit from 1 to 9,
            // followed by nine padded digits and then the suffix.
            long prefix = multiplier / BILLION_LONG;
            i = putNineDigits((int) (multiplier - (BILLION_LONG * prefix)), buffer, putDigits((int) prefix, buffer, offset));
        }
        return putNineDigits(suffix, buffer, i);
    }

    /**
     * Same steps as writeLong, writing chars.
     */
    public static int writeLongChars(long value, char[] buffer, int offset) {
        int i;
        if (value < 0) {
            if (value > INT_MIN_LONG) {
                return writeIntChars((int) value, buffer, offset);
            }
            if (value == Long.MIN_VALUE) {
                return putMinLongChars(buffer, offset);
            }
            buffer[offset++] = '-';
            value = -value;
        } else if (value <= INT_MAX_LONG) {
            return writeIntChars((int) value, buffer, offset);
        }
        long multiplier = value / BILLION_LONG;
        int suffix = (int) (value - (multiplier * BILLION_LONG));
        if (multiplier < BILLION_LONG) {
            i = putBigIntChars((int) multiplier, buffer, offset);
        } else {
            long prefix = multiplier / BILLION_LONG;
            i = putNineDigitsChars((int) (multiplier - (BILLION_LONG * prefix)), buffer, putDigitsChars((int) prefix, buffer, offset));
        }
        return putNineDigitsChars(suffix, buffer, i);
    }
}
