package dordelia.vikkynsnorth.noticias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RulesTest {

    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(new Date().getTime() - millis));
    }

    @Test
    public void datesCountWholeMinutesAndDaysAndNeverStoredIsLongAgo() {
        assertEquals(1, DateUtils.elapsedSince(ago(90_000)));
        assertEquals(9, DateUtils.elapsedSince(ago(9 * 60_000 + 59_000)));
        assertEquals(1, DateUtils.daysSince(ago(47 * 3_600_000L)));
        assertEquals(2, DateUtils.daysSince(ago(48 * 3_600_000L + 60_000)));

        assertTrue(DateUtils.elapsedSince("") >= 10);
        assertTrue(DateUtils.elapsedSince(null) >= 10);
        assertTrue(DateUtils.daysSince("ontem") >= 2);
    }
}
