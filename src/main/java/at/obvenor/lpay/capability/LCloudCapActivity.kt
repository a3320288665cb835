/*
 * Shows the user's cloud storage quota for pictures, videos and audio recordings, and links to a
 * paid extension screen. onCreate reads the stored user name and requests storage info, handing
 * over the handler together with the updateWhat and toastWhat codes. The handler either shows a
 * network-busy toast or passes the response string to updateStorageInfo. That method sets each
 * bar's maximum and then animates the used counts up from zero. When the payment screen returns
 * RESULT_OK, the same request is sent again so the figures refresh.
 */
package at.obvenor.lpay.capability

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import at.obvenor.LCustomClass.ApiUrls
import at.obvenor.LCustomClass.AppPrefs
import at.obvenor.LCustomClass.ToastUtil
import at.obvenor.LMyViewClass.CustomToast
import at.obvenor.R
import at.obvenor.Ufrend.UBaseActivity
import at.obvenor.Ufrend.UWebActivity
import at.obvenor.json.JsonParser
import at.obvenor.json.MapUtil
import com.google.gson.Gson
import com.loopj.android.http.RequestParams

class LCloudCapActivity : UBaseActivity() {

    private var userName = ""
    /**
     * Message code for a successful response whose obj holds the raw JSON string.
     */
    val updateWhat = 1
    /**
     * Message code for the network-busy toast; it must differ from updateWhat, or the first branch
     * in the handler would catch both.
     */
    var toastWhat = 0
    /**
     * Stays 0; it is passed to startActivityForResult for the payment screen and matched again in
     * onActivityResult.
     */
    private var requestCode = 0

    /**
     * Handles the two message codes given to executeHttpTask; a message with any other what value
     * is ignored.
     */
    private val handler = Handler(Handler.Callback { msg ->

        if (msg.what == toastWhat) {
            ToastUtil.showToast(this, R.string.network_busy, Toast.LENGTH_SHORT)
        } else if (msg.what == updateWhat) {
            val responseS = msg.obj as String
            updateStorageInfo(responseS)
        }

        // Returning false marks the message as not consumed, so Handler.handleMessage still runs
        // after this callback.
        false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cloud_capacity)

        val sharedPreferences = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE)
        // An empty string is used when no user name is stored, and that value is still sent as the
        // userName parameter.
        userName = sharedPreferences.getString("userName", "") ?: ""

        val url = ApiUrls.getFallbackUrl("loganalysis/getMyStorageInfo")
        val params = com.loopj.android.http.RequestParams()
        params.put("userName", userName)
        executeHttpTask(url, params, handler, updateWhat, toastWhat)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from LCloudCapPayActivity triggers a refresh, since that is the
        // only screen started with this request code.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            val url = ApiUrls.getFallbackUrl("loganalysis/getMyStorageInfo")
            val params = com.loopj.android.http.RequestParams()
            params.put("userName", userName)
            executeHttpTask(url, params, handler, updateWhat, toastWhat)
        }
    }

    fun updateStorageInfo(responseS: String) {
        val gson = Gson()
        // Only the first element of the parsed list is read; an empty list returns early and
        // leaves the layout's default values in place.
        val data = JsonParser.parseList<Map<String, Any?>>(responseS, gson)
        if (data.size == 0) return

        // These stay 0, so the text first reads "0/max" until the animation below overwrites it.
        val pictureTotal = 0
        val videoTotal = 0
        val recordTotal = 0
        val maxPictureTotal = MapUtil.getInt(data[0], "maxPictureTotal", 0)
        val maxVideoTotal = MapUtil.getInt(data[0], "maxVideoTotal", 0)
        val maxRecordTotal = MapUtil.getInt(data[0], "maxRecordTotal", 0)

        // Maximums are set before the animation starts, so the progress values later assigned are
        // measured against them.
        findViewById<ProgressBar>(R.id.pic_progressbar).max = maxPictureTotal
        findViewById<ProgressBar>(R.id.video_progressbar).max = maxVideoTotal
        findViewById<ProgressBar>(R.id.audio_progressbar).max = maxRecordTotal
        findViewById<TextView>(R.id.pic_cap_tv).text = "$pictureTotal" + "/" + "$maxPictureTotal" + getString(R.string.piece)
        findViewById<TextView>(R.id.video_cap_tv).text = "$videoTotal" + "/" + "$maxVideoTotal" + getString(R.string.minutes)
        findViewById<TextView>(R.id.audio_cap_tv).text = "$recordTotal" + "/" + "$maxRecordTotal" + getString(R.string.minutes)


        val pictureCount = MapUtil.getInt(data[0], "pictureCount", 0)
        val videoCount = MapUtil.getInt(data[0], "videoCount", 0)
        val recordCount = MapUtil.getInt(data[0], "recordCount", 0)

        // Over 300 ms the fraction eases from 0 to 1 and each count is scaled by it. With
        // pictureCount 40 at fraction 0.5, the bar and text show 20, as in "20/100" followed by
        // the piece unit.
        val animator = ValueAnimator.ofFloat(0F, 1F)
        animator.setInterpolator(DecelerateInterpolator())
        animator.setDuration(300)
        animator.addUpdateListener {
            // toInt truncates toward zero, so the exact count is shown only when the fraction
            // reaches 1.
            val picS = (pictureCount.toFloat() * (animator.animatedValue as Float)).toInt()
            val videoS = (videoCount.toFloat() * (animator.animatedValue as Float)).toInt()
            val recordS = (recordCount.toFloat() * (animator.animatedValue as Float)).toInt()

            findViewById<ProgressBar>(R.id.pic_progressbar).progress = picS
            findViewById<ProgressBar>(R.id.video_progressbar).progress = videoS
            findViewById<ProgressBar>(R.id.audio_progressbar).progress = recordS

            findViewById<TextView>(R.id.pic_cap_tv).text = "$picS" + "/" + "$maxPictureTotal" + getString(R.string.piece)
            findViewById<TextView>(R.id.video_cap_tv).text = "$videoS" + "/" + "$maxVideoTotal" + getString(R.string.minutes)
            findViewById<TextView>(R.id.audio_cap_tv).text = "$recordS" + "/" + "$maxRecordTotal" + getString(R.string.minutes)

        }
        animator.start()

    }

    fun onClick(view: View) {

        when (view.id) {
            R.id.back_iv -> onBackPressed()

            R.id.cap_detail_iv -> startActivity(Intent(this, LExtendCapDetailsActivity::class.java))

            R.id.help_iv -> startActivity(Intent(this, UWebActivity::class.java).putExtra("webCode", 4))

            R.id.extend_cap_tv -> {
                // Users below VIP level 3 only get a notice; level 3 and above open the payment
                // screen.
                val vipLevel = AppPrefs.getUserIntProperty(this, "userVIPLevel")
                if (vipLevel < 3) {
                    CustomToast(this).showResText(R.string.vip_3, 1)
                } else {
                    startActivityForResult(Intent(this, LCloudCapPayActivity::class.java), requestCode)
                }
            }

        }


    }
}
