package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;

/**
 * 回调事件处理
 */
public interface CallBackEvent {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless an implementation overrides it; callers rely on the override to
        // detect unsupported callback handling.
        return true;
    }

    /**
     * 新增印章回调
     * @param msg 回调消息内容
     * @return 响应消息
     */
    String sealCreate(String msg);

    /**
     * 印章生成回调
     *
     * @param msg 回调消息内容
     * @param type 哪个平台的事件
     * @return 响应消息
     */
    String sealVerify(String msg, CallBackEventType type);

    /**
     * 企业信息审核回调
     *
     * @param msg 回调消息内容
     */
    void corporateAuth(String msg);

    /**
     * 签署方签署回调
     * @param msg 回调消息内容
     */
    void signTaskSigned(String msg);

    /**
     * 签署失败回调
     * @param msg 回调消息内容
     */
    void signTaskSignFailed(String msg);

    /**
     * 签署拒绝回调
     * @param msg 回调消息内容
     */
    void signTaskSignRejected(String msg);

    /**
     * 签署任务完成回调
     * @param msg 回调消息内容
     */
    void signTaskSignFinished(String msg);

    /**
     * 授权免验证签回调
     * @param msg 回调消息内容
     */
    void sealAuthorizeFreeSign(String msg);

}
