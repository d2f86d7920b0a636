/*
 * Drives an order pool bill form in four ways. It narrows the rows offered by each base-data
 * lookup, keeps the confirm and unconfirm toolbar buttons in step with the bill status, fills four
 * product fields from the chosen material, and opens detail forms from three hyperlink text
 * fields. registerListener wires the lookups to beforeF7Select, which routes by field name to a
 * handler; each handler reads current model values, may stop the lookup through
 * validateRequiredField, and passes its conditions to setListFilter. Button state is recomputed
 * after data binding, and again after each successful save, submit or confirm-type operation once
 * a refresh has been invoked. hyperLinkClick opens either a check detail bill, by the reference
 * held in a companion field, or a reserve record list built from the keys of a JSON text field.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.mmc.business.helper.RequireTypeHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Acts as both the bill plugin and the listener it registers, so lookup and hyperlink callbacks on
 * this form come back into the same instance and read its model.
 */
public class OrderPoolBoardFiledPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(OrderPoolBoardFiledPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Fields listed here that have no case in beforeF7Select, such as customer, tracknumber,
        // unit and projectcode, still get the listener but fall to the default branch, so this
        // plugin sets no filter for them.
        addBeforeF7SelectListener("customer", "rcvaddr", "salesman", "material", "materialversion",
                "bomcode", "tracknumber",  "unit", "projectcode",
                "wbscode", "configuredcode", "orderstatus", "reqtype", "planner", "ordertype");
        // The three detail fields are fetched as TextEdit controls so hyperlink clicks can be
        // registered on them; hyperLinkClick tells them apart by field name.
        TextEdit orderCheckDetailEdit = this.getView().getControl("ordercheckdetail");
        TextEdit productCheckDetailEdit = this.getView().getControl("productcheckdetail");
        TextEdit reserveDetailEdit = this.getView().getControl("reservedetail");
        orderCheckDetailEdit.addHyperClickListener(this);
        productCheckDetailEdit.addHyperClickListener(this);
        reserveDetailEdit.addHyperClickListener(this);
    }
    
    /**
     * Looks up each key on the view and attaches this plugin only when the control is a
     * BasedataEdit; a missing control or any other type is skipped without error, since instanceof
     * is false for null.
     */
    private void addBeforeF7SelectListener(String... ctrls) {
        Control control;
        BasedataEdit bcCtrl;
        for (String ctrlkey : ctrls) {
            control = this.getView().getControl(ctrlkey);
            if (control instanceof BasedataEdit) {
                bcCtrl = (BasedataEdit) control;
                bcCtrl.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Runs after the model is bound, so billstatus already holds the loaded bill's value when the
     * button state is computed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 页面加载时根据单据状态更新"确认"/"取消确认"按钮状态
        updateConfirmButtonState();
    }

    /**
     * 根据单据状态更新"确认"按钮的可见性
     * 逻辑：C=可见且可用，D=可见且不可用，其他=不可见
     */
    private void updateConfirmButtonState() {
        // A null status becomes the empty string, which matches neither C nor D and so hides both
        // buttons. For example, status C leaves confirm clickable and unconfirm shown but
        // disabled, and D swaps the two.
        Object billStatusObj = this.getModel().getValue("billstatus");
        String billStatus = billStatusObj != null ? billStatusObj.toString() : "";

        if ("C".equals(billStatus)) {
            // C: confirm按钮可见可用，unconfirm按钮可见不可用
            this.getView().setVisible(true, "bar_confirm");
            this.getView().setEnable(true, "bar_confirm");
            this.getView().setVisible(true, "bar_unconfirm");
            this.getView().setEnable(false, "bar_unconfirm");
        } else if ("D".equals(billStatus)) {
            // D: confirm按钮可见不可用，unconfirm按钮可见可用
            this.getView().setVisible(true, "bar_confirm");
            this.getView().setEnable(false, "bar_confirm");
            this.getView().setVisible(true, "bar_unconfirm");
            this.getView().setEnable(true, "bar_unconfirm");
        } else {
            // 其他状态：两个按钮都不可见
            this.getView().setVisible(false, "bar_confirm");
            this.getView().setEnable(false, "bar_confirm");
            this.getView().setVisible(false, "bar_unconfirm");
            this.getView().setEnable(false, "bar_unconfirm");
        }

        // 更新视图
        this.getView().updateView("bar_confirm");
        this.getView().updateView("bar_unconfirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新增时，设置物料变式字段不可用
        this.getView().setEnable(false, "materialversion");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the material field triggers a refill; the four product fields written by
        // fillProductPropsByMaterial are not handled here, so setting them does not call back into
        // that method.
        String name = e.getProperty().getName();
        if ("material".equals(name)) {
            fillProductPropsByMaterial();
        }
    }

    /** 物料产品维度字段 */
    private static final String[] PRODUCT_PROP_FIELDS = {
            "productline", "productfamily", "productseries", "productmodel"
    };

    /** 预留记录列表对应的单据标识 */
    private static final String MSMOD_RESERVE_RECORD = "msmod_reserve_record";

    /**
     * 物料变更后，按主数据回写带出产品线/产品族/产品系列/产品型号；物料为空时清空。
     */
    private void fillProductPropsByMaterial() {
        // Clearing uses the same field list as the fill, so adding a product field means adding it
        // to PRODUCT_PROP_FIELDS and to the property list loaded below.
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if (material == null) {
            for (String field : PRODUCT_PROP_FIELDS) {
                this.getModel().setValue(field, null);
            }
            return;
        }
        // Reloads the material from bd_material with only the four product properties, so the
        // values come from stored master data by id rather than from the object already held in
        // the model.
        DynamicObject mat = BusinessDataServiceHelper.loadSingle(
                material.getLong("id"), "bd_material",
                "productline,productfamily,productseries,productmodel");
        // If the material id no longer loads, the current product values are kept rather than
        // cleared.
        if (mat == null) {
            return;
        }
        // Each field is copied by the same name from the material, so the form field names must
        // equal the bd_material property names.
        for (String field : PRODUCT_PROP_FIELDS) {
            this.getModel().setValue(field, mat.getDynamicObject(field));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "save":
            case "confirm":
            case "unconfirm":
            case "submit":
            case "unsubmit":
                // 操作成功后刷新视图并更新按钮状态
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    // The refresh is invoked before the button update, which reads billstatus from
                    // the model. A failed operation or a missing result leaves both view and
                    // buttons untouched; for example, a rejected submit keeps the earlier button
                    // state.
                    this.getView().invokeOperation("refresh");
                    updateConfirmButtonState();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        // 使用try-catch捕获F7过滤异常
        try {
            // Each case reads the values it needs from the model at the moment the lookup opens,
            // so the filter reflects whatever the user has entered so far on the bill.
            switch (propertyName) {
                case "ordertype":
                    handleOrderTypeFilter(beforeF7SelectEvent);
                    break;
                case "rcvaddr":
                    handleRcvAddrFilter(beforeF7SelectEvent);
                    break;
                case "salesman":
                    handleSalesmanFilter(beforeF7SelectEvent);
                    break;
                case "material":
                    handleMaterialFilter(beforeF7SelectEvent);
                    break;
                case "materialversion":
                    handleMaterialVersionFilter(beforeF7SelectEvent);
                    break;
                case "bomcode":
                    handleBomCodeFilter(beforeF7SelectEvent);
                    break;
                case "wbscode":
                    handleWBSCodeFilter(beforeF7SelectEvent);
                    break;
                case "configuredcode":
                    handleConfiguredCodeFilter(beforeF7SelectEvent);
                    break;
                case "orderstatus":
                    handleOrderStatusFilter(beforeF7SelectEvent);
                    break;
                case "reqtype":
                    handleReqTypeFilter(beforeF7SelectEvent);
                    break;
                case "planner":
                    handlePlannerFilter(beforeF7SelectEvent);
                    break;
                default:
                    // 未知字段，不做处理
                    break;
            }
        } catch (Exception e) {
            // Any exception from a handler is logged and shown, and the lookup is cancelled, so it
            // never opens without the filter the handler failed to set.
            logger.error("F7选择过滤异常", e);
            beforeF7SelectEvent.setCancel(true);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("F7选择过滤异常：%s",
                    "OrderPoolBoardFiledPlugin_11", "mmc-mps-formplugin"), e.getMessage()));
        }
    }

    /**
     * 订货类型
     *
     * @param event F7选择事件
     */
    private void handleOrderTypeFilter(BeforeF7SelectEvent event) {
        // Collects the bill type ids used by sm_salorder rows whose billstatus is C, with
        // duplicates collapsing in the set. If the query fails, queryIds returns an empty set, so
        // the id condition is built over an empty list.
        Set<Long> orderTypeIds = queryIds("QueryServiceHelper.sm_salorder", "sm_salorder",
                "billtype.id", new QFilter[]{new QFilter("billstatus", "=", "C")});
        QFilter idFilter = new QFilter("id", "in", orderTypeIds);
        setListFilter(event, idFilter);
    }


    /**
     * 收货地点
     *
     * @param event F7选择事件
     */
    private void handleRcvAddrFilter(BeforeF7SelectEvent event) {
        // With no customer, only invalid=false applies, so every valid address is offered. With a
        // customer whose id is 42, the list is also limited to addresses whose customer.id is 42.
        DynamicObject customer = (DynamicObject) getModel().getValue("customer");
        if (customer == null) {
            QFilter invalidFilter = new QFilter("invalid", "=", false);
            setListFilter(event, invalidFilter);
        } else {
            QFilter idFilter = new QFilter("customer.id", "in", customer.getLong("id"));
            QFilter invalidFilter = new QFilter("invalid", "=", false);
            setListFilter(event, idFilter, invalidFilter);
        }
    }

    /**
     * 销售员
     *
     * @param event F7选择事件
     */
    private void handleSalesmanFilter(BeforeF7SelectEvent event) {
        // reqorg is required; when it is empty, the tip is shown, the lookup is cancelled and
        // nothing else runs.
        DynamicObject org = (DynamicObject) getModel().getValue("reqorg");
        String msg = ResManager.loadKDString("请选择需求组织。", "OrderPoolBoardFiledPlugin_0", "mmc-mps-formplugin");
        if (validateRequiredField(org, msg, event)) {
            return;
        }
        // Department ids come from the admin-org relation of the reqorg primary key, and they
        // restrict operators through entryentity.dpt.
        List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long) org.getPkValue()), true);
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        parameter.setCustomParam("isIncludeAllSub", true);
        QFilter deptFilter = new QFilter("entryentity.dpt", "in", deptIds);
        // Loads every operator group of type XSZ and gathers the operator ids of its entries not
        // marked invalid; an operator listed in several groups appears once in the set.
        DynamicObject[] objects = BusinessDataServiceHelper.load("bd_operatorgroup",
                "entryentity,entryentity.invalid,entryentity.operator",
                new QFilter[]{new QFilter("operatorgrouptype", "=", "XSZ")});
        Set<Long> operatorIds = new HashSet();
        for (DynamicObject object : objects) {
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            operatorIds.addAll(entryentity.stream().filter(e -> !e.getBoolean("invalid")).map(e -> e.getLong("operator.id")).collect(Collectors.toSet()));
        }
        QFilter idFilter = new QFilter("id", "in", operatorIds);
        // Both conditions go in one call because setListFilter sets the whole filter list each
        // time. A candidate must be a valid XSZ operator and sit in one of the departments.
        setListFilter(event, idFilter, deptFilter);
    }

    /**
     * 物料
     *
     * @param event
     */
    private void handleMaterialFilter(BeforeF7SelectEvent event) {
        // 参数
        String producttype = getModel().getValue("producttype") == null ? "" : getModel().getValue("producttype").toString();
        // Starts from an always-true condition and the planning org, so a product type other than
        // A, B or C adds no suite restriction.
        QFilter suiteFilter = new QFilter("1", "=", 1);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String orgMsg = ResManager.loadKDString("请选择计划组织。", "OrderPoolBoardFiledPlugin_7", "mmc-mps-formplugin");
        // Type A offers non-suite materials visible to the planning org. Types B and C offer suite
        // materials visible to the demand org; for example, producttype B with reqorg id 100 uses
        // suite=true plus the bd_material base-data filter for org 100.
        if ("A".equals(producttype)) {
            suiteFilter = new QFilter("suite", "=", false);
            org = (DynamicObject) getModel().getValue("org");
        } else if ("B".equals(producttype) || "C".equals(producttype)) {
            suiteFilter = new QFilter("suite", "=", true);
            org = (DynamicObject) getModel().getValue("reqorg");
            orgMsg = ResManager.loadKDString("请选择需求组织。", "OrderPoolBoardFiledPlugin_0", "mmc-mps-formplugin");
        }
        if (validateRequiredField(org, orgMsg, event)) {
            return;
        }
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", org.getLong("id"));
        setListFilter(event, suiteFilter, orgFilter);
    }

    /**
     * 物料变式
     *
     * @param event F7选择事件
     */
    private void handleMaterialVersionFilter(BeforeF7SelectEvent event) {
        // Offers only variants whose material.id equals the id of the material currently on the
        // bill.
        DynamicObject material=(DynamicObject) getModel().getValue("material");
        String msg = ResManager.loadKDString("请选物料。", "OrderPoolBoardFiledPlugin_2", "mmc-mps-formplugin");
        if (validateRequiredField(material, msg, event)){
            return;
        }
        QFilter idFilter = new QFilter("material.id", "=", material.get("id"));
        setListFilter(event,idFilter);
    }

    /**
     * 物料清单
     *
     * @param event F7选择事件
     */
    private void handleBomCodeFilter(BeforeF7SelectEvent event) {
        // supplyorg is checked only as a precondition; the BOM filter itself is built from the
        // material and, when present, from the material variant.
        DynamicObject org = (DynamicObject) getModel().getValue("supplyorg");
        String msg = ResManager.loadKDString("请选择供应组织。", "OrderPoolBoardFiledPlugin_1", "mmc-mps-formplugin");
        if (validateRequiredField(org, msg, event)){
            return;
        }
        msg = ResManager.loadKDString("请选物料。", "OrderPoolBoardFiledPlugin_2", "mmc-mps-formplugin");
        if (validateRequiredField(getModel().getValue("material"), msg, event)){
            return;
        }
        DynamicObject materialVersion = (DynamicObject) getModel().getValue("materialversion");
        if (materialVersion != null) {
            //物料id  筛选条件
            DynamicObject material=(DynamicObject) getModel().getValue("material");
            QFilter materialFilter = new QFilter("materialid.id", "=", material.getLong("id"));
            DynamicObject materialversion = (DynamicObject) getModel().getValue("materialversion");
            //bom id 筛选条件
            DynamicObjectCollection objectCollection = materialversion.getDynamicObjectCollection("entryentity");
            // The variant's entry rows name the allowed BOMs; for example, entries with bom ids 7
            // and 9 give id in {7, 9}, alongside materialid.id equal to the bill's material.
            Set<Long> bomCodeIds = objectCollection.stream().map(e -> e.getLong("bom.id")).collect(Collectors.toSet());
            QFilter matVersionFilter = new QFilter("id", "in", bomCodeIds);
            setListFilter(event, materialFilter, matVersionFilter);
        } else {
            //物料id  筛选条件
            DynamicObject material=(DynamicObject) getModel().getValue("material");
            QFilter materialFilter = new QFilter("materialid.id", "=", material.getLong("id"));
            setListFilter(event, materialFilter);
        }
    }

    /**
     * 项目WBS
     *
     * @param event F7选择事件
     */
    private void handleWBSCodeFilter(BeforeF7SelectEvent event) {
        DynamicObject projectCode = (DynamicObject) getModel().getValue("projectcode");
        String msg = ResManager.loadKDString("请先输入项目号。", "OrderPoolBoardFiledPlugin_9", "mmc-mps-formplugin");
        if (validateRequiredField(projectCode, msg, event)){
            return;
        }
        // Once projectcode is present, WBS rows are limited to those whose project.id matches it.
        QFilter projectCodeFilter = new QFilter("project.id", "=", projectCode.getLong("id"));
        setListFilter(event, projectCodeFilter);
    }

    /**
     * 配置编码
     *
     * @param event F7选择事件
     */
    private void handleConfiguredCodeFilter(BeforeF7SelectEvent event) {
        DynamicObject material = (DynamicObject)getModel().getValue("material");
        String msg = ResManager.loadKDString("请选物料。", "OrderPoolBoardFiledPlugin_2", "mmc-mps-formplugin");
        if (validateRequiredField(material, msg, event)){
            return;
        }
        // Once a material is chosen, configured codes are limited to that material's id.
        QFilter materialFilter = new QFilter("material.id", "=", material.getLong("id"));
        setListFilter(event, materialFilter);
    }

    /**
     * 需求类型
     * 根据计划组织及物料所属制造策略分组确定可选范围 <br>
     *
     * @param event F7选择事件
     */
    private void handleReqTypeFilter(BeforeF7SelectEvent event) {
        // Planning org and material are both required and checked in that order, so with both
        // empty only the org tip is shown.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String orgMsg = ResManager.loadKDString("请选择计划组织。", "OrderPoolBoardFiledPlugin_7", "mmc-mps-formplugin");
        if (validateRequiredField(org, orgMsg, event)) {
            return;
        }
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        String materialMsg = ResManager.loadKDString("请选择物料编码。", "OrderPoolBoardFiledPlugin_8", "mmc-mps-formplugin");
        if (validateRequiredField(material, materialMsg, event)) {
            return;
        }
        // 1、查询物料所属制造策略分组
        Long orgId = org.getLong("id");
        Long materialId = material.getLong("id");
        Set<Long> materialIdSet = new HashSet<>(1);
        materialIdSet.add(materialId);
        // Looks up the manufacturing strategy group of the single material in the planning org;
        // the map's Long values are the group ids passed to the next step.
        Map<String, Long> manuStrGroupMap = RequireTypeHelper.queryManuStrGroup(orgId, materialIdSet);
        if (manuStrGroupMap == null || manuStrGroupMap.isEmpty()) {
            // 未找到制造策略分组，不允许选择
            QFilter emptyFilter = new QFilter("id", "in", new HashSet<>(0));
            setListFilter(event, emptyFilter);
            return;
        }
        // 2、查询需求类型使用范围
        Set<Long> manuStrGroupIdSet = new HashSet<>(manuStrGroupMap.values());
        Map<Long, Set<Long>> requireTypeRangeMap = RequireTypeHelper.queryRequireTypeRange(manuStrGroupIdSet);
        if (requireTypeRangeMap == null || requireTypeRangeMap.isEmpty()) {
            // 未找到需求类型范围，不允许选择
            QFilter emptyFilter = new QFilter("id", "in", new HashSet<>(0));
            setListFilter(event, emptyFilter);
            return;
        }
        // 3、汇总可用需求类型
        Set<Long> requireTypeIds = new HashSet<>(8);
        for (Set<Long> idSet : requireTypeRangeMap.values()) {
            requireTypeIds.addAll(idSet);
        }
        // Reached when every group found has an empty range set.
        if (requireTypeIds.isEmpty()) {
            // 没有可用的需求类型，不允许选择
            QFilter emptyFilter = new QFilter("id", "in", new HashSet<>(0));
            setListFilter(event, emptyFilter);
            return;
        }
        // 设置F7过滤条件
        QFilter idFilter = new QFilter("id", "in", requireTypeIds);
        setListFilter(event, idFilter);
    }

    /**
     * 计划员
     *
     * @param event F7选择事件
     */
    private void handlePlannerFilter(BeforeF7SelectEvent event) {
        DynamicObject supplyOrg = (DynamicObject) getModel().getValue("supplyorg");
        String msg = ResManager.loadKDString("请选择供应组织。", "OrderPoolBoardFiledPlugin_10", "mmc-mps-formplugin");
        if (validateRequiredField(supplyOrg, msg, event)) {
            return;
        }
        // Unlike the salesman lookup, isIncludeAllSub is set to false here, and the department
        // must equal the supply org's primary key exactly.
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        parameter.setCustomParam("isIncludeAllSub",false);

        QFilter deptFilter = new QFilter("entryentity.dpt", "=", supplyOrg.getPkValue());
        setListFilter(event, deptFilter);
    }

    /**
     * 订货状态
     * @param event 事件对象
     */
    private void handleOrderStatusFilter(BeforeF7SelectEvent event) {
        //获取组织配置的订货状态
        DynamicObject org=(DynamicObject) getModel().getValue("org");
        String msg = ResManager.loadKDString("请选择计划组织。", "OrderPoolBoardFiledPlugin_7", "mmc-mps-formplugin");
        if (validateRequiredField(org, msg, event)) {
            return;
        }
        // Reads the org's order status configuration from mps_orderstatuscfg and offers only the
        // statuses listed in its entry rows, each appearing once.
        DynamicObject statusCfg = BusinessDataServiceHelper.loadSingle("mps_orderstatuscfg",
                "entryentity,entryentity.orderstatus",
                new QFilter[]{new QFilter("org.id", "=", org.getLong("id"))});
        if (statusCfg == null) {
            // 组织未配置订货状态，不允许选择
            setListFilter(event, new QFilter("id", "in", new HashSet<>(0)));
            return;
        }
        DynamicObjectCollection entryentity = statusCfg.getDynamicObjectCollection("entryentity");
        Set<Long> statusIds = entryentity.stream()
                .map(e -> e.getLong("orderstatus.id")).collect(Collectors.toSet());
        QFilter statusFilter = new QFilter("id", "in", statusIds);
        setListFilter(event, statusFilter);
    }

    /**
     * 设置列表过滤条件
     * @param event beforeF7Select事件
     * @param qfilters 过滤条件
     */
    private void setListFilter(BeforeF7SelectEvent event, QFilter... qfilters) {
        // A call with no conditions leaves the existing list filters unchanged.
        if (qfilters == null || qfilters.length == 0) {
            return;
        }
        ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters;
        // A single filter goes in an immutable singleton list, and several go in a fixed-size list
        // backed by the array. Either way the call sets the whole filter list, so a later call for
        // the same event overwrites an earlier one.
        if (qfilters.length == 1) {
            filters = Collections.singletonList(qfilters[0]);
        } else {
            filters = Arrays.asList(qfilters);
        }
        showParam.getListFilterParameter().setQFilters(filters);
    }

    /**
     * 查询ID集合
     * @param serviceName 服务名
     * @param entityName 实体名
     * @param idField ID字段名
     * @param filters 过滤条件
     * @return ID集合
     */
    private Set<Long> queryIds(String serviceName, String entityName, String idField, QFilter[] filters) {
        try {
            // serviceName is the first argument to queryDataSet; the same idField names both the
            // selected column and the value read from each row.
            DataSet dataSet = QueryServiceHelper.queryDataSet(serviceName, entityName, idField, filters, null);
            try {
                Set<Long> result = new HashSet<>();
                for (Row r : dataSet) {
                    result.add(r.getLong(idField));
                }
                return result;
            } finally {
                // The DataSet is closed in finally, including when reading a row throws.
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        } catch (Exception e) {
            // Any failure, in the query or while reading, is logged and becomes an empty set, so
            // callers see the same result as for no matching rows.
            logger.error("查询数据异常: ", e);
            return new HashSet<>();
        }
    }

    /**
     * 校验字段是否为空或为指定值
     * @param obj 待校验对象
     * @param checkValue 校验值
     * @param message 错误提示信息
     * @param event F7选择事件
     * @return 是否校验失败
     */
    private boolean validateRequiredField(Object obj, Object checkValue, String message, BeforeF7SelectEvent event) {
        // Fails when obj equals checkValue or is null. On failure it shows the tip, cancels the
        // event when one is given, and returns true so callers return early.
        if (Objects.equals(obj, checkValue) || Objects.equals(obj, null)) {
            this.getView().showTipNotification(message);
            if (event != null) {
                event.setCancel(true);
            }
            return true;
        }
        return false;
    }

    /**
     * 校验字段是否为空
     * @param obj 待校验对象
     * @param message 错误提示信息
     * @param event F7选择事件
     * @return 是否校验失败
     */
    private boolean validateRequiredField(Object obj, String message, BeforeF7SelectEvent event) {
        // Passing null as checkValue makes this a plain null check.
        return validateRequiredField(obj, null, message, event);
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // reservedetail is handled first and on its own path. The two check detail fields map to
        // companion fields holding the detail reference, and any other field is ignored.
        String fieldName = e.getFieldName();
        // 预留量详情字段
        if ("reservedetail".equals(fieldName)) {
            handleReserveDetailClick();
            return;
        }
        // 校验与检查详情字段
        String detailIdField = null;
        if ("ordercheckdetail".equals(fieldName)) {
            detailIdField = "ordercheckdetailid";
        } else if ("productcheckdetail".equals(fieldName)) {
            detailIdField = "productcheckdetailid";
        }
        if (detailIdField == null) {
            return;
        }
        DynamicObject checkDetailRef = (DynamicObject) this.getModel().getValue(detailIdField);
        // A missing reference is treated as id 0, the same as a stored zero, and only shows a tip.
        long checkDetailId = checkDetailRef != null ? (Long) checkDetailRef.getPkValue() : 0L;
        if (checkDetailId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到检查详情数据，请重新检查后刷新处理。", "OrderPoolBoardFiledPlugin_5", "mmc-mps-formplugin"));
            return;
        }
        // Opens the referenced mps_checkdetail bill read-only in a modal window sized 1050 by 300.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("mps_checkdetail");
        showParameter.setPkId(checkDetailId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        StyleCss style = new StyleCss();
        style.setWidth("1050");
        style.setHeight("300");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        this.getView().showForm(showParameter);
    }

    /**
     * 处理预留量详情点击事件
     * 根据 reserveinfo_tag 中的预留记录ID列表，打开预留记录列表界面
     */
    private void handleReserveDetailClick() {
        // 获取隐藏字段 reserveinfo_tag 中的 JSON 数据
        Object reserveInfoTagValue = this.getModel().getValue("reserveinfo_tag");
        // A null, empty or whitespace-only tag shows the tip without any parsing.
        if (reserveInfoTagValue == null || reserveInfoTagValue.toString().trim().isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未找到预留记录数据。", "OrderPoolBoardFiledPlugin_6", "mmc-mps-formplugin"));
            return;
        }

        // 解析 JSON，key 是预留记录ID
        List<Long> reserveRecordIds = new ArrayList<>(4);
        try {
            // Only the JSON keys are read, as record ids, and the values are ignored. For
            // {"101":1,"abc":2,"0":3} the result is [101]: abc fails number parsing and is logged,
            // and 0 is dropped.
            JSONObject reserveMap = JSON.parseObject(reserveInfoTagValue.toString().trim());
            for (String key : reserveMap.keySet()) {
                try {
                    long id = Long.parseLong(key);
                    if (id != 0L) {
                        reserveRecordIds.add(id);
                    }
                } catch (NumberFormatException ex) {
                    logger.warn("预留记录ID解析失败，跳过key: " + key);
                }
            }
        } catch (Exception ex) {
            // A malformed tag is logged and leaves the list empty, which then produces the same
            // tip as a missing tag.
            logger.error("reserveinfo_tag JSON解析失败: " + reserveInfoTagValue, ex);
        }

        if (reserveRecordIds.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未找到预留记录数据。", "OrderPoolBoardFiledPlugin_6", "mmc-mps-formplugin"));
            return;
        }

        // 打开预留记录列表界面
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(MSMOD_RESERVE_RECORD);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter idFilter = new QFilter("id", "in", reserveRecordIds);
        showParameter.getListFilterParameter().setFilter(idFilter);
        this.getView().showForm(showParameter);
    }
}
