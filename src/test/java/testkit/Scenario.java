package testkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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

    public static List<String> sent(FormView view) {
        return Client.of(view);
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

    public static JSONObject json(String text) {
        return JSON.parseObject(text);
    }
}
