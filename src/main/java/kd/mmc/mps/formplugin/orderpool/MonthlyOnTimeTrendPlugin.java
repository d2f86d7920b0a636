/*
 * Builds on-time delivery trend charts for the order pool and pushes them to a custom front-end
 * control. Loading runs on every data bind and again when the control fires controlReady. It
 * resolves the login org's default, non-simulated run plan, then the plan org's time standard. For
 * each on-time setting entry that names both date fields, it queries shipped orders over the
 * lookback range and buckets them by month, quarter or year. It then computes an on-time rate per
 * bucket, and each entry becomes one chart card with a rate series and a flat target series.
 * Filters from the workbench popup, read through OrderPoolBoardEditPlugin, are appended to the
 * base query filters.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MonthlyOnTimeTrendPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(MonthlyOnTimeTrendPlugin.class);

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String MODULE_NAME = "mmc-mps-formplugin";

    /**
     * Key of the custom control that receives both the setData payload and the client-side
     * pushChartData call.
     */
    private static final String CUSTOM_CONTROL_KEY = "customcontrolap";

    // 已发货订单状态
    private static final long ORDER_STATUS_SHIPPED = 2356010399603717120L;

    // 默认往前统计自然月数
    private static final int DEFAULT_LOOKBACK_MONTHS = 12;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadAndPushChartData();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only the controlReady event name triggers a reload; any other custom event goes to the
        // superclass only.
        if ("controlReady".equals(e.getEventName())) {
            loadAndPushChartData();
        }
    }

    /**
     * Any exception is logged and swallowed, so a missing configuration or a failed query never
     * breaks the form; an empty card list means nothing is pushed and the control keeps the data
     * it already had.
     */
    private void loadAndPushChartData() {
        try {
            List<Map<String, Object>> chartCards = buildTrendData();
            if (!chartCards.isEmpty()) {
                pushToCustomControl(chartCards);
            }
        } catch (Exception ex) {
            logger.error("[MonthlyOnTimeTrend] 趋势数据计算失败", ex);
        }
    }

    /**
     * Returns one chart card per usable on-time setting entry, in entry order; each missing lookup
     * ends early with an empty list, which loadAndPushChartData treats as nothing to push.
     */
    private List<Map<String, Object>> buildTrendData() {
        List<Map<String, Object>> chartCards = new ArrayList<Map<String, Object>>(2);
        // The login org only selects the run plan; the time standard and the orders are then
        // filtered by the plan's own org, which can differ from the login org.
        long loginOrgId = RequestContext.get().getOrgId();

        DynamicObject runPlan = findDefaultRunPlan(loginOrgId);
        if (runPlan == null) {
            logger.error("[MonthlyOnTimeTrend] 未找到登录组织[{}]的默认非模拟运行方案", loginOrgId);
            return chartCards;
        }

        // getLong yields 0 when org is neither a number nor a string, and the time standard lookup
        // is then made for org 0.
        long planOrgId = getLong(runPlan, "org");
        DynamicObject timeStd = findTimeStandard(planOrgId);
        if (timeStd == null) {
            logger.error("[MonthlyOnTimeTrend] 未找到计划组织[{}]的已审核可用时效标准定义", planOrgId);
            return chartCards;
        }

        DynamicObjectCollection ontimeEntries = timeStd.getDynamicObjectCollection("mps_ontimeset");
        if (ontimeEntries == null || ontimeEntries.isEmpty()) {
            logger.error("[MonthlyOnTimeTrend] 时效标准定义无准时交付设置分录, planOrgId={}", planOrgId);
            return chartCards;
        }

        for (DynamicObject ontimeEntry : ontimeEntries) {
            String actualNodeField = getString(ontimeEntry, "actualnodefield");
            String baselineNodeField = getString(ontimeEntry, "onetimebasefield");
            String statPeriod = getString(ontimeEntry, "statperiod");
            // getInt turns a blank value into 0, so a blank deviation allows only differences
            // under one whole day, and a blank target draws the target line at 0.
            int allowDevDays = getInt(ontimeEntry, "allowdevdays");
            int targetRateVal = getInt(ontimeEntry, "ontimetargetrate");
            String statType = getString(ontimeEntry, "stattype");

            // Both field names are concatenated into the query's select list and read per order,
            // so entries missing either one are skipped rather than queried.
            if (isEmpty(actualNodeField) || isEmpty(baselineNodeField)) {
                continue;
            }

            Map<String, Object> chartCard = computeRates(planOrgId, actualNodeField, baselineNodeField,
                    statPeriod, allowDevDays, targetRateVal, statType);
            if (chartCard != null) {
                chartCards.add(chartCard);
            }
        }

        return chartCards;
    }

    private Map<String, Object> computeRates(long planOrgId, String actualNodeField, String baselineNodeField,
                                              String statPeriod, int allowDevDays, int targetRateVal,
                                              String statType) {

        // 1) 根据statPeriod构建按月/季/年的区间列表
        List<Period> periods = buildPeriods(statPeriod, DEFAULT_LOOKBACK_MONTHS);
        if (periods.isEmpty()) {
            return null;
        }

        // The query range runs from the start of the oldest period to the exclusive end of the
        // newest; an order stamped exactly at rangeEnd passes the <= filter but matches no bucket
        // and is not counted.
        Date rangeStart = periods.get(0).start;
        Date rangeEnd = periods.get(periods.size() - 1).end;

        // 2) 基础条件 + 工作台过滤条件
        QFilter[] baseFilters = new QFilter[]{
                new QFilter("org", "=", planOrgId),
                new QFilter("orderstatus", "=", ORDER_STATUS_SHIPPED),
                new QFilter("bizdate", ">=", rangeStart),
                new QFilter("bizdate", "<=", rangeEnd)
        };
        // Empty when no workbench is found or parsing fails, in which case concatFilters hands
        // back baseFilters itself.
        QFilter[] popupFilters = getWorkbenchPopupFilters();
        QFilter[] allFilters = concatFilters(baseFilters, popupFilters);

        // 3) 一次性查询范围内所有已发货订单，在内存中按区间分桶
        DynamicObjectCollection shippedOrders = QueryServiceHelper.query(
                "mps_orderpoolmodel",
                "org,bizdate," + actualNodeField + "," + baselineNodeField,
                allFilters);

        // 4) 按区间分桶汇总：period -> 订单列表
        Map<String, List<DynamicObject>> periodOrders = new LinkedHashMap<String, List<DynamicObject>>(periods.size());
        // Every period label gets a bucket before any order is placed, so periods without orders
        // still appear on the axis; the LinkedHashMap keeps buckets in oldest-to-newest order.
        int orderCapacity = shippedOrders == null ? 0 : shippedOrders.size();
        for (Period p : periods) {
            periodOrders.put(p.label, new ArrayList<DynamicObject>(orderCapacity));
        }
        if (shippedOrders != null) {
            for (DynamicObject order : shippedOrders) {
                Date bizDate = order.getDate("bizdate");
                // Orders without a bizdate cannot be placed in any period and are ignored.
                if (bizDate == null) {
                    continue;
                }
                // Periods are consecutive and non-overlapping, so the first period with start <=
                // bizDate < end is the only match and the scan stops there.
                for (Period p : periods) {
                    if (!bizDate.before(p.start) && bizDate.before(p.end)) {
                        periodOrders.get(p.label).add(order);
                        break;
                    }
                }
            }
        }

        // 5) 逐区间计算准时交付率
        List<String> xAxisData = new ArrayList<String>(periods.size());
        List<Double> rateData = new ArrayList<Double>(periods.size());
        List<Double> targetData = new ArrayList<Double>(periods.size());

        for (Period p : periods) {
            xAxisData.add(p.label);
            List<DynamicObject> orders = periodOrders.get(p.label);

            // An empty period plots 0 rather than a gap, and the target is still added so both
            // series keep the same length as xAxisData.
            if (orders.isEmpty()) {
                rateData.add(0.0);
                targetData.add((double) targetRateVal);
                continue;
            }

            int onTimeCount = 0;
            // 可评估数量=两个日期字段均非空的单据数；无基准日期的单据不计入达成数也不计入可评估数
            int evaluableCount = 0;
            for (DynamicObject order : orders) {
                Date actualDate = order.getDate(actualNodeField);
                Date baselineDate = order.getDate(baselineNodeField);
                if (actualDate != null && baselineDate != null) {
                    evaluableCount++;
                    // Absolute difference in whole days, truncated: 36 hours gives 1, so with
                    // allowDevDays 1 the order is on time; early and late deliveries are treated
                    // alike.
                    long diffDays = Math.abs(actualDate.getTime() - baselineDate.getTime()) / (1000L * 60 * 60 * 24);
                    if (diffDays <= allowDevDays) {
                        onTimeCount++;
                    }
                }
            }

            // 达成率 = 达成数 / 可评估数 * 100，一位小数；无可评估单据时为 0
            double rate = evaluableCount == 0 ? 0.0 : BigDecimal.valueOf(onTimeCount)
                    .multiply(BigDecimal.valueOf(100))
                    .divide(BigDecimal.valueOf(evaluableCount), 1, RoundingMode.HALF_UP)
                    .doubleValue();
            // For 7 on-time orders out of 9 evaluable ones, 700 / 9 is rounded half-up to one
            // decimal, giving 77.8.
            rateData.add(rate);
            targetData.add((double) targetRateVal);
        }

        // 6) 组装图表卡片数据
        Map<String, Object> card = new HashMap<String, Object>(8);
        // Any statType other than INTERNAL, null included, gets the customer-view title.
        card.put("title", "INTERNAL".equals(statType)
                ? ResManager.loadKDString("内部视角", "MonthlyOnTimeTrendPlugin_2", MODULE_NAME)
                : ResManager.loadKDString("客户视角", "MonthlyOnTimeTrendPlugin_3", MODULE_NAME));
        // Only a MONTH statPeriod, compared case-insensitively, yields a month axis; QUARTER,
        // YEAR, null and any other value yield day.
        card.put("xAxisType", "MONTH".equalsIgnoreCase(statPeriod) ? "month" : "day");
        card.put("xAxisData", xAxisData);

        List<Map<String, Object>> series = new ArrayList<Map<String, Object>>(2);

        Map<String, Object> rateSeries = new HashMap<String, Object>(4);
        rateSeries.put("name", ResManager.loadKDString("准时交付率", "MonthlyOnTimeTrendPlugin_4", MODULE_NAME));
        rateSeries.put("data", rateData);
        rateSeries.put("color", "#4a9eff");
        rateSeries.put("lineStyle", "solid");
        series.add(rateSeries);

        Map<String, Object> targetSeries = new HashMap<String, Object>(4);
        // The target value is formatted into the series name, so a target of 95 gives a name
        // ending in 95%.
        targetSeries.put("name", ResManager.loadKDString("目标线 %s%%", "MonthlyOnTimeTrendPlugin_5", MODULE_NAME, targetRateVal));
        targetSeries.put("data", targetData);
        targetSeries.put("color", "#f54a45");
        targetSeries.put("lineStyle", "dashed");
        // The target series is a dashed line drawn without point symbols, unlike the solid rate
        // series.
        targetSeries.put("showSymbol", false);
        series.add(targetSeries);

        card.put("series", series);
        return card;
    }

    // 统计区间 [start, end)
    private static class Period {
        final String label;
        final Date start;
        final Date end;

        Period(String label, Date start, Date end) {
            this.label = label;
            this.start = start;
            this.end = end;
        }
    }

    // 按统计周期（月/季/年）构建区间列表，覆盖共 lookbackMonths 个月的时长，从最早到当前
    private static List<Period> buildPeriods(String statPeriod, int lookbackMonths) {
        int stepMonths;
        int count;
        // With the default 12 months this gives 4 quarters or 1 year; Math.max keeps at least one
        // period when the lookback is shorter than one step.
        if ("QUARTER".equalsIgnoreCase(statPeriod)) {
            stepMonths = 3;
            count = Math.max(1, lookbackMonths / 3);
        } else if ("YEAR".equalsIgnoreCase(statPeriod)) {
            stepMonths = 12;
            count = Math.max(1, lookbackMonths / 12);
        } else {
            // 月度及其他周期默认按月分段
            stepMonths = 1;
            count = lookbackMonths;
        }
        List<Period> list = new ArrayList<Period>(count);
        // Anchors at midnight on the first of the current month in the server's default time zone,
        // so the newest period always contains the current date.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // 按季统计时，将当前月归一到季度起始月
        if ("QUARTER".equalsIgnoreCase(statPeriod)) {
            // Calendar months are zero-based: August is 7, and 7 - 7 % 3 = 6 is July, the first
            // month of Q3.
            int month = cal.get(Calendar.MONTH);
            cal.set(Calendar.MONTH, month - month % 3);
        } else if ("YEAR".equalsIgnoreCase(statPeriod)) {
            cal.set(Calendar.MONTH, Calendar.JANUARY);
        }
        // Builds the periods oldest first by stepping back i steps from the anchor on a clone,
        // leaving the anchor unchanged; i = 0 is the current period.
        for (int i = count - 1; i >= 0; i--) {
            Calendar start = (Calendar) cal.clone();
            start.add(Calendar.MONTH, -i * stepMonths);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MONTH, stepMonths);

            String label;
            // Year periods are aligned to January: each one is a calendar year, labelled with that
            // year.
            if ("YEAR".equalsIgnoreCase(statPeriod)) {
                label = String.valueOf(start.get(Calendar.YEAR));
            } else if ("QUARTER".equalsIgnoreCase(statPeriod)) {
                // A period starting in July gives month 6, 6 / 3 + 1 = 3, so the label is the year
                // followed by Q3.
                int q = start.get(Calendar.MONTH) / 3 + 1;
                label = start.get(Calendar.YEAR) + "Q" + q;
            } else {
                // Month labels use a two-digit year and a 1-based month, passed to the localized
                // format string.
                int yy = start.get(Calendar.YEAR) % 100;
                label = ResManager.loadKDString("%1$s年%2$s月", "MonthlyOnTimeTrendPlugin_6", MODULE_NAME, yy, (start.get(Calendar.MONTH) + 1));
            }
            list.add(new Period(label, start.getTime(), end.getTime()));
        }
        return list;
    }

    /**
     * Takes the first run plan whose use org is the login org, that is default, not simulated and
     * has status C; when several match, the query's row order decides which one is used.
     */
    private DynamicObject findDefaultRunPlan(long loginOrgId) {
        DynamicObjectCollection plans = QueryServiceHelper.query(
                "mps_orderpoolrunplan",
                "org,isdefaultscheme,issimulatedcheme",
                new QFilter[]{
                        new QFilter("useorg", "=", loginOrgId),
                        new QFilter("isdefaultscheme", "=", true),
                        new QFilter("issimulatedcheme", "=", false),
                        new QFilter("status", "=", "C")
                });
        return (plans != null && !plans.isEmpty()) ? plans.get(0) : null;
    }

    /**
     * Loads only the on-time setting entry fields of the first time standard created by the plan
     * org with status C and enable 1; several of these fields are loaded but not read by
     * buildTrendData.
     */
    private DynamicObject findTimeStandard(long planOrgId) {
        String entryKey = "mps_ontimeset";
        String selectFields = entryKey + ".stattype," + entryKey + ".allowdevdays,"
                + entryKey + ".statperiod," + entryKey + ".exclhangorder,"
                + entryKey + ".ontimetargetrate," + entryKey + ".ontimedesc,"
                + entryKey + ".actualnode," + entryKey + ".actualnodefield,"
                + entryKey + ".onetimebase," + entryKey + ".onetimebasefield";
        DynamicObject[] timeStds = BusinessDataServiceHelper.load(
                "mps_orderfulfilltime",
                selectFields,
                new QFilter[]{
                        new QFilter("createorg", "=", planOrgId),
                        new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1")
                });
        return (timeStds != null && timeStds.length > 0) ? timeStds[0] : null;
    }

    /**
     * Numbers are narrowed and strings parsed; a non-numeric string throws NumberFormatException,
     * which loadAndPushChartData catches; null and any other type give 0.
     */
    private static long getLong(DynamicObject obj, String key) {
        Object val = obj.get(key);
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        if (val instanceof String) {
            return Long.parseLong((String) val);
        }
        return 0L;
    }

    /**
     * Same conversion rules as getLong, narrowed to int.
     */
    private static int getInt(DynamicObject obj, String key) {
        Object val = obj.get(key);
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        if (val instanceof String) {
            return Integer.parseInt((String) val);
        }
        return 0;
    }

    /**
     * A null value stays null, which isEmpty then treats as empty.
     */
    private static String getString(DynamicObject obj, String key) {
        Object val = obj.get(key);
        return val != null ? val.toString() : null;
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Delivers the cards twice: as the control's bound data under chartCards when the control is
     * found, and through the client call pushChartData with the card list as its only argument,
     * which runs even when getControl returns null.
     */
    private void pushToCustomControl(List<Map<String, Object>> chartCards) {
        CustomControl customControl = getControl(CUSTOM_CONTROL_KEY);
        if (customControl != null) {
            Map<String, Object> controlData = new HashMap<String, Object>(1);
            controlData.put("chartCards", chartCards);
            customControl.setData(controlData);
        }
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(CUSTOM_CONTROL_KEY, "pushChartData", new Object[]{chartCards});
    }

    /**
     * 从工作台缓存解析过滤条件QFilter[]，用于与基础条件拼合。
     * 找不到工作台视图或解析失败时返回空数组。
     */
    private QFilter[] getWorkbenchPopupFilters() {
        try {
            IFormView workbenchView = findWorkbenchView();
            if (workbenchView == null) {
                return new QFilter[0];
            }
            // The two OrderPoolBoardEditPlugin helpers run in this order on the same workbench
            // view; an exception from either one falls to the catch and drops all popup filters.
            OrderPoolBoardEditPlugin.cleanQFilterJson(workbenchView);
            return OrderPoolBoardEditPlugin.buildQFilterFromWorkbenchCache(workbenchView);
        } catch (Exception ex) {
            logger.error("[MonthlyOnTimeTrend] 获取工作台过滤条件失败，跳过合并", ex);
            return new QFilter[0];
        }
    }

    /**
     * 查找包含tabap标签页控件的工作台视图，依次尝试：
     * 1）自定义参数workbenchPageId指向的视图；
     * 2）直接父视图；
     * 3）沿父PageId链向上逐级[最多5级]查询SessionManager；
     * 4）当前视图本身。
     */
    private IFormView findWorkbenchView() {
        String workbenchPageId = (String) getView().getFormShowParameter().getCustomParam("workbenchPageId");
        if (workbenchPageId != null && !workbenchPageId.isEmpty()) {
            IFormView view = SessionManager.getCurrent().getView(workbenchPageId);
            if (view != null && view.getControl("tabap") != null) {
                return view;
            }
        }
        IFormView parentView = getView().getParentView();
        if (parentView != null && parentView.getControl("tabap") != null) {
            return parentView;
        }
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // The walk ends after five levels, at a blank parent page id, or at the first id the
        // session no longer resolves to a view.
        for (int i = 0; i < 5 && parentPageId != null && !parentPageId.isEmpty(); i++) {
            IFormView view = SessionManager.getCurrent().getView(parentPageId);
            if (view == null) {
                break;
            }
            if (view.getControl("tabap") != null) {
                return view;
            }
            parentPageId = view.getFormShowParameter().getParentPageId();
        }
        // As a last resort, the current view itself counts as the workbench when it holds tabap.
        if (getView().getControl("tabap") != null) {
            return getView();
        }
        return null;
    }

    /**
     * Returns base itself, not a copy, when extra is null or empty; otherwise base comes first,
     * followed by extra.
     */
    private static QFilter[] concatFilters(QFilter[] base, QFilter[] extra) {
        if (extra == null || extra.length == 0) {
            return base;
        }
        QFilter[] result = new QFilter[base.length + extra.length];
        System.arraycopy(base, 0, result, 0, base.length);
        System.arraycopy(extra, 0, result, base.length, extra.length);
        return result;
    }
}
