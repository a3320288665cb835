package at.obvenor.LFragment.mainfragment;

import at.obvenor.R;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LUserSettingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot false returns the layout as the fragment view; the fragment manager
        // adds it to container.
        return inflater.inflate(R.layout.fragment_user_setting, container, false);


    }

}
