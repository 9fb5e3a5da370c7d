/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.galnerel.talsatia.zhtw;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.ddad.i2wdemo.permission.C2D_MESSAGE";
  }
}
