/*
 * Shows the user's consumption records in a pull-to-refresh list. On create and on each refresh, a
 * request carrying the stored user name is queued on the activity's own single-thread executor.
 * The HTTP callback posts either the response body or the failure to a main-thread Handler.
 * Success parses the body, rebuilds the list adapter and click handler, and ends the refresh,
 * while failure only ends the refresh and hides the loading dialog. The loadingMore flag keeps
 * refreshes from overlapping and is cleared on both outcomes.
 */
package at.obvenor.lpay

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import at.obvenor.LCustomClass.ApiUrls
import at.obvenor.LCustomClass.dialog.LoadingDialog2
import at.obvenor.LMyViewClass.LXListView
import at.obvenor.R
import at.obvenor.Ufrend.UBaseActivity
import at.obvenor.http.AuthHttpClient
import at.obvenor.json.MapUtil
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import java.text.DecimalFormat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.apache.http.Header

/**
 * 我的账单（消费记录）
 */
class LMyBillActivity : UBaseActivity(){
    /**
     * Message codes for the handler: 0 marks a failed request, and 1 marks a response body to
     * parse.
     */
    private var whatLoadFailed = 0
    private val whatConsumeData = 1
    val usernameParam: String get() = username
    /*账号名*/
    private var  username:String = ""
    val consumeRecords: List<Map<String, Any>>? get() = consumeList
    private var consumeList: List<Map<String, Any>>? = null
    /*正在加载*/
    private var loadingMore:Boolean = false
    /*加载弹窗*/
    private var loadingDialog :  LoadingDialog2? = null
    private var executor: ExecutorService? = null

