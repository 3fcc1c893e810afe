/*
 * Shared string constants: the backend base address, header and cookie key/value pairs, the intent
 * extra key that carries a URL, and the scheme and host of the close link.
 */
package com.lanvetia.app;

public interface Constant {
    String BASE_URL = "http://api.backend.example";
    String LATLON = "LATLON";
    String TOKEN = "wuyu_token";
    String K_PLATFORM = "platform";
    String V_PLATFORM = "100";


    String V_VERSION = "1.0";
    String K_VERSION = "version";

    String V_POPUP = "1";
    String K_POPUP = "popup";

    String FROM_URL = "from_url";
    String SCHEMA = "wuyu";
    String HOST_CLOSE = "close";
}
