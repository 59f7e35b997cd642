/*
 * Checked exception raised by the tag converters, with the usual message, cause and
 * message-plus-cause constructors; getMessage returns the superclass message unchanged.
 */
package org.brarimex.bilingualreview.ptag2;

/**
 * Generic Exception to catch all errors from PtagTags and TxlfTags.
 */
public class TagConverterException extends Exception
{

    protected static final long serialVersionUID = 1L;

    public TagConverterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TagConverterException(String message)
    {
        super(message);
    }

    public TagConverterException(Throwable cause)
    {
        super(cause);
    }

    @Override
    public String getMessage()
    {
        return super.getMessage();
    }
}
