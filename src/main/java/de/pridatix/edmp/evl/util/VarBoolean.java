/*
 * Changeable boolean holder, so a change made through setValue is seen by every holder of the same
 * object.
 */
package de.pridatix.edmp.evl.util;

public class VarBoolean
{
    private static final String MELDUNG = "Null als Wert ist nicht erlaubt!";
    private boolean value_;

    public VarBoolean(boolean value)
    {
        value_ = value;
    }

    /**
     * Null is rejected with a NumberFormatException; any text other than "true", ignoring case,
     * gives false.
     */
    public VarBoolean(String value) throws NumberFormatException
    {
        if (value == null)
            throw new NumberFormatException(MELDUNG);
        value_ = Boolean.valueOf(value);
    }

    public boolean getValue()
    {
        return value_;
    }

    public void setValue(boolean bool)
    {
        value_ = bool;
    }

    public String toString()
    {
        return Boolean.toString(value_);
    }
}
