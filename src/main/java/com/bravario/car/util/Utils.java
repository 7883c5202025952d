/*
 * Gathers static helpers in nested classes, most of which stand alone. Error codes are turned into
 * string resources and then into a toast or a dialog. Server time strings are read by trying the
 * full date-time pattern before the date-only one, and ratings are packed into and out of ints.
 * Token, Version and IMEI keep process-wide values in volatile statics, which stay null, empty or
 * zero until their setters run. The rest are single-call helpers for distance, storage folders,
 * network and package checks, price bar marks, list height and lenient number parsing.
 */
package com.bravario.car.util;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.R;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Helpers shared by both generations of the app: logging, error messages, the request token,
 * time strings, ratings, version, device id, distances and a few view and number helpers.
 */
public class Utils {

    /**
     * Logs under one tag through LogUtil, so the level set there applies.
     */
    public static class Log {

        private static final String TAG = "Bravario";

        public static void d(String msg) {
            LogUtil.d(TAG, msg);
        }

        public static void e(String msg) {
            LogUtil.e(TAG, msg);
        }
    }

    /**
     * Shows request errors to the user, as a toast or as a dialog with one button.
     */
    public static class ErrHandler {

        /**
         * Status 0 means no response reached the client; 408 and 504 are timeouts; any other
         * status is a plain error.
         */
        public static AppConstants.ErrorNO getErrViaStatusCode(int statusCode) {
            if (statusCode == 0) {
                return AppConstants.ErrorNO.ERR_NO_CONNECTION;
            } else if (statusCode == 408 || statusCode == 504) {
                return AppConstants.ErrorNO.ERR_TIMEOUT;
            }
            // Every other status falls here, so 404 and 500 alike give ERR_ERROR.
            return AppConstants.ErrorNO.ERR_ERROR;
        }

        /**
         * ERR_NONE has no message, so nothing is shown for it.
         */
        public static void toastErrMsg(Context context, AppConstants.ErrorNO err) {
            // A zero id from getErrMsgId marks an error with no text, and getString(0) would throw
            // a resource lookup error, so the check guards it.
            int resId = getErrMsgId(err);
            if (resId != 0) {
                toastErrMsg(context, context.getString(resId));
            }
        }

        public static void toastErrMsg(Context context, String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * The context must be an Activity, since a dialog is shown on it.
         */
        public static void popupErrMsg(Context context, AppConstants.ErrorNO err) {
            int resId = getErrMsgId(err);
            if (resId != 0) {
                popupErrMsg(context, context.getString(resId));
            }
        }

        public static void popupErrMsg(Context context, String msg) {
            // The button has no listener, so pressing it only closes the dialog. The dialog is
            // shown at once and not returned, so callers cannot dismiss it themselves.
            new AlertDialog.Builder(context)
                    .setMessage(msg)
                    .setPositiveButton(R.string.msg_err_known, null)
                    .show();
        }

        /**
         * ERR_NONE and any constant not listed fall to default and keep 0, which both callers read
         * as nothing to show.
         */
        private static int getErrMsgId(AppConstants.ErrorNO err) {
            int resId = 0;
            switch (err) {
            case ERR_ERROR:
                resId = R.string.msg_err_fail;
                break;
            case ERR_TIMEOUT:
                resId = R.string.msg_err_time_out;
                break;
            case ERR_NO_CONNECTION:
                resId = R.string.msg_err_network;
                break;
            default:
                break;
            }
            return resId;
        }
    }

    /**
     * The token of the logged-in user, made by EncryptUtil.genToken from "phone;password".
     */
    public static class Token {

        /**
         * Volatile, so a token written on one thread is seen by request code on other threads
         * without locking.
         */
        private static volatile String sToken;

        /**
         * Makes and keeps the token for later requests. A null source clears it, as on logoff.
         */
        public static void genToken(String source) {
            sToken = EncryptUtil.genToken(source);
        }

