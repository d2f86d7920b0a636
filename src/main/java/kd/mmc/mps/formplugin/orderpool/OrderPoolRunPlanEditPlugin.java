/*
 * Backs the order-pool run plan form: buttons open pickers or condition dialogs, their close
 * callbacks write results into the model, and changing a scheme field rebuilds its entry grid.
 * Each button opens a modal form with its own callback id, and closedCallBack dispatches on that
 * id. Every result is stored as a pair of fields: a readable caption or description, plus a hidden
 * key or condition JSON. The stored condition JSON is passed back into the dialog on the next
 * open, so the visible and hidden fields of each pair must always be written together.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.helper.ConditionHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 功能描述 订单池运行方案表单插件
 */
public class OrderPoolRunPlanEditPlugin  extends OrderPoolBaseEditPlugin {

    /**
     * The keys registered here must match the keys tested in click and beforeF7Select. super runs
     * first so that listeners from the base plugin stay in place.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册分配过历史日期选择按钮事件
        addClickListeners("daterfield");
        // 注册分配范围按钮事件
        addClickListeners("allocscope");
        // 注册优先级范围按钮事件
        addClickListeners("priorityrange");
        // 注册投放方案F7选择事件
        addBeforeF7SelectListener("invallocplan");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Control sources carry a key. The three checks are separate ifs, but the keys
        // differ, so at most one branch runs per click.
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            if ("daterfield".equals(control.getKey())) {
                // DateProp is passed as the field type for the picker over mps_orderpoolmodel. The
                // action id "callback_treenodes" is the one closedCallBack checks.
                OrderPoolUtils.showSelectEntityFieldForm(this, "callback_treenodes", "mps_orderpoolmodel",
                    new DateProp());
            }
            if ("allocscope".equals(control.getKey())) {
                openAllocScopeFilter();
            }
            if ("priorityrange".equals(control.getKey())) {
                openPriorityRangeFilter();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Every branch requires returnData to be a String, so a null or non-String return (for
        // example a dialog closed without a choice) changes nothing.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 分配过历史日期选择回调
        if ("callback_treenodes".equals(actionId) && returnData instanceof String) {
            String fieldId = (String)returnData;
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("mps_orderpoolmodel");
            // The chosen field id is looked up on the entity, and it is accepted only if that
            // property is a DateTimeProp. Otherwise a tip is shown and both date fields keep their
            // old values.
            if (mainEntityType.getProperty(fieldId) instanceof DateTimeProp) {
                String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
                // daterfield shows the full caption while datefieldmark keeps the raw field id.
                // Both are written together so that they never disagree.
                this.getModel().setValue("daterfield", fieldCaption);
                this.getModel().setValue("datefieldmark", fieldId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择日期类型字段。", "OrderPoolRunPlanEditPlugin_0", "mmc-mps-formplugin"));
            }
            return;
        }

        // 分配范围回调
        if ("allocscope_callback".equals(actionId) && returnData instanceof String) {
            String conditionJson = (String) returnData;
            // An empty condition string is ignored, so clearing the dialog leaves the previous
            // scope and its description unchanged.
            if (StringUtils.isNotEmpty(conditionJson)) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("mps_orderpoolmodel");
                // The description is built from the same entity the dialog was opened with. The
                // raw JSON goes to lgallocscope_tag so that openAllocScopeFilter can reload it.
                String desc = ConditionHelper.parseConditionDesc(entityType, conditionJson);
                this.getModel().setValue("lgallocscope_tag", conditionJson);
                this.getModel().setValue("allocscope", desc);
            }
            return;
        }

        // 优先级范围回调
        if ("priorityrange_callback".equals(actionId) && returnData instanceof String) {
            // This branch mirrors the allocation-scope branch, storing into lgpriorityrange_tag
            // and priorityrange instead.
            String conditionJson = (String) returnData;
            if (StringUtils.isNotEmpty(conditionJson)) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("mps_orderpoolmodel");
                String desc = ConditionHelper.parseConditionDesc(entityType, conditionJson);
                this.getModel().setValue("lgpriorityrange_tag", conditionJson);
                this.getModel().setValue("priorityrange", desc);
            }
        }
    }

    /**
     * 属性值改变，获取变化属性或具体值
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Properties other than the three scheme fields fall through with no action beyond the
        // base class handling.
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "ordersourceconf" :
                setOrderSourceEntrys(e);
                break;
            case "ordercheckscheme" :
                setOrderCheckSchemeEntrys(e);
                break;
            case "productcheckscheme" :
                setProductCheckSchemeEntrys(e);
                break;
        }
    }

    /**
     * 根据数据规则更新「投放数据源」子表
     * @param e
     */
    private void setOrderSourceEntrys(PropertyChangedArgs e) {
        // Only the first ChangeData is read, so the handler assumes a single-value change on a
        // header field.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // A null value clears the grid. Any value that is not a DynamicObject leaves the grid
        // untouched.
        if (newValue == null) {
            this.getModel().deleteEntryData("entryentity_datasrc");
        } else if (newValue instanceof DynamicObject) {
            DynamicObject modelObject = (DynamicObject) newValue;
            // This loads the data config records whose cgnumber equals the selected config's
            // primary key. srcbill is read through the billfieldtransfer reference.
            DynamicObject[] dataSrcs = BusinessDataServiceHelper.load("mrp_resource_dataconfig",
                    "number,name,billfieldtransfer.srcbill", new QFilter("cgnumber", "=", modelObject.getPkValue()).toArray());
            // Old rows are deleted only when new records exist. If nothing matches, the grid keeps
            // its previous rows.
            if (ArrayUtils.isNotEmpty(dataSrcs)) {
                this.getModel().deleteEntryData("entryentity_datasrc");
                // batchCreateNewEntryRow returns the new row indexes, and record i fills row
                // rows[i]. For example, 3 records with an empty grid give rows [0,1,2], and record
                // 0 lands in row 0.
                int[] rows = this.getModel().batchCreateNewEntryRow("entryentity_datasrc", dataSrcs.length);
                for (int i = 0; i < rows.length; i++) {
                    DynamicObject entry = dataSrcs[i];
                    // The whole record is assigned as the datasourcecode reference, while
                    // sourcebillentity takes the source bill it points to.
                    this.getModel().setValue("datasourcecode", entry, rows[i]);
                    this.getModel().setValue("sourcebillentity", entry.get("billfieldtransfer.srcbill"), rows[i]);
                }
            }
        }
    }

