/*
 * Converts a Gregorian date to a Persian calendar date through a day number. setGregorian turns
 * year, month and day into a number with toJulianDay. toPersian then finds that year's start from
 * a table of leap-cycle break years and counts days from it. Intermediate results live in instance
 * fields shared by the private helpers, so one instance must not be converted from two threads at
 * once. The getters return zeros until setGregorian has run.
 */
package app.shop;

import android.annotation.SuppressLint;

/**
 * class for date convertions and formatting
 */
public class PersianDate {

    private int day;
    private int month;
    private int year;

    private int persianDay;
    private int persianMonth;
    private int persianYear;

    private int gregorianDay;
    private int gregorianMonth;
    private int gregorianYear;

    /**
     * Set by computeLeap. leapRemainder, from 0 to 4, is the year's place in the four-year pattern
     * inside a 33-year cycle. yearOffset is the March day from which toPersian counts the Persian
     * year.
     */
    private int leapRemainder;
    private int yearOffset;


    private void toGregorian(int julianDay, int gregFormat) {
        int i;
        int n;

        int j;
        int julian = julianDay;
        j = 4 * julian + 139361631;
        if (gregFormat == 0) {
            j = j + (((4 * julian + 183187720) / 146097) * 3) / 4 * 4 - 3908;
        }
        i = ((j % 1461) / 4) * 5 + 308;
        n = ((i % 153) / 5) + 1;
        this.gregorianDay = n;
        // i counts 153-day five-month blocks starting in March, so the month wraps through 12. The
        // year term adds one for January and February: (8-1)/6 is 1, while months 3 to 12 give 0.
        this.gregorianMonth = (((i / 153) % 12) + 1);
        this.gregorianYear = (j / 1461) - 100100 + ((8 - this.gregorianMonth) / 6);
    }

    /**
     * Takes the Persian year as the Gregorian year minus 621 and counts days from the start day
     * found by computeLeap. The first six months have 31 days, so counts 0 to 185 fill them; 186
     * becomes month 7, day 1.
     */
    private void toPersian(int julianDay) {
        int temp;
        toGregorian(julianDay, 0);
        this.persianYear = this.gregorianYear - 621;
        computeLeap(this.persianYear);
        temp = julianDay - toJulianDay(this.gregorianYear, 3, this.yearOffset, 0);
        if (temp >= 0) {
            if (temp <= 185) {
                this.persianMonth = 1 + (temp / 31);
                this.persianDay = 1 + (temp % 31);
            } else {
                temp -= 186;
                this.persianMonth = 7 + (temp / 30);
                this.persianDay = 1 + (temp % 30);
            }
        } else {
            // A day before the year's start belongs to the year before. For a count of -1, adding
            // 179 gives 178, which is month 12, day 29. When leapRemainder is 1, the extra day
            // makes it 179, which is month 12, day 30.
            --this.persianYear;
            temp+=179;
            if (this.leapRemainder == 1) temp++;
            this.persianMonth = 7 + temp / 30;
            this.persianDay = 1 + (temp % 30);
        }
    }

    private int toJulianDay(int year, int month, int day, int gregFormat) {
        int k;
        int years = year;
        int months = month;
        int days = day;
        // k is -1 for January and February (-13/12) and 0 for March on (-11/12), so integer
        // division moves the first two months to the end of the year before.
        k = ((months - 14) / 12);
        int dayNumber =((1461 * (years + 4800 + k)) / 4) + ((367 * (months - 2 - 12 * (k))) / 12) -
                ((3 * ((years + 4900 + k) / 100)) / 4) + days - 32075;
        if (gregFormat == 0) {
            dayNumber = dayNumber - (3 * ((years + 100100 + (months - 8) / 6) / 100)) / 4
                    + 752;
        }

        return dayNumber;
    }


    /**
     * Walks the break-year table span by span. For each span the year has passed, it adds 8 leap
     * days per full 33 years plus one per remaining 4 years. In the span that holds the year, it
     * sets yearOffset and leapRemainder and stops. A year of 3178 or more passes every entry and
     * leaves both fields at 0.
     */
    private void computeLeap(int svYear) {
        int[] remainders = new int[]{-61, 9, 38, 199, 426, 686, 756,
                818, 1111, 1181, 1210, 1635, 2060, 2097, 2192, 2262,
                2324, 2394, 2456, 3178};
        int fullYear = svYear;
        int lowerLimit, upperLimit, diffYears, i;
        int gap, offset, leapCorrection, yearCorrection;
        this.yearOffset = 0;
        this.leapRemainder = 0;
        this.gregorianYear = fullYear + 621;
        leapCorrection = -14;
        lowerLimit = remainders[0];
        for(i = 1; i <= 19; i++){
            upperLimit = remainders[i];
            diffYears = upperLimit - lowerLimit;
            if(fullYear >= upperLimit){
                leapCorrection += (diffYears / 33 * 8) + ((diffYears % 33) / 4);
                lowerLimit = upperLimit;
            }else{
                gap = fullYear - lowerLimit;
                offset = leapCorrection + (gap / 33 * 8) + ((gap % 33) + 3) / 4;
                if((diffYears % 33) == 4 && diffYears - gap == 4) offset++;
                // Counts Gregorian leap days over the same span, so yearOffset is 20 plus the
                // difference between the two calendars' leap counts.
                yearCorrection = this.gregorianYear / 4 -(this.gregorianYear / 100 + 1)*3/4 - 150;
                this.yearOffset = 20 + offset - yearCorrection;
                if(diffYears - gap < 6) gap = gap - diffYears + ((diffYears + 4) / 33 * 33);
                this.leapRemainder = (((gap + 1) % 33) - 1) % 4;
                // Java's % keeps the sign of its operand. For gap 32, ((33 % 33) - 1) % 4 is -1,
                // which is mapped to 4 here.
                if(this.leapRemainder == -1) this.leapRemainder = 4;
                break;
            }
        }
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    /**
     * The only public setter. month is 1-based and the input is not range-checked before
     * conversion.
     */
    public void setGregorian(int gregorianYear, int gregorianMonth, int gregorianDay){
        int jDay = toJulianDay(gregorianYear,gregorianMonth,gregorianDay,0);
        toPersian(jDay);
        this.year = persianYear;
        this.month = persianMonth;
        this.day = persianDay;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Pads with zeros to four-two-two digits, so year 1402, month 1, day 5 prints as
        // 1402-01-05.
        return String.format("%04d-%02d-%02d", getYear(), getMonth(), getDay());
    }
}
