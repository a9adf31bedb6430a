package com.garletia.flatfile.lexical.edifact.error.descriptor;

import com.garletia.flatfile.lexical.edifact.error.LexerError;

public interface ErrorDescriptor {

    /**
     * segmentNumber is the segment number relative to the enclosing scope; most implementations print segmentNumber + 1.
     */
    String buildDetail(boolean isFatal, String errorText,
                       int segmentNumber, LexerError lexerError);

    String getPosition();
}
