/*
 * Parses JSON text from a Reader by recursive descent, reporting each structural step and value to
 * a JSONHandler as events. parse builds a fresh Scanner over the reader, which turns characters
 * into TokenType values and tracks line and column; the top level must be one object or array
 * followed by end of input. object, objectValue and array call each other for nesting and return
 * the last token they consumed, which the caller keeps as its previous token to check comma
 * placement. Broken mode lets unquoted words through as strings, and reject-duplicates mode keeps
 * a stack of member-name sets, one per open object. IOExceptions thrown by the handler become
 * JSONParsePositionException carrying the scanner's position.
 */
package internal.atlaslite.jcce.json.impl;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;

public class JSONParserImpl implements JSONParser
{
    /**
     * {0} takes the "Line L, column C:" prefix and {1} the message of the innermost cause found by
     * getCause.
     */
    private static final String JSON_HANDLER_ERROR_FORMAT =
            "{0} error from JSON handler: {1}"; //$NON-NLS-1$

    private enum TokenType
    {
        /**
         * Starting value of token and previous before anything is read; the scanner never returns
         * it.
         */
        NONE,
        OBJECT_START,
        OBJECT_END,
        ARRAY_START,
        ARRAY_END,
        STRING,
        VALUE_SEPARATOR,
        PAIR_SEPARATOR,
        NULL, TRUE, FALSE,
        NUMBER,
        END
    }

    /**
     * Shared by every Scanner that parse creates; nothing here closes it.
     */
    private final Reader m_reader;

    private final boolean m_brokenMode;
    private final boolean m_rejectDuplicatesMode;
    /**
     * Null unless reject-duplicates mode is on; then object pushes a set on entry and pops it on a
     * normal exit, and objectValue checks only the top set.
     */
    private final Deque<Collection<String>> m_objectMemberNames;

    private Scanner m_scanner;

    private JSONHandler m_handler;

    public JSONParserImpl(
            InputStream inputStream,
            String charset,
            boolean brokenMode)
    {
        this(inputStream, charset, brokenMode, false);
    }

    public JSONParserImpl(
            InputStream inputStream,
            String charset,
            boolean brokenMode, boolean rejectDuplicatesMode)
    {
        // Charset.forName throws for an unknown or illegal charset name before any reader is made.
        this(inputStream, Charset.forName(charset), brokenMode, rejectDuplicatesMode);
    }

    public JSONParserImpl(
            InputStream inputStream,
            Charset charset,
            boolean brokenMode)
    {
        this(new InputStreamReader(inputStream, charset), brokenMode, false);
    }

    public JSONParserImpl(
            InputStream inputStream,
            Charset charset,
            boolean brokenMode, boolean rejectDuplicatesMode)
    {
        this(new InputStreamReader(inputStream, charset), brokenMode, rejectDuplicatesMode);
    }

    public JSONParserImpl(
            Reader reader,
            boolean brokenMode)
    {
        this(reader, brokenMode, false);
    }

    public JSONParserImpl(
            Reader reader,
            boolean brokenMode, boolean rejectDuplicatesMode)
    {
        // Only the Reader is checked here; a null InputStream fails earlier, inside the
        // InputStreamReader constructor.
        if (reader != null)
        {
            m_reader = reader;
            m_brokenMode = brokenMode;
            m_rejectDuplicatesMode = rejectDuplicatesMode;

            Deque<Collection<String>> objectMemberNames = null;

            if (isRejectDuplicatesMode())
            {
                objectMemberNames = new LinkedList<Collection<String>>();
            }

            m_objectMemberNames = objectMemberNames;
        }
        else
        {
            throw new IllegalArgumentException("Reader must not be null."); //$NON-NLS-1$
        }
    }

    protected Scanner getScanner()
    {
        return m_scanner;
    }

    protected void setScanner(Scanner scanner)
    {
        m_scanner = scanner;
    }

    protected Reader getReader()
    {
        return m_reader;
    }

    protected boolean isBrokenMode()
    {
        return m_brokenMode;
    }

    protected boolean isRejectDuplicatesMode()
    {
        return m_rejectDuplicatesMode;
    }

