// Stand-in for the Google Play Store's in-app billing service interface (IInAppBillingService.aidl,
// billing API 3). Not the real service: only the calls IabHelper makes, with an in-process Stub and
// no Parcel transact proxy.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Google Play内购服务的接口（API 3，仅IabHelper使用的调用）
 */
public interface IInAppBillingService extends IInterface {

    /**
     * 服务端的基类；只支持同一进程内的对象
     */
    public abstract static class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /** 构造方法 */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 把Binder转换为服务接口
         * @param obj 绑定服务得到的Binder
         * @return 服务接口；Binder为null或不是本进程的Stub时为null
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder would need a Parcel proxy, which this stand-in does not have.
            return iin instanceof IInAppBillingService ? (IInAppBillingService) iin : null;
        }

        @Override
        public IBinder asBinder() { return this; }
    }

    /**
     * 确认是否支持内购
     * @return 响应代码（0为支持）
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * 返回ITEM_ID_LIST中商品的详情
     * @return RESPONSE_CODE与DETAILS_LIST
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * 返回购买画面的Intent
     * @return RESPONSE_CODE与BUY_INTENT
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * 返回持有的购买
     * @return RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST,
     *         INAPP_CONTINUATION_TOKEN
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * 消费购买
     * @return 响应代码（0为成功）
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
