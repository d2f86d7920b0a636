/*
 * Maintains the entry rows of a batch change bill against the order pool. Clicking the xsbillno
 * field opens a list of mps_orderpoolmodel records filtered by org, billstatus "C" and an
 * exclusion list of order ids. The returned selection arrives in closedCallBack, which copies each
 * order's common fields into newly appended entry rows. The page cache holds the focused row
 * between the click and the callback. Edits to reqshipdate or reqsbmtdate that fall before today
 * are reverted while changesource is internal, guarded by the inDateValidation flag. The
 * bizchangeresume and bizchangelog operations are cancelled and replaced by opening the change
 * resume form or the change log list.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批次变更模型单据维护插件
 * <p>点击分录的销售订单编号（xsbillno）时弹出订单池列表，选择后把订单的业务字段带到分录对应的行中。</p>
 *
 */
public class BatchXOrderPoolEditPlugin extends AbstractBillPlugIn {

    /** 分录标识 */
    private static final String ENTRY_ENTITY = "entryentity";

    /** 业务字段：销售订单编号 */
    private static final String FIELD_XSBILLNO = "xsbillno";

    /** 业务字段：要求发货日期 */
    private static final String FIELD_REQSHIPDATE = "reqshipdate";

    /** 业务字段：要求入库日期 */
    private static final String FIELD_REQSBMTDATE = "reqsbmtdate";

    /** 业务字段：变更来源 */
    private static final String FIELD_CHANGESOURCE = "changesource";

    /** 变更来源：内部 */
    private static final String CHANGESOURCE_INTERNAL = "internal";

    /** 关闭回调Action ID */
    private static final String CALLBACK_ACTION = "batchxorderpool_callback";

    /** 防死循环标记：是否正在进行日期校验回写 */
    private boolean inDateValidation = false;

    /**
     * 公共业务字段（包含要求、协同、预计、实际等各类字段）
     * <p>用于从订单行中带出数据到分录行</p>
     */
    private static final String[] COMMON_FIELDS = new String[]{
            "material",          // 物料
            "reqorg",            // 要求库存组织
            "supplyorg",         // 供应库存组织
            "bizdate",           // 计划日期
            "orderno",           // 客户订单号
            "orderseq",          // 客户合同行
            "lot",               // 批号
            "priority",          // 计划优先级
            "ordertype",         // 订单类型
            "reqtype",           // 需求类型
            "orderstatus",       // 订单状态
            "configuredcode",    // 可配置代码
            "auxiliaryattribute",// 辅助属性
            "tracknumber",       // 跟踪号
            "materialversion",   // 物料版本号
            "orderqty",          // 数量
            "reqshipdate",       // 要求发货日期
            "expectshipdate",    // 预计发货日期
            "actshipdate",       // 实际发货日期
            "reqsbmtdate",       // 要求入库日期
            "expectsbmtdate",    // 预计入库日期
            "actsbmtdate",       // 实际入库日期
            "deliverleadtime",   // 发货提前期
            "projectcode",       // 项目编码
            "wbscode",           // WBS编码
            "planworkcenter",    // 计划工作中心
            "planstartdate",     // 生产开始日期
            "planfinishdate",    // 生产结束日期
            "salesman",          // 业务员
            "srcbillentity",     // 来源单据类型
            "srcbillid",         // 来源单据内码
            "srcbillentryid"     // 来源单据分录内码
    };

    /** 字段名与目标实体字段Key的映射 */
    private static final Map<String, String> FIELD_KEY_MAPPING = new HashMap<>(2);
    static {
        // Maps a source field to a differently named entry field; every other field keeps its own
        // name through getOrDefault in closedCallBack, so here auxiliaryattribute is written to
        // auxpty.
        FIELD_KEY_MAPPING.put("auxiliaryattribute", "auxpty");
    }

    /**
     * 需要从基础资料表单字段取PkValue的字段集合
     * <p>这些字段在源单中是基础资料类型，需要取DynamicObject的PkValue赋值到目标单据的对应字段</p>
     */
    private static final java.util.Set<String> BASE_DATA_FIELDS;
    static {
        // For these fields closedCallBack reads the referenced DynamicObject and writes its pk
        // value; every other COMMON_FIELDS entry, auxiliaryattribute included, is copied as its
        // raw value.
        BASE_DATA_FIELDS = new java.util.HashSet<>(java.util.Arrays.asList(
                "material",          // 物料
                "reqorg",            // 要求库存组织
                "supplyorg",         // 供应库存组织
                "ordertype",         // 订单类型
                "reqtype",           // 需求类型
                "orderstatus",       // 订单状态
                "configuredcode",    // 可配置代码
                "tracknumber",       // 跟踪号
                "materialversion",   // 物料版本号
                "projectcode",       // 项目编码
                "wbscode",           // WBS编码
                "planworkcenter",    // 计划工作中心
                "salesman",          // 业务员
                "srcbillentity"      // 来源单据类型
        ));
    }

