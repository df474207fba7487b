package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Related permissions (hrcs_permrelat): permission items of entities that go with a main
 * permission item, and the permission items (perm_permitem) they name by number.
 */
public class PermRelateServiceHelper {

    private PermRelateServiceHelper() {
    }

    /**
     * The related permission item numbers of every entity, by app id and entity number. The
     * permission items of one entry are given as numbers separated by commas.
     */
    public static Map<String, Map<String, Set<String>>> buildAllRelatedPerm() {
        DynamicObject[] permRelates = new HRBaseServiceHelper("hrcs_permrelat")
            .query("entryentity.app,entryentity.entitytypeid,entryentity.permitemid", new QFilter[0]);
        Map<String, Map<String, Set<String>>> appEntityPerms = new HashMap<>(16);
        for (DynamicObject permRelate : permRelates) {
            for (DynamicObject entry : permRelate.getDynamicObjectCollection("entryentity")) {
                String appId = entry.getString("app.id");
                String entityNum = entry.getString("entitytypeid.id");
                String permItems = entry.getString("permitemid");
                // Entries missing the app, the entity or the items are skipped, so no key or set
                // is created for them.
                if (HRStringUtils.isEmpty(appId) || HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(permItems)) {
                    continue;
                }
                Set<String> perms = appEntityPerms.computeIfAbsent(appId, key -> new HashMap<>(16))
                    .computeIfAbsent(entityNum, key -> new HashSet<>(16));
                // Example: " a, b ,,c" adds a, b and c. Blanks from doubled or trailing commas are
                // dropped, and the set merges repeats across entries.
                Arrays.stream(permItems.split(",")).map(String::trim).filter(HRStringUtils::isNotEmpty).forEach(perms::add);
            }
        }
        return appEntityPerms;
    }

    /** Permission item ids by number. */
    public static Map<String, String> getPermInfo() {
        Map<String, String> idByNumber = new HashMap<>(64);
        // If two items share a number, the one iterated later overwrites the other, so the id kept
        // for that number is not fixed.
        permItems().forEach((id, number) -> idByNumber.put(number, id));
        return idByNumber;
    }

    /** Permission item numbers by id. */
    public static Map<String, String> getPermInfoNum() {
        return permItems();
    }

    /**
     * Reads every permission item with no condition, once per call.
     */
    private static Map<String, String> permItems() {
        DynamicObject[] items = new HRBaseServiceHelper("perm_permitem").queryOriginalArray("id,number", new QFilter[0]);
        Map<String, String> numberById = new HashMap<>(items.length);
        Arrays.stream(items).forEach(item -> numberById.put(item.getString("id"), item.getString("number")));
        return numberById;
    }
}
