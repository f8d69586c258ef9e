package internal.atlaslite.jcce.virtual;

import internal.atlaslite.jcce.delivery.DeliveryException;
import internal.atlaslite.jcce.delivery.DeliveryGetException;
import internal.atlaslite.jcce.delivery.DeliveryPutException;
import internal.atlaslite.jcce.delivery.DeliveryQueue;
import internal.atlaslite.jcce.delivery.ElementFactory;
import internal.atlaslite.jcce.delivery.HasQueuedSize;
import internal.atlaslite.jcce.delivery.HasToOctetString;

import java.util.NoSuchElementException;

/**
 * Adapts the {@link internal.atlaslite.jcce.virtual.IVirtualQueue} interface to the {@link internal.atlaslite.jcce.delivery.DeliveryQueue} interface.
 *
 * @param <E> The element type.
 */
public class VirtualQueueAdapter<E extends HasToOctetString> implements DeliveryQueue<E>
{
    /**
     * The instance of {@link internal.atlaslite.jcce.virtual.IVirtualQueue} that the calls should be delegated to.
     */
    private final IVirtualQueue m_delegate;

    /**
     * The element factory for creating the instances of the element type.
     */
    private final ElementFactory<E> m_elementFactory;

    /**
     * The constructor.
     *
     * @param delegate              The {@link internal.atlaslite.jcce.virtual.IVirtualQueue} that all DeliveryQueue calls are delegated to.
     * @param elementFactory        The {@link internal.atlaslite.jcce.delivery.ElementFactory} for creating instances of the element type.
     */
    public VirtualQueueAdapter(IVirtualQueue delegate, ElementFactory<E> elementFactory)
    {
        m_delegate = delegate;
        m_elementFactory = elementFactory;
    }

    /**
     * Returns the delegate {@link internal.atlaslite.jcce.virtual.IVirtualQueue} for this adapter.
     *
     * @return                      The {@link internal.atlaslite.jcce.virtual.IVirtualQueue} that all DeliveryQueue calls are delegated to.
     */
    protected IVirtualQueue getDelegate()
    {
        return m_delegate;
    }

    /**
     * Returns the delegate {@link ElementFactory} for this adapter.
     *
     * @return                      The {@link ElementFactory} for creating instances of the element type.
     */
    protected ElementFactory<E> getElementFactory()
    {
        return m_elementFactory;
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#isEmpty
     */
    @Override
    public boolean isEmpty()
    {
        // Any count of zero or below counts as empty.
        return getDelegate().size() <= 0L;
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#size
     */
    @Override
    public int size() throws DeliveryException
    {
        // The long count is narrowed by a plain cast, so counts above Integer.MAX_VALUE wrap
        // around.
        return (int)getDelegate().size();
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#getQueuedSize
     */
    @Override
    public HasQueuedSize.QueuedSize getQueuedSize() throws DeliveryException
    {
        return getDelegate().getQueuedSize();
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#add(HasToOctetString)
     */
    @Override
    public boolean add(E element) throws DeliveryException
    {
        try
        {
            // Returns true or throws. A null element fails inside the try, so it also surfaces as
            // DeliveryPutException.
            getDelegate().put(element.toOctetString());
            return true;
        }
        catch (Exception e)
        {
            throw new DeliveryPutException("Error adding element to virtual queue", e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#element
     */
    @Override
    public E element() throws DeliveryException, NoSuchElementException
    {
        // Unlike peek, an empty queue raises NoSuchElementException instead of returning null.
        if (!isEmpty())
        {
            return peek();
        }
        else
        {
            throw new NoSuchElementException();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#offer(HasToOctetString)
     */
    @Override
    public boolean offer(E element) throws DeliveryException, ClassCastException, NullPointerException, IllegalArgumentException
    {
        try
        {
            // The delegate's result passes through unchanged. Failures, including one from a null
            // element, are wrapped in DeliveryPutException.
            return getDelegate().offer(element.toOctetString());
        }
        catch (Exception e)
        {
            throw new DeliveryPutException("Error offering element to virtual queue", e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#peek
     */
    @Override
    public E peek() throws DeliveryException
    {
        try
        {
            E result = null;

            byte[] abBytes = getDelegate().peek();

            if (abBytes != null)
            {
                // Failures of the factory to decode the bytes are also wrapped in
                // DeliveryGetException.
                result = getElementFactory().newElement(abBytes);
            }
            return result;
        }
        catch (Exception e)
        {
            throw new DeliveryGetException("Error peeking in virtual queue", e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#poll
     */
    @Override
    public E poll() throws DeliveryException
    {
        E result = null;

        // Returns null on an empty queue instead of throwing, as remove would.
        if (!isEmpty())
        {
            result = remove();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#remove
     */
    @Override
    public E remove() throws DeliveryException, NoSuchElementException
    {
        if (!isEmpty())
        {
            try
            {
                E result = null;
                byte[] abBytes = getDelegate().get();
                // If the delegate yields null despite a non-empty size, null is returned rather
                // than an exception raised.
                if (abBytes != null)
                {
                    result = getElementFactory().newElement(abBytes);
                }
                return result;
            }
            catch (Exception e)
            {
                throw new DeliveryGetException("Error removing element from virtual queue", e);
            }
        }
        else
        {
            throw new NoSuchElementException();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#discard
     */
    @Override
    public void discard() throws DeliveryException
    {
        // On an empty queue this does nothing and does not throw.
        if (!isEmpty())
        {
            try
            {
                getDelegate().discard();
            }
            catch (Exception e)
            {
                throw new DeliveryGetException("Error discarding element from virtual queue.", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see DeliveryQueue#clear
     */
    @Override
    public void clear() throws DeliveryException
    {
        try
        {
            getDelegate().clear();
        }
        catch (Exception e)
        {
            // Wrapped in the base DeliveryException, not the put or get subtype.
            throw new DeliveryException("Error clearing data from virtual queue", e);
        }
    }

    /**
     * {@inheritDoc}
     * @see DeliveryQueue#close
     */
    @Override
    public void close () throws DeliveryException
    {
        // Delegate errors are not wrapped here. Destroying the delegate leaves this adapter
        // holding a queue that answers empty.
        getDelegate ().destroy ();
    }
}
