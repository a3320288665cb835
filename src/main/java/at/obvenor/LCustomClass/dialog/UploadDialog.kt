/*
 * Shows a non-cancelable dialog that either downloads a list of cloud files to local storage or
 * checks and uploads a list of local media files, with one progress row per file. onCreate chooses
 * the mode by whether cloudFiles is non-null, puts a ProgressTracker for each file into
 * progressMap and queues one task per file on a three-thread executor. Worker threads and HTTP
 * callbacks change only tracker fields and post Messages to handler, which refreshes the affected
 * RecyclerView row, tallies final outcomes through countResult and, for finished downloads, scans
 * the file into the media store and writes a history record. A local file passes through
 * checkUploaded (QR text, server existence check, size verification) and only then reaches
 * uploadFile; dismissing the dialog shuts the executor down.
 */
package at.obvenor.LCustomClass.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import at.obvenor.LCustomClass.ApiUrls
import at.obvenor.LCustomClass.FileUploader
import at.obvenor.LCustomClass.media.MediaFiles
import at.obvenor.LCustomClass.ShareUrlParser
import at.obvenor.R
import at.obvenor.Limagegroup.cloud.CloudFileHelper
import at.obvenor.Limagegroup.local.ThumbnailLoader
import at.obvenor.Lvideo.CodeUtils
import at.obvenor.Lvideo.MediaUtils
import at.obvenor.Ufrend.FileCodeDbHelper
import at.obvenor.Ufrend.MessageCodec
import at.obvenor.cleanup.PictureDbHelper
import at.obvenor.json.JsonParser
import at.obvenor.model.FileInfoRecord
import at.obvenor.http.AuthHttpClient
import at.obvenor.http.TokenHelper
import at.obvenor.util.ImageUtils

import com.google.android.exoplayer2.util.Log
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.net.URL
import java.text.DecimalFormat
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.apache.http.Header

/**
 * cloudFiles takes precedence over localFiles; when cloudFiles is null, localFiles must be
 * non-null or onCreate throws at its !! dereference.
 */
