/*
 * Wraps text in Unicode direction controls so that it reads correctly inside text of a fixed
 * context direction. unicodeWrapWith asks a TextDirectionHeuristicCompat whether the text is RTL.
 * When that differs from the context, it surrounds the text with an embedding (RLE or LRE, then
 * PDF). When isolating, it also adds an LRM or RLM mark before and after, chosen from the text's
 * entry and exit directions. DirectionalityEstimator works out those directions by walking the
 * characters forward from the start or backward from the end while counting explicit embedding
 * levels. Builder takes the context from the default locale and, with its initial settings, hands
 * out one of two shared instances.
 */
package unnamed;

import android.text.SpannableStringBuilder;

import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

public final class BidiFormatter {
    /**
     * First-strong heuristic with an LTR fallback; Builder.build compares against this exact
     * object to decide whether a shared instance fits.
     */
    static final TextDirectionHeuristicCompat defaultTextDirectionHeuristic = TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;
    /**
     * Left-to-right mark, placed around wrapped text in an LTR context.
     */
    private static final String LRM_STRING = Character.toString('\u200e');
    /**
     * Right-to-left mark, placed around wrapped text in an RTL context.
     */
    private static final String RLM_STRING = Character.toString('\u200f');
    /**
     * Shared formatters for flag 2 and the default heuristic, one per context direction.
     */
    static final BidiFormatter LTR_INSTANCE = new BidiFormatter(false, 2, defaultTextDirectionHeuristic);
    static final BidiFormatter RTL_INSTANCE = new BidiFormatter(true, 2, defaultTextDirectionHeuristic);
    /**
     * Bit 2 is the stereo-reset bit tested by isStereoReset; the defaults set exactly that bit.
     */
    private final int flags;
    private final boolean isRtlContext;
    private final TextDirectionHeuristicCompat textDirectionHeuristic;

    // Directionality values used below: 0 = L, 1 = R, 2 = AL, 9 = BN, 12 = WS, 13 = ON,
    // 14/15 = LRE/LRO, 16/17 = RLE/RLO, 18 = PDF. Directions: -1 = LTR, 1 = RTL, 0 = unknown.
    private static class DirectionalityEstimator {
        // Cached directionality of the first 0x700 characters
        private static final byte[] DIR_TYPE_CACHE;
        /**
         * Last char read; the skip routines leave it on the delimiter they stopped at, or reset it
         * to the char that began a failed tag or entity scan.
         */
        private char lastChar;
        private final boolean isHtml;
        private final int length;
        /**
         * Cursor into text: nextDirectionality reads at pos and advances, previousDirectionality
         * reads at pos - 1 and retreats; the two direction scans reset it to 0 or to length first.
         */
        private int pos;
        private final CharSequence text;

        static {
            // One entry for each char below U+0700, the range that charDirectionality serves from
            // the table.
            DIR_TYPE_CACHE = new byte[1792];
            int i = 0;
            while (i < DIR_TYPE_CACHE.length) {
                DIR_TYPE_CACHE[i] = Character.getDirectionality(i);
                i++;
            }
        }

        DirectionalityEstimator(CharSequence text, boolean isHtml) {
            this.text = text;
            this.isHtml = isHtml;
            this.length = text.length();
        }

        /**
         * Chars from U+0700 up go to Character.getDirectionality; surrogate pairs never arrive
         * here because both readers turn them into whole code points first.
         */
        private static byte charDirectionality(char c) {
            if (c < '\u0700') {
                return DIR_TYPE_CACHE[c];
            }
            return Character.getDirectionality(c);
        }

        /**
         * Runs after a ';' was read going backward in HTML mode. If it finds '&' first, it reports
         * the whole entity as whitespace (12) with pos left on the '&'; reading "&amp;" from its
         * end consumes all five chars. If another ';' or the start of the text comes first, pos is
         * restored and the lone ';' counts as other neutral (13).
         */
        private byte skipEntityBackward() {
            int initialPos = this.pos;
            while (this.pos > 0) {
                CharSequence charSequence = this.text;
                int i = this.pos - 1;
                this.pos = i;
                this.lastChar = charSequence.charAt(i);
                if (this.lastChar == '&') {
                    return (byte) 12;
                }
                if (this.lastChar == ';') {
                    break;
                }
            }
            this.pos = initialPos;
            this.lastChar = ';';
            return (byte) 13;
        }