    /**
     * 根据订单筛选规则更新「订单筛选项」子表
     * @param e
     */
    private void setOrderCheckSchemeEntrys(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            this.getModel().deleteEntryData("entryentity_ordercheck");
        } else if (newValue instanceof DynamicObject) {
            DynamicObject orderCheckScheme = (DynamicObject) newValue;
            // Each groupcheckentry row of the scheme holds one resourcecheckitem. A null or empty
            // collection keeps the current grid rows.
            DynamicObjectCollection orderCheckitemsEntry = orderCheckScheme.getDynamicObjectCollection("groupcheckentry");
            if (null != orderCheckitemsEntry && !orderCheckitemsEntry.isEmpty()) {
                this.getModel().deleteEntryData("entryentity_ordercheck");
                int[] rows = this.getModel().batchCreateNewEntryRow("entryentity_ordercheck", orderCheckitemsEntry.size());
                for (int i = 0; i < rows.length; i++) {
                    // Row i of the grid receives the check item referenced by entry row i of the
                    // scheme, keeping the scheme's order.
                    DynamicObject entry = orderCheckitemsEntry.get(i).getDynamicObject("resourcecheckitem");
                    this.getModel().setValue("ordercheckitem", entry, rows[i]);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "invallocplan":
                handleInvAllocPlanFilter(e);
                break;
            default:
                break;
        }
    }

    /**
     * 处理投放方案的过滤条件
     * @param event
     */
    private void handleInvAllocPlanFilter(BeforeF7SelectEvent event) {
        // The cast assumes this F7 opens a list form.
        ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter typeFilter = new QFilter("cpsplantype", "=", "A");
        // Both conditions must hold, so only plans with status "C" and cpsplantype "A" are
        // offered.
        showParam.getListFilterParameter().setFilter(statusFilter.and(typeFilter));
    }

    /**
     * 根据产品筛选项规则更新「产品筛选条目」子表
     */
    private void setProductCheckSchemeEntrys(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            this.getModel().deleteEntryData("entryentity_productcheck");
        } else if (newValue instanceof DynamicObject) {
            DynamicObject productCheckScheme = (DynamicObject) newValue;
            // This mirrors the order-check rebuild but targets entryentity_productcheck and
            // productcheckitem.
            DynamicObjectCollection productCheckitemsEntry = productCheckScheme.getDynamicObjectCollection("groupcheckentry");
            if (null != productCheckitemsEntry && !productCheckitemsEntry.isEmpty()) {
                this.getModel().deleteEntryData("entryentity_productcheck");
                int[] rows = this.getModel().batchCreateNewEntryRow("entryentity_productcheck", productCheckitemsEntry.size());
                for (int i = 0; i < rows.length; i++) {
                    DynamicObject entry = productCheckitemsEntry.get(i).getDynamicObject("resourcecheckitem");
                    this.getModel().setValue("productcheckitem", entry, rows[i]);
                }
            }
        }
    }

    /**
     * 打开分配范围筛选
     */
    private void openAllocScopeFilter() {
        // On first open this may be null. Otherwise the saved JSON is passed as "formula" so the
        // dialog starts from the existing conditions.
        String existFilterJson = (String) this.getModel().getValue("lgallocscope_tag");
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("botp_condition");
        showParam.getCustomParams().put("formula", existFilterJson);
        // entitynumber names the entity whose fields the conditions refer to. The callback parses
        // the result against the same entity.
        showParam.getCustomParams().put("entitynumber", "mps_orderpoolmodel");
        // "allocscope_callback" must match the id tested in closedCallBack, or the result is
        // discarded.
        showParam.setCloseCallBack(new CloseCallBack(this, "allocscope_callback"));
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }

    /**
     * 打开优先级范围筛选
     */
    private void openPriorityRangeFilter() {
        // This uses the same flow as openAllocScopeFilter, but reads and returns through
        // lgpriorityrange_tag and "priorityrange_callback".
        String existFilterJson = (String) this.getModel().getValue("lgpriorityrange_tag");
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("botp_condition");
        showParam.getCustomParams().put("formula", existFilterJson);
        showParam.getCustomParams().put("entitynumber", "mps_orderpoolmodel");
        showParam.setCloseCallBack(new CloseCallBack(this, "priorityrange_callback"));
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }

}
