/*
 * One entry with a label, a numeric value and level and position numbers, held as plain fields
 * with no logic beyond a null-safe label getter.
 */
package com.dalvetra.salesassistant.domain;

public class AssetNew {
    private int keyLevel;
    private String keyName;
    private double value;
    private String needTab;

    public int getKeyLevel() {
        return keyLevel;
    }

    public void setKeyLevel(int keyLevel) {
        this.keyLevel = keyLevel;
    }

    public String getKeyName() {
        // Returns "" instead of null, so callers can display or concatenate the name without a
        // null check.
        return keyName==null?"":keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getNeedTab() {
        return needTab;
    }

    public void setNeedTab(String needTab) {
        this.needTab = needTab;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
    /**
     * levelTwoNo is an int while firstLevelNo is a String, so the two position values are not
     * compared the same way.
     */
    private int levelTwoNo;
    private String firstLevelNo;

    public int getLevelTwoNo() {
        return levelTwoNo;
    }

    public void setLevelTwoNo(int levelTwoNo) {
        this.levelTwoNo = levelTwoNo;
    }

    public String getFirstLevelNo() {
        return firstLevelNo;
    }

    public void setFirstLevelNo(String firstLevelNo) {
        this.firstLevelNo = firstLevelNo;
    }
}
