/*
 * Builds, at runtime, the form metadata for a row-level data-permission editor and handles that
 * editor's events. createCustomControlPanel lays out one row per assigned dimension: a title, an
 * optional "not limited" checkbox, and a content control picked by the dimension's show type
 * (custom tree picker, multi-select basedata field, per-value checkboxes, or one picker per struct
 * project). While building, it fills a control map keyed by control id and caches it on the form
 * show parameter. registerProperty reads that map to add matching entity properties, and
 * dinamicSetCtrl binds runtime controls by key prefix. handlePropertyChanged and the two click
 * handlers turn user input into cached dimension values on the main page. Control keys join the
 * business-org function, dimension group and dimension id with '#', so the key prefixes and this
 * layout must stay in step across these methods.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.model.PermTreeNode;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 描述: 动态控件工具类
 * </p>
 */
public class DynamicControlHelper {

    /**
     * Logs skipped dimensions, ignored entity controls and ignored clicks, so gaps between the
     * cached maps and the built controls can be traced.
     */
    private static final Log LOGGER = LogFactory.getLog(DynamicControlHelper.class);

    /**
     * 默认flexPanelAp
     *
     * @param flexName
     * @param grow
     * @return
     */
    public static FlexPanelAp createRowFlexPanelAp(String flexName, Integer grow) {
        // Default form: row direction, stretch self-alignment and wrapping on. Callers that must
        // not wrap use the five-argument overload instead.
        return createRowFlexPanelAp(flexName, grow, "row", "stretch", true);
    }

    /**
     * 创建信息面板
     *
     * @param flexKey
     * @param grow
     * @return
     */
    public static FlexPanelAp createRowFlexPanelAp(String flexKey, Integer grow, String direction, String alignSelf, boolean isWrap) {
        // Every panel built here gets font size 12 and vertically centred items. Key, wrap,
        // direction, self-alignment and grow come from the arguments, so callers only restyle what
        // differs.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexKey);
        flexPanelAp.setWrap(isWrap);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignSelf(alignSelf);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setGrow(grow);
        return flexPanelAp;
    }

    /**
     * 创建自定义控件
     *
     * @param control    控件相关信息
     * @param tempPanel  临时panel
     * @param vectorKey  vectorKey
     * @param htmlKey    htmlKey
     * @param viewKey    viewKey
     */
    public static void createCustomControl(Map<String, String> control, FlexPanelAp tempPanel, String vectorKey, String htmlKey, String viewKey, boolean viewStatus) {
        // 搜索框面板的key
        String fakeFieldId = genControlId("fakeField");
        // Both ids come from genControlId, so they are fresh generated keys rather than keys
        // derived from the dimension. Nothing reads them back through the control map except the
        // outer box key recorded just below.
        String htmlPanelId = genControlId("htmlPanel");
        // The generated key of the outer bordered box is written into the caller's control map.
        // The tree case of createCustomControlPanel copies it, in lower case, onto the not-limited
        // checkbox so that handlePropertyChanged can grey or clear this box's background with
        // updateControlMetadata.
        control.put("htmlPanelControlKey", fakeFieldId);
        FlexPanelAp htmlPanel = createHtmlAp(htmlKey, htmlPanelId);

        // Two clickable icons come from the same builder. The view icon only swaps its font class,
        // so it keeps the search icon's size, growth and clickability.
        VectorAp vectorAp = createVectorAp(vectorKey);
        VectorAp viewVectorAp = createVectorAp(viewKey);
        viewVectorAp.setfontClass("kdfont kdfont-chakanjichuziliao");
        // createManContainer installs an empty Style, which the anonymous Style below replaces as
        // a whole: a grey one-pixel border on all four sides, no left padding and 8px right
        // padding.
        FlexPanelAp fakeFieldPanel = createManContainer(fakeFieldId);
        fakeFieldPanel.setRadius("2px");
        fakeFieldPanel.setStyle(new Style() {
            {
                setBorder(new Border() {
                    {
                        setLeft("1px_solid_#d9d9d9");
                        setRight("1px_solid_#d9d9d9");
                        setTop("1px_solid_#d9d9d9");
                        setBottom("1px_solid_#d9d9d9");
                    }
                });
                setPadding(new Padding() {
                    {
                        setLeft("0px");
                        setRight("8px");
                    }
                });
            }
        });
        // In view mode only the background turns grey. The icons stay clickable, because nothing
        // here changes their enabled state.
        if (viewStatus) {
            fakeFieldPanel.setBackColor("var(--disabled-contain-bg)");
        }
        // The add order is the display order: the growing HTML text area first, then the search
        // icon, then the view icon at the right end.
        fakeFieldPanel.getItems().add(htmlPanel);
        fakeFieldPanel.getItems().add(vectorAp);
        fakeFieldPanel.getItems().add(viewVectorAp);

        // adjustCtrlStyle replaces the target panel's whole Style with one holding only an 8px
        // left padding, and forces a non-wrapping row with space-between and hidden overflow. Any
        // style the caller set on that panel beforehand is lost.
        adjustCtrlStyle(tempPanel);
        tempPanel.getItems().add(fakeFieldPanel);
    }

    /**
     * 创建自定义面板的控件
     *
     * @param vectorKey 选择按钮key
     * @param htmlKey   显示区域Key
     * @param viewKey   查看按钮Key
     * @return 返回一个flex
     */
    public static FlexPanelAp createCustomOTControl(String vectorKey, String htmlKey, String viewKey, String item, boolean viewStatus, String structName) {
        // The outer wrapper for one struct project is a fixed 33px tall, never grows and has a
        // white background. addTeamBlockControl sizes its column from this height, so changing
        // 33px means changing that formula too.
        String otFakeFieldId = DynamicControlHelper.genControlId("orgTeamfakeField");
        FlexPanelAp otFieldPanel = createManContainer(otFakeFieldId);
        otFieldPanel.setBackColor("#FFFFFF");
        otFieldPanel.setRadius("2px");
        otFieldPanel.setHeight(new LocaleString("33px"));
        otFieldPanel.setGrow(0);

        // A second key is generated from the same prefix for the inner bordered box that holds the
        // label, the HTML area and the two icons.
        String fakeFieldId = DynamicControlHelper.genControlId("orgTeamfakeField");
        String htmlPanelId = DynamicControlHelper.genControlId("orgTeamHtmlPanel");
        // The left part of the row pairs a grey label showing the struct project name (with a
        // tooltip) with the HTML area that shows the chosen values.
        FlexPanelAp htmlPanel = createOTHtmlAp(htmlKey,htmlPanelId, item, structName);

        VectorAp adminOrgVectorAp = createVectorAp(vectorKey);
        VectorAp viewVectorAp = createVectorAp(viewKey);
        viewVectorAp.setfontClass("kdfont kdfont-chakanjichuziliao");

        // The inner box gets the same four-sided grey border as the plain custom control, but with
        // only a right padding of 8px.
        FlexPanelAp fakeFieldPanel = createManContainer(fakeFieldId);
        fakeFieldPanel.setRadius("2px");
        fakeFieldPanel.setStyle(new Style() {{
            setPadding(new Padding() {{
                setRight("8px");
            }});
            setBorder(
                    new Border(){{
                        setTop("1px_solid_#D9D9D9");
                        setBottom("1px_solid_#D9D9D9");
                        setLeft("1px_solid_#D9D9D9");
                        setRight("1px_solid_#D9D9D9");
                    }}
            );
        }});

        fakeFieldPanel.getItems().add(htmlPanel);
        fakeFieldPanel.getItems().add(adminOrgVectorAp);
        fakeFieldPanel.getItems().add(viewVectorAp);
        otFieldPanel.getItems().add(fakeFieldPanel);

        // The outer wrapper's style is replaced by one holding an empty Margin. Its layout becomes
        // a non-wrapping row with space-between and flex-start alignment.
        adjustCtrlStyle(otFieldPanel, new Style() {{
            setMargin(new Margin(){});
        }});
        // This runs after the style replacement because back colour is a separate property from
        // Style. The grey view-mode background therefore overrides the white set earlier.
        if (viewStatus) {
            otFieldPanel.setBackColor("var(--disabled-contain-bg)");
        }
        return otFieldPanel;
    }

    /**
     * Row container with grow 1, no wrap and 100% width. It starts with a blank Style, which every
     * caller here either replaces or leaves empty.
     */
    private static FlexPanelAp createManContainer(String fakeFieldId) {
        FlexPanelAp fakeFieldPanel = createRowFlexPanelAp(fakeFieldId, 1, "row", "stretch", false);
        fakeFieldPanel.setWidth(new LocaleString("100%"));
        Style fakeFieldStyle = new Style();
        fakeFieldPanel.setStyle(fakeFieldStyle);
        return fakeFieldPanel;
    }

    /**
     * 调整组织矩阵样式
     *
     * @param tempPanel 临时panel
     */
    private static void adjustOTCtrlStyle(FlexPanelAp tempPanel) {
        // flex布局为列
        tempPanel.setDirection("column");
        // Turns the content panel into a non-wrapping column, so the struct project pickers stack
        // top to bottom and each stretches to the full width.
        tempPanel.setJustifyContent("flex-start");
        tempPanel.setAlignItems("stretch");
        // flex是否换行
        tempPanel.setWrap(false);
    }

    /**
     * 调整样式
     *
     * @param tempPanel 临时panel
     */
    private static void adjustCtrlStyle(FlexPanelAp tempPanel) {
        // 滚动条
        tempPanel.setOverflow("hidden");
        // flex布局为行
        tempPanel.setDirection("row");
        // Row layout whose children are pushed apart with space-between; hidden overflow clips
        // content that does not fit.
        tempPanel.setJustifyContent("space-between");
        // flex是否换行
        tempPanel.setWrap(false);

        // A new Style is installed rather than merged, so margins or borders set on the panel
        // before this call do not survive.
        Style tempPanelStyle = new Style();
        Padding tempPanelPadding = new Padding();
        tempPanelPadding.setLeft("8px");
        tempPanelStyle.setPadding(tempPanelPadding);
        tempPanel.setStyle(tempPanelStyle);
    }

