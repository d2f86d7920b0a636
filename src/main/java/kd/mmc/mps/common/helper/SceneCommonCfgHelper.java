/*
 * Loads the scene common configuration record whose referenced bizform number matches a page's
 * form id, or null if there is none.
 */
package kd.mmc.mps.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 场景公共配置（mps_scenecommoncfg）：场景页面嵌入的列表、组织与日期字段、筛选控件及工具栏按钮。
 */
public class SceneCommonCfgHelper {

    private static final String ENTITY_SCENE_COMMON_CFG = "mps_scenecommoncfg";

    /**
     * 场景页面（bizform）的公共配置，没有时为 null。
     */
    public static DynamicObject loadCfg(String bizFormId) {
        // The match is on the referenced form's number, not on its id.
        return BusinessDataServiceHelper.loadSingle(ENTITY_SCENE_COMMON_CFG,
                new QFilter[]{new QFilter("bizform.number", "=", bizFormId)});
    }
}
