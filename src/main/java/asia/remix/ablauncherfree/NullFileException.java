/*
 * Signals to intentImplicit that the slot is unset or a directory.
 */
package asia.remix.ablauncherfree;

class NullFileException extends Exception
{
    public NullFileException()
    {
        super();
    }
}
