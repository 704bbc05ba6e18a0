// Stand-in for the host platform's id generator: unique ids from one counter that starts at the current time.
package kd.bos.id;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class ID {

    /** Starts far above the small ids that seed data uses. */
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    /** A new long id written in base 36, upper case. */
    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase(Locale.ROOT);
    }
}
