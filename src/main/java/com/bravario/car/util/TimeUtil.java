/*
 * Splits the time between two Calendar instants into whole days, hours and minutes, and compares
 * such durations field by field.
 */
package com.bravario.car.util;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
    /**
     * Holder filled by calculateTimeDiff; for a non-negative difference hour stays in 0–23 and
     * minute in 0–59.
     */
    public static class TimeDuration {
        public long day = 0;
        public long hour = 0;
        public long minute = 0;

        /**
         * Compares day, then hour, then minute, so the first differing field decides; equal
         * durations return false.
         */
        public boolean largerThan(TimeDuration timeDuration) {
            boolean result = true;

            if (this.day > timeDuration.day) {
                result = true;
            } else if (this.day < timeDuration.day) {
                result = false;
            } else {
                if (this.hour > timeDuration.hour) {
                    result = true;
                } else if (this.hour < timeDuration.hour) {
                    result = false;
                } else {
                    if (this.minute > timeDuration.minute) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }

            return result;
        }

        /**
         * Mirror of largerThan with the same field order; equal durations also return false, so
         * neither method is true for equal values.
         */
        public boolean lessThan(TimeDuration timeDuration) {
            boolean result = true;

            if (this.day < timeDuration.day) {
                result = true;
            } else if (this.day > timeDuration.day) {
                result = false;
            } else {
                if (this.hour < timeDuration.hour) {
                    result = true;
                } else if (this.hour > timeDuration.hour) {
                    result = false;
                } else {
                    if (this.minute < timeDuration.minute) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }

            return result;
        }
    }

    public static TimeDuration calculateTimeDiff(Calendar timeFrom, Calendar timeTo) {
        TimeDuration timeDuration = new TimeDuration();
        try {
            Date d1 = timeFrom.getTime();
            Date d2 = timeTo.getTime();

            // Worked example: a gap of 90,061,000 ms gives day 1, hour 25 - 24 = 1 and minute 1501
            // - 1440 - 60 = 1, and the leftover second is dropped. If timeTo is earlier, the
            // difference is negative and Java's truncating division makes the fields zero or
            // negative.
            long diff = d2.getTime() - d1.getTime();
            timeDuration.day = diff / (1000 * 60 * 60 * 24);
            timeDuration.hour = diff / (1000 * 60 * 60) - timeDuration.day * 24;
            timeDuration.minute = diff / (1000 * 60) - timeDuration.day * 24 * 60 - timeDuration.hour * 60;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timeDuration;
    }
}
