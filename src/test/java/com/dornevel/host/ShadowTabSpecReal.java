package com.dornevel.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host shadow: keeps TabHost.TabSpec's own behaviour. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