        /**
         * Makes a token without keeping it, e.g. from "phone;verification code".
         */
        public static String genTokenEx(String source) {
            // Leaves sToken as it was, so a one-off token for a single request does not replace
            // the user's.
            return EncryptUtil.genToken(source);
        }

        /**
         * Null until genToken has been given a source.
         */
        public static String getToken() {
            return sToken;
        }
    }

    /**
     * Same digest as EncryptUtil.MD5, under the name the first-generation screens call.
     */
    public static class MD5 {

        public static String MD5String(String source) {
            return EncryptUtil.MD5.MD5String(source);
        }
    }

    /**
     * Time strings exchanged with the server are "yyyy-MM-dd HH:mm:ss"; a date alone,
     * "yyyy-MM-dd", is also read.
     */
    public static class Time {

        /**
         * Only the patterns are kept. A new SimpleDateFormat is built on each call, because
         * SimpleDateFormat holds parse state and is not safe to share between threads.
         */
        private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
        private static final String FORMAT_DATE = "yyyy-MM-dd";

        /**
         * Hours in total and the minutes left over, e.g. 1 day 2 hours 30 minutes gives hour 26,
         * minutes 30.
         */
        public static class TimeDiff {
            public long hour = 0;
            public long minutes = 0;
        }

        /**
         * Returns null when the string is null or in neither format.
         */
        public static Calendar calendarFrom(String time) {
            // The full pattern must go first. parse(String) stops once the pattern is matched and
            // ignores trailing text, so the date-only pattern would accept a full time string and
            // silently drop its hours. A bare date makes the full pattern fail, and the second try
            // reads it as midnight.
            Calendar cal = parse(time, FORMAT_DATE_TIME);
            if (cal == null) {
                cal = parse(time, FORMAT_DATE);
            }
            return cal;
        }

        /**
         * Any failure is returned as null rather than thrown: a ParseException for text in the
         * wrong form, and a NullPointerException for a null string.
         */
        private static Calendar parse(String time, String format) {
            Calendar cal = null;
            try {
                Date date = new SimpleDateFormat(format).parse(time);
                cal = Calendar.getInstance();
                cal.setTime(date);
            } catch (Exception e) {
                cal = null;
            }
            return cal;
        }

        /**
         * "yyyy-MM-dd HH:mm:ss", the form the server takes and calendarFrom reads back.
         */
        public static String stringFrom(Calendar cal) {
            return new SimpleDateFormat(FORMAT_DATE_TIME).format(cal.getTime());
        }

        /**
         * The date alone, "yyyy-MM-dd", e.g. a birthday.
         */
        public static String stringFrom3(Calendar cal) {
            return new SimpleDateFormat(FORMAT_DATE).format(cal.getTime());
        }

        /**
         * Short display form of a server time, "MM-dd HH:mm". A string that cannot be read is
         * returned as it is.
         */
        public static String TimeFormat(String time) {
            return reformat(time, "MM-dd HH:mm");
        }

        /**
         * Display form with the year, "yyyy-MM-dd HH:mm". A string that cannot be read is
         * returned as it is.
         */
        public static String TimeFormat2(String time) {
            return reformat(time, "yyyy-MM-dd HH:mm");
        }

        private static String reformat(String time, String format) {
            Calendar cal = calendarFrom(time);
            if (cal == null) {
                // Falls back to the input, so the caller shows whatever the server sent rather
                // than an empty label. A null input gives null.
                return time;
            }
            return new SimpleDateFormat(format).format(cal.getTime());
        }

        /**
         * Moves the calendar to 00:00:00.000 of the same day, keeping its date and zone. Together
         * with setMaxOfDay it bounds a whole day.
         */
        public static void setMidnight(Calendar cal) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }

        /**
         * The last instant of the day, 23:59:59.999.
         */
        public static void setMaxOfDay(Calendar cal) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
        }

