/*
 * Turns a click on a data card into a filter for the parent view. registerListener attaches this
 * plugin to the datacard card entry. On a click, entryRowClick reads the selected card's type,
 * filter JSON and source entity from the model and converts them to a QFilter through
 * DataCardHelper. It then writes the serialized filter into the parent's page cache and asks the
 * parent to refresh.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.mmc.mps.common.helper.DataCardHelper;
import kd.mmc.mps.common.helper.SceneCommonHelper;

public class OrderFulfillViewCardPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String DATACARD = "datacard";
    private static final String CURDATACARDINDEX = "curdatacardindex";
    private static final String CFGDATACARDTYPE = "cfgdatacardtype";
    private static final String CFGDATACARDFILTER = "cfgdatacardfilter";
    private static final String CFGDATACARDSRC = "cfgdatacardsrc";
    private static final String CACHE_DATACARD_FILTER = "scene_dataCardFilter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntry = this.getControl(DATACARD);
        // Without a datacard control no listener is attached, and card clicks do nothing.
        if (cardEntry != null) {
            cardEntry.addRowClickListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        try {
            Integer dataCardIndex = (Integer) this.getModel().getValue(CURDATACARDINDEX);
            // Starts from an always-true condition, so an unselected card, a card that is not a
            // filter card, or a card filter that resolves to null still yields a filter matching
            // everything.
            QFilter filter = new QFilter("1", "=", 1);
            if (dataCardIndex != null && dataCardIndex >= 0) {
                // The current index selects the row of the cfgdatacard fields that belongs to the
                // clicked card.
                String type = (String) this.getModel().getValue(CFGDATACARDTYPE, dataCardIndex);
                if (DataCardHelper.isFilterCard(type)) {
                    String conditionJson = (String) this.getModel().getValue(CFGDATACARDFILTER, dataCardIndex);
                    String entityId = (String) this.getModel().getValue(CFGDATACARDSRC, dataCardIndex);
                    QFilter cardFilter = DataCardHelper.getDataCardFilter(conditionJson, entityId);
                    if (null != cardFilter) {
                        filter.and(cardFilter);
                    }
                }
            }
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                // 将卡片过滤条件放入父页面缓存后刷新父页面
                IPageCache parentPageCache = parentView.getPageCache();
                String filterJson = SceneCommonHelper.serializeQFilter(filter);
                // The filter is stored under scene_dataCardFilter before refresh is invoked, so
                // the new value is in place when the parent refreshes; sendFormAction then carries
                // the parent's update back with this view's response.
                parentPageCache.put(CACHE_DATACARD_FILTER, filterJson);
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }
}
