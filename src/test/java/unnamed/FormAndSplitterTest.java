/*
 * Robolectric tests of two text helpers. UrlEncodedFormParser fills the @ColumnName fields of an
 * ElementBase subclass from a form string and keeps unmatched names as entries. Splitter.onChar
 * cuts a string on one character.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text rules the requests rest on: form decoding into data fields, and splitting on a character. */
@RunWith(RobolectricTestRunner.class)
public class FormAndSplitterTest {

    public static final class Form extends ElementBase {
        @ColumnName
        String name;
        @ColumnName
        List<String> tag;
        /**
         * The annotation value maps the form key "n" onto this field.
         */
        @ColumnName(value = "n")
        int[] numbers;
    }

    @Test
    public void formPairsDecodeIntoFieldsListsArraysAndExtraEntries() {
        Form form = new Form();
        // "+" and "%20" both decode to a space, repeated "tag" keys collect into the list, "%3D"
        // decodes to "=", and the pair with an empty name is dropped. "eq=1=2" splits at its first
        // "=", and as a name with no matching field it goes into the element's own map as a list.
        UrlEncodedFormParser.parseFormString("name=a%20b+c&tag=x&tag=y%3Dz&=skipped&n=1&n=2&eq=1=2", form);

        assertEquals("a b c", form.name);
        assertEquals(Arrays.asList("x", "y=z"), form.tag);
        assertArrayEquals(new int[] {1, 2}, form.numbers);
        assertEquals(Arrays.asList("1=2"), form.get("eq"));
        assertEquals(4, form.size());
    }

    @Test
    public void splitterKeepsEmptyPiecesBetweenAndAfterSeparators() {
        // Unlike String.split, a trailing empty piece is kept. Spaces are not trimmed, and input
        // with no separator comes back as one piece.
        assertEquals(Arrays.asList("a", "", "b", ""), Splitter.onChar(',').splitToList("a,,b,"));
        assertEquals(Arrays.asList(" a "), Splitter.onChar(',').splitToList(" a "));
    }
}
