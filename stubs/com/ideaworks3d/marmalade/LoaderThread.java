// Stand-in for the engine's loader thread: the engine can't be had here, so this holds only what
// the project calls.
package com.ideaworks3d.marmalade;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class LoaderThread
{
    private final Handler m_Handler = new Handler(Looper.getMainLooper());

    // Runs the Runnable on the main (UI) thread and returns only after it has run.
    public void runOnOSThread(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
            return;
        }

        FutureTask<Void> task = new FutureTask<Void>(runnable, null);
        m_Handler.post(task);
        try
        {
            task.get();
        }
        catch (InterruptedException | ExecutionException e)
        {
            throw new RuntimeException(e);
        }
    }
}
