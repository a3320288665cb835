package at.obvenor.LFragment.mainfragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LUserSettingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot true adds the layout to container directly, while super returns a null
        // fragment view.
        inflater.inflate(2131493045, container, true);
        return super.onCreateView(inflater, container, savedInstanceState);


    }

}
