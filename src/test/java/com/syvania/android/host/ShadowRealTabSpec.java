package com.syvania.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The host's part: gives back the real TabHost.TabSpec. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
