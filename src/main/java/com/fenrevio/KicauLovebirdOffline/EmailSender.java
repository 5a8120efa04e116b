package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailSender
{
    /** Opens a mail composer addressed to the address, with the subject and text filled in. */
    public static void sendEmail(Context context, String address, String subject, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }
}
