/*
 * Base class for e-contract API services. A subclass binds one contract subject at construction,
 * either looked up by org or passed in. Accessors expose the subject's app id, id and signature
 * id, and a signing API client built on demand. Every accessor goes through getContractSubject, so
 * a missing subject raises a business exception on first use, not at construction.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 电子合同 API 服务基类：按请求组织的合同主体取得签署服务的应用信息。
 */
public abstract class EContApiBase {

    private final DynamicObject contractSubject;

    /**
     * Cached per instance once built.
     */
    private HRContractApiService apiService;

    protected EContApiBase(Long fiorg) {
        // The lookup result may be null. That is only reported when an accessor runs.
        this(ContractSubjectService.queryContractByOrg(fiorg));
    }

    protected EContApiBase(DynamicObject contractSubject) {
        this.contractSubject = contractSubject;
    }

    /**
     * 合同主体对应的签署服务
     */
    protected HRContractApiService getApiService() {
        if (apiService == null) {
            // Built from the subject's appid and uuid on the first call and reused afterwards. The
            // subject is final, so the cached client stays consistent with it.
            apiService = new HRContractApiService(getCSAppid(), getContractSubject().getString("uuid"));
        }
        return apiService;
    }

    /**
     * 合同主体在签署服务中的应用 ID
     */
    public String getCSAppid() {
        return getContractSubject().getString("appid");
    }

    /**
     * 合同主体 ID
     */
    public long getCSId() {
        return getContractSubject().getLong("id");
    }

    /**
     * 合同主体的签章 ID
     */
    public long getCSSignatureId() {
        return getContractSubject().getLong("signatureid");
    }

    private DynamicObject getContractSubject() {
        // Guards every accessor, so each of them throws the same message when no contract subject
        // exists for the org.
        if (contractSubject == null) {
            throw new KDBizException(ResManager.loadKDString("未找到合同主体，请先至【系统服务云—第三方服务设置—电子签章服务—合同主体】中注册认证",
                    "EContApiBase_1", "hrmp-hrcs-business", new Object[0]));
        }
        return contractSubject;
    }

    protected boolean longIsEmpty(Long value) {
        // Null and 0 both count as empty, so longIsEmpty(0L) and longIsEmpty(null) are both true.
        return value == null || value == 0L;
    }
}
