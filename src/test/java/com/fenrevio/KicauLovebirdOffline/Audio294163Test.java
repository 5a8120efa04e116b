/*
 * Supplies Audio294163 as the screen name for AudioScreenTest's inherited code.
 */
package com.fenrevio.KicauLovebirdOffline;

public class Audio294163Test extends AudioScreenTest
{
    @Override
    String screen()
    {
        return "Audio294163";
    }
}
