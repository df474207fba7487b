// Stand-in for the HR base platform's index field kinds; NESTED holds rows of sub-fields.
package kd.hr.hbp.business.service.query.es;

public enum EsDataType {
    KEYWORD, NESTED
}
