/*
 * Callback contract for progress updates, their end, animation reset, and switches into or out of
 * indeterminate mode.
 */
package com.ralsatix.coach.widget.circularprogressview;

public interface CircularProgressViewListener {

    void onProgressUpdate(float percent);

    void onProgressUpdateEnd(float percent);

    void onAnimationReset();

    void onModeChanged(boolean isIndeterminate);

}
