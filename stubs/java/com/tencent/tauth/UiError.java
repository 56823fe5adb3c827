// Stand-in for QQ sign-in's error (see Tencent.java); the app only logs it.
package com.tencent.tauth;

/**
 * Empty here; the real UiError carries a code, message and detail.
 */
public class UiError {
}
