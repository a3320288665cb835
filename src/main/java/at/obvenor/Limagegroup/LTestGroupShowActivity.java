/*
 * Shows one picture group as a scrolling list: a header with the group details, one row per
 * picture, then an empty footer. onCreate parses the group from a JSON string with Gson into a
 * generic map. bindGroupInfo copies the header fields into activity state, and the picture list
 * becomes the adapter's data. It then opens a disk bitmap cache before attaching GroupAdapter,
 * because binding a picture row reads from that cache. Pictures appear only if their bitmap is
 * already cached under the key derived from the picture name. Descriptions are URL-decoded and
 * shown after an inline arrow icon.
 */
package at.obvenor.Limagegroup;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LMyViewClass.ExpandableTextView;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LTestGroupShowActivity extends UBaseActivity {
    /**
     * Bitmap cache read by name during row binding; it must be set up before the adapter is
     * attached.
     */
    DiskBitmapCache imageCache;
    private RecyclerView recyclerView;
    /**
     * Entries from pictureJsonList; each row reads its "pictureName" and "description" keys.
     */
    private List<Map> pictures = new ArrayList<>();
    private String groupName = "";
    private String nickname = "";
    private String groupContext = "";
    private String createTime = "";
    private String latestUpdateTime = "";
    int screenFlag;
    private int counter = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        screenFlag = ImageUtils.getStatusBarHeight(this);
        setContentView(R.layout.activity_ltest_group_show);

        final String data = "{\"pistureList\":[{\"fileName\":\"oooooo_20181116121203034.JPG\",\"remark\":\"%E5%90%83%E7%81%AB%E9%94%85?P\",\"id\":0,\"username\":\"oooooo\"},{\"fileName\":\"oooooo_20181116122420005.JPG\",\"remark\":\"%E5%90%83%E7%81%AB%E9%94%85?P\",\"id\":0,\"username\":\"oooooo\"},{\"fileName\":\"oooooo_20181116122441632.JPG\",\"remark\":\"%E5%90%83%E7%81%AB%E9%94%85?P\",\"id\":0,\"username\":\"oooooo\"},{\"fileName\":\"oooooo_20181116132035630.JPG\",\"remark\":\"%E5%90%83%E7%81%AB%E9%94%85?P\",\"id\":0,\"username\":\"oooooo\"},{\"fileName\":\"oooooo_20181116132539232.JPG\",\"remark\":\"%E5%90%83%E7%81%AB%E9%94%85?P\",\"id\":0,\"username\":\"oooooo\"}],\"groupId\":2191,\"latestUpdateTime\":\"2018-11-17 23:33:08.0\",\"publicFlag\":\"Y\",\"publishFlag\":\"Y\",\"bindFlag\":\"Y\",\"groupName\":\"周五吃火锅\",\"qrContent\":\"Cmd=group,Id=oooooo,Gname=周五吃火锅,Time=2018-11-17 23:26:21,GroupId=2191\",\"groupContext\":\"%E5%91%A8%E4%BA%94%E5%85%AD%E5%A4%A7%E9%A3%9F%E7%A5%9E%E6%B3%A2%E6%B3%A2%E5%AE%B6%E5%90%83%E7%81%AB%E9%94%85\",\"createTime\":\"2018-11-17 23:26:22.0\",\"pictureGroupSlots\":[{\"groupId\":0,\"endTimeStr\":\"3000-01-01 00:00:00.0\",\"startTimeStr\":\"2000-01-01 00:00:00.0\",\"id\":0}],\"createUserNickname\":\"测试用户\",\"createUser\":\"oooooo\",\"jointPublish\":\"N\",\"pictureJsonList\":[{\"description\":\"%E5%BA%95%E6%96%99%E5%87%86%E5%A4%87ok\",\"pictureName\":\"oooooo_20181116121203034.JPG\"},{\"description\":\"%E5%88%87%E8%8F%9C%E5%80%92%E9%A5%AE%E6%96%99\",\"pictureName\":\"oooooo_20181116122420005.JPG\"},{\"description\":\"%E5%A4%A7%E5%BF%AB%E6%9C%B5%E9%A2%90\",\"pictureName\":\"oooooo_20181116122441632.JPG\"},{\"description\":\"%E8%BF%99%E6%98%AF%E4%BB%80%E4%B9%88%E9%80%A0%E5%9E%8B%EF%BC%9F\",\"pictureName\":\"oooooo_20181116132035630.JPG\"},{\"description\":\"%E6%88%91%E8%AF%B4%E6%80%8E%E4%B9%88%E6%AF%8F%E6%AC%A1%E8%81%9A%E9%A4%90%E7%85%A7%E5%B0%91%E4%BA%86%E4%BB%80%E4%B9%88%E5%91%A2%E3%80%82\",\"pictureName\":\"oooooo_20181116132539232.JPG\"}]}";

            // Parsing into Map.class gives nested objects as maps, arrays as lists and JSON
            // numbers as Double; every field read here is a string.
            final Map<String,Object>res=  new Gson().fromJson(data,Map.class);
            bindGroupInfo(res);
            // The cast is unchecked; if "pictureJsonList" were absent, pictures would become null
            // and getItemCount would throw.
            pictures = (List<Map>)res.get("pictureJsonList");

            // Must run before setAdapter, since onBindViewHolder calls imageCache.get.
            initImageCache();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new GroupAdapter());
    }
    private void initImageCache() {
        File cacheDir = AppPrefs.getCacheFile(this, "cloudAlbumImageShow");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The cache is capped at 500 × 1024 × 1024 = 524,288,000 bytes, computed as a long.
        imageCache = DiskBitmapCache.create(this, cacheDir, 500L * 1024 * 1024);
    }
    /**
     * groupName, createTime, latestUpdateTime and createUserNickname must be present, or toString
     * throws NullPointerException. groupContext is optional and stays "" when absent; when present
     * it is URL-decoded.
     */
    private void bindGroupInfo(Map<String, Object> result) {
        this.groupName = result.get("groupName").toString();

        if (result.get("groupContext") != null) {
            this.groupContext = result.get("groupContext").toString();
            groupContext = MessageCodec.urlDecode(groupContext);
        }
        String createTime = result.get("createTime").toString();
        // Drops everything from the first dot, so a value ending in "22.0" becomes one ending in
        // "22". A value with no dot gives indexOf -1, and substring then throws.
        this.createTime = createTime.substring(0, createTime.indexOf("."));
        this.latestUpdateTime = result.get("latestUpdateTime").toString();
        this.nickname = result.get("createUserNickname").toString();

    }
    /**
     * Row layout for n pictures: position 0 is the header, positions 1..n are pictures, and
     * position n+1 is the footer, for n+2 items in total.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int TYPE_HEADER = 1;
        private int TYPE_PICTURE = 2;
        private int TYPE_FOOTER = 3;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == TYPE_HEADER) {
                return new HeaderViewHolder(LayoutInflater.from(LTestGroupShowActivity.this).inflate(R.layout.item_test_group_header, null));
            } else if (viewType == TYPE_PICTURE) {
                return new PictureViewHolder(LayoutInflater.from(LTestGroupShowActivity.this).inflate(R.layout.item_test_group_picture, null));
            } else {
                return new FooterViewHolder(LayoutInflater.from(LTestGroupShowActivity.this).inflate(R.layout.item_test_group_footer, null));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                final HeaderViewHolder headerView = (HeaderViewHolder) holder;
                headerView.titleView.setText("《" + groupName + "》");
                headerView.userNameView.setText(nickname);
                headerView.contentView.setText(groupContext);
                headerView.createTimeView.setText(createTime);
                headerView.lastUpdateView.setText(latestUpdateTime);
                headerView.fileCountView.setText("共" + pictures.size() + "个文件");
            } else if (holder instanceof PictureViewHolder) {
                final PictureViewHolder pictureView = (PictureViewHolder) holder;
                // Row position is one past the list index because of the header, so position 1
                // shows pictures.get(0).
                final String pictureName = pictures.get(position - 1).get("pictureName").toString();
                final String description = pictures.get(position - 1).get("description").toString();
                // Only an already cached bitmap is shown; nothing is downloaded here, and a cache
                // miss hides the image view entirely.
                Bitmap bmp = imageCache.get(CacheKeys.keyFor(pictureName));
                if (bmp != null) {
                    pictureView.imageView.setImageBitmap(bmp);
                    pictureView.imageView.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pictureView.imageView.getLayoutParams();
                    // The image fills the screen width minus 30 dp and keeps its aspect ratio. For
                    // example, width 1080 px at density 3 gives 990; a 4000×3000 bitmap then gets
                    // height 990 × 3000 / 4000 = 742.
                    int width = (int)(MyApplication.screenWidth - 30 * MyApplication.density);
                    params.width = width;
                    params.height = (int) ((width * bmp.getHeight()) / (float) bmp.getWidth());
                    pictureView.imageView.setLayoutParams(params);
                } else {
                    pictureView.imageView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(description)) {
                    String decodedDescription = MessageCodec.urlDecode(description);
                    // Two placeholder characters are prepended so the span over indices 0 to 2 can
                    // replace them with the arrow drawable.
                    SpannableString ss = new SpannableString("箭头" + decodedDescription);
                    Drawable d = getResources().getDrawable(R.mipmap.title_arrow_icon);
                    // Bounds are in pixels, so the icon is 50×50 px regardless of screen density.
                    d.setBounds(0, 0, 50, 50);
                    ImageSpan span = new ImageSpan(d);
                    ss.setSpan(span, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    pictureView.descriptionView.setText(ss);
                    pictureView.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    pictureView.descriptionView.setVisibility(View.GONE);
                }
            } else {
                // The footer row binds no data; its layout is shown as inflated.
                FooterViewHolder footerView = (FooterViewHolder) holder;

            }
        }
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof PictureViewHolder) {
                ((PictureViewHolder) holder).imageView.setImageBitmap(null);
            }
        }
        @Override
        public int getItemCount() {
            return pictures.size() + 2;
        }
        /**
         * With 5 pictures, position 0 is the header, 6 is the footer and positions 1 to 5 are
         * pictures.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {//添加默认的一个条目为头部
                return TYPE_HEADER;
            } else if (position == pictures.size() + 1) {
                return TYPE_FOOTER;
            } else {
                return TYPE_PICTURE;
            }
        }
        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
        class PictureViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView descriptionView;

            public PictureViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                descriptionView = (TextView) itemView.findViewById(R.id.textView);
            }
        }


        /**
         * Holds the header views; contentView is an ExpandableTextView fed the decoded group text.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView userNameView;
            ExpandableTextView contentView;
            TextView createTimeView;
            TextView lastUpdateView;
            TextView fileCountView;
            public HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title_tv);
                userNameView = itemView.findViewById(R.id.userName_tv);
                contentView = itemView.findViewById(R.id.groupContent_tv);
                createTimeView = itemView.findViewById(R.id.create_tv);
                lastUpdateView = itemView.findViewById(R.id.lastUpdate_tv);
                fileCountView = itemView.findViewById(R.id.fileCount_tv);
            }
        }


    }
}
