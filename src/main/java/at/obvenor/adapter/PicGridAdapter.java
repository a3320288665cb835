/*
 * Shows picture paths as grid or list cells, each with a checkbox, a selection bar and an optional
 * public marker, and reports taps, long presses and selection changes to listeners set by the
 * caller. Selection lives in checkedStates, which the constructor builds from selectedPaths and
 * getCheckedStates shares by reference. PicCheckedListener reads that array to decide whether a
 * change counts and enforces the maxSelect cap. Bound cells are remembered per position in
 * itemViews, so a long press can switch them all into select mode. A handler is messaged once,
 * when the last cell is first bound.
 */
package at.obvenor.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import at.obvenor.LMyViewClass.LMyGridView;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.R;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageLoader2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicGridAdapter extends BaseAdapter implements
		android.view.View.OnClickListener {

	private ArrayList<String> paths;
	private ArrayList<String> selectedPaths;
	/**
	 * One flag per path, indexed like paths; the array length is fixed at construction.
	 */
	private boolean checkedStates[];
	private Context context;
	private DisplayMetrics metrics;
	boolean listLayout = false;// 列表式布局或者列式布局,true-列表式
	/**
	 * Upper bound on selectedCount while limitEnabled is true.
	 */
	private int maxSelect = 6;
	/**
	 * Checks minus unchecks accepted by PicCheckedListener since construction.
	 */
	private int selectedCount = 0;
	private boolean limitEnabled = true;
	private boolean showPublicFlag = false;// 是否显示公开标志
	FileCodeDbHelper picCache;
	/**
	 * True until the handler has been told that the last cell was bound.
	 */
	private boolean loadPending = true;
	private ArrayList<View> viewCache = new ArrayList<View>();
	/**
	 * Set by the first long press; once set, every bound cell shows its selection bar.
	 */
	private boolean selectMode = false;// 选择模式

	public PicGridAdapter(Context context, ArrayList<String> paths,
			ArrayList<String> selectedPaths, boolean listLayout,
			float density, boolean showPublicFlag) {
		this.context = context;
		this.paths = paths;
		this.selectedPaths = selectedPaths;
		this.listLayout = listLayout;
		this.showPublicFlag = showPublicFlag;
		this.metrics = new DisplayMetrics();
		// The context must be an Activity, or this cast fails.
		Display display = ((Activity) this.context).getWindowManager()
				.getDefaultDisplay();
		display.getMetrics(metrics);
		this.density = density;
		// 根据已经选中的转换成boolean数组
		checkedStates = new boolean[paths.size()];
		itemViews = new View[paths.size()];
		// Each selected path marks the first equal entry in paths: paths a, b, c with c selected
		// gives false, false, true. Selected paths not found in paths are ignored.
		for (int i = 0; i < selectedPaths.size(); i++) {
			for (int j = 0; j < paths.size(); j++) {
				if (selectedPaths.get(i).equals(paths.get(j))) {
					checkedStates[j] = true;
					break;
				}
			}
		}
		// Per-file records, read in getView to find each picture's public flag.
		picCache = new FileCodeDbHelper(context,
				"atimespace_codepic", null);
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	float density;
	/**
	 * Set from outside; receives message 0 once.
	 */
	LGroupShowActivity.MessageHandler handler;

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parentView) {
		parentView.getHeight();
		PicViewHolder holder;
		if (convertView == null) {
			holder = new PicViewHolder();
			if (listLayout) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.gallery_picture_list, parentView, false);
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.gallery_picture_grid, parentView, false);
			}
			holder.picImage = (ImageView) convertView
					.findViewById(R.id.gallery_image);
			holder.picCheck = (CheckBox) convertView
					.findViewById(R.id.picSelect_cb);
			holder.picLine = (LinearLayout) convertView
					.findViewById(R.id.picSelect_line);
			holder.publicIcon = (ImageView) convertView
					.findViewById(R.id.pic_public_iv);
			WindowManager vm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			int width;
			// Cells are squares one third of the width: with a parent 1080 px wide at density 3,
			// each side is (1080-18)/3 = 354. When the parent still reports a width of 0, the
			// display width less 10 dp is used.
			if(parentView.getWidth() == 0){
				width=(vm.getDefaultDisplay().getWidth()-(int) (10 * density)) / 3;
			}else{
				width=(parentView.getWidth() - (int) (6 * density)) / 3;
			}
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
					width,width);
			convertView.setLayoutParams(param);
			convertView.setTag(holder);
		} else {
			holder = (PicViewHolder) convertView.getTag();
		}
		// The parent must be an LMyGridView. During its measure pass, the recycled cell is returned
		// with its previous image, check state and tags.
		LMyGridView mParent = (LMyGridView) parentView;
		if(mParent.measuring){//在滚动时不进行读取
			return convertView;
		}
		String fileName="";
		// Positions past the end fall back to the placeholder name. Any name containing "default"
		// shows the built-in drawable instead of loading a file.
		if (paths != null && paths.size() > position) {
			fileName=paths.get(position);
		} else {
			fileName = "camera_default";
		}
		if(fileName.contains("default")){
			holder.picImage.setImageResource(R.drawable.camera_default);
		}else{
			ImageLoader2.getInstance(context).display(holder.picImage,
					fileName, R.drawable.camera_default,200,200);
		}
		//打标签
		if(holder.picImage.getTag()==null){
			// The position lives in a map on the image view, reused across recycling, so the click
			// and long-click handlers read the cell's current position.
			Map<String,Integer> tagObj=new HashMap<String,Integer>();
			tagObj.put("position", position);
			holder.picImage.setTag(tagObj);
		}else{
			Map<String,Integer> tagObj=(Map<String,Integer>) holder.picImage.getTag();
			tagObj.put("position", position);
			holder.picImage.setTag(tagObj);
		}
		String public_flag="N";//默认私有
		// Private by default unless the first record for this file has file_public set to Y. When
		// showPublicFlag is false, the icon's visibility is left untouched.
		List<Map> list=picCache.findByFileName(fileName);
		if(list.size()!=0){
			public_flag=MapUtil.getString(list.get(0), "file_public", "N");
		}
		if(showPublicFlag){//显示公开标志
			if(public_flag.equals("Y")){
				holder.publicIcon.setVisibility(View.VISIBLE);
			}else{
				holder.publicIcon.setVisibility(View.GONE);
			}
		}
		// 图片整体点击监听
		holder.picImage.setOnClickListener(this);
		holder.picImage.setOnLongClickListener(new PicLongClickListener());
		holder.picLine.setTag(position);
		holder.picLine.setOnClickListener(this);
		// 处理是否需要勾选
		holder.picCheck
				.setOnCheckedChangeListener(new PicCheckedListener(position));
		// The listener was attached just above, so restoring the state here also reaches
		// PicCheckedListener whenever the box's state changes.
		if (checkedStates[position]) {
			holder.picCheck.setChecked(true);
		} else {
			holder.picCheck.setChecked(false);
		}
		// The bar is shown in select mode but never hidden here.
		if (selectMode) {
			holder.picLine.setVisibility(View.VISIBLE);
		}
		// 最后一项显示时通知一次
		if (handler != null && loadPending && position == paths.size() - 1) {
			handler.sendEmptyMessage(0);
			loadPending = false;
		}
		// Holds the view last bound for each position; a recycled view can end up stored under
		// several positions.
		itemViews[position] = convertView;
		return convertView;
	}

	private View itemViews[];

	class PicLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View image) {
			// Returning true consumes the long press, so no click follows it. With no checked
			// listener set, it does nothing else.
			Map tagObj = (Map) image.getTag();
			final int position = (Integer) tagObj.get("position");

			if (picCheckedListener == null) {
				return true;
			}
			if (longClickCallback != null) {
				longClickCallback.onItemLongPress(position);
			}
			// Shows the bar on every remembered cell, once; failures on a cell are logged and that
			// cell is skipped.
			if (!selectMode) {
				for (int i = 0; i < itemViews.length; i++) {
					try {
						View itemView = itemViews[i];
						if (null != itemView) {
							LinearLayout line = (LinearLayout) itemView
									.findViewById(R.id.picSelect_line);
							line.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				selectMode = true;
			}
			return true;
		}
	}

	private class PicViewHolder {
		public ImageView picImage;
		public CheckBox picCheck;
		public LinearLayout picLine;
		public ImageView publicIcon;
	}

	// 返回已勾选的个数
	public int getSelectedCount() {
		return selectedCount;
	}

	/**
	 * Passing false lifts the maxSelect cap.
	 */
	public void setLimitEnabled(boolean limitEnabled) {
		this.limitEnabled = limitEnabled;
	}

	// 返回勾选状态的boolean数组
	public boolean[] getCheckedStates() {
		// Returns the live array, not a copy, so writes through it change what getView and
		// PicCheckedListener read.
		return checkedStates;
	}

	// listener
	public interface OnPicClickListener {
		void onPicClick(View image, final int position, String picPath,
				boolean checked);
	}

	// listener
	public interface OnPicCheckedListener {
		void onPicChecked(CheckBox checkedView, final int position,
				String picPath, boolean checked);
	}

	private OnPicClickListener picClickListener;
	private OnPicCheckedListener picCheckedListener;

	@Override
	public void onClick(View v) {
		// Image taps report checked as false and need a remembered cell at that position.
		if (v instanceof ImageView) {
			Map tagObj = (Map) ((ImageView)v).getTag();
			int position=(Integer)tagObj.get("position");
			if (null != paths && null != picClickListener
					&& position < paths.size()) {
				CheckBox checkBox = (CheckBox) itemViews[position]
						.findViewById(R.id.picSelect_cb);
				picClickListener.onPicClick(v, position, paths.get(position), false);
			}
		} else if (v instanceof LinearLayout) {
			// A tap on the bar toggles the checkbox inside it through performClick.
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.picSelect_cb);
			checkBox.performClick();
		} else if (v instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) v;
			int position = (Integer) checkBox.getTag();
			checkBox.performClick();
		}
	}

	public void setOnPicClickListener(OnPicClickListener listener) {
		this.picClickListener = listener;
	}

	public void setOnPicCheckedListener(OnPicCheckedListener listener) {
		this.picCheckedListener = listener;
	}

	class PicCheckedListener implements CompoundButton.OnCheckedChangeListener {
		int position = 0;

		public PicCheckedListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// A change counts only when it differs from the stored flag in checkedStates.
			if (isChecked) {
				if (!checkedStates[position]) {
					// 检查最大个数
					if (selectedCount >= maxSelect && limitEnabled) {
						Toast.makeText(context,
								"最多只能选取" + maxSelect + "张图片",
								Toast.LENGTH_SHORT).show();
						notifyDataSetChanged();
						return;
					}
					selectedCount++;
					// picCheckedListener must be set before any box changes. This listener does
					// not write checkedStates; the array changes only through the reference from
					// getCheckedStates.
					picCheckedListener.onPicChecked((CheckBox) buttonView,
							position, paths.get(position), isChecked);
				}
			} else {
				// An uncheck counts only for a position stored as checked.
				if (checkedStates[position]) {
					selectedCount--;
					picCheckedListener.onPicChecked((CheckBox) buttonView,
							position, paths.get(position), isChecked);
				}
			}
		}

	}

	public interface OnItemLongPressListener {
		public void onItemLongPress(int pos);
	}

	OnItemLongPressListener longClickCallback;

	public void setOnLongClickCallback(OnItemLongPressListener listener) {
		this.longClickCallback = listener;
	}
}
