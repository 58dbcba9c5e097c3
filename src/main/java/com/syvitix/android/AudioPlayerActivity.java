package com.syvitix.android;

/**
 * Hosts AudioPlayerFragment; its own manifest entry gives the player its overlay action bar theme.
 */
public class AudioPlayerActivity extends FragmentWrapperActivity {
}
