/*
 * Caches rule-engine results under string keys, at most capacity entries. Access order makes both
 * get and put refresh an entry.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.ruleengine.PolicyResult;

/**
 * 规则引擎结果的最近最少使用缓存：超出容量时丢弃最久未用的结果
 */
public class LruPolicyCacheMap extends LinkedHashMap<String, List<PolicyResult>> {

    private static final long serialVersionUID = 1L;

    private final int capacity;

    public LruPolicyCacheMap(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, List<PolicyResult>> eldest) {
        // After each put, if the size exceeds capacity, the least recently used entry is dropped.
        // A capacity of 0 drops each new entry at once.
        return size() > capacity;
    }
}
