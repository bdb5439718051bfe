// Stand-in for the Google Play Store's in-app billing service (billing API 3), for tests and local
// runs. Not the real service: it charges nothing, signs nothing, and its purchase screen is never paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 不付款的Google Play内购服务替身。
 * 商品目录和持有的购买由宿主填入；它从不签名，所以不能使任何购买有效。
 */
public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    /** BUY_INTENT指向的购买画面的action */
    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.standin.PURCHASE_SCREEN";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private final List<String[]> owned = new ArrayList<String[]>();

	/**
	 * 构造方法
	 * @param context 用于生成购买画面PendingIntent的上下文
	 */
    public PlayStoreBillingStandIn(Context context) {
        this.context = context;
    }

	/**
	 * 向商品目录添加商品（与Play的回答相同的JSON）
	 * @param sku 商品ID
	 * @param title 商品名称
	 * @param description 商品说明
	 * @param price 带货币符号的价格
	 * @param currencyCode 货币代码
	 * @param priceAmountMicros 价格乘以1,000,000
	 */
    public synchronized void addProduct(String sku, String title, String description, String price, String currencyCode, long priceAmountMicros) {
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("type", "inapp");
            o.put("price", price);
            o.put("title", title);
            o.put("description", description);
            o.put("price_currency_code", currencyCode);
            o.put("price_amount_micros", priceAmountMicros);
            catalogue.put(sku, o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

	/**
	 * 添加持有的购买；数据和签名原样返回，本类不签名
	 * @param purchaseJson 购买信息JSON（productId, purchaseToken, developerPayload等）
	 * @param signature 调用方给的签名
	 */
    public synchronized void addOwnedPurchase(String purchaseJson, String signature) {
        try {
            new JSONObject(purchaseJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("purchaseJson is not JSON", e);
        }
        owned.add(new String[] { purchaseJson, signature });
    }

	/**
	 * 生成购买画面“未付款”的回答（RESPONSE_CODE 1 用户取消），与RESULT_CANCELED一起使用
	 * @return 回答的Intent
	 */
    public static Intent notPaidAnswer() {
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the "inapp" type with API 3 is answered OK; "subs" gets BILLING_UNAVAILABLE here,
        // whereas the Play service can also support subscriptions.
        return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (!supported(apiVersion, type)) return answer(BILLING_UNAVAILABLE);
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) return answer(DEVELOPER_ERROR);
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        Bundle b = answer(OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!supported(apiVersion, type)) return answer(BILLING_UNAVAILABLE);
        if (!catalogue.containsKey(sku)) return answer(ITEM_UNAVAILABLE);
        for (String[] p : owned) {
            if (sku.equals(field(p[0], "productId"))) return answer(ITEM_ALREADY_OWNED);
        }
        // The screen behind this intent is never paid: it can only answer notPaidAnswer().
        PendingIntent screen = PendingIntent.getActivity(context, 0, new Intent(ACTION_PURCHASE_SCREEN), PendingIntent.FLAG_IMMUTABLE);
        Bundle b = answer(OK);
        b.putParcelable("BUY_INTENT", screen);
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!supported(apiVersion, type)) return answer(BILLING_UNAVAILABLE);
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // All owned purchases come back in one answer, continuationToken is ignored, and
        // INAPP_CONTINUATION_TOKEN is never set. The Play service can split a long list across
        // pages with a continuation token.
        for (String[] p : owned) {
            skus.add(field(p[0], "productId"));
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle b = answer(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (!supported(apiVersion, "inapp")) return BILLING_UNAVAILABLE;
        for (int i = 0; i < owned.size(); i++) {
            String token = field(owned.get(i)[0], "purchaseToken");
            if (token.length() > 0 && token.equals(purchaseToken)) {
                owned.remove(i);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion == 3 && "inapp".equals(type);
    }

    private static Bundle answer(int responseCode) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", responseCode);
        return b;
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }
}
