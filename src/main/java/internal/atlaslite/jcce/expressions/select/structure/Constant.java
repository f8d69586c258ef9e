/*
 * Holds a string value as a select-expression operand of type CONSTANT. Equality and hashing
 * combine that value with the inherited Operand state, and copyOfOperand copies through the copy
 * constructor so the superclass copy step also runs.
 */
package internal.atlaslite.jcce.expressions.select.structure;

import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;

public class Constant
    extends Operand
{
    private final String m_value;

    public Constant(String value)
    {
        m_value = value;
    }

    public Constant(Constant constant)
    {
        super(constant);
        m_value = constant.getValue();
    }

    @Override
    public Operand.Type getType()
    {
        return Operand.Type.CONSTANT;
    }

    public String getValue()
    {
        return m_value;
    }

    @Override
    public int hashCode()
    {
        return HashCodeUtil.hash(super.hashCode(), getValue());
    }

    @Override
    public boolean equals(Object object)
    {
        // Superclass equality is checked first, so two constants with the same value still differ
        // if their inherited Operand state differs.
        if (!super.equals(object))
        {
            return false;
        }
        if (object instanceof Constant)
        {
            return StringUtil.areReferencesEqual(getValue(), ((Constant) object).getValue());
        }
        return false;
    }

    @Override
    public Operand copyOfOperand()
    {
        return new Constant(this);
    }

    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder(128);
        // The value is wrapped in double quotes, so abc prints as "abc" and a null value prints as
        // "null" inside the quotes.
        b.append('\"').append(getValue()).append('\"');
        return b.toString();
    }
    
}
