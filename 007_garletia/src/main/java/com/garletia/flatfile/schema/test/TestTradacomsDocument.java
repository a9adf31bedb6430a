package com.garletia.flatfile.schema.test;

import com.garletia.flatfile.schema.tools.DocumentTest$;
import com.garletia.flatfile.schema.tradacoms.TradacomsFormConverter$;

public class TestTradacomsDocument {

    /**
     * Takes exactly two arguments, schema path then file path; any other count throws.
     */
    public static void main(String args[]) {
        if (args.length < 2)
            throw new IllegalArgumentException( "Missing required argument(s): schema-path file-path" );

        if (args.length > 2)
            throw new IllegalArgumentException( "Too many argument(s): schema-path file-path" );

        // MODULE$ is each Scala object's single instance.
        DocumentTest$.MODULE$.loadSchema(args[0], TradacomsFormConverter$.MODULE$);
    }

}
