package at.obvenor.LCustomClass;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries a map as one Serializable intent extra. The map and its values must be serializable
 * themselves (HashMap, ArrayList, String, numbers), as the group and publicFlag maps are.
 */
public class SerializableMap implements Serializable {
    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