    /**
     * 缓存聚焦行的key
     */
    private static final String CACHE_FOCUS_ROW = "batchXOrderPoolFocusRow";

    /** 从源单查询时的字段列表 */
    private static final String LOAD_SELECT_FIELDS = "billno," + String.join(",", COMMON_FIELDS);

    /**
     * Without this click registration on xsbillno, click() would never run for that field and the
     * order pool list could not be opened.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册控件点击事件
        this.addClickListeners(FIELD_XSBILLNO);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The field key is matched case-insensitively, and every other clicked control is left to
        // the base class.
        Control c = (Control) evt.getSource();
        if (!c.getKey().equalsIgnoreCase(FIELD_XSBILLNO)) {
            return;
        }

        // 获取计划组织信息
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without a planning org the list cannot be scoped by setUseOrgId, so the user only gets a
        // tip.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8ba1\u5212\u7ec4\u7ec7\u3002", "BatchXOrderPoolEditPlugin_0", "mmc-mps-formplugin"));
            return;
        }
        // The cast assumes the org pk is a Long.
        Long orgId = (Long) org.getPkValue();

        // 获取已经添加的分录里面的订单ID列表
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Starts the exclusion list with orders already present in this bill, so the same order
        // cannot be picked twice; rows whose xsbillid is null or 0 carry no order and are skipped.
        List<Long> existIds = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            Long billId = entry.getLong("xsbillid");
            if (billId == null || billId == 0L) {
                continue;
            }
            existIds.add(billId);
        }
        List<Long> ownIds = new ArrayList<>(existIds);

        // 缓存当前聚焦行，若有选择则替换聚焦行
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Only the first selected row is cached; with no selection the cached row is cleared, so
        // a row left by an earlier, cancelled pick is not deleted and closedCallBack just appends
        // rows.
        if (entryGrid != null) {
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                this.getPageCache().put(CACHE_FOCUS_ROW, String.valueOf(selectRows[0]));
            } else {
                this.getPageCache().remove(CACHE_FOCUS_ROW);
            }
        }

        // The close callback receives the picked rows of this list as a ListSelectedRowCollection.
        ListShowParameter listParam = (ListShowParameter)ShowFormHelper.createShowListForm("mps_orderpoolmodel", true);
        listParam.setUseOrgId(orgId);
        // The filter list belongs to the show parameter, so the filters added to it here restrict
        // what the list shows.
        List<QFilter> filters = listParam.getListFilterParameter().getQFilters();
        filters.add(new QFilter("billstatus", "=", "C"));
        if (!existIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", existIds));
        }

        // 查询其他批次变更模型中分录changestatus=="A"的数据
        Object pkId = this.getModel().getDataEntity().getPkValue();
        // 排除当前单据
        QFilter q = (new QFilter("entryentity.changestatus", "=", "A"));
        // The current bill is left out of this query, because its own entries are already covered
        // by existIds from the model.
        if (pkId != null) {
            q.and(new QFilter("id", "!=", pkId));
        }

        // 一次性查出所有变更中的销售订单明细ID
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mps_batchxorderpoolmodel", "id,validstatus,entryentity.xsbillid xsbillid", new QFilter[] { q }, null)){
            // One row comes back per changestatus "A" entry of another batch bill, carrying the
            // bill id, its validstatus and the entry's xsbillid.
            if(ds != null){
                // 按批次变更模型ID分组收集销售订单ID
                Map<Long, List<Long>> batchToOrderIds = new HashMap<>();
                // 收集生效状态的批次变更模型ID
                java.util.Set<Long> batchEffectiveIds = new java.util.HashSet<>();
                // Order ids are grouped per batch bill, and each batch bill whose validstatus is
                // "C" is recorded in batchEffectiveIds, even when its entries carry no order id.
                for (Row row : ds) {
                    Long batchId = row.getLong("id");
                    Long xsbillId = row.getLong("xsbillid");
                    if (batchId != null && xsbillId != null && xsbillId != 0L) {
                        // An order id is added once per matching entry row, so a batch's list may
                        // hold the same id more than once.
                        batchToOrderIds.computeIfAbsent(batchId, k -> new ArrayList<>()).add(xsbillId);
                    }
                    String validstatus = row.getString("validstatus");
                    // 生效状态
                    if ("C".equals(validstatus)) {
                        batchEffectiveIds.add(batchId);
                    }
                }
                // 对于validstatus="C"（生效状态）的批次变更模型：需额外判断是否混合状态
                // 只要变更模型有一个不是生效状态，都不排除
                // 仅当全部变更模型都是生效状态时，才排除该批次的销售订单
                for (Long batchId : batchEffectiveIds) {
                    // 检查该批次下是否全部变更模型都是生效状态
                    if (checkAllXBillsEffective(batchId)) {
                        // When every linked change model bill of a validstatus "C" batch is also
                        // "C", that batch's orders are taken out of existIds so they can be picked
                        // again, except orders already in this bill. A Long argument selects
                        // List.remove(Object), which removes one occurrence per call.
                        List<Long> orderIds = batchToOrderIds.get(batchId);
                        if (orderIds != null) {
                            for (Long orderId : orderIds) {
                                if (!ownIds.contains(orderId)) {
                                    existIds.remove(orderId);
                                }
                            }
                        }
                    }
                    // else: 混合状态，不从existIds中移除，保持过滤
                }
                // 对于非生效状态的批次变更模型：不排除，保持过滤
                for (Map.Entry<Long, List<Long>> entry : batchToOrderIds.entrySet()) {
                    // The second pass adds back, without duplicates, the orders of every batch
                    // that is not fully effective. Example: batch 10 with validstatus "C" and
                    // change bills [C, C] is skipped here; batch 11 with validstatus "C" and bills
                    // [C, B] is added; batch 12 with validstatus "A" is added.
                    if (batchEffectiveIds.contains(entry.getKey())) {
                        // 已在上方处理过（C状态），跳过
                        if (checkAllXBillsEffective(entry.getKey())) {
                            continue;
                        }
                    }
                    // 非C状态 或 C状态但部分变更模型非生效 → 不排除
                    for (Long orderId : entry.getValue()) {
                        // The contains check keeps each order id in existIds at most once for this
                        // pass.
                        if (!existIds.contains(orderId)) {
                            existIds.add(orderId);
                        }
                    }
                }
            }
        }

        // 排除列表非空时，按最终的排除列表重建过滤条件
        if (!existIds.isEmpty()) {
            // The list filters are rebuilt from the final existIds. When existIds ends up empty,
            // the filters set before the query remain in place.
            filters.clear();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("id", "not in", existIds));
        }
        // The action id links this list's close to closedCallBack, which ignores callbacks with
        // any other id.
        listParam.setCloseCallBack(new CloseCallBack(this, CALLBACK_ACTION));
        this.getView().showForm(listParam);
    }

    /**
     * 检查批次变更模型下的所有变更模型是否全部都是生效状态
     *
     * @param batchId 批次变更模型ID
     * @return true 表示该批次下所有变更模型都是生效状态（C），false 表示没有变更模型或至少有一个不是生效状态
     */
    private boolean checkAllXBillsEffective(Long batchId) {
        // 相反逻辑：查询是否存在非C状态（非生效）的变更模型，只要存在则返回false
        DynamicObject[] xBills = BusinessDataServiceHelper.load("mps_xorderpoolmodel", "validstatus",
                new QFilter[] { new QFilter("batchxbillid", "=", batchId) });
        // A batch with no linked change model bills counts as not effective, so click() keeps its
        // orders excluded.
        if (xBills == null || xBills.length == 0) {
            return false;
        }
        for (DynamicObject xbill : xBills) {
            String vs = xbill.getString("validstatus");
            // A single bill whose validstatus is not "C", including a null value, makes the whole
            // batch not effective.
            if (!"C".equals(vs)) {
                // 存在非C状态的变更模型，说明不是全部都是C状态
                return false;
            }
        }
        // 所有变更模型都是C状态
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // 监听要求发货日期和要求入库日期字段
        if (!FIELD_REQSHIPDATE.equalsIgnoreCase(propertyName)
                && !FIELD_REQSBMTDATE.equalsIgnoreCase(propertyName)) {
            return;
        }

        // 防死循环：若当前正在由校验逻辑回写日期字段，则直接返回不做任何处理
        if (this.inDateValidation) {
            return;
        }

        // 只有当变更来源为内部时，才执行校验
        String changeSource = (String) this.getModel().getValue(FIELD_CHANGESOURCE);
        // A null or non-internal changesource skips date validation entirely.
        if (!CHANGESOURCE_INTERNAL.equalsIgnoreCase(changeSource)) {
            return;
        }

        // 防死循环：进入校验前置为true，回写完成后置为false
        this.inDateValidation = true;
        // The flag must be set before validation, because reverting a value through setValue fires
        // propertyChanged again for the same field; the flag makes that nested call return early.
        // The finally block clears it even if validation throws.
        try {
            if (FIELD_REQSHIPDATE.equalsIgnoreCase(propertyName)) {
                // 要求发货日期不能修改为过去日期
                validateDateNotPast(e, FIELD_REQSHIPDATE,
                        ResManager.loadKDString("\u8981\u6c42\u53d1\u8d27\u65e5\u671f\u4e0d\u80fd\u4fee\u6539\u4e3a\u8fc7\u53bb\u65e5\u671f\u3002",
                                "BatchXOrderPoolEditPlugin_4", "mmc-mps-formplugin"));
            } else if (FIELD_REQSBMTDATE.equalsIgnoreCase(propertyName)) {
                // 要求入库日期不能修改为过去日期
                validateDateNotPast(e, FIELD_REQSBMTDATE,
                        ResManager.loadKDString("\u8981\u6c42\u5165\u5e93\u65e5\u671f\u4e0d\u80fd\u4fee\u6539\u4e3a\u8fc7\u53bb\u65e5\u671f\u3002",
                                "BatchXOrderPoolEditPlugin_5", "mmc-mps-formplugin"));
            }
        } finally {
            this.inDateValidation = false;
        }
    }

