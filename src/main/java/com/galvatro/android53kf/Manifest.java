/*
 * Exposes the app's custom push-receive permission name as a string constant.
 */
package com.galvatro.android53kf;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.galvatro.android53kf.permission.MIPUSH_RECEIVE";
  }
}
