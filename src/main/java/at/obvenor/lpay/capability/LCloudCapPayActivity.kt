/*
 * Runs the checkout screen for buying cloud space: the user picks a duration tier and one payment
 * method, and submitPayment sends the order down the balance, Alipay or WeChat path. Each path
 * shows a loading dialog, then runs its HTTP request on a single-thread executor. The response
 * callback posts a Message to handler, whose `what` code picks the UI-thread step. Alipay takes
 * two hops (the server order, then PayTask.payV2 back on the executor), and WeChat hands the
 * server data to WXPayEntryActivity and reads the outcome in onActivityResult. executor exists
 * only between onCreate and onDestroy, so the request methods must run only in that window.
 */
package at.obvenor.lpay.capability

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import at.obvenor.LCustomClass.ApiUrls
import at.obvenor.LCustomClass.AppPrefs
import at.obvenor.LCustomClass.ToastUtil
import at.obvenor.LCustomClass.dialog.LoadingDialog2
import at.obvenor.LMyViewClass.MessageDialog
import at.obvenor.Limagegroup.LCloudActivity
import at.obvenor.R
import at.obvenor.Ufrend.UWebActivity
import at.obvenor.http.AuthHttpClient
import at.obvenor.json.JsonParser
import at.obvenor.json.MapUtil
import at.obvenor.lpay.LBasePayActivity
import at.obvenor.lpay.PayResult
import at.obvenor.lpay.vipinfo.PayRecordUtil
import at.obvenor.util.ImageUtils
import at.obvenor.config.EnvConfig
import at.obvenor.wxapi.WXPayEntryActivity

import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.apache.http.Header

/**
 * 云空间付费结算页。
 *
 * - 三档时长：1（¥108）/ 2（¥198，原价¥216）/ 5（¥418，原价¥540）
 * - 支付方式：余额（balance/cloudSpace）/ 支付宝（alipay/cloudSpace）/ 微信（wxpay/cloudSpace）
 * - 余额支付请求成功后调用 PayRecordUtil.queryUserProperty(this, username)
 */
class LCloudCapPayActivity : LBasePayActivity() {

    /**
     * The `what` codes route Messages inside handler's callback. RESULT_REQUEST_CODE pairs the
     * WeChat startActivityForResult call with the check in onActivityResult.
     */
    companion object {
        private const val ERROR_WHAT: Int = 0
        private const val BALANCE_WHAT: Int = 1
        private const val ALIPAY_WHAT: Int = 2
        private const val ALIPAY_RESULT_WHAT: Int = 3
        private const val WECHAT_RESULT_WHAT: Int = 4
        private const val RESULT_REQUEST_CODE: Int = 1

        /**
         * These are yuan amounts for the price labels only. The requests send username and times,
         * never a price.
         */
        private const val PRICE_1: Int = 108
        private const val PRICE_2: Int = 198
        private const val PRICE_5: Int = 418
        private const val ORIGINAL_PRICE_2: Int = 216
        private const val ORIGINAL_PRICE_5: Int = 540
    }

    // 支付方式：0=余额，1=支付宝，2=微信
    private var selectedMode: Int = 0

    /**
     * This is assigned in onCreate and shut down in onDestroy. Because it has a single thread, the
     * three server requests and the payV2 call run one at a time in submission order, and the `!!`
     * uses throw if a request method runs before onCreate.
     */
    private var executor: ExecutorService? = null
    /**
     * Each request method replaces this with a new dialog, so the handler branches dismiss the
     * most recently shown one.
     */
    var loadingDialog: LoadingDialog2? = null
        private set
    /**
     * This is read from the "userName" preference in onCreate and falls back to an empty string
     * when the preference is absent.
     */
    var username: String = ""
        private set
    /**
     * The tier radio listeners set this to 1, 2 or 5, and every request sends it as "times". The
     * default of 1 matches the ¥108 label set in onCreate.
     */
    var payMonths: Int = 1

