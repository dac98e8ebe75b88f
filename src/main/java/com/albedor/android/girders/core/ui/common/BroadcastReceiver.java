/*
 * Runtime method annotation naming a local broadcast action; BroadcastReceivers registers a
 * receiver that calls the marked method with each matching Intent.
 */
package com.albedor.android.girders.core.ui.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface BroadcastReceiver {
    String action();
}
