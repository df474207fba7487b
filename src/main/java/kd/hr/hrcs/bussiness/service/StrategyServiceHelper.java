/*
 * Reads, creates, enables, disables and re-links the employee and organization management
 * strategies attached to administrative organizations, along with their per-business-field entry
 * rows and the related project-team entries. Most methods are filtered queries or saves through
 * the static HRBaseServiceHelper instances, which every caller shares. The heavier flows
 * (enabling, creation for new organizations, junior-organization handling and transfer) run inside
 * a required transaction and leave the per-row rules to StrategyHandleServiceHelper. Log writes
 * and change messages go to a thread pool after the saves. Creation for new organizations first
 * loads the existing parent strategies, then builds one strategy per organization and saves each
 * batch in a single call.
 */
package kd.hr.hrcs.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyService;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyChangeServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class StrategyServiceHelper {
	
	/**
	 * Helper for the employee strategy header entity; public so that other classes query and save
	 * through the same instance.
	 */
	public static final HRBaseServiceHelper EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_empstrategy");
	/**
	 * Helper for the organization strategy header entity; this class uses it both for queries and
	 * for saving modified headers.
	 */
	public static final HRBaseServiceHelper ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_orgstrategy");
	/**
	 * Field list for header queries: the header fields plus entryentity sub-fields, so each
	 * returned header carries its entry rows with business field, HRBU, source org, enable flag
	 * and change type.
	 */
	public static  final String STRATEGYBYORGS_QUERY_STR = "id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,"
			+ "effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg,"
			+ " entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,entryentity.entrysourceorg,"
			+ " entryeffdt, entryentity.entrydefstrategy, defstrategytype,entryentity.entrychangetype";
	/**
	 * Field list for the flat entry entities and hrcs_strategy, where orgteam, hrbu and
	 * bussinessfield are top-level fields rather than entry-prefixed ones.
	 */
	public static  final String STRATEGYENTRY_QUERY_STR = "orgteam, strategy, inheritedorg, hrbu, classname,sourceorg, strategytype, enable, effdt, modifytime, modifier, bussinessfield, strategyentrytype";

	/**
	 * Wider header field list used by the two all-fields queries, adding audit fields and further
	 * entry fields such as sourceentry, entryleffdt and entrystrategy.
	 */
	public static final String STRATEGYBYORGS_ALL_FEILDS = "id, number,name,status,creator,modifier,enable,createtime,modifytime,masterid,disabler,disabledate,index,issyspreset,simplename,description,inheritedorg,effdt,defstrategytype,leffdt,sourceorg,"
			+ "hrbu,orgteam,inittype,changetype,effectivedate,"
			+ "entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg,entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield,entryentity.strategyentrytype,entryentity.entrysourceorg, entryentity.entryeffdt,"
			+ "entryentity.entrydefstrategy, entryentity.defstrategytype,entryentity.entrychangetype,entryentity.entryleffdt,entryentity.sourceentry,entryentity.entrystrategy";

	/**
	 * Fixed-size list built by Arrays.asList: it can be read or tested for membership, but add and
	 * remove calls throw.
	 */
	protected static final List<Long> ORG_STRATEGY_BIZ_TYPE_LIST = Arrays.asList(1050L,1010L,1020L,
			1030L,1040L,1380L,1390L,1400L,1410L,1420L,1430L,1440L,1450L,1460L,1980L,
			1060L,1120L,1180L,1240L,1300L,1360L,
			1070L,1080L,1090L,1100L,1110L,1120L,1470L,1480L,1490L,1500L,1510L,1520L,1530L,1540L,1550L,1560L,
			1130l,1140l,1150l,1160l,1170l,1180l,1570l,1580l,1590l,1600l,1610l,1620l,1630l,1640l,1650l,1660l
			);

	private static final Log LOGGER = LogFactory.getLog(StrategyServiceHelper.class);
	/**
	 * Flat entry-row helpers; the entry queries, saveEmpStrategyEntry and saveOrgStrategyEntry go
	 * through these two instances.
	 */
	private static final HRBaseServiceHelper EMP_STRATEGY_ENTRY_HELPER = new HRBaseServiceHelper("hrcs_empstrentry");
	private static final HRBaseServiceHelper ORG_STRATEGY_ENTRY_HELPER = new HRBaseServiceHelper("hrcs_orgstrentry");
	/**
	 * Only getStructOrgByOrgIdList reads through this structure helper.
	 */
	private static final HRBaseServiceHelper ADMIN_ORG_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstruct");
	/**
	 * Only getAdminOrgByAdminorgType uses this helper; getAdminOrgById builds its own instance for
	 * the same entity.
	 */
	private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");
	// 策略模型数据库数据
	private static final HRBaseServiceHelper STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_strategy");

	/**
	 * 获取服务所在DB的Route
	 */
	private static final DBRoute DB_ROUTE_HAOS = new DBRoute("hr");

	/**
	 * Field-path constants shared by the filters and by the entry updates; the entry ones name the
	 * sub-entity and its enable and change-type fields.
	 */
	private static final String FIELD_BUSSINESSFIELD_ID = "bussinessfield.id";
	private static final String FIELD_ORGTEAM_ID = "orgteam.id";
	private static final String FIELD_ENTRYENTITY = "entryentity";
	private static final String FIELD_ENTRY_ENABLE = "entryenable";
	private static final String FIELD_ENTRY_CHANGE_TYPE  = "entrychangetype";

	// 员工策略

	public static DynamicObject getEmpStrategyByOrg(Object orgId){
		// Only enabled headers (enable = "1") of the given organization qualify. Most lookups
		// below repeat this pair of filters, while the by-entry-id, by-strategy-id and source-org
		// lookups leave out the enable filter.
		QFilter orgFilter = new QFilter("orgteam", QCP.equals, orgId);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return EMP_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[] { orgFilter,enableFilter });
	}

	public static DynamicObject[] getEmpStrategyByOrg(Object[] orgIds){
		// QCP.in lets one query cover every id in the array, returning one header for each enabled
		// strategy found.
		QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] { orgFilter,enableFilter });
	}

	// 组织策略
	public static DynamicObject getOrgStrategyByOrg(Object orgId){
		// Organization-side counterpart of getEmpStrategyByOrg(Object): same two filters, single
		// result.
		QFilter orgFilter = new QFilter("orgteam", QCP.equals, orgId);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return ORG_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[] { orgFilter, enableFilter });
	}

	public static DynamicObject[] getOrgStrategyListByOrgIds(Object[] orgIds){
		// Same as the employee array lookup, but against the organization strategy header entity.
		QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] { orgFilter, enableFilter });
	}


	public static DynamicObject[] getOrgStrategyEntryByOrgAndBussinessField(Object orgId, Object bussinessFieldId) {
		// The business field is matched through the bussinessfield.id reference path, while
		// orgteam is compared directly; the three filters in the array must all hold.
		QFilter orgFilter = new QFilter("orgteam", QCP.equals, orgId);
		QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, QCP.equals, bussinessFieldId);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] {orgFilter, bussinessFieldFilter,enableFilter });
	}


	// 员工策略
	public static DynamicObject[] getEmpStrategyEntryByOrgAndBussinessField(Object orgId, Object bussinessFieldId) {
		// Employee counterpart of the organization entry lookup above, with the same three
		// conditions.
		QFilter orgFilter = new QFilter("orgteam", QCP.equals, orgId);
		QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, QCP.equals, bussinessFieldId);

		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

		return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] { orgFilter, bussinessFieldFilter,enableFilter });
	}

	public static DynamicObject[] getEmpStrategyByOrgList(List<Long> orgIds) {
		// saveStrategyOfNew, handleJuniorAdminOrgStragyByParentOrgId and disableStrategyByOrg use
		// this lookup to read enabled employee headers for a set of organizations.
		QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

		return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] { orgFilter,enableFilter });
	}

	public static DynamicObject[] getOrgStrategyByEntryId(List<Long> entryIds) {
		// Matches any header owning an entry row whose id is in the list; no enable filter is
		// applied, so disabled headers come back too.
		QFilter orgFilter = new QFilter("entryentity.id", QCP.in, entryIds);

		return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] { orgFilter });
	}

	public static DynamicObject[] getEmpStrategyByEntryId(List<Long> entryIds) {
		// Employee counterpart of the entry-id lookup, also without an enable filter.
		QFilter orgFilter = new QFilter("entryentity.id", QCP.in, entryIds);

		return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] { orgFilter });
	}


	public static DynamicObject[] getOrgStrategyByOrgList(List<Long> orgIds) {
		// saveStrategyOfNew uses this to load the parent and root strategies, and
		// disableStrategyByOrg uses it to find the headers it switches off.
		QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] { orgFilter ,enableFilter});
	}

	public static DynamicObject[] getEmpStrategyEntryByOrgListAndBussinessField(List<Long> orgIds,
			Object bussinessFieldId) {
		// Flat employee entry rows for several organizations and one business field, restricted to
		// enabled rows.
		QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
		QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, QCP.equals, bussinessFieldId);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] { orgFilter, bussinessFieldFilter,enableFilter });
	}

	public static DynamicObject[] getOrgStrategyEntryByOrgListAndBussinessField(List<Long> orgIds, Object bussinessFieldId) {
		// Organization counterpart of the list-and-field entry lookup.
		QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
		QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, QCP.equals, bussinessFieldId);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] { orgFilter, bussinessFieldFilter,enableFilter });
	}

	/** 主表行政组织*/
	public static DynamicObject[] getStructOrgByOrgIdList(List<Long> adminOrgIdList) {
		// Restricted to current versions in the structure project
		// ManageStrategyConstants.ADMINORG_STRUCT_PROJECT, so each admin org yields its current
		// parent and structure long number.
		QFilter orgFilter = new QFilter("adminorg", QCP.in, adminOrgIdList);
		QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
		currentFilter.and("structproject", QCP.equals,ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
		return ADMIN_ORG_STRUCT_HELPER.query("adminorg,parentorg,structlongnumber", new QFilter[] {orgFilter,currentFilter});
	}

	public static DynamicObject[] getAdminOrgByAdminorgType(Long adminorgTypeId) {
		// All current-version admin organizations of the given org type, with their structure
		// numbers.
		QFilter orgFilter = new QFilter("orgtype", QCP.equals, adminorgTypeId);
		QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
		return ADMIN_ORG_HELPER.query("id,name,number,masterid,structnumber", new QFilter[] {orgFilter,currentFilter});
	}
	public static DynamicObject getAdminOrgById(Object orgId){
		// A new helper is built on every call; queryOne is called with the id value itself rather
		// than a filter array.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorghr");
		String selectFileds = "id, name, number, parent, orgtype, company";
		return serviceHelper.queryOne(selectFileds, orgId);
	}

	/**
	 * 管理策略获取所属公司
	 * @param onlyGroup 是否只查询集团
	 */
	public static DynamicObject getCompanyByAdminOrgId(long adminOrgId,boolean onlyGroup) {
		// The second join pairs the org with every structure row whose long number followed by '!'
		// starts the org's own long number, or equals it. The result is the org itself plus its
		// ancestors. For example, "A!B!C" matches "A", "A!B" and "A!B!C", but not "A!BX". Ordering
		// by flevel descending puts the nearest match first.
		String sql = "select adminorgstruct.fid,adminorgstructtypestd.fid from t_haos_adminorg adminorg " +
				"inner join t_haos_adminstruct adminstruct on adminorg.fid = adminstruct.fadminorgid " +
				"inner join t_haos_adminstruct struct on (charindex(concat(struct.fstructlongnumber,'!'), adminstruct.fstructlongnumber) = 1  or struct.fstructlongnumber = adminstruct.fstructlongnumber) " +
				"inner join t_haos_adminorg adminorgstruct on struct.fadminorgid = adminorgstruct.fid " +
				"inner join t_haos_adminorgtype adminorgstructtype on adminorgstruct.fadminorgtypeid = adminorgstructtype.fid " +
				"inner join t_haos_adminorgtypestd adminorgstructtypestd on TO_INTEGER(adminorgstructtype.fadminorgtypestdid) = adminorgstructtypestd.fid " +
				"where adminorg.fid = ? and (adminorgstructtypestd.fid = 1020 or adminorgstructtypestd.fid = 1010)"
				+ " and adminorg.fiscurrentversion = '1' and struct.fiscurrentversion = '1' "
				+ "and adminstruct.fiscurrentversion = '1' and struct.fstructprojectid = 1010 and adminstruct.fstructprojectid = 1010"
				+ " order by struct.flevel desc ";

		// The anonymous handler reads column 1 as the candidate org id and column 2 as its
		// standard type id.
		List<Long> companyList = HRDBUtil.query(DB_ROUTE_HAOS, sql, new Object[] { adminOrgId }, new ResultSetHandler<List<Long>>() {
			@Override
			public List<Long> handle(ResultSet rs) throws SQLException {
				List<Long> list = new ArrayList<>();
				// The empty body is deliberate: the loop stops at the first row addIdToList
				// accepts, so the list holds at most one id, the nearest qualifying row.
				while (rs.next() && !addIdToList(onlyGroup, rs, list)) {
				}
				return list;
			}

			// Returns true only after adding, which ends the caller's loop. With onlyGroup, only
			// ADMINORG_TYPE_GROUP rows qualify; otherwise company or group rows both do. For rows
			// ordered (company, group), the result is the company when onlyGroup is false and the
			// group when it is true.
			private boolean addIdToList(boolean onlyGroup, ResultSet rs, List<Long> list) throws SQLException {
				boolean result = false;
				if(onlyGroup){
					//如果只查询集团
					if(rs.getLong(2) == ManageStrategyConstants.ADMINORG_TYPE_GROUP){
						list.add(rs.getLong(1));
						result = true;
					}
				}else{
					//查询公司(包括集团)
					if (rs.getLong(2) == ManageStrategyConstants.ADMINORG_TYPE_COMPANY||rs.getLong(2) == ManageStrategyConstants.ADMINORG_TYPE_GROUP) {
						list.add(rs.getLong(1));
						result = true;
					}
				}
				return result;
			}
		});
		// When no org qualifies, whether the org itself or an ancestor, the method logs an error
		// and returns null, so callers must handle a null company.
		if(companyList.size() == 0){
			LOGGER.error("getCompanyByAdminOrgId() result is empty.");
			return null;
		}
		long companyId = companyList.get(0);
		// The chosen id is reloaded through the DAO as a full haos_adminorghr object; the log
		// prints both the requested id and the loaded one, so a missing record shows as null.
		DynamicObject companyDy = HRBaseDaoFactory.getInstance("haos_adminorghr").queryOne(companyId);
		LOGGER.info("getCompanyByAdminOrgId() companyDy:{},companyId:{},adminOrgId:{},onlyGroup:{}",companyDy==null?null:companyDy.getLong("id"),companyId,adminOrgId,onlyGroup);
		return companyDy;
	}

	/**
	 * 管理策略获取所属公司
	 * 只返回所属的公司
	 * @param includeOwn 是否包含自身
	 */
	public static DynamicObject getOnlyCompanyByAdminOrgId(long adminOrgId, boolean includeOwn) {
		// Uses the same ancestor-or-self join as above, but only one standard type id is allowed
		// in WHERE. The version and project conditions sit in the last inner join's ON clause,
		// which for inner joins filters the same way.
		String sql = "select adminorgstruct.fid,adminorgstructtypestd.fid from t_haos_adminorg adminorg " +
				"inner join t_haos_adminstruct adminstruct on adminorg.fid = adminstruct.fadminorgid " +
				"inner join t_haos_adminstruct struct on (charindex(concat(struct.fstructlongnumber,'!'), adminstruct.fstructlongnumber) = 1  or struct.fstructlongnumber = adminstruct.fstructlongnumber)" +
				" inner join t_haos_adminorg adminorgstruct on struct.fadminorgid = adminorgstruct.fid" +
				" inner join t_haos_adminorgtype adminorgstructtype on adminorgstruct.fadminorgtypeid = adminorgstructtype.fid" +
				" inner join t_haos_adminorgtypestd adminorgstructtypestd on adminorgstructtype.fadminorgtypestdid = adminorgstructtypestd.fid"
				+ " and adminorg.fiscurrentversion = '1' and struct.fiscurrentversion = '1' and adminstruct.fiscurrentversion = '1' "
				+ "and struct.fstructprojectid = 1010 and adminstruct.fstructprojectid = 1010"
				+ " where adminorg.fid = ? and adminorgstructtypestd.fid = 1020 order by struct.flevel desc ";

		// Lambda form of the result-set handler; it stops at the first accepted row, just as the
		// handler above does.
		List<Long> companyList = HRDBUtil.query(DB_ROUTE_HAOS, sql, new Object[] { adminOrgId }, (ResultSet rs) -> {
			List<Long> list = new ArrayList<>();
			while (rs.next()) {
				// When includeOwn is false, the org's own row is skipped. Take org 100, itself a
				// company, with company parent 50: includeOwn true returns 100 and false returns
				// 50. The break keeps only the first match.
				if (rs.getLong(2) == ManageStrategyConstants.ADMINORG_TYPE_COMPANY&&(includeOwn||rs.getLong(1)!=adminOrgId)) {
					//不包含自身时,跳过当前行政组织本身
					list.add(rs.getLong(1));
					break;
				}
			}
			return list;
		});
		// Same null contract as getCompanyByAdminOrgId when no company is found.
		if(companyList.size() == 0){
			LOGGER.error("getOnlyCompanyByAdminOrgId() result is empty.");
			return null;
		}
		long companyId = companyList.get(0);
		DynamicObject companyDy = HRBaseDaoFactory.getInstance("haos_adminorghr").queryOne(companyId);
		LOGGER.info("getOnlyCompanyByAdminOrgId() companyDy:{},companyId:{},adminOrgId:{}",companyDy==null?null:companyDy.getLong("id"),companyId,adminOrgId);
		return companyDy;
	}
	// 通过策略类型配置的实现类获取HRBU
	public static Map<Long, Map<String, Object>> getHrbuByStrategyType(DynamicObject strategyTypeDy, List<Long> orgIdList,
																	   String objectType, boolean isAllField) {
		Map<Long, Map<String, Object>> resultMap = new HashMap<>();
		// The classname field of the strategy type picks the implementation; when it is empty, an
		// empty map is returned and nothing is invoked.
		String clazzNameStr = strategyTypeDy.getString("classname");
		if (HRStringUtils.isEmpty(clazzNameStr)) {
			return resultMap;
		}

		// The map produced by invokeStrategyType replaces the empty default and is logged in full.
		resultMap = StrategyHandleServiceHelper.invokeStrategyType(clazzNameStr, strategyTypeDy, orgIdList, objectType, isAllField);
		LOGGER.info("============= getHrbuByStrategyType() resultMap:{}",resultMap);
		return resultMap;
	}

	// 保存初始化策略历史记录
	public static void addOrgStrategyHisByList(DynamicObject[] strategyDys,String hisChangeType) {
		// Every entry row's change type is overwritten with hisChangeType before the single save;
		// header fields are left as passed in.
		for(DynamicObject dyc:strategyDys){
			DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			for(DynamicObject entDy:dynamicObjectCollection){
				entDy.set(FIELD_ENTRY_CHANGE_TYPE,hisChangeType);
			}
		}
		StrategyServiceHelper.ORG_STRATEGY_HELPER.save(strategyDys);
	}

	// 保存管理策略并记录日志
	public static void saveOrgStrategyHisByList(DynamicObject[] strategyDys,String hisChangeType) {
		// Same stamping and save as addOrgStrategyHisByList, followed by an asynchronous log
		// write.
		for(DynamicObject dyc:strategyDys){
			DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			for(DynamicObject entDy:dynamicObjectCollection){
				entDy.set(FIELD_ENTRY_CHANGE_TYPE,hisChangeType);
			}
		}
		StrategyServiceHelper.ORG_STRATEGY_HELPER.save(strategyDys);
		// The log task runs on a thread pool after the save and gets the same array as both old
		// and new data, with type USER_NEW. Because it reads strategyDys after this method
		// returns, callers should not modify the array afterwards.
		ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper.saveOrgStrategyHisByList",
				() -> StrategyLogServiceHelper.writeLog(strategyDys, strategyDys, StrategyLogServiceHelper.StrategyLogEnum.USER_NEW,false));

	}

	/**
	 * Employee counterpart of addOrgStrategyHisByList: it stamps the change type and saves, with
	 * no log.
	 */
	public static void addEmpStrategyHisByList(DynamicObject[] strategyDys,String hisChangeType) {
		for(DynamicObject dyc:strategyDys){
			DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			for(DynamicObject entDy:dynamicObjectCollection){
				entDy.set(FIELD_ENTRY_CHANGE_TYPE,hisChangeType);
			}
		}
		StrategyServiceHelper.EMP_STRATEGY_HELPER.save(strategyDys);
	}

	/**
	 * Employee counterpart of saveOrgStrategyHisByList: it stamps, saves, then logs through the
	 * pool.
	 */
	public static void saveEmpStrategyHisByList(DynamicObject[] strategyDys,String hisChangeType) {
		for(DynamicObject dyc:strategyDys){
			DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			for(DynamicObject entDy:dynamicObjectCollection){
				entDy.set(FIELD_ENTRY_CHANGE_TYPE,hisChangeType);
			}
		}
		StrategyServiceHelper.EMP_STRATEGY_HELPER.save(strategyDys);

		ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper.saveEmpStrategyHisByList",
				() -> StrategyLogServiceHelper.writeLog(strategyDys, strategyDys, StrategyLogServiceHelper.StrategyLogEnum.USER_NEW,false));

	}

	/**
	 * @param orgId  组织ID
	 * @param bussinessField 业务字段
	 */
	public static Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long personId, Long bussinessField,Long perGroupId) {
		// The enable-and-default filter for the org and business field comes from
		// StrategyHandleServiceHelper, and getHrbuReturnMap turns the matched employee entry rows
		// into the returned map.
		QFilter filter = StrategyHandleServiceHelper.queryEnableAndDefEntryByBussinessField(orgId, bussinessField);

		DynamicObject[] strategyEntryDys = EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] { filter });
		return StrategyHandleServiceHelper.getHrbuReturnMap(strategyEntryDys,bussinessField);
	}

	/**
	 * @param orgId  组织ID
	 * @param bussinessField 业务字段
	 */
	public static Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessField) {
		// Organization-side version: the same filter builder, applied to hrcs_orgstrentry.
		QFilter filter = StrategyHandleServiceHelper.queryEnableAndDefEntryByBussinessField(orgId, bussinessField);

		DynamicObject[] strategyEntryDys = ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] { filter });
		return StrategyHandleServiceHelper.getHrbuReturnMap(strategyEntryDys,bussinessField);
	}


	/**
	 * 指定策略列表(通过策略类型)
	 */
	public static DynamicObject[] getStrategyByBussinessFieldAndStrategyType(List<Long> bussinessFieldIds, String strategyType) {
		// Reads hrcs_strategy rows whose business field is in the list and whose strategy type
		// equals the given code.
		QFilter bussinessFieldFilter = new QFilter("bussinessfield", QCP.in, bussinessFieldIds);
		QFilter strategyTypeFilter = new QFilter("strategytype", QCP.equals, strategyType);
		return STRATEGY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] { bussinessFieldFilter ,strategyTypeFilter});
	}

	/**
	 * 组织策略策略清单查询
	 */
	public static DynamicObject[] getOrgStrategyEntryById(List<Object> Ids) {
		// Lookup by primary ids with no enable filter, so disabled entry rows are included.
		QFilter orgFilter = new QFilter("id", QCP.in, Ids);
		return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] {orgFilter });
	}

	/**
	 * 员工策略策略清单查询
	 */
	public static DynamicObject[] getEmpStrategyEntryById(List<Object> Ids) {
		QFilter orgFilter = new QFilter("id", QCP.in, Ids);
		return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] {orgFilter });
	}

	/**
	 *   保存组织可能性清单
	 */
	public static void saveOrgStrategyEntry(DynamicObject[] strategyEntrys) {
		// Saves the entry rows exactly as given; unlike the header save methods, it stamps no
		// change type and writes no log.
		ORG_STRATEGY_ENTRY_HELPER.save(strategyEntrys);
	}

	/**
	 *   保存员工可能性清单
	 */
	public static void saveEmpStrategyEntry(DynamicObject[] strategyEntrys) {
		EMP_STRATEGY_ENTRY_HELPER.save(strategyEntrys);
	}

	/**
	 *   查询员工同源可能性清单
	 */
	public static DynamicObject[] getEmpStrategyEntryBySourceOrgListAndBussinessField(Object orgIds, Object bussinessFieldId) {
		// sourceorg is compared with QCP.equals, so one id value is expected here. No enable
		// filter is applied, so disabled rows are returned too.
		QFilter orgFilter = new QFilter("sourceorg", QCP.equals, orgIds);
		QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, QCP.equals, bussinessFieldId);
		return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] { orgFilter,bussinessFieldFilter });
	}

	/**
	 *   查询组织同源可能性清单
	 */
	public static DynamicObject[] getOrgStrategyEntryBySourceOrgListAndBussinessField(Object orgIds, Object bussinessFieldId) {
		QFilter orgFilter = new QFilter("sourceorg", QCP.equals, orgIds);
		QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, QCP.equals, bussinessFieldId);
		return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] { orgFilter,bussinessFieldFilter });
	}

	/**
	 *   查询所有策略组合
	 */
	public static DynamicObject[] getAllOrgStrategyType(List<Long> bussinessObjectIds, List<String> strategyTypes) {
		// A new helper is built on each call; the business-object filter walks the path
		// bussinessfield.bussinessobject.id, and only the business field and strategy type are
		// selected.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_strategy");
		QFilter filter = new QFilter("bussinessfield.bussinessobject.id", QCP.in, bussinessObjectIds);
		QFilter strategyTypeFilter = new QFilter("strategytype", QCP.in, strategyTypes);
		return helper.query("bussinessfield,strategytype", new QFilter[] { filter,strategyTypeFilter });
	}

	/**
	 *   启用组织策略
	 */
	public static HRMServiceResult enableOrgStrategyByOrg( List<DynamicObject> orgDyList) {
		HRMServiceResult result = StrategyApiServiceHelper.getResult();
		// Empty input fails at once: the result is marked unsuccessful and no transaction is
		// opened.
		if(CollectionUtils.isEmpty(orgDyList)){
			result.setSuccess(false);
			result.setMessage("StrategyServiceHelper.enableOrgStrategyByOrg() orgDyList is empty.");
			LOGGER.info(result.getMessage());
			return result;
		}

		// TX.required joins the current transaction or starts one, and the finally block closes it
		// on every path. An exception marks rollback and is rethrown, so the caller then sees the
		// exception, not this result.
		TXHandle txHandle = TX.required();
		try {
			List<Long> adminOrgIds = orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
			LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg(),adminOrgIds:{}",adminOrgIds);
			//先查询策略
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgstrategy");
			QFilter filter = new QFilter(FIELD_ORGTEAM_ID, QCP.in, adminOrgIds);
			// There is no enable filter, so an org whose header exists in any state counts as
			// already set up: it is enabled, not created again.
			DynamicObject[] hasSetOrgStrategyList = helper.query("id,orgteam,enable", new QFilter[] { filter });
			if(!CollectionUtils.isEmpty(Arrays.asList(hasSetOrgStrategyList))){
				Set<Long> hasSetStrategyAdminOrgIdys = Stream.of(hasSetOrgStrategyList).map(dy -> dy.getLong("orgteam.id")).collect(Collectors.toSet());
				LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg(),hasSetStrategyAdminOrgIdys:{}",hasSetStrategyAdminOrgIdys);
				//找出已有策略的行政组织
				List<DynamicObject> hasAdminOrgList = orgDyList.stream().filter(dy -> hasSetStrategyAdminOrgIdys.contains(dy.getLong("id"))).collect(Collectors.toList());
				StrategyHandleServiceHelper.enableOrgStrategy(hasAdminOrgList);
				//从orgDyList中去除已有策略的行政组织
				orgDyList = orgDyList.stream().filter(dy -> !hasSetStrategyAdminOrgIdys.contains(dy.getLong("id"))).collect(Collectors.toList());
			}
			//处理没有策略的,需要在库里面增加策略
			if(!CollectionUtils.isEmpty(orgDyList)) {
				LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg() need to add new StrategyList:{}", orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
				// The batch count is the ceiling of size / 500. For 1201 orgs, 1201 % 500 = 201,
				// so 1201 / 500 + 1 = 3 batches of 500, 500 and 201.
				int size = orgDyList.size() % 500 == 0 ? orgDyList.size() / 500 : orgDyList.size() / 500 + 1;
				for (int index = 0; index < size; index++) {
					// Each slice is taken with skip(index * 500) and limit(500). Every batch is
					// built and saved by addStrategyByNewOrg inside the same transaction, so a
					// failure in a later batch rolls back the earlier ones as well.
					addStrategyByNewOrg(orgDyList.stream().skip(index * 500).limit(500L).collect(Collectors.toList()));
				}
			}
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			LOGGER.error("StrategyServiceHelper.enableOrgStrategyByOrg(),error:{}",e.getMessage());
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}
		return result;
	}

	/**
	 *   启用组织策略
	 */
	public static HRMServiceResult enableOrgStrategyByOrgTwice( List<Long> adminOrgIds) {
		HRMServiceResult result = StrategyApiServiceHelper.getResult();
		// Empty input returns a failed result before any transaction is opened.
		if(CollectionUtils.isEmpty(adminOrgIds)){
			result.setSuccess(false);
			result.setMessage("enableOrgStrategyByOrgTwice() adminOrgIds is empty.");
			LOGGER.info(result.getMessage());
			return result;
		}
		LOGGER.info("enableOrgStrategyByOrgTwice() adminOrgIds:{}",adminOrgIds);

		TXHandle txHandle = TX.required();
		try {

			//先查询策略
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgstrategy");
			QFilter filter = new QFilter(FIELD_ORGTEAM_ID, QCP.in, adminOrgIds);
			DynamicObject[] hasSetOrgStrategyList = helper.query("id,orgteam,enable", new QFilter[] { filter });
			// Only orgs that already have a header are enabled; orgs with none are not created
			// here, and the result keeps its success flag with an explanatory message.
			if(!ObjectUtils.isEmpty(hasSetOrgStrategyList)){
				Set<Long> hasSetStrategyAdminOrgIdys = Arrays.stream(hasSetOrgStrategyList).map(dy -> dy.getLong("orgteam.id")).collect(Collectors.toSet());
				// The ids passed on are the orgteam ids of the found headers, not the raw input
				// list.
				StrategyHandleServiceHelper.doEnableOrgStrategy(hasSetStrategyAdminOrgIdys);
			}else{
				result.setMessage("enableOrgStrategyByOrgTwice() hasSetOrgStrategyList is empty.");
			}
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			LOGGER.error("enableOrgStrategyByOrgTwice() error:{}",e.getMessage());
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}
		LOGGER.info("enableOrgStrategyByOrgTwice() result:{}",result.getMessage());
		return result;
	}

	/**
	 *  为新增的组织生成员工策略和组织策略
	 */
	public static void addStrategyByNewOrg(List<DynamicObject> orgDyList) {
		//按业务对象获取所有的策略类型
		LOGGER.info("StrategyServiceHelper.addStrategyByNewOrg(),orgDyList size:{}",orgDyList.size());
		// The business object ids, together with strategy types "0" and "4", decide which
		// hrcs_strategy rows are loaded; each row is one business field and strategy type pair.
		List<Long> bussinessObjectIds = StrategyHandleServiceHelper.initBussinessObjectIdList();
		List<String> strategyTypes = new ArrayList<>();
		strategyTypes.add("0");
		strategyTypes.add("4");
		DynamicObject[] allStrategyType = StrategyServiceHelper.getAllOrgStrategyType(bussinessObjectIds,strategyTypes);

		List<DynamicObject> empStrategyTypeList = Lists.newArrayListWithCapacity(allStrategyType.length);
		List<DynamicObject> orgStrategyTypeList = Lists.newArrayListWithCapacity(allStrategyType.length);
		long businessObId;
		// Rows whose business object equals LONG_BUSSINESSOBJECTID_ID_EMP feed the employee
		// strategies; every other business object feeds the organization strategies.
		for (DynamicObject strategyTypeDy : allStrategyType) {
			businessObId = strategyTypeDy.getLong("bussinessfield.bussinessobject.id");
			if(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP == businessObId){
				empStrategyTypeList.add(strategyTypeDy);
			}else{
				orgStrategyTypeList.add(strategyTypeDy);
			}
		}

		// Nested grouping, first by business field id and then by label: type "4" rows go under
		// empCurRelatedHROrg and all other types under empSameParent. For example, a field with
		// one row of each type maps to two single-row lists.
		Map<Long, Map<String, List<DynamicObject>>> empStrategyTypeMap = empStrategyTypeList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id"), Collectors.groupingBy(dy2 -> "4".equals(dy2.getString("strategytype")) ? "empCurRelatedHROrg" : "empSameParent")));
		// Same grouping for the organization side, with the labels orgCurRelatedHROrg and
		// orgSameParent.
		Map<Long, Map<String, List<DynamicObject>>> orgStrategyTypeMap = orgStrategyTypeList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id"), Collectors.groupingBy(dy2 -> "4".equals(dy2.getString("strategytype")) ? "orgCurRelatedHROrg" : "orgSameParent")));

		// Parent ids are collected so that one query fetches every parent strategy; repeated
		// parents do no harm inside an in filter.
		List<Long> parentOrgIdList = new ArrayList<>(orgDyList.size());
		List<Object> OrgIdList = new ArrayList<>(orgDyList.size());
		orgDyList.forEach(dy->{
			OrgIdList.add(dy.getLong("id"));
			parentOrgIdList.add(dy.getLong("parent.id"));
		});

		// The root HR org id is appended to the parent list so that its strategy is loaded and can
		// serve as a fallback. Without a root, rootHROrgId stays 0L.
		DynamicObject rootHROrg = HRBUExtServiceHelper.getRootHROrg();
		Long rootHROrgId = 0L;
		if (rootHROrg != null) {
			rootHROrgId = rootHROrg.getLong("id");
			parentOrgIdList.add(rootHROrgId);
		}

		// HR-org mapping for the new org ids, keyed by Long; it is passed unchanged to both
		// saveStrategyOfNew calls.
		Map<Long, List<Long>> bussType2HROrgMap = HRBUExtServiceHelper.getHROrgByIds(OrgIdList);
		LOGGER.info("StrategyServiceHelper.addStrategyByNewOrg(),bussType2HROrgMap:{}",bussType2HROrgMap);

		QFilter filter2 = new QFilter("enable", QCP.equals, "1");
		// Only enabled business-type relation rows are read. Collectors.toMap throws
		// IllegalStateException if two rows share an id.
		DynamicObject[] businessTypeRela = new HRBaseServiceHelper("hrcs_bussinesstype").query("id,bussinesstype.id", new QFilter[]{filter2});
		Map<Long/*组织业务类型id*/,Long/*人员业务类型id*/> businessTypeRelaMap = Arrays.stream(businessTypeRela).collect(Collectors.toMap(dy -> dy.getLong("id"), dy2 -> dy2.getLong("bussinesstype.id")));
		// Employee strategies are built and saved before organization strategies, and each call
		// runs its own parent query and save.
		saveStrategyOfNew("1", orgDyList, parentOrgIdList,rootHROrgId, bussType2HROrgMap,businessTypeRelaMap, empStrategyTypeMap);
		saveStrategyOfNew("2", orgDyList, parentOrgIdList,rootHROrgId, bussType2HROrgMap,businessTypeRelaMap, orgStrategyTypeMap);

	}

	public static void saveStrategyOfNew(String type, List<DynamicObject> orgDyList, List<Long> parentOrgList,Long rootHROrgId,
			Map<Long, List<Long>> bussType2HROrgMap, Map<Long,Long> businessTypeRelaMap,Map<Long, Map<String, List<DynamicObject>>> strategyTypeList) {
		// "1" selects the employee entities; any other value selects the organization ones.
		boolean isEmp = "1".equals(type);
		HRBaseServiceHelper serviceHelper = isEmp ? EMP_STRATEGY_HELPER : ORG_STRATEGY_HELPER;
		DynamicObject[] strategyDys = isEmp ? StrategyServiceHelper.getEmpStrategyByOrgList(parentOrgList) : StrategyServiceHelper.getOrgStrategyByOrgList(parentOrgList);
		// Collectors.toMap keyed on orgteam.id throws IllegalStateException if two enabled headers
		// belong to the same organization.
		Map<Long, DynamicObject> parentStrategyMap = Arrays.stream(strategyDys).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity()));
		LOGGER.info("StrategyServiceHelper.saveStrategyOfNew(),parentStrategyOrgId:{},type:{}",parentStrategyMap.keySet(),type);
		//取出全字段业务类型对应的策略类型
		Long  strategyType = isEmp ? ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP :  ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG;
		// remove takes the all-field business type's entry out of the caller's map, so
		// setEntryByColl gets it separately and not among the remaining fields. The value is null
		// when that type is absent.
		Map<String, List<DynamicObject>> allFieldDys = strategyTypeList.remove(strategyType);

		DynamicObjectCollection strategyColl = new DynamicObjectCollection();
		//当前批次中组织的策略对象,因为在本批次中前面的组织的下级有可能是后面的组织
		HashMap<Long, DynamicObject> orgToDyMap = Maps.newHashMapWithExpectedSize(orgDyList.size());
		DynamicObject parentStrategy;
		for (DynamicObject orgDy : orgDyList) {
			Long orgId = orgDy.getLong("id");
			boolean isRootOrg = orgId.equals(rootHROrgId);
			Long parentOrgId = orgDy.getLong("parent.id");
			//上级组织在库中没有策略时,取本批次中已生成的上级策略,仍没有则使用根HR组织的策略
			parentStrategy = null == parentStrategyMap.get(parentOrgId) ? orgToDyMap.get(parentOrgId) : parentStrategyMap.get(parentOrgId);
			if(null == parentStrategy){
				LOGGER.info("StrategyHandleServiceHelper--saveParentNotInHrbuStrategy(),parentStrategy is null,orgId:{}",orgId);
				// This can still be null when the root has no enabled strategy or there is no
				// root, and setEntryByColl then receives null as the parent.
				parentStrategy = parentStrategyMap.get(rootHROrgId);
			}

			// The header is created with the current user id, and its entry rows are then filled
			// from the parent, the HR-org map, the business-type relations and the strategy types.
			DynamicObject strategyDy = StrategyHandleServiceHelper.setCommonFieldStrategyByNewOrg(orgDy,  serviceHelper, UserServiceHelper.getCurrentUserId());
			StrategyHandleServiceHelper.setEntryByColl(orgDy, type, serviceHelper, strategyDy, parentStrategy, bussType2HROrgMap,businessTypeRelaMap, allFieldDys,
					strategyTypeList, isRootOrg);
			strategyColl.add(strategyDy);
			// The new header is registered after it is complete, so later children in the same
			// batch inherit from it.
			orgToDyMap.put(orgId, strategyDy);
		}

		// The collection is copied into an array for one save at the end, so no strategy in the
		// batch is stored until all of them are built.
		DynamicObject[] dys = new DynamicObject[strategyColl.size()];
		int index=0;
		for(DynamicObject dynamicObject:strategyColl){
			dys[index++] = dynamicObject;
		}
		serviceHelper.save(dys);
	}

	/**
	 *   查询员工策略
	 */
	public static DynamicObject getEmpStrategyByStrategyId(Long id){
		// Lookup by primary id with no enable filter.
		QFilter filter = new QFilter("id", QCP.equals, id);
		return EMP_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[] { filter });
	}

	/**
	 *   查询组织策略
	 */
	public static DynamicObject getOrgStrategyByStrategyId(Long id){
		// Organization counterpart of getEmpStrategyByStrategyId, also ignoring the enable flag.
		QFilter filter = new QFilter("id", QCP.equals, id);
		return ORG_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[] { filter });
	}

	/**
	 * 子行政组织的管理策略处理
	 */
	public static HRMServiceResult handleJuniorAdminOrgStragyByParentOrgId(Long orgTeamId, Long parentOrgteamId) {
		HRMServiceResult result =  StrategyApiServiceHelper.getResult();
		LOGGER.info("handleJuniorAdminOrgStragyByParentOrgId() orgTeamId:{},parentOrgteamId:{}",orgTeamId,parentOrgteamId);
		// Unlike the enable methods, this one catches exceptions: it marks the rollback and
		// returns a failed result instead of rethrowing.
		TXHandle txHandle = TX.required();
		try {
			//组织策略
			DynamicObject[] orgstrategyList = StrategyServiceHelper.getOrgStrategyByOrgList(Collections.singletonList(orgTeamId));
			DynamicObject[] parentOrgStrategyList = StrategyServiceHelper.getOrgStrategyByOrgList(Collections.singletonList(parentOrgteamId));
			//保留更新后(即向上集团)的组织策略
			List<DynamicObject> keepOrgStrategyUpList = StrategyHandleServiceHelper.getStrategyUpList(orgstrategyList,parentOrgStrategyList);
			StrategyHandleServiceHelper.batchUpdateOrgStrategy(keepOrgStrategyUpList,orgTeamId);
			//人员策略
			DynamicObject[] parentEmpStrategyByOrgList = StrategyServiceHelper.getEmpStrategyByOrgList(Collections.singletonList(parentOrgteamId));
			DynamicObject[] empStrategyList = StrategyServiceHelper.getEmpStrategyByOrgList(Collections.singletonList(orgTeamId));
			//保留更新后(即向上集团)的人员策略
			List<DynamicObject> empStrategyUpList = StrategyHandleServiceHelper.getStrategyUpList(empStrategyList,parentEmpStrategyByOrgList);
			StrategyHandleServiceHelper.batchUpdateEmpStrategy(empStrategyUpList,orgTeamId);
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			LOGGER.error("handleJuniorAdminOrgStragyByParentOrgId() error:{}",e.getMessage());
			txHandle.markRollback();
			return result;
		} finally {
			txHandle.close();
		}
		return result;
	}

	/**
	 * 加载组织策略
	 */
	public static DynamicObject[] loadOrgStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
		QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIdSet);
		return ORG_STRATEGY_HELPER.loadDynamicObjectArray(new QFilter[] {filter });
	}

	/**
	 * 加载员工策略
	 */
	public static DynamicObject[] loadEmpStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
		QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIdSet);
		return EMP_STRATEGY_HELPER.loadDynamicObjectArray(new QFilter[] {filter });
	}

	/**
	 * 根据行政组织禁用策略
	 */
	public static HRMServiceResult disableStrategyByOrg(List<Long> orgIdList) {
		HRMServiceResult result = StrategyApiServiceHelper.getResult();
		// Empty input returns a message without changing the success flag; the method opens no
		// explicit transaction.
		if(CollectionUtils.isEmpty(orgIdList)){
			result.setMessage("disableStrategyByOrg() adminOrgIds is empty.");
			LOGGER.info(result.getMessage());
			return result;
		}
		LOGGER.info("disableStrategyByOrg() orgIdList:{}",orgIdList);
		// Each enabled org header gets status C and enable 0, and every entry row gets enable 0
		// and change type "0". Organization headers are saved before employee headers are read.
		DynamicObject[] orgStrategyByOrgList = StrategyServiceHelper.getOrgStrategyByOrgList(orgIdList);
		if(!ObjectUtils.isEmpty(orgStrategyByOrgList)){
			Stream.of(orgStrategyByOrgList).forEach(dy->{
				dy.set("status","C");
				dy.set("enable","0");
				DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(StrategyServiceHelper.FIELD_ENTRYENTITY);
				for(DynamicObject dynamicObject:dynamicObjectCollection){
					dynamicObject.set(StrategyServiceHelper.FIELD_ENTRY_ENABLE,"0");
					dynamicObject.set(StrategyServiceHelper.FIELD_ENTRY_CHANGE_TYPE,"0");
				}
				// The modified entry collection is assigned back to the entry field before the
				// save.
				dy.set(StrategyServiceHelper.FIELD_ENTRYENTITY,dynamicObjectCollection);

			});
			StrategyServiceHelper.ORG_STRATEGY_HELPER.save(orgStrategyByOrgList);

			// The ORG_DISABLE log runs on a thread pool after the save, with the saved array as
			// both old and new data.
			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.disableStrategyByOrg.org",
					() -> StrategyLogServiceHelper.writeLog(orgStrategyByOrgList, orgStrategyByOrgList, StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE,false));

		}else{
			// The employee branch below may overwrite this message, so the final message is the
			// last one either branch set.
			result.setMessage("disableStrategyByOrg() orgStrategyByOrgList is empty.");
		}

		DynamicObject[] empStrategyByOrgList = StrategyServiceHelper.getEmpStrategyByOrgList(orgIdList);
		if(!ObjectUtils.isEmpty(empStrategyByOrgList)){
			Stream.of(empStrategyByOrgList).forEach(dy->{
				dy.set("status","C");
				dy.set("enable","0");
				DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(StrategyServiceHelper.FIELD_ENTRYENTITY);
				for(DynamicObject dynamicObject:dynamicObjectCollection){
					dynamicObject.set(StrategyServiceHelper.FIELD_ENTRY_ENABLE,"0");
					dynamicObject.set(StrategyServiceHelper.FIELD_ENTRY_CHANGE_TYPE,"0");
				}
				dy.set(StrategyServiceHelper.FIELD_ENTRYENTITY,dynamicObjectCollection);
			});

			StrategyServiceHelper.EMP_STRATEGY_HELPER.save(empStrategyByOrgList);

			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.disableStrategyByOrg.emp",
					() -> StrategyLogServiceHelper.writeLog(empStrategyByOrgList, empStrategyByOrgList, StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE,false));

		}else{
			result.setMessage("disableStrategyByOrg() empStrategyByOrgList is empty.");
		}
		LOGGER.info("disableStrategyByOrg() result:{}",result.getMessage());
		return result;
	}

	/**
	 * 同步子级组织最新的归属组织
	 */
	public static void sysnSubOrgStrategy( DynamicObject oldStrategy, DynamicObject newStrategy, String strategyTye) {

		// Both strategies' entry rows are keyed by business field id, so each old row can be
		// matched with its new counterpart.
		DynamicObjectCollection newStrategyEntryEntitys = newStrategy.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection oldStrategyEntryEntitys = oldStrategy.getDynamicObjectCollection("entryentity");
		LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),newStrategy:{},strategyTye:{}",newStrategy.getLong("id"),strategyTye);
		Map<Long, DynamicObject> newStrategyDysConvertToMap = strategyDysConvertToMap(newStrategyEntryEntitys);
		Map<Long, DynamicObject> oldStrategyDysConvertToMap = strategyDysConvertToMap(oldStrategyEntryEntitys);
		Map<Long,List<String>> businessFieldChangeListMap = Maps.newHashMapWithExpectedSize(newStrategyEntryEntitys.size());
		//本次变更的策略行集合
		List<DynamicObject> hrbuChangedStrategyEntities = Lists.newArrayListWithCapacity(oldStrategyDysConvertToMap.size());
		//本次变更的策略行对象集合(包含源头组织变化情况)
		Map<Long,List<StrategyChangeInfo>> changeInfoList = Maps.newHashMapWithExpectedSize(oldStrategyDysConvertToMap.size());
		// getChangeStrategyEntitys fills three out-parameters: the changed field names per
		// business field, the rows whose HRBU changed, and the change infos. Its return value is
		// used only to size the map below.
		List<DynamicObject> changeStrategyEntryEntities = StrategyHandleServiceHelper.getChangeStrategyEntitys(oldStrategyDysConvertToMap, newStrategyDysConvertToMap,
				businessFieldChangeListMap, hrbuChangedStrategyEntities, strategyTye,changeInfoList);

		Map<Long, List<DynamicObject>> bussinessfieldOrgListMap2 = Maps.newHashMapWithExpectedSize(changeStrategyEntryEntities.size());
		for(DynamicObject strategyEntity : hrbuChangedStrategyEntities){

			// Two ids are read: the business field id, used for map lookups, and its business type
			// id, used for grouping and messages.
			Long bussinessFieldRealId = strategyEntity.getLong("bussinessfield.id");
			Long bussinessFieldId = strategyEntity.getLong("bussinessfield.bussinesstype.id");
			// Each changed row's field id must have an entry in businessFieldChangeListMap;
			// otherwise get returns null and contains throws.
			boolean isSourceOrgChange = businessFieldChangeListMap.get(bussinessFieldRealId).contains("entrysourceorg");
			List<DynamicObject> childStrategyEntrysDys = StrategyHandleServiceHelper.getChildStrategyEntrysDys(strategyTye, oldStrategyDysConvertToMap.get(bussinessFieldRealId),
					bussinessFieldRealId);

			// With no child rows, only the changed row is queued for the project sync and nothing
			// is saved here; add needs the returned list to be mutable.
			if(ObjectUtils.isEmpty(childStrategyEntrysDys)){
				//如果下级都没有这个bussinessfieldId 的话,直接把此级加回去即可
				childStrategyEntrysDys.add(strategyEntity);
				bussinessfieldOrgListMap2.put(bussinessFieldId,childStrategyEntrysDys);
				continue;
			}

			// changeInfoList must already hold a list for this business type id, because the loop
			// adds to it directly.
			List<StrategyChangeInfo> strategyChangeInfos = changeInfoList.get(bussinessFieldId);
			childStrategyEntrysDys.forEach(dy -> {
				DynamicObject newDynamicObjectTemp = newStrategyDysConvertToMap.get(bussinessFieldRealId);
				// Every child except the changed row itself records an info with its old hrbu and
				// the new entryhrbu.
				if (strategyEntity.getLong("id") != dy.getLong("id")) {
				    strategyChangeInfos.add(new StrategyChangeInfo(strategyTye,dy.getLong("orgteam.id"),
							bussinessFieldId, dy.getLong("hrbu.id"), newDynamicObjectTemp.getLong("entryhrbu.id")));
				}
				// Each child takes the new entry's HRBU, takes the new source org only when
				// entrysourceorg changed, and gets today as its effective date.
				dy.set("hrbu", newDynamicObjectTemp.get("entryhrbu"));
				if (isSourceOrgChange) {
					//如果源头组织变了的话,那么非第一层级的,其源头组织也变了
					dy.set("sourceorg", newDynamicObjectTemp.get("entrysourceorg.id"));
				}
				dy.set("effdt", new Date());
			});

			// "emp" saves to hrcs_empstrentry; any other string saves to hrcs_orgstrentry.
			if(strategyTye.equals("emp")){
                new HRBaseServiceHelper("hrcs_empstrentry")
                        .save(childStrategyEntrysDys.toArray(new DynamicObject[0]));
			}else{
				new HRBaseServiceHelper("hrcs_orgstrentry")
						.save(childStrategyEntrysDys.toArray(new DynamicObject[0]));
			}
			// The changed row is added after the save, so it goes to the project sync but is not
			// part of the child save above.
			childStrategyEntrysDys.add(strategyEntity);
			bussinessfieldOrgListMap2.put(bussinessFieldId,childStrategyEntrysDys);
		}

		// Messages are published once, after the loop, from the shared changeInfoList.
		ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.publishMsg"
				, () -> StrategyChangeServiceHelper.batchPublishMsg(changeInfoList));

		LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),bussinessfieldOrgListMap2:{}",bussinessfieldOrgListMap2.size());
		// One project sync runs per business type id. If two changed rows share a type id, the put
		// calls keep only the later list.
		bussinessfieldOrgListMap2.forEach((key, value) -> handleProjChildStrategyEntities(strategyTye, key, value));
	}

	// 管理策略同步下级组织策略后同步项目组策略
	private static void handleProjChildStrategyEntities(String strategyTye, Long bussinessFieldId,List<DynamicObject> hrbuChangedStrategyEntities) {
		// ProjStrategyServiceHelper.getChildStrategyEntrysDys fills this list and changeInfoList
		// for every row passed in.
		List<DynamicObject> projChildStrategyEntrysDys = Lists.newArrayListWithCapacity(hrbuChangedStrategyEntities.size());

		HRBaseServiceHelper projHRBaseServiceHelper;
		String projteamStrategyNum;
		if (strategyTye.equals("emp")) {
			projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projempstrentry");
			projteamStrategyNum = "hrcs_projempstrategy";
		} else {
			projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projorgstrentry");
			projteamStrategyNum = "hrcs_projorgstrategy";
		}
		//本次变更的项目组策略集合
		List<StrategyChangeInfo>  changeInfoList = Lists.newArrayListWithExpectedSize(hrbuChangedStrategyEntities.size());


		for(DynamicObject dy : hrbuChangedStrategyEntities){
			//分录行与策略行的组织、HRBU字段名不同
			boolean isEntry = dy.getDynamicObjectType() instanceof EntryType;
			if(isEntry){
				ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L, bussinessFieldId, Collections.singletonList(dy.getLong("entryorgteam.id")), dy.getDynamicObject("entryhrbu"), projChildStrategyEntrysDys, projHRBaseServiceHelper, strategyTye,changeInfoList);
			}else{
				ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L, bussinessFieldId, Collections.singletonList(dy.getLong("orgteam.id")), dy.getDynamicObject("hrbu"), projChildStrategyEntrysDys, projHRBaseServiceHelper, strategyTye,changeInfoList);
			}
		}
		// The old snapshot is read before the save so that the log can compare previous values
		// with new ones; reading it afterwards would log identical data.
		Set<Long> oldEntryIds = projChildStrategyEntrysDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
		DynamicObject[] oldDy = projHRBaseServiceHelper.query("parent,strategy,hrbu.name,inheritedorg,effdt,bussinessfield",
				new QFilter[]{new QFilter("id", QCP.in, oldEntryIds)});
		DynamicObject[] saveDy = projChildStrategyEntrysDys.toArray(new DynamicObject[0]);
		projHRBaseServiceHelper.save(saveDy);

		// Only when something was saved does the INHERITEDORG_MODIFY log run against the project
		// strategy type and the business field's messages get published.
		if(saveDy.length > 0){
			String finalProjteamStrategyNum = projteamStrategyNum;
			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.handleProjChildStrategyEntities"
					, () ->StrategyLogServiceHelper.writeLog(saveDy, oldDy, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY,true, new DynamicObjectType(finalProjteamStrategyNum)));

			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.publishMsg"
					, () -> StrategyChangeServiceHelper.publishMsg(bussinessFieldId,changeInfoList));
		}

	}

	private static Map<Long, DynamicObject> strategyDysConvertToMap(DynamicObjectCollection newStrategyEntitys) {
		// A later entry with the same business field id overwrites an earlier one.
		Map<Long, DynamicObject> map = Maps.newHashMapWithExpectedSize(newStrategyEntitys.size());
		for(DynamicObject entity : newStrategyEntitys){
			map.put(entity.getLong("bussinessfield.id"), entity);
		}
		return map;
	}

	/**
	 *  当行政组织转隶后,同步转隶后的管理策略
	 */
	public static HRMServiceResult synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> list) {
		HRMServiceResult result = StrategyApiServiceHelper.getResult();
		// Empty input fails at once without a transaction.
		if(CollectionUtils.isEmpty(list)){
			result.setSuccess(false);
			result.setMessage("synStrategyAfterOrgChangedPassCompany() list is empty.");
			LOGGER.info(result.getMessage());
			return result;
		}
		LOGGER.info("synStrategyAfterOrgChangedPassCompany() list:{}",list);
		TXHandle txHandle = TX.required();
		try {
			// Each map is copied and then disabled, in list order, within one transaction; any
			// RuntimeException rolls back every map and is rethrown.
			for (Map<Long, DynamicObject> map : list) {
				StrategyHandleServiceHelper.copyStrategyByOrg(map);
				StrategyHandleServiceHelper.disableStrategyCrossByOrg(map);
			}
		} catch (RuntimeException e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			LOGGER.error("synStrategyAfterOrgChangedPassCompany() error:{}",e.getMessage());
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}
		LOGGER.info("synStrategyAfterOrgChangedPassCompany() result:{}",result.getMessage());
		return result;
	}

	/**
	 * 查询组织策略的所有字段
	 *
	 */
	public static DynamicObject[] getOrgStrategyAllFieldsByOrgList(List<Object> orgIds) {
		// Same enabled-by-org filter as getOrgStrategyByOrgList, but selecting every field in
		// STRATEGYBYORGS_ALL_FEILDS.
		QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_ALL_FEILDS, new QFilter[] { orgFilter,enableFilter });
	}

	/**
	 * Employee counterpart of the all-fields query.
	 */
	public static DynamicObject[] getEmpStrategyAllFieldsByOrgList(List<Object> orgIds) {
		QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_ALL_FEILDS, new QFilter[] { orgFilter,enableFilter });
	}


	/**
	 *   查询策略类型
	 */
	public static DynamicObject getStrategyTypeByBussinessfieldAndNumber(Long bussinessObjectId, String strategyType) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_strategy");
		// The value passed as bussinessObjectId is matched against bussinessfield.id;
		// queryOriginalOne returns a single row carrying the id, business field and strategy type.
		QFilter filter = new QFilter(FIELD_BUSSINESSFIELD_ID, QCP.equals, bussinessObjectId);
		QFilter strategyTypeFilter = new QFilter("strategytype", QCP.equals, strategyType);
		return helper.queryOriginalOne("id,bussinessfield,strategytype", new QFilter[] { filter,strategyTypeFilter });
	}

	public static boolean checkIsStrategyIniting(IPageCache pageCache) {
		// The two init services' flags are read from the page cache; the value "doing" on either
		// one means an initialization is running.
		String orgInitFlag = pageCache.get("InitOrgStrategyService");
		String empInitFlag = pageCache.get("InitEmpStrategyService");
		return HRStringUtils.equals(orgInitFlag, "doing") || HRStringUtils.equals(empInitFlag, "doing");
	}

	public static void itemClickInitStrategy(IFormView formView, IPageCache pageCache, InitStrategyService service) {
		// While one is running, the user is notified and the form refreshed; no new initialization
		// starts.
		if (StrategyServiceHelper.checkIsStrategyIniting(pageCache)) {
			String message = ResManager.loadKDString("已有员工或组织管理关系策略初始化中，请 10 分钟后重试或查看列表！",
					"ManageStrategyQueryPlugin_1", "hrmp-hrcs-formplugin");
			formView.showSuccessNotification(message, 3000);
			formView.sendFormAction(formView);
		} else {
			// The cache is attached before initStrategy, so the check below reads the same cache
			// the service was given.
			service.setPageCache(pageCache);
			service.initStrategy();
			try {
				// After a 15 ms pause: if the flag still reads doing, a started message is shown,
				// otherwise a completed message. An interrupt is rethrown as KDBizException with
				// its message.
				Thread.sleep(15);
				if (checkIsStrategyIniting(pageCache)) {
					String message = ResManager.loadKDString("已启动初始化，请 10 分钟后查看列表！",
							"ManageStrategyQueryPlugin_2", "hrmp-hrcs-formplugin");
					formView.showSuccessNotification(message, 3000);
					formView.sendFormAction(formView);
				} else {
					String message = ResManager.loadKDString("初始化完成！",
							"ManageStrategyQueryPlugin_3", "hrmp-hrcs-formplugin");
					formView.showSuccessNotification(message, 3000);
					formView.sendFormAction(formView);
				}
			} catch (InterruptedException e) {
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * 写操作日志到日志平台
	 * @param entityNum 业务数据对象标识
	 */
	public static void writeOperationLog(String operationName,Exception exception,String entityNum){
		// exception must be non-null, because its message is read below.
		LOGGER.info("writeOperationLog,operationName:{},description:{},entityNum:{}",operationName,exception,entityNum);

		List<AppLogInfo> appLogInfoList = Lists.newArrayListWithExpectedSize(16);
		AppLogInfo appLogInfo = new AppLogInfo();
		appLogInfo.setOpName(operationName);
		// An empty exception message is replaced by a localized text pointing to the monitor log.
		appLogInfo.setOpDescription(StringUtils.isEmpty(exception.getMessage()) ? ResManager.loadKDString("程序错误，请查看monitor日志。","StrategyServiceHelper_0","hrmp-hrcs-bussiness") : exception.getMessage());
		appLogInfo.setBizObjID(entityNum);
		// The entry is attributed to the hrcs app and the current request user.
		appLogInfo.setBizAppID(AppMetadataCache.getAppInfo("hrcs").getId());
		appLogInfo.setUserID(RequestContext.get().getCurrUserId());
		appLogInfoList.add(appLogInfo);

		ILogService service = ServiceFactory.getService(ILogService.class);
		// The list holds this single entry and is sent in one addBatchLog call.
		service.addBatchLog(appLogInfoList);
	}
}
