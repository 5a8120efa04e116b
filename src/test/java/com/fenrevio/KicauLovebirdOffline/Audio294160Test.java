/*
 * Supplies Audio294160 as the screen name for AudioScreenTest's inherited code.
 */
package com.fenrevio.KicauLovebirdOffline;

public class Audio294160Test extends AudioScreenTest
{
    @Override
    String screen()
    {
        return "Audio294160";
    }
}
