// Stand-in for the platform: the edit control of a field of its kind.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
