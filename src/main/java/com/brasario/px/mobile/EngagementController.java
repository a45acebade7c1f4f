/*
 * Shows one engagement from an unpacked render bundle in a web view over the current activity and
 * connects the page's messages to native code. The flow is display, which calls prepare and then
 * render; render builds the render object and posts the bridge and page load to the UI thread; the
 * presenter's onReady marks the engagement as displaying and attaches it to the view tree. After
 * that, handleJsMessage acts on the page's actions, and the scroll and DOM-builder hooks send
 * results back through postCallback. All teardown goes through dismiss, which stops the hooks and
 * later destroys the view and clears the shared displaying flag in the StateProvider.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.internal.DateUtils;

/**
 * Shows one engagement in a web view over the current activity and relays messages between the
 * page's JS bridge and native code. Every failure path ends in dismiss, except a display while
 * another engagement is showing, which only closes this controller's own web view.
 */
public class EngagementController implements WebViewPresenter.PresenterCallback, JsBridge.JsBridgeListener {

    /**
     * Shared by every controller in the process: once prepare has seen a non-empty render
     * directory, it is set and later calls skip all file checks and the unzip.
     */
    private static boolean renderReady;

    /**
     * Runs on each layout pass of the view the engagement is attached to, and moves the container
     * back to the top if the host app has added views above it.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private final WebViewPresenter webViewPresenter;
    private final Handler handler;
    private final UIDelegate uiDelegate;
    private final Logger logger;
    private final JSONObject engagement;
    private final EngagementTrackListener trackListener;
    private final float density;
    private final String renderVersion;
    private final StateProvider stateProvider;
    /**
     * Screen rectangles reported by the page that should take touches; shouldIntercept reads them,
     * and updateTouchAreas replaces them whenever a TOUCH_AREA message arrives.
     */
    private List<Rect> touchAreas = new ArrayList<>();
    /**
     * Stays false until the page sends its first TOUCH_AREA message; until then shouldIntercept
     * takes every touch.
     */
    private boolean hasTouchAreas;

