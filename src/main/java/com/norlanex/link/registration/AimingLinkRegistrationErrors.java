package com.norlanex.link.registration;

import android.app.Activity;

import com.norlanex.link.R;
import com.norlanex.link.common.request.ErrorResponse;

import retrofit.RetrofitError;

public interface AimingLinkRegistrationErrors {
	/** 定义错误代码 */
	public enum RegistrationError {
		/**
		 * Entry order matters: fromRetrofitError takes the first match, and an empty urlPath is
		 * contained in every URL, so these first entries match any URL whose status equals theirs
		 * and whose body error content equals "".
		 */
		NOERROR(200, "", "", R.string.linklib_ok),
		NETWORK_ERROR(500, "", "", R.string.linklib_registration_network_error),
		ALREADY_CODE_GENERATED(409, "/auth/registration", "auth/already_code_generated", R.string.linklib_registration_already_code_generated),
		INVALID_EMAIL_FORMAT(400, "/auth/registration", "auth/invalid_email_format", R.string.linklib_registration_invalid_email_format),
		EMAIL_ALREADY_USED(400, "/auth/registration", "auth/email_already_used", R.string.linklib_registration_email_already_used),
		UNKNOWN_ON_REGISTER(500, "/auth/registration", "", R.string.linklib_registration_unknown_error),
		NOT_FOUND_ON_REGENERATE(404, "/auth/registration/regenerate", "not_found", R.string.linklib_registration_regenerate_notfound),
		UNKNOWN_ON_REGENERATE(500, "/auth/registration/regenerate", "", R.string.linklib_registration_regenerate_unknown_error),
		NOT_FOUND_ON_DELETE(404, "/auth/registration/delete", "not_found", R.string.linklib_registration_delete_notfound),
		UNKNOWN_ON_DELETE(500, "/auth/registration/delete", "", R.string.linklib_registration_delete_unknown_error),
		AUTHENTICATION_FAILED(400, "/auth/registration/restore", "auth/authentication_failed", R.string.linklib_registration_restore_authentication_failed),
		UNKNOWN_ON_RESTORE(500, "/auth/registration/restore", "", R.string.linklib_registration_restore_unknown_error);
		/** 状态代码 */
		private int statusCode;
		/** URL路径 */
		private String urlPath;
		/** 错误代码 */
		private String errorCode;
		/** 信息资源ID */
		private int messageResId;
	
		public int getStatusCode() {
			return statusCode;
		}
	
		public String getErrorCode() {
			return errorCode;
		}
	
		/** 构造方法 */
		private RegistrationError(int statusCode, String urlPath, String errorCode, int messageResId) {
			this.statusCode = statusCode;
			this.urlPath = urlPath;
			this.errorCode = errorCode;
			this.messageResId = messageResId;
		}
		/**
		 * 返回信息以显示对话框
		 * @param activity
		 * @return
		 */
		public String getMessage(Activity activity) {
			// messageResId must name a string resource, or getString throws.
			return activity.getString(messageResId);
		}
	
		/**
		 * 识别错误代码
		 * @param error
		 * @return
		 */
		public static RegistrationError fromRetrofitError(RetrofitError error) {
			// Kept if the response arrives but no entry matches code, status and path.
			RegistrationError ret = NETWORK_ERROR;
	
			// 通信错误 - 否则通常是ErrorCode客户端错误
			if (error.getResponse() == null) {
				ret = NETWORK_ERROR;
			} else {
			    try{
				    for (RegistrationError re : values()) {
				        // A body that cannot be parsed, or that has null error content, throws
				        // here and is handled by the catch below.
				        ErrorResponse r = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
				        // All must hold: error content equal to errorCode, status equal to
				        // statusCode and urlPath contained in the request URL.
				        if (r.getErrorContent().equals(re.errorCode) &&
				        		error.getResponse().getStatus() == re.statusCode &&
				        		error.getResponse().getUrl().contains(re.urlPath)) {
				            ret = re;
				            break;
				        }
				    }
			    }catch(Exception ex){
			    	ret = NETWORK_ERROR;
			    	// Most specific paths are tested first, because "/auth/registration" is
			    	// contained in every other path. Testing it earlier would map restore, delete
			    	// and regenerate failures to UNKNOWN_ON_REGISTER.
			    	if(error.getResponse().getUrl().contains("/auth/registration/restore")){
			    		ret = UNKNOWN_ON_RESTORE;
			    	}else if(error.getResponse().getUrl().contains("/auth/registration/delete")){
			    		ret = UNKNOWN_ON_DELETE;
			    	}else if(error.getResponse().getUrl().contains("/auth/registration/regenerate")){
			    		ret = UNKNOWN_ON_REGENERATE;
			    	}else if(error.getResponse().getUrl().contains("/auth/registration")){
			    		ret = UNKNOWN_ON_REGISTER;
			    	}
			    }
			}
			return ret;
		}
	}
}
