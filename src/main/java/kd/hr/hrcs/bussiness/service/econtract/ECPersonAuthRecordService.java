/*
 * Stores and looks up personal authentication records. saveAuthRecord writes a new record in
 * status "2". queryAuthUserInfo finds the newest record that matches a person, the three hash
 * values and a status. authSuccess moves a record to "0" and sets its pass time. Lookups and saves
 * both run ParamsUtil.setSignReqParam on the request before reading its values.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hrcs.bussiness.util.ParamsUtil;

/**
 * 个人认证记录：按自然人或候选人及认证三要素（姓名、手机号、证件号的 SHA-256 值）保存；
 * 认证状态 "2" 认证中，"0" 认证通过。
 */
public class ECPersonAuthRecordService {

    public static final String STATUS_PASSED = "0";
    public static final String STATUS_AUTHING = "2";

    /**
     * One helper for the record entity, shared by every method.
     */
    private static final HRBaseServiceHelper AUTH_RECORD = new HRBaseServiceHelper("hrcs_personauthrecord");

    private ECPersonAuthRecordService() {
    }

    /**
     * 该人员、三要素相同且处于给定状态的最近一条认证记录，没有时为 null。
     */
    public static DynamicObject queryAuthUserInfo(SignReqParam signReqParam, String authStatus) {
        ParamsUtil.setSignReqParam(signReqParam);
        // The natural person id is used when it is set and non-zero. Otherwise the candidate id is
        // used, so naturalId 0 with candidateId 55 filters on candidateid = 55.
        QFilter person = signReqParam.getNaturalId() != null && signReqParam.getNaturalId() != 0L
                ? new QFilter("naturalid", "=", signReqParam.getNaturalId())
                : new QFilter("candidateid", "=", signReqParam.getCandidateId());
        // All five conditions must hold, so a change to any of name, mobile or identity misses
        // older records.
        QFilter[] filters = {person, new QFilter("namehash", "=", signReqParam.getNameMd5Val()),
            new QFilter("mobilehash", "=", signReqParam.getMobileMd5Val()),
            new QFilter("identityhash", "=", signReqParam.getIdentityMd5Val()), new QFilter("authstatus", "=", authStatus)};
        // Sorting by createtime descending puts the latest of several matches at index 0.
        DynamicObject[] records = AUTH_RECORD.loadDynamicObjectArray(filters, "createtime desc");
        return records == null || records.length == 0 ? null : records[0];
    }

    /**
     * Returns null both when no record matches and when the matching record has no userid.
     */
    public static String queryUserId(SignReqParam signReqParam, String authStatus) {
        DynamicObject record = queryAuthUserInfo(signReqParam, authStatus);
        return record == null ? null : record.getString("userid");
    }

    /**
     * 记下发起的认证（认证中）。
     */
    public static void saveAuthRecord(SignReqParam signReqParam, String userId, String authUrl) {
        // Both person ids are stored as given, whichever one a later lookup filters on.
        ParamsUtil.setSignReqParam(signReqParam);
        DynamicObject record = AUTH_RECORD.generateEmptyDynamicObject();
        record.set("naturalid", signReqParam.getNaturalId());
        record.set("candidateid", signReqParam.getCandidateId());
        record.set("namehash", signReqParam.getNameMd5Val());
        record.set("mobilehash", signReqParam.getMobileMd5Val());
        record.set("identityhash", signReqParam.getIdentityMd5Val());
        record.set("userid", userId);
        record.set("authurl", authUrl);
        // A new record always starts in progress, and only authSuccess moves it to passed.
        record.set("authstatus", STATUS_AUTHING);
        record.set("createtime", new Date());
        AUTH_RECORD.saveOne(record);
    }

    /**
     * 认证通过。
     */
    public static void authSuccess(DynamicObject record) {
        // Changes the passed object and writes it back, so it must be a record loaded from this
        // entity and carry its primary key, such as one from queryAuthUserInfo.
        record.set("authstatus", STATUS_PASSED);
        record.set("passtime", new Date());
        AUTH_RECORD.updateOne(record);
    }
}
