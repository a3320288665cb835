// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk, not served): a sign-in error. The app reads none
// of its members.
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
}
