package com.syvania.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** The host's part: gives back the real TabHost in place of Robolectric's list of tabs. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
