/*
 * Runs the step-by-step role creation wizard whose pages are items of the "guidecontent" tab. It
 * moves between tabs, keeps the step position as a string under page cache key "wizardTabIndex",
 * and shows or hides buttons from that value. On step "2" it rebuilds the dimension card entries.
 * It takes the entities of the assigned function permissions and the related-permission entries
 * that are not independently assigned, loads their dimension control settings, and works out the
 * dimensions of each business function. Required dimensions are added to the role's
 * data-permission groups, and stale dimensions and data permissions are pruned, all through one
 * shared PermPageCacheUtil. It also validates the base info on step "0" and checks data
 * completeness on tab "tabpageap3".
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Stateless static helper; every piece of wizard state lives in the form's page cache, so each
 * call re-reads what it needs.
 */
public class NewRoleWizardHelper {

	private static final Log LOGGER = LogFactory.getLog(NewRoleWizardHelper.class);

	/**
	 * Finds the position of the current tab among the tab items and activates its neighbour. get(i
	 * + 1) and get(i - 1) need that neighbour to exist, so forward moves are only valid before the
	 * last item and backward moves only after the first. If the current key matches no item,
	 * nothing is activated and "0" is cached.
	 */
	public static void doStepAction(IFormView formView, boolean forward) {
        Tab tab = formView.getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
		int tabIndex = 0;
        for(int i = 0; i < tab.getItems().size(); ++i) {
            Control control = (Control)tab.getItems().get(i);
            if (!control.getKey().equals(currentTab)) {
                continue;
            }
            if (forward) {
                tab.activeTab(((Control)tab.getItems().get(i + 1)).getKey());
				tabIndex = i + 1;
            } else {
                tab.activeTab(((Control)tab.getItems().get(i - 1)).getKey());
				tabIndex = i - 1;
            }
            break;
        }
		// The index is stored as text and compared as text elsewhere; for example, moving forward
		// from item 1 activates item 2 and caches "2".
		formView.getPageCache().put("wizardTabIndex", tabIndex + "");
    }

    /**
     * Derives button and panel visibility purely from the cached step string, with a missing value
     * treated like step "0".
     */
    public static void handleCtrlVisible(IFormView formView) {
        String tabIndex = formView.getPageCache().get("wizardTabIndex");
        if (HRStringUtils.equals("1", tabIndex)) {
            formView.setVisible(Boolean.TRUE, new String[] {"roleinfopanel"});
        }
        // On the first step there is nothing to go back to, so both the previous button and the
        // role info panel are hidden there; every other step shows them.
        if(tabIndex == null || HRStringUtils.equals("0", tabIndex)) {
            formView.setVisible(Boolean.FALSE, new String[] {"btnprev", "roleinfopanel"});
        } else {
            formView.setVisible(Boolean.TRUE, new String[] {"btnprev", "roleinfopanel"});
        }
        // Step "4" is treated as the last page: "next" gives way to "save", and on every other
        // step the reverse holds.
        if (HRStringUtils.equals("4", tabIndex)){
            formView.setVisible(Boolean.FALSE, new String[] {"btnnext"});
            formView.setVisible(Boolean.TRUE, new String[] {"btnsave"});
        } else {
            formView.setVisible(Boolean.TRUE, new String[] {"btnnext"});
            formView.setVisible(Boolean.FALSE, new String[] {"btnsave"});
        }

    }

	/**
	 * Acts only when the wizard has just reached step "2"; other indexes are ignored.
	 */
	public static void handleDimEntryCard(IFormView formView, String tabIndex) {
		if(HRStringUtils.equals("2", tabIndex)){
			PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
			Tab tab = formView.getControl("guidecontent");
			String currentTab = tab.getCurrentTab();
			List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
			// 若没有功能权限的话
			if (CollectionUtils.isEmpty(funcPermDataList)) {
				formView.showErrorNotification(ResManager.loadKDString("请分配功能权限", "NewRoleWizardHelper_0", "hrmp-hrcs-business", new Object[0]));
				// Stays on the tab reported as current and rewinds the cached index by one (e.g.
				// "2" becomes "1"), so the cache does not claim a step whose data was never built.
				tab.activeTab(currentTab);
				formView.getPageCache().put("wizardTabIndex", Integer.parseInt(tabIndex)-1 + "");
				return;
			}
			// forceRefresh is true here, so the recomputed data permission map is written back to
			// the cache and does not only live in memory.
			showDimEntryCard(formView, true, permPageCacheUtil);
		}
	}

	/**
	 * The reload must run before addDimCardEntry so the cache util handed to it already holds the
	 * recomputed dimensions.
	 */
	public static void showDimEntryCard(IFormView formView, boolean forceRefresh, PermPageCacheUtil permPageCacheUtil) {
		reloadPermInfo(permPageCacheUtil, forceRefresh);
		DimensionHelper.addDimCardEntry("dimcardentry", formView, permPageCacheUtil);
	}

