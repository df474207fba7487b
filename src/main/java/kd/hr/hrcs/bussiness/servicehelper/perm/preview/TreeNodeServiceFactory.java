/*
 * Maps a tree kind to a new service instance: "funcDim" and "bizOrg" share BizOrgServiceImpl, and
 * any unmatched string yields null, which callers must check.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

public class TreeNodeServiceFactory {

    public static TreeNodeService getTreeNodeService(String identify) {
        switch (identify) {
            case "funcDim":
            case "bizOrg":
                return new BizOrgServiceImpl();
            case "orgTeam": {
                return new OrgTeamServiceImpl();
            }
            case "common": {
                return new CommonTreeNodeServiceImpl();
            }
            default:
                return null;
        }
    }
}
