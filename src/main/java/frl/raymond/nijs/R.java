package frl.raymond.nijs;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_all_inbox = 0x7f040000;

    public static int ic_back = 0x7f040001;

    public static int ic_check = 0x7f040008;

    public static int ic_done_all = 0x7f040009;

    public static int ic_expand_less = 0x7f04000a;

    public static int ic_expand_more = 0x7f04000b;

    public static int ic_folder = 0x7f04000c;

    public static int ic_inbox = 0x7f04000d;

    public static int ic_launcher_foreground = 0x7f04000e;

    public static int ic_launcher_monochrome = 0x7f04000f;

    public static int ic_more = 0x7f040010;

    public static int ic_open_in_new = 0x7f040011;

    public static int ic_refresh = 0x7f040012;

    public static int ic_rss = 0x7f040013;

    public static int ic_share = 0x7f040014;

    public static int ic_star = 0x7f040015;

    public static int ic_star_outline = 0x7f040016;

    public static int ic_unread = 0x7f040017;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090003;

    private string() {}
  }

  public static final class style {
    public static int Theme_Nijs = 0x7f0a0009;

    private style() {}
  }
}
