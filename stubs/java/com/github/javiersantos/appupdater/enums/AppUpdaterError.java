// Stand-in for the app-store update checker's error kinds.
package com.github.javiersantos.appupdater.enums;

/**
 * Only one kind here; the library's enum has several others.
 */
public enum AppUpdaterError {
    STORE_NOT_AVAILABLE
}
