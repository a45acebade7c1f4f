package unnamed;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class TitleCase
{
    public static String toTitleCase(String input)
    {
        // Lowercasing first means only word starts end up capitalised, e.g. "hELLO wORLD" becomes
        // "Hello World". A null input throws.
        input = input.toLowerCase();

        char[] chars = input.toCharArray();
        boolean foundSpace = true;

        for(int i = 0; i < chars.length; i++) {
            // if the char is a space, we have a new word to capitalise
            if( chars[i] == ' ' )
            {
                foundSpace = true;
            }
            else if( foundSpace ) {
                chars[i] = Character.toTitleCase(chars[i]);
                foundSpace = false;
            }
        }

        return new String(chars);
    }

    public static class TrailingWhitespaceFilter implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // we want to filter text when it's added, not deleted
            if (end > start)
            {
                // Only the last added char is checked, so pasted text keeps its inner whitespace.
                int index = end - 1;
                char c = source.charAt(index);
                if (Character.isWhitespace(c)) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(source, start, end);
                    // now delete the char we found that was whitespace:
                    sb.delete(index - start, end - start);
                    return sb;
                }
            }
            // Returning null accepts the input unchanged.
            return null;
        }
    }
}
