/*
 * Counts calendar days between two dates by day of year, ignoring time of day. The result is never
 * negative.
 */
package com.draratra.mytao.utils.extension

import java.util.Calendar

fun Calendar.daysBetween(dayToCompare: Calendar): Int {
    // The clones keep both caller calendars unchanged while day1 is shifted by add below.
    var day1 = clone() as Calendar
    var day2 = dayToCompare.clone() as Calendar

    return if (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)) {
        Math.abs(day1.get(Calendar.DAY_OF_YEAR) - day2.get(Calendar.DAY_OF_YEAR))
    } else {
        if (day2.get(Calendar.YEAR) > day1.get(Calendar.YEAR)) {
            //swap them
            val temp = day1
            day1 = day2
            day2 = temp
        }

        // Read before the loop, because the loop moves day1's year.
        val day1DayOfYear = day1.get(Calendar.DAY_OF_YEAR)
        var count = 0

        while (day1.get(Calendar.YEAR) > day2.get(Calendar.YEAR)) {
            day1.add(Calendar.YEAR, -1)
            count += day1.getActualMaximum(Calendar.DAY_OF_YEAR)
        }

        // Example: Jan 1 2021 vs Dec 31 2020 gives a loop count of 366, and 366 + 1 - 366 = 1.
        count + (day1DayOfYear - day2.get(Calendar.DAY_OF_YEAR))
    }
}
