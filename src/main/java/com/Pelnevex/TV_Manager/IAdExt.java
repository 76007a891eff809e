/*
 * Adds ad setup, show, hide, move, size and event calls, each keyed by an ad id, to the base
 * extension callbacks.
 */
package com.Pelnevex.TV_Manager;

public interface IAdExt extends IExtensionBase
{
	public void setup();
    public void enable(int adId, int width, int height);
    public void disable(int adId);
    public void move(int adId, int yOffset, int height);
    public int getAdDisplayWidth(int adId);
    public int getAdDisplayHeight(int adId);
    public void event(String params);
}
