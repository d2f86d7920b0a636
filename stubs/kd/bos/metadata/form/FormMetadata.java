// Stand-in for the platform: a form's runtime metadata: the entity it stores its data in.
package kd.bos.metadata.form;

import standin.Meta;

public class FormMetadata {
    private final String number;

    public FormMetadata(String number) {
        this.number = number;
    }

    /** The id (the number) of the form's entity. */
    public String getEntityId() {
        return Meta.entityOf(number);
    }
}
