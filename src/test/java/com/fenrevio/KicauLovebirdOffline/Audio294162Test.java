/*
 * Supplies Audio294162 as the screen name for AudioScreenTest's inherited code.
 */
package com.fenrevio.KicauLovebirdOffline;

public class Audio294162Test extends AudioScreenTest
{
    @Override
    String screen()
    {
        return "Audio294162";
    }
}
