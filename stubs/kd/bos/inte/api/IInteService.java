// Stand-in for the platform's internationalisation service (users' date and number formats).
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {
    Map<String, Object> getUserFormat(long userId);
}
