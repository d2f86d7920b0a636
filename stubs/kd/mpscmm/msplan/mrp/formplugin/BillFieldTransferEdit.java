// Stand-in for the sibling module kd.mpscmm (msplan): the bill field transfer editor; only its
// holder of drop-down items for serialization is used.
package kd.mpscmm.msplan.mrp.formplugin;

import kd.bos.designer.property.ComboItemsEditPlugin;

public class BillFieldTransferEdit {
    /** Drop-down items serialized as the designer's ComboJsonSerializer. */
    public static class ComboToJsonSerializer extends ComboItemsEditPlugin.ComboJsonSerializer {
    }
}
