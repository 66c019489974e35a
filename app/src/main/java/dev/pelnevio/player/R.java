package dev.pelnevio.player;

public final class R {
  private R() {
  }

  public static final class color {
    public static int pelnevio_bg_card = 2131099706;

    public static int pelnevio_bg_card_alt = 2131099707;

    public static int pelnevio_bg_deep = 2131099708;

    public static int pelnevio_black = 2131099709;

    public static int pelnevio_border = 2131099710;

    public static int pelnevio_border_electric = 2131099711;

    public static int pelnevio_cyan = 2131099712;

    public static int pelnevio_electric = 2131099713;

    public static int pelnevio_electric_dark = 2131099714;

    public static int pelnevio_electric_light = 2131099715;

    public static int pelnevio_red = 2131099716;

    public static int pelnevio_text_muted = 2131099717;

    public static int pelnevio_text_primary = 2131099718;

    public static int pelnevio_text_secondary = 2131099719;

    public static int pelnevio_yellow = 2131099720;

    private color() {
    }
  }

  public static final class drawable {
    public static int banner = 2131230799;

    public static int pelnevio_logo = 2131230827;

    public static int ic_launcher_background = 2131230917;

    public static int ic_launcher_foreground = 2131230918;

    public static int slate_fallback = 2131231008;

    public static int splash_background = 2131231009;

    public static int splash_branding = 2131231010;

    public static int splash_logo = 2131231011;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131755036;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_PelnevioPlayer = 2131820852;

    public static int Theme_PelnevioPlayer_Kiosk = 2131820853;

    private style() {
    }
  }

  public static final class xml {
    public static int device_admin_policies = 2131951616;

    public static int network_security_config = 2131951617;

    private xml() {
    }
  }
}