	/**
	 * Uses a fresh dimension map on every call, so dimensions from earlier passes are not carried
	 * over. The data permission map is edited in place by addOrRemoveDim and then stored by
	 * cacheData, but only when forceRefresh is true.
	 */
	public static void reloadPermInfo(PermPageCacheUtil permPageCacheUtil, boolean forceRefresh) {
		Map<String, Map<String, Object>> assignedDimInfoMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
		addOrRemoveDim(permPageCacheUtil, assignedDimInfoMap, dataPermMap, forceRefresh);
		cacheData(permPageCacheUtil, assignedDimInfoMap, dataPermMap, forceRefresh);
	}

	/**
	 * 根据已分配的功能权限（含关联权限的实体）查询实体的维度控制配置
	 */
	private static DynamicObject[] getDimFromFuncPerm(PermPageCacheUtil permPageCacheUtil) {
		// The entity set is the union of the entity numbers of the assigned function permissions
		// and the entity ids of their related-permission entries; duplicates collapse in the Set.
		List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
		LOGGER.info("Got func perm data list: {}.", funcPermDataList);
		Set<String> relateAppEntitySet = getAllRelatedPerms(funcPermDataList).stream()
			.map(relatedPerm -> relatedPerm.getString("entitytypeid.id")).collect(Collectors.toSet());
		Set<String> appEntitySet = funcPermDataList.stream().map(funcPerm -> funcPerm.get("entityNumber"))
			.collect(Collectors.toSet());
		appEntitySet.addAll(relateAppEntitySet);
		DynamicObject[] dims = new DynamicObject[0];
		// With no entities there is nothing to query, so the cached per-function dimensions are
		// cleared and an empty array is returned. Callers then see zero dimensions.
		if (!CollectionUtils.isEmpty(appEntitySet)) {
			QFilter[] filters = {new QFilter("entitytype", "in", appEntitySet)};
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityctrl");
			dims = helper.query("entitytype,entryentity.dimension.enable,entryentity.dimension.number,entryentity.dimension.datasource,entryentity.dimension,entryentity.ismust",
				filters);
		} else {
			permPageCacheUtil.clearAssignedHrBuCaDim();
			LOGGER.info("dimension count 0 ");
		}
		return dims;
	}

	/**
	 * 获取用户已分配功能权限所关联的权限配置分录（排除独立分配的）
	 *
	 * @param funcPermDataList 用户分配的功能权限
	 */
	public static Set<DynamicObject> getAllRelatedPerms(List<Map<String, String>> funcPermDataList) {
		// An empty permission list short-circuits before any of the three queries run.
		if (funcPermDataList.isEmpty()) {
			return new HashSet<>(16);
		}
		//构建关联权限关联map记录  key: 应用 | 功能实体 | 权限项
		HRBaseServiceHelper permRelateServiceHelper = new HRBaseServiceHelper("hrcs_permrelat");
		// Loads the relation settings whose entries point at any assigned entity. Each entry's
		// permitemid holds comma-separated permission item numbers, not ids.
		DynamicObject[] items = permRelateServiceHelper.query("entryentity.entitytypeid,entryentity.app,entryentity.permitemid", new QFilter[]{
			new QFilter("entryentity.entitytypeid", "in", funcPermDataList.stream()
				.map(funcPerm -> funcPerm.get("entityNumber")).collect(Collectors.toSet()))});
		// Gathers every item number across all entries so their ids can be resolved in one query.
		Set<String> allPermItemNumbers = Arrays.stream(items)
			.flatMap(permRelate -> permRelate.getDynamicObjectCollection("entryentity").stream())
			.flatMap(entry -> Arrays.stream(entry.getString("permitemid").split(",")))
			.collect(Collectors.toSet());
		HRBaseServiceHelper permItemServiceHelper = new HRBaseServiceHelper("perm_permitem");
		// Maps item number to id; if two items share a number, the first one read is kept.
		Map<String, String> permItemMap = Arrays.stream(permItemServiceHelper.query("id,number",
				new QFilter[]{new QFilter("number", "in", allPermItemNumbers)}))
			.collect(Collectors.toMap(permItem -> permItem.getString("number"), permItem -> permItem.getString("id"), (oldValue, newValue) -> oldValue));
		// Builds "appId|entityId|permItemId" keys pointing at the relation entry. Numbers with no
		// matching item get "-" as the id part. If several entries produce the same key, the last
		// one written wins. Example: an entry for app A and entity E with permitemid "n1,n2",
		// where only n1 resolves to 100, yields keys "A|E|100" and "A|E|-".
		Map<String, DynamicObject> map = new HashMap<>(items.length);
		for (DynamicObject item : items) {
			DynamicObjectCollection collection = item.getDynamicObjectCollection("entryentity");
			for (DynamicObject it : collection) {
				String appId = it.getString("app.id");
				String entityId = it.getString("entitytypeid.id");
				String[] permItemNumbers = it.getString("permitemid").split(",");
				for (String permItemNumber : permItemNumbers) {
					map.put(appId + "|" + entityId + "|" + permItemMap.getOrDefault(permItemNumber, "-"), it);
				}
			}
		}
		Set<String> permRelateSet = map.keySet();

		// Independent-assignment settings are keyed the same way, but with the item id taken
		// straight from the reference, so the two key sets can be compared directly.
		HRBaseServiceHelper independentServiceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
		//独立分配的不显示
		Set<String> independentSet = Arrays.stream(independentServiceHelper.query("app,entitytype,permitem",
				new QFilter[]{new QFilter("isassign", "=", "1")}))
			.map(cfg -> cfg.getString("app.id") + "|" + cfg.getString("entitytype.id") + "|" + cfg.getString("permitem.id"))
			.collect(Collectors.toSet());
		// The function permission keys use entityNumber and permItemId, so a hit needs those
		// values in the same form as the relation keys. Each kept key is swapped for its relation
		// entry; the result is a set of entries, not of keys.
		return funcPermDataList.stream()
			//用户已分配的功能权限包含已配置关联权限的实体，但是不包含已配置独立分配关联的下级权限
			.map(funcPerm -> funcPerm.get("appId") + "|" + funcPerm.get("entityNumber") + "|" + funcPerm.get("permItemId"))
			.filter(key -> permRelateSet.contains(key) && !independentSet.contains(key))
			.map(map::get)
			.collect(Collectors.toSet());
	}