    /**
     * 调整样式
     *
     * @param tempPanel 临时panel
     */
    private static void adjustCtrlStyle(FlexPanelAp tempPanel, Style style) {
        // 滚动条
        tempPanel.setOverflow("hidden");
        // flex布局为行
        tempPanel.setDirection("row");
        // Same row layout as the one-argument form, but items align to the top and the caller's
        // Style is installed exactly as given.
        tempPanel.setJustifyContent("space-between");
        tempPanel.setAlignItems("flex-start");
        // flex是否换行
        tempPanel.setWrap(false);

        tempPanel.setStyle(style);
    }

    /**
     * 创建操作标签
     *
     * @param labelKey   label的key
     * @param panelId    标签所在panel
     * @param name       label的name
     * @return LabelAp
     **/
    private static LabelAp createLabelAp(String labelKey, String panelId, String name) {
        // Id and key are the same string, so the label can be looked up by either. Text defaults
        // to blue; createOTHtmlAp overrides it to dark grey.
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelKey);
        labelAp.setKey(labelKey);
        // 标签名称
        labelAp.setName(new LocaleString(name));
        // 文字颜色
        labelAp.setForeColor("#0E5FD8");
        labelAp.setRadius("10px");
        return labelAp;
    }

    /**
     * The HTML area starts with an empty placeholder div that a plugin can later overwrite. The
     * surrounding panel takes 80% of the row and clips overflow, so long selected-value text
     * cannot push the two icons out of the box.
     */
    private static FlexPanelAp createHtmlAp(String htmlKey, String htmlPanelId) {
        FlexPanelAp htmlPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        HtmlAp htmlAp = new HtmlAp();
        htmlAp.setGrow(1);
        htmlAp.setShrink(1);
        htmlAp.setKey(htmlKey);
        htmlAp.setHtmlContent("<div class='hrcs_datapermempty'></div>");
        htmlPanel.setWidth(new LocaleString("80%"));
        htmlPanel.setOverflow("hidden");
        htmlPanel.getItems().add(htmlAp);
        return htmlPanel;
    }

    /**
     * Builds the struct project variant of the HTML area: a fixed-width grey label cell on the
     * left and the growing HTML content on the right.
     */
    private static FlexPanelAp createOTHtmlAp(String htmlKey, String htmlPanelId, String name, String structName) {
        FlexPanelAp htmlPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        // One generated key serves as both the label's id/key and the key of the grey panel that
        // wraps it.
        String fakeLabelFieldId = DynamicControlHelper.genControlId("labelPanel");
        LabelAp labelAp = createLabelAp(fakeLabelFieldId, fakeLabelFieldId, name);
        labelAp.setForeColor("#212121");
        labelAp.setStyle(new Style(){{
            setPadding(new Padding(){{
                setLeft("7px");
                setRight("2px");
            }});
        }});
        // The label is right-aligned in a fixed 122px cell, so project names line up across
        // stacked rows.
        labelAp.setTextAlign("right");
        labelAp.setWidth(new LocaleString("122px"));
        LocaleString crossotTips;
        // With no dependent struct name, the tooltip explains include-subordinates authorisation.
        // Otherwise the format string receives the struct name for its first two placeholders and
        // the project name for the third. For example, struct "A" and project "B" fill the
        // placeholders as A, A, B.
        if (StringUtils.isEmpty(structName)){
            crossotTips = new LocaleString(ResManager.loadKDString("当前组织架构支持包含下级授权，当开启包含下级时，默认角色下用户有下级组织权限。",
                "DynamicControlHelper_7", "hrmp-hrcs-business"));
        }else {
            crossotTips = new LocaleString(String.format(ResManager.loadKDString("当前组织架构支持按【%1$s】授权，验权按选择的【%2$s】获取【%3$s】的数据。",
                "DynamicControlHelper_8", "hrmp-hrcs-business"),structName,structName,name));
        }
        // The tooltip shows an icon and plain text. The anonymous subclass exists only to fill the
        // fields in an initializer block.
        labelAp.setCtlTips(new Tips() {

            private static final long serialVersionUID = 5254504545237840112L;

            {
                setShowIcon(true);
                setType("text");
                setContent(crossotTips);
            }});

        // Grow and shrink are both 0, so the grey label cell keeps its width while the content
        // beside it grows. The rounded left corners and right border join it visually to the
        // bordered box.
        FlexPanelAp otClassify = createRowFlexPanelAp(fakeLabelFieldId, 1, "row", "stretch", false);
        otClassify.setGrow(0);
        otClassify.setShrink(0);
        otClassify.setBackColor("#EAEAEA");
        otClassify.setRadius("2px 0px 0px 2px");
        otClassify.setAlignItems("center");
        otClassify.setStyle(new Style() {{
            setBorder(new Border() {{
                setRight("1px_solid_#D9D9D9");
            }});
            setPadding(new Padding() {{
                setRight("7px");
            }});
        }});
        otClassify.getItems().add(labelAp);

        // The content panel reuses htmlPanelId as its key, so it and the enclosing htmlPanel share
        // one key.
        FlexPanelAp otContentPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);

        // Same empty placeholder as createHtmlAp. It grows and shrinks to fill what is left after
        // the label cell, and a 5px right margin on its panel separates it from the icons.
        HtmlAp htmlAp = new HtmlAp();
        htmlAp.setGrow(1);
        htmlAp.setShrink(1);
        htmlAp.setKey(htmlKey);
        htmlAp.setHtmlContent("<div class='hrcs_datapermempty'></div>");

        otContentPanel.setOverflow("hidden");
        otContentPanel.setStyle(new Style() {{
            setMargin(new Margin(){{
               setRight("5px");
            }});
        }});


        otContentPanel.getItems().add(htmlAp);

        htmlPanel.setWidth(new LocaleString("80%"));
        htmlPanel.setOverflow("hidden");
        // The label cell is added before the content panel, so the project name sits on the left.
        htmlPanel.getItems().add(otClassify);
        htmlPanel.getItems().add(otContentPanel);
        return htmlPanel;
    }

    /**
     * Vectors are made clickable here. dinamicSetCtrl then binds a Label with a click listener to
     * the same key, which is how clicks on the search, team-block and view icons reach the plugin.
     * The installed Style carries only an empty Border.
     */
    private static VectorAp createVectorAp(String vectorKey) {
        //创建vector
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(vectorKey);
        vectorAp.setfontClass("kdfont kdfont-sousuo2");
        vectorAp.setGrow(0);
        Style vectorStyle = new Style();

        Margin margin = new Margin();
        margin.setTop("15px");

        Padding padding = new Padding();
        padding.setBottom("4px");

        Border border = new Border();

        vectorStyle.setBorder(border);
        vectorAp.setStyle(vectorStyle);
        vectorAp.setClickable(true);
        return vectorAp;
    }

    /**
     * 生成控件标识
     *
     * @param prefix 控件前缀
     * @return
     */
    public static String genControlId(String prefix) {
        // Ids come from the shared number generator, keyed by the given prefix and the current
        // date. The prefix therefore decides which key-prefix branch, if any, later matches the
        // id.
        return NumberGenerater.getInstance().generaterNextNumber(new Date(), prefix);
    }

    /**
     * 创建基础资料字段
     *
     * @param dimension    维度元数据
     * @param fieldPanel   字段容器
     * @param basedataId   字段key
     */
    private static void createBasedataField(DynamicObject dimension, FlexPanelAp fieldPanel, String basedataId) {
        // The basedata entity shown in the F7 picker is the dimension's entity type number.
        String entityNumber = dimension.getString("entitytype.number");
        FieldAp basedataFieldAp = createBasedataField(entityNumber, basedataId);
        fieldPanel.getItems().add(basedataFieldAp);
    }

    /**
     * Builds a multi-select basedata field without a title. The FieldAp and its MulBasedataField
     * share one key, and registerProperty registers a MulBasedataProp under that same key, which
     * is what binds the field to model data.
     */
    public static FieldAp createBasedataField(String entityNumber, String basedataId) {
        FieldAp basedataFieldAp = new FieldAp();
        basedataFieldAp.setId(basedataId);
        basedataFieldAp.setKey(basedataId);
        basedataFieldAp.setForeColor("#666");
        basedataFieldAp.setLabelDirection("h");
        basedataFieldAp.setWidth(new LocaleString("100%"));
        basedataFieldAp.setGrow(1);
        basedataFieldAp.setFieldStyle(2);
        // This second width replaces the 100% set above, leaving 65px of the row for other items.
        basedataFieldAp.setWidth(new LocaleString("calc(100% - 65px)"));
        basedataFieldAp.setStyle(new Style() {
            {
                setMargin(new Margin(){{setLeft("0px");setRight("0px");setBottom("0px");setLeft("0px");}});
            }
        });
        basedataFieldAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQgPiBkaXYge1xuICBtYXJnaW4tbGVmdDogMHB4ICFpbXBvcnRhbnQ7XG59In0=");
        // Update events are fired so every selection change reaches handlePropertyChanged, which
        // rewrites the cached dimension values.
        basedataFieldAp.setFireUpdEvt(true);
        basedataFieldAp.setShowTitle(false);
        //多选
        basedataFieldAp.setF7MultipleSelect(true);
        MulBasedataField basedataEdit = new MulBasedataField();
        basedataEdit.setId(basedataId);
        basedataEdit.setKey(basedataId);
        // Fuzzy query is off, so values can only be picked through the F7 dialog, and multiple
        // selection is allowed.
        basedataEdit.setOpenFuzzyQuery(false);
        basedataEdit.setBaseEntityId(entityNumber);
        basedataFieldAp.setField(basedataEdit);
        return basedataFieldAp;
    }

    /**
     * 创建复选框字段
     *
     * @param currentHRbuFunc  业务组织功能
     * @param dimension        维度
     * @param fieldPanel       字段容器
     * @param controlMap       控件所有数据map
     * @param dimensionGrp     所在维度组
     */
    private static void addCheckBoxField(String currentHRbuFunc, DynamicObject dimension, FlexPanelAp fieldPanel,
                                         Map<String, Object> controlMap, String dimensionGrp, Map<String, String> selectAllCtrl) {
        // 控件换行
        fieldPanel.setWrap(true);
        // Each entry row of the dimension becomes one checkbox. The boxes wrap onto new lines when
        // the row is full.
        DynamicObjectCollection coll = dimension.getDynamicObjectCollection("entry");
        String dimensionNumber = dimension.getString("number");
        String dimId = dimension.getString("id");
        // The checkbox key is "cbx" + entry id + "#" + func#group#dimId. For example, entry 42
        // under function F1, group G and dimension 7 gives "cbx42#F1#G#7". The "cbx" prefix sends
        // it to the per-value branch of handlePropertyChanged, while the not-limited box is caught
        // first by its longer "cbxnotlimit" prefix.
        String controlKey = currentHRbuFunc + "#" + dimensionGrp + "#" + dimId;
        List<String> keyList = Lists.newArrayListWithExpectedSize(coll.size());
        for (DynamicObject dimensionValue : coll) {
            String name = dimensionValue.getString("displayvalue");
            String value = dimensionValue.getString("value");
            long id = dimensionValue.getLong("id");
            String key = "cbx" + id + "#" + controlKey;
            // 创建checkBox输入框
            createCheckBoxField(fieldPanel, key, name, null);

            // Each control entry stores the entry's value. On a tick handlePropertyChanged adds
            // that value to the cached dimension values, and on an untick it removes it.
            // registerProperty turns each "checkBoxField" entry into a non-persisted boolean
            // property under the same key.
            Map<String, String> control = new HashMap<>(16);
            control.put("controlType", "checkBoxField");
            control.put("displayvalue", name);
            control.put("value", value);
            control.put("dimensionNumber", dimensionNumber);
            control.put("currentHRbuCaFunc", currentHRbuFunc);
            control.put("dimensionGroup", dimensionGrp);
            control.put("dimId", dimId);
            control.put("controlId", key);
            controlMap.put(key, control);
            // The collected keys are serialised as a JSON list into the not-limited control's
            // "fieldControl". handlePropertyChanged parses that list to untick and disable every
            // value box when not-limited is ticked.
            keyList.add(key);
        }
        // 一个checkBox的map,标记对应的checkBox
        selectAllCtrl.put("fieldControl", SerializationUtils.toJsonString(keyList));
        // 将总字段也放到控件map中
        controlMap.put(selectAllCtrl.get("controlId"), selectAllCtrl);
    }

    /**
     * 创建复选框控件
     *
     * @param key        控件key
     * @param name       控件名字
     */
    private static void createCheckBoxField(FlexPanelAp fieldPanel, String key, String name, String fieldWidth) {
        // 创建复选框输入框
        FieldAp fieldAp = new FieldAp();
        // Key and id are the same so the model property, the field and the runtime FieldEdit line
        // up.
        fieldAp.setKey(key);
        fieldAp.setId(key);
        String shortName = name;
        // Names longer than 16 characters are cut to their first 14 characters plus an ellipsis,
        // for both the field and its label. A 20-character name shows 14 characters; a
        // 16-character name stays whole.
        if (name.length() > 16) {
            shortName = name.substring(0, 14) + "……";
        }
        // Width is set only when given. The not-limited box passes 55px, and the value boxes size
        // to their text.
        if (HRStringUtils.isNotEmpty(fieldWidth)) {
            fieldAp.setWidth(new LocaleString(fieldWidth));
        }
        fieldAp.setHeight(new LocaleString("20px"));
        fieldAp.setFieldTextAlign("center");
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(key);
        checkBoxField.setId(key);
        // The box starts unticked, so every value begins unselected until handlePropertyChanged
        // records a tick.
        checkBoxField.setShowStyle(2);
        checkBoxField.setName(new LocaleString(shortName));
        checkBoxField.setDefValue(false);
        fieldAp.setField(checkBoxField);
        fieldAp.setFireUpdEvt(true);
        fieldAp.setLabelDirection(ResManager.loadKDString("水平", "DynamicControlHelper_0", "hrmp-hrcs-business"));
        fieldAp.setName(new LocaleString(shortName));

        // A 10px right margin and no bottom margin keep neighbouring boxes apart in the wrapping
        // row.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("10px");
        margin.setBottom("0px");
        style.setMargin(margin);

        fieldAp.setStyle(style);

        fieldAp.setForeColor("#666");
        fieldAp.setFireUpdEvt(true);
        fieldPanel.getItems().add(fieldAp);
    }

    /**
     * 创建自定义控件面板
     *
     * @param dimInfoMap             维度信息
     * @param dimAssignedList        已分配维度信息
     * @param evt                    自定义事件
     * @return
     */
    public static FlexPanelAp createCustomControlPanel(Map<String, Map<String, Object>> dimInfoMap, List<String> dimAssignedList,
                                                       LoadCustomControlMetasArgs evt, Set<String> entityTypes, Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                       Map<String, Set<String>> roleDimRelateDisableMap) {
        // Fixed keys are used for the outer row panel and the inner column that stacks one row per
        // dimension.
        String parentId = "flexpanelap";
        FlexPanelAp mainPanel = createRowFlexPanelAp(parentId, 1, "row", "stretch", false);
        FlexPanelAp fieldPanel = createRowFlexPanelAp(parentId + "tempPanel", 1, "column", "stretch", false);

        // 设置fieldPanel的style
        setFieldPanelStyle(fieldPanel);

        // 使用dimensionNumber加载维度元数据
        List<DynamicObject> dimensionList = loadDimensionData(dimAssignedList);
        // 控件map,存储控件id和控件文本对应关系,控件依赖关系
        Map<String, Object> controlMap = new HashMap<>(16);
        // The event source is the form's show parameter. The function id and dimension group read
        // from it become part of every control key built below.
        FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();
        String currentHRbuFunc = formShowParameter.getCustomParam("currentHRbuCaFunc");
        String dimensionGroup = formShowParameter.getCustomParam("dimensionGroup");

        // View mode holds only when the custom parameter equals "1". A missing parameter means
        // edit mode.
        boolean viewStatus = HRStringUtils.equals("1",
            (String) ((FormShowParameter) evt.getSource())
                .getCustomParam("viewStatus"));
        // Rows appear in the order from loadDimensionData, which sorts by show type in descending
        // order.
        for (DynamicObject dimension : dimensionList) {
            String dimensionNumber = dimension.getString("number");
            String entityNumber = dimension.getString("entitytype.number");
            String dimId = dimension.getString("id");
            LOGGER.info("Create custom control panel with dimensionId: {}, dimensionNumber: {}.", dimId, dimensionNumber);

            // Dimensions without an entry in dimInfoMap get no row and no control map entries.
            Map<String, Object> dimInfo = dimInfoMap.get(dimId);
            if (CollectionUtils.isEmpty(dimInfo)) {
                LOGGER.info("dimension {} is not exist", dimId);
                continue;
            }
            // 临时控件数据
            Map<String, String> control = new HashMap<>(16);
            // These three fields (function, group, dimension id) are what getControlKey joins into
            // the shared key suffix. The entity number is what registerProperty and the click
            // handlers use to choose the entity.
            control.put("dimensionGroup", dimensionGroup);
            control.put("currentHRbuCaFunc", currentHRbuFunc);
            control.put("dimensionNumber", dimensionNumber);
            control.put("entityNumber", entityNumber);
            control.put("dimId", dimId);

            // 创建主容器
            String panelId = "tempPanel" + DynamicControlHelper.getControlKey(control);
            // 获取显示类型
            String showType = dimension.getString("showtype");
            // 创建临时panel,放置标题和内容
            FlexPanelAp tempPanel = createRowFlexPanelAp(panelId + "temp", 1, "row", "stretch", false);
            // 间隔10px
            tempPanel.setStyle(new Style() {{
                setMargin(new Margin() {
                    {
                        setBottom("10px");
                    }
                });
            }});

            // 维度名字
            String labelName = dimension.getString("name");
            // A non-empty description becomes the title's tooltip. An empty one gives the title
            // panel extra right padding instead.
            String labelDescription = dimension.getString("description");

            // 创建内容布局
            FlexPanelAp contentPanel = createRowFlexPanelAp(panelId + "content", 1, "row", "stretch", false);
            contentPanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQgPiBkaXYgPiBkaXYge1xuICBmb250LXNpemU6IDE0cHggIWltcG9ydGFudDtcbn1cblxuJCA+IGRpdiA+IGRpdiA+IGRpdiB7XG4gIGNvbG9yOiAjMjEyMTIxICFpbXBvcnRhbnQ7XG59XG5cbiQgPiBkaXYgPiBkaXYgPiBkaXYgPiBzcGFuIHtcbiAgbWFyZ2luLXRvcDogMnB4ICFpbXBvcnRhbnQ7XG59XG5cbiQgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYuaXRlbXRleHQge1xuICBjb2xvcjogIzIxMjEyMSAhaW1wb3J0YW50O1xufVxuXG4kID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gaW5wdXQge1xuICBjb2xvcjogIzIxMjEyMSAhaW1wb3J0YW50O1xufSJ9");
            // This 8px left padding is replaced when a tree dimension's custom control runs
            // adjustCtrlStyle on the same panel.
            contentPanel.setStyle(new Style() {{
                setPadding(new Padding() {
                    {
                        setLeft("8px");
                    }
                });
            }});

            // 加个标题
            FlexPanelAp titlePanel = addTitle(panelId, labelName, labelDescription, true);
            // 当维度不是行政组织的情况下,增加总复选框控件
            Map<String, String> selectAll = addSelectAllControl(showType, controlMap, currentHRbuFunc, dimensionGroup, dimId, dimensionNumber, contentPanel);
            // The show type decides the content control, and every case adds its control entries
            // to the shared controlMap. An unknown show type leaves the content panel holding at
            // most the not-limited box.
            switch (showType) {
                // A tree dimension keeps its datasource in the control map, because
                // addCustomControl picks the view icon's key prefix from it.
                case "tree":
                    // 放入维度文本
                    control.put("datasource", dimension.getString("datasource"));
                    // 添加自定义控件,返回控件key
                    addCustomControl(controlMap, contentPanel, control, selectAll, viewStatus);
                    // createCustomControl has written the generated outer box key into the
                    // control. It is copied, in lower case, onto a not-limited control so
                    // handlePropertyChanged can repaint that box.
                    String htmlPanelControlKey = control.get("htmlPanelControlKey");
                    if (HRStringUtils.isNotEmpty(htmlPanelControlKey)) {
                        controlMap.entrySet().stream().filter(it -> it.getKey().startsWith("cbxnotlimit")).findAny().ifPresent(entry -> {
                            Map<String, String> item = (Map<String, String>) entry.getValue();
                            item.put("htmlPanelControlKey", htmlPanelControlKey.toLowerCase(Locale.ROOT));
                        });
                    }
                    break;
                // A list dimension gets a multi-select basedata field for the dimension's entity.
                case "list":
                    // 添加基础资料字段
                    createBasedataField(controlMap, currentHRbuFunc, dimension, contentPanel, control, selectAll);
                    break;
                // A checkbox dimension gets one box per dimension entry.
                case "checkbox":
                    // 添加多选框
                    addCheckBoxField(currentHRbuFunc, dimension, contentPanel, controlMap, dimensionGroup, selectAll);
                    break;
                case "teamblock":
                    // Disabled relations for this dimension lose their first 12 characters.
                    // addTeamBlockControl then compares what is left with the entity type id
                    // joined to each property key.
                    Set<String> disableDimSet = roleDimRelateDisableMap.getOrDefault(dimId, new HashSet<>())
                            .stream()
                            .map(it -> it.substring(12))
                            .collect(Collectors.toSet());
                    LOGGER.info("disableDimSet = {} ", disableDimSet);
                    addTeamBlockControl(currentHRbuFunc, dimId, controlMap, contentPanel, control, selectAll, entityTypes,
                            assignedEntityBuCaFuncMap, viewStatus, disableDimSet);
                    // Team-block rows can hold several stacked pickers, so the title is aligned to
                    // the top with 10px top padding instead of being centred.
                    titlePanel.setAlignItems("flex-start !important");
                    titlePanel.setStyle(new Style() {{
                        setPadding(new Padding(){{
                            setTop("10px");
                        }});
                    }});
                    break;
                default:
                    break;
            }

            // 添加控件到字段容器
            tempPanel.getItems().add(titlePanel);
            // Title first, then content, so the dimension name sits to the left of its controls.
            tempPanel.getItems().add(contentPanel);

            fieldPanel.getItems().add(tempPanel);
        }
        // 控件存到缓存
        DynamicControlHelper.cacheControl(evt, controlMap);
        // The control map has been stored on the show parameter just before, so it includes every
        // row's entries.
        mainPanel.getItems().add(fieldPanel);
        // A 5px top and bottom margin frames the whole panel.
        Style mainStyle = new Style();
        Margin mainMargin = new Margin();
        mainMargin.setTop("5px");
        mainMargin.setBottom("5px");
        mainStyle.setMargin(mainMargin);
        mainPanel.setStyle(mainStyle);
        return mainPanel;
    }

    public static FlexPanelAp addTitle(String panelId, String labelName, String labelDescription, boolean hasNotLimit) {
        // The title column has a fixed 200px width and does not grow, so the dimension names align
        // in one column and the labels sit against its right edge.
        FlexPanelAp titlePanel = createRowFlexPanelAp(panelId + "title", 0, "row", "stretch", false);
        titlePanel.setWidth(new LocaleString("200px"));
        titlePanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbiR7bWluLXdpZHRoOjIwMHB4fVxuwqAvKipcbiog5L+u5pS55b2T5YmN5YWD57Sg6IOM5pmv6aKc6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oGhvdmVy5pWI5p6cXG7CoCAqL1xuLyoqXG4kOmhvdmVyIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg5Li6ZGl25qCH562+5a2Q5YWD57SgXG4qL1xuLyoqXG4kID4gZGl2IHtcbsKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiAqL1xuIn0=");
        titlePanel.setJustifyContent("flex-end");
        addControlTitle(panelId, labelName, labelDescription, titlePanel, hasNotLimit);
        // 设置对齐方式
        titlePanel.setAlignItems("center");
        return titlePanel;
    }

    /**
     * Returns the not-limited control map that later builders fill with "fieldControl". The caller
     * passes the content panel as the target, so the box is the first item in the content row.
     */
    private static Map<String, String> addSelectAllControl(String showType, Map<String, Object> controlMap,
                                                           String currentHRbuFunc, String dimensionGroup,
                                                           String dimId, String dimensionNumber, FlexPanelAp titlePanel) {
        Map<String, String> notLimitControl = new HashMap<>(16);
        // Team-block and admin-org dimensions get an empty map and no checkbox, so there is no
        // not-limited switch for them.
        if (HRStringUtils.equals("teamblock", showType)) {
            return notLimitControl;
        }
        if (!HRStringUtils.equals("adminorg", dimensionNumber)) {
            notLimitControl.put("currentHRbuCaFunc", currentHRbuFunc);
            notLimitControl.put("controlType", "checkBoxField");
            notLimitControl.put("dimId", dimId);
            notLimitControl.put("displayvalue", ResManager.loadKDString("不限", "DynamicControlHelper_1", "hrmp-hrcs-business"));
            notLimitControl.put("dimensionGroup", dimensionGroup);
            // The key suffix is the same func#group#dimId as the dimension's other controls,
            // giving, for example, "cbxnotlimit#F1#G#7".
            String controlKey = DynamicControlHelper.getControlKey(notLimitControl);
            String controlId = "cbxnotlimit#" + controlKey;
            notLimitControl.put("controlId", controlId);
            // A fixed 55px width keeps the box the same size in every row.
            createCheckBoxField(titlePanel, controlId, ResManager.loadKDString("不限", "DynamicControlHelper_1", "hrmp-hrcs-business"), "55px");
            controlMap.put(controlId, notLimitControl);
        }
        return notLimitControl;
    }

    /**
     * Loads only row-authorisation dimensions whose number is in the list, with their entry values
     * for checkbox rendering.
     */
    public static List<DynamicObject> loadDimensionData(List<String> dimNumberList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        QFilter[] filters = new QFilter[]{new QFilter("number", "in", dimNumberList), new QFilter("authtype", "=", "row")};
        DynamicObject[] dimensions = helper.query("number,name,description,showtype,datasource,entitytype,entry.value,entry.displayvalue", filters);
        List<DynamicObject> dimList = new ArrayList<>(Arrays.asList(dimensions));
        // Descending string order on show type puts "tree" first, then "teamblock", "list" and
        // "checkbox". Tree pickers therefore head the panel and checkbox groups come last.
        dimList.sort((o1, o2) -> o2.getString("showtype").compareTo(o1.getString("showtype")));
        return dimList;
    }

    /**
     * Adds a copy label, a "|" separator and a delete label. The copy and delete keys start with
     * "label", so dinamicSetCtrl binds them as clickable labels. The separator's "sperator" prefix
     * matches no branch and stays inert.
     */
    public static void addLabelControl(String id, FlexPanelAp controlPanel) {
        LabelAp copyLabelAp = new LabelAp();
        String copyId = "labelcopy" + id;
        copyLabelAp.setId(copyId);
        copyLabelAp.setKey(copyId);
        copyLabelAp.setName(new LocaleString(ResManager.loadKDString("复制", "DynamicControlHelper_2", "hrmp-hrcs-business")));
        copyLabelAp.setWidth(new LocaleString("40px"));
        copyLabelAp.setTextAlign("center");
        copyLabelAp.setFontSize(12);
        copyLabelAp.setClickable(true);
        copyLabelAp.setForeColor("#0E5FD8");
        controlPanel.getItems().add(copyLabelAp);

        LabelAp speratorLabelAp = new LabelAp();
        String speratorId = "sperator" + id;
        speratorLabelAp.setId(speratorId);
        speratorLabelAp.setKey(speratorId);
        speratorLabelAp.setName(new LocaleString("|"));
        speratorLabelAp.setWidth(new LocaleString("40px"));
        speratorLabelAp.setTextAlign("center");
        speratorLabelAp.setFontSize(12);
        controlPanel.getItems().add(speratorLabelAp);

        LabelAp removeLabelAp = new LabelAp();
        String removeId = "labelremove" + id;
        removeLabelAp.setId(removeId);
        removeLabelAp.setKey(removeId);
        removeLabelAp.setName(new LocaleString(ResManager.loadKDString("删除", "DynamicControlHelper_3", "hrmp-hrcs-business")));
        removeLabelAp.setWidth(new LocaleString("40px"));
        removeLabelAp.setTextAlign("center");
        removeLabelAp.setFontSize(12);
        removeLabelAp.setClickable(true);
        removeLabelAp.setForeColor("#0E5FD8");
        controlPanel.getItems().add(removeLabelAp);
    }

    /**
     * 设置单元格的样式
     *
     * @param fieldPanel
     */
    private static void setFieldPanelStyle(FlexPanelAp fieldPanel) {
        // A light grey one-pixel border with 10px top and 16px right padding frames the column of
        // dimension rows.
        Style fieldStyle = new Style();
        // 边框
        Border border = new Border();
        String tempStyle = "1px_solid_#e6e8ee";
        border.setLeft(tempStyle);
        border.setRight(tempStyle);
        border.setTop(tempStyle);
        border.setBottom(tempStyle);

        Padding fieldPadding = new Padding();
        fieldPadding.setTop("10px");
        fieldPadding.setRight("16px");

        fieldStyle.setBorder(border);
        fieldStyle.setPadding(fieldPadding);

        fieldPanel.setStyle(fieldStyle);
        fieldPanel.setRadius("2px");
    }

    /**
     * 创建多选基础资料字段
     *
     * @param controlMap       控件所有数据map
     * @param currentHRbuFunc  业务组织功能
     * @param dimension        维度
     * @param contentPanel     内容容器
     * @param control          临时控件map
     * @param selectAllCtrl    临时控件全选map
     */
    private static void createBasedataField(Map<String, Object> controlMap, String currentHRbuFunc, DynamicObject dimension,
                                            FlexPanelAp contentPanel, Map<String, String> control, Map<String, String> selectAllCtrl) {
        // The field key is "dynbasedata#" + func#group#dimId. That prefix makes dinamicSetCtrl
        // bind a MulBasedataEdit and makes handlePropertyChanged rebuild the dimension values from
        // the selected rows.
        String controlKey = DynamicControlHelper.getControlKey(control);
        String basedataId = "dynbasedata#" + controlKey;
        // 创建基础资料字段
        createBasedataField(dimension, contentPanel, basedataId);
        // The type "basedataEdit" tells registerProperty to add a multi-select basedata property
        // for this key, using the dimension's entity number.
        control.put("controlType", "basedataEdit");
        control.put("currentHRbuCaFunc", currentHRbuFunc);
        control.put("controlId", basedataId);
        control.put("control", "baseData");
        controlMap.put(basedataId, control);
        // 为总复选框写入相关联的控件
        selectAllCtrl.put("fieldControl", basedataId);
        // With "fieldControl" pointing at this field, ticking not-limited clears and disables it,
        // and unticking enables it again.
        controlMap.put(selectAllCtrl.get("controlId"), selectAllCtrl);
    }


    /**
     * 创建自定义控件

     * @param contentPanel    内容容器
     * @param control         临时控件map
     * @param selectAllCtrl   临时控件全选map
     * @param controlMap      控件所有数据map
     */
    private static void addCustomControl(Map<String, Object> controlMap, FlexPanelAp contentPanel,
                                         Map<String, String> control, Map<String, String> selectAllCtrl, boolean viewStatus) {
        // Keys share the func#group#dimId suffix. The view icon's prefix depends on whether the
        // datasource is "basedata", and dinamicSetCtrl binds both prefixes as clickable labels.
        String controlKey = DynamicControlHelper.getControlKey(control);
        // 查看按钮key
        String viewKey = HRStringUtils.equals("basedata", control.get("datasource")) ? "basedatadimcustomview" + "#" + controlKey : "funcdimcustomview" + "#" + controlKey;
        String vectorKey = "customvector" + "#" + controlKey;
        String htmlKey = "customhtml" + "#" + controlKey;
        DynamicControlHelper.createCustomControl(control, contentPanel, vectorKey, htmlKey, viewKey, viewStatus);
        // The map entry is stored under the search icon's key, so doCustomVectorAction can find it
        // from the clicked key. "htmlControlKey" tells the pop-up which HTML area to refresh.
        control.put("controlType", "customControl");
        control.put("htmlControlKey", htmlKey);
        control.put("controlId", vectorKey);
        control.put("control", "vector");
        // 为总复选框写入相关联的控件
        selectAllCtrl.put("fieldControl", vectorKey);
        // 当不显示行政组织的时候，需要和总checkBox进行联动
        selectAllCtrl.put("htmlControl", htmlKey);
        controlMap.put(vectorKey, control);
    }

    /**
     * Builds one picker per struct project that covers this team dimension for the entity types
     * assigned to the current function.
     */
    private static void addTeamBlockControl(String currentHRbuFunc, String dimId, Map<String, Object> controlMap, FlexPanelAp contentPanel,
                                            Map<String, String> control, Map<String, String> selectAllCtrl, Set<String> entityTypes,
                                            Map<String, Map<String, String>> assignedEntityBuCaFuncMap, boolean viewStatus,
                                            Set<String> disableDimSet) {
        String controlKey = DynamicControlHelper.getControlKey(control);

        // 构造structQueryParam
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");

        // Loads entity control settings for the candidate entity types that have an entry for this
        // dimension.
        DynamicObject[] entityControls = serviceHelper.query("entitytype.id,entryentity.dimension,entryentity.propkey"
                , new QFilter[]{
                        new QFilter("entitytype", "in", entityTypes),
                        new QFilter("entryentity.dimension", "=", Long.parseLong(dimId))
                });
        // 实体编码 : 属性key
        Map<String, Map<String, List<String>>> structQueryParam = new HashMap<>(16);
        // Entity types whose assigned function map does not contain the current function are
        // skipped and logged.
        for (DynamicObject entityControl : entityControls) {
            String entityType = entityControl.getString("entitytype.id");
            Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityControl.getString("entitytype.id"));
            if (CollectionUtils.isEmpty(appBuMap) || !appBuMap.containsValue(currentHRbuFunc)) {
                LOGGER.info("Ignore entityCtrl id: {}, entityType: {}, appBuMap: {}, currentHRbuFunc: {}.", entityControl.getPkValue(),
                        entityType, appBuMap, currentHRbuFunc);
                continue;
            }
            // Property keys are taken from the entries of this dimension only, minus those whose
            // entity type id plus property key is in the disabled set. Duplicates are dropped.
            List<String> properKeys = entityControl.getDynamicObjectCollection("entryentity").stream()
                    .filter(it -> String.valueOf(it.getLong("dimension.id")).equals(dimId))
                    .filter(it -> disableDimSet.isEmpty() || !disableDimSet
                            .contains(entityType + it.get("propkey")))
                    .map(it -> it.getString("propkey"))
                    .distinct()
                    .collect(Collectors.toList());
            Map<String, List<String>> properKeyMap = new HashMap<>(16);
            properKeyMap.put("propkey", properKeys);
            // Parameters are keyed by entity type number. A second control for the same number
            // replaces the first.
            structQueryParam.put(entityControl.getString("entitytype.number"), properKeyMap);
        }

        LOGGER.info("Begin query struct project: {}.", structQueryParam);
        // A remote service returns one map per queried entity, each holding a "structproject" list
        // of maps with an "id".
        List<Map<String, Object>> structProjectsDynamicObjects = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSStructProjectService", "batchQueryStructProConfig", new Object[]{structQueryParam});
        LOGGER.info("Got struct project params: {}, results: {}.", structQueryParam, structProjectsDynamicObjects);
        // Ids from all entities are merged into a set, so a project shared by several entities
        // gets only one picker.
        Set<Long> structProjectIds = structProjectsDynamicObjects.stream()
                .flatMap(it -> ((List<Map<String, Object>>)it.get("structproject")).stream())
                .map(it -> (Long)it.get("id"))
                .collect(Collectors.toSet());


        // Projects are loaded and ordered by sortStructProjects, and the pickers, key lists and
        // panel items all follow that order.
        List<DynamicObject> structProjects = sortStructProjects(structProjectIds);
        // 按排序后的顺序存放控件key
        List<String> htmlKeyList = new ArrayList<>(structProjects.size());
        List<String> vectorKeyList = new ArrayList<>(structProjects.size());

        // 按照组织架构组织fieldPanel
        List<FlexPanelAp> otFieldPanels = new ArrayList<>(structProjects.size());

        LOGGER.info("Create custom struct project panel with ids: {}.", structProjectIds);
        // Each project copies the base control map, so every picker carries the same function,
        // group, dimension and entity number.
        for (DynamicObject structProject : structProjects) {
            long structProjectId = structProject.getLong("id");
            String name = structProject.getString("name");
            Map<String, String> newControlMap = new HashMap<>(control);

            // 控件key拼上架构方案id
            // 查看按钮key
            String viewKey = "customview" + "#" + controlKey + "#" + structProjectId;
            String vectorKey = "customteamblock" + "#" + controlKey + "#" + structProjectId;
            String htmlKey = "customhtmlteamblock" + "#" + controlKey + "#" + structProjectId;
            vectorKeyList.add(vectorKey);
            htmlKeyList.add(htmlKey);
            // The name of the project this one relies on is passed as the struct name, which
            // switches the tooltip to the per-struct authorisation text.
            FlexPanelAp otFiledPanel = createCustomOTControl(vectorKey, htmlKey, viewKey, name, viewStatus,
                    structProject.getString("relyonstructproject.name"));
            otFieldPanels.add(otFiledPanel);

            newControlMap.put("controlType", "customControl");
            newControlMap.put("htmlControlKey", htmlKey);
            newControlMap.put("controlId", vectorKey);
            newControlMap.put("control", "vector");
            controlMap.put(vectorKey, newControlMap);
        }
        // The content panel becomes a column of pickers, one per project.
        DynamicControlHelper.adjustOTCtrlStyle(contentPanel);
        // Each picker is 33px tall with a 10px gap between rows: 33n + 10(n − 1) = 43n − 10. For
        // three projects the height is 119px.
        contentPanel.setHeight(new LocaleString((structProjects.size() * 43 - 10) + "px"));
        contentPanel.setJustifyContent("space-between");
        contentPanel.getItems().addAll(otFieldPanels);
        // 为总复选框写入相关联的控件
        selectAllCtrl.put("fieldControl", SerializationUtils.toJsonString(vectorKeyList));
        // 当不显示行政组织的时候，需要和总checkBox进行联动
        selectAllCtrl.put("htmlControl", SerializationUtils.toJsonString(htmlKeyList));
    }



    /**
     * Builds the title row: an orange warning icon whose tooltip says the dimension has no range
     * set, followed by the dimension name label.
     */
    private static void addControlTitle(String panelId, String labelName, String labelDescription,
                                        FlexPanelAp fieldPanel, boolean hasNotLimit) {

        // The key "cbwarn" + panelId makes dinamicSetCtrl bind a plain label without a click
        // listener, so a plugin can look up the icon by key.
        String warnVectorApId = "cbwarn" + panelId;
        VectorAp warnVectorAp = new VectorAp();
        warnVectorAp.setId(warnVectorApId);
        warnVectorAp.setKey(warnVectorApId);
        warnVectorAp.setForeColor("#FF991C");
        warnVectorAp.setNeedHoverClass(false);
        // 创造一个 ⚠ 标识
        warnVectorAp.setfontClass("kdfont kdfont-jinggao-mian");
        warnVectorAp.setStyle(new Style() {
            {
                setMargin(new Margin() {
                    {
                        setRight("4px");
                    }
                });
            }
        });
        warnVectorAp.setCtlTips(new Tips() {

            private static final long serialVersionUID = 5254504545237840111L;

            {
                setShowIcon(false);
                setType("text");
                setContent(new LocaleString(ResManager.loadKDString("当前维度未设置范围，默认用户拥有所有维度值权限。请按实际业务情况，分配数据范围。",
                        "DynamicControlHelper_6", "hrmp-hrcs-business")));
            }
        });

        // 创建标签
        LabelAp titleLabel = new LabelAp();
        // The label key is generated rather than derived, so no handler looks it up by prefix.
        String labelId = DynamicControlHelper.genControlId("cbdimension");
        titleLabel.setId(labelId);
        titleLabel.setKey(labelId);
        titleLabel.setName(new LocaleString(labelName));
        titleLabel.setForeColor("#666");
        titleLabel.setFontSize(12);
        titleLabel.setTextAlign("right");
        // A non-empty description becomes the label's tooltip. Otherwise the title panel's Style
        // is replaced with a 16px right padding.
        if (HRStringUtils.isNotEmpty(labelDescription)) {
            titleLabel.setCtlTips(new Tips() {
                private static final long serialVersionUID = -4763251004308201843L;

                {
                    setType("text");
                    setContent(new LocaleString(labelDescription));
                }
            });
        }else {
            fieldPanel.setStyle(new Style() {{
                setPadding(new Padding() {{
                    setRight("16px");
                }});
            }});
        }
        Style style = new Style();
        titleLabel.setStyle(style);
        // 放入警告图标和标签
        fieldPanel.getItems().add(warnVectorAp);
        fieldPanel.getItems().add(titleLabel);
    }

    /**
     * 获取控件map的key  key为当前业务组织+维度组+维度  作用是在动态maodel表上动态创建属性
     * 为了兼容每个组织都可以有同一个维度组里面都有同一个组织的属性，所以使用业务组织+维度组+维度这样可以保证这样的key的唯一性
     *
     * @param control 控件map
     * @return controlKey
     */
    public static String getControlKey(Map<String, String> control) {
        // Joins function, group and dimension id with '#'. For example, "1001", "g1" and "55" give
        // "1001#g1#55". Through string concatenation, a missing part appears as "null".
        String hrBuCaFuncId = control.get("currentHRbuCaFunc");
        String groupId = control.get("dimensionGroup");
        String dimId = control.get("dimId");
        return hrBuCaFuncId + "#" + groupId + "#" + dimId;
    }

    /**
     * 注册属性
     *
     * @param evt      事件
     * @param formView 视图
     * @return
     */
    public static MainEntityType registerProperty(GetEntityTypeEventArgs evt, IFormView formView) {
        // The original entity type is cloned so the added properties affect only this form. A
        // failed clone is rethrown as a KDException.
        MainEntityType oldMainType = evt.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("HRDataRuleBatchSetting", exp.getMessage()));
        }
        // Reads the map that cacheControl stored. With no entries, the clone comes back with no
        // extra properties.
        Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) formView.getFormShowParameter().getCustomParam("controlMap");
        if (CollectionUtils.isEmpty(controlMap)) {
            return newMainType;
        }
        for (Map.Entry<String, Map<String, String>> control : controlMap.entrySet()) {
            String controlKey = control.getKey();
            Map<String, String> controlInfo = control.getValue();
            String controlType = controlInfo.get("controlType");

            // Controls without an entity number fall back to "bos_org". This only matters for
            // basedata properties.
            String entityNumber = controlInfo.get("entityNumber");
            if (HRStringUtils.isEmpty(entityNumber)) {
                entityNumber = "bos_org";
            }

            // Only basedata and checkbox controls become properties. Custom vector and team-block
            // controls need no model field and fall to the default.
            switch (controlType) {
                //基础资料控件
                case "basedataEdit":
                    // 创建多选基础资料属性
                    MulBasedataProp mulBasedataProp = new MulBasedataProp();
                    // The base entity's metadata decides the primary key type of the item rows
                    // below.
                    IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

                    DynamicObjectType itemType = new DynamicObjectType(controlKey);

                    BasedataProp basedataProp = new BasedataProp();
                    basedataProp.setComplexType(dataEntityType);
                    basedataProp.setName("fbasedataid");
                    // 主键类型与基础资料主键类型保持一致
                    DynamicProperty pkProp;
                    DynamicProperty pkidProp;
                    // The item row's key properties are long when the base entity's primary key is
                    // a LongProp, and varchar otherwise, so stored ids match the base entity's key
                    // type.
                    if (dataEntityType.getPrimaryKey() instanceof LongProp) {
                        pkProp = new LongProp();
                        pkidProp = new LongProp();
                    } else {
                        pkProp = new VarcharProp();
                        pkidProp = new VarcharProp();
                    }
                    ((PKFieldProp) pkProp).setName("fbasedataid_id");
                    ((PKFieldProp) pkidProp).setName("pkid");

                    // Each item row holds a "pkid", the basedata object "fbasedataid" and its id
                    // "fbasedataid_id". handlePropertyChanged reads selected ids through
                    // "fbasedataid.id".
                    itemType.addProperty(pkidProp);
                    itemType.addProperty(basedataProp);
                    itemType.addProperty(pkProp);

                    mulBasedataProp.setItemType(itemType);
                    mulBasedataProp.setBaseEntityId(entityNumber);
                    mulBasedataProp.setName(controlKey);
                    // The collection property is named by the control key, the same key as the
                    // FieldAp built in createBasedataField.
                    newMainType.registerCollectionProperty(mulBasedataProp);
                    break;
                // Checkboxes, including not-limited, become boolean properties that are never
                // saved to the database. Their display name is the value's text.
                case "checkBoxField":
                    String displayValue = controlInfo.get("displayvalue");
                    BooleanProp booleanProp = new BooleanProp();
                    booleanProp.setName(controlKey);
                    booleanProp.setDbIgnore(true);
                    booleanProp.setDisplayName(new LocaleString(displayValue));
                    newMainType.registerSimpleProperty(booleanProp);
                    break;
                default:
                    break;
            }
        }
        return newMainType;
    }

    public static void cacheControl(LoadCustomControlMetasArgs evt, Map<String, Object> controlMap) {
        // The map is kept on the show parameter under "controlMap". registerProperty and both
        // click handlers read it back from there.
        FormShowParameter formShowParameter = ((FormShowParameter) evt.getSource());
        // 控件存到缓存
        formShowParameter.setCustomParam("controlMap", controlMap);
    }

    public static void deleteControl(IFormView formView) {
        // Removes this form's control keys from the control map cached on the main page, then
        // writes the map back to that cache.
        FormShowParameter formShowParameter = formView.getFormShowParameter();

        Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) formShowParameter.getCustomParam("controlMap");

        //当前页面缓存  这里主要是组织弹窗ID
        String mainPageId = formShowParameter.getCustomParam("mainPageId");

        HRPageCache parentCache = new HRPageCache(formView.getView(mainPageId));

        // 父页面缓存中的控件
        Map<String, Map<String, String>> parentControlMap = (Map<String, Map<String, String>>) parentCache.get("controlMap", Map.class);

        // The parent map is only changed when present. The result, possibly null, is then put back
        // under the same cache key.
        if (null != parentControlMap) {
            controlMap.entrySet().parallelStream().forEach(control -> {
                if (null != control && null != control.getKey()) {
                    parentControlMap.remove(control.getKey());
                }
            });
        }
        parentCache.put("controlMap", parentControlMap);
    }

    /**
     * 控件 - 组织团队维度打开弹出页
     *
     * @param key      控件key
     * @param formView 当前视图
     * @param plugin   插件
     */
    public static void doCustomTeamBlockAction(String key, IFormView formView, IFormPlugin plugin) {
        // 取出缓存里的维度控件
        Map<String, Object> controlMap = (Map<String, Object>) formView.getFormShowParameter().getCustomParam("controlMap");
        // 根据key获取当前点击的控件
        Map<String, String> tempMap = (Map<String, String>) controlMap.get(key);

        // 获取实体编码
        String entityNumber = tempMap.get("entityNumber");

        // The clicked control's entry supplies the dimension, entity and HTML area that the pop-up
        // needs.
        String dimensionNumber = tempMap.get("dimensionNumber");
        String dimId = tempMap.get("dimId");

        String htmlControlKey = tempMap.get("htmlControlKey");

        // A control without an entity number shows a tip and opens nothing.
        if (HRStringUtils.isEmpty(entityNumber)) {
            formView.showTipNotification(ResManager.loadKDString("控件未配置实体", "DynamicControlHelper_4", "hrmp-hrcs-business"));
            return;
        }


        // 参数键值对
        Map<String, Object> para = Maps.newHashMapWithExpectedSize(1);
        // Team entities open the lazy org-team tree, and every other entity opens the common tree.
        if (HRStringUtils.equals("haos_adminorgteam", entityNumber)) {
            para.put("formId", "hrcs_permotlazytreef7");
        } else {
            // 自定义表单 formId
            para.put("formId", "hrcs_permcommontreef7");
        }

        // 创建表单形参
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

        // 当前页面缓存
        String mainPageId = formView.getFormShowParameter().getCustomParam("mainPageId");
        // Function and assignment data are read from the main page's cache, not from this form's
        // own cache.
        IFormView mainPageView = formView.getView(mainPageId);

        // 当前叶子业务组织功能id
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        // The cache helper reads assigned functions, assigned dimensions and role data permissions
        // from the main page.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);

        // 业务组织的时候，初始化所有的业务组织视图，并且加上组织过滤条件
        if (HRStringUtils.equals("bos_org", entityNumber)) {
            // 设置权限过滤条件
            QFilter filter = new QFilter("view", "=", HRbuFunc);
            // For business orgs the pop-up is filtered to the current function's view, and its
            // caption is that function's assigned name.
            showParameter.setCustomParam("view", filter);
            // 设置当前人员功能
            showParameter.setCustomParam("currentHRbuCaFunc", HRbuFunc);

            // 获取分配
            Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
            showParameter.setCaption((String) assignedHrBuCaMap.get(HRbuFunc).get("name"));

            // The org-dimension flag is set whenever the control has a dimension id.
            boolean isOrgDim = HRStringUtils.isNotEmpty(dimId);
            showParameter.setCustomParam("isOrgDim", isOrgDim);
        } else if (HRStringUtils.equals("haos_adminorgteam", entityNumber)) {
            // The caption prefix is the assigned dimension's name followed by "_".
            Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
            String prefix = assignedDimInfo.get(dimId).get("dimensionName") + "_";
            // 组织团队特殊处理，key的最后一段为架构方案id
            Long structId = Long.parseLong(key.substring(key.lastIndexOf("#") + 1));
            // A root node is built for the clicked project. If it comes back without an id, the
            // dialog is not opened.
            PermTreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(Lists.newArrayList(structId), true, formView);
            if (HRStringUtils.isEmpty(rootNode.getId())) {
                return;
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
            // The project's name completes the caption. For example, dimension "Team" and project
            // "Sales" give "Team_Sales".
            DynamicObject struct = serviceHelper.queryOriginalOne("name", structId);
            String structName = struct.getString("name");
            showParameter.setCustomParam("dimensionName", assignedDimInfo.get(dimId).get("dimensionName"));
            showParameter.setCustomParam("structName", structName);
            showParameter.setCaption(prefix + structName);

        } else {
            Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
            showParameter.setCaption((String) assignedDimInfo.get(dimId).get("dimensionName"));
        }

        //设置打开样式 为模态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // These parameters let the pop-up know which dimension and control it serves and which
        // HTML area to refresh when it closes.
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("dimId", dimId);
        showParameter.setCustomParam("controlId", key);

        showParameter.setCustomParam("htmlControlKey", htmlControlKey);
        showParameter.setCustomParam("entityNumber", entityNumber);
        // The close callback action id is the lazy tree form id for either form, so the plugin's
        // close handler must accept it in both cases.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hrcs_permotlazytreef7"));
        // 取数据权限缓存里的值给下个页面的值传过去
        // 角色数据权限
        showParameter.setCustomParam("checkValue", permPageCacheUtil.getDataPermMap().get(HRbuFunc));

        // Fixed dialog size, then the modal is shown from the current view.
        setHeightAndWidth(showParameter);
        formView.showForm(showParameter);
    }

    /**
     * 控件打开弹出页
     *
     * @param key      控件key
     * @param formView 当前视图
     * @param plugin   控件页插件
     */
    public static void doCustomVectorAction(String key, IFormView formView, IFormPlugin plugin) {

        // 取出缓存里的维度控件
        Map<String, Object> controlMap = (Map<String, Object>) formView.getFormShowParameter().getCustomParam("controlMap");
        // 根据key获取当前点击的控件
        Map<String, String> tempMap = (Map<String, String>) controlMap.get(key);

        // 获取实体编码
        String entityNumber = tempMap.get("entityNumber");

        String dimensionNumber = tempMap.get("dimensionNumber");
        String dimId = tempMap.get("dimId");

        String htmlControlKey = tempMap.get("htmlControlKey");

        // A control without an entity number shows a tip and opens nothing.
        if (HRStringUtils.isEmpty(entityNumber)) {
            formView.showTipNotification(ResManager.loadKDString("控件未配置实体", "DynamicControlHelper_4", "hrmp-hrcs-business"));
            return;
        }

        // 参数键值对
        Map<String, Object> para = Maps.newHashMapWithExpectedSize(1);
        // 自定义表单 formId
        para.put("formId", "hrcs_permcommontreef7");

        // 创建表单形参
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

        // 当前页面缓存
        String mainPageId = formView.getFormShowParameter().getCustomParam("mainPageId");
        // Function, assignments and permissions are read from the main page's cache.
        IFormView mainPageView = formView.getView(mainPageId);

        // 当前叶子业务组织功能id
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);

        // 业务组织的时候，初始化所有的业务组织视图，并且加上组织过滤条件
        if (HRStringUtils.equals("bos_org", entityNumber)) {
            // By default the picker uses the current function. A dimension whose datasource is
            // "hrbu" switches it to the function number stored on that dimension, and the pop-up
            // is then marked "funcDim".
            String formHrBuFunc = HRbuFunc;
            if (HRStringUtils.isNotEmpty(dimId)) {
                DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne("hrbu,datasource", Long.parseLong(dimId));
                if (null != dimension && HRStringUtils.equals("hrbu", dimension.getString("datasource"))) {
                    formHrBuFunc = dimension.getString("hrbu.number");
                }
                showParameter.setCustomParam("identify", "funcDim");
            }
            // 设置权限过滤条件
            QFilter filter = new QFilter("view", "=", formHrBuFunc);
            showParameter.setCustomParam("view", filter);
            // 设置当前人员功能
            showParameter.setCustomParam("currentHRbuCaFunc", formHrBuFunc);

            boolean isOrgDim = HRStringUtils.isNotEmpty(dimId);
            showParameter.setCustomParam("isOrgDim", isOrgDim);
        }

        // Dimension controls take their caption from the assigned dimension info and are marked
        // "common" unless already "funcDim". Controls without a dimension use the function's
        // assigned name and are marked "bizOrg".
        if (HRStringUtils.isNotEmpty(dimId)) {
            // 获取分配
            Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
            // A dimension that is not assigned on the main page is logged and the click is
            // ignored.
            if (Objects.isNull(assignedDimInfo) || !assignedDimInfo.containsKey(dimId)) {
                LOGGER.info("Ignore click event with dim:[{}].", dimId);
                return;
            }
            showParameter.setCaption((String) assignedDimInfo.get(dimId).get("dimensionName"));
            if (HRStringUtils.isEmpty((String) showParameter.getCustomParam("identify"))) {
                showParameter.setCustomParam("identify", "common");
            }
        } else {
            // 获取分配
            Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
            // A function that is not assigned on the main page is logged and the click is ignored.
            if (Objects.isNull(assignedHrBuCaMap) || !assignedHrBuCaMap.containsKey(HRbuFunc)) {
                LOGGER.info("Ignore click event with func:[{}].", HRbuFunc);
                return;
            }
            // 自定义的业务组织缓存数据
            showParameter.setCaption((String) assignedHrBuCaMap.get(HRbuFunc).get("name"));

            showParameter.setCustomParam("identify", "bizOrg");
        }

        //设置打开样式 为模态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Unlike the team-block pop-up, this one also receives the main page id so it can reach
        // the same caches.
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        // 当前页面的ID
        showParameter.setCustomParam("mainPageId", formView.getFormShowParameter().getCustomParam("mainPageId"));
        showParameter.setCustomParam("dimId", dimId);
        showParameter.setCustomParam("controlId", key);

        showParameter.setCustomParam("htmlControlKey", htmlControlKey);
        showParameter.setCustomParam("entityNumber", entityNumber);
        // The close callback uses the common tree form id as its action id.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hrcs_permcommontreef7"));
        // 取数据权限缓存里的值给下个页面的值传过去
        // 角色数据权限
        showParameter.setCustomParam("checkValue", permPageCacheUtil.getDataPermMap().get(HRbuFunc));

        // Fixed dialog size, then the modal is shown.
        setHeightAndWidth(showParameter);
        formView.showForm(showParameter);
    }

    public static void dinamicSetCtrl(IFormView formView, IFormPlugin plugin, BeforeF7SelectListener beforeF7SelectListener, OnGetControlArgs evt, String evtKey) {
        // Binds a runtime control for a generated key. The first matching prefix wins, and an
        // empty or unmatched key leaves the event unchanged.
        if (HRStringUtils.isEmpty(evtKey)) {
            return;
        }
        // 基础资料编辑控件
        if (evtKey.startsWith("dynbasedata")) {
            // Basedata fields get a multi-select editor whose F7 selection goes through the given
            // listener.
            MulBasedataEdit mulBasedataEdit = new MulBasedataEdit();
            mulBasedataEdit.setKey(evtKey);
            mulBasedataEdit.setView(formView);
            mulBasedataEdit.setDisplayProp(evtKey);
            mulBasedataEdit.addBeforeF7SelectListener(beforeF7SelectListener);
            evt.setControl(mulBasedataEdit);
        } else if (evtKey.startsWith("cbx")) {
            // 复选框控件
            FieldEdit fieldEdit = new FieldEdit();
            // "cbx" covers both the not-limited box and the per-value boxes.
            fieldEdit.setKey(evtKey);
            fieldEdit.setView(formView);
            evt.setControl(fieldEdit);
        } else if (evtKey.startsWith("customvector") || evtKey.startsWith("customteamblock")) {
            // 自定义的vector
            Label vector = new Label();
            vector.setKey(evtKey);
            vector.setView(formView);
            vector.addClickListener(plugin);
            evt.setControl(vector);
        } else if (evtKey.startsWith("customhtml")) {
            // HTML areas are bound without listeners so their content can be replaced through
            // setConent.
            Html html = new Html();
            html.setKey(evtKey);
            html.setView(formView);
            evt.setControl(html);
        } else if (evtKey.startsWith("label")) {
            // 自定义的矩阵的操作手型字段
            Label label = new Label();
            // Covers the copy and delete labels, and any other key with this prefix.
            label.setKey(evtKey);
            label.setView(formView);
            label.addClickListener(plugin);
            evt.setControl(label);
        } else if (evtKey.startsWith("customview") || evtKey.startsWith("orgcustomview") || evtKey.startsWith("funcdimcustomview")
                || evtKey.startsWith("basedatadimcustomview")) {
            // The view icons of every variant are clickable labels.
            Label label = new Label();
            label.setKey(evtKey);
            label.setView(formView);
            label.addClickListener(plugin);
            evt.setControl(label);
        } else if (evtKey.startsWith("cbwarn")) {
            // The warning icon is bound without a click listener.
            Label warnVectorAp = new Label();
            warnVectorAp.setKey(evtKey);
            warnVectorAp.setView(formView);
            evt.setControl(warnVectorAp);
        }
    }

    public static void handlePropertyChanged(IFormView formView, PropertyChangedArgs evt) {
        // 当前变更的属性key
        String property = evt.getProperty().getName();
        // 页面缓存
        String mainPageId = formView.getFormShowParameter().getCustomParam("mainPageId");
        // The control map is read from the main page's cache, not from this form's show parameter.
        IFormView mainFormView = formView.getView(mainPageId);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        // 控件数据
        Map<String, Map<String, Object>> controlMap = pageCacheUtil.getControlMap();
        Map<String, Object> control = controlMap.get(property);

        // Properties without a control entry are logged and ignored.
        if (Objects.isNull(control)) {
            LOGGER.info("Can not get control[{}].", property);
            return;
        }

        // 取出来
        String currentHRbuFunc = (String) control.get("currentHRbuCaFunc");
        String dimensionGroup = (String) control.get("dimensionGroup");
        String dimensionNumber = (String) control.get("dimensionNumber");
        String dimId = (String) control.get("dimId");

        LOGGER.info("Handle property[{}] changed. Current info currentHRbuFunc:{}, dimensionGroup: {}, dimensionNumber: {}, dimId: {}.", property,
                currentHRbuFunc, dimensionGroup, dimensionNumber, dimId);

        // 根据key的前缀判断控件类型
        if (property.startsWith("cbx")) {
            // 框选数据
            Boolean checkBoxValue = (Boolean) formView.getModel().getValue(property);
            // 判断是否是总checkBox
            if (property.startsWith("cbxnotlimit")) {
                // 缓存维度
                DimensionHelper.cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, null, checkBoxValue);
                // 获取已分配的维度信息
                Map<String, Map<String, Object>> assignedDimInfo = pageCacheUtil.getAssignedDimInfo();
                // The show type recorded in the assigned dimension info decides how the linked
                // controls react.
                Map<String, Object> dimInfo = assignedDimInfo.get(dimId);
                String controlType = (String) dimInfo.get("showType");

                // The not-limited state has already been cached above. A control without linked
                // fields stops here.
                String fieldCtrlKey = (String) control.get("fieldControl");
                if (HRStringUtils.isEmpty(fieldCtrlKey)) {
                    return;
                }
                //如果不限且框选，那么不显示或禁用对应的控件
                if (checkBoxValue) {
                    // Ticking not-limited clears or locks the dimension's own inputs, so no
                    // specific values can be picked at the same time.
                    String htmlCtrlKey;
                    Html htmlCtrl;
                    String htmlContent;
                    switch (controlType) {
                        case "tree":
                            //行政组织
                            //隐藏控件
                            htmlCtrlKey = (String) control.get("htmlControl");
                            // Tree dimensions get a read-only empty HTML container, a hidden
                            // search icon and a grey background on the outer box.
                            htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                            htmlContent = String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>", "", "");
                            htmlCtrl.setConent(htmlContent);
                            formView.setVisible(false, fieldCtrlKey);
                            Map disabledBgStyle = ImmutableMap.of("bc", "var(--disabled-contain-bg)");
                            formView
                                .updateControlMetadata((String)control.get("htmlPanelControlKey"), disabledBgStyle);
                            break;
                        case "list":
                            //基础资料 对应 标准mulBasedata
                            //清空
                            formView.getModel().setValue(fieldCtrlKey, null);
                            // The basedata selection has just been cleared; disabling the field
                            // keeps it empty.
                            formView.setEnable(false, fieldCtrlKey);
                            break;
                        case "checkbox":
                            //复选框字段
                            List<String> keyList = SerializationUtils.fromJsonString(fieldCtrlKey, List.class);
                            // Every value box is unticked and disabled, one by one.
                            keyList.forEach(key -> {
                                formView.getModel().setValue(key, false);
                                formView.setEnable(false, key);
                            });
                            break;
                        default:
                            break;
                    }
                } else {
                    // Unticking restores the inputs but does not bring back values that were
                    // cleared.
                    String htmlCtrlKey;
                    Html htmlCtrl;
                    String htmlContent;
                    switch (controlType) {
                        case "tree":
                            //行政组织
                            //显示控件
                            htmlCtrlKey = (String) control.get("htmlControl");
                            // The HTML area is reset to an editable empty container, the search
                            // icon is shown and enabled, and the grey background is cleared.
                            htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                            htmlContent = String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>", "", "");
                            htmlCtrl.setConent(htmlContent);

                            formView.setVisible(true, fieldCtrlKey);
                            formView.setEnable(true, fieldCtrlKey);
                            Map clearedBgStyle = ImmutableMap.of("bc", "");
                            formView
                                .updateControlMetadata((String)control.get("htmlPanelControlKey"), clearedBgStyle);
                            break;
                        case "list":
                            //基础资料 对应 标准mulBasedata
                            //启用
                            formView.setEnable(true, fieldCtrlKey);
                            break;
                        case "checkbox":
                            //复选框字段
                            List<String> keyList = SerializationUtils.fromJsonString(fieldCtrlKey, List.class);
                            // The value boxes are enabled again and stay unticked.
                            keyList.forEach(it -> formView.setEnable(true, it));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // 其他checkBox,需要改变dim的值
                String value = (String) control.get("value");
                // 一级是角色
                Map<String, RoleDataPermModel> roleDataPermMap = pageCacheUtil.getDataPermMap();
                // The cache is nested: function, then dimension group, then dimension number, then
                // values keyed by value id. A missing role model is replaced by an empty one.
                RoleDataPermModel roleDataPermModel = roleDataPermMap.get(currentHRbuFunc);

                if (roleDataPermModel == null) {
                    roleDataPermModel = new RoleDataPermModel();
                }
                // 二级是当前的dimensionGroup
                Map<String, DimGrpModel> dimGrpMap = roleDataPermModel.getDimGroupMap();
                // A freshly created RoleDataPermModel holds no group yet; an empty dim map is then
                // used and the values are stored through cacheDim.
                DimGrpModel dimGrpModel = dimGrpMap == null ? null : dimGrpMap.get(dimensionGroup);
                // 三级是当前的dim
                TreeMap<String, DimModel> dimModelMap = dimGrpModel == null ? new TreeMap<>() : dimGrpModel.getDimMap();
                // A missing dimension model is created, and an empty or missing value map is
                // replaced by a new one, so the update always has a map to work on.
                DimModel dimModel = dimModelMap.computeIfAbsent(dimensionNumber, it -> new DimModel());

                // 四级获取对应的值
                Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                // 维度值为空时新建
                if (CollectionUtils.isEmpty(dimValues)) {
                    dimValues = Maps.newHashMapWithExpectedSize(1);
                }

                // A tick adds an entry of {id: value, name: "", includeSub: false} keyed by the
                // value. An untick removes that key.
                if (checkBoxValue) {
                    Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                    tempMap.put("id", value);
                    tempMap.put("name","");
                    tempMap.put("includeSub",false);
                    dimValues.put(value, tempMap);
                } else {
                    // 去掉相应值
                    dimValues.remove(value);
                }
                // Empty and null keys are dropped, so a box without a value never leaves a blank
                // entry.
                dimValues.remove("");
                dimValues.remove(null);

                // The edited value map is cached with no not-limited flag, so only the values
                // change.
                DimensionHelper.cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, dimValues, null);
            }
        } else if (property.startsWith("dynbasedata")) {
            //基础资料字段
            //保存维度值
            DynamicObjectCollection collection = (DynamicObjectCollection) evt.getChangeSet()[0].getNewValue();
            // The whole value map is rebuilt from the new selection, replacing the earlier one
            // rather than merging with it. Each selected row contributes its basedata id.
            Map<String, Map<String, Object>> dimValues = Maps.newHashMapWithExpectedSize(collection.size());
            for (DynamicObject dyn : collection) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                String id = dyn.getString("fbasedataid.id");
                tempMap.put("id", id);
                tempMap.put("name","");
                tempMap.put("includeSub",false);
                dimValues.put(id, tempMap);
            }
            // The rebuilt values are cached the same way as checkbox values.
            DimensionHelper.cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, dimValues, null);
        }
    }

    /**
     * <p> 设置弹窗高度宽度</p>
     *
     * @param showParameter 表单形参对象
     */
    private static void setHeightAndWidth(FormShowParameter showParameter) {
        // Every pop-up opened here uses the same fixed inline size: 1180px wide and 628px high.
        OpenStyle openStyle = showParameter.getOpenStyle();
        StyleCss cssValue = new StyleCss();
        // 设置宽度高度
        cssValue.setWidth("1180px");
        cssValue.setHeight("628px");
        openStyle.setInlineStyleCss(cssValue);
    }

    // 查询组织类型与跨组织类型名称的对应关系
    private static Map<Long, String> getAllCrossotIds() {
        // Maps each org-type id to the name of its cross-org type, from one dataset query.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_crossot");
        DataSet dataSet = serviceHelper.queryDataSet("DynamicControlHelper-getAllCrossotIds", "otclass.id,crossotclass.name");
        HashMap<Long, String> map = Maps.newHashMapWithExpectedSize(16);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            // Column 0 is the org-type id and column 1 is the name. A repeated id keeps the last
            // row's name.
            map.put(next.getLong(0), next.getString(1));
        }
        return map;
    }

    /**
     * 对当前的立项方案进行排序
     * @param structProjectIds 选中的立项方案
     * @return 当前排序后的立项方案
     */
    public static List<DynamicObject> sortStructProjects(Set<Long> structProjectIds) {
        // Loads the chosen projects and collects each one's team type id, keeping the projects in
        // load order.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("id", "in", structProjectIds)});
        List<Long> typeIdList = Lists.newArrayListWithExpectedSize(results.length);
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(results.length);
        for (DynamicObject result : results) {
            typeIdList.add(result.getLong("otclassify.teamtype.id"));
            dynList.add(result);
        }
        // 排序
        HRBaseServiceHelper typeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
        DynamicObject[] typeResults = typeServiceHelper.loadDynamicObjectArray(typeIdList.toArray());
        // Maps each team type id to its system-preset flag.
        Map<Long, Boolean> typeMap = Arrays.stream(typeResults).collect(
                Collectors.toMap(
                        r -> r.getLong("id"),
                        r -> r.getBoolean("issyspreset")
                ));
        // The loaded list and the flag map go to HRAdminGroupService.sorted, and the list is
        // returned after that call.
        HRAdminGroupService.sorted(dynList, typeMap);
        return dynList;
    }
}
