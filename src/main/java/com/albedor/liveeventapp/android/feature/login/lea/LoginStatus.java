/*
 * Login outcome type with a single SUCCESS constant.
 */
package com.albedor.liveeventapp.android.feature.login.lea;

public enum LoginStatus {
    SUCCESS
}
