package com.norlanex.link.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示一次内购（Google Play返回的购买信息）
 */
public class Purchase {
    /**
     * Package-private fields, set only by the constructor below.
     */
    String mItemType;
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

	/**
	 * 构造方法
	 * @param itemType 商品类型（"inapp"）
	 * @param jsonPurchaseInfo 内购服务返回的购买信息JSON
	 * @param signature 购买信息的签名
	 * @throws JSONException 购买信息不是JSON时
	 */
    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Parsing only; whether the purchase is genuine is decided by IabHelper's signature check.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        // Kept verbatim because the signature covers exactly these characters.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // optString, optLong and optInt give "" or 0 for missing fields, so a purchase without
        // purchaseToken gets an empty token, which IabHelper.consume refuses.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

	/**
	 * 返回商品类型
	 * @return 商品类型
	 */
    public String getItemType() { return mItemType; }

	/**
	 * 返回订单ID
	 * @return 订单ID
	 */
    public String getOrderId() { return mOrderId; }

	/**
	 * 返回商品ID
	 * @return 商品ID
	 */
    public String getSku() { return mSku; }

	/**
	 * 返回购买时间（毫秒）
	 * @return 购买时间
	 */
    public long getPurchaseTime() { return mPurchaseTime; }

	/**
	 * 返回购买状态
	 * @return 购买状态
	 */
    public int getPurchaseState() { return mPurchaseState; }

	/**
	 * 返回开发者负载
	 * @return 开发者负载
	 */
    public String getDeveloperPayload() { return mDeveloperPayload; }

	/**
	 * 返回购买令牌
	 * @return 购买令牌
	 */
    public String getToken() { return mToken; }

	/**
	 * 返回原始的购买信息JSON
	 * @return 购买信息JSON
	 */
    public String getOriginalJson() { return mOriginalJson; }

	/**
	 * 返回购买信息的签名
	 * @return 签名
	 */
    public String getSignature() { return mSignature; }

    /**
     * 返回描述字串
     * @return 描述字串
     */
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