        /**
         * Days, hours and minutes from one time to the other, as TimeUtil.calculateTimeDiff
         * splits them: 95,445,000 ms gives {1, 2, 30}.
         */
        public static int[] calcOffset(Calendar from, Calendar to) {
            TimeUtil.TimeDuration d = TimeUtil.calculateTimeDiff(from, to);
            return new int[] { (int) d.day, (int) d.hour, (int) d.minute };
        }

        /**
         * Same as calcOffset for calendars. If either string cannot be read, {0, 0, 0}.
         */
        public static int[] calcOffset(String from, String to) {
            Calendar calFrom = calendarFrom(from);
            Calendar calTo = calendarFrom(to);
            if (calFrom == null || calTo == null) {
                // A fresh zero array of the same shape as a real result, so callers can index all
                // three slots without a null check.
                return new int[] { 0, 0, 0 };
            }
            return calcOffset(calFrom, calTo);
        }

        /**
         * The offset as text, e.g. "1 days 2 hours 30 minutes"; "0 days 0 hours 0 minutes" when
         * either time is not set.
         */
        public static String calculateDifference(String from, String to) {
            int[] offset = calcOffset(from, to);
            return String.format("%d days %d hours %d minutes", offset[0], offset[1], offset[2]);
        }

        /**
         * Whole minutes from one time to the other, negative when to is earlier. Strings that
         * cannot be read count as 0 minutes apart.
         */
        public static long minuteDifference(String from, String to) {
            Calendar calFrom = calendarFrom(from);
            Calendar calTo = calendarFrom(to);
            if (calFrom == null || calTo == null) {
                return 0;
            }
            // Long division truncates toward zero, so 150 seconds gives 2 and -90 seconds gives
            // -1, not -2.
            return (calTo.getTimeInMillis() - calFrom.getTimeInMillis()) / (60 * 1000);
        }

        public static TimeDiff calculateTimeDiff(Calendar from, Calendar to) {
            TimeUtil.TimeDuration d = TimeUtil.calculateTimeDiff(from, to);
            TimeDiff diff = new TimeDiff();
            // Days are folded into hours, so the result has no day part of its own.
            diff.hour = d.day * 24 + d.hour;
            diff.minutes = d.minute;
            return diff;
        }

        /**
         * Strings that cannot be read give a zero difference.
         */
        public static TimeDiff calculateTimeDiff(String from, String to) {
            Calendar calFrom = calendarFrom(from);
            Calendar calTo = calendarFrom(to);
            if (calFrom == null || calTo == null) {
                return new TimeDiff();
            }
            return calculateTimeDiff(calFrom, calTo);
        }

        /**
         * False when either string cannot be read.
         */
        public static boolean isSameDay(String time1, String time2) {
            Calendar cal1 = calendarFrom(time1);
            Calendar cal2 = calendarFrom(time2);
            if (cal1 == null || cal2 == null) {
                return false;
            }
            // Year and day of year together pin one calendar date in each calendar's zone. Two
            // times hours apart on the same local date match, while 23:59 and 00:01 of the next
            // day do not.
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                    && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * Whole years from the given date until today, e.g. a birthday or the date a driving
         * licence was issued. 0 when the date cannot be read.
         */
        public static int calcAge(String date) {
            Calendar from = calendarFrom(date);
            if (from == null) {
                return 0;
            }
            Calendar now = Calendar.getInstance();
            // Starts from the year difference and takes one off while this year's anniversary is
            // still ahead, judged by month and then by day. A date whose month and day fall after
            // today's gives one less than the year difference. On the anniversary itself the full
            // count is kept.
            int age = now.get(Calendar.YEAR) - from.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) < from.get(Calendar.MONTH)
                    || (now.get(Calendar.MONTH) == from.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            return age;
        }
    }