    protected Deque<Collection<String>> getObjectMemberNames()
    {
        return m_objectMemberNames;
    }

    @Override
    public JSONHandler getHandler()
    {
        return getHandlerInternal();
    }

    protected JSONHandler getHandlerInternal()
    {
        return m_handler;
    }

    @Override
    public void setHandler(JSONHandler handler)
    {
        m_handler = handler;
    }

    @Override
    public void parse()
            throws JSONParseException
    {
        // Without a handler nothing is read from the reader.
        if (getHandlerInternal() != null)
        {
            TokenType token;

            setScanner(new Scanner(getReader(), isBrokenMode()));

            token = getScanner().nextToken();
            // The top level must be an object or array: a bare value such as 42 is rejected with
            // NUMBER as the unexpected input, and empty or all-whitespace input gives
            // JSONParseEOFException.
            switch (token)
            {
            case OBJECT_START:
                object();
                break;

            case ARRAY_START:
                array();
                break;

            case END:
                throw new JSONParseEOFException(getScanner().getLineNumber(), getScanner().getColumnNumber());

            default:
                throw new JSONParseUnexpectedException(
                        token.toString(),
                        getScanner().getLineNumber(), getScanner().getColumnNumber());
            }

            // After the root value only whitespace may remain; for [1] [2] the second '[' is read
            // as ARRAY_START and reported as unexpected.
            if ((token = getScanner().nextToken()) != TokenType.END)
            {
                throw new JSONParseUnexpectedException(
                        token.toString(),
                        getScanner().getLineNumber(), getScanner().getColumnNumber());
            }
        }
        else
        {
            throw new JSONParsePositionException("A JSONHandler must be set before parsing."); //$NON-NLS-1$
        }
    }

    /**
     * Called after '{' has been read; returns OBJECT_END so an enclosing loop records it as its
     * previous token.
     */
    private TokenType object() throws JSONParsePositionException
    {
        TokenType token = TokenType.NONE;
        TokenType previous = TokenType.NONE;
        // pairs counts members parsed so far, and previous holds the last token the loop saw: a
        // comma, or whatever token ended the member's value.
        int pairs = 0;
        int lineNumber;
        int columnNumber;

        try
        {
            if (isRejectDuplicatesMode())
            {
                getObjectMemberNames().push(new HashSet<String>());
            }

            getHandlerInternal().startObject();

            // Position just after the last token read, used in errors about the token that follows
            // it.
            lineNumber = getScanner().getLineNumber();
            columnNumber = getScanner().getColumnNumber();

            while ((token = getScanner().nextToken()) != TokenType.OBJECT_END)
            {
                switch (token)
                {
                case STRING:
                    // A second member needs a comma before it: in {"a":1 "b":2} pairs is 1 and
                    // previous is NUMBER when "b" arrives, so this throws with the text b.
                    if ((pairs > 0) && (previous != TokenType.VALUE_SEPARATOR))
                    {
                        throw new JSONParseUnexpectedException(
                                getScanner().getStringValue(),
                                lineNumber, columnNumber);
                    }

                    // objectValue consumes the colon and the whole value, returning that value's
                    // last token.
                    token = objectValue(getScanner().getStringValue());
                    pairs++;

                    break;

                case END:
                    throw new JSONParseEOFException(lineNumber, columnNumber);

                case VALUE_SEPARATOR:
                    // A comma is only valid between members, so a leading comma as in {,} or a
                    // doubled one as in {"a":1,,} is rejected.
                    if ((pairs == 0) || (previous == TokenType.VALUE_SEPARATOR))
                    {
                        throw new JSONParseUnexpectedException(token.toString(), lineNumber, columnNumber);
                    }

                    break;

                default:
                    throw new JSONParseUnexpectedException(token.toString(), lineNumber, columnNumber);
                }

                previous = token;
                lineNumber = getScanner().getLineNumber();
                columnNumber = getScanner().getColumnNumber();
            }

            // A trailing comma such as {"a":1,} leaves previous as VALUE_SEPARATOR when '}'
            // arrives, and is reported as an unexpected OBJECT_END.
            if (previous == TokenType.VALUE_SEPARATOR)
            {
                throw new JSONParseUnexpectedException(TokenType.OBJECT_END.toString(), lineNumber, columnNumber);
            }

            // Popped here, so later members are checked against the enclosing object's set again.
            if (isRejectDuplicatesMode())
            {
                getObjectMemberNames().pop();
            }

            getHandlerInternal().endObject();
        }
        catch (IOException e)
        {
            // Handler IOExceptions are reported with the scanner's current position and the
            // innermost cause's message.
            throw new JSONParsePositionException(
                    JSON_HANDLER_ERROR_FORMAT,
                    getCause(e),
                    m_scanner.getLineNumber(), m_scanner.getColumnNumber());
        }

        // Always OBJECT_END here, since the loop only exits on it.
        return token;
    }

