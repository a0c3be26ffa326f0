/*
 * Builds the app's dialogs and bottom popups: a wait dialog, confirm-only and confirm/cancel
 * dialogs, a course start-time picker, a photo-source popup, a wheel list popup, a share dialog
 * and a message dialog whose links are rewired. The Dialog factories inflate a layout, fill in
 * text and wire clicks, then return the Dialog unshown, so the caller must call show(); the two
 * PopupWindow methods show themselves at once at the bottom of parentView. Button handlers close
 * the window before calling back through OnButtonClickListener, OnWheelViewScrollListener or
 * OnSelectPhotoPopWindowListener. The photo popup and the share dialog make a caller-supplied
 * dimming view visible on open and hide it on dismiss.
 */
package com.ralsatix.coach.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemCourseTime;
import com.ralsatix.coach.view.CustomMsgDialogURLListener;
import com.ralsatix.coach.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 对话框相关工具
 * 
 * 
 * 
 */
public class DialogUtils {

	/**
	 * 创建等待加载数据对话框
	 * 
	 * @param context
	 * @param onDismissListenner
	 *            对话框关闭监听器
	 * @return dialog
	 */
	public static Dialog createWaitProgressDialog(Context context, DialogInterface.OnDismissListener onDismissListenner) {
		// Only a dismiss listener is attached; the returned dialog has no buttons, so the caller
		// closes it with dismiss() or cancel(), and either path fires onDismissListenner.
		Dialog dialog = new Dialog(context, R.style.CustomDialog);
		View view = View.inflate(context, R.layout.dialog_progress_wait, null);
		// 设置对话框监听
		dialog.setOnDismissListener(onDismissListenner);
		dialog.setContentView(view);
		// Outside taps do not close it, but cancelable keeps its default of true, so the back key
		// still cancels it and triggers the dismiss listener.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}


	/**
	 * 只有确认按钮的确认框
	 * @param context 上下文
	 * @param title 标题内容
	 * @param content 确认框内容
	 * @param confirmTxt 确认按钮文字
	 * @param onButtonClickListener 按钮回调接口
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Dialog createConfirmDialog(Context context, String title, String content, String confirmTxt ,
			final OnButtonClickListener onButtonClickListener) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		View view = View.inflate(context, R.layout.dialog_comfirm, null);

		LinearLayout allDialogView = (LinearLayout)view.findViewById(R.id.ly_all_dialog_view);

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		Button btnConfirm = (Button) view.findViewById(R.id.btn_dialog_confirm);

		/** 设置弹出对话框的宽度 **/
		LinearLayout.LayoutParams lp = (LayoutParams) allDialogView.getLayoutParams();
		// The content is 80% of the screen width, truncated to int; for example, a 1080 px wide
		// screen gives 864 px.
		lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8);
		allDialogView.setLayoutParams(lp);

		tvTitle.setText(title);
		tvContent.setText(content);
		btnConfirm.setText(confirmTxt);

		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before confirm() runs, so the callback sees it already
				// closed; a null listener throws only when the button is clicked.
				dialog.dismiss();
				onButtonClickListener.confirm();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	/**
	 * 创建既有确认又有取消的对话框
	 * 
	 * @param context
	 * @param title
	 *            标题文本
	 * @param content
	 *            内容文本
	 * @param confirmTxt
	 *            确认按钮文字
	 * @param cancelTxt
	 *            取消按钮文字
	 * @param onButtonClickListener
	 *            按钮回调接口
	 * @return dialog
	 */
	public static Dialog createHasConfirmAndCancelDialog(Context context, String title, String content,
			String confirmTxt, String cancelTxt, final OnButtonClickListener onButtonClickListener) {
		// Delegates with isContentInCenter set to true, so the content text is centred.
		return createHasConfirmAndCancelDialog(context, title, content, confirmTxt, cancelTxt, true,
				onButtonClickListener);
	}

