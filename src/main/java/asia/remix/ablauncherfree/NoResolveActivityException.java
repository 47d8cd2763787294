/*
 * Signals to intentImplicit that no app can handle the view intent.
 */
package asia.remix.ablauncherfree;

class NoResolveActivityException extends Exception
{
    public NoResolveActivityException()
    {
        super();
    }
}
