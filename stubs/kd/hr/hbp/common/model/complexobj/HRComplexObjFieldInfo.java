// Stand-in for the HR base platform's selected field of a complex object: path, alias, type.
package kd.hr.hbp.common.model.complexobj;

public class HRComplexObjFieldInfo {
    private final String fullPath;
    private final String selectFlag;
    private final String alias;
    private DataTypeEnum dataType = DataTypeEnum.STRING;

    public HRComplexObjFieldInfo(String fullPath, String selectFlag, String alias) {
        this.fullPath = fullPath;
        this.selectFlag = selectFlag;
        this.alias = alias;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getSelectFlag() {
        return selectFlag;
    }

    public String getAlias() {
        return alias;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return fullPath + " as " + alias;
    }
}
