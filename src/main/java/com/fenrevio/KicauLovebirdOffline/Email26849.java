/*
 * Builds a fixed email from string resources (address, subject and text) and passes it to
 * EmailSender.sendEmail.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;
import android.content.res.Resources;

public class Email26849 {
	public void runIntent(Context context) {
		
		// Strings are read through the application context, while the caller's own context is what
		// EmailSender receives.
		Context applicationContext = context.getApplicationContext();
		Resources resources = applicationContext.getResources();
        
		EmailSender.sendEmail(
				context, 
				resources.getString(R.string.Email26849_address), 
				resources.getString(R.string.Email26849_subject), 
				resources.getString(R.string.Email26849_text));
	}
}