	/**
	 * Adds tree nodes for related-permission entities on top of nodes the caller already built.
	 * Because putIfAbsent is used, existing nodes with the same key are left untouched.
	 */
	public static void addRelatedNodeMap(
		Map<String, Map<String, String>> nodeMap, Map<String, Map<String, String>> parentMap, List<Map<String, String>> funcPermDataList) {
		Set<DynamicObject> dynamicObjectSet = getAllRelatedPerms(funcPermDataList);
		dynamicObjectSet.stream().forEach(item -> {
			// Keys carry a type suffix (#entity, #app, #cloud) so ids from different levels cannot
			// collide in the shared maps.
			String key = item.getString("entitytypeid.dentityid") + "|" + item.getString("entitytypeid.id") + "@" + item.getString("app.id") + "#entity";
			String name = item.getString("entitytypeid.name");
			String appKey = item.getString("app.id") + "#app";
			String appName = item.getString("app.name");
			String cloudKey = item.getString("app.bizcloud.id") + "#cloud";
			String cloudName = item.getString("app.bizcloud.name");
			Map<String, String> value = new HashMap<String, String>() {
				private static final long serialVersionUID = -6805978012696136194L;

				{
					put("parentId", appKey);
					put("name", name);
				}
			};
			final Map<String, String> appValue = new HashMap<String, String>() {
				private static final long serialVersionUID = 118614074988098930L;

				{
					put("parentId", cloudKey);
					put("name", appName);
				}
			};
			nodeMap.putIfAbsent(key, value);
			parentMap.putIfAbsent(key, value);
			// The entity node goes into both maps, but app and cloud nodes only into parentMap.
			// The cloud node has no parentId, so it is the top of each chain: entity, then app,
			// then cloud.
			parentMap.putIfAbsent(appKey, appValue);
			//增加云信息
			parentMap.putIfAbsent(cloudKey, new HashMap<String, String>(){
				private static final long serialVersionUID = -5207830951217723403L;

				{
					put("name", cloudName);
				}
			});
		});
	}

	/**
	 * 处理添加和删除人力对象分类时功能对象的变化
	 *
	 */

	private static void addOrRemoveDim(PermPageCacheUtil permPageCacheUtil, Map<String, Map<String, Object>> assignedDimInfoMap,
		Map<String, RoleDataPermModel> dataPermMap, boolean forceRefresh) {
		// The order matters. The reload fills allHrBuCaDim and stores the recomputed per-function
		// role dimensions. The map is then read back from the cache so that deleteDim prunes
		// exactly what the reload produced. Only after that are data permissions of unassigned
		// functions dropped.
		Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
		Map<String, Map<String, Map<String, Object>>> allHrBuCaDim = Maps.newHashMapWithExpectedSize(16);
		reloadPermInfo(permPageCacheUtil, assignedDimInfoMap, allHrBuCaDim, dataPermMap, forceRefresh);
		// 角色界面已存在的人力业务功能维度实体
		Map<String, Map<String, Map<String, Object>>> roleBuCaFuncDimMap= permPageCacheUtil.getAssignedHrBuCaDim();
		// 对已存在的人力业务功能高级维度权限进行删除
		deleteDim(permPageCacheUtil, allHrBuCaDim, roleBuCaFuncDimMap, dataPermMap);
		// 对当前功能权限中不存在的人力业务功能的一些配置进行清除
		Iterator<Map.Entry<String, RoleDataPermModel>> dataPermIterator = dataPermMap.entrySet().iterator();
		// A data permission survives only if its function id still has non-empty info in the
		// assigned function map; the iterator is used so entries can be removed while looping.
		while (dataPermIterator.hasNext()) {
			Map.Entry<String, RoleDataPermModel> dataPermEntry = dataPermIterator.next();
			String buCaFuncId = dataPermEntry.getKey();
			Map<String, Object> buCaFuncInfo = assignedHrBuCaMap.get(buCaFuncId);
			// 当前功能权限中不存在该人力业务功能，进行清除
			if (CollectionUtils.isEmpty(buCaFuncInfo)) {
				dataPermIterator.remove();
			}
		}
		// Stores the pruned role dimensions; without this, deleteDim's removals would only exist
		// in the local map.
		permPageCacheUtil.setAssignedHrBuCaDim(roleBuCaFuncDimMap);
	}


