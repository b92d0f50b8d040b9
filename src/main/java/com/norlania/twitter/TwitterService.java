package com.norlania.twitter;

import android.content.Intent;

import com.Claw.Android.ClawActivityCommon;

/**
 * Posts a tweet through the Twitter app for native code: TwitterActivity asks the app to post the
 * text and reports the outcome through TweetSent.
 */
public class TwitterService
{
    private native static void nativeOnTweetSent(boolean isSent);

    public static void SendTweet(String text)
    {
        Intent intent = new Intent(ClawActivityCommon.mActivity, TwitterActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        ClawActivityCommon.mActivity.startActivity(intent);
    }

    public static void TweetSent(boolean isSent)
    {
        nativeOnTweetSent(isSent);
    }
}
