/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * Told the chosen position of each level when the picker is confirmed.
 */
public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int options2, int options3, View v);
}