	/**
	 * 创建既有确认又有取消的对话框
	 * 
	 * @param context
	 * @param title
	 *            标题文本
	 * @param content
	 *            内容文本
	 * @param confirmTxt
	 *            确认按钮文字
	 * @param cancelTxt
	 *            取消按钮文字
	 * @param onButtonClickListener
	 *            按钮回调接口
	 * @return dialog
	 */
	public static Dialog createHasConfirmAndCancelDialog(Context context, String title, String content,
			String confirmTxt, String cancelTxt, boolean isContentInCenter,
			final OnButtonClickListener onButtonClickListener) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		View view = View.inflate(context, R.layout.dialog_has_comfirm_and_cancel, null);
		LinearLayout allDialogView = (LinearLayout)view.findViewById(R.id.ly_all_dialog_view);

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		if (isContentInCenter) {
			tvContent.setGravity(Gravity.CENTER);
		} else {
			// Left-aligned content also gets 10 dp padding on every side, converted to pixels for
			// this device; centred content keeps the layout's padding.
			tvContent.setGravity(Gravity.LEFT);
			tvContent.setPadding(ScreenUtils.dip2px(context, 10), ScreenUtils.dip2px(context, 10),
					ScreenUtils.dip2px(context, 10), ScreenUtils.dip2px(context, 10));
		}

		Button btnCancel = (Button) view.findViewById(R.id.btn_dialog_cancel);
		Button btnConfirm = (Button) view.findViewById(R.id.btn_dialog_confirm);

