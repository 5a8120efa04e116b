/*
 * Supplies Audio294166 as the screen name for AudioScreenTest's inherited code.
 */
package com.fenrevio.KicauLovebirdOffline;

public class Audio294166Test extends AudioScreenTest
{
    @Override
    String screen()
    {
        return "Audio294166";
    }
}
