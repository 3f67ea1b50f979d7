/*
 * Plain holder for three string values, each with a getter and setter. The fields are also public,
 * so callers can skip the accessors, and nothing sets defaults or checks values.
 */
package com.elvotro.cswiper4;

public class DeviceInfo2
{
  public String firstValue;
  public String secondValue;
  public String thirdValue;

  public String getFirstValue()
  {
    return this.firstValue;
  }

  public void setFirstValue(String firstValue) {
    this.firstValue = firstValue;
  }

  public String getSecondValue() {
    return this.secondValue;
  }

  public void setSecondValue(String secondValue) {
    this.secondValue = secondValue;
  }

  public String getThirdValue() {
    return this.thirdValue;
  }

  public void setThirdValue(String thirdValue) {
    this.thirdValue = thirdValue;
  }
}
