/*
 * Reads label strategy records from hrcs_lblstrategy that belong to a given label scene, using
 * HRBaseServiceHelper queries. One lookup returns the names of the listed label objects that the
 * scene's strategies reference. The other returns every strategy of the scene with its label,
 * object, dimension, work type and date range.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LabelSceneServiceHelper {


    public static List<String> getObjectsNamesRefByStrategy(Long sceneId, List<Long> objectIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        QFilter sceneFilter = new QFilter("labelscene.fbasedataid.id", "=", sceneId);
        QFilter objectsFilter = new QFilter("labelobject.id", "in", objectIds);
        // Both filters must match. One name is returned per matching strategy, so an object used
        // by several strategies appears more than once.
        DynamicObject[] strategyDyos = serviceHelper.query("id,labelobject", new QFilter[]{sceneFilter, objectsFilter});
        if (strategyDyos == null || strategyDyos.length == 0) {
            return new ArrayList<>();
        }
        return Arrays.stream(strategyDyos).map(dyo -> dyo.getString("labelobject.name"))
                .collect(Collectors.toList());
    }

    public static DynamicObject[] listSceneRelStrategies(Long sceneId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        QFilter sceneFilter = new QFilter("labelscene.fbasedataid.id", "=", sceneId);
        // The query result is returned as is, without the empty check used above.
        return serviceHelper.query("label,labelobject,dimension,worktype,startdate,enddate", new QFilter[]{sceneFilter});
    }
}
