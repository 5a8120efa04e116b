/*
 * Supplies Audio294165 as the screen name for AudioScreenTest's inherited code.
 */
package com.fenrevio.KicauLovebirdOffline;

public class Audio294165Test extends AudioScreenTest
{
    @Override
    String screen()
    {
        return "Audio294165";
    }
}
