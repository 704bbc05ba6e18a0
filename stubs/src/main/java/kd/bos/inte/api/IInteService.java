// Stand-in for the host platform's internationalisation service: a user's time format.
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {
    Map<String, String> getTimeFormat(Long userId);
}
