/*
 * Runs a form that collects a picture group's title, text, picture grid, audience and display time
 * range, then saves it to the server in create or edit mode. onCreate reads the intent and screen
 * metrics, builds the grid, and in edit mode fetches per-picture details into the draft database.
 * In create mode a save first checks the name for duplicates on executor and then posts the group
 * JSON. handler turns every network result into UI work on the main thread, including moving
 * drafts to the new group's keys and publishing. The grid supports dragging to reorder and
 * dragging onto a bottom bar to delete: the long-click listener starts each drag, DragCallback
 * reorders selectedPics, and dispatchTouchEvent moves a floating copy of the picture.
 */
package at.obvenor.Limagegroup.group

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import at.obvenor.LCustomClass.AppPrefs
import at.obvenor.LCustomClass.ApiUrls
import at.obvenor.LCustomClass.HttpPoster
import at.obvenor.LCustomClass.OrderedStringMap
import at.obvenor.LCustomClass.SerializableMap
import at.obvenor.LCustomClass.ShareUrlParser
import at.obvenor.LCustomClass.ToastUtil
import at.obvenor.LCustomClass.dialog.LoadingDialog2
import at.obvenor.LMyViewClass.MessageDialog
import at.obvenor.Limagegroup.LCreateGroupActivity
import at.obvenor.Limagegroup.LSelectTimeActivity
import at.obvenor.Limagegroup.group.TextTrimUtil
import at.obvenor.R
import at.obvenor.Ufrend.MessageCodec
import at.obvenor.Ufrend.UBaseActivity
import at.obvenor.cleanup.DraftDbHelper
import at.obvenor.http.AuthHttpClient
import at.obvenor.json.JsonParser
import at.obvenor.json.MapUtil
import at.obvenor.util.ImageLoader2
import at.obvenor.util.ImageUtils

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.util.Log
import com.google.gson.Gson
import com.loopj.android.http.RequestParams

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.apache.http.Header
import org.json.JSONArray
import org.json.JSONObject

/**
 * Form for creating a picture group, or editing one when started with the "groupInfoIN" extra.
 * Network work runs on executor, and results come back to the main thread through handler.
 */
class LCreateGroupInfo2Activity : UBaseActivity() {

    /**
     * Request codes this screen passes to startActivityForResult; each value selects one branch in
     * onActivityResult, so the values must stay distinct.
     */
    private val picPreviewCode = 3
    private val requestSelectPics = 2
    private val requestWhoCanSee = 0
    private val requestSelectTime = 1

    /**
     * Grid column count; itemSize in initRecyclerView divides the free width by 5, which matches
     * this value.
     */
    private val columnCount = 5
    /**
     * A single background thread for the network calls, so requests queue one after another. It is
     * created in onCreate and shut down in onDestroy.
     */
    private var executor: ExecutorService? = null
    /**
     * Cleared in onDestroy; handler's callback returns early once get() yields null, so network
     * results that arrive late no longer touch the screen.
     */
    var selfRef: WeakReference<LCreateGroupInfo2Activity>? = null
    /**
     * Gap between grid cells and the side of each square cell, both in pixels; initRecyclerView
     * sets them from density and screenWidth.
     */
    var spacing = 0f
    var itemSize = 0
    /**
     * Each picture's long-click listener starts drags by hand, because DragCallback turns off
     * long-press dragging.
     */
    var touchHelper: ItemTouchHelper? = null
    /**
     * Pointer position of the previous touch event. dispatchTouchEvent moves drag_iv by the
     * difference from it, so the floating image follows the finger step by step.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f

    // handler message codes
    val msgNetworkError = 0
    val msgDuplicateName = 1
    val msgSaveResult = 2
    val msgRefreshAdapter = 3
    val msgFocusContent = 4

    /**
     * Shown only while a create-mode save runs. The save callbacks, or the error and
     * duplicate-name messages, dismiss it.
     */
    var progressDialog: LoadingDialog2? = null

    /**
     * Screen metrics read in readIntentData. initRecyclerView needs them, which is why onCreate
     * calls readIntentData first.
     */
    private var density = 0f
    private var screenWidth = 0
    var statusBarHeight = 0
    /**
     * Stores per-picture description drafts. The key is userName&picture before a group exists and
     * userName&groupName&picture after.
     */
    private var draftDb: DraftDbHelper? = null

    private var groupInfo: SerializableMap? = null
    /**
     * True only when the intent carries groupInfoIN. It makes the finish button call saveGroup
     * directly instead of the duplicate check, sends "update" in the saved JSON, and changes what
     * handler does with the save result.
     */
    var isEditMode = false
    /**
     * Picture list passed in for editing; it is copied into selectedPics as the starting grid.
     */
    private var initialGroupList = ArrayList<String>()
    /**
     * Ordered picture list that the grid shows and that a save sends in the same order; the
     * adapter adds one extra add cell after it.
     */
    var selectedPics = ArrayList<String>()
    /**
     * Empty in create mode. In edit mode it holds the existing name, which turns on
     * loadGroupDetails and the group-scoped draft keys.
     */
    var groupName = ""
    var userName = ""
    private var createUser = ""
    /**
     * Audience flag, Y for public and N otherwise; with N, selectedFriends decides between the
     * private and partly public labels.
     */
    private var publicFlag = "Y"
    private var selectedFriends = ArrayList<String>()
    /**
     * Default visibility range stored as text; saveGroup falls back to the same values when either
     * time is empty.
     */
    private var rightStartTime = "2000-01-01 00:00:00"
    private var rightEndTime = "3000-01-01 00:00:00"
    /**
     * Raw body of the save reply; ShareUrlParser later parses the group name out of it for draft
     * keys and publishing.
     */
    var codeContent = ""
    /**
     * Screen position of the grid cell that the floating image flies back to. The long-click
     * listener fills it and DragCallback.onMove updates it.
     */
    val location = IntArray(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lcreate_group_info2)