        /**
         * Forward counterpart: consumes through the next ';' or to the end of the text, and always
         * reports whitespace.
         */
        private byte skipEntityForward() {
            while (this.pos < this.length) {
                CharSequence charSequence = this.text;
                int i = this.pos;
                this.pos = i + 1;
                this.lastChar = charSequence.charAt(i);
                if (this.lastChar == ';') {
                    break;
                }
            }
            return (byte) 12;
        }

        /**
         * Runs after a '>' was read backward and scans back to the matching '<'. It skips quoted
         * attribute values, so a '>' inside quotes does not end the tag early. A found tag counts
         * as whitespace. Reaching another '>' or the start restores pos and makes the '>' other
         * neutral.
         */
        private byte skipTagBackward() {
            int initialPos = this.pos;
            while (this.pos > 0) {
                CharSequence charSequence = this.text;
                int i = this.pos - 1;
                this.pos = i;
                this.lastChar = charSequence.charAt(i);
                if (this.lastChar == '<') {
                    return (byte) 12;
                }
                if (this.lastChar == '>') {
                    break;
                } else if (this.lastChar == '\"' || this.lastChar == '\'') {
                    char q = this.lastChar;
                    do {
                        if (this.pos <= 0) {
                            break;
                        }
                        charSequence = this.text;
                        i = this.pos - 1;
                        this.pos = i;
                        this.lastChar = charSequence.charAt(i);
                    } while (this.lastChar != q);
                }
            }
            this.pos = initialPos;
            this.lastChar = '>';
            return (byte) 13;
        }

        /**
         * Forward counterpart after '<': stops at the first unquoted '>' and reports whitespace;
         * with no '>', pos is restored and the '<' counts as other neutral.
         */
        private byte skipTagForward() {
            int initialPos = this.pos;
            while (this.pos < this.length) {
                CharSequence charSequence = this.text;
                int i = this.pos;
                this.pos = i + 1;
                this.lastChar = charSequence.charAt(i);
                if (this.lastChar == '>') {
                    return (byte) 12;
                }
                if (this.lastChar == '\"' || this.lastChar == '\'') {
                    char q = this.lastChar;
                    do {
                        if (this.pos >= this.length) {
                            break;
                        }
                        charSequence = this.text;
                        i = this.pos;
                        this.pos = i + 1;
                        this.lastChar = charSequence.charAt(i);
                    } while (this.lastChar != q);
                }
            }
            this.pos = initialPos;
            this.lastChar = '<';
            return (byte) 13;
        }

