package com.ralvilia.telecanvasusb;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static final int orientation_entries = 0x7f030001;

    public static final int orientation_values = 0x7f030002;

    public static final int scale_entries = 0x7f030003;

    public static final int scale_values = 0x7f030004;
  }

  public static final class color {
    private color() {}

    public static final int black = 0x7f060021;

    public static final int grey = 0x7f060064;

    public static final int ic_launcher_background = 0x7f060068;

    public static final int red_200 = 0x7f06027e;

    public static final int red_500 = 0x7f06027f;

    public static final int red_700 = 0x7f060280;

    public static final int white = 0x7f060291;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher_foreground = 0x7f0800e0;

    public static final int splashscreen = 0x7f080134;

    public static final int usb_image_1 = 0x7f080138;

    public static final int usb_image_2 = 0x7f080139;

    public static final int usb_image_3 = 0x7f08013a;

    public static final int usb_image_4 = 0x7f08013b;

    public static final int usb_image_5 = 0x7f08013c;

    public static final int usb_image_6 = 0x7f08013d;
  }

  public static final class id {
    private id() {}

    public static final int action_settings = 0x7f0a0044;

    public static final int appBarLayout = 0x7f0a0053;

    public static final int contentImage = 0x7f0a0083;

    public static final int contentPlayerView = 0x7f0a0085;

    public static final int contentVideo = 0x7f0a0086;

    public static final int image_slider = 0x7f0a0118;

    public static final int noContentTextView = 0x7f0a0179;

    public static final int root = 0x7f0a01a7;

    public static final int settings = 0x7f0a01d2;

    public static final int toolbar = 0x7f0a0224;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0d001c;

    public static final int content_player = 0x7f0d001d;

    public static final int settings_activity = 0x7f0d0092;
  }

  public static final class menu {
    private menu() {}

    public static final int menu_main = 0x7f0f0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f100000;

    public static final int ic_launcher_foreground = 0x7f100001;

    public static final int ic_launcher_round = 0x7f100002;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f12001c;

    public static final int clear_and_copy_title = 0x7f120027;

    public static final int content = 0x7f120029;

    public static final int copy_title = 0x7f12002b;

    public static final int general_header = 0x7f120067;

    public static final int image_delay_title = 0x7f12006a;

    public static final int orientation_title = 0x7f1200cd;

    public static final int title_activity_settings = 0x7f1200dc;
  }

  public static final class style {
    private style() {}

    public static final int Theme_TeleCanvasUSB = 0x7f1302b1;

    public static final int Theme_TeleCanvasUSB_Content = 0x7f1302b2;

    public static final int Theme_TeleCanvasUSB_SplashScreen = 0x7f1302b3;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f150000;

    public static final int data_extraction_rules = 0x7f150001;

    public static final int root_preferences = 0x7f150002;
  }
}
