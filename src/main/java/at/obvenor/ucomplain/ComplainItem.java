/*
 * Holds the fields of one report, which ComplainRequests.submitComplain copies into request
 * parameters.
 */
package at.obvenor.ucomplain;

public class ComplainItem {
    /**
     * Int fields are sent as decimal strings; any not set go out as 0.
     */
    private int type;
    private String userName;
    private int groupId;
    private int ctId;
    private int cdId;
    /**
     * Sent as given; the caller fills commentId and fileName.
     */
    private String commentId;
    private String fileName;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Only a getter exists, so nothing in this class changes groupId from its default.
     */
    public int getGroupId() {
        return groupId;
    }


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getCtId() {
        return ctId;
    }


    public void setCtId(int ctId) {
        this.ctId = ctId;
    }

    public int getCdId() {
        return cdId;
    }

    public void setCdId(int cdId) {
        this.cdId = cdId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
