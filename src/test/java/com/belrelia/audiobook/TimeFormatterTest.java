package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Play times: minutes without a leading zero, hours only from an hour on. */
public class TimeFormatterTest {
  @Test
  public void formatsPlayTimes() {
    // Milliseconds are cut off, not rounded: 999 ms gives 0:00.
    assertEquals("0:00", TimeFormatter.formatTime(999));
    assertEquals("0:59", TimeFormatter.formatTime(59999));
    assertEquals("1:00", TimeFormatter.formatTime(60000));
    assertEquals("59:59", TimeFormatter.formatTime(3599999));
    assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
    // 36125 s is 10 h, 2 min and 5 s.
    assertEquals("10:02:05", TimeFormatter.formatSeconds(36125));
  }
}
