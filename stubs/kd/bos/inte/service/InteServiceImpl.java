// Stand-in for the platform's internationalisation service: the enabled languages are the rows of
// "inte_enablelang" {number}; without rows, the language of the request.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;

public class InteServiceImpl {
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
}
