// Stand-in for the Tencent Open SDK's UiError (QQ sign-in service, not available here): a failed login.
package com.tencent.tauth;

public class UiError {
}
