/*
 * Plain holder of package name, boxed version code and version name.
 */
package com.bribetra.sdk.request.info;

public class AppInfo {

    public String packageName;
    public Integer versionCode;
    public String versionName;
}
