package kd.hr.hrcs.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * 管控策略处理辅助工具
 */
public class StrategyHandleServiceHelper {

	/**
	 * Persistence helper for the person control-strategy entity; the disable, enable and batch
	 * update paths save person strategies through it.
	 */
	public static final HRBaseServiceHelper EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_empstrategy");
	/**
	 * 组织管控策略
	 */
	public static final HRBaseServiceHelper ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_orgstrategy");
	/**
	 * Reads the admin org structure entity and is used only by getOrgLevelMap.
	 */
	private static final HRBaseServiceHelper ORG_LEVEL_HELPER = new HRBaseServiceHelper("haos_adminorgstructure");

	private static final Log LOGGER = LogFactory.getLog(StrategyHandleServiceHelper.class);

	/**
	 * Field keys shared by strategy headers and their entries; FIELD_ORGTEAM_ID and
	 * FIELD_BUSSINESSFIELD_ID are dotted paths to a referenced id rather than to the reference
	 * object.
	 */
	private static final String FIELD_PARENT = "parent";
	private static final String FIELD_ADMINORG = "adminorg";
	private static final String FIELD_COMPANY = "company";
	private static final String FIELD_EFFECT_DATE = "effectdate";
	private static final String FIELD_BUSSINESSFIELD_ID = "bussinessfield.id";
	private static final String FIELD_ENTRY_ENABLE = "entryenable";
	private static final String FIELD_ENTRYENTITY = "entryentity";
	private static final String FIELD_ENTRY_CHANGE_TYPE = "entrychangetype";
	private static final String FIELD_ORGTEAM_ID = "orgteam.id";

