/*
 * Contract for a state object with enter, update and exit hooks, plus configuration from a
 * string-keyed property map.
 */
package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

public interface State {

	public void enter();

	public String update(double inTheta, double inThetaMultiplier);

	public void exit();

	public void parseProperties(HashMap<String, Object> propertyDict);
}
