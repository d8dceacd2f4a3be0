/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.contrarywind.interfaces;

/**
 * An option that names itself in the picker; options that do not implement it show toString().
 */
public interface IPickerViewData {

    String getPickerViewText();
}
