/*
 * Splits one order-pool record into several records. On open, it loads the source record named by
 * the "id" custom parameter and copies its header fields into the form. The preview operation
 * builds one quantity per row, either an even split or empty placeholders, and refills the entry
 * grid with lot numbers that continue after the highest one already stored. The save operation
 * validates the grid, requires the row quantities to add up to the header quantity, rewrites the
 * source record from the first row, clones it for each further row, and saves all of them in one
 * batch. The "srcid" model value links these steps: it is set on open, read again by preview and
 * save, and returned to the parent on close.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * <p>订单池单据拆分</p>
 *
 *
 * <p>功能概述：</p>
 * <ul>
 *     <li>初始化时读取源订单（通过 FormShowParameter 的自定义参数传入），锁存源订单信息到表单。</li>
 *     <li>支持按数量或均分方式预览拆分结果，并将处理后的数据填充进单据体。</li>
 *     <li>保存拆分前会校验数量和日期。</li>
 * </ul>
 */
public class OrderSplitPlugin extends AbstractFormPlugin {
    /**
     * Used to log a failed save together with its exception, and lot suffixes that cannot be
     * parsed as numbers.
     */
    private static final Log logger = LogFactory.getLog(OrderSplitPlugin.class);

    /** 拆分预览按钮 */
    private static final String BTN_SPLIT_PREVIEW = "preview";
    /** 保存按钮 */
    private static final String BTN_SAVE = "ok";
    /** 单据标识 */
    private static final String MPS_ORDERPOOLMODEL = "mps_orderpoolmodel";
    /** 单据体标识 */
    private static final String ENTRY_ENTITY = "entryentity";
    /** 多语言资源所属项目 */
    private static final String MMC_MPS_FORMPLUGIN = "mmc-mps-formplugin";


    /** 加载源订单时查询的字段 */
    private static final String SOURCE_FIELDS = String.join(",",
            "orderno",            // 订单编号
            "orderseq",           // 订单行号
            "lot",                // 批次号（覆盖在每行拆分数据中）
            "orderqty",           // 订单数量
            "transleadtime",      // 运输提前期
            "reqshipdate",        // 发货日期
            "reqsbmtdate",        // 生产日期
            "expectsbmtdate",     // 市场日期
            "unit.id",            // 基本单位ID
            "unit.precision",     // 基本单位精度
            "supplyorg"           // 供货组织
    );

    /** 填充到表单头的字段集合 */
    private static final String[] fields = {
            "orderno", "orderseq", "lot", "orderqty",
            "reqshipdate", "reqsbmtdate", "expectsbmtdate"
    };

