/*
 * Carries the server's latest-version data and decides whether to offer an upgrade by comparing it
 * with the installed version code.
 */
package com.bravario.car.model.item.gson;

import com.bravario.car.util.Utils;

public class Gson_OTA {
    public int server_version;            // json字段:"server_version"

    public String new_version_name;        // json字段:"new_version_name"

    public String new_version_desc;        // json字段: "new_version_desc"

    public String download_url;            // json字段: "download_url"

    @Override
    public String toString() {
        return "{ server_version:" + server_version + ", new_version_name:" + new_version_name + ", new_version_desc:" + new_version_desc + ", download_url" + download_url + " }";
    }

    /**
     * True only when server_version is strictly greater, e.g. installed 12 with server 13 gives
     * true, while 13 with 13 gives false.
     */
    public boolean isUpgradable() {
        return Utils.Version.getVersionCode() < server_version;
    }
}
