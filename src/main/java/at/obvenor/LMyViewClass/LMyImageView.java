/*
 * An ImageView subclass that adds only a constructor for creation in code.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.widget.ImageView;

public class LMyImageView extends ImageView {

    public LMyImageView(Context context){
        super(context);

    }
}
