/*
 * Converts between Date values and the text forms used here: a compact UTC stamp, an ISO-like
 * string with a colon in the offset, and a 24-hour display string. dateToDateWSString and
 * dateWSStringToDate mirror each other. The first adds a colon to the four-digit offset that
 * SimpleDateFormat's Z produces. The second removes that colon and adds zero milliseconds when
 * they are missing, then parses. Each method builds a new formatter on every call.
 */
package com.tellelin.android.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    private static final String LOG_TAG = "DateHelper";
    public static final String DATE_FORMAT_OUT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT_OUT_PRE_JB = "dd.MM.yyyy kk:mm:ss";
    public static final String DATE_FORMAT_OUT_POST_JB = "dd.MM.yyyy HH:mm:ss";
    public static final String DATE_FORMAT_SFX100 = "yyyyMMdd'T'HHmmss'Z'";
    public static final String DATE_FORMAT_IN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";


    @SuppressLint("SimpleDateFormat")
    public static String dateToDateSFX100String(Date date){
        // Formats in UTC whatever the device zone is, so the literal Z suffix holds; for example,
        // 09:05:07 UTC gives the time part T090507Z.
        DateFormat outputFormat = new SimpleDateFormat(DATE_FORMAT_SFX100);
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String outputString = outputFormat.format(date);

        Log.d(LOG_TAG, "Parsing date : " + outputString);

        return outputString;
    }

    @SuppressLint("SimpleDateFormat")
    public static String dateToDateWSString(Date date) {

        String outputString = null;

        DateFormat outputFormat = new SimpleDateFormat(DATE_FORMAT_OUT);
        String preLastString = outputFormat.format(date);
        Log.d(LOG_TAG, "Parsing date : " + preLastString);

        // The Z pattern gives a sign and four digits, such as +0100 or -0500; a zero offset prints
        // as +0000 and takes this branch.
        if (preLastString.contains("+")) {


            String[] splitString = preLastString.split("\\+");
            StringBuilder sb = new StringBuilder(splitString[1]);

            // Index 2 separates hours from minutes, so 0100 becomes 01:00.
            sb.insert(2, ":");
            splitString[1] = sb.toString();

            StringBuilder sb2 = new StringBuilder(splitString[0]);
            sb2.append("+");
            sb2.append(splitString[1]);


            outputString = sb2.toString();

            Log.d(LOG_TAG, "Output date : " + outputString);



        } else {

            // Splitting on '-' yields the year, the month, the day-and-time part and the offset,
            // so index 3 holds offset digits such as 0500.
            String[] splitString = preLastString.split("\\-");
            Log.d(LOG_TAG, "splitString[0] : " + splitString[0]);
            Log.d(LOG_TAG, "splitString[1] : " + splitString[1]);


            StringBuilder sb = new StringBuilder(splitString[3]);

            sb.insert(2, ":");
            splitString[3] = sb.toString();

            StringBuilder sb2 = new StringBuilder(splitString[0]);
            sb2.append("-");
            sb2.append(splitString[1]);
            sb2.append("-");
            sb2.append(splitString[2]);
            sb2.append("-");
            sb2.append(splitString[3]);


            outputString = sb2.toString();

            Log.d(LOG_TAG, "Output date : " + outputString);
        }


        return outputString;

    }


    @SuppressLint("SimpleDateFormat")
    public static Date dateWSStringToDate(String dateStr) {

        Date outputDate = null;

        boolean addMillis = false;
        SimpleDateFormat commonFormat = new SimpleDateFormat(DATE_FORMAT_IN);

        // dateStr must be non-null and non-empty, since its last character is read.
        int lastCharIndex = dateStr.length() - 1;

        String[] preLastString = dateStr.split("\\.");

        // A string with no '.' has no milliseconds, which DATE_FORMAT_IN requires.
        if (preLastString.length == 1) {
            addMillis = true;
        }

        if (dateStr.charAt(lastCharIndex) == 'Z') {
            // UTC designator is replaced by an explicit offset
            dateStr = dateStr.replace("Z", "+00:00");
        }

        String[] splitString = dateStr.split(":");

        //we should have 4 parts separated by ':'
        if (splitString.length == 4) {
            // Rejoins the parts with ':' except between the last two, which turns +01:00 into the
            // +0100 form the Z pattern expects; for example, T12:30:45.123+01:00 becomes
            // T12:30:45.123+0100.
            StringBuilder sb2 = new StringBuilder(splitString[0]);

            sb2.append(":");
            sb2.append(splitString[1]);
            sb2.append(":");
            if (addMillis) {
                // Puts the milliseconds before the offset, e.g. "00+01" becomes "00.000+01" and
                // "00-05" becomes "00.000-05". A UTC input reaches here as +00:00.
                String[] thousString = splitString[2].split("(?=[+-])");
                splitString[2] = thousString[0] + ".000" + thousString[1];
            }
            sb2.append(splitString[2]);
            sb2.append(splitString[3]);

            try {
                outputDate = commonFormat.parse(sb2.toString());

            } catch (ParseException ex) {
                // could not parse
                Log.w(LOG_TAG, "error parsing date");
            }
        }

        // The result is null when the string does not split into exactly four colon-separated
        // parts or when it fails to parse.
        return outputDate;


    }


    public static String printPrettyDate(Date date) {

        if (date != null) {
            // HH gives hours 00 to 23; a null date gives the placeholder ---.
            return android.text.format.DateFormat.format(DATE_FORMAT_OUT_POST_JB, date).toString();
        } else {
            return "---";
        }
    }
}
