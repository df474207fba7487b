/*
 * The code from getCategoryType() is always the constant's name in lower case, for example
 * OFFICIAL_SEAL gives "official_seal". Sending name() instead would not match.
 */
package kd.hr.hrcs.esign3rd.fadada.enums.seal;

/**
 * 服务商的印章类别。
 */
public enum SealCategoryTypeEnum {
    OFFICIAL_SEAL("official_seal"),
    CONTRACT_SEAL("contract_seal"),
    HR_SEAL("hr_seal"),
    FINANCIAL_SEAL("financial_seal"),
    LEGAL_REPRESENTATIVE_SEAL("legal_representative_seal"),
    OTHER("other");

    private final String categoryType;

    SealCategoryTypeEnum(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getCategoryType() {
        return categoryType;
    }
}
