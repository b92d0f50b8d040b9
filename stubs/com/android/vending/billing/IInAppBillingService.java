// Stand-in for the interface of Google Play's in-app billing service (API version 3), which Play
// ships as AIDL and no registry here serves: only the calls IabHelper makes. The binder is always
// the stand-in's own, in this process, so nothing is parcelled.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    public static abstract class Stub extends Binder implements IInAppBillingService
    {
        public static IInAppBillingService asInterface(IBinder binder)
        {
            return (IInAppBillingService) binder;
        }

        public IBinder asBinder()
        {
            return this;
        }
    }
}
