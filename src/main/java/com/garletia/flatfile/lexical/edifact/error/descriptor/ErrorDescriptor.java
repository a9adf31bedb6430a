package com.garletia.flatfile.lexical.edifact.error.descriptor;

import com.garletia.flatfile.lexical.edifact.error.LexerError;

public interface ErrorDescriptor {

    /**
     * sn is the segment number relative to the enclosing scope; most implementations print sn + 1.
     */
    String buildDetail(boolean isFatal, String errorText,
                       int sn, LexerError lexerError);

    String getPosition();
}
