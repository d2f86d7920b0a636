// Stand-in for the platform: the runner, which does the host's part. It reads a scenario (JSON):
// the current user and organization, records to put in the store, the form to open and the
// user's steps; it prints what each view sends to the client, and what the scenario asks to see.
package standin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Runner {
    private final PrintStream out;
    private FormView root;
    private int printed;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <scenario.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.exit(new Runner(System.out).run(text));
    }

    /** Runs a scenario; 0 when every step was performed, 1 when one could not be. */
    public int run(String scenarioText) {
        JSONObject scenario = JSON.parseObject(scenarioText, Feature.OrderedField);
        Host.reset();
        int step = 0;
        try {
            RequestContext.set(scenario.getLongValue("user"), scenario.getLongValue("org"));
            JSONObject records = scenario.getJSONObject("records");
            if (records != null) {
                store(records);
            }
            // The open spec is echoed before the form opens, so a failure to open is printed after
            // its line.
            out.println("open: " + scenario.getJSONObject("open").toJSONString());
            root = open(scenario.getJSONObject("open"));
            flush();
            JSONArray steps = scenario.getJSONArray("steps");
            // The step stays 0 while the form opens, so an error there is reported as step 0; a
            // missing steps array runs no steps.
            for (step = 1; steps != null && step <= steps.size(); step++) {
                JSONObject action = steps.getJSONObject(step - 1);
                out.println("step " + step + ": " + action.toJSONString());
                try {
                    perform(action);
                } catch (KDBizException e) {
                    // the host shows a business error a plug-in throws, and the user goes on
                    Client.record(target(action.getString("view")), "error: " + e.getMessage());
                }
                flush();
            }
            return 0;
        } catch (RuntimeException e) {
            flush();
            out.println("error at step " + step + ": " + e);
            return 1;
        }
    }

    /** Stores a scenario's records: arrays of records by entity. */
    public static void store(JSONObject records) {
        for (String entity : records.keySet()) {
            for (Object record : records.getJSONArray(entity)) {
                Store.save(Store.fromJson(entity, (JSONObject) record));
            }
        }
    }

    /** Opens the scenario's form: {"form": number} or {"list": entity}, with pk, params, appId, status, plugins (added
     * to the form's), pageCache (values in its page cache before it opens) and parent (the open of a page that
     * shows this form in a container). */
    public static FormView open(JSONObject open) {
        FormShowParameter parameter;
        if (open.containsKey("list")) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(open.getString("list"));
            list.setFormId(open.getString("form"));
            parameter = list;
        } else {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(open.getString("form"));
            bill.setPkId(open.get("pk"));
            parameter = bill;
        }
        parameter.setAppId(open.getString("appId"));
        if (open.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(open.getString("status")));
        }
        if (open.containsKey("params")) {
            parameter.getCustomParams().putAll(open.getJSONObject("params"));
        }
        for (String plugin : Meta.strings(open, "plugins")) {
            parameter.addCustPlugin(plugin);
        }
        if (open.containsKey("pageCache")) {
            JSONObject cache = open.getJSONObject("pageCache");
            for (String key : cache.keySet()) {
                SessionManager.getCurrent().getPageCache(parameter.getPageId()).put(key, cache.getString(key));
            }
        }
        FormView view;
        if (open.containsKey("parent")) {
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The parent is opened first, recursively, and it shows this form; the view is then
            // looked up by this form's page id.
            open(open.getJSONObject("parent")).showForm(parameter);
            view = (FormView) SessionManager.getCurrent().getView(parameter.getPageId());
        } else {
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view = Host.show(parameter, null);
        }
        if (view == null) {
            throw new IllegalStateException("the form did not open");
        }
        return view;
    }

    /** The view a step addresses: by page id, else the newest open view of that form; the opened form by default. */
    private FormView target(String name) {
        if (name == null) {
            return root;
        }
        IFormView byPage = SessionManager.getCurrent().getView(name);
        if (byPage != null) {
            return (FormView) byPage;
        }
        List<IFormView> views = SessionManager.getCurrent().getViews();
        // The search runs from newest to oldest, so the view of that form opened most recently
        // wins.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i) instanceof FormView && name.equals(((FormView) views.get(i)).getFormId())) {
                return (FormView) views.get(i);
            }
        }
        throw new IllegalStateException("no open view " + name);
    }

    private void perform(JSONObject action) {
        FormView view = target(action.getString("view"));
        // -1 when the step gives no row.
        int row = action.containsKey("row") ? action.getIntValue("row") : -1;
        if (action.containsKey("set")) {
            Object value = action.get("value");
            // A JSON array value is passed on as an Object array.
            view.setFieldValue(action.getString("set"), value instanceof JSONArray ? ((JSONArray) value).toArray() : value, row);
        } else if (action.containsKey("select")) {
            ((ListView) view).requireShown(action.getJSONArray("select").toArray());
            ((ListView) view).select(action.getJSONArray("select").toArray());
        } else if (action.containsKey("pick")) {
            ((ListView) view).pick(action.getJSONArray("pick").toArray());
        } else if (action.containsKey("item")) {
            // The toolbar defaults to toolbarap when the step names none.
            view.clickItem(action.containsKey("toolbar") ? action.getString("toolbar") : "toolbarap", action.getString("item"));
        } else if (action.containsKey("click")) {
            view.clickButton(action.getString("click"));
        } else if (action.containsKey("op")) {
            view.invokeOperation(action.getString("op"));
        } else if (action.containsKey("rowClick")) {
            view.clickEntryRow(action.getString("rowClick"), row);
        } else if (action.containsKey("hyperlink")) {
            if (view instanceof ListView) {
                ((ListView) view).clickListHyperlink(action.getString("hyperlink"), row);
            } else {
                view.clickHyperlink(action.getString("hyperlink"), row);
            }
        } else if (action.containsKey("search")) {
            JSONObject values = action.getJSONObject("search");
            java.util.Map<String, List<Object>> byField = new java.util.LinkedHashMap<>();
            for (String field : values.keySet()) {
                byField.put(field, new java.util.ArrayList<>(values.getJSONArray(field)));
            }
            ((ListView) view).search(byField);
        } else if (action.containsKey("scheme")) {
            ((ListView) view).chooseScheme(action.getString("scheme"));
        } else if (action.containsKey("tab")) {
            ((kd.bos.form.container.Tab) view.getControl(action.containsKey("control") ? action.getString("control") : "tabap"))
                    .select(action.getString("tab"));
        } else if (action.containsKey("filterLookup")) {
            ((ListView) view).openFilterLookup(action.getString("filterLookup"), action.getString("entity"));
        } else if (action.containsKey("listRowClick")) {
            ((ListView) view).clickListRow(action.getIntValue("listRowClick"));
        } else if (action.containsKey("lookup")) {
            if (action.containsKey("choose")) {
                view.chooseInLookup(action.getString("lookup"), row, action.getJSONArray("choose").toArray());
            } else {
                view.openLookup(action.getString("lookup"), row);
            }
        } else if (action.containsKey("answer")) {
            view.answerConfirm(MessageBoxResult.valueOf(action.getString("answer")));
        } else if (action.containsKey("close")) {
            // The return data is sent to the parent before close is called.
            if (action.containsKey("returnData")) {
                view.returnDataToParent(action.get("returnData"));
            }
            view.close();
        } else if (action.containsKey("custom")) {
            view.fireCustomEvent(action.getString("custom"), action.getString("event"), action.getString("args"));
        } else if (action.containsKey("callbacks")) {
            view.runClientCallBacks();
        } else if (action.containsKey("addRow")) {
            view.getModel().batchCreateNewEntryRow(action.getString("addRow"),
                    action.containsKey("count") ? action.getIntValue("count") : 1);
        } else if (action.containsKey("print")) {
            print(view, action);
        } else {
            throw new IllegalStateException("unknown step " + action.toJSONString());
        }
    }

    private void print(FormView view, JSONObject action) {
        String what = action.getString("print");
        if ("model".equals(what)) {
            out.println("  model of " + view + ": " + view.modelJson());
        } else if ("pagecache".equals(what)) {
            out.println("  page cache of " + view + ": " + JSON.toJSONString(view.getPageCache().getAll()));
        } else if ("filter".equals(what)) {
            kd.bos.filter.FilterContainer panel = view.getControl("filtercontainerap");
            JSONObject shown = new JSONObject(true);
            // Only the first filter value of each field is shown.
            panel.getControlFilters().getFiltersListMap().forEach((field, filters) -> shown.put(field, filters.get(0).getValue()));
            out.println("  filter panel of " + view + ": scheme=" + panel.getSchemeId() + " " + shown.toJSONString());
        } else if ("records".equals(what)) {
            String entity = action.getString("entity");
            out.println("  records of " + entity + ":");
            for (DynamicObject record : Store.query(entity)) {
                out.println("    " + Store.toJson(record));
            }
        } else {
            throw new IllegalStateException("cannot print " + what);
        }
    }

    /** Prints what the views sent since the last print. */
    private void flush() {
        List<Client.Entry> entries = Client.entries();
        // printed is kept across calls, so each entry is printed once, in order.
        for (; printed < entries.size(); printed++) {
            out.println("  " + entries.get(printed));
        }
    }
}
