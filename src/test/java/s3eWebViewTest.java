/*
 * Each test starts from a fresh Main built under Robolectric and a new s3eWebView, calls the
 * bridge as native code would, and checks the effects through Robolectric shadows. Those shadows
 * are the view tree under the content frame, the shadow WebView's last URL, client and listeners,
 * the shadow activity's queue of started intents, and ShadowLog. Result codes follow one rule: 0
 * for success and 1 for a handle that was never created or has been released. Page events reach
 * the ShadowS3eWebView stub, which logs them under the LoaderAPI tag, so traces() is how a test
 * sees what the engine was told.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garbevel.mysteryville2.Main;
import com.ideaworks3d.marmalade.LoaderAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * One test per job of shared/JOBS.md: Main launched under Robolectric, and s3eWebView called as
 * the engine's native code calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class s3eWebViewTest
{
    /**
     * No test creates this many views, since handles count up from 1 on each new s3eWebView.
     */
    private static final int BAD_HANDLE = 99;

    private Main m_Activity;
    private ViewGroup m_Content;
    private s3eWebView m_WebView;

    @Before
    public void setUp()
    {
        m_Activity = Robolectric.buildActivity(Main.class).setup().get();
        m_Content = m_Activity.findViewById(android.R.id.content);
        // A new s3eWebView per test matters: the create and modal tests expect its first handle to
        // be 1.
        m_WebView = new s3eWebView();
    }

    // Shows the view at 10, 20 with size 300x200 and returns it from the shared container.
    private WebView show(int handle)
    {
        assertEquals(0, m_WebView.s3eWebViewShow(handle, 10, 20, 300, 200));
        // The content frame's last child is taken as the container and the container's last child
        // as the view, so the helper only fits a sized placement and the most recent show.
        // Full-screen views go straight into the content frame instead.
        ViewGroup container = (ViewGroup) m_Content.getChildAt(m_Content.getChildCount() - 1);
        return (WebView) container.getChildAt(container.getChildCount() - 1);
    }

    private static List<String> traces()
    {
        List<String> messages = new ArrayList<String>();
        // Filtering by the LoaderAPI tag keeps only LoaderAPI.trace messages out of everything
        // ShadowLog captured.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoaderAPI"))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void startMakesMainTheEngineActivity()
    {
        // In the stubs, LoaderAPI.setActivity is called from LoaderActivity.onCreate, so the same
        // instance here shows that building Main ran it.
        assertSame(m_Activity, LoaderAPI.getActivity());
        assertEquals("com.garbevel.mysteryville2", m_Activity.getPackageName());
    }

    @Test
    public void createHandsOutNewHandlesWithJavaScriptAndZoomSetting()
    {
        assertEquals(1, m_WebView.s3eWebViewCreate());
        assertEquals(2, m_WebView.s3eWebViewCreate());
        // Handles are expected not to be reused: after 1 and 2, releasing 2 and creating again
        // gives 3.
        assertEquals(0, m_WebView.s3eWebViewRelease(2));
        assertEquals(3, m_WebView.s3eWebViewCreate());

        WebView wv = show(1);
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertTrue(wv.getSettings().getBuiltInZoomControls());

        // The property is set before the create call inside the try because it is read when a view
        // is set up. The stub's s3eConfigGet reads it with Integer.getInteger, which falls back to
        // the default when the value is not an int.
        System.setProperty("AndroidWebViewZoomControlsEnable", "0");
        try
        {
            assertFalse(show(m_WebView.s3eWebViewCreate()).getSettings().getBuiltInZoomControls());
        }
        finally
        {
            // The property is cleared in finally, since system properties outlive the test in the
            // same JVM and would turn zoom off for later tests.
            System.clearProperty("AndroidWebViewZoomControlsEnable");
        }
    }

    @Test
    public void showPlacesMovesOrFillsTheScreen()
    {
        assertEquals(1, m_WebView.s3eWebViewShow(BAD_HANDLE, 10, 20, 300, 200));

        int handle = m_WebView.s3eWebViewCreate();
        WebView wv = show(handle);
        ViewGroup container = (ViewGroup) wv.getParent();
        assertSame(m_Content, container.getParent());
        // Showing an already shown view with a new rectangle should move it within the same
        // container, which still has one child. Its margins and size are rewritten: 30, 40, 50, 60
        // become leftMargin, topMargin, width, height.
        assertEquals(0, m_WebView.s3eWebViewShow(handle, 30, 40, 50, 60));
        assertSame(container, wv.getParent());
        assertEquals(1, container.getChildCount());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wv.getLayoutParams();
        assertEquals(30, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(50, params.width);
        assertEquals(60, params.height);

        int full = m_WebView.s3eWebViewCreate();
        // All-zero arguments select full screen: the view goes straight into the content frame
        // with MATCH_PARENT both ways, not into the container.
        assertEquals(0, m_WebView.s3eWebViewShow(full, 0, 0, 0, 0));
        View fullView = m_Content.getChildAt(m_Content.getChildCount() - 1);
        assertTrue(fullView instanceof WebView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fullView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fullView.getLayoutParams().height);
        assertTrue(m_WebView.s3eWebViewIsVisible(full));

        // Shown again full-screen, then with a size, then full-screen: the view moves each time.
        assertEquals(0, m_WebView.s3eWebViewShow(full, 0, 0, 0, 0));
        assertSame(m_Content, fullView.getParent());
        assertEquals(0, m_WebView.s3eWebViewShow(full, 10, 20, 300, 200));
        // The sized show reuses the container the first view went into rather than adding a second
        // one.
        assertSame(container, fullView.getParent());
        assertEquals(0, m_WebView.s3eWebViewShow(full, 0, 0, 0, 0));
        assertSame(m_Content, fullView.getParent());
    }

    @Test
    public void hideRemovesTheViewAndVisibilityFollows()
    {
        int handle = m_WebView.s3eWebViewCreate();
        // A view that is created but never shown reports not visible.
        assertFalse(m_WebView.s3eWebViewIsVisible(handle));
        WebView wv = show(handle);
        assertTrue(m_WebView.s3eWebViewIsVisible(handle));

        assertEquals(0, m_WebView.s3eWebViewHide(handle));
        // Hide detaches the view from its parent, not just its visibility flag, so getParent is
        // null.
        assertNull(wv.getParent());
        assertFalse(m_WebView.s3eWebViewIsVisible(handle));
        // An unknown handle gives 1 from Hide and false from IsVisible, which has no error code.
        assertEquals(1, m_WebView.s3eWebViewHide(BAD_HANDLE));
        assertFalse(m_WebView.s3eWebViewIsVisible(BAD_HANDLE));
    }

    @Test
    public void navigateMapsSchemesAndAppliesTheUserAgent()
    {
        int handle = m_WebView.s3eWebViewCreate();
        WebView wv = show(handle);

        assertEquals(0, m_WebView.s3eWebViewNavigate(handle, "rom://a.html"));
        assertEquals("file:///android_asset/a.html", shadowOf(wv).getLastLoadedUrl());

        m_WebView.s3eWebViewSetUserAgent("engine-agent/2");
        assertEquals(0, m_WebView.s3eWebViewNavigate(handle, "ram://saves/b.html"));
        assertEquals("file:///data/data/com.garbevel.mysteryville2/files/saves/b.html", shadowOf(wv).getLastLoadedUrl());
        assertEquals("engine-agent/2", wv.getSettings().getUserAgentString());

        // Other schemes pass through unchanged, query string included.
        assertEquals(0, m_WebView.s3eWebViewNavigate(handle, "http://example.com/c?d=1"));
        assertEquals("http://example.com/c?d=1", shadowOf(wv).getLastLoadedUrl());
        assertEquals(1, m_WebView.s3eWebViewNavigate(BAD_HANDLE, "rom://a.html"));
    }

    @Test
    public void clearCacheClearsTheViewsCache()
    {
        int handle = m_WebView.s3eWebViewCreate();
        WebView wv = show(handle);
        assertEquals(0, m_WebView.s3eWebViewClearCache(handle));
        assertTrue(shadowOf(wv).wasClearCacheCalled());
        assertEquals(1, m_WebView.s3eWebViewClearCache(BAD_HANDLE));
    }

    @Test
    public void releaseHidesAndInvalidatesForGood()
    {
        int handle = m_WebView.s3eWebViewCreate();
        WebView wv = show(handle);
        assertEquals(0, m_WebView.s3eWebViewRelease(handle));
        assertNull(wv.getParent());
        assertFalse(m_WebView.s3eWebViewIsVisible(handle));
        // A second Release of the same handle gives 1, so release invalidates the handle as well
        // as hiding the view.
        assertEquals(1, m_WebView.s3eWebViewRelease(handle));
    }

    @Test
    public void modalWaitsForTheBackKey() throws Exception
    {
        // The result starts at -1 so that a join that times out leaves a value the later
        // assertEquals(0, ...) rejects.
        final int[] result = { -1 };
        Thread game = new Thread(new Runnable()
        {
            public void run()
            {
                result[0] = m_WebView.s3eWebViewCreateModal("rom://modal.html");
            }
        });
        game.start();
        // This is the same wait as in Start: main-looper work runs until the game thread sits in a
        // timed wait, which is taken as the modal being open.
        while (game.isAlive() && game.getState() != Thread.State.TIMED_WAITING)
            shadowOf(Looper.getMainLooper()).idle();

        // The modal view goes straight into the content frame as its last child.
        WebView wv = (WebView) m_Content.getChildAt(m_Content.getChildCount() - 1);
        assertEquals("file:///android_asset/modal.html", shadowOf(wv).getLastLoadedUrl());
        assertTrue(m_WebView.s3eWebViewIsVisible(1));
        // A second modal while one is open returns 2 at once instead of blocking. It is called on
        // the test thread, which is Robolectric's main looper thread.
        assertEquals(2, m_WebView.s3eWebViewCreateModal("rom://other.html"));

        // true means a key listener consumed the back key; that is what ends the blocked modal
        // call.
        assertTrue(m_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The join is capped at 5 seconds so a modal that never closes fails the assertions below
        // instead of hanging the run.
        game.join(5000);
        assertEquals(0, result[0]);
        assertNull(wv.getParent());
        assertFalse(m_WebView.s3eWebViewIsVisible(1));
    }

    @Test
    public void touchDownOrUpTakesFocusAndPassesTheTouchOn()
    {
        View.OnTouchListener listener = shadowOf(show(m_WebView.s3eWebViewCreate())).getOnTouchListener();
        View plain = new View(m_Activity);
        // The view is made focusable in touch mode so a focus request on it can succeed while the
        // window is in touch mode.
        plain.setFocusableInTouchMode(true);
        m_Activity.addContentView(plain, new ViewGroup.LayoutParams(10, 10));

        // ACTION_MOVE leaves focus alone, while ACTION_UP gives focus to the touched view. The
        // listener returns false in both cases, so the touch still reaches the view's own
        // handling.
        assertFalse(listener.onTouch(plain, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
        assertFalse(plain.hasFocus());
        assertFalse(listener.onTouch(plain, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)));
        assertTrue(plain.hasFocus());
    }

    @Test
    public void pageEventsReachTheEngineUntilRelease()
    {
        int handle = m_WebView.s3eWebViewCreate();
        WebView wv = show(handle);
        WebViewClient client = shadowOf(wv).getWebViewClient();

        client.onPageFinished(wv, "http://example.com/a");
        assertFalse(client.shouldOverrideUrlLoading(wv, "http://example.com/b"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "app://c"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "s3e://d"));
        client.onReceivedError(wv, -2, "lookup failed", "http://example.com/e");
        List<String> traces = traces();
        assertTrue(traces.contains("s3eWebViewLoaded(" + handle + ", http://example.com/a)"));
        assertTrue(traces.contains("s3eWebViewLoading(" + handle + ", http://example.com/b)"));
        assertTrue(traces.contains("s3eWebViewFailed(" + handle + ", http://example.com/e)"));

        m_WebView.s3eWebViewRelease(handle);
        // The log is cleared so that only traces from after the release are checked.
        ShadowLog.clear();
        client.onPageFinished(wv, "http://example.com/f");
        assertFalse(client.shouldOverrideUrlLoading(wv, "app://g"));
        client.onReceivedError(wv, -2, "lookup failed", "http://example.com/h");
        for (String trace : traces())
            assertFalse(trace, trace.startsWith("s3eWebView"));
    }

    @Test
    public void youTubeLinksOpenTheVideo()
    {
        WebView wv = show(m_WebView.s3eWebViewCreate());
        WebViewClient client = shadowOf(wv).getWebViewClient();

        // In a /v/ link the id runs up to the first &, which gives vnd.youtube:abc123 in an
        // ACTION_VIEW intent, and the load is overridden.
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://www.youtube.com/v/abc123&hl=en"));
        // getNextStartedActivity takes intents off the shadow's queue in order, so each call sees
        // the intent just started.
        Intent intent = shadowOf(m_Activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("vnd.youtube:abc123", intent.getDataString());
        // In a watch link the id is the v parameter, ending at the next & or at the end of the
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://www.youtube.com/watch?v=XyZ_9&feature=share"));
        assertEquals("vnd.youtube:XyZ_9", shadowOf(m_Activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://www.youtube.com/watch?v=XyZ_9"));
        assertEquals("vnd.youtube:XyZ_9", shadowOf(m_Activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadsOpenAViewerOrAreTraced()
    {
        DownloadListener listener = shadowOf(show(m_WebView.s3eWebViewCreate())).getDownloadListener();

        // A download whose MIME type has a viewer starts ACTION_VIEW with the URL as data and the
        // MIME type as type.
        listener.onDownloadStart("http://example.com/clip.mp4", "agent", "", "video/mp4", 1024);
        Intent intent = shadowOf(m_Activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/clip.mp4", intent.getDataString());
        assertEquals("video/mp4", intent.getType());

        // With activity checking on, Robolectric throws for an intent no registered activity
        // handles, as a device would. The download is then expected to be traced with its MIME
        // type instead.
        shadowOf(m_Activity.getApplication()).checkActivities(true);
        listener.onDownloadStart("http://example.com/book.epub", "agent", "", "application/epub+zip", 2048);
        assertTrue(traces().contains("Couldn't find activity to view mimetype: application/epub+zip"));
    }
}
