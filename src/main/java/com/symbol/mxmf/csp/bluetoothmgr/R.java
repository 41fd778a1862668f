package com.symbol.mxmf.csp.bluetoothmgr;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f020000;

    }

    public static final class attr {
    }

}
