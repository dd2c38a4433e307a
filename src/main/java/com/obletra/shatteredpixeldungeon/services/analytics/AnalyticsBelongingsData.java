/*
 * Holds a string-keyed integer map in insertion order and a cheater flag.
 */
package com.obletra.shatteredpixeldungeon.services.analytics;

import java.util.LinkedHashMap;

public class AnalyticsBelongingsData {
    
    public LinkedHashMap<String ,Integer> items;
    public boolean cheater = false;

}