		/** 设置弹出对话框的宽度 **/
		LinearLayout.LayoutParams lp = (LayoutParams) allDialogView.getLayoutParams();
		lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8);
		allDialogView.setLayoutParams(lp);

		tvTitle.setText(title);
		tvContent.setText(content);

		btnCancel.setText(cancelTxt);
		btnConfirm.setText(confirmTxt);

		// Only these two buttons reach the listener; a close by the back key or by an outside
		// touch (left to the theme here) calls neither cancel() nor confirm().
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				onButtonClickListener.cancel();
			}
		});
		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				onButtonClickListener.confirm();

			}
		});
		dialog.setContentView(view);
		return dialog;

	}

	/**
	 * 创建设置课程时间对话框
	 * 
	 * @param context
	 * @return dialog
	 */
	public static Dialog createCourseSetTimeDialog(final Context context, final ItemCourseTime itemCourseTime,
			final OnWheelViewScrollListener onWheelViewScrollListener) {
		// The labels are built in the same order as courseFreeTimes, so a wheel position maps
		// straight back to a list index.
		List<String> times = new ArrayList<String>();
		for (int i = 0; i < itemCourseTime.courseFreeTimes.size(); i++) {
			times.add(TimeUtils.getStringByFormat(itemCourseTime.courseFreeTimes.get(i), "HH:mm"));
		}
		// currentTimePosition must be a valid index into courseFreeTimes; otherwise the get() call
		// below throws.
		final int selectedTimePosition = itemCourseTime.currentTimePosition;
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		View dialogView = View.inflate(context, R.layout.dialog_set_course_hour_time, null);
		/** 课程截至时间 **/
		final TextView tvEndTime = (TextView) dialogView.findViewById(R.id.tv_end_time);
		/** 课程开始时间滚轮 **/
		final WheelView wheelView = (WheelView) dialogView.findViewById(R.id.wheel_start_time);
		// With this offset the listener receives a selectedIndex that is one higher than the list
		// index, which is why onSelected subtracts 1.
		wheelView.setOffset(1);
		wheelView.setSeletion(selectedTimePosition);
		final long initSelectedLongTime = itemCourseTime.courseFreeTimes.get(selectedTimePosition);
		// The end label is one hour after the start; 23:00 is shown as 24:00 because adding an
		// hour would format as 00:00. For example, a start of 14:00 shows 15:00.
		tvEndTime
				.setText(TimeUtils.getStringByFormat(initSelectedLongTime, "HH:mm").equals("23:00") ? "24:00"
						: TimeUtils.getStringByFormat(initSelectedLongTime + 60 * 60 * 1000, "HH:mm"));
		// The tag holds the selected start timestamp, not the end time, and it is the value that
		// confirm() receives if the wheel is never moved.
		tvEndTime.setTag(initSelectedLongTime);

		wheelView.setItems(times);

		wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				// This converts the wheel index back to the list index; for example, selectedIndex
				// 1 reads courseFreeTimes[0].
				long selectedLongTime = itemCourseTime.courseFreeTimes.get(selectedIndex - 1);
				/** 如果为23:00，那么截至时间为24:00 **/
				if (TimeUtils.getStringByFormat(selectedLongTime, "HH:mm").equals("23:00")) {
					tvEndTime.setText("24:00");
				} else {
					tvEndTime.setText(TimeUtils.getStringByFormat(selectedLongTime + 60 * 60 * 1000,
							"HH:mm"));
				}
				// The tag is kept in step with the wheel, so the confirm button always reports the
				// latest selection.
				tvEndTime.setTag(selectedLongTime);
			}
		});

		Button btCancel = (Button) dialogView.findViewById(R.id.tv_dialog_cancel);
		Button btConfirm = (Button) dialogView.findViewById(R.id.tv_dialog_confirm);
		/** 设置弹出对话框的宽度 **/
		View allView = dialogView.findViewById(R.id.lay_dialog);
		LinearLayout.LayoutParams lp = (LayoutParams) allView.getLayoutParams();
		lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8);
		allView.setLayoutParams(lp);

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				onWheelViewScrollListener.cancel();
			}
		});
		btConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The listener gets the start time in milliseconds read from the tag; the end
				// label is only for display.
				onWheelViewScrollListener.confirm((Long) tvEndTime.getTag());
			}
		});
		dialog.setContentView(dialogView);
		return dialog;
	}

	/**
	 * 弹出选择照片pop
	 * 
	 * @param context
	 * @param popWindowViewBg
	 *            pop的背景，即讲整个页面置灰
	 * @param onSelectPhotoPopWindowListener
	 */
	public static void showSelectPhotoPopWindow(Context context, View parentView, final View popWindowViewBg,
			final OnSelectPhotoPopWindowListener onSelectPhotoPopWindowListener) {
		// The dimming view is shown before the popup opens, and the dismiss listener below is what
		// hides it again.
		popWindowViewBg.setVisibility(View.VISIBLE);
		View popWindowView = View.inflate(context, R.layout.pop_window_select_photo, null);
		// The popup is created focusable, so it takes key and touch focus while open.
		final PopupWindow popupWindow = new PopupWindow(popWindowView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		// The popup needs a non-null background so that outside touches and the back key dismiss
		// it. Its colour is fully transparent, so it shows nothing.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final LinearLayout lyAllItem = (LinearLayout) popWindowView.findViewById(R.id.ly_all_pop_window);
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) lyAllItem.getLayoutParams();
		// This adds 10 dp side margins, so the item block does not reach the screen edges even
		// though the popup is MATCH_PARENT wide.
		lp.setMargins(ScreenUtils.dip2px(context, 10), 0, ScreenUtils.dip2px(context, 10), 0);
		lyAllItem.setLayoutParams(lp);

		TextView tvSelectPhotoFromCamera = (TextView) popWindowView.findViewById(R.id.tv_select_photo_from_camera);

		TextView tvSelectPhotoFromAlbum = (TextView) popWindowView.findViewById(R.id.tv_select_photo_from_album);

		TextView tvCancel = (TextView) popWindowView.findViewById(R.id.tv_select_photo_cancel);

		tvSelectPhotoFromCamera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				onSelectPhotoPopWindowListener.onSelectPhotoFromCamera();
			}
		});

		tvSelectPhotoFromAlbum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				onSelectPhotoPopWindowListener.onSelectPhotoFromAlbum();
			}
		});

		// Cancel only dismisses the popup, because the listener interface has no cancel callback.
		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		// This runs for every way the popup can close, whether an item, Cancel, an outside touch
		// or the back key, so the dimming view never stays visible.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				popWindowViewBg.setVisibility(View.GONE);
			}
		});
		popupWindow.setAnimationStyle(R.style.anim_select_pop_window);// 设置动画风格
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Receives the user's choice of photo source; one method is called per tap, after the popup
	 * has been dismissed.
	 */
	public interface OnSelectPhotoPopWindowListener {
		void onSelectPhotoFromCamera();

		void onSelectPhotoFromAlbum();

	}

	/**
	 * 创建滚轮对话框
	 * 
	 * @param context
	 * @param parentView
	 * @param cancelTxt
	 *            取消文字
	 * @param onWheelViewScrollListener
	 *            滚轮监听器
	 */
	public static void createWheelViewPopWindow(Context context, View parentView, List<String> sourceData,
			String cancelTxt, final OnWheelViewScrollListener onWheelViewScrollListener) {
		// Unlike the photo popup, this one uses no dimming view and leaves the background as it
		// is.
		View popWindowWheelView = View.inflate(context, R.layout.pop_window_select_certificates_type, null);
		final PopupWindow popupWindow = new PopupWindow(popWindowWheelView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView tvCloseWindow = (TextView) popWindowWheelView.findViewById(R.id.tv_close_pop_window);

		WheelView wheelViewCertificateType = (WheelView) popWindowWheelView
				.findViewById(R.id.wheel_view_certificate_type);
		wheelViewCertificateType.setOffset(1);
		wheelViewCertificateType.setSeletion(0);
		wheelViewCertificateType.setItems(sourceData);
		// Every selection change calls confirm() with an int index widened to long while the popup
		// stays open, so the callback may fire several times before the popup closes.
		wheelViewCertificateType.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				// 滚轮索引从1开始，回调时转为从0开始
				onWheelViewScrollListener.confirm(selectedIndex - 1);
			}
		});

		tvCloseWindow.setText(cancelTxt);

		tvCloseWindow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cancel callback runs before the dismiss; closing by an outside touch or the
				// back key calls neither cancel() nor confirm().
				onWheelViewScrollListener.cancel();
				popupWindow.dismiss();
			}
		});
		popupWindow.setAnimationStyle(R.style.anim_select_pop_window);// 设置动画风格
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * confirm(long) carries either a start timestamp in milliseconds (course time dialog) or a
	 * 0-based item index (wheel popup), so callers must read it by context.
	 */
	public interface OnWheelViewScrollListener {
		void confirm(long time);

		void cancel();
	}

	/**
	 * 创建微信分享对话框
	 * 
	 * @param context
	 * @return dialog
	 */
	public static Dialog createShareDialog(Context context, final View shareDialogBg,
			final OnButtonClickListener onButtonClickListener) {
		// shareDialogBg works as a dimming layer. It is shown now and hidden in onDismiss, whichever
		// way the dialog closes.
		shareDialogBg.setVisibility(View.VISIBLE);
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		View dialogView = View.inflate(context, R.layout.dialog_share_to_we_chat, null);
		LinearLayout lyShareToFriends = (LinearLayout) dialogView.findViewById(R.id.ly_share_to_friends);
		LinearLayout lyShareToFriendsCircle = (LinearLayout) dialogView.findViewById(R.id.ly_share_to_friends_circle);

		// Sharing to friends is reported through cancel() and sharing to the friends circle
		// through confirm(); callers must read the two callbacks in this way.
		lyShareToFriends.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				onButtonClickListener.cancel();
			}
		});
		lyShareToFriendsCircle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				onButtonClickListener.confirm();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				shareDialogBg.setVisibility(View.GONE);
			}
		});

		dialog.setContentView(dialogView);
		return dialog;
	}

	/**
	 * Shared by the confirm, confirm/cancel and share dialogs; in the share dialog the two methods
	 * mean the two share targets rather than confirm and cancel.
	 */
	public interface OnButtonClickListener {
		void confirm();

		void cancel();
	}

	/**
	 * 点击消息在dialog弹出具体内容
	 * 
	 * @param context
	 * @param newsTitle
	 * @param newsContent
	 * @param msgTextLink
	 *            消息用显示的文字
	 * @return
	 */
	public static Dialog createCustomMsgDialog(Context context, String newsTitle, String newsContent, String msgTextLink) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		View dialogView = View.inflate(context, R.layout.dialog_show_news, null);
		
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
		TextView tvContent = (TextView) dialogView.findViewById(R.id.tv_content);
		Button btnCancel = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
		
		// A null or empty title falls back to the default label "消息".
		tvTitle.setText(TextUtils.isEmpty(newsTitle)?"消息":newsTitle);
		tvContent.setText(newsContent);
		CharSequence tx = tvContent.getText();  
        // The links are rewritten only when the TextView stores its content as a Spannable;
        // otherwise the content stays as plain text with no handlers.
        if (tx instanceof Spannable) {  
            int end = tx.length();  
            Spannable sp = (Spannable)tvContent.getText();  
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);          
            SpannableStringBuilder style = new SpannableStringBuilder(tx);  
            // The copy drops every span, including any styling that is not a link, before the link
            // ranges are added back.
            style.clearSpans();
            for(URLSpan url : urls){   
                // The span's own URL is not passed on, so every link in the content gets a handler
                // built from the same title, msgTextLink and dialog.
                CustomMsgDialogURLListener myURLSpan = new CustomMsgDialogURLListener(newsTitle, msgTextLink,dialog);  
                // Each new span reuses the start and end positions of the URLSpan it replaces, so
                // the clickable text ranges stay the same.
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
            }                 
            tvContent.setText(style);  
        }
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(dialogView);
		// The back key cannot close this dialog, and within this code only btnCancel dismisses it.
		dialog.setCancelable(false);
		return dialog;
	}

}
