/*
 * Shows details for a shared cloud file named by a scanned code. It decodes the code, then starts
 * several independent lookups: the preview image, the creator's display name, the creation time
 * and title, a location snapshot, and a stamp comparison between the scanned and decoded codes.
 * Worker threads and HTTP callbacks pass most results as Message objects with one of six what
 * codes to messageHandler. The handler finds the activity through a weak reference and calls the
 * matching show method. Fields such as codeContent, cloudFileName, the coordinates and edgeVersion
 * are filled during startup and by the callbacks, then read later by the click listeners that open
 * a viewer, a player or the map.
 */
package at.obvenor.Limagegroup

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import at.obvenor.LCustomClass.ApiUrls
import at.obvenor.LCustomClass.AppPrefs
import at.obvenor.LCustomClass.ShareUrlParser
import at.obvenor.LCustomClass.QrDecoder
import at.obvenor.LCustomClass.SafeAsyncTask
import at.obvenor.LCustomClass.ToastUtil
import at.obvenor.LCustomClass.dialog.LoadingDialog2
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog
import at.obvenor.LCustomClass.media.MediaFiles
import at.obvenor.LMyViewClass.RoundAngleImageView
import at.obvenor.Limagegroup.map.LMapLocationActivity
import at.obvenor.Lvideo.CodeUtils
import at.obvenor.MyApplication
import at.obvenor.R
import at.obvenor.Ufrend.FriendDbHelper
import at.obvenor.Ufrend.MessageCodec
import at.obvenor.Ufrend.UBaseActivity
import at.obvenor.camera2.EdgeDetector
import at.obvenor.http.AuthHttpClient
import at.obvenor.json.JsonParser
import at.obvenor.util.CacheKeys
import at.obvenor.util.DiskBitmapCache
import at.obvenor.util.ImageUtils
import at.obvenor.util.StreamWriter

import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference

import org.apache.http.Header

class LImageInfoActivity : UBaseActivity() {
    /**
     * Message what codes for messageHandler. Each code picks one branch in handleMessage and fixes
     * the type its obj must carry: Bitmap for 0 and 2, String for 3 and 5, ByteArray for 4, and
     * none for 1.
     */
    private val fullImageWhat: Int = 0
    private val errorWhat: Int = 1
    private val thumbnailWhat: Int = 2
    private val locationWhat: Int = 3
    private val bytesWhat: Int = 4
    private val checkWhat: Int = 5
    var imageCache: DiskBitmapCache? = null
    /**
     * Callbacks reach the activity only through this reference. onDestroy clears it, so messages
     * that arrive after destruction are dropped.
     */
    var activityRef: WeakReference<LImageInfoActivity> = WeakReference(this)
    private var screenWidth = 0
    private var screenHeight = 0
    private var density = 0f
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    private var loadingDialog: LoadingDialog2? = null
    /**
     * Counts title taps toward the seventh one that requests the edge snapshot. Both outcomes of
     * that request set it back to 0.
     */
    var tapCount: Int = 0
    /**
     * Set after showImageBytes swaps in the snapshot. While it is true, the next title tap reloads
     * the normal preview instead of counting toward seven.
     */
    var imageLoaded: Boolean = false

    var userName: String = ""
    var codeContent: String = ""
    var cloudFileName: String = ""
    var locationStr: String = ""
    var coordinateType: String = ""
    var photoParams: String = ""
    /**
     * Keeps the code content exactly as scanned. The field codeContent is then replaced by the
     * decoded content, and showCheckMarks compares the two.
     */
    private var scannedContent: String = ""

