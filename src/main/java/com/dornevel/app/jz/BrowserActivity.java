package com.dornevel.app.jz;

import android.app.Activity;

public class BrowserActivity extends Activity {
}
