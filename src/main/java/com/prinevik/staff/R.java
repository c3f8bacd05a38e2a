package com.prinevik.staff;

/** @noinspection ALL */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher=0x7f040006;
    private drawable() {}
  }

  public static final class style {
    public static int Theme_StaffApp=0x7f09000a;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config=0x7f0b0000;
    private xml() {}
  }
}
