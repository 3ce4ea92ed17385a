/*
 * Drives one s3eWebView handle through create, a sized show, one navigation per URL, hide and
 * release, then opens a modal view on a separate thread and closes it with the back key. print
 * echoes each call with its result code and hands the result back, which lets the handle be
 * captured inline. The shown WebView is looked up in the content frame only after Show, because
 * Show is what adds it there. Robolectric loads no pages, so each navigation is followed by a hand
 * call to the client's onPageFinished.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garbevel.mysteryville2.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: launches Main as Android launches a launcher activity, then drives
 * s3eWebView as the engine's native code does, printing each call's result code. The page URLs
 * come from the system property urls, a comma-separated list.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Main activity = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("Main started as " + activity.getPackageName());

        final s3eWebView webView = new s3eWebView();
        int handle = print("s3eWebViewCreate()", webView.s3eWebViewCreate());
        print("s3eWebViewShow(" + handle + ", 10, 20, 300, 200)", webView.s3eWebViewShow(handle, 10, 20, 300, 200));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The view is read as the first child of the content frame's last child, which is the
        // container that a sized show adds.
        WebView wv = (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        webView.s3eWebViewSetUserAgent("s3eWebView-start");
        // split drops trailing empty entries, so a trailing comma adds no navigation.
        for (String url : System.getProperty("urls", "rom://index.html").split(","))
        {
            print("s3eWebViewNavigate(" + handle + ", " + url + ")", webView.s3eWebViewNavigate(handle, url));
            String loaded = shadowOf(wv).getLastLoadedUrl();
            System.out.println("loaded " + loaded + " with user agent " + wv.getSettings().getUserAgentString());
            // This hand call is what sends the Loaded page event for each URL.
            shadowOf(wv).getWebViewClient().onPageFinished(wv, loaded);
        }
        System.out.println("s3eWebViewIsVisible(" + handle + ") -> " + webView.s3eWebViewIsVisible(handle));
        print("s3eWebViewHide(" + handle + ")", webView.s3eWebViewHide(handle));
        print("s3eWebViewRelease(" + handle + ")", webView.s3eWebViewRelease(handle));

        // The modal view blocks the game's thread until the back key closes it.
        final int[] result = new int[1];
        // A one-element array carries the result out of the Runnable, which can only capture
        // effectively final locals.
        Thread game = new Thread(new Runnable()
        {
            public void run()
            {
                result[0] = webView.s3eWebViewCreateModal("rom://index.html");
            }
        });
        game.start();
        // The loop runs until the game thread dies or reaches TIMED_WAITING, a timed sleep or
        // wait. It keeps going while the thread is only WAITING, as it is when blocked on work
        // posted to the main looper, because idle() is what runs that work.
        while (game.isAlive() && game.getState() != Thread.State.TIMED_WAITING)
            shadowOf(Looper.getMainLooper()).idle();
        System.out.println("modal view open; sending the back key");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // join has no timeout here, so the run blocks until the back key ends the modal call.
        game.join();
        print("s3eWebViewCreateModal(rom://index.html)", result[0]);
    }

    private static int print(String call, int result)
    {
        System.out.println(call + " -> " + result);
        return result;
    }
}
