// Stand-in for the platform's internationalisation service: the enabled languages are the rows of
// "inte_enablelang" {number} (without rows, the language of the request); every user has the
// default formats of the stand-in host, or those of a "host_userformat" row {user, calendarformat,
// dateformat}.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;

public class InteServiceImpl implements IInteService {
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject row : Store.find("inte_enablelang", null, "number", -1)) {
            langs.add(new EnabledLang(row.getString("number")));
        }
        if (langs.isEmpty()) {
            langs.add(new EnabledLang(RequestContext.get().getLang().name()));
        }
        return langs;
    }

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
