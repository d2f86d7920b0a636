// Stand-in for the platform: an entry shown as cards; per-row properties and child visibility go
// to the client.
package kd.bos.form.cardentry;

import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.EntryGrid;
import standin.Client;

public class CardEntry extends EntryGrid {
    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        Client.record(getView(), "card " + key + "[" + row + "] " + JSON.toJSONString(properties));
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        Client.record(getView(), "card visible " + visible + " [" + row + "] " + Arrays.toString(keys));
    }
}
