/*
 * Shows one page per group id in a ViewPager and loads each page's data through two chained HTTP
 * requests. Creating a page wraps its view in a GroupObject and queues a detail request on a
 * single worker thread. On success the object goes to GroupHandler as a whatDetail message, which
 * queues the comments-and-favours request, and that request's success sends a whatComments
 * message. The handler holds the adapter only weakly, and the page index stored in the GroupObject
 * later picks the group id for the second request.
 */
package at.obvenor.Limagegroup.groupshow

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import at.obvenor.LCustomClass.ApiUrls
import at.obvenor.R
import at.obvenor.http.AuthHttpClient
import com.google.android.exoplayer2.util.Log
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.apache.http.Header

class GroupPagerAdapter(private val context: Context,outDataList: ArrayList<String>) : PagerAdapter() {
    val groupIds:List<String>? = outDataList
    private var currentPosition:Int = 0
    /**
     * Because the executor is single-threaded, requests from all pages and all adapters start one
     * at a time, in the order they were queued.
     */
    private val executor = sharedExecutor
    private val handler = GroupHandler(this)
    fun getHandler():GroupHandler=this.handler

    companion object {
        // One worker thread shared by every adapter instance.
        private val sharedExecutor = Executors.newSingleThreadExecutor()
        /**
         * Message codes read by GroupHandler: whatDetail triggers the second request, and
         * whatComments ends the chain.
         */
        val whatComments:Int =1
        val whatDetail:Int = 2
    }

    override fun getCount(): Int {
        return groupIds!!.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if (currentPosition != position) {
            currentPosition = position
            Log.e("curItem", "当前position:" + position)
        }
    }

    /**
     * The inflated view is both added to the container and returned as the page key, which is why
     * isViewFromObject compares by equality and destroyItem casts the key back to View.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        /*加载group基本信息*/
        val view = LayoutInflater.from(context).inflate(R.layout.item_group_detail, null)
        loadGroupDetail(position,view)
        container.addView(view)
        return view
    }

    /*通过handler传递给指定GroupObject*/
    private fun loadGroupDetail(position:Int, view: View) {
        val groupItem = GroupObject(context, view, position)
        executor.execute(Runnable {
            /*组获取详情*/
            var callBackString: String
            var url: String = ApiUrls.getFallbackUrl("loganalysis/myPicGroups/searchGroupDetail")
            val requestParams = RequestParams()
            requestParams.put("groupId", groupIds!![position])
            val authHttpClient = AuthHttpClient()
            authHttpClient.setTimeout(5, 5000)
            authHttpClient.get(url, requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header?>?, responseBody: ByteArray?) {
                    super.onSuccess(statusCode, headers, responseBody)
                    callBackString = responseBody!!.toString(Charsets.UTF_8)
                    groupItem.setGroupInfo(callBackString)
                    // Handing the object to the handler moves the next step onto the handler's
                    // Looper thread instead of continuing inside this network callback.
                    handler.sendMessage(Message.obtain(handler, whatDetail, groupItem))
                }

                // A failed request sends no message, so the comments-and-favours step is never
                // started for this page.
                override fun onFailure(statusCode: Int, headers: Array<Header?>?, errorResponse: ByteArray?, e: Throwable?) {
                    super.onFailure(statusCode, headers, errorResponse, e)
                }
            })
        })
    }

    /*获取评论和喜欢状态参数名[groupId]*/
    private fun loadCommentsAndFavours(groupItem: GroupObject) {
        executor.execute(Runnable {
            var callBackString: String
            val url: String = ApiUrls.getFallbackUrl("loganalysis/myPicGroups/searchCommentAndFavours")
            val requestParams = RequestParams()
            // The group id is looked up again from the index kept in the GroupObject, so both
            // requests for a page use the same id.
            requestParams.put("groupId",groupIds!![groupItem.getPosition()])
            val authHttpClient = AuthHttpClient()
            authHttpClient.setTimeout(5, 5000)
            authHttpClient.get(url, requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header?>?, responseBody: ByteArray?) {
                    super.onSuccess(statusCode, headers, responseBody)
                    callBackString = responseBody!!.toString(Charsets.UTF_8)
                    groupItem.setFavoursAndComments(callBackString)
                    handler.sendMessage(Message.obtain(handler, whatComments, groupItem))
                }

                override fun onFailure(statusCode: Int, headers: Array<Header?>?, errorResponse: ByteArray?, e: Throwable?) {
                    super.onFailure(statusCode, headers, errorResponse, e)
                }
            })
        })
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        Log.e("item", "destroy")
    }

    class GroupHandler(adapter: GroupPagerAdapter):Handler(){
        /**
         * A weak reference lets the adapter be collected while messages are still queued; once it
         * is gone, incoming messages are ignored.
         */
        private var adapterRef = WeakReference<GroupPagerAdapter>(adapter)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val adapter = adapterRef.get()
            adapter?:let {
                return
            }
            when (msg.what) {
                whatDetail -> adapter.loadCommentsAndFavours(msg.obj as GroupObject)
                whatComments -> (msg.obj as GroupObject).reset()
            }
        }
    }
}
