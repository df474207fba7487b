// Stand-in for the HR base platform's kinds of privacy data subject.
package kd.hr.hbp.common.enums;

public enum DataSubjectIdTypeEnum {
    PERSONID("personid"),
    CANDIDATEID("candidateid"),
    RESUMEID("resumeid");

    private final String name;

    DataSubjectIdTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
