// Stand-in for the host runtime's MetaDataStaticKey: names the metadata key of an operation or parameter.
package org.mule.api.annotations.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface MetaDataStaticKey {
    String type();
}
