/*
 * Turns a dotted field path into display names read from the platform's entity metadata cache. The
 * public method walks the path part by part, and the private helper falls back to a part's number
 * when that part has no display name.
 */
package kd.hr.hrcs.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 实体字段树工具。
 */
public class EntityFieldTreeUtil {

    private EntityFieldTreeUtil() {
    }

    /**
     * 字段全路径（实体编码.[分录.]字段）的显示名：分录字段为“分录名.字段名”；withEntity 为真时前面再加实体名。
     * 找不到的字段原样返回路径。
     */
    public static String getDisplayNameContainsEntry(String fieldPath, Boolean withEntity) {
        String[] parts = fieldPath.split("\\.");
        if (parts.length < 2) {
            return fieldPath;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(parts[0]);
        StringBuilder name = new StringBuilder();
        if (Boolean.TRUE.equals(withEntity)) {
            name.append(displayName(entityType.getDisplayName(), parts[0])).append('.');
        }
        IDataEntityType owner = entityType;
        for (int i = 1; i < parts.length; i++) {
            // For "ent.entry.field", the first pass finds entry among the entity's properties.
            // owner then switches to that entry's item type, so the second pass looks up field
            // there and the result is "EntryName.FieldName".
            IDataEntityProperty property = owner == null ? null : owner.getProperties().get(parts[i]);
            if (property == null) {
                return fieldPath;
            }
            name.append(displayName(property.getDisplayName(), parts[i]));
            if (i < parts.length - 1) {
                name.append('.');
                owner = entityType.itemTypeOf(parts[i]);
            }
        }
        return name.toString();
    }

    private static String displayName(Object displayName, String number) {
        return displayName == null ? number : displayName.toString();
    }
}
