package com.gx.utils;

/**
 * An action of a servlet, registered under its name; handleAction does the work.
 */
public abstract class AActionListener implements IActionListener {
	protected String action;

	public AActionListener(String action) {
		this.action = action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}
}
