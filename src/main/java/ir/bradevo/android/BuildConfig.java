package ir.bradevo.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "ir.bradevo.android";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 2018;

    public static final String VERSION_NAME = "2.1.8";

    public static final String API_BASE = "https://app-host.example/api";

    public static final String UPDATE_MANIFEST_URL = "https://app-host.example/files/v.json";

    public static final String UI_CATALOG_URL = "https://app-host.example/files/ui.json";

}
