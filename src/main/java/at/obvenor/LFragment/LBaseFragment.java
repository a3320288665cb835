package at.obvenor.LFragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the list fragments (CloudGroupFragment, CreatorFragment, LocalAllFragment). They use
 * only what Fragment itself offers.
 */
public class LBaseFragment extends Fragment {
}
