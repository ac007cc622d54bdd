package xyz.ixberix.teletune;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f03000f;

    public static int md_theme_dark_background = 0x7f030010;

    public static int md_theme_dark_onBackground = 0x7f030011;

    public static int md_theme_dark_onPrimary = 0x7f030012;

    public static int md_theme_dark_onPrimaryContainer = 0x7f030013;

    public static int md_theme_dark_onSecondary = 0x7f030014;

    public static int md_theme_dark_onSecondaryContainer = 0x7f030015;

    public static int md_theme_dark_onSurface = 0x7f030016;

    public static int md_theme_dark_onSurfaceVariant = 0x7f030017;

    public static int md_theme_dark_onTertiary = 0x7f030018;

    public static int md_theme_dark_onTertiaryContainer = 0x7f030019;

    public static int md_theme_dark_outline = 0x7f03001a;

    public static int md_theme_dark_outlineVariant = 0x7f03001b;

    public static int md_theme_dark_primary = 0x7f03001c;

    public static int md_theme_dark_primaryContainer = 0x7f03001d;

    public static int md_theme_dark_secondary = 0x7f03001e;

    public static int md_theme_dark_secondaryContainer = 0x7f03001f;

    public static int md_theme_dark_surface = 0x7f030020;

    public static int md_theme_dark_surfaceContainer = 0x7f030021;

    public static int md_theme_dark_surfaceContainerHigh = 0x7f030022;

    public static int md_theme_dark_surfaceContainerHighest = 0x7f030023;

    public static int md_theme_dark_surfaceContainerLow = 0x7f030024;

    public static int md_theme_dark_surfaceContainerLowest = 0x7f030025;

    public static int md_theme_dark_surfaceVariant = 0x7f030026;

    public static int md_theme_dark_tertiary = 0x7f030027;

    public static int md_theme_dark_tertiaryContainer = 0x7f030028;

    public static int md_theme_light_background = 0x7f030029;

    public static int md_theme_light_onBackground = 0x7f03002a;

    public static int md_theme_light_onPrimary = 0x7f03002b;

    public static int md_theme_light_onPrimaryContainer = 0x7f03002c;

    public static int md_theme_light_onSecondary = 0x7f03002d;

    public static int md_theme_light_onSecondaryContainer = 0x7f03002e;

    public static int md_theme_light_onSurface = 0x7f03002f;

    public static int md_theme_light_onSurfaceVariant = 0x7f030030;

    public static int md_theme_light_onTertiary = 0x7f030031;

    public static int md_theme_light_onTertiaryContainer = 0x7f030032;

    public static int md_theme_light_outline = 0x7f030033;

    public static int md_theme_light_outlineVariant = 0x7f030034;

    public static int md_theme_light_primary = 0x7f030035;

    public static int md_theme_light_primaryContainer = 0x7f030036;

    public static int md_theme_light_secondary = 0x7f030037;

    public static int md_theme_light_secondaryContainer = 0x7f030038;

    public static int md_theme_light_surface = 0x7f030039;

    public static int md_theme_light_surfaceContainer = 0x7f03003a;

    public static int md_theme_light_surfaceContainerHigh = 0x7f03003b;

    public static int md_theme_light_surfaceContainerHighest = 0x7f03003c;

    public static int md_theme_light_surfaceContainerLow = 0x7f03003d;

    public static int md_theme_light_surfaceContainerLowest = 0x7f03003e;

    public static int md_theme_light_surfaceVariant = 0x7f03003f;

    public static int md_theme_light_tertiary = 0x7f030040;

    public static int md_theme_light_tertiaryContainer = 0x7f030041;

    public static int memphis_black = 0x7f030042;

    public static int memphis_blue = 0x7f030043;

    public static int memphis_card_bg = 0x7f030044;

    public static int memphis_card_dark = 0x7f030045;

    public static int memphis_cream = 0x7f030046;

    public static int memphis_gray = 0x7f030047;

    public static int memphis_gray_light = 0x7f030048;

    public static int memphis_orange = 0x7f030049;

    public static int memphis_pink = 0x7f03004a;

    public static int memphis_purple = 0x7f03004b;

    public static int memphis_teal = 0x7f03004c;

    public static int memphis_white = 0x7f03004d;

    public static int memphis_yellow = 0x7f03004e;

    public static int widget_artwork_bg = 0x7f030056;

    public static int widget_artwork_stroke = 0x7f030057;

    public static int widget_background = 0x7f030058;

    public static int widget_background_stroke = 0x7f030059;

    public static int widget_badge_bg = 0x7f03005a;

    public static int widget_badge_text = 0x7f03005b;

    public static int widget_btn_control_bg = 0x7f03005c;

    public static int widget_btn_control_icon = 0x7f03005d;

    public static int widget_btn_play_bg = 0x7f03005e;

    public static int widget_btn_play_icon = 0x7f03005f;

    public static int widget_progress_track = 0x7f030060;

    public static int widget_text_primary = 0x7f030061;

    public static int widget_text_secondary = 0x7f030062;

    public static int widget_vinyl_disc_bg = 0x7f030063;

    public static int widget_vinyl_disc_stroke = 0x7f030064;

    public static int widget_vinyl_ring_bg = 0x7f030065;

    private color() {}
  }

  public static final class drawable {
    public static int ic_widget_album_placeholder = 0x7f05001c;

    public static int ic_widget_logo = 0x7f05001d;

    public static int ic_widget_next = 0x7f05001e;

    public static int ic_widget_pause = 0x7f05001f;

    public static int ic_widget_play = 0x7f050020;

    public static int ic_widget_prev = 0x7f050021;

    public static int splash_background = 0x7f05007b;

    public static int widget_album_art_bg = 0x7f05007c;

    public static int widget_background = 0x7f05007d;

    public static int widget_badge_bg = 0x7f05007e;

    public static int widget_btn_control_bg = 0x7f05007f;

    public static int widget_btn_play_bg = 0x7f050080;

    public static int widget_mini_art_bg = 0x7f050081;

    public static int widget_mini_bg = 0x7f050082;

    public static int widget_preview = 0x7f050083;

    public static int widget_preview_mini = 0x7f050084;

    public static int widget_preview_vinyl = 0x7f050085;

    public static int widget_progress_bar = 0x7f050086;

    public static int widget_vinyl_bg = 0x7f050087;

    public static int widget_vinyl_center_ring = 0x7f050088;

    public static int widget_vinyl_disc = 0x7f050089;

    private drawable() {}
  }

  public static final class id {
    public static int widget_album_art = 0x7f060067;

    public static int widget_album_container = 0x7f060068;

    public static int widget_badge = 0x7f060069;

    public static int widget_btn_next = 0x7f06006a;

    public static int widget_btn_play_pause = 0x7f06006b;

    public static int widget_btn_prev = 0x7f06006c;

    public static int widget_mini_album_art = 0x7f06006d;

    public static int widget_mini_album_container = 0x7f06006e;

    public static int widget_mini_btn_next = 0x7f06006f;

    public static int widget_mini_btn_play_pause = 0x7f060070;

    public static int widget_mini_btn_prev = 0x7f060071;

    public static int widget_mini_progress = 0x7f060072;

    public static int widget_mini_root = 0x7f060073;

    public static int widget_mini_track_artist = 0x7f060074;

    public static int widget_mini_track_title = 0x7f060075;

    public static int widget_progress = 0x7f060076;

    public static int widget_root = 0x7f060077;

    public static int widget_track_artist = 0x7f060078;

    public static int widget_track_title = 0x7f060079;

    public static int widget_vinyl_album_art = 0x7f06007a;

    public static int widget_vinyl_art_container = 0x7f06007b;

    public static int widget_vinyl_btn_next = 0x7f06007c;

    public static int widget_vinyl_btn_play_pause = 0x7f06007d;

    public static int widget_vinyl_btn_prev = 0x7f06007e;

    public static int widget_vinyl_disc_container = 0x7f06007f;

    public static int widget_vinyl_root = 0x7f060080;

    public static int widget_vinyl_track_artist = 0x7f060081;

    public static int widget_vinyl_track_title = 0x7f060082;

    private id() {}
  }

  public static final class layout {
    public static int widget_teletune = 0x7f08001a;

    public static int widget_teletune_mini = 0x7f08001b;

    public static int widget_teletune_vinyl = 0x7f08001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_foreground = 0x7f090001;

    public static int ic_launcher_round = 0x7f090002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;

    public static int notifications_back = 0x7f0a0097;

    public static int playback_notification_channel_desc = 0x7f0a007e;

    public static int playback_notification_channel_name = 0x7f0a007f;

    public static int playlists_download_all = 0x7f0a009a;

    public static int playlists_play_all = 0x7f0a0098;

    public static int playlists_shuffle_play = 0x7f0a0099;

    public static int widget_default_artist = 0x7f0a008c;

    public static int widget_description = 0x7f0a008d;

    public static int widget_mini_description = 0x7f0a008e;

    public static int widget_mini_name = 0x7f0a008f;

    public static int widget_name = 0x7f0a0090;

    public static int widget_next = 0x7f0a0091;

    public static int widget_no_track = 0x7f0a0092;

    public static int widget_play_pause = 0x7f0a0093;

    public static int widget_prev = 0x7f0a0094;

    public static int widget_vinyl_description = 0x7f0a0095;

    public static int widget_vinyl_name = 0x7f0a0096;

    private string() {}
  }

  public static final class style {
    public static int Theme_TeleTune = 0x7f0b000f;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0d0000;

    public static int widget_teletune_info = 0x7f0d0001;

    public static int widget_teletune_mini_info = 0x7f0d0002;

    public static int widget_teletune_vinyl_info = 0x7f0d0003;

    private xml() {}
  }
}
