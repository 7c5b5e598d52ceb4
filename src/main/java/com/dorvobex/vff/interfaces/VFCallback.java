/*
 * Callback contract with a status-message hook and a plain trigger.
 */
package com.dorvobex.vff.interfaces;

public interface VFCallback {
	public abstract void newStatus(String msg);
	public abstract void call();
}
