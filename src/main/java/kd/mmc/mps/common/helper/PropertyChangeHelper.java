/*
 * Keeps a page-cache flag that makes value-change handlers return early. stopPropertyChange sets
 * it, releasePropertyChange removes it, and isStopPropertyChange tests it.
 */
package kd.mmc.mps.common.helper;

import kd.bos.form.IPageCache;

/**
 * 页面缓存中的“暂停值改变处理”标记：批量赋值期间插件的 propertyChanged 直接返回。
 */
public class PropertyChangeHelper {

    private static final String STOP_PROPERTY_CHANGE = "stoppropertychange";

    public static boolean isStopPropertyChange(IPageCache pageCache) {
        // Only the exact value "1" counts as stopped; a missing key means changes are handled
        // normally.
        return "1".equals(pageCache.get(STOP_PROPERTY_CHANGE));
    }

    public static void stopPropertyChange(IPageCache pageCache) {
        pageCache.put(STOP_PROPERTY_CHANGE, "1");
    }

    public static void releasePropertyChange(IPageCache pageCache) {
        pageCache.remove(STOP_PROPERTY_CHANGE);
    }
}
