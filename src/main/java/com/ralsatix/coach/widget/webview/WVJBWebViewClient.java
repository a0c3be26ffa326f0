/*
 * Runs a two-way message bridge over a WebView. The Java side builds JSON messages and either
 * holds them in startupMessageQueue or evaluates them into the page. Replies and requests from the
 * page come back as a fetched JSON array. onPageFinished injects the page script and, on the first
 * load, drains the startup queue; shouldOverrideUrlLoading is the page's signal to pull its queue.
 * handleMessage sends each pulled message either to a stored response callback or to the handler
 * given at construction.
 */
package com.ralsatix.coach.widget.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebViewClient carrying a JavaScript bridge between the app and the page.
 * <p>
 * Page side (BRIDGE_JS, injected when each page finishes loading): window.WebViewJavascriptBridge
 * with init(handler), send(data, responseCallback), registerHandler(name, handler) and
 * callHandler(name, data, responseCallback); a "WebViewJavascriptBridgeReady" event is fired on
 * document once it exists. Messages are JSON objects {data, callbackId, handlerName} or replies
 * {responseId, responseData}.
 * <p>
 * Page to app: the page queues its messages and loads wvjbscheme://__WVJB_QUEUE_MESSAGE__ in a
 * hidden iframe; shouldOverrideUrlLoading catches that and fetches the queue with
 * evaluateJavascript. App to page: evaluateJavascript of _handleMessageFromJava(json). Messages
 * sent before the first page has the bridge wait in a startup queue.
 */
public class WVJBWebViewClient extends WebViewClient {

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    private static final String SCHEME = "wvjbscheme://";
    private static final String QUEUE_HAS_MESSAGE = "__WVJB_QUEUE_MESSAGE__";
    /**
     * Script injected into each finished page. Its first statement returns early when the bridge
     * object already exists, so injecting it again keeps the page's state. Messages from the app
     * wait in receiveQueue until init is called and are then dispatched through setTimeout. Each
     * doSend points the hidden iframe at the signal URL.
     */
    private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var sendQueue=[],receiveQueue=[],handlers={},callbacks={},uid=1,messageHandler;"
            + "var iframe=document.createElement('iframe');iframe.style.display='none';document.documentElement.appendChild(iframe);"
            + "function doSend(m,cb){if(cb){var id='cb_'+(uid++)+'_'+new Date().getTime();callbacks[id]=cb;m.callbackId=id;}"
            + "sendQueue.push(m);iframe.src='" + SCHEME + QUEUE_HAS_MESSAGE + "';}"
            + "function dispatch(m){setTimeout(function(){var cb;"
            + "if(m.responseId){cb=callbacks[m.responseId];if(cb){cb(m.responseData);delete callbacks[m.responseId];}return;}"
            + "if(m.callbackId){var cid=m.callbackId;cb=function(d){doSend({responseId:cid,responseData:d});};}"
            + "var h=m.handlerName?handlers[m.handlerName]:messageHandler;if(h)h(m.data,cb||function(){});});}"
            + "window.WebViewJavascriptBridge={"
            + "init:function(h){if(messageHandler)throw new Error('WebViewJavascriptBridge.init called twice');messageHandler=h;"
            + "var q=receiveQueue;receiveQueue=null;for(var i=0;i<q.length;i++)dispatch(q[i]);},"
            + "send:function(d,cb){doSend({data:d},cb);},"
            + "registerHandler:function(n,h){handlers[n]=h;},"
            + "callHandler:function(n,d,cb){doSend({handlerName:n,data:d},cb);},"
            + "_fetchQueue:function(){var q=sendQueue;sendQueue=[];return q;},"
            + "_handleMessageFromJava:function(json){var m=JSON.parse(json);if(receiveQueue)receiveQueue.push(m);else dispatch(m);}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);})();";

    private final WebView webView;
    private final WVJBHandler messageHandler;
    /**
     * Pending replies keyed by the java_cb_ ids made in send. Each entry is removed when its reply
     * arrives, so a second reply with the same id is dropped.
     */
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<String, WVJBResponseCallback>();
    /**
     * Non-null until the first onPageFinished. While it is non-null, queueMessage stores messages
     * here instead of evaluating them. It is set to null once and never filled again.
     */
    private List<JSONObject> startupMessageQueue = new ArrayList<JSONObject>();
    private long uniqueId;

    public WVJBWebViewClient(WebView webView, WVJBHandler messageHandler) {
        this.webView = webView;
        this.messageHandler = messageHandler;
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /** Sends data to the page's init handler; callback receives the page's reply. */
    public void send(Object data, WVJBResponseCallback responseCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("data", data);
            if (responseCallback != null) {
                // The pre-increment makes the first id java_cb_1.
                String callbackId = "java_cb_" + (++uniqueId);
                responseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queueMessage(message);
    }

    private void queueMessage(JSONObject message) {
        if (startupMessageQueue != null) {
            startupMessageQueue.add(message);
        } else {
            // quote turns the JSON text into a JavaScript string literal, which
            // _handleMessageFromJava then parses with JSON.parse; for example, {"data":1} is
            // passed as "{\"data\":1}".
            webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromJava("
                    + JSONObject.quote(message.toString()) + ");", null);
        }
    }

    private void flushMessageQueue() {
        // _fetchQueue returns the page's queue and empties it. evaluateJavascript hands the result
        // back as JSON text, which is parsed and handled in array order. A value that is not an
        // array fails to parse and is only printed.
        webView.evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    JSONArray messages = new JSONArray(value);
                    for (int i = 0; i < messages.length(); i++) {
                        handleMessage(messages.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handleMessage(JSONObject message) throws JSONException {
        // With a null fallback, an absent key gives null. A message with a responseId is a reply
        // to an earlier send; one without is a request from the page.
        String responseId = message.optString("responseId", null);
        if (responseId != null) {
            // Removing the entry makes each callback fire at most once, and a reply with an
            // unknown id is ignored.
            WVJBResponseCallback callback = responseCallbacks.remove(responseId);
            if (callback != null) {
                callback.callback(message.opt("responseData"));
            }
            return;
        }
        final String callbackId = message.optString("callbackId", null);
        // Every page request goes to the handler given at construction; this side does not read a
        // handlerName in the message.
        messageHandler.request(message.opt("data"), new WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                // Without a callbackId the page expects no reply, so the handler's answer is
                // dropped.
                if (callbackId == null) {
                    return;
                }
                JSONObject reply = new JSONObject();
                try {
                    reply.put("responseId", callbackId);
                    reply.put("responseData", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The reply goes through queueMessage, so it is evaluated at once unless it is
                // sent before the first page has finished loading.
                queueMessage(reply);
            }
        });
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Injected after every load, because a new document has no bridge object.
        view.evaluateJavascript(BRIDGE_JS, null);
        if (startupMessageQueue != null) {
            List<JSONObject> queued = startupMessageQueue;
            // Cleared before the replay so that queueMessage below evaluates each held message
            // instead of adding it back to the list being iterated.
            startupMessageQueue = null;
            for (JSONObject message : queued) {
                queueMessage(message);
            }
        }
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL with the bridge scheme is consumed by returning true, so the WebView never
        // navigates to it; only the queue signal starts a fetch.
        if (url.startsWith(SCHEME)) {
            if (url.contains(QUEUE_HAS_MESSAGE)) {
                flushMessageQueue();
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
