/*
 * Declares an empty Application subclass with no behaviour of its own.
 */
package com.plugin.melons;

import android.app.Application;

public class LuckyPawApplication extends Application {
}