    /**
     * The Handler is built during activity construction on the main thread, so every branch below
     * runs on the UI thread even though the network callbacks post from elsewhere.
     */
    val handler: Handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            ERROR_WHAT -> {
                dismissDialog(loadingDialog)
                ToastUtil.showToast(this@LCloudCapPayActivity, R.string.network_error_retry, Toast.LENGTH_SHORT)
            }
            BALANCE_WHAT -> {
                dismissDialog(loadingDialog)
                val map = JsonParser.parseMap(msg.obj as String, Gson())
                // A missing "code" defaults to 1, so a response without it is shown as a failure
                // with the server's message.
                val code = MapUtil.getInt(map, "code", 1)
                if (code == 0) {
                    ToastUtil.showToast(
                        this@LCloudCapPayActivity, R.string.cloud_cap_pay_success, 0
                    )
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    // When "message" is absent this shows an empty toast text.
                    val message = MapUtil.getString(map, "message", "")
                    ToastUtil.showToast(this@LCloudCapPayActivity, message, Toast.LENGTH_SHORT)
                }
            }
            ALIPAY_WHAT -> handleAlipayOrder(msg.obj as String)
            ALIPAY_RESULT_WHAT -> {
                @Suppress("UNCHECKED_CAST")
                val raw = msg.obj as Map<String, String>
                val result = PayResult(raw)
                val resultStatus = result.resultStatus
                // Only resultStatus "9000" counts as success and closes the screen with RESULT_OK.
                // Any other status, including a user cancel, shows the generic failure toast and
                // keeps the screen open.
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(this@LCloudCapPayActivity, "支付成功", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    Toast.makeText(this@LCloudCapPayActivity, "支付失败", Toast.LENGTH_SHORT).show()
                }
            }
            WECHAT_RESULT_WHAT -> {
                dismissDialog(loadingDialog)
                val map = JsonParser.parseMap(msg.obj as String, Gson())
                if (MapUtil.getInt(map, "code", 1) == 0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = map["data"] as Map<String, String>
                    val json = Gson().toJson(data)
                    val intent = Intent(this@LCloudCapPayActivity, WXPayEntryActivity::class.java)
                    intent.putExtra("payReqJson", json)
                    startActivityForResult(intent, RESULT_REQUEST_CODE)
                } else {
                    val message = MapUtil.getString(map, "message", "")
                    ToastUtil.showToast(this@LCloudCapPayActivity, message, Toast.LENGTH_SHORT)
                }
            }
        }
        // Returning false also lets Handler.handleMessage run. This Handler does not override it,
        // so nothing more happens.
        false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        // When EnvConfig.env is 0, the Alipay SDK is put in sandbox mode before any PayTask on
        // this screen is created.
        if (EnvConfig.env == 0) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX)
        }
        super.onCreate(savedInstanceState)

        // The status bar is made transparent and the top bar is padded by the status bar height,
        // so the bar's content sits below the system icons.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_cloud_cap_pay)
        LCloudActivity.setImmersiveStatusBar(this)
        val statusBarLayout = findViewById<View>(R.id.startBar_relative)
        val statusBarHeight = ImageUtils.getStatusBarHeight(this)
        statusBarLayout.setPadding(0, statusBarHeight, 0, 0)

        val userSharedPreferences = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE)
        username = userSharedPreferences.getString("userName", "") ?: ""

        executor = Executors.newSingleThreadExecutor()

        // The flags are replaced, not combined, so the original-price text ends up with only
        // strike-through and anti-aliasing.
        val priceOriginalText = findViewById<TextView>(R.id.price_original_tv)
        val priceOriginalTextPaint = priceOriginalText.paint
        priceOriginalTextPaint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG

        val priceText = findViewById<TextView>(R.id.price_tv)
        priceText.text = "¥$PRICE_1"

        // Tier 1 has no discount, so it hides the struck-through original price. Tiers 2 and 5
        // fill it in and show it again.
        findViewById<RadioButton>(R.id.time1_rb).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<TextView>(R.id.price_tv).text = "¥$PRICE_1"
                findViewById<TextView>(R.id.price_original_tv).visibility = View.GONE
                payMonths = 1
            }
        }
        findViewById<RadioButton>(R.id.time2_rb).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<TextView>(R.id.price_tv).text = "¥$PRICE_2"
                findViewById<TextView>(R.id.price_original_tv).text = "¥$ORIGINAL_PRICE_2"
                findViewById<TextView>(R.id.price_original_tv).visibility = View.VISIBLE
                payMonths = 2
            }
        }
        findViewById<RadioButton>(R.id.time5_rb).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<TextView>(R.id.price_tv).text = "¥$PRICE_5"
                findViewById<TextView>(R.id.price_original_tv).text = "¥$ORIGINAL_PRICE_5"
                findViewById<TextView>(R.id.price_original_tv).visibility = View.VISIBLE
                payMonths = 5
            }
        }

        val remainAmount = AppPrefs.getUserRemainCount(this)
        val remainText = findViewById<TextView>(R.id.remaining_amount_tv)
        remainText.text = getString(R.string.cloud_cap_remaining) + remainAmount + getString(
            R.string.cloud_cap_remaining_unit
        )

        // The three method checkboxes act as a radio group. Example: with mode 0, tapping Alipay
        // checks alipay_cb, sets selectedMode to 1, then clearCheckBox(0) unchecks remaining_cb.
        // That box's listener sees false while selectedMode is 1, so it does not re-check itself.
        // Unchecking the current method re-checks it, so one method always stays selected.
        findViewById<CheckBox>(R.id.remaining_cb).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val originalMode = selectedMode
                selectedMode = 0
                clearCheckBox(originalMode)
            } else if (selectedMode == 0) {
                findViewById<CheckBox>(R.id.remaining_cb).isChecked = true
            }
        }
        findViewById<CheckBox>(R.id.weichat_cb).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val originalMode = selectedMode
                selectedMode = 2
                clearCheckBox(originalMode)
            } else if (selectedMode == 2) {
                findViewById<CheckBox>(R.id.weichat_cb).isChecked = true
            }
        }
        findViewById<CheckBox>(R.id.alipay_cb).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val originalMode = selectedMode
                selectedMode = 1
                clearCheckBox(originalMode)
            } else if (selectedMode == 1) {
                findViewById<CheckBox>(R.id.alipay_cb).isChecked = true
            }
        }
    }

    /**
     * shutdown refuses new tasks but lets a queued or running request or payV2 call finish.
     */
    override fun onDestroy() {
        executor?.shutdown()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return with data is inspected. In the "resultCode" extra, -2 reports a
        // cancel and 0 closes the screen as paid. Any other value, including the -1 default when
        // the extra is missing, is ignored.
        if (requestCode == RESULT_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            when (data.getIntExtra("resultCode", -1)) {
                -2 -> ToastUtil.showToast(this, R.string.pay_user_cancelled, Toast.LENGTH_SHORT)
                0 -> {
                    ToastUtil.showToast(this, R.string.cloud_cap_pay_success, Toast.LENGTH_SHORT)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                else -> {}
            }
        }
    }

    /**
     * This uses the same mode numbering as selectedMode (0 balance, 1 Alipay, 2 WeChat).
     * Unchecking a box here fires that box's own listener.
     */
    private fun clearCheckBox(originalMode: Int) {
        when (originalMode) {
            0 -> findViewById<CheckBox>(R.id.remaining_cb).isChecked = false
            1 -> findViewById<CheckBox>(R.id.alipay_cb).isChecked = false
            2 -> findViewById<CheckBox>(R.id.weichat_cb).isChecked = false
            else -> {}
        }
    }

    /**
     * A tap on a payment row calls performClick on its checkbox. That toggles the checkbox and
     * runs the same selection listener as a direct tap on it.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.ali_pay_rl -> findViewById<CheckBox>(R.id.alipay_cb).performClick()
            R.id.back_iv -> onBackPressed()
            R.id.help_iv -> startActivity(Intent(this, UWebActivity::class.java).putExtra("webCode", 5))
            R.id.remaining_pay_rl -> findViewById<CheckBox>(R.id.remaining_cb).performClick()
            R.id.sure_pay_tv -> submitPayment()
            R.id.weichat_pay_rl -> findViewById<CheckBox>(R.id.weichat_cb).performClick()
        }
    }

    /**
     * Only balance payment asks for confirmation first. Alipay and WeChat start their requests at
     * once with the current payMonths.
     */
    fun submitPayment() {
        when (selectedMode) {
            0 -> {
                // 余额支付先弹出确认框
                val callback: MessageDialog.OnDialogClickListener =
                    object : MessageDialog.OnDialogClickListener {
                        override fun onClick(dialog: Dialog, isPositiveButtonClicked: Boolean) {
                            if (isPositiveButtonClicked) {
                                requestBalancePay()
                            }
                            // The dialog is dismissed whichever button was pressed. Only the
                            // positive button starts the balance request.
                            dialog.dismiss()
                        }
                    }
                val messageDialog = MessageDialog(
                    this,
                    R.style.dialog_message_theme,
                    getString(R.string.cloud_cap_balance_pay_confirm),
                    callback,
                    R.layout.dialog_message_common
                )
                messageDialog.setConfirmText(getString(R.string.confirm_ok))
                messageDialog.setCancelText(getString(R.string.cloud_cap_pay_cancel))
                messageDialog.show()
            }
            1 -> requestAlipayPay()
            2 -> requestWechatPay()
        }
    }

    /**
     * The loading dialog is shown on the caller's thread before the task is queued. The handler's
     * BALANCE_WHAT or ERROR_WHAT branch dismisses it later.
     */
    fun requestBalancePay() {
        loadingDialog = LoadingDialog2(this, getString(R.string.wechat_pay_requesting))
        loadingDialog!!.show()
        executor!!.execute {
            val networkUtils: AuthHttpClient?
            val url: String?
            val params: RequestParams?
            val callback: AsyncHttpResponseHandler?
            networkUtils = AuthHttpClient()
            url = ApiUrls.getPayUrl("balance/cloudSpace")
            params = RequestParams()
            // username and payMonths are read when the executor task runs, not when the button was
            // pressed.
            params.put("username", username)
            params.put("times", payMonths.toString())
            callback = object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, body: ByteArray?) {
                    super.onSuccess(statusCode, headers, body)
                    // On an HTTP success the user's properties are re-queried before the body is
                    // parsed, whatever "code" the body holds.
                    PayRecordUtil.queryUserProperty(this@LCloudCapPayActivity, username)
                    handler.sendMessage(Message.obtain(handler, BALANCE_WHAT, String(body!!, Charsets.UTF_8)))
                }

                override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                    super.onFailure(statusCode, headers, responseBody, error)
                    handler.sendEmptyMessage(ERROR_WHAT)
                }
            }
            networkUtils.request(url, params, callback)
        }
    }

    /**
     * This follows the same pattern as the balance request but posts ALIPAY_WHAT, so the order
     * string goes through handleAlipayOrder instead of closing the screen.
     */
    fun requestAlipayPay() {
        loadingDialog = LoadingDialog2(this, getString(R.string.wechat_pay_requesting))
        loadingDialog!!.show()
        executor!!.execute {
            val networkUtils: AuthHttpClient?
            val url: String?
            val params: RequestParams?
            val callback: AsyncHttpResponseHandler?
            networkUtils = AuthHttpClient()
            url = ApiUrls.getPayUrl("alipay/cloudSpace")
            params = RequestParams()
            params.put("username", username)
            params.put("times", payMonths.toString())
            callback = object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, body: ByteArray?) {
                    super.onSuccess(statusCode, headers, body)
                    handler.sendMessage(Message.obtain(handler, ALIPAY_WHAT, String(body!!, Charsets.UTF_8)))
                }

                override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                    super.onFailure(statusCode, headers, responseBody, error)
                    handler.sendEmptyMessage(ERROR_WHAT)
                }
            }
            networkUtils.request(url, params, callback)
        }
    }

    /**
     * This runs on the UI thread from the ALIPAY_WHAT branch. It dismisses the loading dialog
     * first, then takes "orderInfo" from "data" when code is 0. A nonzero code returns without any
     * toast.
     */
    fun handleAlipayOrder(response: String) {
        dismissDialog(loadingDialog)
        val map = JsonParser.parseMap(response, Gson())
        if (MapUtil.getInt(map, "code", 1) == 0) {
            @Suppress("UNCHECKED_CAST")
            val data = map["data"] as Map<String, String>
            val payInfo = MapUtil.getString(data, "orderInfo", "")
            // payV2 blocks until the user leaves the Alipay screen, so it runs on the executor.
            // The `true` argument asks the SDK to show its own loading view. The returned map goes
            // back to the UI thread as ALIPAY_RESULT_WHAT.
            executor!!.execute {
                val alipay = PayTask(this@LCloudCapPayActivity)
                val paying = alipay.payV2(payInfo, true)
                handler.sendMessage(Message.obtain(handler, ALIPAY_RESULT_WHAT, paying))
            }
        }
    }

    /**
     * This has the same shape as the other two requests, but the body is posted as
     * WECHAT_RESULT_WHAT, where the "data" object is forwarded to WXPayEntryActivity.
     */
    fun requestWechatPay() {
        loadingDialog = LoadingDialog2(this, getString(R.string.wechat_pay_requesting))
        loadingDialog!!.show()
        executor!!.execute {
            val networkUtils: AuthHttpClient?
            val url: String?
            val params: RequestParams?
            val callback: AsyncHttpResponseHandler?
            networkUtils = AuthHttpClient()
            url = ApiUrls.getPayUrl("wxpay/cloudSpace")
            params = RequestParams()
            params.put("username", username)
            params.put("times", payMonths.toString())
            callback = object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, body: ByteArray?) {
                    super.onSuccess(statusCode, headers, body)
                    handler.sendMessage(Message.obtain(handler, WECHAT_RESULT_WHAT, String(body!!, Charsets.UTF_8)))
                }

                override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                    super.onFailure(statusCode, headers, responseBody, error)
                    handler.sendEmptyMessage(ERROR_WHAT)
                }
            }
            networkUtils.request(url, params, callback)
        }
    }
}
