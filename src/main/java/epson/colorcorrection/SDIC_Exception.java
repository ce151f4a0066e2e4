/*
 * Checked exception carrying the integer error code SDIC_BCSC returns.
 */
package epson.colorcorrection;

public class SDIC_Exception extends Exception
{
    public int		mCode = 0;

    SDIC_Exception()
    {
    }

    SDIC_Exception( int code )
    {
    	mCode = code;
	}
}
