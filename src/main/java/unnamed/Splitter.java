package unnamed;

import com.google.common.base.CharMatcher;
import com.google.common.collect.AbstractIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a sequence on separator characters, with optional trimming of pieces and a cap on how
 * many are returned. By default nothing is trimmed and the limit is Integer.MAX_VALUE.
 */
public final class Splitter {

    private final CharMatcher trimmer;
    private final boolean trimResults;
    private final SplittingStrategy strategy;
    private final int limit;

    private Splitter(SplittingStrategy strategy) {
        this(strategy, false, CharMatcher.none(), Integer.MAX_VALUE);
    }

    public static Splitter onChar(char separator) {
        return onMatcher(CharMatcher.is(separator));
    }

    public static Splitter onMatcher(CharMatcher separatorMatcher) {
        Preconditions.checkNotNull(separatorMatcher);

        return new Splitter(new SplittingStrategy() {
            @Override
            public Iterator<String> iterator(Splitter splitter, final CharSequence toSplit) {
                return new SplittingIterator(splitter, toSplit) {
                    @Override
                    int separatorStart(int start) {
                        return separatorMatcher.indexIn(toSplit, start);
                    }

                    @Override
                    int separatorEnd(int separatorPosition) {
                        // Every separator is exactly one character wide.
                        return separatorPosition + 1;
                    }
                };
            }
        });
    }

    private Splitter(SplittingStrategy strategy, boolean trimResults,
                     CharMatcher trimmer, int limit) {
        this.strategy = strategy;
        this.trimResults = trimResults;
        this.trimmer = trimmer;
        this.limit = limit;
    }

    private Iterator<String> splittingIterator(CharSequence sequence) {
        return strategy.iterator(this, sequence);
    }

    public List<String> splitToList(CharSequence sequence) {
        Preconditions.checkNotNull(sequence);

        Iterator<String> splittingIterator = splittingIterator(sequence);
        List<String> result = new ArrayList<>();

        while (splittingIterator.hasNext()) {
            result.add(splittingIterator.next());
        }

        // The returned list cannot be modified by callers.
        return Collections.unmodifiableList(result);
    }

// abstract inner classes

    private abstract static class SplittingIterator extends AbstractIterator<String> {
        final CharSequence sequence;
        final CharMatcher trimmer;
        final boolean trimResults;
        int offset = 0;
        int limit;

        protected SplittingIterator(Splitter splitter, CharSequence sequence) {
            this.trimmer = splitter.trimmer;
            this.trimResults = splitter.trimResults;
            this.limit = splitter.limit;
            this.sequence = sequence;
        }

        @Override
        protected String computeNext() {
            /*
             * The returned string will be from the end of the last match to the beginning of the next
             * one. nextStart is the start position of the returned substring, while offset is the place
             * to start looking for a separator.
             */
            int nextStart = offset;
            while (offset != -1) {
                int start = nextStart;
                int end;

                // With no separator left, the piece runs to the end of the sequence and this is
                // the last pass. A trailing separator therefore yields a final empty piece: "a,"
                // gives "a" and "".
                int separatorPosition = separatorStart(offset);
                if (separatorPosition == -1) {
                    end = sequence.length();
                    offset = -1;
                } else {
                    end = separatorPosition;
                    offset = separatorEnd(separatorPosition);
                }
                if (offset == nextStart) {
                    /*
                     * This occurs when some pattern has an empty match, even if it doesn't match
                     * the empty string -- for example, if it requires lookahead or the like. The
                     * offset must be increased to look for separators beyond this point, without
                     * changing the start position of the next returned substring -- so nextStart
                     * stays the same.
                     */
                    offset++;
                    if (offset >= sequence.length()) {
                        offset = -1;
                    }
                    continue;
                }

                // With CharMatcher.none() as the trimmer, these loops never move, so pieces keep
                // their whitespace.
                while (start < end && trimmer.matches(sequence.charAt(start))) {
                    start++;
                }
                while (end > start && trimmer.matches(sequence.charAt(end - 1))) {
                    end--;
                }

                // Empty pieces are dropped only when trimResults is set. Otherwise "a,,b" gives
                // "a", "", "b".
                if (!trimResults || start != end) {
                    // The last piece allowed by the limit takes the whole remainder, separators
                    // included. For example, a limit of 2 on "a,b,c" gives "a" and "b,c".
                    if (limit == 1) {
                        // The limit has been reached: the rest of the sequence is the last piece.
                        end = sequence.length();
                        offset = -1;

                        // Trim the end of the remainder again
                        while (end > start && trimmer.matches(sequence.charAt(end - 1))) {
                            end--;
                        }
                    } else {
                        limit--;
                    }

                    return sequence.subSequence(start, end).toString();
                }
                // A dropped piece is skipped, and the next one starts after its separator.
                nextStart = offset;
            }
            return endOfData();
        }

        abstract int separatorStart(int start);

        abstract int separatorEnd(int separatorPosition);
    }

// inner interfaces

    private interface SplittingStrategy {
        Iterator<String> iterator(Splitter splitter, CharSequence toSplit);
    }

}
