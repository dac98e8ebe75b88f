package com.albedor.android.girders.core.ui.activity;

/**
 * Extends the {@link DelegatesSupportActivity} to support the default girders use case.
 */
public class GirdersActivity extends DelegatesSupportActivity {

}
