package com.selvanor.mrn;

import java.util.HashMap;
import java.util.Map;

/**
 * The Enum AppEventType.
 */
public enum AppEventType { 	
   	
	
	/**
	 * IMPRESSION.
	 */
	IMPRESSION,
	
	/**
	 * CLick.
	 */
	CLICK,
	
	/**
	 * The action.
	 */
	ACTION,
	
	/**
	 * SESSION.
	 */
	SESSION,
	
	/**
	 * CUSTOM.
	 */
	CUSTOM,
	
	
	/**
	 * Age verificaiton completed.
	 */
	AGE,
	
	/**
	 * Age verification invitation appeared.
	 */
	AGE_INVITE,
	
	/**
	 * Age verification invitation clicked.
	 */
	AGE_INVITE_CLICK;
	
	
    // A reverse map to lookup an enum by its ordinal value
    private static Map<Integer, AppEventType> lookup = new HashMap<Integer, AppEventType>();
    static {
            // Populate the lookup table on loading time
            for (AppEventType type : AppEventType.class.getEnumConstants()) {
                    // Keys are ordinals, so reordering or inserting constants changes valueOf(int)
                    // results; today 1 maps to CLICK and 7 to AGE_INVITE_CLICK.
                    lookup.put(type.ordinal(), type);
            }
    }

    /**
     * Fetch the enum based on ordinal value.
     *
     * @param value the value
     * @return the app event type fetched
     */
    public static final AppEventType valueOf(int value) {
        // Returns null for any int outside 0..7. This overloads the generated valueOf(String).
        return lookup.get(value);
    }
}
