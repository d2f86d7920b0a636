// Stand-in for the sibling module kd.bos.ext.mmc: the manufacturing strategy group of materials in
// a planning organization (bd_manustrgroup records) and the requirement types usable within each
// group (bd_requiretype records and their range of groups).
package kd.bos.ext.mmc.business.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class RequireTypeHelper {
    /** The group of each material in the organization: material id (as text) to group id. */
    public static Map<String, Long> queryManuStrGroup(Long orgId, Set<Long> materialIds) {
        Map<String, Long> groups = new LinkedHashMap<>();
        for (DynamicObject group : Store.query("bd_manustrgroup", new QFilter("createorg.id", "=", orgId))) {
            for (DynamicObject row : group.getDynamicObjectCollection("materials")) {
                Object material = Store.idOf(row.getRaw("fbasedataid"));
                if (materialIds.contains(material)) {
                    groups.putIfAbsent(String.valueOf(material), (Long) group.getPkValue());
                }
            }
        }
        return groups;
    }

    /** The requirement types whose range holds each group: group id to requirement type ids. */
    public static Map<Long, Set<Long>> queryRequireTypeRange(Set<Long> manuStrGroupIds) {
        Map<Long, Set<Long>> ranges = new LinkedHashMap<>();
        for (DynamicObject type : Store.query("bd_requiretype")) {
            for (DynamicObject row : type.getDynamicObjectCollection("manustrgroups")) {
                Object group = Store.idOf(row.getRaw("fbasedataid"));
                if (manuStrGroupIds.contains(group)) {
                    ranges.computeIfAbsent((Long) group, k -> new LinkedHashSet<>()).add((Long) type.getPkValue());
                }
            }
        }
        return ranges;
    }
}
