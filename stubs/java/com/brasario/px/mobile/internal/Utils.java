// Stand-in for the engagement SDK core (com.brasario.px.mobile.internal), which no registry
// serves: date parsing for the engagement evaluator's datetime rules.
package com.brasario.px.mobile.internal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /** Parses an ISO 8601 time with an offset, with or without milliseconds. */
    public static Date parseDate(String value) throws ParseException {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(value);
        } catch (ParseException e) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value);
        }
    }
}
