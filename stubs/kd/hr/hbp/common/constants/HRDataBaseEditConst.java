// Stand-in for the HR base platform's common field names of base-data edit pages.
package kd.hr.hbp.common.constants;

public interface HRDataBaseEditConst {
    String ID = "id";
    String NUMBER = "number";
    String NAME = "name";
    String ENABLE = "enable";
    String STATUS = "status";
}
