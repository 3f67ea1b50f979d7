/*
 * Tests whether a model string contains any listed entry, case-sensitively, as a substring.
 */
package com.elvotro.cswiper4;

public class ModelMatcher
{
  public static String[] models = { "HTC ONE X 4", "XIAOMI" };

  public static boolean matchesModel(String model)
  {
    boolean found = false;
    for (String m : models) {
      if (model.contains(m)) {
        found = true;
        break;
      }
    }
    return found;
  }
}
