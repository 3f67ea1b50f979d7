/*
 * A fixed pairing of a key code with its label. ShuffledKeyboardHelper uses these pairs to draw
 * digits without replacement and then write them back onto the keys.
 */
package com.calmeza.paysafeinputlib;

/**
 * 用来辅助shuffle的键盘标签
 *
 */
public final class KeyLabelPair {

    /**
     * 键盘码
     */
    private Integer keyCode;
    /**
     * 键盘上的标签
     */
    private String label;

    /**
     * 构造
     */
    public KeyLabelPair(Integer keyCode, String label) {
        this.keyCode = keyCode;
        this.label = label;
    }

    /**
     * @return the keyCode
     */
    public final Integer getKeyCode() {
        return this.keyCode;
    }

    /**
     * @return the label
     */
    public final String getLabel() {
        return this.label;
    }
}
