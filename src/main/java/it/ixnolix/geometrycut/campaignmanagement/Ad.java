/*
 * Holds one campaign entry built from a JSON object: identifiers, URLs, a numeric status and a
 * repeat limit, plus a picture file that stays null until the image is on disk. Ads order by
 * descending status, so sorting puts higher statuses first.
 */
package it.ixnolix.geometrycut.campaignmanagement;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements Comparable<Ad>{

	private String _campaignId;
	private String _protocol, _storeUrl, _iconUrl;
	private String _imageUrlPortrait, _imageUrlLandscape;
	private int _status, _repeat;
	/**
	 * Set by AdManager.cacheAd once the picture exists on disk; null means the ad has no usable
	 * image yet.
	 */
	public File picFile = null;
	
	public static final String CAMPAIGN_ID = "campaign_id";
	public static final String PROTOCOL = "protocol";
	public static final String STATUS = "status";
	public static final String ICON_URL = "icon_url";
	public static final String STORE_URL = "store_url";
	public static final String IMAGE_URL_PORTRAIT = "image_url_portrait";
	public static final String IMAGE_URL_LANDSCAPE = "image_url_landscape";
	public static final String REPEAT = "repeat";

	// Constructor to parse the received JSON object
	public Ad(JSONObject jsonObj) throws JSONException{
		
		// Every key must be present, since getString throws JSONException on a missing key; status
		// and repeat are read as strings and must parse as integers, or parseInt throws
		// NumberFormatException.
		_campaignId = jsonObj.getString(CAMPAIGN_ID);
		_protocol = jsonObj.getString(PROTOCOL);
		
		_status = Integer.parseInt(jsonObj.getString(STATUS));
		
		_iconUrl = jsonObj.getString(ICON_URL);
		_storeUrl = jsonObj.getString(STORE_URL);
		_imageUrlPortrait = jsonObj.getString(IMAGE_URL_PORTRAIT);
		_imageUrlLandscape = jsonObj.getString(IMAGE_URL_LANDSCAPE);

		_repeat = Integer.parseInt(jsonObj.getString(REPEAT));
	}

	@Override
	public int compareTo(Ad another) {
		// Only status is compared, so two ads with equal status compare as 0 whatever their other
		// fields; status 2 against status 1 gives -1, which puts the 2 first.
		int compareValue = 0;
		
		if (_status != another._status){
			
			if (_status > another._status){
				compareValue = -1;
			}else if (_status < another._status){
				compareValue = 1;
			}
			
		}
		
		return compareValue;
	}
	
	public String get_imageUrlPortrait() {
		return _imageUrlPortrait;
	}

	public String get_imageUrlLandscape() {
		return _imageUrlLandscape;
	}
	
	public String get_campaignId() {
		return _campaignId;
	}

	public int get_status() {
		return _status;
	}

	public int get_repeat() {
		return _repeat;
	}

	public String get_protocol() {
		return _protocol;
	}

	public String get_storeUrl() {
		return _storeUrl;
	}
	
}
