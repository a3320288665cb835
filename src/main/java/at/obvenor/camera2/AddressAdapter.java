/*
 * Backs a list of address strings, where rows whose address equals selected show a check icon.
 * getView builds each row fresh and attaches a click handler holding that row's position. A click
 * toggles selected, asks the list to redraw, and reports the address and whether it is being added
 * to the registered listener.
 */
package at.obvenor.camera2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.R;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter {
	List<String> items = new ArrayList<String>();
	Context context;
	String selected = "";
	private OnItemClickListener listener;
	public interface OnItemClickListener {
		void OnItemLick(String address, boolean adding);
	}
	public AddressAdapter(Context context, List<String> items, String selected) {
		this.context = context;
		this.items = items;
		this.selected = selected;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A new row is inflated on every call and convertView is ignored, so each row has its own
	 * click handler and icon state.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.address_item, null);

		TextView addressTv = (TextView)itemView.findViewById(R.id.address_tv);
		ImageView selectedIv = (ImageView)itemView.findViewById(R.id.selected_iv);

		String address = items.get(position);
		addressTv.setText( address );
		if( selected.equals(address) ) {
			selectedIv.setVisibility(View.VISIBLE);
		} else {
			selectedIv.setVisibility(View.GONE);
		}
		itemView.setOnClickListener( new ItemClickHandler(position));

		return itemView;
	}

	class ItemClickHandler implements View.OnClickListener {
		int position = -1;
		ItemClickHandler(int position) {
			this.position = position;
		}
		public void onClick(View view) {
			if( position <= items.size() && position != -1 ) {
				String address = items.get(position);

				if (selected.equals(address)) {
					selected = "";
				} else {
					selected = address;
				}
				AddressAdapter.this.notifyDataSetChanged();
				ImageView selectedIv = (ImageView) view.findViewById(R.id.selected_iv);
				if (listener != null) {
					// The clicked row is not redrawn in place, so its icon still shows the state
					// from before the click: GONE means the address was unselected and is now
					// being added.
					listener.OnItemLick(address, selectedIv.getVisibility() == View.GONE);
				}
			}
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
}
