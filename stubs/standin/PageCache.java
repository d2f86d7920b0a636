// Stand-in for the platform: the page cache of one page.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> bigObjects = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    /**
     * Returns a copy of the plain values only; big objects are left out.
     */
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}
