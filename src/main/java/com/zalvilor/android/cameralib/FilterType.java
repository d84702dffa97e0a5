/*
 * Identifies each picker entry; NUM0 is the favorites divider, NUM101 the original image, NUM102
 * mirror.
 */
package com.zalvilor.android.cameralib;

public enum FilterType {
	NUM0, 
	NUM1, 
	NUM2, 
	NUM3, 
	NUM6, 
	NUM7, 
	NUM8, 
	NUM9, 
	NUM11, 
	NUM12, 
	NUM15, 
	NUM21, 
	NUM25, 
	NUM27,
	NUM31, 
	NUM32, 
	NUM36, 
	NUM38, 
	NUM68, 
	NUM80, 
	NUM81, 
	NUM101,   //原方
	NUM102;   //镜像
}