class UploadDialog(context:Context, val localFiles:List<String>?, val cloudFiles:List<String>?): Dialog(context, R.style.ShowPickPhotosDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_upload_result)
        setCanceledOnTouchOutside(false)
        var density = ImageUtils.getDensity(context)
        var params = getWindow()!!.getAttributes()
        // Dialog width is the screen width minus 30 times the density value from ImageUtils; for
        // example a 1080 screen with density 3 gives 990.
        params.width = (ImageUtils.getScreenWidth(context) - 30 * density).toInt()
        getWindow()!!.setAttributes(params)
        // Read before any task is queued below, because checkUploaded, uploadFile and
        // saveToHistory all build names or records from userName; an absent preference yields an
        // empty string.
        userName = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE).getString("userName", "")?:""

        if(cloudFiles != null){
            findViewById<TextView>(R.id.title_tv).setText(R.string.download)
            for(cloudFile in cloudFiles){
                // The tracker must be in progressMap before the task is queued, since the runnable
                // looks it up with !!; a repeated name replaces the entry, so progressMap.size
                // counts distinct names only.
                progressMap.put(cloudFile, ProgressTracker())//建立进度map
                downloadFile(cloudFile)//下载文件
            }
        } else {
            findViewById<TextView>(R.id.title_tv).setText(R.string.local_verifying)
            // Same per-file setup as the download branch, but each task first checks the file and
            // uploads it only if every check passes.
            for(localFile in localFiles!!){
                progressMap.put(localFile, ProgressTracker())//建立进度map
                checkUploaded(localFile)//检查文件
            }
        }
        // Messages from workers are handled on the looper of the thread that built the dialog;
        // when that is the thread running onCreate, they are processed only after onCreate
        // returns, so the adapter is already set when handler dereferences it.
        findViewById<RecyclerView>(R.id.recycle_view).setLayoutManager(LinearLayoutManager(context))
        findViewById<RecyclerView>(R.id.recycle_view).setAdapter(FileAdapter())
        findViewById<TextView>(R.id.ok_tv).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v:View?){
                // Touching outside is disabled above, so this button is the on-screen way to close
                // the dialog.
                dismiss()
            }
        })
    }
    override fun dismiss() {
        super.dismiss()
        // shutdown rejects new tasks but lets queued and running ones finish; HTTP requests issued
        // through AuthHttpClient do not run on this executor and are not affected.
        executor.shutdown()//停止上传任务
    }
    /**
     * Progress messages from downloadFile carry arg1 = 1 and are not tallied; with arg1 = 0 the
     * same what marks a final status.
     */
    val refreshWhat = 0//项目进度更新
    val progressTag = "loadProgress"
    var userName:String = ""
        private set
    /**
     * At most three tasks run at once; further files stay in the queue and keep the waiting status
     * until a thread is free.
     */
    private val executor:ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * One loader is shared by every row for remote and local thumbnails.
     */
    val imageLoader = ThumbnailLoader()

    /**
     * status holds either one of the negative codes below or, when non-negative, the latest speed
     * in bytes per second, so any code compares below every speed. startTime and lastTime are
     * System.nanoTime values; lastTime marks the last UI refresh and throttles refreshes to one
     * per second.
     */
    inner class ProgressTracker{
        // countResult and statusText both map these codes; -1 is the starting state and the only
        // code that is not final.
        val statusLimited  = -7L
        val statusIllegal  = -6L
        val statusCodeError= -5L
        val statusAlreadyUploaded = -4L
        val statusSuccess  = -3L
        val statusUploadFailed = -2L
        val statusWaiting  = -1L
        // 非负值时表示当前速度（字节/秒）
        var status = statusWaiting
        // In the download path this is the time of the previous recordDownload call; in the upload
        // path onProgress overwrites it with the current time before each recordUpload.
        var startTime:Long = 0
        var lastTime:Long = 0
        // Stays 0 until a size is known; downloadFile stores -1 for an unknown length, which
        // switches progressPermille and remainingTimeText to their unknown-size branches.
        var totalSize = 0L
        private var loadedSize = 0L
        private var retryCount = 0
        private var remainingSeconds: Int = 0
        // Speed comes from a single chunk: addSize over the time since the previous call. For
        // example, 8192 bytes in 2,000,000 ns gives 8192 / 0.002 = 4,096,000 B/s. The first call,
        // with startTime 0, only sets the baseline; remaining time uses loadedSize before this
        // chunk is added, and a zero speed leaves the previous estimate unchanged.
        fun recordDownload(time:Long, addSize:Int){
            if(startTime != 0L){
                val timeLong = time - startTime
                status = (addSize / (timeLong / 1000000000f)).toLong()
                Log.d(progressTag, "addSize:$addSize time:$timeLong speed:$status")
                if (status != 0L) {
                    remainingSeconds = ((totalSize - loadedSize) / status).toInt()
                }
            }
            startTime = time
            loadedSize += addSize
        }
        // Speed is the bytes sent since the previously recorded amount, divided by the time since
        // lastTime, which onProgress updates only after this call. For example, going from
        // 1,000,000 to 3,000,000 bytes over 1.25 s gives 1,600,000 B/s. With startTime still 0, as
        // in onStart, only loadedSize is reset.
        fun recordUpload(time:Long, uploadedSize:Int){
            if(startTime != 0L){
                val timeLong = time - startTime
                val lastSize = uploadedSize - loadedSize
                status = (lastSize / ((time - lastTime) / 1000000000f)).toLong()
                Log.d(progressTag, "lastSize:$loadedSize loadSize:$uploadedSize time:$timeLong speed:$status")
                if (status != 0L) {
                    remainingSeconds = ((totalSize - uploadedSize) / status).toInt()
                }
            }
            loadedSize = uploadedSize.toLong()
        }
        // Wording for the final codes depends on the mode: the download text is used when
        // cloudFiles is non-null. A non-negative status is shown as a speed in KB/s below 1 MiB/s
        // and in MB/s otherwise; for example, 1,600,000 B/s is 1.526 MiB/s and formats as "1.5MB/s
        // ". A zero speed falls into the KB branch as "0.0KB/s ".
        val statusText get(): String {
            return if(status == statusLimited) {
                context.getString(R.string.upload_file_limited)
            } else if(status == statusIllegal){
                context.getString(R.string.file_illegal)
            } else if(status == statusCodeError) {
                context.getString(R.string.get_code_error)
            } else if(status == statusAlreadyUploaded){
                when (cloudFiles != null) {
                    true -> context.getString(R.string.already_downloaded)
                    else -> context.getString(R.string.file_have_uploaded)
                }
            } else if(status == statusSuccess) {
                when (cloudFiles != null) {
                    true -> context.getString(R.string.download_success)
                    else -> context.getString(R.string.upload_file_success)
                }
            } else if(status == statusUploadFailed) {
                when (cloudFiles != null) {
                    true -> context.getString(R.string.download_fail_and_retry)
                    else -> context.getString(R.string.upload_fail_and_retry)
                }
            } else if(status == statusWaiting) {
                context.getString(R.string.waiting_load)
            } else if (status < 1048576) {
                val speedString = DecimalFormat("0.0").format(status / 1024f) + "KB/s "
                speedString + context.getString(R.string.remaining_time) + remainingTimeText
            } else {
                val speedString = DecimalFormat("0.0").format(status / 1048576f) + "MB/s "
                speedString + context.getString(R.string.remaining_time) + remainingTimeText
            }
        }
        // Uses 1024-based thresholds, and 0 or -1 both show the unknown-size text; for example,
        // 5,000,000 bytes is 4.768 MiB and formats as "4.8MB".
        val totalSizeText get(): String {
            return if(totalSize <= 0L) {
                context.getString(R.string.unknow_size)
            } else if (totalSize < 1048576) {
                val sizeString = DecimalFormat("0.0").format(totalSize / 1024f) + "KB"
                sizeString
            } else if (totalSize < 1073741824) {
                val sizeString = DecimalFormat("0.0").format(totalSize / 1048576f) + "MB"
                sizeString
            } else {
                val sizeString = DecimalFormat("0.0").format(totalSize / 1073741824f) + "GB"
                sizeString
            }
        }
        // This getter writes loadedSize on success, so a finished row reads full over full even
        // when the last chunk was never recorded (upload progress is sampled once per second).
        // With an unknown total of -1 this copy makes both sides show the unknown text.
        val loadedSizeText get(): String {
            if(status == statusSuccess) {
                loadedSize = totalSize
            }
            return if(loadedSize <= 0L) {
                context.getString(R.string.unknow_size)
            } else if (loadedSize < 1048576) {
                val loadedString = DecimalFormat("0.0").format(loadedSize / 1024f) + "KB"
                loadedString
            } else if (loadedSize < 1073741824) {
                val loadedString = DecimalFormat("0.0").format(loadedSize / 1048576f) + "MB"
                loadedString
            } else {
                val loadedString = DecimalFormat("0.0").format(loadedSize / 1073741824f) + "GB"
                loadedString
            }
        }
        // Result lies between 0 and 1000. With an unknown size (-1), each read adds 100 to
        // retryCount and the bar creeps 100, 200 and so on up to a cap of 900 as the row is
        // rebound. With a known size it is the loaded fraction, e.g. 3,000,000 of 5,000,000 gives
        // 600. Waiting, illegal and code-error rows fall through to the size branches, which give
        // 0 while totalSize is still 0.
        val progressPermille get(): Int{
            if(status == statusSuccess){
                return 1000
            } else if ((status == statusUploadFailed) or (status == statusAlreadyUploaded) or (status == statusLimited)){
                return 0
            } else if (totalSize < 0) {
                retryCount += 100
                return Math.min(retryCount, 900)
            } else if (totalSize == 0L) {
                return 0
            } else {
                return (loadedSize.toFloat() / totalSize * 1000).toInt()
            }
        }
        // Truncates to whole units and picks the second, minute or hour suffix; for example, 125
        // seconds shows as 2 with the minute suffix and 7300 seconds as 2 with the hour suffix.
        private val remainingTimeText get(): String{
            return if(totalSize < 0L){
                context.getString(R.string.unknow)
            } else if(remainingSeconds < 60){
                remainingSeconds.toString() + "秒"
            } else if(remainingSeconds < 3600){
                (remainingSeconds / 60).toString() + "分"
            } else {
                (remainingSeconds / 3600).toString() + "时"
            }
        }
    }
    /**
     * Runs on the executor. An existing target file ends the task with the already-done status and
     * no network call. Otherwise it opens a connection with the stored token and streams the body
     * to the target file in 8 KiB chunks. Progress messages use arg1 = 1, success posts
     * uploadDoneWhat and failure posts refreshWhat with arg1 = 0, so only the final outcome is
     * tallied.
     */
    fun downloadFile(cloudFileName:String) {
        executor.execute(object : Runnable {
            override fun run() {
                // The tracker is looked up when the task runs, not when it is queued, so a retry
                // that replaces the map entry before calling this method gets the fresh tracker.
                val tracker = progressMap[cloudFileName]!!
                val targetFile = CloudFileHelper.getCloudFile(cloudFileName)
                if (targetFile.exists()) {
                    tracker.status = tracker.statusAlreadyUploaded
                    handler.sendMessage(Message.obtain(handler, refreshWhat, cloudFileName))
                    return
                }
                Log.d(progressTag, cloudFileName + "任务开始")
                val mainUrl = ApiUrls.getMainUrl("viewSinglePicture")
                val url = URL(mainUrl + "?fileName=" + cloudFileName)
                try {
                    val conn = url.openConnection()
                    conn.setConnectTimeout(10 * 1000)
                    conn.setRequestProperty("Charset", "UTF-8")
                    conn.setReadTimeout(10 * 1000)
                    conn.setRequestProperty(
                        "Authorization",
                        TokenHelper.loadToken()
                    )
                    conn.connect()
                    // getContentLength returns -1 when the server gives no length; 0 is also
                    // treated as unknown, so both become -1.
                    tracker.totalSize = conn.getContentLength().toLong()
                    if (tracker.totalSize <= 0) {
                        tracker.totalSize = -1
                    }
                    Log.d(
                        progressTag,
                        conn.getContentLength().toString()
                    )
                    val inputStream = conn.getInputStream()
                    if (inputStream == null) {
                        tracker.status = tracker.statusUploadFailed
                        handler.sendMessage(Message.obtain(handler, refreshWhat, cloudFileName))
                        // A partial file is removed because an existing target file at the start
                        // of the task would otherwise be taken as already downloaded on the next
                        // attempt.
                        if (targetFile.exists()) targetFile.delete()
                    } else {
                        inputStream.use {
                            FileOutputStream(targetFile).use { out ->
                                val buffer = ByteArray(8192)
                                var nowTime: Long
                                var len = 0
                                // Baseline call with 0 bytes so the first real chunk already gets
                                // a speed from recordDownload.
                                tracker.recordDownload(System.nanoTime(), 0)
                                while (len != -1) {
                                    len = inputStream.read(buffer, 0, 8192)
                                    if (len != -1) {
                                        out.write(buffer, 0, len)
                                        nowTime = System.nanoTime()
                                        tracker.recordDownload(nowTime, len)
                                        // Posts at most one row refresh per second; lastTime
                                        // starts at 0, so the first chunk triggers a refresh at
                                        // once.
                                        if (nowTime - tracker.lastTime > 1000000000) {
                                            tracker.lastTime = nowTime
                                            handler.sendMessage(Message.obtain(handler, refreshWhat, 1, 0, cloudFileName))
                                        }
                                    }
                                }
                                out.flush()
                            }
                        }
                        // Set after both use blocks have closed the streams, so the file is
                        // complete before uploadDoneWhat triggers the media scan.
                        tracker.status = tracker.statusSuccess
                        handler.sendMessage(Message.obtain(handler, uploadDoneWhat, cloudFileName))
                        Log.d(progressTag, cloudFileName + "任务完成")
                    }
                } catch (e: Exception) {
                    // Covers connect, read and write errors; the partial file is deleted for the
                    // same reason as in the null-stream branch.
                    tracker.status = tracker.statusUploadFailed
                    handler.sendMessage(Message.obtain(handler, refreshWhat, cloudFileName))
                    if (targetFile.exists()) targetFile.delete()
                }
            }
        })
    }
    /**
     * Row positions index into whichever list is in use, and each row's tracker is looked up by
     * file name in progressMap.
     */
    inner class FileAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_load_progress_dialog, null)
            return ItemHolder(view)
        }
        override fun getItemCount(): Int {
            return progressMap.size
        }
        /**
         * Holders are recycled, so the retry click listener is set only on failed rows and cleared
         * on every other row.
         */
        override fun onBindViewHolder(holder:RecyclerView.ViewHolder, position:Int){
            val itemHolder = holder as ItemHolder
            val filePath:String
            val tracker:ProgressTracker
            if(cloudFiles != null){
                filePath = cloudFiles[position]
                itemHolder.itemView.findViewById<TextView>(R.id.file_name_tv).setText(filePath)
                imageLoader.loadRemoteImage(itemHolder.itemView.findViewById(R.id.thumb_iv), filePath, 200, 200)
                tracker = progressMap[filePath]!!
                if(tracker.status == tracker.statusUploadFailed){
                    itemHolder.itemView.setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v:View?){
                            // Undoes the earlier tally for this file, since the retried attempt
                            // will be counted again when it reaches a final status; the result
                            // text updates at that next count.
                            failCount--
                            progressMap[filePath] = ProgressTracker()
                            // The fresh tracker is in the map before the task is queued; removing
                            // the listener keeps a second tap from queuing the file twice.
                            downloadFile(filePath)
                            v?.setOnClickListener(null)
                        }
                    })
                } else {
                    itemHolder.itemView.setOnClickListener(null)
                }
            } else {
                filePath = localFiles!![position]
                val uploadFile = File(filePath)
                itemHolder.itemView.findViewById<TextView>(R.id.file_name_tv).setText(uploadFile.getName())
                imageLoader.loadImage(itemHolder.itemView.findViewById(R.id.thumb_iv), filePath, 200, 200)
                tracker = progressMap[filePath]!!
                if(tracker.status == tracker.statusUploadFailed){
                    itemHolder.itemView.setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v:View?){
                            // Same undo of the earlier failure tally as in the download branch.
                            failCount--
                            progressMap[filePath] = ProgressTracker()
                            tracker.status = tracker.statusWaiting
                            // checkUploaded reads the fresh tracker from progressMap when its task
                            // runs.
                            checkUploaded(filePath)//重试文件
                            // Shows the waiting text immediately instead of waiting for the next
                            // rebind.
                            itemHolder.itemView.findViewById<TextView>(R.id.speed_tv).setText(tracker.statusText)
                            v?.setOnClickListener(null)
                        }
                    })
                } else {
                    itemHolder.itemView.setOnClickListener(null)
                }
            }
            // Video and audio rows show a play icon over the thumbnail; image rows hide it.
            if(MediaFiles.isImageFile(filePath)) {
                itemHolder.itemView.findViewById<ImageView>(R.id.play_iv).setVisibility(View.GONE)
            } else if(MediaFiles.isVideoFile(filePath)) {
                itemHolder.itemView.findViewById<ImageView>(R.id.play_iv).setVisibility(View.VISIBLE)
                itemHolder.itemView.findViewById<ImageView>(R.id.play_iv).setImageResource(R.drawable.play)
            } else if(MediaFiles.isAudioFile(filePath)) {
                itemHolder.itemView.findViewById<ImageView>(R.id.play_iv).setVisibility(View.VISIBLE)
                itemHolder.itemView.findViewById<ImageView>(R.id.play_iv).setImageResource(R.drawable.icon_audioplay)
            }
            itemHolder.itemView.findViewById<TextView>(R.id.speed_tv).setText(tracker.statusText)
            //下载进度
            if((tracker.status > 0) or (tracker.status==tracker.statusSuccess)){
                // Sizes are shown only while a positive speed is recorded or after success, when
                // loadedSizeText reports the full size.
                itemHolder.itemView.findViewById<TextView>(R.id.file_size_tv).setVisibility(View.VISIBLE)
                itemHolder.itemView.findViewById<TextView>(R.id.file_size_tv).setText("${tracker.loadedSizeText}/${tracker.totalSizeText}");
            } else {
                itemHolder.itemView.findViewById<TextView>(R.id.file_size_tv).setVisibility(View.GONE)
            }
            //设置进度条
            itemHolder.itemView.findViewById<ProgressBar>(R.id.progressbar).setProgress(tracker.progressPermille)
        }
        inner class ItemHolder(itemView:View): RecyclerView.ViewHolder(itemView){
        }
    }
    /**
     * Public because the adapter's retry listeners decrement it.
     */
    var failCount = 0
    private var limitedCount = 0
    private var illegalCount = 0
    private var codeErrorCount = 0
    private var successCount = 0
    val itemChangedWhat = 1
    val uploadDoneWhat = 2
    val dataChangedWhat = 3
    /**
     * Accessed from executor threads, HTTP callbacks and the handler thread; each get and put is
     * synchronized.
     */
    val progressMap: MutableMap<String, ProgressTracker> = Collections.synchronizedMap(mutableMapOf<String, ProgressTracker>())//进度map
    /**
     * Handler(callback) binds to the looper of the thread that constructs the dialog, and every
     * view update in this class happens in this callback.
     */
    val handler = Handler( object : Handler.Callback{
        override fun handleMessage(msg:Message):Boolean{
            // refreshWhat comes only from the download path and itemChangedWhat only from the
            // local path, which is why each looks up its own list. Download progress refreshes
            // carry arg1 = 1 and are not counted; countResult counts final statuses only.
            if(msg.what == refreshWhat){
                val cloudFile:String = msg.obj as String
                val position = cloudFiles!!.indexOf(cloudFile)
                findViewById<RecyclerView>(R.id.recycle_view).adapter!!.notifyItemChanged(position)
                if(msg.arg1 == 0) countResult(cloudFile)
            } else if(msg.what == itemChangedWhat){
                val localFile:String = msg.obj as String
                val position = localFiles!!.indexOf(localFile)
                findViewById<RecyclerView>(R.id.recycle_view).adapter!!.notifyItemChanged(position)
                countResult(localFile)
            } else if(msg.what == uploadDoneWhat){
                // Sent only by downloadFile after a completed transfer; after the row is refreshed
                // and counted, the saved file is scanned into the media store and a history record
                // is written.
                val cloudFile:String = msg.obj as String
                val position = cloudFiles!!.indexOf(cloudFile)
                findViewById<RecyclerView>(R.id.recycle_view).adapter!!.notifyItemChanged(position)
                countResult(cloudFile)
                //刷新相册
                ImageUtils.scanMediaFile(context, CloudFileHelper.getCloudFile(cloudFile).getAbsolutePath());
                //保存到数据库
                saveToHistory(cloudFile)
            } else if(msg.what == dataChangedWhat){
                findViewById<RecyclerView>(R.id.recycle_view).adapter!!.notifyDataSetChanged()
            }
            // Returning false lets Handler.handleMessage also run after this callback.
            return false
        }
    })
    /**
     * Builds and sends the multipart upload for one local file that has passed checkUploaded. The
     * part of the QR text returned by parseOther is URL-encoded in place, and only the text after
     * the fixed marker string is sent as qrCodeStr; if the marker is absent, indexOf gives -1 and
     * startIndex is the marker length minus one. Results reach the row through itemChangedWhat
     * messages.
     */
    fun uploadFile(codeContent:String, localFilePath:String){
        val tracker: ProgressTracker = progressMap[localFilePath]!!
        val fileName = ShareUrlParser.buildFileName(localFilePath, userName);
        val fileRemarks = CodeUtils.loadFileRemarks(context, fileName)
        val uploadUrl = ApiUrls.getMainUrl("uploadFileServlet")
        val uploadFile = File(localFilePath)
        //----------------设置上传参数----------------
        val other = ShareUrlParser.parseOther(codeContent)
        val urlOther = MessageCodec.urlEncode(other)
        val urlDetail = MessageCodec.urlEncode(fileRemarks)
        val changeCodeContent = codeContent.replace(other, urlOther)
        val cnName = "时空印拍摄"
        val startIndex = changeCodeContent.indexOf(cnName) + cnName.length
        val realCodeContent = changeCodeContent.substring(startIndex)//取二维码内容，不发辅助内容
        //----------------上传文件----------------
        val params = RequestParams()
        // The file is sent under its own name as the form field.
        params.put(uploadFile.getName(), uploadFile, "multipart/form-data")
        val client = AuthHttpClient()
        client.addParam("qrCodeStr",   realCodeContent)
        client.addParam("detail",      urlDetail)
        // Audio files send no width, height or scale parameters.
        if(!MediaFiles.isAudioFile(localFilePath)){
            val sizes = MediaUtils.getMediaDimensions(localFilePath);
            client.addParam("width", sizes[0])
            client.addParam("height", sizes[1])
            //计算缩放比例：【原图】缩小至2000以下，【缩略图】缩小到500以下
            var scaleRate = 1f
            var medScale = Math.max(sizes[0].toInt(), sizes[1].toInt())
            while (medScale > 2000) {
                scaleRate -= 0.1f
                medScale = (Math.max(sizes[0].toInt(), sizes[1].toInt()) * scaleRate).toInt()
            }
            // BigDecimal rounding to one decimal removes the float drift from repeated
            // subtraction, so the value is sent as "0.5" rather than a long fraction.
            client.addParam("mediumScale", BigDecimal(scaleRate.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString())
            while (medScale > 500 && Math.round(scaleRate * 10) > 1) {
                scaleRate -= 0.1f
                medScale = (Math.max(sizes[0].toInt(), sizes[1].toInt()) * scaleRate).toInt()
            }
            client.addParam("thumbScale", BigDecimal(scaleRate.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString())
        }
        client.post(uploadUrl, params,
            object : AsyncHttpResponseHandler() {
                override fun onStart(){
                    super.onStart()
                    Log.d(progressTag, "upload start:" + uploadFile.length());
                    // totalSize comes from the file length, so upload progress always has a known
                    // size and a real fraction.
                    tracker.totalSize = uploadFile.length();
                    tracker.recordUpload(System.nanoTime(), 0);
                }
                override fun onProgress(loadedSize:Int, totalSize:Int){
                    super.onProgress(loadedSize, totalSize);
                    //显示进度
                    tracker.startTime = System.nanoTime();
                    // startTime serves here as the current time. Speed is recorded and the row
                    // refreshed at most once per second, and lastTime is updated only after
                    // recordUpload because recordUpload measures the interval since lastTime.
                    if(tracker.startTime - tracker.lastTime > 1000000000) {
                        tracker.recordUpload(tracker.startTime, loadedSize);
                        tracker.lastTime = tracker.startTime;
                        handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                    }
                }
                override fun onSuccess(statusCode:Int, headers:Array<Header>?, responseBody:ByteArray?){
                    super.onSuccess(statusCode, headers, responseBody)
                    val responseString = String(responseBody!!, Charsets.UTF_8)
                    Log.d(progressTag, "upload success! $responseString")
                    // An empty list counts as failure; otherwise the first element's resultCode
                    // decides: "0" is success, "1" is the limited status, and anything else is
                    // failure.
                    val responseList: List<Map<String,Any?>> = JsonParser.parseList(responseString, Gson())
                    if(responseList.size == 0) {
                        tracker.status = tracker.statusUploadFailed
                        handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                        return
                    }
                    if(responseList[0].get("resultCode") == "0") {
                        tracker.status = tracker.statusSuccess
                        handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                        Log.d(progressTag, "${fileName}任务完成")
                    } else if(responseList[0].get("resultCode") == "1") {
                        tracker.status = tracker.statusLimited
                        handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                    } else {
                        tracker.status = tracker.statusUploadFailed
                        handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                    }
                }
                // Covers network errors and error HTTP statuses; the row then offers a retry.
                override fun onFailure(statusCode:Int, headers:Array<Header>?, responseBody:ByteArray?, error:Throwable?){
                    super.onFailure(statusCode, headers, responseBody, error);
                    Log.d(progressTag, "upload fail! ");
                    tracker.status = tracker.statusUploadFailed;
                    handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                }
            })
    }
    /**
     * Runs the QR step on the executor: images are decoded directly, videos through a full-screen
     * frame, and audio files take the stored code text for their name. Empty text ends with the
     * code-error status. Otherwise it asks the server whether the file exists: "Y" gives already
     * uploaded; otherwise the stored file size is verified and the code from verifyFileSize
     * decides between uploading, illegal and failed. A code outside 0 to 4 sets no status and
     * posts nothing, leaving the row waiting.
     */
    fun checkUploaded(localFilePath:String){//执行上传
        executor.execute(object : Runnable{
            override fun run() {
                val tracker: ProgressTracker = progressMap[localFilePath]!!
                var qrCodeStr = ""
                if(MediaFiles.isImageFile(localFilePath)){//读二维码
                    qrCodeStr = ImageUtils.decodeQrText(BitmapFactory.decodeFile(localFilePath))
                } else if(MediaFiles.isVideoFile(localFilePath)) {
                    // A null frame leaves qrCodeStr empty, which ends in the code-error status
                    // below.
                    val videoFrame = ThumbnailUtils.createVideoThumbnail(localFilePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
                    if (videoFrame != null) {
                        qrCodeStr = ImageUtils.scanQrCode(videoFrame)
                    }
                } else if(MediaFiles.isAudioFile(localFilePath)) {
                    val fileName = ShareUrlParser.buildFileName(localFilePath, userName)
                    qrCodeStr = CodeUtils.loadCodeContent(context, fileName)
                }
                // TextUtils.isEmpty is true for both null and an empty string.
                if(TextUtils.isEmpty(qrCodeStr)) {//验证二维码是否为空
                    tracker.status = tracker.statusCodeError
                    handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                } else {//校验本地文件
                    val checkUrl = ApiUrls.getMainUrl("isFileUploaded")
                    val params = RequestParams()
                    val fileName = ShareUrlParser.buildFileName(localFilePath, userName)
                    params.put("fileName", fileName)
                    val client = AuthHttpClient()
                    // The post is asynchronous, so this executor thread is released when run
                    // returns; the three-thread limit therefore bounds QR decoding and request
                    // starts, not the transfers themselves.
                    client.post(checkUrl, params,
                        object:AsyncHttpResponseHandler(){
                            override fun onSuccess(statusCode:Int, headers:Array<Header>?, responseBody:ByteArray?){
                                super.onSuccess(statusCode, headers, responseBody)
                                // Only the exact body "Y" counts as already uploaded; any other
                                // body continues to the size check.
                                if (String(responseBody!!, Charsets.UTF_8) == "Y") {//已存在
                                    tracker.status = tracker.statusAlreadyUploaded
                                    handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                                    return
                                }
                                //其余情况继续校验
                                val fileSize = CodeUtils.loadFileSize(context, fileName)
                                val errorInfo = FileUploader.verifyFileSize(localFilePath, fileSize, fileName)
                                when (errorInfo) {
                                    0 -> {
                                        // The decoded QR text becomes the codeContent that
                                        // uploadFile trims and encodes.
                                        uploadFile(qrCodeStr, localFilePath)//调用上传
                                    }
                                    1, 2 -> {
                                        tracker.status = tracker.statusIllegal
                                        handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                                    }
                                    3, 4 -> {
                                        tracker.status = tracker.statusUploadFailed
                                        handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                                    }
                                }
                            }
                            override fun onFailure(statusCode:Int, headers:Array<Header>?, responseBody:ByteArray?, error:Throwable?){
                                super.onFailure(statusCode, headers, responseBody, error)
                                tracker.status = tracker.statusUploadFailed
                                handler.sendMessage(Message.obtain(handler, itemChangedWhat, localFilePath))
                            }
                        })
                }
            }
        })
    }
    /**
     * Runs on the handler thread after a successful download. With no row for the name in
     * FileCodeDbHelper nothing is saved; otherwise the first row fills the record. Latitude,
     * longitude and location are copied only when all three are present, otherwise all stay empty.
     * A missing column value becomes the text "null" through toString.
     */
    fun saveToHistory(cloudFileName:String){
        val fileCodeDbHelper = FileCodeDbHelper(context, "atimespace_codepic", null)
        val dataMapList = fileCodeDbHelper.findByFileName(cloudFileName)
        if(dataMapList.size == 0) return
        val type = ShareUrlParser.parseSuffix(cloudFileName)
        val subtitle = dataMapList[0].get("subtitle").toString()
        val codeContent = ShareUrlParser.parseOther(dataMapList[0].get("code_content").toString())
        val fileType = dataMapList[0].get("file_type").toString()
        val isPublic = dataMapList[0].get("file_public").toString()
        val fileSecurity = JsonParser.parseMap(dataMapList[0].get("file_security").toString(), Gson())
        var latitude = ""
        var longitude = ""
        var location = ""
        if(!(fileSecurity.get("latitude") == null || fileSecurity.get("longitude") == null || fileSecurity.get("location") == null)){
            latitude = fileSecurity.get("latitude").toString()
            longitude = fileSecurity.get("longitude").toString()
            location = fileSecurity.get("location").toString()
        }
        val fileInfoRecord = FileInfoRecord(cloudFileName, this.userName, type, longitude, latitude, location)
        fileInfoRecord.setSubtitle(subtitle)
        fileInfoRecord.setCodeContent(codeContent)
        fileInfoRecord.setFileSuffix(type)
        fileInfoRecord.setFileType(fileType)
        fileInfoRecord.setPublicFlag(isPublic)
        PictureDbHelper(context).addPicture(fileInfoRecord)
    }
    /**
     * Only final statuses are tallied, and already uploaded counts as success; waiting or speed
     * values add nothing but still rewrite the result text.
     */
    private fun countResult(sourceFile:String){
        val tracker  = progressMap[sourceFile]
        if(tracker == null) return
        if(tracker.status == tracker.statusUploadFailed)            failCount++
        else if(tracker.status == tracker.statusLimited)           limitedCount++
        else if(tracker.status == tracker.statusIllegal)           illegalCount++
        else if(tracker.status == tracker.statusCodeError)         codeErrorCount++
        else if(tracker.status == tracker.statusSuccess)           successCount++
        else if(tracker.status == tracker.statusAlreadyUploaded)   successCount++
        updateResultText()
    }
    /**
     * Lists only the non-zero problem counts, each number followed by its label and separated by
     * commas, with a trailing comma removed; the code-error entry is appended last without a
     * comma. For example, 2 failures and 1 illegal file give "2" plus the failed label, a comma,
     * then "1" plus the illegal label. Successes are never listed, and when there is no problem
     * count the text is cleared.
     */
    fun updateResultText(){
        val failMsg = StringBuilder()
        if((failCount != 0) or (limitedCount != 0) or (illegalCount != 0) or (codeErrorCount != 0)){
            if(failCount != 0){
                failMsg.append(failCount)
                if(cloudFiles != null) failMsg.append(context.getString(R.string.download_failed))
                else failMsg.append(context.getString(R.string.file_failed))
                failMsg.append(",")
            }
            if(limitedCount != 0){
                failMsg.append(limitedCount)
                failMsg.append(context.getString(R.string.mi_verify))
                failMsg.append(",")
            }
            if(illegalCount != 0){
                failMsg.append(illegalCount)
                failMsg.append(context.getString(R.string.illegal))
                failMsg.append(",")
            }
            if(codeErrorCount != 0){
                failMsg.append(codeErrorCount)
                failMsg.append(context.getString(R.string.code_error))
            }
            if(failMsg.endsWith(",")) failMsg.deleteCharAt(failMsg.length - 1)
        } else {
            findViewById<TextView>(R.id.result_tv).setText("");
            return;
        }
        findViewById<TextView>(R.id.result_tv).setText(failMsg);
    }
}
