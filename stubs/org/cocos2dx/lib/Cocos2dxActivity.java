package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for cocos2d-x's Java activity (the engine's Java library is served nowhere, and its
 * renderer is not rebuilt). It shows the engine's frame and runs GL-thread tasks at once, in the
 * GL thread's place.
 */
public class Cocos2dxActivity extends Activity
{
    protected FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void runOnGLThread(Runnable runnable)
    {
        runnable.run();
    }
}
