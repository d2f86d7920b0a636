// Stand-in for the platform: hears clicks on a field shown as a hyperlink.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
