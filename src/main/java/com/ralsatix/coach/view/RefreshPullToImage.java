/*
 * Shows one of four drawable frames chosen by a pull progress value.
 * PullToRefreshAndLoadMoreListView passes that value while the header is dragged, and it caps the
 * value at 1.
 */
package com.ralsatix.coach.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralsatix.coach.R;

public class RefreshPullToImage extends ImageView {
    public RefreshPullToImage(Context context) {
        super(context);
    }

    public RefreshPullToImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshPullToImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ranges: [0, 0.5) shows frame 1, [0.5, 0.7) frame 2, [0.7, 0.9) frame 3, and [0.9, 1] frame
     * 4. For example, 0.75 shows frame 3. A negative value, a value above 1, or NaN matches no
     * branch, so the current image is left unchanged.
     */
    public void setCurrentProgress(float currentProgress) {
        //0 <= progres < 0.5
        if(currentProgress >= 0.0f && currentProgress < 0.5f) {
            setImageResource(R.drawable.ic_pull_to_refresh_dynamic_image_1);
        }
        else if(currentProgress >= 0.5f && currentProgress < 0.7f) {
            setImageResource(R.drawable.ic_pull_to_refresh_dynamic_image_2);
        }
        else if(currentProgress >= 0.7f && currentProgress < 0.9f) {
            setImageResource(R.drawable.ic_pull_to_refresh_dynamic_image_3);
        }
        else if(currentProgress >= 0.9f && currentProgress <= 1.0f) {
            setImageResource(R.drawable.ic_pull_to_refresh_dynamci_image_4);
        }
    }
}
