/*
 * Supplies Audio294161 as the screen name for AudioScreenTest's inherited code.
 */
package com.fenrevio.KicauLovebirdOffline;

public class Audio294161Test extends AudioScreenTest
{
    @Override
    String screen()
    {
        return "Audio294161";
    }
}
