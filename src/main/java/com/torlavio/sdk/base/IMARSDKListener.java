/*
 * Callbacks a game implements and registers through MARSDK.setSDKListener; of these, MARSDK itself
 * calls only onResult, with a code and a message.
 */
package com.torlavio.sdk.base;

import com.torlavio.sdk.verify.UToken;

/**
 * Hears the results that MARSDK hands on.
 */
public interface IMARSDKListener {

    void onLoginResult(String result);

    void onSwitchAccount(String result);

    void onRedeemResult(String result);

    void onLogout();

    void onAuthResult(UToken result);

    void onPayResult(int ret, String msg);

    void onResult(int ret, String msg);
}
