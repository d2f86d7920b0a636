// Stand-in for the sibling module kd.mpscmm (msplan): the field tree offered to the formula and
// conditional value editors, built by the platform's entity field tree.
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.tree.TreeNode;

public class ResourceFieldHelper {
    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
        return EntityParseHelper.buildBillTreeNodes(parameter);
    }
}
