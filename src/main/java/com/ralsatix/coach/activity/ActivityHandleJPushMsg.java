/*
 * Handles a tapped push notification by parsing its extras into a push message. For type 1 it
 * stores main tab index 1 and brings the main page forward, either by finishing activities down to
 * an existing main page or by starting a new one. The activity then finishes itself whatever the
 * type or parse result.
 */
package com.ralsatix.coach.activity;

import android.content.Context;
import android.os.Bundle;

import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.entity.ItemPushMessage;
import com.ralsatix.coach.tools.SPUtils;

import org.json.JSONException;

public class ActivityHandleJPushMsg extends BaseActivity {

	public static final String INTENT_EXTRA_DATA = "intent_extra_data";
	public static final String INTENT_MESSAGE_CONTENT = "intent_message_content";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String extraData = getIntent().getStringExtra(INTENT_EXTRA_DATA);
		String msgContent = getIntent().getStringExtra(INTENT_MESSAGE_CONTENT);
		
		handleNotification(this, extraData, msgContent);
	}
	
	private void handleNotification(Context context, String data, String messageContent) {
		try {
			ItemPushMessage itemPushMessage = ItemPushMessage
					.parserPushMessageData(data, messageContent);

			switch (itemPushMessage.msgType) {
			case 1:
				SPUtils.getInstance().putInt("MAIN_ACTIVITY_INDEX", 1);

				if (ActivitiesContainer.getInstance().getActivityStack().size() > 0) {
					boolean hasMainPage = ActivitiesContainer.getInstance().finishAllActivitiesUntilMainPage();

					if (!hasMainPage) {
						ActivityMain.redirectToActivity(context);
					}
				} else {
					ActivityMain.redirectToActivity(context);
				}
				break;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		finish();
	}

}