        /**
         * Requires pos > 0. A low surrogate is joined with the char before it, so a paired
         * supplementary character moves pos by two and yields its code point's directionality;
         * tags and entities are only skipped in HTML mode.
         */
        byte previousDirectionality() {
            this.lastChar = this.text.charAt(this.pos - 1);
            if (Character.isLowSurrogate(this.lastChar)) {
                int codePoint = Character.codePointBefore(this.text, this.pos);
                this.pos -= Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            this.pos--;
            byte dirType = charDirectionality(this.lastChar);
            if (!this.isHtml) {
                return dirType;
            }
            if (this.lastChar == '>') {
                return skipTagBackward();
            }
            if (this.lastChar != ';') {
                return dirType;
            }
            return skipEntityBackward();
        }

        /**
         * Requires pos < length; mirrors previousDirectionality, pairing from a high surrogate and
         * skipping tags at '<' and entities at '&'.
         */
        byte nextDirectionality() {
            this.lastChar = this.text.charAt(this.pos);
            if (Character.isHighSurrogate(this.lastChar)) {
                int codePoint = Character.codePointAt(this.text, this.pos);
                this.pos += Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            this.pos++;
            byte dirType = charDirectionality(this.lastChar);
            if (!this.isHtml) {
                return dirType;
            }
            if (this.lastChar == '<') {
                return skipTagForward();
            }
            if (this.lastChar != '&') {
                return dirType;
            }
            return skipEntityForward();
        }

        /**
         * Direction at the start of the text. A strong char outside any embedding decides at once.
         * Otherwise the scan stops at the first char inside an embedding that is neither a control
         * nor a boundary neutral, and records that char's level. Text that never decides, such as
         * only digits and spaces, yields 0.
         */
        int getEntryDirection() {
            this.pos = 0;
            int embeddingLevel = 0;
            int embeddingDirection = 0;
            int firstNonEmptyEmbeddingLevel = 0;
            while (this.pos < this.length && firstNonEmptyEmbeddingLevel == 0) {
                byte dirType = nextDirectionality();
                switch (dirType) {
                    case (byte) 1:
                    case (byte) 2:
                        if (embeddingLevel == 0) {
                            return 1;
                        }
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        break;
                    case (byte) 0:
                        if (embeddingLevel == 0) {
                            return -1;
                        }
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        break;
                    case (byte) 14:
                    case (byte) 15:
                        embeddingLevel++;
                        embeddingDirection = -1;
                        break;
                    case (byte) 16:
                    case (byte) 17:
                        embeddingLevel++;
                        embeddingDirection = 1;
                        break;
                    case (byte) 18:
                        embeddingLevel--;
                        embeddingDirection = 0;
                        break;
                    case (byte) 9:
                        break;
                    default:
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        break;
                }
            }
            if (firstNonEmptyEmbeddingLevel == 0) {
                return 0;
            }
            // A nonzero value means the last control read was an opener, and that opener raised
            // the level to the recorded one, so its direction is the answer.
            if (embeddingDirection != 0) {
                return embeddingDirection;
            }
            // Walk back to find the embedding that opened the first non-empty level
            while (this.pos > 0) {
                // A PDF came last, so walk back counting levels: a PDF raises the level, an opener
                // at the recorded level answers, and a deeper opener lowers it. For RLE LRE PDF x,
                // x sits at level 1; the walk passes PDF (level 2) and LRE (back to 1), then
                // returns RTL at the RLE.
                switch (previousDirectionality()) {
                    case 14:
                    case 15:
                        if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
                            return -1;
                        }
                        embeddingLevel--;
                        break;
                    case 16:
                    case 17:
                        if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
                            return 1;
                        }
                        embeddingLevel--;
                        break;
                    case 18:
                        embeddingLevel++;
                        break;
                    default:
                        break;
                }
            }
            return 0;
        }

