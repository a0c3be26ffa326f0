/*
 * Receives WeChat SDK callbacks and starts WeChat login and link sharing. WeChat opens this
 * activity, and onCreate hands its intent to the shared App API, which calls back onReq or onResp.
 * onResp forwards the result to the static listener stored by goWeChatLogin and then closes the
 * activity. The share methods clear that listener first, so a share response reaches no login
 * callback. A login result is therefore only delivered if no share call runs between goWeChatLogin
 * and WeChat's reply.
 */
package com.ralsatix.coach.wxapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.ralsatix.coach.App;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.tools.WeChatImageUtil;
import com.ralsatix.coach.utils.ToastUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * Func:微信相关操作核心类
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final int THUMB_SIZE = 150;
    /**
     * Static so that the caller's listener is still there when WeChat starts a new instance of
     * this activity; it holds at most one login callback at a time.
     */
    private static OnLoginByWeChatListener mOnLoginByWeChatListener;

    public static interface OnLoginByWeChatListener{
        void OnWeChatResponse(BaseResp resp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this activity as the handler makes the SDK deliver the parsed request or
        // response to onReq or onResp.
        App.getInstance().api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * 微信的响应回调
     * @param baseResp
     */
    @Override
    public void onResp(BaseResp baseResp) {
        // After any share call the field is null, so the response is dropped and only the activity
        // closes.
        if (mOnLoginByWeChatListener != null)
            mOnLoginByWeChatListener.OnWeChatResponse(baseResp);
        finish();
    }

    /**
     * Func:拉取微信登录
     * @param listener 微信登录回调
     */
    public static void goWeChatLogin(OnLoginByWeChatListener listener){
        mOnLoginByWeChatListener = listener;
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user-info scope, and the state sent with the request is the current
        // millisecond time.
        req.scope = "snsapi_userinfo";
        req.state = "" + System.currentTimeMillis();
        App.getInstance().api.sendReq(req);
    }

    /**
     * Func:分享链接到微信(不加载图片)
     * @param context 上下文
     * @param isShareToFriendsCircle 是否分享到朋友圈
     * @param shareTitle 分享标题
     * @param shareDescription 分享描述
     * @param shareUrl 分享跳转地址
     * @param shareImageResource 分享图片resourceid
     */
    public static void shareToWeChat(Context context, boolean isShareToFriendsCircle, String shareTitle, String shareDescription, String shareUrl, int shareImageResource) {
        // Passes a null image URL, which makes the full overload take the local-resource branch.
        shareToWeChat(context, isShareToFriendsCircle, shareTitle, shareDescription, shareUrl, null, shareImageResource);
    }

    /**
     * Func:分享链接到微信(加载网络图片)
     * @param context 上下文
     * @param isShareToFriendsCircle 是否分享到朋友圈
     * @param shareTitle 分享标题
     * @param shareDescription 分享描述
     * @param shareUrl 分享跳转地址
     * @param shareImageUrl 分享图片地址
     */
    public static void shareToWeChat(Context context, boolean isShareToFriendsCircle, String shareTitle, String shareDescription, String shareUrl, String shareImageUrl) {
        // Passes 0 as the resource id; with a non-empty URL the resource id is never read.
        shareToWeChat(context, isShareToFriendsCircle, shareTitle, shareDescription, shareUrl, shareImageUrl, 0);
    }

    /**
     * Func:分享链接到微信
     * @param context 上下文
     * @param isShareToFriendsCircle 是否分享到朋友圈
     * @param shareTitle 分享标题
     * @param shareDescription 分享描述
     * @param shareUrl 分享跳转地址
     * @param shareImageUrl 分享图片地址
     * @param shareImageResource 分享图片resourceid
     */
    public static void shareToWeChat(Context context, boolean isShareToFriendsCircle, final String shareTitle, final String shareDescription, final String shareUrl, String shareImageUrl, int shareImageResource) {
        // Clears any pending login callback so that the share's response is not handed to it.
        mOnLoginByWeChatListener = null;
        // An empty or null URL sends the request at once, with a thumbnail decoded from the
        // resource id; otherwise the image is fetched first.
        if (TextUtils.isEmpty(shareImageUrl)) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareTitle;
            msg.description = shareDescription;
            Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), shareImageResource);
            msg.thumbData = WeChatImageUtil.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // Sharing to the friends circle maps to the timeline scene, and anything else to a
            // one-to-one chat.
            req.scene = isShareToFriendsCircle
                    ? SendMessageToWX.Req.WXSceneTimeline
                    : SendMessageToWX.Req.WXSceneSession;
            App.getInstance().api.sendReq(req);
        }
        else
        {
            // The load is asynchronous: this method returns before the request is sent, and the
            // request is only sent from onSuccess.
            ImageUtils.preloadImage(context, shareImageUrl, new ImageUtils.OnLoadImageListener(){
                @Override
                public void onSuccess(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = shareUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = shareTitle;
                    msg.description = shareDescription;
                    Bitmap thumb = ImageUtils.drawableToBitmap(resource);
                    // Unlike the resource branch, the loaded image is compressed before it is
                    // turned into bytes.
                    msg.thumbData = WeChatImageUtil.bmpToByteArray(WeChatImageUtil.compressBitmap(thumb), true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    req.scene = isShareToFriendsCircle
                            ? SendMessageToWX.Req.WXSceneTimeline
                            : SendMessageToWX.Req.WXSceneSession;
                    App.getInstance().api.sendReq(req);
                }

                @Override
                public void onError(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // On failure only a toast is shown, and no share request reaches WeChat.
                    ToastUtils.show("分享失败");
                }
            });
        }
    }

    /**
     * Makes the transaction id from the type plus the current millisecond count, so "webpage"
     * gives "webpage" followed by the digits; a null type gives just the digits.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
