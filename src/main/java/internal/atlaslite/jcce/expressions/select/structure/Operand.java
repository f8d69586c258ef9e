package internal.atlaslite.jcce.expressions.select.structure;

/**
 * An operand of a select expression. Operands of the same type are equal unless a subclass
 * compares more.
 */
public abstract class Operand
{
    /**
     * The kinds of operand.
     */
    public enum Type
    {
        CONSTANT
    }

    protected Operand()
    {
    }

    /**
     * Copy constructor. An Operand holds no state of its own.
     */
    protected Operand(Operand operand)
    {
    }

    public abstract Type getType();

    /**
     * @return a copy of this operand
     */
    public abstract Operand copyOfOperand();

    @Override
    public int hashCode()
    {
        return getType().ordinal();
    }

    @Override
    public boolean equals(Object object)
    {
        return (object instanceof Operand) && (getType() == ((Operand) object).getType());
    }
}
