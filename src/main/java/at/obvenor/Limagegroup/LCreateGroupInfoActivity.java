/*
 * Backs the screen for creating a new image group or editing an existing one. Users arrange a row
 * of picked images: tapping opens a viewer, a long press starts a drag to reorder, dropping on the
 * bottom bar deletes, and a toggle sorts by the number in each file name. They also set a title, a
 * description, public or private visibility with a friend list, a time window and a publish
 * switch. On finish, a new group is checked for a duplicate name on the single-thread executor,
 * then MainHandler message 5 builds the JSON and posts it on the main thread. After a create
 * succeeds, local drafts are re-keyed and the group is optionally published. The drag methods
 * share selectDataList, imageViewHashMap, pointList and dragIndex, and dealReceiveData switches on
 * edit mode by setting isUpdate.
 */
package at.obvenor.Limagegroup;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.R;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.AutoScrollThread;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.SerializableMap;
import at.obvenor.LCustomClass.TitleEmojiWatcher;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.group.LCreateGroupImageShowActivity;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.cleanup.DraftDbHelper;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCreateGroupInfoActivity extends UBaseActivity {
    private LinearLayout selected_image_layout;
    private HorizontalScrollView scrollview;
    private ScrollView root_scrollView;
    private EditText EditTitle;
    private EditText EidtContext;
    private TextView selected_content_text;
    private CheckBox rightPublicCb;
    private CheckBox rightPrivateCb;
    private RelativeLayout rightPublicRl;
    private RelativeLayout rightPrivateRl;
    private LinearLayout friend_select_line;
    private LinearLayout publish_layout;
    private Switch publish_switch;
    private DraftDbHelper mDraftDbHelper;
    private LinearLayout bottom_delete;
    private TextView delete_hint_text;
    private LoadingDialog2 loadingDialog;
    /**
     * Set by submitGroup to the exact JSON string posted as the groupInfo parameter.
     */
    public String groupJson;
    /**
     * Non-null only when the intent carried groupInfoIN, which is what puts the screen into edit
     * mode.
     */
    public SerializableMap groupInfo;
    TextView select_time_text;
    /**
     * Holds the display density read in startDrag, not a width; dragImage multiplies it by 20 to
     * get the left auto-scroll margin in pixels.
     */
    int mScreenWidth;
    /**
     * A new thread is created for every drag in startDrag, steered by setDirection in dragImage
     * and stopped with setRunning(false) in stopDrag.
     */
    AutoScrollThread imageDragger;
    /**
     * A single thread, so background tasks (picture loading, the duplicate check, publishing) run
     * one at a time in the order they were queued.
     */
    ExecutorService executor;
    MainHandler handler;
    /**
     * Keys read from each friend row in refreshFriendListName, tried in order remarks, nickname,
     * account.
     */
    private final String remarksKey = "friendRemarks";
    private final String nicknameKey = "friendNickname";
    private final String accountKey = "friendAccount";
    /**
     * Stays empty in create mode; in edit mode it is the stored group name, used by
     * loadGroupPictures and in the draft keys built by submitGroup.
     */
    public String groupName = "";
    public String creatorName = "";
    private String codeContent = "";
    private String userName = "";
    /**
     * Only filled in edit mode, where its contents are copied into selectDataList.
     */
    private ArrayList<String> groupDataList = new ArrayList<>();
    /**
     * Ordered image paths; this order is shown in the row and sent to the server, and every index
     * held by listeners, dragIndex and pointList refers to it.
     */
    private ArrayList<String> selectDataList = new ArrayList<>();
    private boolean isAscendingOrder = false;
    /**
     * Maps a path to its thumbnail from the latest refreshPicView; a path that appears twice keeps
     * only the last view.
     */
    private HashMap<String, ImageView> imageViewHashMap = new HashMap<>();
    private boolean isUpdate = false;
    /**
     * Scratch list rebuilt in submitGroup as [visibility flag, start time, end time].
     */
    private ArrayList<String> groupRightList = new ArrayList<>();
    private ArrayList<String> friendSelectedList = new ArrayList<>();
    /**
     * Display names for friendSelectedList; friends missing from the local database are skipped,
     * so the two lists can differ in length.
     */
    private ArrayList<String> friendSelectedNameList = new ArrayList<>();
    /**
     * 'Y' for public, 'N' for private; kept in step with the two checkboxes by the listeners in
     * setRights.
     */
    private char rightPublic = 'Y';
    /**
     * Both times stay empty until the time picker returns or edit data fills them; message 5 then
     * falls back to a fixed wide range.
     */
    private String rightStartTime = "";
    private String rightEndTime = "";

    /**
     * 如果为true,则创建后将归档
     */
    private boolean publishGroup = false;

    /**
     * 拖动时跟随手指的图片
     */
    private ImageView dragImageView;
    private int downX = 0;
    private int downY = 0;
    /**
     * Index in selectDataList of the image being dragged; -1 means no drag, or that the dragged
     * image was just deleted.
     */
    private int dragIndex = -1;

    /**
     * 拖动标志
     */
    private boolean isDragging = false;
    /**
     * 图片位置列表
     */
    private ArrayList<Point> pointList = new ArrayList<>();

    /**
     * The order matters. initUserAndDrafts loads userName and the draft helper, which later steps
     * use. setView must bind views before listeners are attached. dealReceiveData runs after
     * setRights so that checking the private box also shows the friend line. executor and handler
     * must exist before loadGroupPictures and any save.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lcreate_group_info);
        initUserAndDrafts();
        setView();
        setRights();
        setFriendsListeners();
        setPublishSwitchListener();
        dealReceiveData();
        refreshPicView();

        //获取最新的图片列表
        executor = Executors.newSingleThreadExecutor();
        handler = new MainHandler(this);
        loadGroupPictures();
    }

    private void loadGroupPictures() {
        // Only runs in edit mode, because a new group has no server-side pictures yet.
        if (groupName.equals("")) return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Fetches the per-picture details of this group and stores them as local drafts,
                // which submitGroup later reads back as the image descriptions.
                String url = ApiUrls.getMainUrl("getGroupPicturesDetails");
                OrderedStringMap parms = new OrderedStringMap();
                parms.putEntry("groupName", groupName);
                parms.putEntry("userName", userName);

                HttpPoster utility = new HttpPoster();
                String result = utility.post(url, parms);

                // HttpPoster reports failure with the string "networkError"; every other response
                // is parsed as a JSON list of maps.
                if (!result.equals("networkError")) {
                    Gson gson = new Gson();
                    List<Map> list = JsonParser.toMapList(result, gson);
                    mDraftDbHelper.saveDrafts(list);
                }

            }
        });

    }

    private void setPublishSwitchListener() {
        // Mirrors the switch into publishGroup, which publishGroup() reads after a successful
        // save.
        publish_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    publishGroup = true;
                } else {
                    publishGroup = false;
                }
            }
        });
    }


    private void initUserAndDrafts() {
        // userName defaults to "" if nothing is stored, and every draft key and server call then
        // carries an empty user.
        SharedPreferences mSharedPref = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = mSharedPref.getString("userName", "");
        // The draft database holds per-image descriptions keyed by "user&path" for new groups and
        // "user&group&path" for saved ones.
        mDraftDbHelper = new DraftDbHelper(this, "atimespace_picInfo_draft", null, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the soft keyboard every time the screen comes back to the foreground.
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            //隐藏键盘
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued still run but refuses new ones; clearing the handler
        // makes any message that arrives later a no-op.
        if (null != executor) executor.shutdown();
        if (handler != null) handler.clearActivity();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child consumed land here; a press on empty space hides the keyboard, and
        // returning true consumes the rest of that gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                //隐藏键盘
                imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The press position is recorded for every gesture, because a drag only begins later
        // through a long press and needs a starting point.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getRawX();
            downY = (int) ev.getRawY();
        }

        // dragImage runs before stopDrag so that on ACTION_UP the drop or delete still sees the
        // current dragIndex and the delete-bar tag.
        if (isDragging)
            dragImage(dragImageView, ev);

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (isDragging) {
                stopDrag();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    //标题栏的点击时间
    public void onClickBack(View view) {
        super.onBackPressed();
    }

    // 处理拖动
    private void dragImage(ImageView imageView, MotionEvent event) {
        // measure(0, 0) asks for the unconstrained size, so scrollX holds the full content width
        // of the row, while getWidth gives the visible width.
        scrollview.measure(0, 0);
        int scrollX = scrollview.getMeasuredWidth();
        int screenWidth = scrollview.getWidth();
        int screenHeight = scrollview.getHeight();
        int offsetX = scrollview.getScrollX();
        int[] location = new int[2];
        scrollview.getLocationOnScreen(location);
        int locationY = location[1];
        int left, top, right, bottom;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Also resets the delete tag so a new gesture never starts in the "release to
                // delete" state.
                downX = (int) event.getX();
                downY = (int) event.getY();
                bottom_delete.setTag(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Delta since the previous event, because downX/downY are overwritten with the
                // current point at the end of each move.
                int movingX = (int) event.getX() - downX;
                int movingY = (int) event.getY() - downY;
                left = (int) (event.getX() - imageView
                        .getWidth() / 2 + movingX);
                top = (int) (event.getY() - imageView
                        .getWidth() / 2 + movingY);
                right = (int) (event.getX() + imageView
                        .getWidth() / 2 + movingX);
                bottom = (int) (event.getY() + imageView
                        .getHeight() / 2 + movingY);
                if (left < 0) {
                    left = 0;
                    right = imageView.getWidth() + left;
                }
                if (right > scrollX) {
                    right = scrollX;
                    left = right - imageView.getWidth();
                }
                if (top < 0) {
                    top = 0;
                    bottom = imageView.getHeight() + top;
                }
                if (bottom > screenHeight) {
                    bottom = screenWidth;
                    top = bottom - imageView.getHeight();
                }
                // Auto-scroll only applies when the content is wider than the view; for example,
                // density 3 and a 100 px image give a left margin of 3*20+50 = 110 px, so x ≤ 110
                // scrolls left and x at or past the visible width scrolls right.
                if (event.getX() <= (mScreenWidth * 20 + imageView.getWidth() / 2) && scrollX > screenWidth) {
                    imageDragger.setDirection(1);
                } else if (event.getX() >= screenWidth && scrollX > screenWidth) {
                    imageDragger.setDirection(2);
                } else {
                    imageDragger.setDirection(0);
                }
                // The floating copy follows the finger by the same delta; the real thumbnail stays
                // hidden in the row.
                imageView.setX(imageView.getX() + movingX);
                imageView.setY(imageView.getY() + movingY);

                // The delete zone begins 50 px above the delete bar.
                int yDelete = (int) bottom_delete.getY();

                // Width is used as the image height here; for example bar at y 1800, image at y
                // 1700 with width 60 gives 1760 > 1750, so the bar turns active and the tag
                // becomes true.
                if (imageView.getY() + imageView.getWidth() > yDelete - 50) {
                    bottom_delete.setBackgroundResource(R.color.delete_area_active);
                    delete_hint_text.setText(R.string.create_group_release_delete);
                    bottom_delete.setTag(true);
                } else {
                    bottom_delete.setBackgroundResource(R.color.delete_area_normal);
                    delete_hint_text.setText(R.string.create_group_drag_delete);
                    bottom_delete.setTag(false);
                }
                downX = (int) event.getX();
                downY = (int) event.getY();

                // Called after downX was just set to the same x, so the two arguments are equal.
                checkEdgeScroll((int) event.getX(), downX);

                break;
            case MotionEvent.ACTION_UP:
                // The tag is always set to a Boolean in startDrag and on every down and move, so
                // this cast has a value.
                boolean isDelete = (Boolean) bottom_delete.getTag();
                if (isDelete) {
                    removeImageAt(dragIndex);
                } else {
                    // Adding the horizontal scroll offset turns the floating image's x into the
                    // same content coordinates as the positions in pointList.
                    dropDraggedImage((int) imageView.getX() + offsetX);
                }

                break;
            default:
                break;
        }
    }

    /**
     * 删除长按的图片
     *
     * @param position
     */
    private void removeImageAt(int position) {
        // The map entry is removed first, while the path is still at that index, so the next
        // refresh cannot leave a stale view for it.
        imageViewHashMap.remove(selectDataList.get(position));
        selectDataList.remove(position);
        // Setting -1 tells stopDrag the dragged image is gone, so it skips restoring its alpha.
        dragIndex = -1;
        refreshPicView();
    }

    /**
     * 将拖动的图片放入新的位置
     *
     * @param x 拖动图片的横坐标
     */
    private void dropDraggedImage(int x) {
        // Finds the first slot at or right of x; for example slots at 0,100,200,300 with dragIndex
        // 0 and x = 150 stop at i = 2, and because 2 > 0 the image moves to index 1.
        for (int i = 0; i < pointList.size(); i++) {
            int position_x = pointList.get(i).x;

            int size = pointList.size() - 1;
            // Any x at or past the last slot's x moves the image to the end, whatever i is; an
            // empty pointList leaves the order unchanged.
            if (x >= pointList.get(size).x) {
                reorderImage(dragIndex, size);
                return;
            }
            if (x <= position_x) {
                // Slots after the dragged image shift left by one once it is taken out, so the
                // target index is reduced by one.
                if (i > dragIndex)
                    reorderImage(dragIndex, i - 1);
                else
                    reorderImage(dragIndex, i);
                return;
            }
        }


    }

    /**
     * 处理边缘滚动
     *
     * @param moving
     * @param original
     */
    private void checkEdgeScroll(int moving, int original) {
        if (dragIndex == 0 && moving - original < 0)
            return;
        if (dragIndex == selectDataList.size() - 1 && moving - original > 0)
            return;
        if (moving - original < 0) {
            try {
                int position_x = pointList.get(dragIndex - 1).x;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                int position_x = pointList.get(dragIndex + 1).x;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void setRights() {
        // The two boxes exclude each other: unchecking either one checks the other, so exactly one
        // stays checked. Clicking the checked box therefore flips the visibility.
        rightPublicCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecking the private box fires its listener in turn, which hides the
                    // friend line; setChecked on a box already in the wanted state fires nothing,
                    // so the cascade stops there.
                    rightPrivateCb.setChecked(false);
                    rightPublic = 'Y';
                    DebugLog.logError("public:", "true");
                } else {
                    rightPrivateCb.setChecked(true);
                    rightPublic = 'N';
                }
            }
        });
        rightPrivateCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rightPublicCb.setChecked(false);
                    rightPublic = 'N';
                    // Choosing friends only makes sense for a private group, so the friend row is
                    // shown only in this state.
                    friend_select_line.setVisibility(View.VISIBLE);
                    Log.e("private:", "true");
                } else {
                    rightPublicCb.setChecked(true);
                    friend_select_line.setVisibility(View.GONE);
                    rightPublic = 'Y';
                }
            }
        });

        rightPublicRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the row forwards to the checkbox, so the same listener handles both.
                rightPublicCb.performClick();
            }
        });
        rightPrivateRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rightPrivateCb.performClick();
            }
        });

    }

    /**
     * 点击后进入选择可见好友的界面
     */
    private void setFriendsListeners() {
        friend_select_line.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 0; the current selection is passed in so the picker opens with it
                // preselected.
                Intent intent = new Intent(LCreateGroupInfoActivity.this, LAddFriendRightActivity.class);
                intent.putExtra("userName", userName);
                intent.putStringArrayListExtra("selectFriend", friendSelectedList);
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * 获取活动传递的数据，若有的话绑定数据
     */
    @SuppressWarnings("unchecked")
    private void dealReceiveData() {
        Intent intent = getIntent();
        // codeContent is read in both modes; only the groupInfo map decides between create and
        // edit.
        groupInfo = (SerializableMap) intent.getSerializableExtra("groupInfoIN");
        codeContent = intent.getStringExtra("codeContent");
        // Create mode: no group data, isUpdate stays false and the defaults from setView remain.
        if (null == groupInfo) return;
        isUpdate = true;
        groupDataList = intent.getStringArrayListExtra("groupDataList");
        selectDataList.addAll(groupDataList);
        groupName = groupInfo.getMap().get("groupName").toString();

        String description;
        try {
            // The description is read from groupContent; if reading it throws (for example the key
            // is missing), groupContext or "" is used instead.
            description = groupInfo.getMap().get("groupContent").toString();
        } catch (Exception e) {
            description = MapUtil.getString(groupInfo.getMap(), "groupContext", "");
        }
        String publicFlag = groupInfo.getMap().get("publicFlag").toString();
        creatorName = groupInfo.getMap().get("createUser").toString();
        String pictureGroupSlots = groupInfo.getMap().get("pictureGroupSlots").toString();

        List<String> rightUserName = new ArrayList<String>();
        List<Map> rightUserList = new ArrayList<Map>();
        List<Map> rightRule;
        try {
            // The slots may arrive as a List or as a JSON string; when the cast throws, the string
            // form of the same value is parsed instead.
            rightRule = (List) groupInfo.getMap().get("pictureGroupSlots");
        } catch (Exception e) {
            Gson gson = new Gson();
            rightRule = JsonParser.toMapList(pictureGroupSlots, gson);
        }

        try {
            // Elements are expected to be maps carrying userName; if iterating them as maps
            // throws, the value is taken as a plain list of names.
            rightUserList = (List) groupInfo.getMap().get("groupUserList");
            for (Map map : rightUserList) {
                rightUserName.add(MapUtil.getString(map, "userName", ""));

            }
        } catch (Exception e) {
            rightUserName = (List) groupInfo.getMap().get("groupUserList");
        }

        String autoPublish = groupInfo.getMap().get("publishFlag").toString();

        // Uses the first slot only; an empty list or a missing key throws, and the wide default
        // range is used instead.
        try {
            rightStartTime = rightRule.get(0).get("startTimeStr").toString();
            rightStartTime = stripMillis(rightStartTime);
            rightEndTime = rightRule.get(0).get("endTimeStr").toString();
            rightEndTime = stripMillis(rightEndTime);
        } catch (Exception e) {
            rightStartTime = "2000-01-01 00:00:00";
            rightEndTime = "3000-01-01 00:00:00";
        }


        // Fills the friend selection and its label in the same 0/1/2/more format as
        // onActivityResult, but without truncating long names.
        if (rightUserName != null && rightUserName.size() > 0) {
            for (int i = 0; i < rightUserName.size(); i++)
                friendSelectedList.add(rightUserName.get(i));
            refreshFriendListName();

            TextView tvPeople = (TextView) findViewById(R.id.people_view);
            if (friendSelectedNameList.size() == 0) {
                tvPeople.setText(" ");
            } else if (friendSelectedNameList.size() == 1) {
                tvPeople.setText(friendSelectedNameList.get(0) + "可见");
            } else if (friendSelectedNameList.size() == 2) {
                tvPeople.setText(friendSelectedNameList.get(0) + " " + friendSelectedNameList.get(1) + "可见");
            } else {
                tvPeople.setText(friendSelectedNameList.get(0) + " " + friendSelectedNameList.get(1) + "等" + friendSelectedNameList.size() + "位好友可见");

            }
        }


        // The description is stored URL-encoded (submitGroup encodes it), so it is decoded before
        // being shown.
        description = MessageCodec.urlDecode(description);

        EditTitle.setText(groupName);
        // Removing the key listener makes the title read-only in edit mode, because the name
        // identifies the group in draft keys and on the server.
        EditTitle.setKeyListener(null);
        EidtContext.setText(description);
        ((TextView) findViewById(R.id.tvNormal)).setText("编辑印集");
        updateImageCount(selectDataList.size());
        // Checking the private box runs the setRights cascade, which also shows the friend row;
        // checking public again does nothing, since it is already checked from setView.
        if (publicFlag.equals("N"))
            rightPrivateCb.setChecked(true);
        else
            rightPublicCb.setChecked(true);
        select_time_text.setText(LSelectTimeActivity.formatTimeRange(this, rightStartTime, rightEndTime));
        // For a group that auto-publishes, the switch is hidden, and publishGroup() treats a
        // hidden switch as a request to publish.
        if (autoPublish.equals("Y")) {


            publish_layout.setVisibility(View.GONE);
        }

    }

    /**
     * 去掉时间字符串中小数点及其后的部分
     */
    private String stripMillis(String time) {
        // Cuts at the first '.', so for example "10:15:30.0" becomes "10:15:30"; a string without
        // '.' is returned unchanged.
        return time.contains(".") ? time.substring(0, time.indexOf(".")) : time;
    }

    /**
     * 绑定界面
     */
    private void setView() {
        root_scrollView = (ScrollView) findViewById(R.id.root_scrollView);
        selected_image_layout = (LinearLayout) findViewById(R.id.selected_image_layout);
        scrollview = (HorizontalScrollView) findViewById(R.id.scrollview);
        EditTitle = (EditText) findViewById(R.id.EditTitle);
        EditTitle.addTextChangedListener(new TitleEmojiWatcher(this, EditTitle));
        EidtContext = (EditText) findViewById(R.id.EidtContext);
        EidtContext.addTextChangedListener(new ContentWatcher());
        selected_content_text = (TextView) findViewById(R.id.selected_content_text);
        rightPublicCb = (CheckBox) findViewById(R.id.creategroup_right_public_cb);
        rightPrivateCb = (CheckBox) findViewById(R.id.creategroup_right_private_cb);
        // The defaults are set before setRights attaches the listeners, so no cascade runs here.
        rightPublicCb.setChecked(true);
        rightPrivateCb.setChecked(false);
        rightPublicRl = (RelativeLayout) findViewById(R.id.creategroup_right_public_rl);
        rightPrivateRl = (RelativeLayout) findViewById(R.id.creategroup_right_private_rl);
        friend_select_line = (LinearLayout) findViewById(R.id.creategroup_info_line2);
        // The friend row starts hidden to match the public default.
        friend_select_line.setVisibility(View.GONE);
        select_time_text = (TextView) findViewById(R.id.select_time_text);
        publish_layout = (LinearLayout) findViewById(R.id.publish_layout);
        publish_switch = (Switch) findViewById(R.id.publish_switch);
        bottom_delete = (LinearLayout) findViewById(R.id.bottom_delete);
        delete_hint_text = (TextView) findViewById(R.id.delete_hint_text);
    }

    /**
     * 刷新照片显示的界面
     */
    private void refreshPicView() {
        ImageView addPic_iv = (ImageView) findViewById(R.id.addPic_iv);
        // The add button is re-bound on every refresh so the picker (request code 1) always
        // receives the current list.
        addPic_iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LCreateGroupActivity.startPicker(LCreateGroupInfoActivity.this, 1, selectDataList, "selectPicFromUser");
            }
        });

        // The whole row is rebuilt from selectDataList every time, which keeps each view's
        // captured index matching its position after a reorder or delete.
        selected_image_layout.removeAllViews();
        // An empty list leaves just the cleared row and returns before the count is updated.
        if (selectDataList.size() <= 0)
            return;


        int i = 0;
        for (String pic_path : selectDataList) {
            ImageView imageView = (ImageView) LayoutInflater.from(this).inflate(R.layout.creategroup_selected_image_item, selected_image_layout, false);
            selected_image_layout.addView(imageView);

            imageViewHashMap.put(pic_path, imageView);

            ImageLoader2.getInstance(this).display(imageView, pic_path, R.drawable.camera_default, 200, 200);
            // Both listeners capture the index at build time, so they stay right only until the
            // next rebuild.
            imageView.setOnClickListener(new ImageClickListener(i));

            imageView.setOnLongClickListener(new ImageLongClickListener(i));
            i++;
        }

        // 同时更新照片的个数
        updateImageCount(selectDataList.size());
    }

    /**
     * 长按事件监听
     *
     */
    class ImageLongClickListener implements View.OnLongClickListener {
        int position = 0;

        public ImageLongClickListener(int index) {
            this.position = index;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press so no click follows it.
            startDrag(position);
            return true;
        }

    }

    /**
     * 单击事件监听
     *
     */
    class ImageClickListener implements View.OnClickListener {
        private int position = 0;

        public ImageClickListener(int index) {
            this.position = index;
        }

        @Override
        public void onClick(View v) {
            // Request code 2; the viewer can send back a changed list, handled in
            // onActivityResult.
            LCreateGroupImageShowActivity.startForResult(LCreateGroupInfoActivity.this, selectDataList, position, groupName, 2);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 picker, 0 friend chooser, 2 image viewer, 3 time picker; only RESULT_OK
        // results are applied.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Replaces the list object instead of copying into it, and the rebuild then re-indexes
            // every thumbnail.
            selectDataList = data.getStringArrayListExtra("selectedDataList");
            refreshPicView();
            updateImageCount(selectDataList.size());

        } else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            friendSelectedList = data.getStringArrayListExtra("selectedFriend");
            refreshFriendListName();

            TextView tvPeople = (TextView) findViewById(R.id.people_view);
            if (friendSelectedNameList.size() == 0) {
                tvPeople.setText(" ");
            } else if (friendSelectedNameList.size() == 1) {
                tvPeople.setText(friendSelectedNameList.get(0) + "可见");
            } else if (friendSelectedNameList.size() == 2) {
                String friendListName = friendSelectedNameList.get(0) + " " + friendSelectedNameList.get(1);
                // With two names joined with a space, for example 20 characters, the label keeps
                // the first 17 and adds "..."; with three or more names the limit is 12 so the
                // count fits.
                if (friendListName.length() > 17) {
                    tvPeople.setText(friendListName.substring(0, 17) + "..." + "可见");
                } else
                    tvPeople.setText(friendListName + "可见");
            } else {

                String friendListName = friendSelectedNameList.get(0) + " " + friendSelectedNameList.get(1);
                if (friendListName.length() > 12) {
                    tvPeople.setText(friendListName.substring(0, 12) + "..." + "等" + friendSelectedNameList.size() + "位好友可见");
                } else
                    tvPeople.setText(friendListName + "等" + friendSelectedNameList.size() + "位好友可见");

            }

        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The viewer and the time picker results are only applied when data is present.
            if (data != null) {
                selectDataList = data.getStringArrayListExtra("dataList");
                refreshPicView();
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Only the time picker returns these; the label is re-formatted from them at once.
                rightStartTime = data.getStringExtra("startTime");
                rightEndTime = data.getStringExtra("endTime");
                select_time_text.setText(LSelectTimeActivity.formatTimeRange(this, rightStartTime, rightEndTime));
            }
        }
    }


    /**
     * 分享给的用户列表获取备注信息，若无备注信息，则获取原昵称，再无就返回账号
     */
    private void refreshFriendListName() {
        // Rebuilt from scratch, so the display names always follow the current selection order.
        friendSelectedNameList.clear();
        FriendDbHelper friendDao = new FriendDbHelper(this);
        for (int i = 0; i < friendSelectedList.size(); i++) {
            String friendName = friendSelectedList.get(i);
            List<Map> friendInfoList = friendDao.getFriendInfo(friendName);
            // A friend absent from the local database gets no display name, but stays selected for
            // submission.
            if (friendInfoList.size() == 0) continue;
            Map friendInfo = friendInfoList.get(0);
            // Falls back from remarks to nickname to account, each time only on an exact empty
            // string.
            String remarks = friendInfo.get(remarksKey).toString();
            if (remarks.equals("")) {
                remarks = friendInfo.get(nicknameKey).toString();
                if (remarks.equals("")) {
                    remarks = friendInfo.get(accountKey).toString();
                }
            }
            friendSelectedNameList.add(remarks);
        }
    }


    /**
     * 更新图片个数
     *
     * @param size
     */
    private void updateImageCount(int size) {

        ((TextView) findViewById(R.id.select_pic_num)).setText("共" + size + "个文件");

    }


    /**
     * 点击完成创建印集按钮
     */
    public void onClickFinishCreateBtn(View view) {

        String rawTitle = EditTitle.getText().toString();
        String rawContext = EidtContext.getText().toString();
        // Trailing spaces and newlines are removed, then any inner newline too, so "My trip\n \n"
        // becomes "My trip"; a title of only spaces becomes "" and is rejected below.
        String title = stripTrailingSpaces(rawTitle).replace("\n", "");
        String context = stripTrailingSpaces(rawContext);

        if (title.equals("")) {
            // Both dialog buttons only close it; the user must type a title before anything is
            // sent.
            MessageDialog dialog = new MessageDialog(this,R.style.dialog_message_theme,getString(R.string.create_group_name_empty),new MessageDialog.OnDialogClickListener(){

                @Override
                public void onClick(Dialog dialog, boolean isConfirm) {
                    if(isConfirm){
                        dialog.dismiss();
                    }else{
                        dialog.dismiss();
                    }
                }
            },R.layout.dialog_message_common);
            dialog.setConfirmText("确定");
            dialog.setCancelText("取消");
            dialog.show();

            return;
        }

        // A private group with no friends would be visible only to its owner, so the user must
        // confirm first.
        if (friendSelectedList.size() == 0 && rightPublic == 'N') {//私有

                String str = "您没有选择任何好友，将仅自己可见";
                MessageDialog dialog = new MessageDialog(this,R.style.dialog_message_theme,str,(dialog1, aBoolean)->{
                    if(aBoolean){
                        dialog1.cancel();
                        // Only the confirm button continues to saveGroup; cancel leaves the screen
                        // unchanged.
                        saveGroup(title, context);
                    }else{
                        dialog1.dismiss();
                    }
                },R.layout.dialog_message_common);
                dialog.setConfirmText("确定");
                dialog.setCancelText("取消");
                dialog.show();



        } else
            saveGroup(title, context);

    }


    /**
     * 保存印集
     *
     * @param title
     * @param context
     */
    private void saveGroup(String title, String context) {

        // Updates skip the duplicate-name check and go straight to message 5. New groups check
        // first on executor. Submission always continues on the main thread through the handler.
        loadingDialog = new LoadingDialog2(this, getString(R.string.create_group_submitting));
        loadingDialog.show();
        // Title and text travel to message 5 in this map, so the submission itself always runs on
        // the main thread.
        Map<String, String> subData = new HashMap<>();
        subData.put("title", title);
        subData.put("content", context);

        //检测重复印集名
        if (isUpdate) {
            handler.sendMessage(Message.obtain(handler, 5, subData));
        } else {
            executor.execute(() -> checkDuplicateAndSave(title, subData));

        }

    }


    private void checkDuplicateAndSave(String title, Map subData) {
        // Runs on the executor thread, but the async client calls back later through its own
        // handler.
        String duplicateUrl = ApiUrls.getFallbackUrl("loganalysis/checkDuplicateGroup");
        RequestParams duplicateParams = new RequestParams();
        duplicateParams.put("groupName", title);
        duplicateParams.put("creator", userName);

        AuthHttpClient duplicateClient = new AuthHttpClient();
        duplicateClient.post(duplicateUrl, duplicateParams, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] arg2) {
                super.onSuccess(statusCode, headers, arg2);

                String json = new String(arg2);
                Gson gson = new Gson();
                List<Map> gsonResult = JsonParser.toMapList(json, gson);
                // An empty reply ends the flow here without a message, so the loading dialog stays
                // open.
                if (gsonResult.size() == 0) return;


                Map resultMap = gsonResult.get(0);
                // A missing code counts as "0" (name is free); only "1" reports a duplicate, and
                // any other code sends no message.
                String resultCode  = MapUtil.getString(resultMap, "resultCode", "0");
                if (resultCode.equals("0")) {
                    handler.sendMessage(Message.obtain(handler, 5, subData));
                } else if (resultCode.equals("1")) {
                    String message  = MapUtil.getString(resultMap, "message", "");
                    // The server message rides in msg.obj, but case 6 shows its own string
                    // resource instead.
                    handler.sendMessage(Message.obtain(handler, 6, message));
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable arg3) {
                super.onFailure(statusCode, headers, error, arg3);
                // Any transport failure becomes message 0, which closes the loading dialog and
                // shows a network error toast.
                handler.sendEmptyMessage(0);
            }


        });

    }


    /**
     * 将印集信息提交到服务器
     *
     * @param title
     * @param context
     * @param startTime
     * @param endTime
     */
    private void submitGroup(String title, String context, String startTime, String endTime) {
        // Always cleared first, so the list is exactly [flag, start, end] for this call.
        groupRightList.clear();
        groupRightList.add(rightPublic + "");
        groupRightList.add(startTime);
        groupRightList.add(endTime);


        // The description is URL-encoded to match the decode in dealReceiveData.
        context = MessageCodec.urlEncode(context);

        JSONObject jObject = new JSONObject();

        try {
            jObject.put("userName", userName);
            jObject.put("groupTitle", title);
            jObject.put("groupContext", context);

            jObject.put("isPublic", groupRightList.get(0));
            jObject.put("rightStartTime", groupRightList.get(1));
            jObject.put("rightEndTime", groupRightList.get(2));
            if (isUpdate)
                jObject.put("createOrUpdate", "update");
            else
                jObject.put("createOrUpdate", "create");

            JSONArray images_jArray = new JSONArray();
            JSONArray description_jArray = new JSONArray();
            // images_jArray and description_jArray are parallel: position i of each belongs to
            // selectDataList[i], and an image with no draft gets "".
            for (int i = 0; i < selectDataList.size(); i++) {
                images_jArray.put(selectDataList.get(i));
                String draftKey;
                // Must match the key scheme used by loadGroupPictures for saved groups and by
                // renameDrafts for new ones, or descriptions would be sent empty.
                if (TextUtils.isEmpty(groupName)) {
                    draftKey = userName + "&" + selectDataList.get(i);
                } else {
                    draftKey = userName + "&" + groupName + "&" + selectDataList.get(i);
                }

                List<Map> list = mDraftDbHelper.getDrafts(draftKey);
                if (list.size() != 0) {
                    Map drafts = list.get(0);
                    description_jArray.put(MessageCodec.urlEncode(drafts.get("draftContent").toString()));
                } else {
                    description_jArray.put("");
                }

            }

            // Both arrays are stored as JSON strings inside the object, not as nested arrays.
            jObject.put("selectPic", images_jArray.toString());
            jObject.put("description", description_jArray.toString());

            // Friend names are sent only for a private group; a public group, or a private one
            // with nobody chosen, sends "".
            if (groupRightList.get(0).equals("N")) {//私有
                JSONArray friends_jArray = new JSONArray();
                if (friendSelectedList.size() == 0) {
                    jObject.put("selectFriend", "");
                } else {
                    for (int i = 0; i < friendSelectedList.size(); i++)
                        friends_jArray.put(friendSelectedList.get(i));
                    jObject.put("selectFriend", friends_jArray.toString());
                }
            } else {
                jObject.put("selectFriend", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a put threw, the exception is only printed and whatever fields were already added are
        // still posted.
        groupJson = jObject.toString();

        String url = ApiUrls.getMainUrl("savePictureGroup");
        RequestParams ajaxparams = new RequestParams();
        ajaxparams.put("groupInfo", groupJson);

        AuthHttpClient authHttpClient = new AuthHttpClient();
        // Up to 5 retries with a 5000 ms timeout.
        authHttpClient.setMaxRetriesAndTimeout(5, 5000);
        authHttpClient.post(url, ajaxparams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] result) {
                super.onSuccess(statusCode, headers, result);
                dismissLoading();
                // The server response replaces the intent's codeContent.
                codeContent = new String(result);
                if (isUpdate) {
                    ToastUtil.showToast(LCreateGroupInfoActivity.this, R.string.update_group_success, Toast.LENGTH_SHORT);
                    AppPrefs.setUpdateGroupAnimation(LCreateGroupInfoActivity.this, true);
                    setResult(RESULT_OK);
                    finish();
                } else {

                    ToastUtil.showToast(LCreateGroupInfoActivity.this, R.string.create_group_saved, Toast.LENGTH_SHORT);
                    // Drafts are copied to the group-specific keys before the originals are
                    // deleted, so descriptions written under the unnamed keys carry over to the
                    // new group.
                    renameDrafts(title);
                    removeDraftImages();
                }


                // Queues the optional publish before finishing; tasks queued on the executor still
                // run after the shutdown in onDestroy.
                publishGroup();


                setResult(Activity.RESULT_OK);
                LCreateGroupInfoActivity.this.finish();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable arg3) {
                super.onFailure(statusCode, headers, result, arg3);
                if (statusCode != 0) {
                    String error = new String(result);
                }
                dismissLoading();

                // On failure the screen stays open with all input, so the user can simply retry.
                Toast.makeText(LCreateGroupInfoActivity.this, R.string.create_group_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The parameter (the new title) shadows the field; each image's draft is copied from
     * "user&path" to "user&title&path", using whatever getDraftContent returns.
     */
    private void renameDrafts(String groupName) {
        //复制草稿
        for (int i = 0; i < selectDataList.size(); i++) {
            String draftKey = userName + "&" + selectDataList.get(i);
            String draftContent = mDraftDbHelper.getDraftContent(draftKey);
            String newDraftKey = userName + "&" + groupName + "&" + selectDataList.get(i);
            mDraftDbHelper.saveDraft(newDraftKey, draftContent);
        }
    }

    /**
     * 删除草稿
     */
    private void removeDraftImages() {
        for (int i = 0; i < selectDataList.size(); i++) {
            String draftKey = userName + "&" + selectDataList.get(i);
            mDraftDbHelper.deleteDraft(draftKey);
        }
    }


    private void publishGroup() {
        // Publishes when the switch is on, or when the switch is hidden because dealReceiveData
        // saw an auto-publish group.
        if (publishGroup || publish_layout.getVisibility() == View.GONE) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The name is trimmed exactly like the title in onClickFinishCreateBtn, so it
                    // matches the name that was saved.
                    String groupName = stripTrailingSpaces(EditTitle.getText().toString()).replace("\n", "");
                    String url = ApiUrls.getMainUrl("publishGroup");
                    OrderedStringMap parms = new OrderedStringMap();
                    parms.putEntry("userName", userName);
                    parms.putEntry("groupName", MessageCodec.urlEncode(groupName));
                    HttpPoster utility = new HttpPoster();
                    String result = utility.post(url, parms);
                    // "OK" finishes with RESULT_OK through message 2 and "networkError" shows the
                    // error toast; any other reply is ignored.
                    if (result.equals("OK")) {
                        handler.sendEmptyMessage(2);

                    } else if (result.equals("networkError")) {
                        handler.sendEmptyMessage(0);

                    }
                }
            });

        }

    }


    /**
     * 程序关闭进度圆圈
     */
    private void dismissLoading() {
        // Any exception from dismiss is ignored, so both the success and failure paths can call
        // this whatever the dialog's state.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }


    class ContentWatcher implements TextWatcher {


        @Override
        public void afterTextChanged(Editable s) {
            String string = s.toString();
            int num = string.length();
            // Counts UTF-16 units with whitespace included, so a character outside the basic plane
            // counts as 2.
            selected_content_text.setText(String.valueOf(num) + "个字符");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    }


    /**
     * 去掉末尾的空格和换行
     *
     * @param input
     * @return
     */
    private String stripTrailingSpaces(String input) {
        String output = input;

        // Only ' ' and '\n' are removed and only at the end; tabs, '\r' and leading spaces stay,
        // and "" returns "".
        while (output.endsWith("\n") || output.endsWith(" ")) {
            output = output.substring(0, output.length() - 1);
        }

        return output;
    }

    public void onClickSelectTime(View view) {
        // Request code 3; the picker starts from the current range, which may still be empty.
        LSelectTimeActivity.start(this, rightStartTime, rightEndTime, 3);
    }

    public void onClickTimeSort(View view) {
        // The flag is flipped before sorting, so the first tap sorts with it set to true (larger
        // numbers first) and shows "←".
        isAscendingOrder = !isAscendingOrder;
        Collections.sort(selectDataList, new TimeComparator(isAscendingOrder));
        TextView select_time_sort_text = (TextView) view;
        if (isAscendingOrder)
            select_time_sort_text.setText(getString(R.string.create_group_time_sort) + "←");
        else
            select_time_sort_text.setText(getString(R.string.create_group_time_sort) + "→");
        refreshPicView();
    }

    /**
     * 根据时间排序
     *
     *
     */
    class TimeComparator implements Comparator {
        boolean isAscendingOrder = false;

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTimestamps((String) lhs, (String) rhs);
        }

        TimeComparator(boolean isAscendingOrder) {
            this.isAscendingOrder = isAscendingOrder;
        }

        /**
         * Reads the digits between the first "_" and the first "." in the whole path, so
         * "img_123.jpg" compares as 123. A path with a "." or "_" earlier on, or with non-digits
         * in that span, cannot be read and counts as the smallest number.
         */
        public int compareTimestamps(String firstPath, String secondPath) {

            long time1 = parseTimestamp(firstPath);
            long time2 = parseTimestamp(secondPath);
            // When the flag is true, larger numbers sort first; when it is false, smaller
            // numbers sort first. Equal numbers return 0.
            if (isAscendingOrder) {
                return Long.compare(time2, time1);
            } else {
                return Long.compare(time1, time2);
            }

        }

        /**
         * Any failure to cut or parse, whether index or number format, yields Long.MIN_VALUE, so
         * unreadable paths tie with each other.
         */
        private long parseTimestamp(String p) {
            try {
                return Long.valueOf(p.substring(p.indexOf("_") + 1, p.indexOf(".")));
            } catch (Exception e) {
                return Long.MIN_VALUE;
            }
        }


    }

    private void startDrag(int i) {
        // The drag state set here is what dispatchTouchEvent checks to route every later event to
        // dragImage.
        isDragging = true;
        dragIndex = i;
        bottom_delete.setTag(false);

        // Density, read here for the auto-scroll margin in dragImage.
        mScreenWidth = (int) ImageUtils.getDensity(this);

        // Positions must be captured before the drag moves anything, because dropDraggedImage
        // compares against them.
        snapshot();
        // Both scroll views consume all touches while dragging, so the finger moves the image
        // instead of scrolling the page.
        scrollview.setOnTouchListener(new NoTouchListener());
        root_scrollView.setOnTouchListener(new NoTouchListener());

        imageDragger = new AutoScrollThread(scrollview, imageViewHashMap.get(selectDataList.get(dragIndex)));
        imageDragger.start();

        int height = bottom_delete.getHeight();
        // The delete bar slides up by its full height over 200 ms; stopDrag plays the same move in
        // reverse.
        ObjectAnimator deleteBarAnimator = ObjectAnimator.ofFloat(bottom_delete, "translationY",
                0, -height);
        deleteBarAnimator.setInterpolator(new DecelerateInterpolator());
        deleteBarAnimator.setDuration(200);
        deleteBarAnimator.start();

        ImageView originImageView = imageViewHashMap.get(selectDataList.get(dragIndex));
        int[] location = new int[2];
        originImageView.getLocationOnScreen(location);//获取在整个屏幕内的绝对坐标

        int width = originImageView.getWidth();
        // The floating view is created once, sized 40 px larger than a thumbnail, and reused on
        // later drags.
        if (dragImageView==null) {
            dragImageView = new ImageView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(originImageView.getWidth() + 40, originImageView.getWidth() + 40);
            dragImageView.setLayoutParams(params);

            RelativeLayout rl_main = (RelativeLayout) findViewById(R.id.main_rl);
            rl_main.addView(dragImageView);
        }
        ImageLoader2.getInstance(this).display(dragImageView, selectDataList.get(dragIndex), R.drawable.camera_default, 200, 200);
        // Centred over the original: for width 100 at screen (50, 300), x = 50+50-70 = 30 and y =
        // 300-50 = 250.
        dragImageView.setX(location[0]+width/2-(width+40)/2);
        dragImageView.setY(location[1]-width/2);
        dragImageView.setVisibility(View.VISIBLE);
    }

    private void stopDrag() {
        isDragging = false;
        // Skipped when the image was deleted; after a reorder the rebuilt views are fully opaque
        // anyway.
        if (dragIndex != -1) {
            ImageView imageView = imageViewHashMap.get(selectDataList.get(dragIndex));
            if (imageView != null)
                imageView.setAlpha(1);
        }
        // Returning false lets both scroll views scroll normally again.
        scrollview.setOnTouchListener(new PassTouchListener());
        root_scrollView.setOnTouchListener(new PassTouchListener());

        if (imageDragger != null)
            imageDragger.setRunning(false);
        int height = bottom_delete.getHeight();
        ObjectAnimator deleteBarAnimator = ObjectAnimator.ofFloat(bottom_delete, "translationY",
                -height, 0);
        deleteBarAnimator.setInterpolator(new DecelerateInterpolator());
        deleteBarAnimator.setDuration(200);
        deleteBarAnimator.start();

        // Hidden rather than removed, so the next startDrag can reuse it.
        dragImageView.setVisibility(View.GONE);
    }

    /**
     * 重新排列
     *
     * @param from
     * @param to
     */
    private void reorderImage(int from, int to) {

        // Moves the item by swapping with its neighbours; for example from 0 to 2 in [A,B,C,D]
        // gives [B,A,C,D], then [B,C,A,D].
        Log.e("resort:", "from " + from + "to " + to);
        String drag = selectDataList.get(from);
        if (from < to)
            while (from < to) {
                Collections.swap(selectDataList, from, from + 1);
                from++;
            }
        else if (from > to) {
            while (from > to) {
                Collections.swap(selectDataList, from, from - 1);
                from--;
            }
        }
        // After the swaps the dragged path already sits at index to, and this writes it there
        // again.
        selectDataList.set(to, drag);

        refreshPicView();
        // Keeps dragIndex pointing at the moved image so stopDrag handles the right view.
        dragIndex = to;
    }

    /**
     * 镜像照片位置
     */
    private void snapshot() {

        // Uses each view's x/y inside the row, which are content coordinates of the horizontal
        // scroll view.
        pointList.clear();
        for (int j = 0; j < selectDataList.size(); j++) {
            Point p = new Point();
            ImageView imageView = imageViewHashMap.get(selectDataList.get(j));
            p.x = (int) imageView.getX();
            p.y = (int) imageView.getY();
            pointList.add(p);
            // The original thumbnail is made invisible while its floating copy is dragged.
            if (dragIndex == j)
                imageView.setAlpha(0.0f);
        }
    }

    class PassTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

    }

    class NoTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }

    }

    static class MainHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive;
         * clearActivity makes them no-ops.
         */
        private WeakReference<LCreateGroupInfoActivity> activityWeakReference;

        MainHandler(LCreateGroupInfoActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        public void clearActivity() {
            activityWeakReference.clear();
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LCreateGroupInfoActivity activity = activityWeakReference.get();
            // Messages that arrive after the activity is gone are dropped.
            if (activity == null) return;
            switch (msg.what) {
                // Sent by the duplicate check, the publish task and the failed-save path.
                case 0:// network error

                    activity.dismissLoading();
                    Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();

                    break;
                case 1:
                    activity.finishWithResult();
                    break;
                // Sent after a successful publish.
                case 2:

                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                    break;

                case 3:
                    UiTool.showKeyboard(activity, activity.EditTitle);

                    break;
                case 4:

                    if (null != activity.loadingDialog) {
                        activity.loadingDialog.dismiss();
                    }
                    break;
                // Sent by saveGroup in edit mode and by the duplicate check when the name is free.
                case 5:

                    Map<String, String> subData = (Map<String, String>) msg.obj;
                    String title = subData.get("title");
                    String context = subData.get("content");

                    // If either time is empty, the whole fixed default range is used, so a
                    // half-set range is never sent.
                    if (!activity.rightStartTime.equals("") && !activity.rightEndTime.equals("")) {

                        activity.submitGroup(title, context, activity.rightStartTime, activity.rightEndTime);
                    } else {

                        activity.submitGroup(title, context, "2000-01-01 00:00:00", "3000-01-01 00:00:00");
                    }
                    break;

                // The dialog's confirm button reopens the keyboard on the title so the user can
                // pick a new name.
                case 6:
                    activity.dismissLoading();
                    String err = activity.getString(R.string.create_group_duplicate_name);
                    MessageDialog dialog = new MessageDialog(activity,R.style.dialog_message_theme,err,(dialog1, aBoolean)->{
                            if(aBoolean){
                               dialog1.cancel();
                                UiTool.showKeyboard(activity, activity.EditTitle);
                            }else{
                               dialog1.dismiss();
                            }
                    },R.layout.dialog_message_common);
                    dialog.setConfirmText("确定");
                    dialog.setCancelText("取消");
                    dialog.show();

                    break;

            }
        }

    }

    private void finishWithResult() {
        // The update flag is stored only for an edited group.
        if (isUpdate)
            AppPrefs.setUpdateGroupAnimation(this, true);
        setResult(Activity.RESULT_OK);
        finish();
    }
}
