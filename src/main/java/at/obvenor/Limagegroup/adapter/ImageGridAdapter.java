/*
 * Binds a list of image paths or URLs to a grid and, on tap, opens a full-screen viewer that
 * receives the on-screen rectangles of the visible cells. Each cell is bound at 200 by 200 with a
 * gray placeholder. The tap handler reads the visible range from the RecyclerView's layout manager
 * and hands the list, the tapped index and the rectangles to the viewer through an Intent. The
 * host activity is held weakly, so after release() taps start nothing. A footer state is set in
 * the constructor or by setFooterState and decides what a progress row shows.
 */
package at.obvenor.Limagegroup.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LMyViewClass.RoundAngleImageView;
import at.obvenor.Limagegroup.LLocalImageShowActivity;
import at.obvenor.Limagegroup.LImageShowActivity;
import at.obvenor.R;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageLoader3;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of image paths or URLs. localMode picks ImageLoader3 and LLocalImageShowActivity, otherwise
 * ImageLoader2 and LImageShowActivity.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private int typeImage = 0;
    private int typeProgress = 1;
    private boolean localMode = false;
    Context context;
    List<String> dataList;

    private RecyclerView recyclerView;

    /**
     * Held weakly so the adapter does not keep the activity reachable; openImageShow checks it for
     * null before starting the viewer.
     */
    private WeakReference<Activity> activityRef;


    /**
     * Optional; when it is null a long press is still consumed but nothing else happens.
     */
    private ItemLongClickListener itemLongClickListener;

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener)
    {
        this.itemLongClickListener = itemLongClickListener;
    }

    public interface ItemLongClickListener
    {
        void itemLongClick(int position);
    }

    /**
     * After this, activityRef.get() returns null and taps no longer launch the viewer, while
     * binding keeps working.
     */
    public void release()
    {
        activityRef.clear();
    }

    /**
     * The field initializer has already set footerState to stateEnd; this body switches it to
     * stateLoading only for a short initial list, e.g. 30 items gives stateLoading while 50 or
     * more keeps stateEnd.
     */
    public ImageGridAdapter(Activity context,RecyclerView recyclerView, List<String> dataList,boolean localMode)
    {
        activityRef = new WeakReference<>(context);
        this.recyclerView = recyclerView;
        this.context = context;
        this.dataList = dataList;
        this.localMode = localMode;

        if (dataList.size() < 50)
        {
            footerState = stateLoading;
        }
    }

    /**
     * Redraws the whole list so any progress row picks up the new state.
     */
    public void setFooterState(int state)
    {
        footerState = state;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // getItemViewType yields typeImage for every position, so each row is created from
        // item_album_grid.
        if (viewType == typeImage)
        {
            View viewItem = LayoutInflater.from(context).inflate(R.layout.item_album_grid, null);
            ImageViewHolder holder = new ImageViewHolder(viewItem);
            return holder;
        } else if (viewType == typeProgress)
        {
            View viewItem = LayoutInflater.from(context).inflate(R.layout.item_footerview, null);
            ProgressViewHolder holder = new ProgressViewHolder(viewItem);
            return holder;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof ImageViewHolder)
        {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

            if (!localMode)
            {
                // Both loaders take the target view, the path from dataList, a gray placeholder
                // and a 200 by 200 size.
                ImageLoader2.getInstance(context).display(imageViewHolder.imageView, dataList.get(position), R.color.gray, 200, 200);
            } else
            {
                ImageLoader3.getInstance(context).display(imageViewHolder.imageView, dataList.get(position), R.color.gray, 200, 200);
            }

            // The position is captured at bind time and passed to the viewer as the tapped index.
            imageViewHolder.imageView.setOnClickListener(v->
            {
                openImageShow(position,v);

            });
            imageViewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v) {
                    if (itemLongClickListener != null)
                    {
                        itemLongClickListener.itemLongClick(position);
                    }

                    // Returning true consumes the long press, so the click listener does not also
                    // fire for it.
                    return true;
                }
            });

        } else if (holder instanceof ProgressViewHolder)
        {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            // stateNormal and stateEnd show the spinner and hide the text, stateLoading does the
            // reverse, and stateError leaves both views as the recycled holder had them.
            if(footerState == stateNormal || footerState == stateEnd)
            {
                progressViewHolder.progressBar.setVisibility(View.VISIBLE);
                progressViewHolder.textView.setVisibility(View.GONE);

            }else
            {
                if(footerState ==  stateLoading)
                {
                    progressViewHolder.progressBar.setVisibility(View.GONE);
                    progressViewHolder.textView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds one JSON-serialised Rect per visible cell, then starts the viewer with the list, the
     * tapped position, those rects and the visible start and end positions.
     */
    private void openImageShow(int position,View view)
    {
        // The cast also accepts grid managers, since GridLayoutManager extends
        // LinearLayoutManager.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int start_position = linearLayoutManager.findFirstVisibleItemPosition();
        int end_position = linearLayoutManager.findLastVisibleItemPosition();
        List<String> viewRectList = new ArrayList<>();
        Rect rect=null;
        String rectJsonString = "";
        // Clamps the range to the last data index: with 10 items and positions 3 to 11 visible,
        // end becomes 9 and 7 rects are collected, one for each position from 3 to 9.
        if (end_position >= dataList.size() - 1)
        {
            end_position = dataList.size() - 1;
        }

        for (int i = start_position; i <= end_position; i++)
        {
            // getViewRect turns the laid-out view of position i into bounds that Gson serialises,
            // so entry k of viewRectList belongs to position start_position + k.
            rect = LImageShowActivity.getViewRect(linearLayoutManager.findViewByPosition(i));
            rectJsonString = new Gson().toJson(rect);
            viewRectList.add(rectJsonString);
        }
        Intent intent;
        if(!localMode)
        {
            intent = new Intent(context, LImageShowActivity.class);
            intent.putExtra("ImageShowType", "Search");

            // very large lists are stored instead of being passed in the intent
            if(dataList.size() > 2000)
            {
                // In this case the intent carries no dataList extra; the list is stored through
                // AppPrefs instead.
                AppPrefs.saveCloudFilePast(context,dataList);

            }else
            {
                intent.putStringArrayListExtra("dataList", (ArrayList<String>) dataList);
            }

            intent.putExtra("position", position);
            intent.putStringArrayListExtra("viewRectList", (ArrayList<String>) viewRectList);
            intent.putExtra("startPos", start_position);
            intent.putExtra("endPos", end_position);
            intent.putExtra("showPublicEnable", true);
        }else
        {
            intent = new Intent(context, LLocalImageShowActivity.class);
            intent.putExtra("ImageShowModle", "Album");
            intent.putExtra("localOrCloud", "local");
            intent.putExtra("localGroupName", "时空印");

            // Same 2000-entry rule as the search branch.
            if(dataList.size() > 2000)
            {
                AppPrefs.saveCloudFilePast(context,dataList);

            }else
            {
                intent.putStringArrayListExtra("dataList", (ArrayList<String>) dataList);
            }

            intent.putExtra("position", position);
            intent.putStringArrayListExtra("viewRectList", (ArrayList<String>) viewRectList);
            intent.putExtra("startPos", start_position);
            intent.putExtra("endPos", end_position);
        }

        // Null once release() has run or the activity has been collected; then nothing is started.
        Activity activity=activityRef.get();
        if(activity!=null)
        {
            activity.startActivity(intent);
            // Passing zero for both animation resources turns off the default transition.
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public int getItemCount()
    {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every position maps to typeImage; no index is set aside for the progress footer.
        int vt = typeImage;

        return vt;
    }

    /**
     * Footer row holding a spinner and a text view whose visibility onBindViewHolder switches by
     * footerState.
     */
    class ProgressViewHolder extends RecyclerView.ViewHolder
    {
        ProgressBar progressBar;
        TextView textView;


        public ProgressViewHolder(View itemView)
        {
            super(itemView);
            progressBar=itemView.findViewById(R.id.progress);
            textView=itemView.findViewById(R.id.top_go);
        }
    }


    class ImageViewHolder extends RecyclerView.ViewHolder
    {
        RoundAngleImageView imageView;


        public ImageViewHolder(View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(R.id.ra_image_view);
        }
    }

    /**
     * Values accepted by setFooterState and compared in onBindViewHolder.
     */
    public final int stateNormal = 0;
    public final int stateLoading = 1;
    public final int stateEnd = 2;
    public final int stateError = 4;


    /**
     * Declared after the constants, and field initializers run before the constructor body, so the
     * constructor's stateLoading assignment wins when it applies.
     */
    private int footerState = stateEnd;



}
