package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's IUiListener: not the real SDK; how the share stand-ins answer.
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
