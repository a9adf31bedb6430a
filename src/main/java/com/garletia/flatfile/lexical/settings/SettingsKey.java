package com.garletia.flatfile.lexical.settings;

/** Key of a setting that can change a format. */
public interface SettingsKey {
    String name();
}
