// Stand-in for the Baidu location SDK's com.baidu.location.Poi (not served; see README "Stand-ins").
package com.baidu.location;

/** A place near a fix. */
public class Poi {
    private final String id;
    private final String name;
    private final double rank;

    Poi(String id, String name, double rank) {
        this.id = id;
        this.name = name;
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Poi{" + id + ", " + name + ", " + rank + "}";
    }
}
