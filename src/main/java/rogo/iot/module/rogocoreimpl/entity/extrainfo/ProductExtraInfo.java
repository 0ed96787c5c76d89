/*
 * Holds product data such as switch layouts, feature lists, lux bounds and per-element info, and
 * is marked deprecated. With no SerializedName marks, Gson uses the Java field names themselves as
 * keys, so renaming any field changes the JSON it reads and writes.
 */
package rogo.iot.module.rogocoreimpl.entity.extrainfo;

import java.util.ArrayList;
import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTElementInfo;

@Deprecated
public class ProductExtraInfo extends IExtraInfo {
	private String year;
	/**
	 * Each list entry is a separate int array; the getter shares the list and its arrays rather
	 * than copying them.
	 */
	private ArrayList<int[]> switchlayout;
	private int orientation;
	private int[] features;
	private int[] eventFeatures;
	/**
	 * The int fields default to 0 when their keys are missing from the JSON, so a stored 0 cannot
	 * be told apart from an absent key.
	 */
	private int luxMin;
	private int luxMax;
	private int noMotion;
	private int power;
	/**
	 * Gson writes the Integer map keys as JSON strings.
	 */
	private HashMap<Integer, IoTElementInfo> elementInfos;


	public ProductExtraInfo() {
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public ArrayList<int[]> getSwitchlayout() {
		return switchlayout;
	}

	public void setSwitchlayout(ArrayList<int[]> switchlayout) {
		this.switchlayout = switchlayout;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int[] getFeatures() {
		return features;
	}

	public void setFeatures(int[] features) {
		this.features = features;
	}

	public int[] getEventFeatures() {
		return eventFeatures;
	}

	public void setEventFeatures(int[] eventFeatures) {
		this.eventFeatures = eventFeatures;
	}

	public int getLuxMin() {
		return luxMin;
	}

	public void setLuxMin(int luxMin) {
		this.luxMin = luxMin;
	}

	public int getLuxMax() {
		return luxMax;
	}

	public void setLuxMax(int luxMax) {
		this.luxMax = luxMax;
	}

	public int getNoMotion() {
		return noMotion;
	}

	public void setNoMotion(int noMotion) {
		this.noMotion = noMotion;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public HashMap<Integer, IoTElementInfo> getElementInfos() {
		return elementInfos;
	}

	public void setElementInfos(HashMap<Integer, IoTElementInfo> elementInfos) {
		this.elementInfos = elementInfos;
	}
}
