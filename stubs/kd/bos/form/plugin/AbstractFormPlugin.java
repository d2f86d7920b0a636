// Stand-in for the platform: the base of form plug-ins. The view calls the event methods below in
// the platform's order; each does nothing until a plug-in overrides it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin implements IDataModelChangeListener, ClickListener, ItemClickListener {
    private IFormView view;

    /** The host hands the plug-in its view. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof Toolbar) {
                ((Toolbar) control).addItemClickListener(this);
            } else if (control instanceof FloatMenu) {
                ((FloatMenu) control).addItemClickListener(this);
            }
        }
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void clientCallBack(ClientCallBackEvent e) {
    }

    public void customEvent(CustomEventArgs e) {
    }
}
