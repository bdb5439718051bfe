/*
 * Runs Google Play in-app billing through the bound IInAppBillingService. startSetup binds the
 * service and checks billing support, and only after it succeeds do querying, buying and consuming
 * work; before that they throw or answer NOT_SET_UP. Queries and consumption run on new threads
 * and hand their answers to the main thread through post, which drops them once dispose has run. A
 * purchase flow stores its listener and request code, opens Play's purchase screen, and completes
 * when the activity passes its result to handleActivityResult. A bought or owned purchase is kept
 * only if its signature verifies against the public key given to the constructor.
 */
package com.norlanex.link.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 通过Google Play内购服务（API 3）进行内购的帮助类。
 * 购买（已购买的及持有的）只有在签名能用构造时传入的公钥验证通过时才被接受。
 */
public class IabHelper {
    // Billing response codes (Google Play).
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * This class also uses this code when the service cannot be bound or has disconnected.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes.
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These negative codes, from -1001 down to -1011, cannot collide with Play's non-negative
     * response codes, and getResponseDesc maps each one to a text.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;
    private static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    private static final int IABHELPER_NOT_SET_UP = -1011;

    /**
     * Every service call passes this API version, and setup fails unless the service supports it
     * for in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    private final Context mContext;
    private final String mPackageName;
    private final String mSignatureBase64;
    /**
     * Main-thread handler through which background results reach the listeners.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * These flags are volatile because different threads write and read them, for example dispose
     * on one thread and a posted answer on the main thread.
     */
    private volatile boolean mSetupDone = false;
    private volatile boolean mDisposed = false;
    /**
     * Non-null from startSetup until unbind; startSetup refuses to run while it is set.
     */
    private ServiceConnection mServiceConn;
    /**
     * Request code of the running purchase flow; handleActivityResult ignores results with any
     * other code.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow runs; it acts as the busy flag that blocks a second flow
     * and is cleared before the listener is called.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** 内购服务（设置完成前及释放后为null） */
    public volatile IInAppBillingService mService;

    /** 设置结束时的监听器 */
    public interface OnIabSetupFinishedListener {
        /**
         * 设置结束时调用
         * @param result 设置结果
         */
        void onIabSetupFinished(IabResult result);
    }

    /** 持有购买查询结束时的监听器 */
    public interface QueryInventoryFinishedListener {
        /**
         * 查询结束时调用（主线程）
         * @param result 查询结果
         * @param inv 持有购买的一览（失败时为null）
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** 多个购买的消费结束时的监听器 */
    public interface OnConsumeMultiFinishedListener {
        /**
         * 消费结束时调用（主线程）
         * @param purchases 消费的购买
         * @param results 与purchases按下标对应的结果
         */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** 购买流程结束时的监听器 */
    public interface OnIabPurchaseFinishedListener {
        /**
         * 购买流程结束时调用
         * @param result 购买结果
         * @param info 签名验证通过的购买（失败时为null）
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

	/**
	 * 构造方法
	 * @param ctx 上下文
	 * @param base64PublicKey 用于验证购买签名的公钥（Base64编码的X.509）
	 */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept when available so the service binding is not tied to an
        // activity that may be destroyed first.
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mPackageName = ctx.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

	/**
	 * 设置调试日志的输出
	 * @param enable 输出时为true
	 */
    public void enableDebugLogging(boolean enable) {
        // Logging only; it never changes how purchases are checked.
        mDebugLog = enable;
    }

