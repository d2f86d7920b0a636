/*
 * Collects helpers used by scene pages. They reset entry rows, schedule client callbacks and
 * convert QFilters to and from serialized strings or JSON arrays. They also resolve the current
 * user's permitted orgs, map a layout number to its entity and flatten control values into filter
 * values. DataCardHelper builds its bill permission filter from the org result of
 * getPermOrgResult.
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 场景页面公共方法：过滤条件的序列化、分录行数、异步客户端回调、有权组织、布局对应的实体及控件值转换。
 */
public class SceneCommonHelper {

    /**
     * 将分录（子分录时为其父分录当前行下的子分录）行数调整为 rowCount，原有行清空。
     */
    public static void initEntryRow(IDataModel model, String entryKey, int rowCount) {
        // Existing rows are deleted first, so the entry ends with exactly rowCount new rows; zero
        // or a negative count leaves it empty.
        model.deleteEntryData(entryKey);
        if (rowCount > 0) {
            model.batchCreateNewEntryRow(entryKey, rowCount);
        }
    }

    /**
     * 请客户端在 delay 毫秒后回调，回调时触发插件的 clientCallBack，事件名为 name。
     */
    public static void addAsyncClientCallback(IFormView view, String name, int delay) {
        view.addClientCallBack(name, delay);
    }

    public static String serializeQFilter(QFilter filter) {
        return filter == null ? null : filter.toSerializedString();
    }

    public static QFilter parseQFilter(String json) {
        return StringUtils.isBlank(json) ? null : QFilter.fromSerializedString(json);
    }

    /** 过滤条件列表序列化为 JSON 数组，空条件略过 */
    public static String serializeQFilters(List<QFilter> filters) {
        JSONArray array = new JSONArray();
        for (QFilter filter : filters) {
            if (filter != null) {
                // Each serialized filter is parsed back into a JSON value, so the array holds
                // nested objects rather than quoted strings.
                array.add(JSON.parse(filter.toSerializedString()));
            }
        }
        return array.toJSONString();
    }

    public static List<QFilter> parseQFilters(String json) {
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotBlank(json)) {
            for (Object item : JSON.parseArray(json)) {
                // Each element is turned back into a string because QFilter parses from its own
                // serialized text; the array order is kept.
                filters.add(QFilter.fromSerializedString(JSON.toJSONString(item)));
            }
        }
        return filters;
    }

    /**
     * 当前用户对实体有权的组织；有全部组织权限时列表为全部组织。未配置列表（实体编码为空）时不限实体。
     */
    public static HasPermOrgResult getPermOrgResult(String entityNumber) {
        // A blank entity number gives a null app id, so permissions are looked up without tying
        // them to one entity.
        String appId = StringUtils.isBlank(entityNumber) ? null : MetadataServiceHelper.getDataEntityType(entityNumber).getAppId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityNumber, null);
        // With permission for every org, the result is replaced by a list of every bos_org id, so
        // callers always get an explicit org list.
        if (!result.hasAllOrgPerm()) {
            return result;
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            orgs.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgs);
    }

    public static HasPermOrgResult getPermOrgResult(MainEntityType entityType) {
        return getPermOrgResult(entityType.getName());
    }

    /**
     * 列表或表单布局编码对应的实体编码。
     */
    public static String getPCLayoutEntityNumber(String formNumber) {
        return StringUtils.isBlank(formNumber) ? null : MetadataServiceHelper.getDataEntityType(formNumber).getName();
    }

    /**
     * 控件值转为过滤值：多选基础资料为各资料的主键，基础资料为主键，空值略过；从不返回 null。
     */
    public static List<Object> convertCtrlValueToFilterValue(Object ctrlValue) {
        List<Object> values = new ArrayList<>();
        if (ctrlValue instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) ctrlValue) {
                // Multi-select base-data rows hold the chosen record under fbasedataid, and the
                // recursion then adds that record's primary key. Other rows contribute their own
                // key.
                values.addAll(convertCtrlValueToFilterValue(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
        } else if (ctrlValue instanceof DynamicObject) {
            values.add(((DynamicObject) ctrlValue).getPkValue());
        } else if (StringUtils.isNotBlank(ctrlValue)) {
            values.add(ctrlValue);
        }
        return values;
    }
}
