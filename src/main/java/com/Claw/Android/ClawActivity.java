package com.Claw.Android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: the one every part of the engine runs in.
 */
public class ClawActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ClawActivityCommon.mActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ClawActivityCommon.onActivityResult(requestCode, resultCode, data);
    }
}
