/*
 * Runs one engagement end to end under Robolectric. A custom event sent through the SDK singleton
 * selects a stored engagement. EngagementController then unpacks a zipped render bundle into a
 * WebView presenter, the page's bridge messages are tracked and close it, and TapGestureTracker
 * reports a tap on a button. A second test checks that an unknown bridge action dismisses the
 * engagement. Main-looper work runs only when the tests idle the looper.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.brasario.px.mobile.tracker.TouchSnapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app event triggers the stored engagement, which is shown in a web view from its render
 * bundle; the page talks back through the JS bridge; taps in the app are reported.
 */
@RunWith(RobolectricTestRunner.class)
public class EngagementJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eventShowsEngagementWhosePageTalksBackAndTapsAreReported() throws Exception {
        Logger logger = new Logger("test");
        StateProvider state = new StateProvider();
        // Registered before setupActivity so that the activity's lifecycle callbacks reach it.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(state);
        Activity activity = Robolectric.setupActivity(Activity.class);
        Button button = new Button(activity);
        activity.setContentView(button);

        EngagementEvaluator evaluator = new EngagementEvaluator(new Clock());
        JSONObject store = new JSONObject();
        JSONObject payload = new JSONObject("{engagementId:e1,ruleEngineVersion:'0.1',ignoreThrottling:true,"
                + "qualificationScope:{type:ONCE},content:{title:Hello},rules:{ruleSets:[{id:customEvents,rules:["
                + "{id:aptrinsicInternalEventName,value:'Stop Flight'},{id:reason,type:string,operator:is,value:[done]}]}]}}");
        // Registers e1, triggered by a custom event named 'Stop Flight' whose reason property is
        // done.
        evaluator.updateEngagements(logger, new JSONArray().put(new JSONObject().put("engagementPayload", payload)), store, null);

        BrasarioPX.setSingletonInstance(new BrasarioPX.Builder(activity, "key").build());
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("reason", "done");
        BrasarioPX.with(activity).custom("Stop Flight", properties);
        // Takes the event as the SDK recorded it, so selection is checked on the real event shape
        // rather than a hand-built one.
        Event event = BrasarioPX.with(activity).sentEvents().get(0);
        assertEquals("e1", evaluator.selectEngagementId(logger, event, store, "s1", false));

        File bundle = tmp.newFile("render.zip");
        // A minimal render bundle holding only index.html, which display is expected to unpack
        // into renderDir.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body></body></html>".getBytes());
        }
        File renderDir = new File(tmp.getRoot(), "render");
        File index = new File(renderDir, "index.html");
        List<String> tracked = new ArrayList<>();
        // Records each tracked action as "TYPE trackingType" and each dismissal, so the order of
        // bridge effects can be asserted in one list.
        EngagementTrackListener listener = new EngagementTrackListener() {
            @Override
            public void trackAction(JSONObject engagement, ActionType type, JSONObject props) {
                tracked.add(type + " " + props.optString("trackingType"));
            }

            @Override
            public void onEngagementDismissed(String engagementId) {
                tracked.add("dismissed");
            }
        };
        WebViewPresenter presenter = new WebViewPresenter.WebViewPresenterBuilder()
                .build(activity, "gpx", logger, WebViewPresenter.PresenterCallback.PresenterMode.ENGAGEMENT);
        Handler main = new Handler(Looper.getMainLooper());
        // The engagement JSON that updateEngagements stored under metaData, which supplies the
        // content the bridge hands to the page.
        JSONObject engagement = store.getJSONObject("metaData").getJSONObject("e1").getJSONObject("engagement");
        // The same main-thread handler is passed for both handler arguments, so all work queues on
        // the main looper.
        EngagementController controller = new EngagementController(1f, listener, engagement, logger,
                new UIDelegate(state), main, main, presenter, state, "1");

        controller.display(renderDir, bundle, index);
        // Runs the queued display work; until then nothing is loaded.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) presenter.getContainerView();
        // The page loads from the unpacked index.html through a file URL.
        assertEquals("file:///" + index, shadowOf(web).getLastLoadedUrl());
        assertTrue(index.exists());
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("gpx");
        assertEquals("Hello", new JSONObject(bridge.getRenderObject()).getJSONObject("content").getString("title"));

        // The asserts below expect the page-load callback to attach the view to the content frame
        // and mark the engagement as displaying.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(state.getState().isEngagementDisplaying());
        assertSame(activity.findViewById(android.R.id.content), web.getParent());

        // A touch_area message is reported as TOUCH_AREA with its trackingType. closeWebView
        // reports the dismissal, detaches the web view and clears the displaying flag.
        bridge.postMessage("{action:'touch_area',properties:{trackingType:view,touchAreas:[{left:0,top:0,right:10,bottom:10}]}}");
        bridge.postMessage("{action:closeWebView}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("TOUCH_AREA view", "dismissed"), tracked);
        assertNull(web.getParent());
        assertFalse(state.getState().isEngagementDisplaying());

        List<View> taps = new ArrayList<>();
        TapGestureTracker tapTracker = new TapGestureTracker(new TapGestureTracker.GestureDetectorFactory(activity),
                (type, target, pointerCount) -> taps.add(target));
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // Centre of the button in screen coordinates, where the synthetic touches land.
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        // A down and an up at the same point 20 ms apart make a single tap, reported with the
        // button as its target.
        tapTracker.handleTouch(new TouchSnapshot(root, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
        tapTracker.handleTouch(new TouchSnapshot(root, MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0)));
        assertEquals(List.of(button), taps);
    }

    /** A message with an action this SDK does not know closes the engagement instead of throwing. */
    @Test
    public void anUnknownPageActionDismissesTheEngagement() throws Exception {
        Logger logger = new Logger("test");
        StateProvider state = new StateProvider();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(state);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Marked as displaying without loading a page, so the test checks only that the flag is
        // cleared.
        state.setEngagementDisplaying(true);
        List<String> dismissed = new ArrayList<>();
        EngagementTrackListener listener = new EngagementTrackListener() {
            @Override
            public void trackAction(JSONObject engagement, ActionType type, JSONObject props) {
            }

            @Override
            public void onEngagementDismissed(String engagementId) {
                dismissed.add(engagementId);
            }
        };
        Handler main = new Handler(Looper.getMainLooper());
        EngagementController controller = new EngagementController(1f, listener, new JSONObject("{engagementId:e2}"),
                logger, new UIDelegate(state), main, main,
                new WebViewPresenter.WebViewPresenterBuilder()
                        .build(activity, "gpx", logger, WebViewPresenter.PresenterCallback.PresenterMode.ENGAGEMENT),
                state, "1");

        // A bridge made directly over the controller with an empty render object. Its unknown
        // action newerAction is expected to dismiss e2 rather than throw.
        new JsBridge(new JSONObject(), controller).postMessage("{action:newerAction,properties:{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("e2"), dismissed);
        assertFalse(state.getState().isEngagementDisplaying());
    }
}
