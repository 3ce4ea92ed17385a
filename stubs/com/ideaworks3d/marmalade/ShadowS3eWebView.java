// Stand-in for the engine's native code behind s3eWebView's native methods: the engine can't be
// had here. Registered as a Robolectric shadow in robolectric.properties, it traces each page
// event with the view's handle and the URL.
package com.ideaworks3d.marmalade;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "s3eWebView", isInAndroidSdk = false)
public class ShadowS3eWebView
{
    @Implementation
    protected void s3eWebViewFailed(int handle, String url)
    {
        LoaderAPI.trace("s3eWebViewFailed(" + handle + ", " + url + ")");
    }

    @Implementation
    protected boolean s3eWebViewLoaded(int handle, String url)
    {
        LoaderAPI.trace("s3eWebViewLoaded(" + handle + ", " + url + ")");
        return true;
    }

    @Implementation
    protected boolean s3eWebViewLoading(int handle, String str)
    {
        LoaderAPI.trace("s3eWebViewLoading(" + handle + ", " + str + ")");
        return true;
    }
}
