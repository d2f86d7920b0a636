/*
 * Picks the data cards configured for one form from the scene custom configurations usable by the
 * current org. Configurations are loaded with only id, creator and the card entries. They are
 * ordered so the user's own come first, then scanned until one has cards for the form.
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 场景个性化配置（mps_scenecustomcfg）：按应用、用户和表单取数据卡片配置。
 */
public class SceneCustomCfgHelper {

    private static final String ENTITY_SCENE_CUSTOM_CFG = "mps_scenecustomcfg";

    /**
     * 当前组织可用、已启用且属于该应用（未指定应用时不限）的场景配置中，所属表单为 bizFormId 的数据卡片行；
     * 用户自己创建的配置优先，取第一个含该表单卡片的配置。
     */
    public static List<DynamicObject> loadDataCardCfgs(String appNum, long userId, String bizFormId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_SCENE_CUSTOM_CFG, RequestContext.get().getOrgId()));
        filters.add(new QFilter("enable", "=", "1"));
        if (StringUtils.isNotBlank(appNum)) {
            filters.add(new QFilter("belongapp.number", "=", appNum));
        }
        List<DynamicObject> cfgs = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ENTITY_SCENE_CUSTOM_CFG,
                "id,creator,datacardentry", filters.toArray(new QFilter[0]))));
        // The key is false for configs created by userId, and false sorts first, so the user's own
        // configs lead; the stable sort keeps the original order otherwise.
        cfgs.sort(Comparator.comparing(cfg -> cfg.getLong("creator") != userId));
        for (DynamicObject cfg : cfgs) {
            List<DynamicObject> cards = new ArrayList<>();
            for (DynamicObject card : cfg.getDynamicObjectCollection("datacardentry")) {
                DynamicObject belongForm = card.getDynamicObject("datacardbelongform");
                // Cards without a belonging form are skipped.
                if (belongForm != null && bizFormId.equals(belongForm.getString("number"))) {
                    cards.add(card);
                }
            }
            // The first config with matching cards wins, and cards from later configs are never
            // merged in. If no config matches, a new empty list is returned.
            if (!cards.isEmpty()) {
                return cards;
            }
        }
        return new ArrayList<>();
    }
}
