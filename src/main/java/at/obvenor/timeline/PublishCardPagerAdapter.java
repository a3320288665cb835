/*
 * Pages through publish cards, each identified by its name entry, which is also the creator
 * account used for the title and avatar, along with group, picture and view counts and a square
 * cover image. A list of cards the user has opened is kept as JSON in the picCache preferences
 * under timelinePublishCardList; on construction it is pruned to names still present, or seeded
 * from the current cards when nothing is stored. A card shows the new-publish tip when its
 * publishTime is later than the stored copy's, and opening it through its cover writes the card
 * into that list and hides the tip. Covers come from a disk cache or are fetched in the background
 * and then cached, and page views live in a five-slot array keyed by position modulo 5.
 */
package at.obvenor.timeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.LMyViewClass.RoundAngleImageView;
import at.obvenor.Limagegroup.LMyPublishActivity;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.UFriendInfoActivity;
import at.obvenor.Ufrend.FriendAvatarLoader;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishCardPagerAdapter extends PagerAdapter {
    private float density = 0;
    private Context context;
    private int imageSize = 0;
    private int currentPosition = 0;

    private List<Map> publishCards = new ArrayList<>();
    private List<Map> friends = new ArrayList<>();
    private List<Map> recentCards = new ArrayList<>();
    /**
     * Maps creator account to resolved name for the adapter's lifetime; nothing in this class
     * clears or refreshes it.
     */
    private Map nameCache = new HashMap();
    private DiskBitmapCache bitmapCache;

    private OnPageSelectedCallback pageListener;

    public PublishCardPagerAdapter(Context context, List<Map> publishCards, List<Map> friends) {
        this.context = context;
        this.publishCards = publishCards;
        this.friends = friends;
        // imageSize from initDimensions must be set before any cover is scaled, and restoreCards
        // reads publishCards, so the fields are assigned first.
        initDimensions();
        initCache();
        restoreCards();
    }

    private void restoreCards() {
        SharedPreferences picSP = context.getSharedPreferences("picCache", Context.MODE_PRIVATE);
        String listJson = picSP.getString("timelinePublishCardList","");
        Gson gson = new Gson();
        // An empty string means no list has been stored yet.
        if (!listJson.equals("")) {
            recentCards = gson.fromJson(listJson, List.class);
            // Drops stored cards whose name matches no current card; i-- re-checks the index the
            // next entry slid into. Example: stored [a, b, c] with current [a, c] removes b at
            // index 1, then tests c at index 1.
            for (int i = 0; i < recentCards.size(); i++) {
                String oldName = recentCards.get(i).get("name").toString();
                boolean isFlag = false;
                for (int j = 0; j < publishCards.size(); j++) {
                    String name = publishCards.get(j).get("name").toString();
                    if (oldName.equals(name)) {
                        isFlag = true;
                        break;
                    }
                }
                if (!isFlag) {
                    recentCards.remove(i);
                    i--;
                }
            }
            // The pruned list is written back at once, so the stored copy keeps only names present
            // in the current set.
            String cacheJson = gson.toJson(recentCards);
            saveCache("timelinePublishCardList", cacheJson);
        } else {
            String cacheJson = gson.toJson(publishCards);
            // With nothing stored, every current card counts as seen, so isUpdated reports none as
            // new until a later publishTime arrives.
            recentCards = publishCards;
            saveCache("timelinePublishCardList", cacheJson);
        }
    }

    private void initCache() {
        File cloudCacheFile = AppPrefs.getCacheFile(context, "cloudAlbumImageShow");
        if (!cloudCacheFile.exists()) {
            cloudCacheFile.mkdirs();
        }
        // The size cap passed is 500 * 1024 * 1024, which is 524288000.
        bitmapCache = DiskBitmapCache.create(context, cloudCacheFile, 500 * 1024 * 1024L);
    }

    private void initDimensions() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Resources resources = context.getResources();
        displayMetrics =resources.getDisplayMetrics();
        density = displayMetrics.density;
        // Cover thumbnails are 270 density-independent pixels a side; at density 2.0 that is 540
        // pixels.
        imageSize = (int) (270 * density);
    }

    @Override
    public int getCount() {
        return publishCards.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager treat every page as changed on notifyDataSetChanged, so
        // pages are re-instantiated and rebound.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Only a change of primary page reaches the listener, and setPageListener must have been
        // called first; since the field starts at 0, first showing page 0 does not fire.
        if (currentPosition != position) {
            currentPosition = position;
            pageListener.onPageSelected(position);
        }
    }

    /**
     * Five reusable page views, plus whether each has been added to the container, both indexed by
     * position % 5.
     */
    private View[] viewCache = new View[5];
    private boolean[] viewAdded = new boolean[5];

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PublishCardHolder holder;
        View convertView;
        // Positions 0 and 5 share slot 0, so binding position 5 rewrites the same view object that
        // position 0 used.
        int cachePosition = position % 5;
        if (viewCache[cachePosition] == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_publish_card, null);

            holder = new PublishCardHolder();
            holder.title = convertView.findViewById(R.id.userName_tv);
            holder.avatar = convertView.findViewById(R.id.userHead_iv);
            holder.groupNum = convertView.findViewById(R.id.groupNum_tv);
            holder.newPublishTip = convertView.findViewById(R.id.newPublishTip_tv);
            holder.picNum = convertView.findViewById(R.id.groupPicNum_tv);
            holder.viewCount = convertView.findViewById(R.id.viewCount_tv);
            holder.cover = convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);

            viewCache[cachePosition] = convertView;
        } else {
            convertView = viewCache[cachePosition];
            holder = (PublishCardHolder) convertView.getTag();
        }

        Map card = publishCards.get(position);
        String groupCreator = card.get("name").toString();
        String name = resolveName(groupCreator);
        holder.title.setText(name);

        FriendAvatarLoader f = new FriendAvatarLoader(context,holder.avatar,groupCreator);
        f.load();
        holder.avatar.setOnClickListener(new UserInfoClickListener(groupCreator));

        String count = card.get("count").toString();
        // Gson stores numbers as doubles, so count may read "3.0"; parsing as a float and
        // truncating turns it into "3".
        int i = (int) Float.valueOf(count).floatValue();
        count = String.valueOf(i);
        holder.groupNum.setText(count);

        // The tip is shown here for an updated card and hidden otherwise; CardClickListener also hides it.
        if (isUpdated(position,groupCreator)) {
            holder.newPublishTip.setVisibility(View.VISIBLE);
        } else {
            holder.newPublishTip.setVisibility(View.GONE);
        }

        String picCount = card.get("pictureCount").toString();
        int j = (int) Float.valueOf(picCount).floatValue();
        picCount = String.valueOf(j);
        holder.picNum.setText(picCount);

        String viewCount = card.get("viewCount").toString();
        int n = (int) Float.valueOf(viewCount).floatValue();
        viewCount = String.valueOf(n);
        holder.viewCount.setText(viewCount);

        holder.cover.setType(1);
        holder.cover.setRoundRadius(5);
        loadCover(holder.cover,position,groupCreator);

        // A slot's view is added to the container only once; later binds into the same slot just
        // update its contents.
        if (!viewAdded[cachePosition]) {
            container.addView(convertView);
            viewAdded[cachePosition] = true;
        }

        return convertView;
    }

    /**
     * Reports a card as new unless a stored card with the same name has a publishTime at least as
     * late. With no stored cards, or no match, it returns true; with several matches, the last one
     * in the list is compared. Example: a current time of 200.0 against a stored 150.0 gives true,
     * while 150.0 against 150.0 gives false.
     */
    private boolean isUpdated(int position, String groupCreator) {
        String publishTime = publishCards.get(position).get("publishTime").toString();
        Gson gson = new Gson();
        double time = (Double) gson.fromJson(publishTime, Map.class).get("time");

        boolean isFlag = true;
        if (recentCards.size() == 0) {
            isFlag = true;
        } else {
            Map recentCard = null;
            boolean isFound = false;
            for (int i = 0; i < recentCards.size(); i++) {
                String oldName = recentCards.get(i).get("name").toString();
                if (oldName.equals(groupCreator)) {
                    isFound = true;
                    recentCard = recentCards.get(i);
                }
            }
            if (!isFound) {
                isFlag = true;
            } else {
                String recentTime = recentCard.get("publishTime").toString();
                Gson g = new Gson();
                double recentT = (Double) g.fromJson(recentTime, Map.class).get("time");
                if (time > recentT) {
                    isFlag = true;
                } else {
                    isFlag = false;
                }
            }
        }
        return isFlag;
    }

    /**
     * Shows the card's fisrtPicture cover from the disk cache or, on a miss, fetches it in a
     * background task. Entries ending in .m4a get a snapshot through getSnapshot and a thumbnail
     * built by VoiceRecordDialog, while others come from getCompressedPicture. The card click
     * listener is attached only once the cover is drawn or the fetch has finished, whether or not
     * it succeeded.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadCover(RoundAngleImageView cover, int position, String groupCreator) {
        String picture = publishCards.get(position).get("fisrtPicture").toString();
        String cacheKey = CacheKeys.keyFor(picture);
        Bitmap bitmap = bitmapCache.get(cacheKey);
        if (bitmap != null) {
            if (picture.endsWith(".m4a")) {
                // Crops a square from the top-left using the width as the side, so the bitmap must
                // be at least as tall as it is wide.
                Bitmap sBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getWidth());
                cover.setImageBitmap(sBitmap);
            } else {
                // extractThumbnail scales and center-crops to an imageSize square.
                Bitmap sBitmap = ThumbnailUtils.extractThumbnail(bitmap, imageSize, imageSize);
                cover.setImageBitmap(sBitmap);
            }
            cover.setOnClickListener(new CardClickListener(position, groupCreator));
        } else {
            new SafeAsyncTask<Void, Void, String, PublishCardPagerAdapter>(this) {
                Bitmap thumb = null;
                @Override
                protected String runInBackground(PublishCardPagerAdapter target, Void... voids) {
                    if (picture.endsWith(".m4a")) {
                        String postUrl = ApiUrls.getMainUrl("getSnapshot");
                        OrderedStringMap parameters = new OrderedStringMap();
                        parameters.putEntry("fileName", picture);
                        HttpPoster hp = new HttpPoster();
                        String str = hp.post(postUrl, parameters);
                        // The string networkError is treated as failure: thumb stays null, and
                        // nothing is cached or drawn.
                        if (str.equals("networkError")) {
                            return null;
                        }
                        String erCode = CodeUtils.extractErCode(str);
                        thumb = VoiceRecordDialog.createThumbnail(erCode, context);
                    } else {
                        String serverUrl = ApiUrls.getMainUrl("getCompressedPicture");
                        String param = "?fileName=" + picture;
                        thumb = HttpHelper.fetchBitmap(serverUrl,param);
                    }
                    // The result string is unused; the bitmap reaches onPostTarget through the
                    // thumb field.
                    return null;
                }

                @Override
                protected void onPostTarget(PublishCardPagerAdapter target, String parsedJson) {
                    super.onPostTarget(target, parsedJson);
                    if (null != thumb) {
                        // The full fetched bitmap is cached before scaling, so a later cache hit
                        // is scaled again on the path above.
                        bitmapCache.put(cacheKey,thumb);
                        Bitmap sBitmap;
                        if (picture.endsWith(".m4a")) {
                            sBitmap = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getWidth());
                        } else {
                            sBitmap = ThumbnailUtils.extractThumbnail(thumb, imageSize, imageSize);
                        }
                        cover.setImageBitmap(sBitmap);
                        // createBitmap and extractThumbnail can return the source when nothing
                        // changes, so the original is recycled only when a separate bitmap was
                        // produced; otherwise the bitmap just shown would be recycled.
                        if (sBitmap != thumb) {
                            thumb.recycle();
                        }
                    }
                    cover.setOnClickListener(new CardClickListener(position, groupCreator));
                }
            }.execute();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

    }
    private class PublishCardHolder {
        TextView title;
        CircleImageView avatar;
        TextView groupNum;
        TextView newPublishTip;
        TextView picNum;
        TextView viewCount;
        RoundAngleImageView cover;
    }

    /**
     * Looks up the creator in friends, preferring friendRemarks, then friendNickname, then the
     * account itself, and memoises the result in nameCache. The scan stops at the first remark or
     * nickname found, while a match with neither keeps the account and scanning continues. An
     * account missing from friends caches the empty string, so later calls return it without
     * scanning.
     */
    private String resolveName(String groupCreator) {
        Map item = nameCache;
        String name = "";
        if (item.get(groupCreator) == null) {
            for (int i = 0; i < friends.size(); i++) {
                String friendAccount = friends.get(i).get("friendAccount").toString();
                if (friendAccount.equals(groupCreator)) {
                    String friendRemarks = friends.get(i).get("friendRemarks").toString();
                    if (!friendRemarks.equals("")) {
                        name = friendRemarks;
                        break;
                    } else {
                        String nickName = friends.get(i).get("friendNickname").toString();
                        if (!nickName.equals("")) {
                            name = nickName;
                            break;
                        } else {
                            name = friends.get(i).get("friendAccount").toString();
                        }
                    }
                }
            }
            nameCache.put(groupCreator, name);
        } else {
            name = nameCache.get(groupCreator).toString();
        }
        return name;
    }

    class CardClickListener implements View.OnClickListener {
        int position = 0;
        String userName = "";

        public CardClickListener(int position,String userName) {
            this.position = position;
            this.userName = userName;
        }

        @Override
        public void onClick(View v) {
            // Inserts or replaces the card by name in recentCards and saves at once, so the next
            // isUpdated for this card compares against its current publishTime and returns false.
            Map card = publishCards.get(this.position);
            int index = indexOfCard(card.get("name").toString());
            if (index == -1) {
                recentCards.add(card);
            } else {
                recentCards.set(index,card);
            }
            Gson gson = new Gson();
            String jsonStr = gson.toJson(recentCards);
            saveCache("timelinePublishCardList",jsonStr);

            // The holder comes from this position's view slot, the same view that instantiateItem
            // filled.
            PublishCardHolder holder = (PublishCardHolder) viewCache[position % 5].getTag();
            holder.newPublishTip.setVisibility(View.GONE);

            Intent intent = new Intent(context, LMyPublishActivity.class);
            intent.putExtra("publishUsername", userName);
            MyApplication.getActivity().startActivity(intent);
        }
    }

    /**
     * commit writes synchronously, so the stored list is saved before the next activity starts.
     */
    private void saveCache(String key, String value) {
        Log.e("saveCache",key);
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("picCache", context.MODE_PRIVATE).edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    /**
     * Returns the index of the first stored card with this name, or -1 when there is none.
     */
    private int indexOfCard(String name) {
        int isIndex = -1;
        for (int i = 0; i < recentCards.size(); i++) {
            String oldName = recentCards.get(i).get("name").toString();
            if (oldName.equals(name)) {
                isIndex = i;
                break;
            }
        }
        return isIndex;
    }

    public void setPageListener(OnPageSelectedCallback listener) {
        this.pageListener = listener;
    }
    public interface OnPageSelectedCallback {
        void onPageSelected(int position);
    }

    class UserInfoClickListener implements View.OnClickListener {
        String userName = "";

        public UserInfoClickListener(String userName) {
            this.userName = userName;
        }

        @Override
        public void onClick(View v) {
            // context only builds the Intent; the start goes through the activity returned by
            // MyApplication.getActivity.
            Intent intent = new Intent(context, UFriendInfoActivity.class);
            intent.putExtra("userName", userName);
            MyApplication.getActivity().startActivity(intent);
        }
    }
}
