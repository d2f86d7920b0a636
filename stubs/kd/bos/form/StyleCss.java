// Stand-in for the platform: the size of a shown form (the stand-in shows no sizes).
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