	/**
	 * 绑定内购服务并确认是否支持内购，结果通过监听器通知
	 * @param listener 设置结束时的监听器
	 */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // A second call is refused even while the first binding is still pending, because
        // mServiceConn is already set by then.
        if (mSetupDone || mServiceConn != null) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Clearing mService makes later calls report billing unavailable until the service
                // reconnects, while mSetupDone stays true.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // After dispose a connection is ignored, so no listener hears from a released
                // helper.
                if (mDisposed) return;
                // mSetupDone tells a reconnection apart from the first connection; a reconnection
                // only refreshes mService and reports nothing.
                boolean reconnected = mSetupDone;
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (reconnected) return;
                if (mService == null) {
                    report(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Support is checked for the in-app item type, and any non-OK code, for
                    // example 3 for billing unavailable, becomes the setup result unchanged.
                    int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        report(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    report(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // mSetupDone is set before the listener runs so the listener can start queries or
                // purchases at once.
                mSetupDone = true;
                report(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            // bindService can throw SecurityException when binding to Play's service is not
            // allowed, and that case is treated like a failed bind.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // The connection is released even when binding failed.
            unbind();
            // Because unbind cleared mServiceConn, startSetup may be called again after this
            // failure.
            report(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

	/**
	 * 释放内购服务；之后不再通知任何监听器
	 */
    public void dispose() {
        logDebug("Disposing.");
        // After this, consumeAsync and launchPurchaseFlow throw, while queryInventoryAsync's
        // answer is dropped by post, so its listener is never called.
        mSetupDone = false;
        mDisposed = true;
        unbind();
        mService = null;
        // Dropping the purchase listener makes a later handleActivityResult return false for a
        // flow that was still pending.
        mPurchaseListener = null;
    }

	/**
	 * 在后台线程查询持有的购买，结果在主线程通知。
	 * 有签名验证失败的购买时查询失败。
	 * @param listener 查询结束时的监听器
	 */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Without setup the failure is still posted rather than called directly, so the listener
        // runs later on the main thread just as it does on success.
        if (!mSetupDone) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(new IabResult(IABHELPER_NOT_SET_UP, "Inventory query before setup finished."), null);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                final IabResult result = queryPurchases(inv);
                // On failure the partly filled inventory is discarded and the listener gets null,
                // for example when the third owned purchase fails verification after two were
                // added.
                final Inventory answer = result.isSuccess() ? inv : null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, answer);
                    }
                });
            }
        }).start();
    }

