package com.torlavio.sdk.verify;

/**
 * The login token handed to IMARSDKListener.onAuthResult.
 */
public class UToken {
}
