package ru.nornetia.vk.scanner;

/** Application resource identifiers. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int mir_vracha = 2131230822;
    private drawable() {}
  }

  public static final class font {
    public static int manrope_regular = 2131296259;
    public static int manrope_medium = 2131296258;
    public static int manrope_semibold = 2131296260;
    public static int manrope_bold = 2131296256;
    public static int manrope_extrabold = 2131296257;
    public static int unbounded_semibold = 2131296261;
    private font() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    private string() {}
  }

  public static final class xml {
    public static int mir_update_paths = 2131820544;
    public static int no_backup = 2131820545;
    private xml() {}
  }
}
