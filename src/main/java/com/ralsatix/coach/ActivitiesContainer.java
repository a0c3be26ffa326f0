/*
 * Keeps a process-wide list of open activities in the order they were added, so any screen can
 * find the newest one or close groups of them. The list is static, so every instance shares it,
 * and getInstance only decides which object callers hold. The list changes only through
 * addActivity, removeActivity and finishAllActivities; the two "until" methods call finish() on
 * entries but leave them in the list.
 */
package com.ralsatix.coach;

import android.app.Activity;

import com.ralsatix.coach.activity.ActivityLogin;
import com.ralsatix.coach.activity.ActivityMain;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesContainer {

    private static List<Activity> mActivitiesStack = new ArrayList<>();
    private static ActivitiesContainer instance;

    public static synchronized ActivitiesContainer getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new ActivitiesContainer();
            return instance;
        }
    }

    public void addActivity(Activity activity) {
        // Duplicate adds are ignored, so an activity appears in the list at most once.
        if (!mActivitiesStack.contains(activity)) {
            mActivitiesStack.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        mActivitiesStack.remove(activity);
    }

    public boolean isActivityInContainer(Activity activity) {
        return mActivitiesStack.contains(activity);
    }


    public Activity getCurrentActivity() {
        // Scans from the newest entry down and returns the first non-null one; an empty list gives
        // null.
        for (int i = mActivitiesStack.size() - 1; i >= 0; i--) {
            if (mActivitiesStack.get(i) != null) {
                return mActivitiesStack.get(i);
            }
        }
        return null;
    }

    public Activity getLastActivity() {
        // Starts one below the top, so it skips the newest entry: for [A, B, C] it returns B, and
        // with a single entry it returns null.
        for (int i = mActivitiesStack.size() - 2; i >= 0; i--) {
            if (mActivitiesStack.get(i) != null) {
                return mActivitiesStack.get(i);
            }
        }
        return null;
    }

    public void finishAllActivitiesUntilLoginPage() {
        int size = mActivitiesStack.size();
        for (int i = 0; i < size; i++) {
            // Finishes every entry that is not an ActivityLogin, in insertion order, leaving login
            // screens open.
            if (mActivitiesStack.get(i) != null && !(mActivitiesStack.get(i) instanceof ActivityLogin)) {
                mActivitiesStack.get(i).finish();
            }
        }
    }

    public boolean finishAllActivitiesUntilMainPage() {
        boolean isHasMainPage = false;
        // Walks from the newest entry down, finishing each one until it meets the first
        // ActivityMain. For [Main, A, B] it finishes B and A and returns true; with no
        // ActivityMain it finishes all of them and returns false.
        for (int i = mActivitiesStack.size() - 1; i >= 0; i--) {
            if (mActivitiesStack.get(i) != null && !(mActivitiesStack.get(i) instanceof ActivityMain)) {
                mActivitiesStack.get(i).finish();
            }
            if (mActivitiesStack.get(i) != null && mActivitiesStack.get(i) instanceof ActivityMain) {
                isHasMainPage = true;
                break;
            }
        }
        return isHasMainPage;
    }

    public void finishAllActivities() {
        int size = mActivitiesStack.size();
        for (int i = 0; i < size; i++) {
            if (mActivitiesStack.get(i) != null) {
                mActivitiesStack.get(i).finish();
            }
        }
        mActivitiesStack.clear();
    }

    public List<Activity> getActivityStack() {
        // Returns the live shared list, not a copy, so changes made by the caller alter the
        // container.
        return mActivitiesStack;
    }

}
