/*
 * Lists every e-signature service the system knows, each tying an API interface class to a must
 * flag and to a name and a description text. The constructor derives the remaining fields: the key
 * comes from the constant's name and the interface string from the class name, so neither can
 * drift from the entry. findClassByInterFace turns that stored string back into the class, and
 * isMust reads the flag. Of the fourteen entries, three are flagged "2" (CORPORATE_SEAL_CUD,
 * ACROSS_CORPORATE_AUTH, REMIND_SIGN_TASK) and the other eleven "1".
 */
package kd.hr.hrcs.bussiness.service.esign.enu;

import kd.hr.hbp.business.function.MultiLangEnumBridge;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.api.RemindSignTask;

/**
 * 签章系统服务枚举
 */
public enum ServiceEnum {
    /**
     * 企业授权
     */
    CORPORATE_AUTH(CorporateAuth.class, "1",
            new MultiLangEnumBridge("企业授权",
                    HrcsBusinessRes.ServiceEnum_1.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业授权接口描述",
                    HrcsBusinessRes.ServiceEnum_21.resId(),
                    "hrmp-hrcs-business")
    ),
    /**
     * 企业印章查询
     */
    CORPORATE_SEAL_QUERY(CorporateSealQuery.class, "1",
            new MultiLangEnumBridge("企业印章查询",
                    HrcsBusinessRes.ServiceEnum_2.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业印章查询接口描述",
                    HrcsBusinessRes.ServiceEnum_22.resId(),
                    "hrmp-hrcs-business")

    ),
    /**
     * 企业印章增删改
     */
    CORPORATE_SEAL_CUD(CorporateSealCUD.class, "2",
            new MultiLangEnumBridge("企业印章增删改",
                    HrcsBusinessRes.ServiceEnum_3.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业印章增删改接口描述",
                    HrcsBusinessRes.ServiceEnum_23.resId(),
                    "hrmp-hrcs-business")
    ),
    /**
     * 企业印章授权
     */
    ACROSS_CORPORATE_AUTH(AcrossCorporateAuth.class, "2",
            new MultiLangEnumBridge("企业印章授权",
                    HrcsBusinessRes.ServiceEnum_4.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业印章授权接口描述",
                    HrcsBusinessRes.ServiceEnum_24.resId(),
                    "hrmp-hrcs-business")

    ),
    /**
     * 创建签署任务
     */
    INITIATE_SIGN_TASK(InitiateSignTask.class, "1",
            new MultiLangEnumBridge("创建签署任务",
                    HrcsBusinessRes.ServiceEnum_5.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("创建签署任务接口描述",
                    HrcsBusinessRes.ServiceEnum_25.resId(),
                    "hrmp-hrcs-business")

    ),
    /**
     * 获取签署链接
     */
    OBTAIN_SIGN_LINK(ObtainSignLink.class, "1",
            new MultiLangEnumBridge("获取签署链接",
                    HrcsBusinessRes.ServiceEnum_6.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("获取签署链接接口描述",
                    HrcsBusinessRes.ServiceEnum_26.resId(),
                    "hrmp-hrcs-business")

    ),

    /**
     * 企业签署
     */
    CORP_SIGN_TASK(CorpSignTask.class, "1",
            new MultiLangEnumBridge("企业签署",
                    HrcsBusinessRes.ServiceEnum_7.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业签署接口描述",
                    HrcsBusinessRes.ServiceEnum_27.resId(),
                    "hrmp-hrcs-business")
    ),
    /**
     * 获取签署状态
     */
    QUERY_SIGN_TASK(QuerySignTask.class, "1",
            new MultiLangEnumBridge("获取签署状态",
                    HrcsBusinessRes.ServiceEnum_8.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("获取签署状态接口描述",
                    HrcsBusinessRes.ServiceEnum_28.resId(),
                    "hrmp-hrcs-business")

    ),
    /**
     * 催办签署任务
     */
    REMIND_SIGN_TASK(RemindSignTask.class, "2",
            new MultiLangEnumBridge("催办签署任务",
                    HrcsBusinessRes.ServiceEnum_9.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("催办签署任务接口描述",
                    HrcsBusinessRes.ServiceEnum_29.resId(),
                    "hrmp-hrcs-business")
    ),
    /**
     * 合同预览/下载
     */
    DOWNLOAD_SIGN_FILE(DownLoadSignFile.class, "1",
            new MultiLangEnumBridge("合同预览/下载",
                    HrcsBusinessRes.ServiceEnum_10.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("合同预览/下载接口描述",
                    HrcsBusinessRes.ServiceEnum_30.resId(),
                    "hrmp-hrcs-business")

    ),
    /**
     * 批量签署
     */
    BATCH_INITIATE_SIGN_TASK(BatchInitiateSignTask.class, "1",
            new MultiLangEnumBridge("批量签署",
                    HrcsBusinessRes.ServiceEnum_11.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("批量签署接口描述",
                    HrcsBusinessRes.ServiceEnum_31.resId(),
                    "hrmp-hrcs-business")
    ),
    /**
     * 撤销签署任务
     */
    CANCEL_SIGN_TASK(CancelSignTask.class, "1",
            new MultiLangEnumBridge("撤销签署任务",
                    HrcsBusinessRes.ServiceEnum_12.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("撤销签署任务接口描述",
                    HrcsBusinessRes.ServiceEnum_32.resId(),
                    "hrmp-hrcs-business")
    ),
    /**
     * 解除签署任务
     */
    DISUSE_SIGN_TASK(DisuseSignTask.class, "1",
            new MultiLangEnumBridge("解除签署任务",
                    HrcsBusinessRes.ServiceEnum_13.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("解除签署任务接口描述",
                    HrcsBusinessRes.ServiceEnum_33.resId(),
                    "hrmp-hrcs-business")

    ),
    /**
     * 回调事件
     */
    CALLBACK_EVENT(CallBackEvent.class, "1",
            new MultiLangEnumBridge("回调事件",
                    HrcsBusinessRes.ServiceEnum_14.resId(),
                    "hrmp-hrcs-business"),
            new MultiLangEnumBridge("回调事件接口描述",
                    HrcsBusinessRes.ServiceEnum_34.resId(),
                    "hrmp-hrcs-business")
    );


    /**
     * Holds the resolved name text, fixed when the enum is initialised.
     */
    private final String srvName;
    /**
     * Equal to name(), so renaming a constant changes the key it reports.
     */
    private final String srvKey;
    /**
     * Holds the class name, for example kd.hr.hrcs.bussiness.service.esign.api.CorporateAuth for
     * CORPORATE_AUTH; findClassByInterFace matches on this string.
     */
    private final String interFace;
    /**
     * A raw Class, so callers receive it without a type parameter.
     */
    private final Class interFaceClass;
    /**
     * Is "1" or "2" in every entry, matching ESignSPMgrEditPage.MUSTFLAG_Y and MUSTFLAG_N; only
     * "1" makes isMust true.
     */
    private final String mustFlag;
    private final String srvDesc;

    /**
     * Runs once per constant, in declaration order, while the enum class initialises.
     */
    ServiceEnum(Class interFaceClass, String mustFlag, MultiLangEnumBridge multiLangEnumBridgeSrvName, MultiLangEnumBridge multiLangEnumBridgeSrvDesc) {
        this.interFaceClass = interFaceClass;

        // Both texts are read from their bridges here and kept; later calls to getSrvName or
        // getSrvDesc return these stored strings rather than asking the bridges again.
        this.srvDesc = multiLangEnumBridgeSrvDesc.getDescription();
        this.srvName = multiLangEnumBridgeSrvName.getDescription();
        // name() works inside the constructor because the enum base class sets the constant's name
        // before this body runs.
        this.srvKey = this.name();
        this.interFace = interFaceClass.getName();
        this.mustFlag = mustFlag;
    }

    public String getSrvName() {
        return this.srvName;
    }

    /**
     * Returns name(), so passing the result to ServiceEnum.valueOf gives the constant back.
     */
    public String getSrvKey() {
        return this.srvKey;
    }

    public String getInterFace() {
        return this.interFace;
    }

    /**
     * Paired with getInterFace: passing that string to findClassByInterFace yields this same
     * class.
     */
    public Class getInterFaceClass() {
        return this.interFaceClass;
    }

    /**
     * Returns the raw flag; isMust is the boolean view of the same value.
     */
    public String getMustFlag() {
        return this.mustFlag;
    }

    public String getSrvDesc() {
        return this.srvDesc;
    }

    /**
     * Scans values() in declaration order and returns the class of the first entry whose interface
     * string equals the argument. For "kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask" it
     * returns InitiateSignTask.class.
     */
    public static Class findClassByInterFace(String interFace) {
        for (ServiceEnum enu : ServiceEnum.values()) {
            // Calling equals on the stored string means a null argument fails every comparison
            // instead of throwing.
            if (enu.interFace.equals(interFace)) {
                return enu.getInterFaceClass();
            }
        }
        // Returns null for any unknown or null name, so callers must check the result before using
        // the class.
        return null;
    }


    /**
     * Puts the literal first in the comparison; CORPORATE_AUTH ("1") gives true and
     * REMIND_SIGN_TASK ("2") gives false.
     */
    public boolean isMust() {
        return "1".equals(this.mustFlag);
    }
}
