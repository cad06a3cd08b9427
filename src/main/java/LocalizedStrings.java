/*
 * Loads UTF-16 little-endian text resources of quoted strings into static arrays. initialize reads
 * the list of language sets, loadSet reads one set's strings, and getString looks them up. Both
 * loaders go through readStrings, which reads a quoted count and then that many quoted lines via
 * readQuotedToken. readQuotedToken fills the shared charBuffer and reports each token through
 * tokenStart, tokenEnd and tokenReady. initialize must run before loadSet, getSetCount or
 * getSetName, which read setNames without a null check.
 */
import java.io.DataInputStream;

public final class LocalizedStrings
{
	/**
	 * Index of the loaded set, or -1 before any load and after a failed read; a set file that
	 * cannot be opened leaves it unchanged.
	 */
	public static int languageIndex;
	private static String[] strings;
	/**
	 * Flattened pairs: even index is a set's display name, the following odd index is the resource
	 * file opened for that set.
	 */
	private static String[] setNames;
	/**
	 * Output of readQuotedToken: charBuffer[tokenStart, tokenEnd) holds the token closed on the
	 * current line, and tokenReady is true once one has closed.
	 */
	private static boolean tokenReady;
	private static int tokenStart;
	private static int tokenEnd;
	/**
	 * Scratch space for one token; characters past its 2048 slots are dropped with a message.
	 */
	private static char[] charBuffer;

	static
	{
		LocalizedStrings.charBuffer = new char[2048];
	}

	public static final void initialize()
	{
		try
		{
			LocalizedStrings.languageIndex = -1;
			final DataInputStream stream = ResourceFile.openResource("langSetup.txt");
			if (stream != null)
			{
				// On a read error setNames becomes null, but the stream is still closed below.
				LocalizedStrings.setNames = readStrings(stream);
				if (LocalizedStrings.setNames == null)
				{
					System.out.println("error reading langSetup.txt");
				}
				if (stream != null)
				{
					ResourceFile.closeStream(stream);
				}
			}
			else
			{
				System.out.println("KLanguage.initialize(): failed to open resource");
			}
		}
		catch (Exception ex)
		{
		}
	}

	public static final void loadSet(final int setIndex)
	{
		// Set n uses entries 2n and 2n+1, so 6 entries give sets 0 to 2; a larger index does
		// nothing and keeps the current set.
		if (setIndex < LocalizedStrings.setNames.length >> 1)
		{
			final DataInputStream stream = ResourceFile.openResource(LocalizedStrings.setNames[(setIndex << 1) + 1]);
			if (stream != null)
			{
				// The old set is dropped only after the new file has opened, so a file that cannot
				// be opened keeps the current strings.
				if (LocalizedStrings.strings != null)
				{
					unloadSet();
				}
				LocalizedStrings.strings = readStrings(stream);
				if (LocalizedStrings.strings == null)
				{
					LocalizedStrings.languageIndex = -1;
					System.out.println("error reading " + LocalizedStrings.setNames[(setIndex << 1) + 1]);
				}
				else
				{
					LocalizedStrings.languageIndex = setIndex;
				}
				if (stream != null)
				{
					ResourceFile.closeStream(stream);
				}
			}
			else
			{
				System.out.println("KLanguage.loadSet(): failed to load set - " + setIndex);
			}
		}
	}

