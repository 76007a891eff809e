/*
 * Names the states a download can be in, from connecting to finishing.
 */
package com.Pelnevex.TV_Manager;

enum DownloadStatus {
    NotConnected,
    Connecting,
    Connected,
    Downloading,
    Complete,
    Error,
    Canceled,
	SettingsChanged
}