	/**
	 * The assigned dimension map is always cached, but the data permission map only on a forced
	 * refresh.
	 */
	private static void cacheData(PermPageCacheUtil permPageCacheUtil, Map<String, Map<String, Object>> assignedDimInfoMap, Map<String, RoleDataPermModel> dataPermMap, boolean forceRefresh) {
		if (forceRefresh) {
			permPageCacheUtil.setDataPerm(dataPermMap);
		}
		permPageCacheUtil.setAssignedDimIntoCache(assignedDimInfoMap);
	}

	/*
	 * 根据实体维度控制配置重新计算各人力业务功能的人员维度
	 *
	 * assignedDimInfoMap：已设置的人员维度信息，key：维度id
	 * allHrBuCaDim：各人力业务功能的全部人员维度，key：人力业务功能id，key2：维度id
	 * dataPermMap：数据权限，key：人力业务功能id
	 */

	private static void reloadPermInfo(PermPageCacheUtil permPageCacheUtil, Map<String, Map<String, Object>> assignedDimInfoMap, Map<String, Map<String, Map<String, Object>>> allHrBuCaDim,
		Map<String, RoleDataPermModel> dataPermMap, boolean forceRefresh) {
		//实时分配的人员维度：人力业务功能id -> 维度id -> 维度信息
		Map<String, Map<String, Map<String, Object>>> realTimeAssignedHrBuCaDim = Maps.newHashMapWithExpectedSize(16);
		// When there is no staged assignment data, the role's cached dimensions are cleared first,
		// so after this pass they contain only required dimensions added below.
		Map<String, Map<String, Map<String, Object>>> roleBuCaFuncDimMap = permPageCacheUtil.getAssignedHrBuCaDim();
		//分配人员维度时的暂存数据
		Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim = permPageCacheUtil.getOriginalHrBuCaDim();
		if(originalHrBuCaDim.isEmpty()){
			//暂存数据为空时先清空已分配的维度
			roleBuCaFuncDimMap.clear();
		}
		// This call may itself clear the cached dimensions when no entities are assigned, before
		// the entity loop starts.
		DynamicObject[] dims = getDimFromFuncPerm(permPageCacheUtil);
		Map<String, Map<String, String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();
		LOGGER.info("Reload perm info. Got roleBuCaFuncDimMap: 【{}】, originalHrBuCaDim: 【{}】 assignedEntityBuCaFuncMap: 【{}】, dim length: {}.", roleBuCaFuncDimMap, originalHrBuCaDim, assignedEntityBuCaFuncMap, dims.length);
		// Each row is one entity's dimension control setting; entities that map to no assigned
		// business function are skipped.
		for (DynamicObject dim : dims) {
			String entityNumber = dim.getString("entitytype.number");
			//找到实体对应的人力业务功能
			Map<String, String> buCaFuncAppMap = assignedEntityBuCaFuncMap.get(entityNumber);
			LOGGER.info("Reload perm info. Got dim[{}], entity number [{}]", dim.getPkValue(), entityNumber);
			if (CollectionUtils.isEmpty(buCaFuncAppMap)) {
				LOGGER.info("Ignore null buCaFuncAppMap with number[{}].", entityNumber);
				continue;
			}
			// The inner map's values are business function ids; copying them into a set handles a
			// function listed twice only once.
			Set<String> buSet = new HashSet<>(buCaFuncAppMap.values());
			//获取人力对象下拥有人员维度分类的人力业务对象功能
			buSet.forEach(buCaFuncId -> {
				// Both per-function maps are created on first use, so a function with every
				// dimension skipped still gets an empty map.
				Map<String, Map<String, Object>> dimTempMap = realTimeAssignedHrBuCaDim.computeIfAbsent(buCaFuncId, item -> new HashMap<>());
				// 当前人力业务功能的全部人员维度
				Map<String, Map<String, Object>> allHrBuCaDimTempMap = allHrBuCaDim.computeIfAbsent(buCaFuncId, item -> new HashMap<>());
				DynamicObjectCollection collection = dim.getDynamicObjectCollection("entryentity");
				LOGGER.info("Current dim[{}] entry size: {}.", dim.getPkValue(), collection.size());
				for (DynamicObject dimCtrlEntry : collection) {
					String dimId = dimCtrlEntry.getString("dimension.id");
					String showType = dimCtrlEntry.getString("dimension.showtype");
					String dimNumber = dimCtrlEntry.getString("dimension.number");
					String dimName = dimCtrlEntry.getString("dimension.name");
					String dimDataSource = dimCtrlEntry.getString("dimension.datasource");
					// 暂存中当前人力业务功能已分配的人员维度
					Map<String, Map<String, Object>> currentBuCaFuncDimMap = originalHrBuCaDim.getOrDefault(buCaFuncId, new HashMap<>());
					LOGGER.info("Check dim. dimId: {}, showType: {}, dimNumber: {}, dinName: {}", dimId, showType, dimNumber, dimName);
					Map<String, Object> assignDimItem = currentBuCaFuncDimMap.get(dimId);
					// A dimension is dropped when checkDimDisable says so, unless it was already
					// staged for this function, in which case it is kept.
					if ( SaveRoleServiceHelper.checkDimDisable(dimCtrlEntry) && CollectionUtils.isEmpty(assignDimItem)) {
						LOGGER.info("Check dim[id:{}, entry id: {}, entry dimension id: {}] failed.", dim.getPkValue(), dimCtrlEntry.getPkValue(), dimId);
						continue;
					}
					//维度信息
					Map<String, Object> tempInfo = Maps.newHashMapWithExpectedSize(3);
					tempInfo.put("dimId", dimId);
					tempInfo.put("dimensionNumber", dimNumber);
					tempInfo.put("dimensionName", dimName);
					tempInfo.put("dataSource", dimDataSource);
					boolean mustInput = dimCtrlEntry.getBoolean("ismust");
					// ismust is stored as "1" or "0", the form setDim compares against.
					tempInfo.put("ismust", (mustInput ? "1" : "0"));
					tempInfo.put("showType", showType);
					// Only checkbox dimensions carry their enum values and ids, as two lists in
					// the same order.
					if (HRStringUtils.equals("checkbox", showType)) {
						DynamicObjectCollection dimEnumColl = dimCtrlEntry.getDynamicObjectCollection("dimension.entry");
						if (!CollectionUtils.isEmpty(dimEnumColl)) {
							List<String> valueList = dimEnumColl.stream().map(enumItem -> enumItem.getString("value")).collect(Collectors.toList());
							List<Long> idList = dimEnumColl.stream().map(enumItem -> enumItem.getLong("id")).collect(Collectors.toList());
							tempInfo.put("enumList", valueList);
							tempInfo.put("enumIdList", idList);
						}
					}
					LOGGER.info("Reload dim. dimTempMap: {}, dimId: {}, tempInfo: {}, mustInput: {}", dimTempMap, dimId, tempInfo, mustInput);
					// 当维度为必录时，需要在角色界面添加高级维度分配功能
					if (mustInput) {
						// Only required dimensions are added to the role screen and its
						// data-permission groups; optional ones reach only the dimension maps
						// below.
						addRoleDim(roleBuCaFuncDimMap, dataPermMap, buCaFuncId, dimId, tempInfo);
					}
					//更新已经设置的人力对象对应的人员维度功能
					setDim(assignedDimInfoMap, dimId, tempInfo, mustInput);
					// The same info goes into the page-wide map and this function's real-time map,
					// each applying setDim's rule on its own. For the full-dimension map the first
					// info seen for a dimension id wins.
					setDim(dimTempMap, dimId, tempInfo, mustInput);
					//记录当前人力业务功能的全部人员维度
					allHrBuCaDimTempMap.putIfAbsent(dimId, tempInfo);
				}
			});
		}

		// Writes back the role dimensions (possibly cleared and re-filled above) and the freshly
		// built real-time map, replacing what was cached.
		permPageCacheUtil.setAssignedHrBuCaDim(roleBuCaFuncDimMap);
		//更新实时分配map
		permPageCacheUtil.setRealTimeBuCaFuncDim(realTimeAssignedHrBuCaDim);
	}

