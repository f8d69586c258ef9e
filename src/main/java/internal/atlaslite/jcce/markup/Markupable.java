package internal.atlaslite.jcce.markup;

/**
 * An object that can carry markup: notes attached to it by the code that processes it, such as a
 * {@link internal.atlaslite.jcce.configuration.DisableItem}.
 */
public interface Markupable
{
	/**
	 * @param markupItem the item to attach; it replaces an attached item with the same key
	 */
	public void addMarkupItem(MarkupItem markupItem);
}
