// Stand-in for the platform: the open pages of the session, with their page caches.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import standin.PageCache;

public class SessionManager {
    /**
     * This stub keeps one instance for the whole process, while the platform's getCurrent gives
     * the manager of the current session.
     */
    private static final SessionManager CURRENT = new SessionManager();
    private static int pages;
    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private final Map<String, IPageCache> caches = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public static synchronized String newPageId() {
        return "page" + (++pages);
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** The page cache of a page, there before the page opens. */
    public IPageCache getPageCache(String pageId) {
        return caches.computeIfAbsent(pageId, k -> new PageCache());
    }

    public void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    public List<IFormView> getViews() {
        return new ArrayList<>(views.values());
    }

    public static synchronized void reset() {
        CURRENT.views.clear();
        CURRENT.caches.clear();
        pages = 0;
    }
}
