package jalvirex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间与字符串互转助手类, format "yyyy-MM-dd HH:mm:ss" in the default time zone.
 */
public class DateTimeUtil {

    private final static String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String toTimeString(Calendar time) {
        return toTimeString(time.getTime());
    }

    public static String toTimeString(Date time) {
        // SimpleDateFormat is not thread safe, so each call builds its own.
        return new SimpleDateFormat(TIME_FORMAT).format(time);
    }

    /**
     * Reads what toTimeString writes.
     */
    public static Calendar parse(String timeString) throws ParseException {
        Calendar time = Calendar.getInstance();
        time.setTime(new SimpleDateFormat(TIME_FORMAT).parse(timeString));
        return time;
    }
}
