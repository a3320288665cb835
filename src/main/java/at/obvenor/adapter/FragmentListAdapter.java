package at.obvenor.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * This keeps its own copy of the given fragment list, so later changes to the caller's list do not
 * affect it.
 */
public class FragmentListAdapter extends androidx.fragment.app.h {

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	public FragmentListAdapter(androidx.fragment.app.e fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments.clear();
		this.fragments.addAll(fragments);
	}

	@Override
	public Fragment a(int position) {
		return fragments.get(position);
	}

	@Override
	public int b() {
		return fragments.size();
	}

	@Override
	public void a(ViewGroup container, int position, Object object) {
		super.a(container, position, object);
	}

}
