/*
 * Immutable holder of one store product's listing fields, set once in the constructor and read
 * through getters. Every value, including price and priceAmountMicros, is kept as a String, so
 * callers must parse any numbers themselves.
 */
package com.norlanex.link.purchase.model;

public class ProductInfo {
    private String productId;
    private String price;
    private String title;
    private String description;
    private String priceCurrencyCode;
    private String priceAmountMicros;

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /**
     * Arguments are stored as given, with no validation, so a null argument comes back as null
     * from its getter.
     */
    public ProductInfo(String productId, String price, String title, String description, String priceCurrencyCode,
                       String priceAmountMicros) {

        this.productId = productId;
        this.price = price;
        this.title = title;
        this.description = description;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }
}
