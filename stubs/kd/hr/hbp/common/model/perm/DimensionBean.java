// Stand-in for the HR base platform's dimension of a permission check, with the value being checked.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class DimensionBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long dimId;
    private final Object dimValue;
    private final String datasource;
    private final String entityType;
    private final String showType;
    private final boolean canContainSub;
    private final boolean longPrimaryKey;
    private final long buId;
    private final long hrBuId;

    public DimensionBean(long dimId, Object dimValue, String datasource, String entityType, String showType,
        boolean canContainSub, boolean longPrimaryKey, long buId, long hrBuId) {
        this.dimId = dimId;
        this.dimValue = dimValue;
        this.datasource = datasource;
        this.entityType = entityType;
        this.showType = showType;
        this.canContainSub = canContainSub;
        this.longPrimaryKey = longPrimaryKey;
        this.buId = buId;
        this.hrBuId = hrBuId;
    }

    public long getDimId() {
        return dimId;
    }

    public Object getDimValue() {
        return dimValue;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getShowType() {
        return showType;
    }

    public boolean isCanContainSub() {
        return canContainSub;
    }

    public boolean isLongPrimaryKey() {
        return longPrimaryKey;
    }

    public long getBuId() {
        return buId;
    }

    public long getHrBuId() {
        return hrBuId;
    }
}
