// Stand-in for the platform: the per-page key/value cache of a view.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    Map<String, String> getAll();
}
