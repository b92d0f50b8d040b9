package com.Claw.Android;

import android.content.Intent;

/**
 * A part of the engine that hears the running activity's results (see ClawActivityCommon).
 */
public interface ClawActivityListener
{
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
