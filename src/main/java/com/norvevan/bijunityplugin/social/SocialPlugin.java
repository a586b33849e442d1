package com.norvevan.bijunityplugin.social;

import android.content.Intent;
import android.os.Bundle;

/**
 * A plugin that BaseActivity keeps in its plugin map and passes each lifecycle callback to.
 */
public interface SocialPlugin {
	void onCreate(Bundle savedInstanceState);
	void onDestroy();
	void onStart();
	void onStop();
	void onPause();
	void onResume();
	void onBackPressed();
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
