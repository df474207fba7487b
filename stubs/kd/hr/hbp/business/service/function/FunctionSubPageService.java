// Stand-in for the HR base platform's formula editor service: formulas are shown with field
// names in brackets ("[Base salary]*12") and kept with field numbers ("pl42*12").
package kd.hr.hbp.business.service.function;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.ILocaleString;

public class FunctionSubPageService {
    private static final Pattern NAME = Pattern.compile("\\[[^\\[\\]]*]");

    /** Shows each field number of a kept formula as its bracketed name. */
    public String replaceFieldName(String expr, List<Map<String, Object>> fieldList) {
        if (expr == null) {
            return null;
        }
        List<Map<String, Object>> fields = new ArrayList<>(fieldList);
        fields.sort(Comparator.comparing(f -> -String.valueOf(f.get("fieldNumber")).length()));
        String result = expr;
        for (Map<String, Object> field : fields) {
            Object name = field.get("fieldName");
            String text = name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : String.valueOf(name);
            result = result.replaceAll("\\b" + Pattern.quote(String.valueOf(field.get("fieldNumber"))) + "\\b",
                Matcher.quoteReplacement("[" + text + "]"));
        }
        return result;
    }

    /**
     * Reads a shown formula: each bracketed name becomes its field number ("expr"), the numbers
     * used are listed ("refFieldNums"); an unknown name or unbalanced brackets go to errMsg.
     */
    public Map<String, Object> parseFunctionExpr(StringBuilder errMsg, String expr, String fieldMapJson) {
        Map<String, String> fieldMap = JSON.parseObject(fieldMapJson, LinkedHashMap.class);
        Map<String, Object> result = new LinkedHashMap<>();
        List<String> refs = new ArrayList<>();
        StringBuffer kept = new StringBuffer();
        Matcher m = NAME.matcher(expr == null ? "" : expr);
        while (m.find()) {
            String number = fieldMap.get(m.group());
            if (number == null) {
                errMsg.append("unknown field ").append(m.group()).append(';');
                number = m.group();
            } else if (!refs.contains(number)) {
                refs.add(number);
            }
            m.appendReplacement(kept, Matcher.quoteReplacement(number));
        }
        m.appendTail(kept);
        int depth = 0;
        for (char c : kept.toString().toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0 || kept.indexOf("[") >= 0 || kept.indexOf("]") >= 0) {
            errMsg.append("unbalanced brackets in ").append(expr).append(';');
        }
        result.put("expr", kept.toString());
        result.put("refFieldNums", refs);
        return result;
    }
}
