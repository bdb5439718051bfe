package com.norlanex.link.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示商品详情（Google Play返回的商品信息）
 */
public class SkuDetails {
    /**
     * Package-private fields, filled only by the constructor below.
     */
    String mSku;
    String mPrice;
    String mTitle;
    String mDescription;
    String mPriceCurrencyCode;
    String mPriceAmountMicros;

	/**
	 * 构造方法
	 * @param itemType 商品类型（"inapp"）
	 * @param jsonSkuDetails 内购服务返回的商品信息JSON
	 * @throws JSONException 商品信息不是JSON时
	 */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        // Throws JSONException when the text is not a JSON object, before any field is set.
        JSONObject o = new JSONObject(jsonSkuDetails);
        // optString gives "" for an absent key, so after construction no field is ever null.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPriceCurrencyCode = o.optString("price_currency_code");
        // Play sends a number; kept as its string form, e.g. "990000" for 0.99.
        mPriceAmountMicros = o.optString("price_amount_micros");
    }

	/**
	 * 返回商品ID
	 * @return 商品ID
	 */
    public String getSku() { return mSku; }

	/**
	 * 返回带货币符号的价格
	 * @return 价格
	 */
    public String getPrice() { return mPrice; }

	/**
	 * 返回商品名称
	 * @return 商品名称
	 */
    public String getTitle() { return mTitle; }

	/**
	 * 返回商品说明
	 * @return 商品说明
	 */
    public String getDescription() { return mDescription; }

	/**
	 * 返回货币代码
	 * @return 货币代码（ISO 4217）
	 */
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

	/**
	 * 返回以微单位表示的价格
	 * @return 价格乘以1,000,000的字串
	 */
    public String getPriceAmountMicros() { return mPriceAmountMicros; }
}
