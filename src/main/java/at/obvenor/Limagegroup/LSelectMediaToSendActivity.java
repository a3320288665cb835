/*
 * Fetches the signed-in user's cloud picture list from the server, shows the file names in a
 * checkable grid and returns the ticked ones to the caller. onCreate reads the user name and
 * starts the asynchronous request. The success callback collects each entry's fileName and only
 * then builds the adapter, reads its checked-state array and attaches the listeners. The check
 * listener writes that array by grid position. The OK button reads it, looks up the matching file
 * names and returns them with the paths of any locally cached copies.
 */
package at.obvenor.Limagegroup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LMyViewClass.LMyGridView;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.NetworkUtils;
import at.obvenor.adapter.PicGridAdapter;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.ImageUtils;
import at.obvenor.http.AuthHttpClient;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LSelectMediaToSendActivity extends UBaseActivity {
    private ProgressBar progressBar;
    private LMyGridView mediaGrid;
    /**
     * Rebuilt from checkedStates on each OK click; it is also handed to the adapter when the grid
     * is built.
     */
    private ArrayList<String> selectedUrls = new ArrayList<>();
    private ArrayList<Map> mediaList = new ArrayList<>();
    /**
     * One fileName per server entry, in response order; its indexes match grid positions and
     * checkedStates.
     */
    private ArrayList<String> mediaFileNames = new ArrayList<>();

    private PicGridAdapter mediaAdapter;
    EditText titleEdit;
    EditText contentEdit;
    private Button okButton;
    private String userName;
    float density = 0;
    private String cacheDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/atimespace_cache/";
    /**
     * Taken from the adapter in setupGrid and indexed by grid position; the check listener writes
     * it and the OK button reads it. It stays null until the server response arrives.
     */
    private boolean[] checkedStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lselect_media_to_send);

        // 设置状态栏文字为暗色（API 21+）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // Below API 21 onCreate returns here, before the user name is read and before
            // loadPictures runs.
            return; // 不支持最低版本
        }

        // 获取用户名
        SharedPreferences sp = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = sp.getString("userName", "");

        // 初始化 UI 组件
        titleEdit = (EditText) findViewById(R.id.EditTitle);
        contentEdit = (EditText) findViewById(R.id.EidtContext);
        initViews();
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mediaGrid = (LMyGridView) findViewById(R.id.myGrid);
        density = ImageUtils.getDensity(this);
        // The request is asynchronous; the grid, adapter and listeners are set up only in its
        // success callback.
        loadPictures();

        // 初始化按钮
        okButton = (Button) findViewById(R.id.ok_button);
    }

    private void setAdapterListeners() {
        mediaAdapter.setOnPicClickListener(new PicGridAdapter.OnPicClickListener() {
            @Override
            public void onPicClick(View view, int position, String data, boolean isOriginal) {
                Intent intent = new Intent(LSelectMediaToSendActivity.this, LImageShowActivity.class);
                intent.putExtra("localOrCloud",  "cloud");
                intent.putExtra("ImageShowType", "Select");
                // Lists longer than 2000 names are saved through AppPrefs instead of travelling in
                // the Intent. For example, 2001 names produce no "dataList" extra, while 2000 are
                // sent directly.
                if (mediaFileNames.size() > 2000) {
                    AppPrefs.saveCloudFilePast(LSelectMediaToSendActivity.this, mediaFileNames);
                } else {
                    intent.putStringArrayListExtra("dataList", mediaFileNames);
                }
                intent.putExtra("position", position);
                startActivityForResult(intent, 0);
            }
        });

        mediaAdapter.setOnPicCheckedListener(new PicGridAdapter.OnPicCheckedListener() {
            @Override
            public void onPicChecked(CheckBox checkBox, int position, String data, boolean isOriginal) {
                // Refreshes the button label from the adapter's count, then records the new state
                // for this position.
                updateOkButton();
                // 更新列表中此图片的选择状态
                if (isOriginal){
                    // The isOriginal flag reported by the adapter is stored as this position's
                    // checked state.
                    checkedStates[position] = true;
                } else {
                    checkedStates[position] = false;
                }

            }
        });

        mediaAdapter.setOnLongClickCallback(new PicGridAdapter.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(int position) {
                // 空实现：无需操作
            }
        });
        // 设置按钮点击事件
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedUrls.clear();
                // Collects the file names whose positions are checked, in grid order; if none are
                // checked the button does nothing.
                for (int i = 0; i < checkedStates.length; i++){
                    if (checkedStates[i]) {
                        selectedUrls.add(mediaFileNames.get(i));
                    }
                }
                if (selectedUrls.size() > 0){
                    returnSelectedMedia(selectedUrls);
                }
            }
        });
    }

    /**
     * Labels the button with the adapter's selected count out of 6, so 3 ticked shows "完成(3/6)"
     * and 0 shows plain "完成"; the count is also returned.
     */
    public int updateOkButton() {
        int count =  mediaAdapter.getSelectedCount();
        if (count == 0) {
            okButton.setText("完成");
        } else {
            okButton.setText("完成(" + count + "/6)");
        }
        return count;
    }

    private void returnSelectedMedia(ArrayList<String> selectedUrls) {
        int networkType = NetworkUtils.getNetworkType(this);
        // Network type 0 is treated as offline: a toast is shown and the screen stays open without
        // returning anything.
        if (networkType == 0) {
            Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> fileUrls = new ArrayList<>();
        ArrayList<String> filePaths = new ArrayList<>();

        // For each URL, the cache file "cache_" plus CacheKeys.toKey(url) in the
        // cloudAlbumImageShow cache directory is used if it exists, otherwise "". This keeps both
        // result lists the same length and aligned by index: with two picks and only the second
        // cached, filePath is ["", path].
        for (int i = 0; i < selectedUrls.size(); i++) {
            fileUrls.add(selectedUrls.get(i));
            File imageCacheDir = AppPrefs.getCacheFile(this, "cloudAlbumImageShow");
            File cacheFile = new File(imageCacheDir, "cache_" + CacheKeys.toKey(selectedUrls.get(i)));
            if (cacheFile.exists()) {
                filePaths.add(cacheFile.getPath());
            } else {
                filePaths.add("");
            }
        }
        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra("filePath", filePaths);
        resultIntent.putStringArrayListExtra("fileUrl", fileUrls);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    public void loadPictures() {
        String url = ApiUrls.getMainUrl("getPicturesJson");

        RequestParams params = new RequestParams();
        params.put("userName", userName);
        AuthHttpClient client = new AuthHttpClient();
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseString) {
                // 解析 JSON
                Gson gson = new Gson();
                // Gson turns a top-level JSON array into a list of maps, which the cast and the
                // get("fileName") calls below rely on.
                List imageList = gson.fromJson(responseString, List.class);

                mediaList = (ArrayList<Map>) imageList;
                // 收集文件名
                for (int i = 0; i < mediaList.size(); i++) {
                    // Appends each entry's fileName value; the grid shows these names.
                    mediaFileNames.add(mediaList.get(i).get("fileName").toString());
                }
                setupGrid();
            }
            @Override
            public void onFailure(Throwable error){
                Toast.makeText(LSelectMediaToSendActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
                // On failure the spinner is hidden and the grid stays empty, because setupGrid
                // never runs.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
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

    private void setupGrid() {
        mediaAdapter = new PicGridAdapter(LSelectMediaToSendActivity.this, mediaFileNames, selectedUrls, true, density, false);
        mediaGrid.setAdapter(mediaAdapter);
        progressBar.setVisibility(View.GONE);
        // Read once, after the adapter exists; the listeners are attached only after this, so no
        // check or OK callback runs before the array is set.
        checkedStates = mediaAdapter.getCheckedStates();
        setAdapterListeners();
    }
}
