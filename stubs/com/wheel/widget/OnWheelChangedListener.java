/*
 * Stand-in for the wheel-changed listener of the android-wheel widget the app carried as an
 * obfuscated copy (package com.wheel.widget); no served jar has it. Only the one callback the app
 * implements is here: onChanged(wheel, oldValue, newValue), called when the current item changes.
 */
package com.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
