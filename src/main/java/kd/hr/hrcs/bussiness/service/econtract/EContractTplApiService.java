/*
 * Registers an HR contract template with the remote signing service. uploadTemplate maps the
 * template's signtype to the cloud sign type and builds keyword-anchored signature positions with
 * genEContTplPosition. It serializes them to JSON, sends them with a fixed provider string, and
 * returns the remote templateID or throws the remote message. Offsets are stored as whole
 * percentages, and percentParse turns them into decimal strings.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.common.model.econtract.EContTplPosition;
import kd.hr.hrcs.common.model.econtract.Position;
import kd.hr.hrcs.common.model.econtract.SignTypeEnum;

/**
 * 合同模板API服务
 * 1.上传合同模板
 */
public class EContractTplApiService extends EContApiBase {

    private static final Log LOGGER = LogFactory.getLog(EContractTplApiService.class);

    private static final String FIELD_CLOUDTEMP = "cloudtemp";

    /**
     * With no argument, the service is bound to the top fiorg returned by
     * ContractSubjectService.queryTopFiorg.
     */
    public EContractTplApiService() {
        super(ContractSubjectService.queryTopFiorg());
    }

    public EContractTplApiService(DynamicObject contractSubject) {
        super(contractSubject);
    }

    public EContractTplApiService(Long fiorg) {
        super(fiorg);
    }


    /**
     * 上传模板  返回的是模板ID
     */
    public String uploadTemplate(DynamicObject conTplInfo) throws KDBizException {
        String name = conTplInfo.getString("name");

        // 根据hrtemplate构建
        String cloudSignType = SignTypeEnum.getCloudType(conTplInfo.getString("signtype"));
        EContTplPosition position = genEContTplPosition(conTplInfo);
        String positionJson = SerializationUtils.toJsonString(position);

        Map<String, Object> returnData = getApiService().uploadTemplate(name, positionJson, "fadadaV30", cloudSignType);

        // Code 0 returns data.templateID. Any other code is logged with the template's number and
        // thrown as the remote msg.
        int code = Integer.parseInt(String.valueOf(returnData.get("code")));
        // code:0表示成功
        if (code == 0) {
            Map<String, Object> data = (Map<String, Object>) returnData.get("data");
            String templateId = (String) data.get("templateID");
            return templateId;
        } else {
            String msg = String.valueOf(returnData.get("msg"));
            LOGGER.error("econt*** upload e-contract hrtemplate number：{},error msg：{}", conTplInfo.getString("number"), msg);
            throw new KDBizException(msg);
        }
    }


    /**
     * 甲方签署位置
     */
    private Position getPartyPosition(DynamicObject dyo) {
        String keyword = dyo.getString("keyword");
        String offsetx = percentParse(dyo.getLong("offsetx"));
        String offsety = percentParse(dyo.getLong("offsety"));

        Position partyPosition = new Position(keyword, offsetx, offsety);
        // Each position starts with an empty remove-index list.
        partyPosition.setRemoveIndexList(new int[0]);
        return partyPosition;
    }

    /**
     * 印章自动添加到规定的关键字位置
     */
    private Position getLegalPosition(DynamicObject dyo) {
        // Uses the same offsets as the party A position, but anchors on the legalsealkey keyword
        // instead of keyword.
        String legalSealKey = dyo.getString("legalsealkey");
        String offsetx = percentParse(dyo.getLong("offsetx"));
        String offsety = percentParse(dyo.getLong("offsety"));

        Position partyPosition = new Position(legalSealKey, offsetx, offsety);
        partyPosition.setRemoveIndexList(new int[0]);
        return partyPosition;
    }

    /**
     * 百分比数值转小数：Long 5 --> "0.05"，解析失败返回 "0"
     */
    private String percentParse(Long percent) {
        // Locale.ROOT keeps parsing independent of the server locale. For example, 5 becomes "5%",
        // which parses to 0.05 and returns "0.05", and 150 gives "1.5". A null Long becomes
        // "null%", which fails to parse and returns "0".
        NumberFormat nf = NumberFormat.getPercentInstance(Locale.ROOT);
        String percentStr = percent + "%";
        Number parse;
        try {
            parse = nf.parse(percentStr);
        } catch (ParseException e) {
            return "0";
        }
        return String.valueOf(parse.floatValue());
    }

    /**
     * 乙方签署位置
     */
    private Position getPartyBPosition(DynamicObject dyo) {
        String keyword = dyo.getString("keyworddouble");
        String offsetx = percentParse(dyo.getLong("offsetxdouble"));
        String offsety = percentParse(dyo.getLong("offsetydouble"));

        Position partyBPosition = new Position(keyword, offsetx, offsety);
        partyBPosition.setRemoveIndexList(new int[0]);
        // The receiving-party position also gets index "0", which the sending-party positions do
        // not set.
        partyBPosition.setIndex("0");
        return partyBPosition;
    }

    /**
     * 生成合同模板位置类
     */
    private EContTplPosition genEContTplPosition(DynamicObject dyo) {
        EContTplPosition eContTplPosition = new EContTplPosition();
        String signtype = dyo.getString("signtype");

        // 1：企业单方签署；2：个人签名；3：双方签署
        if ("1".equals(signtype)) {
            eContTplPosition.addSendUserPosition(getPartyPosition(dyo));
        } else if ("2".equals(signtype)) {
            eContTplPosition.addReceiveUserPosition(getPartyBPosition(dyo));
        } else if ("3".equals(signtype)) {
            eContTplPosition.addSendUserPosition(getPartyPosition(dyo));
            eContTplPosition.addReceiveUserPosition(getPartyBPosition(dyo));
        }
        return eContTplPosition;
    }
}
