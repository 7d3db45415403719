/*
 * Stand-in for the Cosmic platform class kd.bos.servicehelper.DBServiceHelper: unique long ids.
 * Holds only the members this project calls.
 */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(String tableOrEntity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