    /**
     * Called with a member name just read; the next token must be ':', followed by one value.
     * Returns the value's last token: OBJECT_END, ARRAY_END or the scalar's own type.
     */
    private TokenType objectValue(String name) throws JSONParsePositionException
    {
        TokenType token;
        // Position just after the name, used for duplicate-name and missing-colon errors.
        int lineNumber = getScanner().getLineNumber();
        int columnNumber = getScanner().getColumnNumber();

        if ((token = getScanner().nextToken()) == TokenType.PAIR_SEPARATOR)
        {
            try
            {
                // Only the innermost object's set is consulted, so {"a":{"a":1}} passes while
                // {"a":1,"a":2} throws on the second a.
                if (isRejectDuplicatesMode())
                {
                    Collection<String> names = getObjectMemberNames().peek();

                    if (names.contains(name))
                    {
                        throw new JSONDuplicateMemberNameException(name, lineNumber, columnNumber);
                    }
                    else
                    {
                        names.add(name);
                    }
                }

                // The name reaches the handler only after the colon is seen and the duplicate
                // check passes.
                getHandlerInternal().name(name);

                token = getScanner().nextToken();

                switch (token)
                {
                case OBJECT_START:
                    token = object();
                    break;

                case ARRAY_START:
                    token = array();
                    break;

                case STRING:
                case NUMBER:
                case TRUE: case FALSE:
                case NULL:
                    reportValue(token);
                    break;

                case END:
                    throw new JSONParseEOFException(
                            getScanner().getLineNumber(), getScanner().getColumnNumber());

                default:
                    // A colon, comma or closing bracket where a value belongs, as in {"a":}, is
                    // reported here.
                    throw new JSONParseUnexpectedException(
                            token.toString(),
                            lineNumber, columnNumber);
                }
            }
            catch (IOException e)
            {
                throw new JSONParsePositionException(
                        JSON_HANDLER_ERROR_FORMAT,
                        getCause(e),
                        getScanner().getLineNumber(), getScanner().getColumnNumber());
            }
        }
        else
        {
            // A name not followed by ':', as in {"a" 1}, is reported with the token found instead.
            throw new JSONParseUnexpectedException(
                    token.toString(),
                    lineNumber, columnNumber);
        }

        return token;
    }

