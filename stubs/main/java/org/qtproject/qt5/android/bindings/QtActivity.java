package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Host stand-in for Qt for Android's QtActivity, which is not served: a plain Activity. On a device
 * the real one loads the Qt program, whose screens call AppActivity's public methods.
 */
public class QtActivity extends Activity
{
}
