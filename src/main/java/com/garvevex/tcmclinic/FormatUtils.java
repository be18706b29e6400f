/*
 * Static helpers that convert between the app's text formats and Calendar values, join name parts
 * according to stored preferences, and show avatars. Dates use the "yyyy/MM/dd EEE" pattern and
 * times use "H:mm", both in the default locale. Each parse or format call builds its own
 * SimpleDateFormat. In the date helpers, empty or unparseable input yields "" or null instead of
 * throwing. Avatars are either a gray placeholder chosen by gender or a photo turned upright from
 * its EXIF orientation.
 */
package com.garvevex.tcmclinic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FormatUtils {
    final static String DATE_FORMAT_WITH_DAY = "yyyy/MM/dd EEE";

    public static String formatPhoneNumber(String phone) {
        // Remove all separators
        phone = PhoneNumberUtils.stripSeparators(phone);
        // The country comes from the app's locale, so the number is grouped in that country's
        // style.
        String countryCode = MyApplication.getInstance().getLocale().getCountry();
        // Format with current locale
        return PhoneNumberUtils.formatNumber(phone, countryCode);
    }

    public static String ageFromBirthYear(String birthYear) {
        // Get age from birth year
        if (birthYear.isEmpty()) {
            return "";
        }
        Calendar today = Calendar.getInstance();
        // Only the first four characters are read as the year, so "1980/05/01 Thu" gives the
        // current year minus 1980 and ignores month and day. Input shorter than four characters,
        // or not numeric, throws.
        int year = Integer.parseInt(birthYear.substring(0, 4));
        int age = today.get(Calendar.YEAR) - year;
        return String.valueOf(age);
    }

    public static String dateFromYearsAgo(String age) {
        // Return empty if input is empty
        if (age.isEmpty()) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        // Sets January 1 of the year that many years back and keeps the current time of day. For
        // example, age "30" gives January 1 thirty years before the current year, with its
        // weekday. A non-numeric age throws.
        calendar.set(calendar.get(Calendar.YEAR) - Integer.parseInt(age),
                Calendar.JANUARY, 1);
        return formatCalendar(calendar, DATE_FORMAT_WITH_DAY);
    }

    public static Calendar parseDate(String dateString) {
        return parseDateWithPattern(dateString, DATE_FORMAT_WITH_DAY);
    }

    private static Calendar parseDateWithPattern(String dateString, String pattern) {
        if (dateString.isEmpty()) {
            return null;
        }
        // A new formatter is made on every call, because SimpleDateFormat is not thread-safe.
        // Weekday names are parsed in the default locale, so text written under another locale
        // fails and returns null.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            // Have to call parse(), otherwise dateFormatter.getCalendar returns the current date
            dateFormatter.parse(dateString);
        } catch (Exception e) {
            Log.e("LOG_TAG", "getCalendarFromDateString: error in parsing date");
            return null;
        }
        // getCalendar returns the formatter's own Calendar, which now holds the parsed value; the
        // formatter is local to this call.
        return dateFormatter.getCalendar();
    }

    public static Calendar parseDateTime(String date, String time) {
        if (date.isEmpty() || time.isEmpty()) {
            return null;
        }
        // Combine date and time
        String dateTimeString = date + " " + time;
        // Date and time are joined with one space to match this combined pattern, so the time must
        // look like "9:05" or "14:30".
        String pattern = DATE_FORMAT_WITH_DAY + " " + "H:mm";
        SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            // Have to call parse(), otherwise dateFormatter.getCalendar returns the current date
            dateFormatter.parse(dateTimeString);
        } catch (Exception e) {
            Log.e("LOG_TAG", "getCalendarFromDateTimeString: " +
                    "error in parsing date time");
            return null;
        }
        return dateFormatter.getCalendar();
    }

    public static String currentTimestampForFileName() {
        // Current timestamp in format of "yyyyMMdd_HHmmss" for file name
        String format = "yyyyMMdd_HHmmss";
        Calendar calendar = Calendar.getInstance();
        return formatCalendar(calendar, format);
    }

    public static String formatDate(Calendar calendar) {
        // Return date in default format
        return formatCalendar(calendar, DATE_FORMAT_WITH_DAY);
    }

    private static String formatCalendar(Calendar from, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(from.getTime());
    }

    public static String joinNameParts(Context context, String firstName, String lastName) {
        // Combine first name and last name
        String joined;
        if (lastName.isEmpty()) {
            joined = firstName;
        } else {
            if (firstName.isEmpty()) {
                joined = lastName;
            } else {
                // Order follows the stored language index: 0, which is also the default when
                // unset, puts the first name first, and any other index puts the last name first.
                // If one part is empty, the other is returned alone with no space.
                int languageIndex = PrefsHelper.getInt(
                        context, "__language__", 0);
                if (languageIndex == 0) {
                    // First name in front
                    joined = firstName + " " + lastName;
                } else {
                    // Last name in front
                    joined = lastName + " " + firstName;
                }
            }
        }
        return joined;
    }

    public static String joinWithSortOrder(Context context, String firstName, String lastName) {
        // Combine first name and last name according to the sort order
        String joined;
        if (lastName.isEmpty()) {
            joined = firstName;
        } else {
            if (firstName.isEmpty()) {
                joined = lastName;
            } else {
                // Defaults to 1 when unset, which gives "Last, First"; any other value gives
                // "First Last". For example, "Ann" and "Lee" yield "Lee, Ann" by default.
                int sortBy = PrefsHelper.getInt(context, "__sort_by__", 1);
                if (sortBy == 1) {
                    // Sorted by last name: last name, first name
                    joined = lastName + ", " + firstName;
                } else {
                    joined = firstName + " " + lastName;
                }
            }
        }
        return joined;
    }

    public static String formatTime(Calendar calendar) {
        // Return time in format of "H:mm"
        String format = "H:mm";
        return formatCalendar(calendar, format);
    }

    private static void loadRotatedImage(ImageView imageView, String path) {
        if (!path.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // Any exception from reading EXIF through building the rotated bitmap is logged, and
            // the bitmap as decoded is shown instead.
            try {
                ExifInterface exifInterface = new ExifInterface(path);
                // A missing tag counts as normal. Only the three plain rotations change the
                // matrix, so mirrored orientations are shown as decoded.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            } catch (Exception e) {
                Log.e("LOG_TAG", e.toString());
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    public static String reformatDate(String inputDateString, String inputPattern,
                                      String outputPattern) {
        // Returns "" when the input is empty or does not match inputPattern.
        Calendar calendar = parseDateWithPattern(inputDateString, inputPattern);
        if (calendar != null) {
            return formatCalendar(calendar, outputPattern);
        }
        return "";
    }

    public static void setAvatar(ImageView imageView, String imagePath, int gender) {
        if (imagePath.isEmpty()) {
            // No image file found, set default image
            if (gender == 1) {
                imageView.setImageResource(R.drawable.female_people);
            } else {
                imageView.setImageResource(R.drawable.male_people);
            }
            imageView.setColorFilter(Color.GRAY);
        } else {
            // The tint is cleared before a photo loads, because the same ImageView may have shown
            // a tinted placeholder before.
            imageView.setColorFilter(null);
            loadRotatedImage(imageView, imagePath);
        }
    }
}
