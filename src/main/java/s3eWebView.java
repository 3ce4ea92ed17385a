/*
 * Lets native code drive Android WebViews through integer handles. Native calls create, show,
 * navigate, hide and release views, and each view change is posted to the OS thread through
 * runOnOSThread. A synchronized map from handle to WebView is shared by the calling thread and the
 * OS thread. AccessWebClient maps a view back to its handle and reports page events through the
 * native callbacks. A handle must be created before other calls use it; once released it stays in
 * the map with a null value and is then treated as invalid.
 */
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Result codes returned to native code: 0 = success, 1 = invalid handle, 2 = modal view already open.
class s3eWebView implements View.OnKeyListener, View.OnTouchListener
{
    /**
     * Released handles keep their key with a null value, so findWebView reports them as invalid
     * and findHandle never matches them against a live view.
     */
    private Map<Integer, WebView> m_Handles = Collections.synchronizedMap(new HashMap<Integer, WebView>());
    /**
     * Starts at 1 and only grows, so handles are never reused and 0 is never issued.
     */
    private int m_LastHandle = 1;
    /**
     * Created lazily by the first sized show; it fills the activity and holds every positioned
     * view.
     */
    private RelativeLayout m_Container;
    /**
     * -1 means no modal view is open; onKey resets it to -1 to end the wait in
     * s3eWebViewCreateModal.
     */
    private int m_ModalHandle = -1;
    /**
     * Null leaves each view's default user agent in place.
     */
    private String m_UAString;

    public int s3eWebViewCreate()
    {
        // The handle is reserved on the calling thread, but the map entry is added only when the
        // runnable runs on the OS thread. Until then findWebView returns null for it.
        final int handle = m_LastHandle;
        ++m_LastHandle;

        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        {
            public void run()
            {
                LoaderAPI.trace("CreateWebView");
                WebView wv = new WebView(LoaderAPI.getActivity());
                
                WebView.enablePlatformNotifications();

                // A config value of 0 turns zoom controls off; when the key is absent the default
                // of 1 keeps them on.
                boolean zoomEnabled = LoaderAPI.s3eConfigGet("AndroidWebViewZoomControlsEnable", 1) != 0;
                wv.getSettings().setBuiltInZoomControls(zoomEnabled);

                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setPluginsEnabled(true);
                wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                wv.setWebViewClient(new AccessWebClient());
                wv.setDownloadListener(new VideoDownloadsListener());
                // A transparent background lets the content behind a positioned view show through
                // until the page draws.
                wv.setBackgroundColor(Color.TRANSPARENT);
                wv.setOnTouchListener(s3eWebView.this);

                synchronized(m_Handles)
                {
                    m_Handles.put(handle, wv);
                }
            }
        });