    /**
     * Mirrors object for arrays: called after '[', returns ARRAY_END and counts values instead of
     * pairs, with no duplicate tracking.
     */
    private TokenType array() throws JSONParsePositionException
    {
        TokenType token = TokenType.NONE;
        TokenType previous = TokenType.NONE;
        int values = 0;
        int lineNumber;
        int columnNumber;

        try
        {
            getHandlerInternal().startArray();

            lineNumber = getScanner().getLineNumber();
            columnNumber = getScanner().getColumnNumber();

            while ((token = getScanner().nextToken()) != TokenType.ARRAY_END)
            {
                switch (token)
                {
                case OBJECT_START:
                    // Every value after the first must follow a comma, so [1 2] or [{} {}] fail at
                    // the second value.
                    if ((values > 0) && (previous != TokenType.VALUE_SEPARATOR))
                    {
                        throw new JSONParseUnexpectedException(token.toString(), lineNumber, columnNumber);
                    }
                    token = object();
                    values++;

                    break;

                case ARRAY_START:
                    if ((values > 0) && (previous != TokenType.VALUE_SEPARATOR))
                    {
                        throw new JSONParseUnexpectedException(token.toString(), lineNumber, columnNumber);
                    }
                    token = array();
                    values++;

                    break;

                case STRING:
                case NUMBER:
                case TRUE: case FALSE:
                case NULL:
                    if ((values > 0) && (previous != TokenType.VALUE_SEPARATOR))
                    {
                        throw new JSONParseUnexpectedException(token.toString(), lineNumber, columnNumber);
                    }

                    reportValue(token);
                    values++;

                    break;

                case END:
                    throw new JSONParseEOFException(
                            m_scanner.getLineNumber(), m_scanner.getColumnNumber());

                case VALUE_SEPARATOR:
                    // As in object, [,1] and [1,,2] are rejected here, and [1,] is caught after
                    // the loop.
                    if ((values == 0) || (previous == TokenType.VALUE_SEPARATOR))
                    {
                        throw new JSONParseUnexpectedException(
                                token.toString(),
                                lineNumber, columnNumber);
                    }
                    break;

                default:
                    throw new JSONParseUnexpectedException(
                            token.toString(),
                            lineNumber, columnNumber);
                }

                previous = token;
                lineNumber = getScanner().getLineNumber();
                columnNumber = getScanner().getColumnNumber();
            }

            if (previous == TokenType.VALUE_SEPARATOR)
            {
                throw new JSONParseUnexpectedException(TokenType.ARRAY_END.toString(), lineNumber, columnNumber);
            }

            getHandlerInternal().endArray();
        }
        catch (IOException e)
        {
            throw new JSONParsePositionException(
                    JSON_HANDLER_ERROR_FORMAT,
                    getCause(e),
                    getScanner().getLineNumber(), getScanner().getColumnNumber());
        }

        return token;
    }

    /**
     * Takes the value text from the scanner's slot; any token other than STRING, NUMBER, TRUE or
     * FALSE is reported as null, and callers only reach that branch with NULL.
     */
    private void reportValue(TokenType token)
            throws IOException
    {
        switch (token)
        {
        case STRING:
            getHandlerInternal().stringValue(getScanner().getStringValue());
            break;

        case NUMBER:
            getHandlerInternal().numberValue(getScanner().getNumberValue());
            break;

        case TRUE: case FALSE:
            getHandlerInternal().booleanValue(getScanner().getBooleanValue());
            break;

        default:
            getHandlerInternal().nullValue();
            break;
        }
    }

    /**
     * Turns the reader's characters into tokens one at a time, with one character of pushback and
     * line and column tracking; the text of the latest STRING, NUMBER, TRUE or FALSE token waits
     * in string until it is taken.
     */
    private static class Scanner
    {
        private final Reader reader;
        private final boolean brokenMode;

        /**
         * -1 is a valid pushed value, so an end of input met while scanning a word is seen again
         * by the next read.
         */
        private int readahead = 0;
        private int afterLoneCr = 0;

        /**
         * Column 0 is before the first character of a line; after a read, columnNumber is the
         * 1-based column of that character.
         */
        private int lineNumber = 1;
        private int columnNumber = 0;
        /**
         * Lets a pushback of a newline restore the column that newline ended.
         */
        private int lineEndColumnNumber = 0;

        private String string = null;

        Scanner(Reader reader, boolean brokenMode)
        {
            this.reader = reader;
            this.brokenMode = brokenMode;
        }

        /**
         * Hands out the text once and empties the slot, so a second call returns null.
         */
        String getStringValue()
        {
            String value = this.string;

            this.string = null;

            return value;
        }

        int getLineNumber()
        {
            return this.lineNumber;
        }

        int getColumnNumber()
        {
            return this.columnNumber;
        }

        /**
         * Numbers are passed on as their matched text, not converted.
         */
        String getNumberValue()
        {
            return getStringValue();
        }

        /**
         * Relies on nextToken having stored exactly true or false in the slot for those tokens.
         */
        boolean getBooleanValue()
        {
            return getStringValue().equals("true"); //$NON-NLS-1$
        }

