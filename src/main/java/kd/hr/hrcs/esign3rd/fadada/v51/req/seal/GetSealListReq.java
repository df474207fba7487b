/*
 * Asks for a corp's seal list, which can be narrowed by a nested filter on seal category.
 * listFilter stays null unless it is set.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import java.util.List;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * 查询企业印章列表。
 */
public class GetSealListReq extends BaseReq {

    private String openCorpId;
    private SealListFilter listFilter;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public SealListFilter getListFilter() {
        return listFilter;
    }

    public void setListFilter(SealListFilter listFilter) {
        this.listFilter = listFilter;
    }

    /**
     * 列表过滤条件：印章类别。
     */
    public static class SealListFilter {

        /**
         * Because this is a list, one filter can name several categories, unlike the single
         * categoryType on a seal or a create request.
         */
        private List<String> categoryType;

        public List<String> getCategoryType() {
            return categoryType;
        }

        public void setCategoryType(List<String> categoryType) {
            this.categoryType = categoryType;
        }
    }

}
