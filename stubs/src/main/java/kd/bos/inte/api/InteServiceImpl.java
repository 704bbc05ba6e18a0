// Stand-in for the host platform's internationalisation service: every user gets the time format HH:mm:ss.
package kd.bos.inte.api;

import java.util.HashMap;
import java.util.Map;

public class InteServiceImpl implements IInteService {
    @Override
    public Map<String, String> getTimeFormat(Long userId) {
        Map<String, String> format = new HashMap<>();
        format.put("timeFormat", "HH:mm:ss");
        return format;
    }
}
