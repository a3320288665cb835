/*
 * Shows a grid of image file names that the user can tick, and returns the ticked names to the
 * calling activity. In the "selectPicFromUser" mode the names are fetched from the server for the
 * user name in shared preferences. In any other mode they come from the starting Intent, and the
 * title shows the friend's display name. setupAdapter must run before bindListeners. Both the
 * checked array from the adapter and selectedList are updated together by the check listener, and
 * the OK button sends selectedList and userName back with RESULT_OK.
 */
package at.obvenor.Limagegroup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.dialog.LoadingDialog;
import at.obvenor.LMyViewClass.LMyGridView;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.adapter.PicGridAdapter;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class LCreateGroupActivity extends UBaseActivity {
    private Button okButton;
    private LMyGridView gridView;
    private TextView titleView;
    private LinearLayout emptyView;
    private LoadingDialog loadingDialog;
    ActivityHandler handler;

    private String userName;                                        //用户名
    private HashMap<String,ImageView> picViews=new HashMap<>();
    //选中了的数据列表
    private ArrayList<String> selectedList = new ArrayList<>();
    private ArrayList<String> pendingList = new ArrayList<>();

    //所有数据
    private ArrayList<String> allList = new ArrayList<>();
    //数据适配器
    private PicGridAdapter adapter;
    //选中列表boolean
    private boolean[] checked;
    private String dcimPath = "/DCIM/";
    //屏幕密度
    float density = 0;

    /**
     * 选择模式，选择整个列表的图片
     *
     * @param activity     Activity
     * @param requestCode  请求码
     * @param selectedList 已经选中的
     * @param selModel     选择模式
     */
    public static void startPicker(Activity activity, int requestCode, ArrayList<String> selectedList, String selModel) {
        // Only the mode value "selectPicFromUser" makes onCreate load from the server. Any other
        // value takes the other branch, which also needs the "allDataList" and "friendName" extras
        // that this method does not set.
        Intent intent = new Intent(activity, LCreateGroupActivity.class);
        intent.putExtra("selectPicModel",selModel);
        intent.putStringArrayListExtra("selectedDataList", selectedList);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 从传入的全部图片中选择，标题显示好友名
     *
     * @param activity     Activity
     * @param requestCode  请求码
     * @param selectedList 已经选中的
     * @param imageList    全部图片
     * @param usrName      好友用户名
     */
    public static void startPickerFromAll(Activity activity, int requestCode, ArrayList<String> selectedList, ArrayList<String> imageList,String usrName) {
        // The fixed mode string differs from "selectPicFromUser", so onCreate uses the passed
        // imageList instead of loading from the server.
        Intent intent = new Intent(activity, LCreateGroupActivity.class);
        intent.putExtra("selectPicModel","selectPicFromAllPick");
        intent.putExtra("friendName",usrName);
        intent.putStringArrayListExtra("allDataList", imageList);
        intent.putStringArrayListExtra("selectedDataList",selectedList);
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lcreate_group);

        //设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(option);
        }
        //获取控件
       initViews();

        //判断应进行何种操作
        Intent intent = getIntent();
        // equals is called on the extra itself, so every start Intent must carry "selectPicModel";
        // both static starters set it.
        if (intent.getStringExtra("selectPicModel").equals("selectPicFromUser")) {
            SharedPreferences appPref = getSharedPreferences("at.obvenor", MODE_PRIVATE);
            userName = appPref.getString("userName", "");
            // The caller's preselected names become the list that the check listener adds to and
            // removes from.
            selectedList = intent.getStringArrayListExtra("selectedDataList");
            // The request is asynchronous: the adapter and all listeners, including the OK
            // button's, exist only after a successful, non-empty response.
            loadPictures();
        } else {
            allList = intent.getStringArrayListExtra("allDataList");
            selectedList = intent.getStringArrayListExtra("selectedDataList");

            FriendDbHelper dbHelper = new FriendDbHelper(this);
            userName = intent.getStringExtra("friendName");
            // The title uses the name stored in the local friend database for this user, not the
            // raw user name.
            String name = dbHelper.getDisplayName(userName);
            titleView.setText(name);
            setupAdapter();
            bindListeners();
        }
    }

    /**
     * 获取控件并初始化
     */
    private void initViews() {
        okButton=(Button)findViewById(R.id.ok_button);
        gridView = (LMyGridView) findViewById(R.id.myGrid);
        titleView=(TextView)findViewById(R.id.startBarTitle_tv);
        emptyView=(LinearLayout)findViewById(R.id.cloudGroup_empty_line);
        // The handler keeps only a weak reference to this activity.
        handler = new ActivityHandler(this);
        // The screen density is passed to every adapter built here.
        density = ImageUtils.getDensity(this);
    }
    public void onClickBack(View view){
        // Calls the base class directly, skipping this class's onBackPressed; no result is set, so
        // the caller receives RESULT_CANCELED.
        super.onBackPressed();
    }

    /**
     * 从服务器获取用户的全部图片
     */
    private void loadPictures() {
        // The dialog is created before the request, and both success paths with data and the
        // failure path cancel it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        String route = "loganalysis/getMyPicture";
        String endPoint = ApiUrls.getFallbackUrl(route);

        RequestParams params = new RequestParams();
        params.put("userName", userName);
        // A page size of 1000000 asks for all of the user's pictures in a single response.
        params.put("pageSize", String.valueOf(1000000));

        AuthHttpClient client = new AuthHttpClient();
        // The client retries up to 5 times, with a 5000 ms timeout.
        client.setMaxRetriesAndTimeout(5, 5000);
        client.send(endPoint, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Gson gson = new Gson();
                // Gson parses the body into an untyped list; each element must be a JSON object
                // with a "fileName" field, and Gson turns it into a Map.
                List infos = gson.fromJson(content, List.class);
                // With no pictures, only the empty-state view is shown; no adapter or listeners
                // are set up.
                if (infos.size() == 0) {//数据为空时执行下面语句
                    loadingDialog.cancelLoading();
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }

                ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) infos;

                if (list.size() == 0) {
                    loadingDialog.cancelLoading();
                    return;
                }

                // allList is cleared before refilling, so it holds exactly the server's names in
                // response order.
                allList.clear();
                for (int i = 0; i < list.size(); i++) {
                    String fileName = list.get(i).get("fileName").toString();
                    allList.add(fileName);
                }
                // The adapter is created first because bindListeners registers its callbacks on
                // it.
                setupAdapter();
                bindListeners();
                loadingDialog.cancelLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                loadingDialog.cancelLoading();
                // After a failure the grid stays empty and no listeners are bound, so the user can
                // only go back.
                Toast.makeText(LCreateGroupActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 启动适配器
     */
    private void setupAdapter() {
        adapter = new PicGridAdapter(this, allList, selectedList, true, density, false);
        gridView.setAdapter(adapter);
        adapter.setLimitEnabled(false);
        // checked[i] holds the tick state of allList.get(i); updateOkButton and the check listener
        // both read it by position.
        checked = adapter.getCheckedStates();
        //是否全选按钮置为非
        resetSelectAllCheck();
    }

    private void resetSelectAllCheck() {
        // The select-all box is touched only when something was preselected; null or empty
        // selections leave it unchanged.
        if (selectedList == null) {
            return;
        }

        if (selectedList.size() == 0) {
            return;
        }
        try {
            CheckBox selectAll_cb = (CheckBox) findViewById(R.id.picSelectAll_cb);
            selectAll_cb.setActivated(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新完成按钮上的选中数量
     */
    public void updateOkButton() {
        // Counts the true entries. For example, checked = {true, false, true} gives the label
        // "完成(2)", and no ticks gives plain "完成".
        int checkedCount = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                checkedCount++;
            }
        }
        //更新显示数据
        if (checkedCount == 0) {
            okButton.setText("完成");
        } else {
            okButton.setText("完成(" + checkedCount + ")");
        }
    }

    /**
     * 注册监听器
     */
    private void bindListeners() {
        //注册监听器
        adapter.setOnPicCheckedListener(new PicGridAdapter.OnPicCheckedListener() {
            @Override
            public void onPicChecked(CheckBox checkBox, int position, String path, boolean isChecked) {
                // The checked array guards against duplicates: a name is added only if its
                // position was not ticked before, and removed only if it was. Ticking position 3
                // twice therefore adds allList.get(3) only once, and remove drops the first equal
                // name.
                if (isChecked) {
                    //当选中选项时，如果该项之前未选中则在选中列表中添加
                    if (!checked[position]) {
                        selectedList.add(allList.get(position));
                    }
                    //同时在判断列表中选中此项
                    checked[position] = true;
                } else {
                    //当取消选中时，如果该项之前已选中则删除选中列表中的数据
                    if (checked[position]) {
                        selectedList.remove(allList.get(position));
                    }
                    //同时在判断列表中去掉该项
                    checked[position] = false;
                }
                updateOkButton();
            }
        });

        //注册监听器
        adapter.setOnPicClickListener(new PicGridAdapter.OnPicClickListener() {
            @Override
            public void onPicClick(View view, int position, String path, boolean isEditStatus) {
                // Opens the viewer with request code 0 in cloud "Select" mode; position indexes
                // into allList.
                Intent intent = new Intent(LCreateGroupActivity.this, LImageShowActivity.class);
                Bundle bundle = new Bundle();
                //注意传入的是点击的position
                bundle.putInt("position", position);
                bundle.putString("localOrCloud", "cloud");
                bundle.putString("ImageShowType", "Select");
                // Lists longer than 2000 names are saved through AppPrefs instead of being put in
                // the bundle, which keeps large lists out of the Intent extras, since those have a
                // size limit. In that case the bundle carries no "dataList".
                if (allList.size()>2000)
                    AppPrefs.saveCloudFilePast(LCreateGroupActivity.this,allList);
                else
                    bundle.putStringArrayList("dataList", allList);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        //注册监听器
        adapter.setOnLongClickCallback(new PicGridAdapter.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(int position) {
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the live selectedList as it stands, which holds the preselected names
                // plus any toggles.
                returnSelection(selectedList);
            }
        });
    }

    private void returnSelection(ArrayList<String> selectedList) {
        Intent intent = new Intent();
        // userName is the preference value in the server mode and the friend's name in the other
        // mode.
        intent.putStringArrayListExtra("selectedDataList", selectedList);
        intent.putExtra("userName", userName);
        // RESULT_OK is set only here; every other exit leaves the caller with RESULT_CANCELED.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Goes straight to finish without setting a result.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 以非编辑状态重新设置适配器
     */
    private void resetAdapter() {
        // Builds the adapter from the same two lists, passing false where setupAdapter passes
        // true; it is reached through handler message 1.
        adapter = new PicGridAdapter(this, allList, selectedList, false, density, false);
        gridView.setAdapter(adapter);
    }

    private void closeActivity() {
        finish();
    }


    /**
     * Being static with a weak reference, the handler does not keep the activity alive, and
     * messages that arrive after the activity is gone are dropped.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<LCreateGroupActivity> activityRef;

        public ActivityHandler(LCreateGroupActivity activity) {
            activityRef = new WeakReference<LCreateGroupActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            LCreateGroupActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Message 0 closes the activity, 1 rebuilds the adapter, and any other value throws a
            // RuntimeException on the handler's thread.
            switch (what) {
                case 0:
                    activity.closeActivity();
                    break;
                case 1:
                    activity.resetAdapter();
                    break;
                default:
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

}
