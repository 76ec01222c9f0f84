package com.beldelin.platform.android;

import android.net.Uri;

/**
 * Settings: the application's meta-data named "Beldelin." + name.
 */
public class BeldelinConf {
    private static final BeldelinConf CONF = new BeldelinConf();
    private final Api updateApi = new Api("app.update");

    public static BeldelinConf getConf() {
        return CONF;
    }

    /**
     * String.valueOf of the setting, so a missing one reads "null".
     */
    public static String getParam(String name) {
        return String.valueOf(BeldelinProxy.getInstance().getMetaData().get("Beldelin." + name));
    }

    public Api getUpdateApi() {
        return updateApi;
    }

    public static class Api {
        private final String act;

        Api(String act) {
            this.act = act;
        }

        /**
         * The platform API's url for this act, or "" when no API url is set.
         */
        public String getUrl() {
            return "null".equals(getParam("apiUrl")) ? "" : Beldelin.apiUrl(act);
        }

        /**
         * The url with the named settings ("location,lang,pid") as query parameters.
         */
        public String getUrl(String names) {
            StringBuilder url = new StringBuilder(getUrl());
            for (String name : names.split(",")) {
                String value = "pid".equals(name) ? Beldelin.getProductId() : getParam(name);
                url.append('&').append(name).append('=').append(Uri.encode(value));
            }
            return url.toString();
        }
    }
}
