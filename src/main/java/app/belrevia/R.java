package app.belrevia;

public final class R {
    private R() {}

    public static final class string { public static int app_name = 0x7f0e001c; private string() {} }
    public static final class drawable { public static int ic_bg = 0x7f070057; public static int ic_fg = 0x7f07005e; private drawable() {} }
    public static final class mipmap { public static int ic_launcher = 0x7f0c0000; private mipmap() {} }
    public static final class xml { public static int rutas = 0x7f110000; private xml() {} }
}
