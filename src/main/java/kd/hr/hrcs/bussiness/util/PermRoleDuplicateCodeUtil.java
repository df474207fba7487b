/*
 * Orders child nodes of a permission tree and supplies small helpers for role editing forms.
 * sortForAddNodes picks a strategy from the first node's key. Entity nodes are rebuilt into a new
 * list that follows the app's sorted menu, and leftover nodes are sorted by display name. Other
 * nodes are sorted in place by the code that getPermItemInfoMap reads from the page cache. When no
 * code is found, they fall back to id or key order. getPermItemInfoMap seeds that cache with an
 * empty JSON map when it holds nothing.
 */
package kd.hr.hrcs.bussiness.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermTreeUtil;

public class PermRoleDuplicateCodeUtil {

    private static final String ROLEORG = "roleorg";

    /**
     * Builds the identity index array {0, 1, ..., rowCount-1}; for example, rowCount 3 gives
     * {0,1,2}, and 0 gives an empty array.
     */
    public static int[] getIntArray(int rowCount) {
        int[] intArray=new int[rowCount];
        for(int i=0;i<intArray.length;i++){
            intArray[i]=i;
        }
        return intArray;
    }

    public static void confirmCallBack(MessageBoxClosedEvent event, IFormView view){
        String callBackId = event.getCallBackId();
        // Closes the client form only when both hold: the callback id is "continue_close" and the
        // user answered Yes; every other callback or answer is ignored.
        if(callBackId.equals("continue_close") && event.getResult() == MessageBoxResult.Yes){
            PermFormCommonUtil.closeClientForm(view);
        }
    }

    /**
     * 权限项排序
     */
    public static List<Map.Entry<String, String>> sortForAddNodes(List<Map.Entry<String, String>> childNodeMapList, PermPageCacheUtil permPageCacheUtil){
        if(childNodeMapList == null || childNodeMapList.size() ==0){
            return new ArrayList<>();
        }
        // Only the first entry's key chooses the branch, so a mixed list is handled entirely by
        // the strategy of its first node.
        Map.Entry<String, String> childNodeMap = childNodeMapList.get(0);
        String childNodeId = childNodeMap.getKey();
        if(childNodeId.contains("#entity")){//业务实体
            List<Map.Entry<String, String>> newChildNodeMapList = new ArrayList<>();
            // Matched entries are removed from childNodeMapList, so the caller's list is left
            // holding only the unmatched ones.
            handleContainsNodeId(childNodeId, childNodeMapList, newChildNodeMapList);
            return newChildNodeMapList;
        }else{//功能权限的权限项
            // Sorts the caller's list in place, and that same list is returned.
            sortChildNodeMapList(permPageCacheUtil,childNodeMapList);
        }
        return childNodeMapList;
    }

    /**
     * 权限项按照缓存中的编码排序，无编码时按权限项id排序
     */
    private static void sortChildNodeMapList(PermPageCacheUtil permPageCacheUtil, List<Map.Entry<String, String>> childNodeMapList) {
        Map<String, String> permItemInfoMap = getPermItemInfoMap(permPageCacheUtil);
        childNodeMapList.sort((o1, o2) -> {
            String key1 = o1.getKey();
            String key2 = o2.getKey();
            //功能权限的权限项，权限项id位于'|'与'@'之间
            if(key1.contains("#permItem")){
                // Only key1 is checked for "#permItem", and both keys are then cut between their
                // first '|' and first '@'; for example, "x|123@y#permItem" gives "123".
                String permItem1 = key1.substring(key1.indexOf('|')+1,key1.indexOf('@'));
                String permItem2 = key2.substring(key2.indexOf('|')+1,key2.indexOf('@'));
                // Uses the cached codes only when both ids have one. Otherwise the ids are
                // compared as strings, which is lexicographic, so "10" sorts before "9".
                if(permItemInfoMap != null && permItemInfoMap.get(permItem1) != null && permItemInfoMap.get(permItem2) != null ){
                    return permItemInfoMap.get(permItem1).compareTo(permItemInfoMap.get(permItem2));
                } else{
                    return permItem1.compareTo(permItem2);
                }
            }else{
                return key1.compareTo(key2);
            }
        });
    }

    /**
     * 按照应用菜单中的表单顺序排序，未匹配的节点按名称排在最后
     */
    private static void handleContainsNodeId(String childNodeId,
                                             List<Map.Entry<String, String>> childNodeMapList, List<Map.Entry<String, String>> newChildNodeMapList) {
        String appId = childNodeId.substring(childNodeId.indexOf('@')+1, childNodeId.indexOf('#'));
        List<AppMenuElement> listMenuNode = PermTreeUtil.getSortedMenuList(appId);
        for(AppMenuElement menuNode : listMenuNode){
            String formNum = menuNode.getFormNumber();
            if(StringUtils.isEmpty(formNum)){
                continue;
            }
            String entityNum = "";
            try {
                entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            }catch (Exception e){
                continue;
            }
            if(StringUtils.isEmpty(entityNum)) {
                continue;
            }

            // An "empty" entity type makes the form number itself the match key.
            if("empty".equals(entityNum)){
                entityNum = menuNode.getFormNumber();
            }

            Iterator<Map.Entry<String, String>> iter = childNodeMapList.iterator();
            while (iter.hasNext()){
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String entityNumFromChildNodeMap = key.substring(key.indexOf('|')+1, key.indexOf('@'));
                if(entityNumFromChildNodeMap.equals(entityNum)){
                    newChildNodeMapList.add(entry);
                    // Removing each matched entry means it is added once, at its first menu
                    // position; a later menu item for the same entity finds nothing.
                    iter.remove();
                }
            }

        }
        if(childNodeMapList.size()>0){
            // The collator uses the request language's locale, so leftover names sort the way that
            // language expects.
            Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());

            childNodeMapList.sort((e1, e2)->{
                String value1 = e1.getValue();
                String value2 = e2.getValue();

                return cltr.compare(value1, value2);
            });
        }
        // Nodes not matched to any menu form go after all menu-ordered nodes.
        newChildNodeMapList.addAll(childNodeMapList);

    }

    /**
     * 从页面缓存获取权限项id与编码的map，缓存为空时写入空map
     */
    public static Map<String,String> getPermItemInfoMap(PermPageCacheUtil permPageCacheUtil){
        Map<String,String> permItemInfoMap = null;
        String cache = permPageCacheUtil.get("pgCache_PermItemIdNumMap");
        // On an empty cache, an empty map is written so later calls find a value; that branch
        // returns a fresh mutable HashMap.
        if(StringUtils.isEmpty(cache)) {
            permItemInfoMap = new HashMap<>();
            permPageCacheUtil.put("pgCache_PermItemIdNumMap", SerializationUtils.toJsonString(permItemInfoMap));
        }else{
            permItemInfoMap = SerializationUtils.fromJsonString(cache,Map.class);
        }
        return permItemInfoMap;
    }

}
