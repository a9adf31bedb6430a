package com.garletia.flatfile.lexical.settings;

import com.garletia.flatfile.lexical.parameter.Mediator;

/** Gives the new value of a setting of a format from its fill character and the missing-value character. */
public interface SettingsFunction {
    Object apply(char fill, char miss, Mediator mediator);
}
