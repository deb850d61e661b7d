package com.pelmenia.gestiondevises;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int icon_navy=0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int gav_devises_icon=0x7f040000;

    public static int gav_devises_logo_transparent=0x7f040001;

    public static int ic_launcher_background=0x7f040008;

    public static int ic_launcher_foreground=0x7f040009;

    public static int login_header=0x7f04000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f080000;

    public static int ic_launcher_round=0x7f080001;
  }

  public static final class style {
    private style() {}

    public static int Theme_GestionDevises=0x7f0a000a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f0c0000;
  }
}
