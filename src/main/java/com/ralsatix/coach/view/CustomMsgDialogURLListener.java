/*
 * Clickable text span that, when tapped, closes the dialog it was built with and opens the stored
 * link and title in the in-app browser activity, launched from the activity that
 * ActivitiesContainer reports as current.
 */
package com.ralsatix.coach.view;

import android.app.Dialog;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.activity.ActivityBrowser;

public class CustomMsgDialogURLListener extends ClickableSpan{
	private String mNewsLink;
	private String mNewsTitle;
	private Dialog mDialog;

	public CustomMsgDialogURLListener(String newsTitle, String newsLink, Dialog dialog) {
		this.mNewsLink = newsLink;
		this.mNewsTitle = newsTitle;
		this.mDialog = dialog;
	}

	public void onClick(View widget) {
		mDialog.dismiss();
		ActivityBrowser.redirectToActivity(ActivitiesContainer.getInstance().getCurrentActivity(), mNewsTitle, mNewsLink);
	}
}
