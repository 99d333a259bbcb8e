package com.lantarex.license;

import java.io.DataInput;
import java.io.IOException;
import java.util.Calendar;

/**
 * <p>A simple calendar date made of year, month and day. It is not
 * intended to be a thorough, locale-aware implementation.</p>
 */
public class CalendarDate
  implements Comparable
{
  /**
   * 0/0/0 represents an unbounded date.
   */
  private int year;
  private int month; // 1-indexed!
  private int day; // 1-indexed!

  /**
   * Constructs a CalendarDate from the data in the supplied DataInput.
   *
   * @param input Source from which the date should be read.
   *
   * @exception IOException If the date components cannot be retrieved.
   */
  public CalendarDate(DataInput input)
    throws LicenseException, IOException
  {
    // Reads a 2-byte unsigned year followed by one byte each for month and day, then validates
    // them as below.
    this(input.readUnsignedShort(), input.readUnsignedByte(), input.readUnsignedByte());
  }

  /**
   * Constructs a CalendarDate representing an unbounded date. This method
   * is equivalent to <code>CalendarDate(0,0,0)</code>.
   *
   * @see #CalendarDate(int,int,int)
   */
  public CalendarDate()
  {
    year = 0;
    month = 0;
    day = 0;
  }

  /**
   * Constructs a CalendarDate representing the specified date. If the numeric
   * arguments provided do not constitute a valid date, an error is raised.
   * <p>Note that month and day must both be greater than 0 unless all
   * arguments are 0.
   *
   * @param year The year.
   * @param month The month. January is 1, December is 12.
   * @param day The day. The first day of the month is 1.
   *
   * @exception LicenseException If the date would be "impossible",
   *    such as a month greater than 12, a day less than 1, or a February 29 during
   *    an interval in which the year is not a leap year.
   */
  public CalendarDate(int year, int month, int day)
    throws LicenseException
  {
    // Only the all-zero date skips validation. The year is never range-checked, and impossible
    // dates are reported as ERR_BAD_SIGNATURE.
    if (year != 0 || month != 0 || day != 0)
    {
      if (month < 1 || month > 12 ||
          day < 1)
      {
        throw new LicenseException(
          LicenseException.ERR_BAD_SIGNATURE);
      }

      switch (month)
      {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
          if (day > 31)
            throw new LicenseException(
              LicenseException.ERR_BAD_SIGNATURE);
          break;
        case 4:
        case 6:
        case 9:
        case 11:
          if (day > 30)
            throw new LicenseException(
              LicenseException.ERR_BAD_SIGNATURE);
          break;
        case 2:
          /* Leap years are divisible by 400, or by 4 but not by 100.
           */
          final boolean leapYear =
            ((year % 400) == 0) || (((year % 100) != 0) && ((year % 4) == 0));

          // For example, 2000 is a leap year but 1900 is not.
          if (day > (leapYear ? 29 : 28))
          {
            throw new LicenseException(
              LicenseException.ERR_BAD_SIGNATURE);
          }

          break;
        default:
      }
    }

    this.year = year;
    this.month = month;
    this.day = day;
  }

  /**
   * Returns true if the represented date is earlier than today. An unbounded
   * date never expires.
   *
   * @return See above.
   */
  public boolean isExpired()
  {
    // Uses the device's default calendar and time zone. The expiry day itself still counts as
    // valid.
    if (year == 0 && month == 0 && day == 0)
    {
      return false;
    }

    final Calendar cal = Calendar.getInstance();
    int actualYear = cal.get(cal.YEAR);
    int actualMonth = cal.get(cal.MONTH) + 1;
    int actualDay = cal.get(cal.DAY_OF_MONTH);
    if (actualYear > year)
    {
      return true;
    }
    else if (actualYear < year)
    {
      return false;
    }
    else if (actualMonth > month ||
             (actualMonth == month && actualDay > day))
    {
      return true;
    }

    return false;
  }

  /**
   * Returns the date as year-MM-dd.
   *
   * @return See above.
   */
  public String toString()
  {
    // Pads month and day to two digits, for example month 3 becomes 03. The year is not padded.
    return year + "-" + month / 10 + month % 10 + "-" + day / 10 + day % 10;
  }

  /**
   * Compares two dates.
   *
   * @return -1 if this date is earlier than the date specified. Similarly, 0 and 1.
   */
  public int compareDates(CalendarDate date)
  {
    // For date comparison purposes, 0,0,0 is later than any day (and also the same as
    // itself).

    if (year == 0 && date.year == 0)
    {
      // Only the year is tested for unboundedness, so any date with year 0 sorts after every dated
      // value.
      return 0;
    }
    else if (year == 0)
    {
      return 1;
    }
    else if (date.year == 0)
    {
      return -1;
    }
    else if (year < date.year)
    {
      return -1;
    }
    else if (year > date.year)
    {
      return 1;
    }
    else if (month < date.month)
    {
      return -1;
    }
    else if (month > date.month)
    {
      return 1;
    }
    else if (day < date.day)
    {
      return -1;
    }
    else if (day > date.day)
    {
      return 1;
    }

    return 0;
  }

  public int compareTo(Object o)
  {
    // A non-CalendarDate argument throws ClassCastException.
    return compareDates((CalendarDate)o);
  }
}
