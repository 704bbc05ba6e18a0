// Stand-in for the host platform's operation log service: keeps every entry in memory so it can be printed.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogServiceImpl implements ILogService {
    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void addLog(AppLogInfo logInfo) {
        LOGS.add(logInfo);
    }

    public static List<AppLogInfo> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }
}
