/*
 * Base activity for screens that take or pick a photo. It forwards creation, state saving and
 * activity results to one lazily made TakePhoto and receives the outcome through three empty
 * callbacks that subclasses override.
 */
package com.ralsatix.coach.tools.takephoto.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsatix.coach.tools.takephoto.app.TakePhoto;

/**
 * 拍照/选图页面的基类: 把生命周期和结果转给 TakePhoto, 结果通过 takeSuccess/takeFail/takeCancel 回调.
 * 子类自己注册到 ActivitiesContainer, 所以这里继承普通 Activity.
 */
public class TakePhotoActivity extends Activity implements TakePhoto.TakeResultListener {
    private TakePhoto takePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the pending output Uri, crop and compress settings before super.onCreate, so
        // subclass code that runs afterwards sees them.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TakePhoto ignores request codes other than its own, so subclasses still get their own
        // results after calling super.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // Built on first use, which can be before super.onCreate; this activity is both its
            // host and its listener.
            takePhoto = new TakePhoto(this, this);
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(String imagePath) {
    }

    @Override
    public void takeFail(String msg) {
    }

    @Override
    public void takeCancel() {
    }
}
