/*
 * Hosts an order list inside a scene page and surrounds it with data cards, a business
 * organization picker, a business date range and configurable filter controls. On binding, it
 * copies the common scene configuration into hidden model fields and entries, then opens the list
 * with SceneBillListPlugin attached. After that it builds the data cards and seeds the
 * organization and date values. Each filter source becomes a QFilter that is serialized into the
 * list page's cache under the scene_* keys, and the list is then refreshed. Card counts are
 * computed one card at a time through async client callbacks named cal_datacard_<index>. Toolbar
 * items on this page are mapped through configuration onto operations run against the list view.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.common.enums.QuickDateEnum;
import kd.mmc.mps.common.helper.DataCardHelper;
import kd.mmc.mps.common.helper.MpsOrderStatusCfgViewHelper;
import kd.mmc.mps.common.helper.PropertyChangeHelper;
import kd.mmc.mps.common.helper.QuickDateHelper;
import kd.mmc.mps.common.helper.SceneCommonCfgHelper;
import kd.mmc.mps.common.helper.SceneCommonHelper;
import kd.mmc.mps.common.helper.SceneCustomCfgHelper;

/**
 * Besides the usual form events, the plugin listens for row clicks on the card entry and for F7
 * opening on the organization field; registerListener wires both.
 */
public class SceneBizTplPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Keys of the card entry and of the controls inside each card row: name, computed number,
     * loading icon and the refresh icon that recounts every card.
     */
    private static final String DATACARD = "datacard";
    private static final String ICONDATACARDREFRESH = "icondatacardrefresh";
    private static final String DATACARDNAME = "datacardname";
    private static final String DATACARDNUM = "datacardnum";
    private static final String ICONDATACARDLOADING = "icondatacardloading";

    /**
     * Each card row mirrors one card configuration in these fields, so later steps read type,
     * source entity, filter JSON and styling from the model by row index instead of reloading
     * configuration.
     */
    private static final String CFGDATACARDTYPE = "cfgdatacardtype";
    private static final String CFGDATACARDSRC = "cfgdatacardsrc";
    private static final String CFGDATACARDFILTER = "cfgdatacardfilter";
    private static final String CFGDATACARDTIPS = "cfgdatacardtips";
    private static final String CFGDATACARDNUMCOLOR = "cfgdatacardnumcolor";
    private static final String CFGDATACARDBGCOLOR = "cfgdatacardbgcolor";
    private static final String CFGDATACARDICON = "cfgdatacardicon";

    /**
     * BIZDATE holds a quick-range value, and BIZSTARTDATE and BIZENDDATE hold the concrete range
     * derived from it or typed in for a custom range.
     */
    private static final String BIZORG = "bizorg";
    private static final String BIZDATE = "bizdate";
    private static final String BIZSTARTDATE = "bizstartdate";
    private static final String BIZENDDATE = "bizenddate";
    private static final String SCENEMENUPOPUP = "scenemenupopup";

    /**
     * These values are filled from the common configuration by loadCommonCfg and are read back
     * later by showBillList, the filter builders and the permission lookups.
     */
    private static final String CFGBILLLISTFORM = "cfgbilllistform";
    private static final String CFGBIZORGKEY = "cfgbizorgkey";
    private static final String CFGBIZDATEKEY = "cfgbizdatekey";
    private static final String BILLLISTSELECTEDENTITY = "billlistselectedentity";
    private static final String CFGINVOKEMENUKEY = "cfginvokemenukey";

    /**
     * Each filter entry row pairs a control key on this page with the field of the listed entity
     * that the control's value filters.
     */
    private static final String FILTERENTRY = "filterentry";
    private static final String CFGFILTERCTRLKEY = "cfgfilterctrlkey";
    private static final String CFGFILTERBIZFIELDKEY = "cfgfilterbizfieldkey";

    /**
     * Each toolbar entry row owns a nested operation entry; the check-selection flag decides
     * whether an item with several operations requires selected list rows, and each operation's
     * ignore flag decides whether a failure stops the chain.
     */
    private static final String TOOLBARENTRY = "toolbarentry";
    private static final String CFGBARITEMKEY = "cfgbaritemkey";
    private static final String CFGBARITEMCHECKISSELECT = "cfgbaritemcheckisselect";
    private static final String TOOLBAROPENTRY = "toolbaropentry";
    private static final String CFGBARITEMOPKEY = "cfgbaritemopkey";
    private static final String CFGBARITEMOPIGNORE = "cfgbaritemopignore";

    private static final String MENUENTRY = "menuentry";
    private static final String CFGMENUITEMKEY = "cfgmenuitemkey";
    private static final String CFGMENUITEMNAME = "cfgmenuitemname";
    private static final String MENUOPENTRY = "menuopentry";
    private static final String CFGMENUITEMOPKEY = "cfgmenuitemopkey";
    private static final String CFGMENUITEMOPIGNORE = "cfgmenuitemopignore";
    
    // 内部隐藏字段
    private static final String BILLLISTPAGEID = "billlistpageid";
    /**
     * Entity number behind the configured list form, resolved from its layout once and then cached
     * here by getBillListEntityNumber.
     */
    private static final String BILLLISTENTITYNUMBER = "billlistentitynumber";
    /**
     * Index of the selected card row; -1 means no card is selected and no card condition is
     * applied to the list.
     */
    private static final String CURDATACARDINDEX = "curdatacardindex";
    /**
     * Serialized base filter (data permission plus the outer list filter) that every card count is
     * combined with; written by setDataCardBaseFilter.
     */
    private static final String DATACARDBASEFILTER = "datacardbasefilter";
    
    // 异步调用前缀，订单数量计算
    private static final String CAL_DATACARD = "cal_datacard_";

    /**
     * Lazily resolved from BILLLISTPAGEID and kept for the life of this plugin instance.
     */
    private IFormView billListView;
    /**
     * Lazily resolved metadata of the listed entity; see getEntityType.
     */
    private MainEntityType entityType;

    /**
     * Each control is null-checked, so a layout may leave out the card entry, the toolbar or the
     * organization field without breaking registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntry = this.getControl(DATACARD);
        if (cardEntry != null) {
            cardEntry.addRowClickListener(this);
        }
        Toolbar toolbar = this.getControl("toolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        MulBasedataEdit bizOrg = getControl(BIZORG);
        if (bizOrg != null) {
            bizOrg.addBeforeF7SelectListener(this);
        }
        this.addClickListeners(new String[]{ICONDATACARDREFRESH});
    }

    /**
     * Order matters: loadCommonCfg must run first, because showBillList reads cfgbilllistform and
     * the organization key, and initBizOrg resolves the entity from the list form. showBillList
     * writes the filters into the list cache as they stand at that moment, before the card index,
     * organization and dates are seeded.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        loadCommonCfg();
        showBillList();
        initDataCard();
        initBizOrg();
        initBizDateRange();
    }

    /**
     * The row passed on is the clicked card index, which selectDataCard uses both to select or
     * deselect and to read that card's type.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // 数据卡点击
        selectDataCard(evt.getRow());
    }

    /**
     * One callback is queued per card by calDataCard; the suffix after the prefix is the card row
     * index, for example cal_datacard_2 counts card 2. A failed count leaves that card's number
     * unchanged and does not stop the other cards, since each arrives in its own callback.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        // Callbacks with other names are ignored here.
        if (name.startsWith(CAL_DATACARD)) {
            int dataCardIndex = Integer.parseInt(name.substring(CAL_DATACARD.length()));
            try {
                doCalDataCard(dataCardIndex);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Only the first ChangeData is read, so the handler treats every change as a single-row field
     * change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The stop flag is raised by setBizDateRange and clearFilter, so their batches of writes
        // return here early instead of refreshing the list once per field; the caller refreshes
        // once afterwards.
        if(PropertyChangeHelper.isStopPropertyChange(this.getPageCache())){
            return;
        }
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        switch (fieldKey){
            // Organization and date-bound edits refresh the list only when the value really
            // differs, which avoids a reload when the same value is set again.
            case BIZORG:
            case BIZSTARTDATE:
            case BIZENDDATE:
                if(Objects.equals(changeData.getOldValue(),newValue)){
                    break;
                }
                // 为订单列表设置筛选
                setFilterToBillList();
                break;
            // A quick-range change first rewrites start and end dates under the stop flag, so
            // those writes do not refresh the list themselves; this branch refreshes once. For the
            // custom value the dates are left as they are and the list waits for the user to edit
            // them.
            case BIZDATE:
                String newDate = (String)newValue;
                bizDateChange(newDate);
                if(QuickDateEnum.CUSTOM.getValue().equals(newDate)
                        || Objects.equals(changeData.getOldValue(),newValue)){
                    break;
                }
                // 为订单列表设置筛选
                setFilterToBillList();
                break;
        }
        // 业务筛选变化
        customFilterChange(e);
    }


    /**
     * Only the organization field gets its F7 list narrowed; other F7 fields open unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if(BIZORG.equals(fieldKey)){
            bizOrgBeforeF7(e);
        }
    }

    /**
     * Every toolbar click is matched against the toolbar configuration; keys without a configured
     * row fall through without effect in cfgToolBarItemClick.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        cfgToolBarItemClick(evt.getItemKey());
    }

    /**
     * The refresh icon recounts the cards and re-applies the current filters to the list, but
     * keeps the existing base filter, unlike the cardrefresh operation.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (ICONDATACARDREFRESH.equals(key)) {
            // 数据卡刷新
            try {
                calDataCard();
                setFilterToBillList();
            } catch (Exception e) {
            }
        } 
    }

    /**
     * refresh recounts the cards and re-filters the list; cardrefresh first rebuilds the base
     * filter, so the counts pick up current permissions and any list filter cached under
     * list_datacardfilter, and leaves the list as it is.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String key = operate.getOperateKey();
        
        if ("refresh".equals(key)) {
            // 列表刷新
            try {
                calDataCard();
                setFilterToBillList();
            } catch (Exception e) {
            }
        } else if("cardrefresh".equals(key)){
            // 卡片刷新
            try {
                setDataCardBaseFilter();
                calDataCard();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 加载公共配置
     */
    private void loadCommonCfg() {
        // Configuration is looked up by this page's form id. When none exists every cfg field
        // stays blank, so showBillList opens no list and the filter and toolbar entries stay
        // empty.
        String bizFormId = this.getView().getFormShowParameter().getFormId();
        DynamicObject commonCfg = SceneCommonCfgHelper.loadCfg(bizFormId);
        if (commonCfg != null) {
            // 列表form
            DynamicObject billListForm = commonCfg.getDynamicObject("billlistform");
            if (billListForm != null) {
                this.getModel().setValue(CFGBILLLISTFORM, billListForm.getString("number"));
            }

            this.getModel().setValue(CFGBIZORGKEY, commonCfg.getString("bizorgkey"));
            this.getModel().setValue(CFGBIZDATEKEY, commonCfg.getString("bizdatekey"));
            this.getModel().setValue(CFGINVOKEMENUKEY, commonCfg.getString("invokemenukey"));
            DynamicObjectCollection filterEntry = commonCfg.getDynamicObjectCollection("filterentry");
            // Sizing the entry to the configuration row count first lets the loop below write each
            // row by its index.
            SceneCommonHelper.initEntryRow(this.getModel(), FILTERENTRY, filterEntry.size());
            for (int i = 0; i < filterEntry.size(); i++) {
                DynamicObject row = filterEntry.get(i);
                this.getModel().setValue(CFGFILTERCTRLKEY, row.getString("filterctrlkey"), i);
                this.getModel().setValue(CFGFILTERBIZFIELDKEY, row.getString("filterbizfieldkey"), i);
            }

            DynamicObjectCollection toolbarEntry = commonCfg.getDynamicObjectCollection("toolbarentry");
            SceneCommonHelper.initEntryRow(this.getModel(), TOOLBARENTRY, toolbarEntry.size());
            for (int i = 0; i < toolbarEntry.size(); i++) {
                DynamicObject row = toolbarEntry.get(i);
                this.getModel().setValue(CFGBARITEMKEY, row.getString("baritemkey"), i);
                this.getModel().setValue(CFGBARITEMCHECKISSELECT, row.getBoolean("baritemcheckisselect"), i);
                DynamicObjectCollection opEntry = row.getDynamicObjectCollection("toolbaropentry");
                // The toolbar row is made current before its child entry is sized and filled,
                // because the child writes with index j address the operation rows of the current
                // parent row.
                this.getModel().setEntryCurrentRowIndex(TOOLBARENTRY, i);
                SceneCommonHelper.initEntryRow(this.getModel(), TOOLBAROPENTRY, opEntry.size());
                for (int j = 0; j < opEntry.size(); j++) {
                    DynamicObject childRow = opEntry.get(j);
                    this.getModel().setValue(CFGBARITEMOPKEY, childRow.getString("baritemopkey"), j);
                    this.getModel().setValue(CFGBARITEMOPIGNORE, childRow.getString("baritemopignore"), j);
                }
            }
        }
    }

    /**
     * 初始化数据卡
     */
    private void initDataCard() {
        // Card configurations are loaded per application, current user and form, so different
        // users can see different card sets on the same page.
        String appNum = this.getView().getFormShowParameter().getAppId();
        long userId = RequestContext.get().getCurrUserId();
        String bizFormId = this.getView().getFormShowParameter().getFormId();
        List<DynamicObject> dataCardConfigs = SceneCustomCfgHelper.loadDataCardCfgs(appNum, userId, bizFormId);
        // With no configuration the whole card container is hidden and no card state is set up,
        // leaving the entry with zero rows.
        if (CollectionUtils.isEmpty(dataCardConfigs)) {
            this.getView().setVisible(false, "flexdatacard");
            return;
        }

        // 按订单状态视图配置过滤：只显示当前视图要求必须显示的数据卡片
        List<DynamicObject> visibleDataCardConfigs = filterDataCardsByViewCtrl(dataCardConfigs, bizFormId);
        if (CollectionUtils.isEmpty(visibleDataCardConfigs)) {
            this.getView().setVisible(false, "flexdatacard");
            this.getView().showTipNotification(ResManager.loadKDString(
            "当前没有可显示的数据卡片，请在订单状态配置中勾选需要在该视图显示的订单状态。",
            "SceneBizTplPlugin_2", "mmc-mps-formplugin"));
            return;
        }
        dataCardConfigs = visibleDataCardConfigs;

        // The default index must be set before rendering, because renderDataCards highlights it,
        // and the base filter must be stored before calDataCard, because every async count reads
        // DATACARDBASEFILTER.
        setDefaultDataCard(dataCardConfigs);
        initDataCardEntry(dataCardConfigs);
        renderDataCards();
        setDataCardBaseFilter();
        calDataCard();
    }

    /**
     * 按订单状态视图配置过滤数据卡片：只保留当前视图要求必须显示的数据卡片
     * @param dataCardConfigs 所有数据卡片配置
     * @param bizFormId 当前视图ID
     * @return 过滤后的数据卡片配置
     */
    private List<DynamicObject> filterDataCardsByViewCtrl(List<DynamicObject> dataCardConfigs, String bizFormId) {
        // A null result means no view configuration exists, so every card is kept; an empty set
        // instead keeps only cards without an order-status condition. For example, with visible
        // statuses {A, B}, a card filtered on status C is dropped and a card with no status
        // condition stays.
        Set<String> visibleStatusNumbers = MpsOrderStatusCfgViewHelper.getVisibleStatusNumbersByFormId(bizFormId);
        if (visibleStatusNumbers == null) {
            // 无视图配置，返回所有数据卡片
            return dataCardConfigs;
        }

        // 过滤数据卡片：只保留当前视图要求显示的数据卡片
        List<DynamicObject> result = new ArrayList<>(dataCardConfigs.size());
        for (DynamicObject card : dataCardConfigs) {
            String statusNumber = extractOrderStatusNumber(card.getString("datacardfilter_tag"));
            // 如果数据卡片没有按状态筛选，或者筛选的状态在当前视图要求显示的状态列表中，则显示
            if (statusNumber == null || visibleStatusNumbers.contains(statusNumber)) {
                result.add(card);
            }
        }
        return result;
    }

    /**
     * 从数据卡片筛选条件中提取订单状态编号
     * @param filterTag 筛选条件JSON字符串
     * @return 订单状态编号，如果没有则返回null
     */
    private String extractOrderStatusNumber(String filterTag) {
        // Returns the first value of the first condition row on orderstatus.number. A blank tag, a
        // missing condition or any parse failure all yield null, which keeps the card visible in
        // filterDataCardsByViewCtrl.
        if (StringUtils.isBlank(filterTag)) {
            return null;
        }
        try {
            CRCondition crCondition = SerializationUtils.fromJsonString(filterTag, CRCondition.class);
            if (crCondition == null || crCondition.getFilterCondition() == null) {
                return null;
            }
            FilterCondition filterCondition = crCondition.getFilterCondition();
            List<SimpleFilterRow> rows = filterCondition.getFilterRow();
            if (rows == null) {
                return null;
            }
            for (SimpleFilterRow row : rows) {
                // Only the first value is returned, so a condition listing several statuses is
                // judged by its first one.
                if ("orderstatus.number".equals(row.getFieldName())) {
                    List<FilterValue> values = row.getValue();
                    if (values != null && !values.isEmpty() && values.get(0).getValue() != null) {
                        return values.get(0).getValue().toString();
                    }
                }
            }
        } catch (Exception e) {
            // 解析失败，返回null
        }
        return null;
    }

    /**
     * A dataCardIndex passed by the caller takes precedence and is stored as given. Otherwise the
     * first configuration flagged as default wins; for example, flags false, true, true give index
     * 1, and no flag at all gives -1.
     */
    private void setDefaultDataCard(List<DynamicObject> dataCardConfigs) {
        Integer param = (Integer) this.getView().getFormShowParameter().getCustomParam("dataCardIndex");
        if(param != null){
            this.getModel().setValue(CURDATACARDINDEX,param);
            return;
        }
        int defaultIndex = -1;
        for (int i = 0; i < dataCardConfigs.size(); i++) {
            if (dataCardConfigs.get(i).getBoolean("datacardisdefault")) {
                defaultIndex = i;
                break;
            }
        }
        this.getModel().setValue(CURDATACARDINDEX, defaultIndex);
    }

    /**
     * Existing rows are deleted first so that re-initialising replaces the card rows instead of
     * appending to them.
     */
    private void initDataCardEntry(List<DynamicObject> dataCardConfigs) {
        this.getModel().deleteEntryData(DATACARD);
        this.getModel().batchCreateNewEntryRow(DATACARD, dataCardConfigs.size());

        for (int i = 0; i < dataCardConfigs.size(); i++) {
            DynamicObject dataCardConfig = dataCardConfigs.get(i);
            this.getModel().setValue(DATACARDNAME, dataCardConfig.getString("datacardname"), i);
            this.getModel().setValue(CFGDATACARDTYPE, dataCardConfig.getString("datacardtype"), i);
            DynamicObject dataCardSrc = dataCardConfig.getDynamicObject("datacardsrc");
            if (dataCardSrc != null) {
                this.getModel().setValue(CFGDATACARDSRC, dataCardSrc.getString("number"), i);
            }
            this.getModel().setValue(CFGDATACARDFILTER, dataCardConfig.getString("datacardfilter_tag"), i);
            this.getModel().setValue(CFGDATACARDTIPS, dataCardConfig.getString("datacardtips"), i);
            this.getModel().setValue(CFGDATACARDNUMCOLOR, dataCardConfig.getString("datacardnumcolor"), i);
            this.getModel().setValue(CFGDATACARDBGCOLOR, dataCardConfig.getString("datacardbgcolor"), i);
            this.getModel().setValue(CFGDATACARDICON, dataCardConfig.getString("datacardicon"), i);
        }
    }

    /**
     * 渲染数据卡片
     */
    private void renderDataCards() {
        // The background colours of the card rows give both the card count and the input for the
        // row style; an empty entry means there is nothing to render.
        List<String> bgColors =
                this.getModel().getEntryEntity(DATACARD).stream()
                        .map(item -> item.getString(CFGDATACARDBGCOLOR))
                        .collect(Collectors.toList());
        if(bgColors.isEmpty()){
            // 没有数据卡
            return;
        }

        // The selected index drives the shared row style and the per-card isSelected flag, so
        // after a change of CURDATACARDINDEX the cards must be rendered again to move the
        // highlight.
        Integer selectedIndex = (Integer) this.getModel().getValue(CURDATACARDINDEX);
        Map<String, Object> fieldMap = DataCardHelper.getDataCardRowCustomeStyle(bgColors, selectedIndex);
        this.getView().updateControlMetadata("datacardrow",fieldMap);
        CardEntry cardEntry = this.getControl(DATACARD);
        int dataCardCount = bgColors.size();
        for (int i = 0; i < dataCardCount; i++) {
            boolean isSelected = i == selectedIndex;
            String bgColor = bgColors.get(i);
            String numColor = (String)this.getModel().getValue(CFGDATACARDNUMCOLOR,i);
            String icon = (String)this.getModel().getValue(CFGDATACARDICON,i);
            String tips = (String)this.getModel().getValue(CFGDATACARDTIPS,i);
            fieldMap = DataCardHelper.getDataCardCustomProperties(isSelected, numColor, bgColor, icon,
                    tips);
            cardEntry.setCustomProperties(cardEntry.getKey(), i, fieldMap);
        }
    }

    /**
     * Counting is deferred: one async client callback per card row with a delay of 0, so each card
     * is counted in its own request rather than all inside the current event.
     */
    private void calDataCard() {
        int dataCardCount = this.getModel().getEntryRowCount(DATACARD);
        for (int i = 0; i < dataCardCount; i++) {
            SceneCommonHelper.addAsyncClientCallback(this.getView(),CAL_DATACARD + i, 0);
        }
    }

    /**
     * 异步计算卡片值
     */
    private void doCalDataCard(int dataCardIndex) {
        // Only filter-type cards get a count; other types keep whatever number they have. The
        // count combines the card's condition JSON, its source entity and the stored base filter,
        // parsed back from JSON.
        String type = (String)this.getModel().getValue(CFGDATACARDTYPE, dataCardIndex);
        if (DataCardHelper.isFilterCard(type)) {
            String conditionJson = (String)this.getModel().getValue(CFGDATACARDFILTER, dataCardIndex);
            String entityId = (String)this.getModel().getValue(CFGDATACARDSRC, dataCardIndex);
            String baseFilterJson = (String)this.getModel().getValue(DATACARDBASEFILTER);
            QFilter baseFilter = SceneCommonHelper.parseQFilter(baseFilterJson);
            int count = DataCardHelper.calFilterDataCard(conditionJson, entityId, baseFilter);
            this.getModel().setValue(DATACARDNUM, count, dataCardIndex);
        }
    }

    /**
     * Hides the number and shows the loading icon on one card row; dataCardEndLoading below does
     * the reverse.
     */
    @SuppressWarnings({"unused", "unchecked"})
    private void dataCardStartLoading(int dataCardIndex) {
        CardEntry cardEntry = this.getControl(DATACARD);
        cardEntry.setChildVisible(false, dataCardIndex, DATACARDNUM);
        cardEntry.setChildVisible(true, dataCardIndex, ICONDATACARDLOADING);
    }

    @SuppressWarnings({"unused", "unchecked"})
    private void dataCardEndLoading(int dataCardIndex) {
        CardEntry cardEntry = this.getControl(DATACARD);
        cardEntry.setChildVisible(true, dataCardIndex, DATACARDNUM);
        cardEntry.setChildVisible(false, dataCardIndex, ICONDATACARDLOADING);
    }

    /**
     * 设置数据卡片的基础筛选项：数据权限筛选+外层BOS列表筛选
     */
    private void setDataCardBaseFilter() {
        // The source entity of the first card row decides the permission filter used for every
        // card. The filter starts as 1=1 so that each part can be added with and().
        int dataCardCount = this.getModel().getEntryRowCount(DATACARD);
        if (dataCardCount == 0) {
            return;
        }
        String entityNumber = (String)this.getModel().getValue(CFGDATACARDSRC, 0);
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        boolean isBaseData = mainEntityType instanceof BasedataEntityType;
        // The permitted organizations feed only the base-data branch; bill entities get their
        // permission filter from the entity number alone.
        HasPermOrgResult hasPermOrgResult = SceneCommonHelper.getPermOrgResult(entityNumber);
        List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
        // 1=1 数据权限 外层筛选
        QFilter baseFilter = new QFilter("1","=",1);

        QFilter dataPermFilter;
        if(isBaseData){
            dataPermFilter = DataCardHelper.getListDataPermFilterForBaseData(entityNumber, permOrgs);
        }else{
            dataPermFilter = DataCardHelper.getBillListDataPermFilter(entityNumber);
        }
        baseFilter.and(dataPermFilter);
        
        // 先查自身页面缓存，没有则查父视图
        String listFilterJson = this.getView().getPageCache().getBigObject("list_datacardfilter");
        if(StringUtils.isBlank(listFilterJson)){
            IFormView parentView = this.getView().getParentView();
            if(parentView != null){
                listFilterJson = parentView.getPageCache().getBigObject("list_datacardfilter");
            }
        }
        List<QFilter> listFilter = SceneCommonHelper.parseQFilters(listFilterJson);
        
        for (QFilter listFilterItem : listFilter) {
            baseFilter.and(listFilterItem);
        }

        this.getModel().setValue(DATACARDBASEFILTER,SceneCommonHelper.serializeQFilter(baseFilter));
    }

    /**
     * 初始化业务组织
     */
    private void initBizOrg() {
        // A bizOrg parameter is a JSON array of organization ids that is set as is. Otherwise the
        // current organization is used when permitted. Without all-organization rights, an empty
        // permitted list gives 0 and a current organization outside the list gives the first
        // permitted one; for example, permitted [5, 9] with current 7 gives 5.
        String strParam = (String) this.getView().getFormShowParameter().getCustomParam("bizOrg");
        if (StringUtils.isNotBlank(strParam)) {
            Object[] param = (Object[]) SerializationUtils.fromJsonString(strParam, Object[].class);
            this.getModel().setValue(BIZORG, param);
            return;
        }
        String entityNumber = getBillListEntityNumber();
        HasPermOrgResult hasPermOrgResult = SceneCommonHelper.getPermOrgResult(entityNumber);
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        Long curOrgId = RequestContext.get().getOrgId();
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            if (hasPermOrgs.isEmpty()) {
                curOrgId = 0L;
            } else if (!hasPermOrgs.contains(curOrgId)) {
                curOrgId = hasPermOrgs.get(0);
            }
        }
        this.getModel().setValue(BIZORG, new Object[] {curOrgId});
    }

    /**
     * 初始化业务日期范围
     */
    private void initBizDateRange() {
        // A bizDate parameter replaces the field value; either way start and end are then derived
        // from whatever quick value BIZDATE now holds, including its default.
        String param = (String)this.getView().getFormShowParameter().getCustomParam("bizDate");
        if (StringUtils.isNotBlank(param)) {
            this.getModel().setValue(BIZDATE, param);
        }
        String bizDate = (String)this.getModel().getValue(BIZDATE);
        bizDateChange(bizDate);
    }

    /**
     * 显示订单列表
     */
    private void showBillList() {
        // Without a configured list form the method returns early, leaving BILLLISTPAGEID blank,
        // so getBillListView stays null and every list refresh or operation call later does
        // nothing.
        String billListFormId = (String)this.getModel().getValue(CFGBILLLISTFORM);
        if(StringUtils.isBlank(billListFormId)){
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billListFormId);
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flexbilllist");
        // The organization key travels to the list as a custom parameter alongside the attached
        // plugin.
        listShowParameter.addCustPlugin(SceneBillListPlugin.class.getName());
        listShowParameter.setCustomParam(CFGBIZORGKEY,this.getModel().getValue(CFGBIZORGKEY));
        listShowParameter.setCustomParam(CFGINVOKEMENUKEY,this.getModel().getValue(CFGINVOKEMENUKEY));
        String selectedEntity = (String)this.getModel().getValue(BILLLISTSELECTEDENTITY);
        if(StringUtils.isNotBlank(selectedEntity)){
            listShowParameter.setSelectedEntity(selectedEntity);
        }
        // 记录列表页面ID
        this.getModel().setValue(BILLLISTPAGEID,listShowParameter.getPageId());

        // The list's page cache is fetched by page id through the session and filled before
        // showForm, so the filters are already in place in that cache when the list form opens.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(listShowParameter.getPageId());
        setFilterToPageCache(pageCache);

        this.getView().showForm(listShowParameter);
    }

    /**
     * Clicking a different card selects it and clears date, organization and custom filters;
     * clicking the selected card deselects it (-1) and keeps the other filters. For example, with
     * card 1 selected, clicking 3 selects 3 and clears filters, and clicking 3 again sets -1.
     */
    private void selectDataCard(int index) {
        try {
            Integer oldIndex = (Integer) this.getModel().getValue(CURDATACARDINDEX);
            if(oldIndex != index){
                this.getModel().setValue(CURDATACARDINDEX, index);
                // 清空筛选条件
                clearFilter();
            }else{
                // 再次点击已选中的卡片则取消选中
                this.getModel().setValue(CURDATACARDINDEX, -1);
            }
            // 通知订单列表数据卡筛选已变更
            IFormView listView = getBillListView();
            if(listView != null){
                // The marker 1 under scene_isDataCardFilterChanged is left in the list's page
                // cache for the list side to read.
                listView.getPageCache().put("scene_isDataCardFilterChanged","1");
            }
            renderDataCards();
            // The type is read at the clicked index even when the click deselected it, so the list
            // is re-filtered only for filter-type cards.
            String type = (String)this.getModel().getValue(CFGDATACARDTYPE,index);
            if(DataCardHelper.isFilterCard(type)){
                // 清空后为订单列表设置筛选
                setFilterToBillList();
            }
        } catch (Exception e) {
        }

    }

    /**
     * 设置筛选项到订单列表
     */
    private void setFilterToBillList(){
        // With no list view there is nothing to refresh. The loading mask is removed in finally,
        // so it disappears even if the cache write or refresh throws, and sendFormAction then
        // pushes the list view's pending actions to the client.
        IFormView listView = getBillListView();
        if(listView == null){
            return;
        }
        listView.showLoading(new LocaleString());
        try{
            setFilterToPageCache(listView.getPageCache());
            listView.invokeOperation("refresh");
        } catch (Exception e) {
        } finally {
            listView.hideLoading();
        }

        try{
            this.getView().sendFormAction(listView);
        }catch (Exception e){

        }
    }

    /**
     * All four scene_* keys are overwritten on every call, so each refresh reflects the full
     * current state. getBizOrgFilter may return null, and that null is passed to serializeQFilter
     * as is.
     */
    private void setFilterToPageCache(IPageCache pageCache){
        QFilter dataCardFilter = getDataCardFilter();
        QFilter bizOrgFilter = getBizOrgFilter();
        QFilter bizDateFilter = getBizDateFilter();
        QFilter customFilter = getCustomFilter();

        pageCache.put("scene_dataCardFilter", SceneCommonHelper.serializeQFilter(dataCardFilter));
        pageCache.put("scene_bizOrgFilter", SceneCommonHelper.serializeQFilter(bizOrgFilter));
        pageCache.put("scene_bizDateFilter", SceneCommonHelper.serializeQFilter(bizDateFilter));
        pageCache.put("scene_customFilter", SceneCommonHelper.serializeQFilter(customFilter));
    }

    /**
     * With no selected card (null or -1) only 1=1 is returned; with, say, index 2 the condition
     * and source entity of card row 2 are turned into a filter and ANDed in.
     */
    private QFilter getDataCardFilter() {
        QFilter filter = new QFilter("1", "=", 1);
        Integer dataCardIndex = (Integer)this.getModel().getValue(CURDATACARDINDEX);
        if (dataCardIndex != null && dataCardIndex >= 0) {
            String conditionJson = (String)this.getModel().getValue(CFGDATACARDFILTER, dataCardIndex);
            String entityId = (String)this.getModel().getValue(CFGDATACARDSRC, dataCardIndex);
            filter.and(DataCardHelper.getDataCardFilter(conditionJson,entityId));
        }
        return filter;
    }

    /**
     * Maps a quick-range value to a [start, end] pair from QuickDateHelper; the three nearly-N
     * values pass 3, 6 and 12 months. A blank value clears both dates, and custom or any unmatched
     * value leaves them unchanged.
     */
    private void bizDateChange(String newValue) {
        if (QuickDateEnum.TODAY.getValue().equals(newValue)) {
            setBizDateRange(QuickDateHelper.getToday());
        } else if (QuickDateEnum.THIS_WEEK.getValue().equals(newValue)) {
            setBizDateRange(QuickDateHelper.getThisWeek());
        } else if (QuickDateEnum.THIS_MONTH.getValue().equals(newValue)) {
            setBizDateRange(QuickDateHelper.getThisMonth());
        } else if (QuickDateEnum.THIS_YEAR.getValue().equals(newValue)) {
            setBizDateRange(QuickDateHelper.getThisYear());
        } else if (QuickDateEnum.LAST_MONTH.getValue().equals(newValue)) {
            setBizDateRange(QuickDateHelper.getLastMonth());
        } else if (QuickDateEnum.LAST_YEAR.getValue().equals(newValue)) {
            setBizDateRange(QuickDateHelper.getLastYear());
        } else if (QuickDateEnum.NEARLY_3_MONTH.getValue().equals(newValue)) {
            setBizDateRange(QuickDateHelper.getNearlyMonth(3));
        } else if (QuickDateEnum.NEARLY_6_MONTH.getValue().equals(newValue)) {
            setBizDateRange(QuickDateHelper.getNearlyMonth(6));
        } else if (QuickDateEnum.NEARLY_1_YEAR.getValue().equals(newValue)) {
            setBizDateRange(QuickDateHelper.getNearlyMonth(12));
        } else if (StringUtils.isBlank(newValue)) {
            setBizDateRange(new Date[] {null, null});
        }
    }
    /**
     * Expects an array of at least two dates. The stop flag keeps propertyChanged from refreshing
     * the list on these two writes; the caller decides whether to refresh.
     */
    private void setBizDateRange(Date[] dates) {
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        this.getModel().setValue(BIZSTARTDATE,dates[0]);
        this.getModel().setValue(BIZENDDATE,dates[1]);
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }

    /**
     * 业务日期筛选，开始/结束日期均包含在内：
     * 业务日期 >= 开始日期，业务日期 < 结束日期+1
     */
    private QFilter getBizDateFilter(){
        // Each bound is optional. An end date D becomes "< D plus one day", so records stamped at
        // any time on D are still included, while the start bound is inclusive.
        QFilter filter = new QFilter("1", "=", 1);
        String bizDateKey = (String)this.getModel().getValue(CFGBIZDATEKEY);
        // Without a configured date field the date range adds no restriction at all.
        if(StringUtils.isBlank(bizDateKey)){return filter;}

        Date startDate = (Date)this.getModel().getValue(BIZSTARTDATE);
        if(startDate != null){
            filter.and(new QFilter(bizDateKey,">=",startDate));
        }

        Date endDate = (Date)this.getModel().getValue(BIZENDDATE);
        if(endDate != null){
            endDate = QuickDateHelper.addDays(endDate,1);
            filter.and(new QFilter(bizDateKey,"<",endDate));
        }
        return filter;
    }

    /**
     * 业务控件变化
     */
    private void customFilterChange(PropertyChangedArgs e){
        // Runs after the switch for every property change, so only keys listed as filter controls
        // are acted on, and a write of an unchanged value does not reload the list.
        String fieldKey = e.getProperty().getName();
        if(isFilterCtrlKey(fieldKey)){
            ChangeData changeData = e.getChangeSet()[0];
            if(Objects.equals(changeData.getOldValue(),changeData.getNewValue())){
                return;
            }
            setFilterToBillList();
        }
    }

    /**
     * Linear scan of the filter entry; returns true when any row's control key matches the changed
     * field.
     */
    private boolean isFilterCtrlKey(String fieldKey){
        DynamicObjectCollection filterEntry = this.getModel().getEntryEntity(FILTERENTRY);
        Optional<DynamicObject> matchRow = filterEntry.stream()
                .filter(row -> fieldKey.equals(row.getString(CFGFILTERCTRLKEY))).findFirst();
        if(matchRow.isPresent()){
            return true;
        }
        return false;
    }

    /**
     * 清空业务上的筛选项
     */
    private void clearFilter() {
        // Only fields whose configured key is present are cleared, and all writes happen under the
        // stop flag so none of them refreshes the list; selectDataCard refreshes once afterwards.
        // Rows missing either key are skipped, following the same rule as getCustomFilter.
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        // 业务日期
        String bizDateKey = (String)this.getModel().getValue(CFGBIZDATEKEY);
        if(StringUtils.isNotBlank(bizDateKey)){
            this.getModel().setValue(BIZDATE, null);
            this.getModel().setValue(BIZSTARTDATE, null);
            this.getModel().setValue(BIZENDDATE, null);
        }
        // 业务组织
        String bizOrgFieldKey = (String)this.getModel().getValue(CFGBIZORGKEY);
        if(StringUtils.isNotBlank(bizOrgFieldKey)){
            this.getModel().setValue(BIZORG, null);
        }
        // 自定义筛选项
        DynamicObjectCollection filterEntry = this.getModel().getEntryEntity(FILTERENTRY);
        for (DynamicObject row : filterEntry) {
            String ctrlKey = row.getString(CFGFILTERCTRLKEY);
            String bizFieldKey = row.getString(CFGFILTERBIZFIELDKEY);
            if(StringUtils.isBlank(ctrlKey) || StringUtils.isBlank(bizFieldKey)){
                continue;
            }
            this.getModel().setValue(ctrlKey, null);
        }
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }

    /**
     * 控件筛选项转换成订单列表筛选项
     */
    private QFilter getCustomFilter() {
        // Starts from 1=1 and ANDs one filter per complete filter-entry row; rows missing the
        // control key or the business field key are skipped.
        QFilter qFilter = new QFilter("1", "=", 1);
        DynamicObjectCollection filterEntry = this.getModel().getEntryEntity(FILTERENTRY);
        for (DynamicObject row : filterEntry) {
            String ctrlKey = row.getString(CFGFILTERCTRLKEY);
            String bizFieldKey = row.getString(CFGFILTERBIZFIELDKEY);
            if(StringUtils.isBlank(ctrlKey) || StringUtils.isBlank(bizFieldKey)){
                continue;
            }
            qFilter.and(convertCtrlValueToFilter(bizFieldKey, ctrlKey));
        }
        return qFilter;
    }

    /**
     * 将控件值转换成QFilter
     */
    private QFilter convertCtrlValueToFilter(String bizFieldKey, String ctrlKey){
        // Text controls give a full-text like on the business field. Multi-select combos hold a
        // comma-separated string, for example ",A,B," splits into "", "A", "B" and, with blanks
        // dropped, becomes in [A, B]. Other controls go through the helper: one value gives =,
        // several give in, none gives null.
        Control ctrl = this.getControl(ctrlKey);
        Object ctrlValue = this.getModel().getValue(ctrlKey);
        if(ctrl instanceof TextEdit){
            if(StringUtils.isNotBlank(ctrlValue)){
                return QFilter.ftlike(false,new String[]{ctrlValue.toString()},new String[]{bizFieldKey});
            }
        }else if(ctrl instanceof MulComboEdit){
            if(StringUtils.isNotBlank(ctrlValue)){
                List<Object> filterValue = Arrays.stream(ctrlValue.toString().split(","))
                        .filter(item->StringUtils.isNotBlank(item))
                        .collect(Collectors.toList());
                return new QFilter(bizFieldKey, "in", filterValue);
            }
        }else{
            List<Object> filterValue = SceneCommonHelper.convertCtrlValueToFilterValue(ctrlValue);
            if(filterValue.size() == 1){
                return new QFilter(bizFieldKey, "=", filterValue.get(0));
            }else if(filterValue.size() > 1){
                return new QFilter(bizFieldKey, "in", filterValue);
            }
        }
        return null;
    }

    /**
     * 业务组织F7按有权限的组织过滤
     */
    private void bizOrgBeforeF7(BeforeF7SelectEvent e) {
        // Users with all-organization rights see the F7 unfiltered. Otherwise the F7 lists only
        // permitted ids, and with none permitted 1!=1 makes it return nothing. The cast assumes
        // the F7 opens as a list.
        String entityNumber = getBillListEntityNumber();
        HasPermOrgResult hasPermOrgResult = SceneCommonHelper.getPermOrgResult(entityNumber);
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter qFilter;
            if (!hasPermOrgs.isEmpty()) {
                qFilter = new QFilter("id", "in", hasPermOrgs);
            } else {
                qFilter = new QFilter("1", "!=", 1);
            }
            ListFilterParameter listFilterParameter = ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.setFilter(qFilter);
        }
    }

    /**
     * The first call resolves the entity from the list form's layout and stores it in a hidden
     * field, so later calls on this page skip the lookup.
     */
    private String getBillListEntityNumber(){
        String entityNumber = (String)this.getModel().getValue(BILLLISTENTITYNUMBER);
        if(StringUtils.isBlank(entityNumber)){
            String formNumber = (String)this.getModel().getValue(CFGBILLLISTFORM);
            entityNumber = SceneCommonHelper.getPCLayoutEntityNumber(formNumber);
            this.getModel().setValue(BILLLISTENTITYNUMBER,entityNumber);
        }
        return entityNumber;
    }

    /**
     * Cached on the plugin instance after the first lookup, based on the list entity number.
     */
    private MainEntityType getEntityType() {
        if (entityType == null) {
            String entityNumber = getBillListEntityNumber();
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return entityType;
    }

    /**
     * Returns null when no organization key is configured or no organization is chosen; otherwise
     * an in filter on the configured field over the chosen ids.
     */
    private QFilter getBizOrgFilter(){
        String bizOrgFieldKey = (String)this.getModel().getValue(CFGBIZORGKEY);
        if(StringUtils.isBlank(bizOrgFieldKey)){
            return null;
        }
        Object ctrlValue = this.getModel().getValue(BIZORG);
        List<Object> orgs = SceneCommonHelper.convertCtrlValueToFilterValue(ctrlValue);
        if(!orgs.isEmpty()){
            return new QFilter(bizOrgFieldKey,"in",orgs);
        }
        return null;
    }

    /**
     * 工具条按钮事件
     */
    private void cfgToolBarItemClick(String key) {
        // An item with one operation runs it at once with no selection check; an item with several
        // first passes the selection check in hasSelectRow, then runs them in order through
        // invokeBillListOps. The operation rows are read from the matched row's nested entry.
        DynamicObjectCollection toolbarEntry = this.getModel().getEntryEntity(TOOLBARENTRY);
        DynamicObject barItem = toolbarEntry.stream()
                .filter(row -> key.equals(row.getString(CFGBARITEMKEY)))
                .findFirst().orElse(null);
        if (barItem == null) {
            return;
        }
        DynamicObjectCollection barItemOps = barItem.getDynamicObjectCollection(TOOLBAROPENTRY);
        if (barItemOps.isEmpty()) {
            return;
        }
        if (barItemOps.size() == 1) {
            // 只有一个操作，直接执行
            invokeBillListSingleOp(barItemOps.get(0),CFGBARITEMOPKEY,OperateOption.create());
        } else {
            // 多个操作，检查是否有选择行
            if (hasSelectRow(barItem)) {
                // 有选择行，执行操作
                invokeBillListOps(barItemOps,CFGBARITEMOPKEY,CFGBARITEMOPIGNORE,OperateOption.create());
            }
            
        }
    }

    /**
     * The view is cached only after a successful lookup; while the page id is blank the result
     * stays null and the lookup is retried on the next call.
     */
    private IFormView getBillListView(){
        if(billListView == null){
            String listPageId = (String)this.getModel().getValue(BILLLISTPAGEID);
            if(StringUtils.isNotBlank(listPageId)){
                billListView = this.getView().getView(listPageId);
            }
        }
        return billListView;
    }

    /**
     * Reads the operation key from the given field of the operation row and delegates to the
     * key-based overload.
     */
    private void invokeBillListSingleOp(DynamicObject op, String opKeyField, OperateOption option) {
        String opKey = op.getString(opKeyField);
        invokeBillListSingleOp(opKey,option);
    }

    /**
     * Unlike invokeBillListOps, isshowmessage is not set here, and sendFormAction pushes the
     * list's resulting actions to the client.
     */
    private void invokeBillListSingleOp(String opKey, OperateOption option) {
        IFormView billListView = getBillListView();
        if(billListView != null){
            billListView.invokeOperation(opKey,option);
            this.getView().sendFormAction(billListView);
        }
    }


    /**
     * Returns false when no list view exists. The empty-selection warning appears only when the
     * item's check flag is on and the list control is found.
     */
    private boolean hasSelectRow(DynamicObject barItem) {
        IFormView billListView = getBillListView();
        if(billListView == null){
            return false;
        }
        boolean needCheck = barItem.getBoolean(CFGBARITEMCHECKISSELECT);
        BillList billList = billListView.getControl("billlistap");
        if (needCheck && billList != null && billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "SceneBizTplPlugin_0", "mmc-mps-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 依次执行订单列表操作，列表自身不提示，由当前页面提示结果
     */
    @SuppressWarnings("deprecation")
    private void invokeBillListOps(DynamicObjectCollection ops, String opKeyField, String ignoreFailField, OperateOption option) {
        // Runs operations in order with isshowmessage false and stops at the first failure whose
        // ignore flag is off; a null result counts as not failed. For example, with A (ignore on),
        // B and C: A fails and the chain goes on, B fails and it stops, B's result is shown and C
        // never runs. The caller only passes more than one operation, so the result list is never
        // empty.
        IFormView billListView = getBillListView();
        if(billListView == null){
            return;
        }
        option.setVariableValue("isshowmessage", "false");
        List<OperationResult> opResultList = new ArrayList<>();
        boolean showError = false;
        for (DynamicObject op : ops) {
            String opKey = op.getString(opKeyField);
            boolean ignoreFail = op.getBoolean(ignoreFailField);
            OperationResult opResult = billListView.invokeOperation(opKey,option);
            opResultList.add(opResult);
            if(opResult != null && !opResult.isSuccess() && !ignoreFail){
                showError = true;
                break;
            }
        }
        this.getView().sendFormAction(billListView);
        // The last collected result decides the message: the failing operation's details when
        // stopped, otherwise a generic success notice.
        OperationResult lastResult = opResultList.get(opResultList.size() - 1);
        if (lastResult != null) {
            if(showError){
                this.getView().showOperationResult(lastResult);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "SceneBizTplPlugin_1", "mmc-mps-formplugin"));
            }
        }
    }

    
}