    /**
     * 校验日期字段不能是过去日期，若是则恢复原值并提示
     *
     * @param e          属性变更事件参数
     * @param fieldKey   需要校验的日期字段key
     * @param message    提示消息
     */
    private void validateDateNotPast(PropertyChangedArgs e, String fieldKey, String message) {
        // Only the first change in the change set is checked, and its row index names the entry
        // row to revert.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();

        if (newValue == null) {
            return;
        }

        // Values that are not a Date, and cleared values, pass without a check.
        if (!(newValue instanceof Date)) {
            return;
        }

        Date newDate = (Date) newValue;
        // 获取当前日期（只比较年月日，不比较时分秒）
        Calendar todayCal = Calendar.getInstance();
        // Both dates are cut to midnight in the default time zone, so only the day is compared.
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        Date today = todayCal.getTime();

        // 将新日期也设置为当天零点
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(newDate);
        newCal.set(Calendar.HOUR_OF_DAY, 0);
        newCal.set(Calendar.MINUTE, 0);
        newCal.set(Calendar.SECOND, 0);
        newCal.set(Calendar.MILLISECOND, 0);
        Date newDateOnly = newCal.getTime();

        // 如果新日期是过去日期，不允许修改
        if (newDateOnly.before(today)) {
            // 回写原值
            Object oldValue = changeData.getOldValue();
            // With today as day D, a new value of D-1 23:00 becomes D-1 00:00, which is before D
            // 00:00, so the old value is written back. A value on D itself becomes exactly today
            // and is kept.
            this.getModel().setValue(fieldKey, oldValue, rowIndex);
            // 显示提示
            this.getView().showTipNotification(message);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // 变更履历/变更日志按钮操作校验
        if (!"bizchangeresume".equals(operateKey) && !"bizchangelog".equals(operateKey)) {
            // All other operations are left untouched by this plugin.
            return;
        }

        // 获取当前批次变更模型的单据主键
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // Without a pk no linked change model bills can be looked up, so the operation is
        // cancelled.
        if (pkValue == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5355\u636e\u5c1a\u672a\u4fdd\u5b58\uff0c\u65e0\u6cd5\u67e5\u770b\u53d8\u66f4\u4fe1\u606f\u3002",
                    "BatchXOrderPoolEditPlugin_1", "mmc-mps-formplugin"));
            args.setCancel(true);
            return;
        }
        Long batchBillId = (Long) pkValue;

