/*
 * Tests the Java half of the page bridge. Messages sent before a page has finished wait in the
 * client. Page messages are pulled by evaluating _fetchQueue once the page loads the queue URL.
 * Replies are matched to their callbacks by id. toPage and fromPage play the page by reading the
 * last evaluated script and answering the fetch callback.
 */
package com.ralsatix.coach.widget.webview;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bridge's Java side; the page's side is played here, as Robolectric's WebView runs no JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class WVJBWebViewClientTest {

    /**
     * The URL the page loads to signal that messages are queued; the client must intercept it.
     */
    private static final String QUEUE = "wvjbscheme://__WVJB_QUEUE_MESSAGE__";

    /** The message the app last handed to the page's bridge. */
    private static JSONObject toPage(ShadowWebView page) throws Exception {
        String js = page.getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleMessageFromJava(";
        assertTrue(js, js.startsWith(prefix));
        // The call's argument is a JSON string literal that holds the message. The last two
        // characters, the call's closing, are cut; wrapping what is left as the value of m lets
        // JSONObject unescape it, and the result is parsed again.
        return new JSONObject(new JSONObject("{\"m\":" + js.substring(prefix.length(), js.length() - 2) + "}").getString("m"));
    }

    /** The page queues these messages and signals the app, which fetches the queue. */
    private static void fromPage(WebView web, WVJBWebViewClient client, String messages) {
        assertTrue(client.shouldOverrideUrlLoading(web, QUEUE));
        assertEquals("WebViewJavascriptBridge._fetchQueue();", shadowOf(web).getLastEvaluatedJavascript());
        // Answers the fetch as the page would, with a JSON array of messages.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(messages);
    }

    @Test
    public void messagesWaitForThePageAndRepliesReachTheirCallbackOnce() throws Exception {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        final List<Object> requests = new ArrayList<>();
        final List<Object> replies = new ArrayList<>();
        WVJBWebViewClient client = new WVJBWebViewClient(web, (data, callback) -> {
            requests.add(data);
            callback.callback("pong:" + data);
        });
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Sending empty data before the page finishes evaluates nothing; onPageFinished then
        // flushes the queued message with a callbackId for the reply.
        client.send("", replies::add);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());   // no page yet
        client.onPageFinished(web, "https://api.coach-app.example/coach/1");
        JSONObject sent = toPage(shadowOf(web));
        assertEquals("", sent.getString("data"));
        String id = sent.getString("callbackId");

        // A second response under the same id is ignored, so the callback runs once, with the
        // first data.
        fromPage(web, client, "[{\"responseId\":\"" + id + "\",\"responseData\":{\"title\":\"T\"}}]");
        fromPage(web, client, "[{\"responseId\":\"" + id + "\",\"responseData\":{\"title\":\"again\"}}]");
        assertEquals(1, replies.size());
        assertEquals("{\"title\":\"T\"}", replies.get(0) + "");

        // the page asks; the handler's answer goes back under the page's callback id
        fromPage(web, client, "[{\"data\":\"ping\",\"callbackId\":\"cb_1_9\"}]");
        assertEquals("ping", requests.get(0));
        JSONObject reply = toPage(shadowOf(web));
        assertEquals("cb_1_9", reply.getString("responseId"));
        assertEquals("pong:ping", reply.getString("responseData"));
        assertTrue(replies.size() == 1 && requests.size() == 1);

        // Any other URL is left for the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://api.coach-app.example/invite/ABC123"));
    }
}
