// Stand-in for the platform: the data model of a form, bill or list view.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType type) {
        super(type);
    }
}
