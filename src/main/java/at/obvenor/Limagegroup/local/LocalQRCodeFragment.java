package at.obvenor.Limagegroup.local;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import at.obvenor.R;

/**
 * Second page (QR codes) of the local album LLocalActivity, which only creates it and shows it as
 * page 1 of its pager.
 */
public class LocalQRCodeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_qrcode, container, false);
    }

    /** The page lists nothing to pick from, so it never enters select mode. */
    public boolean isInSelectMode() {
        return false;
    }

    /** No select menu is shown on this page, so there is nothing to hide. */
    public void hideMenu() {
    }
}
