// Stand-in for the sibling module kd.mpscmm (msplan): the plan workbench base. It shows the key
// indicators of the plan schemes set up for its form, each counted on its source bills through
// the subclass's query filter, and generates planned orders from those rows with the subclass's
// extra values. Its own toolbar items have their own listener.
package kd.mpscmm.msplan.formplugin.planscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.planscheme.model.DsConfig;
import kd.mpscmm.common.planscheme.model.Keyindicator;

public abstract class AbstractPlanWorkbenchFormPlugin extends AbstractFormPlugin {
    private static final String TOOLBAR = "advcontoolbarap";
    private static final String REFRESH = "barrefresh";
    private static final String AUTO_GENERATE = "barautogenplanorder";
    private static final String INDICATOR_ENTRY = "indicatorentry";
    private static final String PLAN_ORDER = "mrp_planorder";

    @Override
    public void registerListener(EventObject e) {
        Toolbar toolbar = getControl(TOOLBAR);
        toolbar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                if (REFRESH.equals(evt.getItemKey())) {
                    queryKeyIndicators();
                } else if (AUTO_GENERATE.equals(evt.getItemKey())) {
                    autoGeneratePlanOrders();
                }
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        queryKeyIndicators();
    }

    /** The filter of a key indicator's source bills; null for none. */
    protected QFilter buildQueryFilter(Keyindicator keyIndicator) {
        return null;
    }

    /** Field values every generated planned order gets. */
    protected Map<String, Object> getAutoGeneratePlanOrderExtraParams() {
        return new HashMap<>();
    }

    /** The key indicators of the plan schemes whose workbench is this form. */
    protected List<Keyindicator> getKeyIndicators() {
        List<Keyindicator> indicators = new ArrayList<>();
        QFilter filter = new QFilter("workbench", QCP.equals, getView().getFormShowParameter().getFormId());
        for (DynamicObject scheme : BusinessDataServiceHelper.load("msplan_planscheme",
                "keyindicatorentry.indicatorname,keyindicatorentry.dsconfigentry.srcbill", filter.toArray())) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("keyindicatorentry")) {
                List<DsConfig> dsConfigs = new ArrayList<>();
                for (DynamicObject config : row.getDynamicObjectCollection("dsconfigentry")) {
                    dsConfigs.add(new DsConfig(config.getString("srcbill")));
                }
                indicators.add(new Keyindicator(row.getString("indicatorname"), dsConfigs));
            }
        }
        return indicators;
    }

    private static QFilter[] filters(QFilter filter) {
        return filter == null ? null : filter.toArray();
    }

    /** Counts each key indicator's rows on its source bills and shows them in the indicator entry. */
    protected void queryKeyIndicators() {
        IDataModel model = getModel();
        model.deleteEntryData(INDICATOR_ENTRY);
        for (Keyindicator indicator : getKeyIndicators()) {
            QFilter filter = buildQueryFilter(indicator);
            int count = 0;
            for (DsConfig config : indicator.getDsConfigs()) {
                count += QueryServiceHelper.query(config.getSrcbill(), "id", filters(filter)).size();
            }
            int row = model.createNewEntryRow(INDICATOR_ENTRY);
            model.setValue("indicatorname", indicator.getName(), row);
            model.setValue("rowcount", count, row);
        }
        getView().updateView(INDICATOR_ENTRY);
    }

    /**
     * Generates a planned order for every row of the key indicators' source bills other than planned
     * orders: the fields the two share are copied, then the extra values are set.
     */
    protected void autoGeneratePlanOrders() {
        Map<String, Object> extraParams = getAutoGeneratePlanOrderExtraParams();
        List<DynamicObject> orders = new ArrayList<>();
        for (Keyindicator indicator : getKeyIndicators()) {
            QFilter filter = buildQueryFilter(indicator);
            for (DsConfig config : indicator.getDsConfigs()) {
                if (PLAN_ORDER.equals(config.getSrcbill())) {
                    continue;
                }
                for (DynamicObject source : BusinessDataServiceHelper.load(config.getSrcbill(), "id", filters(filter))) {
                    DynamicObject order = BusinessDataServiceHelper.newDynamicObject(PLAN_ORDER);
                    for (DynamicProperty property : order.getDataEntityType().getProperties()) {
                        if (!"id".equals(property.getName()) && source.containsProperty(property.getName())) {
                            order.set(property.getName(), source.get(property.getName()));
                        }
                    }
                    extraParams.forEach(order::set);
                    orders.add(order);
                }
            }
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        getView().showSuccessNotification(String.format(ResManager.loadKDString("已生成%s张计划订单。",
                "AbstractPlanWorkbenchFormPlugin_0", "mpscmm-msplan-formplugin"), orders.size()));
        queryKeyIndicators();
    }
}
