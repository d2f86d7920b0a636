// Stand-in for the platform: an open list. It loads the rows of its entity through the filters
// its plug-ins set in setFilter, and holds the shown rows and the user's selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Client;
import standin.Meta;
import standin.Operations;
import standin.Store;

public class ListView extends FormView implements IListView {
    private final String entity;
    private final boolean ownForm;
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Object> selection = new ArrayList<>();

    public ListView(ListShowParameter parameter, IFormView parent) {
        this(parameter, parent, listForm(parameter));
    }

    private ListView(ListShowParameter parameter, IFormView parent, String formId) {
        super(parameter, parent, formId, entityOf(parameter, formId));
        this.entity = entityOf(parameter, formId);
        this.ownForm = !formId.equals(entity) && "list".equals(Meta.kind(formId));
    }

    /** The list form: the one named in the show parameter when it has metadata, else the entity's own. */
    private static String listForm(ListShowParameter parameter) {
        String formId = parameter.getFormId();
        return formId != null && Meta.find(formId) != null ? formId : parameter.getBillFormId();
    }

    private static String entityOf(ListShowParameter parameter, String formId) {
        return parameter.getBillFormId() != null ? Meta.entityOf(parameter.getBillFormId()) : Meta.entityOf(formId);
    }

    @Override
    protected List<String> pluginClasses() {
        List<String> classes = Meta.strings(meta, ownForm ? "plugins" : "listPlugins");
        classes.addAll(parameter.getCustPlugins());
        return classes;
    }

    @Override
    protected void pluginsCreated() {
        Control toolbar = getControl("toolbarap");
        fire(p -> ((Toolbar) toolbar).addItemClickListener(p));
    }

    @Override
    protected void loadData() {
    }

