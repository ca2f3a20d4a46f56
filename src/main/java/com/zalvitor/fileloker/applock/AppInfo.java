/*
 * Mutable pair of a package name and an activity class name that identifies one protected launcher
 * entry.
 */
package com.zalvitor.fileloker.applock;

public class AppInfo {
    public String mPackageName;
    public String mClassName;
}
