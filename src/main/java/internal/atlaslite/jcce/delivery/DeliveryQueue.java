package internal.atlaslite.jcce.delivery;

import java.util.NoSuchElementException;

/**
 * A first-in first-out queue of elements waiting for delivery, in the manner of {@link java.util.Queue}.
 *
 * @param <E> The element type.
 */
public interface DeliveryQueue<E extends HasToOctetString> extends HasQueuedSize
{
    /**
     * @return                      Whether the queue holds no element.
     */
    boolean isEmpty ();

    /**
     * @return                      The number of elements queued.
     *
     * @throws DeliveryException    Throws an exception when the queue cannot tell.
     */
    int size () throws DeliveryException;

    /**
     * Adds an element at the tail.
     *
     * @param element               The element.
     *
     * @return                      True.
     *
     * @throws DeliveryException    Throws an exception when the element cannot be added.
     */
    boolean add (E element) throws DeliveryException;

    /**
     * Adds an element at the tail if there is room.
     *
     * @param element               The element.
     *
     * @return                      Whether the element was added.
     *
     * @throws DeliveryException    Throws an exception when the element cannot be added.
     */
    boolean offer (E element) throws DeliveryException;

    /**
     * @return                      The element at the head, left in the queue.
     *
     * @throws DeliveryException    Throws an exception when the element cannot be read.
     * @throws NoSuchElementException When the queue is empty.
     */
    E element () throws DeliveryException, NoSuchElementException;

    /**
     * @return                      The element at the head, left in the queue, or null when the queue is empty.
     *
     * @throws DeliveryException    Throws an exception when the element cannot be read.
     */
    E peek () throws DeliveryException;

    /**
     * @return                      The element taken from the head, or null when the queue is empty.
     *
     * @throws DeliveryException    Throws an exception when the element cannot be taken.
     */
    E poll () throws DeliveryException;

    /**
     * @return                      The element taken from the head.
     *
     * @throws DeliveryException    Throws an exception when the element cannot be taken.
     * @throws NoSuchElementException When the queue is empty.
     */
    E remove () throws DeliveryException, NoSuchElementException;

    /**
     * Drops the element at the head without reading it.
     *
     * @throws DeliveryException    Throws an exception when the element cannot be dropped.
     */
    void discard () throws DeliveryException;

    /**
     * Drops every element.
     *
     * @throws DeliveryException    Throws an exception when the queue cannot be cleared.
     */
    void clear () throws DeliveryException;

    /**
     * Releases the queue and what it holds open.
     *
     * @throws DeliveryException    Throws an exception when the queue cannot be released.
     */
    void close () throws DeliveryException;
}
