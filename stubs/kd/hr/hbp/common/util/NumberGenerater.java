// Stand-in for the HR base platform's number generator: prefix, date and a running sequence.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class NumberGenerater {
    private static final NumberGenerater INSTANCE = new NumberGenerater();
    private final AtomicLong sequence = new AtomicLong();

    public static NumberGenerater getInstance() {
        return INSTANCE;
    }

    public String generaterNextNumber(Date date, String prefix) {
        return (prefix == null ? "" : prefix) + new SimpleDateFormat("yyyyMMdd").format(date)
            + String.format("%06d", sequence.incrementAndGet());
    }
}
