/*
 * Keeps string pairs in insertion order with a key list beside a HashMap. Putting a key twice
 * lists it twice while the map keeps the last value.
 */
package at.obvenor.LCustomClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderedStringMap {
    private List<String> keys = new ArrayList<>();
    private Map valueMap = new HashMap();

    // 向有序Map中放入数据
    public void putEntry(String key, String value) {
        keys.add(key);
        valueMap.put(key, value);
    }

    public List<String> getKeys() {
        return keys;
    }

    // 依据key取得Value
    public String getValue(String key) {
        // An absent key makes get return null, so toString throws NullPointerException.
        return valueMap.get(key).toString();
    }
}
