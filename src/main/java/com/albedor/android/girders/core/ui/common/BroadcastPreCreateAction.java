/*
 * Runtime method annotation naming an action; BroadcastReceivers calls the marked no-argument
 * method once, while scanning, and records that action as pre-created.
 */
package com.albedor.android.girders.core.ui.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface BroadcastPreCreateAction {
    String action();
}
