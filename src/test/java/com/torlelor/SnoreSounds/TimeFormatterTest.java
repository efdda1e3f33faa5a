/*
 * Checks time formatting from milliseconds: part seconds are dropped and hours appear only from
 * 3,600,000 ms on; e.g. 36,123,000 ms is 10 h 2 min 3 s, shown as 10:02:03.
 */
package com.torlelor.SnoreSounds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    @Test
    public void minutesAndSecondsWithHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}
