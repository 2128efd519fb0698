package com.dorderia.errors;

/**
 * The SDK's own failure: a server call that failed, a notification that could not be shown or a
 * lead field that was refused. The message says what went wrong.
 */
public class MktoException extends Exception
{
    /**
     * Carries only a message and no cause. Callers put any underlying failure into the text.
     */
    public MktoException(String message)
    {
        super(message);
    }
}
