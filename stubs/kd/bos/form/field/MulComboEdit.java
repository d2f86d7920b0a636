// Stand-in for the platform: the edit control of a multi-select drop-down field.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
