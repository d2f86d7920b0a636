package testkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import standin.Client;
import standin.Host;
import standin.Runner;
import standin.Store;

/** Test setup through the runner's host: a fresh store and session, records, and forms opened as the runner opens them. */
public final class Scenario {
    private Scenario() {
    }

    public static void reset(long user, long org) {
        Host.reset();
        RequestContext.set(user, org);
    }

    /** Stores records of an entity given as JSON objects. */
    public static void put(String entity, String... records) {
        for (String record : records) {
            Store.save(Store.fromJson(entity, JSON.parseObject(record)));
        }
    }

    /** Opens a form as the runner's "open" does, e.g. {"list":"mps_prodquota"}. */
    public static FormView open(String open) {
        return Runner.open(JSON.parseObject(open));
    }

    /** The texts a view sent, in order. */
    public static List<String> sent(IFormView view) {
        return Client.of(view);
    }

    /** The texts the view of a page sent, in order, also when its opening was cancelled and no view is left. */
    public static List<String> sent(String pageId) {
        return Client.entries().stream().filter(e -> e.pageId.equals(pageId)).map(e -> e.text).collect(Collectors.toList());
    }

    /** The last text a view sent. */
    public static String last(IFormView view) {
        List<String> sent = sent(view);
        return sent.get(sent.size() - 1);
    }

    /** How often the cards of a scene page were refreshed. */
    public static long cardRefreshes(IFormView page) {
        return sent(page).stream().filter("operation cardrefresh: success"::equals).count();
    }

    /** The newest open view: the dialog or list an action opened. */
    public static FormView newest() {
        List<IFormView> views = SessionManager.getCurrent().getViews();
        return (FormView) views.get(views.size() - 1);
    }

    /** The newest open view of a form. */
    public static FormView newest(String formId) {
        List<IFormView> views = SessionManager.getCurrent().getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (formId.equals(((FormView) views.get(i)).getFormId())) {
                return (FormView) views.get(i);
            }
        }
        return null;
    }

    /** The newest open view, a dialog, returns its data to its parent and closes. */
    public static void choose(Object returnData) {
        FormView dialog = newest();
        dialog.returnDataToParent(returnData);
        dialog.close();
    }

    /** Stores the records of a test resource laid out as a scenario's "records": arrays of records by entity. */
    public static void load(String resource) {
        try (InputStream in = Scenario.class.getResourceAsStream("/" + resource)) {
            Runner.store(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObject record(String entity, Object id) {
        return Store.load(entity, id);
    }

    /** A field's values on the rows of an entry in a view's model, references given by their ids. */
    public static List<Object> column(IFormView view, String entry, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            values.add(row.get(field) instanceof DynamicObject ? ((DynamicObject) row.get(field)).getPkValue() : row.get(field));
        }
        return values;
    }

    /** A field's value in a view's model, a reference given by its id. */
    public static Object value(IFormView view, String key) {
        Object value = view.getModel().getValue(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static JSONObject json(String text) {
        return JSON.parseObject(text);
    }
}
