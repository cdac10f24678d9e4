package app.belrevia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.belrevia";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE = "${api.base}";
  public static final String SUPABASE_URL = "${supabase.url}";
  public static final String SUPABASE_ANON_KEY = "${supabase.anon.key}";
  public static final String VERSION_NAME = "1.3";
  public static final int VERSION_CODE = 4;
}
