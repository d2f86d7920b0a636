/*
 * Seeds an order-pool scene configuration for the current organization the first time the form
 * opens. preOpenForm looks for an enabled mps_scenecustomcfg that the org can see, and only when
 * none exists does createSceneCfg build one from the org's mps_orderstatuscfg. createSceneCfg
 * sorts the status entries by statusseq and keeps one per sequence number. Each kept entry becomes
 * a data card whose filter JSON comes from buildConditionJson and whose colour theme and icon are
 * picked in turn from THEMES. Opening is cancelled when the org has no status configuration, and
 * nothing is saved when no cards result.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OrderFulfillViewCardCfgPlugin extends AbstractFormPlugin {

    //数据卡片色彩主题
    private static final List<ColorTheme> THEMES = Arrays.asList(
            new ColorTheme("1", Arrays.asList("1", "2", "3", "4")),
            new ColorTheme("4", Arrays.asList("1", "2", "3", "4")),
            new ColorTheme("2", Arrays.asList("11", "12", "13", "14")),
            new ColorTheme("3", Arrays.asList("21", "22", "23")),
            new ColorTheme("5", Arrays.asList("31", "32", "33", "34", "35")));

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long userId = UserServiceHelper.getCurrentUserId();
        long orgId = RequestContext.get().getOrgId();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mps_scenecustomcfg", orgId);
        // Both filters apply together, so a configuration that exists but is not enabled does not
        // count, and a new one is created next to it.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject scenecustomcfgs = BusinessDataServiceHelper.loadSingle("mps_scenecustomcfg",
                new QFilter[]{orgFilter, enableFilter});
        // 创建插入订单履约视图场景数据
        if (scenecustomcfgs == null) {
            // Runs before the form opens, so createSceneCfg can still cancel the opening through
            // e.
            createSceneCfg(userId, orgId, e);
        }
    }

    /**
     * 创建订单履约视图场景数据
     */
    private void createSceneCfg(long userId, long orgId, PreOpenFormEventArgs e) {
        DynamicObject scenecustomcfg = BusinessDataServiceHelper.newDynamicObject("mps_scenecustomcfg");
        // Only the ids of the mps app and the mps_orderfulfillview form metadata are read; they
        // become the navigation target and each card's owning form.
        DynamicObject mpsApp = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", "mps")});
        DynamicObject orderfulfillFormMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id",
                new QFilter[]{new QFilter("number", "=", "mps_orderfulfillview")});
        // 获取当前组织下的订单状态配置
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mps_orderstatuscfg", orgId);
        DynamicObject statusCfg = BusinessDataServiceHelper.loadSingle("mps_orderstatuscfg",
                "entryentity,entryentity.statusseq,orderstatus,fulfillviewctrl,fulfillviewdesc", new QFilter[]{orgFilter});
        // 当前组织无订单状态配置，取消场景配置
        if (statusCfg == null) {
            // Cancelling stops the form from opening and nothing is saved, so the next open
            // repeats the lookup and the creation attempt.
            e.setCancelMessage(ResManager.loadKDString("当前组织下没有可用的订单状态配置", "OrderFulfillViewCardCfgPlugin_0", "mmc-mps-formplugin"));
            e.setCancel(true);
            return;
        }

        scenecustomcfg.set("createorg", orgId);
        scenecustomcfg.set("creator", userId);
        scenecustomcfg.set("name", ResManager.loadKDString("订单池场景配置", "OrderFulfillViewCardCfgPlugin_1", "mmc-mps-formplugin"));
        scenecustomcfg.set("number", "mps_orderpool_1");
        scenecustomcfg.set("belongapp", mpsApp.getPkValue());
        scenecustomcfg.set("isdefault", false);
        // Saved as enabled so the lookup in preOpenForm finds this record on later opens and does
        // not create a second one.
        scenecustomcfg.set("enable", "1");
        scenecustomcfg.set("masterid", scenecustomcfg.get("id"));
        scenecustomcfg.set("status", "A");
        scenecustomcfg.set("ctrlstrategy", "5");
        // 插入导航信息
        DynamicObjectCollection navEntry = scenecustomcfg.getDynamicObjectCollection("naventry");
        DynamicObject newNavEntry = navEntry.addNew();
        newNavEntry.set("navname", ResManager.loadKDString("订单履约视图", "OrderFulfillViewCardCfgPlugin_2", "mmc-mps-formplugin"));
        newNavEntry.set("navicon", "6");
        newNavEntry.set("navtargetform", orderfulfillFormMeta.getPkValue());
        newNavEntry.set("navisdefault", true);
        // 按照订单状态类型序号排序
        DynamicObjectCollection statusCfgEntry = statusCfg.getDynamicObjectCollection("entryentity");
        // Ascending statusseq order decides the card order, and the de-duplication below keeps the
        // first entry it meets for each sequence number.
        statusCfgEntry.sort(Comparator.comparing(o -> o.getLong("statusseq")));
        //按照订单状态类型序号去重
        List<DynamicObject> statusCfgList = statusCfgEntry.stream()
                .filter(distinctByKey(o -> o.getLong("statusseq")))
                .collect(Collectors.toList());
        // 插入数据卡片信息
        for (int i = 0; i < statusCfgList.size(); i++) {
            // The status's number is used for both the filter value and the filter description of
            // this card.
            DynamicObject orderStatus = statusCfgList.get(i).getDynamicObject("orderstatus");
            // The same datacardentry collection is fetched on every pass, so cards accumulate in
            // list order.
            DynamicObjectCollection datacardEntry = scenecustomcfg.getDynamicObjectCollection("datacardentry");
            DynamicObject newDatacardEntry = datacardEntry.addNew();
            newDatacardEntry.set("datacardname", statusCfgList.get(i).getString("fulfillviewdesc"));
            newDatacardEntry.set("datacardbelongform", orderfulfillFormMeta.getPkValue());
            newDatacardEntry.set("datacardtype", "1");
            newDatacardEntry.set("datacardsrc", "mps_orderpoolmodel");
            String statusNumber = orderStatus.getString("number");
            String desc = ResManager.loadKDString("订单状态.编码 等于 %s", "OrderFulfillViewCardCfgPlugin_3", "mmc-mps-formplugin", statusNumber);
            // The card filters orderstatus.number against this status number; desc serves both as
            // the visible filter text and as the condition's translated expression.
            String conditionJson = buildConditionJson("orderstatus.number", "67", statusNumber, desc);
            newDatacardEntry.set("datacardfilterdesc", desc);
            newDatacardEntry.set("datacardfilter_tag", conditionJson);
            newDatacardEntry.set("datacardnumcolor", "1");
            // 按序号循环选取颜色主题和图标
            ColorTheme currentTheme = THEMES.get(i % THEMES.size());
            String icon = currentTheme.icons.get(i % currentTheme.icons.size());
            newDatacardEntry.set("datacardbgcolor", currentTheme.bgColor);
            newDatacardEntry.set("datacardicon", icon);
        }
        // 未配置订单状态
        if (scenecustomcfg.getDynamicObjectCollection("datacardentry").isEmpty()) {
            return;
        }
        SaveServiceHelper.save(new DynamicObject[]{scenecustomcfg});
    }

    /**
     * 构建条件json
     */
    private String buildConditionJson(String fieldName, String compareType, Object value, String description) {
        // Wraps one field/compare/value row in a FilterCondition, then in a CRCondition that
        // carries the readable description and a plain expression, and serializes the whole object
        // to JSON; compareType is passed through unchanged.
        SimpleFilterRow simpleRow = new SimpleFilterRow();
        simpleRow.setFieldName(fieldName);
        simpleRow.setCompareType(compareType);
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value);
        simpleRow.setValue(Collections.singletonList(filterValue));
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.addFilterRow(simpleRow);
        CRCondition crCondition = new CRCondition();
        // The expression always joins field and value with "=", whatever compareType is, giving
        // for example "orderstatus.number = " followed by the status number.
        String expression = fieldName + " = " + value;
        crCondition.setFilterCondition(filterCondition);
        crCondition.setExprTran(description);
        crCondition.setExpression(expression);
        return SerializationUtils.toJsonString(crCondition);
    }

    /**
     * Returns a stateful predicate that is true only the first time a key appears, because Set.add
     * returns false for keys already present. For example, statusseq values 10, 10, 20 keep the
     * first 10 entry and the 20 entry. Each stream needs a fresh predicate, since the set is never
     * cleared.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
