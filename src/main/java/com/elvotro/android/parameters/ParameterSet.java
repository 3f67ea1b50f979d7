/*
 * Holds five String slots, first through fifth, each set and read as plain text with no checks or
 * conversion.
 */
package com.elvotro.android.parameters;

public class ParameterSet {

    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;

    public String getFirst() {
        return this.first;
    }

    /**
     * Setter parameter names differ from the field names; each setter writes the field its method
     * name gives, here first.
     */
    public void setFirst(String amp) {
        this.first = amp;
    }

    public String getSecond() {
        return this.second;
    }

    public void setSecond(String delay) {
        this.second = delay;
    }

    public String getThird() {
        return this.third;
    }

    public void setThird(String state) {
        this.third = state;
    }

    public String getFourth() {
        return this.fourth;
    }

    public void setFourth(String train) {
        this.fourth = train;
    }

    public String getFifth() {
        return this.fifth;
    }

    public void setFifth(String supple) {
        this.fifth = supple;
    }

}
