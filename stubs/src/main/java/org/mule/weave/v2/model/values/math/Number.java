// Stand-in for the host runtime's numeric value class, which the flat-file number
// formats accept when writing: a number held as a java.math.BigDecimal.
package org.mule.weave.v2.model.values.math;

import java.math.BigDecimal;

public class Number {
    private final BigDecimal value;

    public Number(BigDecimal value) {
        this.value = value;
    }

    private boolean integral() {
        return value.signum() == 0 || value.stripTrailingZeros().scale() <= 0;
    }

    public boolean canBeInt() {
        return integral() && value.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0
            && value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0;
    }

    public boolean canBeLong() {
        return integral() && value.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0
            && value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0;
    }

    public boolean isWhole() {
        return integral();
    }

    public int toInt() {
        return value.intValue();
    }

    public long toLong() {
        return value.longValue();
    }

    public scala.math.BigInt toBigInt() {
        return new scala.math.BigInt(value.toBigInteger());
    }

    public scala.math.BigDecimal toBigDecimal() {
        return scala.math.BigDecimal$.MODULE$.apply(value);
    }
}
