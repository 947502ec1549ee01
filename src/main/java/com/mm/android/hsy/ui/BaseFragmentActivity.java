package com.mm.android.hsy.ui;

import android.support.v4.app.FragmentActivity;

/**
 * The base of the app's screens.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