        /**
         * Returns the next character with line endings turned into '\n', or -1 at end of input,
         * advancing the line and column.
         */
        @SuppressWarnings("nls")
		private int read() throws JSONParsePositionException
        {
            try
            {
                int read;

                // A readahead of 0 means the slot is empty. Only one character can be pushed back
                // between reads; it is read before the character held after a lone CR.
                if (this.readahead != 0)
                {
                    read = this.readahead;
                    this.readahead = 0;
                }
                else if (this.afterLoneCr != 0)
                {
                    read = this.afterLoneCr;
                    this.afterLoneCr = 0;
                }
                else
                {
                    read = this.reader.read();
                }

                // A CR LF pair counts as one newline, and a lone CR is reported as a newline. The
                // character after a lone CR is held in its own slot, so a pushback of the newline
                // keeps it. A trailing EOF (-1) is held there too, so the next read sees the end.
                if (read == '\r')
                {
                    if ((read = this.reader.read()) != '\n')
                    {
                        this.afterLoneCr = read;
                    }

                    read = '\n';
                }

                // A newline ends its line at the column of the last character before it.
                if (read == '\n')
                {
                    this.lineNumber++;
                    this.lineEndColumnNumber = this.columnNumber;
                    this.columnNumber = 0;
                }
                else
                {
                    this.columnNumber++;
                }

                return read;
            }
            catch (IOException e)
            {
                // Reader failures carry the position reached before the failing read.
                throw new JSONParsePositionException(
                        "{0} error reading JSON stream: {1}",
                        e,
                        this.lineNumber, this.columnNumber);
            }
        }

        /**
         * Moves the column back by one so it equals the column before c, as if c had not been
         * read.
         */
        private void pushback(int c)
        {
            this.readahead = c;

            // Undoes the line increment made when read() returned the newline, and gives back the
            // column of the line it ends, so the same newline is counted again when it is read back.
            if (c == '\n')
            {
                this.lineNumber--;
                this.columnNumber = this.lineEndColumnNumber;
            }
            else
            {
                this.columnNumber--;
            }
        }

        @SuppressWarnings("nls")
		TokenType nextToken() throws JSONParsePositionException
        {
            int c;

            // Whitespace matches none of the branches below and is skipped by the loop; END is
            // returned only once the reader is exhausted.
            while ((c = read()) != -1)
            {
                if (c == '{') return TokenType.OBJECT_START;
                if (c == '}') return TokenType.OBJECT_END;
                if (c == '[') return TokenType.ARRAY_START;
                if (c == ']') return TokenType.ARRAY_END;
                if (c == ',') return TokenType.VALUE_SEPARATOR;
                if (c == ':') return TokenType.PAIR_SEPARATOR;

                if (c == '"')
                {
                    this.string = scanString();

                    return TokenType.STRING;
                }

                if (!isWhitespace((char)c))
                {
                    /*
                     * number/true/false/null, or an unquoted string in
                     * broken mode.
                     */

                    int lineNumber;
                    int columnNumber;
                    String token;

                    // The first character is pushed back so scanOther reads the whole run, and the
                    // saved position is the one just before that character.
                    pushback(c);
                    lineNumber = this.lineNumber;
                    columnNumber = this.columnNumber;

                    token = scanOther();

                    // Keywords and numbers are tested against the whole run, not a prefix of it.
                    if ("null".equals(token)) //$NON-NLS-1$
                    {
                        return TokenType.NULL;
                    }
                    else if ("true".equals(token)) //$NON-NLS-1$
                    {
                        this.string = "true"; //$NON-NLS-1$

                        return TokenType.TRUE;
                    }
                    else if ("false".equals(token)) //$NON-NLS-1$
                    {
                        this.string = "false"; //$NON-NLS-1$

                        return TokenType.FALSE;
                    }
                    else if (isNumber(token))
                    {
                        this.string = token;

                        return TokenType.NUMBER;
                    }
                    else
                    {
                        // In broken mode any run that is neither keyword nor number, such as an
                        // unquoted name, becomes a STRING token.
                        if (this.brokenMode)
                        {
                            this.string = token;

                            return TokenType.STRING;
                        }
                        else
                        {
                            // A character that starts no token leaves the run empty: name it.
                            throw new JSONParseUnexpectedException(
                                    token.isEmpty() ? String.valueOf((char)c) : token,
                                    lineNumber, columnNumber);
                        }
                    }
                }
            }

            return TokenType.END;
        }

