/*
 * Both public methods divide the gap from millisSince, so results are truncated toward zero, and a
 * missing or unreadable date turns into Long.MAX_VALUE divided down, a very large count.
 */
package dordelia.vikkynsnorth.noticias;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time from a stored "yyyy-MM-dd HH:mm:ss" date to now. A date never stored, or unreadable,
 * counts as long ago.
 */
public class DateUtils {

    /** Whole minutes since the date. */
    public static long elapsedSince(String date) {
        return millisSince(date) / (60 * 1000);
    }

    /** Whole days since the date. */
    public static long daysSince(String date) {
        return millisSince(date) / (24 * 60 * 60 * 1000);
    }

    private static long millisSince(String date) {
        if (date == null) {
            return Long.MAX_VALUE;
        }
        try {
            // The pattern is read in the default time zone, so a future date gives a negative gap;
            // for example, 90 s ahead gives -90000 ms and elapsedSince gives -1.
            return new Date().getTime()
                    - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }
}
