package net.torverex.android.library.map;

/**
 * 坐标系类型
 */
public enum MapCoordType {
	/** GPS坐标 */
	WGS84,
	/** 国测局坐标 (火星坐标) */
	GCJ02
}