        /**
         * The run must match NUMBER_PATTERN in full, not just begin with a number.
         */
        private boolean isNumber(String s)
        {
            return JSONParser.NUMBER_PATTERN.matcher(s).matches();
        }

        private boolean isWhitespace(char c)
        {
            return (c == ' ') || (c == '\t') || (c == '\n') || (c == '\r') || (c == '\b');
        }
        
        private boolean isDisallowedStringChar(char c)
        {
            // Control characters below space, and a raw quote or backslash, may not appear
            // unescaped inside a string.
            return (c < ' ') || (c == '"') || (c == '\\');
        }
        
        /**
         * Digits, signs, the decimal point, exponent letters and the letters of null, true and
         * false; in strict mode a run of these is read as one word.
         */
        @SuppressWarnings("nls")
		private static final String OTHER_CHARS = "0123456789-+.eEnulltrfas";

        /**
         * In broken mode a run also takes any character but whitespace, '}', ']' and ',', so a ':'
         * or '"' directly after an unquoted word becomes part of that word.
         */
        @SuppressWarnings("nls")
		private boolean isOther(char c)
        {
            return (OTHER_CHARS.indexOf(c) != -1) ||
                    (this.brokenMode &&
                            !isWhitespace(c) &&
                            (c != '}') &&
                            (c != ']') &&
                            (c != ','));
        }

        /**
         * Reads the run left by nextToken's pushback up to a character that isOther rejects or to
         * end of input, and pushes that character back so nextToken sees it next.
         */
        private String scanOther() throws JSONParsePositionException
        {
            int lineNumber;
            int columnNumber;
            StringBuilder jsonOther;

            lineNumber = this.lineNumber;
            columnNumber = this.columnNumber;

        	jsonOther = new StringBuilder();
            for (;;)
            {
                int c;

                c = read();
                if ((c == -1) || !isOther((char)c))
                {
                    String json;

                    pushback(c);
                    json = jsonOther.toString();

                    // A run that JSONUtils.stringFromJSON rejects is reported at the position
                    // where the run began.
                    try
                    {
                        return JSONUtils.stringFromJSON(json);
                    }
                    catch (JSONUtils.JSONValueException e)
                    {
                        throw new JSONParseValueException(json, e, lineNumber, columnNumber);
                    }
                }

                jsonOther.append((char)c);
            }
        }

        /**
         * Called after the opening quote; collects the raw text up to the closing quote and
         * returns it through JSONUtils.stringFromJSON, whose JSONValueException is reported at the
         * opening quote's position.
         */
        private String scanString() throws JSONParsePositionException
        {
            int lineNumber;
            int columnNumber;
            StringBuilder jsonString;

            lineNumber = this.lineNumber;
            columnNumber = this.columnNumber;

            jsonString = new StringBuilder();
			for (;;)
            {
                int c;

                c = read();
                
                if (c == -1)
                {
                    // The column is reduced by one because the read that returned -1 still
                    // advanced it.
                    throw new JSONParseUnexpectedException(
                            new EOFException(),
                            this.lineNumber, this.columnNumber - 1);
                }
                else // $codepro.audit.disable useBlockBraces
                if (c == '"')
                {
                    String json;

                    json = jsonString.toString();

                    try
                    {
                        return JSONUtils.stringFromJSON(json);
                    }
                    catch (JSONUtils.JSONValueException e)
                    {
                        throw new JSONParseValueException(json, e, lineNumber, columnNumber);
                    }
                }
                
                if (c != '\\')
                {
                    /*
                     * Need to screen out illegal characters.
                     */
                    if (isDisallowedStringChar((char)c))
                    {
                        throw new JSONParseUnexpectedException(
                                Character.toString((char)c),
                                this.lineNumber, this.columnNumber - 1);
                    }
                }
                else
                {
                    /*
                     * Need to make sure escape sequences are not
                     * string terminators.
                     */
                    jsonString.append((char)c);
                    
                    // The escaped character is appended without screening, so a backslash-quote
                    // pair stays inside the string and the whole escape is left to stringFromJSON.
                    c = read();

                    if (c == -1)
                    {
                        throw new JSONParseUnexpectedException(
                                new EOFException(),
                                this.lineNumber, this.columnNumber - 1);
                    }
                }
                
                jsonString.append((char)c);
            }
        }
    }

