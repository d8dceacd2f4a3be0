package com.dalvetra.salesassistant.domain;

/**
 * Describes how one bill form field is configured: its field, display and default names, a type
 * and a second type, plus headId and menuUrl. Display, edit and required settings each have a
 * ...Tag int and a matching ...IsSystem int. The class only stores these values; what they mean
 * and how each pair combines is left to the code that reads them.
 */
public class BillFieldConfig {

    private String fieldName;
    /**
     * Stored as ints rather than booleans, so any value is accepted, and 0 is the default when a
     * source omits the field.
     */
    private int displayTag;
    private String displayName;
    private int editTag;
    private int requiredTag;
    private String headId;
    private int editIsSystem;
    private int requiredIsSystem;
    private String menuUrl;
    private int displayIsSystem;
    private int fieldSecondType;
    /**
     * defaultName sits beside displayName, but neither is used as a fallback for the other here.
     */
    private String defaultName;
    /**
     * fieldType and fieldSecondType are independent ints, and nothing checks that they form a
     * valid pair.
     */
    private int fieldType;

    public int getRequiredIsSystem() {
        return requiredIsSystem;
    }

    public void setRequiredIsSystem(int requiredIsSystem) {
        this.requiredIsSystem = requiredIsSystem;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getDisplayTag() {
        return displayTag;
    }

    public void setDisplayTag(int displayTag) {
        this.displayTag = displayTag;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getEditTag() {
        return editTag;
    }

    public void setEditTag(int editTag) {
        this.editTag = editTag;
    }

    public String getHeadId() {
        return headId;
    }

    public void setHeadId(String headId) {
        this.headId = headId;
    }

    public int getEditIsSystem() {
        return editIsSystem;
    }

    public void setEditIsSystem(int editIsSystem) {
        this.editIsSystem = editIsSystem;
    }

    public String getMenuUrl() {
        return menuUrl;
    }

    public void setMenuUrl(String menuUrl) {
        this.menuUrl = menuUrl;
    }

    public int getDisplayIsSystem() {
        return displayIsSystem;
    }

    public void setDisplayIsSystem(int displayIsSystem) {
        this.displayIsSystem = displayIsSystem;
    }

    public int getFieldSecondType() {
        return fieldSecondType;
    }

    public void setFieldSecondType(int fieldSecondType) {
        this.fieldSecondType = fieldSecondType;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public int getRequiredTag() {
        return requiredTag;
    }

    public void setRequiredTag(int requiredTag) {
        this.requiredTag = requiredTag;
    }
}
