// Stand-in for the platform's import log of one sheet: the errors logged per row number and the
// failures counted.
package kd.bos.entity.plugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Integer, List<String>> logCache = new TreeMap<>();
    private int failed;

    public ImportLogger log(Integer rowNum, String message) {
        logCache.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** The logged errors by row number. */
    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    public int getFailed() {
        return failed;
    }
}
