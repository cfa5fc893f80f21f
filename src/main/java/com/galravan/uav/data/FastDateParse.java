package com.galravan.uav.data;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Caches the parsed date and hour, so consecutive timestamps within the same hour skip the
 * Calendar work. Not thread-safe, since the cache fields are mutable instance state.
 */
public class FastDateParse implements DateParser
{
    /**
     * ASCII '0' offset (48) for each digit of a three digit number.
     */
    private static final int THREE_SUBTRACT = (48 * 100) + (48 * 10) + 48;

    /**
     * ASCII '0' offset (48) for each digit of a two digit number.
     */
    private static final int TWO_SUBTRACT = 48 * 10 + 48;

    /**
     * String index values that hold digits between the date/time format.
     * Indices: 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 Format: y y
     * y y m m d d Space h h : m m : s s : s s s
     */
    private static final int[] DATETIME_DIGITS = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 9, 10,
            12, 13, 15, 16, 18, 19, 20};

    /**
     * Maximum day of the month per month.
     */
    private static final int[] MAX_DAY = new int[] {31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
            30, 31};

    /**
     * Current hour string.
     */
    private String currentHour;

    /**
     * Formatted date string matching current hour.
     */
    private String formattedCurrent;

    /**
     * Time UTC in milliseconds for the start of the current hour.
     */
    private long hourTime;

    /**
     * The time zone to use for time calculations
     */
    private TimeZone timeZone = TimeZone.getDefault();

    /**
     * Return true if all the digits in the input string are actually digits.
     *
     * @param input a string to test
     * @param indices indices to test
     * @return true if all digits between 0 and 9.
     */
    private static boolean allDigits(String input, int[] indices)
    {
        for (int i : indices)
        {
            char ch = input.charAt(i);
            if (ch > '9' || ch < '0')
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Check date parts for validity.
     *
     * @param year year
     * @param month month
     * @param day day
     * @param hrs hours
     */
    private static void checkDateParts(int year, int month, int day, int hrs)
    {
        // Month is zero-based at this point, which is why the range is 0 to 11 while the message
        // says 1 to 12.
        if (year < 1800 || year > 2200)
        {
            throw new IllegalArgumentException("Year must be between 1800 and 2200!");
        }
        if (month < 0 || month > 11)
        {
            throw new IllegalArgumentException("Month must be between 1 and 12!");
        }
        if (month != 1)
        {
            if (day < 1 || day > MAX_DAY[month])
            {
                throw new IllegalArgumentException(
                        "Day must be between 1 and " + MAX_DAY[month] + "!");
            }
        }
        else
        {
            // leap year
            int leap = 28;
            // Gregorian leap rule; (year & 3) == 0 is the same as year % 4 == 0 for the positive
            // years allowed here. For example, 2000 is a leap year and 1900 is not.
            if ((year & 3) == 0 && (year % 100 != 0 || (year % 400) == 0))
            {
                leap = 29;
            }
            if (day < 1 || day > leap)
            {
                throw new IllegalArgumentException("Day must be between 1 and " + leap + "!");
            }
        }
        if (hrs < 0 || hrs > 23)
        {
            throw new IllegalArgumentException("Hours must be between 0 and 23!");
        }
    }

    /**
     * Check format to make sure that format, length, and digits match expected.
     *
     * @param input the input string to check
     */
    private void checkFormat(String input)
    {
        // The length has to be checked before allDigits so that charAt cannot go out of range. An
        // example of valid input is "20230115 14:05:09:123".
        if (input == null || input.length() != 21 || !allDigits(input, DATETIME_DIGITS)
                || input.charAt(8) != ' ' || input.charAt(11) != ':'
                || input.charAt(14) != ':' || input.charAt(17) != ':')
        {
            throw new IllegalArgumentException(
                    "Date time should be in yyyyMMdd HH:mm:ss:SSS format");
        }
    }

    /**
     * Check minute and second time parts for validity.
     *
     * @param min minutes
     * @param sec seconds
     */
    private static void checkTimeParts(int min, int sec)
    {
        if (min < 0 || min > 59)
        {
            throw new IllegalArgumentException("Minutes must be between 0 and 59!");
        }
        if (sec < 0 || sec > 59)
        {
            throw new IllegalArgumentException("Seconds must be between 0 and 59!");
        }
    }

    /**
     * Return a four digit number from the start of the input string.
     *
     * @param input the input string
     * @return the number
     */
    private static int four(String input)
    {
        // For example, "2023..." gives 20 * 100 + 23 = 2023.
        int first = two(input, 0);
        int second = two(input, 2);
        return (first * 100 + second);
    }

    /**
     * Return a three digit number from the input string starting at offset.
     *
     * @param input the input string
     * @param offset the start offset
     * @return the number
     */
    private static int three(String input, int offset)
    {
        char first = input.charAt(offset);
        char second = input.charAt(offset + 1);
        char third = input.charAt(offset + 2);
        // Subtracts the ASCII '0' weighting in one step. For example, "123" gives 49*100 + 50*10 +
        // 51 - 5328 = 123.
        return (first * 100 + second * 10 + third - THREE_SUBTRACT);
    }

    /**
     * Convert single to a four digit number
     *
     * @param value the value to convert
     * @return the string formatted as "0000"
     */
    private String toFour(int value)
    {
        if (value < 10)
        {
            return "000".concat(Integer.toString(value));
        }
        else if (value < 100)
        {
            return "00".concat(Integer.toString(value));
        }
        else if (value < 1000)
        {
            return "0".concat(Integer.toString(value));
        }
        else
        {
            return Integer.toString(value);
        }
    }

    /**
     * Convert single to a three digit number
     *
     * @param value the value to convert
     * @return the string formatted as "000"
     */
    private String toThree(int value)
    {
        if (value < 10)
        {
            return "00".concat(Integer.toString(value));
        }
        else if (value < 100)
        {
            return "0".concat(Integer.toString(value));
        }
        else
        {
            return Integer.toString(value);
        }
    }

    /**
     * Convert single to a 2 digit number
     *
     * @param value the value to convert
     * @return the string formatted as "00"
     */
    private String toTwo(int value)
    {
        return value < 10 ? "0".concat(Integer.toString(value)) : Integer.toString(value);
    }

    /**
     * Return a two digit number from the input string starting at offset.
     *
     * @param input the input string
     * @param offset the start offset
     * @return the number
     */
    private static int two(String input, int offset)
    {
        char first = input.charAt(offset);
        char second = input.charAt(offset + 1);
        // For example, "45" gives 52*10 + 53 - 528 = 45.
        return (first * 10 + second - TWO_SUBTRACT);
    }

    @Override
    public long parseDateTime(String dateTime, StringBuilder builder)
    {
        // check input for length and only digits
        checkFormat(dateTime);
        // The cache key is the first 11 characters, date plus hour. On a miss, the date parts are
        // checked before any cache field is changed, so a bad line leaves the previous cache as it
        // was.
        if (!dateTime.substring(0, "yyyyMMdd hh".length()).equals(currentHour))
        {
            int year = four(dateTime);
            int month = two(dateTime, 4) - 1;
            int day = two(dateTime, 6);
            int hr = two(dateTime, 9);
            checkDateParts(year, month, day, hr);

            // The calendar is created in the default zone and then switched to timeZone with the
            // fields already set, so those fields are read in timeZone.
            Calendar calendar = new GregorianCalendar(year, month, day, hr, 0, 0);
            calendar.setTimeZone(timeZone);
            currentHour = dateTime.substring(0, "yyyyMMdd hh".length());
            hourTime = calendar.getTimeInMillis();
            formattedCurrent = toFour(year) + "-" + toTwo(month + 1) + "-" + toTwo(day) + " "
                    + toTwo(hr) + ":";
        }
        int min = two(dateTime, 12);
        int sec = two(dateTime, 15);
        // Milliseconds take the last three digits, and any value from 000 to 999 is valid, so they
        // need no range check.
        int ms = three(dateTime, 18);
        checkTimeParts(min, sec);

        if (builder != null)
        {
            builder.append(formattedCurrent);
            builder.append(toTwo(min));
            builder.append(':');
            builder.append(toTwo(sec));
            builder.append('.');
            builder.append(toThree(ms));
        }

        // Adds the minute, second and millisecond offsets to the cached start of the hour. For
        // example, 05:09.123 adds 300000 + 9000 + 123 = 309123 ms.
        return hourTime + min * 60000 + sec * 1000 + ms;
    }

}