	private static String[] readStrings(final DataInputStream dataInputStream)
	{
		try
		{
			if (dataInputStream != null)
			{
				// UTF-16 little-endian byte order mark
				if (dataInputStream.readUnsignedShort() != 65534)
				{
					System.out.println("Not a valid unicode file");
				}
				else
				{
					// The first quoted token is the entry count; a line "3" gives a 3-slot array.
					if (!readQuotedToken(dataInputStream))
					{
						return null;
					}
					final int count = Integer.parseInt(new String(LocalizedStrings.charBuffer, LocalizedStrings.tokenStart, LocalizedStrings.tokenEnd - LocalizedStrings.tokenStart));
					final String[] array = new String[count];
					int n = 0;
					// One line per call; lines with no quoted token add nothing, and end of stream
					// stops early, leaving trailing slots null.
					while (n < count && readQuotedToken(dataInputStream))
					{
						if (LocalizedStrings.tokenReady)
						{
							array[n++] = new String(LocalizedStrings.charBuffer, LocalizedStrings.tokenStart, LocalizedStrings.tokenEnd - LocalizedStrings.tokenStart);
							LocalizedStrings.tokenReady = false;
						}
						// Progress is scaled to 0..256: after 2 of 4 entries it reports 128. A
						// count of 0 skips the loop, so there is no division by zero.
						ResourceFile.updateProgress((n << 8) / count);
					}
					ResourceFile.tickProgress();
					return array;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static final int getSetCount()
	{
		return LocalizedStrings.setNames.length >> 1;
	}

	public static final String getSetName(final int setIndex)
	{
		if (setIndex < LocalizedStrings.setNames.length >> 1)
		{
			return LocalizedStrings.setNames[setIndex << 1];
		}
		return "langset error";
	}

	/**
	 * Reads characters until a CR LF pair and returns true there. Only the first quoted token of a
	 * line is captured, always starting at charBuffer[0].
	 */
	private static boolean readQuotedToken(final DataInputStream dataInputStream)
	{
		char previous = ' ';
		int tokenEnd = 0;
		boolean inQuotes = false;
		try
		{
			LocalizedStrings.tokenReady = false;
			LocalizedStrings.tokenStart = 0;
			LocalizedStrings.tokenEnd = 0;
			while (true)
			{
				// Two bytes, low byte first: 0x41 then 0x00 give 'A'.
				final char ch = (char)(dataInputStream.readUnsignedByte() + (dataInputStream.readUnsignedByte() << 8));
				if (ch == '\n' && previous == '\r')
				{
					return true;
				}
				if (ch != '\n' && ch != '\r')
				{
					if (inQuotes)
					{
						if (ch == '\"')
						{
							LocalizedStrings.tokenEnd = tokenEnd;
							inQuotes = false;
							LocalizedStrings.tokenReady = true;
						}
						else if (tokenEnd < LocalizedStrings.charBuffer.length)
						{
							// The backslash is already stored at tokenEnd - 1, so a known escape
							// overwrites it in place and the two file characters become one. An
							// unknown escape keeps the backslash and drops the following
							// character.
							if (previous == '\\')
							{
								if (ch == 'n')
								{
									LocalizedStrings.charBuffer[tokenEnd - 1] = '\n';
								}
								else if (ch == 'b')
								{
									LocalizedStrings.charBuffer[tokenEnd - 1] = '\b';
								}
								else if (ch == 't')
								{
									LocalizedStrings.charBuffer[tokenEnd - 1] = '\t';
								}
								else
								{
									System.out.println("encountered unrecognized escape character! :" + previous + ch);
								}
							}
							else
							{
								LocalizedStrings.charBuffer[tokenEnd++] = ch;
							}
						}
						else
						{
							System.out.println("KLanguage.buffer overflow!");
						}
					}
					else if (ch == '\"' && !LocalizedStrings.tokenReady)
					{
						inQuotes = true;
						LocalizedStrings.tokenStart = tokenEnd;
					}
				}
				previous = ch;
			}
		}
		catch (Exception ex)
		{
			System.out.println("Exception: " + ex.toString());
			ex.printStackTrace();
			// End of stream also lands here; returning tokenReady lets a last line without CR LF
			// still deliver its token.
			return LocalizedStrings.tokenReady;
		}
	}

	public static final String getString(final int index)
	{
		if (LocalizedStrings.strings != null && index < LocalizedStrings.strings.length)
		{
			return LocalizedStrings.strings[index];
		}
		return "langfault";
	}

	/**
	 * languageIndex is left as it was, so isLoaded, not languageIndex, tells whether strings are
	 * present.
	 */
	public static final void unloadSet()
	{
		if (LocalizedStrings.strings != null)
		{
			for (int i = 0; i < LocalizedStrings.strings.length; ++i)
			{
				LocalizedStrings.strings[i] = null;
			}
			LocalizedStrings.strings = null;
		}
	}

	public static final boolean isLoaded()
	{
		return LocalizedStrings.strings != null;
	}
}
