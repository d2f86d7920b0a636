// Stand-in for the platform: what the views send to the client, recorded in order.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public final class Client {
    /** One thing a view sent: its page, its form and what it was. */
    public static final class Entry {
        public final String pageId;
        public final String formId;
        public final String text;

        Entry(String pageId, String formId, String text) {
            this.pageId = pageId;
            this.formId = formId;
            this.text = text;
        }

        @Override
        public String toString() {
            return "[" + formId + " " + pageId + "] " + text;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private Client() {
    }

    public static synchronized void record(IFormView view, String text) {
        String formId = view instanceof FormView ? ((FormView) view).getFormId() : String.valueOf(view);
        ENTRIES.add(new Entry(view == null ? "-" : view.getPageId(), formId, text));
    }

    public static synchronized List<Entry> entries() {
        return new ArrayList<>(ENTRIES);
    }

    /** The texts one view sent, in order. */
    public static synchronized List<String> of(IFormView view) {
        List<String> texts = new ArrayList<>();
        for (Entry entry : ENTRIES) {
            if (entry.pageId.equals(view.getPageId())) {
                texts.add(entry.text);
            }
        }
        return texts;
    }

    public static synchronized void reset() {
        ENTRIES.clear();
    }
}
