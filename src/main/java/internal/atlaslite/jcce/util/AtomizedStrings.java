package internal.atlaslite.jcce.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A table of atoms: short strings that stand for longer ones.
 */
public class AtomizedStrings
{
	private final Map<String, String> m_strings;

	/**
	 * @param strings each atom mapped to the string it stands for; copied
	 */
	public AtomizedStrings(final Map<String, String> strings)
	{
		m_strings = new HashMap<>(strings);
	}

	/**
	 * @param text an atom or any other text
	 * @return the string the atom stands for, else the text unchanged
	 */
	public String fromAtom(final String text)
	{
		return m_strings.getOrDefault(text, text);
	}
}