    EngagementController(
            float density,
            EngagementTrackListener trackListener,
            JSONObject engagement,
            Logger logger,
            UIDelegate uiDelegate,
            Handler scheduler,
            Handler jsHandler,
            WebViewPresenter webViewPresenter,
            StateProvider stateProvider,
            String renderVersion
    ) {
        this.renderVersion = renderVersion;
        this.stateProvider = stateProvider;
        this.webViewPresenter = webViewPresenter;
        // Registering here sends the presenter's events (onReady, onDismiss, onReceivedError,
        // shouldIntercept) to this controller, so it must happen before the presenter loads
        // anything.
        webViewPresenter.setCallback(this);
        this.logger = logger;
        this.engagement = engagement;
        this.trackListener = trackListener;
        this.uiDelegate = uiDelegate;
        this.handler = scheduler;
        this.density = density;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (webViewPresenter != null && webViewPresenter.getContainerView() != null) {
                    ViewParent parent = webViewPresenter.getContainerView().getParent();
                    if (parent instanceof ViewGroup) {
                        ViewGroup parentView = (ViewGroup) parent;
                        // The last child of a ViewGroup is drawn on top, so any other view in that
                        // slot means the engagement would be covered.
                        View target = parentView.getChildAt(parentView.getChildCount() - 1);
                        if (target != webViewPresenter.getContainerView()) {
                            webViewPresenter.getContainerView().bringToFront();
                        }
                    }
                }
            }
        };
        // start scroll listener
        setScrollListener(true);
        logger.debug("EngagementController initialised");
    }

    private void render(final File indexFile) {
        logger.debug("Render - started");
        final Activity activity = stateProvider.getState().getActivity();
        // The existence check touches the disk, possibly on the main thread, so StrictMode's
        // disk-read check is relaxed only for that call and the previous policy is restored right
        // after.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        boolean fileNotExist = indexFile == null || !indexFile.exists();
        StrictMode.setThreadPolicy(threadPolicy);
        if (fileNotExist) {
            logger.debug("Render - failed because indexFile not exist");
            dismiss();
            return;
        }
        // A finishing activity cannot host the web view, so both a null and a finishing activity
        // lead to dismiss instead of a render.
        if (activity != null && !activity.isFinishing()) {
            final JSONObject renderObject = buildRenderObject();
            if (renderObject != null) {
                logger.debug("Render - renderObject and activity is valid");
                // Posting to the decor view runs the load on the UI thread once the view can run
                // it, which the web view needs.
                activity.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("Render - root view is now displaying");
                        // The bridge is installed before loadUrl so the page's scripts can reach
                        // the render object and send messages back from the first load.
                        webViewPresenter.setJsBridge(
                                new JsBridge(
                                        renderObject,
                                        EngagementController.this
                                )
                        );
                        // The URL is built from the File's string form; a null file never gets
                        // here because that case has already dismissed.
                        String filePath = "file:///" + indexFile;
                        webViewPresenter.loadUrl(filePath);
                        logger.debug("Render - web-view started to load url");
                    }
                });
            } else {
                logger.debug("Render - failed because renderObject is null");
                dismiss();
            }
        } else {
            logger.debug("Render - failed because activity is not valid");
            dismiss();
        }
    }

    /**
     * Returns true only when the render directory holds files, unzipping the bundle into it first
     * if it is empty. The check is repeated inside the class lock so that two controllers
     * preparing at once do not both unzip.
     */
    private boolean prepare(File renderDirectory, File renderFile) {
        logger.debug("Prepare - started");
        if (!renderReady) {
            logger.debug("Prepare - render files not ready");
            synchronized (EngagementController.class) {
                if (!renderReady) {
                    // A missing directory is created; if creation fails, the flag is still false,
                    // so false is returned.
                    if (!renderDirectory.exists() && !renderDirectory.mkdir()) {
                        logger.debug("Prepare - render dir not exist");
                        return renderReady;
                    }
                    String[] files = renderDirectory.list();
                    if (files == null || files.length == 0) {
                        logger.debug("Prepare - render dir exist but files didn't unzipped yet");
                        String sourcePath = renderFile.getAbsolutePath();
                        String targetPath = renderDirectory.getAbsolutePath();
                        try {
                            // A failed unzip returns false without setting the flag, so the next
                            // display tries again.
                            DateUtils.unzip(sourcePath, targetPath);
                        } catch (IOException e) {
                            logger.debug("Prepare - unzip failed. %s", e);
                            return false;
                        }
                        String[] fileList = renderDirectory.list();
                        logger.debug(fileList != null && fileList.length > 0 ? "Prepare - files unzipped successfully and render files ready" : "Prepare - unzip failed");
                        // A successful unzip returns true here without setting renderReady; the
                        // next call finds the listed files and sets it.
                        return fileList != null && fileList.length > 0;
                    }
                    renderReady = true;
                }
            }
        }
        logger.debug("Prepare - render files ready");
        return true;
    }

    private JSONObject buildRenderObject() {
        logger.debug("RenderObject - generate started");
        Activity activity = stateProvider.getState().getActivity();
        if (activity != null) {
            if (engagement != null) {
                // Each missing level (activity, engagement, engagementPayload, content) logs its
                // own reason and returns null, which render treats as a reason to dismiss.
                if (engagement.optJSONObject("engagementPayload") != null) {
                    if ((engagement.optJSONObject("engagementPayload").optJSONObject("content")) != null) {
                        logger.debug("RenderObject - engagement content is valid");
                        try {
                            JSONObject content = engagement.optJSONObject("engagementPayload").optJSONObject("content");
                            JSONObject renderObject = new JSONObject();
                            // Any orientation other than landscape, including undefined, is
                            // treated as portrait.
                            boolean isPortrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                            int portraitNotchHeight = 0, landscapeNotchHeight = 0;
                            // The insets are read only on Android 8.1 and later; on older versions
                            // both notch heights are sent as 0.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                boolean isFullScreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                                float sysDensity = activity.getResources().getDisplayMetrics().density;
                                Rect displayFrame = new Rect();
                                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
                                if (isPortrait) {
                                    // The smaller of the visible frame's top and bottom is
                                    // converted from pixels to dp. For example, top 96 px at
                                    // density 3.0 gives 32. Which axis maps to which orientation
                                    // flips with the current orientation.
                                    portraitNotchHeight = (int) (Math.min(displayFrame.top, displayFrame.bottom) / sysDensity);
                                    landscapeNotchHeight = (int) (Math.min(displayFrame.left, displayFrame.right) / sysDensity);
                                } else {
                                    landscapeNotchHeight = (int) (Math.min(displayFrame.top, displayFrame.bottom) / sysDensity);
                                    portraitNotchHeight = (int) (Math.min(displayFrame.left, displayFrame.right) / sysDensity);
                                }
                                // A full-screen window reports no landscape inset, whatever the
                                // frame measured.
                                if (isFullScreen) {
                                    landscapeNotchHeight = 0;
                                }
                            }
                            JSONObject params = new JSONObject();
                            JSONObject versions = new JSONObject();
                            params.put("platform", "ANDROID");
                            params.put("portraitNotchHeight", portraitNotchHeight);
                            params.put("landscapeNotchHeight", landscapeNotchHeight);
                            params.put("isInitialOrientationPortrait", isPortrait);
                            params.put("isEditing", stateProvider.getState().isEditing());
                            try {
                                // The package lookup comes before any put, so if it throws,
                                // versions is sent as an empty object and the render still goes
                                // ahead.
                                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                versions.put("sdk", "1.4.6");
                                versions.put("render", renderVersion);
                                versions.put("app", packageInfo.versionName);
                            } catch (PackageManager.NameNotFoundException e) {
                                logger.debug("RenderObject - failed to get PackageName");
                            }
                            params.put("versions", versions);
                            renderObject.put("content", content);
                            renderObject.put("params", params);
                            return renderObject;
                        } catch (JSONException e) {
                            logger.debug("RenderObject - failed to generate RenderObject. %s", e);
                            return null;
                        }

                    } else {
                        logger.debug("RenderObject - failed because content is null");
                        return null;
                    }
                } else {
                    logger.debug("RenderObject - failed because engagementPayload is null");
                    return null;
                }
            } else {
                logger.debug("RenderObject - failed because engagement is null");
                return null;
            }
        } else {
            logger.debug("RenderObject - failed because activity is null");
            return null;
        }
    }

    @Override
    public void onReady() {
        // The displaying flag is set before attaching, so shouldIntercept and later display calls
        // see the engagement as active from this point on.
        stateProvider.setEngagementDisplaying(true);
        logger.debug("OnViewReady - state provider set engagement display to true");
        // Detaching first removes any earlier parent and layout listener, so attaching again does
        // not leave two copies or two listeners. If the container view is null, detach dismisses.
        detachEngagement();
        attachEngagement();
    }

    @Override
    public void handleJsMessage(String message) {
        logger.debug("HandleJSMessage - started");
        try {
            JSONObject jsonObject = new JSONObject(message);
            // The action is uppercased with a fixed locale so that locale-specific case rules
            // cannot change the enum name. A missing action throws JSONException and an unknown
            // one throws IllegalArgumentException; both are caught below and dismiss.
            EngagementTrackListener.ActionType actionType = EngagementTrackListener.ActionType.valueOf(jsonObject.getString("action").toUpperCase(Locale.US));
            JSONObject properties = jsonObject.optJSONObject("properties");
            // CLOSEWEBVIEW dismisses even without properties. Every other action is ignored when
            // properties is absent.
            if (actionType == EngagementTrackListener.ActionType.CLOSEWEBVIEW) {
                logger.debug("HandleJSMessage - dismiss engagement from web-view command");
                dismiss();
            } else if (properties != null) {
                switch (actionType) {
                    case OPENEXTERNALLINK:
                        if (webViewPresenter != null && webViewPresenter.getContainerView() != null) {
                            DateUtils.openExternalLink(properties, webViewPresenter.getContainerView().getContext());
                        }
                        logger.debug("HandleJSMessage - OPEN_EXTERNAL_LINK event handled");
                        break;
                    case TOUCH_AREA:
                        hasTouchAreas = true;
                        updateTouchAreas(properties);
                        logger.debug("HandleJSMessage - TOUCH_AREA event handled");
                        break;
                    case START_DOM_PARSER:
                        setDomBuilder(true);
                        logger.debug("HandleJSMessage - START_DOM_PARSER event handled");
                        break;
                    case STOP_DOM_PARSER:
                        setDomBuilder(false);
                        logger.debug("HandleJSMessage - STOP_DOM_PARSER event handled");
                        break;
                    default:
                        break;
                }
                String trackingType = properties.optString("trackingType");
                if (trackingType != null && !trackingType.isEmpty()) {
                    trackListener.trackAction(engagement, actionType, properties);
                    logger.debug("HandleJSMessage - trackListener notified on event");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            logger.debug("HandleJSMessage - failed to handle message. %s", e);
            dismiss();
        }
    }

    @Override
    public boolean shouldIntercept(int action, float x, float y) {
        // Touches that reach the container while nothing is displaying mean the view was left
        // behind, so it is dismissed and the touch is passed through.
        if (stateProvider.getState().isEngagementDisplaying()) {
            if (hasTouchAreas) {
                boolean shouldIntercept = false;
                for (Rect touchArea : touchAreas) {
                    // A rectangle with all four edges negative marks the whole screen as
                    // touchable.
                    if (touchArea.left < 0 && touchArea.top < 0 && touchArea.right < 0 && touchArea.bottom < 0) {
                        logger.debug("ShouldIntercept - touch area is full screen return true");
                        shouldIntercept = true;
                    } else {
                        // Once true, the result stays true for the remaining rectangles. For
                        // example, with one area (0,0,100,100), a touch at (50,50) is intercepted
                        // and one at (150,50) is not.
                        shouldIntercept = shouldIntercept || touchArea.contains((int) x, (int) y);
                        logger.debug("ShouldIntercept - touch is " + (shouldIntercept ? "inside" : "outside") + "touch area");
                    }
                }
                return shouldIntercept;
            } else {
                logger.debug("ShouldIntercept - render version not support touch area return true");
                return true;
            }
        } else {
            logger.debug("ShouldIntercept - there was touch on engagement container and engagement is not displaying");
            dismiss();
            return false;
        }
    }

    @Override
    public void onDismiss() {
        logger.debug("OnDismiss - engagement dismissed from back button");
        dismiss();
    }

    @Override
    public void onReceivedError() {
        logger.debug("OnReceivedError - received error from web-view");
        dismiss();
    }

    /**
     * Every path that does not start a render ends in dismiss, except when an engagement is
     * already displaying: then only this controller's web view is destroyed and the listener told.
     */
    void display(final File renderDirectory, File renderFile, final File indexFile) {
        logger.debug("Display - started");
        // Another engagement already owns the screen, so this controller tears down only its own
        // presenter and leaves the shared displaying flag alone.
        if (stateProvider.getState().isEngagementDisplaying()) {
            logger.debug("Display - failed engagement is already displaying");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (webViewPresenter != null) {
                        webViewPresenter.destroy();
                    }
                    if (trackListener != null) {
                        trackListener.onEngagementDismissed(engagement != null ? engagement.optString("engagementId", null) : null);
                    }
                }
            });
            return;
        } else {
            // prepare may list, create and unzip files, so disk reads are allowed only for its
            // duration.
            StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
            boolean isRenderReady = prepare(renderDirectory, renderFile);
            StrictMode.setThreadPolicy(threadPolicy);
            if (isRenderReady) {
                logger.debug("Display - render code is ready and no engagement is displaying");
                final Activity activity = stateProvider.getState().getActivity();
                if (activity != null && !activity.isFinishing()) {
                    logger.debug("Display - activity is valid start render");
                    render(indexFile);
                } else {
                    logger.debug("Display - activity is not valid wait for delay to start render");
                    // When the activity is not usable yet, the render is retried once after one
                    // second; if the activity is still invalid then, render dismisses.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logger.debug("Display - start render after delay");
                            render(indexFile);
                        }
                    }, 1000);
                }
                return;
            } else {
                logger.debug("Display - failed render code not ready");
            }
        }
        dismiss();
    }

    void updateTouchAreas(JSONObject properties) {
        logger.debug("OnTouchAreasChange - started");
        if (webViewPresenter != null && properties != null) {
            touchAreas.clear();
            // The old list is emptied and then replaced by a new one, which is built from the
            // page's properties using the presenter's visible top and the density captured when
            // the controller was made.
            touchAreas = DateUtils.createTouchAreas(properties,
                    webViewPresenter.getVisibleRect().top,
                    density);
            logger.debug("OnTouchAreasChange - touch area created successfully");
        }
    }

    void postScrollChange(boolean isScrolling) {
        try {
            logger.debug("PostScrollChange - started");
            JSONObject params = new JSONObject();
            JSONObject scrollChangeObj = new JSONObject();
            // For example, true produces
            // {"action":"NATIVE_SCROLL_CHANGE_LISTENER","params":{"scrollState":"STARTED"}}, which
            // is then handed to postCallback.
            String scrollState = isScrolling ? "STARTED" : "FINISHED";
            params.put("scrollState", scrollState);
            logger.debug("PostScrollChange - scroll state is - " + scrollState);
            scrollChangeObj.put("action", "NATIVE_SCROLL_CHANGE_LISTENER");
            scrollChangeObj.put("params", params);
            postCallback(scrollChangeObj.toString());
            logger.debug("PostScrollChange - object post successfully");
        } catch (JSONException e) {
            logger.debug("PostScrollChange - failed to create object. %s", e);
        }
    }

    /**
     * Sends a JSON message to the page by calling window.ui.pxGuidePostCallback with the message
     * as an object literal. The call is posted to the controller's handler, so it runs after the
     * current work and in order with other posts.
     */
    void postCallback(final String message) {
        logger.debug("PostCallback - started");
        if (webViewPresenter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (message != null) {
                        // The message is inserted as raw script text, so it must be valid
                        // JavaScript, which the JSON built by the callers is.
                        String callback = "window.ui.pxGuidePostCallback(" + message + ");";
                        if (webViewPresenter != null) {
                            webViewPresenter.evaluateJavascript(callback);
                            logger.debug("PostCallback - callback post successfully");
                        }
                    }
                }
            });
        } else {
            logger.debug("PostCallback - failed post callback webViewPresenter is null");
            dismiss();
        }
    }

    void setDomBuilder(boolean isDomBuilder) {
        if (uiDelegate != null) {
            if (isDomBuilder) {
                // Each DOM result is wrapped as a CREATE_NATIVE_DOM action and sent to the page;
                // null results are logged and dropped.
                uiDelegate.startDomBuilder(
                        new UIDelegate.Callback<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                logger.debug("OnDomBuilderResponse - tarted");

                                if (result != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("action", "CREATE_NATIVE_DOM");
                                        jsonObject.put("params", result);
                                        postCallback(jsonObject.toString());
                                        logger.debug("OnDomBuilderResponse - object post successfully");
                                    } catch (JSONException e) {
                                        logger.debug("OnDomBuilderResponse - failed failed to generate object. %s", e);
                                    }
                                } else {
                                    logger.debug("OnDomBuilderResponse - failed to post callback response is null");
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        }
                );
                logger.debug("SetDomBuilder - dom builder started");
            } else {
                uiDelegate.stopDomBuilder();
                logger.debug("SetDomBuilder - dom builder stopped");
            }

        }
    }

    void setScrollListener(boolean isAdd) {
        if (uiDelegate != null) {
            if (isAdd) {
                // Each Boolean from the delegate becomes a STARTED or FINISHED scroll message for
                // the page. The listener runs from construction until dismiss stops it.
                uiDelegate.startScrollListener(new UIDelegate.Callback<Boolean>() {
                    @Override
                    public void onResponse(Boolean result) {
                        postScrollChange(result);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                logger.debug("SetScrollListener - scroll listener added");
            } else {
                uiDelegate.stopScrollListener();
                logger.debug("SetScrollListener - scroll listener removed");
            }
        }
    }

    /**
     * Attaches the container to a root view of the activity and registers the layout listener that
     * keeps it on top. If there is no presenter, activity or root, it dismisses.
     */
    void attachEngagement() {
        logger.debug("AttachEngagement - started");
        Activity activity = stateProvider.getState().getActivity();
        if (webViewPresenter != null && activity != null) {
            webViewPresenter.setActivity(activity);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            // The search starts from the activity's content view as the default root.
            ViewGroup android16Up = (ViewGroup) activity.findViewById(android.R.id.content);
            if (android16Up != null && (decorView != null && android16Up != decorView)) {
                // Walks up from the content view's parent and takes the first FrameLayout whose
                // parent is neither null nor the decor view. If it finds none, the content view
                // itself is used.
                for (ViewGroup parent = (ViewGroup) android16Up.getParent(); parent != null && parent.getParent() != null && parent.getParent() != decorView; parent = (ViewGroup) parent.getParent()) {
                    if (parent instanceof FrameLayout) {
                        android16Up = parent;
                        break;
                    }
                }
            }
            if (android16Up != null) {
                webViewPresenter.attachTo(android16Up);
                // The listener goes on the chosen root's observer so that later views added to the
                // window trigger the bring-to-front check.
                android16Up.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                logger.debug("AttachEngagement - attached engagement successfully");
                return;
            } else {
                logger.debug("AttachEngagement - failed to attach engagement root view is null");
            }
        } else {
            logger.debug("AttachEngagement - failed to attach engagement");
        }
        dismiss();
    }


    void detachEngagement() {
        logger.debug("DetachEngagement - started");
        if (webViewPresenter != null && webViewPresenter.getContainerView() != null) {
            ViewParent viewParent = webViewPresenter.getContainerView().getParent();
            // removeOnGlobalLayoutListener exists only from API 16, hence the version check.
            if (viewParent instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ((ViewGroup) viewParent).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            webViewPresenter.detach();
            logger.debug("DetachEngagement - detach engagement successfully");
        } else {
            logger.debug("DetachEngagement - failed to detach engagement");
            dismiss();
        }
    }

    void dismiss() {
        logger.debug("Dismiss - started");
        // The hooks are stopped at once, so no more scroll or DOM messages are queued for a view
        // about to be destroyed.
        setDomBuilder(false);
        setScrollListener(false);
        // The teardown is posted, so the displaying flag is cleared only after destroy and the
        // listener notice. Each call posts its own teardown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webViewPresenter != null) {
                    webViewPresenter.destroy();
                    logger.debug("Dismiss - web-view presenter destroyed");
                }
                if (trackListener != null) {
                    trackListener.onEngagementDismissed(engagement != null ? engagement.optString("engagementId", null) : null);
                    logger.debug("Dismiss - track listener notified on dismiss");
                }
                stateProvider.setEngagementDisplaying(false);
                logger.debug("Dismiss - state provider set engagement display to false");
            }
        });
    }


    /**
     * Builds a controller from the current activity, using a main-looper handler for scheduling
     * and a presenter created for that activity.
     */
    static class EngagementControllerFactory {

        EngagementController create(
                final EngagementTrackListener tracker,
                JSONObject engagement,
                final Logger logger,
                UIDelegate uiDelegate,
                StateProvider stateProvider,
                String version
        ) {
            HandlerThread handlerThread = new HandlerThread("scroll-handler");
            handlerThread.start();
            Activity activity = stateProvider.getState().getActivity();
            // Without an activity the density stays 0, and that value is passed to
            // updateTouchAreas later.
            float density = 0;
            if (activity != null) {
                DateUtils.setupActivity(activity);
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                density = metrics.density;
            }
            EngagementController controller = new EngagementController(
                    density,
                    tracker,
                    engagement,
                    logger,
                    uiDelegate,
                    new Handler(Looper.getMainLooper()),
                    new Handler(handlerThread.getLooper()),
                    new WebViewPresenter.WebViewPresenterBuilder()
                            .build(activity, "gpx", logger, WebViewPresenter.PresenterCallback.PresenterMode.ENGAGEMENT),
                    stateProvider,
                    version
            );
            handlerThread.quit();
            return controller;
        }
    }
}
