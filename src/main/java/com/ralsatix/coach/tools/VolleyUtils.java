/*
 * Wraps Volley and xUtils for the app's HTTP work: form-encoded string requests, JSON-body POSTs,
 * a multipart single-file upload, and loading bitmaps into ImageViews. Both Volley request
 * builders add a Bearer Authorization header when SPUtils holds a non-empty access token and turn
 * off retries. Each passes the caller's listener either the raw response body or an error JSON
 * string. Image loading shares one static ImageCacheUtil memory cache across every ImageLoader it
 * creates. It also records each view's current URL in a view tag, which loadImageFromCache and
 * loadImage both read to skip duplicate loads and cancel stale ones.
 */
package com.ralsatix.coach.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ralsatix.coach.R;
import com.ralsatix.coach.entity.ItemErrorResponse;
import com.ralsatix.coach.utils.L;
import com.ralsatix.coach.utils.volleyimagecache.ImageCacheUtil;
import com.ralsatix.coach.widget.TransitionFadeInDrawable;
import com.ralsatix.coach.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyUtils {

    /**
     * Log tag used by most log calls here; JPushReceiver logs under the same literal string.
     */
    private static final String TAG = "VolleyRequest";

    /**
     * Callback for the StringRequest-based calls: onSuccess gets the body as text, and onError
     * gets the server's error body or, when no response arrived, the JSON built by
     * ItemErrorResponse.
     */
    public interface OnResponseListener {
        public void onSuccess(String data);

        public void onError(String errorInfo);
    }

    /**
     * Same contract as OnResponseListener for postWithJsonRequest, except that onSuccess receives
     * a parsed JSONObject, which is null when the response body is empty.
     */
    public interface OnJsonResponseListener {
        public void onSuccess(JSONObject data);

        public void onError(String errorInfo);
    }

    public static void get(RequestQueue queue, String url,
                           final OnResponseListener listener) {
        // Sends a GET through the shared builder with no params and no tag, so getParams falls
        // back to getBaseHttpParams.
        post(queue, url, null, listener, null, false);
    }
    public static void post(RequestQueue queue, final String url,
                            final HashMap<String, String> params,
                            final OnResponseListener listener) {
        post(queue, url, params, listener, null, true);
    }
    public static void post(RequestQueue queue, final String url,
                            final HashMap<String, String> params,
                            final OnResponseListener listener, String tag) {
        post(queue, url, params, listener, tag, true);
    }
    /**
     * Builds, tags and enqueues a StringRequest and returns at once; the listener is called later
     * by Volley's response delivery. When params is null, getParams supplies the empty map from
     * getBaseHttpParams.
     */
    public static void post(RequestQueue queue, final String url,
                            final HashMap<String, String> params,
                            final OnResponseListener listener, String tag, boolean isPostRequest) {
            L.i(TAG, "post:" + params);
        StringRequest request = new StringRequest(isPostRequest ? Request.Method.POST : Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String data) {
                        L.i(TAG, "url:" + url);
                        L.i(TAG, "params:" + params);
                            VolleyUtils.logLongInfo( "data:" + data);
                        if (listener != null) {
                            listener.onSuccess(data);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                            L.i(TAG, "errorParams:" + params);
                            // With no network response there is no status code, so 1000 is logged
                            // in its place.
                            Log.i(TAG, "errorCode:" + (error.networkResponse != null ? error.networkResponse.statusCode : 1000));
                            Log.i(TAG, "errorData:" + (error.networkResponse != null ? new String(error.networkResponse.data) : "未连接网络"));

                        // A server answer passes its raw error body on; otherwise an error JSON is
                        // built, and if that throws JSONException the listener is never called.
                        if (listener != null){
                            try {
                                listener.onError(
                                        error.networkResponse != null
                                        ?new String(error.networkResponse.data)
                                        : ItemErrorResponse.createErrorResponseJson());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params != null ?params : getBaseHttpParams();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // When a token exists, the Authorization header is the only header sent; with an
                // empty token, Volley's base headers are used instead.
                String accessToken = SPUtils.getInstance().getLoginInfo().accessToken;
                if (!TextUtils.isEmpty(accessToken)) {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
                return super.getHeaders();
            }
        };
        if(tag != null){
            request.setTag(tag);
        }
        // 12000 ms timeout with zero retries, so a timeout goes straight to the error listener;
        // with no retries, the 1.0 backoff multiplier never applies.
        request.setRetryPolicy(new DefaultRetryPolicy(
                12000,
                0,
                1.0f
        ));
        queue.add(request);
    }

    public static void postWithJsonRequest(RequestQueue queue, final String url,
                                           final HashMap<String, Object> params,
                                           final OnJsonResponseListener listener, String tag) {
        // The params map becomes the JSON request body, with each value serialized by JSONObject's
        // own rules.
        final JSONObject jsonObject = new JSONObject(params);

        final JsonRequest<JSONObject> request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject data) {
                        Log.i(TAG, "url:" + url);
                        Log.i(TAG, "params:" + jsonObject);
                            VolleyUtils.logLongInfo( "data:" + data);
                        if (listener != null) {
                            listener.onSuccess(data);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            Log.d(TAG, "errorInfo: " + new String(error.networkResponse.data));
                        }
                        error.printStackTrace();
                        if (listener != null){
                            try {
                                listener.onError(error.networkResponse != null
                                ? new String(error.networkResponse.data)
                                : ItemErrorResponse.createErrorResponseJson());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String accessToken = SPUtils.getInstance().getLoginInfo().accessToken;
                if (!TextUtils.isEmpty(accessToken)) {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
                return super.getHeaders();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                //响应体为空时直接返回空结果，不做 JSON 解析
                if (response.data == null || response.data.length == 0) {
                    // Because of this, onSuccess can receive null, and the log line above then
                    // prints data:null.
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    return super.parseNetworkResponse(response);
                }
            }
        };
        if(tag != null){
            request.setTag(tag);
        }
        // Same no-retry policy as post, with a 10000 ms timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1.0f
        ));
        queue.add(request);
    }

    /**
     * Posts a multipart form through xUtils rather than Volley, so the request never joins a
     * RequestQueue and cannot be cancelled by tag. params must be non-null, since its key set is
     * iterated; each entry becomes a text part, and the file at filePath is added under the part
     * name file.
     */
    public static void uploadSingleFile(String filePath, Map<String, String> params, String url,
                                  RequestCallBack<String> requestCallBack) {
        RequestParams rparams = new RequestParams();
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            rparams.addBodyParameter(key, params.get(key));
        }
        rparams.addBodyParameter("file", new File(filePath));
        // Timeout value of 60 * 1000 = 60000 ms.
        HttpUtils httpUtils = new HttpUtils(60 * 1000);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, rparams, requestCallBack);
    }

    /**
     * View-tag key under which each ImageView stores the URL it shows or is loading; null means
     * there is nothing to treat as a duplicate.
     */
    public static final int TAG_IMAGE_URL = R.id.id_volley_load_image_tag;
    /**
     * Memory cache shared by loadImageFromCache and every ImageLoader that loadImage creates, so a
     * bitmap fetched by one is found by the other.
     */
    public static ImageCacheUtil bitmapCache = new ImageCacheUtil();

    /**
     * Shows defaultImageID first, then checks only the memory cache, never the network, and
     * returns true on a hit.
     */
    public static boolean loadImageFromCache(String url, final ImageView view, final int defaultImageID) {
        view.setImageResource(defaultImageID);
        final boolean[] isLoadFromCache = new boolean[1];
        // Rebuilds the key Volley's ImageLoader uses for get(url, listener): width 0, height 0 and
        // CENTER_INSIDE, as the #W0#H0#S prefix, then the ordinal, then the url.
        String realUrl = "#W0#H0#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + url;
        Bitmap bitmap = bitmapCache.getBitmapFromMemoryCache(realUrl);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            // Tagging the view with url makes a later loadImage for the same url return early
            // instead of fetching again.
            view.setTag(TAG_IMAGE_URL, url);
            isLoadFromCache[0] = true;
        } else {
            // Clearing the tag lets the next loadImage for this view go ahead with a fetch.
            view.setTag(TAG_IMAGE_URL, null);
        }
        return isLoadFromCache[0];
    }

    public static void loadImage(RequestQueue queue, final String url, final ImageView view,
                                 final int defaultImageID) {
        loadImage(queue, url, view, defaultImageID, null);
    }

    public static void loadImage(RequestQueue queue, final String url, final ImageView view,
                                 final int defaultImageID, final OnLoadImageListener listener) {
        loadImage(queue, url, view, defaultImageID, false, listener);
    }

    /**
     * Loads url into view through a new ImageLoader over the shared cache. If the view already
     * carries a different URL tag, that earlier request is cancelled; if it carries the same URL,
     * the call does nothing.
     */
    public static void loadImage(RequestQueue queue, final String url, final ImageView view,
                                 final int defaultImageID, final boolean needFadeIn,
                                 final OnLoadImageListener listener) {
        // 判断URL是否有效
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            // Non-HTTP(S) input, including null, shows the default image and clears the tag, so a
            // later valid URL is not mistaken for a duplicate.
            view.setImageResource(defaultImageID);
            view.setTag(TAG_IMAGE_URL, null);
            return;
        }
        String lastUrl = (String) view.getTag(TAG_IMAGE_URL);
        if (lastUrl != null) {
            if (lastUrl.equals(url)) { // 防止连续重复加载同一个URL
                return;
            } else { // 取消上一个还没加载完成的URL
                queue.cancelAll(lastUrl);
            }
        }
        // The tag is set before the fetch, so a later call for another URL can find and cancel
        // this one.
        view.setTag(TAG_IMAGE_URL, url);
        ImageLoader imageLoader = new ImageLoader(queue, bitmapCache) {
            @Override
            protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, String cacheKey) {
                // Tags the request with its URL so queue.cancelAll(lastUrl) above can cancel it.
                Request<Bitmap> request = super.makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
                request.setTag(requestUrl);
                return request;
            }
        };
        // onStart fires before any result, even when the bitmap is cached and onResponse runs
        // synchronously inside get.
        if (listener != null) {
            listener.onStart();
        }
        imageLoader.get(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (defaultImageID != 0) {
                    view.setImageResource(defaultImageID);
                }
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // When the image is not cached, Volley first calls onResponse at once with a null
                // bitmap. That call lands in the else branch, which shows the default image until
                // the real bitmap arrives.
                if (response.getBitmap() != null) {
                    // The bitmap is drawn only if the view still wants this url or has no tag. A
                    // recycled view now tagged with another URL keeps its newer content, though
                    // the listener is still told of success.
                    if (view.getTag(TAG_IMAGE_URL) == null
                            || view.getTag(TAG_IMAGE_URL).equals(url)) {
                        // The fade starts from the default drawable, so defaultImageID is loaded
                        // as a resource here.
                        if (needFadeIn) {
                            setImageBitmapFadeIn(view, response.getBitmap(), view.getResources()
                                    .getDrawable(defaultImageID));
                        } else {
                            view.setImageBitmap(response.getBitmap());
                        }
                    }
                    if (listener != null) {
                        listener.onSuccess(response, isImmediate);
                    }
                } else {
                    if (defaultImageID != 0) {
                        view.setImageResource(defaultImageID);
                    }
                }
            }
        });
    }

    /**
     * A RoundedImageView gets the bitmap directly with no transition; any other ImageView fades in
     * from defaultDrawable through TransitionFadeInDrawable.
     */
    private static void setImageBitmapFadeIn(ImageView imageView, Bitmap bitmap,
                                             Drawable defaultDrawable) {
        if (!(imageView instanceof RoundedImageView)) {
            TransitionFadeInDrawable
                    .setImageBitmap(imageView, bitmap, defaultDrawable);

        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Optional progress callbacks for loadImage; onSuccess runs only for a non-null bitmap, with
     * isImmediate true when it came from the cache.
     */
    public interface OnLoadImageListener {
        void onStart();

        void onSuccess(ImageContainer response, boolean isImmediate);

        void onError(VolleyError error);
    }


    /**
     * Returns a new empty map, used as the form body when a request is sent with null params.
     */
    public static HashMap<String, String> getBaseHttpParams() {
        return new HashMap<>();
    }

    /**
     * 分段输出长日志，每段最多3500个字符
     */
    public static void logLongInfo(String response){
        // Recursion emits fixed slices; for example, an 8000-character string logs 3500, then
        // 3500, then the last 1000 characters.
        if(response.length() > 3500){
            L.i(TAG,response.substring(0,3500));
            logLongInfo(response.substring(3500));
        }
        else{
            L.i(TAG,response);
        }
    }

}
