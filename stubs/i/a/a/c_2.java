/*
 * Replacement for the date formatting library of the conversation rows (not available here): the
 * time for today's dates, the month and day for older ones.
 */
package i.a.a;

import java.text.SimpleDateFormat;
import java.util.Date;

public class c_2 {

    public String b(Date date) {
        if (date == null) {
            return "";
        }
        String day = new SimpleDateFormat("yyyyMMdd").format(date);
        boolean today = day.equals(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        return new SimpleDateFormat(today ? "h:mm a" : "MMM d").format(date);
    }
}
