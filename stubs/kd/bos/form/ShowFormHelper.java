// Stand-in for the platform: the show parameter of a lookup list over an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style, boolean showAll) {
        return createShowListForm(entity, multiSelect);
    }
}