    /**
     * Walks the cause chain while the current throwable is an IOException with a cause: an
     * IOException wrapping an IllegalStateException yields the IllegalStateException, and an
     * IOException with no cause yields itself.
     */
    private static Throwable getCause(IOException e)
    {
        Throwable cause = e;

        while ((cause instanceof IOException) && (cause.getCause() != null))
        {
            cause = cause.getCause();
        }

        return cause;
    }

    /**
     * Keeps apostrophes and braces of a value literal when the exception message is formatted.
     */
    private static String quote(String value)
    {
        return value.replace("'", "''").replace("{", "'{'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public static class JSONParsePositionException extends JSONParseException
    {

        private static final String POSITION_FORMAT
                = "Line {0}, column {1}:"; //$NON-NLS-1$

        private int lineNumber = -1;
        private int columnNumber = -1;

        public JSONParsePositionException(String message)
        {
            super(message);
        }

        public JSONParsePositionException(Throwable cause)
        {
            super(cause);
        }

        public JSONParsePositionException(
                String message, int lineNumber, int columnNumber)
        {
            // MessageFormat formats the numbers for the default locale, so a line such as 1234 may
            // appear with a grouping separator.
            super(MessageFormat.format(message,
                    MessageFormat.format(POSITION_FORMAT,
                            lineNumber, columnNumber)));

            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
        }

        public JSONParsePositionException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public JSONParsePositionException(String message,
                Throwable cause, int lineNumber, int columnNumber)
        {
            // With a null cause {1} becomes an empty string and no cause is attached.
            super(MessageFormat.format(message,
                    MessageFormat.format(POSITION_FORMAT,
                            lineNumber, columnNumber),
                    (cause != null) ? cause.getMessage() : ""), //$NON-NLS-1$
                    cause);

            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
        }

        public int getLineNumber()
        {
            return this.lineNumber;
        }

        public int getColumnNumber()
        {
            return this.columnNumber;
        }
    }

    public static class JSONParseValueException extends JSONParsePositionException
    {
        public JSONParseValueException(
                String value,
                int lineNumber, int columnNumber)
        {
            this(value, null, lineNumber, columnNumber);
        }

        public JSONParseValueException(
                String value,
                Throwable cause,
                int lineNumber, int columnNumber)
        {
            // The doubled apostrophes print as single quotes around the value, and quote keeps the
            // value's own apostrophes literal, so it's prints as it's.
            super("{0} invalid JSON value: ''" + quote(value) + "''", //$NON-NLS-1$ //$NON-NLS-2$
                        cause, lineNumber, columnNumber);
        }

    }

    public static class JSONParseUnexpectedException extends JSONParsePositionException
    {
        public JSONParseUnexpectedException(
                String value,
                int lineNumber, int columnNumber)
        {
            super("{0} unexpected input: ''" + quote(value) + "''", //$NON-NLS-1$ //$NON-NLS-2$
                        lineNumber, columnNumber);
        }

        public JSONParseUnexpectedException(
                Throwable cause,
                int lineNumber, int columnNumber)
        {
            // Used by scanString when input ends inside a string or right after a backslash.
            super("{0} unexpected end of input: {1}", cause, lineNumber, columnNumber); //$NON-NLS-1$
        }
    }

    public static class JSONParseEOFException extends JSONParsePositionException
    {
        public JSONParseEOFException(int lineNumber, int columnNumber)
        {
            super("{0}: unexpected end of input.", lineNumber, columnNumber); //$NON-NLS-1$
        }
    }

    public static class JSONDuplicateMemberNameException extends JSONParsePositionException
    {
        public JSONDuplicateMemberNameException(String name, int lineNumber, int columnNumber)
        {
            // Thrown by objectValue with the position just after the repeated name.
            super("{0}: duplicate object member ''" + quote(name) + "''.", lineNumber, columnNumber); //$NON-NLS-1$ // $codepro.audit.disable platformDependent
        }
    }
}
