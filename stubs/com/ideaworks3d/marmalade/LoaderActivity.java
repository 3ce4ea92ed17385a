// Stand-in for the engine's loader activity: the engine can't be had here, so this holds only
// what the project calls.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class LoaderActivity extends Activity
{
    private LoaderThread m_LoaderThread;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LoaderAPI.setActivity(this);
        m_LoaderThread = new LoaderThread();
    }

    public LoaderThread LoaderThread()
    {
        return m_LoaderThread;
    }

    // A key event goes first to the key listener on top of LoaderAPI's stack; true consumes it.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        View.OnKeyListener listener = LoaderAPI.keyListener();
        if (listener != null && listener.onKey(getWindow().getDecorView(), event.getKeyCode(), event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
