/*
 * Resolves permission-file data for users: the file itself, its active admin-org entry rows, the
 * user behind one or more files, and the admin-org ids a user's file grants.
 * getOrgListFromPermFiles is the main path: it checks that the user's file is enabled and reads
 * that user's active entry rows. Orgs without sub-org coverage are kept as they are, and the rest
 * are expanded through the current-version admin-org structure in getSubAdminOrgList.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PermFilesServiceHelper {
	private static final String USER = "user";

	/**
	 * 查询权限文件行
	 * @param userid
	 * @return 权限归属行政组织对象
	 */
	public static DynamicObject[] getPermAdminorgEntrysByUserId(Long userid){
		HRBaseServiceHelper permAdminHelper = new HRBaseServiceHelper("hrcs_permorgentry");

		QFilter filter_user = new QFilter("user","=",userid);
		QFilter status_enable = new QFilter("status","=","1");
		// Only entry rows with status "1" come back; the enable flag of the user's permission file
		// is not checked here, so getOrgListFromPermFiles checks it before calling.
		return permAdminHelper.query("adminorg, user, status, containssub, id, permfile",new QFilter[] {filter_user,status_enable});

	}

	/**
	 * 查询权限文件行
	 *
	 * @param permfileId
	 */
	public static DynamicObject[] getPermAdminorgEntrysByPermfileId(Long permfileId){
		HRBaseServiceHelper permAdminHelper = new HRBaseServiceHelper("hrcs_permorgentry");
		// The id passed here is matched against the "permfile" field.
		QFilter filter_user = new QFilter("permfile","=",permfileId);
		QFilter status_enable = new QFilter("status","=","1");
		return permAdminHelper.query("adminorg, user, status, containssub, id, permfile",new QFilter[] {filter_user,status_enable});
	}


	public static DynamicObject getPermFileByUserId(Long userId){
		HRBaseServiceHelper permFilesHris = new HRBaseServiceHelper("hrcs_permfiles");
		QFilter filter_user = new QFilter("user","=",userId);
		return permFilesHris.queryOne("user, enable, org",new QFilter[] {filter_user });
	}


	public static List<Long> getOrgListFromPermFiles(Long userId, Boolean isEnabled){
		List<Long> orgIds = new ArrayList<>();
		List<Long> containsSubOrgIds = new ArrayList<>();

		DynamicObject permFiles = getPermFileByUserId(userId);
		//当前用户权限文件为空 或者 权限文件未启用，则返回空数组
		if(permFiles == null || !HRStringUtils.equals("1",permFiles.getString("enable"))){
			return orgIds;
		}
		//查询权限文件行
		DynamicObject[] orgEntrys = PermFilesServiceHelper.getPermAdminorgEntrysByUserId(userId);
		// For a row A without subs and a row B with subs, A goes straight into the result while B
		// is expanded into itself plus its descendants. No deduplication is done, so an org
		// reached both ways appears twice.
		for(DynamicObject orgEntry:orgEntrys) {
			boolean containsSub = orgEntry.getBoolean("containssub");
			Long orgId = orgEntry.getLong("adminorg.id");
			//如果有下级，则把存在下级的orgId临时存到containsSubOrgIds 里
			if(containsSub){
				containsSubOrgIds.add(orgId);
			}else{
				orgIds.add(orgId);
			}
		}
		//从组织id查询包含下级的所有组织id
		List<Long> containsOrgIds = getSubAdminOrgList(containsSubOrgIds,isEnabled);
		orgIds.addAll(containsOrgIds);
		return orgIds;
	}
	/**
	 * 1.查询给定行政组织在当前版本行政组织结构中的长编码
	 * 2.根据长编码构造下级组织的查询条件
	 * 3.查询当前版本且启用（或忽略此条件）的行政组织id
	 */
	private static List<Long> getSubAdminOrgList(List<Long> orgIds,Boolean isEnabled) {
		// The id filter first finds the structure rows of the requested orgs, then gains one OR
		// term per longnumber and becomes the descendant filter.
		QFilter orgId_filter_in = new QFilter("adminorg.id","in",orgIds);
		QFilter iscurrent = new QFilter("iscurrentversion","=","1");
		DynamicObject[] focusNodeDys = HRBaseDaoFactory.getInstance("haos_adminorgstruct").query("longnumber", orgId_filter_in.and(iscurrent));
		if (focusNodeDys == null) {
			return new ArrayList<>();
		}
		// For longnumber "A!B" the pattern "A!B!%" matches "A!B!C" and deeper nodes but not a
		// sibling such as "A!BC", because the separator is part of the pattern.
		for (DynamicObject focusNodeDy : focusNodeDys) {
			String longNumber = (String) focusNodeDy.get("longnumber");
			//sql是查询longnumber的下级 A!B!%,那么longnumber应设置为 A!B
			QFilter filter = new QFilter("longnumber", "like", longNumber + "!%");
			orgId_filter_in.or(filter);
		}
		QFilter[] filters;
		// isEnabled is unboxed here, so passing null throws a NullPointerException; the current
		// version filter is always applied, the enabled filter only when isEnabled is true.
		if (isEnabled) {
			QFilter isEnable = new QFilter("adminorg.enable","=" ,"1");
			filters = new QFilter[]{orgId_filter_in,isEnable,iscurrent};
		} else {
			filters = new QFilter[]{orgId_filter_in,iscurrent};
		}
		// The requested nodes and their descendants come back together, only from current-version
		// rows; the alias adminorg is the key read below.
		DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstruct")
				.queryColl("adminorg.id adminorg", filters, (String) null);
		List<Long> ids = new ArrayList<>(dyColl.size());
		for (int index = 0, size = dyColl.size(); index < size; index++) {
			ids.add(dyColl.get(index).getLong("adminorg"));
		}
		return ids;
	}

	/**
	 * 根据权限文件获取用户ID
	 * @param permFileId 权限文件id
	 * @return 用户Id
	 */
	public static Long getUserIdByPermFile(Long permFileId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permfiles");
		QFilter qFilter = new QFilter("id", "=", permFileId);
		// Null is returned when no permission file has that id.
		DynamicObject dyno = helper.queryOriginalOne("user.id", qFilter);
		if(dyno!=null)
			return dyno.getLong("user.id");
		return null;
	}

	/**
	 * 根据权限文件获取用户ID
	 * @param permFileIds 权限文件id
	 * @return 用户Id
	 */
	public static List<Long> getUserIdListByPermFile(List<Long> permFileIds) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permfiles");
		QFilter qFilter = new QFilter("id", "in", permFileIds);
		DynamicObject[] dynoArr = helper.queryOriginalArray("user.id", new QFilter[]{qFilter});
		// Yields one user id per file found, so unknown file ids are absent and the result does
		// not line up index by index with permFileIds.
		return Arrays.stream(dynoArr).map(dyno -> dyno.getLong("user.id")).collect(Collectors.toList());
	}
}
