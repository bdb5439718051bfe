package com.norlanex.link.purchase.util;

/**
 * 用于表示Base64解码异常的类
 */
public class Base64DecoderException extends Exception {
	/** 构造方法 */
    public Base64DecoderException() {
        super();
    }

	/**
	 * 构造方法
	 * @param s 异常覚え書き
	 */
    public Base64DecoderException(String s) {
        // Message-only form; no cause is chained.
        super(s);
    }
}
