package com.norlanex.link.purchase.util;

/**
 * 抛出内购异常
 */
public class IabException extends Exception {
    IabResult result;

	/**
	 * 构造方法
	 * @param r 发生错误时使用IabHelper返回的结果
	 */
    public IabException(IabResult r) {
        // Leaves the cause unset; the message still comes from r.
        this(r, null);
    }

	/**
	 * 构造方法
	 * @param response 内购服务返回的响应代码
	 * @param message 异常发生信息
	 */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

	/**
	 * 构造方法
	 * @param r 发生错误时使用IabHelper返回的结果
	 * @param cause 异常的根源
	 */
    public IabException(IabResult r, Exception cause) {
        // r must not be null: its message is read here, and the same object is kept for getResult.
        super(r.getMessage(), cause);
        result = r;
    }

	/**
	 * 构造方法
	 * @param response 内购服务返回的响应代码
	 * @param message 异常发生信息
	 * @param cause 异常的根源
	 */
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

	/**
	 * 返回发生错误时IabHelper的结果
	 * @return IabHelper的结果
	 */
    public IabResult getResult() { return result; }
}
