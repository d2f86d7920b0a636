/*
 * Backs the edit form for an order-pool status change rule, where a source entity and a target
 * entity chosen in the header drive three grids: matchentry, writeentry and updateentry. Clicking
 * a cell runs beforeClick first, which can cancel when a needed entity, field or convert type is
 * missing. click then opens a modal dialog whose CloseCallBack action id is the clicked control
 * key. closedCallBack switches on that key and writes the result back to the current row, normally
 * as raw JSON in a "_tag" column plus an expression column and a display text column. Changing an
 * entity clears dependent rows, and dynamicConvert may rebuild match rows from the enabled
 * manufacturing strategy config. Serialized source field trees are kept in the page cache per
 * control key.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.designer.property.ComboItemsEditPlugin;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.plugin.args.LoadFuncTypesEventArgs;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mps.common.enums.ConvertTypeEnum;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleExecutor;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.business.helper.ResourceFieldHelper;
import kd.mpscmm.msplan.mrp.formplugin.BillFieldTransferEdit;

/**
 * <p>
 * 订单池状态变更规则
 *
 * </p>
 */
public class OrderStatusRuleEditPlugin extends AbstractFormPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString call, so each localized
     * message is looked up under this module's resources.
     */
    private static final String CUR_PROJECT = "mmc-mps-formplugin";
    private static final Log log = LogFactory.getLog(OrderStatusRuleEditPlugin.class);
    /**
     * Suffix for page-cache keys; openConditionView and openCalBillFieldView prefix it with the
     * control key, e.g. "mcalculatetext_cache_srcbilltree_cal", so the match and write grids each
     * cache their own serialized source field tree.
     */
    private static final String CACHE_SRCBILL_CAL = "cache_srcbilltree_cal";

    /**
     * 高级运算 编号
     */
    public static final String FormId_Formula = "botp_formula";
    /**
     * 高级运算 参数key
     */
    public static final String CustParamKey_Formula = "formula";

    /**
     * 高级运算 树节点
     */
    public static final String CustParamKey_TreeNodes = "treenodes";

    /**
     * 高级运算 实体标识
     */
    public static final String CustParamKey_EntityNumber = "entitynumber";


    /**
     * 按条件取值 编号
     */
    public static final String FormId_Condition = "botp_valbycondition";

    /**
     * 按条件取值 只有表头字段
     */
    public static final String CustParamKey_OnlyHeadField = "onlyheadfield";

    /**
     * 按条件取值 查询条件参数
     */
    public static final String CustParamKey_CRValByConditions = "crvalbyconditions";

    /**
     * 其他类型的 基础数据id
     */
    public static final String CustParamKey_Base_entityId = "baseentityid";
    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());

    /**
     * Every control key handled in beforeClick or click has to be registered here, otherwise those
     * events never fire for it; "tbmain" is the toolbar whose items reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"mdestfieldflag", "wdestfieldflag", "msourcefieldflag", "wsourcefieldflag",
                "mcalculatetext", "wcalculatetext", "srcfilter", "desfilter", "uprecondition", "utruerule", "ufalserule", "operationview"});
        this.addItemClickListeners(new String[]{"tbmain"});

    }

    /**
     * 插件内部按钮处理
     * @param evt 事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals("baritemap1")) {
            long orgId = RequestContext.get().getOrgId();
            QFilter enableFilter=new QFilter("enable","=","1");
            QFilter orgFilter=new QFilter("createorg","=",orgId);
            String selectFields = String.join(",",
                "id",
                "entryentity.statusseq",
                "entryentity.statusfield",
                "entryentity.statusmark",
                "entryentity.orderstatus",
                "entryentity.datefield",
                "entryentity.datemark");
            // Loads the enabled status configs created by the current request's org; only the
            // first one found is used, and when none exists null is handed to the executor.
            DynamicObject[] cfgs=BusinessDataServiceHelper.load("mps_orderstatuscfg",selectFields,new QFilter[]{enableFilter,orgFilter});
            DynamicObject orderStatusCfg=cfgs.length>0?cfgs[0]:null;
            // The executor is built from this rule's id as currently held in the model and runs on
            // every source order its own source filter selects.
            StatusRuleExecutor executor=new StatusRuleExecutor((Long)this.getModel().getValue("id"),orderStatusCfg);
            executor.execute(new QFilter("1","=",1));

        }
    }

    /**
     * 新建数据时的初始化处理
     * @param e 当前事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e){
        // A caller can prefill a new rule through custom params; the four header values are copied
        // only when "ruleNumber" is present, so a name or entities sent without a number are
        // ignored.
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getCustomParam("ruleNumber") != null) {
            this.getModel().setValue("number", formShowParameter.getCustomParam("ruleNumber"));
            this.getModel().setValue("name", formShowParameter.getCustomParam("ruleName"));
            this.getModel().setValue("srcentity", formShowParameter.getCustomParam("ruleSrcEntity"));
            this.getModel().setValue("desentity", formShowParameter.getCustomParam("ruleDesEntity"));
        }
    }


    /**
     * Runs before click and checks preconditions; setting cancel on the event stops click from
     * running. Target-field pickers and the update rule editors need desentity. Source-field
     * pickers need srcentity and a row convert type of by-source-field or other. The match
     * calculation text needs a target field on its row.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            String ctlKey = control.getKey();
            switch (ctlKey) {
                case "mdestfieldflag":
                case "wdestfieldflag":
                case "uprecondition":
                case "utruerule":
                case "ufalserule": {
                    if (Objects.isNull(this.getModel().getValue("desentity"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择目标实体字段。", "OrderStatusRuleEditPlugin_0", CUR_PROJECT));
                        evt.setCancel(true);
                    }
                    break;
                }
                case "msourcefieldflag":
                case "wsourcefieldflag": {
                    if (Objects.isNull(this.getModel().getValue("srcentity"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择源实体字段。", "OrderStatusRuleEditPlugin_1", CUR_PROJECT));
                        evt.setCancel(true);
                    } else {
                        // The "m" controls belong to matchentry and the "w" controls to
                        // writeentry, so the row index and column keys are always taken from the
                        // grid that matches the control prefix.
                        int row = Objects.equals(ctlKey, "msourcefieldflag")

                                ? this.getModel().getEntryCurrentRowIndex("matchentry")
                                : this.getModel().getEntryCurrentRowIndex("writeentry");

                        String convertType = Objects.equals(ctlKey, "msourcefieldflag")
                                ? (String) this.getModel().getValue("mconverttype", row)
                                : (String) this.getModel().getValue("wconverttype", row);

                        Object targetPropName = Objects.equals(ctlKey, "msourcefieldflag")

                                ? this.getModel().getValue("mdestentityflag", row)
                                : this.getModel().getValue("wdestentityflag", row);

                        // Only BY_SOURCEFIELD and BY_OTHER rows may pick a source field; for
                        // example a BY_CAL or blank convert type shows the error and cancels the
                        // click.
                        if (!ConvertTypeEnum.BY_SOURCEFIELD.getValue().equals(convertType)
                                && !ConvertTypeEnum.BY_OTHER.getValue().equals(convertType)
                        ) {
                            this.getView().showErrorNotification(ResManager.loadKDString("只有映射类型为源单字段和其他的行才能选择进行源单字段的选择。", "OrderStatusRuleEditPlugin_2", CUR_PROJECT));
                            evt.setCancel(true);
                        }
                    }
                    break;
                }
                // wcalculatetext has no case here; its target-field check happens later in
                // showExpressionForm, and only for the by-condition and constant types.
                case "mcalculatetext": {
                    int row = this.getModel().getEntryCurrentRowIndex("matchentry");
                    String convertType = (String) this.getModel().getValue("mconverttype", row);
                    Object targetPropName = this.getModel().getValue("mdestentityflag", row);
                    if (targetPropName == null || "".equals(targetPropName)) {
                        // The row index is zero-based, so adding one gives the number the user
                        // sees: current row 0 is shown as row 1.
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择第%s行的目标单字段。", "OrderStatusRuleEditPlugin_3", CUR_PROJECT), row + 1));
                        evt.setCancel(true);
                    }
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * 控件单击事件
     * @param evt 当前事件对象
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches a click to the dialog that edits the clicked value. desEntity and srcEntity
        // are dereferenced without null checks in the picker cases; that relies on beforeClick
        // having cancelled the click when the matching entity is empty.
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            // Current updateentry row; only the precondition and true/false rule cases use it, so
            // it is read even when another grid was clicked.
            int urow = this.getModel().getEntryCurrentRowIndex("updateentry");
            DynamicObject desEntity = (DynamicObject) this.getModel().getValue("desentity");
            DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("srcentity");
            switch (control.getKey()) {
                // Target-field pickers list the target entity's fields and pass an empty
                // DynamicProperty, because no existing target property constrains the choice.
                case "mdestfieldflag":
                case "wdestfieldflag": {
                    //目标字段
                    OrderPoolUtils.showSelectEntityFieldForm(this, control.getKey(), desEntity.getString("number"), new DynamicProperty());
                    break;
                }
                case "msourcefieldflag":
                case "wsourcefieldflag": {
                    //源单字段
                    int row = Objects.equals(control.getKey(), "msourcefieldflag")

                            ? this.getModel().getEntryCurrentRowIndex("matchentry")
                            : this.getModel().getEntryCurrentRowIndex("writeentry");

                    // The row's chosen target field key is resolved against the target entity
                    // below and passed to the source picker, so the source field can be offered
                    // against that target property.
                    String destEntityFlag = Objects.equals(control.getKey(), "msourcefieldflag")

                            ? (String) this.getModel().getValue("mdestentityflag", row)
                            : (String) this.getModel().getValue("wdestentityflag", row);

                    // getMainEntityType throws a KDBizException when desentity is empty;
                    // beforeClick only checked srcentity for these controls.
                    MainEntityType mainEntityType = getMainEntityType("desentity");

                    OrderPoolUtils.showSelectEntityFieldForm(this, control.getKey(), srcEntity.getString("number"), mainEntityType.getProperty(destEntityFlag));
                    break;
                }
                case "mcalculatetext":
                case "wcalculatetext": {
                    //计算公式和按条件取值
                    showExpressionForm(control.getKey());
                    break;
                }
                case "srcfilter":
                case "desfilter": {
                    //源单和目标单过滤条件
                    showFilterForm(control.getKey());
                    break;
                }
                case "uprecondition": {
                    //更新前置条件
                    openConditionForm(urow, control.getKey());
                    break;
                }
                case "utruerule": {
                    //真规则
                    showBizRuleForm(urow, control.getKey());
                    break;
                }
                case "ufalserule": {
                    //假规则
                    showBizRuleForm(urow, control.getKey());
                    break;
                }
                case "operationview": {
                    //操作
                    showOperationViewForm(control.getKey());
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Opens the update data service dialog for the true or false rule of an updateentry row. The
     * stored rule JSON is reused when present; otherwise a new CRBizRuleElement with the
     * "FormulaAction" action and a default description is serialized. The callback key is the
     * control key, so closedCallBack writes the result back to the same JSON column it came from.
     */
    private void showBizRuleForm(int urow, String ctlKey) {

        FormShowParameter showParameter = new FormShowParameter();
        // Any key other than "utruerule" maps to the false-rule column.
        String jsonKey = ctlKey.equals("utruerule")
                ? "utruerulejson_tag" : "ufalserulejson_tag";
        String json = "";
        Object value = this.getModel().getValue(jsonKey, urow);
        if (StringUtils.isBlank(value)) {
            CRBizRuleElement ruleElement = new CRBizRuleElement();
            ruleElement.setDescription(new LocaleString(ResManager.loadKDString("请填写计算公式", "OrderStatusRuleEditPlugin_4", CUR_PROJECT)));
            ruleElement.setActionId("FormulaAction");
            json = SerializationUtils.toJsonString(ruleElement);
        } else {
            json = value.toString();
        }
        showParameter.setFormId("mps_updatedataservic");
        showParameter.getCustomParams().put("crbizruleelement", json);
        // The dialog gets the target entity's name, so rule fields are chosen from the target
        // entity; this throws when desentity is empty.
        showParameter.getCustomParams().put("targetentitynumber", getMainEntityType("desentity").getName());
        showParameter.getCustomParams().put("hideprecondition", "true");
        showParameter.setCloseCallBack(new CloseCallBack(this, ctlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void showRuleFormulaForm(String ctlkey) {
        int urow = this.getModel().getEntryCurrentRowIndex("updateentry");
        String jsonKey = ctlkey.equals("utruerule")
                ? "utruerulejson_tag" : "ufalserulejson_tag";
        Object value = this.getModel().getValue(jsonKey, urow);
        MainEntityType mainEntityType = this.getMainEntityType("desentity");
        Map<String, Object> para = new HashMap();
        para.put("formId", "ide_serviceedit");

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, ctlkey));
        showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());

        List<Map<String, Object>> maps = OrderPoolUtils.buildDesignContext(mainEntityType.getName());
        showParameter.getCustomParams().put("formulaType", "formulaColumn");
        showParameter.setCustomParam("context", maps);
        showParameter.setCustomParam("metaType", "entitymeta");
        showParameter.setCustomParam("serviceType", 1);
        this.getView().showForm(showParameter);

    }

    /**
     * Opens the condition dialog for the source or target filter. The raw filter text round-trips
     * through the hidden "srcfiltertxt_tag" or "desfiltertxt_tag" field, and closedCallBack writes
     * a readable description into the clicked field itself.
     */
    private void showFilterForm(String ctlKey) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mrp_getdatacondition_set");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, ctlKey));

        String filterString = ctlKey.equals("srcfilter") ? (String) this.getModel().getValue("srcfiltertxt_tag")
                : (String) this.getModel().getValue("desfiltertxt_tag");

        // srcfilter and desfilter have no beforeClick check, so an empty entity surfaces here as
        // the KDBizException message from getMainEntityType.
        String entityNumber = ctlKey.equals("srcfilter") ? getMainEntityType("srcentity").getName()
                : getMainEntityType("desentity").getName();

        Map<String, Object> params = new HashMap(16);
        params.put("number", entityNumber);
        params.put("filter", filterString);
        // The dialog receives a fixed row value of 1 and status "A" along with the entity number
        // and filter.
        params.put("row", 1);
        params.put("status", "A");
        fsp.setCustomParams(params);
        this.getView().showForm(fsp);
    }

    /**
     * Chooses the editor for the clicked calculation cell from the row's convert type. BY_CAL and
     * BY_OTHER open the formula editor, BY_CONDITION opens the conditional value editor, and
     * BY_NUMBER opens a constant picker. The last two need a target field on the row, and any
     * other type, such as BY_SOURCEFIELD or blank, does nothing.
     */
    private void showExpressionForm(String ctlKey) {
        int row = Objects.equals(ctlKey, "mcalculatetext")
                ? this.getModel().getEntryCurrentRowIndex("matchentry")
                : this.getModel().getEntryCurrentRowIndex("writeentry");

        String convertType = Objects.equals(ctlKey, "mcalculatetext")
                ? (String) this.getModel().getValue("mconverttype", row)
                : (String) this.getModel().getValue("wconverttype", row);

        Object targetPropName = Objects.equals(ctlKey, "mcalculatetext")
                ? this.getModel().getValue("mdestentityflag", row)
                : this.getModel().getValue("wdestentityflag", row);
        if (ConvertTypeEnum.BY_CAL.getValue().equals(convertType)
                || ConvertTypeEnum.BY_OTHER.getValue().equals(convertType)) {
            openCalBillFieldView(row, ctlKey);
        }
        //按条件取值
        else if (ConvertTypeEnum.BY_CONDITION.getValue().equals(convertType)) {
            if (targetPropName == null || "".equals(targetPropName)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择第%s行的目标单字段。", "OrderStatusRuleEditPlugin_5", CUR_PROJECT), row + 1));
            } else {
                openConditionView(row, (String) targetPropName, ctlKey);
            }
        }
        //常量
        else if (ConvertTypeEnum.BY_NUMBER.getValue().equals(convertType)) {
            if (targetPropName == null || "".equals(targetPropName)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择第%s行的目标单字段。", "OrderStatusRuleEditPlugin_6", CUR_PROJECT), row + 1));
            } else {
                openConstantView(row, (String) targetPropName, ctlKey);
            }
        }
    }

    /**
     * 显示 操作选择框界面
     */
    private void showOperationViewForm(String ctlKey) {
        // srcentity is checked here rather than in beforeClick; with no source entity only a tip
        // is shown and no dialog opens.
        if (this.getModel().getValue("srcentity") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择源实体。", "OrderStatusRuleEditPlugin_7", CUR_PROJECT));
            return;
        }
        DynamicObject entity = (DynamicObject) this.getModel().getValue("srcentity");
        String formKey = entity.getString("number");
        FormShowParameter parameter = new FormShowParameter();
        // The callback key "operationview" makes closedCallBack treat the returned list as
        // selected operations of the source form.
        parameter.setCloseCallBack(new CloseCallBack(this, ctlKey));
        parameter.setFormId("mps_formoperation");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        //是否是复选框条件
        parameter.setCustomParam("selchexkbox", Boolean.TRUE);
        //是否仅显示实体操作
        parameter.setCustomParam("onlyEntityOperation", Boolean.FALSE);
        // The operation dialog learns which form's operations to list through
        // context.nodeProperties.formKey, which holds the source entity number.
        Map<String, Object> context = new HashMap<>();
        Map<String, Object> nodeProperties = new HashMap<>();
        nodeProperties.put("formKey", formKey);
        context.put("nodeProperties", nodeProperties);
        parameter.setCustomParam("context", context);
        this.getView().showForm(parameter);
    }

    /**
     * Keeps the dependent grids consistent with the header values. An entity change removes all
     * match and write rows, since their field keys were chosen against the old entity, and the
     * source field trees cached for the formula and conditional value editors, and then lets
     * dynamicConvert refill match rows. A convert type change on a row clears that row's source
     * and expression columns.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "desentity":
            case "srcentity":
                this.getModel().deleteEntryData("matchentry");
                this.getModel().deleteEntryData("writeentry");
                this.getPageCache().remove("mcalculatetext_" + CACHE_SRCBILL_CAL);
                this.getPageCache().remove("wcalculatetext_" + CACHE_SRCBILL_CAL);
                dynamicConvert();
                break;
            case "mconverttype":
            case "wconverttype": {
                // A change set can hold several rows, for example after a batch fill, and each
                // changed row is cleared separately.
                for (ChangeData changeData : e.getChangeSet()) {
                    convertTypeChanged(changeData.getRowIndex(), key);
                }
                break;
            }
            // A change of converttype alone does not delete rows here; dynamicConvert deletes and
            // rebuilds matchentry only when it finds matching strategy dimensions.
            case "converttype":
                dynamicConvert();
                break;
            default:
                break;
        }
    }

    /**
     * 动态转换
     */
    private void dynamicConvert() {
        // Dynamic matching applies only when converttype is "1"; for any other value existing
        // match rows stay as they are.
        if (!"1".equals(this.getModel().getValue("converttype"))) {
            return;
        }
        // Both entities are required; without them nothing changes and no exception is raised,
        // unlike getMainEntityType.
        if ((this.getModel().getValue("desentity") == null || this.getModel().getValue("srcentity") == null)) {
            return;
        }
        MainEntityType destMainType = getMainEntityType("desentity");
        MainEntityType srcMainType = getMainEntityType("srcentity");
        if (destMainType == null || srcMainType == null) {
            return;
        }

        // 获取制造策略配置表中的维度key
        DynamicObject manuStrConfig = BusinessDataServiceHelper.loadSingleFromCache("bd_manustrconfig",
                "entryentity.billentity,entryentity.subentryentity,subentryentity.dimension,subentryentity.field",
                new QFilter("enable", "=", "1").toArray());
        // With no enabled manufacturing strategy config the method returns and existing match rows
        // are kept.
        if (manuStrConfig == null) {
            return;
        }
        DynamicObjectCollection entries = manuStrConfig.getDynamicObjectCollection("entryentity");

        // 源单维度编码 -> 源单字段
        Map<String, String> srcFieldMap = new HashMap<>();
        // 需要先找到源单据中使用了制造策略的维度
        for (DynamicObject entry : entries) {
            // Only the first config entry whose bill entity number equals the source entity's name
            // is read, because of the break below; its dimension numbers map to source field keys,
            // and a dimension listed twice keeps the later field.
            if (!srcMainType.getName().equals(entry.getString("billentity.number"))) {
                continue;
            }
            for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentryentity")) {
                srcFieldMap.put(subEntry.getString("dimension.number"), subEntry.getString("field"));
            }
            break;
        }
        // If the source entity uses no strategy dimensions, nothing is deleted, so the user's
        // manual match rows survive.
        if (srcFieldMap.isEmpty()) {
            return;
        }
        // 制造策略不为空，因此删除原有的规则
        this.getModel().deleteEntryData("matchentry");
        MainEntityType srcEntityType = getMainEntityType("srcentity");
        MainEntityType destEntityType = getMainEntityType("desentity");
        String srcEntityNumber = ((DynamicObject) this.getModel().getValue("srcentity")).getString("number");
        String destEntityNumber = ((DynamicObject) this.getModel().getValue("desentity")).getString("number");
        // Builds one match row for each target dimension that also appears in the source map. For
        // example, source "D1" -> "field1.id" and target "D1" -> "field2.id" give a row with
        // target "field2" and source "field1"; target dimensions missing from the source map are
        // skipped.
        for (DynamicObject entry : entries) {
            if (!destMainType.getName().equals(entry.getString("billentity.number"))) {
                continue;
            }
            for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentryentity")) {
                String dimensionNumber = subEntry.getString("dimension.number");
                if (srcFieldMap.containsKey(dimensionNumber)) {
                    String destField = stripIdSuffix(subEntry.getString("field"));
                    String srcField = stripIdSuffix(srcFieldMap.get(dimensionNumber));
                    createNewMatchEntryRow(destEntityType, destEntityNumber, destField, srcEntityType, srcEntityNumber,
                            srcField);
                }
            }
            break;
        }
    }

    /**
     * Removes one trailing ".id" so a config field path refers to the field itself: "field1.id"
     * becomes "field1", "qty" stays "qty", "a.id.id" becomes "a.id", and a blank or null value is
     * returned unchanged.
     */
    private String stripIdSuffix(String field) {
        if (StringUtils.isBlank(field)) {
            return field;
        }
        return field.endsWith(".id") ? field.substring(0, field.length() - ".id".length()) : field;
    }

    /**
     * 新建匹配分录
     *
     * @param destEntityType  目标单
     * @param destEntity      目标单标识
     * @param destField       目标字段名
     * @param srcEntityType   源单
     * @param srcEntity       源单标识
     * @param srcField        源单字段
     */
    private void createNewMatchEntryRow(MainEntityType destEntityType, String destEntity, String destField,
                                        MainEntityType srcEntityType, String srcEntity, String srcField) {
            // Appends a row and fills both sides: the target entity flag gets the field key, as on a
            // picked row, the source entity flag the entity number, the field flag columns the field
            // key, and the name columns the full caption built from that entity's metadata.
            int row = this.getModel().createNewEntryRow("matchentry");
            String destFieldCaption = BillFieldEntityHelper.buildPropFullCaption(destEntityType, destField);
            this.getModel().setValue("mdestentityflag", destField, row);
            this.getModel().setValue("mdestfieldflag", destField, row);
            this.getModel().setValue("mdestfieldname", destFieldCaption, row);

            String srcFieldCaption = BillFieldEntityHelper.buildPropFullCaption(srcEntityType, srcField);
            this.getModel().setValue("msourceentityflag",  srcEntity, row);
            this.getModel().setValue("msourcefieldflag",  srcField, row);
            this.getModel().setValue("msourcefieldname", srcFieldCaption, row);

    }

    /**
     * 映射类型改变事件
     *
     * @param row 行
     * @param key 字段key
     */
    private void convertTypeChanged(int row, String key) {
        // Any key other than "mconverttype" is treated as the write grid's key.
        String convertTypeKey = key.equals("mconverttype") ? "mconverttype" : "wconverttype";
        String convertType = (String) this.getModel().getValue(convertTypeKey, row);
        // A cleared convert type leaves the row untouched; a newly chosen type wipes the source
        // and expression values built for the previous type.
        if (StringUtils.isBlank(convertType)) {
            return;
        }
        clearRow(row, key);
    }

    /**
     * 清空行数据
     *
     * @param row 行
     * @param key 字段key
     */
    private void clearRow(int row, String key) {
        // Clears the six source and calculation columns of the grid given by the key prefix; the
        // target field columns stay, so the row keeps its target field after the type change.
        String sourceFieldNameKey = key.equals("mconverttype") ? "msourcefieldname" : "wsourcefieldname";
        String sourceFieldFlagKey = key.equals("mconverttype") ? "msourcefieldflag" : "wsourcefieldflag";
        String sourceEntityFlagKey = key.equals("mconverttype") ? "msourceentityflag" : "wsourceentityflag";
        String jsonKey = key.equals("mconverttype") ? "mcalculateexc_tag" : "wcalculateexc_tag";
        String expressionKey = key.equals("mconverttype") ? "mcalculateexc" : "wcalculateexc";
        String textKey = key.equals("mconverttype") ? "mcalculatetext" : "wcalculatetext";

        this.getModel().setValue(sourceFieldNameKey, null, row);
        this.getModel().setValue(sourceFieldFlagKey, null, row);
        this.getModel().setValue(sourceEntityFlagKey, null, row);
        this.getModel().setValue(jsonKey, null, row);
        this.getModel().setValue(expressionKey, null, row);
        this.getModel().setValue(textKey, null, row);

    }


    /**
     * 目标字段为基础资料或者下拉时，按常量取值逻辑
     * @param row
     * @param targetPropName
     * @param ctlkey
     */
    private void openConstantView(int row, String targetPropName, String ctlkey) {
        //显示基础资料F7  或下拉单值
        MainEntityType destMainType = getMainEntityType("desentity");
        // findProperty is given the last segment of a dotted path, for example
        // "entryentity.field1" becomes "field1".
        if (targetPropName.contains(".")) {
            String[] field = targetPropName.split("[.]");
            targetPropName = field[field.length - 1];
        }
        IDataEntityProperty targetProperty = destMainType.findProperty(targetPropName);
        // A basedata target opens that basedata's F7 list; a row picked there comes back as a
        // ListSelectedRowCollection and is handled in the constant branch of closedCallBack.
        if (targetProperty instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp) targetProperty;
            FormShowParameter para = null;
            if (prop != null) {
                //判断是否设置基础资料类型
                if (prop.getBaseEntityId() == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择多类别基础资料类型。", "OrderStatusRuleEditPlugin_8", CUR_PROJECT));
                    return;
                }
                //判断是否设置了F7列表
                if (FormMetadataCache.getListFormConfig(prop.getBaseEntityId()) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前基础资料未设计F7列表。", "OrderStatusRuleEditPlugin_9", CUR_PROJECT));
                    return;
                }
                para = createShowListForm(prop);
            }
            if (para == null) {
                return;
            }
            para.setCloseCallBack(new CloseCallBack(this, ctlkey));
            this.getView().showForm(para);
        } else if (targetProperty instanceof ComboProp) {
            showComboForm((ComboProp) targetProperty, ctlkey);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("映射类型为常量时，只支持处理为基础资料和枚举类型的字段。", "OrderStatusRuleEditPlugin_10", CUR_PROJECT));
        }
    }

    /**
     * 下拉单值逻辑
     */
    private void showComboForm(ComboProp comboProp, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_constantview");

        // 设置显示参数
        showParameter.getCustomParams().put("comboProp", getComboItems(comboProp));
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Serializes the combo items through ComboToJsonSerializer with a binder that knows
     * ComboJsonSerializer, and returns the "Items" entry of the resulting map. If that entry is
     * missing, the raw ValueMapItem list is returned instead.
     */
    private Object getComboItems(ComboProp comboProp) {
        //显示下拉单值
        List<ValueMapItem> items = comboProp.getComboItems();
        BillFieldTransferEdit.ComboToJsonSerializer comboJson = new BillFieldTransferEdit.ComboToJsonSerializer();
        comboJson.setItems(items);
        List<IDataEntityType> dts = new ArrayList();
        dts.add(OrmUtils.getDataEntityType(ComboItemsEditPlugin.ComboJsonSerializer.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> mapCombo =(Map)serializer.serializeToMap(comboJson,null);
        if(mapCombo.get("Items")!=null){
            return mapCombo.get("Items");
        }
        return items;
    }

    /**
     * 构建F7列表界面，并返回
     * @param prop
     * @return
     */
    protected FormShowParameter createShowListForm(BasedataProp prop) {
        // Protected so a subclass can change how the basedata list dialog is built;
        // openConstantView only needs a non-null result before it attaches its callback.
        return ShowFormHelper.createShowListForm(prop.getBaseEntityId(), false);
    }

    /**
     * 获取主实体
     * @param entityname 实体名称
     * @return 主实体
     */
    private MainEntityType getMainEntityType(String entityname) {
        // The header field holds an entity record whose primary key value is used as the entity id
        // for the metadata lookup. An empty field always throws a KDBizException whose message
        // names the source entity, the target entity, or neither, depending on the key.
        DynamicObject entity = (DynamicObject) this.getModel().getValue(entityname);
        if (null != entity) {
            Object billentityPkValue = entity.getPkValue();
            return (MainEntityType) MetadataServiceHelper.getDataEntityType(billentityPkValue.toString());
        } else {
            if ("srcentity".equals(entityname)) {
                throw new KDBizException(ResManager.loadKDString("源实体为空，请先给源实体赋值。", "OrderStatusRuleEditPlugin_11", CUR_PROJECT));
            } else if ("desentity".equals(entityname)) {
                throw new KDBizException(ResManager.loadKDString("目标实体为空，请先给目标实体赋值。", "OrderStatusRuleEditPlugin_12", CUR_PROJECT));
            }
            throw new KDBizException(ResManager.loadKDString("获取到对应的实体为空。", "OrderStatusRuleEditPlugin_13", CUR_PROJECT));
        }

    }

    /**
     * 该属性为构造条件设置
     * @param row
     * @param targetPropName
     * @param ctlkey
     */
    private void openConditionView(int row, String targetPropName, String ctlkey) {
        // Builds the conditional value dialog for one row. It needs the row's target field to
        // still exist on the target entity, reuses the row's stored CRValByConditions JSON or
        // starts an empty one, and lists source entity fields, including the primary key, from a
        // tree built once per source entity and kept in the page cache under the control key.
        String cacheKey = ctlkey + "_" + CACHE_SRCBILL_CAL;
        String nodesJson = this.getPageCache().get(cacheKey);
        MainEntityType srcMainType = getMainEntityType("srcentity");
        MainEntityType destMainType = getMainEntityType("desentity");
        if (targetPropName.contains(".")) {
            String[] keys = targetPropName.split("\\.");
            targetPropName = keys[keys.length - 1];
        }
        IDataEntityProperty targetProperty = destMainType.findProperty(targetPropName);

        // A field key saved on the row may no longer exist in the target entity's metadata; the
        // user is told to pick it again and no dialog opens.
        if (targetProperty == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行目标单字段已经不存在，请重新选择。", "OrderStatusRuleEditPlugin_14", CUR_PROJECT), row + 1));
            return;
        }

        String jsonKey = ctlkey.equals("mcalculatetext")
                ? "mcalculateexc_tag" : "wcalculateexc_tag";
        String formula = (String) this.getModel().getValue(jsonKey, row);
        if (StringUtils.isBlank(formula)) {
            CRValByConditions valByConditions = new CRValByConditions();
            formula = SerializationUtils.toJsonString(valByConditions);
        }
        // The tree is serialized only when the cache lacks it, so later clicks on the same control
        // reuse the stored JSON.
        if (StringUtils.isBlank(nodesJson)) {
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcMainType);
            parameter.setIncludePKField(true);
            TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
            nodesJson = SerializationUtils.toJsonString(billTreeNode);
            this.getPageCache().put(cacheKey, nodesJson);
        }
        showConditionForm(formula, srcMainType.getName(), false, nodesJson, targetProperty, ctlkey);
    }

    /**
     * Opens the conditional value editor with the condition JSON, the source entity name and field
     * tree, and the target's base entity id when the target is a basedata field.
     */
    private void showConditionForm(String formula, String entityNumber, boolean onlyHeadFields, String fieldNodes, IDataEntityProperty targetProperty, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_Condition);
        showParameter.getCustomParams().put(CustParamKey_CRValByConditions, formula);
        showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
        showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
        if (targetProperty instanceof BasedataProp) {
            showParameter.getCustomParams().put(CustParamKey_Base_entityId, ((BasedataProp) targetProperty).getBaseEntityId());
        }
        // The functions offered are the common functions merged with the business cloud functions;
        // the merged set is wrapped in LoadFuncTypesEventArgs and sent to the dialog as XML.
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
        functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
        functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());
        LoadFuncTypesEventArgs args = new LoadFuncTypesEventArgs(functionTypes);
        String funcsXML = FunctionTypes.serializeToXML(args.getFuncTypes());
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 构造高级运算界面
     * @param row
     * @param ctlkey
     */
    private void openCalBillFieldView(int row, String ctlkey) {
        // Opens the formula editor for a BY_CAL or BY_OTHER row. It uses the same cached source
        // field tree as openConditionView and starts from an empty CRFormula JSON when the row has
        // no stored formula.
        String cacheKey = ctlkey + "_" + CACHE_SRCBILL_CAL;
        String nodesJson = this.getPageCache().get(cacheKey);
        MainEntityType sourceMainType = getMainEntityType("srcentity");
        String jsonKey = ctlkey.equals("mcalculatetext")
                ? "mcalculateexc_tag" : "wcalculateexc_tag";
        //公式
        String formula = (String) this.getModel().getValue(jsonKey, row);
        if (StringUtils.isBlank(nodesJson)) {
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
            parameter.setIncludePKField(true);
            TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
            nodesJson = SerializationUtils.toJsonString(billTreeNode);
            this.getPageCache().put(cacheKey, nodesJson);
            if (StringUtils.isBlank(formula)) {  //初始化一个空表达式
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
        } else {
            if (StringUtils.isBlank(formula)) {
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
        }


        showFormulaForm(formula, sourceMainType.getName(), nodesJson, ctlkey);
    }

    /**
     * Opens the precondition editor for an updateentry row, offering target entity fields except
     * attachment and picture fields and multi-select basedata references. The tree is rebuilt on
     * each click, and the stored "uprejson_tag" JSON is passed as is, even when empty.
     */
    public void openConditionForm(int row, String ctlkey) {

        MainEntityType mainEntityType = this.getMainEntityType("desentity");
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
        parameter.getForbidClassTypes().add(AttachmentProp.class);
        parameter.getForbidClassTypes().add(PictureProp.class);
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        String preformulaJson = (String) this.getModel().getValue("uprejson_tag", row);
        showRuleConditionForm(preformulaJson,
                mainEntityType.getName(), fldNodes, ctlkey);
    }

    private void showRuleConditionForm(String conditionJson, String entityNumber, String fieldNodes, String ctlkey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put(CustParamKey_Formula, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
        showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, ctlkey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Same dialog setup as showConditionForm, but opens the formula form with a CRFormula JSON and
     * no base entity id.
     */
    private void showFormulaForm(String formula,  String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_Formula);
        showParameter.getCustomParams().put(CustParamKey_Formula, formula);
        showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
        showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
        //加载通用函数和业务云函数
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
        functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
        functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());
        LoadFuncTypesEventArgs args = new LoadFuncTypesEventArgs(functionTypes);
        String funcsXML = FunctionTypes.serializeToXML(args.getFuncTypes());
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    /**
     * A saved rule has a non-zero id; the parent form then gets a one-entry map from id to number,
     * e.g. id 123 with number "R001" returns {123: "R001"}, while an unsaved rule returns nothing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 已保存的规则将 id 和编码返回给父界面
        if (!Objects.equals(this.getModel().getValue("id"), 0L)) {
            Map<Object, Object> map = new HashMap(2);
            map.put(this.getModel().getValue("id"), this.getModel().getValue("number"));
            getView().returnDataToParent(map);
        }
    }

    /**
     * 弹出窗口回调方法
     * @param closedCallBackEvent 回调类
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Receives every dialog result opened above. The action id is the control key given to
        // that dialog's CloseCallBack, and each branch checks the type of the returned data, so a
        // cancelled dialog that returns nothing changes no value. Rows are resolved from the
        // grid's current row at callback time.
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if ("mdestfieldflag".equals(actionId) && returnData instanceof String) {
            // Rejects a target field already used by another match row. For example, with "qty" on
            // row 0, picking "qty" on row 1 shows the error and writes nothing, while picking it
            // again on row 0 is allowed because the focused row is skipped.
            int focusRow = this.getModel().getEntryCurrentRowIndex("matchentry");
            String fieldId = (String) returnData;
            boolean flag = true;
            DynamicObjectCollection coll = this.getModel().getEntryEntity("matchentry");
            Iterator<DynamicObject> its = coll.iterator();
            int index = 0;
            while (its.hasNext()) {
                DynamicObject it = its.next();
                String fieldName = it.getString("mdestfieldflag");
                if (index != focusRow) {
                    if (fieldName.equals(fieldId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("匹配规则中已经配置了该目标单字段，不允许重复配置。", "OrderStatusRuleEditPlugin_15", CUR_PROJECT));
                        flag = false;
                        break;
                    }
                }
                index++;
            }
            if (flag) {
                // On success the caption, the entity flag and the field flag are all set, and here
                // the entity flag column also receives the picked field key.
                MainEntityType mainEntityType = getMainEntityType("desentity");
                String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
                this.getModel().setValue("mdestfieldname", fieldCaption, focusRow);
                this.getModel().setValue("mdestentityflag", fieldId, focusRow);
                this.getModel().setValue("mdestfieldflag", fieldId, focusRow);
            }
        } else if ("wdestfieldflag".equals(actionId) && returnData instanceof String) {
            // Same duplicate rule as the match grid, applied to the write grid's target fields.
            int focusRow = this.getModel().getEntryCurrentRowIndex("writeentry");
            String fieldId = (String) returnData;
            boolean flag = true;
            DynamicObjectCollection coll = this.getModel().getEntryEntity("writeentry");
            Iterator<DynamicObject> its = coll.iterator();
            int index = 0;
            while (its.hasNext()) {
                DynamicObject it = its.next();
                String fieldName = it.getString("wdestfieldflag");
                if (index != focusRow) {
                    if (fieldName.equals(fieldId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("反写规则中已经配置了该目标单字段，不允许重复配置。", "OrderStatusRuleEditPlugin_16", CUR_PROJECT));
                        flag = false;
                        break;
                    }
                }
                index++;
            }
            if (flag) {
                MainEntityType mainEntityType = getMainEntityType("desentity");
                String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
                this.getModel().setValue("wdestfieldname", fieldCaption, focusRow);
                this.getModel().setValue("wdestentityflag", fieldId, focusRow);
                this.getModel().setValue("wdestfieldflag", fieldId, focusRow);
            }
        } else if ("msourcefieldflag".equals(actionId) && returnData instanceof String) {
            // Source fields have no duplicate check, so several rows may map from the same source
            // field.
            int focusRow = this.getModel().getEntryCurrentRowIndex("matchentry");
            String fieldId = (String) returnData;
            MainEntityType mainEntityType = getMainEntityType("srcentity");
            String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
            this.getModel().setValue("msourcefieldname", fieldCaption, focusRow);
            this.getModel().setValue("msourceentityflag", fieldId, focusRow);
            this.getModel().setValue("msourcefieldflag", fieldId, focusRow);
        } else if ("wsourcefieldflag".equals(actionId) && returnData instanceof String) {
            int focusRow = this.getModel().getEntryCurrentRowIndex("writeentry");
            String fieldId = (String) returnData;
            MainEntityType mainEntityType = getMainEntityType("srcentity");
            String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
            this.getModel().setValue("wsourcefieldname", fieldCaption, focusRow);
            this.getModel().setValue("wsourceentityflag", fieldId, focusRow);
            this.getModel().setValue("wsourcefieldflag", fieldId, focusRow);
        } else if ("mcalculatetext".equals(actionId) || "wcalculatetext".equals(actionId)) {
            int row = Objects.equals(actionId, "mcalculatetext")
                    ? this.getModel().getEntryCurrentRowIndex("matchentry")
                    : this.getModel().getEntryCurrentRowIndex("writeentry");
            String convertType = Objects.equals(actionId, "mcalculatetext")
                    ? (String) this.getModel().getValue("mconverttype", row)
                    : (String) this.getModel().getValue("wconverttype", row);
            String jsonKey = actionId.equals("mcalculatetext")
                    ? "mcalculateexc_tag" : "wcalculateexc_tag";
            String expressionKey = actionId.equals("mcalculatetext")
                    ? "mcalculateexc" : "wcalculateexc";
            String textKey = actionId.equals("mcalculatetext")
                    ? "mcalculatetext" : "wcalculatetext";
            if ((returnData instanceof String) && StringUtils.isNotBlank(returnData)) {
                String formulaJson = (String) returnData;
                // A string result for a formula-like type, including a BY_NUMBER value coming back
                // from the constant view as a string, is parsed as CRFormula JSON.
                if (ConvertTypeEnum.BY_CAL.getValue().equals(convertType)
                        || ConvertTypeEnum.BY_OTHER.getValue().equals(convertType)
                        || ConvertTypeEnum.BY_FLEXMETRIC.getValue().equals(convertType)
                        || ConvertTypeEnum.BY_NUMBER.getValue().equals(convertType)) {
                    CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                    this.getModel().setValue(jsonKey, formulaJson, row);
                    this.getModel().setValue(expressionKey, formula.getExpression(), row);
                    this.getModel().setValue(textKey, formula.getExprDesc(), row);
                }
                //按条件取值
                else if (ConvertTypeEnum.BY_CONDITION.getValue().equals(convertType)) {
                    CRValByConditions valByConditions = (CRValByConditions) SerializationUtils.fromJsonString(formulaJson, CRValByConditions.class);
                    this.getModel().setValue(jsonKey, formulaJson, row);
                    // The expression column is set only from the first condition item's formula;
                    // when there are no items or no formula, the previous expression stays while
                    // the JSON and description are replaced.
                    if (valByConditions.getItems() != null && !valByConditions.getItems().isEmpty() && ((CRValByCondition) valByConditions.getItems().get(0)).getFormula() != null) {
                        this.getModel().setValue(expressionKey, ((CRValByCondition) valByConditions.getItems().get(0)).getFormula().getExpression(), row);
                    }
                    this.getModel().setValue(textKey, valByConditions.getDescription(), row);
                }
                //常量
            } else if (returnData instanceof ListSelectedRowCollection && StringUtils.isNotBlank(returnData)) {
                // A basedata constant comes back as list selections and is kept only for BY_NUMBER
                // rows. The first selected row becomes a CRFormula whose expression is its primary
                // key and whose text is its name, or its number when the name is empty. For
                // example, pk 100 with an empty name and number "X01" stores expression "100" and
                // text "X01".
                if (ConvertTypeEnum.BY_NUMBER.getValue().equals(convertType)) {
                    ListSelectedRowCollection datas = (ListSelectedRowCollection) returnData;
                    if (!datas.isEmpty()) {
                        CRFormula formula = new CRFormula();
                        String name = datas.get(0).getName();
                        formula.setExprTran(StringUtils.isEmpty(name) ? datas.get(0).getNumber() : name);
                        formula.setExpression(datas.get(0).getPrimaryKeyValue().toString());
                        String json = SerializationUtils.toJsonString(formula);
                        this.getModel().setValue(jsonKey, json, row);
                        this.getModel().setValue(expressionKey, formula.getExpression(), row);
                        this.getModel().setValue(textKey, formula.getExprTran(), row);
                    }
                }
            }
        } else if ("desfilter".equals(actionId) || "srcfilter".equals(actionId)) {
            // The filter dialog returns a map with "filter" and "number". The translated
            // description goes into the clicked field and the raw filter into the hidden text
            // field that showFilterForm reads next time; a null map leaves both unchanged.
            Map<String, Object> data = (Map) returnData;
            if (data != null) {
                String filter = (String) data.get("filter");
                String number = (String) data.get("number");
                String filterDesc = OrderPoolUtils.translateJsonString(filter, number);
                this.getModel().setValue(actionId, filterDesc);

                String filterTextKey = actionId.equals("desfilter")
                        ? "desfiltertxt_tag" : "srcfiltertxt_tag";

                this.getModel().setValue(filterTextKey, filter);
            }
        } else if ("uprecondition".equals(actionId) && returnData instanceof String) {
            String conditionJson = (String) returnData;
            int row = this.getModel().getEntryCurrentRowIndex("updateentry");
            // The precondition JSON is stored as is, its expression goes into "uprejson", and its
            // readable description into the "uprecondition" field of the current update row.
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String jsonKey = "uprejson_tag";
            String expressionKey = "uprejson";
            this.getModel().setValue(jsonKey, conditionJson, row);
            this.getModel().setValue(expressionKey, condition.getExpression(), row);
            this.getModel().setValue(actionId, condition.getExprDesc(), row);
        } else if (("ufalserule".equals(actionId) || "utruerule".equals(actionId))
                && returnData instanceof String) {
            String ruleStr = (String) returnData;

            int row = this.getModel().getEntryCurrentRowIndex("updateentry");
            String jsonKey = actionId.equals("utruerule")
                    ? "utruerulejson_tag" : "ufalserulejson_tag";
            String expressionKey = actionId.equals("utruerule")
                    ? "utruerulejson" : "ufalserulejson";
            // The rule JSON is kept for reopening the editor; the parameters of the parsed
            // CRBizRuleElement fill the expression column and its description fills the clicked
            // field.
            this.getModel().setValue(jsonKey, ruleStr, row);
            CRBizRuleElement ruleElement = (CRBizRuleElement) SerializationUtils.fromJsonString(ruleStr, CRBizRuleElement.class);
            this.getModel().setValue(expressionKey, ruleElement.getParameters(), row);
            this.getModel().setValue(actionId, ruleElement.getDescription(), row);
        } else if ("operationview".equals(actionId) && returnData instanceof List) {
            List<Map<String, Object>> dataList = (List) returnData;
            // 获取源实体元数据
            DynamicObject eventEntity = (DynamicObject) this.getModel().getValue("srcentity");
            // Operation names are read from runtime metadata: the source entity number resolves to
            // a form id, the form resolves to its entity id, and the entity's root operations give
            // the key-to-operation map.
            MetadataReader reader = new MetadataReader();
            // 通过实体编码获取表单ID
            String formId = reader.loadIdByNumber(eventEntity.getString("number"), MetaCategory.Form);
            FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            String entityId = formMetadata.getEntityId();
            EntityMetadata metadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            List<Operation> allOperations = metadata.getRootEntity().getOperations();
            Map<String, Operation> operationMap = new HashMap();

            //添加所有的操作
            if(allOperations!=null){
                for(Operation op:allOperations){
                    // Operations without a key are not put into the map, so the lookup below
                    // returns null for a null operation number.
                    if(op.getKey()!=null){
                        operationMap.put(op.getKey(),op);
                    }
                }
            }

            StringBuilder operationViewBuilder = new StringBuilder();
            StringBuilder operationNameBuilder = new StringBuilder();
            StringBuilder operationNumberBuilder = new StringBuilder();
            // Builds three comma-separated lists from the selections, each adding a comma only
            // between non-empty items. For example, selections {name "Save", number "save"} and
            // {name "Audit", number "audit"} give "Save,Audit" and "save,audit". The metadata name
            // list gains an entry only when the number matches a known operation, so the lists can
            // differ in length.
            for (Map<String, Object> data : dataList) {
                String name = (String) data.get("name");
                if (StringUtils.isNotBlank(name)) {
                    if (operationViewBuilder.length() > 0) {
                        operationViewBuilder.append(",");
                    }
                    operationViewBuilder.append(name);
                }

                String operationCode = (String)data.get("number");
                if (StringUtils.isNotBlank(operationCode)) {
                    if (operationNumberBuilder.length() > 0) {
                        operationNumberBuilder.append(",");
                    }
                    operationNumberBuilder.append(operationCode);
                }

                Operation matchedOperation = operationMap.get(operationCode);
                if (matchedOperation != null && matchedOperation.getName() != null) {
                    if (operationNameBuilder.length() > 0) {
                        operationNameBuilder.append(",");
                    }
                    operationNameBuilder.append(matchedOperation.getName());
                }
            }
            //操作
            this.getModel().setValue("operationview",operationViewBuilder.toString());
            //操作名称
            this.getModel().setValue("operation",operationNameBuilder.toString());
            //操作编码
            this.getModel().setValue("opernumber",operationNumberBuilder.toString());
        }
    }

}
