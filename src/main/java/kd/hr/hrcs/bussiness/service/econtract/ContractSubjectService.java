/*
 * Looks up records of the contractsubject entity by accounting organization, primary key or
 * kdappid. On top of these lookups it finds the top organization among audited, enabled and
 * authenticated subjects, and decides whether a signature is available for an organization. Each
 * method issues its own query, and no state is kept between calls.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class ContractSubjectService {
    private static final String CONTRACTSUBJECT = "contractsubject";

    public static boolean fiorgExists(Long fiorg) {

        // A subject counts only when it is audited (status C), enabled and authenticated, all
        // three at once.
        QFilter[] qFilters = new QFilter[] {
                new QFilter("fiorg", "=", fiorg),
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1"),
                new QFilter("isauthed", "=", "1")
        };
        return QueryServiceHelper.exists(CONTRACTSUBJECT, qFilters);
    }

    public static String queryKeyByKdAppid(String kdappid) {
        QFilter kdappidFilter = new QFilter("kdappid", "=", kdappid);
        DynamicObject object = BusinessDataServiceHelper.loadSingle(CONTRACTSUBJECT, "id,uuid", new QFilter[]{kdappidFilter});
        // null when no subject has this kdappid.
        if (object == null) {
            return null;
        }
        return object.getString("uuid");
    }

    public static DynamicObject queryContractByOrg(Long fiorg) {
        String selectField = "id,fiorg,signprovider,kdappid,uuid,appid,signatureid";
        // Only authentication is required here, so a disabled or unaudited subject can match,
        // unlike in fiorgExists.
        QFilter[] qFilters = new QFilter[] {
                new QFilter("fiorg", "=", fiorg),
                new QFilter("isauthed", "=", "1")
        };
        return BusinessDataServiceHelper.loadSingle(CONTRACTSUBJECT, selectField, qFilters);
    }

    public static DynamicObject queryContractByPk(Long pk) {
        String selectField = "id,fiorg,signprovider,kdappid,uuid,appid,signatureid";
        return BusinessDataServiceHelper.loadSingle(pk, CONTRACTSUBJECT, selectField);
    }

    public static Long queryFiorg(Long pk) {
        String selectField = "id,fiorg";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, CONTRACTSUBJECT, selectField);
        // fiorg is a reference, so its id is read through fiorg.id.
        return dynamicObject.getLong("fiorg.id");
    }

    /**
     * 在已审核、已启用且已认证的合同主体中，按组织结构长编码排序取最顶层的核算组织
     *
     * @return 顶层核算组织id，没有时为0
     */
    public static Long queryTopFiorg() {
        QFilter[] qFilters = new QFilter[] {
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1"),
                new QFilter("isauthed", "=", "1")
        };
        Long fiorg = 0L;
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(CONTRACTSUBJECT, "id,fiorg", qFilters);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            Set<Long> fiOrgs = Arrays.stream(dynamicObjects).map(dyo -> dyo.getLong("fiorg.id")).collect(Collectors.toSet());
            // 二次处理，按长编码排序找到顶层核算组织
            DynamicObject[] orgStruct = BusinessDataServiceHelper.load("bos_org_structure","id,org", new QFilter("org", "in", fiOrgs).toArray(), "longnumber", 1);
            if (orgStruct != null && orgStruct.length > 0) {
                fiorg = orgStruct[0].getLong("org.id");
            }
        }
        return fiorg;
    }

    public static boolean isUploadSignature(Long fiorg) {
        DynamicObject contractSubject = queryContractByOrg(fiorg);
        // No authenticated subject for the org gives false before the app parameter is even
        // loaded.
        if (contractSubject == null) {
            return false;
        } else {
            Long signatureid = contractSubject.getLong("signatureid");
            // 从系统参数获取是否使用系统默认印章
            Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", Long.valueOf(RequestContext.get().getOrgId())));
            // A true defaultsignature app parameter, loaded for the current request's org, makes
            // the answer true whatever signatureid holds.
            if (paramsMap != null) {
                Object defaultsignature = paramsMap.get("defaultsignature");
                if (ObjectUtils.isNotEmpty(defaultsignature)) {
                    boolean defaultFlag = (boolean) defaultsignature;
                    if (defaultFlag) {
                        return true;
                    }
                }
            }
            // Otherwise a signature counts as uploaded only when signatureid is neither null nor
            // 0.
            if (longIsEmpty(signatureid)) {
                return false;
            } else {
                return true;
            }
        }

    }

    private static boolean longIsEmpty(Long naturalId){
        return naturalId == null || naturalId == 0L;
    }
}
