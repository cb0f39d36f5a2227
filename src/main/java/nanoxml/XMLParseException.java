package nanoxml;

/**
 * This exception gets thrown when something goes wrong while parsing
 * an XML definition. It contains the line number where the error
 * occurred.
 *
 */
public class XMLParseException
	extends RuntimeException
{
        /**
         * The line number where the exception occurred
         */
        private int lineNr;

	/**
	 * Creates a new exception.
	 * @param systemID	the name of the element being parsed, or null
	 * @param lineNr	the line number
	 * @param message	a reason
	 */
	public XMLParseException(String systemID, int lineNr, String message) {
		// With systemID "item", line 3 and message "x", the text is "XML Parse Exception during
		// parsing of a item element at line 3: x".
		super("XML Parse Exception during parsing of "
                      + (systemID == null ? "the XML definition"
                         : "a " + systemID + " element")
		      + " at line " + lineNr + ": " + message);
		this.lineNr = lineNr;
	}

}
