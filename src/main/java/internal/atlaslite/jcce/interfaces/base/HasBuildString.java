package internal.atlaslite.jcce.interfaces.base;

/**
 * An object that writes a readable, indented dump of itself.
 */
public interface HasBuildString
{
	/**
	 * @param builder the builder to append to
	 * @param indent the indent level of the first line
	 * @return the builder
	 */
	public StringBuilder buildString(StringBuilder builder, int indent);
}
