package com.dornevel.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host shadow: lets TabHost start its tabs' Intents, as on a device. */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
