package kd.hr.hrcs.common.model;

import java.util.List;

/**
 * How far a dimension reaches on an entity property: its authorisation range and the organisation classes it crosses to.
 */
public class DimEft {

    /**
     * Every field is set once, in the constructor. There are no setters. crossot is stored as
     * given, not copied.
     */
    private String authRange;
    private List<Long> crossot;
    private String propKey;
    private Long dimensionId;

    public DimEft(String authRange, List<Long> crossot, String propKey, Long dimensionId) {
        this.authRange = authRange;
        this.crossot = crossot;
        this.propKey = propKey;
        this.dimensionId = dimensionId;
    }

    public String getAuthRange() {
        return authRange;
    }

    public List<Long> getCrossot() {
        return crossot;
    }

    public String getPropKey() {
        return propKey;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}
