/*
 * Mutable holder for one picture record. The six constructor values keep only getters, except
 * shootTime, which two suffix setters can also overwrite. The other fields start null and are
 * filled through setters. Some setters come in pairs that write one field: setSuffix and
 * setFileSuffix write shootTime, setCodeContent and setOther write title, and setPublicFlag and
 * setFilePublic write publicFlag.
 */
package at.obvenor.model;

/**
 * One row of the local Picture table (PictureDbHelper). The third constructor value is the
 * shooting time as the file name carries it (ShareUrlParser.parseSuffix), which callers also
 * pass as the suffix; the title is the "Other" part of the code content, given as the code
 * content or as "other"; the location is the position description.
 */
public class FileInfoRecord {
    private String fileName;
    private String username;
    /**
     * Written by the constructor and by both suffix setters; the last write wins.
     */
    private String shootTime;
    private String longitude;
    private String latitude;
    private String positionDescription;
    private String id;
    /**
     * Null until setCodeContent or setOther runs, then holds the value from whichever ran last.
     */
    private String title;
    private String publicFlag;
    private String subtitle;
    private String fileType;
    private String remark;
    private String fileUrl;
    private String type;
    private String notification;
    private String notificationMsg;

    /**
     * Values are stored as given, with no null or format checks, so coordinates stay as the
     * strings the caller passed.
     */
    public FileInfoRecord(String fileName, String username, String shootTime, String longitude,
                          String latitude, String positionDescription) {
        this.fileName = fileName;
        this.username = username;
        this.shootTime = shootTime;
        this.longitude = longitude;
        this.latitude = latitude;
        this.positionDescription = positionDescription;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUsername() {
        return username;
    }

    public String getShootTime() {
        return shootTime;
    }

    /**
     * Replaces the shooting time given to the constructor, so getShootTime returns the suffix from
     * then on.
     */
    public void setSuffix(String suffix) {
        this.shootTime = suffix;
    }

    public void setFileSuffix(String suffix) {
        this.shootTime = suffix;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getPositionDescription() {
        return positionDescription;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setCodeContent(String codeContent) {
        this.title = codeContent;
    }

    /**
     * Writes the same field as setCodeContent, so a later call to either replaces the earlier
     * value.
     */
    public void setOther(String other) {
        this.title = other;
    }

    public String getPublicFlag() {
        return publicFlag;
    }

    public void setPublicFlag(String publicFlag) {
        this.publicFlag = publicFlag;
    }

    /**
     * Same field as setPublicFlag; the flag is kept as text exactly as given.
     */
    public void setFilePublic(String filePublic) {
        this.publicFlag = filePublic;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public String getNotificationMsg() {
        return notificationMsg;
    }

    public void setNotificationMsg(String notificationMsg) {
        this.notificationMsg = notificationMsg;
    }
}
