/*
 * Supplies Audio294164 as the screen name for AudioScreenTest's inherited code.
 */
package com.fenrevio.KicauLovebirdOffline;

public class Audio294164Test extends AudioScreenTest
{
    @Override
    String screen()
    {
        return "Audio294164";
    }
}
