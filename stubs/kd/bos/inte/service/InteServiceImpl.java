// Stand-in for the platform's internationalisation service: every user has the default formats
// of the stand-in host, or those of a "host_userformat" row {user, calendarformat, dateformat}.
package kd.bos.inte.service;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;

public class InteServiceImpl implements IInteService {
    @Override
    public Map<String, Object> getUserFormat(long userId) {
        Map<String, Object> format = new LinkedHashMap<>();
        format.put("calendarFormat", "1");
        format.put("dateFormat", "yyyy-MM-dd");
        for (DynamicObject row : Store.find("host_userformat", new QFilter[] {new QFilter("user", "=", userId)}, null, 1)) {
            if (row.get("calendarformat") != null) {
                format.put("calendarFormat", row.getString("calendarformat"));
            }
            if (row.get("dateformat") != null) {
                format.put("dateFormat", row.getString("dateformat"));
            }
        }
        return format;
    }
}
