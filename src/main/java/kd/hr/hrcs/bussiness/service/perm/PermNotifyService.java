/*
 * Finds the users affected by a permission change and calls
 * FormConfigFactory.cancelShowFormDataRights for them. Each public method hands its work to
 * ThreadPools.executeOnce, so callers return before any query runs. Every path that finds users
 * ends in notifyUsers, which acts only if the authority-change-notice system parameter is on.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;

/**
 * 权限通知服务
 *
 */
public class PermNotifyService {

	private static final Log LOGGER = LogFactory.getLog(PermNotifyService.class);

	public static void notifyAll(String roleId) {
		// The role's users are looked up inside the task, not by the caller.
		ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyAll", () -> {
			List<Long> userIds = PermissionServiceHelper.getUsersByRoleID(roleId);
			notifyUsers(userIds);
		});
	}

	public static void notifyByDataProperty(String roleId, String dataProperty) {
		LOGGER.info("Notify user by data property with role-id:[{}] and data-property:[{}].", roleId, dataProperty);
		// Only "0" and "1" are accepted, because the value is matched against customenable. Other
		// values are logged and no task is started.
		if ("0".equals(dataProperty) || "1".equals(dataProperty)) {
			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyByDataProperty", () -> {
				HRBaseServiceHelper serviceHelper =
						new HRBaseServiceHelper("hrcs_userrolerelat");
				final DynamicObject[] items = serviceHelper.query(
						"user.id",
						new QFilter[]{
								new QFilter("role.id", "=", roleId),
								new QFilter("customenable", "=", dataProperty)
						}
				);
				final List<Long> userIds = Arrays.stream(items).map(it -> it.getLong("user.id")).collect(Collectors.toList());
				notifyUsers(userIds);
			});
		} else {
			LOGGER.error("Illegal data property: [{}].", dataProperty);
		}
	}

	/**
	 * @param userIds 需要通知的用户
	 */
	public static void notifyUsers(List<Long> userIds) {
		// A null or empty list stops here, before any task is scheduled.
		if (null == userIds || userIds.isEmpty()) {
			LOGGER.info("Terminate notification because of empty user id.");
		} else {
			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyUsers", () -> {
				LOGGER.info("Cancel show form data rights. User ids:{}.", userIds);
				// The switch is read when the task runs, so a change to the parameter applies to
				// notifications already queued.
				final boolean notify = PermCheckUtil.getSysParamAuthorityChangeNotice();
				if (notify) {
					FormConfigFactory.cancelShowFormDataRights(userIds);
				} else {
					LOGGER.info("The authority change notice switch has been disabled.");
				}
			});

		}
	}

	/**
	 * @param userId 需要通知的用户id
	 */
	public static void notifyUser(Long userId) {
		// This queues a task that calls notifyUsers, which queues a second task, so a single user
		// goes through two pool hops.
		ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyUser",
				() -> {
					notifyUsers(Collections.singletonList(userId));
				});
	}


	/**
	 * 按数据规则ID进行通知
	 * 都是在查看权限处挂接的数据规则
	 * 1.查看权限项的数据规则
	 * 2.角色数据分配，查看权限配置的分配
	 * 3.角色直接数据权限，查看权限的配置
	 * 4.角色自定义数据权限，查看权限的配置
	 *
	 * @param dataRuleId 数据规则ID
	 */
	public static void notifyByDataRule(Long dataRuleId) {
		ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyByDataRule", () -> {
			// Both filters apply to the user-rule and role-rule queries: permission item QXX0001
			// together with the given rule.
			final QFilter[] qFilters = {
					new QFilter("permitem.number", "=", "QXX0001"),
					new QFilter("datarule.id", "=", dataRuleId)
			};
			//直接数据权限
			HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
			final DynamicObject[] users = userDataRuleHelper.query("userrolerelate.user.id", qFilters);
			// A set collects users from all three sources, so a user reached more than once is
			// notified once.
			Set<Long> userIds = Arrays.stream(users).map(it -> it.getLong("userrolerelate.user.id")).collect(Collectors.toSet());
			//角色数据分配
			HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
			final DynamicObject[] roles = roleDataRuleHelper.query("role.id,role.property,role.isintersection", qFilters);
			Set<String> allRoleIds = new HashSet<>();
			Set<String> roleIds = new HashSet<>();
			Arrays.stream(roles).forEach(role -> {
				final String roleId = role.getString("role.id");
				// For example, a role with property "1" and isintersection "0" notifies only its
				// users with customenable "0" in hrcs_userrolerelat. Any other role notifies every
				// user assigned to it in perm_userrole.
				if (HRStringUtils.equals("1", role.getString("role.property")) && HRStringUtils.equals("0", role.getString("role.isintersection"))) {
					//系统角色，不取交集：筛选数据
					roleIds.add(roleId);
				} else {
					allRoleIds.add(roleId);
				}
			});

			userIds.addAll(Arrays.stream(BusinessDataServiceHelper.load("perm_userrole", "user.id", new QFilter[]{
							new QFilter("role.id", "in", allRoleIds)
					})).map(it -> it.getLong("user.id"))
					.collect(Collectors.toSet()));

			//自定义数据权限数据规则
			HRBaseServiceHelper serviceHelper =
					new HRBaseServiceHelper("hrcs_userrolerelat");
			final DynamicObject[] items = serviceHelper.query(
					"user.id",
					new QFilter[]{
							new QFilter("role.id", "in", roleIds),
							new QFilter("customenable", "=", "0")
					}
			);
			userIds.addAll(Arrays.stream(items).map(it -> it.getLong("user.id")).collect(Collectors.toSet()));
			// notifyUsers schedules its own task, so the clearing runs after this task ends.
			notifyUsers(new ArrayList<>(userIds));
		});
	}
}
