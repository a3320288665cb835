/*
 * Supplies a list of EmojiItem objects to an AdapterView, one image cell per item. Each cell's
 * drawable is looked up at bind time by the item's resource name, and the item itself is stored as
 * the ImageView tag so a click handler can recover it.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import at.obvenor.R;

import java.util.List;

/**emoji列表的adapter*/
public class EmojiAdapter extends BaseAdapter {
    private Context context; // Parent Context.
    private List<EmojiItem> emojis; // 表情列表

    public EmojiAdapter(Context context, List<EmojiItem> faces) {
        this.context = context;
        this.emojis = faces;
    }

    @Override
    public int getCount() {
        return this.emojis.size();
    }

    @Override
    public Object getItem(int position) {
        return this.emojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id cannot tell items apart.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is passed in; item_emoji is inflated only for new
        // rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_emoji,
                    null);
        }
        ImageView img = (ImageView) convertView.findViewById(R.id.iv_emoji);
        img.setImageResource(this.context.getResources().getIdentifier(
                emojis.get(position).getResourceName(), "drawable",
                this.context.getPackageName()));
        img.setTag(emojis.get(position));

        return convertView;
    }
}