	/**
	 * 进行设置人员维度的业务
	 * 如果尚未存在该维度，则直接放入
	 * 如果已存在且原为非必录维度，当前为必录维度，则进行覆盖
	 *
	 * @param assignedDimInfoMap 已存在的人力对象维度
	 * @param dimId 维度id
	 * @param tempInfo 维度信息
	 * @param mustInput 是否是必录维度
	 */
	private static void setDim(Map<String, Map<String, Object>> assignedDimInfoMap, String dimId, Map<String, Object> tempInfo, boolean mustInput) {
		// 之前已分配的人员维度
		Map<String, Object> dimInfo = assignedDimInfoMap.get(dimId);
		// Replaces an entry only when none exists or a required dimension meets a stored
		// non-required one. For example, stored "0" with mustInput true is overwritten, while
		// stored "1" with mustInput false, or "0" with false, keeps the first value.
		if (CollectionUtils.isEmpty(dimInfo) || (HRStringUtils.equals("0", (String)dimInfo.get("ismust")) && mustInput)) {
			assignedDimInfoMap.put(dimId, tempInfo);
		}
	}

	/*
	 * 删除角色界面中已不再属于人力业务功能的人员维度
	 *
	 * buCaFuncDimMap：各人力业务功能的全部人员维度，key：人力业务功能id，key2：维度id
	 * roleBuCaFuncDimMap：角色界面已分配的人员维度，key：人力业务功能id，key2：维度id
	 * permDataMap：数据权限，key：人力业务功能id
	 */