	/**
	 * Sets inheritedorg on a cloned header from the type code of its defstrategytype: "0" takes
	 * the changed org's parent, "2" its company and "3" its adminorg. dynamicObject is the source
	 * record and is read only in case "4"; any other code leaves the clone as copied.
	 */
	protected static void handleMainByStrageType(final DynamicObject dynamicObject, DynamicObject curStrategyDy,
                                                 DynamicObject newOrgDy) {
		DynamicObject strategy = curStrategyDy.getDynamicObject("defstrategytype");
		switch (strategy.getString("strategytype")) {
			case "0":
				curStrategyDy.set("inheritedorg", newOrgDy.get(FIELD_PARENT));
				break;
			case "1":
				curStrategyDy.set("inheritedorg", newOrgDy.get(FIELD_ADMINORG));
				// Case "1" first falls back to adminorg, then asks the haos service for the
				// company of the parent org; if the service returns null, the adminorg value set
				// just above stays.
				DynamicObject groupDy = (DynamicObject) HRMServiceHelper.invokeHRMPService("haos", "IHAOSService", "getCompanyByAdminOrgId", new Object[]{HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, FIELD_PARENT), Boolean.TRUE});
				if (groupDy != null) {
					curStrategyDy.set("inheritedorg", groupDy.get("id"));
				}
				break;
			case "2":
				curStrategyDy.set("inheritedorg", newOrgDy.get(FIELD_COMPANY));
				break;
			case "3":
				curStrategyDy.set("inheritedorg", newOrgDy.get(FIELD_ADMINORG));
				break;
			case "4": {
				// Case "4" replaces the strategy type with the one numbered "3" in the same
				// business field, so the clone is treated as type "3" from then on, and it
				// inherits from the source record's orgteam id instead of from the new org.
				DynamicObject oldStragyDy = curStrategyDy.getDynamicObject("defstrategytype");
				DynamicObject stragyDy = StrategyServiceHelper.getStrategyTypeByBussinessfieldAndNumber(oldStragyDy.getLong(FIELD_BUSSINESSFIELD_ID), "3");
				curStrategyDy.set("defstrategytype", stragyDy);
				curStrategyDy.set("inheritedorg", dynamicObject.get(FIELD_ORGTEAM_ID));
			}
		}
	}

	/**
	 * 根据组织list批量停用组织管控策略和人员管控策略数据
	 *
	 * @param map 组织ID与变更后的组织信息
	 */
	protected static void disableStrategyCrossByOrg(Map<Long, DynamicObject> map) {
		// The map keys are the query input, and disableStrategy looks each fetched record's
		// orgteam.id up in the same map, so every fetched record's org must be one of the keys.
		List<Long> orgIdList = new ArrayList<>(map.keySet());
		DynamicObject[] orgStrategyByOrgList = StrategyServiceHelper.getOrgStrategyByOrgList(orgIdList);
		if (!ObjectUtils.isEmpty(orgStrategyByOrgList)) {
			// All records are marked in memory first and then saved in one call; nothing is saved
			// when the query returns no records.
			Stream.of(orgStrategyByOrgList).forEach(dyo -> disableStrategy(map, dyo));
			ORG_STRATEGY_HELPER.save(orgStrategyByOrgList);
		}
		// Same disable-and-save step for person strategies of the same orgs, run after the
		// organization strategies are saved.
		DynamicObject[] empStrategyByOrgList = StrategyServiceHelper.getEmpStrategyByOrgList(orgIdList);
		if (!ObjectUtils.isEmpty(empStrategyByOrgList)) {
			Stream.of(empStrategyByOrgList).forEach(dy -> disableStrategy(map, dy));
			EMP_STRATEGY_HELPER.save(empStrategyByOrgList);
		}
	}

	/**
	 * Disables one header and every entry in place, stamping all of them with the changed org's
	 * effectdate; the caller does the saving.
	 */
	private static void disableStrategy(Map<Long, DynamicObject> map, DynamicObject dyo) {
		DynamicObject newOrgDyo = map.get(dyo.get(FIELD_ORGTEAM_ID));
		Date date = newOrgDyo.getDate(FIELD_EFFECT_DATE);

		dyo.set("effdt", date);
		// Status stays "C" while enable drops to "0", so the record is kept but switched off.
		dyo.set("status", "C");
		dyo.set("enable", "0");


		// 管控策略分录停用，更新生效日期及变更类型
		DynamicObjectCollection dynamicObjectCollection = dyo.getDynamicObjectCollection(FIELD_ENTRYENTITY);
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			dynamicObject.set("entryeffdt", date);
			dynamicObject.set(FIELD_ENTRY_ENABLE, "0");
			// Each entry gets change type "0", the same value that doEnableOrgStrategy writes when
			// it re-enables.
			dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
		}
		dyo.set(FIELD_ENTRYENTITY, dynamicObjectCollection);

	}

	/**
	 * 批量更新人员管控策略父级管控
	 */
	protected static void batchUpdateEmpStrategy(List<DynamicObject> empStrategyUpList, final Long orgTeamId) {
		// A null or empty list only logs and returns, so no query, save, sync or log happens.
		if (ObjectUtils.isEmpty(empStrategyUpList)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("batchUpdateEmpStrategy log:assignEmpStrategyUpList is empty,orgTeamId=" + orgTeamId);
			}
			return;
		}
		// This is read before the save, so it holds the stored values from before this update. The
		// sync and the log use only its first element as the old state, which needs at least one
		// person strategy for orgTeamId.
		DynamicObject[] queryStrategyDyList = StrategyServiceHelper.getEmpStrategyByOrg(new Long[]{orgTeamId});
		EMP_STRATEGY_HELPER.save(empStrategyUpList.toArray(new DynamicObject[0]));
		// Only the first updated record goes on to the sync, paired with the first snapshot
		// record, and "emp" selects the person branch. The log task is submitted only after both
		// the save and the sync.
		StrategyServiceHelper.sysnSubOrgStrategy(queryStrategyDyList[0], empStrategyUpList.get(0), "emp");
		// 写入日志
		ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.batchUpdateEmpStrategy",
				() -> StrategyLogServiceHelper.writeLog(new DynamicObject[]{empStrategyUpList.get(0)}, queryStrategyDyList, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, false));
	}

	/**
	 * 批量更新组织管控策略父级管控
	 *
	 * @param orgStrategyUpList 组织变更修改父级（继承上级）管控组织
	 */
	protected static void batchUpdateOrgStrategy(List<DynamicObject> orgStrategyUpList, final Long orgTeamId) {
		// A null or empty list only logs and returns without touching data.
		if (ObjectUtils.isEmpty(orgStrategyUpList)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("batchUpdateOrgStrategy assignOrgStrategyUpList is empty,orgTeamId="
						+ orgTeamId);
			}
			return;
		}
		// The snapshot is read before the save so that the log and sync receive the stored values
		// as the old state; only its first element is used, so orgTeamId must have at least one
		// organization strategy.
		DynamicObject[] queryStrategyDyList = StrategyServiceHelper
				.getOrgStrategyListByOrgIds(new Long[]{orgTeamId});
		ORG_STRATEGY_HELPER.save(orgStrategyUpList.toArray(new DynamicObject[orgStrategyUpList.size()]));
		// The first updated record is synced as "org" against the first snapshot record, and the
		// log task is submitted afterwards.
		StrategyServiceHelper.sysnSubOrgStrategy(queryStrategyDyList[0], orgStrategyUpList.get(0), "org");

		// 写入日志
		ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.batchUpdateOrgStrategy",
				() -> StrategyLogServiceHelper.writeLog(new DynamicObject[]{orgStrategyUpList.get(0)}, queryStrategyDyList, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, false));

	}

	/**
	 * 复制人员管控策略原始数据，
	 * 	1.以变更后组织的生效日期作为新记录的生效日期
	 * 	2.按策略类型修改部分字段
	 * 	3.对应分录按规则修改
	 *
	 * @param map 组织ID与变更后的组织信息
	 */
	protected static void copyEmpStrategyByOrg(Map<Long, DynamicObject> map) {
		// The map keys drive the query. Each returned record's orgteam.id must map back to a key,
		// because that map value supplies the effective date, target org and, through the type
		// handlers, the parent and company.
		List<Object> beforeBillOfOrgList = new ArrayList<>(map.keySet());
		DynamicObject[] oldEmpStrategyByOrgList = StrategyServiceHelper
				.getEmpStrategyAllFieldsByOrgList(beforeBillOfOrgList);
		// Collects the clones so they can be inserted together at the end.
		DynamicObjectCollection strategyColl = new DynamicObjectCollection();
		for (DynamicObject dynamicObject : oldEmpStrategyByOrgList) {
			DynamicObject curStrategyDy = new DynamicObject(
					dynamicObject.getDynamicObjectType());
			// Copies the old record's field values into a fresh object of the same type, then
			// gives it a newly generated global id so the clone does not keep the old record's id.
			HRDynamicObjectUtils.copy(dynamicObject, curStrategyDy);
			long strategyId = DBServiceHelper.genGlobalLongId();
			curStrategyDy.set("id", strategyId);

			DynamicObject newOrgDynamicObj = map
					.get(dynamicObject.get(FIELD_ORGTEAM_ID));
			Date date = newOrgDynamicObj.getDate(FIELD_EFFECT_DATE);
			// The clone moves to the changed org's adminorg and takes its effectdate.
			// handleMainByStrageType runs afterwards and only changes inheritedorg and, in case
			// "4", defstrategytype.
			curStrategyDy.set("orgteam", newOrgDynamicObj.get(FIELD_ADMINORG));
			curStrategyDy.set("effdt", date);
			handleMainByStrageType(dynamicObject, curStrategyDy, newOrgDynamicObj);
			DynamicObjectCollection dynamicObjectCollection = curStrategyDy
					.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			// Each entry gets its own new id and a sourceentry holding the clone's header id. It
			// also moves to the changed org and takes the same effective date before its type
			// handler sets the inherited and source org.
			for (DynamicObject strategyEntryDy : dynamicObjectCollection) {
				long entryId = DBServiceHelper.genGlobalLongId();
				Long strategyDyId = curStrategyDy.getLong("id");
				strategyEntryDy.set("id", entryId);
				strategyEntryDy.set("sourceentry", strategyDyId);

				strategyEntryDy.set("entryorgteam",
						newOrgDynamicObj.get(FIELD_ADMINORG));
				strategyEntryDy.set("entryorgteam_id",
						HistoryEntityUtils.getDynamicObjectFieldId(newOrgDynamicObj, FIELD_ADMINORG));

				strategyEntryDy.set("entryeffdt", date);

				handleEntryByStragyType(newOrgDynamicObj, strategyEntryDy);

			}

			curStrategyDy.set(FIELD_ENTRYENTITY, dynamicObjectCollection);
			strategyColl.add(curStrategyDy);
		}
		// Nothing is inserted when no old records were found; the clones are passed as one array
		// with "0" as the second argument.
		if (strategyColl.size() > 0) {
			StrategyServiceHelper.addEmpStrategyHisByList(
					strategyColl.toArray(new DynamicObject[0]), "0");
		}
	}

	/**
	 * Dispatches on the entry's own entrydefstrategy type code, which need not match the header's.
	 * "0" uses the parent, "1" the company the haos service returns for the parent, "2" the
	 * company, "3" the adminorg, and "4" converts the entry to type "3". Any other code leaves the
	 * inherited and source org as copied.
	 */
	private static void handleEntryByStragyType(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		DynamicObject entryStrategy = strategyEntryDy.getDynamicObject("entrydefstrategy");
		switch (entryStrategy.getString("strategytype")) {
			case "0":
				handleSameParentStrategy(newOrgDy, strategyEntryDy);
				break;
			case "1":
				handlSaveGroupOrgStrategy(newOrgDy, strategyEntryDy);
				break;
			case "2":
				handlSameCompanyOrgStrategy(newOrgDy, strategyEntryDy);
				break;
			case "3":
				handlSameBizUnitStrategy(newOrgDy, strategyEntryDy);
				break;
			case "4":
				handleSameSpecBizUnit(newOrgDy, strategyEntryDy, entryStrategy);
				break;
		}
	}

	/**
	 * Both the inherited and the source org become the changed org's parent, set as reference and
	 * as _id value.
	 */
	private static void handleSameParentStrategy(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		strategyEntryDy.set("entryinheritedorg",
				newOrgDy.get(FIELD_PARENT));
		strategyEntryDy.set("entrysourceorg",
				newOrgDy.get(FIELD_PARENT));

		strategyEntryDy.set("entryinheritedorg_id",
				HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, FIELD_PARENT));
		strategyEntryDy.set("entrysourceorg_id",
				HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, FIELD_PARENT));
	}

	/**
	 * Starts from the adminorg values so they remain when the haos service returns null; otherwise
	 * all four fields are overwritten with the returned company's id.
	 */
	private static void handlSaveGroupOrgStrategy(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		handlSameBizUnitStrategy(newOrgDy, strategyEntryDy);
		DynamicObject groupDy = (DynamicObject) HRMServiceHelper.invokeHRMPService("haos", "IHAOSService", "getCompanyByAdminOrgId", new Object[]{HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, FIELD_PARENT), Boolean.TRUE});
		if (groupDy != null) {
			strategyEntryDy.set("entryinheritedorg", groupDy.get("id"));
			strategyEntryDy.set("entrysourceorg", groupDy.get("id"));

			strategyEntryDy.set("entryinheritedorg_id", HistoryEntityUtils.getDynamicObjectFieldId(groupDy, "id"));
			strategyEntryDy.set("entrysourceorg_id", HistoryEntityUtils.getDynamicObjectFieldId(groupDy, "id"));
		}
	}

	/**
	 * Both the inherited and the source org become the changed org's company, as reference and as
	 * _id value.
	 */
	private static void handlSameCompanyOrgStrategy(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		strategyEntryDy.set("entryinheritedorg",
				newOrgDy.get(FIELD_COMPANY));
		strategyEntryDy.set("entrysourceorg",
				newOrgDy.get(FIELD_COMPANY));

		strategyEntryDy.set("entryinheritedorg_id",
				HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, FIELD_COMPANY));
		strategyEntryDy.set("entrysourceorg_id",
				HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, FIELD_COMPANY));
	}

	/**
	 * Both the inherited and the source org become the changed org's adminorg; cases "1" and "4"
	 * also start from this.
	 */
	private static void handlSameBizUnitStrategy(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		strategyEntryDy.set("entryinheritedorg",
				newOrgDy.get(FIELD_ADMINORG));
		strategyEntryDy.set("entrysourceorg",
				newOrgDy.get(FIELD_ADMINORG));

		strategyEntryDy.set("entryinheritedorg_id",
				HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, FIELD_ADMINORG));
		strategyEntryDy.set("entrysourceorg_id",
				HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, FIELD_ADMINORG));
	}

	/**
	 * Switches the entry to the strategy type numbered "3" in the same business field, then
	 * applies the type "3" handling, so the entry ends up handled exactly as case "3".
	 */
	private static void handleSameSpecBizUnit(DynamicObject newOrgDy, DynamicObject strategyEntryDy, DynamicObject entryStrategy) {
		DynamicObject stragyDy = StrategyServiceHelper.getStrategyTypeByBussinessfieldAndNumber(entryStrategy.getLong(FIELD_BUSSINESSFIELD_ID), "3");
		strategyEntryDy.set("entrydefstrategy", stragyDy);
		strategyEntryDy.set("entrydefstrategy_id",
				HistoryEntityUtils.getDynamicObjectFieldId(stragyDy, "id"));

		handlSameBizUnitStrategy(newOrgDy, strategyEntryDy);
	}

	/**
	 * 复制组织管控策略原始数据，
	 * 1.以变更后组织的生效日期作为新记录的生效日期
	 * 2.按策略类型修改部分字段
	 * 3.对应分录按规则修改
	 *
	 * @param map 组织ID与变更后的组织信息
	 */
	protected static void copyOrgStrategyByOrg(Map<Long, DynamicObject> map) {
		// Mirrors copyEmpStrategyByOrg for organization strategies, with the same rules for new
		// ids, effective date, target org and entries.
		List<Object> beforeBillOfOrgList = new ArrayList<>(map.keySet());
		DynamicObject[] oldOrgStrategyByOrgList = StrategyServiceHelper
				.getOrgStrategyAllFieldsByOrgList(beforeBillOfOrgList);
		DynamicObjectCollection strategyColl = new DynamicObjectCollection();
		for (DynamicObject dynamicObject : oldOrgStrategyByOrgList) {
			//复制一份管控策略
			DynamicObject curStrategyDy = new DynamicObject(
					dynamicObject.getDynamicObjectType());
			HRDynamicObjectUtils.copy(dynamicObject, curStrategyDy);
			long strategyId = DBServiceHelper.genGlobalLongId();
			// Looked up by the old record's orgteam.id, so that org must be a key of the map.
			DynamicObject newOrgDy = map.get(dynamicObject.get(FIELD_ORGTEAM_ID));
			Date date = newOrgDy.getDate(FIELD_EFFECT_DATE);
			curStrategyDy.set("id", strategyId);
			curStrategyDy.set("orgteam", newOrgDy.get(FIELD_ADMINORG));
			curStrategyDy.set("effdt", date);
			handleMainByStrageType(dynamicObject, curStrategyDy, newOrgDy);
			DynamicObjectCollection dynamicObjectCollection = curStrategyDy
					.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			for (DynamicObject strategyEntryDy : dynamicObjectCollection) {
				long entryId = DBServiceHelper.genGlobalLongId();
				Long strategyDyId = curStrategyDy.getLong("id");
				strategyEntryDy.set("id", entryId);
				strategyEntryDy.set("sourceentry", strategyDyId);

				strategyEntryDy.set("entryorgteam",
						newOrgDy.get(FIELD_ADMINORG));
				strategyEntryDy.set("entryorgteam_id",
						HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, FIELD_ADMINORG));
				strategyEntryDy.set("entryeffdt", date);
				handleEntryByStragyType(newOrgDy, strategyEntryDy);
			}
			curStrategyDy.set(FIELD_ENTRYENTITY, dynamicObjectCollection);
			strategyColl.add(curStrategyDy);
		}
		// The clones are inserted in one call only when at least one old record was found.
		if (strategyColl.size() > 0) {
			StrategyServiceHelper.addOrgStrategyHisByList(
					strategyColl.toArray(new DynamicObject[0]), "0");
		}
	}

	/**
	 * 1.复制组织管控策略原始数据
	 * <p>
	 * 2.复制人员管控策略原始数据
	 *
	 * @param map 组织ID与变更后的组织信息
	 */
	protected static void copyStrategyByOrg(Map<Long, DynamicObject> map) {
		// Organization strategies are cloned before person strategies, and each call runs its own
		// query and insert.
		copyOrgStrategyByOrg(map);
		copyEmpStrategyByOrg(map);
	}

	/**
	 * 启用组织对应的组织管控策略和人员管控策略数据
	 */
	protected static void enableOrgStrategy(List<DynamicObject> hasAdminOrgList) {
		// Null or empty input returns without querying.
		if (ObjectUtils.isEmpty(hasAdminOrgList)) {
			return;
		}
		// Duplicate org ids collapse in the set, so each org is queried once.
		Set<Long> adminOrgIds = hasAdminOrgList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
		doEnableOrgStrategy(adminOrgIds);
	}


	public static void doEnableOrgStrategy(Set<Long> adminOrgIds) {

		// The same two filters select only disabled records of the given orgs in both entities, so
		// records that are already enabled are not touched or logged.
		QFilter filter1 = new QFilter(FIELD_ORGTEAM_ID, "in", adminOrgIds);
		QFilter filter2 = new QFilter("enable", "=", "0");
		// The selected field list is the same text used for the person query below.
		DynamicObject[] hasSetOrgStrategyList = ORG_STRATEGY_HELPER.query(
				"id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,"
						+ "effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,"
						+ "entryentity.entryhrbu,entryentity.entryinheritedorg, entryentity.entryenable,"
						+ "entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,"
						+ "entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,"
						+ "entryentity.entrychangetype", new QFilter[]{filter1, filter2});
		if (hasSetOrgStrategyList.length > 0) {
			Stream.of(hasSetOrgStrategyList).forEach(dy -> {
				// 启用管控策略及其分录
				dy.set("status", "C");
				dy.set("enable", "1");
				DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					dynamicObject.set(FIELD_ENTRY_ENABLE, "1");
					dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
				}
			});
			// The array changed in place is passed as both old and new data to the log, and the
			// log task is submitted only after the save.
			ORG_STRATEGY_HELPER.save(hasSetOrgStrategyList);
			// 写入日志
			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.doEnableOrgStrategy.org",
					() -> StrategyLogServiceHelper.writeLog(hasSetOrgStrategyList, hasSetOrgStrategyList, StrategyLogServiceHelper.StrategyLogEnum.ORG_ENABLE, false));
		}
		// The person strategies of the same orgs go through the same filter, the same update and a
		// separate log task.
		DynamicObject[] hasSetEmpStrategyList = EMP_STRATEGY_HELPER.query(
				"id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,"
						+ "effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,"
						+ "entryentity.entryhrbu,entryentity.entryinheritedorg, entryentity.entryenable,"
						+ "entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,"
						+ "entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,"
						+ "entryentity.entrychangetype", new QFilter[]{filter1, filter2});
		if (hasSetEmpStrategyList.length > 0) {
			Stream.of(hasSetEmpStrategyList).forEach(dy -> {
				dy.set("enable", "1");
				// 启用管控策略及其分录
				dy.set("status", "C");
				DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					dynamicObject.set(FIELD_ENTRY_ENABLE, "1");
					dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
				}
			});
			EMP_STRATEGY_HELPER.save(hasSetEmpStrategyList);
			// 写入人员策略日志
			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.doEnableOrgStrategy.emp",
					() -> StrategyLogServiceHelper.writeLog(hasSetEmpStrategyList, hasSetEmpStrategyList, StrategyLogServiceHelper.StrategyLogEnum.ORG_ENABLE, false));

		}
	}


	/**
	 * 获取下级管控策略明细数据
	 * 1.源组织：按源组织和业务字段查询明细
	 * 2.非源组织：按继承组织和业务类型递归查询明细
	 *
	 * @param strategyTye         区分emp，org
	 * @param strategyEntryEntity 管控策略分录
	 * @param oldBussinessFieldId 业务字段ID
	 * @return List<DynamicObject>管控策略明细
	 */
	protected static List<DynamicObject> getChildStrategyEntrysDys(final String strategyTye,
			final DynamicObject strategyEntryEntity, Long oldBussinessFieldId) {
		// Holds the result for both branches; the source branch fills it in one query, and the
		// other branch fills it through recursion.
		List<DynamicObject> childStrategyEntrysDys = Lists.newArrayListWithExpectedSize(16);
		// 源组织，直接获取子级所有明细
		if (isSourceOrg(strategyEntryEntity)) {
			// When the entry's org is its own source org, a single query by that source org and
			// the given business field id returns the descendant entries. "emp" selects person
			// entries, and any other value selects organization entries.
			Long oldSourceOrgId = strategyEntryEntity.getLong("entrysourceorg.id");
			LOGGER.info("StrategyHandleServiceHelper.getChildStrategyEntrysDys(),isSourceOrg oldSourceOrgId:{}", oldSourceOrgId);
			DynamicObject[] childStrategyEntrysDysHolder;
			if (strategyTye.equals("emp")) {
				childStrategyEntrysDysHolder = StrategyServiceHelper.getEmpStrategyEntryBySourceOrgListAndBussinessField(oldSourceOrgId, oldBussinessFieldId);
			} else {
				childStrategyEntrysDysHolder = StrategyServiceHelper.getOrgStrategyEntryBySourceOrgListAndBussinessField(oldSourceOrgId, oldBussinessFieldId);
			}
			childStrategyEntrysDys.addAll(Arrays.asList(childStrategyEntrysDysHolder));
		}
		// 非源组织，递归获取非源组织分录的明细
		else {
			// Otherwise the inheritance chain is walked, starting from the entry's own org and the
			// business type under its business field. Here "org" selects the organization entry
			// entity and any other value the person one.
			HRBaseServiceHelper serviceHelper;
			if ("org".equals(strategyTye)) {
				serviceHelper = new HRBaseServiceHelper("hrcs_orgstrentry");
			} else {
				serviceHelper = new HRBaseServiceHelper("hrcs_empstrentry");
			}
			getStrategyEntryByInheritedOrg(serviceHelper, strategyEntryEntity.getLong("entryorgteam.id"), strategyEntryEntity.getLong("bussinessfield.bussinesstype.id"), childStrategyEntrysDys);
		}
		return childStrategyEntrysDys;
	}

	/**
	 * 根据inheritedOrgId 递归查询其所有子组织所对应的 管控分录的明细
	 *
	 * @param inheritedOrgId         继承组织ID
	 * @param bussinessFieldId       业务类型ID
	 * @param childStrategyEntrysDys 收集结果的集合
	 */
	protected static void getStrategyEntryByInheritedOrg(HRBaseServiceHelper serviceHelper, Long inheritedOrgId, Long bussinessFieldId, List<DynamicObject> childStrategyEntrysDys) {
		// Loads entries whose inheritedorg is the given org and whose business field has the given
		// business type, adds those not collected yet, and recurses with each new entry's orgteam
		// as the next inherited org.
		QFilter entryInhFilter = new QFilter("inheritedorg.id", "=", inheritedOrgId);
		QFilter bussinessFieldFilter = new QFilter("bussinessfield.bussinesstype.id", "=", bussinessFieldId);
		DynamicObject[] inhStrategies = serviceHelper.loadDynamicObjectArray(new QFilter[]{entryInhFilter, bussinessFieldFilter});
		if (!ObjectUtils.isEmpty(inhStrategies)) {
			// Rebuilds the id lookup of everything collected so far on each call. Filtering
			// against it keeps an entry from being added twice and ends a chain that loops back.
			// Example: A passes to B and B to C; the call for A adds B's entry and recurses on B,
			// which adds C's entry and recurses on C, which finds nothing new.
			Map<Long, DynamicObject> id2Dy = childStrategyEntrysDys.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
			Set<Long> ids = id2Dy.keySet();
			List<DynamicObject> newInheritedEntries = Arrays.stream(inhStrategies).filter(dy -> !ids.contains(dy.getLong("id"))).collect(Collectors.toList());
			childStrategyEntrysDys.addAll(newInheritedEntries);
			if (newInheritedEntries.size() > 0) {
				newInheritedEntries.forEach(dy -> getStrategyEntryByInheritedOrg(serviceHelper, dy.getLong("orgteam.id"), bussinessFieldId, childStrategyEntrysDys));
			}
		}
	}

	/**
	 * 分录的管控组织是否即为源组织
	 *
	 * @param stratgyEntry 管控策略分录
	 * @return 是否为源组织
	 */
	private static boolean isSourceOrg(final DynamicObject stratgyEntry) {
		// Compares the two ids as primitive longs; true means the entry's org is itself its source
		// org.
		return stratgyEntry.getLong("entryorgteam.id") == stratgyEntry.getLong("entrysourceorg.id");
	}

	/**
	 * 生成管控策略的分录数据集合
	 *
	 * @param orgDy
	 * @param type                        区分1为emp 其他为org
	 * @param serviceHelper
	 * @param strategyDy                  管控策略
	 * @param parentStrategy              父亲节点
	 * @param bussType2HROrgMap           业务分类与人事业务单元集合
	 * @param businessTypeRelaMap         业务类型id和人事业务集合
	 * @param allFieldDys                 策略类型集合
	 * @param strategyTypeList            按业务类型分组的策略类型集合
	 * @param isRootOrg                   是否为本级或者顶级
	 * @return 管控策略的分录数据集合
	 */
	protected static DynamicObjectCollection setEntryByColl(DynamicObject orgDy, String type, HRBaseServiceHelper serviceHelper,
                                                            DynamicObject strategyDy, DynamicObject parentStrategy, Map<Long, List<Long>> bussType2HROrgMap,
                                                            Map<Long, Long> businessTypeRelaMap, Map<String, List<DynamicObject>> allFieldDys, Map<Long, Map<String, List<DynamicObject>>> strategyTypeList, boolean isRootOrg) {
		// Collects the bind codes seen in the loop: "1" when an entry binds to orgDy itself, "2"
		// when it takes its values from the parent. After the loop these codes decide the header
		// fields.
		Set<String> entryBindTypes = new HashSet<>(2);
		boolean isEmp = "1".equals(type);
		int seq = 1;
		// Keys into the per-business-type maps and into allFieldDys; type "1" uses the emp keys,
		// and any other type uses the org keys.
		String curRelatedHROrgKey = isEmp ? "empCurRelatedHROrg" : "orgCurRelatedHROrg";
		String sameParentKey = isEmp ? "empSameParent" : "orgSameParent";
		DynamicObjectCollection entryColl = serviceHelper.generateEmptyEntryCollection(strategyDy, FIELD_ENTRYENTITY);
		// Parent entries are grouped by business field id; when the nested bussinessfield.id reads
		// 0, the raw bussinessfield value is used as the key instead.
		Map<Long, List<DynamicObject>> parentEntryCollectMap = null;
		if (parentStrategy != null) {
			DynamicObjectCollection parentEntryColl = parentStrategy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			parentEntryCollectMap = parentEntryColl.stream().collect(
					Collectors.groupingBy(dy -> dy.getLong(FIELD_BUSSINESSFIELD_ID) == 0 ? dy.getLong("bussinessfield") : dy.getLong(FIELD_BUSSINESSFIELD_ID)));
		}
		// One entry is created for each business type key of strategyTypeList; each is enabled,
		// has entry type "0" and is effective from now.
		for (Map.Entry<Long, Map<String, List<DynamicObject>>> entry : strategyTypeList.entrySet()) {
			Long businessTypeRelaId = entry.getKey();
			DynamicObject strategyEntryDy = serviceHelper.generateEmptyEntryDynamicObject(FIELD_ENTRYENTITY);
			strategyEntryDy.set("id", DBServiceHelper.genGlobalLongId());
			strategyEntryDy.set("entryorgteam", orgDy);
			strategyEntryDy.set("entryeffdt", new Date());
			strategyEntryDy.set("strategyentrytype", "0");
			strategyEntryDy.set(FIELD_ENTRY_ENABLE, "1");
			strategyEntryDy.set("bussinessfield", businessTypeRelaId);
			strategyEntryDy.set("seq", seq);

			// The business type key maps to a relation id, which maps to the HR org ids of that
			// type. An entry binds to orgDy when this is the root org or orgDy's id is among those
			// HR orgs; otherwise it inherits from the parent.
			List<Long> hrOrgIds = bussType2HROrgMap.get(businessTypeRelaMap.get(businessTypeRelaId));
			// 不是本级或者顶级组织 且 变更组织非业务单元组织
			if (!isRootOrg && (hrOrgIds == null || !hrOrgIds.contains(orgDy.getLong("id")))) {
				entryBindTypes.add("2");
				if (parentEntryCollectMap != null) {
					List<DynamicObject> dynamicObjects = parentEntryCollectMap.get(businessTypeRelaId);
					// A parent with no entry for this business type is only logged; the new entry
					// then leaves hrbu, source and inherited org unset but still gets the
					// same-parent strategy type.
					if (Objects.isNull(dynamicObjects)) {
						LOGGER.error("StrategyHandleServiceHelper.setEntryByColl() parentEntryCollectMap:{},businessTypeRelaId:{}", parentEntryCollectMap, businessTypeRelaId);
					} else {
						// Only the first parent entry of the type is used: the source org takes
						// the parent's hrbu, not its source org, and the inherited org takes the
						// parent entry's org.
						DynamicObject parentDy = dynamicObjects.get(0);
						strategyEntryDy.set("entryhrbu", parentDy.get("entryhrbu"));
						strategyEntryDy.set("entrysourceorg", parentDy.get("entryhrbu"));
						strategyEntryDy.set("entryinheritedorg", parentDy.get("entryorgteam"));
					}
				}
				// Each business type's map must hold a non-empty list under the chosen key,
				// because get(0) is read.
				strategyEntryDy.set("entrydefstrategy", entry.getValue().get(sameParentKey).get(0));
			} else {
				entryBindTypes.add("1");
				strategyEntryDy.set("entryhrbu", orgDy);
				strategyEntryDy.set("entrysourceorg", orgDy);
				strategyEntryDy.set("entryinheritedorg", orgDy);
				strategyEntryDy.set("entrydefstrategy", entry.getValue().get(curRelatedHROrgKey).get(0));
			}
			entryColl.add(strategyEntryDy);
		}
		// Example: with two business types, if orgDy is among the HR orgs of only the first and is
		// not root, the codes are {"1","2"}. The header then only copies hrbu and sourceorg from
		// the parent and leaves inheritedorg and defstrategytype unset. All "1" points the header
		// at orgDy; all "2" points inheritedorg at orgDy's parent.
		if (entryBindTypes.size() == 1 && entryBindTypes.contains("1")) {
			strategyDy.set("hrbu", orgDy);
			strategyDy.set("sourceorg", orgDy);
			strategyDy.set("inheritedorg", orgDy);
			strategyDy.set("defstrategytype", allFieldDys.get(curRelatedHROrgKey).get(0));
		} else {
			// Reached for all "2", for mixed codes, and when strategyTypeList is empty; without a
			// parent strategy, hrbu and sourceorg stay unset.
			if (parentStrategy != null) {
				strategyDy.set("hrbu", parentStrategy.getLong("hrbu.id"));
				strategyDy.set("sourceorg", parentStrategy.getDynamicObject("sourceorg"));
			}
			if (entryBindTypes.size() == 1) {
				strategyDy.set("inheritedorg", orgDy.getDynamicObject("parent"));
				strategyDy.set("defstrategytype", allFieldDys.get(sameParentKey).get(0));
			}
		}
		return entryColl;
	}

	/**
	 * 生成新管控策略并设置公共字段信息
	 *
	 * @param orgDy
	 * @param serviceHelper
	 * @param userId        创建人、修改人
	 * @return 新的管控策略
	 */
	protected static DynamicObject setCommonFieldStrategyByNewOrg(DynamicObject orgDy,
			HRBaseServiceHelper serviceHelper, long userId) {
		// id and masterid share one generated value, and the create and modify times share one
		// timestamp; the new record starts enabled with status "C" and holds no entries yet.
		DynamicObject strategyDy = serviceHelper.generateEmptyDynamicObject();
		Date nowDate = new Date();
		long id = DBServiceHelper.genGlobalLongId();
		strategyDy.set("id", id);
		strategyDy.set("masterid", id);
		strategyDy.set("createtime", nowDate);
		strategyDy.set("creator", userId);
		strategyDy.set("modifytime", nowDate);
		strategyDy.set("modifier", userId);
		strategyDy.set("enable", "1");
		strategyDy.set("status", "C");
		strategyDy.set("orgteam", orgDy);
		return strategyDy;
	}

	/**
	 * 根据业务字段和当前组织id筛选出变更内容
	 *
	 * @param oldStrategyEntityMap        变更前管控策略分录数据
	 * @param newStrategyEntityMap        变更后管控策略分录数据
	 * @param businessFieldChangeListMap  变更数据集合
	 * @param hrbuChangedStrategyEntities 单独记录组织发生变化的数据
	 * @param strategyTye                 区分emp，org
	 * @param changeInfoList              人事业务单元变更信息
	 * @return 需修改数据
	 */
	protected static List<DynamicObject> getChangeStrategyEntitys(Map<Long, DynamicObject> oldStrategyEntityMap,
                                                                  Map<Long, DynamicObject> newStrategyEntityMap, Map<Long, List<String>> businessFieldChangeListMap,
                                                                  List<DynamicObject> hrbuChangedStrategyEntities, String strategyTye, Map<Long, List<StrategyChangeInfo>> changeInfoList) {
		// Walks the old map's keys; each key must also be present in newStrategyEntityMap, because
		// the new entry is read without a null check.
		List<DynamicObject> changeStrategyEntityList = Lists.newArrayListWithExpectedSize(newStrategyEntityMap.size());
		for (Map.Entry<Long, DynamicObject> entry : oldStrategyEntityMap.entrySet()) {
			List<String> changeFieldList = Lists.newArrayListWithExpectedSize(2);
			DynamicObject oldDynamicObject = oldStrategyEntityMap
					.get(entry.getKey());
			DynamicObject newDynamicObject = newStrategyEntityMap
					.get(entry.getKey());
			long oldHrbuId = oldDynamicObject.getLong("entryhrbu.id");
			long oldSourceOrgId = oldDynamicObject.getLong("entrysourceorg.id");
			long newHrbuId = newDynamicObject.getLong("entryhrbu.id");
			long newSourceOrgId = newDynamicObject.getLong("entrysourceorg.id");
			// An hrbu change adds the new entry to hrbuChangedStrategyEntities and stores a
			// one-element StrategyChangeInfo list under the business type id. A later entry with
			// the same business type replaces that list instead of adding to it.
			if (oldHrbuId != newHrbuId) {
				changeFieldList.add("entryhrbu");
				hrbuChangedStrategyEntities.add(newStrategyEntityMap.get(entry.getKey()));
				// 记录变更业务字段、原始人事业务单元id和变更后人事业务单元id；
				ArrayList<StrategyChangeInfo> list = Lists.newArrayListWithExpectedSize(16);
				long bussinessFieldId = oldDynamicObject.getLong("bussinessfield.bussinesstype.id");
				list.add(new StrategyChangeInfo(strategyTye, oldDynamicObject.getLong("entryorgteam.id"), bussinessFieldId, oldHrbuId, newHrbuId));
				changeInfoList.put(bussinessFieldId, list);
			}
			if (oldSourceOrgId != newSourceOrgId) {
				changeFieldList.add("entrysourceorg");
			}
			// Example: old hrbu 5 and source 5 against new hrbu 5 and source 7 returns the old
			// entry with the change list [entrysourceorg] and adds nothing to the hrbu outputs.
			if (!changeFieldList.isEmpty()) {
				changeStrategyEntityList.add(oldStrategyEntityMap.get(entry.getKey()));
			}

			// Each old entry writes its business field id into the map, with an empty list when
			// nothing changed; a later entry with the same id overwrites the earlier one.
			businessFieldChangeListMap.put(
					oldStrategyEntityMap.get(entry.getKey()).getLong(FIELD_BUSSINESSFIELD_ID),
					changeFieldList);
		}
		return changeStrategyEntityList;
	}

	/**
	 * 设置要更新的父节点信息,过滤不符合规则的信息
	 *
	 * @param dyc       需修改对象
	 * @param parentDyc 父级信息
	 * @param list      收集数据集合
	 */
	protected static void setStrategyDyUpList(DynamicObject dyc, DynamicObject parentDyc, List<DynamicObject> list) {
		// One timestamp is shared by all entries updated in this call.
		final Date date = new Date();
		DynamicObjectCollection dycCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
		DynamicObjectCollection parentDycCollection = parentDyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
		boolean inheritsParent = false;

		// For each child entry, hrbu and source org are copied from the first parent entry with
		// the same business field, but only when the child's strategy id is in
		// ORG_STRATEGY_BIZ_TYPE_LIST; the inheritance step below runs whether or not such a match
		// was found.
		for (DynamicObject dy : dycCollection) {
			Long bussinessTypeId = dy.getLong(FIELD_BUSSINESSFIELD_ID);
			Long strategyId = dy.getLong("entrydefstrategy.id");
			for (DynamicObject parentDy : parentDycCollection) {
				Long parentBizTypeId = parentDy.getLong(FIELD_BUSSINESSFIELD_ID);
				if (isSuccessSetStrategyUpFileldDy(date, dy, bussinessTypeId, strategyId, parentDy, parentBizTypeId)) {
					break;
				}
			}
			DynamicObject strategyDy = dy.getDynamicObject("entrydefstrategy");
			if (!ObjectUtils.isEmpty(strategyDy)) {
				String strategyType = strategyDy.getString("strategytype");
				// 策略类型非"3"、非"5"时继承父级组织
				if (!(HRStringUtils.equals(strategyType, "3") || HRStringUtils.equals(strategyType, "5"))) {
					// Any strategy type other than "3" or "5" points the entry's inherited org at
					// the parent header's orgteam id. One such entry is enough to add dyc to the
					// list, and it is added only once.
					Long entryinheritedorgId = parentDyc.getLong("orgteam.id");
					dy.set("entryinheritedorg", entryinheritedorgId);
					inheritsParent = true;
				}
			}
		}
		if (inheritsParent) {
			list.add(dyc);
		}
	}

	/**
	 * Returns true only after copying from parentDy, which ends the search over parent entries; it
	 * also resets the change type to "0" and sets the effective date to the caller's timestamp.
	 */
	private static boolean isSuccessSetStrategyUpFileldDy(Date date, DynamicObject dy, Long bussinessTypeId, Long strategyId, DynamicObject parentDy, Long parentBizTypeId) {
		if (parentBizTypeId.compareTo(bussinessTypeId) == 0 && StrategyServiceHelper.ORG_STRATEGY_BIZ_TYPE_LIST.contains(strategyId)) {
			dy.set("entryhrbu", parentDy.get("entryhrbu"));
			dy.set("entrysourceorg", parentDy.get("entrysourceorg"));
			dy.set("entrychangetype", "0");
			dy.set("entryeffdt", date);
			return true;
		}
		return false;
	}




	/**
	 * 通过反射调用策略类型实现类的setResultMap方法
	 *
	 * @param clazzName
	 * @param strategyTypeDy
	 * @param orgIdList
	 * @param objectType
	 * @param isAllField     区分字段参数还是多态功能参数 true全部字段
	 * @return 调用结果，出错时为null
	 */
	@SuppressWarnings({"unchecked"})
	protected static Map<Long, Map<String, Object>> invokeStrategyType(String clazzName,
			DynamicObject strategyTypeDy, List<Long> orgIdList, String objectType, Boolean isAllField) {
		// Loads clazzName, creates it with its no-argument constructor and calls its public
		// setResultMap(DynamicObject, List, String, Boolean). An exception thrown inside
		// setResultMap arrives as InvocationTargetException, and each listed failure is only
		// logged and ends in null, so callers must handle a null map.
		String errMsg = "StrategyServiceHelper invoke Class error :";
		try {
			Class clazz = Class.forName(clazzName);
			Object instance = clazz.newInstance();
			Method method = clazz.getMethod("setResultMap", DynamicObject.class, List.class, String.class, Boolean.class);
			return (Map<Long, Map<String, Object>>) method.invoke(instance, strategyTypeDy, orgIdList, objectType, isAllField);
		} catch (ClassNotFoundException e) {
			LOGGER.error("ClassNotFoundException:" + errMsg + e);
		} catch (InstantiationException e) {
			LOGGER.error("InstantiationException:" + errMsg + e);
		} catch (IllegalAccessException e) {
			LOGGER.error("IllegalAccessException:" + errMsg + e);
		} catch (NoSuchMethodException e) {
			LOGGER.error("NoSuchMethodException:" + errMsg + e);
		} catch (SecurityException e) {
			LOGGER.error("SecurityException:" + errMsg + e);
		} catch (IllegalArgumentException e) {
			LOGGER.error("IllegalArgumentException:" + errMsg + e);
		} catch (InvocationTargetException e) {
			LOGGER.error("InvocationTargetException:" + errMsg + e);
		}
		return null;
	}

	/**
	 * Returns type, id and hrbu for the first entry whose business field id equals bussinessField.
	 * If none matches, it returns those values of the last entry read, tagged "defStrategy". A
	 * null array or an empty array gives an empty map.
	 */
	protected static Map<String, Object> getHrbuReturnMap(DynamicObject[] StrategyEntryDys,
			Long bussinessField) {
		Map<String, Object> result = new HashMap<>();
		Map<String, Object> defResult = new HashMap<>();
		if (null == StrategyEntryDys) {
			return result;
		}
		// Example: entries with business fields 10, 20 and 30 looked up with 20: entry 10 fills
		// defResult, entry 20 fills result and stops the loop. Looked up with 40, the result is
		// entry 30 tagged "defStrategy".
		for (DynamicObject dy : StrategyEntryDys) {
			Long bussinessFieldId = dy.getLong(FIELD_BUSSINESSFIELD_ID);
			if (bussinessField.compareTo(bussinessFieldId) == 0) {
				result.put("type", "sourceentry");
				result.put("id", dy.getLong("id"));
				result.put("hrbu", dy.getDynamicObject("hrbu"));
				break;
			}
			defResult.put("type", "defStrategy");
			defResult.put("id", dy.getLong("id"));
			defResult.put("hrbu", dy.getDynamicObject("hrbu"));
		}

		if (result.size() == 0) {
			return defResult;
		}
		return result;
	}

	/**
	 * 上下级继承上级：子级继承父级明细
	 *
	 * @param strategyList       子级组织管控策略
	 * @param parentStrategyList 继承上级管控策略
	 * @return 需更新的管控策略
	 */
	protected static List<DynamicObject> getStrategyUpList(DynamicObject[] strategyList,
			DynamicObject[] parentStrategyList) {
		// Only the first record of each array is used. dyc's header inheritedorg becomes the
		// parent's orgteam id and its change type "0" before its entries are processed. Null or
		// empty input gives an empty list.
		List<DynamicObject> list = new ArrayList<>(1);
		if (!ObjectUtils.isEmpty(strategyList) && !ObjectUtils.isEmpty(parentStrategyList)) {
			DynamicObject dyc = strategyList[0];
			DynamicObject parentDyc = parentStrategyList[0];
			dyc.set("inheritedorg", parentDyc.get(FIELD_ORGTEAM_ID));
			dyc.set("changetype", "0");
			// dyc lands in the returned list only when at least one of its entries now inherits
			// from the parent.
			setStrategyDyUpList(dyc, parentDyc, list);
		}
		return list;
	}



	/**
	 * 构建过滤条件
	 *
	 * @param orgId
	 * @param bussinessField
	 * @return 组织、业务字段及启用状态的过滤条件
	 */
	protected static QFilter queryEnableAndDefEntryByBussinessField(Long orgId, Long bussinessField) {
		// Builds orgteam = orgId AND (bussinessfield.id = bussinessField AND enable = "1"); and()
		// is chained onto the filter objects created here.
		QFilter orgFilter = new QFilter("orgteam", "=", orgId);
		QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessField);
		QFilter enableFilter = new QFilter("enable", "=",
				"1");
		bussinessFieldFilter.and(enableFilter);
		orgFilter.and(bussinessFieldFilter);
		return orgFilter;
	}

	protected static List<Long> initBussinessObjectIdList() {
		// The person business object id comes first, then the organization one, in a new mutable
		// list on each call.
		List<Long> bussinessObjectIds = new ArrayList<>();
		bussinessObjectIds.add(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP);
		bussinessObjectIds.add(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG);
		return bussinessObjectIds;
	}


	/**
	 * Maps each org id to its level, read from enabled current-version structure rows in structure
	 * projects 1010 and 1020. Ids with no such row are absent, and when an org has rows in both
	 * projects the row read last wins.
	 */
	public static HashMap<Long, Integer> getOrgLevelMap(Set<Long> ids) {
		HashMap<Long, Integer> levelMap = Maps.newHashMapWithExpectedSize(16);

		QFilter qFilter = new QFilter(FIELD_ORGTEAM_ID, "in", ids);

		QFilter hisDataFilter = new QFilter("enable", "=", '1');
		hisDataFilter.and("iscurrentversion", "=", '1');
		hisDataFilter.and("structproject", "in", Lists.newArrayList(1010L, 1020L));
		DataSet dataSet = ORG_LEVEL_HELPER.queryDataSet("StrategyServiceHelper.getOrgLevelMap",
				"orgteam.id,level", new QFilter[]{qFilter, hisDataFilter});
		try {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				levelMap.put(next.getLong(FIELD_ORGTEAM_ID), next.getInteger("level"));
			}
		} finally {
			// The DataSet is closed in finally, so it is released even when reading a row fails.
			dataSet.close();
		}
		return levelMap;
	}
}
