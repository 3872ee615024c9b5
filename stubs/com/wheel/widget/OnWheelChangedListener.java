/*
 * Stand-in for the wheel-changed listener of the android-wheel widget the app carried as an
 * obfuscated copy (package com.wheel.widget); no served jar has these names. Only the one callback
 * the app implements is here: a(wheel, oldValue, newValue), called when the current item changes.
 */
package com.wheel.widget;

public interface OnWheelChangedListener {
    void a(WheelView wheel, int oldValue, int newValue);
}
