/*
 * Base class for order-pool bill edit plugins. It connects this plugin to the F7 selection of
 * named base-data fields, and subclasses override beforeF7Select to react.
 */
package kd.mmc.mps.formplugin.orderpool;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 功能描述 订单池编辑表单插件基类：子类先调用super的事件处理，并通过addBeforeF7SelectListener注册基础资料F7选择事件
 */
public class OrderPoolBaseEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Does nothing here, so a field is changed only by a subclass override.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    /**
     * 在给定标识的基础资料字段上注册本插件的F7选择事件
     * @param keys 字段标识
     */
    protected void addBeforeF7SelectListener(String... keys) {
        // A key whose control is missing or is not a base-data edit fails the instanceof check and
        // is skipped without any error.
        for (String key : keys) {
            Control control = this.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(this);
            }
        }
    }
}