	private static void deleteDim(
		PermPageCacheUtil permPageCacheUtil, Map<String, Map<String, Map<String, Object>>> buCaFuncDimMap,
		Map<String, Map<String, Map<String, Object>>> roleBuCaFuncDimMap,
		Map<String, RoleDataPermModel> permDataMap) {
		// Walks the role's per-function dimensions through an iterator so whole functions or
		// single dimensions can be removed in place.
		Iterator<Map.Entry<String, Map<String, Map<String, Object>>>> roleBuCaFuncDimIterator = roleBuCaFuncDimMap.entrySet().iterator();
		// Read once before the loop; it decides whether a function left with no dimensions keeps a
		// trimmed data permission.
		Set<String> hrBuCaFuncSet = permPageCacheUtil.getAssignedHrBuCaSet();
		// 遍历所有已存在角色界面的人员高级维度
		while (roleBuCaFuncDimIterator.hasNext()) {
			Map.Entry<String, Map<String, Map<String, Object>>> roleBuCaFuncDimEntry = roleBuCaFuncDimIterator.next();
			String buCaFuncId = roleBuCaFuncDimEntry.getKey();
			Map<String, Map<String, Object>> roleBuCaFuncDim = roleBuCaFuncDimEntry.getValue();
			// A function with no dimensions left loses its whole role entry. Its data permission
			// is then either dropped, or, if the function is still assigned, replaced by one that
			// keeps only its organisations.
			Map<String, Map<String, Object>> tempDimMap = buCaFuncDimMap.get(buCaFuncId);
			//当前的人员维度权限列表
			if (CollectionUtils.isEmpty(tempDimMap)) {
				roleBuCaFuncDimIterator.remove();
				//功能权限中仍分配了该人力业务功能
				if(hrBuCaFuncSet.contains(buCaFuncId)){
					//直接进行置空
					Optional.ofNullable(permDataMap.get(buCaFuncId)).ifPresent(it -> {
						Map<String, Map<String, Object>> orgMap = it.getOrgMap();
						it = new RoleDataPermModel();
						it.setOrgMap(orgMap);
						permDataMap.put(buCaFuncId, it);
					});
				} else {
					//否则移除对应的数据权限
					permDataMap.remove(buCaFuncId);
				}
			} else {
				// The function still has dimensions, so only those missing from its current full
				// set are pruned one by one.
				Iterator<Map.Entry<String, Map<String, Object>>> dimEntryIterator = roleBuCaFuncDim.entrySet().iterator();
				while (dimEntryIterator.hasNext()) {
					// 当前角色存在的人员维度权限
					Map.Entry<String, Map<String, Object>> dimInfoEntry = dimEntryIterator.next();
					// 获取已存在的人员维度Id
					String dimId = dimInfoEntry.getKey();
					// 判断人力业务功能是否包含当前角色已分配的人员维度，如果没有包含，则应该进行删除
					Map<String, Object> dimInfo = tempDimMap.get(dimId);
					// The lookup is by dimension id, the key both maps share.
					if (dimInfo == null) {
						// 删除子维度
						deleteDim(permDataMap, buCaFuncId, dimEntryIterator, dimInfoEntry);
					}
				}
			}
		}
	}

