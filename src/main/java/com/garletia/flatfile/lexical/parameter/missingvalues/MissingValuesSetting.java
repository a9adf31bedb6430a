package com.garletia.flatfile.lexical.parameter.missingvalues;

import com.garletia.flatfile.lexical.settings.SettingsFunction;

/** The missing-values setting: a format takes the missing-value character as its fill character. */
public class MissingValuesSetting {
    public SettingsFunction getFunction() {
        return (fill, miss, mediator) -> miss;
    }
}
