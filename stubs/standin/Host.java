// Stand-in for the platform: opens forms. The kind of view follows the show parameter and the
// form's metadata: a list, a bill (or base data) form, a report, or a plain dynamic form; the
// pages embedded in its containers open with it.
package standin;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

public final class Host {
    private Host() {
    }

    /** Opens a form for a parent view (null for a page the user opens); null when its opening was cancelled. */
    public static FormView show(FormShowParameter parameter, IFormView parent) {
        FormView view;
        String kind = Meta.kind(parameter.getFormId());
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter, parent);
        } else if ("bill".equals(kind) || "base".equals(kind)) {
            view = new BillView(parameter, parent);
        } else if ("report".equals(kind)) {
            view = new ReportView(parameter, parent);
        } else {
            view = new FormView(parameter, parent);
        }
        if (!view.open()) {
            return null;
        }
        // the pages embedded in the form's containers ("embeds": {container: form}) open with it
        JSONObject embeds = Meta.get(view.getFormId()).getJSONObject("embeds");
        for (String container : embeds == null ? Collections.<String>emptySet() : embeds.keySet()) {
            FormShowParameter embedded = new FormShowParameter();
            embedded.setFormId(embeds.getString(container));
            embedded.getOpenStyle().setShowType(ShowType.InContainer);
            embedded.getOpenStyle().setTargetKey(container);
            view.showForm(embedded);
        }
        return view;
    }

    /** Clears the store, the session and the recorded output. */
    public static void reset() {
        Store.reset();
        kd.bos.mvc.SessionManager.reset();
        Client.reset();
    }
}
