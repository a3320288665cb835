/*
 * Lists point-of-interest names from the Baidu location library in a dialog and reports the one
 * the user picks. The adapter builds one row per entry and tags both the row and its radio button
 * with the row position. A click on either reads that tag back, hands the name at that position to
 * the selection listener if one is set, and closes the dialog.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import at.obvenor.R;

import com.baidu.location.Poi;

import java.util.ArrayList;
import java.util.List;

public class PoiListDialog extends Dialog {
    ListView listView;
    List<Poi> poiList = new ArrayList<>();
    PoiAdapter adapter;

    private OnPoiSelectedListener listener;

    public PoiListDialog(Context context, List<Poi> poiList)
    {
        super(context, R.style.settings_dialog);
        // The window flags are set in the constructor, before the dialog is created, so the system
        // bars are translucent from the first show.
        getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // The caller's list is kept as given, so later changes to it show up the next time rows
        // are built.
        this.poiList = poiList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_poi_list);

        bindViews();

        adapter = new PoiAdapter();
        listView.setAdapter(adapter);
    }

    private void bindViews()
    {
        listView = (ListView) this.findViewById(R.id.listView);
    }

    public void setOnPoiSelectedListener(OnPoiSelectedListener listener)
    {
        this.listener = listener;
    }

    class PoiAdapter extends BaseAdapter implements View.OnClickListener
    {
        @Override
        public int getCount() {
            return poiList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each getView
            // pays for a full inflate.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_poi_address, null);
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
            TextView textView = (TextView) convertView.findViewById(R.id.address_tv);
            textView.setText(poiList.get(position).getName());
            convertView.setTag(position);
            convertView.setOnClickListener(this);
            radioButton.setTag(position);
            radioButton.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The tag is the position set in getView, so clicks on a row and on its radio button
            // resolve to the same name.
            int tag = (int)view.getTag();
            if (listener != null)
                listener.onPoiSelected(poiList.get(tag).getName());
            // The dialog closes on any pick, even when no listener is set.
            dismiss();
        }
    }

    public interface OnPoiSelectedListener
    {
        void onPoiSelected(String address);
    }
}
