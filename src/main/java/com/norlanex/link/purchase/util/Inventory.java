package com.norlanex.link.purchase.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示查询到的持有购买的一览
 */
public class Inventory {
    /**
     * Package-private, so only IabHelper fills it; getAllPurchases returns copies, so changes to
     * the returned list do not reach it.
     */
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    Inventory() {
    }

	/**
	 * 返回所有持有的购买
	 * @return 购买的列表（副本）
	 */
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases); }

    void addPurchase(Purchase p) {
        // Only purchases whose signature IabHelper verified are added.
        mPurchases.add(p);
    }
}
