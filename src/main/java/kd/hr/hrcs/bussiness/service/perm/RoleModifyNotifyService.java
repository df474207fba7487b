/*
 * Clears cached form function rights and data rights for users affected by a permission change,
 * looked up from one role id, a set of role ids, one user id, one permission-file id or a list of
 * them. Each entry point turns its input into a list of user ids and hands it to
 * clearShowFormCacheByUserList. That method clears only when the authority-change-notice system
 * parameter is on; otherwise it only writes a log line.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;

/**
 * 角色修改清理相关缓存
 */
public class RoleModifyNotifyService {

    private static final Log LOGGER = LogFactory.getLog(RoleModifyNotifyService.class);

    /**
     * 根据角色id清理该角色下的所有用户的功能权限和数据权限的缓存
     */
    public static void clearShowFormCacheByRoleId(String roleId){
    	LOGGER.info("RoleModifyNotifyService clearShowFormCacheByRoleId roleId:{}",roleId);
        if (HRStringUtils.isEmpty(roleId)){
           return;
        }
        // Resolves the users currently bound to the role; the whole list goes on to the shared
        // clearing step.
        List<Long> influencedUser = PermissionServiceHelper.getUsersByRoleID(roleId);
        clearShowFormCacheByUserList(influencedUser);
    }
    /**
     * 根据多个角色id清理这些角色下所有用户的功能权限和数据权限的缓存
     */
    public static void clearShowFormCacheByRoleId(Set<String> roleIds){
    	LOGGER.info("RoleModifyNotifyService clearShowFormCacheByRoleId roleIds:{}",roleIds);
        if (Objects.isNull(roleIds) || roleIds.isEmpty()){
            return;
        }
        // Users of every role are merged without removing duplicates, so a user bound to two of
        // the roles appears twice in the list passed on.
        List<Long> influencedUser = roleIds.stream()
                .map(PermissionServiceHelper::getUsersByRoleID).flatMap(Collection::stream)
                .collect(Collectors.toList());
        clearShowFormCacheByUserList(influencedUser);
    }

    /**
     * 根据用户id清理该用户的功能权限和数据权限的缓存
     */
    public static void clearShowFormCacheByUserId(Long userId){
    	LOGGER.info("RoleModifyNotifyService clearShowFormCacheByUserId userId:{}",userId);
        // A null or zero user id means there is no user to clear, so nothing is done.
        if (userId == null || userId == 0){
            return;
        }
        List<Long> influencedUser = Lists.newArrayListWithExpectedSize(1);
        influencedUser.add(userId);
        clearShowFormCacheByUserList(influencedUser);
    }

    public static void clearShowFormCacheByPermFileId(Long permFileId){
    	LOGGER.info("RoleModifyNotifyService clearShowFormCacheByPermFileId permFileId:{}",permFileId);
        // Maps the permission file to its user; a null or zero result then stops inside
        // clearShowFormCacheByUserId.
        Long userId = PermFilesServiceHelper.getUserIdByPermFile(permFileId);
        clearShowFormCacheByUserId(userId);
    }

    public static void clearShowFormCacheByPermFileIdList(List<Long> permFileIds){
    	LOGGER.info("RoleModifyNotifyService clearShowFormCacheByPermFileIdList permFileIds:{}",permFileIds);
        // The resolved user list is passed on as is, with no empty check at this level.
        List<Long> userIds = PermFilesServiceHelper.getUserIdListByPermFile(permFileIds);
        clearShowFormCacheByUserList(userIds);
    }

    public static void clearShowFormCacheByUserList(List<Long> influencedUser){
    	LOGGER.info("RoleModifyNotifyService clearShowFormCacheByUserList influencedUser:{}",influencedUser);
        // The system parameter gates every clearing path in this class, since all entry points end
        // here.
        boolean notify = PermCheckUtil.getSysParamAuthorityChangeNotice();
        if(notify) {
            // Both caches are cleared for the same user list, so function rights and data rights
            // are reloaded together.
            FormConfigFactory.cancelShowFormRights(influencedUser);
            FormConfigFactory.cancelShowFormDataRights(influencedUser);
        } else {
            LOGGER.info("The authority change notice switch has been disabled.");
        }
    }
}
