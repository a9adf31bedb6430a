/*
 * Lets callers read a format's fill mode and fill character, and ask it for a variant adjusted to
 * a setting key and value.
 */
package com.garletia.flatfile.lexical.parameter;

import com.garletia.flatfile.lexical.TypeFormat;
import com.garletia.flatfile.lexical.TypeFormatConstants;
import com.garletia.flatfile.lexical.settings.SettingsKey;

public interface Mediator {
	TypeFormatConstants.FillMode getFillMode();

	char getFillChar();

	TypeFormat fixFormat(SettingsKey key, Object value);
}
