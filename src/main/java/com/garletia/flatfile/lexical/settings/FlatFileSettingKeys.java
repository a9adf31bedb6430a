package com.garletia.flatfile.lexical.settings;

/** Settings of flat-file formats. */
public enum FlatFileSettingKeys implements SettingsKey {
    MISSING_VALUES
}
