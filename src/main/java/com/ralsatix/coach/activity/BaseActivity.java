package com.ralsatix.coach.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralsatix.coach.ActivitiesContainer;

/**
 * Base of the app's activities: keeps ActivitiesContainer in step with the open activities.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitiesContainer.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivitiesContainer.getInstance().removeActivity(this);
    }
}