	/**
	 * 在后台线程消费购买，结果在主线程通知
	 * @param purchases 要消费的购买
	 * @param listener 消费结束时的监听器
	 */
    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consumeAsync");
        // The list is copied so later changes by the caller do not affect the worker, and the same
        // copy is handed back so the results line up with it by index.
        final List<Purchase> toConsume = new ArrayList<Purchase>(purchases);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Each purchase is consumed in turn; a failed one gets its error result and the
                // loop goes on to the next.
                for (Purchase p : toConsume) {
                    results.add(consume(p));
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(toConsume, results);
                    }
                });
            }
        }).start();
    }

	/**
	 * 开始购买流程；结果经由handleActivityResult通知监听器
	 * @param act 启动购买画面的Activity
	 * @param sku 商品ID
	 * @param requestCode 购买画面的请求代码
	 * @param listener 购买流程结束时的监听器
	 * @param extraData 开发者负载
	 */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Only one flow may run at a time, and mPurchaseListener stays set until the result comes
        // back through handleActivityResult or the launch fails.
        if (mPurchaseListener != null) throw new IllegalStateException("Another purchase flow is in progress.");
        // mService is read once into a local because the disconnection callback may clear the
        // field at any moment.
        IInAppBillingService service = mService;
        if (service == null) {
            // Failures before the purchase screen opens call the listener directly on the caller's
            // thread, not through post.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is sent as the developer payload and comes back in the purchase JSON,
            // where Purchase reads it as developerPayload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = readBuyIntent(buyIntentBundle);
            if (pendingIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No BUY_INTENT in getBuyIntent() answer."), null);
                return;
            }
            // The request code and listener are stored before the screen starts, because
            // handleActivityResult matches the result by them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty Intent adds no extras, and Play's answer arrives in the extras of the
            // result Intent.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener frees the helper for a new flow when the screen could not be
            // started.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

	/**
	 * 处理购买画面的结果；应在Activity的onActivityResult中调用
	 * @param requestCode 请求代码
	 * @param resultCode 结果代码
	 * @param data 结果数据（RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE）
	 * @return 是购买流程的结果并已处理时为true，其他为false
	 */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed, because a matching request code alone could belong to another
        // request once no flow is running.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it runs so the listener itself can launch a new flow.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing data Intent reads as OK here, and the branches below then decide; for example
        // RESULT_OK with null data still fails as BAD_RESPONSE.
        int responseCode = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel carrying code 1 from Play yields IabResult(1, ...), while a cancel with no
            // code or code 0 becomes USER_CANCELLED (-1005).
            result = responseCode != BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(responseCode, "Purchase canceled.")
                    : new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                // A bought purchase is accepted only with a signature that verifies.
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    // Parsing runs only after verification, on the exact string that was signed.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

	/**
	 * 返回响应代码的描述
	 * @param code 内购服务的响应代码或本类的错误代码
	 * @return 描述字串
	 */
    public static String getResponseDesc(int code) {
        // Codes 0 to 8 are Play's response codes and the negative ones are this class's own; each
        // is shown as number and text, so -1003 gives "-1003:Purchase signature verification
        // failed".
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return code + ":Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return code + ":Send intent failed";
            case IABHELPER_USER_CANCELLED: return code + ":User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return code + ":Missing token";
            case IABHELPER_UNKNOWN_ERROR: return code + ":Unknown error";
            case IABHELPER_INVALID_CONSUMPTION: return code + ":Invalid consumption attempt";
            case IABHELPER_NOT_SET_UP: return code + ":IAB helper is not set up";
            default: return code + ":Unknown";
        }
    }

    // Runs on a background thread. Every owned purchase must pass the signature check.
    private IabResult queryPurchases(Inventory inv) {
        // mService is read once, so a disconnection during paging surfaces as a RemoteException
        // from the service calls rather than as a null field.
        IInAppBillingService service = mService;
        if (service == null) return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected.");
        String continueToken = null;
        try {
            // Play returns owned purchases in pages; each page's continuation token requests the
            // next, and an empty or missing token ends the loop.
            do {
                Bundle owned = service.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are paired by index, so differing sizes fail the
                // whole query, while skus is only checked for presence.
                if (skus == null || dataList == null || signatures == null || dataList.size() != signatures.size()) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < dataList.size(); i++) {
                    String purchaseData = dataList.get(i);
                    String signature = signatures.get(i);
                    // One purchase that fails verification fails the whole query; it is not
                    // skipped.
                    if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                        return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
                    }
                    // A JSONException from malformed purchase data also fails the whole query
                    // through the catch below.
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    // Runs on a background thread.
    private IabResult consume(Purchase p) {
        // Only in-app purchases qualify, and the item type was set by this class when the Purchase
        // was built.
        if (p == null || !ITEM_TYPE_INAPP.equals(p.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Only in-app items can be consumed.");
        }
        // A purchase whose JSON had no purchaseToken carries an empty token, since that is
        // optString's default, so it cannot be consumed.
        if (TextUtils.isEmpty(p.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + p.getSku());
        }
        IInAppBillingService service = mService;
        if (service == null) return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected.");
        try {
            int response = service.consumePurchase(API_VERSION, mPackageName, p.getToken());
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku());
            }
            return new IabResult(response, "Error consuming sku " + p.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + p.getSku());
        }
    }

    /**
     * Checks the purchase signature against the caller's public key. A blank key, an empty signature
     * or any decoding/verification failure refuses the purchase.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (base64PublicKey == null || base64PublicKey.trim().length() == 0
                || signedData == null || signature == null || signature.length() == 0) {
            return false;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the
            // RuntimeException catch turns that into a refusal.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key must be X.509-encoded RSA, and verification uses SHA-1 with RSA over the
            // UTF-8 bytes of the purchase JSON.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    // A missing RESPONSE_CODE counts as OK (Play omits it at times); the data checks still apply.
    @SuppressWarnings("deprecation")
    private static int getResponseCode(Bundle b) {
        // b.get is used because the code may be stored as an Integer or a Long; for example Long 5
        // gives 5, while a String value gives BAD_RESPONSE (-1002).
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    @SuppressWarnings("deprecation")
    private static PendingIntent readBuyIntent(Bundle b) {
        // Anything other than a PendingIntent under BUY_INTENT, including no value at all, yields
        // null, which launchPurchaseFlow reports as BAD_RESPONSE.
        Object o = b.getParcelable("BUY_INTENT");
        return o instanceof PendingIntent ? (PendingIntent) o : null;
    }

    private void report(OnIabSetupFinishedListener listener, IabResult result) {
        logDebug("Setup result: " + result);
        // The listener may be null, and the result is still logged.
        if (listener != null) listener.onIabSetupFinished(result);
    }

    // Answers on the main thread, unless the helper was disposed in the meantime.
    private void post(final Runnable answer) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // mDisposed is checked when the answer runs, not when it was posted, so an answer
                // already queued at dispose time is dropped too.
                if (!mDisposed) answer.run();
            }
        });
    }

    private void unbind() {
        // Returns early when nothing is bound, so dispose may run more than once or after a failed
        // setup.
        if (mServiceConn == null) return;
        try {
            mContext.unbindService(mServiceConn);
        } catch (IllegalArgumentException e) {
            // Not bound; nothing to release.
        }
        // Nulling the connection lets a later startSetup pass its already-set-up check, unless the
        // helper was disposed.
        mServiceConn = null;
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
