/*
 * Changeable int holder whose value can be set at construction and then raised or lowered in place
 * through the add overloads.
 */
package de.pridatix.edmp.evl.util;

public class VarInteger
{
    private static final String MELDUNG = "Null als Wert ist nicht erlaubt!";
    private int value_;

    public VarInteger(int value)
    {
        value_ = value;
    }

    /**
     * Null is rejected with this class's message; text that is not a decimal int throws from
     * parseInt.
     */
    public VarInteger(String value) throws NumberFormatException
    {
        if (value == null)
            throw new NumberFormatException(MELDUNG);
        value_ = Integer.parseInt(value);
    }

    public int getValue()
    {
        return value_;
    }

    /**
     * Adds the other holder's current value without changing it; sums past the int range wrap
     * around.
     */
    public void add(VarInteger value)
    {
        value_ += value.value_;
    }

    /**
     * Same null rule as the constructor; if parsing fails the value stays as it was.
     */
    public void add(String value)
    {
        if (value == null)
            throw new NumberFormatException(MELDUNG);
        value_ += Integer.parseInt(value);
    }

    public void add(int integer)
    {
        value_ += integer;
    }

    public String toString()
    {
        return Integer.toString(value_);
    }
}
