/*
 * Shares a link with a title, description, fixed image and hashtag through the Facebook SDK share
 * dialog. A callback is registered during share. The owning activity must pass its results to
 * onActivityResult so they reach that callback. A share error, or a dialog that cannot be shown,
 * shows a failure toast and logs the reason.
 */
package com.talrilio.social;

import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.talrilio.R;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.utils.Utils;

public class FacebookSupport {
	
	private MainActivityBase activity;
	private CallbackManager callbackManager;

	/**
	 * Shows a short toast with the given string resource in the owning activity.
	 */
	private void toast(int resId) {
		Utils.toast(activity, resId);
	}

	FacebookSupport(MainActivityBase activity){
		this.activity = activity;
	}

	/**
	 * Does nothing for a null or empty text. Each share creates a new CallbackManager, which
	 * replaces the one that onActivityResult forwards to.
	 */
	void share(String title, String text, String subject, String url) {
		
		if( text == null || "".equalsIgnoreCase(text))
			return;

		ShareDialog shareDialog = new ShareDialog(activity);
		
		callbackManager = CallbackManager.Factory.create();
        // Callback registration
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
        	    // Success and cancel produce no feedback.
        	    @Override
        	    public void onSuccess(Sharer.Result result) {
        	    }

        	    @Override
        	    public void onCancel() {
        	    }

        	    @Override
        	    public void onError(FacebookException error) {
					toast(R.string.failed);
					Utils.logE("Facebook sharing error: " + error.getMessage());
        	    }
        	});
		// When the link dialog cannot be shown, the user only sees the generic failure toast.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			// The description joins subject and text, so subject "Tip" and text "hello" give "Tip:
			// hello".
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(title)
					.setContentDescription(subject + ": " + text)
					.setContentUrl(Uri.parse(url))
					.setImageUrl(Uri.parse("http://img.app.example/AppleTouch129x129.png"))
					.setShareHashtag(new ShareHashtag.Builder().setHashtag("#ExampleApp").build())
					.build();
			shareDialog.show(linkContent);
		} else {
			toast(R.string.failed);
			Utils.logE("Can't show Facebook ShareDialog: 'ShareDialog.canShow(ShareLinkContent.class)' returned false");
		}
		
	}

	/**
	 * Before the first share, callbackManager is null and results are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(callbackManager == null) {
			return;
		}
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
