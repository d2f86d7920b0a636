// Stand-in for the platform: an open form. It creates the plug-ins registered in the form's
// metadata, runs the lifecycle in the platform's order, performs the user's actions (the host's
// part) and records everything it sends to the client.
package kd.bos.mvc.form;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import standin.Client;
import standin.Host;
import standin.Meta;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
            "kd.bos.form.cardentry.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.filter.", "kd.bos.ext.form.control."};

    protected final FormShowParameter parameter;
    protected final String formId;
    protected final JSONObject meta;
    protected final IFormView parent;
    protected AbstractFormDataModel model;
    private final IPageCache pageCache;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;
    private int carried;

    public FormView(FormShowParameter parameter, IFormView parent) {
        this(parameter, parent, parameter.getFormId(), parameter.getFormId());
    }

    /** A view of a form (its metadata) whose model holds a record of an entity. */
    protected FormView(FormShowParameter parameter, IFormView parent, String formId, String entity) {
        this.parameter = parameter;
        this.parent = parent;
        this.formId = formId;
        this.meta = Meta.get(formId);
        if (parameter.getCaption() == null) {
            parameter.setCaption(meta.getString("name"));
        }
        this.pageCache = SessionManager.getCurrent().getPageCache(parameter.getPageId());
        this.model = new FormDataModel(Meta.type(entity));
    }

    public String getFormId() {
        return formId;
    }

    /** The plug-in classes of this form: those in its metadata, then those added to the show parameter. */
    protected List<String> pluginClasses() {
        List<String> classes = Meta.strings(meta, "plugins");
        classes.addAll(parameter.getCustPlugins());
        return classes;
    }

    // ---------- lifecycle ----------

    /** Opens the form; false when a plug-in cancelled the opening. */
    public boolean open() {
        SessionManager.getCurrent().register(this);
        for (String className : pluginClasses()) {
            try {
                Constructor<?> constructor = Class.forName(className).getConstructor();
                AbstractFormPlugin plugin = (AbstractFormPlugin) constructor.newInstance();
                plugin.setView(this);
                plugins.add(plugin);
                model.addDataModelChangeListener(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        pluginsCreated();
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            Client.record(this, "open cancelled" + (preOpen.getCancelMessage() == null ? "" : ": " + preOpen.getCancelMessage()));
            SessionManager.getCurrent().remove(getPageId());
            closed = true;
            return false;
        }
        loadData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        bindData();
        fire(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    /** Called once the plug-ins exist, before registerListener. */
    protected void pluginsCreated() {
    }

    /** A new record; bills load theirs by pk instead. */
    protected void loadData() {
        model.createNewData();
        fire(p -> p.afterCreateNewData(new EventObject(this)));
    }

    protected void bindData() {
    }

    /** Calls an event on every plug-in, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Calls an event on the plug-ins of one class (the target of a callback). */
    private void fire(String className, Consumer<AbstractFormPlugin> event) {
        fire(p -> {
            if (className == null || p.getClass().getName().equals(className)) {
                event.accept(p);
            }
        });
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---------- IFormView ----------

    public String getPageId() {
        return parameter.getPageId();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** The control of a key: as named in the metadata's controls, or by the kind of its field. */
    protected Control createControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        if (declared != null && declared.containsKey(key)) {
            return newControl(declared.getString(key));
        }
        DynamicProperty property = model.getDataEntityType().findProperty(key);
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        if (property instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (property instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof MulComboProp) {
            return new MulComboEdit();
        }
        if (property instanceof ComboProp) {
            return new ComboEdit();
        }
        if (property instanceof DateTimeProp) {
            return new DateEdit();
        }
        if (property instanceof DecimalProp) {
            return new DecimalEdit();
        }
        return property == null ? null : property.getName().equals("id") ? new FieldEdit() : new TextEdit();
    }

    private static Control newControl(String className) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + className).getConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("unknown control class " + className);
    }

    /** The client proxy: control method calls are recorded. */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (key, method, args) ->
                    Client.record(this, "invokeControlMethod " + key + " " + method + " " + json(args));
        }
        return null;
    }

    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        child.setParentFormId(formId);
        Client.record(this, "showForm " + describe(child));
        Host.show(child, this);
    }

    private static String describe(FormShowParameter p) {
        StringBuilder text = new StringBuilder();
        if (p instanceof ListShowParameter) {
            text.append("list ").append(((ListShowParameter) p).getBillFormId());
            if (p.getFormId() != null) {
                text.append(" form ").append(p.getFormId());
            }
        } else {
            text.append(p.getFormId());
        }
        if (p instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) p).getPkId() != null) {
            text.append(" pk=").append(((kd.bos.bill.BillShowParameter) p).getPkId());
        }
        text.append(' ').append(p.getOpenStyle().getShowType());
        if (p.getOpenStyle().getTargetKey() != null) {
            text.append(" target=").append(p.getOpenStyle().getTargetKey());
        }
        if (p.getStatus() != OperationStatus.ADDNEW) {
            text.append(" status=").append(p.getStatus());
        }
        if (!p.getCustomParams().isEmpty()) {
            text.append(" params=").append(json(p.getCustomParams()));
        }
        return text.append(" page=").append(p.getPageId()).toString();
    }

    public static String json(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.MapSortField,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    public void showTipNotification(String message) {
        Client.record(this, "tip: " + message);
    }

    public void showSuccessNotification(String message) {
        Client.record(this, "success: " + message);
    }

    public void showErrorNotification(String message) {
        Client.record(this, "error: " + message);
    }

    public void showMessage(String message) {
        Client.record(this, "message: " + message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        Client.record(this, "confirm " + options + " " + listener.getCallBackId() + ": " + message);
    }

    public void showOperationResult(OperationResult result) {
        Client.record(this, "operationResult: " + result);
    }

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        String type = standin.Operations.type(formId, operationKey);
        FormOperate operate = new FormOperate(operationKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            Client.record(this, "operation " + operationKey + ": cancelled");
            return result;
        }
        execute(type, result);
        Client.record(this, "operation " + operationKey + ": " + result);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operationKey, result)));
        return result;
    }

    /** What an operation type does on this view; other types do nothing but the events. */
    protected void execute(String type, OperationResult result) {
        if ("close".equals(type)) {
            close();
        } else if ("refresh".equals(type)) {
            updateView();
        }
    }

    public void updateView() {
        Client.record(this, "updateView");
    }

    public void updateView(String key) {
        Client.record(this, "updateView " + key);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
        Client.record(this, "visible " + value + " " + Arrays.toString(keys));
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
        Client.record(this, "enable " + value + " " + Arrays.toString(keys));
    }

    /** The visibility last set on a control (true when never set). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Whether a control is enabled (true when never set). */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Client.record(this, "controlMetadata " + key + " " + json(metadata));
    }

    /** Sends to the client, with this view's response, what the given view has queued so far. */
    public void sendFormAction(IFormView view) {
        // Only the other view's current record count is stored, readable through its carried(),
        // and nothing is sent; the platform pushes that view's pending client actions out with the
        // current response.
        if (view instanceof FormView) {
            ((FormView) view).carried = Client.of(view).size();
        }
    }

    /** How many of the things this view recorded another view's sendFormAction has carried to the client. */
    public int carried() {
        return carried;
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        closed = true;
        Client.record(this, "close" + (returnData == null ? "" : " returnData=" + json(returnData)));
        SessionManager.getCurrent().remove(getPageId());
        if (parameter.getCloseCallBack() != null && parent instanceof FormView) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            ((FormView) parent).fire(parameter.getCloseCallBack().getClassName(), p -> p.closedCallBack(event));
        }
    }

    public void showLoading(LocaleString text) {
        Client.record(this, "showLoading " + text);
    }

    public void hideLoading() {
        Client.record(this, "hideLoading");
    }

    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
        Client.record(this, "clientCallBack " + name + " in " + milliseconds + "ms");
    }

    // ---------- the user's actions (the host's part) ----------

    public void setFieldValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    public void clickButton(String key) {
        Control control = require(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : control.listeners(ClickListener.class)) {
            listener.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener listener : control.listeners(ClickListener.class)) {
                listener.click(new EventObject(control));
            }
        }
    }

    /** Clicks an item of a toolbar or menu: beforeItemClick, then itemClick, then its operation if it has one. */
    public void clickItem(String toolbarKey, String itemKey) {
        Control toolbar = require(toolbarKey);
        JSONObject items = meta.getJSONObject("items");
        String operation = items == null ? null : items.getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        for (ItemClickListener listener : toolbar.listeners(ItemClickListener.class)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener listener : toolbar.listeners(ItemClickListener.class)) {
            listener.itemClick(new ItemClickEvent(toolbar, itemKey));
        }
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    public void clickEntryRow(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        Control grid = require(entryKey);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(row < 0 ? new int[0] : new int[]{row});
        }
        for (RowClickEventListener listener : grid.listeners(RowClickEventListener.class)) {
            listener.entryRowClick(new RowClickEvent(grid, row));
        }
    }

    public void clickHyperlink(String key, int row) {
        Control control = require(key);
        for (HyperLinkClickListener listener : control.listeners(HyperLinkClickListener.class)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(control, key, row));
        }
    }

    /**
     * Opens the lookup of a reference field: the listeners may narrow its list or cancel it. Gives
     * the lookup list, whose rows are those offered, or null when cancelled.
     */
    public ListView openLookup(String key, int row) {
        Control control = require(key);
        BasedataProp property = (BasedataProp) model.getDataEntityType().findProperty(key);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(property.getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, lookup);
        for (BeforeF7SelectListener listener : control.listeners(BeforeF7SelectListener.class)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            Client.record(this, "lookup " + key + " cancelled");
            return null;
        }
        return showLookup(key, lookup);
    }

    /** Opens a lookup list (modal) for a field of this view; the list's filters limit the rows offered. */
    protected ListView showLookup(String key, ListShowParameter lookup) {
        lookup.setLookUp(true);
        lookup.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        lookup.setParentPageId(getPageId());
        lookup.setParentFormId(formId);
        Client.record(this, "lookup " + key + " page=" + lookup.getPageId());
        return (ListView) Host.show(lookup, this);
    }

    /** The user picks records offered by a lookup: the lookup closes and the field gets them. */
    public void chooseInLookup(String key, int row, Object... pks) {
        ListView lookup = openLookup(key, row);
        if (lookup == null) {
            return;
        }
        lookup.requireShown(pks);
        lookup.close();
        model.setValue(key, model.getDataEntityType().findProperty(key) instanceof MulBasedataProp ? pks : pks[0], row);
    }

    public void answerConfirm(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm box is open on " + formId);
        }
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        Client.record(this, "answer " + result);
        fire(listener.getClassName(), p -> p.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result)));
    }

    /** A custom control raises an event on the client. */
    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        Control control = require(key);
        fire(p -> p.customEvent(new kd.bos.form.events.CustomEventArgs(control, key, eventName, eventArgs)));
    }

    /** The callbacks the plug-ins queued with the client come back, in order. */
    public void runClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            String name = clientCallBacks.remove(0);
            fire(p -> p.clientCallBack(new ClientCallBackEvent(this, name)));
        }
    }

    protected Control require(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalStateException("form " + formId + " has no control " + key);
        }
        return control;
    }

    /** The model's header and entries as JSON, references by id. */
    public JSONObject modelJson() {
        DynamicObject data = model.getDataEntity();
        JSONObject json = standin.Store.toJson(data);
        return json;
    }

    @Override
    public String toString() {
        return formId + " " + getPageId();
    }
}
