/*
 * Holds four flags for one upload task: uploading, paused, cancelled and finished, all false at
 * start.
 */
package at.obvenor.Lvideo;

//上传态类
public class UploadState {
    /*上传状态，用于标志任务上传状态*/
    private boolean uploading = false;//上传进行中标志位
    private boolean paused = false;//上传暂停标志位
    /**
     * Because it is volatile, a cancel written on one thread is seen without locking by another
     * thread calling getCancelled.
     */
    private volatile boolean cancelled = false;//上传取消标志位
    private boolean finished = false;//上传完成标志位
    void setUploading(boolean uploading) {
        this.uploading = uploading;
    }
    boolean getUploading() {
        return this.uploading;
    }
    void setPaused(boolean paused) {
        this.paused = paused;
    }
    boolean getPaused() {
        return this.paused;
    }
    synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    boolean getCancelled() {
        return this.cancelled;
    }
    /**
     * Public, unlike the other setters, so code outside the package can mark completion.
     */
    public synchronized void setFinished(boolean finished) {
        this.finished = finished;
    }
    boolean getFinished() {
        return this.finished;
    }
}