	// 从该人力业务功能的各维度分组中删除该维度，并移除当前维度记录
	private static void deleteDim(Map<String, RoleDataPermModel> permDataMap, String buCaFuncId,
		Iterator<Map.Entry<String, Map<String, Object>>> dimEntryIterator, Map.Entry<String, Map<String, Object>> dimInfoEntry) {
		// 当前已分配的维度
		Map<String, Object> delDimInfo = dimInfoEntry.getValue();
		// 从已分配的授权分组中，进行删除
		RoleDataPermModel roleDataPermModel = permDataMap.get(buCaFuncId);
		// If the function has no data permission or no groups, it returns before the iterator
		// removal, so the dimension stays in the role map.
		if (roleDataPermModel == null) {
			return;
		}
		// 获取维度分组
		Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
		if (CollectionUtils.isEmpty(dimGroupMap)) {
			return;
		}
		//循环删除各维度分组下的该维度
		for (Map.Entry<String, DimGrpModel> dimGrpEntry : dimGroupMap.entrySet()) {
			DimGrpModel dimGrpModel = dimGrpEntry.getValue();
			TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
			// Groups without a dimension map are skipped. The removal uses the dimension number,
			// because group maps are keyed by number while role maps are keyed by id.
			if (CollectionUtils.isEmpty(dimMap)) {
				continue;
			}
			//删除当前维度
			dimMap.remove(delDimInfo.get("dimensionNumber"));
		}
		// Removing through the caller's iterator avoids a ConcurrentModificationException while
		// the caller is still looping.
		dimEntryIterator.remove();
	}

	/**
	 * 添加明细维度，如果是必录维度，则也需要在角色界面分配明细维度信息
	 *
	 * @param roleBuCaFuncDimMap 所有人力对象和人力业务对象和人员维度之间的对应关系
	 * @param dataPermMap 所有授权分组（角色界面）
	 * @param buCaFuncId 当前人力业务对象Id
	 * @param dimId 人员维度Id
	 * @param tempInfo 临时记录的维度信息
	 */
	private static void addRoleDim(Map<String, Map<String, Map<String, Object>>> roleBuCaFuncDimMap,
		Map<String, RoleDataPermModel> dataPermMap, String buCaFuncId, String dimId, Map<String, Object> tempInfo) {
		// 获取当前功能已分配的维度
		Map<String, Map<String, Object>> roleDimMap = roleBuCaFuncDimMap.computeIfAbsent(buCaFuncId, item -> new HashMap<>());
		// A later call for the same dimension id replaces the stored info.
		roleDimMap.put(dimId, tempInfo);
		// 将该维度添加到当前授权分组中,获取当前功能的高级分配维度信息
		RoleDataPermModel roleDataPermModel = dataPermMap.get(buCaFuncId);
		// A function with no data permission yet gets a new one; its id must parse as a long, or
		// Long.parseLong throws.
		if (Objects.isNull(roleDataPermModel)) {
			roleDataPermModel = new RoleDataPermModel();
			roleDataPermModel.setHrBuCaFunc(Long.parseLong(buCaFuncId));
			dataPermMap.put(buCaFuncId, roleDataPermModel);
		}
		// 获取维度分组
		Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
		// With no groups, one new group is created under a generated control id, holding only this
		// dimension.
		if (CollectionUtils.isEmpty(dimGroupMap)) {
			String groupPanelId = DynamicControlHelper.genControlId("group");
			DimGrpModel dimGrpModel = new DimGrpModel();
			TreeMap<String, DimModel> dimMap = new TreeMap<>();
			dimMap.put((String)tempInfo.get("dimensionNumber"), new DimModel());
			dimGrpModel.setDimMap(dimMap);
			dimGroupMap.put(groupPanelId, dimGrpModel);
		} else { //如果不为空，则每组权限中都需要添加
			// With groups present, the dimension is added to every group, and computeIfAbsent
			// keeps any existing DimModel settings.
			dimGroupMap.forEach((grpId, dimGrpModel) -> {
				TreeMap<String, DimModel> grpDimMap = dimGrpModel.getDimMap();
				grpDimMap.computeIfAbsent((String)tempInfo.get("dimensionNumber"), key -> new DimModel());
			});
		}
	}

	/**
	 * Rebuilds the data permission container only when step "3" is reached.
	 */
	public static void handleDataPermTab(IFormView formView, String tabIndex) {
		if(HRStringUtils.equals("3", tabIndex)){
			RoleServiceHelper.reloadDataPermContainer(formView, true);
		}
	}

	/**
	 * Returns false without checking anything unless the current tab is "tabpageap3". The role's
	 * "property" value is passed to RoleServiceHelper along with an info builder that is not read
	 * afterwards.
	 */
	public static boolean checkPermDataComplete(IFormView formView, IFormPlugin confirmCallBackPlugin) {
		boolean permDataCompleted = false;
		Tab tab = formView.getControl("guidecontent");
		String currentTab = tab.getCurrentTab();
		if ("tabpageap3".equals(currentTab)) {
			String roleProperty = (String)formView.getModel().getValue("property");
			StringBuilder processInfo = new StringBuilder();

			permDataCompleted = RoleServiceHelper.checkPermDataComplete(formView, roleProperty, true, processInfo, confirmCallBackPlugin);
		}

		return permDataCompleted;
	}

