/*
 * Holds one dictionary entry: an id, its value, an int isEffective flag and bigGsdm, with no logic
 * beyond the accessors.
 */
package com.dalvetra.salesassistant.domain;

public class Dictionary {

    /**
     * 主键ID
     */
    private String id;

    /**
     * 字典值
     */
    private String dictValue;

    /**
     * An int that defaults to 0 when unset; the class does not limit it to 0 or 1.
     */
    private int isEffective;

    public Dictionary() {
    }

    /**
     * Leaves isEffective at 0 and bigGsdm null until their setters are called.
     */
    public Dictionary(String id, String dictValue) {
        this.id = id;
        this.dictValue = dictValue;
    }

    public String getDictValue() {
        return dictValue;
    }

    public void setDictValue(String dictValue) {
        this.dictValue = dictValue;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBigGsdm() {
        return bigGsdm;
    }

    public void setBigGsdm(String bigGsdm) {
        this.bigGsdm = bigGsdm;
    }

    /**
     * 企业集团编码
     */
    private String bigGsdm;

    public int getIsEffective() {
        return isEffective;
    }

    public void setIsEffective(int isEffective) {
        this.isEffective = isEffective;
    }
}