        // Animated loading image for the wait overlay, which covers the form while edit-mode
        // details load.
        Glide.with(this)
            .load(R.drawable.pic_loading_white)
            .into(findViewById<ImageView>(R.id.progress_iv))

        // Updates the counter label on every change to the content field.
        findViewById<EditText>(R.id.content_et).addTextChangedListener(TextCounterWatcher())
        // Must run before initRecyclerView and loadGroupDetails: it sets the screen metrics used
        // for cell sizes and the groupName that decides whether details are fetched.
        readIntentData()
        executor = Executors.newSingleThreadExecutor()
        selfRef = WeakReference(this)
        // Opened before loadGroupDetails, whose background task writes to it.
        draftDb = DraftDbHelper(this, "atimespace_picInfo_draft", null, 1)
        initRecyclerView()
        loadGroupDetails()
    }

    override fun onDestroy() {
        // shutdown lets an already queued task finish but refuses new ones.
        executor?.shutdown()
        selfRef?.clear()
        super.onDestroy()
    }

    /**
     * Runs for every touch on the window before the views see it. While drag_iv is visible, the
     * image moves with the finger and the bottom bar is marked as a delete target or not. On
     * release the image is either hidden or flown back to its cell.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        val dragIv = findViewById<ImageView>(R.id.drag_iv)
        if (dragIv.getVisibility() == View.VISIBLE) {
            // Moves the image by the change since the last event rather than to the pointer's
            // absolute position, so the image keeps its offset from the finger.
            dragIv.setX(dragIv.getX() + (event!!.getX() - touchDownX))
            dragIv.setY(dragIv.getY() + (event.getY() - touchDownY))
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The drop counts as a delete once the image's bottom edge comes within 50 pixels
                // of the bar's top; width stands in for height because the image is square. The
                // Boolean tag carries this choice to clearView.
                if (dragIv.getY() + dragIv.getWidth() > findViewById<LinearLayout>(R.id.bottom_delete_line).getY() - 50) {
                    findViewById<LinearLayout>(R.id.bottom_delete_line).setBackgroundResource(R.color.red)
                    findViewById<TextView>(R.id.bottom_delete_tv).setText(R.string.loosedown_delete)
                    findViewById<LinearLayout>(R.id.bottom_delete_line).setTag(true)
                } else {
                    findViewById<LinearLayout>(R.id.bottom_delete_line).setBackgroundResource(R.color.ccc999)
                    findViewById<TextView>(R.id.bottom_delete_tv).setText(R.string.delete_drag_pic)
                    findViewById<LinearLayout>(R.id.bottom_delete_line).setTag(false)
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On release the bar slides back down from its raised position, reversing the
                // long-click animation.
                val animator = ObjectAnimator.ofFloat(
                    findViewById<LinearLayout>(R.id.bottom_delete_line),
                    "translationY",
                    -(findViewById<LinearLayout>(R.id.bottom_delete_line).getHeight().toFloat()),
                    0f
                )
                animator.setInterpolator(DecelerateInterpolator())
                animator.setDuration(200)
                animator.start()
                // The long-click that starts each drag sets this tag to false, so the Boolean cast
                // has a value here.
                val isDelete = findViewById<LinearLayout>(R.id.bottom_delete_line).getTag() as Boolean
                if (isDelete) {
                    findViewById<ImageView>(R.id.drag_iv).setVisibility(View.GONE)
                } else {
                    // fly the dragged image back onto its grid cell while shrinking it
                    val startX = findViewById<ImageView>(R.id.drag_iv).getX()
                    val startY = findViewById<ImageView>(R.id.drag_iv).getY()
                    // The target is the cell's screen position from location, with the larger
                    // image centred on the cell and statusBarHeight taken off y, the same way
                    // onSelectedChanged places the image.
                    val deltaX =
                        (location.get(0) + (itemSize - findViewById<ImageView>(R.id.drag_iv).getWidth()) / 2) - findViewById<ImageView>(
                            R.id.drag_iv
                        ).getX()
                    val deltaY =
                        (location.get(1) - statusBarHeight + (itemSize - findViewById<ImageView>(
                            R.id.drag_iv
                        ).getHeight()) / 2) - findViewById<ImageView>(R.id.drag_iv)
                            .getY()
                    val returnAnimator = ValueAnimator.ofFloat(0f, 1f)
                    returnAnimator.setDuration(300)
                    returnAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(animator: ValueAnimator) {
                            findViewById<ImageView>(R.id.drag_iv).setX(startX + deltaX * (animator.getAnimatedValue() as Float))
                            findViewById<ImageView>(R.id.drag_iv).setY(startY + deltaY * (animator.getAnimatedValue() as Float))
                            // Scale ends at 0.83. Since drag_iv is 1.2 times itemSize, 1.2 × 0.83
                            // ≈ 1.0, so the image lands at about cell size before it is hidden.
                            findViewById<ImageView>(R.id.drag_iv).setScaleX(1.0f - (animator.getAnimatedValue() as Float) * 0.17f)
                            findViewById<ImageView>(R.id.drag_iv).setScaleY(1.0f - (animator.getAnimatedValue() as Float) * 0.17f)
                        }
                    })
                    returnAnimator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // Scale is reset before hiding so the next drag starts at full size.
                            findViewById<ImageView>(R.id.drag_iv).setScaleX(1.0f)
                            findViewById<ImageView>(R.id.drag_iv).setScaleY(1.0f)
                            findViewById<ImageView>(R.id.drag_iv).setVisibility(View.GONE)
                        }
                    })
                    returnAnimator.start()
                }
            }
        }
        // Recorded for every event, whether or not a drag is running, so the next move is measured
        // from here.
        touchDownX = event!!.getX()
        touchDownY = event.getY()
        return super.dispatchTouchEvent(event)
    }

    /**
     * Each branch matches one request code and needs RESULT_OK plus a data intent; a cancelled
     * screen leaves the state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestWhoCanSee && resultCode == RESULT_OK && data != null) {
            publicFlag = data.getStringExtra("publicFlag")!!
            selectedFriends.clear()
            selectedFriends.addAll(data.getStringArrayListExtra("selectFriend")!!)
            // Label rule shared with readIntentData: Y shows public; otherwise no chosen friends
            // shows private and any chosen friend shows partly public.
            if (publicFlag == "Y") {
                findViewById<TextView>(R.id.people_tv).setText(R.string.public_group)
            } else {
                if (selectedFriends.size == 0) {
                    findViewById<TextView>(R.id.people_tv).setText(R.string.private_group)
                } else {
                    findViewById<TextView>(R.id.people_tv).setText(R.string.partly_public_group)
                }
            }
        } else if (requestCode == requestSelectTime && resultCode == RESULT_OK && data != null) {
            rightStartTime = data.getStringExtra("startTime")!!
            rightEndTime = data.getStringExtra("endTime")!!
            // When formatTimeRange returns the always-show text, the label gets the larger 18
            // size; any other range text uses 14.
            val timeSpan =
                LSelectTimeActivity.formatTimeRange(this, rightStartTime, rightEndTime)
            if (timeSpan == getString(R.string.always_show)) {
                findViewById<TextView>(R.id.right_time_tv).setTextSize(18f)
            } else {
                findViewById<TextView>(R.id.right_time_tv).setTextSize(14f)
            }
            findViewById<TextView>(R.id.right_time_tv).setText(timeSpan)
        } else if (requestCode == requestSelectPics && resultCode == RESULT_OK && data != null) {
            // The picker receives the whole current list and returns the whole selection, so the
            // list is replaced rather than merged.
            selectedPics.clear()
            selectedPics.addAll(data.getStringArrayListExtra("selectedDataList")!!)
            findViewById<RecyclerView>(R.id.select_pic_rv).getAdapter()!!
                .notifyDataSetChanged()
        } else if (requestCode == picPreviewCode && resultCode == RESULT_OK && data != null) {
            // The preview hands back the list in the order its page field left it.
            selectedPics.clear()
            selectedPics.addAll(data.getStringArrayListExtra("dataList")!!)
            findViewById<RecyclerView>(R.id.select_pic_rv).getAdapter()!!
                .notifyDataSetChanged()
        }
    }

    /**
     * Fetches per-picture details of the group being edited and stores them in draftDb, where
     * saveGroup later looks up descriptions. Does nothing in create mode, where groupName is
     * empty.
     */
    private fun loadGroupDetails() {
        if (groupName == "") {
            return
        }
        findViewById<RelativeLayout>(R.id.wait_rl).setVisibility(View.VISIBLE)
        executor!!.execute(object : Runnable {
            override fun run() {
                val url = ApiUrls.getMainUrl("getGroupPicturesDetails")
                val paramMap: Any = OrderedStringMap()
                (paramMap as OrderedStringMap).putEntry("groupName", groupName)
                paramMap.putEntry("userName", userName)
                val result = HttpPoster().post(url, paramMap)
                // msgFocusContent hides the wait overlay on success; on "networkError",
                // msgNetworkError hides it and shows the error.
                if (result != "networkError") {
                    val picDetailList = JsonParser.parseMapList(result, Gson())
                    // Stores the parsed detail list through the same helper whose getDrafts
                    // saveGroup reads by key.
                    draftDb!!.saveDrafts(picDetailList as List<Map<*, *>>)
                    // run() is on executor, so UI work is posted to handler.
                    handler.sendEmptyMessage(msgFocusContent)
                } else {
                    handler.sendEmptyMessage(msgNetworkError)
                }
            }
        })
    }

    /**
     * Sets up the picture grid, its spacing, drag support and the floating drag image; needs
     * density and screenWidth from readIntentData.
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.select_pic_rv).setLayoutManager(
            GridLayoutManager(
                this,
                columnCount
            )
        )
        findViewById<RecyclerView>(R.id.select_pic_rv).setHasFixedSize(true)
        // With nested scrolling off, the grid scrolls as part of scroll_view instead of on its
        // own.
        findViewById<RecyclerView>(R.id.select_pic_rv).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.select_pic_rv).setAdapter(PicAdapter())
        findViewById<NestedScrollView>(R.id.scroll_view).setOnScrollChangeListener(object :
            NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // Any scroll of the form hides the soft keyboard.
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            }
        })
        // Example with screenWidth 1080 and density 3: spacing = 15, free width = 1080 − 90 (15 dp
        // on each side) − 4 × 15 = 930, so itemSize = 186 pixels.
        spacing = 5 * density
        itemSize = ((screenWidth - 2 * 15 * density - (columnCount - 1) * spacing) / 5).toInt()
        findViewById<RecyclerView>(R.id.select_pic_rv).addItemDecoration(SpacingDecoration())
        // ItemTouchHelper reports moves and the end of a drag to DragCallback; the drag itself
        // begins in the long-click listener.
        touchHelper = ItemTouchHelper(DragCallback())
        touchHelper!!.attachToRecyclerView(findViewById<RecyclerView>(R.id.select_pic_rv))
        val layoutParams = findViewById<ImageView>(R.id.drag_iv).getLayoutParams()
        // The floating image is 1.2 times a cell, 223 pixels in the 186-pixel example, which is
        // why onSelectedChanged offsets it by 0.1 × itemSize on each axis.
        layoutParams.width = (itemSize * 1.2f).toInt()
        layoutParams.height = (itemSize * 1.2f).toInt()
        findViewById<ImageView>(R.id.drag_iv).setLayoutParams(layoutParams)
    }

    /**
     * Reads the user and the screen metrics. Only when groupInfoIN is present does it switch to
     * edit mode and fill the fields from the passed group map.
     */
    private fun readIntentData() {
        // A missing user name becomes the empty string, which then appears in every draft key.
        userName = getSharedPreferences("at.obvenor", MODE_PRIVATE).getString("userName", "")!!
        density = ImageUtils.getDensity(this)
        screenWidth = ImageUtils.getScreenWidth(this)
        statusBarHeight = ImageUtils.getStatusBarHeight(this)

        // Create mode keeps every field at its default.
        if (getIntent().getSerializableExtra("groupInfoIN") == null) {
            return
        }

        // an existing group was passed in: fill the form for editing
        groupInfo = getIntent().getSerializableExtra("groupInfoIN") as SerializableMap
        isEditMode = true
        findViewById<TextView>(R.id.creategroup_info_title).setText(R.string.acitity_title_update_atgroup)
        // groupDataList is expected together with groupInfoIN, as startWithGroup always puts both.
        initialGroupList = getIntent().getStringArrayListExtra("groupDataList")!!
        selectedPics.addAll(initialGroupList)
        val groupMap = groupInfo!!.getMap()
        groupName = groupMap.get("groupName").toString()
        // The text may be stored under groupContent or, when that key is missing or empty, under
        // groupContext.
        var groupContext =
            MapUtil.getStringValue(groupMap as Map<String, *>, "groupContent", "")
        if (groupContext == "") {
            groupContext = MapUtil.getStringValue(groupMap, "groupContext", "")
        }
        publicFlag = groupMap.get("publicFlag").toString()
        createUser = groupMap.get("createUser").toString()
        val rightTimeJson = groupMap.get("pictureGroupSlots").toString()
        val detailList = ArrayList<String>()
        var searchWhoList: MutableList<String> = ArrayList()
        val startTime = ArrayList<String>()
        // pictureGroupSlots may arrive as a parsed list or as JSON text. The cast fails for text,
        // and the value's string form is parsed instead.
        val slotList = try {
            groupMap.get("pictureGroupSlots") as List<Map<*, *>>
        } catch (e: Exception) {
            JsonParser.parseMapList(rightTimeJson, Gson())
        }
        // groupUserList may hold user maps, from which userName is taken, or plain names. With
        // plain names the map cast fails on the first one and the catch takes the list as it
        // stands.
        try {
            val selectWhoList =
                groupMap.get("groupUserList") as List<Map<*, *>>
            for (i in selectWhoList.indices) {
                val user = selectWhoList.get(i)
                val name = MapUtil.getStringValue(user as Map<String, *>, "userName", "")
                searchWhoList.add(name)
            }
        } catch (e: Exception) {
            searchWhoList = groupMap.get("groupUserList") as MutableList<String>
        }
        val publishFlag = groupMap.get("publishFlag").toString()
        // Only the first slot is used, and anything from the first dot on, such as fractional
        // seconds, is cut off. An empty slot list, or any other failure here, restores the default
        // range.
        try {
            rightStartTime = slotList.get(0)["startTimeStr"].toString()
            if (rightStartTime.contains(".")) {
                val n = rightStartTime.indexOf(".")
                rightStartTime = rightStartTime.substring(0, n)
            }
            rightEndTime = slotList.get(0)["endTimeStr"].toString()
            if (rightEndTime.contains(".")) {
                val n = rightEndTime.indexOf(".")
                rightEndTime = rightEndTime.substring(0, n)
            }
        } catch (e: Exception) {
            rightStartTime = "2000-01-01 00:00:00"
            rightEndTime = "3000-01-01 00:00:00"
        }
        if (searchWhoList.size > 0) {
            for (i in searchWhoList.indices) {
                selectedFriends.add(searchWhoList[i])
            }
        }
        if (publicFlag == "Y") {
            findViewById<TextView>(R.id.people_tv).setText(R.string.public_group)
        } else {
            if (selectedFriends.size == 0) {
                findViewById<TextView>(R.id.people_tv).setText(R.string.private_group)
            } else {
                findViewById<TextView>(R.id.people_tv).setText(R.string.partly_public_group)
            }
        }
        // Content is stored URL-encoded and is decoded for display; saveGroup encodes it again.
        groupContext = MessageCodec.urlDecode(groupContext)
        findViewById<EditText>(R.id.title_et).setText(groupName)
        // Without a key listener the title field accepts no typing, so the group name stays fixed
        // in edit mode.
        findViewById<EditText>(R.id.title_et).setKeyListener(null)
        findViewById<EditText>(R.id.content_et).setText(groupContext)
        findViewById<TextView>(R.id.creategroup_info_finish).setText("编辑印集")
        val timeSpan = LSelectTimeActivity.formatTimeRange(this, rightStartTime, rightEndTime)
        if (timeSpan == getString(R.string.always_show)) {
            findViewById<TextView>(R.id.right_time_tv).setTextSize(18f)
        } else {
            findViewById<TextView>(R.id.right_time_tv).setTextSize(14f)
        }
        findViewById<TextView>(R.id.right_time_tv).setText(timeSpan)
        // Groups that are already published hide the publish-to-timeline row. publishGroup then
        // proceeds even with the switch off.
        if (publishFlag == "Y") {
            findViewById<View>(R.id.gap2_view).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.publish_timeline_line).setVisibility(View.GONE)
        }
    }

    /**
     * Create-mode save: validates the title, asks the server on executor whether the name is a
     * duplicate, and calls saveGroup only when the reply says the name is free.
     */
    private fun submitGroup() {
        // Line breaks are removed and trailing whitespace is trimmed, so a title made only of
        // spaces or newlines counts as empty.
        val title = findViewById<EditText>(R.id.title_et).getText().toString().replace("\n", "")
        val finalTitle = TextTrimUtil.trimTrailingWhitespace(title)
        if (finalTitle == "") {
            val dialog = MessageDialog(
                this,
                R.style.dialog_theme_green_transparent,
                getString(R.string.empty_group_name),
                DismissDialogListener,
                R.layout.dialog
            )
            dialog.setConfirmText("确定")
            dialog.setCancelText("取消")
            dialog.show()
            return
        }
        // The loading dialog stays open until saveGroup's callbacks or a handler message dismiss
        // it.
        progressDialog = LoadingDialog2(this, getString(R.string.group_immediately))
        progressDialog!!.show()
        executor!!.execute(object : Runnable {
            override fun run() {
                val url =
                    ApiUrls.getFallbackUrl("loganalysis/checkDuplicateGroup")
                val params = RequestParams()
                params.put("groupName", finalTitle)
                params.put("creator", userName)
                val client = AuthHttpClient()
                client.post(url, params, object : com.loopj.android.http.AsyncHttpResponseHandler() {
                    override fun onSuccess(i: Int, headers: Array<Header>?, bs: ByteArray?) {
                        super.onSuccess(i, headers, bs)
                        // An empty body or an empty result list sends no message.
                        if (bs == null) return
                        val json = String(bs, Charsets.UTF_8)
                        val resultList = JsonParser.parseMapList(json, Gson())
                        if (resultList.size == 0) return
                        val map = resultList.get(0)
                        // A reply without resultCode counts as 0, so the save goes ahead; codes
                        // other than 0 and 1 send nothing.
                        val resultCode = MapUtil.getStringValue(map, "resultCode", "0")
                        if (resultCode == "0") {
                            // The trimmed title reaches saveGroup as its groupId argument.
                            saveGroup(finalTitle)
                        } else if (resultCode == "1") {
                            val message = MapUtil.getStringValue(map, "message", "")
                            // Shown on the main thread as a dialog whose confirm button returns
                            // the user to the title field.
                            handler.sendMessage(Message.obtain(handler, msgDuplicateName, message))
                        }
                    }
                    override fun onFailure(
                        i: Int,
                        headers: Array<Header>?,
                        bs: ByteArray?,
                        throwable: Throwable?
                    ) {
                        super.onFailure(i, headers, bs, throwable)
                        handler.sendEmptyMessage(msgNetworkError)
                    }
                })
            }
        })
    }

    /**
     * Builds the group JSON from the form and posts it to savePictureGroup; the reply body goes to
     * handler as msgSaveResult. groupId is sent as groupTitle: the trimmed title in create mode,
     * groupName in edit mode.
     */
    private fun saveGroup(groupId: String) {
        val rawContent = findViewById<EditText>(R.id.content_et).getText().toString()
        val content = TextTrimUtil.trimTrailingWhitespace(rawContent)
        if (rightStartTime == "") rightStartTime = "2000-01-01 00:00:00"
        if (rightEndTime == "") rightEndTime = "3000-01-01 00:00:00"
        val json = JSONObject()
        json.put("userName", userName)
        json.put("groupTitle", groupId)
        // Content is URL-encoded here; readIntentData decodes it when the group is opened again.
        json.put("groupContext", MessageCodec.urlEncode(content))
        json.put("isPublic", publicFlag)
        json.put("rightStartTime", rightStartTime)
        json.put("rightEndTime", rightEndTime)
        json.put("createOrUpdate", if (isEditMode) "update" else "create")

        // picArray and descArray run in parallel: description entry i belongs to picture i, and a
        // picture without a draft gets an empty string. For pictures a and b where only b has a
        // draft, selectPic is [a, b] and description is ["", b's encoded text].
        val picArray = JSONArray()
        val descArray = JSONArray()
        for (i in selectedPics.indices) {
            picArray.put(selectedPics.get(i))
            // The draft key must match the schema used when drafts were written: the preview
            // writes them under groupName, empty before the group exists (the pre-group key).
            val key: String = if (TextUtils.isEmpty(groupName)) {
                "$userName&" + selectedPics.get(i)
            } else {
                userName + "&" + groupName + "&" + selectedPics.get(i)
            }
            val picData = draftDb!!.getDrafts(key)
            if (picData.size != 0) {
                // Only the first matching draft row is used.
                val desc = picData.get(0)["draftContent"].toString()
                descArray.put(MessageCodec.urlEncode(desc))
            } else {
                descArray.put("")
            }
        }
        // Both arrays are sent as JSON text inside the outer JSON, not as nested arrays.
        json.put("selectPic", picArray.toString())
        json.put("description", descArray.toString())
        // Friends are sent only for a non-public group with at least one friend; every other case
        // sends an empty string.
        if (publicFlag == "N") {
            val friendArray = JSONArray()
            if (selectedFriends.size == 0) {
                json.put("selectFriend", "")
            } else {
                for (i in selectedFriends.indices) {
                    friendArray.put(selectedFriends.get(i))
                }
                json.put("selectFriend", friendArray.toString())
            }
        } else {
            json.put("selectFriend", "")
        }

        val url = ApiUrls.getMainUrl("savePictureGroup")
        val params = RequestParams()
        params.put("groupInfo", json.toString())
        val client = AuthHttpClient()
        client.setTimeouts(5, 5000)
        client.post(url, params, object : com.loopj.android.http.AsyncHttpResponseHandler() {
            override fun onSuccess(i: Int, headers: Array<Header>?, bs: ByteArray?) {
                super.onSuccess(i, headers, bs)
                // The dialog is dismissed before the null check, so it closes even when the body
                // is empty.
                dismissDialog(progressDialog)
                if (bs == null) return
                val result = String(bs, Charsets.UTF_8)
                handler.sendMessage(Message.obtain(handler, msgSaveResult, result))
            }
            override fun onFailure(
                i: Int,
                headers: Array<Header>?,
                bs: ByteArray?,
                throwable: Throwable?
            ) {
                super.onFailure(i, headers, bs, throwable)
                dismissDialog(progressDialog)
                handler.sendEmptyMessage(msgNetworkError)
            }
        })
    }

    /**
     * Publishes the saved group when the switch is on or when the publish row is hidden; with the
     * switch off and the row shown it does nothing.
     */
    private fun publishGroup() {
        if (!findViewById<Switch>(R.id.publish_timeline_switch).isChecked()) {
            if (findViewById<LinearLayout>(R.id.publish_timeline_line)
                    .getVisibility() != View.GONE
            ) {
                return
            }
        }
        executor!!.execute(object : Runnable {
            override fun run() {
                val groupOnly =
                    ShareUrlParser.parseGroupName(codeContent)
                val url = ApiUrls.getMainUrl("publishGroup")
                val params: Any = OrderedStringMap()
                (params as OrderedStringMap).putEntry("userName", userName)
                params.putEntry("groupName", MessageCodec.urlEncode(groupOnly))
                val result = HttpPoster().post(url, params)
                // Only the exact reply OK finishes the screen here; any other reply besides
                // networkError is ignored.
                if (result == "OK") {
                    setResult(RESULT_OK)
                    finish()
                } else if (result == "networkError") {
                    handler.sendEmptyMessage(msgNetworkError)
                }
            }
        })
    }

    // moves the drafts saved without a group onto the new group's keys
    private fun copyDrafts(onlyGroupId: String) {
        // Copies each picture's pre-group draft to the new group's key. For user u, group g and
        // picture p, u&p is copied to u&g&p. handler calls deleteDrafts only afterwards, since
        // deleting first would leave nothing to copy.
        for (i in selectedPics.indices) {
            val oldKey = "$userName&" + selectedPics.get(i)
            val content = draftDb!!.getDraftContent(oldKey)
            val newKey = "$userName&$onlyGroupId&" + selectedPics.get(i)
            draftDb!!.saveDraft(newKey, content)
        }
    }

    private fun deleteDrafts() {
        for (i in selectedPics.indices) {
            // Removes only the pre-group keys; the group-scoped copies made by copyDrafts remain.
            val key = "$userName&" + selectedPics.get(i)
            draftDb!!.deleteDraft(key)
        }
    }

    private fun hideWaitView() {
        // Returns early when the overlay is already hidden, so both the error message and the
        // focus message can call this.
        if (findViewById<RelativeLayout>(R.id.wait_rl).getVisibility() == View.GONE) {
            return
        }
        // Fades the overlay out over 500 ms while marking it gone.
        val alphaAnim = AlphaAnimation(1.0f, 0.0f)
        alphaAnim.setDuration(500)
        findViewById<RelativeLayout>(R.id.wait_rl).setAnimation(alphaAnim)
        findViewById<RelativeLayout>(R.id.wait_rl).setVisibility(View.GONE)
    }

    /**
     * Created on the main thread while the activity is constructed, so the callback runs there.
     * Every network result and the delayed grid refresh arrive through it.
     */
    val handler: Handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            // After onDestroy clears selfRef, messages are dropped here.
            val activity = selfRef!!.get() ?: return false
            val what = msg.what
            // A network failure closes the loading dialog, shows a toast and removes the wait
            // overlay.
            if (what == msgNetworkError) {
                dismissDialog(progressDialog)
                ToastUtil.showToast(activity, R.string.networkerror, Toast.LENGTH_SHORT)
                hideWaitView()
            } else if (what == msgDuplicateName) {
                dismissDialog(progressDialog)
                val message = msg.obj as String
                val dialog = MessageDialog(
                    this@LCreateGroupInfo2Activity,
                    R.style.dialog_theme_green_transparent,
                    getString(R.string.group_duplicate),
                    ConfirmTitleListener(this@LCreateGroupInfo2Activity),
                    R.layout.dialog
                )
                dialog.setConfirmText("确定")
                dialog.setCancelText("取消")
                dialog.show()
            } else if (what == msgSaveResult) {
                // Kept for publishGroup, which reads the group name from it.
                codeContent = msg.obj as String
                // Edit mode sets the update-animation flag in AppPrefs. Create mode copies the
                // drafts to the new group's keys and then removes the pre-group ones.
                if (isEditMode) {
                    ToastUtil.showToast(activity, R.string.update_group_ok, Toast.LENGTH_SHORT)
                    AppPrefs.setUpdateGroupAnimation(activity, true)
                    setResult(RESULT_OK)
                    finish()
                } else {
                    ToastUtil.showToast(activity, R.string.publish_group_ok, Toast.LENGTH_SHORT)
                    val onlyGroupId = ShareUrlParser.parseGroupName(codeContent)
                    copyDrafts(onlyGroupId)
                    deleteDrafts()
                }
                // publishGroup is queued on executor in both modes; the shutdown in onDestroy
                // still lets this queued task run.
                publishGroup()
                setResult(RESULT_OK)
                finish()
            } else if (what == msgRefreshAdapter) {
                // Full rebind, sent 400 ms after clearView removes a picture.
                val adapter = findViewById<RecyclerView>(R.id.select_pic_rv).getAdapter()!!
                adapter.notifyDataSetChanged()
            } else if (what == msgFocusContent) {
                hideWaitView()
                // Once edit-mode details have loaded, focus moves to the content field with the
                // cursor at the end of its text.
                findViewById<EditText>(R.id.content_et).setFocusable(true)
                findViewById<EditText>(R.id.content_et).setFocusableInTouchMode(true)
                findViewById<EditText>(R.id.content_et).requestFocus()
                findViewById<EditText>(R.id.content_et).setSelection(findViewById<EditText>(R.id.content_et).getText().length)
            }
            return false
        }
    })

    /**
     * Click handler for the form's buttons. In edit mode finish_bt saves straight away under the
     * existing groupName without the duplicate check; in create mode submitGroup runs that check
     * first.
     */
    fun onClick(view: View) {
        val id = view.getId()
        if (id == R.id.finish_bt) {
            if (isEditMode) {
                saveGroup(groupName)
            } else {
                submitGroup()
            }
        } else if (id == R.id.groupShow_startBar_back) {
            onBackPressed()
        } else if (id == R.id.people_rl) {
            // The current choice is passed in, and the new one returns through the
            // requestWhoCanSee branch of onActivityResult.
            GroupWhoCanSeeActivity.start(this, publicFlag, selectedFriends, requestWhoCanSee)
        } else if (id == R.id.relative_parent) {
            // A tap on the background hides the keyboard.
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        } else if (id == R.id.right_time_rl) {
            LSelectTimeActivity.start(this, rightStartTime, rightEndTime, requestSelectTime)
        }
    }

    /**
     * Grid adapter over selectedPics plus one trailing add cell.
     */
    inner class PicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Inflated without a parent, so onBindViewHolder sets each cell's size to itemSize by
            // itemSize.
            val view = LayoutInflater.from(this@LCreateGroupInfo2Activity)
                .inflate(R.layout.create_group_rv_item, null)
            return PicViewHolder(view)
        }

        override fun getItemCount(): Int {
            // One more than the number of pictures, for the add cell; with no pictures the grid
            // shows only that cell.
            return selectedPics.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as PicViewHolder
            viewHolder.itemView.setLayoutParams(
                ViewGroup.LayoutParams(
                    itemSize,
                    itemSize
                )
            )
            // position equals the list size only for the trailing cell.
            if (position == selectedPics.size) {
                // last cell is the "add picture" button
                viewHolder.itemView.findViewById<ImageView>(R.id.image_view)
                    .setImageResource(R.mipmap.add_photo_chb)
                // Holders are reused, so the long-click listener must be cleared here; otherwise a
                // holder that last showed a picture could still start a drag.
                viewHolder.itemView.findViewById<ImageView>(R.id.image_view)
                    .setOnLongClickListener(null)
                viewHolder.itemView.findViewById<ImageView>(R.id.image_view)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The picker receives the current list and returns its selection to
                            // the requestSelectPics branch of onActivityResult.
                            LCreateGroupActivity.startPicker(
                                this@LCreateGroupInfo2Activity, getRequestSelectPics(),
                                selectedPics, "selectPicFromUser"
                            )
                        }
                    })
            } else {
                val picFileName = selectedPics.get(position)
                val loader = ImageLoader2.getInstance(this@LCreateGroupInfo2Activity)
                loader.display(
                    viewHolder.itemView.findViewById<ImageView>(R.id.image_view),
                    picFileName,
                    R.drawable.camera_default,
                    200,
                    200
                )
                viewHolder.itemView.findViewById<ImageView>(R.id.image_view)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // getAdapterPosition is read at click time, so the preview opens at
                            // the picture's current place even after drags; groupName lets the
                            // preview choose its draft keys.
                            LCreateGroupImageShowActivity.startForResult(
                                this@LCreateGroupInfo2Activity, selectedPics,
                                viewHolder.getAdapterPosition(),
                                groupName, getPicPreviewCode()
                            )
                        }
                    })
                if (position != selectedPics.size) {
                    viewHolder.itemView.findViewById<ImageView>(R.id.image_view)
                        .setOnLongClickListener(object : View.OnLongClickListener {
                            override fun onLongClick(v: View): Boolean {
                                // Resetting the tag to false makes each new drag start as a
                                // non-delete until dispatchTouchEvent sees the image over the bar.
                                findViewById<LinearLayout>(R.id.bottom_delete_line).setTag(
                                    false
                                )
                                // The cell's screen position is where the image flies back to if
                                // it is dropped outside the delete bar.
                                viewHolder.itemView.getLocationOnScreen(location)
                                touchHelper?.startDrag(viewHolder)
                                // Raises the delete bar by its own height; dispatchTouchEvent
                                // lowers it again on release.
                                val animator = ObjectAnimator.ofFloat(
                                    findViewById<LinearLayout>(R.id.bottom_delete_line),
                                    "translationY",
                                    0f,
                                    -(findViewById<LinearLayout>(R.id.bottom_delete_line).getHeight().toFloat())
                                )
                                animator.setInterpolator(DecelerateInterpolator())
                                animator.setDuration(200)
                                animator.start()
                                // Returning true consumes the long press so no click follows it.
                                return true
                            }
                        })
                }
            }
        }

        inner class PicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    }

    fun getPicPreviewCode(): Int {
        return picPreviewCode
    }

    fun getRequestSelectPics(): Int {
        return requestSelectPics
    }

    /**
     * Reorders selectedPics while a drag runs and decides, when the drag ends, whether the picture
     * is deleted.
     */
    inner class DragCallback : ItemTouchHelper.Callback() {
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Dragging is allowed in all four directions; swiping is off.
            return makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                0
            )
        }

        /**
         * Drags begin only through startDrag in the long-click listener, which the add cell does
         * not have.
         */
        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun onMove(
            recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val from = viewHolder.getAdapterPosition()
            var to = target.getAdapterPosition()
            Log.d(
                "position",
                "from:" + viewHolder.getAdapterPosition() + " target:" + target.getAdapterPosition()
            )
            // Dropping onto the add cell counts as the last picture's place. For pictures A, B, C
            // with the add cell at 3, dragging A onto it gives to = 2, swaps (0,1) and (1,2), and
            // leaves B, C, A.
            if (to == selectedPics.size) {
                to--
            }
            if (from < to) {
                for (i in from until to) {
                    Collections.swap(selectedPics, i, i + 1)
                }
                // This check reads the target position before clamping, so it sees the add cell.
                // location then takes the last picture's cell, and a release flies the image
                // there.
                if (target.getAdapterPosition() == selectedPics.size) {
                    findViewById<RecyclerView>(R.id.select_pic_rv).findViewHolderForAdapterPosition(
                        selectedPics.size - 1
                    )!!.itemView.getLocationOnScreen(location)
                } else {
                    target.itemView.getLocationOnScreen(location)
                }
            } else if (from > to) {
                if (from >= to + 1) {
                    // Moving toward the front swaps neighbours from from down to to + 1; moving C
                    // from 2 to 0 swaps (2,1) then (1,0), giving C, A, B.
                    for (i in from downTo to + 1) {
                        Collections.swap(selectedPics, i, i - 1)
                    }
                }
                // location follows the cell under the drag, so a release animates to the latest
                // target.
                target.itemView.getLocationOnScreen(location)
            }
            // Notifies with the clamped to, which matches the change made to the list.
            findViewById<RecyclerView>(R.id.select_pic_rv).getAdapter()!!
                .notifyItemMoved(from, to)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        /**
         * When a drag begins on a picture, its cell turns invisible and drag_iv shows the same
         * picture over it; the add cell is skipped.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder == null) return
                val position = viewHolder.getAdapterPosition()
                if (position == selectedPics.size) return
                viewHolder.itemView.setAlpha(0.0f)
                val viewTouch = IntArray(2)
                viewHolder.itemView.getLocationInWindow(viewTouch)
                // Shifts by 0.1 × itemSize on each axis so the image, 1.2 times a cell, is centred
                // on the cell; y has statusBarHeight taken off, as in the return animation.
                findViewById<ImageView>(R.id.drag_iv).setX(viewTouch.get(0) - itemSize * 0.1f)
                findViewById<ImageView>(R.id.drag_iv).setY(viewTouch.get(1) - statusBarHeight.toFloat() - itemSize * 0.1f)
                ImageLoader2.getInstance(this@LCreateGroupInfo2Activity).display(
                    findViewById<ImageView>(R.id.drag_iv),
                    selectedPics.get(position),
                    R.drawable.camera_default,
                    200,
                    200
                )
                findViewById<ImageView>(R.id.drag_iv).setVisibility(View.VISIBLE)
            }
        }

        /**
         * Runs when the drag ends; the delete bar's tag decides between deleting the picture and
         * showing its cell again.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            val isDelete =
                findViewById<LinearLayout>(R.id.bottom_delete_line).getTag() as Boolean
            if (isDelete) {
                // The removal uses the holder's position after any reordering during this drag.
                selectedPics.removeAt(viewHolder.getAdapterPosition())
                findViewById<RecyclerView>(R.id.select_pic_rv).getAdapter()!!
                    .notifyItemRemoved(viewHolder.getAdapterPosition())
                // A full refresh follows 400 ms later through msgRefreshAdapter.
                handler.sendEmptyMessageDelayed(msgRefreshAdapter, 400)
            } else {
                viewHolder.itemView.setAlpha(1.0f)
            }
        }
    }

    /**
     * Shows the content length followed by the counter_nums text after each edit.
     */
    inner class TextCounterWatcher : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // String.length counts UTF-16 units, so a character outside the basic plane counts as
            // two.
            val currentLength = editable.toString().length
            findViewById<TextView>(R.id.frontNum_tv)
                .setText(currentLength.toString() + getString(R.string.counter_nums))
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Gives each cell a left gap of spacing, with half of it above and below; at density 3 that is
     * 15, 7 and 7 pixels, since 7.5 is truncated.
     */
    inner class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.left = spacing.toInt()
            outRect.top = (spacing / 2).toInt()
            outRect.bottom = (spacing / 2).toInt()
        }
    }

    companion object {
        /**
         * Opens the screen in create mode: without the groupInfoIN extra, readIntentData keeps the
         * defaults.
         */
        fun startActivity(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, LCreateGroupInfo2Activity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Opens the screen in edit mode. groupMap is wrapped in SerializableMap so it can travel
         * as groupInfoIN, and groupDataList becomes the starting grid.
         */
        fun startWithGroup(
            activity: Activity,
            requestCode: Int,
            groupMap: Map<String, Any>,
            codeContent: String,
            groupDataList: ArrayList<String>
        ) {
            val intent = Intent(activity, LCreateGroupInfo2Activity::class.java)
            val inMap = SerializableMap()
            inMap.setMap(groupMap)
            intent.putExtra("groupInfoIN", inMap)
            intent.putExtra("codeContent", codeContent)
            intent.putStringArrayListExtra("groupDataList", groupDataList)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
