/*
 * Checks that DateParser reads feed date formats in any zone to a single instant and returns null
 * for empty, non-date or impossible text.
 */
package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import org.junit.Test;

/** DateParser on feed dates and on text that is no date. */
public class DateParserTest {
  /**
   * The first five strings name this instant: 12:00 at +0200, 06:00 EDT (UTC−4) and 11:00 at
   * +01:00 all equal 10:00 UTC.
   */
  private static final long APRIL_13_2020_10H_UTC = 1586772000000L;

  @Test
  public void readsFeedDates() {
    assertEquals(APRIL_13_2020_10H_UTC, DateParser.parse("Mon, 13 Apr 2020 10:00:00 GMT").getTime());
    assertEquals(APRIL_13_2020_10H_UTC, DateParser.parse("Mon, 13 Apr 2020 12:00:00 +0200").getTime());
    assertEquals(APRIL_13_2020_10H_UTC, DateParser.parse("13 Apr 20 06:00 EDT").getTime());
    assertEquals(APRIL_13_2020_10H_UTC, DateParser.parse(" 2020-04-13T10:00:00Z ").getTime());
    assertEquals(APRIL_13_2020_10H_UTC, DateParser.parse("2020-04-13T11:00:00.000+01:00").getTime());
    Calendar year = Calendar.getInstance();
    // A bare year is checked only by its year field, since the rest of the result depends on the
    // local zone.
    year.setTime(DateParser.parse("2019"));
    assertEquals(2019, year.get(Calendar.YEAR));
  }

  @Test
  public void givesNullForText() {
    assertNull(DateParser.parse(null));
    assertNull(DateParser.parse(""));
    assertNull(DateParser.parse("next Tuesday"));
    // Trailing words after a valid date make the whole text unreadable.
    assertNull(DateParser.parse("2020-04-13 and later"));
    // February 31 does not exist, so the date is rejected, not rolled over into March.
    assertNull(DateParser.parse("Mon, 31 Feb 2020 10:00:00 GMT"));
  }
}
