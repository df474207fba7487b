// Stand-in for the HR base platform's date service.
package kd.hr.hbp.business.application.impl.common;

import java.util.Calendar;
import java.util.Date;

public class HRDateCommonService {
    private static final HRDateCommonService INSTANCE = new HRDateCommonService();

    public static HRDateCommonService getInstance() {
        return INSTANCE;
    }

    /** The date cut to the start of its day. */
    public Date getDayFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
