/*
 * Holds one download's url, mime type, received bytes, finished flag and error text.
 */
package com.privelio.rabbit;

class DownloadEntry {
	String url;
	String mimetype;
	byte[] data;
	boolean finished;
	String error;
}