        /**
         * Direction at the end of the text, scanning backward. A strong char outside any embedding
         * decides at once. PDFs raise the level going backward, and the first char inside an
         * embedding that is not a control or boundary neutral records its level. The opener of
         * that level then gives the direction, so RLE a PDF returns RTL even though a is LTR.
         */
        int getExitDirection() {
            this.pos = this.length;
            int embeddingLevel = 0;
            int lastNonEmptyEmbeddingLevel = 0;
            while (this.pos > 0) {
                byte dirType = previousDirectionality();
                switch (dirType) {
                    case (byte) 1:
                    case (byte) 2:
                        if (embeddingLevel == 0) {
                            return 1;
                        }
                        if (lastNonEmptyEmbeddingLevel == 0) {
                            lastNonEmptyEmbeddingLevel = embeddingLevel;
                        }
                        break;
                    case (byte) 0:
                        if (embeddingLevel == 0) {
                            return -1;
                        }
                        if (lastNonEmptyEmbeddingLevel == 0) {
                            lastNonEmptyEmbeddingLevel = embeddingLevel;
                        }
                        break;
                    case (byte) 14:
                    case (byte) 15:
                        if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
                            return -1;
                        }
                        embeddingLevel--;
                        break;
                    case (byte) 16:
                    case (byte) 17:
                        if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
                            return 1;
                        }
                        embeddingLevel--;
                        break;
                    case (byte) 18:
                        embeddingLevel++;
                        break;
                    case (byte) 9:
                        break;
                    default:
                        if (lastNonEmptyEmbeddingLevel == 0) {
                            lastNonEmptyEmbeddingLevel = embeddingLevel;
                        }
                        break;
                }
            }
            return 0;
        }
    }

    public static final class Builder {
        private int flags;
        private boolean isRtlContext;
        private TextDirectionHeuristicCompat textDirectionHeuristic;

        /**
         * The context direction comes from the default locale at the moment the builder is made.
         */
        public Builder() {
            initialize(BidiFormatter.isRtlLocale(Locale.getDefault()));
        }

        private static BidiFormatter getInstanceFor(boolean isRtlContext) {
            return isRtlContext ? BidiFormatter.RTL_INSTANCE : BidiFormatter.LTR_INSTANCE;
        }

        private void initialize(boolean isRtlContext) {
            this.isRtlContext = isRtlContext;
            this.textDirectionHeuristic = BidiFormatter.defaultTextDirectionHeuristic;
            this.flags = 2;
        }

        /**
         * With the values set by initialize, the shared instance for the context is returned; only
         * other settings allocate a new formatter.
         */
        public BidiFormatter build() {
            if (this.flags == 2 && this.textDirectionHeuristic == BidiFormatter.defaultTextDirectionHeuristic) {
                return getInstanceFor(this.isRtlContext);
            }
            return new BidiFormatter(this.isRtlContext, this.flags, this.textDirectionHeuristic);
        }
    }

    BidiFormatter(boolean isRtlContext, int flags, TextDirectionHeuristicCompat textDirectionHeuristic) {
        this.isRtlContext = isRtlContext;
        this.flags = flags;
        this.textDirectionHeuristic = textDirectionHeuristic;
    }

    /**
     * These estimators run in non-HTML mode, so tags and entities count as ordinary characters.
     */
    private static int getEntryDirection(CharSequence str) {
        return new DirectionalityEstimator(str, false).getEntryDirection();
    }

    private static int getExitDirection(CharSequence str) {
        return new DirectionalityEstimator(str, false).getExitDirection();
    }

    public static BidiFormatter getInstance() {
        return new Builder().build();
    }

    /**
     * TextUtilsCompat reports 1 for a right-to-left layout direction.
     */
    static boolean isRtlLocale(Locale locale) {
        return TextUtilsCompat.getLayoutDirectionFromLocale(locale) == 1;
    }

    /**
     * Callers pass the fixed LTR or RTL heuristic, so isRtlRun repeats the direction already
     * chosen. In an LTR context, an LRM follows when the text is RTL or ends RTL. In an RTL
     * context, an RLM follows unless the text is RTL and does not end LTR.
     */
    private String getTrailingMark(CharSequence str, TextDirectionHeuristicCompat textDirectionHeuristic) {
        boolean isRtlRun = textDirectionHeuristic.isRtl(str, 0, str.length());
        if (!this.isRtlContext && (isRtlRun || getExitDirection(str) == 1)) {
            return LRM_STRING;
        }
        if (!this.isRtlContext || (isRtlRun && getExitDirection(str) != -1)) {
            return "";
        }
        return RLM_STRING;
    }

    /**
     * Same rule as getTrailingMark, but based on the entry direction, so the mark guards the text
     * against what comes before it.
     */
    private String getLeadingMark(CharSequence str, TextDirectionHeuristicCompat textDirectionHeuristic) {
        boolean isRtlRun = textDirectionHeuristic.isRtl(str, 0, str.length());
        if (!this.isRtlContext && (isRtlRun || getEntryDirection(str) == 1)) {
            return LRM_STRING;
        }
        if (!this.isRtlContext || (isRtlRun && getEntryDirection(str) != -1)) {
            return "";
        }
        return RLM_STRING;
    }

    public boolean isStereoReset() {
        return (this.flags & 2) != 0;
    }

    public CharSequence unicodeWrap(CharSequence str) {
        return unicodeWrapWith(str, this.textDirectionHeuristic, true);
    }

    /**
     * Null in gives null out. For RTL text in an LTR context with stereo reset, the result is LRM,
     * RLE, the text, PDF, LRM.
     */
    public CharSequence unicodeWrapWith(CharSequence str, TextDirectionHeuristicCompat textDirectionHeuristic, boolean isolate) {
        if (str == null) {
            return null;
        }
        boolean isRtl = textDirectionHeuristic.isRtl(str, 0, str.length());
        SpannableStringBuilder result = new SpannableStringBuilder();
        // The leading mark needs both the stereo-reset bit and isolate; the trailing mark below
        // needs only isolate.
        if (isStereoReset() && isolate) {
            result.append(getLeadingMark(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
        }
        // The embedding is added only when the text direction differs from the context.
        if (isRtl != this.isRtlContext) {
            // RLE / LRE ... PDF
            result.append(isRtl ? (char) 8235 : (char) 8234);
            result.append(str);
            result.append('\u202c');
        } else {
            result.append(str);
        }
        if (isolate) {
            result.append(getTrailingMark(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
        }
        return result;
    }
}
