package app.ward.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034183;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165301;
    public static int ic_launcher_foreground = 2131165302;
    public static int ic_stat_ward = 2131165303;
    public static int splash = 2131165319;
    public static int ward_botanical_sprig = 2131165323;
    public static int ward_widget_background = 2131165324;
    public static int ward_widget_button = 2131165325;
    public static int ward_widget_button_outline = 2131165326;
    public static int ward_widget_status_chip = 2131165327;

    private drawable() {}
  }

  public static final class id {
    public static int widget_complete = 2131230928;
    public static int widget_last_time = 2131230929;
    public static int widget_last_title = 2131230930;
    public static int widget_next_time = 2131230931;
    public static int widget_next_title = 2131230932;
    public static int widget_progress = 2131230933;
    public static int widget_root = 2131230934;
    public static int widget_snooze = 2131230935;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int ward_widget = 2131427375;
    public static int ward_widget_small = 2131427376;
    public static int ward_widget_wide = 2131427377;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_background = 2131492865;
    public static int ic_launcher_foreground = 2131492866;
    public static int ic_launcher_round = 2131492867;

    private mipmap() {}
  }

  public static final class raw {
    public static int ward_bell = 2131558401;
    public static int ward_chime = 2131558402;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623991;
    public static int gcm_defaultSenderId = 2131623996;
    public static int google_api_key = 2131623997;
    public static int google_app_id = 2131623998;
    public static int google_crash_reporting_api_key = 2131623999;
    public static int google_storage_bucket = 2131624000;
    public static int package_name = 2131624002;
    public static int project_id = 2131624003;
    public static int title_activity_main = 2131624006;
    public static int widget_description = 2131624007;
    public static int widget_medium_name = 2131624008;
    public static int widget_small_name = 2131624009;
    public static int widget_wide_name = 2131624010;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131820544;
    public static int config = 2131820545;
    public static int data_extraction_rules = 2131820546;
    public static int file_paths = 2131820547;
    public static int ward_widget_info = 2131820549;
    public static int ward_widget_small_info = 2131820550;
    public static int ward_widget_wide_info = 2131820551;

    private xml() {}
  }
}
