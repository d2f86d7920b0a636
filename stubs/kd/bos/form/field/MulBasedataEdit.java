// Stand-in for the platform: the edit control of a multi-select reference field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
