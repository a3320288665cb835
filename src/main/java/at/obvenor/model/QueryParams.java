package at.obvenor.model;

/**
 * The filter of a local picture search (PictureDbHelper.searchPictures). Values are text as the
 * query binds them; an unset one is null and leaves its condition out. The category is the
 * file type; the start and end are shooting times.
 */
public class QueryParams {
    private String userName;
    private String limit;
    private String category;
    private String keyword;
    private String latitude;
    private String longitude;
    private String radius;
    private String startTime;
    private String endTime;
    private String sortOrder;
    private String lastId;

    public String getUsername() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getFileType() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getShootTimeStart() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getShootTimeEnd() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getLastId() {
        return lastId;
    }
}
