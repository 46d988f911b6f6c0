package com.telvator.bfglib;

import android.app.Activity;

/**
 * Stand-in for the publisher SDK's base activity, which no registry here serves: a plain
 * Activity.
 */
public class bfgActivity extends Activity {
}