    /**
     * Defaults to "0" and is overwritten by the decoder result or by setEdgeVersion.
     * showImageBytes passes it to EdgeDetector.decodeBitmap.
     */
    private var edgeVersion: String = "0"
    /**
     * Created while the activity is being constructed, so the callback runs on the activity's main
     * looper. That lets every branch update views.
     */
    private val messageHandler: Handler = Handler(object : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            val activity = activityRef.get()
            // The activity has been destroyed and the reference cleared, so the message is
            // ignored.
            if (activity == null) {
                return false
            }
            if (message.what == fullImageWhat) {
                activity.showBitmap(message.obj as Bitmap, true)
            } else if (message.what == errorWhat) {
                activity.dismissLoading()
                ToastUtil.showToast(activity, R.string.image_lost, Toast.LENGTH_SHORT)
            } else if (message.what == thumbnailWhat) {
                // A placeholder bitmap is shown without the play icon, the tip text or the click
                // listeners.
                activity.showBitmap(message.obj as Bitmap, false)
            } else if (message.what == locationWhat) {
                val builder = CodeUtils.buildAntiFakeSpan(message.obj as String)
                // The location row is revealed only when the span built from the snapshot text is
                // non-empty. fetchLocation has already stored the coordinates at this point, so
                // OpenMapClickListener has data once it is attached.
                if (builder.toString() != "") {
                    findViewById<ConstraintLayout>(R.id.location_cl).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.location_tv).text = builder
                    findViewById<ConstraintLayout>(R.id.location_cl).setOnClickListener(OpenMapClickListener())
                }
                // photoParams is extracted from the same snapshot text even when no location row
                // is shown.
                photoParams = CodeUtils.extractPhotoParams(message.obj as String)
            } else if (message.what == checkWhat) {
                activity.showCheckMarks(message.obj as String)
            } else if (message.what == bytesWhat) {
                activity.showImageBytes(message.obj as ByteArray)
            }
            return false
        }
    })

    /**
     * Can set the edge version before decoding finishes. A successful decode overwrites it with
     * result.edgeVersion.
     */
    fun setEdgeVersion(str: String) {
        this.edgeVersion = str
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.image_info)
        applyStatusBarStyle()
        val lActivity: Context = this
        // A missing extra becomes an empty string. buildDisplayName then runs on that empty value.
        codeContent = intent.getStringExtra("codeContent") ?: ""
        screenWidth = ImageUtils.getScreenWidth(lActivity)
        screenHeight = ImageUtils.getScreenHeight(lActivity)
        density = ImageUtils.getDensity(lActivity)
        // The `!!` is only reached after getString returns. With a non-null default of "", it
        // gives back a non-null value.
        userName = getSharedPreferences("at.obvenor", MODE_PRIVATE).getString("userName", "")!!
        cloudFileName = ShareUrlParser.buildDisplayName(codeContent)
        loadingDialog = LoadingDialog2(lActivity, getString(R.string.processing))
        // The dialog stays up until dismissLoading runs, which happens on an invalid code, an
        // error message or the first displayed bitmap.
        loadingDialog!!.show()
        QrDecoder(MyApplication.getContext(), "", cloudFileName, object : QrDecoder.QrCallback {
            override fun finish(result: QrDecoder.QrResult) {
                if (!result.success) {
                    dismissLoading()
                    ToastUtil.showToast(this@LImageInfoActivity, R.string.code_invalid, Toast.LENGTH_SHORT)
                } else {
                    // This assignment has to come before codeContent is overwritten on the next
                    // line. Otherwise the original scanned text, which showCheckMarks compares
                    // against, would be lost.
                    scannedContent = codeContent
                    codeContent = result.content
                    downloadImageInThread(result.content)
                    lookupNickname(result.content)
                    showCreateTime(result.content)
                    // The title is the decoded other part followed by the decoded subtitle in
                    // brackets. For example, "Trip" with subtitle "beach" gives "Trip[beach]",
                    // while an empty subtitle gives just "Trip".
                    var text = MessageCodec.urlDecode(result.subtitle)
                    if (!TextUtils.isEmpty(text)) {
                        text = "[$text]"
                    }
                    text = MessageCodec.urlDecode(ShareUrlParser.parseOther(result.content)) + text
                    findViewById<TextView>(R.id.file_title_tv).text = text
                    fetchLocation(cloudFileName)
                    edgeVersion = result.edgeVersion
                    // The check marks are queued only after scannedContent and codeContent hold
                    // their final values.
                    messageHandler.sendMessage(Message.obtain(messageHandler, checkWhat, codeContent))
                }
            }
        })
        // Make the image area square
        val rl = findViewById<ConstraintLayout>(R.id.image_cl)
        // The cast requires image_cl's parent to be a LinearLayout; with any other parent a
        // ClassCastException is thrown here.
        var layoutParams = rl.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = layoutParams.width
        findViewById<ConstraintLayout>(R.id.image_cl).layoutParams = layoutParams
        bindTitleClick()
    }

    /**
     * On API 21 and later, content is laid out behind a transparent status bar. The
     * light-status-bar flag only takes effect from API 23. Either way, the top bar is padded by
     * the status bar height so it is not drawn underneath it.
     */
    private fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
            val option = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
        }
        findViewById<RelativeLayout>(R.id.startBar_relative)
            .setPadding(0, ImageUtils.getStatusBarHeight(this), 0, 0)
    }

    /**
     * Called from the error path and from each showBitmap call, possibly more than once. Any
     * exception is swallowed, including a null dialog or a window that has already gone.
     */
    fun dismissLoading() {
        try {
            loadingDialog!!.dismiss()
        } catch (ignored: Exception) {
        }
    }

    fun bindTitleClick() {
        val activity = this
        findViewById<TextView>(R.id.title_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // While the snapshot is on screen, a tap reloads the regular preview and does not
                // count toward seven.
                if (activity.imageLoaded) {
                    activity.downloadImageInThread(activity.codeContent)
                    activity.imageLoaded = false
                    return
                }
                // The seventh tap on the title loads the edge snapshot
                activity.tapCount++
                if (activity.tapCount == 7) {
                    ToastUtil.showToast(activity, "查看文件防伪信息", Toast.LENGTH_SHORT)
                    Thread(object : Runnable {
                        override fun run() {
                            val url = ApiUrls.getMainUrl("getSnapshotEdge")
                            val params = RequestParams()
                            params.put("fileName", activity.cloudFileName)
                            val client = AuthHttpClient()
                            client.get(url, params, object : AsyncHttpResponseHandler() {
                                override fun onSuccess(statusCode: Int, headers: Array<Header>?, bytes: ByteArray?) {
                                    super.onSuccess(statusCode, headers, bytes)
                                    activity.tapCount = 0
                                    // The raw response bytes go to showImageBytes through the
                                    // handler.
                                    activity.messageHandler.sendMessage(
                                        Message.obtain(activity.messageHandler, activity.bytesWhat, bytes)
                                    )
                                }

                                override fun onFailure(statusCode: Int, headers: Array<Header>?, bytes: ByteArray?, error: Throwable) {
                                    super.onFailure(statusCode, headers, bytes, error)
                                    activity.tapCount = 0
                                    // The shared error path dismisses the loading dialog and shows
                                    // the image-lost toast.
                                    activity.messageHandler.sendEmptyMessage(activity.errorWhat)
                                }
                            })
                        }
                    }).start()
                }
            }
        })
    }

    /**
     * Replaces the preview with the decoded snapshot. Files that are neither images nor videos
     * leave the image unchanged, and any decoding exception is swallowed. In every case
     * imageLoaded becomes true, so the next title tap restores the normal preview.
     */
    private fun showImageBytes(bytes: ByteArray) {
        try {
            if (MediaFiles.isImageFile(cloudFileName)) {
                val bitmap = EdgeDetector.decodeBitmap(bytes, edgeVersion)
                findViewById<RoundAngleImageView>(R.id.image_riv).setImageBitmap(bitmap)
            } else if (MediaFiles.isVideoFile(cloudFileName)) {
                // Only the first third of the returned bytes is decoded for videos
                val imageBytes = ByteArray(bytes.size / 3)
                System.arraycopy(bytes, 0, imageBytes, 0, imageBytes.size)
                val bitmap = EdgeDetector.decodeBitmap(imageBytes, edgeVersion)
                findViewById<RoundAngleImageView>(R.id.image_riv).setImageBitmap(bitmap)
            }
        } catch (ignored: Exception) {
        }
        imageLoaded = true
    }

    override fun onDestroy() {
        super.onDestroy()
        activityRef.clear()
    }

    /**
     * The time string from parseTime must have at least 14 characters. Characters 0–3, 4–5, 6–7,
     * 8–9, 10–11 and 12–13 are joined as AAAA-BB-CC DD:EE:FF; a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    private fun showCreateTime(str: String) {
        val fileTime = ShareUrlParser.parseTime(str)
        val stp = fileTime.substring(0, 4) + '-' +
                fileTime.substring(4, 6) + '-' +
                fileTime.substring(6, 8) + ' ' +
                fileTime.substring(8, 10) + ':' +
                fileTime.substring(10, 12) + ':' +
                fileTime.substring(12, 14)
        findViewById<TextView>(R.id.time_tv).text = stp
    }

    /**
     * Builds the creator label as "name(user)". A local friend alias is used when the database
     * returns something other than the user name itself. Otherwise the server nickname is
     * requested, and plain user name is the fallback on an empty list, any parsing exception or a
     * failed request.
     */
    private fun lookupNickname(str: String) {
        val userName = ShareUrlParser.parseUser(str)
        val dbHelper = FriendDbHelper(this)
        val friendName = dbHelper.getDisplayName(userName)
        // An unchanged result is treated as "no local alias", which triggers the remote nickname
        // lookup.
        if (friendName == userName) {
            val url = ApiUrls.getFallbackUrl("loganalysis/user/getNickname")
            val params = RequestParams()
            params.put("userName", userName)
            val client = AuthHttpClient()
            client.get(url, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, data: ByteArray?) {
                    super.onSuccess(statusCode, headers, data)
                    val jsonStr = String(data!!)
                    val gson = Gson()
                    val accountList = JsonParser.parseList<Map<String, Any?>>(jsonStr, gson)
                    if (accountList.size == 0) {
                        showCreator(userName)
                        return
                    }
                    try {
                        // Only the first entry of the returned list is used.
                        val nickName = accountList[0]["nickname"].toString()
                        showCreator(nickName + "(" + userName + ")")
                    } catch (ignored: Exception) {
                        showCreator(userName)
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, data: ByteArray?, throwable: Throwable) {
                    super.onFailure(statusCode, headers, data, throwable)
                    showCreator(userName)
                }
            })
        } else {
            showCreator(friendName + "(" + userName + ")")
        }
    }

    /**
     * The label above the name switches to the audio variant when cloudFileName is an audio file.
     */
    private fun showCreator(str: String) {
        if (MediaFiles.isAudioFile(cloudFileName)) {
            findViewById<TextView>(R.id.creator_text_tv).setText(R.string.audio_creator)
        } else {
            findViewById<TextView>(R.id.creator_text_tv).setText(R.string.creator)
        }
        findViewById<TextView>(R.id.creator_tv).text = str
    }

    /**
     * Asks the server whether the file has been uploaded. The body "Y" leads to a cached or
     * freshly obtained preview, sent as a full image. Any other body shows the no_file drawable as
     * a placeholder, and a failed request sends the error message.
     */
    private fun downloadImageInThread(str: String) {
        Thread(object : Runnable {
            override fun run() {
                val url = ApiUrls.getMainUrl("isFileUploaded")
                val params = RequestParams()
                params.put("fileName", cloudFileName)
                val client = AuthHttpClient()
                // The isFileUploaded request is retried up to 5 times with a 5000 ms timeout.
                client.setMaxRetriesAndTimeout(5, 5000)
                client.get(url, params, object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, data: ByteArray?) {
                        super.onSuccess(statusCode, headers, data)
                        val uploaded = String(data!!)
                        if (uploaded == "Y") {
                            // If the activity is already gone, the cache and preview work is
                            // skipped.
                            val activity = activityRef.get() ?: return
                            val cacheDir = AppPrefs.getCacheFile(activity, "cloudAlbumImageShow")
                            if (!cacheDir.exists()) {
                                cacheDir.mkdirs()
                            }
                            // The cache directory is created first because the disk cache is
                            // opened inside it. The size argument is 500 * 1024 * 1024 =
                            // 524,288,000.
                            imageCache = DiskBitmapCache.create(activity, cacheDir, 500 * 1024 * 1024)
                            val cacheKey = CacheKeys.keyOf(cloudFileName)
                            val cachedBitmap = imageCache!!.get(cacheKey)
                            // The cache key comes only from cloudFileName, so a cached bitmap is
                            // reused without contacting the server again.
                            if (cachedBitmap != null) {
                                messageHandler.sendMessage(
                                    Message.obtain(messageHandler, fullImageWhat, cachedBitmap)
                                )
                            } else if (MediaFiles.isAudioFile(cloudFileName)) {
                                val codeContent = CodeUtils.loadCodeContent(activity, cloudFileName)
                                // An empty stored code content falls back to fetchSnapshot for the
                                // audio location.
                                val audioPath = if (codeContent == "") LImageShowActivity.fetchSnapshot(cloudFileName) else codeContent
                                val thumbBitmap = VoiceRecordDialog.createThumbnail(
                                    audioPath, getApplicationContext()
                                )
                                // A thumbnail or bitmap is cached only when it is non-null, and
                                // only then is it posted for display.
                                if (thumbBitmap != null) {
                                    imageCache!!.put(cacheKey, thumbBitmap)
                                    messageHandler.sendMessage(
                                        Message.obtain(messageHandler, fullImageWhat, thumbBitmap)
                                    )
                                }
                            } else {
                                val imageUrl = ApiUrls.getMainUrl("getCompressedPicture")
                                val bitmap = HttpHelper.fetchBitmap(imageUrl, "?fileName=$cloudFileName")
                                if (bitmap != null) {
                                    imageCache!!.put(cacheKey, bitmap)
                                    messageHandler.sendMessage(
                                        Message.obtain(messageHandler, fullImageWhat, bitmap)
                                    )
                                }
                            }
                        } else {
                            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.no_file)
                            messageHandler.sendMessage(
                                Message.obtain(messageHandler, thumbnailWhat, bitmap)
                            )
                        }
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, data: ByteArray?, throwable: Throwable?) {
                        super.onFailure(statusCode, headers, data, throwable)
                        messageHandler.sendEmptyMessage(errorWhat)
                    }
                })
            }
        }).start()
    }

    /**
     * Shows the check marks and the scanned code, formed as stamp plus the last six characters of
     * the file time. For example, stamp "AB" with a time ending "123456" gives "AB123456". When
     * the decoded content produces a different string, the right-hand text turns red and reads
     * not_the_same. Both time strings need at least six characters.
     */
    private fun showCheckMarks(str: String) {
        findViewById<ImageView>(R.id.check_left_iv).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.check_right_iv).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.check_line).visibility = View.VISIBLE

        // Stamp plus the last six digits of the file time, for the scanned and the real file
        val scanFileStamp = ShareUrlParser.parseStamp(scannedContent)
        val scanFileTime = ShareUrlParser.parseTime(scannedContent)
        val leftCodeContent = scanFileStamp + scanFileTime.substring(scanFileTime.length - 6)
        val realFileStamp = ShareUrlParser.parseStamp(str)
        val realFileTime = ShareUrlParser.parseTime(str)
        val rightCodeContent = realFileStamp + realFileTime.substring(realFileTime.length - 6)

        findViewById<TextView>(R.id.check_code_tv).setText(leftCodeContent)
        if (leftCodeContent != rightCodeContent) {
            findViewById<TextView>(R.id.check_right_tv).setTextColor(Color.RED)
            findViewById<TextView>(R.id.check_right_tv).setText(R.string.not_the_same)
        }
    }

    /**
     * Requests the snapshot text for the file. It is parsed into latitude, longitude, coordinate
     * type and place name before the raw text is posted, so the map listener attached by the
     * handler reads filled fields. Failure uses the shared error message.
     */
    private fun fetchLocation(str: String) {
        val url = ApiUrls.getMainUrl("getSnapshot")
        val params = RequestParams()
        params.put("fileName", str)
        val client = AuthHttpClient()
        client.setMaxRetriesAndTimeout(5, 5000)
        client.get(url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, bytes: ByteArray?) {
                super.onSuccess(statusCode, headers, bytes)
                val antiFakeContent = String(bytes!!)
                val antiFakeLocation = CodeUtils.parseAntiFakeLocation(antiFakeContent)
                latitude = antiFakeLocation.latitude
                longitude = antiFakeLocation.longitude
                coordinateType = antiFakeLocation.description
                locationStr = antiFakeLocation.name
                messageHandler.sendMessage(
                    Message.obtain(messageHandler, locationWhat, antiFakeContent)
                )
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, bytes: ByteArray?, error: Throwable) {
                super.onFailure(statusCode, headers, bytes, error)
                messageHandler.sendEmptyMessage(errorWhat)
            }
        })
    }

    /**
     * Sizes the preview so its long side is screenWidth minus 34 * density. withOverlay is true
     * for real previews: it keeps the tip text, shows a play icon for video and audio, and
     * attaches the open-file listeners. For placeholders it hides the tip and adds none of these.
     */
    private fun showBitmap(bitmap: Bitmap, withOverlay: Boolean) {
        dismissLoading()
        findViewById<TextView>(R.id.image_tip_tv).visibility = View.VISIBLE
        val imageLayoutParams = findViewById<RoundAngleImageView>(R.id.image_riv).layoutParams as ConstraintLayout.LayoutParams
        val tipLayoutParams = findViewById<TextView>(R.id.image_tip_tv).layoutParams as ConstraintLayout.LayoutParams

        if (bitmap.width > bitmap.height) {
            // Landscape example: with screenWidth 1080 and density 3, the width is 1080 − 102 =
            // 978. A 400×300 bitmap then gets height 978·300/400 = 733 (rounded down), and
            // topMargin becomes (978 − 733)/2 = 122.
            imageLayoutParams.width = (screenWidth - 34 * density).toInt()
            imageLayoutParams.height = (imageLayoutParams.width * bitmap.height).toFloat().div(bitmap.width).toInt()
            imageLayoutParams.topMargin = (imageLayoutParams.width - imageLayoutParams.height) / 2
            if (withOverlay) {
                // With an overlay, the tip sits 24 dp less than the side gap from the bottom. In
                // the example that is 122 − 72 = 50.
                tipLayoutParams.bottomMargin = (imageLayoutParams.width - imageLayoutParams.height) / 2 - (24 * density).toInt()
            } else {
                imageLayoutParams.bottomMargin = (imageLayoutParams.width - imageLayoutParams.height) / 2
            }
        } else if (bitmap.width < bitmap.height) {
            // Portrait images take the full length as height, scale the width to match, and use a
            // fixed 13 dp top margin with no bottom adjustment.
            imageLayoutParams.height = (screenWidth - 34 * density).toInt()
            imageLayoutParams.width = (imageLayoutParams.height * bitmap.width).toFloat().div(bitmap.height).toInt()
            imageLayoutParams.topMargin = (13 * density).toInt()
        } else {
            // Square images use half the length. With a length of 978 the side is 489, and the top
            // margin is half of that, 244.
            imageLayoutParams.width = (screenWidth - 34 * density).toInt() / 2
            imageLayoutParams.height = imageLayoutParams.width
            imageLayoutParams.topMargin = imageLayoutParams.width / 2
            if (withOverlay) {
                tipLayoutParams.bottomMargin = imageLayoutParams.width / 2 - (24 * density).toInt()
            } else {
                imageLayoutParams.bottomMargin = imageLayoutParams.width / 2
            }
        }

        findViewById<RoundAngleImageView>(R.id.image_riv).layoutParams = imageLayoutParams
        findViewById<RoundAngleImageView>(R.id.image_riv).setImageBitmap(bitmap)

        if (withOverlay) {
            findViewById<TextView>(R.id.image_tip_tv).layoutParams = tipLayoutParams
        } else {
            findViewById<TextView>(R.id.image_tip_tv).visibility = View.INVISIBLE
        }

        if (MediaFiles.isVideoFile(cloudFileName) && withOverlay) {
            findViewById<ImageView>(R.id.play_iv).visibility = View.VISIBLE
        } else if (MediaFiles.isAudioFile(cloudFileName) && withOverlay) {
            findViewById<ImageView>(R.id.play_iv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.play_iv).setImageResource(R.drawable.icon_audioplay)
        }

        if (withOverlay) {
            findViewById<RoundAngleImageView>(R.id.image_riv).setOnClickListener(OpenFileClickListener())
            findViewById<TextView>(R.id.image_tip_tv).setOnClickListener(OpenFileClickListener())
        }
    }

    /**
     * Downloads the file into targetPath/fileName on a background task under its own loading
     * dialog, then opens it in the audio player. A missing stream or a failed copy returns an
     * empty path, which makes the post step show the image-lost toast instead.
     */
    @SuppressLint("StaticFieldLeak")
    private fun downloadToFile(imgName: String, targetPath: String, fileName: String) {
        val asyncTask = object : SafeAsyncTask<Void?, Void?, String, LImageInfoActivity>(this) {
            // This dialog belongs to the task and shadows the activity's loadingDialog. Dismissing
            // it does not affect the activity's dialog.
            private var loadingDialog: LoadingDialog2? = null

            override fun onPreTarget(activity: LImageInfoActivity?) {
                super.onPreTarget(activity)
                loadingDialog = LoadingDialog2(activity!!, getString(R.string.processing))
                loadingDialog!!.show()
            }

            override fun runInBackground(activity: LImageInfoActivity?, vararg params: Void?): String {
                val url = ApiUrls.getMainUrl("viewSinglePicture")
                // A null stream from the server ends the task with an empty path before any file
                // is created.
                val inputStream = HttpHelper.openStream(url, "?fileName=$imgName") ?: return ""
                val dir = File(targetPath)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val saveFile = File(dir, fileName)
                try {
                    FileOutputStream(saveFile).use { fileOutput ->
                        val buffer = ByteArray(1024)
                        var offset = 0
                        // The file is copied in 1024-byte chunks until read returns -1. Only the
                        // count read in each pass is written.
                        while (offset != -1) {
                            offset = inputStream.read(buffer, 0, buffer.size)
                            if (offset != -1) {
                                fileOutput.write(buffer, 0, offset)
                            }
                        }
                        fileOutput.flush()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A partial file is deleted, so a later tap does not find an existing but
                    // truncated file and play it.
                    saveFile.delete()
                    return ""
                } finally {
                    // The input stream is closed on success and on failure alike.
                    StreamWriter.closeQuietly(inputStream)
                }
                // Runs only after the copy finished, so the returned path is opened.
                ImageUtils.scanMediaFile(this@LImageInfoActivity, saveFile.path)
                return saveFile.path
            }

            override fun onPostTarget(activity: LImageInfoActivity?, result: String?) {
                super.onPostTarget(activity, result)
                loadingDialog!!.dismiss()
                // runInBackground returns an empty string when the download or the copy failed.
                if (result.isNullOrEmpty()) {
                    ToastUtil.showToast(this@LImageInfoActivity, R.string.image_lost, Toast.LENGTH_SHORT)
                    return
                }
                openAudioPlayer(result)
            }
        }
        asyncTask.execute()
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
     * file must lie strictly below the directory; the separator is appended so that /a/b does not
     * accept /a/bc/x. An IOException counts as outside.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            val basePath = dir.canonicalFile.path
            file.canonicalFile.path.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * The player receives both the decoded code content and the local file path.
     */
    fun openAudioPlayer(filePath: String) {
        val intent = Intent(this, AudioPlayerActivity::class.java)
        intent.putExtra("codeContent", codeContent)
        intent.putExtra("filePath", filePath)
        startActivity(intent)
    }

    /**
     * Opens the file behind the preview according to its type. Images open in the single-image
     * viewer with the preview view passed along. Videos play from a local path or from a remote
     * address. Audio plays from a local copy or is downloaded first. Any other type does nothing.
     */
    inner class OpenFileClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            if (MediaFiles.isImageFile(cloudFileName)) {
                LSingleImageShowActivity.start(
                    this@LImageInfoActivity,
                    cloudFileName,
                    codeContent,
                    findViewById<RoundAngleImageView>(R.id.image_riv)
                )
            } else if (MediaFiles.isVideoFile(cloudFileName)) {
                val videoFile = ShareUrlParser.getLocalFile(cloudFileName)
                val prefix = ShareUrlParser.parseTypePrefix(cloudFileName)
                val intent = Intent(this@LImageInfoActivity, LNewVideoPlayActivity::class.java)
                // Own files that still exist locally are played from disk
                if (prefix == userName && videoFile.exists()) {
                    intent.putExtra("url", videoFile.path)
                } else {
                    intent.putExtra("url", "https://www.photo-cloud.example:8081/log" + "analysis/view/$cloudFileName")
                }
                startActivity(intent)
            } else if (MediaFiles.isAudioFile(cloudFileName)) {
                val fileName: String
                val targetPath: String
                // For the user's own recordings, the name is "AT" plus the parsed suffix plus
                // ".m4a" in the recordings directory; for example, suffix "xyz" gives "ATxyz.m4a".
                // Other users' audio keeps cloudFileName and goes in the "videoMP4" cache
                // directory.
                if (ShareUrlParser.parseTypePrefix(cloudFileName) == userName) {
                    fileName = "AT" + ShareUrlParser.parseSuffix(cloudFileName) + ".m4a"
                    targetPath = MediaFiles.recordingsDir
                } else {
                    fileName = cloudFileName
                    targetPath = AppPrefs.getCacheFile(this@LImageInfoActivity, "videoMP4").path
                }
                val audioFile = File(targetPath, fileName)
                // If the built name resolves outside targetPath, the tap does nothing. This
                // applies, for example, to a name containing "../" segments.
                if (!isInsideDir(File(targetPath), audioFile)) {
                    return
                }
                // An existing local copy is played directly. Only a missing file triggers the
                // download.
                if (audioFile.exists()) {
                    openAudioPlayer(audioFile.absolutePath)
                } else {
                    downloadToFile(cloudFileName, targetPath, fileName)
                }
            }
        }
    }

    /**
     * Passes the coordinates, coordinate type, place name, file name and photo parameters to the
     * map screen. It is attached only in the location branch of messageHandler, after
     * fetchLocation has stored those values.
     */
    inner class OpenMapClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            val intent = Intent(this@LImageInfoActivity, LMapLocationActivity::class.java)
            intent.putExtra("latitude", latitude)
            intent.putExtra("longitude", longitude)
            intent.putExtra("coorType", coordinateType)
            intent.putExtra("locationStr", locationStr)
            intent.putExtra("cloudFileName", cloudFileName)
            intent.putExtra("photoParams", photoParams)
            startActivity(intent)
        }
    }

    /**
     * Has the public (View) signature that an android:onClick attribute requires. It delegates to
     * the default back behavior.
     */
    fun onClickBack(view: View) {
        super.onBackPressed()
    }
}
