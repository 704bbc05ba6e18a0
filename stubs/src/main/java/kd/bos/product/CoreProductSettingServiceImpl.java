// Stand-in for the host platform's product settings service: clearAllCache only counts its calls.
package kd.bos.product;

import java.util.concurrent.atomic.AtomicInteger;

public class CoreProductSettingServiceImpl implements ICoreProductSettingService {
    private static final AtomicInteger CLEAR_COUNT = new AtomicInteger();

    @Override
    public void clearAllCache() {
        CLEAR_COUNT.incrementAndGet();
    }

    public static int getClearCount() {
        return CLEAR_COUNT.get();
    }
}