        // 查询关联的变更模型单（mps_xorderpoolmodel），条件：batchxbillid = 当前单据主键
        QFilter filter = new QFilter("batchxbillid", "=", batchBillId);
        // Only the pk of each loaded bill is used below.
        DynamicObject[] xBills = BusinessDataServiceHelper.load("mps_xorderpoolmodel", "id,sourcebillid,changebillno",
                new QFilter[] { filter });

        // 如果没有关联的变更模型单，提示
        if (xBills == null || xBills.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u5173\u8054\u7684\u53d8\u66f4\u6a21\u578b\u5355\uff0c\u65e0\u6cd5\u67e5\u770b\u53d8\u66f4\u4fe1\u606f\u3002",
                    "BatchXOrderPoolEditPlugin_2", "mmc-mps-formplugin"));
            // Each exit path from here on cancels the operation, so only the navigation done in
            // this method runs.
            args.setCancel(true);
            return;
        }

        // 收集所有关联的变更模型单ID
        List<Long> xBillIds = new ArrayList<>(xBills.length);
        for (DynamicObject xBill : xBills) {
            xBillIds.add((Long) xBill.getPkValue());
        }

        // 根据按钮类型处理
        if ("bizchangeresume".equals(operateKey)) {
            // 变更履历：跳转到变更履历界面（mps_orderpchresumeform）
            // 依次通过 xbillid 查询变更履历（msbd_changeresume），取第一条 currentchangenumber 不为 0 的记录
            DynamicObject changeRecord = null;
            Long firstXBillId = null;
            // Bills are tried in load order, and the first one with a resume record whose
            // currentchangenumber is not 0 decides which record and xbillid are passed on.
            for (Long xBillId : xBillIds) {
                QFilter qf1 = new QFilter("xbillid", "=", xBillId);
                QFilter qf2 = new QFilter("currentchangenumber", "!=", 0);
                changeRecord = BusinessDataServiceHelper.loadSingleFromCache("msbd_changeresume",
                        new QFilter[] { qf1, qf2 });
                if (changeRecord != null) {
                    firstXBillId = xBillId;
                    break;
                }
            }
            if (changeRecord != null) {
                FormShowParameter param = new FormShowParameter();
                param.setFormId("mps_orderpchresumeform");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setStatus(OperationStatus.VIEW);
                // 传递参数：来源单据ID、来源单据编号、变更模型单ID
                param.setCustomParam("srcbillid", changeRecord.get("srcbillid"));
                param.setCustomParam("srcbillno", changeRecord.get("srcbillno"));
                param.setCustomParam("xbillid", firstXBillId);
                this.getView().showForm(param);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u53d8\u66f4\u5c65\u5386\u8bb0\u5f55\u3002",
                        "BatchXOrderPoolEditPlugin_3", "mmc-mps-formplugin"));
            }
            args.setCancel(true);
        } else if ("bizchangelog".equals(operateKey)) {
            // 变更日志：显示多条变更模型日志单列表
            // 传递以逗号分隔的变更模型ID列表
            StringBuilder sb = new StringBuilder();
            for (Long id : xBillIds) {
                sb.append(id).append(',');
            }
            // Cuts the trailing comma; the earlier empty check ensures at least one id, so ids 5
            // and 7 give "5,7," and then "5,7".
            String ids = sb.substring(0, sb.length() - 1);

            ListShowParameter listParam = new ListShowParameter();
            listParam.setBillFormId("mps_xorderpoolclog");
            listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listParam.setCustomParam("xbillid", ids);
            this.getView().showForm(listParam);
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!CALLBACK_ACTION.equals(e.getActionId())) {
            return;
        }

        Object returnData = e.getReturnData();
        // The instanceof check also rejects a null return when the list is closed without a
        // selection.
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }

        // 获取所有选中的记录的单据模型id（销售订单mps_orderpoolmodel的id）
        List<Long> selectedIds = new ArrayList<>(selectedRows.size());
        Object pkValue;
        for (ListSelectedRow selRow : selectedRows) {
            pkValue = selRow.getPrimaryKeyValue();
            // Only Long pks are collected, and any other type is dropped silently.
            if (pkValue instanceof Long) {
                selectedIds.add((Long) pkValue);
            }
        }
        if (selectedIds.isEmpty()) {
            return;
        }

        // 通过销售订单单据查询业务字段值（一次性查出所有选中的源单据）
        DynamicObject[] srcDataList = BusinessDataServiceHelper.load("mps_orderpoolmodel", LOAD_SELECT_FIELDS,
                new QFilter[] { new QFilter("id", "in", selectedIds) });
        // Nothing changes in the model when none of the selected orders can be loaded.
        if (srcDataList == null || srcDataList.length == 0) {
            return;
        }

        IDataModel model = this.getModel();

        // 检查是否有聚焦行需要删除（删除聚焦行，然后添加到末尾）
        String focusRowStr = this.getPageCache().get(CACHE_FOCUS_ROW);
        if (focusRowStr != null && !focusRowStr.isEmpty()) {
            // The focused row is deleted before new rows are created, so the picked orders replace
            // it but are added at the end of the entry, not at its position. The cache entry is
            // cleared here once it has been used, and by click when no row is selected.
            int focusRow = Integer.parseInt(focusRowStr);
            // 删除聚焦行，后续新增的行将追加到分录末尾
            model.deleteEntryRow(ENTRY_ENTITY, focusRow);
            // 清除缓存的聚焦行
            this.getPageCache().remove(CACHE_FOCUS_ROW);
        }

        // 批量创建新分录行（一次性创建所有选中的记录所需行数）
        int[] newRows = model.batchCreateNewEntryRow(ENTRY_ENTITY, srcDataList.length);

        // 缓存分录字段（分录里面可能没有所有字段，跳过没有的字段，仅获取一次分录中存在的字段名集合）
        java.util.Set<String> entryFieldNames = null;
        // Entry field names come from the first row's type; the rows created just above make the
        // entry non-empty. A null set would turn off the entry-side check.
        DynamicObjectCollection entryRows = model.getEntryEntity(ENTRY_ENTITY);
        if (entryRows != null && !entryRows.isEmpty()) {
            entryFieldNames = new java.util.HashSet<>(COMMON_FIELDS.length);
            for (IDataEntityProperty prop : entryRows.get(0).getDynamicObjectType().getProperties()) {
                entryFieldNames.add(prop.getName());
            }
        }

        // 缓存源单据字段（所有源单据结构相同，使用第一个元素的 DynamicObjectType 获取字段集合）
        java.util.Set<String> srcFieldNames = null;
        // The first loaded order's type is treated as the structure of all of them.
        DynamicObjectType srcType = srcDataList[0].getDynamicObjectType();
        if (srcType != null) {
            srcFieldNames = new java.util.HashSet<>(COMMON_FIELDS.length);
            for (IDataEntityProperty prop : srcType.getProperties()) {
                srcFieldNames.add(prop.getName());
            }
        }

        // 遍历每个新创建的分录行，将对应源单据的业务字段值设置到分录中
        DynamicObject srcData;
        int rowIndex;
        Object value;
        String targetFieldKey;
        for (int i = 0; i < srcDataList.length; i++) {
            srcData = srcDataList[i];
            // newRows[i] is the row created for srcDataList[i], so the two arrays are read in
            // step.
            rowIndex = newRows[i];

            // 销售订单编号
            model.setValue(FIELD_XSBILLNO, srcData.get("billno"), rowIndex);
            // 销售订单ID
            model.setValue("xsbillid", srcData.getPkValue(), rowIndex);
            // 源单据与分录都有的字段才拷贝，字段名字不统一的，在 FIELD_KEY_MAPPING 中配置映射
            for (String fieldKey : COMMON_FIELDS) {
                // 目标字段Key：优先使用映射关系，否则使用源字段名
                targetFieldKey = FIELD_KEY_MAPPING.getOrDefault(fieldKey, fieldKey);
                // 检查目标分录中是否存在该字段（auxiliaryattribute 总是拷贝），以及源单据中是否存在该字段
                if ((entryFieldNames != null && !entryFieldNames.contains(targetFieldKey)
                        && !fieldKey.equals("auxiliaryattribute")) || (srcFieldNames != null && !srcFieldNames.contains(fieldKey))) {
                    // A field is skipped when the entry lacks its target key (auxiliaryattribute
                    // excepted, so auxpty is always written) or when the source order lacks the
                    // field.
                    continue;
                }
                if (BASE_DATA_FIELDS.contains(fieldKey)) {
                    // 基础资料/F7类型字段：取PkValue
                    DynamicObject refObj = srcData.getDynamicObject(fieldKey);
                    // A null reference leaves the new row's field at its default.
                    if (refObj != null) {
                        // 设置目标字段：使用映射后的字段Key（如 auxpty）
                        model.setValue(targetFieldKey, refObj.getPkValue(), rowIndex);
                    }
                } else {
                    // Null raw values are skipped so they never overwrite the new row's defaults.
                    value = srcData.get(fieldKey);
                    if (value == null) {
                        continue;
                    }
                    // 设置目标字段：使用映射后的字段Key
                    model.setValue(targetFieldKey, value, rowIndex);
                }
            }
        }
        // 一次性刷新视图
        this.getView().updateView(ENTRY_ENTITY);
    }

}
