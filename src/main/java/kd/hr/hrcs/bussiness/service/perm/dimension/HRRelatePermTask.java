/*
 * Runs as a scheduled task that syncs role permissions through PermRtSyncService and returns a
 * summary map to the caller as custom data. The presence of the "syncAll" key selects a full sync
 * of all roles. Otherwise the task resets the assign flag on the selected relation config rows,
 * deserializes the role permission JSON and syncs only those roles. Both paths end by reporting
 * success.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class HRRelatePermTask  extends AbstractTask {
	private static final Log LOGGER = LogFactory.getLog(HRRelatePermTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

		// Reports 20% progress before any work starts.
		feedbackProgress(20, null, null);
		HashMap<String, Object> result = new HashMap<>(16);
		final long startTime = System.currentTimeMillis();
		// Only the key's presence matters; its value is never read.
		if (paramMap.containsKey("syncAll")) {
			PermRtSyncService.syncAllRtPermRole();
			LOGGER.info("syncAllRtPermRole cost time:{} ", System.currentTimeMillis() - startTime);
		} else {
			LOGGER.info("syncRolePerm");
			Object roleInfo = paramMap.get("roleInfo");
			Object selRow = paramMap.get("selRow");
			if (Objects.nonNull(selRow)){
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
				// selRow is used directly as the value list of an "in" filter on id.
				QFilter filter = new QFilter("id","in",selRow);
				DynamicObject[] rows = serviceHelper.query("id,isassign", new QFilter[]{filter});
				// Each matched row gets isassign set to "0", and the updated rows are saved in one
				// update call.
				Arrays.stream(rows).forEach((it)->it.set("isassign","0"));
				serviceHelper.update(rows);
				result.put("updateCount", rows.length);
			}

			LinkedHashMap<String, List<Map<String, Object>>> resultRolePermMap =(LinkedHashMap<String, List<Map<String, Object>>>)
					SerializationUtils.fromJsonString((String) roleInfo,Map.class);
			// The counts are passed through as text; a missing key becomes the string "null".
			result.put("roleCount",String.valueOf(paramMap.get("roleCount")));
			result.put("permCount",String.valueOf(paramMap.get("permCount")));
			IHRAppCache appCache  = HRAppCache.get("hrcs");
			// The "isCanel" flag in the hrcs app cache is reset to "n" before syncRolePerm runs.
			appCache.put("isCanel","n");
			PermRtSyncService.syncRolePerm(resultRolePermMap);
			LOGGER.info("syncRolePerm cost time:{}", System.currentTimeMillis() - startTime);
		}
		// success is set to "true" on both paths; an exception thrown earlier skips the feedback.
		result.put("success","true");
		this.feedbackCustomdata(result);

	}





}
