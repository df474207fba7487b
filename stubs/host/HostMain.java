// Host stand-in: starts the project's code as the platform would. It boots the stand-in host
// (entity store, H2 database from schema.sql, current user), loads the input, calls one entry
// and prints what came out. It computes nothing itself.
//
//   HostMain [--data FILE.json] [--sql FILE.sql] [--metadata DIR] [--user ID] [--show a,b]
//            task CLASS [key=value ...]
//            call CLASS#METHOD [JSON-ARGUMENT | @FILE.json | @FILE.json#NAME ...] [then METHOD [JSON-ARGUMENT ...] ...]
//            (CLASS#new makes an object with a constructor; after "then", "$N" is the result of step N)
// A page argument (IFormView, IDataModel, IPageCache) is a page JSON; a control argument is
// {"page": PAGE, "key": KEY}; the same "pageId" in several arguments names one page.
// An event argument (TreeNodeCheckEvent, LoadCustomControlMetasArgs ...) is {"source": CONTROL-ARGUMENT or
// PAGE, "field": value, ...}. A helper a plugin makes from its page (its one constructor argument a
// page, cache or model) is given as the page JSON; an entity type as the entity's name. The call's
// entity objects, maps, lists and StringBuilders, and all plain arguments of a method that gives
// nothing back, are printed after the call ("== arguments").
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public final class HostMain {
    private static final Map<String, FormPage> PAGES = new LinkedHashMap<>();
    /**
     * The arguments of the call as they are after it (the call may change them): its entity objects,
     * maps, lists and texts to fill in (StringBuilder), and all plain arguments of a method that
     * gives nothing back.
     */
    private static final List<Object> ARGUMENTS = new ArrayList<>();

    private HostMain() {
    }

    /** Ends with run's code; a failure of the start itself is printed and ends with 1. */
    public static void main(String[] args) {
        int code;
        try {
            code = run(args, System.out);
        } catch (Exception e) {
            e.printStackTrace();
            code = 1;
        }
        System.exit(code);
    }

    /** Runs one command line; returns 0, or 1 when the entry threw. */
    public static int run(String[] args, PrintStream out) throws Exception {
        List<String> data = new ArrayList<>();
        List<String> sql = new ArrayList<>();
        List<String> show = new ArrayList<>();
        List<String> entry = new ArrayList<>();
        long user = 1L;
        String metadata = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data":
                    data.add(args[++i]);
                    break;
                case "--sql":
                    sql.add(args[++i]);
                    break;
                case "--user":
                    user = Long.parseLong(args[++i]);
                    break;
                case "--show":
                    show.addAll(Arrays.asList(args[++i].split(",")));
                    break;
                case "--metadata":
                    metadata = args[++i];
                    break;
                default:
                    entry.add(args[i]);
            }
        }
        if (entry.size() < 2) {
            out.println("usage: HostMain [--data FILE.json] [--sql FILE.sql] [--metadata DIR] [--user ID] [--show a,b] "
                + "task CLASS [key=value ...] | call CLASS#METHOD [JSON ...]");
            return 2;
        }
        boot(user);
        Metadata.folder(metadata);
        for (String file : data) {
            loadData(read(file));
        }
        for (String file : sql) {
            Database.runScript(read(file));
        }
        int code = 0;
        Object result;
        try {
            result = "task".equals(entry.get(0)) ? runTask(entry.get(1), entry.subList(2, entry.size()))
                : entry.contains("then") ? callChain(entry.subList(1, entry.size()))
                : call(entry.get(1), entry.subList(2, entry.size()));
        } catch (InvocationTargetException e) {
            result = error(e.getCause());
            code = 1;
        } catch (RuntimeException e) {
            result = error(e);
            code = 1;
        }
        out.println("== result");
        out.println(Json.print(result));
        if (!ARGUMENTS.isEmpty()) {
            out.println("== arguments");
            out.println(Json.print(ARGUMENTS));
        }
        Map<String, FormPage> pages = new LinkedHashMap<>(PAGES);
        for (FormPage page : PAGES.values()) {
            if (page.getParentView() instanceof FormPage) {
                pages.putIfAbsent(page.getParentView().getPageId(), (FormPage) page.getParentView());
            }
        }
        for (FormPage page : pages.values()) {
            out.println("== page " + page.getPageId());
            out.println(Json.print(page.state()));
        }
        for (String name : show) {
            out.println("== " + name);
            out.println(Json.print(rows(name.trim())));
        }
        return code;
    }

    /** A fresh stand-in host: empty store, new database, the given current user. */
    public static void boot(long userId) {
        Store.reset();
        Database.reset();
        kd.hr.hbp.common.cache.HRAppCache.reset();
        kd.bos.mvc.cache.PageCache.reset();
        PAGES.clear();
        ARGUMENTS.clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        RequestContext.setDefault(context);
        LocalServers.start();
    }

    public static void loadData(String json) {
        Json.loadData(JSON.parseObject(LocalServers.fill(json), com.alibaba.fastjson.parser.Feature.OrderedField));
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> error(Throwable e) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", e.getClass().getSimpleName());
        error.put("message", e.getMessage());
        return error;
    }

    private static Object rows(String name) {
        if (Store.has(name)) {
            return Store.rows(name);
        }
        if (Database.hasTable(name)) {
            return Database.queryDataSet("select * from " + name, new Object[0]);
        }
        return new ArrayList<>();
    }

    private static Object runTask(String className, List<String> params) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, Object> map = new LinkedHashMap<>();
        for (String param : params) {
            int eq = param.indexOf('=');
            map.put(param.substring(0, eq), parse(param.substring(eq + 1)));
        }
        task.execute(RequestContext.get(), map);
        return task.feedback().isEmpty() ? "task finished" : task.feedback();
    }

    private static Object call(String target, List<String> args) throws Exception {
        int hash = target.indexOf('#');
        Class<?> type = Class.forName(target.substring(0, hash));
        String name = target.substring(hash + 1);
        if ("new".equals(name)) {
            return construct(type, args);
        }
        Exception lastProblem = null;
        List<Method> methods = new ArrayList<>(Arrays.asList(type.getMethods()));
        // an overload that takes a JSON list or object as such goes before one taking it as text
        methods.sort(java.util.Comparator.comparingInt(method -> jsonAsText(method, args)));
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values;
            try {
                values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), method.getGenericParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                lastProblem = e;
                continue;
            }
            Object instance = Modifier.isStatic(method.getModifiers()) ? null : instance(type);
            Object result = method.invoke(instance, values);
            for (Object value : values) {
                boolean page = value instanceof IFormView || value instanceof IDataModel || value instanceof IPageCache
                    || value instanceof kd.bos.form.control.Control || value instanceof java.util.EventObject;
                if (!page && (method.getReturnType() == void.class || value instanceof DynamicObject || value instanceof DynamicObject[]
                    || value instanceof Map || value instanceof java.util.Collection || value instanceof StringBuilder)) {
                    ARGUMENTS.add(value);
                }
            }
            return result;
        }
        throw new IllegalArgumentException("no public method " + target + " takes these " + args.size() + " arguments"
            + (lastProblem == null ? "" : ": " + lastProblem.getMessage()));
    }

    /**
     * CLASS#METHOD [ARG ...] then METHOD [ARG ...] ...: each further method is called on the result before it
     * ("$N.METHOD" on the result of step N, counted from 0; "CLASS#METHOD" as in the first step); an argument
     * "$N" is the result of step N, "$N.name" its property.
     */
    private static Object callChain(List<String> words) throws Exception {
        List<List<String>> steps = new ArrayList<>();
        steps.add(new ArrayList<>());
        for (String word : words) {
            if ("then".equals(word)) {
                steps.add(new ArrayList<>());
            } else {
                steps.get(steps.size() - 1).add(word);
            }
        }
        List<Object> results = new ArrayList<>();
        Object result = call(steps.get(0).get(0), steps.get(0).subList(1, steps.get(0).size()));
        results.add(result);
        for (List<String> step : steps.subList(1, steps.size())) {
            String name = step.get(0);
            Class<?> type = null;
            if (name.contains("#")) {
                // "CLASS#METHOD": a method of that class (made as above when not static)
                type = Class.forName(name.substring(0, name.indexOf('#')));
                name = name.substring(name.indexOf('#') + 1);
            } else if (name.startsWith("$")) {
                // "$N.METHOD": called on the result of step N (counted from 0)
                result = results.get(Integer.parseInt(name.substring(1, name.indexOf('.'))));
                name = name.substring(name.indexOf('.') + 1);
            }
            if (type != null && "new".equals(name)) {
                result = construct(type, step.subList(1, step.size()));
                results.add(result);
                continue;
            }
            if (type == null && result == null) {
                throw new IllegalArgumentException("no object to call " + name + " on");
            }
            Method found = null;
            Object[] values = null;
            for (Method method : (type != null ? type : result.getClass()).getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == step.size() - 1) {
                    try {
                        values = new Object[step.size() - 1];
                        for (int i = 0; i < values.length; i++) {
                            String argument = step.get(i + 1);
                            // "$N": the result of step N itself
                            values[i] = argument.matches("\\$\\d+(\\.\\w+)?") ? resultValue(results, argument)
                                : convert(argument, method.getGenericParameterTypes()[i]);
                        }
                        found = method;
                        break;
                    } catch (RuntimeException e) {
                        // try the next method of this name
                    }
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("no public method " + step.get(0) + " takes these " + (step.size() - 1) + " arguments");
            }
            found.setAccessible(true);
            if (type != null) {
                result = Modifier.isStatic(found.getModifiers()) ? null : instance(type);
            }
            result = found.invoke(result, values);
            results.add(result);
        }
        return result;
    }

    /** "$N" the result of step N; "$N.name" its property of that name (an entity object's own, else read through its getter). */
    private static Object resultValue(List<Object> results, String argument) throws Exception {
        int dot = argument.indexOf('.');
        Object value = results.get(Integer.parseInt(argument.substring(1, dot < 0 ? argument.length() : dot)));
        if (dot < 0) {
            return value;
        }
        String name = argument.substring(dot + 1);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(name);
        }
        return value.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(value);
    }

    /** CLASS#new [ARG ...]: an object made with the public constructor that takes these arguments. */
    private static Object construct(Class<?> type, List<String> args) throws Exception {
        for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() != args.size()) {
                continue;
            }
            try {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), constructor.getGenericParameterTypes()[i]);
                }
                return constructor.newInstance(values);
            } catch (RuntimeException e) {
                // try the next constructor
            }
        }
        throw new IllegalArgumentException("no public constructor of " + type.getName() + " takes these " + args.size() + " arguments");
    }

    private static int jsonAsText(Method method, List<String> args) {
        int count = 0;
        for (int i = 0; i < args.size() && i < method.getParameterCount(); i++) {
            String arg = args.get(i).trim();
            if (method.getParameterTypes()[i] == String.class && (arg.startsWith("[") || arg.startsWith("{"))) {
                count++;
            }
        }
        return count;
    }

    private static Object instance(Class<?> type) throws Exception {
        try {
            Method getInstance = type.getMethod("getInstance");
            if (Modifier.isStatic(getInstance.getModifiers())) {
                return getInstance.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            // made with its constructor
        }
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object parse(String text) {
        Object json;
        try {
            json = JSON.parse(text, com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (RuntimeException e) {
            return text;
        }
        return longs(json);
    }

    /** JSON whole numbers are taken as long integers, the type the platform's ids have; {"$date": TEXT} is a date. */
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONObject && ((JSONObject) value).size() == 1 && ((JSONObject) value).containsKey("$date")) {
            return Values.toDate(((JSONObject) value).get("$date"));
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            object.replaceAll((k, v) -> longs(v));
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            array.replaceAll(HostMain::longs);
        }
        return value;
    }

    private static Object convert(String argument, Type type) {
        String text = argument;
        if (argument.startsWith("@")) {
            try {
                // "@FILE.json#NAME" is the value named NAME in the file's object
                int part = argument.indexOf(".json#");
                text = part < 0 ? read(argument.substring(1))
                    : JSON.toJSONString(JSON.parseObject(read(argument.substring(1, part + 5)),
                        com.alibaba.fastjson.parser.Feature.OrderedField).get(argument.substring(part + 6)));
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read " + argument, e);
            }
        }
        text = LocalServers.fill(text);
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
            : type instanceof Class ? (Class<?>) type : Object.class;
        if (raw == String.class) {
            Object parsed = parse(text);
            return parsed instanceof String || "null".equals(text) ? parsed : text;
        }
        Object parsed = parse(text);
        if (parsed == null && !raw.isPrimitive()) {
            return null;
        }
        if (IFormView.class.isAssignableFrom(raw) || raw == IDataModel.class || raw == IPageCache.class) {
            FormPage page = page((JSONObject) parsed);
            return raw == IDataModel.class ? page.getModel() : raw == IPageCache.class ? page.getPageCache() : page;
        }
        if (parsed instanceof JSONObject && ((JSONObject) parsed).containsKey("pageId") && hasPageCacheConstructor(raw)) {
            // an object that works on a page's cache (made with its IPageCache constructor)
            try {
                return raw.getConstructor(IPageCache.class).newInstance(page((JSONObject) parsed).getPageCache());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot make " + raw.getName() + " on the page", e);
            }
        }
        if (kd.bos.form.control.Control.class.isAssignableFrom(raw)) {
            // a control of a page: {"page": PAGE, "key": KEY}; PAGE as for a page argument, its
            // "controls" naming the control's class
            JSONObject spec = (JSONObject) parsed;
            return page(spec.getJSONObject("page")).getControl(spec.getString("key"));
        }
        if (parsed instanceof JSONObject && ((JSONObject) parsed).get("source") instanceof JSONObject
            && (java.util.EventObject.class.isAssignableFrom(raw) || raw.getName().startsWith("kd.bos.") && raw.getSimpleName().endsWith("Args"))) {
            // an event: {"source": CONTROL-ARGUMENT or PAGE, "field": value, ...}, see host.Events; a
            // page stands for its show parameter (the source of the platform's form events), or for itself where the event takes a page
            JSONObject source = ((JSONObject) parsed).getJSONObject("source");
            if (source.containsKey("key")) {
                return Events.create(raw, new Object[] {convert(source.toJSONString(), kd.bos.form.control.Control.class)}, (JSONObject) parsed);
            }
            FormPage page = page(source);
            return Events.create(raw, new Object[] {page.getFormShowParameter(), page}, (JSONObject) parsed);
        }
        if (kd.bos.dataentity.metadata.IDataEntityType.class.isAssignableFrom(raw) && parsed instanceof String) {
            // an entity type: the entity's name
            return EntityMetadataCache.getDataEntityType((String) parsed);
        }
        Object pageHelper = parsed instanceof JSONObject ? pageHelper(raw, (JSONObject) parsed) : null;
        if (pageHelper != null) {
            return pageHelper;
        }
        if (raw == StringBuilder.class) {
            return new StringBuilder(parsed instanceof String ? (String) parsed : text);
        }
        if (raw == kd.bos.form.plugin.IFormPlugin.class) {
            // the page code that callbacks and confirmations report to: any JSON ({}) gives one
            return new kd.bos.form.plugin.IFormPlugin() {
            };
        }
        if (raw == DynamicObject.class) {
            return object((JSONObject) parsed);
        }
        if (raw == DynamicObject[].class || raw == DynamicObjectCollection.class || raw == List.class
            && type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : (JSONArray) parsed) {
                rows.add(object((JSONObject) item));
            }
            return raw == DynamicObject[].class ? rows.toArray(new DynamicObject[0]) : rows;
        }
        if (raw == QFilter.class) {
            return filter((JSONArray) parsed);
        }
        if (List.class.isAssignableFrom(raw) && type instanceof ParameterizedType
            && ((ParameterizedType) type).getActualTypeArguments()[0] == QFilter.class) {
            List<QFilter> filters = new ArrayList<>();
            for (Object condition : (JSONArray) parsed) {
                filters.add(filter((JSONArray) condition));
            }
            return filters;
        }
        if (raw == QFilter[].class) {
            JSONArray list = (JSONArray) parsed;
            QFilter[] filters = new QFilter[list.size()];
            for (int i = 0; i < filters.length; i++) {
                filters[i] = filter(list.getJSONArray(i));
            }
            return filters;
        }
        if (raw == Object.class) {
            return parsed;
        }
        if (java.util.Collection.class.isAssignableFrom(raw) && type instanceof ParameterizedType
            && ((ParameterizedType) type).getActualTypeArguments()[0] == kd.bos.form.plugin.impt.ImportBillData.class) {
            return importRows((JSONArray) parsed);
        }
        if (type instanceof ParameterizedType && type.getTypeName().contains(DynamicObject.class.getName())) {
            return structure(parsed, type);
        }
        if (parsed instanceof String && !raw.getName().startsWith("java.")) {
            try {
                return raw.getConstructor(String.class).newInstance(parsed);
            } catch (ReflectiveOperationException e) {
                // not made from a text: converted below
            }
        }
        if (setByConstructorOnly(type, parsed)) {
            // value objects whose state only their constructor sets are filled field by field, as
            // the platform's serializer hands them over
            return JSON.parseObject(JSON.toJSONString(parsed), type, com.alibaba.fastjson.parser.Feature.SupportNonPublicField);
        }
        return Beans.fill(TypeUtils.cast(parsed, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance()), parsed);
    }

    /** Lists, sets and maps whose items are entity objects ({"$entity": ...}), item by item. */
    private static Object structure(Object value, Type type) {
        if (type == DynamicObject.class) {
            return object((JSONObject) value);
        }
        if (!(type instanceof ParameterizedType) || value == null) {
            return TypeUtils.cast(value, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        }
        Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
        Type[] items = ((ParameterizedType) type).getActualTypeArguments();
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((k, v) -> map.put(TypeUtils.cast(k, items[0], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance()),
                structure(v, items[1])));
            return map;
        }
        java.util.Collection<Object> list = java.util.Set.class.isAssignableFrom(raw) ? new java.util.LinkedHashSet<>() : new ArrayList<>();
        for (Object item : (JSONArray) value) {
            list.add(structure(item, items[0]));
        }
        return list;
    }

    /**
     * Spreadsheet rows as the platform's import reads them: [{"sheet": KEY, "rowNum": N, "values":
     * {column: value}}] gives one ImportBillData per row, its values with "sheetKey" and "rowNum";
     * nested objects and lists become plain maps and lists, whole numbers long integers.
     */
    public static List<kd.bos.form.plugin.impt.ImportBillData> importRows(JSONArray rows) {
        List<kd.bos.form.plugin.impt.ImportBillData> list = new ArrayList<>();
        for (Object item : rows) {
            JSONObject row = (JSONObject) item;
            JSONObject data = new JSONObject(new LinkedHashMap<>());
            JSONObject values = row.getJSONObject("values");
            if (values != null) {
                values.forEach((k, v) -> data.put(k, plain(v)));
            }
            data.put("sheetKey", row.getString("sheet"));
            data.put("rowNum", row.getInteger("rowNum"));
            list.add(new kd.bos.form.plugin.impt.ImportBillData(data));
        }
        return list;
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new java.util.HashMap<>();
            ((JSONObject) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value instanceof Integer ? (Object) ((Integer) value).longValue() : value;
    }

    /** Whether the JSON names a field of the (element) class that has no setter. */
    private static boolean setByConstructorOnly(Type type, Object parsed) {
        Type element = type;
        Object sample = parsed;
        if (parsed instanceof JSONArray && type instanceof ParameterizedType
            && java.util.Collection.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
            element = ((ParameterizedType) type).getActualTypeArguments()[0];
            sample = ((JSONArray) parsed).isEmpty() ? null : ((JSONArray) parsed).get(0);
        }
        if (!(element instanceof Class) || !(sample instanceof JSONObject) || ((Class<?>) element).getName().startsWith("java")) {
            return false;
        }
        for (String key : ((JSONObject) sample).keySet()) {
            for (Class<?> c = (Class<?>) element; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    c.getDeclaredField(key);
                    String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                    if (Arrays.stream(((Class<?>) element).getMethods()).noneMatch(m -> m.getName().equals(setter))) {
                        return true;
                    }
                } catch (NoSuchFieldException e) {
                    // not declared here
                }
            }
        }
        return false;
    }

    /**
     * A helper object that a plugin makes from its page (a class with a public constructor taking
     * the page, its cache or model), given as the page JSON; null for any other argument.
     */
    private static Object pageHelper(Class<?> raw, JSONObject json) {
        if (!json.containsKey("formId") && !json.containsKey("pageId")) {
            return null;
        }
        for (java.lang.reflect.Constructor<?> constructor : raw.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == 1 && (types[0] == IFormView.class || types[0] == IPageCache.class || types[0] == IDataModel.class)) {
                FormPage page = page(json);
                Object argument = types[0] == IFormView.class ? page : types[0] == IPageCache.class ? page.getPageCache() : page.getModel();
                try {
                    return constructor.newInstance(argument);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("cannot make " + raw.getName() + " from its page", e);
                }
            }
        }
        return null;
    }

    /** A new page made from page JSON as a page argument is (whole numbers as long integers). */
    public static FormPage page(String json) {
        FormPage page = FormPage.fromJson((JSONObject) parse(json));
        PAGES.put(page.getPageId(), page);
        return page;
    }

    private static boolean hasPageCacheConstructor(Class<?> raw) {
        try {
            raw.getConstructor(IPageCache.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static FormPage page(JSONObject json) {
        String pageId = json.getString("pageId");
        if (pageId != null && PAGES.containsKey(pageId)) {
            return PAGES.get(pageId);
        }
        FormPage page = FormPage.fromJson(json);
        PAGES.put(page.getPageId(), page);
        return page;
    }

    private static DynamicObject object(JSONObject json) {
        if (!json.containsKey("$entity")) {
            throw new IllegalArgumentException("an object argument names its entity in \"$entity\"");
        }
        return Json.toObject(EntityMetadataCache.getDataEntityType(json.getString("$entity")), json);
    }

    private static QFilter filter(JSONArray condition) {
        return new QFilter(condition.getString(0), condition.getString(1), condition.size() > 2 ? condition.get(2) : null);
    }
}
