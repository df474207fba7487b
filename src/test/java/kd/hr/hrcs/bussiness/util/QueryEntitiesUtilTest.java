/*
 * Loads apps, entities and form metadata under perm/tree and checks QueryEntitiesUtil.
 * getAllowedEntities for APP_PI gives bills of APP_PI and of APP_PIX, in that order.
 * queryAppInCloud lists HRCLOUD's apps before and after a blacklist is loaded.
 */
package kd.hr.hrcs.bussiness.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.HostMain;
import host.Metadata;
import kd.hr.hrcs.bussiness.HostTestSupport;

class QueryEntitiesUtilTest {

    @Test
    void allowedEntitiesAreTheControlledBillsOfTheAppAndItsExtensionsAndBlacklistedAppsAreLeftOut() {
        HostTestSupport.boot("perm/tree/entities.json", "perm/tree/entities.sql");
        // Metadata is read from this folder, so it is set before the util queries entities.
        Metadata.folder("src/test/resources/perm/tree/metadata");
        QueryEntitiesUtil util = new QueryEntitiesUtil();
        assertEquals(Arrays.asList("hrpi_workexp APP_PI", "hrpi_contact APP_PIX"), Arrays.stream(util.getAllowedEntities("APP_PI"))
            .map(it -> it.getString("number") + " " + it.getString("appid")).collect(Collectors.toList()));
        assertEquals(new HashSet<>(Arrays.asList("APP_PI", "APP_OB")), util.queryAppInCloud("HRCLOUD", null));
        // The blacklist is loaded after the first query and takes APP_OB out of the second answer,
        // so the app list is read on each call.
        HostMain.loadData(HostTestSupport.read("perm/tree/app-blacklist.json"));
        assertEquals(new HashSet<>(Arrays.asList("APP_PI")), util.queryAppInCloud("HRCLOUD", null));
    }
}
