// Stand-in for the engine's loader API: the engine can't be had here, so this holds only what the
// project calls. Engine settings are read from Java system properties.
package com.ideaworks3d.marmalade;

import android.util.Log;
import android.view.View;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class LoaderAPI
{
    private static volatile LoaderActivity m_Activity;
    private static final Deque<View.OnKeyListener> m_KeyListeners = new ConcurrentLinkedDeque<View.OnKeyListener>();

    public static LoaderActivity getActivity()
    {
        return m_Activity;
    }

    static void setActivity(LoaderActivity activity)
    {
        m_Activity = activity;
    }

    public static void trace(String message)
    {
        Log.i("LoaderAPI", message);
    }

    public static int s3eConfigGet(String name, int defaultValue)
    {
        return Integer.getInteger(name, defaultValue);
    }

    public static void pushKeyListener(View.OnKeyListener listener)
    {
        m_KeyListeners.push(listener);
    }

    public static void popKeyListener()
    {
        m_KeyListeners.poll();
    }

    static View.OnKeyListener keyListener()
    {
        return m_KeyListeners.peek();
    }

    public static void s3eDeviceYield(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