    val messageHandler: Handler get() = handler
    /**
     * Created during the activity's construction, so the handler runs on the main thread and may
     * touch views; returning false lets Handler's own handleMessage also run.
     */
    private val handler = Handler(Handler.Callback {
            message ->  when(message.what) {
        // Message arg1 carries the HTTP status and obj carries the error, but this branch uses
        // neither.
        whatLoadFailed -> {
            loadingMore = false
            try {
                loadingDialog!!.dismiss()
            } catch (e: Exception) {
            }
            findViewById<LXListView>(R.id.consume_lv).finishRefresh(0)
        }
        whatConsumeData ->{
            parseConsumeDetails(message.obj as String)
        }
    }
    false
    })


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_l_my_bill)
        // A missing preference gives an empty string, and the elvis operator turns a null result
        // into one too, so username is never null.
        username = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE).getString("userName", "")?:""
        loadingDialog = LoadingDialog2(this, getString(R.string.loading))
        loadingDialog!!.show()
        executor = Executors.newSingleThreadExecutor()
        findViewById<LXListView>(R.id.consume_lv)
            .setXListViewListener(object : LXListView.OnXListViewListener {
                override fun onRefresh() {
                    // Ignores a pull while a request is in flight; the flag is cleared in
                    // parseConsumeDetails or in the failure branch of the handler.
                    if (loadingMore) return
                    loadingMore = true
                    fetchConsumeDetails()
                }

                override fun onLoadMore() {}
            })
        fetchConsumeDetails()
    }

    override fun onDestroy() {
        // shutdown lets an already queued request finish but accepts no new tasks.
        executor?.shutdown()
        super.onDestroy()
    }

    /**
     * Runs on the executor only to start the request; the response arrives in
     * AsyncHttpResponseHandler callbacks, which forward results to messageHandler instead of
     * touching views.
     */
    private fun fetchConsumeDetails() {
        executor!!.execute(Runnable {
            val url: String = ApiUrls.getPayUrl("user/consume")
            val requestParams = RequestParams()
            requestParams.put("username", usernameParam)
            val authHttpClient = AuthHttpClient()
            authHttpClient.setTimeout(5, 5000)
            authHttpClient.post(url, requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header?>?, responseBody: ByteArray?) {
                    super.onSuccess(statusCode, headers, responseBody)
                    val callBackString = responseBody!!.toString(Charsets.UTF_8)
                    messageHandler.sendMessage(
                        Message.obtain(
                            messageHandler,
                            whatConsumeData,
                            callBackString
                        )
                    )
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header?>?,
                    errorResponse: ByteArray?,
                    error: Throwable
                ) {
                    super.onFailure(statusCode, headers, errorResponse, error)
                    messageHandler.sendMessage(
                        Message.obtain(
                            messageHandler,
                            whatLoadFailed,
                            statusCode,
                            0,
                            error
                        )
                    )
                }
            })
        })
    }

    private fun parseConsumeDetails(callBackString: String) {
        try {
            loadingDialog!!.dismiss()
        } catch (e: Exception) {
        }
        // Gson turns JSON numbers in an untyped map into Double, which is why orderFormID and
        // orderFormPrice are cast to Double.
        val resultMap: Map<*, *> = Gson().fromJson(callBackString, MutableMap::class.java)
        consumeList = resultMap["consumeDetails"] as List<Map<String, Any>>
        // A new adapter is set on every successful load, so the list reflects the latest
        // consumeList.
        findViewById<LXListView>(R.id.consume_lv).adapter = ConsumeAdapter()
        findViewById<LXListView>(R.id.consume_lv).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val orderFormID: Double = consumeRecords!![position - 1]!!["orderFormID"] as Double
                val intent = Intent(this@LMyBillActivity, LConsumeDetailsActivity::class.java)
                intent.putExtra("orderFormID", orderFormID.toInt())
                startActivity(intent)
            }
        // Paging is turned off, so only pull-to-refresh reloads the list.
        findViewById<LXListView>(R.id.consume_lv).setPullLoadEnable(false)
        loadingMore = false
        findViewById<LXListView>(R.id.consume_lv).finishRefresh(0)
    }

    fun onClickBack(view: View) {
        super.onBackPressed()
    }

    internal inner class ConsumeAdapter : BaseAdapter() {
        inner class ViewHolder{
            var typeView: TextView
                private set
            var timeView: TextView
                private set
            var countView: TextView
                private set

            constructor(consumeTypeTV: TextView, consumeTimeTV: TextView, consumeCountTV: TextView){
                this.typeView = consumeTypeTV
                this.timeView = consumeTimeTV
                this.countView = consumeCountTV
            }
        }

        override fun getCount(): Int {
            return consumeRecords!!.size
        }

        override fun getItem(position: Int): Any {
            return consumeRecords!![position]
        }

        /**
         * Every row reports id 0.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, paramView: View?, parent: ViewGroup?): View {
            var paramView = paramView
            val viewHolder: ViewHolder
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (paramView == null) {
                paramView = layoutInflater.inflate(R.layout.item_bill, null)

                viewHolder = ViewHolder(paramView!!.findViewById(R.id.consume_type_tv),
                                            paramView!!.findViewById(R.id.consume_time_tv),
                                            paramView!!.findViewById(R.id.consume_count_tv))
                paramView!!.setTag(viewHolder)
            } else {
                viewHolder = paramView!!.getTag() as ViewHolder
            }
            viewHolder.typeView.setText(
                MapUtil.getString(consumeRecords!![position],"orderFormName","")
            )
            viewHolder.timeView.setText(
                consumeRecords!![position]!!["orderFormTime"].toString()
            )
            val orderFormPrice: Double = consumeRecords!![position]!!["orderFormPrice"] as Double
            // A price of 5.5 becomes "5.50"; a RECHARGE row shows it as "+5.50" in orange, and any
            // other type shows "-5.50" in dark grey.
            val decimalFormat = DecimalFormat("0.00") //精确到小数点后两位
            val strOrderFormPrice = decimalFormat.format(orderFormPrice)
            if (consumeRecords!![position]!!["orderFormType"].toString() == "RECHARGE") {
                viewHolder.countView.setTextColor(Color.rgb(255, 136, 0))
                viewHolder.countView.setText("+$strOrderFormPrice")

            } else {
                viewHolder.countView.setTextColor(Color.rgb(51, 51, 51))
                viewHolder.countView.setText("-" + strOrderFormPrice)
            }
            return paramView
        }
    }
}
