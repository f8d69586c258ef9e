package internal.atlaslite.jcce.io.file;

import java.io.File;

/**
 * Builds a file path from a folder and names below it.
 */
public class FilePathBuilder
{
	private File m_file;

	/**
	 * @param folder the folder to start from; null or an empty path means the working directory
	 */
	public FilePathBuilder(final File folder)
	{
		m_file = folder;
	}

	/**
	 * @param name a file or folder name, or a relative path, to append
	 * @return this builder
	 */
	public FilePathBuilder append(final String name)
	{
		// new File(new File(""), name) would resolve against the root, not the working directory.
		m_file = ((null == m_file) || m_file.getPath().isEmpty()) ? new File(name) : new File(m_file, name);
		return this;
	}

	/**
	 * @return the path built, as an absolute file
	 */
	public File toAbsoluteFile()
	{
		return ((null == m_file) ? new File("") : m_file).getAbsoluteFile();
	}

	/**
	 * @return the path built, as an absolute path
	 */
	public String toAbsolutePath()
	{
		return toAbsoluteFile().getPath();
	}
}
