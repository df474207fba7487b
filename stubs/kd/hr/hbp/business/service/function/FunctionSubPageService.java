// Stand-in for the HR base platform's formula page service: shows field numbers of an expression
// as "[field name]" and parses a shown expression back into field numbers, with the fields it
// references; a field name it does not know or unbalanced brackets are reported in errMsg.
package kd.hr.hbp.business.service.function;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

public class FunctionSubPageService {
    private static final Pattern SHOWN_FIELD = Pattern.compile("\\[[^\\[\\]]*]");

    /** Each field number (the longest first) outside "[...]" becomes "[its name]". */
    public String replaceFieldName(String expr, List<Map<String, Object>> fieldList) {
        if (expr == null || fieldList == null) {
            return expr;
        }
        List<Map<String, Object>> fields = new ArrayList<>(fieldList);
        fields.sort(Comparator.comparingInt((Map<String, Object> f) -> String.valueOf(f.get("fieldNumber")).length()).reversed());
        String result = expr;
        for (Map<String, Object> field : fields) {
            String number = String.valueOf(field.get("fieldNumber"));
            String name = String.valueOf(field.get("fieldName"));
            result = result.replaceAll("(?<![\\w\\[.])" + Pattern.quote(number) + "(?![\\w\\]])", Matcher.quoteReplacement("[" + name + "]"));
        }
        return result;
    }

    /** {"expr": the expression with field numbers, "refFieldNums": the numbers it references}. */
    public Map<String, Object> parseFunctionExpr(StringBuilder errMsg, String expr, String fieldMapJson) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, String> fieldMap = fieldMapJson == null ? new LinkedHashMap<>()
            : JSON.parseObject(fieldMapJson, new com.alibaba.fastjson.TypeReference<Map<String, String>>() { });
        String text = expr == null ? "" : expr;
        int depth = 0;
        for (char c : text.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0) {
            errMsg.append("unbalanced brackets in ").append(text).append(';');
        }
        Set<String> refs = new LinkedHashSet<>();
        StringBuffer parsed = new StringBuffer();
        Matcher matcher = SHOWN_FIELD.matcher(text);
        while (matcher.find()) {
            String number = fieldMap.get(matcher.group());
            if (number == null) {
                errMsg.append("unknown field ").append(matcher.group()).append(';');
                number = matcher.group();
            } else {
                refs.add(number);
            }
            matcher.appendReplacement(parsed, Matcher.quoteReplacement(number));
        }
        matcher.appendTail(parsed);
        result.put("expr", parsed.toString());
        result.put("refFieldNums", new ArrayList<>(refs));
        return result;
    }
}
