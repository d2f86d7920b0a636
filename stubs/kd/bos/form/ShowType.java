// Stand-in for the platform: where a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, InContainer, MainNewTabPage
}