    /**
     * 处理数据初始化完成事件，负责从表单参数中获取父页面传递的选中行ID，
     * 查询原始选中行的数据，并填充表单头字段。
     *
     * @param e 数据初始化完成事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter params = this.getView().getFormShowParameter();

        // 获取前一页传递的选中行ID
        Long id = (Long) params.getCustomParam("id");

        // 若未获取到有效ID，直接返回（避免空指针异常）
        if (id == null) {
            // Without an id, "srcid" stays unset and the header stays empty, so later preview and
            // save have no source record to work from.
            return;
        }

        // 查询原始订单完整信息
        DynamicObject sourceOrder = BusinessDataServiceHelper.loadSingle(
                id, MPS_ORDERPOOLMODEL,
                SOURCE_FIELDS
        );

        // 查询结果为空，直接返回（如ID无效或数据已删除）
        if (sourceOrder == null) {
            return;
        }

        // "srcid" is the only link back to the source record; executePreview,
        // prepareEntitiesForSave and beforeClosed all read it from the model.
        this.getModel().setValue("srcid", id); // 记录源订单ID

        // 填充表单头字段（将源数据的值复制到当前表单）
        fillFormHeader(sourceOrder);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Both operations do their work here, before the platform runs the operation itself.
        // Operation keys are compared case-insensitively.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (BTN_SPLIT_PREVIEW.equalsIgnoreCase(operateKey)) {
            executePreview();
        } else if (BTN_SAVE.equalsIgnoreCase(operateKey)) {
            // 在保存前进行校验
            validateSave(args);
            // validateSave marks the args cancelled on its first failed check, and in that case
            // executeSave is skipped.
            if (!args.isCancel()) {
                executeSave();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, saved or not, and hands the parent the source record id, which is
        // null when no id was passed in.
        this.getView().returnDataToParent(this.getModel().getValue("srcid"));
    }

    /**
     * 执行预览操作
     */
    private void executePreview() {
        Integer splitCount = (Integer) this.getModel().getValue("splitcount");
        // A missing or non-positive split count stops the preview before anything is loaded or
        // changed in the grid.
        if (splitCount == null || splitCount <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u62c6\u5206\u8ba2\u5355\u6570\u91cf\u3002",
                    "OrderSplitPlugin_0", MMC_MPS_FORMPLUGIN));
            return;
        }

        // The source is reloaded from storage rather than read from the header, so quantities,
        // dates, unit precision and supply org come from the stored record.
        DynamicObject sourceOrder = BusinessDataServiceHelper.loadSingle(
                this.getModel().getValue("srcid"), MPS_ORDERPOOLMODEL,
                SOURCE_FIELDS
        );
        if (sourceOrder == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "\u52a0\u8f7d\u6e90\u8ba2\u5355\u5931\u8d25\u3002",
                    "OrderSplitPlugin_1", MMC_MPS_FORMPLUGIN));
            return;
        }

        // The sequence is computed once per preview, and the rows then take consecutive numbers
        // from it.
        int nextSequence = getNextLotSequence(sourceOrder.getString("orderno"), sourceOrder.getString("orderseq"));
        // In average mode the list may hold fewer than splitCount items, because zero shares are
        // dropped; in that case the grid gets fewer rows.
        List<BigDecimal> quantities = prepareQuantities(sourceOrder, splitCount);

        // Replaces every existing entry row, so running the preview again discards any quantities
        // the user had edited.
        fillEntryWithData(sourceOrder, quantities, nextSequence);

        this.getView().showSuccessNotification(ResManager.loadKDString(
                "\u62c6\u5206\u9884\u89c8\u8ba1\u7b97\u5b8c\u6210\u3002",
                "OrderSplitPlugin_2", MMC_MPS_FORMPLUGIN));
    }

    /**
     * 校验保存前的单据体数据。
     *
     * @param args 操作事件参数
     */
    private void validateSave(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection previewEntries = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // An empty grid, for example when preview was never run, cancels the save.
        if (previewEntries == null || previewEntries.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "\u62c6\u5206\u5206\u5f55\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "OrderSplitPlugin_3", MMC_MPS_FORMPLUGIN));
            args.setCancel(true);
            return;
        }

        // Rows are checked in order, and the first failing row cancels the save and returns, so
        // only one message is shown. Because null quantities are rejected here, the later
        // summation never meets a null.
        for (DynamicObject entry : previewEntries) {
            if (entry.getBigDecimal("entry_orderqty") == null ||
                    entry.getBigDecimal("entry_orderqty").compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "\u62c6\u5206\u5206\u5f55\u8ba2\u5355\u6570\u91cf\u5fc5\u987b\u5927\u4e8e0\u3002",
                        "OrderSplitPlugin_4", MMC_MPS_FORMPLUGIN));
                args.setCancel(true);
                return;
            }
            // 校验发货日期是否为空
            if (entry.getDate("entry_reqshipdate") == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "\u8981\u6c42\u53d1\u8d27\u65e5\u671f\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                        "OrderSplitPlugin_5", MMC_MPS_FORMPLUGIN));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 执行拆分保存操作。
     * <p>
     * 更新源单数据为第一条子单，克隆数据并修改为其余子单，
     * 最后通过一次调用批量保存所有订单数据。
     * <p>
     * 流程说明：
     * <ol>
     *     <li>准备待保存的实体列表并进行校验。</li>
     *     <li>如果校验失败，则直接返回。</li>
     *     <li>执行订单保存操作。</li>
     *     <li>检查保存结果，成功则关闭页面，失败则使用View显示错误。</li>
     * </ol>
     */
    private void executeSave() throws KDException {
        try {
            DynamicObjectCollection previewEntries = this.getModel().getEntryEntity(ENTRY_ENTITY);
            List<DynamicObject> allObjectsToSave = prepareEntitiesForSave(previewEntries);
            // A null list means the quantity totals differed; that notice has already been shown
            // and nothing is saved.
            if (allObjectsToSave == null) {
                return; // 校验失败，直接返回
            }

            // 使用 OperateOption 设置 ishasright 参数为 true
            OperateOption option = OperateOption.create();
            // The option passes the "ishasright" variable, set to "true", into the save operation
            // below.
            option.setVariableValue("ishasright", "true");

            // 一次调用，批量保存所有订单
            OperationResult result = OperationServiceHelper.executeOperate(
                    "save", MPS_ORDERPOOLMODEL,
                    allObjectsToSave.toArray(new DynamicObject[0]), option);

            // 检查保存结果并处理
            if (result == null || !result.isSuccess()) {
                // Collects every error and validation message, separated by spaces. If there are
                // none, it falls back to the result's own message; a null result leaves the detail
                // empty.
                StringBuilder detail = new StringBuilder();
                if (result != null) {
                    for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                        detail.append(info.getMessage()).append(' ');
                    }
                    if (detail.length() == 0 && result.getMessage() != null) {
                        detail.append(result.getMessage());
                    }
                }
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("\u8ba2\u5355\u62c6\u5206\u4fdd\u5b58\u5931\u8d25\uff1a%s", "OrderSplitPlugin_8", MMC_MPS_FORMPLUGIN),
                        detail.toString()
                ));
                return;
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("\u8ba2\u5355\u62c6\u5206\u6210\u529f\u3002",
                    "OrderSplitPlugin_6", MMC_MPS_FORMPLUGIN));
            // The form closes only after a successful save; on every failure path it stays open so
            // the user can correct the rows.
            this.getView().close();
        } catch (Exception e) {
            // Any exception from loading, cloning, the BOM lookup or the save itself ends up here:
            // it is logged, shown to the user, and the form stays open.
            logger.error("\u8ba2\u5355\u62c6\u5206\u4fdd\u5b58\u5931\u8d25", e);
            String errMsg = String.format(
                    ResManager.loadKDString("\u8ba2\u5355\u62c6\u5206\u4fdd\u5b58\u5931\u8d25\uff1a%s", "OrderSplitPlugin_8", MMC_MPS_FORMPLUGIN),
                    e.getMessage()
            );
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * 准备实体列表，并进行数据一致性校验和数据更新。
     * 此方法是核心业务逻辑，负责校验、加载、更新和准备所有待保存的数据。
     *
     * @param previewEntries 拆分预览的明细集合
     * @return 待保存的订单详情列表，如果校验失败则返回null
     * @throws KDException 当数据处理失败时抛出
     */
    private List<DynamicObject> prepareEntitiesForSave(DynamicObjectCollection previewEntries) throws KDException {
        // 1. 数据一致性校验
        BigDecimal originalTotalQty = (BigDecimal) this.getModel().getValue("orderqty");
        // Adds up the row quantities. Nulls cannot appear here because validateSave has already
        // rejected them.
        BigDecimal splitTotalQty = previewEntries.stream()
                .map(entry -> entry.getBigDecimal("entry_orderqty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // compareTo ignores scale, so 10 and 10.00 count as equal. Example: header 10 with rows 3,
        // 3, 3 gives a total of 9, and the message reports 9 against 10, both with trailing zeros
        // stripped.
        if (originalTotalQty.compareTo(splitTotalQty) != 0) {
            String errMsg = String.format(
                    ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff1a\u62c6\u5206\u540e\u603b\u6570\u91cf (%1$s) \u4e0e\u539f\u59cb\u6570\u91cf (%2$s) \u4e0d\u7b26\u3002",
                            "OrderSplitPlugin_7", MMC_MPS_FORMPLUGIN),
                    splitTotalQty.stripTrailingZeros().toPlainString(),
                    originalTotalQty.stripTrailingZeros().toPlainString()
            );
            this.getView().showTipNotification(errMsg);
            return null;
        }

        // 2. 加载源数据并准备模板
        Long srcId = (Long) this.getModel().getValue("srcid");
        // Loaded without a field list, so the record and every clone made from it carry all
        // fields, not only those in SOURCE_FIELDS.
        DynamicObject originalOrderToUpdate = BusinessDataServiceHelper.loadSingle(
                srcId,
                MPS_ORDERPOOLMODEL
        );

        List<DynamicObject> newOrdersToCreate = new ArrayList<>(2);

        // 3. 将第一条明细更新到源订单（第一条记录）
        DynamicObject firstEntry = previewEntries.get(0);
        // The source record becomes the first child: its quantity, three dates, supply org and lot
        // are overwritten by the first grid row.
        updateOrderFromPreviewEntry(originalOrderToUpdate, firstEntry);
        originalOrderToUpdate.set("lot", firstEntry.getString("entry_lot")); // 更新批号

        // 4. 为剩余的拆分明细克隆并填充新订单（第2...N条记录）
        CloneUtils cloner = new CloneUtils(false, true);
        for (int i = 1; i < previewEntries.size(); i++) {
            DynamicObject previewEntry = previewEntries.get(i);
            DynamicObject newOrder = (DynamicObject) cloner.clone(originalOrderToUpdate);
            updateOrderFromPreviewEntry(newOrder, previewEntry);
            newOrder.set("lot", previewEntry.getString("entry_lot")); // 为新拆分的订单设置其自己的批号
            newOrdersToCreate.add(newOrder);
        }

        // 5. 准备最终保存列表
        List<DynamicObject> allObjectsToSave = new ArrayList<>();
        // The source record goes first, so the save array keeps the same order as the grid.
        allObjectsToSave.add(originalOrderToUpdate);
        allObjectsToSave.addAll(newOrdersToCreate);


        // Each order is checked separately because each grid row can name a different supply org.
        for (DynamicObject order : allObjectsToSave) {
            updateBomCodeBySupplyOrg(order);
        }

        return allObjectsToSave;
    }

    /**
     * 将预览分录中的单条数据更新到目标订单实体上。
     *
     * @param targetOrder   要更新的目标订单实体
     * @param previewEntry  预览分录中的单条数据
     */
    private void updateOrderFromPreviewEntry(DynamicObject targetOrder, DynamicObject previewEntry) {
        // Sets quantity, the three dates and supply org; the lot is set by the caller, because the
        // first row and the clones are handled separately.
        BigDecimal newQty = previewEntry.getBigDecimal("entry_orderqty");

        targetOrder.set("orderqty", newQty);
        targetOrder.set("reqshipdate", previewEntry.get("entry_reqshipdate"));
        targetOrder.set("reqsbmtdate", previewEntry.get("entry_reqsbmtdate"));
        targetOrder.set("expectsbmtdate", previewEntry.get("entry_expectsbmtdate"));
        // entry_supplyorg was filled from "supplyorg.id" when the grid was built, and the user may
        // have changed it since.
        targetOrder.set("supplyorg", previewEntry.get("entry_supplyorg"));
    }

    /**
     * Clears the BOM code of a given order if the BOM is not available to its supply organization.
     *
     * @param order The order object to update.
     */
    private void updateBomCodeBySupplyOrg(DynamicObject order) {
        // Get the supply organization object from the order entity.
        DynamicObject supplyOrg = order.getDynamicObject("supplyorg");
        // Without a supply org there is nothing to check the BOM against, so the BOM code is left
        // as it is.
        if (supplyOrg == null)
            return;

        // Get the ID of the supply organization.
        Long orgId = supplyOrg.getLong("id");

        // Create a query filter to find the BOM by its ID.
        QFilter filter = new QFilter("id", "=", order.getLong("bomcode.id"));

        // Query the 'pdm_mftbom' entity for the BOM, filtering by supply org ID and BOM ID.
        DynamicObjectCollection bomCodes = BaseDataServiceHelper.queryBaseData(
                "pdm_mftbom",
                orgId,
                filter,
                "id"
        );

        // If no BOM codes are found for the specified organization, set the order's BOM code to null.
        if (bomCodes.isEmpty()) {
            // The BOM code is cleared when the base-data query for this org's id returns no
            // "pdm_mftbom" row with the order's BOM id.
            order.set("bomcode", null);
        }
    }


    /**
     * 获取同一订单编号和订单行号下的下一个批次号流水号。
     *
     * @param orderNo  订单编号
     * @param orderSeq 订单行号
     * @return 下一个可用的批次号流水号
     */
    private int getNextLotSequence(String orderNo, String orderSeq) {
        // Example: orderseq "10" gives the prefix "FB-10-", the same pattern that
        // fillEntryWithData uses to build lots.
        String prefix = String.format("FB-%s-", orderSeq);
        QFilter[] filters = new QFilter[]{
                new QFilter("orderno", "=", orderNo),
                new QFilter("orderseq", "=", orderSeq),
                new QFilter("lot", "like", prefix + "%")
        };

        // The LIKE filter narrows the query on the database side; the startsWith check below
        // re-tests the exact prefix on each returned lot.
        DynamicObjectCollection existingLots = QueryServiceHelper.query(
                MPS_ORDERPOOLMODEL,
                "lot",
                filters
        );

        int maxSequence = 0;
        for (DynamicObject row : existingLots) {
            String lot = row.getString("lot");
            if (lot != null && lot.startsWith(prefix)) {
                // Example: stored lots FB-10-01 and FB-10-03 give a maximum of 3, so the method
                // returns 4. A suffix such as "A" throws, is logged, and the lot is skipped.
                String sequenceStr = lot.substring(prefix.length()).trim();
                try {
                    maxSequence = Math.max(maxSequence, Integer.parseInt(sequenceStr));
                } catch (NumberFormatException e) {
                    logger.warn("\u89e3\u6790\u5c65\u7ea6\u6279\u6b21\u6d41\u6c34\u53f7\u5931\u8d25\uff0c\u5df2\u8df3\u8fc7\u3002lot={}", lot);
                }
            }
        }
        // When there are no matching lots, the maximum stays 0 and numbering starts at 1.
        return maxSequence + 1;
    }

    /**
     * 将源订单数据填充到表单头字段。
     *
     * @param sourceOrder 源订单数据实体
     */
    private void fillFormHeader(DynamicObject sourceOrder) {
        // Copies the seven fields listed in the fields array, under the same key names, from the
        // source record into the form header.
        for (String field : fields) {
            this.getModel().setValue(field, sourceOrder.get(field));
        }
        // Unit is set from "unit.id" because the source was loaded with only the unit's id and
        // precision.
        this.getModel().setValue("unit", sourceOrder.get("unit.id"));
    }

    /**
     * 根据拆分参数准备待填充的数量列表。
     *
     * @param sourceOrder 源订单数据实体
     * @param splitCount  拆分数量
     * @return 待填充的数量列表
     */
    private List<BigDecimal> prepareQuantities(DynamicObject sourceOrder, int splitCount) {
        boolean isAverageSplit = (Boolean) this.getModel().getValue("isaveragesplit");

        if (isAverageSplit) {
            BigDecimal totalQuantity = sourceOrder.getBigDecimal("orderqty");
            DynamicObject unit = sourceOrder.getDynamicObject("unit");
            // The unit's precision sets the smallest share size; with no unit it is 0, so shares
            // are whole numbers.
            int precision = (unit != null) ? unit.getInt("precision") : 0;
            return splitQuantity(totalQuantity, splitCount, precision);
        } else {
            // 如果不是均分模式，则预填充null数量的占位符
            return IntStream.range(0, splitCount)
                    .mapToObj(i -> (BigDecimal) null)
                    .collect(Collectors.toList());
        }
    }

    /**
     * 将数据列表填充到单据体分录。
     *
     * @param sourceOrder    源订单数据实体
     * @param quantities     待填充的数量列表
     * @param nextSequence   下一个可用的批次号流水号
     */
    private void fillEntryWithData(DynamicObject sourceOrder, List<BigDecimal> quantities, int nextSequence) {
        // Clears the grid first, so an empty list below leaves the grid empty.
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        // 打印quantities
        System.out.println("quantities: " + quantities);

        // 如果quantities为null或为空，则只刷新单据体
        if (quantities == null || quantities.isEmpty()) {
            getView().updateView(ENTRY_ENTITY);
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Columns are added in the same order that each addRow array lists its values, and the two
        // must stay aligned.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("entry_lot", new Object[0]);
        setter.addField("entry_orderqty", new Object[0]);
        setter.addField("entry_orderno", new Object[0]);
        setter.addField("entry_orderseq", new Object[0]);
        setter.addField("entry_reqshipdate", new Object[0]);
        setter.addField("entry_reqsbmtdate", new Object[0]);
        setter.addField("entry_expectsbmtdate", new Object[0]);
        setter.addField("entry_supplyorg", new Object[0]);

        String orderSeq = sourceOrder.getString("orderseq");
        for (int i = 0; i < quantities.size(); i++) {
            // %02d pads to two digits: orderseq "10" with sequence 4 gives FB-10-04, while
            // sequence 100 gives FB-10-100.
            String currentLot = String.format("FB-%s-%02d", orderSeq, nextSequence + i);
            setter.addRow(new Object[]{
                    currentLot,
                    quantities.get(i),
                    sourceOrder.get("orderno"),
                    sourceOrder.get("orderseq"),
                    sourceOrder.get("reqshipdate"),
                    sourceOrder.get("reqsbmtdate"),
                    sourceOrder.get("expectsbmtdate"),
                    sourceOrder.get("supplyorg.id")
            });
        }

        // The batch row creation sits inside beginInit/endInit, and the finally block ensures
        // endInit runs even if row creation throws.
        model.beginInit();
        try {
            model.batchCreateNewEntryRow(ENTRY_ENTITY, setter);
        } finally {
            model.endInit();
        }

        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 平均拆分数量，并按订单精度规则计算每次拆分的结果。
     * <p>
     * 拆分规则如下：
     * <ol>
     *     <li>基础量：每个拆分项至少分配的最小数量单位。</li>
     *     <li>余数均摊：将原数量减去全部基础量后的余额，按最小精度逐一分配给前几个拆分项，
     *         以保证总量严格等于原始数量。</li>
     *     <li>边界处理：忽略计算结果为0或负数的拆分项。</li>
     * </ol>
     *
     * @param quantity      待拆分的总数量
     * @param splitCount    拆分份数
     * @param amountPrecision 数量精度，决定最小拆分单位
     * @return 包含每次拆分结果的 {@link BigDecimal} 列表
     */
    public List<BigDecimal> splitQuantity(BigDecimal quantity, int splitCount, int amountPrecision) {
        // 步骤1: 前置校验。如果数量无效或不可拆分，返回空列表。
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0 || splitCount <= 0) {
            // A null quantity, a non-positive quantity or a non-positive count all give an empty
            // list, and the preview then shows an empty grid.
            return new ArrayList<>();
        }

        List<BigDecimal> results = new ArrayList<>(splitCount);
        // 步骤2: 确定最小拆分单位（例如，整数精度为1，2位小数精度为0.01）。
        BigDecimal smallestUnit = BigDecimal.ONE.scaleByPowerOfTen(-amountPrecision);

        // 步骤3: 计算每个项目应得的“基础数量”。
        // 使用 RoundingMode.FLOOR 以确保基础数量能被平均分，把尾数交给余数去做。
        BigDecimal baseQuantity = quantity.divide(new BigDecimal(splitCount), amountPrecision, RoundingMode.FLOOR);

        // 步骤4: 计算需要分配的“余数”。
        // 余数 = 原总数 - (单份基础数量 * 总份数)。
        BigDecimal totalRemainder = quantity.subtract(baseQuantity.multiply(new BigDecimal(splitCount)));

        // 步骤5: 计算有多少个“最小单位”的余数。
        // 使用 RoundingMode.DOWN 向下取整，这代表我们能均摊多少个完整的 smallestUnit。
        long remainderSteps = totalRemainder.divide(smallestUnit, RoundingMode.DOWN).longValue();

        // 步骤6: 循环生成最终的拆分数量列表。
        for (int i = 0; i < splitCount; i++) {
            // 为每个项目初始化为基础数量。
            BigDecimal currentQty = baseQuantity;

            // 如果当前索引小于可分配的余数，则将其增加一个 smallestUnit。
            if (i < remainderSteps) {
                // The first remainderSteps shares each get one extra unit. Example: 10 split 3
                // ways at precision 2 gives 3.34, 3.33 and 3.33, which add back to 10.
                currentQty = currentQty.add(smallestUnit);
            }

            // 步骤7: 边界检查。
            // 在极端情况下（例如 quantity=1, splitCount=3），基础数量可能为0。
            // 此时，所有“1”个单位赋给第一项。
            // 只有当计算结果大于0时才加入列表。
            if (currentQty.compareTo(BigDecimal.ZERO) > 0) {
                // Zero shares are dropped. Example: quantity 1 split 3 ways at precision 0 gives a
                // base of 0 and one remainder step, so the result is [1] and only one row is
                // shown.
                results.add(currentQty);
            }
        }

        return results;
    }
}