        LoaderAPI.trace("WebView creation complete");
        return handle;
    }

    public int s3eWebViewShow(final int handle, final int x, final int y, final int w, final int h)
    {
        // A one-element array carries the result out, because the anonymous Runnable can only
        // capture final references.
        final int[] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
            {
                public void run()
                {
                    WebView wv = findWebView(handle);
                    if (wv == null)
                        returnValue[0] = 1;
                    else
                    {
                        // A zero width or height means full-screen, added straight to the activity
                        // content. For example, x=10, y=20, w=300, h=200 gives a 300x200 box
                        // offset 10 from the left and 20 from the top of the container.
                        if (w != 0 && h != 0)
                        {
                            if (m_Container == null)
                            {
                                m_Container = new RelativeLayout(LoaderAPI.getActivity());
                                LoaderAPI.getActivity().addContentView(m_Container,
                                                                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                                           ViewGroup.LayoutParams.FILL_PARENT));
                            }


                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                            params.leftMargin = x;
                            params.topMargin = y;
                            // A view already in the container is only repositioned. One shown
                            // full-screen is taken from the content first, because adding a view
                            // that has a parent throws.
                            final ViewGroup current  = (ViewGroup) wv.getParent();
                            if(current == m_Container)
                                m_Container.updateViewLayout(wv, params);
                            else
                            {
                                if(current != null)
                                    current.removeView(wv);
                                m_Container.addView(wv, params);
                            }
                        }
                        else
                        {
                            final ViewGroup current = (ViewGroup) wv.getParent();
                            if(current != null)
                                current.removeView(wv);
                            LoaderAPI.getActivity().addContentView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                        }
                        returnValue[0] = 0;
                    }
                }
            });
        return returnValue[0];
    }

    public int s3eWebViewHide(int handle)
    {
        // The handle is checked on the calling thread. The view is detached later on the OS
        // thread, and 0 is returned without waiting for that.
        final WebView wv = findWebView(handle);
        if (wv == null)
            return 1;

        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
            {
                public void run()
                {
                    LoaderAPI.trace("removing WebView");
                    final ViewGroup parent = (ViewGroup) wv.getParent();
                    if (parent != null)
                        parent.removeView(wv);
                }
            });
        return 0;
    }

    public int s3eWebViewClearCache(final int handle)
    {
        final int[] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
            {
                public void run()
                {
                    final WebView wv = findWebView(handle);
                    if (wv == null)
                        returnValue[0] = 1;
                    else
                    {
                        wv.clearCache(true);
                        returnValue[0] = 0;
                    }
                }
            });
        
        return returnValue[0];
    }
    
    public int s3eWebViewRelease(int handle)
    {
        final WebView wv = findWebView(handle);
        if (wv == null)
            return 1;

        // The view is detached before it is destroyed, and the map entry is cleared last. Lookups
        // made after this call return 1.
        s3eWebViewHide(handle);
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
            {
                public void run()
                {
                    wv.destroy();
                }
            });

        synchronized(m_Handles)
        {
            m_Handles.put(handle, null);
        }

        return 0;
    }

    public int s3eWebViewCreateModal(String url)
    {
        // Only one modal view may be open at a time, so a second request returns 2.
        if (m_ModalHandle != -1)
        {
            return 2;
        }

        m_ModalHandle = s3eWebViewCreate();
        s3eWebViewNavigate(m_ModalHandle, url);
        // Zero width and height make the modal view full-screen.
        s3eWebViewShow(m_ModalHandle, 0, 0, 0, 0);

        // Returns 1 if the runnable queued by s3eWebViewCreate has not yet put the view in the
        // map, and the modal handle then stays set.
        if (findWebView(m_ModalHandle) == null)
        {
            return 1;
        }

        // The key listener catches the back key that closes the modal view.
        LoaderAPI.pushKeyListener(this);

        // Wait for the view to get popped
        while (m_ModalHandle != -1)
        {
            // Blocks the native caller and yields in steps of 20 until onKey clears m_ModalHandle.
            LoaderAPI.s3eDeviceYield(20);
        }

        LoaderAPI.popKeyListener();

        return 0;
    }

    public int s3eWebViewNavigate(int handle, String url)
    {
        final WebView wv = findWebView(handle);
        if (wv == null)
            return 1;

        final String finalUrl;

        if (url.startsWith("rom://"))
            finalUrl = "file:///android_asset/" + url.substring(6);
        else if (url.startsWith("ram://"))
            finalUrl = "file:///data/data/" + LoaderAPI.getActivity().getPackageName() + "/files/" + url.substring(6);
        else
            finalUrl = url;

        LoaderAPI.trace("Navigating to: " + finalUrl);

        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
            {
                public void run()
                {
                    // The user agent is applied on the UI thread before the load, so the new page
                    // is requested with it.
                    if(m_UAString != null)
                    {
                        LoaderAPI.trace("UserAgent:" + m_UAString);
                        wv.getSettings().setUserAgentString(m_UAString);
                    }
                    wv.loadUrl(finalUrl);
                    LoaderAPI.trace("Navigated to: " + finalUrl);
                }
            });
        return 0;
    }

    public void s3eWebViewSetUserAgent(String userAgent)
    {
        // Applies only to later navigations, since s3eWebViewNavigate sets it just before each
        // load.
        m_UAString = userAgent;
    }

    public boolean s3eWebViewIsVisible(int handle)
    {
        WebView wv = findWebView(handle);
        if (wv == null)
            return false;

        // isShown is false for a view that is detached or has a hidden ancestor.
        return wv.isShown();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Clearing m_ModalHandle before the release lets the wait loop in s3eWebViewCreateModal
        // exit. Returning true consumes the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK && m_ModalHandle != -1)
        {
            LoaderAPI.trace("Quitting modal WebView");
            int handle = m_ModalHandle;
            m_ModalHandle = -1;
            s3eWebViewRelease(handle);
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt)
    {
        switch (evt.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Focus is requested on touch so that key events go to the touched view. Returning
                // false still lets the WebView handle the touch itself.
                if(!v.hasFocus())
                    v.requestFocus();
                break;
        }
        return false;
    }

    private WebView findWebView(int handle)
    {
        // Locking the map keeps the lookup and the trace consistent with a concurrent release.
        synchronized(m_Handles)
        {
            WebView wv = m_Handles.get(handle);
            if (wv == null)
            {
                LoaderAPI.trace("Invalid handle: " + handle);
                return null; // Invalid handle
            }
            return wv;
        }
    }

    private int findHandle(WebView view)
    {
        // Iterating a Collections.synchronizedMap requires holding its lock by hand. The loop
        // keeps the last matching key and returns -1 when the view is not mapped.
        synchronized(m_Handles)
        {
            int result = -1;
            for (Integer key : m_Handles.keySet())
            {
                if (m_Handles.get(key) == view)
                    result = key;
            }

            return result;
        }
    }

    /**
     * These callbacks are implemented in native code and receive the handle found by findHandle.
     */
    private native void s3eWebViewFailed(int handle, String url);
    private native boolean s3eWebViewLoaded(int handle, String url);
    private native boolean s3eWebViewLoading(int handle, String str);
    
   
    private class VideoDownloadsListener implements DownloadListener
    {
        public void onDownloadStart(String url,
                String userAgent,
                String contentDisposition,
                String mimetype,
                long contentLength)
            {
                // The download is passed to whichever activity handles its URL and MIME type. If
                // none does, only a trace is written.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    LoaderAPI.getActivity().startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    LoaderAPI.trace("Couldn't find activity to view mimetype: " + mimetype);
                }
            }
    }

    private class AccessWebClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            LoaderAPI.trace("onPageFinished: " + url);

            // A view whose handle has been released gives -1 here, so no callback fires for it.
            int handle = findHandle(view);
            if (handle != -1)
                s3eWebViewLoaded(handle, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            LoaderAPI.trace("onPageLoad: " + url);
            
            // Returning false lets an unmapped view load the URL itself.
            int handle = findHandle(view);
            if (handle == -1)
                return false;

            String embedPrefix = "http://www.youtube.com/v/";
            String watchPrefix = "http://www.youtube.com/watch?v=";
            
            String prefix = "";
            
            boolean doPlay = false;
            
            if (url.startsWith(embedPrefix))
            {
                doPlay = true;
                prefix = embedPrefix;
            }
            else if (url.startsWith(watchPrefix))
            {
                doPlay = true;
                prefix = watchPrefix;
            }

            if (doPlay)
            {
                int start = prefix.length();
                int end = url.indexOf("&", start);
                if (end == -1)
                    end = url.length();
                // An empty id skips the video intent and falls through to a normal load.
                if (end > start)
                {
                    String videoId = url.substring(start, end);
                    Uri uri = Uri.parse(String.format("vnd.youtube:%s", videoId));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try
                    {
                        LoaderAPI.getActivity().startActivity(intent);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        LoaderAPI.trace("YouTube activity not found");
                    }
                    
                    // Returning true stops the WebView from loading the page even when no video
                    // activity was found.
                    return true;
                }
            }


            s3eWebViewLoading(handle, url);
            
            return url.startsWith("app://") || url.startsWith("s3e://");
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            LoaderAPI.trace("onReceivedError: " + failingUrl);

            // The failing URL is passed to native code only when the view still has a handle.
            int handle = findHandle(view);
            if (handle != -1)
                s3eWebViewFailed(handle, failingUrl);
        }
    }
}