    /**
     * Ratings travel as ints holding tenths of a star. An owner rating packs three of them, two
     * digits each, as total, car, owner: 4.5, 4.0 and 5.0 give 454050. A renter rating is one
     * value: 4.5 gives 45.
     */
    public static class Rating {

        public static float[] parseOwnerRating(int rating) {
            float[] ret = new float[3];
            // Division and modulo peel off two digits each: 454050 / 10000 is 45, 454050 / 100 %
            // 100 is 40 and 454050 % 100 is 50. Dividing by 10f turns tenths back into stars.
            ret[0] = (rating / 10000) / 10f;
            ret[1] = (rating / 100 % 100) / 10f;
            ret[2] = (rating % 100) / 10f;
            return ret;
        }

        /**
         * Takes {total, car, owner}.
         */
        public static int formatOwnerRating(float[] ratings) {
            // Each value is rounded to whole tenths before shifting, so 4.46 is stored as 45. Each
            // value must stay below 10 stars, because 100 tenths would spill into the next pair of
            // digits.
            return Math.round(ratings[0] * 10) * 10000
                    + Math.round(ratings[1] * 10) * 100
                    + Math.round(ratings[2] * 10);
        }

        public static float parseRenterRating(int rating) {
            return rating / 10f;
        }

        public static int formatRenterRating(float rating) {
            return Math.round(rating * 10);
        }
    }

    /**
     * The installed version, recorded by AppModel at start.
     */
    public static class Version {

        /**
         * Empty name and zero code until updateVersion runs. Volatile, so readers on any thread
         * see the values once they are written.
         */
        private static volatile String sVersionName = "";
        private static volatile int sVersionCode = 0;

        public static void updateVersion(String versionName, int versionCode) {
            sVersionName = versionName;
            sVersionCode = versionCode;
        }

        public static int getVersionCode() {
            return sVersionCode;
        }

        public static String getVersionName() {
            return sVersionName;
        }
    }

    /**
     * The device id, recorded by BravarioApplication at start.
     */
    public static class IMEI {

        private static volatile String sIMEI;

        public static void setIMEI(String imei) {
            sIMEI = imei;
        }

        public static String getIMEI() {
            return sIMEI;
        }
    }

    public static class Distance {

        /**
         * The sphere's radius in metres. Distances scale linearly with it.
         */
        private static final double EARTH_RADIUS = 6378137.0;

        /**
         * Great-circle distance in metres between two points given as longitude, latitude.
         */
        public static double CalcDistance(double longitude1, double latitude1,
                                          double longitude2, double latitude2) {
            double lat1 = Math.toRadians(latitude1);
            double lat2 = Math.toRadians(latitude2);
            double dLat = lat2 - lat1;
            double dLon = Math.toRadians(longitude2 - longitude1);
            // This is the haversine term. For two points one degree of latitude apart on the same
            // meridian, dLat is about 0.017453 rad and a is about 0.0000762. That gives 2 ×
            // 6378137 × asin(sqrt(a)), about 111,319 m.
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
        }
    }

    /**
     * The leading pages are the same in both generations: this reads the flag that the leading
     * page screen clears through SharedPreferencesUtil.LeadingPage.
     */
    public static class LeadingPage {

        public static boolean isLeadingPageNeeded(Context context) {
            return SharedPreferencesUtil.LeadingPage.isLeadingPageNeeded(context);
        }
    }

    public static class Downloader {

        public static boolean isDownloadManagerAvailable(Context context) {
            return context.getSystemService(Context.DOWNLOAD_SERVICE) != null;
        }

        /**
         * Queues the file for the system's download manager, which saves it to the public
         * Downloads folder under the last part of the URL and shows a notification.
         */
        public static void downloadByDownloadManager(Context context, String title,
                                                     String description, String url) {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(title);
            request.setDescription(description);
            // The notification stays up while downloading and remains after completion.
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The saved name is the URL's last path segment, so two URLs ending in the same
            // segment target the same file name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    uri.getLastPathSegment());
            DownloadManager manager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            // The id that enqueue returns is dropped, so this helper cannot later query or cancel
            // the download.
            manager.enqueue(request);
        }
    }

