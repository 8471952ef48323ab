/*
 * Placement choices for an ad: custom, centred, or against one screen edge.
 */
package com.galvemex.mobile;

public enum AdPosition {
	
    Custom,
    
    Center,
    
    Top,
    
    Right,
    
    Bottom,
    
    Left;

}
