/*
 * Holds one place's type, name, street address with coordinates, local position, description and
 * timestamp. Each setter returns the same instance, so calls chain from create(), as in
 * Place.create().setName(n).setLocation(a, lat, lon). Fields never set keep their zero or empty
 * defaults.
 */
package at.obvenor.camera2;

public class Place {
    private int type = 0;
    private String name = "";
    private String address = "";
    private double latitude = 0.0f;
    private double longitude = 0.0f;
    private double altitude = 0.0f;
    private double x=0.0, y=0.0;
    private String description = "";
    private long startTime = 0;
    private long timestamp = 0;
    
    // create a new place
    public static Place create() {
    	return new Place();
    }
    
    public Place setType(int type) {
    	this.type = type;
    	return this;
    }
    
    public int getType() {
    	return this.type;
    }
    
    // this place's human-readable name
    public Place setName(String name) {
    	this.name = name;
    	return this;
    }
    
    public String getName() {
    	return this.name;
    }    
    
    // location street address. Empty if there is no location set
    public Place setLocation(String address, double lat, double longitude) {
        // Address and coordinates are stored together or cleared together: an empty address, or
        // latitude and longitude both below 1e-8, resets all three. For example, lat -12.0 with
        // longitude -77.0 counts as both below the bound and is cleared, while lat 48.2 with
        // longitude 16.4 is kept.
        if(address.equals("") || (lat < 0.00000001 && longitude < 0.00000001)) {
            this.address = "";
            this.latitude = 0.0;
            this.longitude = 0.0;
        } else {
            this.address = address;
            this.latitude = lat;
            this.longitude = longitude;
        }
    	return this;
    }
    
    public String getAddress() {
    	return this.address;
    }
    
    public double getLatitude() {
    	return this.latitude;
    }
    
    public double getLongitude() {
    	return this.longitude;
    }
    
    public Place setPosition(double posX, double posY, double altitude) {
        this.altitude = altitude;
        this.x=posX;
        this.y=posY;
        return this;
    }
    
    public double[] getPosition() {
    	// A new array in the order x, y, altitude, matching the argument order of setPosition.
    	double[] position = new double[3];
        position[0]=x;
        position[1]=y;
        position[2]=altitude;
    	return position;
    }
    
    
    // this place's overall description. Possibly an empty string.
    public Place setDescription(String description) {
    	this.description = description;
    	return this;
    }
    
    public String getDescription() {
    	return this.description;
    }
    
    public Place setTimestamp(long timestamp) {
    	this.timestamp = timestamp;
    	return this;
    }
    
    public long getTimestamp() {
    	return this.timestamp;
    }
}