	/**
	 * Returns true when a problem was found, not when the info is valid. Checks run only on step
	 * "0" or when no step is cached.
	 */
	public static boolean checkBaseInfo(IFormView formView) {
		boolean result = false;
		String tabIndex = formView.getPageCache().get("wizardTabIndex");
		if (HRStringUtils.equals("0", tabIndex) || HRStringUtils.isEmpty(tabIndex)) {
			IDataModel model = formView.getModel();
			OrmLocaleValue roleName = (OrmLocaleValue)model.getValue("name");
			String roleNumber = (String)model.getValue("number");
			if (HRStringUtils.isEmpty(roleNumber)) {
				result = true;
				FieldTip numberTip = RoleServiceHelper.showValidatTip(formView, false,
						ResManager.loadKDString("值不能为空", "NewRoleWizardHelper_1", "hrmp-hrcs-business", new Object[0]), "number");
				formView.showFieldTip(numberTip);
			}

			// The name fails if it is null, has no locale entries, or has an empty value for the
			// current locale.
			if (Objects.isNull(roleName) || roleName.size() == 0 || HRStringUtils.isEmpty(roleName.getLocaleValue())) {
				result = true;
				FieldTip nameTip = RoleServiceHelper.showValidatTip(formView, false,
						ResManager.loadKDString("值不能为空", "NewRoleWizardHelper_1", "hrmp-hrcs-business", new Object[0]), "name");
				formView.showFieldTip(nameTip);
			}

			// The non-short-circuit |= makes both validators run and show their messages even when
			// an earlier check already failed.
			result  |= validateRoleType(formView);
			result  |= validateCreateAdminGrp(formView);

		}
		return result;
	}

	/**
	 * 角色类型未选或勾选超过5项时，进行提示
	 *
	 * @return true-需要提示错误
	 */
	private static boolean validateRoleType(IFormView formView) {
		// The value is the multi-select text, so a null value means no role type is chosen.
		Object value = formView.getModel().getValue("roletype");
		if (value == null) {
			formView.showErrorNotification(ResManager.loadKDString("“角色类型”字段请至少选中一种。", "NewRoleWizardHelper_2", "hrmp-hrcs-business", new Object[0]));
			return true;
		}
		// Blank parts from leading or inner commas are not counted. Example: ",1,2,3,4,5,6,"
		// splits into "" and six values; the count is 6, which is over 5, so the error shows.
		String[] types = value.toString().split(",");
		int size = (int) Arrays.stream(types).filter(HRStringUtils::isNotEmpty).count();
		if (size > 5) {
			formView.showErrorNotification(ResManager.loadKDString("“角色类型”长度过长，建议勾选不超过5项。", "NewRoleWizardHelper_3", "hrmp-hrcs-business", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 所属管理员组不能为空
	 */
	public static boolean validateCreateAdminGrp(IFormView formView) {
		// Returns true when the admin group is missing but required. usescope "0" or "1" always
		// requires it; "2" requires it only if some entry row has an admin group id above zero;
		// any other value never flags.
		final DynamicObject dataEntity = formView.getModel().getDataEntity(true);
		DynamicObject createAdminGrp = dataEntity.getDynamicObject("createadmingrp");
		String useScope = dataEntity.getString("usescope");
		boolean noCreateAdminGrp = null  == createAdminGrp;
		boolean flag = false;
		if (HRStringUtils.equals("0", useScope)) {
			if (noCreateAdminGrp) {
				showNoCreateAdminGrpTip(formView);
				flag = true;
			}
		} else if (HRStringUtils.equals("1", useScope)) {
			if (noCreateAdminGrp) {
				showNoCreateAdminGrpTip(formView);
				flag = true;
			}
		} else if (HRStringUtils.equals("2", useScope)) {
			// 若“符合角色所属组织”子表中存在管理员组的行项，所属管理员组不能为空。
			DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
			long count = collection.stream().filter(it -> it.getLong("admingroup.id") > 0).count();
			if (count > 0) {
				if (noCreateAdminGrp) {
					showNoCreateAdminGrpTip(formView);
					flag = true;
				}
			}
		}
		// When nothing was flagged, a tip for the same field and message is still shown, built
		// with the first flag true instead of false.
		if (!flag) {
			FieldTip createAdminGrpTip = RoleServiceHelper.showValidatTip(formView, true,
				ResManager.loadKDString("所属管理员组不能为空", "NewRoleWizardHelper_4", "hrmp-hrcs-business", new Object[0]), "createadmingrp");
			formView.showFieldTip(createAdminGrpTip);
		}
		return flag;
	}

	/**
	 * Shared by all three usescope branches, so the missing-group tip is built the same way in
	 * each.
	 */
	private static void showNoCreateAdminGrpTip(IFormView formView) {
		FieldTip createAdminGrpTip = RoleServiceHelper.showValidatTip(formView, false,
				ResManager.loadKDString("所属管理员组不能为空", "NewRoleWizardHelper_4", "hrmp-hrcs-business", new Object[0]), "createadmingrp");
		formView.showFieldTip(createAdminGrpTip);
	}
}