    /**
     * The app folder on external storage, e.g. /sdcard/bravario.
     */
    private static String getDirApp() {
        return Environment.getExternalStorageDirectory().getPath() + AppConstants.APPDIR;
    }

    /**
     * Where compressed photos and other short-lived files go.
     */
    public static String getDirAppTemp() {
        return getDirApp() + "/temp";
    }

    /**
     * Creates the app folder and its temp folder when missing.
     */
    public static void initAppDirs() {
        // mkdirs also creates the app folder above temp, so one call sets up both.
        File dir = new File(getDirAppTemp());
        // exists is checked first because mkdirs returns false when the folder is already there.
        // Only a real failure is logged, and execution carries on.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("Utils initAppDirs could not create " + dir.getPath());
        }
    }

    public static boolean checkNetWork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the WeChat app is installed.
     */
    public static boolean isWeixinSupport(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when no package of that name is
            // installed, which is how absence is detected. Flags 0 asks for no extra details.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A JSON object of the map's entries, e.g. {"brand":"Audi","price_from":"1"}.
     */
    public static String hashMapToJson(Map<String, String> map) {
        return GsonUtil.toJson(map);
    }

    /**
     * Distance text in kilometres with two decimals, e.g. "1.24km".
     */
    public static String getDistance(double longitude1, double latitude1,
                                     double longitude2, double latitude2) {
        // Metres from CalcDistance divided by 1000. %.2f rounds, so 1236 m prints as "1.24km".
        // Arguments are in longitude-then-latitude order.
        double km = Distance.CalcDistance(longitude1, latitude1, longitude2, latitude2) / 1000;
        return String.format("%.2fkm", km);
    }

    private static final int PRICE_STEP = 500;

    /**
     * Marks for the price range bar, from min to max in steps of 500: 0, 500, ... 5000.
     */
    public static String[] getMaxMinPrice(int max, int min) {
        // Integer division drops a partial step, so max 5200 with min 0 gives 11 marks ending at
        // 5000, the same as max 5000.
        int count = (max - min) / PRICE_STEP + 1;
        String[] marks = new String[count];
        for (int i = 0; i < count; i++) {
            marks[i] = String.valueOf(min + i * PRICE_STEP);
        }
        return marks;
    }

    /**
     * The index of the mark for a price on the bar set up by getMaxMinPrice(max, 0), e.g. 1500
     * gives 3.
     */
    public static int getPriceSelection(int price) {
        // Integer division rounds down to the mark at or below the price, so 1700 also gives 3.
        // The bar must start at 0.
        return price / PRICE_STEP;
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so a list inside a ScrollView
     * shows all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view. measure(0, 0) passes UNSPECIFIED
            // specs, so the row reports its natural height without limits.
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so n rows add n - 1 divider heights: 4 rows of 60 px
        // with 2 px dividers give 246 px.
        params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * An amount sent as text, e.g. the balance "12.50". Null or not a number gives 0.
     */
    public static double formatData(String data) {
        try {
            // A null string throws NullPointerException, which the catch also turns into 0.
            return Double.parseDouble(data);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rounds half up to two decimals, e.g. 12.345 gives 12.35.
     */
    public static double formatTwoDecimal(double value) {
        // The double goes through its decimal text first, so 12.345 stays exactly 12.345 and
        // rounds to 12.35. Built from the double directly it would be 12.34499..., which rounds to
        // 12.34.
        return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    /**
     * Null or not a whole number gives defaultValue.
     */
    public static int stringToInt(String str, int defaultValue) {
        try {
            // parseInt rejects decimals and values beyond int range, so "12.5" and "99999999999"
            // both give defaultValue.
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Null or not a number gives 0.
     */
    public static float stringToFloat(String str) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return 0;
        }
    }
}
