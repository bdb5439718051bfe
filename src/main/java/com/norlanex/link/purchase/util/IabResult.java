package com.norlanex.link.purchase.util;

/**
 * 表示内购结果
 */
public class IabResult {
    int response;
    String message;

	/**
	 * 构造方法
	 * @param response 内购响应代码
	 * @param message 内购发生信息
	 */
    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message falls back to the description of the code alone. Otherwise the
        // description is appended in parentheses, so the response code stays visible either way.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        }
        else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

	/**
	 * 返回内购响应代码
	 * @return 内购响应代码
	 */
    public int getResponse() { return response; }

	/**
	 * 返回内购发生信息
	 * @return 内购发生信息
	 */
    public String getMessage() { return message; }

    /**
     * 判断是否正常完成
     * @return 如果正常完成返回为true，其他为false
     */
    public boolean isSuccess() { return response == 0; }

    /**
     * 判断是否为失败
     * @return 如果失败返回为true，其他为false
     */
    public boolean isFailure() { return !isSuccess(); }

    /**
     * 返回描述字串
     * @return 描述字串
     */
    public String toString() { return "IabResult: " + getMessage(); }
}