    /** The filter panel is set up (filterContainerInit), then the rows load. */
    @Override
    protected void bindData() {
        if (listParameter().isShowFilter()) {
            FilterContainer container = getControl("filtercontainerap");
            FilterContainerInitArgs args = new FilterContainerInitArgs(container.columns("common", meta),
                    container.columns("fast", meta), container.columns("scheme", meta));
            fireList(p -> p.filterContainerInit(args));
        }
        load();
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("toolbarap".equals(key)) {
            return new Toolbar();
        }
        if ("filtercontainerap".equals(key)) {
            return new FilterContainer();
        }
        return super.createControl(key);
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) parameter;
    }

    /** The filters the list itself holds before the plug-ins add theirs. */
    protected List<QFilter> ownFilters() {
        List<QFilter> filters = listParameter().getListFilterParameter().all();
        BillList billList = getControl("billlistap");
        filters.addAll(billList.getFilterParameter().getQFilters());
        if (listParameter().getUseOrgId() != null && meta.getString("mainOrg") != null) {
            filters.add(new QFilter(meta.getString("mainOrg"), "=", listParameter().getUseOrgId()));
        }
        for (List<ControlFilter> fieldFilters : getControlFilters().getFiltersListMap().values()) {
            for (ControlFilter filter : fieldFilters) {
                filters.add(new QFilter(filter.getFieldName(), "in", filter.getValue()));
            }
        }
        return filters;
    }

    /** Calls an event on the list plug-ins, in order. */
    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Loads the rows: the plug-ins' setFilter, then the query; the selection is cleared. */
    public void load() {
        SetFilterEvent event = new SetFilterEvent(getControl("billlistap"), ownFilters());
        fireList(p -> p.setFilter(event));
        rows = Store.query(entity, event.getMergeQFilters().toArray(new QFilter[0]));
        selection.clear();
        Client.record(this, "rows " + entity + " " + getRowIds());
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<Object> getRowIds() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    public String getEntityTypeId() {
        return entity;
    }

    public String getBillFormId() {
        return entity;
    }

    /** Selects the shown rows with these pks (others are left out); no pk clears the selection. */
    public void select(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            Object id = Store.idOf(pk);
            if (getRowIds().contains(id) && !selection.contains(id)) {
                selection.add(id);
            }
        }
    }

    public void selectIndexes(int... indexes) {
        selection.clear();
        for (int index : indexes) {
            if (index >= 0 && index < rows.size()) {
                selection.add(rows.get(index).getPkValue());
            }
        }
    }

    /** Fails unless the list shows a row of each of these pks. */
    public void requireShown(Object... pks) {
        for (Object pk : pks) {
            if (!getRowIds().contains(Store.idOf(pk))) {
                throw new IllegalStateException("row " + pk + " is not shown");
            }
        }
    }

    /** The user picks shown rows in a lookup list and confirms: the list closes, returning them. */
    public void pick(Object... pks) {
        requireShown(pks);
        select(pks);
        close();
    }

    public void unselect(String pk) {
        selection.remove(Store.idOf(pk));
    }

    private ListSelectedRow selectedRow(DynamicObject record) {
        ListSelectedRow row = new ListSelectedRow(record.getPkValue());
        if (record.containsProperty("number")) {
            row.setNumber(record.getString("number"));
        } else if (record.containsProperty("billno")) {
            row.setNumber(record.getString("billno"));
        }
        if (record.containsProperty("name")) {
            row.setName(record.getString("name"));
        }
        row.setRowKey(rows.indexOf(record));
        return row;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (DynamicObject record : rows) {
            if (selection.contains(record.getPkValue())) {
                selected.add(selectedRow(record));
            }
        }
        return selected;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject record : rows) {
            all.add(selectedRow(record));
        }
        return all;
    }

    public ControlFilters getControlFilters() {
        return ((FilterContainer) getControl("filtercontainerap")).getControlFilters();
    }

    /** The organizations chosen in the filter panel on the list's main organization ("mainOrg" in its metadata). */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgs = new ArrayList<>();
        List<ControlFilter> filters = getControlFilters().getFiltersListMap().get(meta.getString("mainOrg"));
        if (filters != null) {
            for (Object org : filters.get(0).getValue()) {
                orgs.add(Long.valueOf(String.valueOf(org)));
            }
        }
        return orgs;
    }

    public void refresh() {
        load();
    }

    /** A lookup closes with its selected rows as return data (the user's OK), unless other data was returned. */
    @Override
    public void close() {
        if (listParameter().isLookUp() && getReturnData() == null && !selection.isEmpty()) {
            returnDataToParent(getSelectedRows());
        }
        super.close();
    }

    /** Refresh reloads the rows; other operations run on each selected record (with none selected, as on a form). */
    @Override
    protected void execute(String type, OperationResult result) {
        if ("refresh".equals(type)) {
            load();
            return;
        }
        if (selection.isEmpty()) {
            super.execute(type, result);
            return;
        }
        for (Object pk : new ArrayList<>(selection)) {
            DynamicObject record = Store.load(entity, pk);
            if (record == null || !Operations.run(type, entity, record, result)) {
                super.execute(type, result);
                return;
            }
        }
    }

    // ---------- the user's actions (the host's part) ----------

    /** A click on a hyperlink column: the list plug-ins first; unless cancelled, the row's bill opens. */
    public void clickListHyperlink(String fieldName, int index) {
        DynamicObject record = rows.get(index);
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, index,
                selectedRow(record));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setPkId(record.getPkValue());
            bill.setStatus(OperationStatus.EDIT);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
    }

    /** The user searches with values in the filter panel's fast filters (field name to values). */
    public void search(java.util.Map<String, List<Object>> values) {
        FilterContainerFilterValues filterValues = new FilterContainerFilterValues();
        values.forEach(filterValues::addFastFilter);
        search(filterValues);
    }

    /** The user picks a saved filter scheme (a bos_filterscheme record) in the filter panel and searches with its values. */
    public void chooseScheme(String schemeId) {
        FilterContainer container = getControl("filtercontainerap");
        container.setSchemeId(schemeId);
        search(FilterContainerFilterValues.deSerialize(Store.load("bos_filterscheme", schemeId).getString("scheme")));
    }

    private void search(FilterContainerFilterValues filterValues) {
        FilterContainer container = getControl("filtercontainerap");
        container.setCachedFilterValues(filterValues);
        load();
    }

    /** Opens the lookup of a filter panel field referencing an entity; the plug-ins' filters limit the rows offered. */
    public ListView openFilterLookup(String fieldName, String refEntity) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(getControl("filtercontainerap"), refEntity);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(refEntity);
        lookup.getListFilterParameter().setQFilters(event.getCustomQFilters());
        return showLookup(fieldName, lookup);
    }

    public void clickListRow(int index) {
        ListRowClickEvent event = new ListRowClickEvent(getControl("billlistap"), index, selectedRow(rows.get(index)));
        fireList(p -> p.listRowClick(event));
    }
}
