package internal.atlaslite.jcce.markup;

/**
 * A group that markup items can be selected by. Groups are compared by identity.
 */
public class MarkupGroup
{
}
