// Host stand-in part: a form page that keeps its data, cache, parameters and the state the code
// sets on it (visible, enabled, messages, opened forms, returned data), so the result can be read.
// Built from JSON by HostMain: {"formId": ..., "pageId": ..., "data": {...}, "cache": {...},
// "params": {...}, "controls": {"key": "ControlClass" or {"type": "ControlClass", "items": [keys],
// "active": key}}}.
// "selectedRows": {"KEY": [row, ...]} gives the rows selected in an entry grid.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.cache.PageCache;

public class FormPage implements IFormView {
    private final String pageId;
    private final PageModel model;
    private final PageCache pageCache;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> controlTypes = new LinkedHashMap<>();
    /** Controls given as {"type", "items", "active"}: the child keys of a container, its active tab. */
    private final Map<String, JSONObject> controlSpecs = new LinkedHashMap<>();
    private IFormView parentView;
    /** What the code did to the page, in order. */
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final List<String> messages = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<Object> returnedData = new ArrayList<>();
    public boolean closed;
    public final List<FieldTip> fieldTips = new ArrayList<>();
    public final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    public String loading;
    /** The open pages by page id, for getView. */
    private static final Map<String, FormPage> PAGES = new java.util.concurrent.ConcurrentHashMap<>();

    public FormPage(String formId, String pageId) {
        this.pageId = pageId == null ? "page" + Store.newId() : pageId;
        this.model = new PageModel(formId);
        this.pageCache = new PageCache(this.pageId);
        formShowParameter.setFormId(formId);
        PAGES.put(this.pageId, this);
    }

    public static FormPage fromJson(JSONObject json) {
        FormPage page = new FormPage(json.getString("formId"), json.getString("pageId"));
        JSONObject data = json.getJSONObject("data");
        if (data != null) {
            kd.bos.dataentity.entity.DynamicObject loaded = Json.toObject(
                EntityMetadataCache.getDataEntityType(page.formShowParameter.getFormId() == null ? "page" : page.formShowParameter.getFormId()), data);
            loaded.values().forEach((k, v) -> page.model.getDataEntity().set(k, v));
        }
        JSONObject cache = json.getJSONObject("cache");
        if (cache != null) {
            cache.forEach((k, v) -> page.pageCache.put(k, v instanceof String ? (String) v : com.alibaba.fastjson.JSON.toJSONString(v)));
        }
        JSONObject params = json.getJSONObject("params");
        if (params != null) {
            params.forEach(page.formShowParameter::setCustomParam);
        }
        JSONObject types = json.getJSONObject("controls");
        if (types != null) {
            types.forEach((k, v) -> {
                if (v instanceof JSONObject) {
                    page.controlSpecs.put(k, (JSONObject) v);
                    page.controlTypes.put(k, ((JSONObject) v).getString("type"));
                } else {
                    page.controlTypes.put(k, String.valueOf(v));
                }
            });
        }
        JSONObject selected = json.getJSONObject("selectedRows");
        if (selected != null) {
            // the rows the user selected in entry grids: {"KEY": [row, ...]}
            selected.forEach((k, v) -> page.<kd.bos.form.control.EntryGrid>getControl(k)
                .selectRows(com.alibaba.fastjson.JSON.parseObject(String.valueOf(v), int[].class)));
        }
        if (json.getJSONObject("parent") != null) {
            page.parentView = fromJson(json.getJSONObject("parent"));
        }
        return page;
    }

    /** The page's state for printing. */
    public Map<String, Object> state() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("data", model.getDataEntity());
        state.put("cache", pageCache.getAll());
        state.put("params", formShowParameter.getCustomParams());
        state.put("visible", visible);
        state.put("enabled", enabled);
        state.put("messages", messages);
        List<Object> forms = new ArrayList<>();
        for (FormShowParameter form : shownForms) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("formId", form.getFormId());
            shown.put("caption", form.getCaption());
            shown.put("params", form.getCustomParams());
            forms.add(shown);
        }
        state.put("shownForms", forms);
        state.put("returnedData", returnedData);
        state.put("closed", closed);
        state.put("fieldTips", fieldTips);
        state.put("controlMetadata", controlMetadata);
        Map<String, Object> controlState = new LinkedHashMap<>();
        controls.forEach((k, c) -> controlState.put(k, c));
        state.put("controls", controlState);
        return state;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String type = controlTypes.getOrDefault(key, "Control");
            try {
                Class<?> cls = Class.forName(type.contains(".") ? type : "kd.bos.form.control." + type);
                control = (Control) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("unknown control type " + type, e);
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
            JSONObject spec = controlSpecs.get(key);
            if (spec != null && control instanceof kd.bos.form.container.Container && spec.getJSONArray("items") != null) {
                for (Object item : spec.getJSONArray("items")) {
                    ((kd.bos.form.container.Container) control).addItem(String.valueOf(item));
                }
            }
            if (spec != null && control instanceof kd.bos.form.container.Tab && spec.getString("active") != null) {
                ((kd.bos.form.container.Tab) control).activeTab(spec.getString("active"));
            }
        }
        return (T) control;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // This stub answers only for a type that its page cache or its model implements and throws
        // for any other, whereas the platform's view can supply further services.
        if (type.isInstance(pageCache)) {
            return (T) pageCache;
        }
        if (type.isInstance(model)) {
            return (T) model;
        }
        throw new UnsupportedOperationException("the stand-in page has no service " + type.getName());
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void updateView() {
        // the stand-in page has no client to refresh
    }

    @Override
    public void updateView(String key) {
        // see updateView()
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData.add(data);
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString message) {
        // Here the loading text is only stored in the public loading field for the state printout.
        // The platform shows a loading mask on the client instead.
        loading = message == null ? "" : message.getLocaleValue();
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in page has no client to send the actions to
    }
}
