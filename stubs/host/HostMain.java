// Host stand-in: starts the project's code as the platform would. It boots the stand-in host
// (entity store, H2 database from schema.sql, current user), loads the input, calls one entry
// and prints what came out. It computes nothing itself.
//
//   HostMain [--data FILE.json] [--sql FILE.sql] [--user ID] [--show a,b]
//            task CLASS [key=value ...]
//            call CLASS#METHOD [JSON-ARGUMENT | @FILE.json ...]
// A page argument (IFormView, IDataModel, IPageCache) is a page JSON; a control argument is
// {"page": PAGE, "key": KEY}; the same "pageId" in several arguments names one page. A page JSON
// given for a type with an IPageCache constructor makes that object on the page's cache.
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
    /** Text arguments (StringBuilder) the entry may fill in, by argument number, printed after the call. */
    private static final Map<Integer, StringBuilder> TEXT_ARGS = new LinkedHashMap<>();

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.out));
    }

    /** Runs one command line; returns 0, or 1 when the entry threw. */
    public static int run(String[] args, PrintStream out) throws Exception {
        List<String> data = new ArrayList<>();
        List<String> sql = new ArrayList<>();
        List<String> show = new ArrayList<>();
        List<String> entry = new ArrayList<>();
        long user = 1L;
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
                default:
                    entry.add(args[i]);
            }
        }
        if (entry.size() < 2) {
            out.println("usage: HostMain [--data FILE.json] [--sql FILE.sql] [--user ID] [--show a,b] "
                + "task CLASS [key=value ...] | call CLASS#METHOD [JSON ...]");
            return 2;
        }
        boot(user);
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
        for (FormPage page : PAGES.values()) {
            out.println("== page " + page.getPageId());
            out.println(Json.print(page.state()));
        }
        for (Map.Entry<Integer, StringBuilder> text : TEXT_ARGS.entrySet()) {
            out.println("== argument " + text.getKey());
            out.println(text.getValue());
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
        PAGES.clear();
        TEXT_ARGS.clear();
        kd.bos.mvc.cache.PageCache.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        RequestContext.setDefault(context);
    }

    public static void loadData(String json) {
        Json.loadData(JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField));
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
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof StringBuilder) {
                    TEXT_ARGS.put(i + 1, (StringBuilder) values[i]);
                }
            }
            Object instance = Modifier.isStatic(method.getModifiers()) ? null : instance(type);
            return method.invoke(instance, values);
        }
        throw new IllegalArgumentException("no public method " + target + " takes these " + args.size() + " arguments"
            + (lastProblem == null ? "" : ": " + lastProblem.getMessage()));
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
        try {
            return longs(JSON.parse(text, com.alibaba.fastjson.parser.Feature.OrderedField));
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** JSON whole numbers are taken as long integers, the type the platform's ids have. */
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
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
                text = read(argument.substring(1));
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read " + argument, e);
            }
        }
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
            : type instanceof Class ? (Class<?>) type : Object.class;
        if (raw == String.class) {
            Object parsed = parse(text);
            return parsed instanceof String ? parsed : text;
        }
        Object parsed = parse(text);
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
        if (raw == DynamicObject[].class || raw == DynamicObjectCollection.class) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : (JSONArray) parsed) {
                rows.add(object((JSONObject) item));
            }
            return raw == DynamicObject[].class ? rows.toArray(new DynamicObject[0]) : rows;
        }
        if (raw == QFilter.class) {
            return filter((JSONArray) parsed);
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
        return TypeUtils.cast(parsed, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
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
