/*
 * Plain holder for a coordinate with a name and a description; its public fields default to zero
 * and empty strings.
 */
package at.obvenor.Limagegroup.map.geo;

/**
 * 封装文件
 */
public class MapPoint {

    public double latitude = 0, longitude = 0;
    public String name = "", description = "";
    /**
     * Only the four-argument constructor clears this flag.
     */
    private boolean empty = true;

    public MapPoint() {
    }

    /**
     * 常规构造函数
     *
     * @param _lat
     * @param _lng
     */
    public MapPoint(double _lat, double _lng, String _name, String _description) {
        this.latitude = _lat;
        this.longitude = _lng;
        this.name = _name;
        this.description = _description;

        empty = false;
    }

}
