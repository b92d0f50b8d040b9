package com.norlania.inapp.google.util;

/**
 * The outcome of a billing operation: the response code of Google Play (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult
{
    private int mResponse;
    private String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse()
    {
        return mResponse;
    }

    public boolean isSuccess()
    {
        return mResponse == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    public String toString()
    {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
